/*
 * Runs a full-screen camera screen that shows a live preview, takes photos, saves them to a local
 * album folder and can queue them for upload to an online folder. A shutter tap disables the
 * shutter, mutes the system stream and starts autofocus. When focus completes the picture is
 * taken, and the JPEG callback starts RefreshTask, which writes the rotated file in the background
 * and restarts the preview. Its main-thread completion queues the upload, unmutes the stream,
 * reloads the preview list and re-enables the shutter. The Camera object belongs to CameraSurface,
 * so every handler fetches it again after reinitialising the surface.
 */
package com.velveza.aifoto.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.velveza.aifoto.FullscreenActivity;
import com.velveza.aifoto.Global;
import com.velveza.aifoto.R;
import com.velveza.aifoto.TargetBrowserLocal;
import com.velveza.aifoto.TargetBrowserOnline;
import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.database.DBHelper;
import com.velveza.aifoto.utilities.LocalTool;
import com.velveza.aifoto.utilities.UtilReconnection;
import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.library.login.WebServer;
import com.velveza.log.LogSaveTask;
import com.velveza.task.define.TaskInfo;
import com.velveza.ui.login.AlertMessageController;
import com.velveza.ui.login.ParamHolder;
import com.velveza.ui.uploadhelper.UploadHelper;
import com.velveza.ui.utilities.UITool;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CameraControl extends AppCompatActivity implements OnTouchListener, OnSeekBarChangeListener {

	static final String TAG = CameraControl.class.getName();
	private static int WRITE_REQUEST_CODE = 42;

	/**
	 * Filled by getLocationInfo from the first enabled provider with a last known fix; both stay
	 * 0.0 when no provider has one.
	 */
	public static Double GPS_LONG = 0.0;
	public static Double GPS_LAT = 0.0;
	private ImageLoader mImageLoader = ImageLoader.getInstance();
    private LocationManager mLocationManager;
    private Location mLocation;

	private DisplayImageOptions mDisplayImageOptions;
	private UtilCamera mUtilCamera;
	private UITool.AnimateFirstDisplayListener mAnimateFirstDisplayListener;

	/**
	 * Always exists after onCreate. Photos that will be uploaded are saved here rather than in
	 * mTargetPath.
	 */
	private String mDefaultCameraPath = Environment.getExternalStorageDirectory() + "/AiFoto/AiFotoCamera";
	/**
	 * Local album whose name is the toolbar title and whose photos feed the review thumbnail; set
	 * by setTargetPath and by the local browser result.
	 */
	private String mTargetPath = Environment.getExternalStorageDirectory() + "/AiFoto/AiFotoCamera";
	private boolean mCameraGrid = false;
	private boolean mCameraFlash = false;
	private boolean mCameraFaceFront = false;
	/**
	 * Lens string passed to rotate_image; kept in step with mCameraFaceFront by the switch button,
	 * or by initialCamera when the device has one camera.
	 */
	private String mOnlyBackOrFront = "back";
	/**
	 * True in portrait, false in landscape, as set by onConfigurationChanged; passed to
	 * rotate_image with every capture.
	 */
	private boolean mNeedRotate = true;

	private AlertMessageController mAlertMessageController;
	private FrameLayout mCameraFocusFrame;
    private CameraSurface mCameraSurface;
    private ImageView mPhotoReview;
    private ImageView mPhotoShutter;
    private ImageView mPhotoSwitch;
    private ProgressBar mProgressBar;
    private SquareView mSQV;
    private FocusView mFocusSquare;
    private SeekBar mCameraSeekBar;
	private Toolbar mToolbar;

	private Camera mCamera;
	private Global mGlobal;
	private LocalTool mLocalTool;
	private DBHelper mDBHelper;
	private Activity mContext;
	private AudioManager mAudioManager;
	private Handler mHandler;
	private RefreshTask mRefreshTask;
	private ArrayList<ItemFile> mPreviewList;

	/**
	 * Filled by setDisplaySize and passed to every SquareView the grid creates.
	 */
	private float width; 
	private float height; 
	private MenuItem mMenuFlash;
	private MenuItem mMenuGrid;
	private MenuItem mMenuLocal;
	private MenuItem mMenuOnline;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

		setTheme(R.style.FullscreenTheme);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Small devices, judged by UITool's inch threshold, are locked to portrait.
		if (UITool.getDeviceInch(this) <= UITool.ROTATE_DEVICE_INCH)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.activity_camera);
		// Order matters: init creates mLocationManager and the display size used by
		// getLocationInfo and findViews. findViews binds mCameraSurface and mPhotoSwitch for
		// initialCamera. setTargetPath runs before setToolbar because the title comes from
		// mTargetPath.
		init();
		getLocationInfo();
		findViews();
		initialCamera();
		setTargetPath();
		setToolbar();
		buildDefaultCameraFolder();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// LogSaveTask is started by the shutter listener and stopped here; onResume checks the
		// connection again.
		UtilReconnection.getInstance(this).cancelDialog();
		LogSaveTask.getInstance(this).stopTask(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		UtilReconnection.getInstance(this).checkConnectionValid(this);
	}

	private void init() {
		mContext = this;
        mGlobal = (Global) getApplicationContext();
		mLocalTool = LocalTool.getInstance(this);
        mDBHelper = new DBHelper(this);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	    mHandler = new Handler();
		setDisplaySize();
		setReviewImageOptions();
		mUtilCamera = UtilCamera.getInstance(this);
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
	}
	
	private void findViews() {
	    mToolbar = (Toolbar) findViewById(R.id.camera_toolbar);
        mCameraSurface = (CameraSurface) findViewById(R.id.camera_surface);
        mCameraFocusFrame = (FrameLayout) findViewById(R.id.camera_surface_frame);
        mCameraSeekBar = (SeekBar) findViewById(R.id.camera_zoom);
	    mPhotoReview = (ImageView) findViewById(R.id.image_review);
	    mPhotoShutter = (ImageView) findViewById(R.id.image_shutter);
	    mPhotoSwitch = (ImageView) findViewById(R.id.image_switch);
	    mProgressBar = (ProgressBar) findViewById(R.id.progressbar_review);
	    // Only added to the frame when the grid is switched on, and the grid toggle then replaces
	    // it with a fresh instance.
	    mSQV = new SquareView(this, width, height);
	    setViews();
	}
	
	private void setViews() {
	    mPhotoReview.setOnClickListener(mImageReviewClickListener);
	    mPhotoShutter.setOnClickListener(mCameraShutterListener);
	    mPhotoSwitch.setOnClickListener(mCameraSwitchClickListener);
	    mCameraSeekBar.setOnSeekBarChangeListener(this);
	    mCameraSurface.setOnTouchListener(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Any other orientation value leaves mNeedRotate as it was.
		switch(newConfig.orientation){
			case Configuration.ORIENTATION_PORTRAIT:
				mNeedRotate = true;
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				mNeedRotate = false;
				break;
		}
		// The camera is released and reopened for the new orientation. 1 and 0 equal
		// CAMERA_FACING_FRONT and CAMERA_FACING_BACK, the values the other handlers pass to
		// initialCamera.
		mCamera = mCameraSurface.getCamera();
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
		if (mCameraFaceFront)
			mCameraSurface.initialCamera(1);
		else
			mCameraSurface.initialCamera(0);
		mCamera = mCameraSurface.getCamera();
		Camera.Parameters param = mCamera.getParameters();
		param.getSupportedFlashModes();

		mCamera.setParameters(param);
		mCamera.startPreview();
	}

    private void getLocationInfo() {
        // getProviders(true) returns enabled providers only. The loop stops at the first non-null
        // last known location. No location updates are requested, so the fix may be old.
        List<String> mProviders =  mLocationManager.getProviders(true);
		for (int i=0; i<mProviders.size(); i++)
		{
            mLocation = mLocationManager.getLastKnownLocation(mProviders.get(i));
			if(mLocation != null)
            	break;
		}

        if (mLocation != null)
        {
            GPS_LONG = mLocation.getLongitude();
            GPS_LAT = mLocation.getLatitude();
        }
    }
	
	private void setDisplaySize() {
	    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        width = display.getWidth();
        height = display.getWidth();
	}
	
    private void setReviewImageOptions() {
        mDisplayImageOptions = UITool.setBitmapOptions(
                getResources().getDimensionPixelSize(R.dimen.camera_review_image_size),
                getResources().getDimensionPixelSize(R.dimen.camera_review_image_size),
                true, true, R.drawable.status_unknown_press, R.drawable.status_unknown_press, R.drawable.status_loading);
        mAnimateFirstDisplayListener = new UITool.AnimateFirstDisplayListener();
    }

	private void setToolbar() {
		// Shows the last path segment, e.g. ".../AiFoto/AiFotoCamera" gives "AiFotoCamera". A path
		// with no slash gives lastIndexOf -1 + 1 = 0, which is the whole string.
		mToolbar.setTitle(mTargetPath.substring(mTargetPath.lastIndexOf("/") + 1));
		mToolbar.setTitleTextColor(getResources().getColor(R.color.white));
		mToolbar.setBackgroundColor(getResources().getColor(R.color.black_40));
		setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
		mToolbar.setOnMenuItemClickListener(onMenuItemClick);
		mToolbar.setNavigationOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	private void initialCamera() {
		mCamera = mCameraSurface.getCamera();
		// With one camera the switch button is hidden. Id 0 (the value of CAMERA_FACING_BACK) is
		// then the only camera, and its reported facing picks the lens string.
		if (Camera.getNumberOfCameras() <= 1) {
			mPhotoSwitch.setVisibility(View.GONE);
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(CameraInfo.CAMERA_FACING_BACK, info);
			if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
				mOnlyBackOrFront = "back";
			} else {
				mOnlyBackOrFront = "front";
			}
		}
	}

	private void setTargetPath() {
		// An "album" extra containing "/" is taken as a local folder path. A plain name keeps the
		// default local folder and becomes the online target path. "default" gives an empty online
		// path, which turns uploads off in RefreshTask.
		if (getIntent().getExtras().getString("album").contains("/")) {
			String receivePath = getIntent().getExtras().getString("album");
			if (receivePath.equalsIgnoreCase("default"))
				mTargetPath = mDefaultCameraPath;
			else
				mTargetPath = receivePath;
		} else {
			mTargetPath = mDefaultCameraPath;
			if (getIntent().getExtras().getString("album").equalsIgnoreCase("default"))
				mGlobal.setOnlineTargetPath("");
			else
				mGlobal.setOnlineTargetPath(getIntent().getExtras().getString("album"));
		}
		// Reloads the preview list for the chosen folder off the main thread.
		new ResetPreviewListTask(mTargetPath).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
	}
	
    private void buildDefaultCameraFolder() {
        File tmpFile = new File(mDefaultCameraPath);
        // The folder is created, and registered as a media source filter in DBHelper, only when it
        // is missing.
        if (tmpFile.exists() == false) {
            tmpFile.mkdirs();
            mDBHelper.appendMediaSourceFilter(mDefaultCameraPath);
        }
	}
    
    private void resetPreviewList(String targetPath) {
    	// Runs on a worker thread inside ResetPreviewListTask. The list's last entry is what the
    	// thumbnail and the review click use.
    	mPreviewList = mDBHelper.getPhoto(targetPath);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_camera, menu);
        return true;
    }

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// Items are cached here so the click handler can swap the flash and grid icons.
		mMenuFlash = menu.findItem(R.id.action_camera_flash);
		mMenuGrid = menu.findItem(R.id.action_camera_grid);
		mMenuLocal = menu.findItem(R.id.action_camera_local);
		mMenuOnline = menu.findItem(R.id.action_camera_online);

		// The online-folder item is hidden while no server is selected, which is the same null
		// check that gates uploads.
		if (ParamHolder.mAiFotoSelServer == null) {
			mMenuOnline.setVisible(false);
		}
		
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			mMenuFlash.setVisible(true);
		} else {
			mMenuFlash.setVisible(false);
		}
    	return true;
    }

	@Override
	protected void onDestroy() {
		// A cancelled RefreshTask skips restarting the preview in its finally block.
		if (mRefreshTask != null && mRefreshTask.getStatus().equals(AbstractAsyncTask.Status.RUNNING)) {
			mRefreshTask.cancel(true);
		}
		super.onDestroy();
	}

    private Toolbar.OnMenuItemClickListener onMenuItemClick  = new Toolbar.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem item) {

			Intent intent;
			switch (item.getItemId()) {
			case R.id.action_camera_flash:
				// Flash is applied by releasing and reopening the camera with the current facing.
				// The mode is set only when the camera lists it as supported, and the icon follows
				// the toggle either way.
				mCameraFlash = !mCameraFlash;
				mCamera = mCameraSurface.getCamera();
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
				mCameraSurface.initialCamera(mCameraFaceFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
				mCamera = mCameraSurface.getCamera();
				Camera.Parameters param = mCamera.getParameters();
				List<String> flashModes = param.getSupportedFlashModes();
				if (mCameraFlash) {
					mMenuFlash.setIcon(getResources().getDrawable(R.drawable.ic_camera_flash_on));
					if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
						param.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
					}
				} else {
					mMenuFlash.setIcon(getResources().getDrawable(R.drawable.ic_camera_flash_off));
					if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
						param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					}
				}
				mCamera.setParameters(param);
				mCamera.startPreview();
				break;
			case R.id.action_camera_grid:
				// Switching on builds a new SquareView and adds it over the preview; switching off
				// removes the current one.
				mCameraGrid = !mCameraGrid;
				if (mCameraGrid) {
					mSQV = new SquareView(mContext, width, height);
					mCameraFocusFrame.addView(mSQV);
					mMenuGrid.setIcon(getResources().getDrawable(R.drawable.ic_camera_grid_on));
				} else {
					mCameraFocusFrame.removeView(mSQV);
					mMenuGrid.setIcon(getResources().getDrawable(R.drawable.ic_camera_grid_off));
				}
				break;
			case R.id.action_camera_local:
				intent = new Intent(mContext, TargetBrowserLocal.class);
				// 2006 and 2007 are the request codes onActivityResult uses to tell the local
				// folder result from the online one.
				startActivityForResult(intent, 2006);
				break;
			case R.id.action_camera_online:
				intent = new Intent();
				intent.setClass(mContext, TargetBrowserOnline.class);
				// Passed as the string "true", not a boolean.
				intent.putExtra("isFromSetting", "true");
				startActivityForResult(intent, 2007);
				break;
			}
			return true;
			
		}
    };
    
    private OnClickListener mImageReviewClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Does nothing when no photos are loaded; otherwise opens the last entry full screen
			// as an album item.
			if (mPreviewList == null || mPreviewList.size() < 1)
				return;
			ItemFile item = mPreviewList.get(mPreviewList.size() - 1);
			Intent intent_fullscreen = new Intent();
			intent_fullscreen.setClass(mContext, FullscreenActivity.class);
			intent_fullscreen.putExtra("type", "album");
			intent_fullscreen.putExtra("item", item);
			startActivity(intent_fullscreen);
		}
	};
	
	private OnClickListener mCameraSwitchClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Releases the current camera, flips the facing and the lens string used by
			// rotate_image, then reopens and restarts the preview.
			mCamera = mCameraSurface.getCamera();
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
			mCameraFaceFront = !mCameraFaceFront;
			int type;
			if (mCameraFaceFront){
                mOnlyBackOrFront = "front";
				type = Camera.CameraInfo.CAMERA_FACING_FRONT;
			}else{
                mOnlyBackOrFront = "back";
				type = Camera.CameraInfo.CAMERA_FACING_BACK;
			}
			mCameraSurface.initialCamera(type);
			mCamera = mCameraSurface.getCamera();
			mCamera.startPreview();
		}
	};

	private OnClickListener mCameraShutterListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Acts only while the preview is visible and the shutter is enabled. Disabling the
			// shutter blocks a second capture until RefreshTask.onPostExecute enables it again.
			// The system stream is muted here and unmuted there.
			if (mCameraSurface.getVisibility() == View.VISIBLE) {
				try {
					if (mPhotoShutter.isEnabled()) {
						LogSaveTask.getInstance(CameraControl.this).startTask(CameraControl.this);
						mPhotoShutter.setEnabled(false);
						mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
						mCameraSurface.getCamera().autoFocus(mAutoFocusCallback);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	private Camera.PictureCallback mCameraCallback = new Camera.PictureCallback() {
		
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// Kept in a field so onDestroy can cancel it.
			mRefreshTask = new RefreshTask(data);
			mRefreshTask.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
		}
	};
	
	private Camera.ShutterCallback mShtterCallback = new Camera.ShutterCallback() {
		
		@Override
		public void onShutter() {
		}
	};
	
	private AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback() {
		
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// The focus result is ignored, so the picture is taken whether or not focus locked.
			// The raw callback is null; the JPEG bytes go to mCameraCallback.
			camera.takePicture(mShtterCallback, null, mCameraCallback);
		}
	};
	
	private AutoFocusCallback mAutoFocusRepeatCallback = new AutoFocusCallback() {
		
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// Once tap-to-focus finishes, the focus square is removed on the main thread before
			// its 2-second timeout.
			mHandler.post(mFocusRun);
		}
	};
	
    private Runnable mFocusRun = new Runnable() {
		
		@Override
		public void run() {
			// Both the timeout and the focus callback post this runnable, so the second run finds
			// the square already null.
			if (mFocusSquare != null) {
				mCameraFocusFrame.removeView(mFocusSquare);
				mFocusSquare = null;
			}
		}
	};
	
	private Runnable mSeekBarRun = new Runnable() {
		
		@Override
		public void run() {
			// Hides the zoom bar; it is scheduled 3 seconds after a tap or after the seek bar is
			// released.
			mCameraSeekBar.setVisibility(View.GONE);
		}
	};
	
	private class ResetPreviewListTask extends AbstractAsyncTask<Void, Void, Void> {

		String targetPath;
		public ResetPreviewListTask(String targetPath) {
			this.targetPath = targetPath;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Waits 500 ms, then reloads the media store and reads the folder's photos from
				// the database.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mLocalTool.reloadMediaStore(mContext);
			resetPreviewList(targetPath);
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress bar replaces the thumbnail while loading. onPostExecute shows it again,
			// or keeps it hidden and disabled when the folder has no photos.
			mProgressBar.setVisibility(View.VISIBLE);
			mPhotoReview.setVisibility(View.INVISIBLE);
			mPhotoReview.setEnabled(false);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mProgressBar.setVisibility(View.GONE);
			mPhotoReview.setEnabled(true);
			mPhotoReview.setVisibility(View.VISIBLE);
			if (mPreviewList != null && mPreviewList.size() >= 1) {
				ItemFile item = mPreviewList.get(mPreviewList.size() - 1);
				mImageLoader.displayImage("file://" + item.getPhotoPath(),
						mPhotoReview, mDisplayImageOptions, mAnimateFirstDisplayListener);
			} else {
				mPhotoReview.setVisibility(View.INVISIBLE);
				mPhotoReview.setEnabled(false);
			}
		}
		
	}
	
	private class RefreshTask extends AbstractAsyncTask<Void, Void, Void> {
		
		byte data[];
		ItemFile itemFile;
		
		public RefreshTask(byte[] data) {
			this.data = data;
			itemFile = new ItemFile();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Named by the current time in milliseconds, e.g. 1500000000000 gives
				// "AiFoto_1500000000000.jpg".
				String fileName = String.format("AiFoto_%1$d.jpg", System.currentTimeMillis());
				String target;
				// Same condition as the upload check in onPostExecute: with no server or no online
				// path the photo goes to mTargetPath, otherwise to the default camera folder
				// before uploading.
				if (ParamHolder.mAiFotoSelServer == null || mGlobal.getOnlineTargetPath().equalsIgnoreCase(""))
					target = mTargetPath;
				else 
					target = mDefaultCameraPath;
					
				// rotate_image writes the JPEG bytes using the lens and rotate flag and returns
				// the file. The media scanner is then told about it and its name and path are
				// recorded for the upload.
				File file = mUtilCamera.rotate_image(target + "/" + fileName, data, mOnlyBackOrFront, mNeedRotate);
				LocalTool.notyfyMediaAdd(mContext, file);
				itemFile.setName(fileName);
				itemFile.setPhotoPath(file.getPath());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Android stops the preview after takePicture, so it is restarted here from the
				// worker thread, unless the task was cancelled.
				if (!isCancelled()) {
					if (mCameraSurface != null && mCameraSurface.getCamera() != null)
						mCameraSurface.getCamera().startPreview();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The cookie and host are copied from WebServer into UploadHelper before the task is
			// queued and the upload is started.
			if (ParamHolder.mAiFotoSelServer != null && !mGlobal.getOnlineTargetPath().equalsIgnoreCase("")) {
				UploadHelper.setCookie(WebServer.getCookie());
				UploadHelper.setHost(WebServer.getIpUrl());
                buildUploadList(itemFile);
                UploadHelper.getInstance(mContext).startUpload();
            }
			// Undoes the shutter listener's setup: unmutes, refreshes the thumbnail for
			// mTargetPath and re-enables the shutter.
			mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
			new ResetPreviewListTask(mTargetPath).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
			mPhotoShutter.setEnabled(true);
		}
		
	}
	
	private void buildUploadList(ItemFile item) {
        // Builds two linked records sharing one random UUID task id. The parent has childCount
        // "1", the name "Task 1" and empty paths. The detail has childCount "-1", the photo's name
        // and local path, and the online target path.
        String mTaskId =  String.valueOf(UUID.randomUUID());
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

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		Log.i(TAG, "onStartTrackingTouch");
		// Dragging cancels the pending hide of the zoom bar; letting go schedules it again after 3
		// seconds.
		mHandler.removeCallbacks(mSeekBarRun);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		Log.i(TAG, "onStopTrackingTouch");
		mHandler.postDelayed(mSeekBarRun, 3000);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// The maximum is reset to the camera's max zoom on every change. Only progress above 0 is
		// applied, using smooth zoom when supported and otherwise setting the zoom parameter
		// directly.
		mCameraSeekBar.setMax(mCameraSurface.getCamera().getParameters().getMaxZoom());
		mCameraSeekBar.setKeyProgressIncrement(1);
		if (progress > 0) {
			if (mCameraSurface.getCamera().getParameters().isSmoothZoomSupported()) {
				mCameraSurface.getCamera().startSmoothZoom(progress);
			} else if (mCameraSurface.getCamera().getParameters().isZoomSupported()) {
				Camera.Parameters param = mCameraSurface.getCamera().getParameters();
				param.setZoom(progress);
				mCameraSurface.getCamera().setParameters(param);
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touches that press on the preview draw a focus square, show the zoom bar for 3 seconds
		// and restart autofocus at that point.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (v.getId() == R.id.camera_surface) {
				float x = event.getX();
				float y = event.getY();
				// A 100-pixel square in view coordinates centred on the touch, used only for
				// drawing.
				Rect touchRect = new Rect(
						(int)(x - 50),
						(int)(y - 50),
						(int)(x + 50),
						(int)(y + 50));
				RectF mRectF = new RectF(touchRect);
				// Removes the previous square and its pending removal, so only one square and one
				// timer are live.
				if (mFocusSquare != null) {
					mCameraFocusFrame.removeView(mFocusSquare);
					mHandler.removeCallbacks(mFocusRun);
				}
				mFocusSquare = new FocusView(mContext, mRectF);
				mCameraFocusFrame.addView(mFocusSquare);
				//Auto remove square
				mHandler.postDelayed(mFocusRun, 2000);
				
				mCameraSeekBar.setVisibility(View.VISIBLE);
				mHandler.postDelayed(mSeekBarRun, 3000);
				// Stops any running autofocus before a new focus area is set.
				mCameraSurface.getCamera().cancelAutoFocus();
				//For SDK 4.0 or above
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					int maxFrame = mCameraSurface.getCamera().getParameters().getMaxNumFocusAreas();
					if (maxFrame > 0)
					{
						List<Camera.Area> focusList = new ArrayList<Camera.Area>();
						// Maps view pixels to the camera's -1000..1000 area space, e.g. on a
						// 1080-pixel-wide view x = 540 gives 540 * 2000 / 1080 - 1000 = 0 (centre)
						// and x = 0 gives -1000. The ±50 box is then clamped to that range.
						int fx = (int)(x * 2000 / v.getWidth() - 1000);
						int fy = (int)(y * 2000 / v.getHeight() - 1000);
						Rect focusRect = new Rect(
								Math.max(fx - 50, -1000),
								Math.max(fy - 50, -1000),
								Math.min(fx + 50, 1000),
								Math.min(fy + 50, 1000));
						// Weight 1000 is the top of Camera.Area's 1..1000 range. The same single
						// area is used for both focus and metering.
						Camera.Area focusArea = new Camera.Area(focusRect, 1000);
						focusList.add(focusArea);
						Camera.Parameters param = mCameraSurface.getCamera().getParameters();
						param.setFocusAreas(focusList);
						param.setMeteringAreas(focusList);
						mCameraSurface.getCamera().setParameters(param);
						mCameraSurface.getCamera().autoFocus(mAutoFocusRepeatCallback);
					}
				}
				else
				{
					mCameraSurface.getCamera().autoFocus(mAutoFocusRepeatCallback);
				}
			}
		}
		// Returning false leaves the touch unconsumed.
		return false;
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results without data are ignored. The local browser result changes the save folder, its
        // title and the preview list. The online browser result only changes the upload target
        // path and shows its name as the title.
        if (data != null) {
	        if (requestCode == 2006) {
				mTargetPath = data.getStringExtra("path");
				if (mTargetPath.contains("/"))
					mToolbar.setTitle(mTargetPath.substring(mTargetPath.lastIndexOf("/") + 1));
				else 
					mToolbar.setTitle(mTargetPath);
	        	new ResetPreviewListTask(mTargetPath).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
	        }
	        
	        if (requestCode == 2007)	{
				mGlobal.setOnlineTargetPath(data.getStringExtra("path"));
				mToolbar.setTitle(data.getStringExtra("name"));
	        }
        }
    }

}
