/*
 * setViewPager reads the pager's current page and subscribes to page changes to move the filled
 * dot. It then triggers a new measure and draw. The dot count comes from the adapter on each
 * measure and draw, so with no pager or adapter no dots are drawn. Measuring asks for one spacing
 * slot per page plus padding, and a height of one dot plus padding.
 */
package com.velveza.aifoto.instruction;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of dots, one per page of a ViewPager, the current page's dot filled
 */
public class PageIndicator extends View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRadius, mSpacing;
	private ViewPager mViewPager;
	private int mCurrent;

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// 4dp radius and 16dp spacing converted to pixels; at density 2 that is 8px and 32px.
		mRadius = 4 * density;
		mSpacing = 16 * density;
	}

	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
		mCurrent = viewPager.getCurrentItem();
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mCurrent = position;
				invalidate();
			}
		});
		requestLayout();
		invalidate();
	}

	private int getCount() {
		return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize((int) (getCount() * mSpacing) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize((int) (mRadius * 2 + getPaddingTop() + getPaddingBottom()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = getCount();
		// Centres the row, with the first dot half a slot in. Example: width 200, 3 pages and
		// spacing 32 give x = (200 - 96) / 2 + 16 = 68.
		float x = (getWidth() - count * mSpacing) / 2 + mSpacing / 2;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			// Unselected dots use a partly transparent white.
			mPaint.setColor(i == mCurrent ? Color.WHITE : 0x66FFFFFF);
			canvas.drawCircle(x + i * mSpacing, y, mRadius, mPaint);
		}
	}
}
