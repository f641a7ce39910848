/*
 * Shows and hides small badges on menu items and image views to flag guides a user has not seen
 * yet. A fixed list of version-and-type pairs is built once in the shared instance. A guide counts
 * as seen when every pair of its type has its preference key, the version followed by the type
 * name, marked displayed. showBadgeOnNewEntry draws an "N" or blank badge into the ic_badge layer
 * of the view's LayerDrawable while a pair is unseen. setFunctionDisplayed marks the pairs and
 * removes the badge; both do nothing while isGuideEnabled is false.
 */
package com.velveza.aifoto.utilities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import co.mobiwise.materialintro.prefs.PreferencesManager;

import com.velveza.aifoto.R;
import com.velveza.aifoto.beans.EnumGuide;
import com.velveza.aifoto.beans.ItemGuidePair;

import java.util.ArrayList;

/**
 * User can operate each method declared below directly
 */
public class UtilGuideBadge {

    private static final int POS_CENTER = 5;
    private static final int POS_TOP_RIGHT = 9;
    private static volatile UtilGuideBadge instance = null;
    private Context mContext;
    private boolean isGuideEnabled = false;
    private ArrayList<ItemGuidePair> mGuidePairList;
    private PreferencesManager mPrefManager;
    
    /**
     * This constructor should only be invoked internal, use static method
     * {@link #getInstance(Context)} to get unique instance of class
     * @param mContext
     */
    public UtilGuideBadge(Context mContext) {
    	 this.mContext = mContext;
    	 mPrefManager = new PreferencesManager(mContext);
    	 setGuidePairs();
	}
    
    /**
     * Singleton
     * @param _context
     * @return
     */
    public static UtilGuideBadge getInstance(Context _context){
    	 if (instance == null) {
    		 synchronized (UtilGuideBadge.class) {   //thread safe

    			 if(instance == null){
    				 instance = new UtilGuideBadge(_context);
    			 }
    		 }
    	 }
    	 // The context from the first call is kept; contexts passed later are ignored.
    	 return instance;
    }
    
    /*
     * Guide information: version, type and whether it is a new function
     */
    private void setGuidePairs(){
    	// Called only from the constructor, so the list is filled once per instance.
    	if (mGuidePairList == null) {
    		mGuidePairList = new ArrayList<>();
    	}
    	
    	// Every pair uses version 223; the boolean decides whether an unseen badge reads "N"
    	// rather than blank.
    	mGuidePairList.add(new ItemGuidePair(
				223, EnumGuide.GUIDE_TYPE.DRAWER_SETTING.name(), true));
    	mGuidePairList.add(new ItemGuidePair(
				223, EnumGuide.GUIDE_TYPE.OPTIONS_OVERFLOW.name(), false));
    	mGuidePairList.add(new ItemGuidePair(
				223, EnumGuide.GUIDE_TYPE.OPTIONS_MEDIASOURCE.name(), false));
    	mGuidePairList.add(new ItemGuidePair(
				223, EnumGuide.GUIDE_TYPE.SETTING_INSTANTUPLOAD_TOGGLE.name(), true));
    	mGuidePairList.add(new ItemGuidePair(
				223, EnumGuide.GUIDE_TYPE.SETTING_INSTANTUPLOAD_MEDIASOURCE.name(), true));
    }
    
    /*
     * To determine whether the guide has been shown
     */
	private boolean isFunctionDisplayed(Context context, String mGuideType) {
		// On a fresh install, where first install time equals last update time, every guide counts
		// as displayed, so badges only appear after an update.
		if(!checkInstallFromUpdate(context)){
			return true;
		}

		for (int i = 0; i < mGuidePairList.size(); ++i) {
			int ver = mGuidePairList.get(i).getGuideVersion();
			String type = mGuidePairList.get(i).getGuideType();
			
			if(!type.equalsIgnoreCase(mGuideType)){
				continue;
			}
			
			// return first fail item in mGuidePairList
			if (!mPrefManager.isDisplayed(ver + mGuideType)) {
				return false;
			}
		}

		// total pass
		return true;
	}
	
	/**
	 * Returns true when the app was installed as an update
	 * @return
	 */
	private boolean checkInstallFromUpdate(Context _context){
		boolean isInstallFromUpdate = false;
		try {
			long firstInstallTime = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).firstInstallTime;
			long lastUpdateTime = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).lastUpdateTime;
			
			// On NameNotFoundException the flag stays false, so every guide is then treated as
			// displayed.
			if (firstInstallTime != lastUpdateTime) {
				isInstallFromUpdate = true;
			}else{
				isInstallFromUpdate = false;
			} 
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return isInstallFromUpdate;
	}
	
	/**
	 * Marks the guide type as displayed and hides its badge
	 * @param mGuideType
	 */
	public void setFunctionDisplayed(Context context, String mGuideType, Object mView, int mPosition){
		if(!isGuideEnabled){
    		return;
    	}
		
		for(int i = 0; i < mGuidePairList.size(); ++i){
			int ver = mGuidePairList.get(i).getGuideVersion();
			String type = mGuidePairList.get(i).getGuideType();
			// Every pair of this type is marked, so the guide stays displayed even when the type
			// is listed under more than one version.
			if(mGuideType.equalsIgnoreCase(type)){
				mPrefManager.setDisplayed(ver+mGuideType);
			}
		}
		
		disableBadge(context, mView, mPosition);
	}
    
    /**
     * Shows the badge while the guide has not been displayed, otherwise hides it
     */
	public void showBadgeOnNewEntry(Context context, String mGuideType,
			Object mView, int mPosition) {
		if (!isGuideEnabled) {
			return;
		}

		boolean isDisplyed = isFunctionDisplayed(context, mGuideType);

		if (false == isDisplyed) {

			boolean isNewFunction = false;

			for (int i = 0; i < mGuidePairList.size(); ++i) {
				ItemGuidePair mItemGuidePair = mGuidePairList.get(i);
				int ver = mItemGuidePair.getGuideVersion();
				String type = mItemGuidePair.getGuideType();
				boolean isItemNewFunction = mItemGuidePair.isNewFunction();

				if (!mGuideType.equalsIgnoreCase(type)) {
					continue;
				}

				// first not displayed new function
				if (!mPrefManager.isDisplayed(ver + type) && isItemNewFunction) {
					isNewFunction = isItemNewFunction;
					break;
				}
			}

			if (mView instanceof ImageView) {
				((ImageView) mView).setVisibility(View.VISIBLE);
				LayerDrawable icon = (LayerDrawable) ((ImageView) mView)
						.getDrawable();
				
				// Except at POS_TOP_RIGHT, the ic_notification layer is replaced by a transparent
				// drawable before the badge is set.
				switch (mPosition) {

				case POS_CENTER: {
					icon.setDrawableByLayerId(R.id.ic_notification,
							context.getResources().getDrawable(
									android.R.color.transparent));
					break;
				}
				case POS_TOP_RIGHT: {
					break;
				}
				default: {
					icon.setDrawableByLayerId(R.id.ic_notification,
							context.getResources().getDrawable(
									android.R.color.transparent));
					break;
				}
				}
				
				setBadgeCount(context, icon, isNewFunction ? "N" : " ", mPosition);
				
			} else if (mView instanceof MenuItem) {
				// A menu item needs a LayerDrawable icon with an ic_badge layer; the cast throws
				// otherwise.
				LayerDrawable icon = (LayerDrawable) ((MenuItem) mView).getIcon();
				
				setBadgeCount(context, icon, isNewFunction ? "N" : " ", mPosition);
			}
			
			return;
		}
		
		// disable
		disableBadge(context, mView, mPosition);
		
	}
    
    /**
     * Disable badge view
     * @param context
     * @param mView
     * @param mPosition
     */
    private void disableBadge(Context context, Object mView, int mPosition){
		LayerDrawable icon = null;
		
		if (mView instanceof ImageView) {
			// At POS_TOP_RIGHT the view stays visible and only its badge layer is cleared; at any
			// other position the whole view is hidden.
			switch (mPosition) {

			case POS_CENTER: {
				((ImageView) mView).setVisibility(View.GONE);
				break;
			}
			case POS_TOP_RIGHT: {
				((ImageView) mView).setVisibility(View.VISIBLE);
				break;
			}
			default: {
				((ImageView) mView).setVisibility(View.GONE);
				break;
			}
			}

			icon = (LayerDrawable) ((ImageView) mView)
					.getDrawable();
		} else if (mView instanceof MenuItem) {
			icon = (LayerDrawable) ((MenuItem) mView).getIcon();
		}
		
		// Requires mView to be an ImageView or MenuItem holding a LayerDrawable; icon is only
		// assigned in those two branches.
		icon.setDrawableByLayerId(R.id.ic_badge,
				context.getResources().getDrawable(android.R.color.transparent));
    }

	/**
	 * Sets the message on the badge.
	 * 
	 * @param context
	 * @param icon
	 * @param mBadgeMsg
	 * @param mPos
	 */
	private void setBadgeCount(Context context, LayerDrawable icon,
			String mBadgeMsg, int mPos) {

		BadgeDrawable badge;

		// Reuse drawable if possible
		Drawable reuse = icon.findDrawableByLayerId(R.id.ic_badge);

		// A BadgeDrawable already in the layer is reused with the position it was created with;
		// mPos only matters when a new one is made.
		if (reuse != null && reuse instanceof BadgeDrawable) {
			badge = (BadgeDrawable) reuse;
		} else {
			badge = new BadgeDrawable(context, mPos);
		}
		
		badge.setCount(mBadgeMsg);
		// mutate gives this LayerDrawable its own state, so replacing its layer does not change
		// other views sharing the same drawable resource.
		icon.mutate();

		icon.setDrawableByLayerId(R.id.ic_badge, badge);
	}
}
