/*
 * Shows a set of photos full screen in a swipeable pager with a thumbnail strip, for either files
 * on device storage or photos held by a server photo-gallery API, and runs actions on the photo
 * shown: rotate, copy, move, delete, download, upload, share, info, tags and album cover. On
 * create, InitialListTask builds the list on a pool thread through initialPhotoList, which reads
 * local storage or calls one of three server endpoints; it then finds the starting photo and wires
 * the pager and gallery. Most branches repeat one local-versus-online test: the album path
 * contains the external storage root, or the current fragment of MainActivity or SearchActivity is
 * an offline one. Toolbar toggling and refresh after an action are driven by "fullscreen_filter"
 * broadcasts, whose integer "action" extra selects the branch. Actions that need a target folder
 * start a browser activity, and onActivityResult finishes them using the menu id saved in
 * mCurrentMenuAction.
 */
package com.velveza.aifoto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.LayerDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velveza.aifoto.adapters.GalleryAdapter;
import com.velveza.aifoto.beans.BroadcastType;
import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.beans.Order;
import com.velveza.aifoto.cgis.CGIController;
import com.velveza.aifoto.fragments.FragmentOfflinePhoto;
import com.velveza.aifoto.fragments.FragmentOfflinePhotoSearch;
import com.velveza.aifoto.photo_edit.Comments;
import com.velveza.aifoto.photo_edit.TagEditor;
import com.velveza.aifoto.utilities.AsyncImageFileLoader;
import com.velveza.aifoto.utilities.LocalTool;
import com.velveza.aifoto.utilities.MovieImageView;
import com.velveza.aifoto.utilities.UtilAlbumCover;
import com.velveza.aifoto.utilities.UtilAlbumEditor;
import com.velveza.aifoto.utilities.UtilImageBlur;
import com.velveza.aifoto.utilities.UtilImageCopyMove;
import com.velveza.aifoto.utilities.UtilImageDelete;
import com.velveza.aifoto.utilities.UtilImageGIF;
import com.velveza.aifoto.utilities.UtilImageRename;
import com.velveza.aifoto.utilities.UtilImageResolution;
import com.velveza.aifoto.utilities.UtilImageRotate;
import com.velveza.cache.management.CacheManager;
import com.velveza.library.SDAuthenticationHelper;
import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.library.login.UserPrivilege;
import com.velveza.library.login.WebServer;
import com.velveza.task.database.TaskDBHelper;
import com.velveza.task.define.TaskInfo;
import com.velveza.tool.UtilGetDocumentFile;
import com.velveza.ui.downloadhelper.DownloadHelper;
import com.velveza.ui.hacks.VelvezaViewPager;
import com.velveza.ui.login.AlertMessageController;
import com.velveza.ui.login.ParamHolder;
import com.velveza.ui.uploadhelper.UploadHelper;
import com.velveza.ui.utilities.UITool;
import com.velveza.ui.widgets.CustomFloatingActionButton;
import com.velveza.utilities.UtilMobileDeviceInfo;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is both the pager's page listener and the thumbnail strip's click listener, so
 * swiping and tapping a thumbnail both end in onPageSelected.
 */
@SuppressLint("InflateParams")
public class FullscreenActivity extends AppCompatActivity
		implements ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener {

	/**
	 * Values for the "gestureType" extra of action 1 broadcasts. The receiver hides the bars on a
	 * scroll or full click while they show, and shows them on a full click while hidden; a footer
	 * click leaves them as they are.
	 */
	public static final int GS_SCROLL = 0;
	public static final int GS_FULL_CLICK = 1;
	public static final int GS_FOOTER_CLICK = 2;

	private CGIController mController;
	private Global mGlobal;
	private LocalTool mLocalTool;

	/**
	 * Position of the shown photo in mList. It stays -1 until InitialListTask places the start
	 * photo, and onPrepareOptionsMenu skips the share intent while it is -1.
	 */
	private int currentIndex = -1;
	/**
	 * Set by a thumbnail tap so that the next onPageSelected reports GS_FOOTER_CLICK instead of
	 * GS_SCROLL and the bars stay open; the action 1 handler clears it again.
	 */
	private boolean mFooterItemClick = false;
	/**
	 * Id of the last menu action. The target browsers return only a path, so onActivityResult
	 * reads this id to tell download, upload, copy and move apart.
	 */
	private int mCurrentMenuAction = -1;

	private Activity mContext;

	private AlertMessageController mAlertMessageController;
	private UtilImageRotate mUtilImageRotate;
	private UtilImageRename mUtilImageRename;
	private UtilImageCopyMove mUtilImageCopyMove;
	private UtilImageGIF mUtilImageGIF;

	// Component UI
	private VelvezaViewPager pager;
	private Gallery gallery;
	private GalleryAdapter adapter;
	private Toolbar mToolbar;
	private LinearLayout mViewPagerLayout;

	private CustomFloatingActionButton mCommentFab;
	private TaskLoadMore mTaskLoadMore;
	
	private MenuItem mMenuDelete;
	private MenuItem mMenuCopy;
	private MenuItem mMenuMove;
	private MenuItem mMenuRename;
	private MenuItem mMenuRotate;
	private MenuItem mMenuShare;
	private MenuItem mMenuInfo;
	private MenuItem mMenuAddTag;
	private MenuItem mMenuSetCover;
	private MenuItem mMenuDownload;
	private MenuItem mMenuUpload;
	private MenuItem mCurrentMenuItem;

	/**
	 * Photo that the actions and local checks look at. It starts as the intent's "item" extra,
	 * follows the page in onPageSelected, and after a delete moves to a neighbour so the reload
	 * can find a photo that still exists.
	 */
	private ItemFile mItem;
	/**
	 * mLoadedList is filled on a background thread by initialPhotoList. The tasks copy it into
	 * mList in onPostExecute, so the adapters only see the list change on the UI thread.
	 */
	private ArrayList<ItemFile> mList;
	private ArrayList<ItemFile> mLoadedList;
	/**
	 * Last bitmap that the loader returned at once in getCover; when null the page is painted
	 * black until the async callback sets the image.
	 */
	private Bitmap cachedBitmap;

	/**
	 * Paging and sort values for the server requests. initialPhotoList takes start and limit
	 * parameters that hide these two fields, so the values the tasks pass are the ones sent.
	 * mOrder is replaced by defineOrder during init.
	 */
	private String mStart = "0";
	private String mLimit = "100";
	private String mKeyword = "";
	private String mOrder = Order.ORDER.name_asc.name();

	// for receive broadcast ACTION
	private BroadcastReceiver mReciever;
	private BroadcastReceiver mAiFotoReceiver;
	
	/**
	 * Set when a delete starts here, so that the next action 4 broadcast first steps mItem to a
	 * neighbouring photo; other action 4 broadcasts only reload.
	 */
	private boolean doActionDelete = false;

	private AsyncImageFileLoader asyncImageFileLoader;
	private UtilAlbumEditor mUtilNewAlbum;

	/**
	 * Total count reported by the server. onPageSelected compares it with mList.size() to decide
	 * whether another page can be fetched.
	 */
	private int mTotal = 0;
	/**
	 * Album id or folder path, and photo id or file path, taken from mItem by initialPhotoList;
	 * getCurrentIndex matches mPhotoPath against ids for online lists and against file paths for
	 * local ones.
	 */
	private String mParentPath;
	private String mPhotoPath;
	private String mType; // Item From Tree/album/aifoto_search or local
	private String mCurrentAlbumId;
	private String mCurrentAlbumName;
	private String mCurrentAlbumDescription; // Online
	/**
	 * Album privilege from the intent or from the album_lists response. A null value hides
	 * set-cover in onPrepareOptionsMenu; the action 1 handler parses it as an integer and hides
	 * rotate when it is below 4.
	 */
	private String mCurrentAlbumPrivilege; // Online
	private String mCurrentAlbumAccess;
	private ShareActionProvider mShareActionProvider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme has to be set before setContentView inflates the layout, or it does not apply
		// to these views.
		setTheme(R.style.FullscreenTheme);
		// set show full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_photo_fullscreen_neo);

		// init runs first because setToolBar reads mItem for the title, and findView has to come
		// before setToolBar, which sets up the toolbar that findView looked up.
		init();
		findView();
		setToolBar();
		// The receivers are registered before the list task starts, so broadcasts sent once the
		// list arrives are handled.
		setReciever();

		// The online branches block on a network request, so the list is built on a pool thread;
		// the pager and gallery are only set up in onPostExecute.
		new InitialListTask().executeOnExecutor(
				AbstractAsyncTask.THREAD_POOL_EXECUTOR);

	}

	protected void init() {
		mContext = this;
		mGlobal = (Global) getApplicationContext();
		mController = new CGIController(mGlobal);
		mLocalTool = new LocalTool(this);
		// The "item" extra is required: init and defineOrder read it at once, and a missing extras
		// bundle throws here.
		mItem = (ItemFile) getIntent().getExtras().getSerializable("item");
		asyncImageFileLoader = new AsyncImageFileLoader(this);
		mAlertMessageController = new AlertMessageController(this);
		mList = new ArrayList<ItemFile>();
		mUtilImageRotate = new UtilImageRotate(this);
		mUtilImageRename = new UtilImageRename(this);
		mUtilImageCopyMove = new UtilImageCopyMove(this);
		mUtilImageGIF = new UtilImageGIF(this);
		defineOrder();
	}

	/**
	 * Turns the stored "mOrder" preference (default 23) into a sort key. Local lists use the name
	 * key for 23 and 24 and the modified-time key for 25 and 26, because direction comes
	 * separately from getDefineAsc. Online lists get name or time, ascending or descending, one
	 * per value. Any other stored value leaves mOrder at its name_asc default.
	 */
	private void defineOrder() {
		SharedPreferences pref = getSharedPreferences("MainActivity", MODE_PRIVATE);
		// A photo counts as local when its album path contains the external storage root, or when
		// an offline fragment is current in MainActivity or SearchActivity; the same test appears
		// in most methods below.
		if (mItem.getAlbumPath().contains(Environment.getExternalStorageDirectory().toString())
				|| MainActivity.currentFragment instanceof FragmentOfflinePhoto
				|| SearchActivity.currentFragment instanceof FragmentOfflinePhotoSearch) {
			switch (pref.getInt("mOrder", 23)) {
			case 23:
			case 24:
				mOrder = Order.OFFLINE_ORDER._name.name();
				break;
			case 25:
			case 26:
				mOrder = Order.OFFLINE_ORDER._mTime.name();
				break;
			}
		}else{
			switch (pref.getInt("mOrder", 23)) {
			case 23:
				mOrder = Order.ORDER.name_asc.name();
				break;
			case 24:
				mOrder = Order.ORDER.name_desc.name();
				break;
			case 25:
				mOrder = Order.ORDER.time_asc.name();
				break;
			case 26:
				mOrder = Order.ORDER.time_desc.name();
				break;
			}
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Each unregister has its own try, so a failure on the first receiver still lets the
		// second be unregistered.
		try {
			this.unregisterReceiver(mReciever);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			this.unregisterReceiver(mAiFotoReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Makes the toolbar the action bar with a back arrow that calls onBackPressed, then hides it;
	 * showHideBars shows it again together with the gallery.
	 */
	private void setToolBar() {
		// set title
		mToolbar.setTitle(mItem.getName());
		mToolbar.setTitleTextColor(getResources().getColor(R.color.white));
		mToolbar.setBackgroundColor(getResources().getColor(R.color.black_40));

		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		mToolbar.setOnMenuItemClickListener(onMenuItemClick);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		//Hide toolbar after setup
		mToolbar.setVisibility(View.GONE);
	}

	/**
	 * Handles toolbar actions for the photo at currentIndex. The menu item and its id are saved
	 * first: after the SD authorization screen, onActivityResult replays the same item, and after
	 * a target browser returns, mCurrentMenuAction chooses the step. Local photos outside the
	 * storage root that still need a tree permission show the instruction dialog and stop. Online
	 * photos are addressed by album id and a "[albumId,photoId]" string.
	 */
	private Toolbar.OnMenuItemClickListener onMenuItemClick = new Toolbar.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem menuItem) {

			ItemFile item = mList.get(currentIndex);

			mCurrentMenuItem = menuItem;
			mCurrentMenuAction = menuItem.getItemId();
			String path = mList.get(currentIndex).getPhotoPath();
			ArrayList<String> actionList = new ArrayList<String>();
			// The local utilities take a list of file paths, so a one-element list is built for
			// the current photo.
			actionList.add(path);

			SDAuthenticationHelper authHelper = null;

			switch (menuItem.getItemId()) {

			// Download only picks a local folder here; onActivityResult for request 2006 queues
			// the download.
			case R.id.action_download:
				Intent download_intent = new Intent();
				download_intent.setClass(mContext, TargetBrowserLocal.class);
				startActivityForResult(download_intent, 2006);
				break;

			case R.id.action_upload:
				// Upload needs a selected server. Without one an info message is shown and nothing
				// else happens.
				if (ParamHolder.mAiFotoSelServer == null) {
					mAlertMessageController.showInfo(FullscreenActivity.this, FullscreenActivity.this.getString(R.string.INSTANT_UPLOAD_WARNING));
				} else {
					// isUploadValid is the hook where a subclass can refuse the upload before the
					// online browser opens.
					if(isUploadValid(FullscreenActivity.this)){
						Intent intent = new Intent();
						intent.setClass(mContext, TargetBrowserOnline.class);
						intent.putExtra("isFromSetting", "true");
						startActivityForResult(intent, 2007);				
					}
				}
				break;

			case R.id.action_rotate_90:
				// mItem is pointed at the tapped photo so that the checks below and any later
				// authorization replay use it.
				mItem = item;
				if (mItem.getAlbumPath().contains(	Environment.getExternalStorageDirectory().toString())
						|| MainActivity.currentFragment instanceof FragmentOfflinePhoto
						|| SearchActivity.currentFragment instanceof FragmentOfflinePhotoSearch) {
					// A local path outside the storage root that still needs tree permission opens
					// the instruction dialog. Its result returns through onActivityResult as
					// ACTION_DO_SAVED_ACTION, which replays this menu item.
					if (!mItem.getAlbumPath().startsWith(
							Environment.getExternalStorageDirectory().toString())
							&& SDAuthenticationHelper.getInstance(FullscreenActivity.this).isNeededToGetAuthorization(mItem.getAlbumPath())) {
						SDAuthenticationHelper.getInstance(FullscreenActivity.this).showInstructionAuthDialog(mItem.getAlbumPath());
						break;
					}
					mUtilImageRotate.imageRotate(90, actionList);
				} else {
					// Online rotation passes the album id and a "[albumId,photoId]" list; the
					// local branch above passes the file path list.
					mUtilImageRotate.imageRotate(null, 90, item.getAlbumID(),"["+item.getAlbumID()+","+item.getPhotoID()+"]");
				}
				break;

			case R.id.action_rotate_180:
				mItem = item;
				if (mItem.getAlbumPath().contains(	Environment.getExternalStorageDirectory().toString())
						|| MainActivity.currentFragment instanceof FragmentOfflinePhoto
						|| SearchActivity.currentFragment instanceof FragmentOfflinePhotoSearch) {
					if (!mItem.getAlbumPath().startsWith(
							Environment.getExternalStorageDirectory().toString())
							&& SDAuthenticationHelper.getInstance(FullscreenActivity.this).isNeededToGetAuthorization(mItem.getAlbumPath())) {
						SDAuthenticationHelper.getInstance(FullscreenActivity.this).showInstructionAuthDialog(mItem.getAlbumPath());
						break;
					}
					mUtilImageRotate.imageRotate(180, actionList);
				} else {
					mUtilImageRotate.imageRotate(null, 180, item.getAlbumID(),"["+item.getAlbumID()+","+item.getPhotoID()+"]");
				}
				break;

			case R.id.action_rotate_270:
				mItem = item;
				if (mItem.getAlbumPath().contains(	Environment.getExternalStorageDirectory().toString())
						|| MainActivity.currentFragment instanceof FragmentOfflinePhoto
						|| SearchActivity.currentFragment instanceof FragmentOfflinePhotoSearch) {
					if (!mItem.getAlbumPath().startsWith(
							Environment.getExternalStorageDirectory().toString())
							&& SDAuthenticationHelper.getInstance(FullscreenActivity.this).isNeededToGetAuthorization(mItem.getAlbumPath())) {
						SDAuthenticationHelper.getInstance(FullscreenActivity.this).showInstructionAuthDialog(mItem.getAlbumPath());
						break;
					}
					mUtilImageRotate.imageRotate(270, actionList);
				} else {
					mUtilImageRotate.imageRotate(null, 270, item.getAlbumID(),"["+item.getAlbumID()+","+item.getPhotoID()+"]");
				}
				break;

			case R.id.action_copy:
			// Copy and move share the authorization check and then both open a target browser
			// through getTargetPath; onActivityResult tells them apart with mCurrentMenuAction.
			case R.id.action_move:
				if ((mItem.getAlbumPath().contains(Environment.getExternalStorageDirectory().toString())
						|| MainActivity.currentFragment instanceof FragmentOfflinePhoto
						|| SearchActivity.currentFragment instanceof FragmentOfflinePhotoSearch)
						&& !mItem.getAlbumPath().startsWith(
						Environment.getExternalStorageDirectory().toString())
						&& SDAuthenticationHelper.getInstance(FullscreenActivity.this).isNeededToGetAuthorization(mItem.getAlbumPath())) {
					SDAuthenticationHelper.getInstance(FullscreenActivity.this).showInstructionAuthDialog(mItem.getAlbumPath());
					break;
				}
				getTargetPath();
				break;

			case R.id.action_delete:
				// Set before the delete starts, so the action 4 broadcast that follows moves to a
				// neighbouring photo before the list reloads.
				doActionDelete = true;
				if (mItem.getAlbumPath().contains(	Environment.getExternalStorageDirectory().toString())
						|| MainActivity.currentFragment instanceof FragmentOfflinePhoto
						|| SearchActivity.currentFragment instanceof FragmentOfflinePhotoSearch) {
					authHelper = SDAuthenticationHelper.getInstance(FullscreenActivity.this);
					// The local delete runs directly when no tree permission is needed or the file
					// is under the storage root; otherwise the instruction dialog is shown.
					if (!authHelper.isNeededToGetAuthorization(mItem.getAlbumPath()) || mItem.getAlbumPath().startsWith(Environment.getExternalStorageDirectory().toString())) {
						UtilImageDelete.imageDelete(FullscreenActivity.this, actionList, null);
					} else {
						authHelper.showInstructionAuthDialog(mItem.getAlbumPath());
						break;
					}	
				} else {					
					// Online delete sends the photo as a bracketed "[albumId,photoId]" pair with
					// an empty first argument.
					UtilImageDelete.imageDelete(FullscreenActivity.this, "", "[" + item.getAlbumID()
							+ "," + item.getPhotoID() + "]", null);
				}
				break;

			case R.id.action_info:
				if (mItem.getAlbumPath().contains(	Environment.getExternalStorageDirectory().toString())
						|| MainActivity.currentFragment instanceof FragmentOfflinePhoto
						|| SearchActivity.currentFragment instanceof FragmentOfflinePhotoSearch) {
					if (!mItem.getAlbumPath().startsWith(
							Environment.getExternalStorageDirectory().toString())
							&& SDAuthenticationHelper.getInstance(FullscreenActivity.this).isNeededToGetAuthorization(mItem.getAlbumPath())) {
						SDAuthenticationHelper.getInstance(FullscreenActivity.this).showInstructionAuthDialog(mItem.getAlbumPath());
						break;
					}
				}					
				// Info opens through the blur utility over the pager layout for the tapped item,
				// after the same authorization check as the other local actions.
				UtilImageBlur.getInstance(mContext)
					.startImageBlurTask(mViewPagerLayout, false , item);
				break;
			case R.id.action_addtag:
				Intent intent_tag = new Intent(mContext, TagEditor.class);
				intent_tag.putExtra("tag_album", item.getAlbumID());
				intent_tag.putExtra(	"tag_photo",	"[" + item.getAlbumID()+ "," + item.getPhotoID() + "]");
				startActivity(intent_tag);
				break;
			case R.id.action_set_cover:
				// The last argument is true only when the viewer was opened from an album list
				// (type "album").
				UtilAlbumCover.getInstance(mContext).setAlbumCover(mContext, item, null, mType.equalsIgnoreCase("album"));
				break;
			}
			return true;
		}
	};

	/**
	 * Opens the folder browser that fits where the photo lives: request 2006 for the local
	 * browser, or 2007 for the online browser with "isFromSetting" set. onActivityResult branches
	 * on these two codes.
	 */
	private void getTargetPath() {
		Intent intent = new Intent();
		if (mItem.getAlbumPath().contains(
				Environment.getExternalStorageDirectory().toString())
				|| MainActivity.currentFragment instanceof FragmentOfflinePhoto
				|| SearchActivity.currentFragment instanceof FragmentOfflinePhotoSearch) {
			intent.setClass(this, TargetBrowserLocal.class);
			startActivityForResult(intent, 2006);
		} else {
			intent.setClass(this, TargetBrowserOnline.class);
			intent.putExtra("isFromSetting", "true");
			startActivityForResult(intent, 2007);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_fullscreen, menu);
		return true;
	}

	/**
	 * Runs again after each invalidateOptionsMenu, so items are looked up and visibility is set
	 * each time. Rename is always hidden, local photos lose download, set-cover and tag, online
	 * photos lose upload, and a null album privilege hides set-cover. check_album_privilege then
	 * hides more by user role.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		mMenuDownload = menu.findItem(R.id.action_download);
		mMenuUpload = menu.findItem(R.id.action_upload);
		mMenuRename = menu.findItem(R.id.action_rename);
		mMenuCopy = menu.findItem(R.id.action_copy);
		mMenuMove = menu.findItem(R.id.action_move);
		mMenuShare = menu.findItem(R.id.action_share);
		mMenuInfo = menu.findItem(R.id.action_info);
		mMenuRotate = menu.findItem(R.id.action_rotate);
		mMenuDelete = menu.findItem(R.id.action_delete);
		mMenuSetCover = menu.findItem(R.id.action_set_cover);
		mMenuAddTag = menu.findItem(R.id.action_addtag);

		mMenuRename.setVisible(false);
		if (mItem.getAlbumPath().contains(Environment.getExternalStorageDirectory().toString())
				|| MainActivity.currentFragment instanceof FragmentOfflinePhoto
				|| SearchActivity.currentFragment instanceof FragmentOfflinePhotoSearch) {
			mMenuDownload.setVisible(false);
			mMenuSetCover.setVisible(false);
			mMenuAddTag.setVisible(false);
		} else {
			mMenuUpload.setVisible(false);
		}
		if (mCurrentAlbumPrivilege == null) {
			mMenuSetCover.setVisible(false);
		}

		// A new share provider is attached on each call; its intent is filled only once
		// currentIndex points at a loaded photo.
		mShareActionProvider = new ShareActionProvider(this);
		MenuItemCompat.setActionProvider(mMenuShare, mShareActionProvider);
		if (currentIndex != -1) resetShareIntent();
		check_album_privilege();
		return true;
	}

	/**
	 * Looks up the views. The gallery strip starts hidden, and the comment button opens the
	 * comments screen for the shown photo.
	 */
	private void findView() {
		mToolbar = (Toolbar) findViewById(R.id.fullscreen_toolbar);
		mViewPagerLayout = (LinearLayout) findViewById(R.id.view_pager_layout);

		pager = (VelvezaViewPager) findViewById(R.id.fullscreen_navigate_viewpager);
		gallery = (Gallery) findViewById(R.id.fullscreen_navigate_gallery);

		gallery.setVisibility(View.GONE);
		gallery.setOnItemClickListener(this);
		mCommentFab = (CustomFloatingActionButton)findViewById(R.id.fab);
		mCommentFab.setIconDrawable(getResources().getDrawable(R.drawable.notification_comment));
		mCommentFab.setOnClickListener(onCommentClickListener);
	}

	/**
	 * Returns false for stored orders 24 and 26 and true for any other value, including the
	 * default 23. With getOfflineDefinedOrder this gives the local loader key and direction: for
	 * example, 26 gives the _mTime key, descending.
	 */
	protected boolean getDefineAsc() {
		boolean asc = true;
		SharedPreferences pref = getSharedPreferences("MainActivity", MODE_PRIVATE);
		switch (pref.getInt("mOrder", 23)) {
		case 24:
			asc = false;
			break;
		case 26:
			asc = false;
			break;
		}
		return asc;
	}

	/**
	 * Unlike defineOrder, an unknown stored value falls back to the name key here instead of
	 * leaving a previous value.
	 */
	protected String getOfflineDefinedOrder() {
		String definedOrder;
		SharedPreferences pref = getSharedPreferences("MainActivity", MODE_PRIVATE);
		switch (pref.getInt("mOrder", 23)) {
		case 23:
		case 24:
			definedOrder = Order.OFFLINE_ORDER._name.name();
			break;
		case 25:
		case 26:
			definedOrder = Order.OFFLINE_ORDER._mTime.name();
			break;
		default:
			definedOrder = Order.OFFLINE_ORDER._name.name();
			break;
		}
		return definedOrder;
	}

	/**
	 * Builds the photo list in one of three ways: search (local search or the server search
	 * endpoint), an online album or tree (album_lists or tree_lists), or a local folder listing.
	 * It also sets mParentPath and mPhotoPath for getCurrentIndex, and online it sets mTotal and
	 * the privilege fields. Called on a background thread by InitialListTask and TaskLoadMore;
	 * both pass start "0" and a larger limit, so each call reloads from the first photo instead of
	 * appending.
	 */
	private void initialPhotoList(String mStart , String mLimit) {
		ArrayList<ItemFile> mList = new ArrayList<ItemFile>();
		// mLoadedList points at the new list at once, so an early return after a failed request
		// still publishes an empty list, and the task's onPostExecute then finishes the activity.
		mLoadedList = mList;
		// Any type other than "search" and "album" takes the tree_lists branch when the list is
		// online.
		mType = getIntent().getExtras().getString("type");
		if(mType.equalsIgnoreCase("search")){
			mKeyword = SearchActivity.mKeyword;
			if(SearchActivity.currentFragment instanceof FragmentOfflinePhotoSearch){
				// Local search takes its key and direction from the stored preference and returns
				// every match at once, so mTotal is simply its size.
				mList = mLocalTool.getSearchPhotos(mKeyword,getOfflineDefinedOrder(),getDefineAsc());
				mLoadedList = mList;
				mTotal = mList.size();
				mParentPath = mItem.getAlbumPath();
				mPhotoPath = mItem.getPhotoPath();
			}else{
				mCurrentAlbumPrivilege = getIntent().getExtras().getString("privilege");
				// Server search results are treated as public access, with the privilege taken
				// from the intent.
				mCurrentAlbumAccess = "public";
				mParentPath = mItem.getAlbumID();
				mPhotoPath = mItem.getPhotoID();
				String mUri = WebServer.getIpUrl()
						+ "/photo-gallery/api/photo/search";
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("keyword", mKeyword);
				map.put("start", mStart);
				map.put("limit", mLimit);
				map.put("order", mOrder);
				// cgi_result blocks until the server answers and returns the response text, which
				// is parsed as JSON below; null leaves the list empty.
				String result = mController.cgi_result(map, mUri);
				if (result == null) {
					mList.clear();
				} else {
					try {
						JSONObject mJsonResult = new JSONObject(result);
						boolean success = mJsonResult.getBoolean("success");
						// optInt gives 0 when "total" is missing, and then load-more never starts
						// because mList.size() < mTotal fails.
						mTotal = mJsonResult.optInt("total");
						if (success) {
							JSONArray mItemArray = mJsonResult.getJSONArray("photo_items");
							for (int i = 0; i < mItemArray.length(); i++) {
								// This loop variable uses the same name as the activity's mItem
								// field; inside the loop the name refers to the JSON object, and
								// the field is not changed.
								JSONObject mItem = mItemArray.getJSONObject(i);
								ItemFile item= new ItemFile();
								item.setName(mItem.getString("name"));
								item.setAlbumID(mItem.getString("album_id"));
								item.setPhotoID(mItem.getString("id"));
								item.setMTime(mItem.getString("mtime"));
								// The codec is the text after the last dot: "IMG_1.JPG" gives
								// "JPG". A name without a dot gives the whole name, because
								// lastIndexOf returns -1 and substring(0) follows.
								item.setCodec(item.getName().substring(item.getName().lastIndexOf(".")+1));
								item.setDescri(mItem.getString("description"));
								item.setDimX(mItem.getString("dimX"));
								item.setDimY(mItem.getString("dimY"));
								item.setPrivilege(mItem.getString("privilege"));
								// The comment count text is wrapped in a one-element array;
								// onPageSelected and InitialListTask parse element 0 as an int for
								// the badge.
								String[] mComments = { mItem.getString("comments") };
								item.setComments(mComments);

								item.setChecked(false);
								item.setPath("");
								item.setInstantUpload(false);

								// Online items get empty paths, so the contains-storage-root
								// checks on these items count them as online unless an offline
								// fragment is current.
								item.setAlbumPath("");
								item.setPhotoPath("");
								item.setPassword("");
								item.setPhotos("0");
								mList.add(item);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The menus are rebuilt so that the privilege read for the search list
					// applies.
					invalidateOptionsMenu();
				}
			}
		}else if(!mItem.getAlbumPath().contains(Environment.getExternalStorageDirectory().toString())
					&& ParamHolder.mAiFotoSelServer != null
					&& !(MainActivity.currentFragment instanceof FragmentOfflinePhoto)
					&& !(SearchActivity.currentFragment instanceof FragmentOfflinePhotoSearch)){			
			// Reaching here means an online list: the path is not under the storage root, a server
			// is selected and no offline fragment is current. The start photo is then found by its
			// id.
			mPhotoPath = mItem.getPhotoID();
			if (mType.equalsIgnoreCase("album")) {
				mParentPath = mItem.getAlbumID();
				mCurrentAlbumPrivilege = getIntent().getExtras().getString("privilege");
				String mUri = WebServer.getIpUrl()
						+ "/photo-gallery/api/photo/album_lists";
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("album_id", mParentPath);
				map.put("keyword", mKeyword);
				map.put("start", mStart);
				map.put("limit", mLimit);
				map.put("order", mOrder);
				String result = mController.cgi_result(map, mUri);
				if (result == null) {
					return;
				} else {
					try {
						JSONObject mJsonResult = new JSONObject(result);
						boolean success = mJsonResult.getBoolean("success");
						mTotal = mJsonResult.optInt("total");
						if (!success) {
							return;
						} else {
							// The album object replaces the privilege taken from the intent and
							// gives the album id, name and description.
							JSONObject mAlbumObject = mJsonResult.getJSONObject("album");
							mCurrentAlbumId = mAlbumObject.getString("id");
							mCurrentAlbumName = mAlbumObject.getString("name");
							mCurrentAlbumDescription = mAlbumObject.getString("description");
							mCurrentAlbumPrivilege = mAlbumObject.getString("privilege");

							JSONArray mItemArray = mJsonResult.getJSONArray("items");
							for (int i = 0; i < mItemArray.length(); i++) {
								JSONObject mItem = mItemArray.getJSONObject(i);
								ItemFile item= new ItemFile();
								// Only album_lists items get setID, which carries the album id.
								item.setID(mCurrentAlbumId);
								item.setName(mItem.getString("name"));
								item.setAlbumID(mItem.getString("album_id"));
								item.setPhotoID(mItem.getString("id"));
								item.setMTime(mItem.getString("mtime"));
								item.setCodec(item.getName().substring(item.getName().lastIndexOf(".")+1));
								item.setDescri(mItem.getString("description"));
								// album_lists responses may leave out dimX and dimY, which become
								// empty strings; the search and tree branches read them with
								// getString, which throws JSONException when they are absent and
								// ends the loop, keeping the items already added.
								item.setDimX(mItem.has("dimX") ? mItem.getString("dimX") : "");
								item.setDimY(mItem.has("dimY") ? mItem.getString("dimY") : "");
								item.setPrivilege(mItem.getString("privilege"));
								String[] mComments = { mItem.getString("comments") };
								item.setComments(mComments);

								item.setChecked(false);
								item.setPath("");
								item.setInstantUpload(false);

								item.setAlbumPath("");
								item.setPhotoPath("");
								item.setPassword("");
								item.setPhotos("0");
								mList.add(item);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}else{
				mParentPath = mItem.getAlbumID();
				mCurrentAlbumPrivilege = getIntent().getExtras().getString("privilege");
				mCurrentAlbumAccess = getIntent().getExtras().getString("access");
				String mUri = WebServer.getIpUrl()
						+ "/photo-gallery/api/album/tree_lists";
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("album_id", mParentPath);
				map.put("start", mStart);
				map.put("limit", mLimit);
				map.put("order", mOrder);
				map.put("keyword", mKeyword);
				String result = mController.cgi_result(map, mUri);
				if (result == null) {
					return;
				} else {
					try {
						JSONObject mJsonResult = new JSONObject(result);
						boolean success = mJsonResult.getBoolean("success");
						// As above, a missing "total" gives 0 and no further pages are requested.
						mTotal = mJsonResult.optInt("total");
						if (!success) {
							return;
						} else {
							JSONArray mPhotoItemArray = mJsonResult.getJSONArray("photo_items");
							for (int i = 0; i < mPhotoItemArray.length(); i++) {
								JSONObject mItem = mPhotoItemArray.getJSONObject(i);
								ItemFile item= new ItemFile();
								item.setName(mItem.getString("name"));
								item.setAlbumID(mItem.getString("album_id"));
								item.setPhotoID(mItem.getString("id"));
								item.setMTime(mItem.getString("mtime"));
								item.setCodec(item.getName().substring(item.getName().lastIndexOf(".")+1));
								item.setDescri(mItem.getString("description"));
								item.setDimX(mItem.getString("dimX"));
								item.setDimY(mItem.getString("dimY"));
								// Tree items take the surrounding album's privilege from the
								// intent instead of a value per photo.
								item.setPrivilege(mCurrentAlbumPrivilege);
								String[] mComments = { mItem.getString("comments")};
								item.setComments(mComments);

								item.setChecked(false);
								item.setPath("");
								item.setInstantUpload(false);

								item.setAlbumPath("");
								item.setPhotoPath("");
								item.setPassword("");
								item.setPhotos("0");
								mList.add(item);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			// Rebuilds the menus for both online branches so that visibility uses the privilege
			// just read.
			invalidateOptionsMenu();
		}else{
			// Local folder listing: key and direction come from the stored preference, and the
			// whole folder loads at once, so start and limit have no effect here.
			mParentPath = mItem.getAlbumPath();
			mPhotoPath = mItem.getPhotoPath();
			mList = mLocalTool.getPhoto(	mParentPath,	"",	getOfflineDefinedOrder(),getDefineAsc());
			mLoadedList = mList;
		} 
	}

	/**
	 * Scans the whole list and keeps the last index whose file path (local) or photo id (online)
	 * equals filePath, ignoring case. If nothing matches the result stays 0 and the viewer opens
	 * on the first photo; -1 comes back only for a null list. It also sets the toolbar title to
	 * that photo's name.
	 */
	private int getCurrentIndex(String type, String filePath) {
		int currentIndex = 0;
		if (mList == null) {
			currentIndex = -1;
		} else {
			for (int i = 0; i < mList.size(); i++) {
				if (mItem.getAlbumPath().contains(Environment.getExternalStorageDirectory().toString())
						|| MainActivity.currentFragment instanceof FragmentOfflinePhoto
						|| SearchActivity.currentFragment instanceof FragmentOfflinePhotoSearch) {
					if (mList.get(i).getPhotoPath().equalsIgnoreCase(filePath)) {
						currentIndex = i;
					}
				} else {
					if (mList.get(i).getPhotoID().equalsIgnoreCase(filePath)) {
						currentIndex = i;
					}
				}
			}
			mToolbar.setTitle(mList.get(currentIndex).getName());
		}
		return currentIndex;
	}

	/**
	 * The adapter copies mList, so later changes reach it only through setList. The listener is
	 * attached after setCurrentItem, so the first position does not fire onPageSelected;
	 * InitialListTask sets the badge and share intent for it itself.
	 */
	private void setViewPager(int index) {
		// init
		ViewPagerAdapter adapter = new ViewPagerAdapter(mList);
		pager.setAdapter(adapter);
		// set current item
		pager.setCurrentItem(index);
		// set pager change listener
		pager.setOnPageChangeListener(this);
	}

	/**
	 * Thumbnail strip with spacing 1 around the same list; TaskLoadMore later gives it the larger
	 * list through setItems.
	 */
	private void setGallery(int index) {
		// init
		adapter = new GalleryAdapter(this, mList, null, gallery, false);
		gallery.setSpacing(1);
		gallery.setAdapter(adapter);
		// set current item
		gallery.setSelection(index);
	}

	/**
	 * Hides menu items by role. With an offline fragment or no session, only rotate is hidden, and
	 * only for paths outside the storage root. An admin session keeps everything. Otherwise the
	 * photo's privilege decides: read-only, no-privilege and upload all keep copy visible and hide
	 * move, delete, rename, rotate, upload, set-cover and tag, while manager or null changes
	 * nothing.
	 */
	private void check_album_privilege() {
		if (MainActivity.currentFragment instanceof FragmentOfflinePhoto
				|| SearchActivity.currentFragment instanceof FragmentOfflinePhotoSearch
				|| UserPrivilege.getUserSessionId() == null) {
			if (!mItem.getAlbumPath().startsWith(Environment.getExternalStorageDirectory().toString())) {
				mMenuRotate.setVisible(false);
			}
			return;
		}
		if (UserPrivilege.getUserSessionId().equalsIgnoreCase(
				UserPrivilege.ADMIN_ACCOUNT))
			return;

		String privilege = mItem.getPrivilege();
		if (privilege == null)
			return;
		if (privilege.equalsIgnoreCase(UserPrivilege.READ_ONLY)
				|| privilege.equalsIgnoreCase(UserPrivilege.NO_PRIVILEGE)) {
			mMenuCopy.setVisible(true);
			mMenuMove.setVisible(false);
			mMenuDelete.setVisible(false);
			mMenuRename.setVisible(false);
			mMenuRotate.setVisible(false);
			mMenuUpload.setVisible(false);
			mMenuSetCover.setVisible(false);
			mMenuAddTag.setVisible(false);
		}
		if (privilege.equalsIgnoreCase(UserPrivilege.UPLOAD)) {
			mMenuCopy.setVisible(true);
			mMenuMove.setVisible(false);
			mMenuDelete.setVisible(false);
			mMenuRename.setVisible(false);
			mMenuRotate.setVisible(false);
			mMenuUpload.setVisible(false);
			mMenuSetCover.setVisible(false);
			mMenuAddTag.setVisible(false);
		}
		if (privilege.equalsIgnoreCase(UserPrivilege.MANAGER)) {
			
		}

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		// Positions outside mList are ignored.
		if (position < 0 || mList.size() <= position) {
			return;
		}
		if(mList.get(position).getComments()!=null){
			// Element 0 is parsed as the comment count and drawn as a badge on the comment
			// button's layered icon.
			int comments = Integer.parseInt(mList.get(position).getComments()[0]);
			LayerDrawable icon = (LayerDrawable)mCommentFab.getIconDrawable();
			LocalTool.setBadgeCount(mContext, icon, comments);
		}
		mToolbar.setTitle(mList.get(position).getName());
		// mItem has to follow the page, because menu actions, resetShareIntent and the local
		// checks all read it.
		mItem = mList.get(position);
		currentIndex = position;
		resetShareIntent();

		// Local lists, offline search lists and lists with no selected server never page, so they
		// only broadcast action 1 to update the rotate item and the bars.
		if ((mType.equalsIgnoreCase("search") && SearchActivity.currentFragment instanceof FragmentOfflinePhotoSearch)
				|| mItem.getAlbumPath().contains(
						Environment.getExternalStorageDirectory().toString())
				|| ParamHolder.mAiFotoSelServer == null
				|| MainActivity.currentFragment instanceof FragmentOfflinePhoto
				|| SearchActivity.currentFragment instanceof FragmentOfflinePhotoSearch) {
			Intent intent = new Intent("fullscreen_filter");
			intent.putExtra("action", 1);
			intent.putExtra("gestureType", mFooterItemClick ? GS_FOOTER_CLICK : GS_SCROLL);
			sendBroadcast(intent);
			invalidateOptionsMenu();
			return;
		}else{
			// More photos are fetched only on the last page, when the list size is a multiple of
			// 100 and below the server total. Example: 200 loaded, total 250, position 199 starts
			// TaskLoadMore with limit 300. After that 250 are loaded, 250 % 100 is 50, and no
			// further request follows.
			if(position + 1 == mList.size() && mList.size() % 100 == 0 && mList.size() < mTotal) {
				// Only one load-more runs at a time. No broadcast is sent on this path;
				// TaskLoadMore sends it once the larger list is in place.
				if (mTaskLoadMore == null || !mTaskLoadMore.getStatus().equals(AbstractAsyncTask.Status.RUNNING)) {
					mTaskLoadMore = new TaskLoadMore();
					mTaskLoadMore.execute();
				}

			}else{
				Intent intent = new Intent("fullscreen_filter");
				intent.putExtra("action", 1);
				intent.putExtra("gestureType", mFooterItemClick ? GS_FOOTER_CLICK : GS_SCROLL);
				sendBroadcast(intent);
				invalidateOptionsMenu();
			}

		}
	}

	/**
	 * Loads one photo into a SubsamplingScaleImageView through AsyncImageFileLoader. The view is
	 * tagged with position + id + fullscreen, and the callback looks the view up by that tag in
	 * the pager or gallery, so a view whose tag has changed is not filled. A bitmap returned at
	 * once is shown immediately; otherwise the view stays black until the callback shows the
	 * bitmap or a status icon.
	 */
	private void getCover(View view, String position, ItemFile item,	boolean refresh, boolean fullscreen) {
		WindowManager wm = (WindowManager) getSystemService(	Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int screenWidth = display.getWidth();

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float logicalDensity = metrics.density;

		// Thumbnails use half the screen minus 30dp. For example, 1080px wide at density 3 gives
		// 90px, so 540 - 90 = 450; full screen uses the whole width and the configured resolution
		// for level 1 instead of "M".
		int px = (int) Math.ceil(30 * logicalDensity);
		int albumWidth = (screenWidth / 2) - px;
		String photoType = "M";
		if (fullscreen) {
			photoType = UtilImageResolution.getInstance(FullscreenActivity.this)
				.getImageResolution(1);
			albumWidth = screenWidth;
		}

		String id;
		if (mItem.getAlbumPath().contains(
				Environment.getExternalStorageDirectory().toString())
				|| MainActivity.currentFragment instanceof FragmentOfflinePhoto
				|| SearchActivity.currentFragment instanceof FragmentOfflinePhotoSearch) {
			id = item.getPhotoPath();
			// For raw files the loader key becomes a thumbnail file under the app's external
			// cache, named by the hash code of the file URI, instead of the raw file itself.
			if (UITool.isRawType(id)) {
				id = Environment.getExternalStorageDirectory()
						+ "/Android/data/com.velveza.aifoto/cache/.thumbnails/" + ("file://" + item.getPhotoPath()).hashCode();
			}
		} else
			id = item.getAlbumID() + "/" + item.getPhotoID();

		// An empty id skips loading and leaves the view on a black background.
		if(id == null) id = "";
		String mTime = item.getMTime();
		String access = item.getAccess();

		// The tag joins the position, id and fullscreen flag, so the same photo shown in the pager
		// and in the gallery gets two different tags.
		view.setTag(position + id + fullscreen);
		if (!id.equalsIgnoreCase("")) {
			cachedBitmap = asyncImageFileLoader	.loadBitmap(fullscreen, refresh, albumWidth, position, null, id, photoType, mTime, access,
							new AsyncImageFileLoader.ImageCallback() {
								@Override
								public void imageCallback(Bitmap imageBitmap, String id, String position,String access,boolean fullscreen) {
								
									SubsamplingScaleImageView imageViewByTag = null;
									if(fullscreen)
										imageViewByTag = (SubsamplingScaleImageView) pager.findViewWithTag(position + id + fullscreen);
									else
										imageViewByTag = (SubsamplingScaleImageView) gallery.findViewWithTag(position + id + fullscreen);
									if (imageViewByTag != null) {
										// Share becomes visible once a loaded view is found for
										// this request.
										mMenuShare.setVisible(true);
										
										if(imageBitmap!=null)
											imageViewByTag.setImage(ImageSource.bitmap(imageBitmap));
										else{
					
											// Without a bitmap, "Password" access shows the lock
											// icon; every other access value, or none, shows the
											// unknown icon.
											if(access == null){
												imageViewByTag.setImage(ImageSource.resource(R.drawable.status_unknown_press));
											}else{					
												if(access.equalsIgnoreCase("Password")){
													imageViewByTag.setImage(ImageSource.resource(R.drawable.status_lock_press));
												}else if(access.equalsIgnoreCase("Public")){
													imageViewByTag.setImage(ImageSource.resource(R.drawable.status_unknown_press));
												}else if(access.equalsIgnoreCase("Private")){
													imageViewByTag.setImage(ImageSource.resource(R.drawable.status_unknown_press));
												}else{
													imageViewByTag.setImage(ImageSource.resource(R.drawable.status_unknown_press));
												}							
											}
										}
									}
								}
							});
	
			if (cachedBitmap != null) {
				try {
					if (fullscreen) {
						// On full screen pages, a bitmap already held by the item takes priority
						// over the loader's bitmap.
						if(item.getBitmap()!=null){
							((SubsamplingScaleImageView) view).setImage(ImageSource.bitmap(item.getBitmap()));
						}else{							
							((SubsamplingScaleImageView) view).setImage(ImageSource.bitmap(cachedBitmap));
						}
					} else {
						// Thumbnails skip recycled bitmaps, which cannot be drawn.
						if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
							((SubsamplingScaleImageView) view).setImage(ImageSource.bitmap(cachedBitmap));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				view.setBackgroundColor(getResources().getColor(R.color.black));
			}
		} else {
			view.setBackgroundColor(getResources().getColor(R.color.black));
		}
	}

	/**
	 * Pages of full screen images for the view pager
	 */
	private class ViewPagerAdapter extends PagerAdapter {
		ImageLoadingListener animateFirstListener;
		DisplayImageOptions full_options;
		ImageLoader imageLoader = ImageLoader.getInstance();
		/**
		 * The adapter keeps its own copy of the list, so its page count changes only through
		 * setList.
		 */
		private ArrayList<ItemFile> mList = new ArrayList<ItemFile>();

		public ViewPagerAdapter(ArrayList<ItemFile> mList) {
			full_options = UITool.setBitmapOptions(UITool.getScreenWidth(FullscreenActivity.this), UITool.getScreenHeight(FullscreenActivity.this), true, true,
										R.drawable.status_unknown_press,
										R.drawable.status_unknown_press,
										R.drawable.status_loading);
			for (ItemFile mItem : mList) {
				this.mList.add(mItem);
			}
		}

		/**
		 * Replaces the copy and notifies the pager; TaskLoadMore calls it after a larger list
		 * arrives.
		 */
		private void setList(ArrayList<ItemFile> mList) {
			this.mList.clear();
			for (ItemFile mItem : mList) {
				this.mList.add(mItem);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// Each page object is the inflated root view that instantiateItem returns.
			return view == obj;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = (View) object;
			container.removeView(view);
		}

		/**
		 * Builds one page: a video marker for video names, then either a GIF player or a still
		 * image loaded through getCover. Online GIFs stream from the image endpoint at the
		 * configured size, and other stills show an animated loading GIF while getCover runs.
		 * Local videos hide the still view and show a MediaStore mini thumbnail, or, if none is
		 * found, a frame taken from the file.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			final ItemFile item = mList.get(position);
			final View view = LayoutInflater.from(FullscreenActivity.this).inflate(	R.layout.image_fullscreen, null);
			final View fullscreenImage = view.findViewById(R.id.pager_item);
			View fullscreenImageTouchImage = view.findViewById(R.id.pager_item_image);
			final ImageView icon_video = (ImageView) view.findViewById(R.id.icon_video);
			final MovieImageView mMovieImageViewLoading = (MovieImageView) view.findViewById(R.id.loading_gif);
			final MovieImageView mMovieImageView = (MovieImageView) view.findViewById(R.id.pager_item_gif);
			
			// Colour 0 makes the GIF view's background transparent.
			mMovieImageView.setBackgroundColor(0);

			if (UITool.isVideo(item.getName())) {
				icon_video.setVisibility(View.VISIBLE);
			} else {
				icon_video.setVisibility(View.GONE);
			}
			// This test reads the activity's mItem, not this page's item, so every page built
			// follows the mode of the current photo.
			if (!mItem.getAlbumPath().contains(	Environment.getExternalStorageDirectory().toString())
					&& ParamHolder.mAiFotoSelServer != null
					&& !(MainActivity.currentFragment instanceof FragmentOfflinePhoto)
					&& !(SearchActivity.currentFragment instanceof FragmentOfflinePhotoSearch)) {

				if(item.getName().endsWith(".gif")){
					// The URL carries album and photo ids as path segments, plus mtime and the
					// size chosen by the level-1 resolution setting.
					String mUrl = WebServer.getIpUrl() + "/photo-gallery/api/photo/image"+File.separator+item.getAlbumID()+File.separator+item.getPhotoID()+"?mtime="+item.getMTime()+"&size="+UtilImageResolution.getInstance(FullscreenActivity.this).getImageResolution(1);
					mUtilImageGIF.getGif(mUrl,mMovieImageView);
					mMovieImageView.setVisibility(View.VISIBLE);
				}else{
					mUtilImageGIF.getGif(FullscreenActivity.this.getResources().openRawResource(R.drawable.ic_loading),mMovieImageViewLoading);		
					mMovieImageView.setVisibility(View.INVISIBLE);
					getCover(fullscreenImage, String.valueOf(position), item, false, true);
				}
			} else {
				String s = "file://" + item.getPhotoPath();
				if (item.getPhotoPath() != null && UITool.isVideo(item.getPhotoPath())) {
					fullscreenImage.setVisibility(View.GONE);
					ContentResolver crThumb = getContentResolver();
				    BitmapFactory.Options options = new BitmapFactory.Options();
				    options.inSampleSize = 1;
				    // The item's MTime text is parsed as a long and passed to MediaStore as the
				    // video id.
				    Bitmap curThumb = MediaStore.Video.Thumbnails.getThumbnail(
				                crThumb, Long.parseLong(item.getMTime()), MediaStore.Images.Thumbnails.MINI_KIND, options);
					((ImageView) fullscreenImageTouchImage).setImageBitmap(curThumb);
					// When MediaStore has no thumbnail, one is extracted from the video file at
					// full-screen size.
					if(curThumb == null){
						curThumb = ThumbnailUtils.createVideoThumbnail(item.getPhotoPath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
						((ImageView)fullscreenImageTouchImage).setImageBitmap(curThumb);
					}
				} else {
					if(item.getName().endsWith(".gif")){
						s = "file://" + item.getPhotoPath();
						mUtilImageGIF.getGif(s,mMovieImageView);
						mMovieImageView.setVisibility(View.VISIBLE);
					}else{
						mUtilImageGIF.getGif(FullscreenActivity.this.getResources().openRawResource(R.drawable.ic_loading),mMovieImageViewLoading);
						mMovieImageView.setVisibility(View.INVISIBLE);
						getCover(fullscreenImage, String.valueOf(position), item, false, true);
					}
				}
			}

			fullscreenImageTouchImage.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
						// 點然後離開會一起送出 MotionEvent.ACTION_UP

						// 讓fullscreen filter 去判斷目前toolbar等的狀態
						// 是要顯示還是收起
						Intent intent = new Intent("fullscreen_filter");
						intent.putExtra("action", 1);
						intent.putExtra("gestureType", GS_FULL_CLICK);
						sendBroadcast(intent);
					}
					// Returning true claims the whole gesture; without it the view would not
					// receive the later ACTION_UP at all.
					return true;
				}
			});
			mMovieImageView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						// 點然後離開會一起送出 MotionEvent.ACTION_UP

						// 讓fullscreen filter 去判斷目前toolbar等的狀態
						// 是要顯示還是收起
						Intent intent = new Intent("fullscreen_filter");
						intent.putExtra("action", 1);
						intent.putExtra("gestureType", GS_FULL_CLICK);
						sendBroadcast(intent);
					}
					return true;
				}
			});
			// The video marker sends action 3, which the receiver turns into a player intent for
			// the photo at currentIndex.
			icon_video.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(	"fullscreen_filter");
					intent.putExtra("action", 3);
					sendBroadcast(intent);
				}
			});
			container.addView(view);

			return view;
		}
	};

	/**
	 * Registers two receivers. The "aifoto_login" one, registered through UITool's local
	 * registration, closes the viewer with result 28 on logout. The "fullscreen_filter" one,
	 * registered on the activity, handles action codes 1 to 4.
	 */
	private void setReciever() {
		// login state broadcast
		IntentFilter AiFotoFilter = new IntentFilter(
				"aifoto_login");
		mAiFotoReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getStringExtra("action");
				if (action.equalsIgnoreCase(BroadcastType.ACTION.aifoto_logout.name())) {
					Intent intent_logout = new Intent();
					mContext.setResult(28, intent_logout);
					mContext.finish();
				}
			}
		};
		UITool.registerLocalReceiver(this, mAiFotoReceiver, AiFotoFilter);

		// register full screen broadcast receiver
		IntentFilter filter = new IntentFilter(
				"fullscreen_filter");
		mReciever = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				// Each action is checked with a separate if, so a broadcast runs only its own
				// branch; a missing extra reads as 0 and matches none.
				int action = intent.getIntExtra("action", 0);
				if (action == 4) {// after delete check if any item to go
					// Finds mItem in the list by path or id, then moves to the next photo, or to
					// the previous one when it was the last: deleting index 4 of 5 selects index
					// 3. If it is not found, index stays 0 and photo 1 is selected. A one-photo
					// list leaves the viewer instead.
					if(doActionDelete){
						doActionDelete = false;
						int index = 0;
						for (int i = 0 ; i < mList.size(); i++) {
							if(mItem.getAlbumPath().contains(Environment.getExternalStorageDirectory().toString())
									|| MainActivity.currentFragment instanceof FragmentOfflinePhoto
									|| SearchActivity.currentFragment instanceof FragmentOfflinePhotoSearch){
								if (mItem.getPhotoPath().equalsIgnoreCase(mList.get(i).getPhotoPath())) {
									index = i;
									break;
								}
							}else{
								if (mItem.getPhotoID().equalsIgnoreCase(mList.get(i).getPhotoID())) {
									index = i;
									break;
								}
							}			
						}				
						if(mList.size() == 1){							
							onBackPressed();
							return;
						}else if(index == mList.size()-1) {
							mItem = mList.get(index - 1);
						} else {
							mItem = mList.get(index + 1);
						}
					}
					// Trims the cache, then rebuilds the whole list on a pool thread;
					// initialPhotoList takes mPhotoPath from the new mItem, so the pager reopens
					// on that neighbour.
					CacheManager.trimCache(mContext,true);
					new InitialListTask().executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
				}

				if (action == 3) {// start video player
					try {
						Intent goVideoPlayer = new Intent();
						goVideoPlayer.setAction(Intent.ACTION_VIEW);
						if (mItem.getAlbumPath().contains(Environment.getExternalStorageDirectory().toString())
								|| MainActivity.currentFragment instanceof FragmentOfflinePhoto
								|| SearchActivity.currentFragment instanceof FragmentOfflinePhotoSearch) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								File file = new File(mList.get(currentIndex).getPhotoPath());
						        Uri uri = FileProvider.getUriForFile(	FullscreenActivity.this,"com.velveza.aifoto.provider",file);
								goVideoPlayer.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						        goVideoPlayer.setDataAndType(uri, "video/*");
							} else {
								goVideoPlayer.setDataAndType(Uri.parse("file://"+ mList.get(currentIndex).getPhotoPath()), "video/*");
							}
						} else {

							// Online videos stream from video_stream with the session cookie as
							// ssid. The first time an https URL plays, a notice dialog appears
							// instead; the flag is committed before it shows, so it appears once,
							// and its OK button starts the same player.
							SharedPreferences pref = context.getSharedPreferences("video_play_pref", MODE_PRIVATE);
							boolean video_play_pref_shown = pref.getBoolean("video_play_pref_shown", false);
							String url = WebServer.getIpUrl() + "/photo-gallery/api/video/video_stream/"
									+ mList.get(currentIndex).getAlbumID() + "/"
									+ mList.get(currentIndex).getPhotoID() + "?ssid="
									+ WebServer.cookie.getValue();
							if (!video_play_pref_shown && url.contains("https")) {
								SharedPreferences.Editor editor = pref.edit();
								editor.putBoolean("video_play_pref_shown", true);
								editor.commit();
								showVideoPlayNotifyDialog(mContext, url);
								return;
							}
							goVideoPlayer.setDataAndType(Uri.parse(url), "video/*");
						}
						goVideoPlayer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_SINGLE_TOP);
						// The player starts only if some activity can handle the intent; otherwise
						// a toast is shown.
						if (UtilMobileDeviceInfo.getInstance(mContext)	.isIntentHandleAvailable(goVideoPlayer))
							startActivity(goVideoPlayer);
						else
							Toast.makeText(mContext, getString(R.string.NO_ACTIVITY_FOUND_TO_HANDLE_INTENT), Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
						if(e.getMessage().contains("No Activity found to handle Intent")){
							mAlertMessageController.showInfo(getString(R.string.NO_ACTIVITY_FOUND_TO_HANDLE_INTENT));
						}
					}
				}

				// Recomputes rotate: hidden for read-only, no-privilege or upload photos, for
				// videos and GIFs, and for offline-fragment paths outside the storage root. Online
				// photos show it when the album privilege is null or parses to 4 or more; local
				// photos under the root show it.
				if (action == 1) {// update rotate menu and toggle bars
					mFooterItemClick = false;

					if(mItem.getPrivilege()!=null && (mItem.getPrivilege().equalsIgnoreCase(UserPrivilege.READ_ONLY)
							|| mItem.getPrivilege().equalsIgnoreCase(UserPrivilege.NO_PRIVILEGE)
							|| mItem.getPrivilege().equalsIgnoreCase(UserPrivilege.UPLOAD))){
						mMenuRotate.setVisible(false);
					}else if(!UITool.isVideo(mList.get(currentIndex).getName())
							&& !mList.get(currentIndex).getName().toLowerCase().endsWith(".gif")
							&& (mItem.getAlbumPath().contains(Environment.getExternalStorageDirectory().toString())
									|| !(MainActivity.currentFragment instanceof FragmentOfflinePhoto)
									&& !(SearchActivity.currentFragment instanceof FragmentOfflinePhotoSearch))){
						if(!mItem.getAlbumPath().contains(Environment.getExternalStorageDirectory().toString())
								&& !(MainActivity.currentFragment instanceof FragmentOfflinePhoto)
								&& !(SearchActivity.currentFragment instanceof FragmentOfflinePhotoSearch)) {
							if(mCurrentAlbumPrivilege == null){
								mMenuRotate.setVisible(true);
							}else if(Integer.parseInt(mCurrentAlbumPrivilege)<4)
								mMenuRotate.setVisible(false);
							else
								mMenuRotate.setVisible(true);
						} else {
							mMenuRotate.setVisible(true);
						}
					}else{
						mMenuRotate.setVisible(false);
					}				
					
					// While the gallery shows, a swipe or a tap hides the bars and a footer click
					// leaves them; while it is hidden only a tap brings them back.
					if (gallery.getVisibility() == View.VISIBLE) {
						switch (intent.getIntExtra("gestureType", GS_SCROLL)) {

						case GS_SCROLL:
							// 上一動做是用手切換到左右一張圖，要收起
							showHideBars(false);
							break;

						case GS_FULL_CLICK:
							// 點擊一次螢幕要收起
							showHideBars(false);
							break;

						default:
							break;
						}

					} else {

						switch (intent.getIntExtra("gestureType", GS_SCROLL)) {

						// 上一動是 點擊一次螢幕
						// 要切換開關目前的狀態
						case GS_FULL_CLICK:
							showHideBars(true);
							break;

						default:
							break;
						}
					}
				}

				if (action == 2) {// hide toolbar
					// The gallery and toolbar are hidden only if the gallery is visible at that
					// moment.
					if (gallery.getVisibility() == View.VISIBLE) {
						Animation animation = AnimationUtils.loadAnimation(
								FullscreenActivity.this, R.anim.footer_disappear);
						gallery.setAnimation(animation);
						gallery.setVisibility(View.GONE);
						animation = AnimationUtils.loadAnimation(
								FullscreenActivity.this,
								R.anim.toper_disappear_translate);
						mToolbar.setAnimation(animation);
						mToolbar.setVisibility(View.GONE);
					}
				}
			}
		};
		// Registered on the activity, so the sendBroadcast calls in this class reach it; onDestroy
		// unregisters it.
		this.registerReceiver(mReciever, filter);

	}

	/**
	 * Shows or hides the toolbar and gallery together with slide animations; the comment button
	 * shows only for online photos. When showing, the strip scrolls to currentIndex and highlights
	 * it, so it matches the pager.
	 */
	private void showHideBars(boolean show) {
		if (show) {
			if(mItem.getAlbumPath().contains(Environment.getExternalStorageDirectory().toString())
					|| MainActivity.currentFragment instanceof FragmentOfflinePhoto
					|| SearchActivity.currentFragment instanceof FragmentOfflinePhotoSearch) {
				mCommentFab.setVisibility(View.GONE);
			}else{
				mCommentFab.setVisibility(View.VISIBLE);
				mCommentFab.show();
			}
			Animation animation = AnimationUtils.loadAnimation(FullscreenActivity.this,	R.anim.footer_appear);
			gallery.setAnimation(animation);
			gallery.setVisibility(View.VISIBLE);
			animation = AnimationUtils.loadAnimation(FullscreenActivity.this,	R.anim.toper_appear_translate);
			mToolbar.setAnimation(animation);
			mToolbar.setVisibility(View.VISIBLE);
			gallery.setSelection(currentIndex);
			((GalleryAdapter) gallery.getAdapter()).setSelectItem(currentIndex);
		} else {
			mCommentFab.setVisibility(View.GONE);
			mCommentFab.hide();
			Animation animation = AnimationUtils.loadAnimation(this,R.anim.footer_disappear);
			gallery.setAnimation(animation);
			gallery.setVisibility(View.GONE);
			animation = AnimationUtils.loadAnimation(this,R.anim.toper_disappear_translate);
			mToolbar.setAnimation(animation);
			mToolbar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		currentIndex = position;
		((GalleryAdapter) gallery.getAdapter()).setSelectItem(currentIndex);
		// Makes the onPageSelected that follows report GS_FOOTER_CLICK, so the bars stay open
		// after a thumbnail tap.
		mFooterItemClick = true;
		// notify pager view be change!!
		pager.setCurrentItem(currentIndex);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SDAuthenticationHelper.ACTION_DO_SAVED_ACTION) {
		    if (data != null) {
		        Uri treeUri = data.getData();
		        String fullPathFromTreeUri = UtilGetDocumentFile.getInstance().getFullPathFromTreeUri(this, treeUri);
		        // For example, granting a tree whose full path is a prefix of the album path
		        // passes; any other tree shows auth_failed.
		        if (mItem.getAlbumPath().startsWith(fullPathFromTreeUri)) {
		            getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		            onMenuItemClick.onMenuItemClick(mCurrentMenuItem);
		        } else {
		            Toast.makeText(this, getString(R.string.auth_failed), Toast.LENGTH_LONG).show();
		        }
		    } else {
		        Toast.makeText(this, getString(R.string.auth_failed), Toast.LENGTH_LONG).show();
		    }
		}else if(requestCode == 2006){
			if(data != null){
				ArrayList<String> actionList;
				ItemFile item = mList.get(currentIndex);
				String path = mList.get(currentIndex).getPhotoPath();
	      		actionList = new ArrayList<String>();
	      		actionList.add(path);
				mGlobal.setLocalTargetPath(data.getStringExtra("path"));
				switch (mCurrentMenuAction) {
				case R.id.action_download:
					// The session cookie is handed to DownloadHelper before the task is written.
					DownloadHelper.setCookie(WebServer.getCookie());
					new TaskBuildDownloadList(item).execute();
					break;
				case R.id.action_copy:
					mUtilImageCopyMove.setActionType(UtilImageCopyMove.TYPE_COPY);
					mUtilImageCopyMove.imageCopyMove(actionList);
					break;
				case R.id.action_move:
					mUtilImageCopyMove.setActionType(UtilImageCopyMove.TYPE_MOVE);
					mUtilImageCopyMove.imageCopyMove(actionList);
					break;
				}
			}
		}else if(requestCode == 2007){
			if(data != null){
				mGlobal.setOnlineTargetPath(data.getStringExtra("path"));
				ItemFile item = mList.get(currentIndex);
				switch (mCurrentMenuAction) {
				case R.id.action_upload:
					UploadHelper.setCookie(WebServer.getCookie());
					UploadHelper.setHost(WebServer.getIpUrl());
					// The upload entries go to UploadHelper's lists first, then the upload starts.
					buildUploadList(item);					
					Toast.makeText(this, getString(R.string.ADD_TO_TASK_UPLOAD, 1),	Toast.LENGTH_SHORT).show();
					UploadHelper.getInstance(this).startUpload();
					break;
				case R.id.action_copy:
					mUtilImageCopyMove.setActionType(UtilImageCopyMove.TYPE_COPY);
					mUtilImageCopyMove.imageCopyMove(null,false,item.getAlbumID(),mGlobal.getOnlineTargetPath(),"["+item.getAlbumID()+","+item.getPhotoID()+"]");
					break;
				case R.id.action_move:
					mUtilImageCopyMove.setActionType(UtilImageCopyMove.TYPE_MOVE);
					mUtilImageCopyMove.imageCopyMove(null,true,item.getAlbumID(),mGlobal.getOnlineTargetPath(),"["+item.getAlbumID()+","+item.getPhotoID()+"]");
					break;
				}
			}
		}
		// Result code 5 from any child screen is passed on to this activity's caller, and the
		// viewer closes.
		if(resultCode == 5){
			setResult(resultCode, data);
			finish();
		}
	}

	/**
	 * Writes a one-file download task to TaskDBHelper: a task row and a detail row whose URL
	 * depends on the file type (video_stream with the session id, raw_image, or the original-size
	 * image with mtime). Videos and raw files also start TaskGetThumbnails to save a preview. The
	 * returned TaskInfo is only built in memory with the same task id.
	 */
	private TaskInfo buildDownloadList(ItemFile item) {
		String mTaskId = String.valueOf((UUID.randomUUID()));
		TaskInfo mTaskInfo = new TaskInfo();
		mTaskInfo.setChildCount(String.valueOf(1));
		mTaskInfo.setFileName("Task 1");
		mTaskInfo.setIsComplete("false");
		mTaskInfo.setIsDownload("false");
		mTaskInfo.setMTime(String.valueOf(System.currentTimeMillis()));
		mTaskInfo.setPath("");
		mTaskInfo.setTargetPath("");
		mTaskInfo.setTaskId(mTaskId);
		mTaskInfo.setProgress(0);

		String mUrl;
		String mParentId = item.getAlbumID();
		TaskDBHelper.getInstance(this).insertTaskInfo(mTaskId,String.valueOf(1), "true", "Task 1", "0",String.valueOf(System.currentTimeMillis()),"");
		if (UITool.isVideo(item.getName())) {
			mUrl = WebServer.getIpUrl()	+ "/photo-gallery/api/video/video_stream"+File.separator+ mParentId+File.separator+item.getPhotoID()+ "?ssid="	+ WebServer.cookie.getValue();
			// The detail key is the current time with a digit appended as text: videos add "1",
			// raw files "3" and images "5", so a time of 1234 gives "12341".
			TaskDBHelper.getInstance(this).insertTaskDetailInfo(mTaskId, "true",	mUrl,	item.getName(), mGlobal	.getLocalTargetPath(),	"false", "0", String.valueOf(System.currentTimeMillis()+"1"), mUrl);

			String thumbnailParent = Environment.getExternalStorageDirectory() + "/AiFoto/.Cache/VideoThumbnails";
			new TaskGetThumbnails(item,thumbnailParent).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
		} else if (UITool.isRawType(item.getName())) {
			mUrl = WebServer.getIpUrl()	+ "/photo-gallery/api/raw/raw_image" + File.separator	+ mParentId + File.separator + item.getPhotoID();
			TaskDBHelper.getInstance(this).insertTaskDetailInfo(mTaskId, "true",mUrl,item.getName(), mGlobal.getLocalTargetPath(),"false", "0", String.valueOf(System.currentTimeMillis()+"3"), mUrl);

			String thumbnailParent = Environment.getExternalStorageDirectory()
					+ "/Android/data/com.velveza.aifoto/cache/.thumbnails";
			new TaskGetThumbnails(item, thumbnailParent).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			mUrl = WebServer.getIpUrl()	+ "/photo-gallery/api/photo/image" + File.separator + mParentId+ File.separator	+ item.getPhotoID()+ "?size=O&mtime="	+ item.getMTime();
			TaskDBHelper.getInstance(this).insertTaskDetailInfo(mTaskId, "true",mUrl,item.getName(), mGlobal.getLocalTargetPath(), "false", "0", String.valueOf(System.currentTimeMillis()+"5"),mUrl);
		}
		TaskDBHelper.getInstance(this).startTransaction();
		return mTaskInfo;
	}

	/**
	 * Downloads the original-size image for a video or raw item and saves it as parent/name. On
	 * success the bitmap is recycled and the item is recorded with saveRawFileIntoDB under the
	 * local target path; the result is true only when a bitmap came back.
	 */
	private class TaskGetThumbnails extends AbstractAsyncTask<Void, Void, Boolean> {
		String parent;
		ItemFile item;
		Bitmap bitmap;

		public TaskGetThumbnails(ItemFile item, String parent) {
			this.item = item;
			this.parent = parent;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
				CGIController.getInstance(FullscreenActivity.this).saveRawFileIntoDB(item,mGlobal.getLocalTargetPath());
			}
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {

			String mUri;
			String mParentId = item.getAlbumID();
			mUri = WebServer.getIpUrl() + "/photo-gallery/api/photo/image"	+ File.separator	+ mParentId + File.separator + item.getPhotoID();
			Map<String, String> mMap = new HashMap<String, String>();
			mMap.put("size", "O");
			mMap.put("mtime", item.getMTime());

			AsyncImageFileLoader mAsyncImageFileLoader = new AsyncImageFileLoader(FullscreenActivity.this);
			try {
				File thumbnailFile = new File(parent);
				// The thumbnail folder and its parents are created before saving.
				thumbnailFile.mkdirs();
				bitmap = (Bitmap) mAsyncImageFileLoader.getArtworkFromInternet(FullscreenActivity.this, mUri, mMap, true).get("found");
				mAsyncImageFileLoader.saveToFolder(thumbnailFile.getPath()+ File.separator + item.getName(),bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bitmap != null;
		}
	};

	/**
	 * Queues a one-file upload: a parent task with child count 1 and a detail entry with child
	 * count -1 that holds the local file path and the online target, both under the same random
	 * task id.
	 */
	private void buildUploadList(ItemFile item) {

		String mTaskId = String.valueOf((UUID.randomUUID()));
		TaskInfo mTaskInfo = new TaskInfo();
		mTaskInfo.setChildCount(String.valueOf(1));
		mTaskInfo.setFileName("Task 1");
		mTaskInfo.setIsComplete("false");
		mTaskInfo.setIsDownload("false");
		mTaskInfo.setMTime(String.valueOf(System.currentTimeMillis()));
		mTaskInfo.setPath("");
		mTaskInfo.setTargetPath("");
		mTaskInfo.setTaskId(mTaskId);
		mTaskInfo.setProgress(0);
		UploadHelper.getInstance(this).addTaskList(mTaskInfo);

		TaskInfo mTaskDetailInfo = new TaskInfo();

		mTaskDetailInfo.setChildCount("-1");
		mTaskDetailInfo.setFileName(item.getName());
		mTaskDetailInfo.setIsComplete("false");
		mTaskDetailInfo.setIsDownload("false");
		mTaskDetailInfo.setMTime(String.valueOf(System.currentTimeMillis()));
		mTaskDetailInfo.setPath(item.getPhotoPath());
		mTaskDetailInfo.setTargetPath(mGlobal.getOnlineTargetPath());
		mTaskDetailInfo.setTaskId(mTaskId);
		mTaskDetailInfo.setProgress(0);
		UploadHelper.getInstance(this).addDetailList(mTaskDetailInfo);
	}

	/**
	 * Notice that cannot be cancelled and has no negative button, so OK is the only way out; OK
	 * opens the stream URL in an external player.
	 */
	public void showVideoPlayNotifyDialog(final Context context, final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.CONFIRMATION));
		builder.setMessage(context.getString(R.string.VIDEO_PLAY_ISSUE));
		builder.setIcon(context.getResources().getDrawable(
				android.R.drawable.stat_sys_warning));
		builder.setCancelable(false);
		builder.setPositiveButton(context.getString(R.string.OK),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent goVideoPlayer = new Intent();
						goVideoPlayer.setAction(Intent.ACTION_VIEW);
						goVideoPlayer.setDataAndType(Uri.parse(url), "video/*");
						goVideoPlayer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_SINGLE_TOP);
						context.startActivity(goVideoPlayer);
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Asks whether to go on when a download limit, given in MB, is reached. YES opens the local
	 * browser with request 2006, and the download is queued once a folder comes back.
	 */
	protected void showDownloadLimitDialog(int size) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.CONFIRMATION));
		builder.setMessage(getString(R.string.REACH_DOWNLOAD_LIMIT,	size + " MB"));
		builder.setNegativeButton(getString(R.string.CANCEL),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss();
					}
				});
		builder.setPositiveButton(getString(R.string.YES),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						Intent download_intent = new Intent();
						download_intent.setClass(mContext,TargetBrowserLocal.class);
						startActivityForResult(download_intent, 2006);
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	//Overwrite this method if you need to check some RESTRICTION before upload
	protected boolean isUploadValid(Context context) {
		return true;
	}
	
	private View.OnClickListener onCommentClickListener = new View.OnClickListener() {			
		// Opens the comments screen through the blur utility for the photo at currentIndex.
		@Override
		public void onClick(View v) {
			UtilImageBlur.getInstance(mContext)
				.startImageBlurTask(mViewPagerLayout, false , mList.get(currentIndex),Comments.class);			
		}
	}; 
	/**
	 * Points the share provider at the current photo: the file itself when local, or <external
	 * cache>/<photoId>.jpg when online. From M on, the URI goes through FileProvider with a read
	 * grant. Nothing happens until onPrepareOptionsMenu has created a provider.
	 */
	private void resetShareIntent(){
		if (mShareActionProvider != null) {
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			if (mItem.getAlbumPath().contains(Environment.getExternalStorageDirectory().toString())
					|| MainActivity.currentFragment instanceof FragmentOfflinePhoto
					|| SearchActivity.currentFragment instanceof FragmentOfflinePhotoSearch) {
				File file = new File(mList.get(currentIndex).getPhotoPath());
				Uri uri = Uri.fromFile(file);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					uri = FileProvider.getUriForFile(this, "com.velveza.aifoto.provider", file);
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			} else {
				File file = new File(mContext.getExternalCacheDir() + File.separator + mList.get(currentIndex).getPhotoID() + ".jpg");
				Uri uri = Uri.fromFile(file);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					uri = FileProvider.getUriForFile(this, "com.velveza.aifoto.provider", file);
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			}
			shareIntent.setType("image/*");
			mShareActionProvider.setShareIntent(shareIntent);
		}
	}

	/**
	 * Shows a loading dialog while buildDownloadList writes to the database in the background,
	 * then starts the download helper and reports one task added.
	 */
	private class TaskBuildDownloadList extends AbstractAsyncTask<Void, Void, Void> {
		ProgressDialog mDialog;
		TaskInfo mTaskInfo;
		ItemFile mItem;

		public TaskBuildDownloadList(ItemFile item) {
			mItem = item;
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			mTaskInfo = buildDownloadList(mItem);
			return null;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = ProgressDialog.show(FullscreenActivity.this, "",	getString(R.string.LOADING));
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			DownloadHelper.getInstance(FullscreenActivity.this).initDownload();
			Toast.makeText(FullscreenActivity.this, getString(R.string.ADD_TO_TASK_DOWNLOAD, 1),Toast.LENGTH_SHORT).show();
		}
	}

	private class InitialListTask extends AbstractAsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... arg0) {
			int mPos = getIntent().getExtras().getInt("mPos");
			// The limit rounds the start position up to the next whole hundred so the starting
			// photo is included: mPos 0 gives 100, 150 gives 200, 299 gives 300.
			String mLimit = String.valueOf(((mPos/100)+1)*100);
			initialPhotoList("0" , mLimit);			
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// mList is replaced only here, on the UI thread, after the background build.
			mList = mLoadedList;
			
			// An empty result, for example after a failed request or after deleting the last
			// photo, closes the viewer.
			if (mList == null || mList.size() == 0)
				finish();
			else {
				currentIndex = getCurrentIndex(mType, mPhotoPath);
				if (currentIndex != -1) {
					setViewPager(currentIndex);
					setGallery(currentIndex);
				}
				// The first page does not fire onPageSelected, so its comment badge and share
				// intent are set here.
				if(mList.get(currentIndex).getComments() != null){
					int comments = Integer.parseInt(mList.get(currentIndex).getComments()[0]);
					LayerDrawable icon = (LayerDrawable)mCommentFab.getIconDrawable();
					LocalTool.setBadgeCount(mContext, icon, comments);
				}
				resetShareIntent();
			}
		}
	}
	
	/**
	 * Reloads from start 0 with 100 more than the current size (200 gives limit 300), puts the new
	 * list into both adapters, then broadcasts action 1 so the menus and bars match the current
	 * page.
	 */
	private class TaskLoadMore extends AbstractAsyncTask<Void, Void, Void>{
		
		@Override
		protected Void doInBackground(Void... arg0) {
			String mLimit = String.valueOf(mList.size() + 100);
			initialPhotoList("0" , mLimit);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mList = mLoadedList;
			if (mList == null || mList.size() == 0) {
				finish();
			}else{
				 ((ViewPagerAdapter) pager.getAdapter()).setList(mList);
				((GalleryAdapter) gallery.getAdapter()).setItems(mList);
				((GalleryAdapter) gallery.getAdapter()).notifyDataSetChanged();
				Intent intent = new Intent("fullscreen_filter");
				intent.putExtra("action", 1);
				intent.putExtra("gestureType", mFooterItemClick ? GS_FOOTER_CLICK : GS_SCROLL);
				sendBroadcast(intent);
				invalidateOptionsMenu();
			}
		}
	}
	
}
