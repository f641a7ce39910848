/*
 * Renames photos and albums, either on device storage through renameTask or on the server through
 * TaskRename, and can first show a dialog that collects the new name. The dialog's OK button calls
 * imageRename, which starts renameTask in the background. That task renames the file or folder on
 * disk, then rewrites the database rows and media-scanner entries for the item and, for a folder,
 * for each photo inside it. Both tasks end the same way: they call the shared refresh-listener
 * field if one is set, or else broadcast "fullscreen_filter" with action 4. Because that listener
 * and the context are single fields on the singleton, a second rename started before the first
 * finishes changes what the first one uses.
 */
package com.velveza.aifoto.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velveza.aifoto.MainActivity;
import com.velveza.aifoto.R;
import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.cgis.CGIController;
import com.velveza.aifoto.database.DBHelper;
import com.velveza.aifoto.fragments.FragmentOnlinePhoto;
import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.library.login.WebServer;
import com.velveza.tool.UtilGetDocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UtilImageRename {
	private Context context;
	private volatile static UtilImageRename instance = null;

	public static UtilImageRename getInstance(Context context) {
		if (instance == null) {
			synchronized (UtilImageRename.class) {
				if (instance == null) {
					instance = new UtilImageRename(context);
				}
			}
		}
		// Overwritten on every call, even when the instance already exists, so tasks and the
		// one-argument dialog use whichever context was passed last; renameTask and
		// showRenameDialog cast it to Activity, so it must be one.
		instance.context = context;
		return instance;
	}

	public UtilImageRename(Context context) {
		this.context = context;
	}

	public void imageRename(ItemFile item, String new_name) {
		imageRename(null, item, new_name);
	}
	private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener;
	/**
	 * Stores the listener in the shared field before starting the task; a null listener makes the
	 * task fall back to the broadcast when it finishes.
	 */
	public void imageRename(SwipeRefreshLayout.OnRefreshListener mOnRefreshListener, ItemFile item, String new_name) {
		this.mOnRefreshListener = mOnRefreshListener;
		new renameTask(item, new_name).execute();
	}

	public void imageRenameOnline(SwipeRefreshLayout.OnRefreshListener mOnRefreshListener, ItemFile item, String new_name) {
		this.mOnRefreshListener = mOnRefreshListener;
		// From FragmentOnlinePhoto the item's own ID is sent as the album id; from any other
		// fragment its album ID is sent. Both run on the thread-pool executor rather than the
		// serial default.
		if(MainActivity.currentFragment instanceof FragmentOnlinePhoto) {
			new TaskRename(item.getID(), item.getPhotoID(), new_name).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new TaskRename(item.getAlbumID(), item.getPhotoID(), new_name).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * The dialog is prefilled with the current name, and OK passes the text unchanged (no trimming
	 * or check for empty) to the local rename path.
	 */
	public void showRenameDialog(final ItemFile item, final SwipeRefreshLayout.OnRefreshListener mOnRefreshListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = ((Activity) context).getLayoutInflater().inflate(context.getResources().getLayout(R.layout.dialog_rename), null);
		builder.setView(view);
		builder.setTitle(null);
		TextView title = (TextView) view.findViewById(R.id.dialog_title);
		final EditText mNewName = (EditText) view.findViewById(R.id.dialog_rename);
		title.setText("Rename");
		mNewName.setText(item.getName());
		builder.setPositiveButton(R.string.OK, new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				imageRename(mOnRefreshListener, item, mNewName.getText().toString());
			}
		});
		builder.setNegativeButton(R.string.CANCEL, new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Builds the dialog with the given context instead of the shared field, but the rename task
	 * started from OK still uses the shared field.
	 */
	public void showRenameDialog(Context context, final ItemFile item, final SwipeRefreshLayout.OnRefreshListener mOnRefreshListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = ((Activity) context).getLayoutInflater().inflate(context.getResources().getLayout(R.layout.dialog_rename), null);
		builder.setView(view);
		builder.setTitle(null);
		TextView title = (TextView) view.findViewById(R.id.dialog_title);
		final EditText mNewName = (EditText) view.findViewById(R.id.dialog_rename);
		title.setText("Rename");
		mNewName.setText(item.getName());
		builder.setPositiveButton(R.string.OK, new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				imageRename(mOnRefreshListener, item, mNewName.getText().toString());
			}
		});
		builder.setNegativeButton(R.string.CANCEL, new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	private class renameTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog mProgressDialog;
		Activity mActivity;
		String new_name;
		ItemFile item;

		public renameTask(ItemFile item, String new_name) {
			this.new_name = new_name;
			this.item = item;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mActivity = (Activity) context;
			mProgressDialog = ProgressDialog.show(context, "", context.getString(R.string.LOADING));
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The dialog is dismissed only while its activity still exists, since dismissing a
			// dialog whose window is gone can throw.
			if (mProgressDialog != null && mProgressDialog.isShowing() && !mActivity.isDestroyed()) {
				mProgressDialog.dismiss();
			}
			if (mOnRefreshListener != null) {
				mOnRefreshListener.onRefresh();
			} else {
				Intent intent = new Intent("fullscreen_filter");
				intent.putExtra("action", 4);
				context.sendBroadcast(intent);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			DBHelper mDBHelper = new DBHelper(context);
			LocalTool mLocalTool = LocalTool.getInstance(context);
			String mPath;
			// An item with codec "dir" is an album, so its folder path is renamed; any other item
			// is renamed by its photo path. getCodec must not return null.
			if (item.getCodec().equalsIgnoreCase("dir")) {
				mPath = item.getAlbumPath();
			} else {
				mPath = item.getPhotoPath();
			}
			// Read before the rename, so the list still holds the old paths that the album branch
			// rewrites below.
			ArrayList<ItemFile> photoList = mDBHelper.getPhoto(mPath);

			if (mPath != null) {
				File file = new File(mPath);
				// Keeps the parent directory and swaps only the last segment:
				// "/storage/emulated/0/DCIM/a.jpg" with new_name "b.jpg" gives
				// "/storage/emulated/0/DCIM/b.jpg". No extension is added.
				File newFile = new File(mPath.substring(0, mPath.lastIndexOf("/") + 1) + new_name);
				// Starts true, so a name equal to the old one ignoring case skips the disk step
				// but still updates the database below.
				boolean renamed = true;
				//同じ名前ではない場合のみ
				if (!mPath.equalsIgnoreCase(mPath.substring(0, mPath.lastIndexOf("/") + 1) + new_name)) {
					// Paths under primary external storage are renamed with File; paths on other
					// volumes go through DocumentFile.
					if (mPath.startsWith(Environment.getExternalStorageDirectory() + "")) {
						//local
						renamed = file.renameTo(newFile);
					} else {
						//sd card ,usb
						DocumentFile dFile = UtilGetDocumentFile.getInstance().getDocumentFile(context, file, false, false);
						// DocumentFile.renameTo takes only the display name, not a full path.
						renamed = dFile.renameTo(newFile.getName());
					}
				}
				//データべースもrename
				if (renamed) {
					mDBHelper.filterRename(mPath, mPath.substring(0, mPath.lastIndexOf("/") + 1) + new_name);
				}
				// The album record is deleted under the old path and saved again with the new name
				// and path. The cover photo path keeps its last segment: ".../Old/x.jpg" becomes
				// ".../New/x.jpg". An empty photo path means there is no cover, so it is left as
				// is.
				if (renamed && item.getCodec().equalsIgnoreCase("dir")) {
					//rename 原因により,そのalbumの情報も変更
					//データベースを保存する ,rename後の最新の名前を保存する
					mDBHelper.deleteAlbumInfo(mPath);
					item.setName(new_name);
					item.setAlbumPath(mPath.substring(0, mPath.lastIndexOf("/") + 1) + new_name);
					if (!item.getPhotoPath().equalsIgnoreCase("")) {
						item.setPhotoPath(mPath.substring(0, mPath.lastIndexOf("/") + 1) + new_name + item.getPhotoPath().substring(item.getPhotoPath().lastIndexOf("/")));
					}
					// Password albums save both records; any other album drops a password record
					// under the new path before saving the plain record.
					if (item.getPrivilege().equalsIgnoreCase("password")) {
						mDBHelper.savePWDAlbumInfo(item);
						mDBHelper.saveAlbumInfo(item);
					} else {
						mDBHelper.deletePwdAlbumInfo(item.getAlbumPath());
						mDBHelper.saveAlbumInfo(item);
					}
					//rename後の相簿のPhotoPath and Album Path is reset

					//同じ名前ではない場合のみ更新する
					if (!mPath.equalsIgnoreCase(mPath.substring(0, mPath.lastIndexOf("/") + 1) + new_name)) {
						if (photoList != null) {
							for (int i = 0; i < photoList.size(); i++) {
								//media データベースからメディアを削除する
								mDBHelper.deletePhotoInfo(photoList.get(i).getPhotoPath());
								mLocalTool.notifyMediaRemove(context, new File(photoList.get(i).getPhotoPath()));

								photoList.get(i).setAlbumPath(item.getAlbumPath());
								// The old folder path is replaced by the new one inside each photo
								// path, e.g. "/sd/Old/p.jpg" becomes "/sd/New/p.jpg". Each photo's
								// row and media entry are removed under the old path and then
								// added again under the new one.
								photoList.get(i).setPhotoPath(photoList.get(i).getPhotoPath().replace(file.getPath(), newFile.getPath()));
								//local local data保存
								mDBHelper.savePhotoInfo(photoList.get(i));
								//media アブリッドに追加する
								LocalTool.notyfyMediaAdd(context, new File(photoList.get(i).getPhotoPath()));

							}
						}
					}

				} else if (renamed) {
					//media データベースからメディアを削除する
					mDBHelper.deletePhotoInfo(mPath);
					// A single photo is handled the same way: its old row and media entry are
					// removed first, then re-added under the new path.
					mLocalTool.notifyMediaRemove(context, new File(mPath));
					item.setPhotoPath(mPath.substring(0, mPath.lastIndexOf("/") + 1) + new_name);

					//media アブリッドに追加する
					LocalTool.notyfyMediaAdd(context, new File(mPath.substring(0, mPath.lastIndexOf("/") + 1) + new_name));
					//データベースを保存する ,rename後の最新の名前を保存する
					mDBHelper.savePhotoInfo(item);
				}
			}
			mDBHelper.startTransaction();
			return null;
		}
	}

	/**
	 * Sends album id, photo id and the new name to the server's rename endpoint. success is set
	 * from the reply's "success" flag and read on the UI thread after doInBackground.
	 */
	public class TaskRename extends AbstractAsyncTask<Void, Void, String> {
		String mAlbumId;
		String mPhotoId;
		String new_name;
		boolean success = false;

		public TaskRename(String album_id, String photo_id, String new_name) {
			this.mAlbumId = album_id;
			this.mPhotoId = photo_id;
			this.new_name = new_name;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (success) {
				UtilUriObserver.setUriChange(true);
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onRefresh();
				} else {
					Intent intent = new Intent("fullscreen_filter");
					intent.putExtra("action", 4);
					context.sendBroadcast(intent);
				}
			} else {
				CGIController.getInstance(context).ErrorHandler(result);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String mUri = WebServer.getIpUrl() + "/photo-gallery";
			mUri += "/api/photo/rename";

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("album_id", mAlbumId);
			map.put("photo_id", mPhotoId);
			map.put("name", new_name);

			String result = CGIController.getInstance(context).cgi_result(map, mUri);
			// A null reply leaves success false, so onPostExecute passes null to ErrorHandler.
			if (result == null)
				return null;

			try {
				JSONObject jbAlbumList = new JSONObject(result);
				// getBoolean throws when the key is missing or not boolean; the catch then leaves
				// success false and the raw reply goes to ErrorHandler.
				success = jbAlbumList.getBoolean("success");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}
	}
}
