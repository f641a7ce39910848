/*
 * Deletes photos and albums, either from the device or on the web server. Local paths are removed
 * from disk, from the media store notifications and from the app database on a background thread;
 * online items are removed by posting album and photo identifiers to a web endpoint. Each
 * imageDelete overload only builds the matching task and starts it on the shared thread pool
 * executor. Each task shows a loading dialog while it works, then triggers a refresh. Raw-format
 * detection by file extension decides whether a second file, at the item's album path plus its
 * name, is deleted too.
 */
package com.velveza.aifoto.utilities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.support.v4.widget.SwipeRefreshLayout;

import com.velveza.aifoto.R;
import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.cgis.CGIController;
import com.velveza.aifoto.database.DBHelper;
import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.library.login.WebServer;
import com.velveza.tool.UtilGetDocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class UtilImageDelete {
    private UtilImageDelete(){}

    /**
     * Deletes local files or folders given as absolute paths. The task keeps this same list object
     * and clears it when it finishes, so the caller's list is empty afterwards.
     */
    public static void imageDelete(Activity activity, ArrayList<String> list, SwipeRefreshLayout.OnRefreshListener onRefreshListener){
        DeleteTask deleteTask = new DeleteTask(activity, list, onRefreshListener);
        deleteTask.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Deletes online albums only; photos stays null, so Java string concatenation sends photo_id
     * as "[null]".
     */
    public static void imageDelete(Activity activity, String albums, SwipeRefreshLayout.OnRefreshListener onRefreshListener){
        TaskDeleteOnlineItems task = new TaskDeleteOnlineItems(activity, albums, onRefreshListener);
        task.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Deletes chosen photos of one album; photos is wrapped in brackets, so "12,15" is sent as
     * "[12,15]".
     */
    public static void imageDelete(Activity activity, String album, String photos, SwipeRefreshLayout.OnRefreshListener onRefreshListener){
        TaskDeleteOnlineItems task = new TaskDeleteOnlineItems(activity, album, photos, onRefreshListener);
        task.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SuppressLint("DefaultLocale")
    public static boolean isRawType(String path){
        // Matches by suffix only, so "IMG_01.NEF" matches ".nef" after lowercasing; the last entry
        // has no dot, so any path ending in "srw" matches.
        String[] support_types = {".arw", ".cr2", ".crw", ".dcr", ".erf", ".k25", ".kdc", ".mef", ".mono", ".mrw", ".nef",
                                  ".nrw", ".orf", ".pef", ".ppm", ".raf", ".rw2", ".sr2", ".srf", ".mos", ".3fr", ".raw",
                                  ".x3f", ".tiff", ".tif", ".dng", ".bmp", "srw"};
        // A null path throws NullPointerException here.
        path = path.toLowerCase();
        for (int i=0; i<support_types.length; i++)
            if(path.endsWith(support_types[i]))
                return true;
        return false;
    }

    /**
     * Returns true only when a media store URI is found or inserted for the path and the resolver
     * deletes at least one row; any throwable leaves the result false.
     */
    public boolean deleteViaContentProvider(Context mContext, String fullname)
    {
        boolean deleteSuccess = false;
        Uri mUri = getFileUri(mContext, fullname);
        if(mUri != null)
        {
            try {
                ContentResolver mContentResolver = mContext.getContentResolver();
                ContentValues values = new ContentValues();
                // Sets the row's media type to image before deleting; if this update throws, the
                // catch skips the delete.
                values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
                mContentResolver.update(mUri, values, null, null);
                if(mContentResolver.delete(mUri, null, null) > 0)
                    deleteSuccess = true;
            }
            catch(Throwable t)
            {

            }
        }
        return deleteSuccess;
    }

    /**
     * Looks up the external Files table for a row whose DATA column equals fullname, taking the
     * lowest _ID. If a row is found it returns that row's URI; if none is found it inserts a row
     * for the path and returns the insert result; any throwable gives null.
     */
    private Uri getFileUri(Context mContext, String fullname) {
        Uri mUri = null;
        try {
            ContentResolver mContentResolver = mContext.getContentResolver();
            if(null == mContentResolver)
                return null;

            mUri = MediaStore.Files.getContentUri("external");
            String[] projection = new String[] { MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA };
            String selection = MediaStore.Files.FileColumns.DATA + " = ? ";
            String[] selectionArgs = new String[]{fullname};
            String sortOrder = MediaStore.Files.FileColumns._ID;
            Cursor cur = mContentResolver.query(mUri, projection, selection, selectionArgs, sortOrder);
            // When the query returns no cursor, mUri still holds the table URI set above and that
            // is returned.
            if(cur != null) {
                try {
                    if (cur.getCount() > 0){
                        cur.moveToFirst();
                        int nameIndex = cur.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                        String data = cur.getString(nameIndex);
                        // Compares the stored path with fullname again; a mismatch returns null.
                        if(data.equals(fullname)) {
                            int IdIndex = cur.getColumnIndex(MediaStore.Files.FileColumns._ID);
                            long id = cur.getLong(IdIndex);
                            mUri = MediaStore.Files.getContentUri("external", id);
                        } 
                        else
                            mUri = null;
                    }
                    else
                    {
                        // No matching row, so a new one is created for the path and its URI is
                        // used for the later update and delete.
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Files.FileColumns.DATA, fullname);
                        mUri = MediaStore.Files.getContentUri("external");
                        mUri = mContentResolver.insert(mUri, values);
                    }
                }
                catch(Throwable t)
                {
                    mUri = null;
                }
                // Reached whether or not the inner block threw, because the inner catch swallows
                // the error.
                cur.close();
            }
        }
        catch(Throwable t)
        {
            mUri = null;
        }
        return mUri;
    }

    /**
     * Does the local deletion. Paths under primary external storage are deleted through
     * java.io.File; all other paths are deleted through DocumentFile objects from
     * UtilGetDocumentFile.
     */
    private static class DeleteTask extends AsyncTask<Void, Void, Void> {
        /**
         * The empty list is replaced by the caller's list in the constructor.
         */
        ArrayList<String> mList = new ArrayList<String>();
        Activity mActivity;
        ProgressDialog mProgressDialog;
        SwipeRefreshLayout.OnRefreshListener mOnRefreshListener;
        
        public DeleteTask(Activity activity, ArrayList<String> list, SwipeRefreshLayout.OnRefreshListener onRefreshListener){
        	mActivity = activity;
        	mList = list;
        	mOnRefreshListener = onRefreshListener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created only while the activity is alive, so mProgressDialog may stay
            // null; onPostExecute checks for that.
            if(!isCancelled() && mActivity != null && !mActivity.isFinishing())
                mProgressDialog = ProgressDialog.show(mActivity, "", mActivity.getString(R.string.LOADING));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();
            mList.clear();
            if (mOnRefreshListener != null){
            	mOnRefreshListener.onRefresh();
            }else{
	            // Used only when no refresh listener was given; it sends a "fullscreen_filter"
	            // broadcast whose "action" extra is 4.
	            Intent intent = new Intent("fullscreen_filter");
	            intent.putExtra("action", 4);
	            mActivity.sendBroadcast(intent);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            DBHelper mDBHelper = new DBHelper(mActivity);
            LocalTool mLocalTool = LocalTool.getInstance(mActivity);
            for(int j=0 ; j<mList.size() ; j++){
                File f = new File(mList.get(j));
                // Database records for this path; they are used only when the path is a folder, as
                // the photos inside it.
                ArrayList<ItemFile> item = mDBHelper.getPhoto(mList.get(j));
                // Tests for the storage root by prefix on its path string; a path such as
                // "/storage/emulated/0/DCIM/a.jpg" takes this branch.
                if(mList.get(j).startsWith(Environment.getExternalStorageDirectory()+"")){
                    // For a folder, each recorded photo is handled in order: media removal is
                    // reported, its database row is deleted, its raw second file is removed, then
                    // the photo file itself is deleted.
                    if(f.isDirectory()){
                        if(item != null) {
                            for (int i = 0; i < item.size(); i++) {
                                File t = new File(item.get(i).getPhotoPath());
                                mLocalTool.notifyMediaRemove(mActivity, t);
                                mDBHelper.deletePhotoInfo(item.get(i).getPhotoPath());
                                if(UtilImageDelete.isRawType(item.get(i).getPhotoPath())){
                                    try {
                                        File tempFile = new File(item.get(i).getAlbumPath() + File.separator+ item.get(i).getName());
                                        if(tempFile.exists()){
                                            mLocalTool.notifyMediaRemove(mActivity, tempFile);
                                            tempFile.delete();
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                                if (t.exists()) {
                                    t.delete();
                                }
                            }
                        }
                        // The folder is removed only if nothing is left in it, for example no
                        // files that had no database record.
                        if (f.listFiles().length == 0)
                            f.delete();
                        // The album row is deleted even when the folder itself stays.
                        mDBHelper.deleteAlbumInfo(mList.get(j));
                    }
                    else{
                        // For a single raw file, the first record from getSpecificPhoto supplies
                        // the album path and name of the second file to remove.
                        if (UtilImageDelete.isRawType(mList.get(j))) {
                            ArrayList<ItemFile> items = mDBHelper.getSpecificPhoto(mList.get(j));
                            if (items != null && items.size() > 0) {
                                ItemFile tempItem = items.get(0);
                                try {
                                    File tempFile = new File(tempItem.getAlbumPath() + File.separator + tempItem.getName());
                                    if (tempFile.exists()) {
                                        mLocalTool.notifyMediaRemove(mActivity, tempFile);
                                        tempFile.delete();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Media removal is reported and the database row removed before the file
                        // is deleted.
                        mLocalTool.notifyMediaRemove(mActivity, f);
                        mDBHelper.deletePhotoInfo(mList.get(j));
                        if (f.exists()) {
                            f.delete();
                        }
                    }
                }
                else{
                    // Same flow as the storage-root branch, but files are deleted through
                    // DocumentFile.
                    if(f.isDirectory()){
                        if(item != null) {
                            for (int i = 0; i < item.size(); i++) {
                                // The whole photo step is inside one try, so a failure skips the
                                // rest of that photo, including its database row, while the loop
                                // goes on with the next photo.
                                try {
                                    File t = new File(item.get(i).getPhotoPath());
                                    DocumentFile tempFile = UtilGetDocumentFile.getInstance().getDocumentFile(mActivity, t, false, false);
                                    mLocalTool.notifyMediaRemove(mActivity, t);
                                    mDBHelper.deletePhotoInfo(item.get(i).getPhotoPath());
                                    if(UtilImageDelete.isRawType(item.get(i).getPhotoPath())){
                                        try {
                                            File rawFile = new File(item.get(i).getAlbumPath() + File.separator+item.get(i).getName());
                                            DocumentFile rawNewFile = UtilGetDocumentFile.getInstance().getDocumentFile(mActivity, rawFile, false, false);
                                            if(rawFile.exists()){
                                                mLocalTool.notifyMediaRemove(mActivity, rawFile);
                                                rawNewFile.delete();
                                            }
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                    tempFile.delete();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }
                        // The empty statement leaves a non-empty folder in place; only an empty
                        // folder is resolved and deleted, after a null check.
                        if (f.listFiles().length != 0)
                            ;
                        else{
                            DocumentFile dd = UtilGetDocumentFile.getInstance().getDocumentFile(mActivity, f, true, false);
                            if (dd != null)
                                dd.delete();
                        }
                        mDBHelper.deleteAlbumInfo(mList.get(j));
                    }
                    else{
                        // The check uses f.getPath() rather than the raw list string; raw handling
                        // is otherwise the same as above.
                        if (UtilImageDelete.isRawType(f.getPath())) {
                            ArrayList<ItemFile> items = mDBHelper.getSpecificPhoto(f.getPath());
                            if (items != null && items.size() > 0){
                                ItemFile tempItem = items.get(0);
                                try {
                                    File tempFile = new File(tempItem.getAlbumPath() + File.separator+tempItem.getName());
                                    DocumentFile dd = UtilGetDocumentFile.getInstance().getDocumentFile(mActivity, tempFile, false, false);
                                    if (tempFile.exists()) {
                                        mLocalTool.notifyMediaRemove(mActivity, tempFile);
                                        dd.delete();
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }
                        // If the DocumentFile lookup throws, the media notice and the database row
                        // deletion are skipped too.
                        try {
                            DocumentFile dd = UtilGetDocumentFile.getInstance().getDocumentFile(mActivity, f, false, false);
                            mLocalTool.notifyMediaRemove(mActivity, f);
                            mDBHelper.deletePhotoInfo(mList.get(j));
                            dd.delete();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Called once, after every path has been handled.
            mDBHelper.startTransaction();
            return null;
        }
    }

    /**
     * Posts the delete request, reads success and token from the JSON reply, then hands the
     * resulting identity to UtilActionStatusCheck for the refresh.
     */
    private static class TaskDeleteOnlineItems extends AbstractAsyncTask<Void, Void, String> {
        ProgressDialog mProgressDialog;
        Activity mActivity;
        String mAlbum, mPhotos;
        SwipeRefreshLayout.OnRefreshListener mOnRefreshListener;
        /**
         * Defaults to a random UUID; it is replaced by the server token only on a successful
         * reply.
         */
        String mIdentity = String.valueOf(UUID.randomUUID());
        boolean success = false;

        public TaskDeleteOnlineItems(Activity activity, String albums, SwipeRefreshLayout.OnRefreshListener onRefreshListener) {
            mActivity = activity;
            mAlbum = albums;
            mOnRefreshListener = onRefreshListener;
        }

        public TaskDeleteOnlineItems(Activity activity, String album, String photos, SwipeRefreshLayout.OnRefreshListener onRefreshListener) {
            mActivity = activity;
            mAlbum = album;
            mPhotos = photos;
            mOnRefreshListener = onRefreshListener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isCancelled() && mActivity != null && !mActivity.isFinishing())
                mProgressDialog = ProgressDialog.show(mActivity, "", mActivity.getString(R.string.LOADING));
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();
            // Runs on every outcome; it gets the token on success, or the random UUID otherwise.
            UtilActionStatusCheck.getInstance(mActivity).checkActionStatus(mActivity, null, mOnRefreshListener, mIdentity, 0);
        }

        @Override
        protected String doInBackground(Void... params) {
            // The final URL is the server base plus "/photo-gallery/api/photo/item_delete_v2".
            String mUri = WebServer.getIpUrl() + "/photo-gallery";
            Map<String, Object> param = new HashMap<>();
            mUri += "/api/photo/item_delete";
            param.put("album_items", mAlbum);
            param.put("photo_id", "[" + mPhotos + "]");
            mUri += "_v2";
            String requestResult = CGIController.getInstance(mActivity).cgi_result(param, mUri);
            // A null reply returns at once, so success stays false.
            if (requestResult == null)
                return null;
            // Removes the "<html><body>" prefix so the rest can be read as JSON.
            if (requestResult.contains("<html><body>")) {
                requestResult = requestResult.replace("<html><body>", "");
            }

            try {
                JSONObject jsonResult = new JSONObject(requestResult);
                // A missing "success" key throws JSONException, which is caught and leaves success
                // false.
                success = jsonResult.getBoolean("success");
                if (success) {
                    // optString gives an empty string when "token" is absent. The replacements
                    // strip quotes and braces, so {"ab12"} becomes ab12.
                    mIdentity = jsonResult.optString("token");
                    if(mIdentity != null) {
                        mIdentity = mIdentity.replace("\"", "");
                        mIdentity = mIdentity.replace("{", "");
                        mIdentity = mIdentity.replace("}", "");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Returns the reply text even when JSON parsing failed.
            return requestResult;
        }
    }
}
