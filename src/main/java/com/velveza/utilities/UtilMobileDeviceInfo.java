/*
 * Device-info helper that also remembers a chosen "default app" for each MIME type in the
 * "default_app" preferences file. setDefaultIntentHandleApp stores the app label and package name
 * under keys made of the two constant prefixes plus the intent's type; getDefaultIntentHandleApp
 * reads them back by index, and the icon lookup uses the stored package. Handler lists come from
 * PackageManager queries limited to default activities, and a lazily created shared instance is
 * available besides the public constructor.
 */
package com.velveza.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.List;

public class UtilMobileDeviceInfo {
	private Context context;
	private PackageManager mPackageManager;
	private TelephonyManager mTelManager;
	
	/**
	 * volatile lets the double-checked locking in getInstance publish a fully built object; the
	 * first caller's context is the one kept, and any later context is ignored.
	 */
	private volatile static UtilMobileDeviceInfo instance;
	
	/**
	 * Index values accepted by getDefaultIntentHandleApp.
	 */
	public static final int APP_INDEX_NAME = 0;
	public static final int APP_INDEX_PACKAGE = 1;
	
	/**
	 * Used both as the preferences file name and as a key prefix, so a type of "video/mp4" gives
	 * the key "default_appvideo/mp4", and a null type gives "default_appnull" through string
	 * concatenation.
	 */
	private final String DEFAULT_APP = "default_app";
	private final String DEFAULT_PACKAGE = "default_package";

	public UtilMobileDeviceInfo(Context context){
		this.context = context;
		mPackageManager = context.getPackageManager();
		mTelManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	public static UtilMobileDeviceInfo getInstance(Context context){
		if(instance == null){
			synchronized (UtilMobileDeviceInfo.class){
				if(instance == null){
					instance = new UtilMobileDeviceInfo(context);
				}
			}
		}
		return instance;
	}
	
	public String getDeviceId(){
		// Returns an empty string when the telephony service is unavailable.
		return (mTelManager != null) ? mTelManager.getDeviceId():"";
	}
	/*
	 * store the given application as default handler for the intent's type
	*/
	public String setDefaultIntentHandleApp(Intent mIntent, ResolveInfo mInfo){
		String mName = mPackageManager.getApplicationLabel(mInfo.activityInfo.applicationInfo).toString();
		String mPackage = mInfo.activityInfo.packageName;
		
		setDefaultIntentHandleAppInfo(mIntent, mName, mPackage);
		
		// Returns the same label that was just stored as mName.
		return mPackageManager.getApplicationLabel(mInfo.activityInfo.applicationInfo).toString();
	}
	
	public Drawable getDefaultIntentHandleAppIcon(Intent mIntent){
		Drawable mDrawable = null;
		try {
			// Index 1 gives the stored package; if none was stored, the empty name fails the
			// lookup and null is returned.
			mDrawable = mPackageManager.getApplicationIcon(getDefaultIntentHandleApp(mIntent, 1));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return mDrawable;
	}
	/*
	 * get default intent handle application info.
	 * @param 
	 * 1. Intent mIntent : Current Intent.
	 * 2. int index : handler type. Values [0,1]. 0 is handler application name. 
	 * 1 is handler application package name. 
	 */
	public String getDefaultIntentHandleApp(Intent mIntent, int index){
		SharedPreferences mPref = context.getSharedPreferences(DEFAULT_APP, Context.MODE_PRIVATE);
		String handleApp;
		
		switch(index){
			case 0:
				handleApp = mPref.getString(DEFAULT_APP + mIntent.getType(), "");
				break;
			
			case 1:
				handleApp = mPref.getString(DEFAULT_PACKAGE + mIntent.getType(), "");
				break;
			
			// Any index other than 0 or 1 falls back to the app name.
			default:
				handleApp = mPref.getString(DEFAULT_APP + mIntent.getType(), "");
				break;
		}
		
		return handleApp;
	}
	
	private void setDefaultIntentHandleAppInfo(Intent mIntent, String mName, String mPackage){
		SharedPreferences mPref = context.getSharedPreferences(DEFAULT_APP, Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = mPref.edit();
		mEditor.putString(DEFAULT_APP + mIntent.getType(), mName);
		mEditor.putString(DEFAULT_PACKAGE + mIntent.getType(), mPackage);
		mEditor.commit();
	}
	
	public void clearDefaultIntentHandleApp(Intent mIntent){
		// Clearing stores empty strings rather than removing the keys, so the getters then return
		// "", just as they do for a type that was never set.
		setDefaultIntentHandleAppInfo(mIntent, "", "");
	}
	/*
	 * get intent handle applications
	 */
	public List<ResolveInfo> getIntentHandleList(Intent mIntent){
		// MATCH_DEFAULT_ONLY keeps only activities that declare the DEFAULT category;
		// isIntentHandleAvailable treats an empty result as no handler.
		List<ResolveInfo> playerList = mPackageManager.queryIntentActivities(mIntent, PackageManager.MATCH_DEFAULT_ONLY);
		return playerList;
	}
	/*
	 * check intent handle application(s) is available for current intent or not.
	 */
	public boolean isIntentHandleAvailable(Intent mIntent){
		List<ResolveInfo> activities = getIntentHandleList(mIntent);
		return activities.size() > 0;
	}
	/*
	 * get Android device ID
	 */
	public static String getAndroidID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}
	
	private void launchDefaultIntentHandleAppInfoPage(Intent mIntent){

	}
}
