/*
 * Runs downloads and uploads in response to broadcasts. On start it registers one receiver for
 * DOWNLOAD_HELPER and one for UPLOAD_HELPER. DOWNLOAD_START with a session id sets up the download
 * helper and database helper and shows a notification. DOWNLOAD_UPDATE puts the reported progress
 * on the first incomplete task and refreshes the notification. The service stops itself once every
 * listed task is complete.
 */
package com.velveza.task.initiator;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.velveza.task.database.TaskDBHelper;
import com.velveza.task.define.TaskDefine;
import com.velveza.task.define.TaskInfo;
import com.velveza.ui.downloadhelper.DownloadHelper;
import com.velveza.ui.downloadhelper.R;
import com.velveza.ui.uploadhelper.UploadHelper;
import com.velveza.ui.utilities.UITool;

import java.util.ArrayList;

public class TaskService extends Service{
	
	/**
	 * Both helpers are created on first use, either by the start methods or by the receivers.
	 */
	UploadHelper mUploadHelper;
	DownloadHelper mDownloadHelper;
	
	BroadcastReceiver mUploadReceiver;
	BroadcastReceiver mDownloadReceiver;
	
	NotificationManager mNotifyManager;
	Notification.Builder mBuilder;
	
	/**
	 * Set in onCreate. Before that, getInstance builds a bare object that the system never
	 * started.
	 */
	private static volatile TaskService instance = null;
	
	/**
	 * Gates DOWNLOAD_UPDATE handling. Each start command clears it, and startNotification sets it.
	 */
	boolean showNotification = false;
	
	TaskDBHelper mTaskDBHelper;

	/**
	 * A single id, so each notify call replaces the same notification.
	 */
	private static final int NOTIFICATION_ID = 1;

    public static TaskService getInstance() {
        if(instance == null) {
            synchronized(TaskService.class) {
                if(instance == null) {
                    instance = new TaskService();
                }
            }
        }
        return instance;
    }
    
    
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mNotifyManager = (NotificationManager)   getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new Notification.Builder(this);
		// The channel must exist on Android O and above before a notification posted to "AiFoto"
		// can show. Its sound is turned off.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("AiFoto", "AiFoto", NotificationManager.IMPORTANCE_DEFAULT);
			channel.setSound(null, null);
			mNotifyManager.createNotificationChannel(channel);
		}
		
		instance = this;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Progress updates are ignored until the next DOWNLOAD_START that carries a session id.
		showNotification = false;
		
		// The null checks keep repeated start commands from registering the receivers twice.
		if(mDownloadReceiver == null) setDownloadReceiver();
		if(mUploadReceiver == null) setUploadReceiver();
		    
		if(mNotifyManager != null) {}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	public void setShowNotification(boolean value){
		this.showNotification = value;
	}
	
	public void startUpload_AiFoto(){		
		if(mUploadHelper == null) mUploadHelper = UploadHelper.getInstance(this);
		mUploadHelper.initUpload();
	}
	
	public void startDownload(){
		if(mDownloadHelper == null) mDownloadHelper = DownloadHelper.getInstance(this);
		mDownloadHelper.initDownload();
	}
	
	/**
	 * Both require mDownloadHelper to be set first, by startDownload or DOWNLOAD_START.
	 */
	private void pauseDownload(){
		mDownloadHelper.pauseDownload();
	}
	
	private void resumeDownload(){
		mDownloadHelper.checkDownloadAvailable();
	}
	
	private void setUploadReceiver(){
		IntentFilter filter = new IntentFilter(TaskDefine.UPLOAD_HELPER);
		mUploadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getStringExtra(TaskDefine.ACTION);
				if(action == null) return;
				
				// Only UPLOAD_START acts, and only when the app is the aifoto package.
				if(action.equalsIgnoreCase(TaskDefine.UPLOAD_START)){
					if(getPackageName().equalsIgnoreCase("com.velveza.aifoto")){
						mUploadHelper = UploadHelper.getInstance(TaskService.this);
						startUpload_AiFoto();
					}
				}
				
				if(action.equalsIgnoreCase(TaskDefine.UPLOAD_UPDATE)){
					
				}
				
				if(action.equalsIgnoreCase(TaskDefine.UPLOAD_COMPLETE)){
					
				}
				
				if(action.equalsIgnoreCase(TaskDefine.UPLOAD_ERROR)){
					
				}
			}
		};
		registerReceiver(mUploadReceiver, filter);
	}
	
	private void setDownloadReceiver(){
		IntentFilter filter = new IntentFilter(TaskDefine.DOWNLOAD_HELPER);
		mDownloadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int mProgress;
				String action = intent.getStringExtra(TaskDefine.ACTION);
				if(action == null) return;
                
				if(action.equalsIgnoreCase(TaskDefine.DOWNLOAD_START)){
					// Without a session id the download still starts, but no session is set, no
					// notification is shown and the database helper may stay unset.
					String sid = null;
					if (intent.getStringExtra("sid") != null) {
						sid = intent.getStringExtra("sid");
						mTaskDBHelper = TaskDBHelper.getInstance(TaskService.this);
						mDownloadHelper = DownloadHelper.getInstance(TaskService.this);
						mDownloadHelper.setSessionId(sid);
						startNotification();
					}
                    startDownload();
                }
				
				if(action.equalsIgnoreCase(TaskDefine.DOWNLOAD_UPDATE)){
					// When the flag is true, startNotification has run, so mTaskDBHelper is set.
					if(showNotification == true){
						int complete_count = 0;
						mProgress = intent.getIntExtra(TaskDefine.PROGRESS, 0);
				    	ArrayList<TaskInfo> list = mTaskDBHelper.getTaskDetailInfo(true);
				    	// Example: for [true,true,false] the progress goes to the third task and
				    	// complete_count is 2, not 3, so the service keeps running. For an
				    	// all-true or empty list the counts match and it stops.
				    	for(int i = 0; i < list.size(); i++){
				    		if(list.get(i).getIsComplete().equalsIgnoreCase("false")){
				    			list.get(i).setProgress(mProgress);
				    			break;
				    		}
				    		else{
				    			complete_count++;
				    		}
				    	}
				    	
				    	// The notification is refreshed before any stop.
				    	updateNotification(list);
				    	
				    	
				    	if(complete_count == list.size()){
				    		stopSelf();
				    	}
				    }
			       
				}
				
				if(action.equalsIgnoreCase(TaskDefine.DOWNLOAD_RESUME)){
					
				}
				
				if(action.equalsIgnoreCase(TaskDefine.DOWNLOAD_PAUSE)){
					
				}
				
				if(action.equalsIgnoreCase(TaskDefine.DOWNLOAD_CANCEL)){
					
				}
			}
		};
		// This receiver is registered through UITool, unlike the upload receiver.
		UITool.registerLocalReceiver(this, mDownloadReceiver, filter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each receiver is unregistered in its own try block, so a failure on one still lets the
		// other be removed.
		try{
			unregisterReceiver(mDownloadReceiver);
		}catch (Exception e) {
			e.printStackTrace();
		}
		try{
			unregisterReceiver(mUploadReceiver);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	    // Stops the service when the user removes the app's task.
	    stopSelf();
	}
	
	private void startNotification(){
		showNotification = true;
		ArrayList<TaskInfo> list = mTaskDBHelper.getTaskDetailInfo(true);
		// The flag is already true even when there is nothing to show.
		if(list == null || list.size() == 0) return;
		for(int i = 0; i < list.size(); i++){
			// Shows the first task not marked "true" and leaves the rest unshown.
			if(!list.get(i).getIsComplete().equalsIgnoreCase("true")){
				buildNotification(
						"Downloading", 
				    	list.get(i).getFileName(), 
				    	R.drawable.icon_downloading, 
				    	getIntentStartPause(), 
				    	getIntentCancel()
				);
				
				mBuilder.setProgress(100, list.get(i).getProgress(), false);
                
				mBuilder.setAutoCancel(false);
				// Overrides the setOngoing(true) from buildNotification, so the user can dismiss
				// the notification.
				mBuilder.setOngoing(false);
				mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
				break;
			}
		}
	}
	
	private void updateNotification(ArrayList<TaskInfo> list){
		for(int i = 0; i < list.size(); i++){
			if(list.get(i).getIsComplete().equalsIgnoreCase("true")) continue;
			else{
				buildNotification(
						"Downloading", 
				    	list.get(i).getFileName(), 
				    	R.drawable.icon_downloading, 
				    	getIntentStartPause(), 
				    	getIntentCancel()
				);
		
				mBuilder.setProgress(100, list.get(i).getProgress(), false);
                
				mBuilder.setAutoCancel(false);
				mBuilder.setOngoing(false);
				mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
				break;
			}
		}
	}
	
	/**
	 * Replaces mBuilder with a fresh builder on every call, so no earlier progress or actions
	 * carry over. Both action buttons use cancelIntent.
	 */
	private void buildNotification(String title, String msg, int mIconId, PendingIntent contentIntent, PendingIntent cancelIntent){
    	mBuilder = new Notification.Builder(this);
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) mBuilder.setChannelId("AiFoto");
        mBuilder.setContentTitle(title)
        .setContentText(msg)
        .setSmallIcon(mIconId)
        .setOngoing(true)
        .setContentIntent(contentIntent)
        .setWhen(0)
		.setShowWhen(false)
		.addAction(R.drawable.activity_continue, getString(R.string.hello_world), cancelIntent)
		.addAction(R.drawable.activity_delete, getString(R.string.hello_world), cancelIntent);
    }
	
	/**
	 * Used as the content intent and carries DOWNLOAD_START as its action extra.
	 */
	private PendingIntent getIntentStartPause(){
		Intent intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
		intent.putExtra(TaskDefine.ACTION, TaskDefine.DOWNLOAD_START);
		return PendingIntent.getActivity(
                this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
        );
	}
	
	/**
	 * Carries DOWNLOAD_CANCEL as its action extra and is attached to both notification buttons.
	 */
	private PendingIntent getIntentCancel(){
		Intent intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
		intent.putExtra(TaskDefine.ACTION, TaskDefine.DOWNLOAD_CANCEL);
		return PendingIntent.getActivity(
                this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
        );
	}
}
