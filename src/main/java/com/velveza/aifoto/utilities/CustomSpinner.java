/*
 * Overrides setSelection so that every selection made in code, changed or not, is also reported to
 * a separate listener after the normal Spinner selection.
 */
package com.velveza.aifoto.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * Spinner whose listener also hears a choice of the item already selected
 */
public class CustomSpinner extends Spinner {
	private AdapterView.OnItemSelectedListener mListener;

	public CustomSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setSelection(int position) {
		super.setSelection(position);
		// Fires for any position, including the one already selected, in addition to any regular
		// OnItemSelectedListener.
		if (mListener != null)
			mListener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
	}

	public void setOnItemSelectedEvenIfUnchangedListener(AdapterView.OnItemSelectedListener listener) {
		mListener = listener;
	}
}
