/*
 * Edits the instant-upload settings: an on/off switch, a target album on the selected server, a
 * list of media source albums, a Wi-Fi-only flag, an upload-time condition with an optional Wi-Fi
 * SSID, and an upload rule of new, continue or all. initialViewValue loads the stored values into
 * working fields and copies them into the mTmp snapshot. The listeners change the working fields,
 * and isSettingDifferent compares them with the snapshot to show or hide the apply footer.
 * Applying runs TaskGetUploadingItems, which may clear pending instant tasks before storeSetting
 * writes the preferences. Depending on the rule, storeSetting then queues MediaStore files into
 * TaskDBHelper through a background task that starts the upload, and the screen closes. Album and
 * media source choices come back through onActivityResult with request codes 2007 and 2012.
 */
package com.velveza.aifoto.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velveza.aifoto.Global;
import com.velveza.aifoto.R;
import com.velveza.aifoto.TargetBrowserOnline;
import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.camera.UtilCamera;
import com.velveza.aifoto.cgis.CGIController;
import com.velveza.aifoto.database.DBHelper;
import com.velveza.aifoto.utilities.CustomSpinner;
import com.velveza.aifoto.utilities.LocalTool;
import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.library.login.AlertDialogManager;
import com.velveza.library.login.User;
import com.velveza.task.database.TaskDBHelper;
import com.velveza.task.define.TaskInfo;
import com.velveza.ui.login.ParamHolder;
import com.velveza.ui.uploadhelper.UploadHelper;
import com.velveza.ui.utilities.UITool;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SettingInstantUploadActivity extends AppCompatActivity {
    /**
     * Static, so every instance of this activity shares it. init reassigns it to the "settings"
     * file on each onCreate. The inner tasks read lastAddTime1, lastAddTimeVideo1,
     * media_source_albums and the auto-add flags from it.
     */
    private static SharedPreferences mSettingPref;
    private ToggleButton mWifiOnlyToggle;
    private Map<String, Object> mSettingMap;
    private Toolbar mToolbar;
    private AlertDialogManager mAlertDialogManager;
    private LinearLayout mCurrentSsidLayout, mUploadDetailLayout, mWifiRuleLayout, mUploadRuleLayout;
    private TextView mCurrentSsid, mTargetAlbumNameTextView, mTargetServerInfoTextView, mMediaSourceStatusTextView;
    private RelativeLayout mToOnlineAlbumLayout, mFinalActionLayout, mToMediaSourceLayout;
    private CustomSpinner mUploadEnvironmentSpinner;
    private RadioGroup mUploadRuleRadioGroup;
    private Global mGlobal;
    public static final String UPLOAD_RULE_ALL = "all";
    public static final String UPLOAD_RULE_NEW = "new";
    public static final String UPLOAD_RULE_CONTINUE = "continue";
    private TaskDBHelper mTaskDBHelper;
    private ImageButton mInstantUploadToggle;
    /**
     * Working copy of the settings: the listeners edit it and storeSetting writes it. The text
     * "null" marks an unset string, matching what String.valueOf produces for a missing map entry
     * in initialViewValue. An mAlbumId of -1 marks that no album is chosen.
     */
    private String mTargetSSID = "null";
    private int mAlbumId = -1;
    private String mNasHostId = "null";
    private String mTargetAlbumName = "null";
    private String mTargetNasName = "null";
    private String mTargetNasAccount = "null";
    private String mInstantUploadRule = "null";
    private String mInstantUploadMediaSourcePaths = "null";
    private TextView mActionApply;
    private DBHelper mDbHelper;
    private LocalTool mLocalTool;
    private String mDefaultPath;
    private TextView mItemsRemainingTextView, mMediaSourceItemCountTextView;
    private RadioButton mUploadRuleRadioButtonContinue;
    //current setting
    private boolean isInstantUploadOn = false;
    private boolean isWifiOnly = false;
    /**
     * Holds the spinner position itself, so it only means the right thing while positions line up
     * with the item order built in setUploadWhenSpinner.
     */
    private int mUploadEnvironment = Settings.ENV_ANYTIME;

    //for tracking setting changed
    private String mTmpTargetSSID = "null";
    /**
     * Snapshot of the working fields, taken once at the end of initialViewValue.
     * isSettingDifferent compares against it, and onBackPressed uses it to undo a media source
     * change. storeSetting uses its rule, switch and album entries to decide whether files must be
     * queued.
     */
    private int mTmpAlbumId = -1;
    private String mTmpNasHostId = "null";
    private String mTmpTargetAlbumName = "null";
    private String mTmpTargetNasName = "null";
    private String mTmpTargetNasAccount = "null";
    private String mTmpInstantUploadRule = "null";
    private String mTmpInstantUploadMediaSourcePaths = "null";
    private boolean isTmpInstantUploadOn = false;
    private boolean isTmpWifiOnly = false;
    private int mTmpUploadEnvironment = Settings.ENV_ANYTIME;

    /**
     * Portrait is locked only when UITool reports a screen at or below its rotate threshold. Views
     * are found before initialViewValue fills them, and listeners are attached only after that, so
     * the programmatic setChecked and radio check made while loading do not reach them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UITool.getDeviceInch(this) <= UITool.ROTATE_DEVICE_INCH) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_setting_instant_upload);
        init();
        findView();
        initialViewValue();
        setViewListener();
        setToolbar();
        // Without dates this count task counts every item in the media source albums and writes it
        // into the device item count text.
        new TaskGetMediaSourceCount().executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
        // Given the stored last add times, this task counts only newer items plus error items and
        // writes the remaining count. If both stored times are empty, it behaves like the task
        // above and writes the total instead, because onPostExecute picks its label by whether
        // both dates are empty.
        new TaskGetMediaSourceCount(mSettingPref.getString("lastAddTime1", ""),
                mSettingPref.getString("lastAddTimeVideo1", "")).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Handles returns from the album picker (2007) and from the media source screen (2012). A null
     * data intent skips both branches and only refreshes the footer.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            if (requestCode == 2007) {
                if (data.getExtras() != null) {
                    String path = data.getExtras().getString("path");
                    // The picker returns the album id as a string extra, and parseInt throws on
                    // non-numeric text. Host id, server name and account are taken from the server
                    // currently selected in ParamHolder, not from stored settings.
                    mAlbumId = Integer.parseInt(path);
                    mNasHostId = getParamHolderServerHostId();
                    mTargetNasName = getParamHolderServerName();
                    mTargetNasAccount = ParamHolder.mAiFotoSelServer.getAccount();
                    mUploadRuleLayout.setVisibility(View.VISIBLE);
                    // The continue rule is offered only when the album chosen at load time is
                    // picked again while instant upload was off at load. For example, with album
                    // 12 loaded and upload off, picking 12 shows continue. Picking 15 hides
                    // continue and forces the new rule.
                    if (mAlbumId == mTmpAlbumId && !isTmpInstantUploadOn) {
                        showUploadRuleContinue(true);
                    } else {
                        showUploadRuleContinue(false);
                        setUploadRuleSelect(UPLOAD_RULE_NEW);
                    }
                    // Fetches the album details in the background; the name label and
                    // mTargetAlbumName are set later in TaskGetAlbumInfo.onPostExecute, and only
                    // on success.
                    new TaskGetAlbumInfo(CGIController.getInstance(this), this, path).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // A result intent without extras closes this whole settings screen.
                    finish();
                }
            } else if (requestCode == 2012) {
                // Reads the edited album list back from the media_source_albums preference. The
                // text "null", which is also the default when the key is absent, closes the
                // screen.
                String mediaSourcePaths = mSettingPref.getString("media_source_albums", "null");
                if (!mediaSourcePaths.equalsIgnoreCase("null")) {
                    mInstantUploadMediaSourcePaths = mediaSourcePaths;
                    // The label shows the default text only when the list holds the same entries
                    // as mDefaultPath in any order (see isMediaSourceEquals). The total item count
                    // is then recounted for the new list.
                    mMediaSourceStatusTextView.setText(isMediaSourceEquals(mInstantUploadMediaSourcePaths) ? R.string.default_media_store : R.string.customization);
                    new TaskGetMediaSourceCount().executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    finish();
                }
            }
        }
        // Runs for every result, including ones with null data, so the footer matches any field
        // changed above.
        checkModified();
    }

    /**
     * With unsaved changes the user is asked before leaving; pressing cancel keeps the screen and
     * its edits.
     */
    @Override
    public void onBackPressed() {
        if (isSettingDifferent()) {
            new AlertDialog.Builder(this).setTitle(R.string.CONFIRM).setMessage(R.string.instant_upload_setting_modified).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // The 2012 result path reads the edited list from media_source_albums, so
                    // discarding writes back the applied list from instant_filter_albums in the
                    // db_helper file, which is where storeSetting saves it.
                    if (!mTmpInstantUploadMediaSourcePaths.equalsIgnoreCase(mInstantUploadMediaSourcePaths)) {
                        String originalAlbums = getSharedPreferences("db_helper", Context.MODE_PRIVATE).getString("instant_filter_albums", "");
                        mSettingPref.edit().putString("media_source_albums", originalAlbums).apply();
                    }
                    finish();
                }
            }).setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        } else {
            finish();
        }
    }

    /**
     * mDefaultPath is read only here and is the baseline that isMediaSourceEquals compares every
     * list against.
     */
    private void init() {
        mSettingPref = getSharedPreferences("settings", 0);
        mSettingMap = new HashMap<String, Object>();
        mAlertDialogManager = new AlertDialogManager();
        mGlobal = (Global) getApplicationContext();
        mTaskDBHelper = TaskDBHelper.getInstance(this);
        mDbHelper = new DBHelper(this);
        mDefaultPath = mDbHelper.getDefaultInstantAlbumFilter();
        mLocalTool = new LocalTool(this);
    }

    private void findView() {
        mToolbar = (Toolbar) findViewById(R.id.setting_toolbar);
        mInstantUploadToggle = (ImageButton) findViewById(R.id.setting_toggle_instant_upload);
        mUploadDetailLayout = (LinearLayout) findViewById(R.id.upload_detail_layout);
        mUploadRuleLayout = (LinearLayout) findViewById(R.id.upload_rule_layout);
        mWifiRuleLayout = (LinearLayout) findViewById(R.id.wifi_rule_layout);
        mToOnlineAlbumLayout = (RelativeLayout) findViewById(R.id.setting_layout_to_online_album);
        mToMediaSourceLayout = (RelativeLayout) findViewById(R.id.setting_layout_instant_upload_media_source);
        mWifiOnlyToggle = (ToggleButton) findViewById(R.id.setting_toggle_wifi_only);
        mUploadEnvironmentSpinner = (CustomSpinner) findViewById(R.id.setting_spinner_upload_environment);
        mCurrentSsidLayout = (LinearLayout) findViewById(R.id.current_ssid_layout);
        mCurrentSsid = (TextView) findViewById(R.id.current_ssid);
        mFinalActionLayout = (RelativeLayout) findViewById(R.id.final_action_layout);
        mActionApply = (TextView) findViewById(R.id.action_apply);
        mTargetAlbumNameTextView = (TextView) findViewById(R.id.setting_text_instant_upload_album_name);
        mTargetServerInfoTextView = (TextView) findViewById(R.id.setting_text_instant_upload_server_info);
        mMediaSourceStatusTextView = (TextView) findViewById(R.id.setting_text_media_source_status);
        mItemsRemainingTextView = (TextView) findViewById(R.id.setting_text_items_remaining);
        mMediaSourceItemCountTextView = (TextView) findViewById(R.id.setting_text_media_source_items);
        mUploadRuleRadioGroup = (RadioGroup) findViewById(R.id.setting_radio_group_upload_rule);
        mUploadRuleRadioButtonContinue = (RadioButton) findViewById(R.id.upload_rule_continue);
    }

    /**
     * Every listener ends with checkModified, so the apply footer follows each edit.
     */
    private void setViewListener() {
        mInstantUploadToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Turning off hides the detail layouts and the continue choice, and puts the radio
                // back on the rule loaded at start.
                if (isInstantUploadOn) {
                    isInstantUploadOn = false;
                    setInstantUploadDetailVisibility(false);
                    showUploadRuleContinue(false);
                    setUploadRuleSelect(mTmpInstantUploadRule);
                } else {
                    // Turning on needs a server selected in ParamHolder. Without one a warning
                    // dialog appears and the switch stays off.
                    if (ParamHolder.mAiFotoSelServer != null) {
                        if (mAlbumId == -1) {
                            // With no album yet, this acts as a tap on the album row and opens the
                            // picker for request 2007. The switch is still set on below, before
                            // the picker returns.
                            mToOnlineAlbumLayout.callOnClick();
                        } else {
                            // If upload was off at load and an album already exists, continue is
                            // offered and preselected. The check fires the radio listener, which
                            // sets mInstantUploadRule to continue.
                            if (!isTmpInstantUploadOn) {
                                showUploadRuleContinue(true);
                                setUploadRuleSelect(UPLOAD_RULE_CONTINUE);
                            }
                        }
                        isInstantUploadOn = true;
                        setInstantUploadDetailVisibility(true);
                    } else {
                        mAlertDialogManager.showAlertDialog(SettingInstantUploadActivity.this, getString(R.string.CONFIRMATION), getString(R.string.INSTANT_UPLOAD_WARNING), null);
                    }
                }
                checkModified();
            }
        });

        mWifiOnlyToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The spinner is rebuilt because the specific Wi-Fi choice exists only while this
                // toggle is checked; a rebuild also drops a specific Wi-Fi selection back to any
                // time.
                isWifiOnly = isChecked;
                switch (buttonView.getId()) {
                    case R.id.setting_toggle_wifi_only:
                        setUploadWhenSpinner();
                        break;
                }
                checkModified();
            }
        });

        mToOnlineAlbumLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opening the album picker also needs a selected server. The isFromSetting extra
                // is passed as the string "true", not as a boolean.
                if (ParamHolder.mAiFotoSelServer != null) {
                    Intent intent = new Intent();
                    intent.setClass(SettingInstantUploadActivity.this, TargetBrowserOnline.class);
                    intent.putExtra("isFromSetting", "true");
                    startActivityForResult(intent, 2007);
                    overridePendingTransition(R.anim.activity_shift_left_hide, R.anim.activity_shift_left);
                } else {
                    mAlertDialogManager.showAlertDialog(SettingInstantUploadActivity.this, getString(R.string.CONFIRMATION), getString(R.string.INSTANT_UPLOAD_WARNING), null);
                }
            }
        });

        mToMediaSourceLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The result comes back through onActivityResult with request 2012, where the
                // album list is read from the media_source_albums preference.
                Intent _intent = new Intent(SettingInstantUploadActivity.this, MediaSource.class);
                _intent.putExtra("instant_upload", true);
                startActivityForResult(_intent, 2012);
                overridePendingTransition(R.anim.activity_shift_left_hide, R.anim.activity_shift_left);

            }
        });

        mActionApply.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a target album, applying only shows an information dialog. Otherwise
                // TaskGetUploadingItems first checks pending instant tasks, and nothing is stored
                // before it finishes.
                if (mAlbumId == -1) {
                    new AlertDialog.Builder(SettingInstantUploadActivity.this)
                            .setTitle(R.string.INFORMATION)
                            .setMessage(R.string.SELECT_TARGER_ALBUM)
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
                } else {
                    new TaskGetUploadingItems().executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        mUploadRuleRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked radio id to the rule text; an unknown id leaves the rule
                // unchanged.
                switch (checkedId) {
                    case R.id.upload_rule_new:
                        mInstantUploadRule = UPLOAD_RULE_NEW;
                        break;
                    case R.id.upload_rule_continue:
                        mInstantUploadRule = UPLOAD_RULE_CONTINUE;
                        break;
                    case R.id.upload_rule_all:
                        mInstantUploadRule = UPLOAD_RULE_ALL;
                        break;
                    default:
                        break;
                }
                // A rule change needs a selected server. Without one the radio is put back on the
                // loaded rule. That check fires this listener again with the loaded rule, which
                // now matches and passes straight through, so the warning shows only once.
                if (!mInstantUploadRule.equalsIgnoreCase(mTmpInstantUploadRule)) {
                    if (ParamHolder.mAiFotoSelServer == null) {
                        setUploadRuleSelect(mTmpInstantUploadRule);
                        mAlertDialogManager.showAlertDialog(SettingInstantUploadActivity.this, getString(R.string.CONFIRMATION), getString(R.string.INSTANT_UPLOAD_WARNING), null);
                    }
                }
                checkModified();
            }
        });

        // The position is stored directly as the environment value. Choosing ENV_SSID opens the
        // SSID dialog; any other position hides the SSID row.
        mUploadEnvironmentSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mUploadEnvironment = position;
                if (position == Settings.ENV_SSID) {
                    showSSIDDialog();
                } else {
                    showCurrentSsidLayout(false);
                }
                checkModified();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Fills the views and working fields from the stored settings, then copies them into the mTmp
     * snapshot. It runs before setViewListener, so the setChecked and radio check made here do not
     * trigger the listeners.
     */
    private void initialViewValue() {
        mItemsRemainingTextView.setText(getString(R.string.n_items_remaining, "0"));
        mMediaSourceItemCountTextView.setText(getString(R.string.there_are_n_item_in_your_mobile_device, "0"));
        mSettingMap = Settings.getSettings(mSettingPref);
        // Unboxing casts: a missing or non-Boolean entry throws here, and the same holds for the
        // int casts below.
        isInstantUploadOn = (boolean) mSettingMap.get(Settings.INSTANT_UPLOAD_TOGGLE);
        mInstantUploadToggle.setBackground(isInstantUploadOn ? getDrawable(R.drawable.toggle_on) : getDrawable(R.drawable.toggle_off));
        setInstantUploadDetailVisibility(isInstantUploadOn);
        isWifiOnly = (boolean) mSettingMap.get(Settings.UPLOAD_WIFI_ONLY);
        mWifiOnlyToggle.setChecked(isWifiOnly);
        mTargetAlbumName = String.valueOf(mSettingMap.get(Settings.INSTANT_UPLOAD_ALBUM_NAME));
        mTargetNasName = String.valueOf(mSettingMap.get(Settings.INSTANT_UPLOAD_NAS_NAME));
        mTargetNasAccount = String.valueOf(mSettingMap.get(Settings.INSTANT_UPLOAD_NAS_ACCOUNT));
        mAlbumId = (int) mSettingMap.get(Settings.INSTANT_UPLOAD_ALBUM);
        mNasHostId = String.valueOf(mSettingMap.get(Settings.INSTANT_UPLOAD_NAS));
        mUploadEnvironment = (int) mSettingMap.get(Settings.UPLOAD_ENVIRONMENT);

        // The adapter must exist before the setSelection calls below. Its items depend on the
        // Wi-Fi toggle state set just above.
        setUploadWhenSpinner();

        if (!mSettingMap.get(Settings.UPLOAD_ENVIRONMENT).equals("null")) {
            mUploadEnvironmentSpinner.setSelection(mUploadEnvironment);
        } else {
            mUploadEnvironmentSpinner.setSelection(Settings.ENV_ANYTIME);
        }

        // The server label shows "name / account", or only the name when no account is stored.
        if (!mNasHostId.equals("null")) {
            mTargetServerInfoTextView.setText(
                    mTargetNasAccount.equalsIgnoreCase("null") ? mTargetNasName
                            : mTargetNasName + " / " + mTargetNasAccount);
        }

        // Without an album the rule choices and the server label are hidden, and the album row
        // asks for a selection.
        if (mAlbumId != -1) {
            mTargetAlbumNameTextView.setText(mTargetAlbumName);
            mUploadRuleLayout.setVisibility(View.VISIBLE);
            mTargetServerInfoTextView.setVisibility(View.VISIBLE);
        } else {
            mTargetAlbumNameTextView.setText(getString(R.string.SELECT));
            mUploadRuleLayout.setVisibility(View.GONE);
            mTargetServerInfoTextView.setVisibility(View.GONE);
        }

        mTargetSSID = String.valueOf(mSettingMap.get(Settings.UPLOAD_SSID));
        // The SSID row is shown only when the spinner ended up on ENV_SSID after the adapter was
        // built.
        showCurrentSsidLayout(mUploadEnvironmentSpinner.getSelectedItemPosition() == Settings.ENV_SSID);
        // A rule that was never saved defaults to new.
        mInstantUploadRule = String.valueOf(mSettingMap.get("instant_upload_upload_rule"));
        if (mInstantUploadRule.equalsIgnoreCase("null")) {
            mInstantUploadRule = UPLOAD_RULE_NEW;
        }
        // A stored "null" falls back to LocalTool's current instant album filter.
        mInstantUploadMediaSourcePaths = (String) mSettingMap.get("media_source_albums");
        if (mInstantUploadMediaSourcePaths.equalsIgnoreCase("null")) {
            mInstantUploadMediaSourcePaths = mLocalTool.getInstantAlbumFilter();
        }
        mMediaSourceStatusTextView.setText(isMediaSourceEquals(mInstantUploadMediaSourcePaths) ? R.string.default_media_store : R.string.customization);

        //for modified detection
        isTmpInstantUploadOn = isInstantUploadOn;
        // Taken after every working field is filled; if it were taken earlier, isSettingDifferent
        // would report changes right after loading.
        mTmpAlbumId = mAlbumId;
        mTmpInstantUploadMediaSourcePaths = mInstantUploadMediaSourcePaths;
        mTmpInstantUploadRule = mInstantUploadRule;
        mTmpNasHostId = mNasHostId;
        mTmpTargetAlbumName = mTargetAlbumName;
        mTmpTargetNasAccount = mTargetNasAccount;
        mTmpTargetSSID = mTargetSSID;
        mTmpTargetNasName = mTargetNasName;
        isTmpWifiOnly = isWifiOnly;
        mTmpUploadEnvironment = mUploadEnvironment;

        // Called after the snapshot while the radio listener is not yet attached, so this check
        // only updates the radio group and leaves mInstantUploadRule as loaded.
        setUploadRuleSelect(mInstantUploadRule);

        checkModified();
    }

    /**
     * The navigation arrow goes through onBackPressed, so the unsaved-change confirmation applies
     * to it too.
     */
    private void setToolbar() {
        mToolbar.setTitle(R.string.CAMERA_INSTANT_UPLOAD);
        mToolbar.setBackground(getResources().getDrawable(R.drawable.rounded_corners_top_list_one));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Compares two album lists joined by "_,_" entry by entry, ignoring order. For example,
     * "A_,_B" and "B_,_A" both sort to [A, B] and match. Duplicates count, so "A_,_A" does not
     * match "A". The comparison is case-sensitive, unlike the other string checks in this class.
     */
    private boolean isMediaSourceEquals(String newAlbums) {
        String[] newAlbumsArray = newAlbums.split("_,_");
        String[] defaultAlbumsArray = mDefaultPath.split("_,_");

        Arrays.sort(newAlbumsArray);
        Arrays.sort(defaultAlbumsArray);

        return Arrays.deepEquals(defaultAlbumsArray, newAlbumsArray);
    }

    /**
     * Shows or hides the continue radio together with the remaining-items count that goes with it.
     */
    private void showUploadRuleContinue(boolean show) {
        if (show) {
            mUploadRuleRadioButtonContinue.setVisibility(View.VISIBLE);
            mItemsRemainingTextView.setVisibility(View.VISIBLE);
        } else {
            mUploadRuleRadioButtonContinue.setVisibility(View.GONE);
            mItemsRemainingTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only when the visibility has to change, so repeated calls in the same state do not
     * replay the footer animation.
     */
    private void checkModified() {
        if (mFinalActionLayout.getVisibility() == View.VISIBLE && !isSettingDifferent()) {
            mFinalActionLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.footer_disappear));
            mFinalActionLayout.setVisibility(View.GONE);
        } else if (mFinalActionLayout.getVisibility() == View.GONE && isSettingDifferent()) {
            mFinalActionLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.footer_appear));
            mFinalActionLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rule text that matches no constant checks nothing. Switch on String is case-sensitive, so
     * the text must match the UPLOAD_RULE_* values exactly.
     */
    private void setUploadRuleSelect(String rule) {
        switch (rule) {
            case UPLOAD_RULE_ALL:
                mUploadRuleRadioGroup.check(R.id.upload_rule_all);
                break;
            case UPLOAD_RULE_CONTINUE:
                mUploadRuleRadioGroup.check(R.id.upload_rule_continue);
                break;
            case UPLOAD_RULE_NEW:
                mUploadRuleRadioGroup.check(R.id.upload_rule_new);
                break;
        }
    }

    /**
     * Also swaps the on/off drawable, so the toggle image follows the visibility passed in.
     */
    private void setInstantUploadDetailVisibility(boolean visibility) {
        mInstantUploadToggle.setBackground(visibility ? getDrawable(R.drawable.toggle_on) : getDrawable(R.drawable.toggle_off));
        if (visibility) {
            mWifiRuleLayout.setVisibility(View.VISIBLE);
            mUploadDetailLayout.setVisibility(View.VISIBLE);
        } else {
            mWifiRuleLayout.setVisibility(View.GONE);
            mUploadDetailLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the upload-time choices. Any time and charging are always listed; specific Wi-Fi is
     * added only when the Wi-Fi-only toggle is checked and the SDK is O or lower. Otherwise the
     * loop breaks at the last item, so an unchecked toggle gives two items.
     */
    private void setUploadWhenSpinner() {
        String[] mUploadWhenArrayWifi = {getString(R.string.ANY_TIME), getString(R.string.CHARGING), getString(R.string.SPECIFIC_WIFI)};
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, R.layout.spinner_textview);
        adapter.setDropDownViewResource(R.layout.spinner_textview_dropdown);
        for (int i = 0; i < mUploadWhenArrayWifi.length; i++) {
            if (i != mUploadWhenArrayWifi.length - 1 || mWifiOnlyToggle.isChecked() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
                adapter.add(mUploadWhenArrayWifi[i]);
            } else {
                break;
            }
        }
        // Keeps the previous selection across the rebuild. On the first call there is no adapter
        // yet, so ENV_ANYTIME is used. A previous ENV_SSID selection is always reset to
        // ENV_ANYTIME, even when specific Wi-Fi is still offered.
        int pos = Settings.ENV_ANYTIME;
        if (mUploadEnvironmentSpinner.getAdapter() != null) {
            pos = mUploadEnvironmentSpinner.getSelectedItemPosition();
        }
        mUploadEnvironmentSpinner.setAdapter(adapter);
        if (pos == Settings.ENV_SSID) {
            mUploadEnvironmentSpinner.setSelection(Settings.ENV_ANYTIME);
        } else {
            mUploadEnvironmentSpinner.setSelection(pos);
        }
    }

    /**
     * Asks to tie uploads to the current Wi-Fi network. connectionType 0 covers both an empty SSID
     * and no connection, 1 means Wi-Fi is connected and 2 means only cellular. Only case 1 with a
     * non-empty SSID is accepted; every other outcome restores the environment saved in
     * mSettingMap.
     */
    private void showSSIDDialog() {
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(SettingInstantUploadActivity.this);
        String ssid = getWifiSSID();
        int connectionType = ssid.equalsIgnoreCase("") ? 0 : getConnectionType();
        String message = "";
        switch (connectionType) {
            case 0:
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                alertDialog.setTitle(getString(R.string.failed_to_apply_settings));
                // Picks the message by whether Wi-Fi is enabled but not connected, or disabled or
                // unavailable.
                if (wifiManager != null && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                    message = getString(R.string.please_connect_to_a_wireless_network);
                } else {
                    message = getString(R.string.please_enable_wifi);
                }
                break;
            case 1:
                // Quotes are removed only for the message; the raw SSID is what gets stored.
                message = ssid.replace("\"", "");
                alertDialog.setTitle(getString(R.string.SPECIFIC_WIFI));
                alertDialog.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel restores the saved environment. If the saved value is 2, the
                        // spinner is left alone and the SSID row shows the unchanged mTargetSSID.
                        // Otherwise the spinner returns to the saved position, which fires the
                        // spinner listener again and updates mUploadEnvironment.
                        int pos = (int) mSettingMap.get(Settings.UPLOAD_ENVIRONMENT);
                        if (pos == 2) {
                            showCurrentSsidLayout(true);
                        } else {
                            mUploadEnvironmentSpinner.setSelection(pos);
                            showCurrentSsidLayout(false);
                        }
                    }
                });
                break;
            case 2:
                alertDialog.setTitle(getString(R.string.failed_to_apply_settings));
                message = getString(R.string.please_enable_wifi);
                break;
        }
        alertDialog.setMessage(message);

        // Copied into a final local so the anonymous listener below can read it.
        final int i = connectionType;
        alertDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The raw SSID, quotes included, becomes the target; showCurrentSsidLayout strips
                // the quotes only when displaying it.
                if (i == 1 && !ssid.equalsIgnoreCase("")) {
                    mTargetSSID = ssid;
                    showCurrentSsidLayout(true);
                } else {
                    int pos = (int) mSettingMap.get(Settings.UPLOAD_ENVIRONMENT);
                    if (pos == 2) {
                        showCurrentSsidLayout(true);
                    } else {
                        mUploadEnvironmentSpinner.setSelection(pos);
                        showCurrentSsidLayout(false);
                    }
                }
            }
        });
        // The dialog cannot be dismissed without a button, so one of the branches above always
        // runs.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    //get network status
    private String getWifiSSID() {
        // Returns the SSID as the platform reports it, usually in quotes. It returns an empty
        // string when there is no Wi-Fi service, no connection info, or the platform placeholder
        // "<unknown ssid>".
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                return wifiInfo.getSSID().equalsIgnoreCase("<unknown ssid>") ? "" : wifiInfo.getSSID();
            }
        }
        return "";
    }

    /**
     * Checks every network; a connected Wi-Fi network wins over mobile. For example, Wi-Fi and
     * mobile both connected gives 1, only mobile gives 2, and neither gives 0.
     */
    private int getConnectionType() {
        //0 : none, 1 : Wifi, 2 : Cellular
        int result = 0;
        boolean isWifiConn = false;
        boolean isMobileConn = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            for (Network network : connectivityManager.getAllNetworks()) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    isWifiConn |= networkInfo.isConnected();
                }
                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    isMobileConn |= networkInfo.isConnected();
                }
            }
        }
        if (isWifiConn) {
            result = 1;
        } else if (isMobileConn) {
            result = 2;
        }

        return result;
    }

    /**
     * Showing the row refreshes its text from mTargetSSID with quotes removed; hiding it leaves
     * mTargetSSID unchanged.
     */
    private void showCurrentSsidLayout(boolean show) {
        if (show) {
            mCurrentSsidLayout.setVisibility(View.VISIBLE);
            String tmp = mTargetSSID.replace("\"", "");
            mCurrentSsid.setText(tmp);
        } else {
            mCurrentSsidLayout.setVisibility(View.GONE);
        }

        checkModified();
    }

    /**
     * Falls back to User.getServerName when the selected server's name is null or empty.
     * ParamHolder.mAiFotoSelServer must be non-null.
     */
    private String getParamHolderServerName() {
        return ParamHolder.mAiFotoSelServer.getServerName() != null && !ParamHolder.mAiFotoSelServer.getServerName().equalsIgnoreCase("") ? ParamHolder.mAiFotoSelServer.getServerName() : User.getServerName();
    }

    /**
     * Uses the selected server's MAC address as host id when its name is non-null and its MAC is
     * non-empty, otherwise User.hostId.
     */
    private String getParamHolderServerHostId() {
        return ParamHolder.mAiFotoSelServer.getServerName() != null && !ParamHolder.mAiFotoSelServer.getMacAddr().equalsIgnoreCase("") ? ParamHolder.mAiFotoSelServer.getMacAddr() : User.hostId;
    }

    /**
     * True when any working field differs from the snapshot. Strings are compared ignoring case,
     * so a change only in letter case of an album name or SSID does not count.
     */
    private boolean isSettingDifferent() {
        return isTmpInstantUploadOn != isInstantUploadOn ||
                isTmpWifiOnly != isWifiOnly ||
                mTmpUploadEnvironment != mUploadEnvironment ||
                !mTmpTargetSSID.equalsIgnoreCase(mTargetSSID) ||
                !mTmpTargetNasAccount.equalsIgnoreCase(mTargetNasAccount) ||
                !mTmpTargetAlbumName.equalsIgnoreCase(mTargetAlbumName) ||
                !mTmpNasHostId.equalsIgnoreCase(mNasHostId) ||
                !mTmpInstantUploadRule.equalsIgnoreCase(mInstantUploadRule) ||
                !mTmpInstantUploadMediaSourcePaths.equalsIgnoreCase(mInstantUploadMediaSourcePaths) ||
                !mTmpTargetNasName.equalsIgnoreCase(mTargetNasName) ||
                mTmpAlbumId != mAlbumId;
    }

    /**
     * Writes the working fields. haveUploadingFiles is true only when called from
     * deleteUploadTask, and it forces the queueing step even when rule, switch and album are
     * unchanged.
     */
    private void storeSetting(boolean haveUploadingFiles) {
        SharedPreferences.Editor editor = mSettingPref.edit();
        editor.putBoolean(Settings.INSTANT_UPLOAD_TOGGLE, isInstantUploadOn);
        // Also hands the album id to the Global application object as text, "-1" when none is
        // chosen.
        mGlobal.setInstantTargetPath(String.valueOf(mAlbumId));
        editor.putInt(Settings.INSTANT_UPLOAD_ALBUM, mAlbumId);
        editor.putString(Settings.INSTANT_UPLOAD_NAS, mNasHostId);
        editor.putString(Settings.INSTANT_UPLOAD_ALBUM_NAME, mTargetAlbumName);
        editor.putString(Settings.INSTANT_UPLOAD_NAS_NAME, mTargetNasName);
        editor.putString(Settings.INSTANT_UPLOAD_NAS_ACCOUNT, mTargetNasAccount);
        editor.putBoolean(Settings.UPLOAD_WIFI_ONLY, isWifiOnly);
        editor.putInt(Settings.UPLOAD_ENVIRONMENT, mUploadEnvironment);
        editor.putString(Settings.UPLOAD_SSID, mTargetSSID);
        // The media source list goes to the separate db_helper file and is applied at once, before
        // the main editor.
        SharedPreferences.Editor filterEditor = getSharedPreferences("db_helper", Context.MODE_PRIVATE).edit();
        filterEditor.putString("instant_filter_albums", mInstantUploadMediaSourcePaths);
        filterEditor.apply();

        // Queueing runs only with upload on and something relevant changed. For example, turning
        // upload on with rule all and album 12 runs TaskArrangeAllMediaSources, while changing
        // only the Wi-Fi flag takes the else branch and just saves.
        if (isInstantUploadOn && (
                !mTmpInstantUploadRule.equalsIgnoreCase(mInstantUploadRule) ||
                        isTmpInstantUploadOn != isInstantUploadOn ||
                        mTmpAlbumId != mAlbumId ||
                        haveUploadingFiles)) {
            switch (mInstantUploadRule) {
                case UPLOAD_RULE_ALL:
                    // This task closes the activity in its onPostExecute, so the branch itself
                    // does not call finish.
                    new TaskArrangeAllMediaSources().executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
                    editor.putString("instant_upload_upload_rule", mInstantUploadRule);
                    break;
                case UPLOAD_RULE_CONTINUE:
                    // The stored last add times become the lower bound, so only media added after
                    // them is queued, together with error-table items. The task finishes the
                    // activity.
                    new TaskContinueUploadMediaSources(mSettingPref.getString("lastAddTime1", ""),
                            mSettingPref.getString("lastAddTimeVideo1", "")).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case UPLOAD_RULE_NEW:
                    // The new rule records the current newest add times as the baseline. Later
                    // counting and continue runs then consider only media added after this point;
                    // nothing is queued and the screen closes at once.
                    mSettingPref.edit()
                            .putString("lastAddTime1", UtilCamera.getInstance(this).getLastAddTime(this, false))
                            .putString("lastAddTimeVideo1", UtilCamera.getInstance(this).getLastAddTime(this, true))
                            .apply();
                    editor.putString("instant_upload_upload_rule", mInstantUploadRule);
                    finish();
                    break;
            }
            // Applied after the switch, so the rule key written in the all and new branches is
            // saved with the other values, even though the activity may already be finishing.
            editor.apply();
        } else {
            editor.apply();
            finish();
        }
    }

    //get the files need to upload.
    private ArrayList<ItemFile> checkMediaFilter(ArrayList<ItemFile> mList) {
        // Keeps only items whose album matches the instant album filter, which is read fresh from
        // LocalTool. Inside DCIM, an entry equal to the DCIM root matches only files directly in
        // it, while other entries match the folder and its subfolders. Outside DCIM only an exact
        // album match counts. A null list or an empty filter yields an empty list.
        ArrayList<ItemFile> mCheckedList = new ArrayList<ItemFile>();
        if (mList != null) {
            mLocalTool = new LocalTool(this);
            String mAlbums = mLocalTool.getInstantAlbumFilter();

            if (!mAlbums.equalsIgnoreCase("")) {

                // Entries are joined by "_,_", the same form as the media source setting.
                String[] mAlbumsArray = mAlbums.split("_,_");
                mCheckedList = new ArrayList<ItemFile>();
                String mDcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();

                for (int i = 0; i < mList.size(); i++) {
                    ItemFile mItem = mList.get(i);
                    // The inner loop stops at the first matching entry, so an item is added at
                    // most once. A matching video is dropped when video is excluded, and later
                    // entries are not tried.
                    for (int j = 0; j < mAlbumsArray.length; j++) {
                        if (mItem.getPhotoPath().contains(mDcimPath)) {
                            if (mAlbumsArray[j].equalsIgnoreCase(mDcimPath)) {
                                if (mItem.getAlbumPath().equalsIgnoreCase(mAlbumsArray[j])) {
                                    if (UITool.isVideo(mItem.getPhotoPath())) {
                                        if (mLocalTool.isVideoInculde()) {
                                            mCheckedList.add(mItem);
                                            break;
                                        } else {
                                            break;
                                        }
                                    } else {
                                        mCheckedList.add(mItem);
                                        break;
                                    }

                                }
                            } else {
                                // Appending "/" to both sides makes the prefix test respect folder
                                // boundaries. For example, entry "DCIM/Cam" does not match album
                                // "DCIM/Camera", because "DCIM/Camera/" does not start with
                                // "DCIM/Cam/". Album "DCIM/Camera/Burst" does match entry
                                // "DCIM/Camera".
                                String albumPath = mItem.getAlbumPath() + "/";
                                if (albumPath.startsWith(mAlbumsArray[j] + "/")) {
                                    if (UITool.isVideo(mItem.getPhotoPath())) {
                                        if (mLocalTool.isVideoInculde()) {
                                            mCheckedList.add(mItem);
                                            break;
                                        } else {
                                            break;
                                        }
                                    } else {
                                        mCheckedList.add(mItem);
                                        break;
                                    }

                                }
                            }

                        } else {
                            // Outside DCIM the album must equal the entry, ignoring case;
                            // subfolders do not match.
                            if (mItem.getAlbumPath().equalsIgnoreCase(mAlbumsArray[j])) {
                                if (UITool.isVideo(mItem.getPhotoPath())) {
                                    if (mLocalTool.isVideoInculde()) {
                                        mCheckedList.add(mItem);
                                        break;
                                    } else {
                                        break;
                                    }
                                } else {
                                    mCheckedList.add(mItem);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return mCheckedList;
    }

    /**
     * Creates one task row under a new random UUID with the item count, then one detail row per
     * item for the current album, host id and account. startTransaction is called once after all
     * inserts. Returns the task id, or an empty string for an empty list, in which case nothing is
     * written.
     */
    private String buildUploadList(ArrayList<ItemFile> list) {
        String mTaskId = "";
        if (list.size() > 0) {
            mTaskId = String.valueOf(UUID.randomUUID());
            TaskDBHelper.getInstance(this).insertTaskInfo(mTaskId, String.valueOf(list.size()), "false", "Task 1", "0", String.valueOf(System.currentTimeMillis()), "", "1");
            for (int i = 0; i < list.size(); i++) {
                ItemFile item = new ItemFile();
                item = list.get(i);
                TaskDBHelper.getInstance(this).insertTaskDetailInfo(mTaskId, "false", item.getPhotoPath(), item.getName(), String.valueOf(mAlbumId), "false", "0", item.getMTime(), "instant", mNasHostId, mTargetNasAccount, "1");
            }
            TaskDBHelper.getInstance(this).startTransaction();
        }
        return mTaskId;
    }

    /**
     * Replaces the type "1" error-table contents with the given items marked "error". An empty
     * list leaves the error table untouched instead of clearing it.
     */
    private void saveErrorUploadList(ArrayList<TaskInfo> list) {
        if (list.size() != 0) {
            TaskDBHelper.getInstance(this).deleteTaskFromErrorDB("1");
            for (int i = 0; i < list.size(); i++) {
                TaskInfo item = new TaskInfo();
                item = list.get(i);
                TaskDBHelper.getInstance(this).insertTaskDetailInfoFromErrorTable("0", "false", item.getPath(), item.getFileName(), String.valueOf(mAlbumId), "error", "0", item.getMTime(), "instant", mNasHostId, mTargetNasAccount, "1");
            }
            TaskDBHelper.getInstance(this).startTransaction();
        }
    }

    /**
     * Puts error-table items back into an upload task. It reuses taskId when one is given,
     * otherwise it makes a new UUID, and records errors plus taskSize as the count. For example, 5
     * new files under task T and 3 errors give a task row for T with count 8. Returns false and
     * writes nothing when the error table has no items.
     */
    private boolean resetErrorTasks(String taskId, int taskSize) {
        boolean result = false;
        TaskDBHelper taskDBHelper = TaskDBHelper.getInstance(this);
        ArrayList<TaskInfo> errorItems = taskDBHelper.getTaskDetailInfoFromErrorTable(false, new String[]{"error"}, "1");
        //resend the items from the error list
        if (errorItems != null && errorItems.size() > 0) {
            String mTaskId = taskId;
            if (taskId.equalsIgnoreCase("")) {
                mTaskId = String.valueOf(UUID.randomUUID());
            }
            TaskDBHelper.getInstance(this).insertTaskInfo(mTaskId, String.valueOf(errorItems.size() + taskSize), "false", "Task 1", "0", String.valueOf(System.currentTimeMillis()), "", "1");
            for (TaskInfo taskInfo : errorItems) {
                // Each item keeps its own target path, thumbnail value and task type, but takes
                // the current host id and account.
                taskDBHelper.insertTaskDetailInfo(mTaskId, taskInfo.getIsDownload(), taskInfo.getPath(), taskInfo.getFileName(), taskInfo.getTargetPath(), "false", "0", taskInfo.getMTime(), taskInfo.getThumbnail(), mNasHostId, mTargetNasAccount, taskInfo.getTaskType());
            }
            taskDBHelper.startTransaction();
            result = true;
        }
        return result;
    }

    /**
     * Queues every existing image, plus videos when LocalTool includes video, that passes the
     * instant album filter, then starts the upload and closes the screen. lastDate and
     * lastDateVideo are set in the background and read on the main thread after it ends.
     */
    private class TaskArrangeAllMediaSources extends AbstractAsyncTask<Void, Void, Boolean> {
        android.app.AlertDialog mLoadingDialog;
        String lastDate = "";
        String lastDateVideo = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog ignores outside taps for the whole scan.
            mLoadingDialog = new android.app.AlertDialog.Builder(SettingInstantUploadActivity.this).setView(R.layout.dialog_progressing).show();
            mLoadingDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            ArrayList<ItemFile> totalItems = readFileInfoFromMediaStore(0);
            LocalTool localTool = new LocalTool(SettingInstantUploadActivity.this);
            if (localTool.isVideoInculde()) {
                totalItems.addAll(readFileInfoFromMediaStore(1));
            }

            Boolean b = false;
            if (totalItems.size() > 0) {
                buildUploadList(totalItems);
                b = true;
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Dismissed only while the activity is alive and the dialog still shows, so no dismiss
            // is attempted on a window that is gone.
            if (!isFinishing() && !isDestroyed() && mLoadingDialog.isShowing())
                mLoadingDialog.dismiss();

            SharedPreferences.Editor editor = mSettingPref.edit();
            // lastDate only signals that at least one image file existed; the stored value comes
            // from UtilCamera, not from lastDate.
            if (!lastDate.equalsIgnoreCase("")) {
                editor.putString("lastAddTime1", UtilCamera.getInstance(SettingInstantUploadActivity.this).getLastAddTime(SettingInstantUploadActivity.this, false));
            }
            if (!lastDateVideo.equalsIgnoreCase("")) {
                editor.putString("lastAddTimeVideo1", UtilCamera.getInstance(SettingInstantUploadActivity.this).getLastAddTime(SettingInstantUploadActivity.this, true));
            }
            editor.apply();
            if (success) {
                UploadHelper.getInstance(SettingInstantUploadActivity.this).startUpload();
            }
            // finish runs whether or not anything was queued.
            finish();
        }
        // uploadMediaType: 0 images, 1 videos
        private ArrayList<ItemFile> readFileInfoFromMediaStore(int uploadMediaType) {
            // Reads every row, newest first, skips paths whose file no longer exists, and takes
            // the parent folder as the album path; for example, ".../DCIM/Camera/a.jpg" gives
            // ".../DCIM/Camera". Filtering runs once over the whole list after the cursor is
            // closed.
            ItemFile itemFile;
            ArrayList<ItemFile> itemFiles = new ArrayList<ItemFile>();
            ArrayList<ItemFile> itemFilesFromMediaStore = new ArrayList<ItemFile>();
            Cursor cursor;
            String[] mProjection;
            switch (uploadMediaType) {
                case 0:
                    mProjection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATA, MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DISPLAY_NAME};
                    cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mProjection,
                            null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                itemFile = new ItemFile();
                                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                                String display_name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                                String date_added = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));

                                File file = new File(path);
                                if (file.exists()) {
                                    itemFile.setPhotoPath(path);
                                    itemFile.setAlbumPath(path.substring(0, path.lastIndexOf("/")));
                                    itemFile.setName(display_name);
                                    itemFile.setMTime(date_added);
                                    // Set before filtering, so it is filled even when this file is
                                    // later filtered out.
                                    if (lastDate.equals("")) {
                                        lastDate = date_added;//latest first
                                    }
                                    // With either auto-add flag set, an album DBHelper does not
                                    // know yet is passed to LocalTool.checkAppendFilter, and this
                                    // happens before checkMediaFilter reads the filter.
                                    if (mSettingPref.getBoolean("auto_add_new_album_dcim", false) || mSettingPref.getBoolean("auto_add_new_album_aifoto", false)) {
                                        if (!mDbHelper.isAlbumExists(itemFile.getAlbumPath())) {
                                            mLocalTool.checkAppendFilter(SettingInstantUploadActivity.this,
                                                    itemFile.getAlbumPath());
                                        }
                                    }
                                    itemFilesFromMediaStore.add(itemFile);
                                }
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                        if (itemFilesFromMediaStore.size() > 0) {
                            itemFiles = checkMediaFilter(itemFilesFromMediaStore);
                        }
                    }
                    break;
                case 1:
                    mProjection = new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DATA, MediaStore.Video.Media.HEIGHT, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.DISPLAY_NAME};
                    cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mProjection,
                            null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                itemFile = new ItemFile();
                                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                                String display_name = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                                String date_added = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));

                                File file = new File(path);
                                if (file.exists()) {
                                    itemFile.setPhotoPath(path);
                                    itemFile.setAlbumPath(path.substring(0, path.lastIndexOf("/")));
                                    itemFile.setName(display_name);
                                    itemFile.setMTime(date_added);
                                    if (lastDateVideo.equals("")) {
                                        lastDateVideo = date_added;//latest first
                                    }
                                    if (mSettingPref.getBoolean("auto_add_new_album_dcim", false)
                                            || mSettingPref.getBoolean("auto_add_new_album_aifoto", false)) {
                                        if (!mDbHelper.isAlbumExists(itemFile.getAlbumPath())) {
                                            mLocalTool.checkAppendFilter(SettingInstantUploadActivity.this,
                                                    itemFile.getAlbumPath());
                                        }
                                    }
                                    itemFilesFromMediaStore.add(itemFile);
                                }
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                        if (itemFilesFromMediaStore.size() > 0) {
                            itemFiles = checkMediaFilter(itemFilesFromMediaStore);
                        }
                    }
                    break;
            }

            return itemFiles;
        }
    }

    /**
     * Works like TaskArrangeAllMediaSources, but limits the MediaStore queries to rows added after
     * the given times and also moves error-table items into the same task.
     */
    private class TaskContinueUploadMediaSources extends AbstractAsyncTask<Void, Void, Boolean> {
        android.app.AlertDialog mLoadingDialog;
        String lastDate = "";
        String lastDateVideo = "";
        String currentLastDate;
        String currentLastDateVideo;

        TaskContinueUploadMediaSources(String currentLastDate, String currentLastDateVideo) {
            this.currentLastDate = currentLastDate;
            this.currentLastDateVideo = currentLastDateVideo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoadingDialog = new android.app.AlertDialog.Builder(SettingInstantUploadActivity.this).setView(R.layout.dialog_progressing).show();
            mLoadingDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean success = false;
            ArrayList<ItemFile> totalItems = readFileInfoFromMediaStore(0);
            LocalTool localTool = new LocalTool(SettingInstantUploadActivity.this);
            if (localTool.isVideoInculde()) {
                totalItems.addAll(readFileInfoFromMediaStore(1));
            }
            String taskId = "";
            if (totalItems.size() > 0) {
                taskId = buildUploadList(totalItems);
                success = true;
            }
            // Error items join the task built above, or a new task when no new media was found;
            // the result is true when either step wrote something.
            if (resetErrorTasks(taskId, totalItems.size())) {
                success = true;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (!isFinishing() && !isDestroyed() && mLoadingDialog.isShowing())
                mLoadingDialog.dismiss();

            SharedPreferences.Editor editor = mSettingPref.edit();
            if (!lastDate.equalsIgnoreCase("")) {
                editor.putString("lastAddTime1", UtilCamera.getInstance(SettingInstantUploadActivity.this).getLastAddTime(SettingInstantUploadActivity.this, false));
            }
            if (!lastDateVideo.equalsIgnoreCase("")) {
                editor.putString("lastAddTimeVideo1", UtilCamera.getInstance(SettingInstantUploadActivity.this).getLastAddTime(SettingInstantUploadActivity.this, true));
            }
            editor.apply();
            if (success) {
                UploadHelper.getInstance(SettingInstantUploadActivity.this).startUpload();
            }
            finish();
        }

        // uploadMediaType: 0 images, 1 videos
        private ArrayList<ItemFile> readFileInfoFromMediaStore(int uploadMediaType) {
            ItemFile itemFile;
            ArrayList<ItemFile> itemFiles = new ArrayList<ItemFile>();
            ArrayList<ItemFile> itemFilesFromMediaStore = new ArrayList<ItemFile>();
            Cursor cursor;
            String[] mProjection;
            String selection;
            switch (uploadMediaType) {
                case 0:
                    mProjection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATA, MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DISPLAY_NAME};
                    // An empty baseline queries all images. Otherwise, for example, "1500" gives
                    // DATE_ADDED > 1500, so a row added exactly at 1500 is excluded.
                    selection = this.currentLastDate.equalsIgnoreCase("") ? null : MediaStore.Images.Media.DATE_ADDED + " > " + this.currentLastDate;
                    cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mProjection,
                            selection, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                itemFile = new ItemFile();
                                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                                String display_name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                                String date_added = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));

                                File file = new File(path);
                                if (file.exists()) {
                                    itemFile.setPhotoPath(path);
                                    itemFile.setAlbumPath(path.substring(0, path.lastIndexOf("/")));
                                    itemFile.setName(display_name);
                                    itemFile.setMTime(date_added);
                                    if (lastDate.equals("")) {
                                        lastDate = date_added;//latest first
                                    }
                                    if (mSettingPref.getBoolean("auto_add_new_album_dcim", false)
                                            || mSettingPref.getBoolean("auto_add_new_album_aifoto", false)) {
                                        if (!mDbHelper.isAlbumExists(itemFile.getAlbumPath())) {
                                            mLocalTool.checkAppendFilter(SettingInstantUploadActivity.this, itemFile.getAlbumPath());
                                        }
                                    }
                                    itemFilesFromMediaStore.add(itemFile);
                                }
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                        if (itemFilesFromMediaStore.size() > 0) {
                            itemFiles = checkMediaFilter(itemFilesFromMediaStore);
                        }
                    }
                    break;
                case 1:
                    mProjection = new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DATA, MediaStore.Video.Media.HEIGHT, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.DISPLAY_NAME};
                    // Same bound for videos, using the separate video baseline.
                    selection = this.currentLastDateVideo.equalsIgnoreCase("") ? null : MediaStore.Video.Media.DATE_ADDED + " > " + this.currentLastDateVideo;
                    cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mProjection,
                            selection, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                itemFile = new ItemFile();
                                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                                String display_name = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                                String date_added = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));

                                File file = new File(path);
                                if (file.exists()) {
                                    itemFile.setPhotoPath(path);
                                    itemFile.setAlbumPath(path.substring(0, path.lastIndexOf("/")));
                                    itemFile.setName(display_name);
                                    itemFile.setMTime(date_added);
                                    if (lastDateVideo.equals("")) {
                                        lastDateVideo = date_added;//latest first
                                    }
                                    if (mSettingPref.getBoolean("auto_add_new_album_dcim", false)
                                            || mSettingPref.getBoolean("auto_add_new_album_aifoto", false)) {
                                        if (!mDbHelper.isAlbumExists(itemFile.getAlbumPath())) {
                                            mLocalTool.checkAppendFilter(SettingInstantUploadActivity.this, itemFile.getAlbumPath());
                                        }
                                    }
                                    itemFilesFromMediaStore.add(itemFile);
                                }
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                        if (itemFilesFromMediaStore.size() > 0) {
                            itemFiles = checkMediaFilter(itemFilesFromMediaStore);
                        }
                    }
                    break;
            }

            return itemFiles;
        }
    }

    /**
     * Counts media in the media source albums. Without dates it counts everything and fills the
     * device item count. With a date it counts only newer items, adds the type "1" error count and
     * fills the remaining-items text.
     */
    private class TaskGetMediaSourceCount extends AbstractAsyncTask<Void, Void, String> {
        String mLastDate = "";
        String mLastDateVideo = "";
        TaskGetMediaSourceCount() {
        }

        TaskGetMediaSourceCount(String lastDate, String lastDateVideo) {
            this.mLastDate = lastDate;
            this.mLastDateVideo = lastDateVideo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(Void... voids) {
            int imageCounts = getDeviceMediaSourceCount(false, mLastDate);
            int videoCounts = 0;
            LocalTool localTool = new LocalTool(SettingInstantUploadActivity.this);
            if (localTool.isVideoInculde()) {
                videoCounts = getDeviceMediaSourceCount(true, mLastDateVideo);
            }

            String s = "";
            // Both dates empty selects the total mode even for the two-argument constructor, such
            // as when no baseline has been stored yet.
            if (mLastDate.equalsIgnoreCase("") && mLastDateVideo.equalsIgnoreCase("")) {
                s = String.valueOf(imageCounts + videoCounts);
            } else {
                // Error items are counted only in the remaining mode, matching how
                // TaskContinueUploadMediaSources adds them to the task.
                int errorCount = TaskDBHelper.getInstance(SettingInstantUploadActivity.this).getCountFromErrorTable(false, new String[]{"error"}, "1");
                s = String.valueOf(imageCounts + videoCounts + errorCount);
            }

            return s;
        }

        @Override
        protected void onPostExecute(String size) {
            super.onPostExecute(size);
            if (mLastDate.equalsIgnoreCase("") && mLastDateVideo.equalsIgnoreCase("")) {
                mMediaSourceItemCountTextView.setText(getString(R.string.there_are_n_item_in_your_mobile_device, size));
            } else {
                mItemsRemainingTextView.setText(getString(R.string.n_items_remaining, size));
            }
        }

        /**
         * Takes the album list from the media_source_albums preference and falls back to
         * LocalTool's instant album filter when the preference is absent or empty.
         */
        private int getDeviceMediaSourceCount(boolean isVideo, String lastDate) {
            LocalTool mLocalTool = new LocalTool(SettingInstantUploadActivity.this);
            String mAlbums = mSettingPref.getString("media_source_albums", "");
            if (mAlbums.equalsIgnoreCase("")) {
                mAlbums = mLocalTool.getInstantAlbumFilter();
            }

            String[] mAlbumsArray = mAlbums.split("_,_");
            int mediaSourceFileCount = 0;

            if (!isVideo) {//Photo
                Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                String[] mProjection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
                for (String albumPath : mAlbumsArray) {
                    // Empty entries are skipped so they do not produce a "/%" pattern.
                    if (!albumPath.equalsIgnoreCase("")) {
                        String selection;

                        if (lastDate.equalsIgnoreCase("")) {
                            selection = MediaStore.Images.Media.DATA + " LIKE ?";
                        } else {
                            selection = MediaStore.Images.Media.DATA + " LIKE ?" + " AND " + MediaStore.Images.Media.DATE_ADDED + " > " + lastDate;
                        }
                        // LIKE "album/%" also returns files in subfolders, so the loop counts only
                        // rows whose parent folder equals the album. For album ".../DCIM",
                        // ".../DCIM/a.jpg" counts and ".../DCIM/Camera/b.jpg" does not. An album
                        // listed twice is counted twice.
                        Cursor cursor = SettingInstantUploadActivity.this.getContentResolver().query(uri, mProjection, selection, new String[]{albumPath + "/%"}, MediaStore.Images.Media.DATE_ADDED + " DESC");
                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                                if (path.substring(0, path.lastIndexOf("/")).equalsIgnoreCase(albumPath)) {
                                    mediaSourceFileCount++;
                                }
                            }
                            cursor.close();
                        }
                    }
                }
            } else {//Video
                Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                String[] mProjection = new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME};
                for (String albumPath : mAlbumsArray) {
                    if (!albumPath.equalsIgnoreCase("")) {
                        String selection;
                        if (lastDate.equalsIgnoreCase("")) {
                            selection = MediaStore.Video.Media.DATA + " LIKE ?";
                        } else {
                            selection = MediaStore.Video.Media.DATA + " LIKE ?" + " AND " + MediaStore.Video.Media.DATE_ADDED + " > " + lastDate;
                        }
                        // Same query and direct-child check for videos.
                        Cursor cursor = SettingInstantUploadActivity.this.getContentResolver().query(uri, mProjection, selection, new String[]{albumPath + "/%"}, MediaStore.Video.Media.DATE_ADDED + " DESC");
                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                                if (path.substring(0, path.lastIndexOf("/")).equalsIgnoreCase(albumPath)) {
                                    mediaSourceFileCount++;
                                }
                            }
                            cursor.close();
                        }
                    }
                }
            }
            return mediaSourceFileCount;
        }
    }

    /**
     * Runs on apply. It loads pending ("false") and error items of type "1", copies the errors
     * into the error table and keeps the first pending item's time. The result decides whether to
     * confirm cancelling pending uploads, save directly, or clear tasks.
     */
    private class TaskGetUploadingItems extends AbstractAsyncTask<Void, Void, Boolean> {
        String lastDate;

        @Override
        protected Boolean doInBackground(Void... voids) {

            ArrayList<TaskInfo> taskDetailList = mTaskDBHelper.getTaskDetailInfo(false, new String[]{"false"}, "1");
            ArrayList<TaskInfo> errorList = mTaskDBHelper.getTaskDetailInfo(false, new String[]{"error"}, "1");
            saveErrorUploadList(errorList);
            // Empty when nothing is pending, which makes deleteUploadTask skip resetting the add
            // times.
            lastDate = taskDetailList.size() == 0 ? "" : taskDetailList.get(0).getMTime();
            return taskDetailList.size() > 0;
        }

        @Override
        protected void onPostExecute(Boolean hasUploadItems) {
            super.onPostExecute(hasUploadItems);
            // With pending items and upload on, the user is asked first; cancel leaves everything
            // unsaved and the screen open. With upload off, instant tasks are always cleared,
            // pending or not.
            if (hasUploadItems && isInstantUploadOn) {
                new AlertDialog.Builder(SettingInstantUploadActivity.this).setTitle(R.string.CONFIRM).setMessage(R.string.instant_upload_changing_setting_cancel_unfinished_uploads).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        deleteUploadTask();
                    }
                }).setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            } else if (isInstantUploadOn){
                storeSetting(false);
            } else {
                deleteUploadTask();
            }
        }
        /**
         * Deletes instant tasks, then moves both the image and the video baseline back to the
         * first pending item's time, so later continue runs and counts include media added after
         * it. storeSetting(true) runs after a one-second progress dialog.
         */
        private void deleteUploadTask() {
            mTaskDBHelper.deleteInstantUploadTaskInfo("1");//type 1 is instant
            mTaskDBHelper.startTransaction();
            //recovery last add time
            if (!lastDate.equalsIgnoreCase("")) {
                mSettingPref.edit()
                        .putString("lastAddTime1", lastDate)
                        .putString("lastAddTimeVideo1", lastDate)
                        .apply();
            }
            //wait a while after clean data
            final android.app.AlertDialog loadingDialog = new android.app.AlertDialog.Builder(SettingInstantUploadActivity.this).setView(R.layout.dialog_progressing).show();
            loadingDialog.setCanceledOnTouchOutside(false);
            // The Handler is created on the main thread here, because this method runs from
            // onPostExecute or a dialog button. The delayed runnable closes the dialog before
            // storeSetting, which may finish the activity.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    loadingDialog.dismiss();
                    storeSetting(true);
                }
            }, 1000);
        }
    }

    /**
     * The superclass is an inner class of CGIController, so the constructor uses qualified super
     * syntax with cgiController as the enclosing instance. On success it shows the server label
     * and the album name, and stores the name in mTargetAlbumName, which is part of change
     * tracking.
     */
    public class TaskGetAlbumInfo extends CGIController.TaskGetAlbumInfo {

        TaskGetAlbumInfo(CGIController cgiController, Context context, String mAlbumId) {
            cgiController.super(context, mAlbumId);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (success) {
                // Needs a selected server in ParamHolder when the result arrives, since
                // getParamHolderServerName and getAccount read it.
                String serverInfo = getParamHolderServerName() + " / " + ParamHolder.mAiFotoSelServer.getAccount();
                mTargetServerInfoTextView.setText(serverInfo);
                mTargetAlbumNameTextView.setText(mName);
                mTargetServerInfoTextView.setVisibility(View.VISIBLE);
                mTargetAlbumName = mName;
            }
        }
    }
}
