/*
 * Captures a view as a small bitmap, blurs it in the background and saves it as a PNG in the app's
 * data directory, recording the file path in shared preferences. The caller picks an overload of
 * startImageBlurTask, which runs imageBlurTask. The task draws the view on the UI thread in
 * onPreExecute, then shrinks, blurs and writes the image in doInBackground. In the non-launcher
 * case, onPostExecute then opens another activity. The launcher and non-launcher cases use
 * separate file names and preference files, so neither overwrites the other.
 */
package com.velveza.aifoto.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.photo_edit.Info;
import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.ui.utilities.UITool;
import com.velveza.ui.utilities.UtilitiesBlur;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UtilImageBlur {

    private static volatile UtilImageBlur instance = null;
    private Context context = null;

    /**
     * Keeps one shared instance but replaces its context on every call, so tasks started later
     * (and any still running) use the most recent caller's context.
     */
    public static UtilImageBlur getInstance(Context context) {
        if (instance == null) {
            synchronized (UtilImageBlur.class) {
                if (instance == null) {
                    instance = new UtilImageBlur(context);
                }
            }
        }
        instance.context = context;
        return instance;
    }

    public UtilImageBlur(Context context) {
        this.context = context;
    }



    /**
     * Draws the whole view into a bitmap one eighth of its size on each side, because the canvas
     * is scaled by 0.125 to match. If the view has not been measured yet, the screen size is used
     * instead. For example, a 1080x1920 view gives a 135x240 RGB_565 bitmap.
     */
    public Bitmap getMagicDrawingCache(View v) {

        Bitmap bitmap = Bitmap.createBitmap(v.getMeasuredWidth() > 0 ? v.getMeasuredWidth() / 8 : (UITool.getScreenWidth(context)) / 8, v.getMeasuredHeight() > 0 ? v.getMeasuredHeight() / 8 : (UITool.getScreenHeight(context) / 8), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(0.125f, 0.125f);
        v.draw(canvas);
        return bitmap;
    }

    /**
     * Shrinks the bitmap to a quarter of its width and height and recycles the input, so the
     * caller must use only the returned bitmap afterwards. After getMagicDrawingCache this leaves
     * about one thirty-second of the view's original size on each side, which makes the blur
     * cheap.
     */
    public Bitmap getResizedBitmap(Bitmap bm) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        float scaleWidth = 0.25f;
        float scaleHeight = 0.25f;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = null;
            resizedBitmap = Bitmap.createBitmap(
                    bm, 0, 0, width, height, matrix, false);
        bm.recycle();
        return resizedBitmap;
    }


    public void startImageBlurTask(View view) {
        startImageBlurTask(view, true);
    }

    public void startImageBlurTask(View view, boolean is_launcher) {
        imageBlurTask blurTask = new imageBlurTask(view, is_launcher);
        blurTask.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void startImageBlurTask(View view, boolean is_launcher, ItemFile tempItem) {
        imageBlurTask blurTask = new imageBlurTask(view, is_launcher, tempItem);
        blurTask.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void startImageBlurTask(View view, boolean is_launcher, ItemFile tempItem, Class targetClass) {
        imageBlurTask blurTask = new imageBlurTask(view, is_launcher, tempItem, targetClass);
        blurTask.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each instance runs once. The fields are set in the constructors and read across the three
     * lifecycle callbacks, with tempBlurbitmap passed from onPreExecute to doInBackground.
     */
    public class imageBlurTask extends AbstractAsyncTask<Void, Void, Void> {

        View view;
        Bitmap tempBlurbitmap;
        boolean is_launcher = false;
        ItemFile tempItem;
        Class targetClass = null;

        public imageBlurTask(View view, boolean is_launcher) {
            this.view = view;
            this.is_launcher = is_launcher;
        }

        public imageBlurTask(View view, boolean is_launcher, ItemFile tempItem) {
            this.view = view;
            this.is_launcher = is_launcher;
            this.tempItem = tempItem;
        }

        public imageBlurTask(View view, boolean is_launcher, ItemFile tempItem, Class targetClass) {
            this.view = view;
            this.is_launcher = is_launcher;
            this.tempItem = tempItem;
            this.targetClass = targetClass;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The view is drawn here because drawing must happen on the UI thread; the slow
            // shrinking and blurring are left for doInBackground.
            tempBlurbitmap = getMagicDrawingCache(view);

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!is_launcher) {
                // This runs only after doInBackground has saved the image and its path, so the
                // opened activity can read them. The context must be an Activity for the cast
                // below to work; request code 28 identifies the result.
                Intent intent = new Intent(context, targetClass == null ? Info.class : targetClass);
                intent.putExtra("item", tempItem);
                ((Activity) context).startActivityForResult(intent, 28);
            }
        }


        @Override
        protected Void doInBackground(Void... params) {
            if (tempBlurbitmap != null) {
                tempBlurbitmap = getResizedBitmap(tempBlurbitmap);
                // Blurs the shrunken bitmap, passing 30 and true to UtilitiesBlur.doBlur, and
                // keeps the returned bitmap.
                tempBlurbitmap = UtilitiesBlur.doBlur(tempBlurbitmap, 30, true);
                FileOutputStream outstream = null;
                File tempFile = null;
                try {
                    // The path is stored in preferences only after compress succeeds inside this
                    // try block, so a failed write leaves the previously saved path unchanged.
                    String dataDir = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
                    File tempParent = new File(dataDir);
                    tempParent.mkdirs();

                    if (is_launcher) {
                        tempFile = new File(dataDir + "/aifoto_launcher.png");
                    } else {
                        tempFile = new File(dataDir + "/aifoto_info.png");
                    }

                    if (tempFile.exists()) {
                        tempFile.delete();
                    }

                    outstream = new FileOutputStream(tempFile);

                    // PNG is lossless, so Android ignores the quality value of 30 here.
                    tempBlurbitmap.compress(Bitmap.CompressFormat.PNG, 30, outstream);

                    SharedPreferences preferences = context.getSharedPreferences(is_launcher ? "launcher" : "info", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(is_launcher ? "launcher_path" : "info_path", dataDir + (is_launcher ? "/aifoto_launcher.png" : "/aifoto_info.png"));
                    editor.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (outstream != null) {
                        try {
                            outstream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            return null;
        }

    }
}
