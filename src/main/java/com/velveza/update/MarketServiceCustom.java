package com.velveza.update;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.service.MarketService;

import org.json.JSONObject;

public class MarketServiceCustom extends MarketService {
	private Activity act;
	
	private static final String ENABLE_VERSION_CHECK = "enable_version_check";
	
	public MarketServiceCustom(Activity act) {
		super(act);

		this.act = act;
	}
	
	@Override
	protected void callback(String url, JSONObject jo, AjaxStatus status) {
		String latestVer = jo.optString("version", "0.0.0");
		
		try {
			String versionName = act.getPackageManager().getPackageInfo(
					act.getPackageName(), 0).versionName;
			
			boolean isShowUpdate = checkVersionCustom(latestVer, versionName);
			if (isShowUpdate) {
				showUpdateDialog(jo);
			}
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void showUpdateDialog(JSONObject jo) {
		super.showUpdateDialog(jo);
	}
	
	public void setVersionCheckEnable(boolean isEnable) {
		PreferenceManager.getDefaultSharedPreferences(act).edit().putBoolean(ENABLE_VERSION_CHECK, isEnable).commit();
	}
	
	public boolean getVersionCheckEnable() {
		return PreferenceManager.getDefaultSharedPreferences(act).getBoolean(ENABLE_VERSION_CHECK, true);
	}
	
	private boolean checkVersionCustom(String onlineVersion, String currentVersion){
		String[] mOnline = onlineVersion.replace(".", "_,_").split("_,_");
		String[] mCurrent = currentVersion.replace(".", "_,_").split("_,_");

		int[] mNAVC = {Integer.parseInt(mOnline[0]), Integer.parseInt(mOnline[1]), Integer.parseInt(mOnline[2])};
		int[] mLAVC = {Integer.parseInt(mCurrent[0]), Integer.parseInt(mCurrent[1]), Integer.parseInt(mCurrent[2])};

		return mNAVC[0] > mLAVC[0] || 
				(mNAVC[0] == mLAVC[0] && mNAVC[1] > mLAVC[1]) ||
				(mNAVC[0] == mLAVC[0] && mNAVC[1] == mLAVC[1] && mNAVC[2] > mLAVC[2]);

	}
}
