/*
 * Turns an image display type and the stored quality setting into a size code. Original images
 * always get "O". Wall and full images go through getWidthResolution, which reads the quality from
 * the "settings" preferences, and any unknown type gets "M". setQuality writes the same key that
 * getQuality reads, and getQuality defaults to 0, BEST_SPEED.
 */
package com.velveza.aifoto.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.velveza.aifoto.settings.Settings;

public class UtilImageResolution {

    private Context context;
    private volatile static UtilImageResolution instance = null;
    public static final int TYPE_WALL = 0;
    public static final int TYPE_FULL = 1;
    public static final int TYPE_ORIGINAL = 2;
    public static final int BEST_SPEED = 0;
    public static final int BEST_QUALITY = 1;
    public static final int ORIGINAL = 2;

    /**
     * Only the first call's context is kept, reduced to the application context; later contexts
     * are ignored.
     */
    public static UtilImageResolution getInstance(Context context) {
        if (instance == null) {
            synchronized (UtilImageResolution.class) {
                if (instance == null) {
                    instance = new UtilImageResolution(context);
                }
            }
        }
        return instance;
    }

    public UtilImageResolution(Context context) {
        this.context = context.getApplicationContext();
    }

    //クォリティ、モード、タイプによ解像度を調整
    public String getImageResolution(int mType) {
        String mResolution = "M";
        switch (mType) {
            case UtilImageResolution.TYPE_WALL:
                mResolution = getWidthResolution(false);
                break;
            case UtilImageResolution.TYPE_FULL:
                mResolution = getWidthResolution(true);
                break;
            case UtilImageResolution.TYPE_ORIGINAL:
                mResolution = "O";
                break;
        }
        return mResolution;
    }

    /**
     * Wall images always get "M". Full images get "L" for BEST_SPEED, "XL" for BEST_QUALITY and
     * "O" for ORIGINAL, and any other stored value also gives "L".
     */
    private String getWidthResolution(boolean isFull) {
        int mQuality = getQuality();
        String s;
        switch (mQuality) {
            case BEST_SPEED:
                s = isFull ? "L" : "M";
                break;
            case BEST_QUALITY:
                s = isFull ? "XL" : "M";
                break;
            case ORIGINAL:
                s = isFull ? "O" : "M";
                break;
            default:
                s = isFull ? "L" : "M";
        }
        return s;
    }

    public void setQuality(int mQuality) {
        SharedPreferences mPref = context.getSharedPreferences("settings",Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPref.edit();
        mEditor.putInt(Settings.IMAGE_QUALITY,mQuality);
        // commit writes synchronously, so a getQuality call right after sees the new value.
        mEditor.commit();
    }

    public int getQuality() {
        SharedPreferences mPref = context.getSharedPreferences("settings",Context.MODE_PRIVATE);
        return mPref.getInt(Settings.IMAGE_QUALITY,0);
    }
}
