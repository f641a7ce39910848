/*
 * Extends the AQuery market service so that its update dialog appears only when the "version"
 * field of the fetched JSON is numerically newer than the installed versionName. callback reads
 * both versions, compares them with checkVersionCustom, and only then passes the JSON to the base
 * dialog. A separate boolean flag is kept in the default shared preferences, and reading it gives
 * true when it was never set.
 */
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
		// A missing "version" field gives "0.0.0", which splits into 0,0,0 and so never counts as
		// newer.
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
		// Each dot becomes the literal "_,_" before splitting, which avoids the regex meaning of
		// "." in split, so "1.10.2" gives ["1","10","2"].
		String[] mOnline = onlineVersion.replace(".", "_,_").split("_,_");
		String[] mCurrent = currentVersion.replace(".", "_,_").split("_,_");

		int[] mNAVC = {versionPart(mOnline, 0), versionPart(mOnline, 1), versionPart(mOnline, 2)};
		int[] mLAVC = {versionPart(mCurrent, 0), versionPart(mCurrent, 1), versionPart(mCurrent, 2)};

		// Compares major, then minor, then patch, so online 1.10.0 against installed 1.9.5 has an
		// equal major and 10 > 9, giving true, while equal versions give false.
		return mNAVC[0] > mLAVC[0] || 
				(mNAVC[0] == mLAVC[0] && mNAVC[1] > mLAVC[1]) ||
				(mNAVC[0] == mLAVC[0] && mNAVC[1] == mLAVC[1] && mNAVC[2] > mLAVC[2]);

	}

	private static int versionPart(String[] parts, int i) {
		if (i >= parts.length) return 0;
		// Keeps only the leading digits, so "3-beta" gives 3 and "rc1" gives an empty string and
		// so 0; a missing part is 0, and digits too long for an int are also treated as 0.
		String digits = parts[i].replaceAll("(?s)^(\\d*).*$", "$1");
		try {
			return digits.length() == 0 ? 0 : Integer.parseInt(digits);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
