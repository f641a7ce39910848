/*
 * Static helpers for creating and editing photo albums. showCreateAlbum opens a dialog that makes
 * a local album: a folder under external storage, rows in DBHelper, and an entry in the media
 * source filter. createAlbum and editAlbum send the values held in AlbumConfig's static fields to
 * the server's album add and edit endpoints on the thread pool. On success they set result code
 * 2008 and finish the Activity. showEditAlbumDialog prefills the same dialog layout from an
 * ItemFile and passes the rename to UtilImageRename.
 */
package com.velveza.aifoto.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velveza.aifoto.MainActivity;
import com.velveza.aifoto.R;
import com.velveza.aifoto.album_edit.AlbumConfig;
import com.velveza.aifoto.beans.BroadcastType;
import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.cgis.CGIController;
import com.velveza.aifoto.database.DBHelper;
import com.velveza.aifoto.fragments.FragmentOnlineBrowse;
import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.library.login.WebServer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class UtilAlbumEditor {

  private UtilAlbumEditor() {}

  public static void showCreateAlbum(final Activity activity,
      SwipeRefreshLayout.OnRefreshListener onRefreshListener) {
    showNewAlbumDialog(activity, onRefreshListener);
  }

  /**
   * Boolean.valueOf is true only for "true" in any letter case. Null or any other text counts as
   * false.
   */
  public static void createAlbum(final Activity activity, String isFromSetting) {
    new TaskCreateAlbum(activity, Boolean.valueOf(isFromSetting)).executeOnExecutor(
        AbstractAsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
  }

  public static void editAlbum(Activity activity) {
    new TaskEditAlbum(activity).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR,
        new Void[] {});
  }

  /**
   * Posts a new album to the server's add endpoint. On success it marks the URI as changed,
   * returns result 2008 and closes the Activity. On failure it gives the reply to ErrorHandler.
   */
  private static class TaskCreateAlbum extends AbstractAsyncTask<Void, Void, String> {

    Activity mActivity;
    ProgressDialog mProgressDialog;
    boolean success = false;
    boolean isFromSetting = false;

    TaskCreateAlbum(Activity activity, boolean isFromSetting) {
      this.mActivity = activity;
      this.isFromSetting = isFromSetting;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      // The dialog is skipped when the task was cancelled or the Activity is finishing, which is
      // why onPostExecute checks mProgressDialog for null.
      if (!isCancelled()) {
        if (mActivity != null && !mActivity.isFinishing())
          mProgressDialog =
              ProgressDialog.show(mActivity, "", mActivity.getString(R.string.LOADING));
      }
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);
      if (mProgressDialog != null && mProgressDialog.isShowing()) {
        mProgressDialog.dismiss();
      }
      if (success) {
        UtilUriObserver.setUriChange(true);
        // Finishing here returns code 2008 with an empty Intent to whichever Activity started this
        // one for a result.
        mActivity.setResult(2008, new Intent());
        mActivity.finish();
      } else {
        CGIController.getInstance(mActivity).ErrorHandler(result);
      }
    }

    @Override
    protected String doInBackground(Void... arg0) {
      String mUri = WebServer.getIpUrl() + "/photo-gallery";
      mUri += "/api/album/add";
      Map<String, Object> map = new HashMap<String, Object>();
      // album_id is sent only from the online browse screen or when the call came from settings.
      // Otherwise the server receives no album_id.
      if (MainActivity.currentFragment instanceof FragmentOnlineBrowse || isFromSetting)
        map.put("album_id", AlbumConfig.CONFIG_BROWSE_ALBUM_ID);

      // A fresh random UUID per request; the map holds the UUID object itself.
      map.put("uuid", UUID.randomUUID());
      map.put("name", AlbumConfig.CONFIG_ALBUM_NAME);
      map.put("description", AlbumConfig.CONFIG_ALBUM_DESCRIPTION);
      map.put("access", AlbumConfig.CONFIG_ALBUM_ACCESS);
      map.put("password", AlbumConfig.CONFIG_ALBUM_PASSWORD);
      map.put("privilege", AlbumConfig.CONFIG_ALBUM_PRIVILEGE);

      String result = CGIController.getInstance(mActivity).cgi_result(map, mUri);

      // Catching Exception broadly means a null or malformed reply only leaves success false. The
      // raw result still goes to ErrorHandler.
      try {
        JSONObject jobj = new JSONObject(result);
        success = jobj.getBoolean("success");
      } catch (Exception e) {
        e.printStackTrace();
      }
      return result;
    }
  }

  /**
   * Sends changes for the album named by CONFIG_BROWSE_ALBUM_ID to the edit endpoint, including
   * only the fields that are set. Unlike creation, success does not call UtilUriObserver before
   * returning 2008 and finishing.
   */
  private static class TaskEditAlbum extends AbstractAsyncTask<Void, Void, String> {

    Activity mActivity;
    ProgressDialog mProgressDialog;
    boolean success = false;

    TaskEditAlbum(Activity activity) {
      this.mActivity = activity;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      if (!isCancelled()) {
        if (mActivity != null && !mActivity.isFinishing())
          mProgressDialog =
              ProgressDialog.show(mActivity, "", mActivity.getString(R.string.LOADING));
      }
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);
      if (mProgressDialog != null && mProgressDialog.isShowing()) {
        mProgressDialog.dismiss();
      }
      if (success) {
        mActivity.setResult(2008, new Intent());
        mActivity.finish();

      } else {
        CGIController.getInstance(mActivity).ErrorHandler(result);
      }
    }

    @Override
    protected String doInBackground(Void... arg0) {
      String mUri = WebServer.getIpUrl() + "/photo-gallery";
      mUri += "/api/album/edit";
      Map<String, Object> map = new HashMap<String, Object>();

      map.put("album_id", AlbumConfig.CONFIG_BROWSE_ALBUM_ID);
      // A name containing a comma is left out entirely, so the server keeps the old name; "Trip,
      // 2" is not sent, while "Trip 2" is.
      if (!AlbumConfig.CONFIG_ALBUM_NAME.contains(","))
        map.put("name", AlbumConfig.CONFIG_ALBUM_NAME);
      // equalsIgnoreCase("") matches only the empty string, so each optional field is sent only
      // when non-empty.
      if (!AlbumConfig.CONFIG_ALBUM_DESCRIPTION.equalsIgnoreCase(""))
        map.put("description", AlbumConfig.CONFIG_ALBUM_DESCRIPTION);
      if (!AlbumConfig.CONFIG_ALBUM_ACCESS.equalsIgnoreCase(""))
        map.put("access", AlbumConfig.CONFIG_ALBUM_ACCESS);
      if (!AlbumConfig.CONFIG_ALBUM_PASSWORD.equalsIgnoreCase(""))
        map.put("passwd", AlbumConfig.CONFIG_ALBUM_PASSWORD);
      if (!AlbumConfig.CONFIG_ALBUM_PRIVILEGE.equalsIgnoreCase(""))
        map.put("privilege", AlbumConfig.CONFIG_ALBUM_PRIVILEGE);
      if (AlbumConfig.CONFIG_BROWSE_IS_ADAPT_CHILD) {
        // Adds child=YES only when CONFIG_BROWSE_IS_ADAPT_CHILD is set; otherwise the key is
        // absent.
        map.put("child", "YES");
      }
      String result = CGIController.getInstance(mActivity).cgi_result(map, mUri);
      // A null reply returns straight away with success false, so ErrorHandler receives null.
      if (result == null)
        return null;
      try {
        JSONObject jobj = new JSONObject(result);
        success = jobj.getBoolean("success");

      } catch (JSONException e) {
        e.printStackTrace();
      }

      return result;
    }

  }

  /**
   * Builds the local "new album" dialog. Nothing is written until OK is pressed: then the folder
   * is created, the album is saved to the database and filter, and the caller is told to refresh.
   */
  private static void showNewAlbumDialog(final Activity activity,
      final SwipeRefreshLayout.OnRefreshListener onRefreshListener) {
    final DBHelper mDBHelper = new DBHelper(activity);
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    View view = activity.getLayoutInflater().inflate(
        activity.getResources().getLayout(R.layout.dialog_new_album), null);
    builder.setView(view);

    builder.setTitle(null);
    TextView title = (TextView) view.findViewById(R.id.dialog_title);
    title.setText(activity.getString(R.string.CREATE_NEW_ALBUM));

    final EditText mNewName = (EditText) view.findViewById(R.id.dialog_new_album_name);
    final EditText mNewPassword =
        (EditText) view.findViewById(R.id.dialog_new_album_password);
    ImageView mClearName = (ImageView) view.findViewById(R.id.dialog_new_album_name_clear);
    final ToggleButton mTogglePassword =
        (ToggleButton) view.findViewById(R.id.toggle_password);

    mClearName.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        mNewName.setText("");
      }
    });

    // The password field is shown only while the toggle is on.
    mTogglePassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          mNewPassword.setVisibility(View.VISIBLE);
        } else {
          mNewPassword.setVisibility(View.GONE);
        }
      }
    });

    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        String pathHeader =
            Environment.getExternalStorageDirectory() + "/AiFoto";
        // mkdirs creates any missing parent folders. The album folder itself is then made with
        // mkdir, and its return value is not checked.
        if (!new File(pathHeader).exists()) {
          new File(pathHeader).mkdirs();
        }
        new File(pathHeader + "/" + mNewName.getText().toString()).mkdir();
        ItemFile item_album = new ItemFile();
        item_album.setName(mNewName.getText().toString());
        // The toggle state alone chooses the privilege, "password" or "normal", and whether the
        // typed password is kept.
        item_album.setPrivilege(mTogglePassword.isChecked() ? "password" : "normal");
        item_album.setChecked(false);
        item_album.setPath(pathHeader + "/" + mNewName.getText().toString());
        item_album.setDimX("");
        item_album.setDimY("");
        item_album.setAccess("");
        item_album.setPhotos("0");
        item_album.setAlbumID("");
        item_album.setPhotoID("");
        item_album.setMTime(String.valueOf(System.currentTimeMillis()));
        item_album.setDescri("");
        item_album.setInstantUpload(false);
        item_album.setAlbumPath(pathHeader + "/" + mNewName.getText().toString());
        item_album.setPhotoPath("");
        item_album.setComments((String[]) null);
        item_album.setTag((String[]) null);
        item_album.setCodec("dir");
        item_album
            .setPassword(mTogglePassword.isChecked() ? mNewPassword.getText()
                .toString() : "");

        // Every album gets saveAlbumInfo; only password albums also get savePWDAlbumInfo.
        if (mTogglePassword.isChecked()) {
          mDBHelper.saveAlbumInfo(item_album);
          mDBHelper.savePWDAlbumInfo(item_album);
        } else {
          mDBHelper.saveAlbumInfo(item_album);
        }
        mDBHelper.startTransaction();

        // The stored filter is one string joined by "_,_". Appending the new path and splitting
        // again gives the full list; "a_,_b" becomes [a, b, newPath]. An empty stored string
        // yields an empty first element.
        String mFilterAlbums = mDBHelper.getFilterMediaSource();
        mFilterAlbums += "_,_" + item_album.getAlbumPath();
        mDBHelper.buildMediaSourceFilter(mFilterAlbums.split("_,_"));
        LocalTool mLocalTool = new LocalTool(activity);
        mLocalTool.checkAppendFilter(activity, item_album.getAlbumPath());

        // A caller-supplied listener is refreshed directly. Without one, a "filter_target"
        // broadcast with action create_album goes out instead.
        if (onRefreshListener != null)
          onRefreshListener.onRefresh();
        else {
          Intent intent = new Intent("filter_target");
          intent.putExtra("action", BroadcastType.ACTION.create_album.name());
          activity.sendBroadcast(intent);
        }
      }
    });
    builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
      }
    });

    // The dialog is not shown for a finishing Activity, since showing a window for it would fail.
    if (!activity.isFinishing()) {
      AlertDialog mAlertDialog = builder.create();
      mAlertDialog.show();
    }
  }

  /**
   * Reuses the new-album layout to edit an existing album's name and password. OK changes the
   * given ItemFile in place before handing the new name to UtilImageRename.
   */
  public static void showEditAlbumDialog(final Activity activity,
      final ItemFile itemFile, final SwipeRefreshLayout.OnRefreshListener onRefreshListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    View view = activity.getLayoutInflater().inflate(
        activity.getResources().getLayout(R.layout.dialog_new_album), null);
    builder.setView(view);

    builder.setTitle(null);
    TextView title = (TextView) view.findViewById(R.id.dialog_title);
    title.setText(activity.getString(R.string.EDIT_ALBUM));

    final EditText mNewName = (EditText) view.findViewById(R.id.dialog_new_album_name);
    final EditText mNewPassword =
        (EditText) view.findViewById(R.id.dialog_new_album_password);
    ImageView mClearName = (ImageView) view.findViewById(R.id.dialog_new_album_name_clear);
    final ToggleButton mTogglePassword =
        (ToggleButton) view.findViewById(R.id.toggle_password);

    mNewName.setText(itemFile.getName());
    // Any letter case of "password" counts as protected. The toggle is set before its listener is
    // attached, so the field's visibility is set by hand just below.
    mTogglePassword.setChecked(itemFile.getPrivilege().equalsIgnoreCase("password"));
    if (mTogglePassword.isChecked()) {
      mNewPassword.setVisibility(View.VISIBLE);
      mNewPassword.setText(itemFile.getPassword());
    } else {
      mNewPassword.setVisibility(View.GONE);
      mNewPassword.setText("");
    }

    mClearName.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        mNewName.setText("");
      }
    });

    mTogglePassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          mNewPassword.setVisibility(View.VISIBLE);
        } else {
          mNewPassword.setVisibility(View.GONE);
        }
      }
    });

    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        itemFile.setName(mNewName.getText().toString());
        itemFile.setPrivilege(mTogglePassword.isChecked() ? "password" : "normal");
        // The password is taken from the field whatever the toggle's state, so with the toggle off
        // it holds whatever text the field still contains.
        itemFile.setPassword(mNewPassword.getText().toString());
        // The renamed ItemFile and the listener go to UtilImageRename, which performs the rename
        // and any refresh.
        UtilImageRename.getInstance(activity).imageRename(onRefreshListener, itemFile,
            mNewName.getText().toString());

      }
    });

    builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
      }
    });

    if (!activity.isFinishing()) {
      AlertDialog mAlertDialog = builder.create();
      mAlertDialog.show();
    }

  }

}
