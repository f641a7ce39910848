/*
 * Groups the callback interfaces that carry a page number, an item, a keyword or an integer
 * between an activity and its fragments, plus a plain switch notification.
 */
package com.velveza.aifoto.interfaces;

import com.velveza.aifoto.beans.ItemFile;

public class ActivityFragmentInterface {
	
	public static interface FragmentCommunicator {
		public void passDataToFragment(int pageNow);
		public void passDataToFragment(ItemFile item);
	}
	
	public static interface FragmentCommunicatorKeyword {
		public void passDataToFragment(String keyword);
		public void passDataToFragment(ItemFile item);
	}
	
	/**
	 * Takes a single int and nothing else, unlike the two communicators above, which each have an
	 * overload for an item.
	 */
	public static interface FragmentCommunicatorUpload {
		public void passDataToFragment(int i);
	}
	
	public static interface ActivityCommunicator {
		public void passDataToActivity(int i);
	}
	
	public static interface SwitchFragmentListener {
		public void onSwitchFragment();
	}

}
