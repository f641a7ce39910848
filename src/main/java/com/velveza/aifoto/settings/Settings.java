/*
 * Settings screen that loads stored preferences from the private "settings" file, shows them in
 * its views and writes them back when the user leaves. onCreate fixes the setup order: prefs
 * first, then views, then values, then the toolbar and a broadcast receiver. The receiver and
 * checkInstantUploadError keep the instant-upload count and progress bar current from upload
 * broadcasts and the task database. getSettings is static and returns every stored key with its
 * default, so other code can read the same map without this activity. Back and the toolbar's up
 * arrow both save on a worker thread before the screen closes.
 */
package com.velveza.aifoto.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velveza.aifoto.R;
import com.velveza.aifoto.utilities.CustomSpinner;
import com.velveza.aifoto.utilities.LocalTool;
import com.velveza.aifoto.utilities.UtilReconnection;
import com.velveza.library.PermissionHelper;
import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.task.database.TaskDBHelper;
import com.velveza.task.define.TaskDefine;
import com.velveza.task.define.TaskInfo;
import com.velveza.ui.feedback.SupportActivity;
import com.velveza.ui.info.InfoList;
import com.velveza.ui.uploadhelper.UploadHelper;
import com.velveza.ui.utilities.UITool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.wordpress.passcodelock.PasscodePreferencesActivity;

@SuppressLint("InflateParams")
public class Settings extends PermissionHelper {
	private Toolbar mToolbar;
	private ToggleButton mToggleButtonDownloadHint;
	private RelativeLayout mDrawerDownloadHint;
	private TextView mTextDownloadHintValue;
	private EditText mEditTextDownloadHintMaxValue;
	private ImageButton mBoToggleButton;
	private TextView mTextVersion;
	private CustomSpinner mSpinnerImageQuality;
	private LinearLayout mLayoutImageQuality;
	private LinearLayout mPowerOptimizationItem;

	private TextView mInstantUploadStatusTextView;
	private TextView mInstantUploadItemCountTextView;
	private ProgressBar mInstantUploadProgressBar;

	/**
	 * Snapshot of stored values from getSettings; storeSettings reads DOWNLOAD_SIZE_CURRENT from
	 * it, so it must be filled before saving.
	 */
	private Map<String, Object> mMap;
	/**
	 * Opened in init; setViews, getSettings and storeSettings all read or write this same
	 * "settings" file.
	 */
	private SharedPreferences pref;
	/**
	 * Registered in setReceiver and unregistered in onDestroy, so it receives upload broadcasts
	 * only while this activity exists.
	 */
	private BroadcastReceiver mReceiver;

	public static final String INSTANT_UPLOAD_UPLOAD_RULE = "instant_upload_upload_rule";
	public static final String INSTANT_UPLOAD_FILTER_ALBUMS = "instant_filter_albums";

	public static String INSTANT_UPLOAD_TOGGLE = "instant_upload_TOGGLE";
	public static String INSTANT_UPLOAD_ALBUM = "instant_upload_album";
	public static String INSTANT_UPLOAD_NAS = "instant_upload_nas";
	public static String INSTANT_UPLOAD_ALBUM_NAME = "instant_upload_album_name";
	public static String INSTANT_UPLOAD_NAS_NAME = "instant_upload_nas_name";
	public static String INSTANT_UPLOAD_NAS_ACCOUNT = "instant_upload_nas_account";
	/**
	 * Request code for the instant-upload screen; onActivityResult matches on it to refresh the
	 * status views.
	 */
	public static final int ACTION_SETTING_INSTANT_UPLOAD = 55688;

	public static String DOWNLOAD_SIZE_TOGGLE = "download_size_toggle";
	public static String DOWNLOAD_SIZE_CURRENT = "download_size_current";
	public static String DOWNLOAD_SIZE_LIMIT = "download_size_limit";

	public static String UPLOAD_WIFI_ONLY = "upload_wifi_only";
	public static String UPLOAD_ENVIRONMENT = "upload_environment";
	public static String UPLOAD_SSID = "upload_ssid";

	public static String IMAGE_QUALITY = "image_quality";

	/**
	 * Stored under UPLOAD_ENVIRONMENT; getSettings falls back to ENV_ANYTIME when nothing is
	 * stored.
	 */
	public static int ENV_ANYTIME = 0;
	public static int ENV_CHARGING = 1;
	public static int ENV_SSID = 2;

	/**
	 * Spinner positions saved under IMAGE_QUALITY; the spinner's third entry, position 2, has no
	 * constant here.
	 */
	public static int QUALITY_LOW = 0;
	public static int QUALITY_HIGH = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Screens at or below the UITool size threshold are locked to portrait.
		if (UITool.getDeviceInch(this) <= UITool.ROTATE_DEVICE_INCH)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.activity_setting);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Order matters: init opens pref, which setViews reads, and findViews must run before any
		// method that touches the view fields.
		init();
		findViews();
		setViews();
		initialViewValue();
		setToolbar();
		setReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Drops any reconnection dialog while paused; onResume checks the connection again.
		UtilReconnection.getInstance(this).cancelDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		UtilReconnection.getInstance(this).checkConnectionValid(this);
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in setReceiver; it is unregistered before super.onDestroy
		// finishes the teardown.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	private void init() {
		pref = this.getSharedPreferences("settings", MODE_PRIVATE);
		mMap = new HashMap<String, Object>();
	}

	private void findViews() {
		mToolbar = (Toolbar) findViewById(R.id.setting_toolbar);
		mToggleButtonDownloadHint = (ToggleButton) findViewById(R.id.setting_toggle_download_hint);
		mDrawerDownloadHint = (RelativeLayout) findViewById(R.id.drawer_download_hint);
		mTextDownloadHintValue = (TextView) findViewById(R.id.setting_text_download_hint_value);
		mEditTextDownloadHintMaxValue = (EditText) findViewById(R.id.setting_edittext_download_hint_max_value);
		mTextVersion = (TextView) findViewById(R.id.text_version);

		mSpinnerImageQuality = (CustomSpinner) findViewById(R.id.setting_spinner_image_quality);
		mLayoutImageQuality = (LinearLayout) findViewById(R.id.layout_image_quality);
		mPowerOptimizationItem = (LinearLayout) findViewById(R.id.setting_power_optimization);
		mBoToggleButton = (ImageButton) findViewById(R.id.setting_image_battery_optimization);
		mInstantUploadStatusTextView = (TextView) findViewById(R.id.setting_text_instant_upload_status);
		mInstantUploadItemCountTextView = (TextView) findViewById(R.id.setting_text_instant_upload_count);
		mInstantUploadProgressBar = (ProgressBar) findViewById(R.id.setting_progress_bar_uploading);
	}

	private void setViews() {
		setVersionText(mTextVersion, null);
		mLayoutImageQuality.setVisibility(View.VISIBLE);
		LinearLayout mSep = (LinearLayout) findViewById(R.id.sep_image_quality);
		mSep.setVisibility(View.VISIBLE);

		// The power-optimization row is shown only from API 23 on; the toggle image follows
		// checkIsIgnoringBO.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mPowerOptimizationItem.setVisibility(View.VISIBLE);
			mBoToggleButton.setBackground(
					checkIsIgnoringBO() ? getDrawable(R.drawable.toggle_on) : getDrawable(R.drawable.toggle_off));
		} else {
			mPowerOptimizationItem.setVisibility(View.GONE);
		}

		mInstantUploadStatusTextView
				.setText(pref.getBoolean(INSTANT_UPLOAD_TOGGLE, false) ? R.string.ON : R.string.OFF);
		// Broadcast progress values are drawn against a maximum of 100.
		mInstantUploadProgressBar.setMax(100);
	}

	private void setReceiver() {
		IntentFilter filter = new IntentFilter(TaskDefine.UPLOAD_HELPER);
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Only UPLOAD_UPDATE and UPLOAD_ERROR broadcasts change the views, and only for
				// tasks whose type extra is "1".
				String action = intent.getStringExtra(TaskDefine.ACTION);
				ArrayList<TaskInfo> tmpArrayList = new ArrayList<TaskInfo>();
				UploadHelper mUploadHelper = UploadHelper.getInstance(Settings.this);
				if (action.equalsIgnoreCase(TaskDefine.UPLOAD_UPDATE)
						|| action.equalsIgnoreCase(TaskDefine.UPLOAD_ERROR)) {
					String mTaskId = intent.getStringExtra(TaskDefine.TASK_ID);
					String mTaskType = intent.getStringExtra("task_item_type");
					int mProgress = intent.getIntExtra(TaskDefine.PROGRESS, 0);
					// "1" marks instant upload tasks
					if (mTaskType.equalsIgnoreCase("1")) {
						// Rebuilds the count from the whole instant-upload list on every
						// broadcast, not from the single task named in the intent.
						tmpArrayList = mUploadHelper.getInstantUploadList();
						int tmpCount = 0;
						boolean isAllComplete = true;
						// Only "true" tasks count as done; any "false" task clears isAllComplete,
						// and "error" tasks neither count as done nor block completion.
						for (int i = 0; i < tmpArrayList.size(); i++) {
							TaskInfo mInfo = tmpArrayList.get(i);
							if (mInfo.getIsComplete().equalsIgnoreCase("false")) {
								isAllComplete = false;
							} else if (mInfo.getIsComplete().equalsIgnoreCase("true")) {
								tmpCount++;
							} else if (mInfo.getIsComplete().equalsIgnoreCase("error")) {
								// task is complete - error occurred.
							}
						}
						// Remaining is list size minus "true" tasks, so errors stay in it; with 5
						// tasks, 2 true, 1 error and 2 false it shows 3 items remaining.
						String size = String.valueOf(tmpArrayList.size() - tmpCount);
						// Once no task is "false", the bar hides and checkInstantUploadError
						// decides whether an error count is still shown.
						if (isAllComplete) {
							mInstantUploadItemCountTextView.setVisibility(View.GONE);
							mInstantUploadProgressBar.setVisibility(View.GONE);
							checkInstantUploadError();
						} else {
							mInstantUploadItemCountTextView.setVisibility(View.VISIBLE);
							mInstantUploadProgressBar.setVisibility(View.VISIBLE);
						}
						mInstantUploadItemCountTextView.setText(getString(R.string.n_items_remaining, size));
						// The progress comes from the broadcast's own task, or 0 when the extra is
						// absent.
						mInstantUploadProgressBar.setProgress(mProgress);
					}
				}
			}
		};
		registerReceiver(mReceiver, filter);
	}

	private void checkInstantUploadError() {
		// Counts type "1" rows with the "error" state in the task database, and shows that number
		// through the same "items remaining" string.
		int errorCount = TaskDBHelper.getInstance(this).getCountFromDetailInfoTable(false, new String[] { "error" },
				"1");
		mInstantUploadItemCountTextView.setText(getString(R.string.n_items_remaining, String.valueOf(errorCount)));
		// With errors only the count is shown; the progress bar is hidden in both branches.
		if (errorCount > 0) {
			mInstantUploadItemCountTextView.setVisibility(View.VISIBLE);
			mInstantUploadProgressBar.setVisibility(View.GONE);
		} else {
			mInstantUploadItemCountTextView.setVisibility(View.GONE);
			mInstantUploadProgressBar.setVisibility(View.GONE);
		}
	}

	private void initialViewValue() {
		// The listener is set before setChecked below so that restoring a checked state can open
		// the limit drawer.
		mToggleButtonDownloadHint.setOnCheckedChangeListener(onCheckedChangeListener);
		mMap = getSettings(pref);
		setImageQualitySpinner();

		mToggleButtonDownloadHint.setChecked((boolean) mMap.get(DOWNLOAD_SIZE_TOGGLE));
		if (!mMap.get(DOWNLOAD_SIZE_CURRENT).equals(-1)) {
			// Sizes are stored in bytes and shown in megabytes; 5242880 becomes 5242880 / 1024 /
			// 1024 = 5.
			mTextDownloadHintValue.setText(String.valueOf(((long) mMap.get(DOWNLOAD_SIZE_CURRENT)) / 1024 / 1024));
		} else {
			mTextDownloadHintValue.setText("0");
		}
		if (!mMap.get(DOWNLOAD_SIZE_LIMIT).equals(-1)) {
			mEditTextDownloadHintMaxValue
					.setText(String.valueOf(((long) mMap.get(DOWNLOAD_SIZE_LIMIT)) / 1024 / 1024));
		} else {
			mEditTextDownloadHintMaxValue.setText("0");
		}
		if (!mMap.get(IMAGE_QUALITY).equals("null")) {
			// The stored int is used directly as the spinner position, as setImageQualitySpinner
			// builds it.
			mSpinnerImageQuality.setSelection((int) mMap.get(IMAGE_QUALITY));
		} else {
			mSpinnerImageQuality.setSelection(QUALITY_LOW);
		}
		// Shows any instant-upload errors left from earlier runs as soon as the screen opens.
		checkInstantUploadError();
	}

	private void setToolbar() {
		mToolbar.setTitle(R.string.SETTING);

		mToolbar.setBackground(getResources().getDrawable(R.drawable.rounded_corners_top_list_one));
		this.setSupportActionBar(mToolbar);

		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setHomeButtonEnabled(true);

		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The up arrow goes through onBackPressed, so it saves settings the same way as
				// the back key.
				onBackPressed();
			}
		});
	}

	public void goInstantUpload(View view) {
		Intent intent = new Intent(this, SettingInstantUploadActivity.class);
		// Started for a result so onActivityResult can re-read the instant-upload toggle when that
		// screen returns.
		startActivityForResult(intent, ACTION_SETTING_INSTANT_UPLOAD);
		this.overridePendingTransition(R.anim.activity_shift_left_hide, R.anim.activity_shift_left);
	}

	public void goPasscode(View view) {
		Intent intent = new Intent();
		intent.setClass(this, PasscodePreferencesActivity.class);

		startActivity(intent);
		this.overridePendingTransition(R.anim.activity_shift_left_hide, R.anim.activity_shift_left);
	}

	public void goInstruction(View view) {
		showInstructionDialog();
	}

	public void goInformation(View view) {
		Intent intent = new Intent(this, InfoList.class);
		startActivity(intent);
	}

	public void goFeedback(View view) {
		Intent intent = new Intent();
		intent.setClass(this, SupportActivity.class);
		startActivity(intent);
	}

	public void goCheckBatteryOptimization(View view) {
		// After the check, the toggle image is drawn again from checkIsIgnoringBO, because the
		// user may have changed the setting.
		checkBatteryOptimizations(new OnCheckBatteryOptimizationsDoneListener() {

			@Override
			public void onCheckDone() {
				mBoToggleButton.setBackground(
						checkIsIgnoringBO() ? getDrawable(R.drawable.toggle_on) : getDrawable(R.drawable.toggle_off));
			}
		});
	}

	private void storeSettings() {
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(DOWNLOAD_SIZE_TOGGLE, mToggleButtonDownloadHint.isChecked());
		// The current size is written back unchanged from mMap; this screen has no control that
		// edits it.
		editor.putLong(DOWNLOAD_SIZE_CURRENT, (long) mMap.get(DOWNLOAD_SIZE_CURRENT));
		long downloadLimit;
		try {
			// The field holds megabytes; 20 is stored as 20 * 1024 * 1024 = 20971520 bytes.
			downloadLimit = Long.parseLong(mEditTextDownloadHintMaxValue.getText().toString());
		} catch (NumberFormatException e) {
			// an empty or unparsable field counts as no limit
			downloadLimit = 0L;
		}
		editor.putLong(DOWNLOAD_SIZE_LIMIT, downloadLimit * 1024 * 1024);
		// The spinner position is stored as-is, so the order of entries in setImageQualitySpinner
		// must not change.
		editor.putInt(IMAGE_QUALITY, mSpinnerImageQuality.getSelectedItemPosition());
		// apply writes to disk in the background and does not wait for the write to finish.
		editor.apply();
	}

	public static Map<String, Object> getSettings(SharedPreferences pref) {
		// Each key gets a typed default when absent: false, -1, ENV_ANYTIME, QUALITY_LOW, or the
		// string "null" for text values.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(INSTANT_UPLOAD_TOGGLE, pref.getBoolean(INSTANT_UPLOAD_TOGGLE, false));
		map.put(INSTANT_UPLOAD_ALBUM, pref.getInt(INSTANT_UPLOAD_ALBUM, -1));
		map.put(INSTANT_UPLOAD_NAS, pref.getString(INSTANT_UPLOAD_NAS, "null"));
		map.put(INSTANT_UPLOAD_ALBUM_NAME, pref.getString(INSTANT_UPLOAD_ALBUM_NAME, "null"));
		map.put(INSTANT_UPLOAD_NAS_NAME, pref.getString(INSTANT_UPLOAD_NAS_NAME, "null"));
		map.put(INSTANT_UPLOAD_NAS_ACCOUNT, pref.getString(INSTANT_UPLOAD_NAS_ACCOUNT, "null"));
		map.put(DOWNLOAD_SIZE_TOGGLE, pref.getBoolean(DOWNLOAD_SIZE_TOGGLE, false));
		map.put(DOWNLOAD_SIZE_CURRENT, pref.getLong(DOWNLOAD_SIZE_CURRENT, -1));
		map.put(DOWNLOAD_SIZE_LIMIT, pref.getLong(DOWNLOAD_SIZE_LIMIT, -1));
		map.put(UPLOAD_WIFI_ONLY, pref.getBoolean(UPLOAD_WIFI_ONLY, false));
		map.put(UPLOAD_ENVIRONMENT, pref.getInt(UPLOAD_ENVIRONMENT, ENV_ANYTIME));
		map.put(UPLOAD_SSID, pref.getString(UPLOAD_SSID, "null"));
		map.put(IMAGE_QUALITY, pref.getInt(IMAGE_QUALITY, QUALITY_LOW));

		map.put(INSTANT_UPLOAD_UPLOAD_RULE, pref.getString(INSTANT_UPLOAD_UPLOAD_RULE, "null"));

		map.put("media_source_albums", pref.getString("media_source_albums", "null"));
		return map;
	}

	@Override
	public void onBackPressed() {
		// Does not call super; StoreSettingTask saves first and then calls finish, so leaving
		// never skips the save.
		new StoreSettingTask().executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void setImageQualitySpinner() {
		// Entry order gives the positions 0, 1 and 2 that IMAGE_QUALITY stores.
		String mImageQualityArray[] = { getString(R.string.QUALITY_LOW), getString(R.string.QUALITY_HIGH),
				getString(R.string.QUALITY_ORIGINAL) };
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, R.layout.spinner_textview);
		adapter.setDropDownViewResource(R.layout.spinner_textview_dropdown);

		for (int idx = 0; idx < mImageQualityArray.length; idx++) {
			adapter.add(mImageQualityArray[idx]);
		}
		mSpinnerImageQuality.setAdapter(adapter);
		// Default selection; initialViewValue replaces it with the stored position.
		mSpinnerImageQuality.setSelection(QUALITY_LOW);
	}

	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.setting_toggle_download_hint:
				// The limit drawer is visible only while the download-size toggle is on.
				mDrawerDownloadHint.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				break;
			}
		}
	};

	private class StoreSettingTask extends AbstractAsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			storeSettings();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Closes the activity only after doInBackground has saved the settings.
			finish();
		}
	}

	private void showInstructionDialog() {
		String instructionArray[] = { "1. " + getString(R.string.SERVER_LOGIN) + " / "
				+ getString(R.string.SERVER_LOGOUT), "2. " + getString(R.string.INSTRUCTIONS_SWIPE_ONLINE_OFFLINE),
				"3. " + getString(R.string.INSTRUCTIONS_BROWSING_PHOTO),
				"4. " + getString(R.string.INSTRUCTIONS_CAMERA_UPLOAD_DST),
				"5. " + getString(R.string.CAMERA_INSTANT_UPLOAD) };
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(getString(R.string.INSTRUCTION));
		DialogInterface.OnClickListener ListClick = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the zero-based row, so the row labelled "1." passes 0.
				LocalTool.startInstruction(Settings.this, which);
			}
		};
		alertDialog.setItems(instructionArray, ListClick);
		alertDialog.show();
	}

	/**
	 * Writes versionName into the first view; the second text, built from the version code divided
	 * by 100000, is set only when a second view is given, and setViews passes null.
	 */
	private void setVersionText(TextView mVersion, TextView mRight) {
		String appVersion = null;
		int appCode = 0;
		PackageManager manager = this.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			appVersion = info.versionName;
			appCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String.valueOf(appCode);
		String copyRight = "\u00a9 " + appCode / 100000 + " Example Corp.";
		mVersion.setText(appVersion);
		if (mRight != null) {
			mRight.setText(copyRight);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ACTION_SETTING_INSTANT_UPLOAD:
			// Re-reads the toggle from prefs because the instant-upload screen may have changed
			// it.
			mInstantUploadStatusTextView
					.setText(pref.getBoolean(INSTANT_UPLOAD_TOGGLE, false) ? R.string.ON : R.string.OFF);
			// When instant upload is off, the live count and bar are hidden, and only a leftover
			// error count can show.
			if (!pref.getBoolean(INSTANT_UPLOAD_TOGGLE, false)) {
				mInstantUploadItemCountTextView.setVisibility(View.GONE);
				mInstantUploadProgressBar.setVisibility(View.GONE);
				checkInstantUploadError();
			}
			break;
		default:
			break;
		}
	}

}
