/*
 * Lazily creates one process-wide instance that holds a notification manager and a notification
 * builder, both built from the context passed to the first getInstance call.
 */
package com.velveza.ui.localhelper;

import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

public class NotificationTool {


    private static volatile NotificationTool instance=null;
    private Context context;
    private NotificationManagerCompat mCompatNotificationManager;
    private NotificationCompat.Builder mBuilder;

    /**
     * Double-checked locking: later calls return the first instance and ignore their context
     * argument.
     */
    public static NotificationTool getInstance(Context context){
        if (instance == null) {
            synchronized (NotificationTool.class) {
                if (instance == null) {
                    instance = new NotificationTool(context);
                }
            }
        }
        return instance;
    }


    /**
     * The constructor is public, so callers can also create instances apart from the shared one.
     */
    public NotificationTool(Context context){

        this.context = context;
        mCompatNotificationManager = NotificationManagerCompat.from(context);
        mBuilder = new NotificationCompat.Builder(context);

    }


}
