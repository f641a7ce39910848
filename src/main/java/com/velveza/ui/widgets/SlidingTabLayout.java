/*
 * setViewPager rebuilds the tab row from the adapter and registers a listener on the pager, and
 * from then on the pager drives everything. onPageScrolled moves the indicator between tabs in
 * step with the scroll offset and scrolls the row to the tab being shown, and onPageSelected marks
 * the selected tab. SlidingTabStrip only stores the selected position and offset, and its onDraw
 * turns them into the indicator's bounds. Adapter changes made later are not reflected until
 * setViewPager runs again.
 */
package com.velveza.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs bound to a ViewPager, after Google's SlidingTabLayout sample: one tab per page titled by the
 * adapter's getPageTitle, a click selects the page, and an indicator under the tabs follows the pager as it scrolls.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	/**
	 * Space left between the row's left edge and a tab it scrolls to, so part of the previous tab
	 * stays visible.
	 */
	private static final int TITLE_OFFSET_DIPS = 24;
	private static final int TAB_VIEW_PADDING_DIPS = 16;
	private static final int TAB_VIEW_TEXT_SIZE_SP = 12;

	private final int mTitleOffset;
	private final SlidingTabStrip mTabStrip;
	private boolean mDistributeEvenly;
	private ViewPager mViewPager;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setHorizontalScrollBarEnabled(false);
		// Lets the strip stretch to the scroll view's width, which the equal weights of
		// setDistributeEvenly rely on.
		setFillViewport(true);
		mTitleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);
		mTabStrip = new SlidingTabStrip(context);
		addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * Takes effect only for tabs built by a later setViewPager call.
	 */
	public void setDistributeEvenly(boolean distributeEvenly) {
		mDistributeEvenly = distributeEvenly;
	}

	public void setViewPager(ViewPager viewPager) {
		// A null pager only empties the row.
		mTabStrip.removeAllViews();
		mViewPager = viewPager;
		if (viewPager != null) {
			viewPager.addOnPageChangeListener(new InternalViewPagerListener());
			populateTabStrip();
		}
	}

	private void populateTabStrip() {
		PagerAdapter adapter = mViewPager.getAdapter();
		float density = getResources().getDisplayMetrics().density;
		int padding = (int) (TAB_VIEW_PADDING_DIPS * density);
		TypedValue background = new TypedValue();
		// Resolved once for all tabs. The theme's selectable item background gives each tab the
		// platform's press feedback.
		getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true);
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
			tab.setTypeface(Typeface.DEFAULT_BOLD);
			tab.setAllCaps(true);
			tab.setPadding(padding, padding, padding, padding);
			tab.setBackgroundResource(background.resourceId);
			tab.setText(adapter.getPageTitle(i));
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					mViewPager.setCurrentItem(position);
				}
			});
			// Marks the pager's current page when the tab is built. Later changes come from
			// onPageSelected.
			tab.setSelected(i == mViewPager.getCurrentItem());
			if (mDistributeEvenly) {
				// Width 0 with weight 1 splits the strip's width equally among the tabs. Otherwise
				// each tab is as wide as its title and the row scrolls.
				mTabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
			} else {
				mTabStrip.addView(tab, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			}
		}
		// Places the indicator under the current page right away, before any scroll event.
		mTabStrip.onViewPagerPageChanged(mViewPager.getCurrentItem(), 0f);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mViewPager != null) {
			scrollToTab(mViewPager.getCurrentItem(), 0);
		}
	}

	/**
	 * Example: with density 2, mTitleOffset is 48, so a third tab whose left edge is at 400px
	 * scrolls the row to 352. The first tab with no offset scrolls to exactly 0.
	 */
	private void scrollToTab(int tabIndex, int positionOffset) {
		View selectedChild = mTabStrip.getChildAt(tabIndex);
		if (selectedChild != null) {
			int targetScrollX = selectedChild.getLeft() + positionOffset;
			if (tabIndex > 0 || positionOffset > 0) {
				targetScrollX -= mTitleOffset;
			}
			scrollTo(targetScrollX, 0);
		}
	}

	private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
		private int mScrollState;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Skips pages that have no tab, as when the adapter grew after the tabs were built.
			if (position >= mTabStrip.getChildCount()) {
				return;
			}
			mTabStrip.onViewPagerPageChanged(position, positionOffset);
			// positionOffset is the fraction of the way toward page position + 1. Multiplied by
			// this tab's width, it gives how far past the tab's left edge to scroll.
			scrollToTab(position, (int) (positionOffset * mTabStrip.getChildAt(position).getWidth()));
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			mScrollState = state;
		}

		@Override
		public void onPageSelected(int position) {
			// While the pager is dragging or settling, onPageScrolled already moves the indicator,
			// so only a selection made while idle jumps it here.
			if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
				mTabStrip.onViewPagerPageChanged(position, 0f);
				scrollToTab(position, 0);
			}
			for (int i = 0; i < mTabStrip.getChildCount(); i++) {
				mTabStrip.getChildAt(i).setSelected(position == i);
			}
		}
	}

	/** The tabs' row: draws a 1px bottom border and, under the selected tab, the indicator. */
	private static class SlidingTabStrip extends LinearLayout {
		private static final int BORDER_COLOR = 0x26000000;
		private static final int INDICATOR_THICKNESS_DIPS = 3;
		private static final int INDICATOR_COLOR = 0xFF33B5E5;

		private final int mIndicatorThickness;
		private final Paint mPaint = new Paint();
		private int mSelectedPosition;
		private float mSelectionOffset;

		SlidingTabStrip(Context context) {
			super(context);
			// A LinearLayout skips onDraw by default. Clearing this flag lets the indicator and
			// the border be drawn.
			setWillNotDraw(false);
			float density = getResources().getDisplayMetrics().density;
			mIndicatorThickness = (int) (INDICATOR_THICKNESS_DIPS * density);
		}

		void onViewPagerPageChanged(int position, float positionOffset) {
			mSelectedPosition = position;
			mSelectionOffset = positionOffset;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int height = getHeight();
			View selected = getChildAt(mSelectedPosition);
			if (selected != null) {
				int left = selected.getLeft();
				int right = selected.getRight();
				View next = getChildAt(mSelectedPosition + 1);
				if (mSelectionOffset > 0f && next != null) {
					// Linear interpolation. Example: offset 0.25, a selected tab from 0 to 100 and
					// a next tab from 100 to 300 give left 25 and right 150.
					left = (int) (mSelectionOffset * next.getLeft() + (1f - mSelectionOffset) * left);
					right = (int) (mSelectionOffset * next.getRight() + (1f - mSelectionOffset) * right);
				}
				mPaint.setColor(INDICATOR_COLOR);
				canvas.drawRect(left, height - mIndicatorThickness, right, height, mPaint);
			}
			mPaint.setColor(BORDER_COLOR);
			// Drawn after the indicator, so this translucent black line lies over the indicator's
			// bottom pixel.
			canvas.drawRect(0, height - 1, getWidth(), height, mPaint);
		}
	}
}
