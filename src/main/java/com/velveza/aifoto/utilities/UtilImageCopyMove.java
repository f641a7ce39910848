/*
 * Copies or moves photos, either as local files into the app's current target folder or as online
 * items through the photo-gallery server API. For local work, imageCopyMove stores the path list
 * and listener in shared fields and starts copyTask. copyTask copies each file, records it in the
 * database and notifies the media store. It then either deletes the originals, when the action
 * type is move, or refreshes the caller. For online work, TaskCopyMoveOnlineItems posts album and
 * photo ids to a copy or move endpoint, then hands the returned token to UtilActionStatusCheck or
 * reports the error. The singleton shares mActivity, mList, mOnRefreshListener and mActionType
 * between calls, so setActionType must be called before starting a local copy.
 */
package com.velveza.aifoto.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;
import android.support.v4.widget.SwipeRefreshLayout;

import com.velveza.aifoto.Global;
import com.velveza.aifoto.R;
import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.cgis.CGIController;
import com.velveza.aifoto.database.DBHelper;
import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.library.login.WebServer;
import com.velveza.tool.UtilGetDocumentFile;
import com.velveza.ui.login.AlertMessageController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UtilImageCopyMove {

    /**
     * Decides what copyTask does after copying: with TYPE_MOVE the copied originals are then
     * deleted. The value persists on the singleton until it is set again.
     */
    private int mActionType = 0;
    public static int TYPE_COPY = 0;
    public static int TYPE_MOVE = 1;

    private Activity mActivity;
    private ArrayList<String> mList;
    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener;
    private static volatile UtilImageCopyMove instance = null;


    public UtilImageCopyMove(Activity mActivity) {
        this.mActivity = mActivity;
    }

    /**
     * Returns the shared instance and rebinds it to the given activity each time, so dialogs and
     * database access use the latest caller.
     */
    public static UtilImageCopyMove getInstance(Activity mActivity) {
        if (instance == null) {
            synchronized (UtilImageCopyMove.class) {
                if (instance == null) {
                    instance = new UtilImageCopyMove(mActivity);
                }
            }
        }
        instance.mActivity = mActivity;
        return instance;
    }

    public void imageCopyMove(ArrayList<String> mList) {
        imageCopyMove(null, mList);
    }

    /**
     * Stores the list itself rather than a copy: copyTask removes failed paths from it and may
     * clear it, so the caller's list changes too.
     */
    public void imageCopyMove(SwipeRefreshLayout.OnRefreshListener mOnRefreshListener, ArrayList<String> mList) {
        this.mOnRefreshListener = mOnRefreshListener;
        this.mList = mList;
        new copyTask().execute();
    }

    /*****select copy and move online folder ****/
    public void imageCopyMove(SwipeRefreshLayout.OnRefreshListener mOnRefreshListener, boolean isMove, String mSrcAlbum, String mDstAlbum, String mPhotos) {
        this.mOnRefreshListener = mOnRefreshListener;
        TaskCopyMoveOnlineItems mCopyMoveOnlineItems = new TaskCopyMoveOnlineItems(isMove, mSrcAlbum, mDstAlbum, mPhotos);
        mCopyMoveOnlineItems.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
    }


    public void imageCopyMove(SwipeRefreshLayout.OnRefreshListener mOnRefreshListener, boolean isMove, String mSrcAlbum, String mDstAlbum, String mPhotos, String mAlbums, boolean isBrowseMode) {
        this.mOnRefreshListener = mOnRefreshListener;
        TaskCopyMoveOnlineItems mCopyMoveOnlineItems = new TaskCopyMoveOnlineItems(isMove, mSrcAlbum, mDstAlbum, mPhotos, mAlbums, isBrowseMode);
        mCopyMoveOnlineItems.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setActionType(int type) {
        this.mActionType = type;
    }

    /**
     * Runs the local copy on a background thread with a loading dialog shown. onPostExecute then
     * either deletes the sources or refreshes the view.
     */
    private class copyTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = ProgressDialog.show(mActivity, "", mActivity.getString(R.string.LOADING));

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            // A move is a copy followed by deleting the originals. Failed paths have already been
            // removed from mList, so only sources that were copied are deleted. Without a refresh
            // listener, the move step skips deletion altogether.
            if (mActionType == TYPE_MOVE) {
                if (mOnRefreshListener != null) {
                    UtilImageDelete.imageDelete(mActivity, mList, mOnRefreshListener);
                }
            } else {
                mList.clear();
                if (mOnRefreshListener != null) {
                    mOnRefreshListener.onRefresh();
                } else {
                    // With no listener, a "fullscreen_filter" broadcast with action 4 tells the
                    // receiver to update instead.
                    Intent update_action = new Intent("fullscreen_filter");
                    update_action.putExtra("action", 4);
                    mActivity.sendBroadcast(update_action);
                }
            }

        }

        @Override
        protected Void doInBackground(Void... params) {
            doCopyMove();
            return null;
        }
    }

    /**
     * Copies each path in mList into the folder returned by Global.getLocalTargetPath. Failed
     * paths are collected and removed after the loop rather than during it, so the index-based
     * loop is not disturbed.
     */
    private void doCopyMove() {
        String targetPath;
        DBHelper mDBHelper = new DBHelper(mActivity);
        LocalTool mLocalTool = new LocalTool(mActivity);
        Global mGlobal = (Global) mActivity.getApplicationContext();
        targetPath = mGlobal.getLocalTargetPath();
        ArrayList<String> failedList = new ArrayList<String>();

        for (int i = 0; i < mList.size(); i++) {

            // Keeps the leading slash: "/a/b/c.jpg" gives "/c.jpg". Entries whose name has no dot,
            // such as folders, are skipped.
            String fileName = mList.get(i).substring(mList.get(i).lastIndexOf("/"));

            if (fileName.contains(".")) {

                InputStream localInputStream = null;
                OutputStream localOutputStream = null;
                try {
                    // Paths outside the primary external storage root are read through a
                    // DocumentFile on Lollipop and later, going through the content resolver.
                    // Otherwise they are read as plain files.
                    if (!mList.get(i).startsWith(Environment.getExternalStorageDirectory().toString())) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            File originFile = new File(mList.get(i));
                            UtilGetDocumentFile mTool = UtilGetDocumentFile.getInstance();
                            DocumentFile originDocFile = mTool.getDocumentFile(mActivity, originFile, false, false);
                            localInputStream = mActivity.getContentResolver().openInputStream(originDocFile.getUri());
                        } else {
                            localInputStream = new FileInputStream(new File(mList.get(i)));
                        }
                    } else {
                        localInputStream = new FileInputStream(new File(mList.get(i)));
                    }


                    // The destination follows the same rule: a target outside primary external
                    // storage is written through a DocumentFile URI.
                    if (!targetPath.startsWith(Environment.getExternalStorageDirectory().toString())) {
                        File targetFile = new File(targetPath, fileName);
                        UtilGetDocumentFile mTool = UtilGetDocumentFile.getInstance();
                        DocumentFile targetDocFile = mTool.getDocumentFile(mActivity, targetFile, false, false);
                        localOutputStream = mActivity.getContentResolver().openOutputStream(targetDocFile.getUri());
                    } else {
                        localOutputStream = new FileOutputStream(new File(targetPath, fileName));
                    }

                    byte[] arrayOfByte = new byte[1024];
                    int j;


                    // Copies in 1 KB chunks until read returns zero or -1 at end of stream.
                    while ((j = localInputStream.read(arrayOfByte)) > 0) {
                        localOutputStream.write(arrayOfByte, 0, j);
                    }
                    localInputStream.close();
                    localOutputStream.close();
                    // The database row and the media-store notice are added only after both
                    // streams have closed without an error.
                    saveCopyMoveItemInfoIntoDB(mList.get(i), targetPath, fileName);
                    LocalTool.notyfyMediaAdd(mActivity, new File(targetPath, fileName));

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    failedList.add(mList.get(i));
                } catch (IOException e) {
                    e.printStackTrace();
                    failedList.add(mList.get(i));
                }
            }
        }
        // Removes every failed path at once, so mList then holds only the sources that were
        // copied.
        mList.removeAll(failedList);
        mLocalTool.reloadMediaStore(mActivity);


    }

    /**
     * Clones the original photo's database record for the new location, keeping its ids, size,
     * access and codec. It clears comments and tags, the checked flag and instant upload. If the
     * original has no record, only the album info is updated.
     */
    private void saveCopyMoveItemInfoIntoDB(String mOriPath, String mTargetPath, String fileName) {

        DBHelper mDBHelper = new DBHelper(mActivity);
        /**query original item info**/
        ItemFile oriItem = null;

        ArrayList<ItemFile> infoList = mDBHelper.getSpecificPhoto(mOriPath);

        if ((infoList != null) && (infoList.size() > 0)) {
            oriItem = infoList.get(0);
        }
        if (oriItem != null) {
            ItemFile mItem = new ItemFile();
            mItem.setName(oriItem.getName());
            mItem.setPrivilege(oriItem.getPrivilege());
            mItem.setChecked(false);
            // fileName starts with "/", so "/sdcard/Pictures" + "/c.jpg" gives
            // "/sdcard/Pictures/c.jpg".
            mItem.setPath(mTargetPath + fileName);
            mItem.setDimX(oriItem.getDimX());
            mItem.setDimY(oriItem.getDimY());
            mItem.setAccess(oriItem.getAccess());
            mItem.setPhotos(oriItem.getPhotos());
            mItem.setAlbumID(oriItem.getAlbumID());
            mItem.setPhotoID(oriItem.getPhotoID());
            mItem.setMTime(oriItem.getMTime());
            mItem.setDescri(oriItem.getDescri());
            mItem.setInstantUpload(false);
            mItem.setAlbumPath(mTargetPath);
            mItem.setPhotoPath(mTargetPath + fileName);
            String comments[] = null;
            String tags[] = null;
            mItem.setComments(comments);
            mItem.setTag(tags);
            mItem.setCodec(oriItem.getCodec());

            mDBHelper.savePhotoInfo(mItem);
            mDBHelper.startTransaction();
        }
        mDBHelper.updateAlbumInfo("", mTargetPath);
        mDBHelper.startTransaction();
    }


    /*****select copy and move online folder ****/

    private class TaskCopyMoveOnlineItems extends AbstractAsyncTask<Void, Void, String> {

        ProgressDialog mProgressDialog;
        boolean success = false;
        boolean isMove = false;
        String mSrcAlbum = null;
        String mDstAlbum = null;
        String mPhotos = null;
        String mAlbums = null;
        String mForceType = null;
        boolean isBrowseMode = false;

        /**
         * Written by doInBackground from the server's "error" object and read in onPostExecute to
         * choose the message shown.
         */
        String mErrorCode = null;
        String mErrorMsg = null;
        String mIdentity = null;


        public TaskCopyMoveOnlineItems(boolean isMove, String mSrcAlbum, String mDstAlbum, String mPhotos) {
            this.isMove = isMove;
            this.mSrcAlbum = mSrcAlbum;
            this.mDstAlbum = mDstAlbum;
            this.mPhotos = mPhotos;
        }

        public TaskCopyMoveOnlineItems(boolean isMove, String mSrcAlbum, String mDstAlbum, String mPhotos, String mAlbums, boolean isBrowseMode) {
            this.isMove = isMove;
            this.mSrcAlbum = mSrcAlbum;
            this.mDstAlbum = mDstAlbum;
            this.mPhotos = mPhotos;
            this.mAlbums = mAlbums;
            this.isBrowseMode = isBrowseMode;
        }

        public TaskCopyMoveOnlineItems(boolean isMove, String mSrcAlbum, String mDstAlbum, String mPhotos, String mAlbums, boolean isBrowseMode, String mForceType) {
            this.isMove = isMove;
            this.mSrcAlbum = mSrcAlbum;
            this.mDstAlbum = mDstAlbum;
            this.mPhotos = mPhotos;
            this.mAlbums = mAlbums;
            this.isBrowseMode = isBrowseMode;
            this.mForceType = mForceType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = ProgressDialog.show(mActivity, "", mActivity.getString(R.string.LOADING));
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // On success, the returned token and an action code of 2 for move or 1 for copy let
            // UtilActionStatusCheck follow the server-side job.
            if (success) {
                UtilActionStatusCheck.getInstance(mActivity).checkActionStatus(mActivity, null, mOnRefreshListener, mIdentity, isMove ? 2 : 1);
            } else {
                // a missing or non-numeric error code falls through to the generic handler
                int errorCode = -1;
                try {
                    errorCode = Integer.parseInt(mErrorCode);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                switch (errorCode) {
                    // Error 1307 is left without any message.
                    case 1307:
                        break;
                    case 1017:
                        AlertMessageController mAlertMessageController = new AlertMessageController(mActivity);
                        mAlertMessageController.showSimpleConfirmDialog(mActivity.getString(R.string.INSUFFICIENT_RIGHT_COPYMOVE), "null", "null",
                                mActivity.getString(R.string.ok), "null");
                        break;

                    default:
                        // Any other code passes the raw response string to the controller's
                        // generic error handler.
                        CGIController.getInstance(mActivity).ErrorHandler(result);
                        break;
                }
            }

        }

        @Override
        protected String doInBackground(Void... params) {
            String mUri = WebServer.getIpUrl() + "/photo-gallery";
            Map<String, Object> para = new HashMap<String, Object>();

            para.put("dst_album_id", mDstAlbum);
            para.put("force", "2");

            // Photo ids arrive comma-joined and are wrapped as a JSON-style array: "12,13" becomes
            // "[12,13]".
            para.put("photo_id", "[" + mPhotos + "]");

            para.put("album_items", (mAlbums == null) ? "" : mAlbums);

            if (!isBrowseMode) {
                if (isMove) {
                    mUri += "/api/photo/item_move_album";
                } else {
                    mUri += "/api/photo/item_copy_album";
                }
            } else {
                if (isMove) {
                    mUri += "/api/photo/item_move";
                } else {
                    mUri += "/api/photo/item_copy";
                }
            }

            // All four endpoints get the "_v2" suffix. For example, moving in browse mode posts to
            // "<ip>/photo-gallery/api/photo/item_move_v2", while a copy outside browse mode posts
            // to ".../item_copy_album_v2".
            mUri = mUri + "_v2";
            String mResult = null;
            JSONObject jObject = null;
            mResult = CGIController.getInstance(mActivity).cgi_result_connection(para, mUri);
            if (mResult != null) {
                try {
                    jObject = new JSONObject(mResult);
                    // optBoolean returns false when "success" is missing, so a malformed reply
                    // follows the error path.
                    success = jObject.optBoolean("success");
                    if (success) {
                        mIdentity = jObject.optString("token");
                        if (mIdentity != null) {
                            // Strips quotes and braces from the token: a value of {"abc"} becomes
                            // abc.
                            mIdentity = mIdentity.replace("\"", "");
                            mIdentity = mIdentity.replace("{", "");
                            mIdentity = mIdentity.replace("}", "");
                        }
                    }
                    JSONObject mErrorObj = jObject.optJSONObject("error");
                    if (mErrorObj != null) {
                        mErrorCode = mErrorObj.optString("code");
                        mErrorMsg = mErrorObj.optString("message");
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            return mResult;
        }
    }

    /**
     * Asks the user how to handle a destination that already exists. Overwrite restarts the online
     * task with force type "1", Rename restarts it with "2", and Cancel does nothing.
     */
    private void showTripleChoiceForCopyMove(Context mContext, final boolean isMove, final String mSrcAlbum, final String mDstAlbum, final String mPhotos, final String mAlbums, final boolean isBrowseMode) {

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext);
        mBuilder.setMessage(mContext.getString(R.string.ALBUM_FOLDER_ALREADY_EXIST));
        mBuilder.setNegativeButton(R.string.OVERWRITE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                TaskCopyMoveOnlineItems mCopyMoveOnlineItems = new TaskCopyMoveOnlineItems(isMove, mSrcAlbum, mDstAlbum, mPhotos, mAlbums, isBrowseMode, "1");
                mCopyMoveOnlineItems.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        mBuilder.setPositiveButton(R.string.RENAME, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                TaskCopyMoveOnlineItems mCopyMoveOnlineItems = new TaskCopyMoveOnlineItems(isMove, mSrcAlbum, mDstAlbum, mPhotos, mAlbums, isBrowseMode, "2");
                mCopyMoveOnlineItems.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        mBuilder.setNeutralButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        AlertDialog mDialog = mBuilder.create();
        mDialog.show();
    }
}
