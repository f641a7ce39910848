/*
 * Keeps the text last set from outside in mFullText and marks the view stale when that text or the
 * view size changes. The next onDraw lays the full text out with StaticLayout at the content
 * width. If it needs more than getMaxLines() lines, the text is cut at the end of the last allowed
 * line, and characters are removed until the text plus "…" fits.
 */
package com.velveza.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.widget.TextView;

/** A TextView that ends its text with "…" when it runs past maxLines (TextView does it only for one line). */
public class EllipsizingTextView extends TextView {

	private static final String ELLIPSIS = "\u2026";
	private String mFullText;
	/**
	 * Set while resetText calls setText, so onTextChanged does not take the shortened text as the
	 * new full text.
	 */
	private boolean mProgrammaticChange;
	private boolean mStale;

	public EllipsizingTextView(Context context) {
		super(context);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		if (!mProgrammaticChange) {
			mFullText = text.toString();
			mStale = true;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mStale = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mStale) {
			resetText();
		}
		super.onDraw(canvas);
	}

	private void resetText() {
		mStale = false;
		String text = mFullText == null ? "" : mFullText;
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int maxLines = getMaxLines();
		// With zero width, as before layout, or no positive line limit, the text is shown whole.
		if (width > 0 && maxLines > 0 && createLayout(text, width).getLineCount() > maxLines) {
			text = text.substring(0, createLayout(text, width).getLineEnd(maxLines - 1)).trim();
			while (text.length() > 0 && createLayout(text + ELLIPSIS, width).getLineCount() > maxLines) {
				text = text.substring(0, text.length() - 1).trim();
			}
			text += ELLIPSIS;
		}
		// Skipping an equal text avoids a setText call, which would request another layout and
		// draw.
		if (!text.contentEquals(getText())) {
			mProgrammaticChange = true;
			try {
				setText(text);
			} finally {
				mProgrammaticChange = false;
			}
		}
	}

	private Layout createLayout(String text, int width) {
		return new StaticLayout(text, getPaint(), width, Layout.Alignment.ALIGN_NORMAL, getLineSpacingMultiplier(),
				getLineSpacingExtra(), getIncludeFontPadding());
	}
}
