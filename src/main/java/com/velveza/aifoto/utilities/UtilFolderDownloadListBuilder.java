/*
 * Walks a remote photo-gallery album tree and queues the photos and videos it finds for download
 * into matching local folders. startFolderDownload stores the task info in the shared mTaskInfo
 * field and starts a TaskGetTreeList for the top album. Each task creates and registers its local
 * folder, fetches the album's items, records each file as a detail row of the download task, then
 * starts the download helper. On success it starts one new task per child album under its own
 * folder path. Raw and video entries also get a TaskGetThumbnails that fetches and saves a preview
 * image. All tasks of one tree share this builder's context, DB helper and task info.
 */
package com.velveza.aifoto.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.velveza.aifoto.Global;
import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.beans.Order;
import com.velveza.aifoto.cgis.CGIController;
import com.velveza.aifoto.database.DBHelper;
import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.library.login.WebServer;
import com.velveza.task.database.TaskDBHelper;
import com.velveza.task.define.TaskInfo;
import com.velveza.ui.downloadhelper.DownloadHelper;
import com.velveza.ui.utilities.UITool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UtilFolderDownloadListBuilder {
	private Context context;
	private DBHelper mDBHelper;
	private Global mGlobal;
	/**
	 * Set by startFolderDownload and read by every TaskGetTreeList in the tree when it inserts
	 * detail rows, so it must be set before the first task runs; starting another download on the
	 * same builder overwrites it for tasks still pending.
	 */
	private TaskInfo mTaskInfo;
	
	/**
	 * Creates a new builder on every call rather than returning a shared one, so each download
	 * tree has its own mTaskInfo.
	 */
	public static UtilFolderDownloadListBuilder getInstance(Context mContext){
		return new UtilFolderDownloadListBuilder(mContext);
	}
	
	public UtilFolderDownloadListBuilder(Context mContext) {
		context = mContext;
		// Requires the application object to be a Global; the cast throws otherwise.
		mGlobal = (Global) context.getApplicationContext();
		mDBHelper = new DBHelper(mContext);
	}
	
	public void startFolderDownload(ItemFile mFolder, TaskInfo mTaskInfo){
		this.mTaskInfo = mTaskInfo;
		// The root task writes under the app's local target path; the root album's own name is
		// appended inside doInBackground.
		startTask(mFolder, mGlobal.getLocalTargetPath());
	}
	
	private void startTask(ItemFile mFolder, String mTargetFolder){
		TaskGetTreeList task = new TaskGetTreeList(mFolder, mTargetFolder);
		// Root and child tree tasks are all queued on the executor returned by getFIFO_Executor.
		task.executeOnExecutor(TaskGetTreeList.getFIFO_Executor(), new Void[0]);
	}
	
	/*
	 * Tree list items
	 */
	public class TaskGetTreeList extends AbstractAsyncTask<Void, Void, String> {
		
		public boolean success = false;
		public int total, sess_user_id;
		String mParentId = "";
		String mStart = "0";
		String mLimit = "0";
		String mOrder = "name_asc";
		String mKeyword = "";
		ItemFile mFolder = null;
		String mTargetPath;
		
		public ArrayList<ItemFile> tree_list = new ArrayList<ItemFile>();

		public TaskGetTreeList(ItemFile mFolder, String mTargetFolder) {
			this.mFolder = mFolder;
			
			mParentId = mFolder.getAlbumID();
			mStart = "0";
			// The album's photo count is sent as the limit, so the single request starting at 0
			// asks for that many items.
			mLimit = mFolder.getPhotos();
			mOrder = Order.ORDER.name_asc.name();
			mKeyword = "";
			
			mTargetPath = mTargetFolder;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// process the sub albums
			if (success) {
				// doInBackground has already appended this folder's name to mTargetPath, so each
				// child album gets a task rooted in the current folder; e.g. root "Trip" under
				// "/x" starts its children under "/x/Trip". success stays false when the name
				// check failed or the request returned null, and then no children are started.
				for (int i = 0; i < tree_list.size(); i++) {
					ItemFile item = tree_list.get(i);

					startTask(tree_list.get(i), mTargetPath);
				}
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			// Rejects a folder name that resolves outside the target path, e.g. one containing
			// ".."; returning "" leaves success false, which stops the recursion at this album.
			if (!isInsideFolder(mTargetPath, mFolder.getName())) {
				return "";
			}
			buildLocalFolder(mTargetPath, mFolder.getName());
			// From here on mTargetPath names this folder itself; the photo rows below and the
			// child tasks in onPostExecute use it as their parent.
			mTargetPath = mTargetPath + File.separator +mFolder.getName();
			
			String mUri = WebServer.getIpUrl() + "/photo-gallery/api/album/tree_lists";

			String result;
			Map<String, Object> map = new HashMap<String, Object>();

			// A null album id leaves the parameter out of the request.
			if (mParentId != null) {
				map.put("album_id", mParentId);
			}
			map.put("start", mStart);
			map.put("limit", mLimit);
			map.put("order", mOrder);
			map.put("keyword", mKeyword);

			result = CGIController.getInstance(context).cgi_result(map, mUri);
			// A null response ends the task with success still false and nothing inserted.
			if (result == null)
				return null;
			try {
				JSONObject mJsonResult = new JSONObject(result);
				// getBoolean, getInt and getJSONArray throw JSONException on a missing key; the
				// catch at the end then skips every later step, including the DB transaction and
				// the download start.
				success = mJsonResult.getBoolean("success");
				total = mJsonResult.getInt("total");
				sess_user_id = mJsonResult.getInt("sess-user-id");

				JSONArray mAlbumItemArray = mJsonResult.getJSONArray("album_items");
				int i = 0;
				for (i = 0; i < mAlbumItemArray.length(); i++) {
					JSONObject mItem = mAlbumItemArray.getJSONObject(i);

					ItemFile item = new ItemFile();

					item.setName(mItem.getString("name"));
					// A child album whose name resolves outside the current folder is dropped and
					// gets no task of its own.
					if (!isInsideFolder(mTargetPath, item.getName())) {
						continue;
					}
					item.setAlbumID(mItem.getString("id"));
					item.setAccess(mItem.getString("access"));
					item.setPrivilege(mItem.getString("privilege"));
					item.setPhotos(mItem.getString("photos"));

					JSONObject mCoverObject = mItem.getJSONObject("cover");
					item.setID(mCoverObject.getString("album_id"));
					item.setPhotoID(mCoverObject.getString("photo_id"));
					item.setMTime(mCoverObject.getString("mtime"));

					item.setChecked(false);

					item.setDimX("");
					item.setDimY("");
					item.setPath("");
					item.setDescri("");
					item.setInstantUpload(false);
					item.setAlbumPath("");
					item.setPhotoPath("");
					item.setCodec("dir");
					item.setPassword("");

					// Only album entries go into tree_list; photo entries below are written
					// straight to the task DB and never recursed into.
					tree_list.add(item);
				}

				JSONArray mPhotoItemArray = mJsonResult.getJSONArray("photo_items");
				for (i = 0; i < mPhotoItemArray.length(); i++) {
					JSONObject mItem = mPhotoItemArray.getJSONObject(i);

					ItemFile item = new ItemFile();

					item.setName(mItem.getString("name"));
					if (!isInsideFolder(mTargetPath, item.getName())) {
						continue;
					}
					item.setAlbumID(mItem.getString("album_id"));
					item.setPhotoID(mItem.getString("id"));
					item.setMTime(mItem.getString("mtime"));

					// The codec is the text after the last dot, e.g. "IMG_1.JPG" gives "JPG"; a
					// name without a dot has lastIndexOf -1, so the whole name is used.
					item.setCodec(item.getName().substring(item.getName().lastIndexOf(".") + 1));
					item.setDescri(mItem.getString("description"));
					item.setDimX(mItem.getString("dimX"));
					item.setDimY(mItem.getString("dimY"));
					
					// Only the single comments string from the response is kept, wrapped in a
					// one-element array.
					String[] mComments = new String[1];
					mComments[0] = mItem.getString("comments");
					item.setComments(mComments);
										
					item.setChecked(false);
					item.setPath("");
					item.setInstantUpload(false);
					item.setAlbumPath("");
					item.setPhotoPath("");
					item.setPassword("");
					item.setPhotos("0");

					// check if the instant upload album file has been downloaded
					CGIController.getInstance(context).indicateInstantUploadFile(context, mGlobal.getLocalTargetPath() + File.separator + item.getName());
					
					// Each photo becomes a detail row of mTaskInfo with one of three URL forms:
					// the video stream carrying the session cookie, the raw image endpoint, or the
					// image endpoint with size and mtime.
					if(UITool.isVideo(item.getName())){
						String mUrl = WebServer.getIpUrl() + "/photo-gallery/api/video/video_stream" + File.separator + item.getAlbumID() + File.separator + item.getPhotoID() + "?ssid=" + WebServer.cookie.getValue();	
						// The row id joins the current millisecond time, the loop index and a type
						// digit as text, e.g. time 1000, index 3 and a video give "100030"; the
						// last digit is 0 for video, 2 for raw and 4 for other files.
						TaskDBHelper.getInstance(context).insertTaskDetailInfo(mTaskInfo.getTaskId(), "true", mUrl, item.getName(), mTargetPath, "false", "0", String.valueOf(System.currentTimeMillis())+i+"0", mUrl);
						
						/*
						 * Thumbnails of video are derived from the Original file
						 */
						String thumbnailParent = Environment.getExternalStorageDirectory()+ "/AiFoto/.Cache/VideoThumbnails";
						TaskGetThumbnails mTaskGetThumbnails = new TaskGetThumbnails(item,
								thumbnailParent);
					      
					      // Thumbnail fetches run on the shared thread pool alongside the tree
					      // tasks and are not waited for here.
					      mTaskGetThumbnails.executeOnExecutor(THREAD_POOL_EXECUTOR, new Void[0]);
					}else if(UITool.isRawType(item.getName())){ 
						String mUrl = WebServer.getIpUrl() + "/photo-gallery/api/raw/raw_image" + File.separator + item.getAlbumID() + File.separator + item.getPhotoID();	
						TaskDBHelper.getInstance(context).insertTaskDetailInfo(mTaskInfo.getTaskId(), "true", mUrl, item.getName(), mTargetPath, "false", "0", String.valueOf(System.currentTimeMillis())+i+"2", mUrl);

						/*
						 * Thumbnails of raw image are derived from the Original file
						 */
						String thumbnailParent = Environment.getExternalStorageDirectory()+ "/AiFoto/.Cache/VideoThumbnails";
						TaskGetThumbnails mTaskGetThumbnails = new TaskGetThumbnails(item,
								thumbnailParent);
						
					     mTaskGetThumbnails.executeOnExecutor(THREAD_POOL_EXECUTOR, new Void[0]);
					}else{
						String mUrl = WebServer.getIpUrl() + "/photo-gallery/api/photo/image" + File.separator + item.getAlbumID() + File.separator + item.getPhotoID() + "?size=O&mtime=" + item.getMTime();
						TaskDBHelper.getInstance(context).insertTaskDetailInfo(mTaskInfo.getTaskId(), "true", mUrl, item.getName(), mTargetPath, "false", "0", String.valueOf(System.currentTimeMillis())+i+"4", mUrl);
					}
				}
				
				// to insert download file into downloadtask db
				TaskDBHelper.getInstance(mGlobal).startTransaction();
				
				// must wait data inserted into DB 
				while(!TaskDBHelper.getInstance(mGlobal).isTransactionEnd()){
					// Polls every half second until the task DB reports its transaction ended; an
					// interrupt is only logged and the loop goes on, so this background thread
					// blocks until the rows are stored and only then builds and starts the
					// download list.
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				// build downloadtask
				DownloadHelper.getInstance(mGlobal).buildDownloadList();
				// Init Download
				DownloadHelper.getInstance(mGlobal).initDownload();
					
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// onPostExecute decides by success, not by this string.
			return result;
		}
	}
	
	/*
	 * Download thumbnails
	 */
	private class TaskGetThumbnails extends AbstractAsyncTask<Void, Void, Boolean> {
		
		ItemFile item;
		String parent;
		/**
		 * Holds the image decoded in doInBackground so onPostExecute can recycle it on the main
		 * thread.
		 */
		Bitmap bitmap;

		public TaskGetThumbnails(ItemFile item, String parent) {
			this.item = item;
			this.parent = parent;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			// Only a non-null bitmap reaches here; it is recycled after it was saved, and the item
			// is then recorded in the DB against the app's local target path.
			if (result) {
				
				/*
				 * Release the bitmap
				 */
				if (bitmap != null) {
					if (!bitmap.isRecycled()) {
						bitmap.recycle();
					}
				}
				
				CGIController.getInstance(context).saveRawFileIntoDB(item, mGlobal.getLocalTargetPath());
			}
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			
			/*
			 * set Uri
			 */
			String uriAPI = "";
			uriAPI = WebServer.getIpUrl() + "/photo-gallery/api/photo/image"
					+ File.separator
					+ item.getAlbumID()
					+ File.separator
					+ item.getPhotoID();
			
			/*
			 * set Param
			 */
			Map<String, String> mMap = new HashMap<String, String>();
			mMap.put("size", "O");
			mMap.put("mtime", item.getMTime());
			
			/*
			 * Start download
			 */
			AsyncImageFileLoader mAsyncImageFileLoader = new AsyncImageFileLoader(
					mGlobal);
			// The name check comes before any folder is made or download tried; a rejected name
			// returns false, which skips the DB save in onPostExecute.
			if (!isInsideFolder(parent, item.getName())) {
				return false;
			}
			try {
				File thumbnailFile = new File(parent);
				thumbnailFile.mkdirs();
				
				// getArtworkFromInternet returns a map and the image is read from its "found"
				// entry; any exception from the download, cast or save is logged, and the result
				// then depends only on whether bitmap was set.
				bitmap = (Bitmap) mAsyncImageFileLoader
						.getArtworkFromInternet(mGlobal,
								uriAPI, mMap, true).get("found");

				// save file to dir
				mAsyncImageFileLoader.saveToFolder(thumbnailFile.getPath()+File.separator+item.getName(), bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return bitmap != null ? true : false;
		}
	}
	
	/**
	 * Resolves both paths canonically and requires the target to start with the base plus a
	 * separator, e.g. parent "/d" with "a" gives "/d/a" (true), with "../a" gives "/a" (false),
	 * and an empty name gives "/d" itself (false). A canonical root "/" already ends in the
	 * separator, so it is used as is. A null name or an IOException gives false.
	 */
	private static boolean isInsideFolder(String mParent, String mName) {
		if (mName == null) {
			return false;
		}
		try {
			String base = new File(mParent + File.separator).getCanonicalPath();
			String target = new File(mParent + File.separator + mName).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Creates parent/name on disk if absent, saves it as a "dir" album row, then adds its path to
	 * the media-source filter in the DB and in the filter file.
	 */
	private void buildLocalFolder(final String mParent, final String mName){
		File mFile = new File(mParent+"/"+ mName);

		if (!mFile.exists()) {
			mFile.mkdirs();
		}
		
		// save album into DB
		ItemFile item_album = new ItemFile();
		item_album.setName(mName);
		item_album.setPrivilege("normal");

		item_album.setChecked(false);
		item_album.setPath(mParent+"/" + mName);
		item_album.setDimX("");
		item_album.setDimY("");
		item_album.setAccess("");
		item_album.setPhotos("0");
		item_album.setAlbumID("");
		item_album.setPhotoID("");
		item_album.setMTime(String.valueOf(System.currentTimeMillis()));
		item_album.setDescri("");
		item_album.setInstantUpload(false);
		item_album.setAlbumPath(mParent+"/" + mName);
		item_album.setPhotoPath("");
		
		String[] array_comment = null;
		String[] array_tag = null;
		item_album.setComments(array_comment);
		item_album.setTag(array_tag);
		
		item_album.setCodec("dir");
		item_album.setPassword("");

		mDBHelper.saveAlbumInfo(item_album);

		/*
		 * Additional info
		 */
		mDBHelper.startTransaction();
		// The stored filter is one string joined by "_,_"; e.g. "/a" plus new path "/b" gives
		// "/a_,_/b", which is split back into "/a" and "/b" before being rebuilt.
		String mFilterAlbums = mDBHelper.getFilterMediaSource();
		mFilterAlbums = mFilterAlbums + "_,_" + item_album.getAlbumPath();
		mDBHelper.buildMediaSourceFilter(mFilterAlbums.split("_,_"));
		//update source filter file
		LocalTool mLocalTool = new LocalTool(context);
		// The filter file is updated through LocalTool as well, separately from the DB.
		mLocalTool.checkAppendFilter(context, item_album.getAlbumPath());
	}
}
