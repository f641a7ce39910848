/*
 * Builds and posts transfer-progress notifications through a single NotificationCompat builder.
 * Every call changes that builder, so the title, text, progress and icon set by one call carry
 * over into the next. Callers either set the direction with setType and pass a TaskInfo, or pass
 * every value to the six-argument updateNotification. Both paths pick one of four fixed ids by
 * direction and completion, and startNotification posts under that id. A completed id first
 * cancels the matching in-progress id and clears the progress bar.
 */
package com.velveza.ui.tasks;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.velveza.library_velveza_ui.R;
import com.velveza.task.define.TaskInfo;

public class UtilNotification {

    private static final int DOWNLOADING = 0;
    private static final int DOWNLOADED = 1;
    private static final int UPLOADING = 2;
    private static final int UPLOADED = 3;
    private NotificationManagerCompat mCompatNotificationManager;
    private NotificationCompat.Builder mBuilder;
    private Handler mHandler;
    private boolean isDownload = false;
    private Context context;
    /**
     * Lazily created shared instance. It is volatile and checked twice in getInstance so only one
     * is built across threads, and it keeps the Context from the first call.
     */
    private static volatile UtilNotification instance;

    public UtilNotification(Context mContext) {
        context = mContext;
        mCompatNotificationManager = NotificationManagerCompat.from(mContext);
        mBuilder = new NotificationCompat.Builder(mContext);
        mHandler = new Handler();
    }
    public static UtilNotification getInstance(Context mContext) {
        if(instance == null) {
            synchronized (UtilNotification.class) {
                if(instance == null) {
                    instance = new UtilNotification(mContext);
                }
            }
        }
        return instance;
    }

    public void setType(boolean isDownload) {
        this.isDownload = isDownload;
    }

    public void setTitle(String mTitle) {
        mBuilder.setContentTitle(mTitle);
    }

    public void setSubTitle(String mSubTitle) {
        mBuilder.setContentText(mSubTitle);
    }

    public void setProgress(int max, int mProgress){
        mBuilder.setProgress(max, mProgress, false);
    }

    public void updateNotification(TaskInfo mTaskInfo) {
        setTitle(mTaskInfo.getFileName());
        setSubTitle(mTaskInfo.getFileName());
        // The size arrives as a decimal string; it is parsed as a long and capped to int range
        // before use as the bar maximum. For example, "5000000000" becomes 2147483647, while
        // progress is used as is against that max.
        setProgress((int) Math.min(Long.parseLong(mTaskInfo.getSize()), Integer.MAX_VALUE), mTaskInfo.getProgress());
        // The icon direction comes from the isDownload field set by setType, not from the
        // TaskInfo.
        if(isDownload) mBuilder.setSmallIcon(R.drawable.icon_downloading);
        else mBuilder.setSmallIcon(R.drawable.icon_upload);
        boolean isComplete = Boolean.parseBoolean(mTaskInfo.getIsComplete());
        startNotification(getNotificationId(isDownload, isComplete));
    }

    public void updateNotification(String mTitle, String mSubtitle, int mMax, int mProgress, boolean isDownload, boolean isComplete){
        setType(isDownload);
        setTitle(mTitle);
        setSubTitle(mSubtitle);
        setProgress(mMax, mProgress);
        if(isDownload) mBuilder.setSmallIcon(R.drawable.icon_downloading);
        else mBuilder.setSmallIcon(R.drawable.icon_upload);
        startNotification(getNotificationId(isDownload, isComplete));
    }

    private int getNotificationId(boolean isDownload, boolean isComplete) {
        // Ids are: download 0 in progress and 1 done, upload 2 in progress and 3 done. Posting
        // again under the same id replaces that notification rather than adding another.
        if(isDownload) return isComplete ? DOWNLOADED : DOWNLOADING;
        return isComplete ? UPLOADED : UPLOADING;
    }

    private void startNotification(int mId) {
        // A finished transfer replaces its in-progress notification
        switch (mId) {
            case DOWNLOADED:
                mCompatNotificationManager.cancel(DOWNLOADING);
                // setProgress(0,0) removes the bar, so the completed notification is posted
                // without one.
                setProgress(0,0);
                break;
            case UPLOADED:
                mCompatNotificationManager.cancel(UPLOADING);
                setProgress(0,0);
                break;
            default:
                break;
        }
        mCompatNotificationManager.notify(mId, mBuilder.build());
    }
}
