/*
 * Sets a photo as an album's cover on the web server. setAlbumCover stores the refresh listener on
 * the shared instance and starts TaskSetAlbumCover on the thread pool. The task posts album_id,
 * photo_id and mode to the set_cover endpoint, shows a loading dialog while the request runs, and
 * afterwards either toasts success and triggers the listener or passes the reply to the
 * CGIController error handler.
 */
package com.velveza.aifoto.utilities;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.Toast;

import com.velveza.aifoto.R;
import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.cgis.CGIController;
import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.library.login.WebServer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UtilAlbumCover {

  private Context mContext = null;
  private static volatile UtilAlbumCover instance;
  private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener;

  /**
   * Double-checked lazy creation: later calls return the instance built with the first Context and
   * ignore their own argument.
   */
  public static UtilAlbumCover getInstance(Context context) {
    if (instance == null) {
      synchronized (UtilImageDelete.class) {
        if (instance == null) {
          instance = new UtilAlbumCover(context);
        }
      }
    }
    return instance;
  }

  public UtilAlbumCover(Context context) {
    this.mContext = context;
  }

  public void setAlbumCover(Context context, ItemFile itemFile,
      SwipeRefreshLayout.OnRefreshListener onRefreshListener) {
    // The task reads this shared field only when it finishes, so if a second call comes in before
    // then, the last listener set is the one invoked.
    this.mOnRefreshListener = onRefreshListener;
    new TaskSetAlbumCover(context, itemFile)
        .executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
  }

  public void setAlbumCover(Context context, ItemFile itemFile,
      SwipeRefreshLayout.OnRefreshListener onRefreshListener, boolean isAlbumMode) {
    this.mOnRefreshListener = onRefreshListener;
    new TaskSetAlbumCover(context, itemFile, isAlbumMode)
        .executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
  }

  /**
   * Not static, so onPostExecute reaches the outer mOnRefreshListener. Its own mContext field
   * hides the outer one, and the dialog, toast and error handler use the Context passed per call.
   */
  private class TaskSetAlbumCover extends AbstractAsyncTask<Void, Void, String> {
    Context mContext = null;
    ProgressDialog mProgressDialog = null;
    ItemFile mItem = null;
    /**
     * Stays false when the two-argument constructor is used, which sends mode "browse".
     */
    boolean isAlbumMode = false;
    /**
     * Written on the background thread and read in onPostExecute. It stays false when the reply is
     * null, is not JSON, or has no boolean "success".
     */
    boolean success = false;

    public TaskSetAlbumCover(Context context, ItemFile itemFile) {
      this.mContext = context;
      this.mItem = itemFile;
    }

    public TaskSetAlbumCover(Context context, ItemFile itemFile, boolean isAlbumMode) {
      this.mContext = context;
      this.mItem = itemFile;
      this.isAlbumMode = isAlbumMode;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      mProgressDialog =
          ProgressDialog.show(mContext, "", mContext.getString(R.string.LOADING));
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);
      // The dialog is created in onPreExecute, and the isShowing check keeps dismiss from running
      // on a dialog that has already gone away.
      if (mProgressDialog != null && mProgressDialog.isShowing()) {
        mProgressDialog.dismiss();
      }

      if (success) {

        UtilUriObserver.setUriChange(true);
        Toast.makeText(mContext, mContext.getString(R.string.SUCCESSFULLY_APPLIED),
            Toast.LENGTH_SHORT).show();
        UtilUriObserver.setUriChange(true);

        if (mOnRefreshListener != null)
          mOnRefreshListener.onRefresh();

      } else {
        // Gets the raw reply, or null when the request gave no result.
        CGIController.getInstance(mContext).ErrorHandler(result);
      }


    }

    @Override
    protected String doInBackground(Void... arg0) {
      // Resolves to WebServer.getIpUrl() followed by "/photo-gallery/api/album/set_cover".
      String mUri = WebServer.getIpUrl() + "/photo-gallery";
      Map<String, Object> map = new HashMap<String, Object>();
      mUri += "/api/album/set_cover";
      map.put("album_id", mItem.getAlbumID());
      map.put("photo_id", mItem.getPhotoID());
      map.put("mode", (isAlbumMode) ? "album" : "browse");
      String result = CGIController.getInstance(mContext).cgi_result(map, mUri);
      // Returning early leaves success false, so onPostExecute hands null to ErrorHandler.
      if (result == null)
        return null;

      try {
        JSONObject jobj = new JSONObject(result);
        success = jobj.getBoolean("success");
      } catch (JSONException e) {
        e.printStackTrace();
      }
      // The raw string is returned even when parsing failed, so ErrorHandler can inspect the
      // server's reply.
      return result;
    }
  }
}
