/*
 * Application subclass that acts as one shared, mutable store of app-wide state: server lists, the
 * selected server, login status and tool, notification items, and folder and backup choices. Most
 * fields are public and other code reads or writes them directly. The few accessor pairs only wrap
 * the same fields and add no checks or locking.
 */
package com.velveza.library.login;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class Global extends Application {
	private static final String TAG = Global.class.getSimpleName();
	private Handler handler = new Handler();
	public Favorite favorite = new Favorite();
	public ArrayList<Server> serverList = new ArrayList<Server>();
	public ArrayList<Server> loginList = new ArrayList<Server>();
	public Define.favoriteShowType favoriteType = Define.favoriteShowType.SHOW;
	public ArrayList<NotifyItem> notifyList = new ArrayList<NotifyItem>();
	/**
	 * Starts at 0 and is not derived from notifyList here, so callers must keep the two in step
	 * themselves.
	 */
	public int notifyCount = 0;
	public Server selServer;
	public boolean newServer;
	public int otb_Setting_transRadio;
	public int otb_Setting_backUpRadio;
	public boolean isLogin = false;
	public String currentServer;
	public String networkStatus;
	/**
	 * These path and format fields start as empty strings rather than null, unlike ip, macAddr and
	 * blockIp.
	 */
	public String selDirPath = "";
	public String setFolderPath = "";
	public int[] folderData;
	public String selBackupFolder = "";
	public String selBackupTimeFormat = "";
	public String ip;
	public String macAddr;
	public String modelVersion = "";
	public String blockIp;
	/**
	 * Boxed Boolean that stays null until assigned; unboxing it before then throws
	 * NullPointerException.
	 */
	public Boolean otb_Setting_firstShow;
	public ArrayList<String> exitsNameList = new ArrayList<String>();
	public boolean auto = false;

	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
	}

	private void enableHttpResponseCache() {
		long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
		try {
			File httpCacheDir = new File(getCacheDir(), "http");
			Class.forName("android.net.http.HttpResponseCache")
					.getMethod("install", File.class, long.class)
					.invoke(null, httpCacheDir, httpCacheSize);
		} catch (Exception httpResponseCacheNotAvailable) {
			Log.e("===>", httpResponseCacheNotAvailable.getMessage(),
					httpResponseCacheNotAvailable);
		}
	}

	public void init() {

	}

	/**
	 * Reads the same public field that other code may also set directly.
	 */
	public boolean isLogin() {
		return isLogin;
	}

	public void setLogin(boolean login) {
		isLogin = login;
	}

	/**
	 * Returns null until setLoginTool has been called.
	 */
	public LoginTool getloginTool() {
		return loginTool;
	}

	public void setLoginTool(LoginTool tool) {
		loginTool = tool;
	}

	LoginTool loginTool;

	public void setCurrentServer(String server) {
		currentServer = server;
	}

	public String getCurrentServer() {
		return currentServer;
	}

	Runnable runContinueLoginTask;
}
