/*
 * Holds app-wide state as the Android Application. It configures the image loader with a URI-aware
 * decoder, enables the passcode lock with Launcher exempt, creates the upload helper and registers
 * a media observer. Activities share the local, online and instant target paths and the
 * verified-album list through it. The transition timer works with BaseActivity: onPause starts a
 * two-second timer that sets wasInBackground, and onResume reads that flag before
 * stopActivityTransitionTimer cancels the timer and clears the flag.
 */
package com.velveza.aifoto;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;

import com.velveza.aifoto.utilities.UtilUriObserver;
import com.velveza.decoder.SmartUriDecoder;
import com.velveza.library.login.Server;
import com.velveza.ui.uploadhelper.UploadHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecoder;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.wordpress.passcodelock.AppLockManager;

public class Global extends Application {
	public static boolean DEBUG_MODE = true;
	public static boolean UPDATE_MEDIA_SOURCE = false;
	
	/**
	 * A pause that lasts longer than this without a resume counts as going to the background.
	 */
	private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;
	private Timer mActivityTransitionTimer;
	private TimerTask mActivityTransitionTimerTask;
	/**
	 * Set by the timer's thread and cleared by stopActivityTransitionTimer.
	 */
	public boolean wasInBackground;
	
	public Server mAutoAiMasterServer;
	public boolean mAutoAiMaster = false;
	public boolean goManager = false;
	
	public static ImageLoaderConfiguration config;
	
	public LruCache<String, Bitmap> lruImageCache;
	
	public String mLocalTargetPath;
	public String mOnlineTargetPath;
	public String mInstantTargetPath;
	
	/**
	 * Duplicates are kept, and lookups use String.equals, so a path must match exactly to count as
	 * verified.
	 */
	private ArrayList<String> mVerifiedAlbums;

	public ArrayList<Uri> mShareExternalUris;
	
	@Override
	public void onCreate() {
		super.onCreate();
		mVerifiedAlbums = new ArrayList<String>();
		
		initImageLoader(getApplicationContext());
		
		// Password lock feature, if user has enable the lock feature
		AppLockManager.getInstance()
				.enableDefaultAppLockIfAvailable(Global.this);
		// Activities excluded from the lock
		String[] disableLockActs =	{"Launcher"};
		// The passcode lock leaves the activities named here unlocked.
		AppLockManager.getInstance().getCurrentAppLock()
				.setDisabledActivities(disableLockActs);

		UtilUriObserver observer = new UtilUriObserver(new Handler());

		// Create Upload Singleton
		UploadHelper.getInstance(this);
		
		ContentResolver cr = getApplicationContext().getContentResolver();
		// The observer watches only the external audio media URI, without descendants, and stays
		// registered for the application's lifetime.
		cr.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false, observer);
	}

	public static void initImageLoader(Context context){
		BaseImageDecoder mBaseDecoder = new BaseImageDecoder(false);
		// The base decoder is created with logging off and wrapped by SmartUriDecoder, which
		// receives the content resolver for URI decoding.
		ImageDecoder mUriDecoder = new SmartUriDecoder(context.getContentResolver(), mBaseDecoder);

		config = new ImageLoaderConfiguration.Builder(context)
			.imageDecoder(mUriDecoder)
			.build();
		// ImageLoader ignores init after its first configuration, so a repeat call to
		// initImageLoader does not replace the configuration.
		ImageLoader.getInstance().init(config);
	}
	
	public ImageLoader getImageLoader(){
		return ImageLoader.getInstance();
	}
	
	public void setLocalTargetPath(String path) {
		this.mLocalTargetPath = path;
	}
	
	public void setOnlineTargetPath(String path) {
		this.mOnlineTargetPath = path;
	}
	
	public void setInstantTargetPath(String path) {
		this.mInstantTargetPath = path;
	}
	
	public String getLocalTargetPath() {
		return mLocalTargetPath;
	}
	
	public String getOnlineTargetPath() {
		return mOnlineTargetPath;
	}
	
	public String getInstantTargetPath() {
		return mInstantTargetPath;
	}
	
	public void insertVerifiedAlbum(String mPath) {
		mVerifiedAlbums.add(mPath);
	}
	
	public boolean isAlbumVerified(String mPath) {
		return mVerifiedAlbums.contains(mPath);
	}
	
	public void clearVerifiedAlbumRecord() {
		mVerifiedAlbums.clear();
	}
	
	public void startActivityTransitionTimer() {
        // A fresh Timer is made on each pause because a cancelled Timer cannot schedule again.
        this.mActivityTransitionTimer = new Timer();
        this.mActivityTransitionTimerTask = new TimerTask() {
            public void run() {
                wasInBackground = true;
            }
        };
        
        this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask, MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    public void stopActivityTransitionTimer() {
        if (this.mActivityTransitionTimerTask != null) {
            this.mActivityTransitionTimerTask.cancel();
        }

        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer.cancel();
        }

        // The flag is cleared after cancelling, so it is reset even if the task has already fired.
        this.wasInBackground = false;
    }
}
