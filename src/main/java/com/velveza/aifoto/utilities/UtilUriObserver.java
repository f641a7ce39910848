/*
 * Watches a content URI and raises a static flag whenever it changes. Other code polls the flag
 * and resets it with setUriChange.
 */
package com.velveza.aifoto.utilities;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

public class UtilUriObserver extends ContentObserver {
    Context context;
    /**
     * Static, so the flag is shared by every observer instance and read without a reference to
     * one.
     */
    public static boolean mUriChange = false;
    LocalTool mLocalTool;
    public UtilUriObserver(Handler handler) {
        super(handler);
    }

    public void setContext(Context ctx){
        this.context = ctx;
        mLocalTool = LocalTool.getInstance(context);
    }

    public static void setUriChange(boolean changeHandle){
        mUriChange = changeHandle;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        mUriChange = true;
    }
}
