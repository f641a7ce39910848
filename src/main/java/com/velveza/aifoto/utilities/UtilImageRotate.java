package com.velveza.aifoto.utilities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;

import com.velveza.aifoto.R;
import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.cgis.CGIController;
import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.library.login.WebServer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UtilImageRotate {
	private Context context;

	public UtilImageRotate(Context context) {
		this.context = context;
	}

	private ArrayList<String> mList;

	public void imageRotate(int angle, ArrayList<String> list) {
		imageRotate(null, angle, list);
	}

	public void imageRotate(SwipeRefreshLayout.OnRefreshListener mOnRefreshListener, int angle, ArrayList<String> list) {
		// mList holds the caller's own list object; rotateTask reads it in the background and
		// clears it afterwards, so a second call made before the first finishes replaces the list
		// the first task works on.
		mList = list;
		new rotateTask(mOnRefreshListener, angle).execute();
	}

	/**
	 * Without an item list no cache entries are cleared after the server rotates the photos.
	 */
	public void imageRotate(SwipeRefreshLayout.OnRefreshListener mOnRefreshListener,int mAngle,String mAlbum,String mPhotos) {
		new TaskRotateItems(mOnRefreshListener,String.valueOf(mAngle),mAlbum,mPhotos).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void imageRotate(SwipeRefreshLayout.OnRefreshListener mOnRefreshListener,int mAngle,String mAlbum,String mPhotos,ArrayList<ItemFile> list) {
		new TaskRotateItems(mOnRefreshListener,String.valueOf(mAngle),mAlbum,mPhotos,list).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class rotateTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog mProgressDialog;
		int mAngle;
		SwipeRefreshLayout.OnRefreshListener refreshListener;

		public rotateTask(SwipeRefreshLayout.OnRefreshListener refreshListener,int mAngle) {
			this.refreshListener = refreshListener;
			this.mAngle = mAngle;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = ProgressDialog.show(context, "", context.getString(R.string.LOADING));
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mList.clear();
			if (refreshListener != null) {
				refreshListener.onRefresh();
			} else {
				Intent intent = new Intent("fullscreen_filter");
				intent.putExtra("action", 4);
				context.sendBroadcast(intent);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			//local原圖キャッシュと小図キャッシュ、広場キャッシュclear
			for (int i = 0; i < mList.size(); i++) {
				//原圖キャッシュclear
				File imageFile = ImageLoader.getInstance().getDiskCache().get("file://" + mList.get(i));
				if (imageFile.exists()) {
					imageFile.delete();
				}
				MemoryCacheUtils.removeFromCache("file://" + mList.get(i), ImageLoader.getInstance().getMemoryCache());
				try {
					ExifInterface exif = new ExifInterface(mList.get(i));
					int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
					int post_angle = 0;
					// The requested angle is added to the angle already in the tag: ROTATE_90 plus
					// 90 gives 180, which writes ROTATE_180. Orientations not listed leave
					// post_angle at 0, so the tag is written as normal.
					switch(exifOrientation){
						case ExifInterface.ORIENTATION_UNDEFINED:
						case ExifInterface.ORIENTATION_NORMAL:
							post_angle = (mAngle + 0);
							break;
						case ExifInterface.ORIENTATION_ROTATE_90:
							post_angle = (mAngle + 90) % 360;
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							post_angle = (mAngle + 180) % 360;
							break;
						case ExifInterface.ORIENTATION_ROTATE_270:
							post_angle = (mAngle + 270) % 360;
							break;
					}
					// Only a result of exactly 0, 90, 180 or 270 changes the tag; any other value
					// keeps the tag as read before saveAttributes.
					if(post_angle == 0) {
						exif.setAttribute(ExifInterface.TAG_ORIENTATION,String.valueOf(ExifInterface.ORIENTATION_NORMAL));
					}
					if(post_angle == 90) {
						exif.setAttribute(ExifInterface.TAG_ORIENTATION,String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
					}
					if(post_angle == 180) {
						exif.setAttribute(ExifInterface.TAG_ORIENTATION,String.valueOf(ExifInterface.ORIENTATION_ROTATE_180));
					}
					if(post_angle == 270) {
						exif.setAttribute(ExifInterface.TAG_ORIENTATION,String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
					}
					// Rewrites the file. An IOException, for example on a format ExifInterface
					// cannot save, is caught per file, so the loop moves on to the next path.
					exif.saveAttributes();
					//media アブリッドに追加する
					LocalTool.notyfyMediaAdd(context, new File(mList.get(i)));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
	}

	private class TaskRotateItems extends AbstractAsyncTask<Void, Void, String> {
		SwipeRefreshLayout.OnRefreshListener refreshListener;
		boolean success = false;
		boolean isMove = false;
		String mAngle = null;
		String mAlbum = null;
		String mPhotos = null;
		ArrayList<ItemFile> mList;
		ProgressDialog mProgressDialog;

		public TaskRotateItems(SwipeRefreshLayout.OnRefreshListener refreshListener ,String mAngle,String mAlbum,String mPhotos) {
			this.refreshListener = refreshListener;
			this.mAngle = mAngle;
			this.mAlbum = mAlbum;
			this.mPhotos = mPhotos;
		}

		public TaskRotateItems(SwipeRefreshLayout.OnRefreshListener refreshListener ,String mAngle,String mAlbum,String mPhotos,ArrayList<ItemFile> mList) {
			this.refreshListener = refreshListener;
			this.mAngle = mAngle;
			this.mAlbum = mAlbum;
			this.mPhotos = mPhotos;
			this.mList = mList;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = ProgressDialog.show(context, "", context.getString(R.string.LOADING));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			if (success) {
				UtilUriObserver.setUriChange(true);
                if(refreshListener != null) {
                    refreshListener.onRefresh();
                } else {
                    Intent intent = new Intent("fullscreen_filter");
                    intent.putExtra("action", 4);
                    // Unlike the local task, the broadcast also carries the rotated photo ids.
                    intent.putExtra("mPhotos",mPhotos);
                    context.sendBroadcast(intent);
                }
			} else {
				//error handle
				CGIController.getInstance(context).ErrorHandler(result);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String mUri = WebServer.getIpUrl() + "/photo-gallery";
			Map<String, Object> map = new HashMap<String, Object>();
			// The ids are wrapped in brackets, so "12,15" is sent as "[12,15]".
			String photo_id = "[" + mPhotos + "]";
			map.put("photo_id", photo_id);
			map.put("angle", mAngle);
			mUri += "/api/photo/rotate";

			String result = CGIController.getInstance(context).cgi_result(map, mUri);
			if (result == null)
				return null;

			try {
				JSONObject jbAlbumList = new JSONObject(result);
				success = jbAlbumList.getBoolean("success");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			//local原圖キャッシュと小図キャッシュ、広場キャッシュclear
			if (mList != null) {
				for (int i = 0; i < mList.size(); i++) {
					// Only checked items were sent for rotation, so only their cache entries are
					// dropped.
					if (mList.get(i).getChecked()) {
						String mUrl = WebServer.getIpUrl() + "/photo-gallery" + "/api/photo/image" + File.separator + mList.get(i).getAlbumID() + File.separator + mList.get(i).getPhotoID() + "?size=M&mtime=" + mList.get(i).getMTime();

						//local cache clear
						File imageFile = ImageLoader.getInstance().getDiskCache().get(mUrl);
						if (imageFile.exists()) {
							imageFile.delete();
						}
						MemoryCacheUtils.removeFromCache(mUrl, ImageLoader.getInstance().getMemoryCache());
					}
				}
			}
			return result;
		}
	}
}
