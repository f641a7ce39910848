/*
 * Checks whether the NAS session is still valid and, if it has lapsed, signs in again.
 * checkConnectionValid starts TaskCheckSession, which sends the stored cookie for the current
 * server URL to sessionRevive. If the answer shows a dead session, TaskRelogin repeats the login
 * with a "Reconnecting" dialog shown. If the login fails, a session_timeout broadcast goes to the
 * login filter. The isChecking flag allows only one check at a time and is cleared on every way
 * the chain can end.
 */
package com.velveza.aifoto.utilities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import com.velveza.aifoto.R;
import com.velveza.aifoto.beans.BroadcastType;
import com.velveza.aifoto.cgis.CGIController;
import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.WebServer;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

/**
 * On resume: checks that the session of the signed-in NAS is still alive (polling, as
 * BaseActivity.TaskPolling does); if the NAS dropped it, signs in again, or signs out with SESSION_TIMEOUT.
 */
public class UtilReconnection {

	private static volatile UtilReconnection instance;
	private Activity mActivity;
	private ProgressDialog mDialog;
	private boolean isChecking = false;

	public static UtilReconnection getInstance(Activity activity) {
		if (instance == null) {
			synchronized (UtilReconnection.class) {
				if (instance == null) {
					instance = new UtilReconnection();
				}
			}
		}
		// The singleton is shared, so each caller replaces the activity that later dialogs and
		// logins use.
		instance.mActivity = activity;
		return instance;
	}

	public void cancelDialog() {
		try {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mDialog = null;
	}

	public void checkConnectionValid(Activity activity) {
		try {
			mActivity = activity;
			// The check is skipped when nobody is signed in, when there is no cookie map or server
			// URL, or when a check is already running.
			if (LoginTool.mSignedInServer == null || LoginTool.mCookieMap == null || WebServer.getIpUrl() == null
					|| isChecking) {
				return;
			}
			isChecking = true;
			new TaskCheckSession().executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception e) {
			// The flag is cleared here so that a failed start does not block every later check.
			isChecking = false;
			e.printStackTrace();
		}
	}

	private class TaskCheckSession extends AbstractAsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			Cookie mCookie = LoginTool.mCookieMap.get(WebServer.getIpUrl().toLowerCase());
			return CGIController.getInstance(mActivity).sessionRevive(mCookie, false);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// no answer (no network): left to the next check, as TaskPolling does
			boolean isSessionAlive = result == null;
			try {
				// A null result makes this constructor throw. The exception is caught below, so
				// isSessionAlive stays true and nothing happens until the next check.
				JSONObject mJsonResult = new JSONObject(result);
				String mSessionUserId = mJsonResult.optString("sess-user-id");
				// A session counts as alive only when "success" is true and "sess-user-id" is
				// neither empty nor "-1".
				isSessionAlive = mJsonResult.optBoolean("success") && !mSessionUserId.equalsIgnoreCase("")
						&& !mSessionUserId.equalsIgnoreCase("-1");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The signed-in server is checked again because a sign-out may have happened while the
			// request was running.
			if (isSessionAlive || LoginTool.mSignedInServer == null) {
				isChecking = false;
				return;
			}
			try {
				// If the dialog cannot be shown, the login still goes ahead.
				mDialog = new ProgressDialog(mActivity);
				mDialog.setMessage(mActivity.getString(R.string.RECONNECTING));
				mDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			new TaskRelogin(mActivity).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private class TaskRelogin extends AbstractAsyncTask<Void, Void, Boolean> {
		Activity activity;

		TaskRelogin(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return LoginTool.mSignedInServer != null
					&& new LoginTool(activity).doLogin(activity, LoginTool.mSignedInServer, "720");
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			isChecking = false;
			cancelDialog();
			// The dialog is closed before the broadcast, and isChecking is already false, so a new
			// check can start right after a failed login.
			if (!result) {
				Intent intent = new Intent(BroadcastType.FILTER_LOGIN);
				intent.putExtra(BroadcastType.BROADCAST_ACTION, BroadcastType.ACTION.session_timeout.name());
				activity.sendBroadcast(intent);
			}
		}
	}
}
