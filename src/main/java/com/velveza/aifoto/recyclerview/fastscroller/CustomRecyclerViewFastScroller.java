package com.velveza.aifoto.recyclerview.fastscroller;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import xyz.danoz.recyclerviewfastscroller.calculation.progress.TouchableScrollProgressCalculator;
import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

/**
 * Vertical fast scroller whose progress calculator the fragments read to place the handle.
 * The fragments give it the list only once their items are loaded, so it lays out without one until then.
 */
public class CustomRecyclerViewFastScroller extends VerticalRecyclerViewFastScroller {
	private RecyclerView mList;

	public CustomRecyclerViewFastScroller(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public TouchableScrollProgressCalculator getScrollProgressCalculator() {
		return super.getScrollProgressCalculator();
	}

	@Override
	public void setRecyclerView(RecyclerView recyclerView) {
		mList = recyclerView;
		super.setRecyclerView(recyclerView);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (mList != null) {
			super.onLayout(changed, left, top, right, bottom);
			return;
		}
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
		}
	}
}
