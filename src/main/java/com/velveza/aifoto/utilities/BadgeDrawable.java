/*
 * setCount turns an int into text, capping it at "99+", and hides the badge for "0" or empty text.
 * draw then places a circle whose radius is a quarter of the smaller bounds side at the grid
 * position chosen in the constructor, and centres the text in it. Alpha applies to both paints,
 * while color filters are ignored.
 */
package com.velveza.aifoto.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Red badge with a count or short text, drawn on the R.id.ic_badge layer of an icon.
 * The position is a keypad number of the icon's 3x3 grid (9 = top right, 5 = centre).
 */
public class BadgeDrawable extends Drawable {
	private final Paint mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect mTextRect = new Rect();
	private final int mPos;
	private String mCount = "";
	private boolean mWillDraw;

	public BadgeDrawable(Context context) {
		this(context, 9);
	}

	public BadgeDrawable(Context context, int pos) {
		mPos = pos;
		mBadgePaint.setColor(Color.RED);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(10 * context.getResources().getDisplayMetrics().density);
	}

	public void setCount(int count) {
		setCount(count > 99 ? "99+" : String.valueOf(count));
	}

	public void setCount(String count) {
		mCount = count;
		// count must not be null, since equals is called on it.
		mWillDraw = !count.equals("0") && !count.isEmpty();
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		if (!mWillDraw) return;
		Rect b = getBounds();
		float radius = Math.min(b.width(), b.height()) / 4f;
		// Example: pos 9 gives col 2, row 0 (top right); pos 1 gives col 0, row 2 (bottom left);
		// pos 5 gives col 1, row 1.
		int col = (mPos - 1) % 3, row = 2 - (mPos - 1) / 3;
		// Centres range from radius to size minus radius, so the circle stays inside the bounds.
		// Example: 40px square bounds give radius 10, and col 2 puts cx at left + 30.
		float cx = b.left + radius + col * (b.width() - 2 * radius) / 2;
		float cy = b.top + radius + row * (b.height() - 2 * radius) / 2;
		canvas.drawCircle(cx, cy, radius, mBadgePaint);
		mTextPaint.getTextBounds(mCount, 0, mCount.length(), mTextRect);
		// Adding half the glyph height to the baseline puts the text visually in the middle of the
		// circle.
		canvas.drawText(mCount, cx, cy + mTextRect.height() / 2f, mTextPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		mBadgePaint.setAlpha(alpha);
		mTextPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
