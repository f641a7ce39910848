/*
 * Hosts the upload browser: a single-container activity that starts on an album list, swaps in a
 * photo list when a navigate broadcast arrives, and keeps the toolbar title, sort icon and
 * select-all item in step with the shown fragment. Two local broadcast receivers are created on
 * each resume and dropped on pause. They turn fragment events into fragment swaps, back
 * navigation, title updates and menu refreshes. Selection state lives in static flags on
 * FragmentRootUpload that this activity reads and resets. The chosen sort order is written to
 * shared preferences, so the toolbar icon survives a restart.
 */
package com.velveza.aifoto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.velveza.aifoto.beans.BroadcastType.ACTION;
import com.velveza.aifoto.beans.BroadcastType.UPLOAD_TYPE;
import com.velveza.aifoto.fragments.FragmentOfflinePhotoUpload;
import com.velveza.aifoto.fragments.FragmentOfflineUpload;
import com.velveza.aifoto.fragments.FragmentRootUpload;
import com.velveza.aifoto.interfaces.ActivityFragmentInterface;
import com.velveza.aifoto.utilities.UtilUriObserver;
import com.velveza.ui.login.ParamHolder;
import com.velveza.ui.utilities.UITool;

public class UploadActivity extends BaseActivity implements ActivityFragmentInterface.ActivityCommunicator {

    /**
     * Static, so it outlives this instance. It is reassigned both when a fragment is set and
     * whenever the menu is prepared.
     */
    public static Fragment currentFragment;
    public static String mKeyword;
    /**
     * Toolbar title and subtitle saved on entering check mode and put back when it ends.
     */
    String preTitle = null, preSubTitle = null;
    public String mUploadType;

    private MenuItem mMenuSelectAll, mMenuOrder, mMenuOrderNameAsc, mMenuOrderNameDesc;
    private BroadcastReceiver mAiFotoNavigateReceiver, mAiFotoActionReceiver;
    private SharedPreferences.Editor mEditor;
    private SharedPreferences mPref;
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The sort choice is stored in the "MainActivity" preference file under "mOrder" and
        // "mAsc", and onPrepareOptionsMenu reads it back.
        mPref = getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        mEditor = mPref.edit();
        mUploadType = getIntent().getStringExtra(ACTION.upload_type.name());

        // Must run before setToolBar, which uses mToolbar.
        findViews();
        setToolBar();
        // Clears any history and makes the album list the single back-stack entry that
        // onBackPressed treats as the root.
        setFragment(new FragmentOfflineUpload(), true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setReceiver();

        //** View Update when return to app after change uri **//
        if (UtilUriObserver.mUriChange) {
            UtilUriObserver.setUriChange(false);
            invalidateOptionsMenu();
            sendMsgToActivityUpload(18);
        }
    }

    @Override
    protected void onDestroy() {
        // The static check-mode flag would otherwise carry into the next instance of this screen.
        FragmentRootUpload.mCheckMode = false;
        super.onDestroy();
    }

    @Override
    public void passDataToActivity(int someValue) {
    }

    /**
     * Every fragment is added to the back stack, including the first. A stack count of 1 therefore
     * means the root list is showing.
     */
    protected void setFragment(Fragment mFragment, boolean clearHistory) {
        if (clearHistory) {
            // Popping from null with POP_BACK_STACK_INCLUSIVE removes every entry before the new
            // fragment goes in.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        currentFragment = mFragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_fragment, currentFragment);
        transaction.addToBackStack(null);
        // commit only schedules the transaction, so the menu rebuild is deferred below rather than
        // run now.
        transaction.commit();
        setMenuOptionVisibility();
    }

    private void setToolBar() {
        Toolbar toolbar = mToolbar;
        toolbar.setTitle(R.string.UPLOAD);
        toolbar.setBackground(getResources().getDrawable(R.drawable.rounded_corners));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setOnMenuItemClickListener(onMenuItemClick);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void findViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
    }

    /**
     * Depends on mMenuSelectAll, which is only assigned in onPrepareOptionsMenu. Select-all is
     * shown only in multi-choice check mode. Entering check mode saves the current title and shows
     * a zero-item count; leaving it restores the saved pair.
     */
    private void updateMenuItem() {

        mMenuSelectAll.setEnabled(FragmentRootUpload.mCheckMode && !FragmentRootUpload.mSingleChoiceMode);
        mMenuSelectAll.setVisible(FragmentRootUpload.mCheckMode && !FragmentRootUpload.mSingleChoiceMode);

        if (FragmentRootUpload.mCheckMode) {
            preTitle = (String) getSupportActionBar().getTitle();
            preSubTitle = (String) getSupportActionBar().getSubtitle();
            getSupportActionBar().setTitle(getString(R.string.SELECT_N_ITEM, 0));
            getSupportActionBar().setSubtitle(null);
        } else {
            getSupportActionBar().setTitle(preTitle);
            getSupportActionBar().setSubtitle(preSubTitle);
        }
    }

    /**
     * Each sort item sends its code, sets the matching icon and persists that same code. For
     * example, name-descending stores 24 with mAsc false, and onPrepareOptionsMenu later maps 24
     * back to the name-descending icon.
     */
    private void onMenuClickSwitcher(int id) {

        switch (id) {

            case R.id.action_order_name_asc:
                sendMsgToActivityUpload(23);
                mMenuOrder.setIcon(getResources().getDrawable(R.drawable.ic_menu_sort_name_asc_highlight));
                mEditor.putInt("mOrder", 23);
                mEditor.putBoolean("mAsc", true);
                // commit writes synchronously, so the choice is on disk before the next menu
                // rebuild reads it.
                mEditor.commit();
                break;

            case R.id.action_order_name_desc:
                sendMsgToActivityUpload(24);
                mMenuOrder.setIcon(getResources().getDrawable(R.drawable.ic_menu_sort_name_desc_highlight));
                mEditor.putInt("mOrder", 24);
                mEditor.putBoolean("mAsc", false);
                mEditor.commit();
                break;

            case R.id.action_order_time_asc:
                sendMsgToActivityUpload(25);
                mMenuOrder.setIcon(getResources().getDrawable(R.drawable.ic_menu_sort_time_asc_highlight));
                mEditor.putInt("mOrder", 25);
                mEditor.putBoolean("mAsc", true);
                mEditor.commit();
                break;

            case R.id.action_order_time_desc:
                sendMsgToActivityUpload(26);
                mMenuOrder.setIcon(getResources().getDrawable(R.drawable.ic_menu_sort_time_desc_highlight));
                mEditor.putInt("mOrder", 26);
                mEditor.putBoolean("mAsc", false);
                mEditor.commit();
                break;

            case R.id.action_select_all:
                sendMsgToActivityUpload(7);
                break;
        }
    }

    private Toolbar.OnMenuItemClickListener onMenuItemClick = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            onMenuClickSwitcher(item.getItemId());
            // Returning true marks the click as handled.
            return true;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_upload, menu);
        return true;
    }

    private void setMenuOptionVisibility() {
        // The Handler binds to the calling thread's looper, and invalidateOptionsMenu runs 300 ms
        // later. By then the scheduled fragment transaction has normally executed, so the rebuild
        // sees the new fragment.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenu();
            }
        }, 300);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Reads the fragment actually in the container rather than trusting the static field.
        currentFragment = getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        // Menu items are looked up again on every prepare because invalidateOptionsMenu rebuilds
        // the menu.
        mMenuSelectAll = menu.findItem(R.id.action_select_all);
        mMenuOrder = menu.findItem(R.id.action_order);
        mMenuOrderNameAsc = menu.findItem(R.id.action_order_name_asc);
        mMenuOrderNameDesc = menu.findItem(R.id.action_order_name_desc);
        mMenuOrderNameAsc.setTitle(getString(R.string.SORT_NAME) + "(A-Z)");
        mMenuOrderNameDesc.setTitle(getString(R.string.SORT_NAME) + "(Z-A)");
        mMenuOrder.setVisible(true);

        // Runs on every menu rebuild, but only when the screen was opened in album mode.
        if (getIntent().getStringExtra(ACTION.upload_type.name()).equalsIgnoreCase(UPLOAD_TYPE.album.name())) {
            sendMsgToActivityUpload(2);
        }

        updateMenuItem();

        // With nothing stored, this defaults to 23 (name ascending). Any unknown stored value also
        // falls back to the name-ascending icon.
        switch (mPref.getInt("mOrder", 23)) {
            case 23:
                mMenuOrder.setIcon(getResources().getDrawable(R.drawable.ic_menu_sort_name_asc_highlight));
                break;
            case 24:
                mMenuOrder.setIcon(getResources().getDrawable(R.drawable.ic_menu_sort_name_desc_highlight));
                break;
            case 25:
                mMenuOrder.setIcon(getResources().getDrawable(R.drawable.ic_menu_sort_time_asc_highlight));
                break;
            case 26:
                mMenuOrder.setIcon(getResources().getDrawable(R.drawable.ic_menu_sort_time_desc_highlight));
                break;
            default:
                mMenuOrder.setIcon(getResources().getDrawable(R.drawable.ic_menu_sort_name_asc_highlight));
                break;
        }

        return true;
    }

    private void resetTitle() {
        getSupportActionBar().setTitle(R.string.UPLOAD);
    }

    @Override
    public void onBackPressed() {

        // In check mode, 1001 is sent and the menu updated before deciding whether to leave or
        // pop. A single stack entry means the root list is showing, so the activity finishes
        // instead of popping to an empty container.
        if (FragmentRootUpload.mCheckMode) {
            sendMsgToActivityUpload(1001);
            updateMenuItem();
            if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                finish();
            } else {
                getSupportFragmentManager().popBackStack();
                setMenuOptionVisibility();
                resetTitle();
                updateMenuItem();
            }
        } else {
            if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                finish();
            } else if (getSupportFragmentManager().getBackStackEntryCount() == 2) {
                getSupportFragmentManager().popBackStack();
                setMenuOptionVisibility();
                resetTitle();
            } else {
                getSupportFragmentManager().popBackStack();
                setMenuOptionVisibility();
                resetTitle();
            }
        }
    }

    // === BroadcastReceiver === //
    private void setReceiver() {

        IntentFilter AiFotoNavigateFilter = new IntentFilter("aifoto_navigate");
        mAiFotoNavigateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra("action");

                // Opens the photo list for the album path given in the broadcast, adding it to
                // history rather than clearing it.
                if (action.equalsIgnoreCase(ACTION.go_foto.name())) {
                    String albumPath = intent.getStringExtra("albumPath");
                    Fragment m_Fragment = new FragmentOfflinePhotoUpload();
                    Bundle bundle = new Bundle();
                    bundle.putString("albumPath", albumPath);
                    m_Fragment.setArguments(bundle);
                    setFragment(m_Fragment, false);

                    // The title is the last path segment. "/sdcard/DCIM/Camera" gives "Camera"; a
                    // path with no slash gives lastIndexOf -1, so substring(0) keeps the whole
                    // string.
                    getSupportActionBar().setTitle(albumPath.substring(albumPath.lastIndexOf("/") + 1));
                    ParamHolder.putStack(getString(R.string.app_name));
                    getSupportActionBar().setSubtitle(null);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }

                if (action.equalsIgnoreCase(ACTION.go_back.name())) {
                    onBackPressed();
                }
            }
        };
        UITool.registerLocalReceiver(this, mAiFotoNavigateReceiver, AiFotoNavigateFilter);


        IntentFilter AiFotoActionFilter = new IntentFilter("action_filter");
        mAiFotoActionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra("action");

                if (action.equalsIgnoreCase(ACTION.update_selection.name()) && FragmentRootUpload.mCheckMode) {
                    // The count defaults to 0 when the extra is absent and is passed to the format
                    // string as text. A count of 3 yields the title SELECT_N_ITEM filled with "3".
                    String count = String.valueOf(intent.getIntExtra("count", 0));
                    getSupportActionBar().setTitle(getString(R.string.SELECT_N_ITEM, count));
                }

                if (action.equalsIgnoreCase(ACTION.check_all.name())) {
                    // Skipped when the menu has not been prepared yet. The icon is the inverse of
                    // the flag: check-all-off while mCheckAll is true, on otherwise.
                    if (mMenuSelectAll != null)
                        mMenuSelectAll.setIcon(FragmentRootUpload.mCheckAll ? R.drawable.ic_menu_check_all_off : R.drawable.ic_menu_check_all_on);
                }

                // A fragment-created event only triggers code 2 and a menu update when it matches
                // the upload type the activity was opened with: album events in album mode, photo
                // events in photo mode.
                if (action.equalsIgnoreCase(ACTION.fragment_created_album.name()) && getIntent().getStringExtra(ACTION.upload_type.name()).equalsIgnoreCase(UPLOAD_TYPE.album.name())) {
                    sendMsgToActivityUpload(2);
                    updateMenuItem();
                }

                if (action.equalsIgnoreCase(ACTION.fragment_created_photo.name()) && getIntent().getStringExtra(ACTION.upload_type.name()).equalsIgnoreCase(UPLOAD_TYPE.photo.name())) {
                    sendMsgToActivityUpload(2);
                    updateMenuItem();
                }
            }
        };
        UITool.registerLocalReceiver(this, mAiFotoActionReceiver, AiFotoActionFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Each unregister is wrapped on its own, so a failure on the first one still lets the
        // second run. Exceptions are printed and not rethrown.
        try {
            unregisterReceiver(mAiFotoNavigateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            unregisterReceiver(mAiFotoActionReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
