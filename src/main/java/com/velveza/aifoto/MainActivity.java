/*
 * Hosts the photo gallery's main screen. It shows a local-albums fragment when ParamHolder holds
 * no selected server, and online album or folder-browse fragments when it does. It keeps the
 * toolbars, navigation drawer and options menu in step with whichever fragment is on top. Input
 * arrives from menu clicks, drawer taps, local broadcasts and activity results, and is turned into
 * numeric codes for sendMsgToActivity or into setFragment followed by passDataToActivity(2001 or
 * 2002) to swap toolbars. State shared across these paths includes the static currentFragment,
 * ParamHolder's server, FragmentRoot's check-mode flags and the paired breadcrumb lists
 * mBrowseFolderList and mBrowseFolderIdList. Receivers are registered in onResume and dropped in
 * onPause, and uiToOffline returns everything to the signed-out local view.
 */
package com.velveza.aifoto;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velveza.aifoto.beans.BroadcastType;
import com.velveza.aifoto.beans.EnumGuide;
import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.camera.UtilCamera;
import com.velveza.aifoto.cgis.CGIController;
import com.velveza.aifoto.fragments.FragmentOffline;
import com.velveza.aifoto.fragments.FragmentOfflinePhoto;
import com.velveza.aifoto.fragments.FragmentOfflinePhotoSearch;
import com.velveza.aifoto.fragments.FragmentOfflinePhotoUpload;
import com.velveza.aifoto.fragments.FragmentOfflineSearch;
import com.velveza.aifoto.fragments.FragmentOfflineUpload;
import com.velveza.aifoto.fragments.FragmentOnline;
import com.velveza.aifoto.fragments.FragmentOnlineBrowse;
import com.velveza.aifoto.fragments.FragmentOnlinePhoto;
import com.velveza.aifoto.fragments.FragmentOnlinePhotoSearch;
import com.velveza.aifoto.fragments.FragmentOnlineSearch;
import com.velveza.aifoto.fragments.FragmentRoot;
import com.velveza.aifoto.interfaces.ActivityFragmentInterface;
import com.velveza.aifoto.settings.MediaSource;
import com.velveza.aifoto.settings.Settings;
import com.velveza.aifoto.utilities.UtilGuideBadge;
import com.velveza.aifoto.utilities.UtilUriObserver;
import com.velveza.library.PermissionHelper;
import com.velveza.library.SDAuthenticationHelper;
import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.library.login.Define;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.Server;
import com.velveza.library.login.User;
import com.velveza.library.login.UserPrivilege;
import com.velveza.library.login.WebServer;
import com.velveza.task.define.TaskDefine;
import com.velveza.tool.UtilGetDocumentFile;
import com.velveza.ui.TypeApp;
import com.velveza.ui.login.AccountChooser;
import com.velveza.ui.login.DefineLogin;
import com.velveza.ui.login.ParamHolder;
import com.velveza.ui.login.ServerList;
import com.velveza.ui.tasks.TaskUIContainer;
import com.velveza.ui.utilities.UITool;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.cookie.Cookie;
import org.wordpress.passcodelock.AppLockManager;
import org.wordpress.passcodelock.PasscodeUnlockActivity;

/**
 * Extends BaseActivity, from which the fields and helpers used here but not declared here are
 * inherited: mGlobal, mLoginTool, mTaskPolling, mAlertMessageController, mFragmentCommunicator,
 * sendMsgToActivity, checkPermission and WRITE_REQUEST_CODE. Implementing ActivityCommunicator
 * lets fragments call passDataToActivity.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
@SuppressLint("InflateParams")
public class MainActivity extends BaseActivity implements ActivityFragmentInterface.ActivityCommunicator {

    private Toolbar mToolbar;
    private Toolbar mBrowseToolbar;
    private Toolbar mActionToolbar;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mDrawerLayoutManager;
    private SharedPreferences mPref;
    private SharedPreferences.Editor mEditor;
    /**
     * Privilege string of the online folder or album now open, stored through setFolderPrivilege
     * and null while offline. check_album_privilege narrows the menu from it, and it is also
     * handed to the camera insert and to the fullscreen screen.
     */
    public String mPrivilege;
    private ImageView header_image, header_sign_out, header_profile_icon, ic_nav1, ic_nav2;
    private TextView header_text, header_profile_account, nav1, nav2, nav3;
    RelativeLayout layout_main, layout_header, layout_launcher;
    /**
     * These MenuItem fields are re-read from the menu in every onPrepareOptionsMenu, so they stay
     * null until the menu is first prepared. updateMenuItem, check_album_privilege and the action
     * receiver all dereference them.
     */
    private MenuItem mMenuSearch, mMenuSetCover, mMenuMediaSrc, mMenuInfo, mMenuNewAlbum, mMenuShare, mMenuUpload, mMenuDownload, mMenuTag, mMenuEdit;
    private MenuItem mMenuRotate, mMenuRename, mMenuCopy, mMenuMove, mMenuDelete, mMenuSelectAll, mMenuOverflow, mMenuOrder, mMenuOrderNameAsc, mMenuOrderNameDesc;
    /**
     * A fresh set of receivers is created on each setReceiver call (every onResume), and onPause
     * unregisters them.
     */
    private BroadcastReceiver mAiFotoReceiver, mUploadReceiver, mDownloadReceiver, mLongPressMenuReceiver, mAiFotoNavigateReceiver, mAiFotoActionReceiver;
    /**
     * Action type taken from the last set_target_document broadcast, with -1 as the default. The
     * results for WRITE_REQUEST_CODE, 2006 and 2007 read it to pick the follow-up code, for
     * example type 3 gives 16 and type 4 gives 17.
     */
    private int mCurrentActionType = -1;

    /**
     * Makes the notify-switch auto sign-in scan in checkAutoSigin run once. onCreate clears it,
     * and a verified passcode clears it again.
     */
    private boolean isAutoSignInChecked = false;
    /**
     * Both are reset to false and null whenever an aifoto_login broadcast carrying the login
     * request code is handled.
     */
    private boolean mSwitchServerAccount = false;
    private Server mSwitchServer = null;

    /**
     * Static so fragments and receivers can inspect it. setFragment assigns it before the
     * transaction executes, and onPrepareOptionsMenu re-reads it from the main_fragment container.
     * The menu, drawer highlighting and broadcast handling all branch on its runtime type.
     */
    public static Fragment currentFragment;
    /**
     * When true, onResume signs out through header_sign_out instead of registering receivers.
     */
    public static boolean mSearchTimeout = false;
    /**
     * The two targets are written by the download and upload receivers when a transfer reaches 100
     * while a matching fragment is shown, just before code 29 is sent.
     */
    public static String UPDATE_DOWNLOAD_TARGET = "";
    public static String UPDATE_UPLOAD_TARGET = "";
    /**
     * Request code for the camera capture launched in showCameraSelector; onActivityResult inserts
     * or discards the taken file when it returns.
     */
    public static final int REQUEST_CODE_CAMERA_OBSERVER = 6666;

    /**
     * Set by fragments through setCurrentAlbumPath. It decides whether rotate shows for offline
     * photos and whether a granted SD-card tree covers the album being edited.
     */
    private String mCurrentAlbumPath = "";
    /**
     * Static switch for the media-source menu item; it is read only while FragmentOffline is on
     * top.
     */
    public static boolean isMediaSourceEnabled = true;
    /**
     * Breadcrumb for browse mode: index i of the name list pairs with index i of the id list, and
     * both are always changed together. They stay null until passDataToActivity(2001) first
     * creates them, which onPrepareOptionsMenu and the update_toolbar broadcast check for.
     */
    private ArrayList<String> mBrowseFolderList, mBrowseFolderIdList;

    public void setCurrentAlbumPath(String mCurrentAlbumPath) {
        this.mCurrentAlbumPath = mCurrentAlbumPath;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Clearing the support library's saved fragment state before super.onCreate stops the
        // FragmentManager from recreating fragments from a previous instance, so only the root
        // fragment chosen below is shown.
        if (savedInstanceState != null) {
            savedInstanceState.putParcelable("android:support:fragments", null);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The screen is kept on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // init must come first because it loads mPref, which is read a few lines below. findViews
        // must precede setToolBar, which uses mToolbar and the drawer header views.
        init();
        findViews();

        setToolBar();
        // With no server selected the local fragment is shown. Otherwise the saved "mode_album"
        // flag picks the album fragment with the standard toolbar (2002) or the browse fragment
        // with the breadcrumb toolbar (2001).
        if (ParamHolder.mAiFotoSelServer == null) {
            setFragment(new FragmentOffline(), true);
        } else {
            if (mPref.getBoolean("mode_album", false)) {
                setFragment(new FragmentOnline(), true);
                passDataToActivity(2002);
            } else {
                setFragment(new FragmentOnlineBrowse(), true);
                passDataToActivity(2001);
            }
        }
        // Cleared so the first onResume runs the auto sign-in scan.
        isAutoSignInChecked = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The drawer header height is recomputed as one third of the new screen height, because
        // rotation changes it. For example, 1920 px tall gives a 640 px header, and after rotation
        // 1080 px gives 360 px.
        if (layout_header != null) {
            RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, UITool.getScreenHeight(MainActivity.this) / 3);
            layout_header.setLayoutParams(headerParams);
        }
    }

    /**
     * Two paths. A pending mAutoAiMaster request logs straight in to mAutoAiMasterServer, with the
     * flag cleared first so it fires once. Otherwise, when no server is selected and the scan has
     * not run yet, it logs in to the first stored server whose notify switch is "1", but only when
     * the app lock has no password or the passcode was just verified.
     */
    private void checkAutoSigin() {
        if (mGlobal.mAutoAiMaster) {
            mGlobal.mAutoAiMaster = false;
            LoginTool loginTool = new LoginTool(MainActivity.this);
            loginTool.runLoginTask(MainActivity.this, Define.loginAct.GENERAL, new ProgressDialog(MainActivity.this), mGlobal.mAutoAiMasterServer, true, MainActivity.class, "photo-gallery", "720");
        } else {
            // A fresh passcode verification re-arms the scan so it runs again after unlocking.
            if (PasscodeUnlockActivity.verified) {
                isAutoSignInChecked = false;
            }
            if (ParamHolder.mAiFotoSelServer == null && !isAutoSignInChecked) {
                isAutoSignInChecked = true;

                // This local mPref reads the AUTO_SIGNIN_PREF file and hides the field of the same
                // name inside this method.
                SharedPreferences mPref = getSharedPreferences("AUTO_SIGNIN_PREF", 0);
                String strHostId = mPref.getString("hostId", "");

                LoginTool loginTool = new LoginTool(MainActivity.this);
                ArrayList<Server> serverList = loginTool.readAllServerTable();
                // The break stops at the first qualifying server, so at most one login starts. The
                // lock condition does not depend on the server, so when it fails the remaining
                // servers fail it too and no login starts.
                for (int i = 0; i < serverList.size(); i++) {
                    if (serverList.get(i).getNotifySwitch().equalsIgnoreCase("1")) {
                        if (!AppLockManager.getInstance().getCurrentAppLock().isPasswordLocked() || PasscodeUnlockActivity.verified) {
                            String appName = "photo-gallery";
                            // The server is stored in ParamHolder before parallelLogin runs, so
                            // the login flow can read it.
                            ParamHolder.setServer(serverList.get(i));
                            mLoginTool.setReviveSession(false);
                            loginTool.parallelLogin(MainActivity.this, serverList.get(i), MainActivity.class, appName, "720");
                            break;
                        }
                    }
                }
            }
        }

    }

    /**
     * All preferences are kept in one "MainActivity" file in private mode (0). The single editor
     * created here is reused for the mode_album flag and the sort order, each change committed
     * immediately.
     */
    @Override
    protected void init() {
        super.init();
        mPref = getSharedPreferences("MainActivity", 0);
        mEditor = mPref.edit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The auto sign-in check runs on every resume, before the signed-in state is examined.
        checkAutoSigin();


        // A visible sign-out button means the UI thinks it is signed in. If LoginTool no longer
        // has a signed-in server, or a search timed out, clicking the button runs the logout and
        // uiToOffline path. In those cases receivers are not registered on this resume, and
        // onPause's guarded unregister calls tolerate that.
        if ((LoginTool.mSignedInServer == null) && (header_sign_out.getVisibility() == View.VISIBLE)) {
            header_sign_out.performClick();
        } else if (mSearchTimeout) {
            header_sign_out.performClick();
        } else {
            // Receivers are rebuilt and registered on every resume; they pair with the unregister
            // calls in onPause.
            setReceiver();
            invalidateOptionsMenu();

            // refresh after the observed media content changed
            if (UtilUriObserver.mUriChange && !FragmentRoot.mCheckMode) {
                UtilUriObserver.setUriChange(false);
                sendMsgToActivity(18);
            }

            // One-shot request to open the server list. Its result comes back through
            // onActivityResult under AIFOTO_LOGIN_REQUEST_CODE.
            if (mGlobal.goManager) {
                mGlobal.goManager = false;
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, ServerList.class);
                intent.putExtra("from_launcher", false);
                intent.putExtra("type_app", TypeApp.APP_AIFOTO);
                intent.putExtra("class", "com.velveza.aifoto.MainActivity");
                startActivityForResult(intent, DefineLogin.AIFOTO_LOGIN_REQUEST_CODE);
            }

            // While signed in, TaskCheckServerExist confirms that the current account still exists
            // in the stored server table and signs out if it does not.
            if (header_sign_out != null && header_sign_out.getVisibility() == View.VISIBLE) {
                TaskCheckServerExist task = new TaskCheckServerExist();
                task.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
            }
        }


    }

    /**
     * With clearHistory, popBackStack(null, POP_BACK_STACK_INCLUSIVE) removes every entry. The
     * call is guarded because popping after the state has been saved throws. Every fragment, the
     * root included, is added to the back stack, so after a clear the count is 1, which
     * onBackPressed reads as the root and 2 as one level deep.
     */
    protected void setFragment(Fragment mFragment, boolean clearHistory) {
        if (clearHistory) {//clear all fragment on TOP
            try {
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // currentFragment is updated at once, while commit runs asynchronously. Code right after
        // this call sees the new fragment even though findFragmentById may still return the old
        // one.
        currentFragment = mFragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_fragment, currentFragment);
        transaction.addToBackStack(null);
        transaction.commit();

        // The menu refresh is deferred 300 ms (see setMenuOptionVisibility) so it runs after the
        // transaction has executed.
        setMenuOptionVisibility();
    }

    /**
     * Guards the one-time lookup and listener binding of the breadcrumb views in setBrowseToolBar.
     */
    boolean browseBarSet = false;

    /**
     * Makes the browse toolbar the action bar, binds the breadcrumb views the first time only, and
     * builds a new drawer toggle for this toolbar. It then resets the breadcrumb to the server
     * root, named "/" plus the server name, with id "/". The breadcrumb lists must already exist;
     * passDataToActivity(2001) creates them before calling.
     */
    private void setBrowseToolBar() {
        setSupportActionBar(mBrowseToolbar);
        mBrowseToolbar.setOnMenuItemClickListener(onMenuItemClick);
        if (!browseBarSet) {
            mBrowseToolbar.setBackground(getResources().getDrawable(R.drawable.rounded_corners));
            nav_view = findViewById(R.id.toolbar_navigation_layout);
            nav1 = (TextView) findViewById(R.id.toolbar_nav1);
            nav2 = (TextView) findViewById(R.id.toolbar_nav2);
            nav3 = (TextView) findViewById(R.id.toolbar_nav3);
            ic_nav1 = (ImageView) findViewById(R.id.ic_nav1);
            ic_nav2 = (ImageView) findViewById(R.id.ic_nav2);
            // Only nav1 and nav2 get the listener, and the listener acts only on nav1, the parent
            // folder.
            nav1.setOnClickListener(browseNavOnClickListener);
            nav2.setOnClickListener(browseNavOnClickListener);
        }
        browseBarSet = true;
        setupDrawer(mBrowseToolbar);

        if (mBrowseFolderList != null) {
            mBrowseFolderList.clear();
            mBrowseFolderIdList.clear();
        }
        updateBrowseFolderList("/" + getParamHolderServerName(), "/");
    }

    /**
     * Title and subtitle saved by updateMenuItem on entering check mode and restored on leaving
     * it. hideNav records whether the breadcrumb was hidden for check mode so it can be shown
     * again.
     */
    String preTitle = null;
    String preSubTitle = null;
    boolean hideNav = false;

    /**
     * nav1 shows the parent folder at index size-2. A click sends 2004 to the fragment and passes
     * the parent to updateBrowseFolderList, which finds the id and drops later entries. For
     * example, [/Srv, /Srv/A, /Srv/A/B] gives index 1 and leaves [/Srv, /Srv/A]. At the root (size
     * 1) nothing happens.
     */
    private View.OnClickListener browseNavOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int size = mBrowseFolderList.size();
            switch (v.getId()) {
                case R.id.toolbar_nav1:
                    if (size != 1) {
                        int clickIndex = size - 2;
                        mFragmentCommunicator.passDataToFragment(2004);
                        updateBrowseFolderList(mBrowseFolderList.get(clickIndex), mBrowseFolderIdList.get(clickIndex));
                    }
                    break;
            }
        }
    };

    /**
     * Configures the standard toolbar: app-name title, subtitle of the selected server name or the
     * local-albums label, and home-as-up enabled. It then becomes the action bar and gets the
     * shared menu click handler.
     */
    private void setToolBar() {
        mToolbar.setTitle(R.string.app_name);
        mToolbar.setSubtitle(ParamHolder.mAiFotoSelServer == null ? getString(R.string.LOCAL_ALBUMS) : getParamHolderServerName());
        mToolbar.setSubtitleTextColor(getResources().getColor(R.color.gray));
        mToolbar.setBackground(getResources().getDrawable(R.drawable.rounded_corners));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mToolbar.setOnMenuItemClickListener(onMenuItemClick);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // The drawer toggle built in setupDrawer is bound to this toolbar, and toggleDrawerUse
        // later switches its navigation button between opening the drawer and going back.
        setupDrawer(mToolbar);
    }

    /**
     * Called for whichever toolbar is active, each call replaces mDrawerToggle and re-captures its
     * navigation listener through drawerSetUp. Closing the drawer blanks the header texts. Opening
     * it leaves check mode (code 1001 plus updateMenuItem), rebuilds the drawer list and fills the
     * header from the current server or the device model.
     */
    private void setupDrawer(Toolbar toolbar) {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        mDrawerToggle = new ActionBarDrawerToggle(MainActivity.this, mDrawerLayout, toolbar, R.string.hello_world, R.string.hello_world) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);


                header_text.setText("");
                header_profile_account.setText("");

            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (FragmentRoot.mCheckMode) {
                    sendMsgToActivity(1001);
                    updateMenuItem();
                }

                setNavigationRecyclerViewManager();

                header_profile_account.setText(ParamHolder.mAiFotoSelServer == null ? android.os.Build.MODEL : User.getAccountDisplay());
                header_text.setText(ParamHolder.mAiFotoSelServer == null ? getString(R.string.LOCAL_ALBUMS) : getParamHolderServerName());

            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // syncState aligns the hamburger icon with the drawer's current open or closed state right
        // after the toggle is attached.
        mDrawerToggle.syncState();

        setNavigationRecyclerViewManager();
        drawerSetUp(mDrawerLayout, toolbar);
    }

    private View.OnClickListener mOriginalListener;

    /**
     * Must run right after each new toggle is built, before any toggleDrawerUse(false) replaces
     * the navigation listener, so toggleDrawerUse(true) can restore the toggle's own
     * drawer-opening handler.
     */
    public void drawerSetUp(DrawerLayout drawerLayout, Toolbar toolbar) {
        // Keep the toggle's original navigation listener so it can be restored later.
        mOriginalListener = mDrawerToggle.getToolbarNavigationClickListener();
    }

    /**
     * false hides the hamburger and makes the navigation button go back, as go_foto does for a
     * photo grid. true shows the hamburger again with the captured listener, as done when
     * returning to the root or switching toolbars.
     */
    public void toggleDrawerUse(boolean enabled) {
        mDrawerToggle.setDrawerIndicatorEnabled(enabled);
        if (enabled) {
            mDrawerToggle.setToolbarNavigationClickListener(mOriginalListener);
        } else
            mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
    }

    /**
     * Columns by screen width in pixels: up to 1199 gives 2, 1200 to 1800 gives 3, above 1800
     * gives 4. For example, 1440 px gives 3.
     */
    private int getPhotoLines() {
        int lines = 2;
        int screenWidth = UITool.getScreenWidth(this);
        if (screenWidth <= 800) {
            lines = 2;
        } else if (screenWidth < 1200) {
            lines = 2;
        } else if (screenWidth <= 1800) {
            lines = 3;
        } else {
            lines = 4;

        }
        return lines;
    }

    /**
     * Integer division of the screen width by the column count. For example, 1440 / 3 = 480 px per
     * column, and 1081 / 2 = 540.
     */
    private int getPhotoLayoutWidth() {
        int screenWidth = UITool.getScreenWidth(this);
        int watchListLayoutWidth = screenWidth / getPhotoLines();
        return watchListLayoutWidth;
    }

    /**
     * Besides binding the header views, this sets the header to a third of the screen height and
     * matches sign-out visibility and the profile icon to whether a server is selected. Other code
     * uses the sign-out button's visibility as the signed-in indicator and calls performClick on
     * it to sign out.
     */
    private void findViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mBrowseToolbar = (Toolbar) findViewById(R.id.browse_toolbar);
        mActionToolbar = (Toolbar) findViewById(R.id.action_toolbar);
        header_text = (TextView) findViewById(R.id.header_text);
        header_image = (ImageView) findViewById(R.id.header_image);
        header_sign_out = (ImageView) findViewById(R.id.header_sign_out);
        layout_header = (RelativeLayout) findViewById(R.id.image_layout);
        header_profile_account = (TextView) findViewById(R.id.header_profile_account);
        header_profile_icon = (ImageView) findViewById(R.id.header_profile_icon);
        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, UITool.getScreenHeight(MainActivity.this) / 3);
        layout_header.setLayoutParams(headerParams);

        if (ParamHolder.mAiFotoSelServer == null) {
            header_sign_out.setVisibility(View.GONE);
            header_profile_icon.setImageResource(R.drawable.ic_comment_other_user);
        } else {
            header_sign_out.setVisibility(View.VISIBLE);
            header_profile_icon.setImageResource(R.drawable.ic_comment_current_user);
        }
        header_sign_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The session cookie is looked up by the lowercased server IP URL, and logout with
                // it runs only when a cookie map exists. TaskRelogin then switches the UI offline
                // in every case.
                if (LoginTool.mCookieMap != null) {
                    Cookie mCookie = LoginTool.mCookieMap.get(WebServer.getIpUrl().toLowerCase());
                    mLoginTool.doLogout(MainActivity.this, mCookie);
                }
                TaskRelogin relogin = new TaskRelogin();
                relogin.execute();
            }
        });
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
    }

    /**
     * The background step does nothing, so uiToOffline runs on the main thread in onPostExecute,
     * after the click handler and logout call have returned.
     */
    private class TaskRelogin extends AbstractAsyncTask<Void, Void, Void> {

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            uiToOffline();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }
    }

    /**
     * The server table is re-read and a new adapter installed each time, so the rows and their
     * offsets follow the current sign-in state. A new LinearLayoutManager is built for every
     * rebuild.
     */
    private void setNavigationRecyclerViewManager() {
        mDrawerLayoutManager = new LinearLayoutManager(this);
        ArrayList<Server> list = new ArrayList<>();
        list = mLoginTool.readTable();
        setRecyclerView(mRecyclerView, mDrawerLayoutManager, list);
    }

    /**
     * The parameters hide the fields of the same names. Fixed size is declared because item
     * changes do not resize the RecyclerView itself.
     */
    private void setRecyclerView(RecyclerView mRecyclerView, RecyclerView.LayoutManager mLayoutManager, ArrayList<Server> list) {
        mRecyclerView.setFitsSystemWindows(true);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(new DrawerAdapter(list));
    }

    /**
     * Row layout depends on sign-in. Offline: rows 0 to 2 are actions, row 3 the server header,
     * rows from 4 are servers at list index position-4. Signed in: rows 0 to 4 are actions, row 5
     * the header, rows from 6 are servers at position-6. For example, signed in with two servers
     * gives 8 rows, and row 7 binds list.get(1).
     */
    public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.ViewHolder> {
        public ArrayList<Server> list;
        public int TYPE_SECTION_HEADER = 0;
        public int TYPE_SERVER = 1;
        public int TYPE_SETTINGS = 2;
        /**
         * Labels and icons are picked by index: 0 local album, 1 settings, 2 tasks, 3 album mode,
         * 4 browse mode. onBindViewHolder chooses which index each row uses.
         */
        private String[] mSettings = {getString(R.string.LOCAL_ALBUM), getString(R.string.SETTING), getString(R.string.TASKS), getString(R.string.MODE_ALBUM), getString(R.string.MODE_BROWSE)};
        private int[] mSettingsDrawableId = {R.drawable.ic_drawer_local, R.drawable.ic_drawer_setting, R.drawable.ic_drawer_task, R.drawable.ic_drawer_albumtype, R.drawable.ic_drawer_foldertype, R.drawable.ic_drawer_map, R.drawable.ic_drawer_sharefolder, R.drawable.ic_drawer_smart};

        public DrawerAdapter(ArrayList<Server> list) {
            this.list = list;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            if (viewType == TYPE_SECTION_HEADER) {
                final View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.section_header, viewGroup, false);
                ViewHolder vh = new ViewHolder(v, viewType);
                // The header's action closes the drawer and opens the server list for a login
                // result.
                vh.mSetionAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mDrawerLayout.closeDrawers();
                        Intent intent = new Intent();
                        intent.setClass(MainActivity.this, ServerList.class);
                        intent.putExtra("from_launcher", false);
                        intent.putExtra("type_app", TypeApp.APP_AIFOTO);
                        intent.putExtra("class", "com.velveza.aifoto.MainActivity");
                        startActivityForResult(intent, DefineLogin.AIFOTO_LOGIN_REQUEST_CODE);
                    }
                });
                return vh;
            } else if (viewType == TYPE_SERVER) {
                final View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ui_server_item, viewGroup, false);
                final ViewHolder vhServer = new ViewHolder(v, viewType);
                vhServer.mContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mDrawerLayout.closeDrawers();
                        // The adapter position is turned back into a list index with the same
                        // offset onBindViewHolder uses. For example, signed in and tapping row 6
                        // gives index 0.
                        int mPos = vhServer.getLayoutPosition();

                        if (ParamHolder.mAiFotoSelServer == null) {
                            mPos -= 4;
                        } else {
                            mPos -= 6;
                        }

                        Class mClass = MainActivity.class;
                        ParamHolder.setTargetClass(mClass);

                        // A server with more than one stored account goes to AccountChooser, whose
                        // pick returns under request 2010. Otherwise any current session is ended
                        // first, including uiToOffline, and the stored password is decoded before
                        // a parallel login to the tapped server.
                        if (mLoginTool.readAccounts(list.get(mPos).getMacAddr()).size() > 1) {
                            Intent account_chooser_intent = new Intent(MainActivity.this, AccountChooser.class);
                            account_chooser_intent.putExtra(AccountChooser.SERVER_DESCRIPTION, list.get(mPos).getDescri());
                            account_chooser_intent.putExtra(AccountChooser.SERVER_HOST_ID, list.get(mPos).getMacAddr());
                            account_chooser_intent.putExtra(AccountChooser.SERVER_EDIT_MODE, false);
                            account_chooser_intent.putExtra(AccountChooser.SERVER_NAME, list.get(mPos).getServerName());
                            startActivityForResult(account_chooser_intent, 2010);
                        } else {
                            if (LoginTool.mCookieMap != null) {
                                uiToOffline();
                                Cookie mCookie = LoginTool.mCookieMap.get(WebServer.getIpUrl().toLowerCase());
                                mLoginTool.doLogout(MainActivity.this, mCookie);
                            }

                            Server mServer = list.get(mPos);
                            // A new LoginTool replaces the inherited one, with session revival
                            // off, before the login starts.
                            mLoginTool = new LoginTool(MainActivity.this);
                            mLoginTool.setReviveSession(false);
                            mServer.setPassword(mLoginTool.DECODE_PW(mServer.getPassword()));
                            mLoginTool.parallelLogin(MainActivity.this, mServer, mClass, "photo-gallery", "720");
                        }
                    }
                });
                return vhServer;
            } else if (viewType == TYPE_SETTINGS) {
                final View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_drawer_cell, viewGroup, false);
                final ViewHolder vhSettings = new ViewHolder(v, viewType);
                vhSettings.mContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mDrawerLayout.closeDrawers();

                        int mPos = vhSettings.getLayoutPosition();

                        // Offline, the tap handling follows the bind order: row 0 shows local
                        // albums (history cleared), row 1 opens the task list, row 2 marks the
                        // settings badge as seen and opens settings.
                        if (ParamHolder.mAiFotoSelServer == null) {
                            if (mPos == 0) {
                                setFragment(new FragmentOffline(), true);
                            }

                            if (mPos == 1) {
                                Intent intent = new Intent();
                                intent.setClass(MainActivity.this, TaskUIContainer.class);
                                startActivity(intent);
                            }

                            if (mPos == 2) {
                                UtilGuideBadge.getInstance(MainActivity.this)
                                        .setFunctionDisplayed(
                                                MainActivity.this,
                                                EnumGuide.GUIDE_TYPE.DRAWER_SETTING.name(), vhSettings.mImageServerIcon,
                                                EnumGuide.BADGE_POS.TOP_RIGHT.getNumericType());

                                Intent intent = new Intent();
                                intent.setClass(MainActivity.this, Settings.class);
                                startActivity(intent);
                            }
                        } else {
                            // Signed in: row 0 browse mode, row 1 album mode, row 2 local albums
                            // with the standard toolbar, row 3 tasks, row 4 settings. Both mode
                            // rows reset the privilege to MANAGER and persist the choice in
                            // "mode_album", which onCreate and the login handlers read.
                            if (mPos == 1) {
                                setFolderPrivilege(UserPrivilege.MANAGER);
                                mEditor.putBoolean("mode_album", true);
                                mEditor.commit();
                                setFragment(new FragmentOnline(), true);
                                passDataToActivity(2002);
                                getSupportActionBar().setTitle(getString(R.string.app_name) + "(" + getString(R.string.MODE_ALBUM) + ")");
                            }

                            if (mPos == 0) {
                                setFolderPrivilege(UserPrivilege.MANAGER);
                                mEditor.putBoolean("mode_album", false);
                                mEditor.commit();
                                setFragment(new FragmentOnlineBrowse(), true);
                                passDataToActivity(2001);
                                getSupportActionBar().setTitle(getString(R.string.app_name) + "(" + getString(R.string.MODE_BROWSE) + ")");
                            }

                            if (mPos == 2) {
                                setFragment(new FragmentOffline(), true);
                                passDataToActivity(2002);
                                getSupportActionBar().setTitle(getString(R.string.app_name) + "(" + getString(R.string.LOCAL_ALBUM) + ")");
                            }

                            if (mPos == 3) {
                                Intent intent = new Intent();
                                intent.setClass(MainActivity.this, TaskUIContainer.class);
                                startActivity(intent);
                            }

                            if (mPos == 4) {
                                UtilGuideBadge.getInstance(MainActivity.this)
                                        .setFunctionDisplayed(
                                                MainActivity.this,
                                                EnumGuide.GUIDE_TYPE.DRAWER_SETTING.name(), vhSettings.mImageServerIcon,
                                                EnumGuide.BADGE_POS.TOP_RIGHT.getNumericType());

                                Intent intent = new Intent();
                                intent.setClass(MainActivity.this, Settings.class);
                                startActivity(intent);
                            }

                        }
                        // Rebinding all rows updates the black highlight to the mode that was just
                        // chosen.
                        notifyDataSetChanged();
                    }
                });
                return vhSettings;
            }
            // getItemViewType yields only the three known types, so this return is not reached.
            return null;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            // Server rows are bound only when the list is non-empty. A null entry is shown as a
            // local-albums row with the device model. The star icon is active only for the server
            // whose MAC address matches the selected one, compared case-insensitively.
            if (getItemViewType(position) == TYPE_SECTION_HEADER) {
                viewHolder.mSection.setText(R.string.SERVER_LIST);
                viewHolder.mSetionAction.setText(R.string.SERVER_ADD_EDIT);
            } else if (getItemViewType(position) == TYPE_SERVER) {
                if (list.size() > 0) {
                    Server mServer;

                    if (ParamHolder.mAiFotoSelServer == null) {
                        mServer = list.get(position - 4);
                    } else
                        mServer = list.get(position - 6);

                    viewHolder.mImageWolIcon.setVisibility(View.GONE);
                    viewHolder.mImageAddAccountIcon.setVisibility(View.GONE);
                    viewHolder.mImageDelete.setVisibility(View.GONE);

                    if (mServer == null) {
                        viewHolder.mTextName.setText(getString(R.string.LOCAL_ALBUMS));
                        viewHolder.mTextDescription.setText(android.os.Build.MODEL);
                        viewHolder.mImageServerIcon.setImageResource(R.drawable.ic_drawer_local);
                    } else {
                        viewHolder.mTextName.setText(mServer.getServerName());
                        viewHolder.mTextDescription.setText(mServer.getDescri());
                        if (ParamHolder.mAiFotoSelServer == null) {
                            viewHolder.mImageServerIcon.setImageResource(R.drawable.favorite_img_disable);
                        } else if (ParamHolder.mAiFotoSelServer.getMacAddr().equalsIgnoreCase(mServer.getMacAddr())) {
                            viewHolder.mImageServerIcon.setImageResource(R.drawable.favorite_img);
                        } else {
                            viewHolder.mImageServerIcon.setImageResource(R.drawable.favorite_img_disable);
                        }
                    }
                }
            } else if (getItemViewType(position) == TYPE_SETTINGS) {
                viewHolder.mImageWolIcon.setVisibility(View.GONE);
                viewHolder.mImageAddAccountIcon.setVisibility(View.GONE);
                viewHolder.mImageDelete.setVisibility(View.GONE);
                viewHolder.mTextDescription.setVisibility(View.GONE);

                // Action rows default to grey. Black marks the active choice: offline row 0 is
                // always black, and signed in, rows 0 to 2 are black when currentFragment is the
                // matching browse, album or local type.
                viewHolder.mTextName.setTextColor(getResources().getColor(R.color.black_40));
                if (ParamHolder.mAiFotoSelServer == null) {
                    switch (position) {
                        case 0:
                            viewHolder.mTextName.setTextColor(getResources().getColor(R.color.black));
                            viewHolder.mTextName.setText(mSettings[0]);
                            viewHolder.mImageServerIcon.setImageDrawable(getResources().getDrawable(mSettingsDrawableId[0]));
                            break;
                        case 1:
                            viewHolder.mTextName.setText(mSettings[2]);
                            viewHolder.mImageServerIcon.setImageDrawable(getResources().getDrawable(mSettingsDrawableId[2]));
                            break;
                        case 2:
                            viewHolder.mTextName.setText(mSettings[1]);
                            viewHolder.mImageServerIcon.setImageDrawable(getResources().getDrawable(mSettingsDrawableId[1]));
                            // The badge image replaces the settings icon set on the line above,
                            // and the badge helper then decides whether the new-entry badge is
                            // drawn.
                            viewHolder.mImageServerIcon.setImageResource(R.drawable.badge_image);
                            UtilGuideBadge.getInstance(MainActivity.this).showBadgeOnNewEntry(MainActivity.this,
                                    EnumGuide.GUIDE_TYPE.DRAWER_SETTING.name(),
                                    viewHolder.mImageServerIcon, EnumGuide.BADGE_POS.TOP_RIGHT.getNumericType());
                            break;
                    }
                } else {
                    switch (position) {
                        case 0:
                            if (currentFragment instanceof FragmentOnlineBrowse)
                                viewHolder.mTextName.setTextColor(getResources().getColor(R.color.black));
                            else viewHolder.mTextName.setTextColor(getResources().getColor(R.color.black_40));
                            viewHolder.mTextName.setText(mSettings[4]);
                            viewHolder.mImageServerIcon.setImageDrawable(getResources().getDrawable(mSettingsDrawableId[4]));
                            break;
                        case 1:
                            if ((currentFragment instanceof FragmentOnline) || (currentFragment instanceof FragmentOnlinePhoto))
                                viewHolder.mTextName.setTextColor(getResources().getColor(R.color.black));
                            else viewHolder.mTextName.setTextColor(getResources().getColor(R.color.black_40));
                            viewHolder.mTextName.setText(mSettings[3]);
                            viewHolder.mImageServerIcon.setImageDrawable(getResources().getDrawable(mSettingsDrawableId[3]));
                            break;
                        case 2:
                            if ((currentFragment instanceof FragmentOffline) || (currentFragment instanceof FragmentOfflinePhoto))
                                viewHolder.mTextName.setTextColor(getResources().getColor(R.color.black));
                            else viewHolder.mTextName.setTextColor(getResources().getColor(R.color.black_40));
                            viewHolder.mTextName.setText(mSettings[0]);
                            viewHolder.mImageServerIcon.setImageDrawable(getResources().getDrawable(mSettingsDrawableId[0]));
                            break;
                        case 3:
                            viewHolder.mTextName.setText(mSettings[2]);
                            viewHolder.mImageServerIcon.setImageDrawable(getResources().getDrawable(mSettingsDrawableId[2]));
                            break;
                        case 4:
                            viewHolder.mTextName.setText(mSettings[1]);
                            viewHolder.mImageServerIcon.setImageDrawable(getResources().getDrawable(mSettingsDrawableId[1]));
                            viewHolder.mImageServerIcon.setImageResource(R.drawable.badge_image);
                            UtilGuideBadge.getInstance(MainActivity.this).showBadgeOnNewEntry(MainActivity.this,
                                    EnumGuide.GUIDE_TYPE.DRAWER_SETTING.name(),
                                    viewHolder.mImageServerIcon, EnumGuide.BADGE_POS.TOP_RIGHT.getNumericType());
                            break;
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            // The offset of 4 or 6 covers the action rows plus the section header. For example,
            // offline with 3 servers gives 7 rows.
            return (ParamHolder.mAiFotoSelServer == null) ? list.size() + 4 : list.size() + 6;
        }

        @Override
        public int getItemViewType(int position) {
            // Offline: positions under 3 are actions, 3 is the header, the rest are servers.
            // Signed in: positions under 5 are actions, 5 is the header, the rest are servers.
            return (ParamHolder.mAiFotoSelServer == null) ? ((position < 3) ? TYPE_SETTINGS : (position == 3) ? TYPE_SECTION_HEADER : TYPE_SERVER) : ((position == 5) ? TYPE_SECTION_HEADER : (position < 5) ? TYPE_SETTINGS : TYPE_SERVER);
        }

        /**
         * Header rows get only the section views and all other rows only the content views, so
         * bind and click code must check the view type before touching a field.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView mTextName, mTextDescription, mSection, mSetionAction;
            public ImageView mImageServerIcon, mImageWolIcon, mImageAddAccountIcon, mImageDelete;
            public RelativeLayout mContent;
            public LinearLayout mSectionHeaderContent;

            public ViewHolder(View v, int viewType) {
                super(v);
                if (viewType == TYPE_SECTION_HEADER) {
                    mSection = (TextView) v.findViewById(R.id.section_title);
                    mSetionAction = (TextView) v.findViewById(R.id.section_action);
                    mSectionHeaderContent = (LinearLayout) v.findViewById(R.id.image_layout);
                } else {
                    mContent = (RelativeLayout) v.findViewById(R.id.content);
                    mTextName = (TextView) v.findViewById(R.id.item_name);
                    mTextDescription = (TextView) v.findViewById(R.id.item_description);
                    mImageDelete = (ImageView) v.findViewById(R.id.img_del);
                    mImageServerIcon = (ImageView) v.findViewById(R.id.server_icon);
                    mImageWolIcon = (ImageView) v.findViewById(R.id.wol_icon);
                    mImageAddAccountIcon = (ImageView) v.findViewById(R.id.add_account);
                }
            }
        }
    }

    /**
     * Syncs the menu and title with FragmentRoot.mCheckMode, and needs a prepared menu. Entering
     * check mode hides overflow, search and order, shows select-all unless single-choice is set,
     * saves the current title and subtitle, and shows a zero-selection title. On the browse
     * toolbar the breadcrumb is hidden too, with hideNav recording that.
     */
    private void updateMenuItem() {
        mMenuOverflow.setVisible(!FragmentRoot.mCheckMode);
        mMenuSelectAll.setEnabled(FragmentRoot.mCheckMode && !FragmentRoot.mSingleChoiceMode);
        mMenuSelectAll.setVisible(FragmentRoot.mCheckMode && !FragmentRoot.mSingleChoiceMode);
        mMenuSearch.setVisible(!FragmentRoot.mCheckMode);
        mMenuOrder.setVisible(!FragmentRoot.mCheckMode);
        if (FragmentRoot.mCheckMode) {
            if (currentFragment instanceof FragmentOnlineBrowse) {
                if (nav1.getVisibility() == View.VISIBLE) {
                    hideNav = true;
                    nav1.setVisibility(View.GONE);
                    nav2.setVisibility(View.GONE);
                    nav3.setVisibility(View.GONE);
                    ic_nav1.setVisibility(View.GONE);
                    ic_nav2.setVisibility(View.GONE);
                }
                preTitle = (String) mBrowseToolbar.getTitle();
                preSubTitle = (String) mBrowseToolbar.getSubtitle();
                mBrowseToolbar.setTitle(getString(R.string.SELECT_N_ITEM, 0));
                mBrowseToolbar.setSubtitle(null);
            } else {
                preTitle = (String) getSupportActionBar().getTitle();
                preSubTitle = (String) getSupportActionBar().getSubtitle();
                getSupportActionBar().setTitle(getString(R.string.SELECT_N_ITEM, 0));
                getSupportActionBar().setSubtitle(null);
            }
        } else if (currentFragment instanceof FragmentOnlineBrowse) {
            if (hideNav) {
                hideNav = false;
                nav1.setVisibility(View.VISIBLE);
                nav2.setVisibility(View.VISIBLE);
                // Only nav1, nav2 and ic_nav1 come back, which matches the two-level breadcrumb
                // that updateBrowseToolBarText shows.
                nav3.setVisibility(View.GONE);
                ic_nav1.setVisibility(View.VISIBLE);
                ic_nav2.setVisibility(View.GONE);
            }
            // The saved values are restored only when both are non-empty. Otherwise the current
            // title and subtitle stay as they are.
            if ((preTitle != null) && (preSubTitle != null) && !preTitle.equalsIgnoreCase("") && !preSubTitle.equalsIgnoreCase("")) {
                mBrowseToolbar.setTitle(preTitle);
                mBrowseToolbar.setSubtitle(preSubTitle);
            }
        } else {
            // On the standard toolbar a non-empty title is restored even when the subtitle is
            // empty. For example, a saved album title with a null subtitle fails the first check
            // and is still restored by the second.
            if ((preTitle != null) && (preSubTitle != null) && !preTitle.equalsIgnoreCase("") && !preSubTitle.equalsIgnoreCase("")) {
                getSupportActionBar().setTitle(preTitle);
                getSupportActionBar().setSubtitle(preSubTitle);
            }
            if ((preTitle != null) && !preTitle.equalsIgnoreCase("")) {
                getSupportActionBar().setTitle(preTitle);
            }
        }
    }

    /**
     * Maps menu ids to codes for sendMsgToActivity. Upload and download are refused offline with a
     * warning. Most actions then call updateMenuItem so the menu and title reflect
     * FragmentRoot.mCheckMode after the fragment has handled the code. The long-press receiver
     * replays menu ids through here too.
     */
    private void onMenuClickSwitcher(int itemId) {
        switch (itemId) {
            case R.id.action_upload:
                if (ParamHolder.mAiFotoSelServer == null) {
                    mAlertMessageController.showInfo(this, getString(R.string.INSTANT_UPLOAD_WARNING));
                    break;
                }

                sendMsgToActivity(2);
                updateMenuItem();
                break;
            case R.id.action_download:
                if (ParamHolder.mAiFotoSelServer == null) {
                    mAlertMessageController.showInfo(this, getString(R.string.INSTANT_UPLOAD_WARNING));
                    break;
                }

                sendMsgToActivity(1);
                updateMenuItem();
                break;
            case R.id.action_edit:
                sendMsgToActivity(12);
                updateMenuItem();
                break;
            case R.id.action_rotate:
                sendMsgToActivity(5);
                updateMenuItem();
                break;
            case R.id.action_new_album:
                sendMsgToActivity(13);
                break;
            case R.id.action_rename:
                sendMsgToActivity(14);
                updateMenuItem();
                break;
            case R.id.action_copy:
                sendMsgToActivity(3);
                updateMenuItem();
                break;
            case R.id.action_move:
                sendMsgToActivity(4);
                updateMenuItem();
                break;
            case R.id.action_delete:
                sendMsgToActivity(10);
                updateMenuItem();
                break;
            case R.id.action_info:
                sendMsgToActivity(21);
                break;
            case R.id.action_set_cover:
                sendMsgToActivity(22);
                break;
            case R.id.action_tag:
                sendMsgToActivity(11);
                updateMenuItem();
                break;
            case R.id.action_share:
                sendMsgToActivity(6);
                updateMenuItem();
                break;
            case R.id.action_select_all:
                sendMsgToActivity(7);
                break;
            case R.id.action_overflow:
                UtilGuideBadge.getInstance(MainActivity.this)
                        .setFunctionDisplayed(
                                MainActivity.this,
                                EnumGuide.GUIDE_TYPE.OPTIONS_OVERFLOW.name(), mMenuOverflow,
                                EnumGuide.BADGE_POS.TOP_RIGHT.getNumericType());

                break;
            // Each sort choice sends its code (23 to 26) and stores the same number as "mOrder"
            // together with an "mAsc" flag. onPrepareOptionsMenu reads "mOrder" back to restore
            // the icon. For example, time descending stores 26 with mAsc false.
            case R.id.action_order_name_asc: {
                sendMsgToActivity(23);

                mEditor.putInt("mOrder", 23);
                mEditor.putBoolean("mAsc", true);
                mEditor.commit();
                mMenuOrder.setIcon(getResources().getDrawable(R.drawable.ic_menu_sort_name_asc_highlight));
            }
            break;
            case R.id.action_order_name_desc: {
                sendMsgToActivity(24);

                mEditor.putInt("mOrder", 24);
                mEditor.putBoolean("mAsc", false);
                mEditor.commit();
                mMenuOrder.setIcon(getResources().getDrawable(R.drawable.ic_menu_sort_name_desc_highlight));
            }
            break;
            case R.id.action_order_time_asc: {
                sendMsgToActivity(25);

                mEditor.putInt("mOrder", 25);
                mEditor.putBoolean("mAsc", true);
                mEditor.commit();
                mMenuOrder.setIcon(getResources().getDrawable(R.drawable.ic_menu_sort_time_asc_highlight));
            }
            break;
            case R.id.action_order_time_desc: {
                sendMsgToActivity(26);

                mEditor.putInt("mOrder", 26);
                mEditor.putBoolean("mAsc", false);
                mEditor.commit();
                mMenuOrder.setIcon(getResources().getDrawable(R.drawable.ic_menu_sort_time_desc_highlight));
            }
            break;
            // Marks the media-source badge as seen and opens MediaSource. A result with data under
            // request 2012 sets Global.UPDATE_MEDIA_SOURCE and sends 18.
            case R.id.action_media_source:
                UtilGuideBadge.getInstance(MainActivity.this)
                        .setFunctionDisplayed(
                                MainActivity.this,
                                EnumGuide.GUIDE_TYPE.OPTIONS_MEDIASOURCE.name(), mMenuMediaSrc,
                                EnumGuide.BADGE_POS.TOP_RIGHT.getNumericType());

                Intent intent = new Intent(MainActivity.this, MediaSource.class);
                intent.putExtra("instant_upload", false);
                startActivityForResult(intent, 2012);
                break;

        }
    }

    /**
     * Always returns true, so every toolbar item click counts as handled here.
     */
    private Toolbar.OnMenuItemClickListener onMenuItemClick = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            onMenuClickSwitcher(item.getItemId());
            return true;
        }
    };

    /**
     * Only inflates the menu. Which items are shown is decided every time in onPrepareOptionsMenu,
     * which also caches the MenuItem fields.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * The Handler is created on the calling thread, normally the main thread. The 300 ms delay
     * gives the fragment transaction committed just before time to execute, so findFragmentById in
     * onPrepareOptionsMenu returns the new fragment.
     */
    private void setMenuOptionVisibility() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                MainActivity.this.invalidateOptionsMenu();

            }
        }, 300);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // currentFragment is refreshed from the container here, which corrects any value set by
        // setFragment before its transaction ran.
        currentFragment = getSupportFragmentManager().findFragmentById(R.id.main_fragment);

        mMenuMediaSrc = menu.findItem(R.id.action_media_source);
        mMenuUpload = menu.findItem(R.id.action_upload);
        mMenuDownload = menu.findItem(R.id.action_download);
        mMenuRotate = menu.findItem(R.id.action_rotate);
        mMenuNewAlbum = menu.findItem(R.id.action_new_album);
        mMenuRename = menu.findItem(R.id.action_rename);
        mMenuCopy = menu.findItem(R.id.action_copy);
        mMenuMove = menu.findItem(R.id.action_move);
        mMenuDelete = menu.findItem(R.id.action_delete);
        mMenuShare = menu.findItem(R.id.action_share);
        mMenuOverflow = menu.findItem(R.id.action_overflow);
        mMenuSelectAll = menu.findItem(R.id.action_select_all);
        mMenuSearch = menu.findItem(R.id.action_search);
        mMenuEdit = menu.findItem(R.id.action_edit);
        mMenuInfo = menu.findItem(R.id.action_info);
        mMenuTag = menu.findItem(R.id.action_tag);
        mMenuSetCover = menu.findItem(R.id.action_set_cover);
        mMenuOrder = menu.findItem(R.id.action_order);
        mMenuOrderNameAsc = menu.findItem(R.id.action_order_name_asc);
        mMenuOrderNameDesc = menu.findItem(R.id.action_order_name_desc);

        mMenuOrderNameAsc.setTitle(getString(R.string.SORT_NAME) + "(A-Z)");
        mMenuOrderNameDesc.setTitle(getString(R.string.SORT_NAME) + "(Z-A)");

        UtilGuideBadge.getInstance(MainActivity.this).showBadgeOnNewEntry(MainActivity.this,
                EnumGuide.GUIDE_TYPE.OPTIONS_OVERFLOW.name(), mMenuOverflow,
                EnumGuide.BADGE_POS.TOP_RIGHT.getNumericType());

        UtilGuideBadge.getInstance(MainActivity.this).showBadgeOnNewEntry(MainActivity.this,
                EnumGuide.GUIDE_TYPE.OPTIONS_MEDIASOURCE.name(), mMenuMediaSrc,
                EnumGuide.BADGE_POS.TOP_RIGHT.getNumericType());

        // The search view is wired to this activity's searchable configuration and starts
        // collapsed to an icon.
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView =
                (SearchView) mMenuSearch.getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(true);

        //initialize order icon.
        int lastOrderType = mPref.getInt("mOrder", 23);
        switch (lastOrderType) {
            case 23: {
                mMenuOrder.setIcon(getResources().getDrawable(R.drawable.ic_menu_sort_name_asc_highlight));
            }
            break;
            case 24: {
                mMenuOrder.setIcon(getResources().getDrawable(R.drawable.ic_menu_sort_name_desc_highlight));
            }
            break;
            case 25: {
                mMenuOrder.setIcon(getResources().getDrawable(R.drawable.ic_menu_sort_time_asc_highlight));
            }
            break;
            case 26: {
                mMenuOrder.setIcon(getResources().getDrawable(R.drawable.ic_menu_sort_time_desc_highlight));
            }
            break;
            default: {
                mMenuOrder.setIcon(getResources().getDrawable(R.drawable.ic_menu_sort_name_asc_highlight));
            }
            break;
        }

        // Visibility is set per fragment type. Types not listed here, such as the search and
        // upload fragments, keep whatever the menu already had.
        if (currentFragment instanceof FragmentOnline) {
            mMenuRotate.setVisible(false);
            mMenuNewAlbum.setVisible(true);
            mMenuMediaSrc.setVisible(false);
            mMenuRename.setVisible(false);
            mMenuDelete.setVisible(true);
            mMenuEdit.setVisible(true);
            mMenuInfo.setVisible(false);
            mMenuTag.setVisible(false);
            mMenuSetCover.setVisible(false);
            mMenuOrder.setVisible(true);

            mMenuUpload.setVisible(true);
            mMenuDownload.setVisible(true);
            mMenuCopy.setVisible(true);
            mMenuMove.setVisible(true);
            mMenuShare.setVisible(true);
        } else if (currentFragment instanceof FragmentOffline) {
            mMenuRotate.setVisible(false);
            mMenuNewAlbum.setVisible(true);
            mMenuMediaSrc.setVisible(isMediaSourceEnabled);
            mMenuRename.setVisible(false);
            mMenuDelete.setVisible(true);
            mMenuEdit.setVisible(true);
            mMenuInfo.setVisible(false);
            mMenuTag.setVisible(false);
            mMenuSetCover.setVisible(false);
            mMenuOrder.setVisible(true);

            mMenuUpload.setVisible(true);
            mMenuDownload.setVisible(false);
            mMenuCopy.setVisible(false);
            mMenuMove.setVisible(false);
            mMenuShare.setVisible(false);
        } else if (currentFragment instanceof FragmentOnlinePhoto) {
            mMenuOrder.setVisible(true);

            mMenuRotate.setVisible(true);
            mMenuNewAlbum.setVisible(false);
            mMenuMediaSrc.setVisible(false);
            mMenuRename.setVisible(false);
            mMenuCopy.setVisible(true);
            mMenuMove.setVisible(true);
            mMenuDelete.setVisible(true);
            mMenuShare.setVisible(true);
            mMenuEdit.setVisible(false);
            mMenuInfo.setVisible(true);

            mMenuUpload.setVisible(true);
            mMenuDownload.setVisible(true);
            mMenuTag.setVisible(true);
            mMenuSetCover.setVisible(true);

            mMenuUpload.setVisible(true);

            // The privilege check runs after the defaults for online photos, and the
            // uncategorized-album check after it, so that album hides upload and info whatever the
            // privilege.
            check_album_privilege();
            if (mToolbar.getTitle().equals(getString(R.string.UNCATEGORIZED_ALBUM))) {
                mMenuUpload.setVisible(false);
                mMenuInfo.setVisible(false);
            }
        } else if (currentFragment instanceof FragmentOfflinePhoto) {
            mMenuOrder.setVisible(true);
            // Rotate is offered only for albums under the primary external storage path. For
            // example, an album under that root's DCIM folder qualifies, while an album on a
            // removable card mounted elsewhere does not.
            mMenuRotate.setVisible(mCurrentAlbumPath.startsWith(Environment.getExternalStorageDirectory().toString()));
            mMenuNewAlbum.setVisible(false);
            mMenuMediaSrc.setVisible(false);
            mMenuRename.setVisible(false);
            mMenuCopy.setVisible(true);
            mMenuMove.setVisible(true);
            mMenuDelete.setVisible(true);
            mMenuShare.setVisible(true);
            mMenuEdit.setVisible(false);
            mMenuInfo.setVisible(false);

            mMenuUpload.setVisible(true);
            mMenuDownload.setVisible(false);
            mMenuTag.setVisible(false);
            mMenuSetCover.setVisible(false);

        } else if (currentFragment instanceof FragmentOnlineBrowse) {
            mMenuUpload.setVisible(true);
            mMenuDownload.setVisible(true);
            mMenuRotate.setVisible(true);
            mMenuRename.setVisible(false);
            mMenuCopy.setVisible(true);
            mMenuMove.setVisible(true);
            mMenuDelete.setVisible(true);
            mMenuShare.setVisible(true);
            mMenuEdit.setVisible(true);
            mMenuTag.setVisible(true);
            mMenuOrder.setVisible(true);

            // A null list means the breadcrumb has never been created. More than 10 entries hide
            // new-album, so new folders can be made at most 9 levels below the server root. At the
            // root (size 1), set-cover and info are hidden. Privilege narrowing applies only once
            // the list exists.
            if (mBrowseFolderList == null) {
                mMenuSetCover.setVisible(false);
                mMenuInfo.setVisible(false);
                mMenuNewAlbum.setVisible(true);
                mMenuMediaSrc.setVisible(false);
            } else {
                if (mBrowseFolderList.size() > 10) {
                    mMenuNewAlbum.setVisible(false);
                    mMenuMediaSrc.setVisible(false);
                } else {
                    if (mBrowseFolderList.size() == 1) {
                        mMenuSetCover.setVisible(false);
                        mMenuInfo.setVisible(false);
                    } else {
                        mMenuSetCover.setVisible(true);
                        mMenuInfo.setVisible(true);
                    }

                    mMenuNewAlbum.setVisible(true);
                    mMenuMediaSrc.setVisible(false);
                }

                check_album_privilege();
            }
        }

        return true;
    }

    /**
     * Rebuilds the title from ParamHolder.getTitle after a back-stack pop. A title starting with
     * the app name gets the server or local-albums subtitle, and other titles get none. When
     * signed in, a mode suffix in parentheses is appended for local or album fragments, for
     * example the app name followed by "(" + album mode + ")". A null title leaves the bar
     * unchanged.
     */
    private void resetTitle() {
        String title = ParamHolder.getTitle();
        String extendsTitle = "";
        if (title != null) {
            if (title.startsWith(getString(R.string.app_name))) {
                getSupportActionBar().setSubtitle(ParamHolder.mAiFotoSelServer == null ? getString(R.string.LOCAL_ALBUMS) : getParamHolderServerName());
            } else
                getSupportActionBar().setSubtitle(null);

            if (ParamHolder.mAiFotoSelServer != null) {
                if ((currentFragment instanceof FragmentOffline) || (currentFragment instanceof FragmentOfflinePhoto)) {
                    extendsTitle = "(" + getString(R.string.LOCAL_ALBUM) + ")";
                } else if ((currentFragment instanceof FragmentOnline) || (currentFragment instanceof FragmentOnlinePhoto)) {
                    extendsTitle = "(" + getString(R.string.MODE_ALBUM) + ")";
                }
            }
            getSupportActionBar().setTitle(title + extendsTitle);
        }
    }

    @Override
    public void onBackPressed() {
        // Order matters: check mode is left first. Browse mode closes the drawer, asks to leave at
        // the root, or moves up one folder by clicking nav1. A back-stack count of 1 is the root,
        // so the drawer closes or leave is confirmed. Count 2 pops to the root and restores the
        // hamburger, and deeper stacks just pop. finish is reached only through the confirmation
        // dialog.
        if (FragmentRoot.mCheckMode) {
            sendMsgToActivity(1001);
            updateMenuItem();
        } else if (currentFragment instanceof FragmentOnlineBrowse) {
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawers();
            } else {
                if (mBrowseFolderList.size() == 1) {
                    showLeaveAppConfirmDialog(getString(R.string.LEAVE_APP));
                } else {
                    nav1.performClick();
                }
            }
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawers();
            } else {
                showLeaveAppConfirmDialog(getString(R.string.LEAVE_APP));
            }
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 2) {
            getSupportFragmentManager().popBackStack();
            setMenuOptionVisibility();

            toggleDrawerUse(true);
            resetTitle();
        } else {
            getSupportFragmentManager().popBackStack();
            setMenuOptionVisibility();
            resetTitle();
        }
    }

    /**
     * "No" only closes the dialog. "Yes" deletes a debug log file from external storage if
     * present, logs out and clears the auto sign-in host when signed in, resets privilege, drawer,
     * header and browse toolbar, clears the signed-in server, cancels a running polling task, and
     * finishes the activity.
     */
    public void showLeaveAppConfirmDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(getString(R.string.CONFIRMATION));
        builder.setMessage(msg);

        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                File file = new File(Environment.getExternalStorageDirectory() + "/AiFoto/velveza_logcat_debug.txt");
                if (file.exists()) {
                    file.delete();
                }
                if (header_sign_out.getVisibility() == View.VISIBLE) {
                    mLoginTool.doLogout(MainActivity.this);

                    SharedPreferences mPref = getSharedPreferences("AUTO_SIGNIN_PREF", 0);
                    SharedPreferences.Editor mSharedPreferencesEditor = mPref.edit();
                    mSharedPreferencesEditor.putString("hostId", "");
                    mSharedPreferencesEditor.commit();
                }

                mGlobal.clearVerifiedAlbumRecord();
                header_profile_icon.setImageResource(R.drawable.ic_comment_other_user);
                mPrivilege = null;
                setNavigationRecyclerViewManager();
                mDrawerLayout.closeDrawers();
                header_sign_out.setVisibility(View.GONE);
                mBrowseToolbar.setVisibility(View.GONE);

                LoginTool.mSignedInServer = null;
                ParamHolder.setAiFotoServer(null);
                //stop task when user press back key and leave aifoto
                if (mTaskPolling != null) {
                    if (mTaskPolling.getStatus().equals(AbstractAsyncTask.Status.RUNNING)) {
                        mTaskPolling.cancel(true);
                    }
                }
                finish();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Receiving result from the tasks we have executed
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Branches are checked in order. resultCode 5 is tested before several request codes, so
        // any of those requests that returns 5 with data is handled as a connection timeout. The
        // last branch synthesizes an aifoto_login broadcast and needs mAiFotoReceiver, which
        // exists only after an onResume has run setReceiver.
        super.onActivityResult(requestCode, resultCode, data);
        // On success the file prepared in showCameraSelector is inserted with the current
        // privilege. On cancel or failure that file is removed.
        if (requestCode == REQUEST_CODE_CAMERA_OBSERVER) {//take picture
            if (resultCode == RESULT_OK) {
                UtilCamera.getInstance(this).insertTakenPic(this, mPrivilege);
            } else {
                UtilCamera.getInstance(this).removeTakenFile();
            }
        } else if (requestCode == SDAuthenticationHelper.ACTION_DO_SAVED_ACTION) {
            if (data != null) {
                Uri treeUri = data.getData();
                String fullPath = UtilGetDocumentFile.getInstance().getFullPathFromTreeUri(this, treeUri);
                if (mCurrentAlbumPath.startsWith(fullPath)) {
                    getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    sendMsgToActivity(SDAuthenticationHelper.ACTION_DO_SAVED_ACTION);
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.auth_failed), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(MainActivity.this, getString(R.string.auth_failed), Toast.LENGTH_LONG).show();
            }
        } else if (resultCode == 5) {
            if (data != null) {
                if (FragmentRoot.mCheckMode) {
                    onBackPressed();
                }
                Toast.makeText(MainActivity.this, getString(R.string.CONNECTION_TIMEOUT), Toast.LENGTH_SHORT).show();
                header_sign_out.performClick();
            }
        } else if (requestCode == DefineLogin.AIFOTO_LOGIN_REQUEST_CODE) {
            // After a login from the server list, the signed-in header appears and the saved mode
            // chooses the album or browse fragment, the same way as in onCreate.
            if (data != null) {
                header_sign_out.setVisibility(View.VISIBLE);
                getSupportActionBar().setSubtitle(ParamHolder.mAiFotoSelServer == null ? getString(R.string.LOCAL_ALBUM) : getParamHolderServerName());

                if (mPref.getBoolean("mode_album", false)) {
                    setFragment(new FragmentOnline(), true);
                    passDataToActivity(2002);
                    getSupportActionBar().setTitle(getString(R.string.app_name) + "(" + getString(R.string.MODE_ALBUM) + ")");
                } else {
                    setFragment(new FragmentOnlineBrowse(), true);
                    passDataToActivity(2001);
                    getSupportActionBar().setTitle(getString(R.string.app_name) + "(" + getString(R.string.MODE_BROWSE) + ")");
                }
            }
        } else if (requestCode == WRITE_REQUEST_CODE) {
            if (data != null) {
                Uri treeUri = data.getData();
                switch (mCurrentActionType) {
                    case -1: {
                        SharedPreferences pref = getSharedPreferences("auth_sd", 0);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("sd_path", treeUri.toString());
                        editor.commit();

                        // keep the granted access across device restarts
                        getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    break;
                    case 3:
                        sendMsgToActivity(16);
                        break;
                    case 4:
                        sendMsgToActivity(17);
                        break;
                }
            }
        } else if (requestCode == 2006) {
            if (data != null) {
                String path = data.getStringExtra("path");
                mGlobal.setLocalTargetPath(path);
                switch (mCurrentActionType) {
                    case 3:
                        sendMsgToActivity(16);
                        break;
                    case 4:
                        sendMsgToActivity(17);
                        break;
                    case 1:
                        sendMsgToActivity(20);
                        break;
                }
            }
        } else if (requestCode == 2007) {
            if (data != null) {
                String path = data.getStringExtra("path");
                mGlobal.setOnlineTargetPath(path);

                switch (mCurrentActionType) {
                    case 3:
                        sendMsgToActivity(16);
                        break;
                    case 4:
                        sendMsgToActivity(17);
                        break;
                    case 2:
                        sendMsgToActivity(19);
                        break;
                }
            }
        } else if ((requestCode == 2008) || (requestCode == 12)) {
            if (data != null) {
                sendMsgToActivity(18);
                updateMenuItem();
            }
        } else if (requestCode == 2012) {
            if (data != null) {
                Global.UPDATE_MEDIA_SOURCE = true;
                sendMsgToActivity(18);
            }
        } else if (requestCode == 2010) {
            if (data != null) {
                uiToOffline();

                Server server = (Server) data.getSerializableExtra("server");
                server.setPassword(mLoginTool.DECODE_PW(server.getPassword()));
                Class callbackActivityClass = MainActivity.class;
                mLoginTool.setReviveSession(false);
                mLoginTool.parallelLogin(MainActivity.this, server, callbackActivityClass, "photo-gallery", "720");
            }
        } else if (resultCode == DefineLogin.AIFOTO_LOGIN_REQUEST_CODE && LoginTool.mSignedInServer != null) {
            // signed in from ServerList while this screen was paused and not receiving "aifoto_login"
            mAiFotoReceiver.onReceive(this, new Intent("aifoto_login").putExtra("action", BroadcastType.ACTION.aifoto_login.name())
                    .putExtra("requestCode", resultCode).putExtra("server", LoginTool.mSignedInServer));
        }
    }

    /**
     * Upload and download receivers are registered with the context. The other four use
     * UITool.registerLocalReceiver. All six are created anew on each call.
     */
    private void setReceiver() {
        IntentFilter UploadFilter = new IntentFilter(TaskDefine.UPLOAD_HELPER);
        mUploadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // When an upload reaches 100 while an online fragment is shown, its target path is
                // stored in UPDATE_UPLOAD_TARGET and code 29 is sent. Other progress values are
                // not acted on.
                String mAction = intent.getStringExtra(TaskDefine.ACTION);
                new ArrayList<>();
                if (mAction.equalsIgnoreCase(TaskDefine.UPLOAD_UPDATE)) {
                    String mId = intent.getStringExtra(TaskDefine.TASK_ID);
                    int mProgress = intent.getIntExtra(TaskDefine.PROGRESS, 0);
                    String mPath = intent.getStringExtra(TaskDefine.PATH);
                    String mThumbnail = intent.getStringExtra(TaskDefine.THUMBNAIL);
                    String mTarget = intent.getStringExtra(TaskDefine.TARGET_PATH);

                    if (mProgress == 100) {
                        if (currentFragment instanceof FragmentOnline ||
                                currentFragment instanceof FragmentOnlineBrowse ||
                                currentFragment instanceof FragmentOnlinePhoto ||
                                currentFragment instanceof FragmentOnlinePhotoSearch ||
                                currentFragment instanceof FragmentOnlineSearch) {
                            UPDATE_UPLOAD_TARGET = mTarget;
                            sendMsgToActivity(29);
                        }
                    }
                }
            }
        };
        registerReceiver(mUploadReceiver, UploadFilter);

        IntentFilter DownloadFilter = new IntentFilter(TaskDefine.DOWNLOAD_HELPER);
        mDownloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String mAction = intent.getStringExtra(TaskDefine.ACTION);
                if (mAction == null) return;
                new ArrayList<>();
                if (mAction.equalsIgnoreCase(TaskDefine.DOWNLOAD_UPDATE)) {
                    String mId = intent.getStringExtra(TaskDefine.TASK_ID);
                    int mProgress = intent.getIntExtra(TaskDefine.PROGRESS, 0);
                    String mPath = intent.getStringExtra(TaskDefine.PATH);
                    String mTarget = intent.getStringExtra(TaskDefine.TARGET_PATH);
                    String mFileName = intent.getStringExtra(TaskDefine.FILE_NAME);

                    String mCachePath = "file://" + mTarget + "/" + mFileName;
                    checkOverlapCacheFile(mCachePath);

                    if (mProgress == 100) {
                        if (currentFragment instanceof FragmentOffline ||
                                currentFragment instanceof FragmentOfflinePhoto ||
                                currentFragment instanceof FragmentOfflinePhotoSearch ||
                                currentFragment instanceof FragmentOfflinePhotoUpload ||
                                currentFragment instanceof FragmentOfflineSearch ||
                                currentFragment instanceof FragmentOfflineUpload) {
                            UPDATE_DOWNLOAD_TARGET = mTarget;
                            sendMsgToActivity(29);
                        }
                    }
                }
            }
        };
        registerReceiver(mDownloadReceiver, DownloadFilter);

        IntentFilter LongPressMenuFilter = new IntentFilter("filter_long_press_menu");
        mLongPressMenuReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The "action" extra is a menu item id and is replayed through onMenuClickSwitcher
                // before the long-pressed item is forwarded to sendMsgToActivity.
                int action = intent.getIntExtra("action", -1);
                ItemFile item = (ItemFile) intent.getSerializableExtra("item");
                onMenuClickSwitcher(action);
                sendMsgToActivity(item);
            }
        };
        UITool.registerLocalReceiver(this, mLongPressMenuReceiver, LongPressMenuFilter);

        IntentFilter AiFotoFilter = new IntentFilter("aifoto_login");
        mAiFotoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String mAction = intent.getStringExtra("action");
                // On session timeout, check mode is left first, then a toast is shown and the
                // sign-out path runs.
                if (mAction.equalsIgnoreCase(BroadcastType.ACTION.session_timeout.name())) {
                    if (FragmentRoot.mCheckMode) {
                        onBackPressed();
                    }
                    Toast.makeText(MainActivity.this, getString(R.string.SESSION_TIMEOUT), Toast.LENGTH_SHORT).show();
                    header_sign_out.performClick();
                }

                // Only the login request code is handled. The server is stored, any running
                // polling task is cancelled before a new one starts so only one polls, the header
                // and subtitles are updated, the drawer is rebuilt and the saved mode picks the
                // fragment.
                if (mAction.equalsIgnoreCase(BroadcastType.ACTION.aifoto_login.name())) {
                    int requestCode = intent.getIntExtra("requestCode", 0);
                    if (requestCode == DefineLogin.AIFOTO_LOGIN_REQUEST_CODE) {
                        mSwitchServerAccount = false;
                        mSwitchServer = null;
                        header_profile_icon.setImageResource(R.drawable.ic_comment_current_user);
                        Server selServer = (Server) intent.getSerializableExtra("server");
                        ParamHolder.setAiFotoServer(selServer);
                        if (mTaskPolling != null) {
                            if (mTaskPolling.getStatus().equals(AbstractAsyncTask.Status.RUNNING)) {
                                mTaskPolling.cancel(true);
                            }
                        }

                        mTaskPolling = new TaskPolling();
                        mTaskPolling.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);

                        header_sign_out.setVisibility(View.VISIBLE);
                        mToolbar.setSubtitle(ParamHolder.mAiFotoSelServer == null ? getString(R.string.LOCAL_ALBUMS) : getParamHolderServerName());
                        if (mBrowseToolbar != null) {
                            mBrowseToolbar.setSubtitle(ParamHolder.mAiFotoSelServer == null ? getString(R.string.LOCAL_ALBUMS) : getParamHolderServerName());
                        }
                        setNavigationRecyclerViewManager();

                        if (mPref.getBoolean("mode_album", false)) {
                            setFragment(new FragmentOnline(), true);
                            passDataToActivity(2002);
                            getSupportActionBar().setTitle(getString(R.string.app_name) + "(" + getString(R.string.MODE_ALBUM) + ")");
                        } else {
                            setFragment(new FragmentOnlineBrowse(), true);
                            passDataToActivity(2001);
                            getSupportActionBar().setTitle(getString(R.string.app_name) + "(" + getString(R.string.MODE_BROWSE) + ")");
                        }
                    }
                }

                // A logout broadcast takes the same path as tapping sign-out.
                if (mAction.equalsIgnoreCase(BroadcastType.ACTION.aifoto_logout.name())) {
                    header_sign_out.performClick();
                }
            }
        };
        UITool.registerLocalReceiver(this, mAiFotoReceiver, AiFotoFilter);

        IntentFilter AiFotoNavigateFilter = new IntentFilter("aifoto_navigate");
        mAiFotoNavigateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String mAction = intent.getStringExtra("action");
                if (mAction.equalsIgnoreCase(BroadcastType.ACTION.go_camera.name())) {
                    // Copied to a final local so the permission callback can read the album path.
                    // The camera choice dialog appears only when permission is granted.
                    final Intent finalIntent = intent;
                    checkPermission(new String[]{Manifest.permission.CAMERA},
                            new PermissionHelper.OnCheckPermissionDonListener() {

                                @Override
                                public void done(boolean success) {
                                    if (success) {
                                        String albumPath = finalIntent.getStringExtra("albumPath");
                                        showCameraSelector(albumPath);
                                    }
                                }
                            });
                }

                if (mAction.equalsIgnoreCase(BroadcastType.ACTION.go_foto.name())) {
                    // A non-null album name selects the online photo fragment, otherwise the
                    // offline one. The name "." is shown as the uncategorized album, and the
                    // item's privilege, when present, becomes the current privilege.
                    String onlineAlbumPath = intent.getStringExtra("albumPath");
                    String onlineAlbumName = intent.getStringExtra("albumName");
                    ItemFile onlineItem = (ItemFile) intent.getSerializableExtra("item");

                    if (onlineAlbumName != null && onlineAlbumName.equalsIgnoreCase(".")) {
                        onlineAlbumName = getString(R.string.UNCATEGORIZED_ALBUM);
                    }

                    if (onlineItem != null) {
                        setFolderPrivilege(onlineItem.getPrivilege());
                    }

                    Fragment fragment_photo = null;
                    if (onlineAlbumName != null) {
                        fragment_photo = new FragmentOnlinePhoto();
                    } else {
                        fragment_photo = new FragmentOfflinePhoto();
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("albumPath", onlineAlbumPath);
                    fragment_photo.setArguments(bundle);
                    // The fragment is pushed without clearing history, so back returns to the
                    // album list.
                    setFragment(fragment_photo, false);

                    // Without a name, the title is the last path segment, for example
                    // "/sdcard/DCIM/Camera" gives "Camera". The app name is pushed onto
                    // ParamHolder's title stack for resetTitle to use after back, and the
                    // hamburger gives way to a back arrow.
                    getSupportActionBar().setTitle(onlineAlbumName == null ? onlineAlbumPath.substring(onlineAlbumPath.lastIndexOf("/") + 1) : onlineAlbumName);
                    ParamHolder.putStack(getString(R.string.app_name));
                    getSupportActionBar().setSubtitle(null);
                    toggleDrawerUse(false);
                }

                if (mAction.equalsIgnoreCase(BroadcastType.ACTION.browse_back.name())) {
                    // Both browse_back and update_folder_privilege replace the privilege and
                    // rebuild the menu so it is narrowed again.
                    setFolderPrivilege(intent.getStringExtra("privilege"));
                    invalidateOptionsMenu();
                }

                if (mAction.equalsIgnoreCase(BroadcastType.ACTION.update_folder_privilege.name())) {
                    setFolderPrivilege(intent.getStringExtra("privilege"));
                    invalidateOptionsMenu();
                }

                if (mAction.equalsIgnoreCase(BroadcastType.ACTION.browse_next.name())) {
                    // browse_next pushes the folder onto the breadcrumb, or truncates back to it
                    // when its id is already there, then adopts the item's privilege.
                    String folder = intent.getStringExtra("folder");
                    String album_id = intent.getStringExtra("album_id");
                    ItemFile onlineItem = (ItemFile) intent.getSerializableExtra("item");

                    updateBrowseFolderList(folder, album_id);

                    if (onlineItem != null) {
                        setFolderPrivilege(onlineItem.getPrivilege());
                    }
                }

                if (mAction.equalsIgnoreCase(BroadcastType.ACTION.go_back.name())) {
                    onBackPressed();
                }

                if (mAction.equalsIgnoreCase(BroadcastType.ACTION.go_full.name())) {
                    // Folders pass the access and privilege extras from the broadcast. Other types
                    // pass the album id and the current mPrivilege instead. The screen opens for
                    // result under request 28.
                    String type = intent.getStringExtra("type");
                    int mPos = intent.getIntExtra("mPos", 0);
                    ItemFile item = (ItemFile) intent.getSerializableExtra("item");
                    Intent intent_fullscreen = new Intent();
                    intent_fullscreen.setClass(MainActivity.this, FullscreenActivity.class);
                    intent_fullscreen.putExtra("type", type);
                    intent_fullscreen.putExtra("item", item);
                    intent_fullscreen.putExtra("mPos", mPos);
                    if (type.equalsIgnoreCase("folder")) {
                        intent_fullscreen.putExtra("access", intent.getStringExtra("access"));
                        intent_fullscreen.putExtra("privilege", intent.getStringExtra("privilege"));
                    } else {
                        intent_fullscreen.putExtra("albumId", intent.getStringExtra("albumId"));
                        intent_fullscreen.putExtra("privilege", mPrivilege);
                    }
                    startActivityForResult(intent_fullscreen, 28);
                }

            }

        };
        UITool.registerLocalReceiver(this, mAiFotoNavigateReceiver, AiFotoNavigateFilter);

        IntentFilter AiFotoActionFilter = new IntentFilter("action_filter");
        mAiFotoActionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The selection count is shown in the title only while check mode is on.
                String mAction = intent.getStringExtra("action");
                if (mAction.equalsIgnoreCase(BroadcastType.ACTION.update_selection.name())) {
                    if (FragmentRoot.mCheckMode) {
                        String selection = String.valueOf(intent.getIntExtra("count", 0));
                        getSupportActionBar().setTitle(getString(R.string.SELECT_N_ITEM, selection));
                    }
                }

                // force_upload takes the same path as the upload menu item but without the offline
                // check.
                if (mAction.equalsIgnoreCase(BroadcastType.ACTION.force_upload.name())) {
                    sendMsgToActivity(2);
                    updateMenuItem();
                }

                // Edit visibility follows the "menu_edit" extra. Below the browse root, set-cover
                // is shown unless "menu_cover" is true. Privilege narrowing then runs last.
                if (mAction.equalsIgnoreCase(BroadcastType.ACTION.update_toolbar.name())) {
                    if (intent.getBooleanExtra("menu_edit", false)) {
                        mMenuEdit.setVisible(true);
                    } else {
                        mMenuEdit.setVisible(false);
                    }

                    if (mBrowseFolderList != null && mBrowseFolderList.size() > 1) {
                        if (intent.getBooleanExtra("menu_cover", false))
                            mMenuSetCover.setVisible(false);
                        else
                            mMenuSetCover.setVisible(true);
                    }

                    check_album_privilege();
                }

                if (mAction.equalsIgnoreCase(BroadcastType.ACTION.download_limit_notification.name())) {
                    updateMenuItem();
                }

                // The select-all icon shows "off" while FragmentRoot.mCheckAll is true and "on"
                // otherwise.
                if (mAction.equalsIgnoreCase(BroadcastType.ACTION.check_all.name())) {
                    mMenuSelectAll.setIcon(FragmentRoot.mCheckAll ? R.drawable.ic_menu_check_all_off : R.drawable.ic_menu_check_all_on);
                }


                if (mAction.equalsIgnoreCase(BroadcastType.ACTION.set_target_document.name())) {
                    // The type is stored for the result handlers. Type 2 opens the online target
                    // picker (2007), type 1 the local picker (2006). Any other type uses the local
                    // picker when an offline photo grid is shown and the online picker otherwise.
                    mCurrentActionType = intent.getIntExtra("type", -1);
                    Intent intent_open_tree = new Intent();
                    if (mCurrentActionType == 2) {
                        intent_open_tree.setClass(MainActivity.this, TargetBrowserOnline.class);
                        intent_open_tree.putExtra("isFromSetting", "true");
                        startActivityForResult(intent_open_tree, 2007);
                    } else if (mCurrentActionType == 1) {
                        intent_open_tree.setClass(MainActivity.this, TargetBrowserLocal.class);
                        startActivityForResult(intent_open_tree, 2006);
                    } else {
                        if (currentFragment instanceof FragmentOfflinePhoto) {
                            intent_open_tree.setClass(MainActivity.this, TargetBrowserLocal.class);
                            startActivityForResult(intent_open_tree, 2006);
                        } else {
                            intent_open_tree.setClass(MainActivity.this, TargetBrowserOnline.class);
                            intent_open_tree.putExtra("isFromSetting", "true");
                            startActivityForResult(intent_open_tree, 2007);
                        }
                    }
                }
            }
        };
        UITool.registerLocalReceiver(this, mAiFotoActionReceiver, AiFotoActionFilter);

    }

    /**
     * Offline it runs the sign-out path, and signed in it asks CGIController to check the
     * connection.
     */
    private void onPauseResumeCheck() {
        if (ParamHolder.mAiFotoSelServer == null) {
            header_sign_out.performClick();
        } else {
            CGIController.getInstance(this).checkConnection(this);
        }
    }

    /**
     * Each unregister has its own try so a failure, such as a receiver never registered because
     * onResume took a sign-out branch, does not skip the rest.
     */
    @Override
    protected void onPause() {
        super.onPause();

        try {
            unregisterReceiver(mLongPressMenuReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            unregisterReceiver(mAiFotoReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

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

        try {
            unregisterReceiver(mUploadReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            unregisterReceiver(mDownloadReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A loading dialog is shown while the stored server table is scanned for an entry whose
     * account and MAC match the current User, both compared case-insensitively. With no match,
     * including an empty table, the sign-out path runs after the dialog closes.
     */
    private class TaskCheckServerExist extends AbstractAsyncTask<Void, Void, Void> {
        private ProgressDialog mDialog;
        private boolean isExist = false;

        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = ProgressDialog.show(MainActivity.this, "", getString(R.string.LOADING));
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            if (!isExist) {
                header_sign_out.performClick();
            }
        }

        protected Void doInBackground(Void... params) {
            ArrayList<Server> mServerList = mLoginTool.readTable();
            for (Server mServer : mServerList) {
                if (mServer.getAccount().equalsIgnoreCase(User.account) && mServer.getMac().equalsIgnoreCase(User.hostId)) {
                    isExist = true;
                }
            }
            return null;
        }
    }

    /**
     * 2001 creates the breadcrumb lists if needed before setBrowseToolBar, which uses them, and
     * leaves only the browse toolbar visible. 2002 restores the standard toolbar and, when signed
     * in and the lists exist, resets the breadcrumb to the server root. Other values are ignored.
     */
    @Override
    public void passDataToActivity(int someValue) {
        switch (someValue) {
            case 2001: {
                if (mBrowseFolderList == null) {
                    mBrowseFolderList = new ArrayList<String>();
                    mBrowseFolderIdList = new ArrayList<String>();
                }
                setBrowseToolBar();
                toggleDrawerUse(true);
                mToolbar.setVisibility(View.GONE);
                mActionToolbar.setVisibility(View.GONE);
                mBrowseToolbar.setVisibility(View.VISIBLE);

            }
            break;
            case 2002: {
                setToolBar();
                if (mBrowseFolderList != null) {
                    mBrowseFolderList.clear();
                    mBrowseFolderIdList.clear();
                    if (ParamHolder.mAiFotoSelServer != null) {
                        updateBrowseFolderList("/" + getParamHolderServerName(), "/");
                    }
                }

                toggleDrawerUse(true);
                mBrowseToolbar.setVisibility(View.GONE);
                mActionToolbar.setVisibility(View.GONE);
                mToolbar.setVisibility(View.VISIBLE);
            }
            break;
        }
    }

    /**
     * Breadcrumb container, looked up on the first setBrowseToolBar. updateBrowseToolBarText
     * relies on it having been set.
     */
    View nav_view;

    /**
     * A name containing the device model resets the breadcrumb to that single entry. Otherwise an
     * id already present truncates everything after it (moving up), and a new id is appended
     * (moving down). A null name pops the last entry, or returns early when empty. For example,
     * ids ["/", "12", "34"] with "12" leave two entries. Ids compare case-insensitively.
     */
    private void updateBrowseFolderList(String currentFolderName, String currentFolderId) {
        if (currentFolderName != null && currentFolderName.contains(android.os.Build.MODEL)) {
            mBrowseFolderList.clear();
            mBrowseFolderIdList.clear();
            mBrowseFolderList.add(currentFolderName);
            mBrowseFolderIdList.add(currentFolderId);
        } else if (currentFolderName != null) {
            boolean found = false;
            int index = 0;
            for (int i = 0; i < mBrowseFolderList.size(); i++) {
                if (mBrowseFolderIdList.get(i).equalsIgnoreCase(currentFolderId)) {
                    found = true;
                    index = i;
                    break;
                }
            }

            if (found) {
                for (int i = mBrowseFolderList.size() - 1; i > index; i--) {
                    mBrowseFolderList.remove(i);
                    mBrowseFolderIdList.remove(i);
                }
            } else {
                mBrowseFolderList.add(currentFolderName);
                mBrowseFolderIdList.add(currentFolderId);
            }
        } else {
            if(mBrowseFolderList.size() == 0){
                return;
            }
            mBrowseFolderList.remove(mBrowseFolderList.size() - 1);
            mBrowseFolderIdList.remove(mBrowseFolderIdList.size() - 1);
        }

        updateBrowseToolBarText();
        invalidateOptionsMenu();
    }

    /**
     * One entry hides the breadcrumb and shows the app name with the browse-mode suffix as title
     * and the folder's last segment as subtitle. Two or more show parent and current names in nav1
     * and nav2 and blank the title. For example, ["/NAS", "/NAS/Trip"] gives nav1 "NAS" and nav2
     * "Trip". An empty list changes nothing.
     */
    private void updateBrowseToolBarText() {
        int size = mBrowseFolderList.size();

        if (size != 0) {
            if (size == 1) {
                String strFolder1 = mBrowseFolderList.get(0).substring(mBrowseFolderList.get(0).lastIndexOf("/") + 1);

                nav1.setText(strFolder1);
                nav1.setVisibility(View.GONE);
                nav2.setVisibility(View.GONE);
                nav3.setVisibility(View.GONE);
                ic_nav1.setVisibility(View.GONE);
                ic_nav2.setVisibility(View.GONE);

                String extendsTitle = "(" + getString(R.string.MODE_BROWSE) + ")";
                mBrowseToolbar.setTitle(getString(R.string.app_name) + extendsTitle);
                mBrowseToolbar.setSubtitle(strFolder1);

                nav_view.setVisibility(View.GONE);

            } else {
                String strFolder1 = mBrowseFolderList.get(size - 2).substring(mBrowseFolderList.get(size - 2).lastIndexOf("/") + 1);
                String strFolder2 = mBrowseFolderList.get(size - 1).substring(mBrowseFolderList.get(size - 1).lastIndexOf("/") + 1);

                nav1.setText(strFolder1);
                nav2.setText(strFolder2);

                nav_view.setVisibility(View.VISIBLE);

                mBrowseToolbar.setTitle(null);
                mBrowseToolbar.setSubtitle(null);

                nav1.setVisibility(View.VISIBLE);
                nav2.setVisibility(View.VISIBLE);
                nav3.setVisibility(View.GONE);
                ic_nav1.setVisibility(View.VISIBLE);
                ic_nav2.setVisibility(View.GONE);

            }
        }
    }

    /**
     * Returns the breadcrumb's current folder when nav2 is visible. Otherwise it returns "Photo
     * Gallery" and makes sure a folder of that name exists under the app folder on external
     * storage, creating the directories as a side effect.
     */
    public String getCurrentBrowseFolderName() {
        String mName = "Photo Gallery";
        if (nav2.getVisibility() == View.VISIBLE) {
            mName = nav2.getText().toString();
        } else {
            File file = new File(Environment.getExternalStorageDirectory().toString() + "/AiFoto/" + "Photo Gallery");
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        return mName;
    }

    /**
     * The value is only stored here; the menu is narrowed when onPrepareOptionsMenu or the
     * update_toolbar handler next calls check_album_privilege.
     */
    private void setFolderPrivilege(String privilege) {
        mPrivilege = privilege;
    }

    /**
     * Skipped when no privilege is set or the session is the admin account. Read-only and
     * no-privilege hide rotate, delete, info, tag, cover, upload, move, new album and media
     * source, but show download, copy and share. Upload rights differ only by showing upload.
     * MANAGER keeps the per-fragment choices. Comparisons ignore case.
     */
    private void check_album_privilege() {
        //if user or album privilege is not null, then hide some menu items
        if ((mPrivilege != null) && !UserPrivilege.getUserSessionId().equalsIgnoreCase(UserPrivilege.ADMIN_ACCOUNT)) {
            if (mPrivilege.equalsIgnoreCase(UserPrivilege.READ_ONLY) || (mPrivilege.equalsIgnoreCase(UserPrivilege.NO_PRIVILEGE))) {
                mMenuRotate.setVisible(false);
                mMenuDelete.setVisible(false);
                mMenuInfo.setVisible(false);
                mMenuTag.setVisible(false);
                mMenuSetCover.setVisible(false);
                mMenuUpload.setVisible(false);

                mMenuDownload.setVisible(true);
                mMenuCopy.setVisible(true);
                mMenuMove.setVisible(false);
                mMenuShare.setVisible(true);
                mMenuNewAlbum.setVisible(false);
                mMenuMediaSrc.setVisible(false);
            }

            if (mPrivilege.equalsIgnoreCase(UserPrivilege.UPLOAD)) {
                mMenuRotate.setVisible(false);
                mMenuDelete.setVisible(false);
                mMenuInfo.setVisible(false);
                mMenuTag.setVisible(false);
                mMenuSetCover.setVisible(false);

                mMenuUpload.setVisible(true);
                mMenuDownload.setVisible(true);
                mMenuCopy.setVisible(true);
                mMenuMove.setVisible(false);
                mMenuShare.setVisible(true);
                mMenuNewAlbum.setVisible(false);
                mMenuMediaSrc.setVisible(false);
            }

            if (mPrivilege.equalsIgnoreCase(UserPrivilege.MANAGER)) {
            }
        }
    }

    /**
     * Full sign-out reset. The selected server is cleared before the drawer is rebuilt, so it uses
     * the offline layout, and before passDataToActivity(2002), so setToolBar shows local albums
     * and no breadcrumb is rebuilt. Polling is cancelled, the auto sign-in host is blanked and the
     * local fragment replaces the history.
     */
    private void uiToOffline() {
        mGlobal.clearVerifiedAlbumRecord();
        mPrivilege = null;
        header_profile_icon.setImageResource(R.drawable.ic_comment_other_user);
        mLoginTool.doLogout(MainActivity.this);

        SharedPreferences mPref = getSharedPreferences("AUTO_SIGNIN_PREF", 0);
        SharedPreferences.Editor mSharedPreferencesEditor = mPref.edit();
        mSharedPreferencesEditor.putString("hostId", "");
        mSharedPreferencesEditor.commit();

        LoginTool.mSignedInServer = null;
        ParamHolder.setAiFotoServer(null);
        //stop task when user remove sign in account and goto offline fragment
        if (mTaskPolling != null) {
            if (mTaskPolling.getStatus().equals(AbstractAsyncTask.Status.RUNNING)) {
                mTaskPolling.cancel(true);
            }
        }
        mBrowseToolbar.setVisibility(View.GONE);
        mToolbar.setVisibility(View.VISIBLE);
        mToolbar.setTitle(R.string.app_name);
        mToolbar.setSubtitle(R.string.LOCAL_ALBUMS);
        setNavigationRecyclerViewManager();
        setFragment(new FragmentOffline(), true);
        header_sign_out.setVisibility(View.GONE);
        mDrawerLayout.closeDrawers();

        passDataToActivity(2002);
    }

    /**
     * Falls back to User.getServerName when the stored name is null or empty. The caller must
     * ensure a server is selected, since the selected server is dereferenced unconditionally.
     */
    private String getParamHolderServerName() {
        return (ParamHolder.mAiFotoSelServer.getServerName() == null || ParamHolder.mAiFotoSelServer.getServerName().equalsIgnoreCase("")) ? User.getServerName() : ParamHolder.mAiFotoSelServer.getServerName();
    }

    // Drop cached copies of the image so the downloaded file is reloaded.
    private void checkOverlapCacheFile(String mCachePath) {
        // The memory-cache entry is removed unconditionally, while the disk entry is removed only
        // when a cached file for that key exists.
        MemoryCacheUtils.removeFromCache(mCachePath, ImageLoader.getInstance().getMemoryCache());
        File file = DiskCacheUtils.findInCache(mCachePath, ImageLoader.getInstance().getDiskCache());
        if (file != null && file.exists()) {
            DiskCacheUtils.removeFromCache(mCachePath, ImageLoader.getInstance().getDiskCache());
        }
    }

    /**
     * Item 0 launches image capture and item 1 video capture, and the same index tells UtilCamera
     * which kind of file to create in the album. Nothing launches when no app handles the intent
     * or file creation fails. The file is shared through FileProvider as EXTRA_OUTPUT, and the
     * result returns under REQUEST_CODE_CAMERA_OBSERVER.
     */
    private void showCameraSelector(final String albumPath) {
        String[] items_list = {getString(R.string.type_take_photo), getString(R.string.type_take_video)};
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setNegativeButton(R.string.CANCEL, null);
        builder.setItems(items_list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int type) {
                Intent takePictureIntent = new Intent(type == 0 ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE);
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    File photoFile = null;
                    try {
                        UtilCamera.getInstance(MainActivity.this).setTargetAlbumPath(albumPath);
                        photoFile = UtilCamera.getInstance(MainActivity.this).createTakenFile(type);
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        Uri photoURI = FileProvider.getUriForFile(MainActivity.this,
                                "com.velveza.aifoto.provider",
                                photoFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        startActivityForResult(takePictureIntent, REQUEST_CODE_CAMERA_OBSERVER);
                    }
                }
            }
        });

        builder.show();
    }
}
