/*
 * Watches the device media store for newly added images and videos and turns them into
 * instant-upload tasks in the task database, then starts the upload helper. On each start it
 * registers content observers and battery, Wi-Fi, upload-progress and download-progress receivers.
 * Every media change or qualifying charging or network event restarts a delay timer. When the
 * timer fires, the main thread re-reads settings, checks the chosen upload condition and runs a
 * background task that queries rows newer than a date_added watermark kept in shared preferences,
 * filters them by album and queues them. Progress broadcasts drive two notifications, id 0 for
 * uploads and id 1 for downloads, and URIs shared from outside are queued as a manual task when
 * the service starts.
 */
package com.velveza.aifoto.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.IntDef;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.velveza.aifoto.Global;
import com.velveza.aifoto.R;
import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.database.DBHelper;
import com.velveza.aifoto.settings.Settings;
import com.velveza.aifoto.utilities.LocalTool;
import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.library.login.User;
import com.velveza.task.database.TaskDBHelper;
import com.velveza.task.define.TaskDefine;
import com.velveza.task.define.TaskInfo;
import com.velveza.ui.tasks.TaskUIContainer;
import com.velveza.ui.uploadhelper.UploadHelper;
import com.velveza.ui.utilities.UITool;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

@SuppressLint("InlinedApi")
public class ServiceInstantUpload extends Service {
    /**
     * Lint-checked marker for the int media-type parameters, limiting them to the two constants
     * below; its source retention means it has no runtime effect.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({UPLOAD_MEDIA_TYPE_IMAGE, UPLOAD_MEDIA_TYPE_VIDEO})
    private @interface UploadMediaType {
    }

    private static final String TAG = "ServiceInstantUpload";
    private static final int UPLOAD_MEDIA_TYPE_IMAGE = 0;
    private static final int UPLOAD_MEDIA_TYPE_VIDEO = 1;
    /**
     * Gate for setLog; while false every debug message in this class is dropped.
     */
    private boolean displayDebugMessage = false;
    public static final String ACTION = "com.velveza.aifoto.services.ServiceInstantUpload";
    /**
     * Preference key holding the newest image date_added already handled, stored as a string of
     * seconds; the value "0" means the watermark has not been seeded yet.
     */
    public static final String LAST_ADD_TIME = "lastAddTime1";
    /**
     * Same watermark as LAST_ADD_TIME, but for the video collection, so the two media types
     * advance independently.
     */
    public static final String LAST_ADD_TIME_VIDEO = "lastAddTimeVideo1";
    public static final String DEFAULT_START_TIME = "0";

    //use to post message
    public static final int DELAY_TIME_FOR_QUERY_MEDIA_STORE = 10 * 1000; // 10's
    private Global mGlobal;
    private LocalTool mLocalTool;

    private boolean mEnableInstantUpload = false;
    private boolean mWiFiOnly = false;
    /**
     * The target host, account and album are refreshed from the settings map in tryStartUpload and
     * buildUploadList before each instant batch is written.
     */
    private String mTargetNasHostId = "";
    private String mTargetAccount = "";
    private String mTargetAlbumId = "";
    private String mTargetSSID = "";
    private TaskDBHelper mTaskDBHelper;
    private UploadHelper mUploadHelper;
    private DBHelper mDbHelper;
    private BroadcastReceiver mUHReceiver;
    private BroadcastReceiver mDHReceiver;

    /**
     * Snapshot of the settings, reloaded from preferences by triggerUpload so that the receivers
     * and later checks see the latest values.
     */
    private Map<String, Object> mMap;
    private SharedPreferences pref;

    private BroadcastReceiver wifiStateReceiver;
    /**
     * Last plug value seen by the charging receiver. Because it starts at the wireless value, the
     * first broadcast triggers a check only if it reports a different plug type.
     */
    private int prePlugState = BatteryManager.BATTERY_PLUGGED_WIRELESS;

    private int mUploadWhen;
    private BroadcastReceiver chargingStateReceiver;
    private boolean isCharging;

    private boolean isSSIDValid;

    /**
     * Both observers are created in onCreate and registered in onStartCommand; they share the
     * timers below with checkBothMediaStore.
     */
    private MediaDataChangeObserver mImageChangeObserver, mVideoChangeObserver;
    /**
     * One timer per media type. Cancelling and replacing it on every event debounces bursts of
     * media changes into a single query once things go quiet.
     */
    private Timer mLoadingImageTimer, mLoadingVideoTimer;

    private TaskReadLastDateFromMediaStore mTaskReadLastDateFromMediaStore;

    /**
     * Used as both the channel id and the channel name, and passed to the builder as the channel
     * id on Android O and later.
     */
    private String mNotificationID = "AiFoto";
    /**
     * Stays null below Android O, and updateNotification then skips the channel setup.
     */
    private NotificationChannel mNotificationChannel = null;
    private NotificationManager mNotifyManager = null;

    public ServiceInstantUpload() {

    }

    /**
     * Returns null, so clients cannot bind; the service only runs when it is started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Seeds each watermark with the newest date_added currently in the media store, so media that
     * already exists when the service first runs is never treated as new. For example, if the
     * newest image was added at 5000, only images with date_added above 5000 are queued later. If
     * the store is empty, the watermark stays "0" and queries are skipped until a later onCreate
     * seeds it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        pref = getSharedPreferences("settings", 0);
        String lastAddTimeImage = pref.getString(LAST_ADD_TIME, DEFAULT_START_TIME);
        String lastAddTimeVideo = pref.getString(LAST_ADD_TIME_VIDEO, DEFAULT_START_TIME);
        SharedPreferences.Editor editor = pref.edit();
        if (lastAddTimeImage.equalsIgnoreCase(DEFAULT_START_TIME)) {
            lastAddTimeImage = getLastAddTime(false);
            editor.putString(LAST_ADD_TIME, lastAddTimeImage);
        }
        if (lastAddTimeVideo.equalsIgnoreCase(DEFAULT_START_TIME)) {
            lastAddTimeVideo = getLastAddTime(true);
            editor.putString(LAST_ADD_TIME_VIDEO, lastAddTimeVideo);
        }
        // commit writes synchronously, so the seeded watermarks are stored before any background
        // read of them can run.
        editor.commit();

        initNotificationChannel();

        // The observers get no Handler, so their callbacks are not routed through a looper; they
        // only reschedule timers, which post the real work to the main thread themselves.
        mImageChangeObserver = new MediaDataChangeObserver(null);
        mVideoChangeObserver = new MediaDataChangeObserver(null);
    }

    /**
     * Each unregister is wrapped so that an exception from one receiver, for example one that was
     * never registered, does not stop the remaining ones from being released.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        getContentResolver().unregisterContentObserver(mImageChangeObserver);
        getContentResolver().unregisterContentObserver(mVideoChangeObserver);

        try {
            unregisterReceiver(wifiStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(chargingStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(mUHReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(mDHReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each start rebuilds the helpers, replaces the receivers (each registration method
     * unregisters its previous receiver first), registers the observers and schedules one check of
     * both media types. START_STICKY asks the system to restart the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        init();
        receiver_charging();
        receiver_specific_wifi();
        setReceiver();
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, mImageChangeObserver);
        getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, mVideoChangeObserver);
        checkBothMediaStore();
        return START_STICKY;
    }

    private void setLog(String message) {
        if (displayDebugMessage)
            Log.d(TAG, message);
    }

    /**
     * Must run before the receivers and timers fire, because they read mMap, mLocalTool and the DB
     * helpers created here.
     */
    private void init() {
        //  get Settings
        mMap = new HashMap<>();
        mMap = Settings.getSettings(pref);

        try {
            // If the application context is not a Global, the cast fails and mGlobal keeps its
            // previous value; buildShareExternalList then skips the shared URIs through its null
            // check.
            mGlobal = ((Global) (getApplicationContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        mLocalTool = new LocalTool(this);

        mTaskDBHelper = TaskDBHelper.getInstance(this);

        mUploadHelper = new UploadHelper(this);

        mDbHelper = new DBHelper(this);

        buildShareExternalList();
    }

    /**
     * Converts each URI that was shared into the app into a file path and uses the text after the
     * last '/' as the name. For example, "/storage/emulated/0/DCIM/a.jpg" becomes "a.jpg". A URI
     * whose lookup fails gives "", lastIndexOf returns -1 and the URI is skipped. The list is
     * cleared whether or not anything was queued, so each shared URI is handled at most once.
     */
    private void buildShareExternalList() {
        //if external, add into task list
        if (null != mGlobal && null != mGlobal.mShareExternalUris && mGlobal.mShareExternalUris.size() > 0) {
            ArrayList<ItemFile> uploadList = new ArrayList<ItemFile>();
            for (int i = 0; i < mGlobal.mShareExternalUris.size(); i++) {
                Uri mUri = mGlobal.mShareExternalUris.get(i);
                ItemFile item = new ItemFile();
                int index = getRealPathFromURI(mUri).lastIndexOf("/");
                if (index >= 0) {
                    item.setName(getRealPathFromURI(mUri).substring(index + 1));
                    item.setPhotoPath(getRealPathFromURI(mUri));
                    uploadList.add(item);
                }
            }
            if (uploadList.size() > 0) {
                // Queued as a manual task (type "0"), so it uses the logged-in user's host,
                // account and online target path instead of the instant-upload settings.
                buildUploadList(uploadList, false);
                Toast.makeText(this, getString(R.string.ADD_TO_TASK_UPLOAD, String.valueOf(uploadList.size())), Toast.LENGTH_SHORT).show();

                //start task
                UploadHelper.getInstance(this).startUpload();
            }

            //reset
            mGlobal.mShareExternalUris.clear();
        }
    }

    private String getRealPathFromURI(Uri contentUri) {
        String res = "";
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = getContentResolver().query(contentUri, proj, null, null, null);
            if (null != cursor) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                res = cursor.getString(column_index);
            } else {
                return contentUri.toString().replace("file://", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor)
                cursor.close();
        }
        return res;
    }

    /**
     * Writes one task row carrying the item count, then one detail row per item under the same
     * task id, and finally calls startTransaction after all inserts, as resetErrorTasks does.
     * Instant batches take the album, host and account from the settings and the item's date_added
     * as the time; manual batches use the global online path, the User fields and the current
     * time. An empty list returns before anything is written, so no empty task is created.
     */
    private void buildUploadList(ArrayList<ItemFile> uploadList, boolean isInstantUpload) {
        if (uploadList.size() == 0) {
            return;
        }

        if (isInstantUpload) {
            //reset error tasks first
            resetErrorTasks();
        }

        int index;
        // A random UUID gives every batch its own task id, so repeated triggers never merge into
        // an earlier task.
        String mTaskId = String.valueOf(UUID.randomUUID());
        TaskDBHelper.getInstance(this).insertTaskInfo(
                mTaskId,
                String.valueOf(uploadList.size()),
                "false",
                "Task 1",
                "0",
                String.valueOf(System.currentTimeMillis()),
                "",
                isInstantUpload ?
                        "1" : "0");

        if (isInstantUpload) {
            // String.valueOf turns a missing setting into the text "null" rather than a null
            // reference.
            mTargetAlbumId = String.valueOf(mMap.get(Settings.INSTANT_UPLOAD_ALBUM));
        }
        for (index = 0; index < uploadList.size(); index++) {
            new ItemFile();
            ItemFile item = uploadList.get(index);
            TaskDBHelper.getInstance(this).insertTaskDetailInfo(
                    mTaskId,
                    "false",
                    item.getPhotoPath(),
                    item.getName(),
                    isInstantUpload ? mTargetAlbumId : mGlobal.getOnlineTargetPath(),
                    "false",
                    "0",
                    isInstantUpload ? item.getMTime() : String.valueOf(System.currentTimeMillis()),
                    "instant",
                    isInstantUpload ? mTargetNasHostId : User.hostId,
                    isInstantUpload ? mTargetAccount : User.account,
                    isInstantUpload ?
                            "1" : "0");
        }
        TaskDBHelper.getInstance(this).startTransaction();
    }

    /**
     * Looks up detail rows whose status is "error" for task type "1" (instant) and writes each one
     * again with completion "false" and progress "0", using the current target host and account.
     * Any instant upload that failed is therefore retried together with the next instant batch.
     */
    private void resetErrorTasks() {
        ArrayList<TaskInfo> mUploadTaskList = TaskDBHelper.getInstance(this)
                .getTaskDetailInfo(
                        false,
                        new String[]{"error"},
                        "1");
        if (null != mUploadTaskList && mUploadTaskList.size() > 0) {
            for (TaskInfo taskInfo : mUploadTaskList) {
                TaskDBHelper.getInstance(this)
                        .insertTaskDetailInfo(
                                taskInfo.getTaskId(),
                                taskInfo.getIsDownload(),
                                taskInfo.getPath(),
                                taskInfo.getFileName(),
                                taskInfo.getTargetPath(),
                                "false",
                                "0",
                                taskInfo.getMTime(),
                                taskInfo.getThumbnail(),
                                mTargetNasHostId,
                                mTargetAccount,
                                taskInfo.getTaskType());
            }
            TaskDBHelper.getInstance(this).startTransaction();
        }
    }

    /**
     * Keeps only items whose folder matches an entry in the "_,_"-separated album filter from
     * LocalTool. It returns null when the input is null or the filter string is empty, and an
     * empty list when nothing matches. Videos pass only when LocalTool reports that videos are
     * included. The break after the first matching entry, taken even when a video is rejected,
     * means each item is added at most once.
     */
    private ArrayList<ItemFile> checkMediaFilter(ArrayList<ItemFile> mList) {
        ArrayList<ItemFile> mCheckedList = null;
        if (null != mList) {
            String mAlbums = mLocalTool.getInstantAlbumFilter();
            if (!mAlbums.equalsIgnoreCase("")) {
                String[] mAlbumsArray = mAlbums.split("_,_");
                mCheckedList = new ArrayList<>();

                // The public DCIM directory decides which of the three matching rules an item
                // falls under.
                String mDcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();

                for (int i = 0; i < mList.size(); i++) {
                    ItemFile mItem = mList.get(i);
                    // do while the path is either DCIM or others
                    for (int j = 0; j < mAlbumsArray.length; j++) {
                        // Uses contains, not a prefix test, so any path that holds the DCIM path
                        // anywhere counts as a DCIM item.
                        if (mItem.getPhotoPath().contains(mDcimPath)) {
                            // DCIM folder
                            if (mAlbumsArray[j].equalsIgnoreCase(mDcimPath)) {
                                // upload all photo under DCIM folder
                                if (mItem.getAlbumPath().equalsIgnoreCase(mAlbumsArray[j])) {
                                    if (UITool.isVideo(mItem.getPhotoPath())) {
                                        if (mLocalTool.isVideoInculde()) {
                                            // if we should include videos
                                            mCheckedList.add(mItem);
                                        }
                                    } else {
                                        // just add it
                                        mCheckedList.add(mItem);
                                    }
                                    break;
                                }
                            } else {
                                // upload all photo under user-selected folder
                                String albumPath = mItem.getAlbumPath() + "/";
                                if (albumPath.startsWith(mAlbumsArray[j] + "/")) {
                                    if (UITool.isVideo(mItem.getPhotoPath())) {
                                        if (mLocalTool.isVideoInculde()) {
                                            // if we should include videos
                                            mCheckedList.add(mItem);
                                        }
                                    } else {
                                        // just add it
                                        mCheckedList.add(mItem);
                                    }
                                    break;
                                }
                            }
                        } else {
                            // other folders
                            if (mItem.getAlbumPath().equalsIgnoreCase(mAlbumsArray[j])) {
                                if (UITool.isVideo(mItem.getPhotoPath())) {
                                    if (mLocalTool.isVideoInculde()) {
                                        // if we should include videos
                                        mCheckedList.add(mItem);
                                    }
                                } else {
                                    // just add it
                                    mCheckedList.add(mItem);
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
        return mCheckedList;
    }

    /**
     * Reads the target host and account from the current settings and returns without queuing
     * anything when the host id is empty. Otherwise it runs the media-store read on the shared
     * thread pool, so several reads for different media types can be in flight at once.
     */
    private void tryStartUpload(@UploadMediaType int uploadMediaType) {
        mTargetNasHostId = String.valueOf(mMap.get(Settings.INSTANT_UPLOAD_NAS));
        mTargetAccount = String.valueOf(mMap.get(Settings.INSTANT_UPLOAD_NAS_ACCOUNT));
        if (null == mTargetNasHostId || mTargetNasHostId.equalsIgnoreCase("")) {
            return;
        }

        setLog("add a task into thread queue.");
        new TaskReadLastDateFromMediaStore(uploadMediaType)
                .executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Replaces both progress receivers, so repeated starts do not leave duplicates registered.
     * Each receiver ignores broadcasts whose "package" extra is not this app's package name.
     */
    private void setReceiver() {
        // UplaodHelper receiver
        IntentFilter filterUploadHelper = new IntentFilter(TaskDefine.UPLOAD_HELPER);
        if (null != mUHReceiver) {
            unregisterReceiver(mUHReceiver);
        }
        mUHReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String mPackage = intent.getStringExtra("package");
                if (mPackage == null || !mPackage.equalsIgnoreCase(context.getPackageName())) {
                    return;
                }

                // The action extra must be present; a broadcast without it would make
                // equalsIgnoreCase fail on null.
                String action = intent.getStringExtra(TaskDefine.ACTION);
                ArrayList<TaskInfo> mTaskInfo = new ArrayList<>();
                if (action.equalsIgnoreCase(TaskDefine.UPLOAD_UPDATE)) {
                    String mTaskId = intent.getStringExtra(TaskDefine.TASK_ID);
                    int mProgress = intent.getIntExtra(TaskDefine.PROGRESS, 0);
                    String mPath = intent.getStringExtra(TaskDefine.PATH);
                    String mThumbnail = intent.getStringExtra(TaskDefine.THUMBNAIL);

                    File mUploadFile = new File(mPath);

                    mTaskInfo = mUploadHelper.getUploadList();

                    // get upload task list
                    ArrayList<TaskInfo> mUploadTaskList = mUploadHelper.getUploadList(mTaskId);

                    // Counts the task's rows by status: "true" counts as complete, "false" marks
                    // the task as unfinished, and "error" does neither. For example, five rows
                    // with 3 "true", 1 "false" and 1 "error" show "3/5". With 4 "true" and 1
                    // "error", isAllComplete stays true and the notification is cancelled instead.
                    boolean isAllComplete = true;
                    int mCompleteCount = 0;
                    for (int i = 0; i < mUploadTaskList.size(); i++) {
                        TaskInfo mInfo = mUploadTaskList.get(i);
                        String mStatus = mInfo.getIsComplete();
                        if (mStatus.equalsIgnoreCase("false")) {
                            isAllComplete = false;
                        } else if (mStatus.equalsIgnoreCase("true")) {
                            mCompleteCount++;
                        } else if (mStatus.equalsIgnoreCase("error")) {

                        }
                    }
                    // This early cancel needs mNotifyManager, which is only created by the first
                    // call to updateNotification.
                    if (null != mNotifyManager && isAllComplete) {
                        mNotifyManager.cancel(0);
                        return;
                    }

                    updateNotification(
                            mUploadFile.getName(),
                            mProgress,
                            String.valueOf(mCompleteCount) + "/" + mUploadTaskList.size(),
                            isAllComplete,
                            true);
                }
                // After an upload error, the upload notification is removed only when the detail
                // table has no rows left with status "false".
                if (action.equalsIgnoreCase(TaskDefine.UPLOAD_ERROR)) {
                    if (TaskDBHelper.getInstance(ServiceInstantUpload.this)
                            .getCountFromDetailInfoTable(false, new String[]{"false"}) == 0) {
                        if (null != mNotifyManager) {
                            mNotifyManager.cancel(0);
                        }
                    }
                }
            }
        };
        registerReceiver(mUHReceiver, filterUploadHelper);

        // DownloadHelper receiver
        IntentFilter filterDownloadHelper = new IntentFilter(TaskDefine.DOWNLOAD_HELPER);
        if (null != mDHReceiver) {
            unregisterReceiver(mDHReceiver);
        }
        mDHReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String mPackage = intent.getStringExtra("package");
                if (mPackage == null || !mPackage.equalsIgnoreCase(context.getPackageName())) {
                    return;
                }

                String action = intent.getStringExtra(TaskDefine.ACTION);
                ArrayList<TaskInfo> mTaskInfo = new ArrayList<>();
                if (action.equalsIgnoreCase(TaskDefine.DOWNLOAD_UPDATE)) {
                    String mTaskId = intent.getStringExtra(TaskDefine.TASK_ID);
                    int mProgress = intent.getIntExtra(TaskDefine.PROGRESS, 0);
                    String mPath = intent.getStringExtra(TaskDefine.TARGET_PATH);
                    String mName = intent.getStringExtra(TaskDefine.FILE_NAME);

                    // Unlike the upload branch, the download status comes straight from the task
                    // database, and the receiver returns when the task has no rows.
                    mTaskInfo = mTaskDBHelper.getTaskDetailInfo(true, mTaskId);
                    if (null == mTaskInfo || mTaskInfo.size() == 0) {
                        return;
                    }


                    boolean isAllComplete = true;
                    int mCompleteCount = 0;
                    for (int i = 0; i < mTaskInfo.size(); i++) {
                        TaskInfo mInfo = mTaskInfo.get(i);
                        String mStatus = mInfo.getIsComplete();
                        if (mStatus.equalsIgnoreCase("false")) {
                            isAllComplete = false;
                        } else if (mStatus.equalsIgnoreCase("true")) {
                            mCompleteCount++;
                        } else if (mStatus.equalsIgnoreCase("error")) {

                        }
                    }
                    if (null != mNotifyManager && isAllComplete) {
                        mNotifyManager.cancel(1);
                        return;
                    }

                    updateNotification(
                            mName,
                            mProgress,
                            String.valueOf(mCompleteCount) + "/" + mTaskInfo.size(),
                            isAllComplete,
                            false);
                }
            }
        };
        registerReceiver(mDHReceiver, filterDownloadHelper);
    }

    /**
     * Maps the direction to a fixed notification id: 0 for upload and 1 for download. One
     * notification per direction is then updated in place.
     */
    private void updateNotification(String mName, int mProgress, String mCount, boolean isAllComplete, boolean isUpload) {
        updateNotification(
                isUpload ? 0 : 1,
                mName,
                mProgress,
                mCount,
                isAllComplete,
                isUpload);
    }

    /**
     * Builds a title such as "<app> <Upload> ( 3/5 )" and the text "name ( 40 % )". When
     * isAllComplete is true it cancels the notification with this id instead of posting it. A
     * progress value of 0 shows an indeterminate bar, and any other value shows a determinate bar
     * out of 100.
     */
    private void updateNotification(int mNotifyId, String mName, int mProgress, String mCount, boolean isAllComplete, boolean isUpload) {
        int mId = mNotifyId;
        // Fetched lazily, so the receivers' cancel calls do nothing until the first notification
        // has been built here.
        if (null == mNotifyManager) {
            mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);
        if (isUpload) {
            mBuilder.setContentTitle(getString(R.string.app_name) + " " + getString(R.string.UPLOAD_FILE)
                    + " ( " + mCount + " )")
                    .setContentText(mName + " ( " + mProgress + " % )")
                    .setSmallIcon(R.drawable.fab_upload);
        } else {
            mBuilder.setContentTitle(getString(R.string.app_name) + " " + getString(R.string.DOWNLOAD)
                    + " ( " + mCount + " )")
                    .setContentText(mName + " ( " + mProgress + " % )")
                    .setSmallIcon(R.drawable.fab_download);
        }

        // On Android O and later, the silent channel is registered with the manager before every
        // notify, and the builder is tied to it by id.
        if (null != mNotificationChannel && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (null != mNotifyManager) {
                mNotificationChannel.setSound(null, null);
                mNotifyManager.createNotificationChannel(mNotificationChannel);
            }
            mBuilder.setChannelId(mNotificationID);
        }

        // The Tasks action opens TaskUIContainer and passes through the "isUpload" extra which
        // direction's list was tapped. Both directions use request code 0 for the pending intent.
        Intent redirectIntent = new Intent(this, TaskUIContainer.class);
        redirectIntent.putExtra("isUpload", isUpload);
        PendingIntent piRedirect = PendingIntent.getActivity(this, 0, redirectIntent, 0);
        mBuilder.addAction(R.drawable.ic_drawer_task, getString(R.string.TASKS), piRedirect);

        mBuilder.setProgress(100, mProgress, mProgress == 0 ? true : false);

        if (isAllComplete) {
            mNotifyManager.cancel(mId);
        } else {
            Notification mNotification = mBuilder.build();
            mNotifyManager.notify(mId, mNotification);
        }
    }

    /**
     * Wi-Fi on and off events are only logged. A network state change triggers a check when the
     * SSID mode is set and the current SSID matches the target, or, in any other mode, when the
     * network is connected. Because triggerUpload re-checks every condition after the delay, this
     * receiver only needs to schedule the check.
     */
    private void receiver_specific_wifi() {
        setLog("upload_specific_wifi receiver");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        if (null != wifiStateReceiver) {
            unregisterReceiver(wifiStateReceiver);
        }
        wifiStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                setLog("action : " + action);

                if (action.equalsIgnoreCase(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                            WifiManager.WIFI_STATE_DISABLED);
                    if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                        setLog("WIFI close");
                    }
                    if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                        setLog("WIFI open");
                    }
                }

                if (action.equalsIgnoreCase(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    setLog("network status changed.");

                    // The setting must be stored as an Integer; the cast unboxes the Object from
                    // the map.
                    mUploadWhen = (int) mMap.get(Settings.UPLOAD_ENVIRONMENT);
                    if (mUploadWhen == Settings.ENV_SSID) {
                        mTargetSSID = String.valueOf(mMap.get(Settings.UPLOAD_SSID));
                        setLog(mTargetSSID + "\n" + mLocalTool.getCurrentSSID(ServiceInstantUpload.this));

                        if (mTargetSSID.equalsIgnoreCase(mLocalTool.getCurrentSSID(ServiceInstantUpload.this))) {
                            checkBothMediaStore();
                        }
                    } else {
                        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        if (networkInfo != null && networkInfo.isConnected()) {
                            checkBothMediaStore();
                        }
                    }
                }
            }
        };

        registerReceiver(wifiStateReceiver, intentFilter);
    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so this receiver gets the current battery
     * state as soon as it is registered and then on every battery update.
     */
    private void receiver_charging() {
        setLog("upload_charging receiver");
        IntentFilter infilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        if (null != chargingStateReceiver) {
            unregisterReceiver(chargingStateReceiver);
        }
        chargingStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setLog("upload_charging onReceive");

                //check if charging
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL;

                mUploadWhen = (int) mMap.get(Settings.UPLOAD_ENVIRONMENT);
                if (mUploadWhen == Settings.ENV_CHARGING) {
                    //check if usb connected
                    int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                    boolean usbConnected = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
                    boolean acConnected = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
                    boolean wirelessCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;
                    // Triggers only when the plug type changes to USB, AC or wireless. For
                    // example, going from 0 (unplugged) to USB starts a check, but the later
                    // level-only broadcasts with the same plug type do not. Unplugging updates
                    // prePlugState without triggering anything.
                    if (prePlugState != chargePlug) {
                        prePlugState = chargePlug;
                        if (usbConnected || acConnected || wirelessCharge) {
                            checkBothMediaStore();
                        }
                    }
                }
            }
        };

        registerReceiver(chargingStateReceiver, infilter);
    }

    /**
     * Requires the instant-upload toggle to be on. In Wi-Fi-only mode it queues the read only
     * while Wi-Fi is available and returns either way; otherwise it queues the read on any
     * network. Both settings must be stored as Booleans for the casts to succeed.
     */
    private void go_upload(@UploadMediaType int uploadMediaType) {
        //1st, check if upload function is on
        mEnableInstantUpload = (boolean) mMap.get(Settings.INSTANT_UPLOAD_TOGGLE);
        mWiFiOnly = (boolean) mMap.get(Settings.UPLOAD_WIFI_ONLY);
        if (mEnableInstantUpload) {
            //2nd, trigger upload if wifi-only
            if (mWiFiOnly) {
                if (mLocalTool.checkWifiAvail(ServiceInstantUpload.this))
                    tryStartUpload(uploadMediaType);
                return;
            }
            //3rd, trigger upload if any network
            tryStartUpload(uploadMediaType);
        }
    }

    /**
     * Runs on the main thread after the delay. It reloads the settings so that changes made since
     * the last start take effect, then passes on to go_upload only when the chosen environment
     * holds. Any environment value other than anytime, charging or SSID does nothing.
     */
    private void triggerUpload(@UploadMediaType int mediaType) {
        //1st, check if any network is ok to upload
        //update settings first
        mMap = Settings.getSettings(pref);
        mUploadWhen = (int) mMap.get(Settings.UPLOAD_ENVIRONMENT);
        if (mUploadWhen == Settings.ENV_ANYTIME) {
            go_upload(mediaType);
        } else if (mUploadWhen == Settings.ENV_CHARGING) {
            IntentFilter infilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering with a null receiver returns the last sticky battery intent without
            // registering anything; a charging or full status counts as charging.
            Intent batteryStatus = registerReceiver(null, infilter);
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
            if (isCharging) {
                go_upload(mediaType);
            }
        } else if (mUploadWhen == Settings.ENV_SSID) {
            // The SSID mode needs Wi-Fi to be available and the current SSID to equal the stored
            // one, ignoring case.
            if (mLocalTool.checkWifiAvail(ServiceInstantUpload.this)) {
                mTargetSSID = String.valueOf(mMap.get(Settings.UPLOAD_SSID));
                isSSIDValid = mTargetSSID.equalsIgnoreCase(mLocalTool.getCurrentSSID(ServiceInstantUpload.this));
                if (isSSIDValid)
                    go_upload(mediaType);
            }
        }
    }

    /**
     * Wraps triggerUpload so the timer threads can post it to the main looper.
     */
    private Runnable getLoadRunnable(@UploadMediaType int type) {
        return new Runnable() {
            @Override
            public void run() {
                triggerUpload(type);
            }
        };
    }

    /**
     * Restarts both debounce timers. The image check runs 10000 ms after the call. The video timer
     * also waits 10000 ms and then posts with another 10000 ms delay, so the video check runs
     * about 20 seconds after the call. Timers are created as daemon threads, and a cancelled
     * timer's pending task never runs.
     */
    private void checkBothMediaStore() {
        // image: post a delay job
        if (null != mLoadingImageTimer) {
            mLoadingImageTimer.cancel();
            setLog("image: reset timer");
        }
        mLoadingImageTimer = new Timer(true);
        setLog("load image waiting for 10's");
        mLoadingImageTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(getLoadRunnable(UPLOAD_MEDIA_TYPE_IMAGE));
            }
        }, DELAY_TIME_FOR_QUERY_MEDIA_STORE);

        // video: post a delay job
        if (null != mLoadingVideoTimer) {
            mLoadingVideoTimer.cancel();
            setLog("video: reset timer");
        }
        mLoadingVideoTimer = new Timer(true);
        setLog("load video waiting for 10's");
        mLoadingVideoTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).postDelayed(getLoadRunnable(UPLOAD_MEDIA_TYPE_VIDEO),
                        DELAY_TIME_FOR_QUERY_MEDIA_STORE);
            }
        }, DELAY_TIME_FOR_QUERY_MEDIA_STORE);
    }

    /**
     * One instance handles one media type. In the background it records the newest date_added it
     * saw in lastDate or lastDateVideo, and the main thread later stores that value as the
     * watermark; only the field that matches mediaType is ever filled.
     */
    private class TaskReadLastDateFromMediaStore extends AbstractAsyncTask<Void, Void, Boolean> {
        @UploadMediaType
        int mediaType;
        String lastDate = "", lastDateVideo = "";

        private TaskReadLastDateFromMediaStore(@UploadMediaType int uploadMediaType) {
            mediaType = uploadMediaType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Queues an instant batch and returns true only when the filtered list is non-empty; a
         * null list and an empty list both return false.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean isReady = false;

            // media = image or video
            // data = path, album path, file name and last add time
            ArrayList<ItemFile> uploadList;
            uploadList = readUploadDataFromMediaStore(mediaType);
            if (null == uploadList || uploadList.size() == 0) {
                isReady = false;
            } else {
                buildUploadList(uploadList, true);
                isReady = true;
            }

            return isReady;
        }

        /**
         * Advances the watermark even when no item passed the filter, so rows already seen but
         * filtered out are not examined again. For example, with a watermark of 5000 and new rows
         * at 5003 and 5001, 5003 is stored. If none of the new rows had an existing file, the
         * value stays "" and the watermark is left unchanged.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            switch (mediaType) {
                case UPLOAD_MEDIA_TYPE_IMAGE:
                    if (!lastDate.equalsIgnoreCase("")) {
                        pref.edit().putString(LAST_ADD_TIME, lastDate).commit();
                    }
                    break;
                case UPLOAD_MEDIA_TYPE_VIDEO:
                    if (!lastDateVideo.equalsIgnoreCase("")) {
                        pref.edit().putString(LAST_ADD_TIME_VIDEO, lastDateVideo).commit();
                    }
                    break;

            }

            //if there are still pending tasks, no more triggering the next one
            if (success && !UploadHelper.getInstance(ServiceInstantUpload.this).isUploading()
                    && !mUploadHelper.isUploading()) {
                setLog("start upload");
                mUploadHelper.startUpload();
            }
        }

        /**
         * Returns null when the watermark is still "0", when the query returns no cursor, or when
         * no existing file was found; otherwise it returns the result of checkMediaFilter. Rows
         * are read newest first, and rows whose file no longer exists are skipped.
         */
        private ArrayList<ItemFile> readUploadDataFromMediaStore(@UploadMediaType int uploadMediaType) {
            ArrayList<ItemFile> mItemsFromMediaStore, mItems;
            mItemsFromMediaStore = null;
            mItems = new ArrayList<>();

            setLog("load data from media store.");

            switch (uploadMediaType) {
                case UPLOAD_MEDIA_TYPE_IMAGE:
                    String[] mProjection = {
                            MediaStore.Images.Media._ID,
                            MediaStore.Images.Media.TITLE,
                            MediaStore.Images.Media.DATA,
                            MediaStore.Images.Media.HEIGHT,
                            MediaStore.Images.Media.WIDTH,
                            MediaStore.Images.Media.DATE_MODIFIED,
                            MediaStore.Images.Media.DATE_ADDED,
                            MediaStore.Images.Media.DISPLAY_NAME
                    };

                    String selection, lastAddTime;
                    lastAddTime = pref.getString(LAST_ADD_TIME, DEFAULT_START_TIME);
                    if (!lastAddTime.equalsIgnoreCase(DEFAULT_START_TIME)) {
                        // The watermark is written into the selection text, and the comparison is
                        // strict: with a watermark of 5000 the query is "date_added>5000", so a
                        // row added in that same second is not picked up.
                        selection = "date_added" + ">" + lastAddTime;
                    } else {
                        return null;
                    }

                    Cursor cursor = getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            mProjection,
                            selection,
                            null,
                            "date_added DESC");
                    if (null != cursor) {
                        while (cursor.moveToNext()) {
                            ItemFile itemFile = new ItemFile();

                            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                            String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                            String date_added = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
                            File file = new File(path);

                            // check if file not exist
                            if (file.exists()) {
                                itemFile.setPhotoPath(path);
                                // The album path is everything before the last '/', so
                                // "/storage/emulated/0/DCIM/Camera/a.jpg" gives
                                // "/storage/emulated/0/DCIM/Camera".
                                itemFile.setAlbumPath(path.substring(0, path.lastIndexOf("/")));
                                itemFile.setName(displayName);
                                itemFile.setMTime(date_added);

                                setLog("file name = " + displayName);

                                //set last date
                                if (lastDate.equals("")) {
                                    lastDate = date_added;
                                }

                                // check auto check new folder and see if does not exist
                                if (pref.getBoolean("auto_add_new_album_dcim", false)
                                        ||
                                        pref.getBoolean("auto_add_new_album_aifoto", false)) {
                                    // find it if folder is not synced
                                    if (!mDbHelper.isAlbumExists(itemFile.getAlbumPath())) {
                                        mLocalTool.checkAppendFilter(ServiceInstantUpload.this, itemFile.getAlbumPath());
                                    }
                                }

                                mItems.add(itemFile);

                            } else {
                                setLog("file not exist: " + displayName);
                            }
                        }
                        cursor.close();

                        //check size
                        if (mItems.size() > 0) {
                            //check album
                            mItemsFromMediaStore = checkMediaFilter(mItems);
                        }
                    }
                    break;
                case UPLOAD_MEDIA_TYPE_VIDEO:
                    // Mirrors the image branch against the video collection. The Images
                    // DISPLAY_NAME constant and the Video one name the same shared media column,
                    // so the lookup works here too.
                    mProjection = new String[]{
                            MediaStore.Video.Media._ID,
                            MediaStore.Video.Media.TITLE,
                            MediaStore.Video.Media.DATA,
                            MediaStore.Video.Media.HEIGHT,
                            MediaStore.Video.Media.WIDTH,
                            MediaStore.Video.Media.DATE_MODIFIED,
                            MediaStore.Video.Media.DATE_ADDED,
                            MediaStore.Images.Media.DISPLAY_NAME
                    };

                    String lastAddTimeVideo = pref.getString(LAST_ADD_TIME_VIDEO, DEFAULT_START_TIME);
                    if (!lastAddTimeVideo.equalsIgnoreCase(DEFAULT_START_TIME)) {
                        selection = "date_added" + ">" + lastAddTimeVideo;
                    } else {
                        return null;
                    }

                    cursor = getContentResolver().query(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            mProjection,
                            selection,
                            null,
                            "date_added DESC");
                    if (null != cursor) {
                        while (cursor.moveToNext()) {
                            ItemFile itemFile = new ItemFile();

                            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                            String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                            String date_added = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));
                            File file = new File(path);

                            // check if file not exist
                            if (file.exists()) {
                                itemFile.setPhotoPath(path);
                                itemFile.setAlbumPath(path.substring(0, path.lastIndexOf("/")));
                                itemFile.setName(displayName);
                                itemFile.setMTime(date_added);

                                setLog("file name = " + displayName);

                                //set last date
                                if (lastDateVideo.equals("")) {
                                    lastDateVideo = date_added;
                                }

                                // check auto check new folder and see if does not exist
                                if (pref.getBoolean("auto_add_new_album_dcim", false)
                                        ||
                                        pref.getBoolean("auto_add_new_album_aifoto", false)) {
                                    // find it if folder is not synced
                                    if (!mDbHelper.isAlbumExists(itemFile.getAlbumPath())) {
                                        mLocalTool.checkAppendFilter(ServiceInstantUpload.this, itemFile.getAlbumPath());
                                    }
                                }

                                mItems.add(itemFile);
                            }
                        }
                        cursor.close();

                        //check size
                        if (mItems.size() > 0) {
                            //check album
                            mItemsFromMediaStore = checkMediaFilter(mItems);
                        }
                    }
                    break;
            }
            return mItemsFromMediaStore;
        }
    }

    /**
     * Registered without descendant notifications, so it reacts to changes reported on the
     * collection URIs themselves. It compares the URI text with the image and video collections
     * and restarts only the matching timer; any other URI is ignored. Unlike checkBothMediaStore,
     * both media types run 10000 ms after the last change here.
     */
    private class MediaDataChangeObserver extends ContentObserver {
        MediaDataChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            setLog(uri.toString());
            if (uri.toString().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
                // image media store changed, so reset timer first
                if (null != mLoadingImageTimer) {
                    mLoadingImageTimer.cancel();
                    setLog("image: reset timer");
                }
                mLoadingImageTimer = new Timer(true);
                setLog("load image waiting for 10's");
                mLoadingImageTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        new Handler(Looper.getMainLooper()).post(getLoadRunnable(UPLOAD_MEDIA_TYPE_IMAGE));
                    }
                }, DELAY_TIME_FOR_QUERY_MEDIA_STORE);
            } else if (uri.toString().equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) {
                // video media store changed, so reset timer first
                if (null != mLoadingVideoTimer) {
                    mLoadingVideoTimer.cancel();
                    setLog("video: reset timer");
                }
                mLoadingVideoTimer = new Timer(true);
                setLog("load video waiting for 10's");
                mLoadingVideoTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        new Handler(Looper.getMainLooper()).post(getLoadRunnable(UPLOAD_MEDIA_TYPE_VIDEO));
                    }
                }, DELAY_TIME_FOR_QUERY_MEDIA_STORE);
            }
        }
    }

    /**
     * Reads the first row of the chosen collection sorted by date_added in descending order, which
     * is the newest date. It returns "0" when the query gives no cursor or the collection is
     * empty, and the caller treats "0" as not yet seeded.
     */
    private String getLastAddTime(boolean isVideo) {
        String time = DEFAULT_START_TIME;
        Uri uri;
        if (!isVideo) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String[] mProjection = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.TITLE,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.HEIGHT,
                    MediaStore.Images.Media.WIDTH,
                    MediaStore.Images.Media.DATE_MODIFIED,
                    MediaStore.Images.Media.DATE_ADDED,
                    MediaStore.Images.Media.DISPLAY_NAME
            };
            Cursor cursor = getContentResolver().query(
                    uri,
                    mProjection, null, null, "date_added DESC");
            if (null != cursor && cursor.moveToFirst()) {
                String date_added = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
                time = date_added;
                setLog("Last time of image: " + time);
            }
        } else {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            String[] mProjection = {
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.TITLE,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.HEIGHT,
                    MediaStore.Video.Media.WIDTH,
                    MediaStore.Video.Media.DATE_MODIFIED,
                    MediaStore.Video.Media.DATE_ADDED,
                    MediaStore.Images.Media.DISPLAY_NAME
            };
            Cursor cursor = getContentResolver().query(
                    uri,
                    mProjection, null, null, "date_added DESC");
            if (null != cursor && cursor.moveToFirst()) {
                String date_added = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));
                time = date_added;
                setLog("Last time of Video: " + time);
            }
        }
        return time;
    }

    /**
     * Creates the channel object only on Android O and later, with default importance.
     * updateNotification registers it with the manager and turns its sound off before posting.
     */
    private void initNotificationChannel() {
        // set notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationChannel = new NotificationChannel(mNotificationID,
                    mNotificationID,
                    NotificationManager.IMPORTANCE_DEFAULT);
        }
    }

}
