/*
 * Serves as a base activity that sets up shared helpers, keeps the screen on, locks small devices
 * to portrait and reports foreground and background changes to the application timer. Its camera
 * path runs launchCamera, then buildIntent, which picks a folder and output file, then
 * buildDialog, which lists the app's own camera first and external capture apps after it. An
 * external capture returns through onActivityResult, which saves the image and, when an online
 * target path is set, queues and starts an upload. mCapturedFilePath carries state along that path
 * and survives recreation. TaskPolling rechecks the login session every three minutes.
 */
package com.velveza.aifoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velveza.aifoto.beans.BroadcastType;
import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.camera.CameraControl;
import com.velveza.aifoto.camera.UtilCamera;
import com.velveza.aifoto.cgis.CGIController;
import com.velveza.aifoto.interfaces.ActivityFragmentInterface;
import com.velveza.aifoto.settings.Settings;
import com.velveza.aifoto.utilities.LocalTool;
import com.velveza.aifoto.utilities.UtilImageBlur;
import com.velveza.aifoto.utilities.UtilReconnection;
import com.velveza.library.PermissionHelper;
import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.library.login.AlertDialogManager;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.WebServer;
import com.velveza.task.define.TaskInfo;
import com.velveza.ui.login.AlertMessageController;
import com.velveza.ui.login.ParamHolder;
import com.velveza.ui.uploadhelper.UploadHelper;
import com.velveza.ui.utilities.UITool;
import com.velveza.utilities.UtilMobileDeviceInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends PermissionHelper {

    public static int WRITE_REQUEST_CODE = 42;

    /**
     * None of these receivers is assigned in this class, so each must be set before the matching
     * send method is called, or that call throws NullPointerException.
     */
    public ActivityFragmentInterface.FragmentCommunicator mFragmentCommunicator;
    public ActivityFragmentInterface.FragmentCommunicatorUpload mFragmentCommunicatorUpload;
    public ActivityFragmentInterface.FragmentCommunicatorKeyword mFragmentCommunicatorKeyword;

    protected Global mGlobal;
    protected LoginTool mLoginTool;
    protected LocalTool mLocalTool;
    protected AlertMessageController mAlertMessageController;
    protected UtilImageBlur mUtilImageBlur;

    private AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Indeterminate Progress Bar
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // The window feature is requested before super.onCreate because Android rejects feature
        // requests once content has been added.
        super.onCreate(savedInstanceState);
        // Restores the pending capture path, so a camera result that arrives after the activity
        // was recreated can still find its file.
        if (savedInstanceState != null) {
            mCapturedFilePath = savedInstanceState.getString("captured_file_path");
        }
        // init must run before onActivityResult or buildIntent, because both use mGlobal.
        init();
        // Devices whose screen diagonal is at or below UITool.ROTATE_DEVICE_INCH are forced to
        // portrait, and larger ones keep the default orientation.
        if (UITool.getDeviceInch(this) <= UITool.ROTATE_DEVICE_INCH) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // keep the screen on. Don't turn off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved path is the one written by getOutputMediaFile, and it is null until a capture
        // is prepared or when folder creation failed.
        outState.putString("captured_file_path", mCapturedFilePath);
    }

    protected void init() {
        // The application context is cast to Global, so the manifest must declare Global as the
        // application class or this cast fails.
        mGlobal = (Global) getApplicationContext();
        mLoginTool = new LoginTool(this);
        mLocalTool = new LocalTool(this);
        mAlertMessageController = new AlertMessageController(this);
        mUtilImageBlur = UtilImageBlur.getInstance(this);
    }

    @Override
    protected void onPause() {
        // After this call the application starts its two-second timer, and if no activity resumes
        // and stops it within that time, Global marks the app as having gone to the background.
        super.onPause();
        ((Global) getApplication()).startActivityTransitionTimer();

        //Cancel reconnection Dialog
        UtilReconnection.getInstance(this).cancelDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Global myApp = (Global) getApplication();
        // The flag is true only if the pause timer fired, meaning more than two seconds passed
        // between a pause and this resume, so an ordinary switch between activities skips the
        // connection check.
        if (myApp.wasInBackground) {
            UtilReconnection.getInstance(this).checkConnectionValid(this);
        }
        // Stopping the timer also resets wasInBackground to false, so the check runs once for each
        // return from the background.
        myApp.stopActivityTransitionTimer();
    }

    /**
     * These overloads push data to whichever fragment registered a communicator: int and ItemFile
     * go to mFragmentCommunicator, String and the search ItemFile go to
     * mFragmentCommunicatorKeyword, and upload ints go to mFragmentCommunicatorUpload.
     */
    protected void sendMsgToActivity(int value) {
        mFragmentCommunicator.passDataToFragment(value);
    }

    protected void sendMsgToActivity(ItemFile item) {
        mFragmentCommunicator.passDataToFragment(item);
    }

    protected void sendMsgToActivity(String value) {
        mFragmentCommunicatorKeyword.passDataToFragment(value);
    }

    protected void sendMsgToActivitySearch(ItemFile item) {
        mFragmentCommunicatorKeyword.passDataToFragment(item);
    }

    protected void sendMsgToActivityUpload(int value) {
        mFragmentCommunicatorUpload.passDataToFragment(value);
    }

    protected void showDownloadLimitDialog(int size) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.CONFIRMATION));
        // size is in megabytes, so a value of 500 fills the string resource with "500 MB".
        builder.setMessage(getString(R.string.REACH_DOWNLOAD_LIMIT,size + " MB"));
        builder.setNegativeButton(getString(R.string.CANCEL),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton(getString(R.string.YES),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming sends 1 to the main fragment communicator and broadcasts
                        // download_limit_notification on action_filter, while cancelling only
                        // closes the dialog.
                        sendMsgToActivity(1);
                        Intent mIntent = new Intent("action_filter");
                        mIntent.putExtra("action",BroadcastType.ACTION.download_limit_notification.name());
                        sendBroadcast(mIntent);
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns false only when the stored settings require Wi-Fi for uploads and LocalTool reports
     * no Wi-Fi. In that case it also shows a dialog whose YES button broadcasts force_upload, so a
     * forced upload goes through that broadcast and not through the return value.
     */
    protected boolean isUploadValid(final Context context) {
        boolean isValid = true;

        SharedPreferences pref = context.getSharedPreferences(
                "settings", MODE_PRIVATE);
        Map<String, Object> mMap = Settings.getSettings(pref);
        // Settings.getSettings must supply a Boolean for UPLOAD_WIFI_ONLY and an Integer for
        // UPLOAD_ENVIRONMENT, because a null entry throws on unboxing.
        boolean mUpload_Wifi_Only = (Boolean) mMap.get(Settings.UPLOAD_WIFI_ONLY);
        Object mSSID = mMap.get(Settings.UPLOAD_SSID);
        int mUpload_Environment = (Integer) mMap.get(Settings.UPLOAD_ENVIRONMENT);

        LocalTool mLocalTool = new LocalTool(context);
        AlertDialogManager mAlertMgr = new AlertDialogManager();

        if (mUpload_Wifi_Only) {
            if (!mLocalTool.checkWifiAvail(context)) {
                isValid = false;
            }
        }

        if (!isValid) {
            AlertDialog.Builder al = new AlertDialog.Builder(context);
            al.setTitle(R.string.CONFIRMATION);
            al.setMessage(R.string.FORCE_UPLOAD);
            al.setNegativeButton(context.getResources().getString(R.string.CANCEL),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            al.setPositiveButton(context.getResources().getString(R.string.YES),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent mIntent = new Intent("action_filter");
                            mIntent.putExtra("action",BroadcastType.ACTION.force_upload.name());
                            context.sendBroadcast(mIntent);
                        }
                    });
            al.show();
        }
        return isValid;
    }

    /**
     * Camera Features:
     * Check System Camera App,
     * if user doesn't have App to catch pictures,
     * nothing happen
     */
    private static final int MEDIA_TYPE_IMAGE = 1;
    /**
     * Holds the path of the file the camera app is told to write. getOutputMediaFile sets it,
     * onActivityResult reads it back, and onSaveInstanceState keeps it across recreation.
     */
    private String mCapturedFilePath;

    /**
     * mParentPath is either a folder path or the literal "default", and it also becomes the online
     * upload target, so a photo taken from an online album is uploaded back to that album.
     */
    protected void launchCamera(String mParentPath) {
        Intent mIntent = buildIntent(mParentPath);
        buildDialog(mIntent);
    }

    private Intent buildIntent(String mParentPath) {
        // The target is recorded before the fallback below rewrites mParentPath, so the upload
        // target keeps the caller's value even when the local folder falls back to external
        // storage.
        setOnlineCaptureAlbumId(mParentPath);
        // If Parent Path doesn't exist
        if (mParentPath.equalsIgnoreCase("default") ||
                !new File(mParentPath).exists()) {
            // For "default" (case-insensitive), or for a path that does not exist on this device,
            // the image goes to an AiFotoCamera folder at the external storage root.
            mParentPath = Environment.getExternalStorageDirectory()
                    + "/AiFotoCamera"; // create a file to save the image
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE, mParentPath);
        // EXTRA_OUTPUT tells the capture app where to write the full-size image, and it is null
        // when the folder could not be created.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        return intent;
    }

    private Uri getOutputMediaFileUri(int type, String mParentPath) {
        File mFile = getOutputMediaFile(type, mParentPath);
        return mFile == null ? null : Uri.fromFile(mFile);
    }

    /**
     * Creates the folder if needed, names the file IMG_yyyyMMdd_HHmmss.jpg and records its path as
     * a side effect. Because the timestamp has one-second resolution, two captures in the same
     * second get the same name.
     */
    private File getOutputMediaFile(int type, String mParentPath) {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        File mediaStorageDir = new File(mParentPath);
        File mediaFile;
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // When mkdirs fails, the pending path is cleared so that onActivityResult skips
            // saving.
            if (!mediaStorageDir.mkdirs()) {
                setCapturedFilePath(null);
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        mediaFile = null;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG_" + timeStamp + ".jpg");
        }
        setCapturedFilePath(mediaFile.getPath());
        return mediaFile;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2011 is the request code the menu adapter passes to startActivityForResult for external
        // camera apps. The app's own camera is launched with startActivity and never returns here.
        if (requestCode == 2011) { // System Camera App
            // A cancelled capture or a null path does nothing here, and the online target path
            // stays as buildIntent set it.
            if (resultCode == Activity.RESULT_OK && mCapturedFilePath != null) {
                LocalTool.notyfyMediaAdd(getApplicationContext(), new File(mCapturedFilePath));
                Toast.makeText(
                        this,
                        "Image saved to:\n"
                                + mCapturedFilePath,
                        Toast.LENGTH_LONG).show();

                // Check if auto upload is necessary
                if (ParamHolder.mAiFotoSelServer != null &&
                        !mGlobal.getOnlineTargetPath().equalsIgnoreCase("")) {
                    //  build upload list
                    UploadHelper.setCookie(WebServer.getCookie());
                    // This runs only when a server is selected and the online target path is
                    // non-empty. The upload helper gets the current session cookie and host before
                    // the single-file task is queued and started.
                    UploadHelper.setHost(WebServer.getIpUrl());
                    ItemFile mItem = new ItemFile();
                    mItem.setName(new File(mCapturedFilePath).getName());
                    mItem.setPhotoPath(mCapturedFilePath);
                    buildUploadList(mItem);
                    UploadHelper.getInstance(getApplicationContext()).startUpload();
                }

                // Clears the online target, so a later capture does not upload to this album
                // unless launchCamera sets the target again.
                setOnlineCaptureAlbumId("default");

                // Insert file from captured URI into MediaStore Database
                UtilCamera.getInstance(getApplicationContext()).saveFileIntoDatabase(
                        getApplicationContext(), mCapturedFilePath);
            }
        }
    }

    /**
     * Observer Features:
     * Used for when user try to launch camera,
     * if user is on APP's online album source,
     * captured image will be auto upload to current path
     */
    private void setOnlineCaptureAlbumId(String mId) {
        // The "default" check ignores case, and any other value, including an empty string, is
        // stored unchanged.
        if (mId.equalsIgnoreCase("default")) {
            mGlobal.setOnlineTargetPath("");
        } else {
            mGlobal.setOnlineTargetPath(mId);
        }
    }

    private void setCapturedFilePath(String mPath) {
        mCapturedFilePath = mPath;
    }

    /**
     * Builds a parent task with a child count of one plus a detail entry for the file. Both share
     * one random UUID task id, and the detail carries the local photo path and the online target
     * path.
     */
    private void buildUploadList(ItemFile item) {
        String mTaskId = String.valueOf(UUID.randomUUID());

        // Create UPLOAD Task for UI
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

        // Create UPLOAD Task_Detail for UI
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

    private void buildDialog(Intent mIntent) {
        // The chooser appears only when at least one installed app handles the capture intent, and
        // otherwise nothing happens, not even for the app's own camera.
        if (UtilMobileDeviceInfo.getInstance(this).isIntentHandleAvailable(mIntent)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialogLongPress);

            builder.setTitle(null);
            View convertView = LayoutInflater.from(this).inflate(R.layout.dialog_long_press_menu, null);
            builder.setView(convertView);

            RecyclerView mRecyclerView = (RecyclerView) convertView.findViewById(
                    R.id.recycler_view);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
            mRecyclerView.setFitsSystemWindows(false);
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setLayoutManager(mLayoutManager);

            // The result is cast to ArrayList so an entry can be inserted at index 0, and the
            // helper must return an ArrayList or the cast fails.
            ArrayList<ResolveInfo> list =
                    (ArrayList) UtilMobileDeviceInfo.getInstance(
                            this).getIntentHandleList(mIntent);

            // Add Aifoto's own camera entry
            ResolveInfo mAiFotoResolveInfo = new ResolveInfo();
            // An empty ResolveInfo fills position 0 as the entry for the app's own camera. The
            // adapter special-cases that position for both label and click, so real handlers start
            // at index 1.
            list.add(0, mAiFotoResolveInfo);

            mRecyclerView.setAdapter(new MenuAdapter(list, mIntent));
            mDialog = builder.create();
            mDialog.show();

            // Customize Dialog stuff
            int mSize = UITool.convertDpToPixel(60, this);
            // A color of 0 is fully transparent, so only the inflated layout's own background
            // shows.
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            // Each row is 60 dp tall and the width is the screen width minus 60 dp. With three
            // handlers plus the own-camera entry, the height is 240 dp on newer releases and 300
            // dp on Lollipop and earlier, which get one extra row.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                mDialog.getWindow().setLayout(UITool.getScreenWidth(this) - mSize, (list.size() + 1) * mSize);
            } else {
                mDialog.getWindow().setLayout(UITool.getScreenWidth(this) - mSize, list.size() * mSize);
            }
        }
    }

    private class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.ViewHolder> {
        private ArrayList<ResolveInfo> list;
        private PackageManager mPackageManager;
        private Intent mIntent;

        public MenuAdapter(ArrayList<ResolveInfo> list, Intent mIntent) {
            this.list = list;
            this.mPackageManager = getPackageManager();
            this.mIntent = mIntent;
        }

        public void setList(ArrayList<ResolveInfo> list) {
            this.list = list;
        }

        public ArrayList<ResolveInfo> getList() {
            return list;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_long_press_menu, viewGroup, false);
            final ViewHolder vhMenu = new ViewHolder(view, viewType);
            vhMenu.mMenuLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mDialog is the outer activity's field, so this closes the chooser built in
                    // buildDialog before anything is launched.
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }

                    // Position 0 opens CameraControl with the online target path as its album
                    // extra. Any other position pins the shared capture intent to that app's
                    // package and starts it for result 2011.
                    int mPosition = vhMenu.getLayoutPosition();
                    if (mPosition == 0) { // Aifoto's own camera
                        Intent intent_camera = new Intent(BaseActivity.this, CameraControl.class);
                        intent_camera.putExtra("album", mGlobal.getOnlineTargetPath());
                        startActivity(intent_camera);
                    } else {
                        String mPackage = list.get(mPosition).activityInfo.applicationInfo.packageName;
                        // setPackage changes the one shared intent object, so each tap overwrites
                        // the package left by the previous tap.
                        mIntent.setPackage(mPackage);
                        startActivityForResult(mIntent, 2011);
                    }
                }
            });
            return vhMenu;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            if (list != null) {
                ResolveInfo item = list.get(position);

                try {
                    String mName;
                    // Position 0 holds the empty entry, whose activityInfo is null, so its label
                    // and icon come from this application instead.
                    if (position == 0) { // AiFoto's own camera
                        mName = getApplicationName(getApplicationInfo());
                        viewHolder.mMenuIcon.setImageDrawable(
                                mPackageManager.getApplicationIcon(
                                        getApplication().getPackageName()));
                    } else {
                        mName = getApplicationName(item.activityInfo.applicationInfo);
                        viewHolder.mMenuIcon.setImageDrawable(
                                mPackageManager.getApplicationIcon(
                                        item.activityInfo.packageName));
                    }
                    if (mName != null) {
                        viewHolder.mMenuName.setText(mName);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // A package removed after the list was built throws while its icon is fetched,
                    // and the row is left without its icon or name.
                    e.printStackTrace();
                }
            }
        }

        private String getApplicationName(ApplicationInfo mInfo) {
            return mPackageManager.getApplicationLabel(mInfo).toString();
        }

        @Override
        public int getItemCount() {
            return list == null ? 0 : list.size();
        }

        private class ViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout mMenuLayout;
            public ImageView mMenuIcon;
            public TextView mMenuName;

            public ViewHolder(View view, int viewType) {
                super(view);
                this.mMenuLayout = (RelativeLayout) view.findViewById(R.id.menu_layout);
                this.mMenuIcon = (ImageView) view.findViewById(R.id.menu_icon);
                this.mMenuName = (TextView) view.findViewById(R.id.menu_name);
            }
        }
    }

    /**
     * TaskPolling Features:
     * polling task whether login session is still alive
     */
    TaskPolling mTaskPolling;

    /**
     * Checks in the background whether the server session for the current host is still alive.
     * This class never starts the first run. After that, each run either queues the next check
     * three minutes later or broadcasts session_timeout and stops.
     */
    protected class TaskPolling extends AbstractAsyncTask<Void, Void, String> {
        boolean isSessionRevive = false;

        @Override
        protected String doInBackground(Void... params) {
            Log.v("TaskPolling", "TaskPolling launch...");
            // Cookies are keyed by the lower-cased host URL, so the lookup lower-cases too, and a
            // missing entry passes null to sessionRevive.
            Cookie mCookie = LoginTool.mCookieMap.get(WebServer.getIpUrl().toLowerCase());
            String result = CGIController.getInstance(BaseActivity.this).sessionRevive(mCookie, false);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A cancelled task neither reschedules nor broadcasts, which ends the polling chain.
            if (isCancelled()) {
                return;
            }

            if (result != null) {
                try {
                    JSONObject mJsonResult = new JSONObject(result);
                    String mSessionUserId = mJsonResult.optString("sess-user-id");
                    // The session counts as alive only when success is true and sess-user-id is
                    // neither empty nor "-1". optString returns an empty string for a missing key,
                    // so a reply without that key counts as a dead session.
                    if (!mJsonResult.optBoolean("success") ||
                            mSessionUserId.equalsIgnoreCase("") ||
                            mSessionUserId.equalsIgnoreCase("-1")) {
                        isSessionRevive = false;
                    } else {
                        isSessionRevive = true;
                    }
                } catch (JSONException e) {
                    // Unparseable JSON leaves isSessionRevive false, so the reply is treated as a
                    // session timeout.
                    e.printStackTrace();
                }
                if (isSessionRevive) {
                    // 180000 ms is three minutes until the next check.
                    new Handler().postDelayed(mPollingRun, 180000L);
                } else {
                    Intent intent = new Intent("aifoto_login");
                    intent.putExtra("action",BroadcastType.ACTION.session_timeout.name());
                    sendBroadcast(intent);
                }
            } else {
                // A null result is not treated as a timeout, and polling simply retries after
                // three minutes.
                new Handler().postDelayed(mPollingRun, 180000L);
            }
        }

        /**
         * Each run builds a fresh task because an AsyncTask instance can execute only once, and it
         * stores the task in mTaskPolling so the activity can reach the latest one.
         */
        Runnable mPollingRun = new Runnable() {
            @Override
            public void run() {
                mTaskPolling = new TaskPolling();
                mTaskPolling.executeOnExecutor(THREAD_POOL_EXECUTOR);
            }
        };
    }
}
