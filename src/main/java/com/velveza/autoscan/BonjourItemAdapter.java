/*
 * Adapter for a PinnedSectionListView showing Bonjour scan results. Each BonjourItem whose
 * isSection is 1 becomes a bold, gray header that stays pinned while scrolling. Every other item
 * is a plain row, and both kinds show only the item's name in the same TextView layout.
 */
package com.velveza.autoscan;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hb.views.PinnedSectionListView;
import com.velveza.library_velveza_ui.R;

import java.util.ArrayList;

/** The scan list: NAS rows under pinned section headers. */
public class BonjourItemAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SECTION = 1;

	private final Context mContext;
	private ArrayList<BonjourItem> mItems;

	public BonjourItemAdapter(Context context, ArrayList<BonjourItem> items) {
		mContext = context;
		mItems = items;
	}

	/**
	 * The list is only swapped here, so the caller must call notifyDataSetChanged for the view to
	 * update.
	 */
	public void setItems(ArrayList<BonjourItem> items) {
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public BonjourItem getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across setItems.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// With two view types, ListView only recycles a convertView of the same type. The header
		// style set when a view is inflated therefore never lands on a plain row.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return mItems.get(position).getIsSection() == 1 ? TYPE_SECTION : TYPE_ITEM;
	}

	@Override
	public boolean isItemViewTypePinned(int viewType) {
		return viewType == TYPE_SECTION;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) convertView;
		if (view == null) {
			view = (TextView) LayoutInflater.from(mContext).inflate(R.layout.list_item_bonjour, parent, false);
			if (getItemViewType(position) == TYPE_SECTION) {
				view.setTypeface(Typeface.DEFAULT_BOLD);
				view.setBackgroundColor(mContext.getResources().getColor(R.color.light_gray));
			}
		}
		// A recycled view keeps its style and only gets new text.
		view.setText(mItems.get(position).getName());
		return view;
	}
}
