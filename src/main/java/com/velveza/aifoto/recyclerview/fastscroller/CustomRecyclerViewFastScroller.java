package com.velveza.aifoto.recyclerview.fastscroller;

import android.content.Context;
import android.util.AttributeSet;

import xyz.danoz.recyclerviewfastscroller.calculation.progress.TouchableScrollProgressCalculator;
import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

/**
 * Vertical fast scroller whose progress calculator the fragments read to place the handle
 */
public class CustomRecyclerViewFastScroller extends VerticalRecyclerViewFastScroller {

	public CustomRecyclerViewFastScroller(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public TouchableScrollProgressCalculator getScrollProgressCalculator() {
		return super.getScrollProgressCalculator();
	}
}
