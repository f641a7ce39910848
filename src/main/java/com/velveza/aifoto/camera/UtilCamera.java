/*
 * Saves camera capture bytes to a file, mirrors and rotates them, and writes the EXIF data back.
 * It also watches the media store for new images and videos, turns them into upload task rows, and
 * records a saved file in the local photo database. startObserveCamera stores the newest
 * DATE_ADDED for each media type and registers two observers. Each change notification restarts a
 * 3 second timer, which posts a load to the main thread; the load queries rows newer than the
 * stored time, moves that time forward, writes task rows and starts UploadHelper. mFileTaken is
 * set by createTakenFile and read by insertTakenPic and removeTakenFile, and mTargetAlbumPath
 * decides whether anything is uploaded.
 */
package com.velveza.aifoto.camera;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.widget.Toast;

import com.velveza.aifoto.R;
import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.database.DBHelper;
import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.library.login.User;
import com.velveza.library.login.UserPrivilege;
import com.velveza.task.database.TaskDBHelper;
import com.velveza.tool.UtilGetDocumentFile;
import com.velveza.ui.login.ParamHolder;
import com.velveza.ui.uploadhelper.UploadHelper;
import com.velveza.ui.utilities.UITool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class UtilCamera{
	// use lock to make sure singleton works properly under multi-thread
	// environment
	private static volatile UtilCamera instance = null;
	/**
	 * Only the context passed to the first getInstance call is kept, because later calls return
	 * the existing instance; rotate_image and the database task read EXIF through it.
	 */
	private Context context;
	/**
	 * Debounce delay in milliseconds: every notification cancels the pending timer and schedules a
	 * new one, so a burst of changes leads to one load.
	 */
	private final int mTimerDelay = 3000;
	private Timer mImageTimer , mVideoTimer;
	private MediaDataChangeObserver mMediaDataChangeObserverImage;
	private MediaDataChangeObserver mMediaDataChangeObserverVideo;
	/**
	 * Set by createTakenFile, used and then cleared by insertTakenPic, and deleted by
	 * removeTakenFile.
	 */
	private File mFileTaken;
	/**
	 * Uploads happen only when this is not "default" and contains no "/"; the value is also
	 * written as the target album of every task detail row.
	 */
	private String mTargetAlbumPath;
	/**
	 * Type codes shared by getCursorProjection, getListFromCursor and
	 * readUploadDataFromMediaStore: 0 is images, 1 is videos.
	 */
	private final int mTypeImage = 0;
	private final int mTypeVideo = 1;
	/**
	 * DATE_ADDED of the newest row already handled, kept as a string; later queries fetch only
	 * rows strictly newer, and while it is null no query runs.
	 */
	private String mLastTimeRecordImage = null;
	private String mLastTimeRecordVideo = null;
	

	/**
	 * Singleton constructor
	 * 
	 * @param context
	 */
	public UtilCamera(Context context) {
		this.context = context;
	}

	public static UtilCamera getInstance(Context context) {
		// 省去原方法中的同步代码，解决了每次都要同步的问题
		if (instance == null) {
			// 只在第一次创建实例时进行同步
			synchronized (UtilCamera.class) {
				// 进行二次检查
				if (instance == null) {
					instance = new UtilCamera(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Writes the raw bytes to path and reads their EXIF, then deletes the file and decodes a
	 * downsampled bitmap. It mirrors the image when the value is "front", rotates it 90 degrees
	 * when the flag is true, writes it back to the same path as JPEG at quality 100 and restores
	 * the EXIF map. The returned File names that rewritten path.
	 */
	public File rotate_image(String path, byte[] data, String only_front_Or_back, boolean isOri_1_Rotate_0_Not) {
		// 保存Supper原始照片
		File ori_file = new File(path);
		FileOutputStream fos;
		try {
			// Paths under primary external storage are written with a plain stream; any other path
			// is opened through a DocumentFile URI and the content resolver.
			if(path.startsWith(Environment.getExternalStorageDirectory().toString())){
				fos = new FileOutputStream(ori_file);
				fos.write(data);
				fos.close();
			} else {
				DocumentFile dFile = UtilGetDocumentFile.getInstance().getDocumentFile(context, ori_file, false, true);
				fos = (FileOutputStream) context.getContentResolver().openOutputStream(dFile.getUri());
				fos.write(data);
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// 讀取原始EXIF ，用於旋轉後使用
		CameraExif exif  = new CameraExif(context);
		Map<String ,Object> exif_map = new HashMap<String, Object>();
		// EXIF must be read from the original bytes before the file is deleted, because
		// Bitmap.compress writes no EXIF; the map is applied again after the rewrite.
		exif_map = exif.getExif(path);

		if (ori_file.exists()) {
			ori_file.delete();
		}
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

		// This pass decodes no pixels and only fills outWidth and outHeight, which
		// calculateInSampleSize then compares with the screen width.
		bitmapOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, bitmapOptions);
		
		bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		bitmapOptions.inPurgeable = true;
		bitmapOptions.inInputShareable = true;

		// Screen width is passed as both the target width and the target height.
		bitmapOptions.inSampleSize = UITool.calculateInSampleSize(bitmapOptions, UITool.getScreenWidth(context),
				UITool.getScreenWidth(context));

		bitmapOptions.inJustDecodeBounds = false;
		// After a real decode, outWidth and outHeight hold the sampled size; for example,
		// 4000x3000 with a sample size of 4 gives 1000x750.
		Bitmap ori_Bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bitmapOptions);

		// The same value goes into the EXIF Orientation entry at the end, so it is "90" or "0".
		int orientation = (isOri_1_Rotate_0_Not ? 90 : 0);
		Matrix matrix = new Matrix();

		if (only_front_Or_back.equalsIgnoreCase("front")) {
			// A scale of -1 on X flips the image horizontally; postConcat followed by postRotate
			// applies the mirror before the rotation.
			float[] mirrorY = { -1, 0, 0, 0, 1, 0, 0, 0, 1 };
			Matrix matrixMirrorY = new Matrix();
			matrixMirrorY.setValues(mirrorY);

			matrix.postConcat(matrixMirrorY);
		}
		
		matrix.postRotate(orientation);
		// Covers the whole decoded bitmap; with a 90 degree rotation, 1000x750 becomes 750x1000.
		Bitmap rotate_Bitmap = Bitmap.createBitmap(ori_Bitmap, 0, 0, bitmapOptions.outWidth, bitmapOptions.outHeight,
				matrix, true);
		File file = new File(path);
		try{
			FileOutputStream out;
			if(path.startsWith(Environment.getExternalStorageDirectory().toString())){
				out = new FileOutputStream(file);
			}else{
				DocumentFile dFile = UtilGetDocumentFile.getInstance().getDocumentFile(context, file, false, true);
				out = (FileOutputStream) context.getContentResolver().openOutputStream(dFile.getUri());
			}
			rotate_Bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		exif_map.put("Orientation", String.valueOf(orientation));
		exif.setExif(path, exif_map);
		// Both bitmaps are recycled only after the JPEG and EXIF have been written.
		ori_Bitmap.recycle();
		rotate_Bitmap.recycle();
		System.gc();
		return ori_file;
	} 
	
	/**
	 * The EXIF read and the database writes run in TaskSaveFileIntoDatabase rather than on the
	 * caller's thread.
	 */
	public void saveFileIntoDatabase(Context mContext ,String path) {
		new TaskSaveFileIntoDatabase(mContext, path).execute();
	}

	/************************
	 * Monitor new photo or video got from camera
	 ************************/
	public void startObserveCamera(Context context , String targetAlbumPath) {
		mTargetAlbumPath = targetAlbumPath;
		// Stores the current newest times so that only media added later triggers uploads; "0" is
		// stored when the store is empty, so every later row counts as new.
		mLastTimeRecordImage = getLastAddTime(context, false);
		mLastTimeRecordVideo = getLastAddTime(context, true);
		
		// With a null handler, onChange is delivered off the main thread, which is why loads are
		// posted to the main looper.
		mMediaDataChangeObserverImage = new MediaDataChangeObserver(context, null);
		mMediaDataChangeObserverVideo = new MediaDataChangeObserver(context, null);
		// notifyForDescendants is false, and onChange acts only on these exact collection URIs.
		context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false,
				mMediaDataChangeObserverImage);
		context.getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false,
				mMediaDataChangeObserverVideo);
	}

	/**
	 * Stop monitor photo or video data change in public stoarge.
	 * @param context
	 */
	public void stopObserveCarera(Context context) {
		// Unregisters the observers created by startObserveCamera, so it must come after that
		// call.
		context.getContentResolver().unregisterContentObserver(mMediaDataChangeObserverImage);
		context.getContentResolver().unregisterContentObserver(mMediaDataChangeObserverVideo);
	}

	public void setTargetAlbumPath(String path) {
		mTargetAlbumPath = path;
	}

	/**
	 * Remove latest picture taken.
	 * @return true if the file was deleted
	 */
	public boolean removeTakenFile() {
		// Returns false when nothing was created, the file is already gone, or the delete fails.
		if (mFileTaken != null && mFileTaken.exists()) {
			if (mFileTaken.delete()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Create file to saved picture taken.
	 * @param type 0 for picture, otherwise video
	 * @return the created file
	 * @throws IOException
	 */
	public File createTakenFile(int type) throws IOException {
		// The timestamp has one-second precision; createTempFile adds random characters between
		// the prefix and suffix, so two captures in the same second still get distinct names.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		String imageFileName = "AiFoto_" + timeStamp + "_";
		final String mPathName = "/AiFoto/AiFotoCamera";
		File storageDir = new File(Environment.getExternalStorageDirectory() + mPathName);
		// The result of mkdirs is ignored; if the directory is still missing, createTempFile
		// throws the declared IOException.
		if (!storageDir.exists()) {
			storageDir.mkdirs();
		}
		if (type == 0) {
			mFileTaken = File.createTempFile(imageFileName, /* prefix */
					".jpg", /* suffix */
					storageDir /* directory */
			);
		} else {
			mFileTaken = File.createTempFile(
					imageFileName, /* prefix */
					".mp4", /* suffix */
					storageDir /* directory */
			);
		}
		return mFileTaken;
	}

	public void insertTakenPic(Context context, String privilege) {
		if (mFileTaken != null) {
			// The scan broadcast lets the media store index the new file.
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

			Uri contentUri = Uri.fromFile(mFileTaken);
			mediaScanIntent.setData(contentUri);
			context.sendBroadcast(mediaScanIntent);

			// Uploads only when a server is selected and the session is the admin account, or the
			// privilege is manager or upload.
			if ((ParamHolder.mAiFotoSelServer != null) && (UserPrivilege.getUserSessionId().equalsIgnoreCase(UserPrivilege.ADMIN_ACCOUNT)
					|| privilege.equalsIgnoreCase(UserPrivilege.MANAGER) || privilege.equalsIgnoreCase(UserPrivilege.UPLOAD))) {
				buildSingleFileAndUpload(context);
			}
			// Cleared after use, so a repeated call does nothing until createTakenFile runs again.
			mFileTaken = null;
		}
	}
	
	private void buildSingleFileAndUpload(Context context) {
		// Applies the same album rule as the observer path before building any task rows.
		if (!shouldPerformUpload(mTargetAlbumPath)) {
			return;
		}
		ArrayList<ItemFile> mCurrentListFromCamera = createSingleUploadFileList(mFileTaken);
		buildUploadList(context, mCurrentListFromCamera);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!UploadHelper.getInstance(context).isUploading()) {
					UploadHelper.getInstance(context).startUpload();
				}
			}
		});
	}

	private boolean shouldPerformUpload(String targetAlbumPath) {
		// For example, "Holiday" uploads, while "Default" (the comparison ignores case) or
		// "DCIM/Camera" does not.
		boolean mbPerformUpload = !targetAlbumPath.equalsIgnoreCase("default") && !targetAlbumPath.contains("/");
		return mbPerformUpload;
	}

	private ArrayList<ItemFile> createSingleUploadFileList(File file) {
		ArrayList<ItemFile> list = new ArrayList<ItemFile>();
		ItemFile bean = new ItemFile();
		String path = file.getPath();
		bean.setPhotoPath(path);
		// The album path is the parent directory, cut at the last "/": "/a/b/c.jpg" gives "/a/b".
		bean.setAlbumPath(path.substring(0, path.lastIndexOf("/")));
		bean.setName(file.getName());
		list.add(bean);
		return list;
	}

	/**
	 * Runs on the main thread, posted by the observer timers, so the media store query and the
	 * task database writes happen there as well.
	 */
	private Runnable getLoadRunnable(final Context context, final int type) {
		Runnable mRunnable = new Runnable() {
			@Override
			public void run() {
				ArrayList<ItemFile> mCurrentListFromCamera = readUploadDataFromMediaStore(context, type);
				buildUploadList(context, mCurrentListFromCamera);
				if (!UploadHelper.getInstance(context).isUploading()) {
					UploadHelper.getInstance(context).startUpload();
				}
			}
		};
		return mRunnable;
	}

	private String[] getCursorProjection(int type) {
		String[] mProjection = null;
		if (type == mTypeImage) {
			mProjection = new String[] {

					MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.TITLE,
					MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.HEIGHT,
					MediaStore.Images.ImageColumns.WIDTH, MediaStore.Images.ImageColumns.DATE_MODIFIED,
					MediaStore.Images.ImageColumns.DATE_ADDED, MediaStore.Images.ImageColumns.DISPLAY_NAME };
		} else {
			mProjection = new String[] {
					MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.TITLE,
					MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.HEIGHT,
					MediaStore.Video.VideoColumns.WIDTH, MediaStore.Video.VideoColumns.DATE_MODIFIED,
					MediaStore.Video.VideoColumns.DATE_ADDED, MediaStore.Video.VideoColumns.DISPLAY_NAME };
		}
		return mProjection;
	}

	private ArrayList<ItemFile> getListFromCursor(Cursor cursor, int type) {
		ArrayList<ItemFile> list = new ArrayList<ItemFile>();
		if (cursor != null) {
			boolean isCursorFirst = true;
			// Rows arrive in DATE_ADDED DESC order, so the first row is the newest; its DATE_ADDED
			// becomes the new marker, and the next query skips all rows read here.
			while (cursor.moveToNext()) {
				ItemFile bean = new ItemFile();
				
				String path = null;
				if (type == mTypeImage) {
					path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
				} else {
					path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
				}
				
				// Both media types read the display name and date columns through the image
				// constants.
				String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
				if (isCursorFirst) {
					isCursorFirst = false;
					if (type == mTypeImage) {
						mLastTimeRecordImage = cursor
								.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED));
					} else {
						mLastTimeRecordVideo = cursor
								.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED));
					}
				}
				bean.setPhotoPath(path);
				bean.setAlbumPath(path.substring(0, path.lastIndexOf("/")));
				bean.setName(name);
				
				list.add(bean);
			}
			// The cursor is closed here; a null cursor gives an empty list.
			cursor.close();
		}
		return list;
	}

	private ArrayList<ItemFile> readUploadDataFromMediaStore(Context context, int uploadMediaType) {
		String[] mProjection;
		ArrayList<ItemFile> list = new ArrayList<ItemFile>();
		// Any type other than 0 or 1 returns an empty list.
		switch (uploadMediaType) {
		case 0:
			mProjection = getCursorProjection(uploadMediaType);
			if (mLastTimeRecordImage != null) {
				// The marker is joined into the selection text: a marker of "1500" gives
				// "date_added>1500".
				final String mSelection = MediaStore.Images.ImageColumns.DATE_ADDED + ">" + mLastTimeRecordImage;
				Cursor cursor = context.getApplicationContext().getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mProjection, mSelection, null,
						MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
				list = getListFromCursor(cursor, mTypeImage);
			}
			break;
		case 1:
			mProjection = getCursorProjection(uploadMediaType);
			if (mLastTimeRecordVideo != null) {
				final String mSelection = MediaStore.Video.VideoColumns.DATE_ADDED + ">" + mLastTimeRecordVideo;
				Cursor cursor = context.getApplicationContext().getContentResolver().query(
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mProjection, mSelection, null,
						MediaStore.Video.VideoColumns.DATE_ADDED + " DESC");
				list = getListFromCursor(cursor, mTypeVideo);
			}
			break;
		}
		return list;
	}

	/**
	 * Returns the newest DATE_ADDED as a string, or "0" when the cursor is null or has no rows.
	 */
	public String getLastAddTime(Context context, boolean isVideo) {
		String result;
		if (!isVideo) {
			Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			String[] mProjection = getCursorProjection(0);
			Cursor cursor = context.getApplicationContext().getContentResolver().query(uri, mProjection, null, null,
					MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
			if (cursor != null && cursor.moveToFirst()) {
				result = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED));
				cursor.close();
				return result;
			}
		} else {
			Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			String[] mProjection = getCursorProjection(1);
			Cursor cursor = context.getApplicationContext().getContentResolver().query(uri, mProjection, null, null,
					MediaStore.Video.VideoColumns.DATE_ADDED + " DESC");
			if (cursor != null && cursor.moveToFirst()) {
				result = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_ADDED));
				cursor.close();
				return result;
			}
		}
		return "0";
	}

	private class MediaDataChangeObserver extends ContentObserver {
		private final Context context;

		private MediaDataChangeObserver(Context context, Handler handler) {
			super(handler);
			this.context = context;
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			super.onChange(selfChange, uri);
			// While the album rule forbids uploads, notifications are ignored and no timer is
			// started.
			if (!shouldPerformUpload(mTargetAlbumPath)) {
				return;
			}
			if (uri.toString().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
				// Cancelling the earlier timer is what debounces: changes at 0 s and 2 s produce a
				// single load at 5 s.
				if (mImageTimer != null) {
					mImageTimer.cancel();
				}
				// A daemon timer; its task only posts the load runnable to the main looper.
				mImageTimer = new Timer(true);
				mImageTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						new Handler(Looper.getMainLooper()).post(getLoadRunnable(context, mTypeImage));
					}
				}, mTimerDelay);
			} else if (uri.toString().equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) {
				if (mVideoTimer != null) {
					mVideoTimer.cancel();
				}
				mVideoTimer = new Timer(true);
				mVideoTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						new Handler(Looper.getMainLooper()).post(getLoadRunnable(context, mTypeVideo));
					}
				}, mTimerDelay);
			}
		}
	}

	/**
	 * An empty list writes nothing and shows no toast.
	 */
	private void buildUploadList(Context context, ArrayList<ItemFile> mList) {
		if (mList.size() != 0) {
			// One task row is written under a random UUID with the file count, followed by one
			// detail row per file that carries the same task id.
			String mTaskId = String.valueOf(UUID.randomUUID());
			TaskDBHelper.getInstance(context).insertTaskInfo(
					mTaskId,
					String.valueOf(mList.size()),
					"false",
					"Task 1",
					"0",
					String.valueOf(System.currentTimeMillis()),
					""
			);
			for (int i = 0; i < mList.size(); i++) {
				ItemFile data = mList.get(i);
				TaskDBHelper.getInstance(context).insertTaskDetailInfo(
						mTaskId,
						"false",
						data.getPhotoPath(),
						data.getName(),
						mTargetAlbumPath,
						"false",
						"0",
						String.valueOf(System.currentTimeMillis()),
						"instant",
						User.hostId,
						User.account,
						"0"
				);
			}

			// The toast shows how many files were added to the upload task.
			Toast.makeText(
					context.getApplicationContext(),
					context.getApplicationContext().getString(
							R.string.ADD_TO_TASK_UPLOAD,
							String.valueOf(mList.size())
					),
					Toast.LENGTH_LONG
			).show();
			TaskDBHelper.getInstance(context).startTransaction();
		}
	}
	
	/**
	 * Builds one record for the file and one for its directory from the path and the file's EXIF,
	 * and saves both through DBHelper.
	 */
	private class TaskSaveFileIntoDatabase extends AbstractAsyncTask<Void, Void, Void>{
		private Context mContext;
		private String path;
		
		public TaskSaveFileIntoDatabase(Context mContext,String path){
			this.mContext = mContext;
			this.path = path;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			DBHelper mDbHelper = new DBHelper(mContext);
			// EXIF is read through the singleton's context, while DBHelper uses mContext.
			CameraExif exif  = new CameraExif(context);
			Map<String ,Object> exif_map = new HashMap<String, Object>();
			exif_map = exif.getExif(path);
			File mFile = new File(path);
			// If a key is missing, String.valueOf gives the text "null".
			String width = String.valueOf(exif_map.get("ImageWidth"));
			String height = String.valueOf(exif_map.get("ImageLength"));
			String last_modified_time = String.valueOf(mFile.lastModified());
			// For "/x/y/p.jpg" this gives the name "p.jpg", the album path "/x/y" and the codec
			// "jpg".
			String name = path.substring(path.lastIndexOf("/")+1);
			String privilege = "";
			String access = "Public";
			String photos = "0";
			String album_id = "";
			String photo_id = "";
			String dimX = width;
			String dimY = height;
			String mTime = last_modified_time;
			String description = "";
			String album_path = path.substring(0, path.lastIndexOf("/"));
			String photo_path = path;
			String codec = path.substring(path.lastIndexOf(".")+1);
			
			ItemFile item = new ItemFile();
			
			item.setName(name);
			item.setPrivilege(privilege);
			item.setChecked(false);
			item.setPath(path);
			item.setDimX(dimX);
			item.setDimY(dimY);
			item.setAccess(access);
			item.setPhotos(photos);
			item.setAlbumID(album_id);
			item.setPhotoID(photo_id);
			item.setMTime(mTime);
			item.setDescri(description);
			item.setInstantUpload(false);
			item.setAlbumPath(album_path);
			item.setPhotoPath(photo_path);
			
			String[] array_comment = null;
			String[] array_tag = null;
			item.setComments(array_comment);
			item.setTag(array_tag);
			item.setCodec(codec);
			
			// The directory record reuses the file's values, takes its name from the last segment
			// of the album path ("/x/y" gives "y") and has the codec "dir".
			ItemFile item_album = new ItemFile();
			
			item_album.setName(album_path.substring(album_path.lastIndexOf("/")+1));
			item_album.setPrivilege(privilege);
			item_album.setChecked(false);
			item_album.setPath(album_path);
			item_album.setDimX(dimX);
			item_album.setDimY(dimY);
			item_album.setAccess(access);
			item_album.setPhotos(photos);
			item_album.setAlbumID(album_id);
			item_album.setPhotoID(photo_id);
			item_album.setMTime(mTime);
			item_album.setDescri(description);
			item_album.setInstantUpload(false);
			item_album.setAlbumPath(album_path);
			item_album.setPhotoPath(photo_path);
			item_album.setComments(array_comment);
			item_album.setTag(array_tag);
			item_album.setCodec("dir");
			item_album.setPassword("");
			
			// The photo record is saved first, then the album record.
			mDbHelper.savePhotoInfo(item);
			mDbHelper.saveAlbumInfo(item_album);
			
			mDbHelper.startTransaction();
			return null;
		}
		
	}
	
}
