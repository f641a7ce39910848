/*
 * Entry screen that gates startup. Until the stored flag clears, it sends the user to a GDPR
 * screen. After that it opens the database behind a delayed progress dialog and asks for storage
 * permissions. It then either shows the instruction pages or builds a Server from intent extras
 * and starts a login before moving on to MainActivity. The progress dialog and its
 * ProgressRunnable are shared by launchApp, the delayed show and the database-ready callback.
 * onActivityResult re-enters this flow after the GDPR screen and on result codes 3003 and 3004.
 */
package com.velveza.aifoto;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import as.arc.tools.des3.Des3;

import com.velveza.aifoto.database.DBHelper;
import com.velveza.aifoto.instruction.Instruction;
import com.velveza.aifoto.services.ServiceInstantUpload;
import com.velveza.aifoto.utilities.LocalTool;
import com.velveza.library.PermissionHelper;
import com.velveza.library.login.BundleKey;
import com.velveza.library.login.Define;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.Server;
import com.velveza.ui.GdprActivity;
import com.velveza.ui.TypeApp;
import com.velveza.ui.utilities.UITool;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Launcher extends PermissionHelper {


	private ProgressDialog mProgressDialog;
	/**
	 * Delay in milliseconds before launch opens MainActivity; every launch call in this class
	 * passes it.
	 */
	private int mTimeInterval = 300;
	Global mGlobal;
	LocalTool mLocalTool;
	private ProgressRunnable runnable;
	private DBHelper mDBHelper;
	ImageLoader imageLoader=ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		init();
		// Only devices at or below UITool.ROTATE_DEVICE_INCH are locked to portrait; larger ones
		// keep rotating.
		if (UITool.getDeviceInch(this) <= UITool.ROTATE_DEVICE_INCH) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
        
		setContentView(R.layout.activity_launcher);

		// Without consent the launcher waits for the GdprActivity result on request code 9633, and
		// onActivityResult calls launchApp once the flag has become false.
		if(shouldShowGdpr()){
			//show GDPR screen
			Intent intent = new Intent(this, GdprActivity.class);
			startActivityForResult(intent, 9633);
		}else{
			launchApp();
		}
	}

	public boolean shouldShowGdpr(){
		SharedPreferences prefs = getSharedPreferences("GDPR", Context.MODE_PRIVATE);
		// Defaults to true, so a fresh install shows the GDPR screen until ShouldShow is stored as
		// false.
		return prefs.getBoolean("ShouldShow", true);
	}

	private void launchApp(){
		// The ready callback, not this method, drives the rest of startup. It is registered before
		// getWritableDatabase, so it is in place when the database is opened.
		mDBHelper.setDbPrepareListener(new DBHelper.DbPrepareListener() {
			@Override
			public void onReady() {
				// Start Launcher page
				runnable.killRunnable();
				if(mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}
				checkPermission(new String[]{
								android.Manifest.permission.READ_EXTERNAL_STORAGE,
								android.Manifest.permission.WRITE_EXTERNAL_STORAGE
						}, new PermissionHelper.OnCheckPermissionDonListener() {
							@Override
							public void done(boolean isAllGranted) {
								// Denying either storage permission ends the activity without
								// starting anything.
								if (isAllGranted) {
									LocalTool.removeAiFotoCameraInvalidFiles();
									postLaunch();
									launchInstantUploadService();
								} else {
									finish();
								}
							}
						});

			}
		});

		// preload database
		mDBHelper.getWritableDatabase();


		// show progress
		new Handler().postDelayed(runnable,3000);
	}

	private void init() {
		mGlobal = ((Global) getApplicationContext());
		mLocalTool = new LocalTool(this);
		mDBHelper = new DBHelper(this);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getResources().getString(R.string.DATABASE_INITIALIZING));
		runnable = new ProgressRunnable();
	}

	private void launchInstantUploadService() {
		Intent upload_service = new Intent();
		upload_service.setAction("com.velveza.aifoto.services.ServiceInstantUpload");
		upload_service.setClass(this, ServiceInstantUpload.class);
		// Calling stopService before startService restarts a running upload service instead of
		// only delivering another start command.
		this.stopService(upload_service);
		this.startService(upload_service);
	}

	private void postLaunch() {
		SharedPreferences instruction = this.getSharedPreferences("pref_instruction", 0);

		// When the flag is unset or false, the instruction screens open; otherwise auto sign-in is
		// attempted.
		if(instruction.getBoolean(Instruction.INSTRUCTION_SHOWED, false))
			autoSignIn();
		else
			LocalTool.startInstruction(this);
	}

	private void autoSignIn() {
		try {
			Bundle bundle = getIntent().getExtras();
			String host = bundle.getString("Apk_Host");
			String account = bundle.getString("Apk_Account");
			String pass = bundle.getString("Apk_Password");
			String port = bundle.getString("Apk_Port");
			String ssl = bundle.getString("Apk_SSL");
			String mCloudId = bundle.getString("Apk_CloudId");
			String isUseCloudId = bundle.getString("Apk_Is_CloudId");

			// Decoding happens only when host, account and pass are all present. Otherwise each
			// value goes into the Server as read from the extras, and a missing bundle or host
			// throws and is handled by the catch.
			if (host != null && account != null && pass != null) {
				Des3.createSecretKey();
				host = Des3.decode(host);
				account = Des3.decode(account);
				pass = Des3.decode(pass);
				port = Des3.decode(port);
				ssl = Des3.decode(ssl);
				// An empty cloud id is kept as is instead of being passed to Des3.decode.
				if (!mCloudId.equalsIgnoreCase(""))
					mCloudId = Des3.decode(mCloudId);
			}

			String[] ipArray = {};
			Server server = new Server();
			server.setAccount(account);
			server.setPassword(pass);
			server.setName(host);
			server.setDescri("");
			server.setServerName("");
			server.setCloudId(mCloudId);
			server.setShow(host);
			if (checkCloudId(host) || isUseCloudId.equalsIgnoreCase("true")) {
				server.setLoginType(BundleKey.loginType.CLOUD.name());
				server.setName(mCloudId);
				server.setShow(mCloudId);
			}else {
				server.setLoginType(BundleKey.loginType.HOST.name());
			}
			server.setIpArray(ipArray);
			server.setNotifySwitch(String.valueOf(0));
			server.setPort(port);
			server.setForceSSL(ssl);

			ProgressDialog loading = new ProgressDialog(this);
			LoginTool loginTool = new LoginTool(this);
			Class<?> targetClass = MainActivity.class;
			// The server and the auto flag are stored on the shared Global application object as
			// well as being handed to the login task.
			mGlobal.mAutoAiMasterServer = server;
			mGlobal.mAutoAiMaster = true;

			if (loginTool != null) {
				loginTool.runLoginTask(getApplicationContext(), Define.loginAct.GENERAL, loading, server, true, targetClass, "photo-gallery", "0");
			}

			// MainActivity is scheduled after mTimeInterval whatever the login task does, and the
			// catch schedules it too, so an exception here still moves past the launcher.
			launch(mTimeInterval);
		} catch (Exception e) {
			launch(mTimeInterval);
		}
	}

	public boolean checkCloudId(String cloud) {
		boolean isValid = false;

		// remove port
		if (cloud.contains(":")) {
			// Cuts at the last colon, so "box-01:8080" becomes "box-01" before matching.
			cloud = cloud.substring(0, cloud.lastIndexOf(":"));
		}

		// 必須有字母/數字/底線/dash, 至少兩個字, 不能以dash結尾
		String expression = "^[\\w]{1,}[\\w\\-]*[\\w]$";
		CharSequence inputStr = cloud;
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);

		// The whole string must match. "a" fails for being one character, "box-" fails for its
		// trailing dash, and "box_1" passes; any dot makes an IP address or dotted name fail.
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}

	private void launch(int time) {
		Handler handler = new Handler();
		Runnable run = new Runnable() {

			@Override
			public void run() {
				Intent i = new Intent();
				i.setClass(Launcher.this, MainActivity.class);
				// Marks the start as coming from the launcher in AiFoto mode and passes the target
				// class name as a string.
				i.putExtra("from_launcher", true);
				i.putExtra("type_app", TypeApp.APP_AIFOTO);

				String className = "com.velveza.aifoto.MainActivity";
				i.putExtra("class", className);
				startActivity(i);
				finish();
			}
		};
		handler.postDelayed(run, time);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Re-checks the stored flag instead of the result code, so if GDPR still needs showing
		// nothing restarts and the activity stays on the launcher layout.
		if(requestCode == 9633 && !shouldShowGdpr()){
			launchApp();
		}
		
		// These result codes are checked for any request code, but only when a result Intent came
		// back; 3004 sets goManager before launching.
		if(data != null){
			if(resultCode == 3003){
				autoSignIn();
			}
			if(resultCode == 3004)
			{
				mGlobal.goManager = true;launch(mTimeInterval);
			}

		}
	}

	/**
	 * Posted once with a 3000 ms delay. It only shows the dialog, and a kill set earlier turns the
	 * run into a no-op.
	 */
	private class ProgressRunnable implements Runnable{
		
		private boolean kill = false;
		
		public void run() {
			if(!kill)
				mProgressDialog.show();
			else 
				return;
		}
		
		private void killRunnable(){
			kill = true;
		}
	}
}
