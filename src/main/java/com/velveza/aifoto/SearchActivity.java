/*
 * Hosts the search screen. On creation it shows an offline or an online search fragment, chosen by
 * the screen MainActivity is showing, and takes the query from ACTION_SEARCH intents into the
 * static mKeyword, which is shown in the toolbar title. Toolbar taps and long-press broadcasts go
 * through onMenuClickSwitcher, which turns each menu id into a numeric code for sendMsgToActivity.
 * onPrepareOptionsMenu shows or hides items for the fragment in R.id.main_fragment and, on photo
 * screens, for the folder privilege. Local receivers, registered on resume, handle logout,
 * navigation, camera capture, fullscreen viewing and target browsers, and onActivityResult
 * finishes those flows through the request code and mCurrentActionType.
 */
package com.velveza.aifoto;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.velveza.aifoto.beans.BroadcastType;
import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.camera.UtilCamera;
import com.velveza.aifoto.fragments.FragmentOffline;
import com.velveza.aifoto.fragments.FragmentOfflinePhoto;
import com.velveza.aifoto.fragments.FragmentOfflinePhotoSearch;
import com.velveza.aifoto.fragments.FragmentOfflineSearch;
import com.velveza.aifoto.fragments.FragmentOnlinePhotoSearch;
import com.velveza.aifoto.fragments.FragmentOnlineSearch;
import com.velveza.aifoto.fragments.FragmentRootSearch;
import com.velveza.aifoto.interfaces.ActivityFragmentInterface;
import com.velveza.aifoto.utilities.UtilUriObserver;
import com.velveza.library.PermissionHelper;
import com.velveza.library.SDAuthenticationHelper;
import com.velveza.library.login.UserPrivilege;
import com.velveza.tool.UtilGetDocumentFile;
import com.velveza.ui.login.ParamHolder;
import com.velveza.ui.utilities.UITool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements ActivityCommunicator, but its passDataToActivity does nothing here. Outgoing work is
 * sent through sendMsgToActivity calls with numeric codes.
 */
@SuppressLint("InflateParams")
@TargetApi(21)
public class SearchActivity extends BaseActivity implements ActivityFragmentInterface.ActivityCommunicator {

	/**
	 * These menu references are looked up again on every onPrepareOptionsMenu call. They stay null
	 * until the menu has been prepared once, and updateMenuItem and the check_all receiver depend
	 * on that having happened.
	 */
	private MenuItem mMenuUpload, mMenuDownload, mMenuShare, mMenuOverflow, mMenuSelectAll, mMenuSearch;
	private MenuItem mMenuRotate, mMenuNewAlbum, mMenuRename, mMenuCopy, mMenuMove, mMenuDelete, mMenuMediaSrc;
	private MenuItem mMenuEdit, mMenuInfo, mMenuTag, mMenuSetCover, mMenuOrder, mMenuOrderNameAsc, mMenuOrderNameDesc;
	private Toolbar mToolbar;
	private SharedPreferences mPref;
	private SharedPreferences.Editor mEditor;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Static. setFragment sets it before the transaction runs, onPrepareOptionsMenu reads it back
	 * from the container, and a back press that finishes the activity clears it to null.
	 */
	public static Fragment currentFragment;
	private BroadcastReceiver mLoginReceiver, mLongPressMenuReceiver, mAiFotoNavigateReceiver, mAiFotoActionReceiver;
	private RelativeLayout layout_launcher, layout_main;
	/**
	 * Holds -1 until a set_target_document broadcast stores its "type" extra here.
	 * onActivityResult reads it for results 2006 and 2007 to choose the follow-up code.
	 */
	private int mCurrentActionType = -1;
	/**
	 * Must be set through setCurrentAlbumPath before an SD authorization result arrives. The tree
	 * grant is kept only when this path starts with the full path of the chosen tree.
	 */
	private String mCurrentAlbumPath = "";
	private View.OnClickListener mOriginalListener;
	/**
	 * Request code for the capture intent that showCameraSelector starts. onActivityResult uses it
	 * to keep or discard the taken file.
	 */
	public static final int REQUEST_CODE_CAMERA_OBSERVER = 6666;
	/**
	 * Static. It holds the last ACTION_SEARCH query, which handleIntent and resetTitle use to
	 * build the title in the form SEARCH(keyword).
	 */
	public static String mKeyword;
	/**
	 * Privilege of the opened online folder, taken from the item of a go_foto broadcast. It is
	 * passed on to camera insertion and to fullscreen view, and check_album_privilege compares it.
	 */
	public String mPrivilege;

	public void setCurrentAlbumPath(String albumPath){
		this.mCurrentAlbumPath = albumPath;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		init();
		findViews();
		setToolBar();
		// instanceof is false for null, so if MainActivity has no current fragment the screen
		// falls back to online search. Passing true clears the back stack, so the search list
		// becomes its only entry.
		if (MainActivity.currentFragment instanceof FragmentOffline || MainActivity.currentFragment instanceof FragmentOfflinePhoto)
			setFragment(new FragmentOfflineSearch(), true);
		else
			setFragment(new FragmentOnlineSearch(), true);

		handleIntent(getIntent());
	}

	@Override
	protected void init() {
		super.init();
		// Uses the preferences file named "MainActivity", so the "mOrder" and "mAsc" sort keys
		// written here are stored in that file.
		mPref = getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
		mEditor = mPref.edit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fresh receivers are registered on every resume. onPause tries to unregister each one, so
		// broadcasts are handled mainly while the activity is in the foreground.
		setReceiver();
		// Clears the flag before acting so the refresh runs once per change, then rebuilds the
		// menu and sends code 18.
		if (UtilUriObserver.mUriChange) {
			UtilUriObserver.setUriChange(false);
			this.invalidateOptionsMenu();
			sendMsgToActivity(18);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A new search while the activity is running arrives here. Only mKeyword and the title
		// change; the shown fragment stays as it is.
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
        // Intents that are not searches leave mKeyword and the title alone. For the query "cat",
        // the title becomes the SEARCH string followed by "(cat)".
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            mKeyword = intent.getStringExtra(SearchManager.QUERY);
			getSupportActionBar().setTitle(getString(R.string.SEARCH) + "(" + mKeyword +")");
        }
    }

	/**
	 * Every fragment is added to the back stack. With clearHistory the stack then holds exactly
	 * one entry, which onBackPressed treats as the signal to finish. commit() runs asynchronously,
	 * so the menu is rebuilt after a delay rather than at once.
	 */
	protected void setFragment(Fragment mFragment, boolean clearHistory) {
		if(clearHistory){
			getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		// The static field is set at once, before the transaction runs. Until the delayed menu
		// rebuild re-reads the container, it may point at a fragment that is not yet attached.
		SearchActivity.currentFragment = mFragment;
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.main_fragment, SearchActivity.currentFragment);
		transaction.addToBackStack(null);
		transaction.commit();
		setMenuOptionVisibility();
		// Reapplies the search title from the launching intent. On the go_foto path, the caller
		// overwrites it with the album title right after.
		handleIntent(getIntent());
	}

	private void setToolBar() {
		mToolbar.setTitle(R.string.SEARCH);
		mToolbar.setBackground(getResources().getDrawable(R.drawable.rounded_corners));
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		mToolbar.setOnMenuItemClickListener(onMenuItemClick);

		// The up arrow behaves exactly like back, so it too leaves check mode before any fragment
		// is popped.
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

	}

	private void findViews() {
		mToolbar = findViewById(R.id.toolbar);
	}

	/**
	 * Sends every toolbar item through onMenuClickSwitcher and always reports the click as
	 * handled.
	 */
	private Toolbar.OnMenuItemClickListener onMenuItemClick = new Toolbar.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem menuItem) {
			onMenuClickSwitcher(menuItem.getItemId());
			return true;
		}
	};

	private void setNavigationRecyclerViewManager() {
		ArrayList<String> al = new ArrayList<>();
		al = mLoginTool.readTable();
		al.add(0, null);

	}

	/**
	 * Title and subtitle saved when check mode starts, and put back when updateMenuItem runs with
	 * check mode off.
	 */
	String preTitle = null, preSubTitle = null;
	/**
	 * Brings the toolbar in line with the static check-mode flags of FragmentRootSearch.
	 * Select-all appears only in multiple-choice check mode. The title shows SELECT_N_ITEM with 0
	 * until update_selection broadcasts supply the real count.
	 */
	private void updateMenuItem(){
		mMenuOverflow.setVisible(!FragmentRootSearch.mCheckMode);
		mMenuSelectAll.setEnabled(FragmentRootSearch.mCheckMode && !FragmentRootSearch.mSingleChoiceMode);
		mMenuSelectAll.setVisible(FragmentRootSearch.mCheckMode && !FragmentRootSearch.mSingleChoiceMode);
		mMenuSearch.setVisible(false);
		mMenuOrder.setVisible(!FragmentRootSearch.mCheckMode);

		if(FragmentRootSearch.mCheckMode){
			preTitle = (String)getSupportActionBar().getTitle();
			preSubTitle = (String)getSupportActionBar().getSubtitle();
			getSupportActionBar().setTitle(getString(R.string.SELECT_N_ITEM, 0));
			getSupportActionBar().setSubtitle(null);
		} else{
			getSupportActionBar().setTitle(preTitle);
			getSupportActionBar().setSubtitle(preSubTitle);
		}
	}

	/**
	 * Maps a menu id to a numeric code for sendMsgToActivity. The ids come both from toolbar taps
	 * and from long-press broadcasts. Unknown ids, including -1, reach default and do nothing.
	 */
	private void onMenuClickSwitcher(int id) {
			switch (id) {
				case R.id.action_download:
					// Download and upload are refused with an info message while
					// ParamHolder.mAiFotoSelServer is null. In that case no code is sent and
					// updateMenuItem is not called.
					if(ParamHolder.mAiFotoSelServer == null) {
						mAlertMessageController.showInfo(this, getString(R.string.INSTANT_UPLOAD_WARNING));
						break;
					}
					// After the code is sent, updateMenuItem re-reads the check-mode flags so the
					// toolbar matches any change the message made.
					sendMsgToActivity(1);
					updateMenuItem();
					break;

				case R.id.action_share:
					sendMsgToActivity(6);
					updateMenuItem();
					break;

				case R.id.action_upload:
					if(ParamHolder.mAiFotoSelServer == null) {
						mAlertMessageController.showInfo(this, getString(R.string.INSTANT_UPLOAD_WARNING));
						break;
					}
					sendMsgToActivity(2);
					updateMenuItem();
					break;

				case R.id.action_rotate:
					sendMsgToActivity(5);
					updateMenuItem();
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

				// Each sort choice sends its code (23 to 26), stores it under "mOrder" with the
				// direction under "mAsc", and updates the order icon. commit() writes at once, so
				// onPrepareOptionsMenu reads the same value on the next rebuild.
				case R.id.action_order_name_asc:
					sendMsgToActivity(23);
					mEditor.putInt("mOrder", 23);
					mEditor.putBoolean("mAsc", true);
					mEditor.commit();
					mMenuOrder.setIcon(getResources().getDrawable(R.drawable.ic_menu_sort_name_asc_highlight));
					break;

				case R.id.action_order_name_desc:
					sendMsgToActivity(24);
					mEditor.putInt("mOrder", 24);
					mEditor.putBoolean("mAsc", false);
					mEditor.commit();
					mMenuOrder.setIcon(getResources().getDrawable(R.drawable.ic_menu_sort_name_desc_highlight));
					break;

				case R.id.action_order_time_asc:
					sendMsgToActivity(25);
					sendMsgToActivity(25);
					mEditor.putInt("mOrder", 25);
					mEditor.putBoolean("mAsc", true);
					mEditor.commit();
					mMenuOrder.setIcon(getResources().getDrawable(R.drawable.ic_menu_sort_time_asc_highlight));
					break;

				case R.id.action_order_time_desc:
					sendMsgToActivity(26);
					mEditor.putInt("mOrder", 26);
					mEditor.putBoolean("mAsc", false);
					mEditor.commit();
					mMenuOrder.setIcon(getResources().getDrawable(R.drawable.ic_menu_sort_time_desc_highlight));
					break;

				// Select-all leaves the toolbar as it is. Its icon changes later, when a check_all
				// broadcast arrives.
				case R.id.action_select_all:
					sendMsgToActivity(7);
					break;

				case R.id.action_edit:
					sendMsgToActivity(12);
					break;

				case R.id.action_new_album:
					sendMsgToActivity(13);
					break;

				case R.id.action_tag:
					sendMsgToActivity(11);
					break;

				default:
					break;
			}
		}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the full menu. What is visible on this screen is decided in
		// onPrepareOptionsMenu.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	private void setMenuOptionVisibility() {
		// The Handler binds to the looper of the calling thread. The menu is invalidated 300 ms
		// later, so onPrepareOptionsMenu sees the fragment from a pending commit or pop.
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			public void run() {
				SearchActivity.this.invalidateOptionsMenu();
			}
		}, 300);

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Reads the fragment actually in the container, so the static field also follows
		// back-stack pops.
		currentFragment = getSupportFragmentManager().findFragmentById(R.id.main_fragment);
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
		mMenuMediaSrc = menu.findItem(R.id.action_media_source);
		// Titles are rebuilt on every preparation and get "(A-Z)" or "(Z-A)" appended to the
		// SORT_NAME string.
		mMenuOrderNameAsc.setTitle(getString(R.string.SORT_NAME) + "(A-Z)");
		mMenuOrderNameDesc.setTitle(getString(R.string.SORT_NAME) + "(Z-A)");
		mMenuSearch.setVisible(false);


		// 23/24: by name asc/desc, 25/26: by time asc/desc
		switch(mPref.getInt("mOrder", 23)){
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
			// Stored values outside 23 to 26 get the name-ascending icon, the same as the read
			// default of 23.
			default:
				mMenuOrder.setIcon(getResources().getDrawable(R.drawable.ic_menu_sort_name_asc_highlight));
				break;
		}

		// Online search list: download, copy, move, share, delete and edit are shown; upload is
		// hidden.
		if (currentFragment instanceof FragmentOnlineSearch) {
			mMenuRotate.setVisible(false);
			mMenuNewAlbum.setVisible(false);
			mMenuRename.setVisible(false);
			mMenuDelete.setVisible(true);
			mMenuEdit.setVisible(true);
			mMenuInfo.setVisible(false);
			mMenuTag.setVisible(false);
			mMenuSetCover.setVisible(false);
			mMenuOrder.setVisible(true);
			mMenuUpload.setVisible(false);
			mMenuDownload.setVisible(true);
			mMenuCopy.setVisible(true);
			mMenuMove.setVisible(true);
			mMenuShare.setVisible(true);
			mMenuMediaSrc.setVisible(false);

		} else if (currentFragment instanceof FragmentOfflineSearch) {
			mMenuRotate.setVisible(false);
			mMenuNewAlbum.setVisible(false);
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
			mMenuMediaSrc.setVisible(false);

		} else if(currentFragment instanceof FragmentOnlinePhotoSearch){
			mMenuOrder.setVisible(true);
			mMenuRotate.setVisible(true);
			mMenuNewAlbum.setVisible(false);
			mMenuRename.setVisible(false);
			mMenuCopy.setVisible(true);
			mMenuMove.setVisible(true);
			mMenuDelete.setVisible(true);
			mMenuShare.setVisible(true);
			mMenuEdit.setVisible(false);
			mMenuInfo.setVisible(true);
			mMenuMediaSrc.setVisible(false);
			mMenuDownload.setVisible(true);

			mMenuTag.setVisible(true);
			mMenuSetCover.setVisible(true);
			mMenuUpload.setVisible(true);
			check_album_privilege();
			// With the title equal to ALL_PHOTO, ignoring case, info, set cover and upload are
			// hidden whatever the privilege allowed.
			if (mToolbar.getTitle().toString().equalsIgnoreCase(getString(R.string.ALL_PHOTO))) {
				mMenuInfo.setVisible(false);
				mMenuSetCover.setVisible(false);
				mMenuUpload.setVisible(false);
			}

		}else if(currentFragment instanceof FragmentOfflinePhotoSearch){
			mMenuOrder.setVisible(true);
			mMenuRotate.setVisible(true);
			mMenuNewAlbum.setVisible(false);
			mMenuRename.setVisible(false);
			mMenuCopy.setVisible(true);
			mMenuMove.setVisible(true);
			mMenuDelete.setVisible(true);
			mMenuShare.setVisible(true);
			mMenuEdit.setVisible(false);
			mMenuInfo.setVisible(true);
			mMenuMediaSrc.setVisible(false);
			mMenuDownload.setVisible(false);

			mMenuTag.setVisible(false);
			mMenuSetCover.setVisible(false);
			mMenuUpload.setVisible(true);
			check_album_privilege();

		}
		// Returning true keeps the menu shown.
		return true;
	}

	/**
	 * Puts back the search title after a pop. It rebuilds the title from mKeyword, because go_foto
	 * had replaced it with the album name.
	 */
	private void resetTitle(){
		getSupportActionBar().setTitle(getString(R.string.SEARCH) + "(" + mKeyword +")");
	}

	/**
	 * In check mode, back sends 1001 and refreshes the toolbar instead of navigating. Otherwise
	 * one remaining entry means the search root is showing, so the activity finishes. With more
	 * entries the top is popped, the menu is rebuilt after a delay and the search title is
	 * restored.
	 */
	@Override
	public void onBackPressed() {
		if(FragmentRootSearch.mCheckMode){
			sendMsgToActivity(1001);
			updateMenuItem();
		} else {
			if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
				SearchActivity.currentFragment = null;
				finish();
			} else if(getSupportFragmentManager().getBackStackEntryCount() == 2) {
				getSupportFragmentManager().popBackStack();
				setMenuOptionVisibility();
				resetTitle();
			} else{
				getSupportFragmentManager().popBackStack();
				setMenuOptionVisibility();
				resetTitle();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Camera result: RESULT_OK inserts the taken file with mPrivilege. Any other result
		// deletes the file that was created before launch.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_CAMERA_OBSERVER){
			if(resultCode == RESULT_OK){
				UtilCamera.getInstance(this).insertTakenPic(this, mPrivilege);
			}
			else {
				UtilCamera.getInstance(this).removeTakenFile();
			}
		} else if(requestCode == SDAuthenticationHelper.ACTION_DO_SAVED_ACTION){
			if (data != null) {
				Uri treeUri = data.getData();
				String rootFile = UtilGetDocumentFile.getInstance().getFullPathFromTreeUri(this, treeUri);
				if(mCurrentAlbumPath.startsWith(rootFile)) {
					getContentResolver().takePersistableUriPermission(treeUri,
							Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					sendMsgToActivity(SDAuthenticationHelper.ACTION_DO_SAVED_ACTION);
				} else {
					Toast.makeText(this, getString(R.string.auth_failed), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, getString(R.string.auth_failed), Toast.LENGTH_LONG).show();
			}
		} else if(requestCode == 2006){
			// result of the local target browser
			if(data != null) {
				// Stores the chosen local path, then sends by action type: 1 sends 20, 3 sends 16,
				// 4 sends 17. Type 2, or -1, sends nothing.
				String path = data.getStringExtra("path");
				mGlobal.setLocalTargetPath(path);
				switch(mCurrentActionType){
					case 1:
						sendMsgToActivity(20);
						break;
					case 3:
						sendMsgToActivity(16);
						break;
					case 4:
						sendMsgToActivity(17);
						break;
				}
			}
		} else if(requestCode == 2007){
			// result of the online target browser
			if(data != null) {
				// Stores the chosen online path, then sends by action type: 2 sends 19, 3 sends
				// 16, 4 sends 17. Type 1 sends nothing.
				String path = data.getStringExtra("path");
				mGlobal.setOnlineTargetPath(path);
				switch(mCurrentActionType){
					case 2:
						sendMsgToActivity(19);
						break;
					case 3:
						sendMsgToActivity(16);
						break;
					case 4:
						sendMsgToActivity(17);
						break;
				}
			}
		} else if(requestCode == 2008 || requestCode == 12) {
			if(data != null){
				sendMsgToActivity(18);
			}
		}
	}

	@Override
	public void passDataToActivity(int someValue) {

	}
	/**
	 * Creates and registers four local receivers, each of which branches on its "action" string
	 * extra. Every call replaces the receiver fields with new objects.
	 */
	private void setReceiver() {

		IntentFilter LoginFilter = new IntentFilter("aifoto_login");
		mLoginReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				String action = intent.getStringExtra("action");

				// Only logout is handled. It sets MainActivity.mSearchTimeout before finishing
				// this activity.
				if (action.equalsIgnoreCase(BroadcastType.ACTION.aifoto_logout.name()))
				{
					MainActivity.mSearchTimeout = true;
					SearchActivity.this.finish();
				}

			}
		};

		UITool.registerLocalReceiver(this, mLoginReceiver, LoginFilter);

		IntentFilter LongPressMenuFilter = new IntentFilter("filter_long_press_menu");
		mLongPressMenuReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// The "action" int is a menu id and goes through the same switch as a toolbar tap.
				// The item from the broadcast is sent afterwards through sendMsgToActivitySearch.
				int action = intent.getIntExtra("action", -1);
				ItemFile item = (ItemFile)intent.getSerializableExtra("item");
				onMenuClickSwitcher(action);
				SearchActivity.this.sendMsgToActivitySearch(item);
			}
		};
		UITool.registerLocalReceiver(this, mLongPressMenuReceiver, LongPressMenuFilter);

		IntentFilter AiFotoNavigateFilter = new IntentFilter("aifoto_navigate");
		mAiFotoNavigateReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, final Intent intent) {
				String action = intent.getStringExtra("action");
				// The permission check reports back through a callback. The broadcast intent is
				// final so the callback can still read "albumPath", and the camera chooser opens
				// only on success.
				if (action.equalsIgnoreCase(BroadcastType.ACTION.go_camera.name())) {
					checkPermission(new String[]{"android.permission.CAMERA"}, new PermissionHelper.OnCheckPermissionDonListener(){

						@Override
						public void done(boolean success) {
							if(success){
								String albumPath = intent.getStringExtra("albumPath");
								showCameraSelector(albumPath);
							}
						}
					});
				}

				// A non-null "albumName" selects the online photo fragment, otherwise the offline
				// one. mPrivilege changes only when an item is supplied, otherwise it keeps its
				// earlier value. The fragment is pushed without clearing history, so back returns
				// to the search list.
				if (action.equalsIgnoreCase(BroadcastType.ACTION.go_foto.name())) {
					String albumPath = intent.getStringExtra("albumPath");
					String onlineAlbumName = intent.getStringExtra("albumName");
					ItemFile onlineItem = (ItemFile)intent.getSerializableExtra("item");
					Fragment fotoFragment;

					if(onlineAlbumName != null) {
						fotoFragment = new FragmentOnlinePhotoSearch();
					} else {
						fotoFragment = new FragmentOfflinePhotoSearch();
					}

					if (onlineItem != null){
						setFolderPrivilege(onlineItem.getPrivilege());
					}

					Bundle bundle = new Bundle();
					bundle.putString("albumPath", albumPath);
					bundle.putString("albumName", onlineAlbumName);
					fotoFragment.setArguments(bundle);

					setFragment(fotoFragment, false);
					// An offline title is the last path segment, for example "/sdcard/DCIM/Trip"
					// gives "Trip". An online title is the album name.
					getSupportActionBar().setTitle(onlineAlbumName == null ? albumPath.substring(albumPath.lastIndexOf("/") + 1) : onlineAlbumName);
					ParamHolder.putStack(getString(R.string.app_name));
					getSupportActionBar().setSubtitle(null);
					SearchActivity.this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				}

				if (action.equalsIgnoreCase(BroadcastType.ACTION.go_back.name())) {
					onBackPressed();
				}
				// Starts FullscreenActivity at "mPos", which defaults to 0. A folder type forwards
				// the broadcast's own access and privilege; any other type forwards this
				// activity's mPrivilege.
				if (action.equalsIgnoreCase(BroadcastType.ACTION.go_full.name())) {
					String type = intent.getStringExtra("type");
					int mPos = intent.getIntExtra("mPos", 0);
					ItemFile item = (ItemFile)intent.getSerializableExtra("item");
					Intent intent_fullscreen = new Intent();
					intent_fullscreen.setClass(SearchActivity.this, FullscreenActivity.class);
					intent_fullscreen.putExtra("type", type);
					intent_fullscreen.putExtra("item", item);
					intent_fullscreen.putExtra("mPos", mPos);

					if(type.equalsIgnoreCase("folder")){
						intent_fullscreen.putExtra("access", intent.getStringExtra("access"));
						intent_fullscreen.putExtra("privilege", intent.getStringExtra("privilege"));
					}else {
						intent_fullscreen.putExtra("privilege", mPrivilege);
					}
					startActivity(intent_fullscreen);
				}
			}
		};
		UITool.registerLocalReceiver(this, mAiFotoNavigateReceiver, AiFotoNavigateFilter);

		IntentFilter AiFotoActionFilter = new IntentFilter("action_filter");
		mAiFotoActionReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getStringExtra("action");

				// The selection count is shown only while in check mode. The count extra defaults
				// to 0.
				if (action.equalsIgnoreCase(BroadcastType.ACTION.update_selection.name())) {
					if (FragmentRootSearch.mCheckMode) {
						int count = intent.getIntExtra("count", 0);
						getSupportActionBar().setTitle(getString(R.string.SELECT_N_ITEM, count));
					}
				}

				if (action.equalsIgnoreCase(BroadcastType.ACTION.download_limit_notification.name())) {
					updateMenuItem();
				}

				if (action.equalsIgnoreCase(BroadcastType.ACTION.check_all.name())) {
					// When everything is checked, the icon switches to the "off" image, so the
					// button offers to clear the selection.
					mMenuSelectAll.setIcon(FragmentRootSearch.mCheckAll ? R.drawable.ic_menu_check_all_off : R.drawable.ic_menu_check_all_on);
				}

				// Type 2 opens the online browser (2007), and type 1 opens the local browser
				// (2006). For any other type, offline photo search uses the local browser and
				// every other screen uses the online one. The result returns to onActivityResult
				// under that request code.
				if(action.equalsIgnoreCase(BroadcastType.ACTION.set_target_document.name())) {
					mCurrentActionType = intent.getIntExtra("type", -1);
					Intent intent_open_tree = new Intent();
					if(mCurrentActionType == 2) {
						intent_open_tree.setClass(SearchActivity.this, TargetBrowserOnline.class);
						intent_open_tree.putExtra("isFromSetting", "true");
						startActivityForResult(intent_open_tree, 2007);
					}
					else if(mCurrentActionType == 1) {
						intent_open_tree.setClass(SearchActivity.this, TargetBrowserLocal.class);
						startActivityForResult(intent_open_tree, 2006);
					}
					else if(SearchActivity.currentFragment instanceof FragmentOfflinePhotoSearch){
						intent_open_tree.setClass(SearchActivity.this, TargetBrowserLocal.class);
						startActivityForResult(intent_open_tree, 2006);
					}
					else {
						intent_open_tree.setClass(SearchActivity.this, TargetBrowserOnline.class);
						intent_open_tree.putExtra("isFromSetting", "true");
						startActivityForResult(intent_open_tree, 2007);
					}
				}
			}
		};
		UITool.registerLocalReceiver(this, mAiFotoActionReceiver, AiFotoActionFilter);
	}

	@Override
	protected void onPause() {

		super.onPause();
		// Each receiver is unregistered in its own try block, so one failure does not skip the
		// rest. Exceptions are only printed.
		try{
			unregisterReceiver(mLongPressMenuReceiver);
		} catch(Exception e){
				e.printStackTrace();
		}
		try{
			unregisterReceiver(mAiFotoNavigateReceiver);
		} catch(Exception e){
			e.printStackTrace();
		}
		try{
			unregisterReceiver(mAiFotoActionReceiver);
		} catch(Exception e){
			e.printStackTrace();
		}
		try{
			unregisterReceiver(mLoginReceiver);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	private void setFolderPrivilege(String Privilege){
		this.mPrivilege = Privilege;
	}

	/**
	 * If MainActivity shows an offline screen, the local action set is shown. For a non-admin
	 * online session, read-only or no privilege keeps only download, copy and share; upload
	 * privilege also shows upload; manager keeps the defaults. Admin sessions keep the defaults.
	 * The non-admin path expects mPrivilege to be set.
	 */
	private void check_album_privilege(){
		if (MainActivity.currentFragment instanceof FragmentOffline || MainActivity.currentFragment instanceof FragmentOfflinePhoto) {
			mMenuRotate.setVisible(true);
			mMenuDelete.setVisible(true);
			mMenuInfo.setVisible(true);
			mMenuTag.setVisible(false);
			mMenuSetCover.setVisible(false);
			mMenuUpload.setVisible(true);
			mMenuDownload.setVisible(false);
			mMenuCopy.setVisible(true);
			mMenuMove.setVisible(true);
			mMenuShare.setVisible(true);
		} else {
			if (!UserPrivilege.getUserSessionId().equalsIgnoreCase(UserPrivilege.ADMIN_ACCOUNT)) {
				if (mPrivilege.equalsIgnoreCase(UserPrivilege.READ_ONLY)||
						mPrivilege.equalsIgnoreCase(UserPrivilege.NO_PRIVILEGE)) {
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
				}

				if (mPrivilege.equalsIgnoreCase(UserPrivilege.MANAGER)) {
				}
			}
		}

	}

	/**
	 * Offers photo or video capture: index 0 uses ACTION_IMAGE_CAPTURE, and any other index uses
	 * ACTION_VIDEO_CAPTURE. Nothing launches if no app handles the intent or if file creation
	 * fails, since the IOException leaves takenFile null.
	 */
	private void showCameraSelector(final String albumPath) {
		final String[] cameraType = {getString(R.string.type_take_photo), getString(R.string.type_take_video)};
		AlertDialog.Builder builder = new AlertDialog.Builder(SearchActivity.this);
		builder.setNegativeButton(R.string.CANCEL, null);
		builder.setItems(cameraType, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int type) {
				Intent intent = new Intent(type == 0 ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE);
				if (intent.resolveActivity(getPackageManager()) != null) {
					File takenFile = null;
					try {
						// The target album is set before the file is created, so the later
						// insertTakenPic in onActivityResult uses the same album.
						UtilCamera.getInstance(SearchActivity.this).setTargetAlbumPath(albumPath);
						takenFile = UtilCamera.getInstance(SearchActivity.this).createTakenFile(type);
					} catch (IOException ignored) {}
					if(takenFile != null) {
						// Wraps the file in a FileProvider URI under this authority so the camera
						// app can write to it. The result returns under
						// REQUEST_CODE_CAMERA_OBSERVER.
						Uri fileURI = FileProvider.getUriForFile(SearchActivity.this, "com.velveza.aifoto.provider", takenFile);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, fileURI);
						startActivityForResult(intent, REQUEST_CODE_CAMERA_OBSERVER);
					}
				}
			}
		});
		builder.show();
	}
}
