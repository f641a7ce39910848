/*
 * Copies the device media store's images and videos into local photo and album tables through
 * mDbHelper. It also runs searches against those tables, creates server albums and queues their
 * photos for upload, and formats values for the UI. loadMediaStore scans images newer than a saved
 * id, then calls loadMediaStoreVideo, which rescans all videos and then walks the DCIM tree to add
 * folder rows that are not yet stored. The image scan has to run first: the video scan merges its
 * counts with albums the image pass already saved. Uploading starts with TaskCreateUploadAlbum;
 * when the server answers error code 1202, TaskCheckAlbumExist looks up the existing album by
 * name, and both tasks finish in GetAlbumPhotoAndUpload. The remaining static helpers stand alone
 * and share no state.
 */
package com.velveza.aifoto.utilities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.velveza.aifoto.Global;
import com.velveza.aifoto.MainActivity;
import com.velveza.aifoto.R;
import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.beans.TypeFaces;
import com.velveza.aifoto.cgis.CGIController;
import com.velveza.aifoto.database.DBHelper;
import com.velveza.aifoto.fragments.FragmentOnlineBrowse;
import com.velveza.aifoto.instruction.Instruction;
import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.library.login.WebServer;
import com.velveza.task.define.TaskInfo;
import com.velveza.ui.uploadhelper.UploadHelper;
import com.velveza.ui.utilities.UITool;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getInstance keeps one shared instance, but the constructor is public, so other code can still
 * create separate instances, each with its own DBHelper.
 */
public class LocalTool {
	/**
	 * Every scan, search and save in this class goes through this helper, which is built from the
	 * context given at construction.
	 */
	DBHelper mDbHelper;
	/**
	 * processCount and totalCount are set only by loadMediaStore: the index of the row being
	 * processed and the row count of the current image cursor, so another thread can read the
	 * progress.
	 */
	public int processCount = 0;
	public int totalCount = 0;
	/**
	 * Every valid-type path that either scan reaches is appended here with no separator, including
	 * paths that are skipped afterwards; nothing here ever resets it.
	 */
	private String mLoadedMediaPath = "";
	/**
	 * volatile makes the double-checked locking in getInstance hand other threads a fully
	 * constructed instance, not a partly built one.
	 */
	private static volatile LocalTool instance;
	/**
	 * Only the first call's context is used to build the DBHelper; later calls return the stored
	 * instance and ignore their argument.
	 */
	public static LocalTool getInstance(Context context) {
		if (instance == null) {
			synchronized (LocalTool.class) {
				// The second null check inside the lock stops two threads that both passed the
				// first check from creating two instances.
				if (instance == null) {
					instance = new LocalTool(context);
				}
			}
		}
		return instance;
	}
	
	/**
	 * The DBHelper is created here and owned by this instance for its whole life.
	 */
	public LocalTool(Context context){
		mDbHelper = new DBHelper(context);
	}
	
	/**
	 * Resolved once, when the class is loaded, from the platform's public DCIM directory.
	 */
	private static String FOLDER_DCIM = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
	
	/**
	 * Remove empty files left in the AiFoto camera folder
	 */
	public static void removeAiFotoCameraInvalidFiles(){
		// Only zero-length files whose names start with the fixed prefix are deleted; other files
		// in the app's camera folder stay. listFiles returns null when the folder is missing or
		// unreadable, so the check below turns that case into a no-op. The delete result is
		// ignored.
		File storageDir = new File(Environment.getExternalStorageDirectory()+"/AiFoto/AiFotoCamera");
		File[] files = storageDir.listFiles();
		if(files != null){
			for(int i=0; i < files.length; i++){
				if(files[i].length() == 0 && files[i].getName().startsWith("AiFoto_")){  
					files[i].delete();
				}
			}
		}
	}
	
	/**
	 * When the key is absent the result is 0, so the first scan selects every image (_ID >= 0).
	 */
	private int getMaxId(Context context){
		SharedPreferences mPref = context.getSharedPreferences("settings", 0);
		return mPref.getInt("max_id", 0);
	}
	
	/**
	 * commit writes synchronously, so the new id is stored before loadMediaStore goes on to the
	 * video scan.
	 */
	private void setMaxId(Context context, int Id){
		SharedPreferences mPref = context.getSharedPreferences("settings", 0);
		SharedPreferences.Editor mEditor = mPref.edit();
		mEditor.putInt("max_id", Id);
		mEditor.commit();
	}
	
	/**
	 * Case-insensitive linear search over stored photo paths. A null list gives false. Each call
	 * costs one pass, so the image scan grows with rows times stored items.
	 */
	private boolean checkFileInDB(String mPath, ArrayList<ItemFile> mList){
		boolean isFileExist = false;
		if(mList != null){
			for(int i=0; i<mList.size(); i++){
				if(mList.get(i).getPhotoPath().equalsIgnoreCase(mPath)){
					isFileExist = true;
					break;
				}
			}
		}
		return isFileExist;
	}
	
	/**
	 * Same search as checkFileInDB but over album paths; this is how the video and DCIM passes
	 * tell whether a folder already has a row.
	 */
	private boolean checkAlbumInDB(String mPath, ArrayList<ItemFile> mList){
		boolean isFileExist = false;
		if(mList != null){
			for(int i=0; i<mList.size(); i++){
				if(mList.get(i).getAlbumPath().equalsIgnoreCase(mPath)){
					isFileExist = true;
					break;
				}
			}
		}
		return isFileExist;
	}
	
	/**
	 * Does nothing when context is null. Otherwise it reads the images whose _ID is at least the
	 * saved max id, oldest modification first. For each valid path not already stored it saves one
	 * photo row and one album row for its folder. Then it stores the highest id seen and always
	 * continues with the video scan.
	 */
	public void loadMediaStore(Context context){
		if(context != null){
			int mMaxId = getMaxId(context);
			Uri uri = MediaStore.Images.Media.getContentUri("external");
			String order = MediaStore.Images.ImageColumns.DATE_MODIFIED + " ASC";
			String[] mProjection = new String[]
					{
							MediaStore.Images.ImageColumns._ID,
							MediaStore.Images.ImageColumns.TITLE,
							MediaStore.Images.ImageColumns.DATA,
							MediaStore.Images.ImageColumns.HEIGHT,
							MediaStore.Images.ImageColumns.WIDTH,
							MediaStore.Images.ImageColumns.DATE_MODIFIED,
					};
			// ">=" makes the row with the stored id come back on the next run. For example, a
			// stored id of 120 selects 120, 121 and so on, and row 120 is dropped by checkFileInDB
			// when its path is already saved.
			String selection = MediaStore.Images.ImageColumns._ID + ">=" + String.valueOf(mMaxId);
			Cursor cursor = null;
			// A failing query is only printed and leaves cursor null. The image part is then
			// skipped, but the video scan at the end still runs.
			try {
				cursor = context.getContentResolver().query(uri, mProjection, selection, null, order);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Both lists are read once, before the loop, so rows saved during this scan do not
			// appear in mExistList.
			ArrayList<ItemFile> mPwList = mDbHelper.getPwdAlbum("", mDbHelper._album_path, true);
			ArrayList<ItemFile> mExistList = mDbHelper.getAllPhotoVideo();
			if(cursor != null){
				int mIndexData = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
				int mIndexWidth = cursor.getColumnIndex(MediaStore.Images.ImageColumns.WIDTH);
				int mIndexHeight = cursor.getColumnIndex(MediaStore.Images.ImageColumns.HEIGHT);
				int mIndexModifiedDate = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED);
				int mIndexID = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
				totalCount = cursor.getCount();
				// Each pass advances the cursor exactly once. The continue branches call
				// moveToNext themselves because continue skips the move at the bottom of the loop;
				// without that, the same row would be read again in the next pass.
				cursor.moveToFirst();
				for(int i = 0 ; i < cursor.getCount(); i++){
					this.processCount = i;
					// isValidType also rejects paths under /android/data and any path with a
					// hidden segment, before the id is used.
					if(isValidType(cursor.getString(mIndexData))){
						int id = cursor.getInt(mIndexID);
						// Rows come in date order, not id order, so the id is compared instead of
						// taking the last row's. Only valid-type rows can raise it.
						if(mMaxId < id){
							mMaxId = id;
						}
						String path = cursor.getString(mIndexData); 
						mLoadedMediaPath += path;
						// A .nomedia file in the image's own folder excludes it. For
						// /sdcard/DCIM/a.jpg the check is /sdcard/DCIM/.nomedia, because the
						// substring keeps the trailing slash.
						File noMediaFile = new File(path.substring(0,path.lastIndexOf("/")+1) + ".nomedia");
						if(noMediaFile.exists()){
							cursor.moveToNext();
							continue;
						}
						// Files inside the app's own thumbnail caches are not added as user
						// photos.
						if(path.startsWith(Environment.getExternalStorageDirectory() +"/Android/data/com.velveza.aifoto/cache/.thumbnails")){
							cursor.moveToNext();
							continue;
						}
						if(path.startsWith(Environment.getExternalStorageDirectory() +"/AiFoto/.Cache/VideoThumbnails")){
							cursor.moveToNext();
							continue;
						}
						// Only paths not already stored get new photo and album rows; all other
						// rows just advance.
						if(checkFileInDB(path, mExistList) == false){
							String mThumbnailName = "";
							// Raw camera files point at a cache copy named after the file. For
							// example, /sdcard/DCIM/x.nef maps to <external
							// storage>/Android/data/<app>/cache/.thumbnails/x.nef. Every other
							// type uses its own path.
							if(UITool.isRawType(path)){
								mThumbnailName = Environment.getExternalStorageDirectory() +
										"/Android/data/com.velveza.aifoto/cache/.thumbnails" + 
										File.separator + 
										path.substring(path.lastIndexOf("/") + 1);
							}else{
								mThumbnailName = path;
							}
							
							// Size and date are kept as the media store's strings; the media store
							// gives DATE_MODIFIED in seconds.
							String width = cursor.getString(mIndexWidth);
							String height = cursor.getString(mIndexHeight);
							String last_modified_time = cursor.getString(mIndexModifiedDate);
							String name = path.substring(path.lastIndexOf("/") + 1);
							String privilege = "";
							String access = "Public";
							String photos = "0";
							String album_id = "";
							String photo_id = "";
							String dimX = width;
							String dimY = height;
							String mTime = last_modified_time;
							String description = "";
							// The album is the parent folder without a trailing slash.
							// /sdcard/DCIM/Camera/a.jpg gives album /sdcard/DCIM/Camera, name
							// a.jpg and codec jpg.
							String album_path = path.substring(0 , path.lastIndexOf("/"));
							String photo_path = "";
							if(UITool.isRawType(path)){
								photo_path = mThumbnailName;
							}else{
								photo_path = path;
							}
							String[] array_comment = null;
							String[] array_tag = null;
							// The codec is the text after the last dot, case unchanged, so
							// IMG_1.JPG gives JPG.
							String codec = path.substring(path.lastIndexOf(".") + 1);
							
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
							item.setComments(array_comment);
							item.setTag(array_tag);
							item.setCodec(codec);
							mDbHelper.savePhotoInfo(item);

							// The folder row reuses this image's size, time and access values; its
							// name is the last path segment of the folder.
							ItemFile item_album = new ItemFile();
							item_album.setName(album_path.substring(album_path.lastIndexOf("/") + 1));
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
							// Returns the newest existing image in the folder as "Cover" and the
							// folder's direct image count as "AlbumSize", or null when nothing
							// matched.
							HashMap albumInfo = loadAlbumInfo(context, album_path, false);
							if(albumInfo != null){
								String album_cover_path = "";
								// A raw file makes its own thumbnail the cover. Otherwise the
								// newest image is used. An empty cover leaves the photo path
								// unset.
								if(UITool.isRawType(path)){
									album_cover_path = mThumbnailName;
								}else{
									album_cover_path = albumInfo.get("Cover").toString();
								}
								if(!album_cover_path.equals("")) item_album.setPhotoPath(album_cover_path);
								// When albumInfo is null the album keeps the count "0" set above.
								item_album.setPhotos(albumInfo.get("AlbumSize").toString());
							}
							item_album.setComments(array_comment);
							item_album.setTag(array_tag);
							item_album.setCodec("dir");
							item_album.setPassword("");
							// A password is copied from the first stored password album whose path
							// matches case-insensitively; otherwise it stays "".
							if(mPwList != null){
								for(int k=0; k<mPwList.size(); k++){
									if(mPwList.get(k).getAlbumPath().equalsIgnoreCase(album_path)){
										item_album.setPassword(mPwList.get(k).getPassword());
										break;
									}
								}
							}
							// Under the schema createTable builds, _album_path is UNIQUE ON
							// CONFLICT REPLACE, so each new image in a folder saves the album row
							// again and replaces the earlier one.
							mDbHelper.saveAlbumInfo(item_album);
						}
					}						
					cursor.moveToNext();
					// Calls startTransaction at indexes 0, 100, 200 and so on; the call after the
					// loop covers the rows past the last multiple of 100.
					if(i % 100 == 0){
						mDbHelper.startTransaction();
					}
				}
				// The id is saved only when the query produced a cursor, so a failed query leaves
				// the stored value unchanged.
				setMaxId(context, mMaxId);
				mDbHelper.startTransaction();
				cursor.close();
			}
			// Runs whether or not the image query succeeded, so videos and DCIM folders are always
			// refreshed.
			loadMediaStoreVideo(context);
		}
	}
	
	/**
	 * The LIKE prefix matches the folder, its subfolders and any sibling whose name starts the
	 * same way: /DCIM/Cam also matches /DCIM/Camera2. Each row's parent is therefore compared
	 * case-insensitively, so only direct children count. Rows come newest first, so the first one
	 * whose file exists becomes the cover.
	 */
	public HashMap loadAlbumInfo(Context context, String albumPath, boolean isVideo){
		String order = MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC";
		HashMap albumMap = new HashMap();
		Uri uri = null;
		String[] mProjection = null;
		String selection;
		if(isVideo){
			uri = MediaStore.Video.Media.getContentUri("external");
			mProjection = new String[]
					{
							MediaStore.Video.VideoColumns.TITLE,
							MediaStore.Video.VideoColumns.DATA,
							MediaStore.Video.VideoColumns.HEIGHT,
							MediaStore.Video.VideoColumns.WIDTH,
							MediaStore.Video.VideoColumns.DATE_MODIFIED
					};
			// The Images and Video DATA constants both name the media store's _data column, so the
			// same selection works for both URIs.
			selection = MediaStore.Images.ImageColumns.DATA + " like ?";
		}else{
			uri = MediaStore.Images.Media.getContentUri("external");
			mProjection = new String[]
					{
							MediaStore.Images.ImageColumns._ID,
							MediaStore.Images.ImageColumns.TITLE,
							MediaStore.Images.ImageColumns.DATA,
							MediaStore.Images.ImageColumns.HEIGHT,
							MediaStore.Images.ImageColumns.WIDTH,
							MediaStore.Images.ImageColumns.DATE_MODIFIED,
					};
			selection = MediaStore.Images.ImageColumns.DATA + " like ?";
		}
		// Album path is passed as an argument so quotes in folder names cannot break the query
		String[] selectionArgs = new String[]{ albumPath + "%" };
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, mProjection, selection, selectionArgs, order);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An empty result and a failed query both give null, so every caller must check for null
		// before reading "Cover" or "AlbumSize".
		if(cursor != null && cursor.getCount() > 0){
			cursor.moveToFirst();
			int mIndexData = 0;
			if(isVideo){
				mIndexData = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
			}else{
				mIndexData = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			}
			int albumSizeCount = 0;
			// True until a cover is found, so later and older files cannot replace it.
			boolean coverIndex = true;
			do{
				String path = cursor.getString(mIndexData);
				String album_path = path.substring(0 , path.lastIndexOf("/"));
				if(album_path.equalsIgnoreCase(albumPath)){
					if(coverIndex == true){
						// A row whose file is gone cannot be the cover but still counts toward the
						// size.
						if(new File(path).exists()){
							coverIndex = false;
							albumMap.put("Cover", path);
						}
					}
					albumSizeCount = albumSizeCount + 1;
				}
			}while(cursor.moveToNext());
			// The count is stored as an Integer; callers read it through toString and parseInt.
			albumMap.put("AlbumSize", albumSizeCount);
			// Guarantees "Cover" is present, so callers can call toString on it without a null
			// check.
			if(albumMap.get("Cover") == null) albumMap.put("Cover", "");
			cursor.close();
		}else{
			albumMap = null;
		}
		return albumMap;
	}
	
	/**
	 * Unlike the image scan, every video row is read on each run, with no id cutoff, existing-path
	 * check or .nomedia check, and each one saves a photo row and an album row. After the video
	 * cursor it walks the public DCIM folder tree.
	 */
	public void loadMediaStoreVideo(Context context){
		Uri uri = MediaStore.Video.Media.getContentUri("external");
		String order = MediaStore.Video.VideoColumns.DATE_MODIFIED + " ASC";
		String[] mProjection = new String[]
				{
						MediaStore.Video.VideoColumns.TITLE,
						MediaStore.Video.VideoColumns.DATA,
						MediaStore.Video.VideoColumns.HEIGHT,
						MediaStore.Video.VideoColumns.WIDTH,
						MediaStore.Video.VideoColumns.DATE_MODIFIED
				};
		// Read before any video is saved. It reflects the albums left by the image scan, and both
		// the count merge and the DCIM walk use it.
		ArrayList<ItemFile> mAllExistAlbums = mDbHelper.getAllAlbum();
		if(context != null){
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, mProjection, null, null, order);
			} catch (Exception e) {
				e.printStackTrace();
			}
			ArrayList<ItemFile> mPwList = mDbHelper.getPwdAlbum("", mDbHelper._album_path, true);
			if(cursor != null){
				int mIndexData = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
				int mIndexWidth = cursor.getColumnIndex(MediaStore.Video.VideoColumns.WIDTH);
				int mIndexHeight = cursor.getColumnIndex(MediaStore.Video.VideoColumns.HEIGHT);
				int mIndexModifiedDate = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_MODIFIED);
				cursor.moveToFirst();
				// Same cursor pattern as the image scan: the skip branches advance the cursor
				// themselves before continue.
				for(int i = 0 ; i < cursor.getCount(); i++){
					if(isValidType(cursor.getString(mIndexData))){
						String path = cursor.getString(mIndexData);
						mLoadedMediaPath += path;
						if(path.startsWith(Environment.getExternalStorageDirectory() +"/Android/data/com.velveza.aifoto/cache/.thumbnails")){
							cursor.moveToNext();
							continue;
						}
						if(path.startsWith(Environment.getExternalStorageDirectory() +"/AiFoto/.Cache/VideoThumbnails")){
							cursor.moveToNext();
							continue;
						}
						String mThumbnailName = "";
						if(UITool.isRawType(path)){
							mThumbnailName = Environment.getExternalStorageDirectory() +
									"/Android/data/com.velveza.aifoto/cache/.thumbnails" + 
									File.separator + 
									path.substring(path.lastIndexOf("/") + 1);
						}else{
							mThumbnailName = path;
						}
						String width = cursor.getString(mIndexWidth);
						String height = cursor.getString(mIndexHeight);
						String last_modified_time = cursor.getString(mIndexModifiedDate);
						String name = path.substring(path.lastIndexOf("/") + 1);
						String privilege = "";
						String access = "Public";
						String photos = "0";
						String album_id = "";
						String photo_id = "";
						String dimX = width;
						String dimY = height;
						String mTime = last_modified_time;
						String description = "";
						String album_path = path.substring(0 , path.lastIndexOf("/"));
						String photo_path = "";
						if(UITool.isRawType(path)){
							photo_path = mThumbnailName;
						}else{
							photo_path = path;
						}
						String[] array_comment = null;
						String[] array_tag = null;
						String codec = path.substring(path.lastIndexOf(".") + 1);
						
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
						item.setComments(array_comment);
						item.setTag(array_tag);
						item.setCodec(codec);
						mDbHelper.savePhotoInfo(item);

						ItemFile item_album = new ItemFile();
						item_album.setName(album_path.substring(album_path.lastIndexOf("/") + 1));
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
						// isVideo true makes the count cover only the videos directly in this
						// folder.
						HashMap albumInfo = loadAlbumInfo(context, album_path, true);
						if(albumInfo != null){
							String album_cover_path = "";
							if(UITool.isRawType(path)){
								album_cover_path = mThumbnailName;
							}else{
								album_cover_path = albumInfo.get("Cover").toString();
							}
							if(!album_cover_path.equals("")) item_album.setPhotoPath(album_cover_path);
							// A folder with no stored row gets only its video count. Otherwise
							// images and videos are added up: 3 images and 2 videos give "5",
							// while a new folder with 2 videos gives "2".
							if(checkAlbumInDB(album_path, mAllExistAlbums) == false){
								item_album.setPhotos(albumInfo.get("AlbumSize").toString());
							}else{
								int albumSize = 0;
								HashMap mPhotos = loadAlbumInfo(context, album_path, false);
								if(mPhotos != null){
									// AlbumSize always holds an Integer's text, so parseInt gets a
									// plain number here.
									albumSize = Integer.parseInt(mPhotos.get("AlbumSize").toString());
								}
								item_album.setPhotos(String.valueOf(albumSize + Integer.parseInt(albumInfo.get("AlbumSize").toString())));
							}
						}
						item_album.setComments(array_comment);
						item_album.setTag(array_tag);
						item_album.setCodec("dir");
						item_album.setPassword("");
						if(mPwList != null){
							for(int k=0; k<mPwList.size(); k++){
								if(mPwList.get(k).getAlbumPath().equalsIgnoreCase(album_path)){
									item_album.setPassword(mPwList.get(k).getPassword());
									break;
								}
							}
						}
						mDbHelper.saveAlbumInfo(item_album);
					}						
					cursor.moveToNext();
				}
				// Covers the rows since the last startTransaction; the video loop itself does not
				// call it.
				mDbHelper.startTransaction();
				cursor.close();
			}

			// Starts the folder walk from the DCIM root, passing the album list read before the
			// video scan.
			File mDcimFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			loadDcimFolders(context, mDcimFile, mAllExistAlbums);
		}
	}
	
	/**
	 * For each non-hidden subfolder of mFile it saves an album row when the folder's path is not
	 * in mAllExistAlbums, and then recurses into the folder either way. The recursion goes as deep
	 * as the folder tree, and each level calls startTransaction after its loop.
	 */
	private void loadDcimFolders(Context context, File mFile, ArrayList<ItemFile> mAllExistAlbums){
		File[] mDcimFiles = mFile.listFiles();
		if(mDcimFiles != null){
			for(int i=0; i < mDcimFiles.length; i++){
				File mSubFile = null;
				if(i == -1){
					mSubFile = mFile;
				}else{
					mSubFile = mDcimFiles[i];
				}
				// A leading dot skips a folder together with all of its subfolders, since
				// recursion happens only inside this branch.
				if(!mSubFile.getName().startsWith(".") && mSubFile.isDirectory()){
					if(new File(mSubFile.getPath()).isDirectory() && checkAlbumInDB(mSubFile.getPath(), mAllExistAlbums) == false){
						String photos = "0";
						String album_id = "";
						String photo_id = "";
						String dimX = "";
						String dimY = "";
						String description = "";
						String privilege = "";
						String access = "Public";
						String[] array_comment = null;
						String[] array_tag = null;

						ItemFile item_album = new ItemFile();
						item_album.setName(mSubFile.getName());
						item_album.setPrivilege(privilege);
						item_album.setChecked(false);
						item_album.setPath(mSubFile.getPath());
						item_album.setDimX(dimX);
						item_album.setDimY(dimY);
						item_album.setAccess(access);
						item_album.setPhotos(photos);
						item_album.setAlbumID(album_id);
						item_album.setPhotoID(photo_id);
						// File.lastModified gives milliseconds.
						item_album.setMTime(String.valueOf(mSubFile.lastModified()));
						item_album.setDescri(description);
						item_album.setInstantUpload(false);
						item_album.setAlbumPath(mSubFile.getPath());
						// The cover is the first photo DBHelper returns for this folder path; a
						// null list leaves it empty.
						ArrayList<ItemFile> mPhotoList = mDbHelper.getPhoto(mSubFile.getPath());
						item_album.setPhotoPath(mPhotoList == null ? "" : mPhotoList.get(0).getPhotoPath());
						item_album.setComments(array_comment);
						item_album.setTag(array_tag);
						item_album.setCodec("dir");
						item_album.setPassword("");
						mDbHelper.saveAlbumInfo(item_album);
					}
					// Recurses even into folders that already have a row, so deeper unsaved
					// folders are still found.
					loadDcimFolders(context, mSubFile, mAllExistAlbums);
				}
			}
			// Called once per folder level, after all the entries at that level.
			mDbHelper.startTransaction();
		}
	}
	
	/**
	 * A path equal to or inside DCIM is added to the media source filter. It also goes into the
	 * instant filter when "auto_add_new_album_dcim" is true. The app's folder under external
	 * storage follows the same steps with "auto_add_new_album_aifoto". Any other path changes
	 * nothing, and the equality checks ignore case.
	 */
	public void checkAppendFilter(Context context, String mAlbumPath){
		SharedPreferences mPref = context.getSharedPreferences("settings", 0);
		if(mDbHelper.isInSubDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), new File(mAlbumPath)) || 
				mAlbumPath.equalsIgnoreCase(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath())){
			mDbHelper.appendMediaSourceFilter(mAlbumPath);
			boolean mStatus = mPref.getBoolean("auto_add_new_album_dcim", false);
			if(mStatus){
				mDbHelper.appendInstantMediaSourceFilter(mAlbumPath);
			}
		}else if(mDbHelper.isInSubDirectory(new File(Environment.getExternalStorageDirectory() + "/AiFoto"), new File(mAlbumPath)) || 
				mAlbumPath.equalsIgnoreCase(Environment.getExternalStorageDirectory() + "/AiFoto")){
			mDbHelper.appendMediaSourceFilter(mAlbumPath);
			boolean mStatus = mPref.getBoolean("auto_add_new_album_aifoto", false);
			if(mStatus){
				mDbHelper.appendInstantMediaSourceFilter(mAlbumPath);
			}
		}
	}
	
	/**
	 * To get all photos thru search
	 * 
	 * @param -
	 *            String keyword
	 * @param -
	 *            String sortType
	 * @param -
	 *            boolean asc
	 * @return ArrayList<ItemFile>
	 */
	public ArrayList<ItemFile> getSearchPhotos(String keyword, String sortType,
			boolean asc) {
		// Passes the search straight to DBHelper; keyword, sort column and direction are handled
		// there.
		return mDbHelper.getSearchPhoto(keyword, sortType, asc);
	}

	/**
	 * To get all albums through search
	 * 
	 * @param -
	 *            String keyword
	 * @param -
	 *            String sortType
	 * @param -
	 *            boolean asc
	 * @return ArrayList<ItemFile>
	 */
	public ArrayList<ItemFile> getAlbum(String keyword, String sortType,
			boolean asc) {
		// Same pass-through for album search.
		return mDbHelper.getAlbum(keyword, sortType, asc);
	}

	/**
	 * To get a single album through search
	 * 
	 * @param -
	 *            String albumName
	 * @param -
	 *            String sortType
	 * @param -
	 *            boolean asc
	 * @return ArrayList<ItemFile>
	 */
	public ArrayList<ItemFile> getSpecificAlbum(String albumName,
			String sortType, boolean asc) {
		// Passes the album name on unchanged; matching rules live in DBHelper.
		return mDbHelper.getSpecificAlbum(albumName, sortType, asc);
	}

	/**
	 * To get a single photo by the specific album path through search
	 * 
	 * @param -
	 *            String albumPath
	 * @param -
	 *            String keyword
	 * @param -
	 *            String sortType
	 * @param -
	 *            boolean asc
	 * @return ArrayList<ItemFile>
	 */
	public ArrayList<ItemFile> getPhoto(String albumPath, String keyword,
			String sortType, boolean asc) {
		// Used by GetAlbumPhotoAndUpload with keyword "" and "_name" ascending to list a folder's
		// photos.
		return mDbHelper.getPhoto(albumPath, keyword, sortType, asc);
	}
	
	/**
	 * Get photo and upload
	 * 
	 * @param -
	 * 			context
	 * @param -
	 *            ItemFile item
	 */
	public void getPhotoAndUpload(Context context, ItemFile item){
		// With no uuid the task later generates a random task id, so each call starts a new upload
		// task.
		TaskCreateUploadAlbum task = new TaskCreateUploadAlbum(context, item);
		task.execute();
	}
	
	/**
	 * Get photo and upload
	 * 
	 * @param -
	 * 			context
	 * @param -
	 *            ItemFile item
	 * @param -
	 *            String uuid
	 */
	public void getPhotoAndUpload(Context context, ItemFile item, String uuid){
		// Passing an existing uuid makes the photos join that task id, and its already queued
		// entries count toward the child total.
		TaskCreateUploadAlbum task = new TaskCreateUploadAlbum(context, item, uuid);
		task.execute();
	}
	
	/**
	 * To get all photos
	 * 
	 * @param -
	 *            null
	 * @return ArrayList<ItemFile>
	 */
	public ArrayList<ItemFile> getAllPhotos() {
		// Pass-through to DBHelper for the full photo list.
		return mDbHelper.getAllPhoto();
	}
	
	/**
	 * To get all instant upload photos
	 * 
	 * @param -
	 *            null
	 * @return ArrayList<ItemFile>
	 */
	public ArrayList<ItemFile> getInstantAllPhotos() {
		// Pass-through for photos picked by the instant upload filter.
		return mDbHelper.getInstantAllPhoto();
	}

	/**
	 * To get all photos and videos
	 * 
	 * @param -
	 *            null
	 * @return ArrayList<ItemFile>
	 */
	public ArrayList<ItemFile> getAllPhotosVideos() {
		// The image scan also reads this same list to skip already stored paths.
		return mDbHelper.getAllPhotoVideo();
	}
	
	/**
	 * To get the instant upload media source filter
	 * 
	 * @param -
	 *            null
	 * @return String
	 */
	public String getInstantAlbumFilter() {
		// Returns the filter that checkAppendFilter extends.
		return mDbHelper.getInstantFilterMediaSource();
	}
	
	/**
	 * To get if video included
	 * 
	 * @param -
	 *            null
	 * @return boolean
	 */
	public boolean isVideoInculde() {
		// Pass-through to DBHelper's instant upload video setting.
		return mDbHelper.isInstantVideoInclude();
	}
	

	/**
	 * Pass-through; the tree shape comes from DBHelper.
	 */
	public ArrayList<ItemFile> getTree(String albumPath, String keyword) {
		return mDbHelper.getTree(albumPath, keyword);
	}
	
	/**
	 * Pass-through; same arguments as getTree.
	 */
	public ArrayList<ItemFile> getTreeAlbum(String albumPath, String keyword) {
		return mDbHelper.getTreeAlbum(albumPath, keyword);
	}
	
	/**
	 * To check if a file is a valid type
	 * 
	 * @param -
	 *            String path
	 * @return boolean
	 */
	@SuppressLint("DefaultLocale")
	public static boolean isValidType(String path){
		// Lower-casing makes both the path checks and the suffix checks ignore case, so IMG.JPG
		// passes. Any path containing /android/data, or a segment starting with a dot, is
		// rejected: /sdcard/.hidden/a.jpg gives false. The path must not be null.
		String mPath = path.toLowerCase();
		if(mPath.contains("/android/data") || mPath.contains("/.")) 
			return false;
		
		String[] support_types = {
				".gif",
				".jpe",
				".jpeg",
				".jpg",
				".png",
				".avi", ".mp4", 
				".ogg", 
				".webm",
				".flv",
				".mov",
				".wmv",
				".m4a",
				".mkv",
				".3gp",
				".ogv",
				".asf",
				".rmvb",
				".mpg",
				".vob",
				".divx",
				".m2ts",
				".m2t",
				".mts",
				".m4v",
				".asf",
				".ts",
				".m2v",
				".arw",
				".cr2",
				".crw",
				".dcr",
				".erf",
				".k25",
				".kdc",
				".mef",
				".mono",
				".mrw",
				".nef",
				".nrw",
				".orf",
				".pef",
				".ppm",
				".raf",
				".rw2",
				".sr2",
				".srf",
				".mos",
				".3fr",
				".raw",
				".x3f",
				".tiff",
				".tif",
				".dng",
				".bmp"
		};
		
		boolean matches = false;
		// Only suffixes are compared, so the first listed extension that the path ends with
		// decides; a name with no extension never matches.
		for (int i = 0; i < support_types.length; i++) {
			if (mPath.endsWith(support_types[i])) {
				matches = true;
				break;
			}
		}
		return (matches) ? true : false;
	}
	
	/**
	 * Sends the scan-file broadcast with the file's URI so the media scanner indexes the new file.
	 */
	public static void notyfyMediaAdd(Context context, File mFile){
		context.sendBroadcast(new Intent (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				Uri.fromFile(mFile)));
	}

	public void notifyMediaRemove(Context context, File file) {
		// Everything up to the last "sdcard" becomes "/mnt/sdcard", so /sdcard/DCIM/a.jpg becomes
		// /mnt/sdcard/DCIM/a.jpg. Paths without "sdcard", such as /storage/emulated/0/DCIM/a.jpg,
		// stay unchanged.
		String path = file.getAbsolutePath().replaceFirst(".*/?sdcard","/mnt/sdcard");
		String where;
		// The type starts as image/, becomes video/ when UITool.isVideo matches, and becomes empty
		// for a directory.
		String type = "image/";
		if (UITool.isVideo(file.getAbsolutePath()))
			type = "video/";
		if (file.isDirectory()) {
			type = "";
		}

		// Files are deleted from the media store by an exact _data match; a directory goes to the
		// LIKE branch at the bottom.
		if (type != null && !type.equals("")) {
			if (type.startsWith("audio/") || type.equals("application/ogg")
					|| type.equals("application/x-ogg")
					|| type.equals("application/itunes")) {
				where = "_data='" + escape(path) + "'";
				context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
						where, null);
			} else if (type.startsWith("video/")) {
				where = "_data='" + escape(path) + "'";
				context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
						where, null);
			} else if (type.startsWith("image/")) {
				where = "_data='" + escape(path) + "'";
				context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
						where, null);
			}
		} else {
			where = "_data LIKE '" + escape(path) + "'";
			context.getContentResolver().delete(MediaStore.Files.getContentUri("external"), where,
					null);
		}
	}

	/**
	 * Doubles each single quote, so Bob's becomes Bob''s inside the SQL literal; null is returned
	 * unchanged.
	 */
	private String escape(String str) {
		if (str != null) {
			str = str.contains("'") ? str.replace("'", "''") : str;
		}
		return str;
	}
	
	/**
	 * A separate DBHelper is used, and the returned list is discarded; the only effect is whatever
	 * getAllPhoto does while building it.
	 */
	public void deleteEmptyItemInDB(Context context){
		DBHelper helper = new DBHelper(context);
		helper.getAllPhoto();
	}
	
	/**
	 * Runs the same scan, still limited by the stored max id and followed by the video and DCIM
	 * passes.
	 */
	public void reloadMediaStore(Context context){
		loadMediaStore(context);
	}

	/**
	 * Drops the photo table and then the album table on a separate helper's writable database, and
	 * closes both afterwards.
	 */
	private void dropTable(Context context){
		String DB_TABLE_PHOTO = "table_photo";
		String DB_TABLE_ALBUM = "table_album";
		DBHelper helper = new DBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		String SQL_DELETE_ALBUM = "DROP TABLE IF EXISTS " + DB_TABLE_PHOTO + ";";
		String SQL_DELETE_PHOTO = "DROP TABLE IF EXISTS " + DB_TABLE_ALBUM + ";";	
		db.execSQL(SQL_DELETE_ALBUM);
		db.execSQL(SQL_DELETE_PHOTO);
		db.close();
		helper.close();
	}
	
	/**
	 * IF NOT EXISTS makes a repeat call harmless. Each table has a UNIQUE path column with ON
	 * CONFLICT REPLACE, so inserting a known path replaces the old row and gives it a new _ID.
	 * Photos are keyed by _photo_path and albums by _album_path; only the album table has
	 * _password.
	 */
	private void createTable(Context context){
		String DB_TABLE_PHOTO = "table_photo";
		String DB_TABLE_ALBUM = "table_album";
		DBHelper helper = new DBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		String TABLE_PHOTO = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_PHOTO + "( _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"
				+ "," + "_name TEXT" 
				+ "," + "_privilege TEXT" 
				+ "," + "_access TEXT" 
				+ "," + "_photos TEXT"
				+ "," + "_album_id TEXT" 
				+ "," + "_photo_id TEXT"
				+ "," + "_dimX TEXT" 
				+ "," + "_dimY TEXT" 
				+ "," + "_mTime TEXT"
				+ "," + "_comments TEXT" 
				+ "," + "_description TEXT"
				+ "," + "_album_path TEXT" 
				+ "," + "_photo_path TEXT" 
				+ "," + "_photo_codec TEXT"
				+ "," + "_tag TEXT" 
				+ "," + "_instant_uploaded TEXT"
				+ ","					
				+ "UNIQUE" + "(" + "_photo_path" + ")" 
				+ " ON CONFLICT REPLACE);";
		db.execSQL(TABLE_PHOTO);

		String TABLE_ALBUM= "CREATE TABLE IF NOT EXISTS " + DB_TABLE_ALBUM + "( _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"
				+ "," + "_name TEXT" 
				+ "," + "_privilege TEXT" 
				+ "," + "_access TEXT" 
				+ "," + "_photos TEXT"
				+ "," + "_album_id TEXT" 
				+ "," + "_photo_id TEXT"
				+ "," + "_dimX TEXT" 
				+ "," + "_dimY TEXT" 
				+ "," + "_mTime TEXT"
				+ "," + "_comments TEXT" 
				+ "," + "_description TEXT"
				+ "," + "_album_path TEXT" 
				+ "," + "_photo_path TEXT" 
				+ "," + "_photo_codec TEXT"
				+ "," + "_tag TEXT" 
				+ "," + "_instant_uploaded TEXT"
				+ "," + "_password TEXT"
				+ ","					
				+ "UNIQUE" + "(" + "_album_path" + ")" 
				+ " ON CONFLICT REPLACE);";

		db.execSQL(TABLE_ALBUM);
		db.close();
		helper.close();
	}

	/**
	 * Picks the largest unit that is no larger than the value and prints two decimals: 1536 gives
	 * "1.50 KB", 1048576 gives "1.00 MB" and 500 gives "500.00 B". Values below 1 return "0.0"
	 * with no unit.
	 */
	public static String getFileSize(long l){
		long K = 1024;
		long M = K * K;
		long G = M * K;
		long T = G * K;

		// Ordered from largest to smallest, so the first divider not above the value wins.
		final long[] dividers = new long[] { T, G, M, K, 1 };
		final String[] units = new String[] { "TB", "GB", "MB", "KB", "B" };
		if(l < 1)
			return "0.0";
		String result = null;
		for(int i = 0; i < dividers.length; i++){
			final long divider = dividers[i];
			if(l >= divider){
				result = format(l, divider, units[i]);
				break;
			}
		}
		// result is never null here: any value of at least 1 reaches the divider 1. String.format
		// uses the default locale, so a decimal comma ("1,50 KB") is turned back into a dot.
		if(result.contains(",")){
			result = result.replace(",", ".");
		}
		return result;
	}

	/**
	 * A divider of 1 returns the byte count as is, so bytes also show two decimals.
	 */
	private static String format(long value, long divider, String unit){
		final double result =
				divider > 1 ? (double) value / (double) divider : (double) value;
		return String.format("%.2f %s", Double.valueOf(result), unit);
	}
	
	/**
	 * Type "s" treats the string as seconds and any other type as milliseconds. Text that cannot
	 * be parsed leaves 0. Output uses the 12-hour clock with an am/pm marker, in GMT rather than
	 * the device zone: "86400" with "s" gives 1970-01-02 12:00 AM in an English locale.
	 */
	public static String millisecondsStrToDate(Context context, String seconds, String type) {
		long mseconds = 0;
		try{
			if(type.equals("s")){
				mseconds = Long.valueOf(seconds) * 1000;
			}else{
				mseconds = Long.valueOf(seconds);
			}
		}catch(Exception e){
			
		}
        
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm a",
				context.getResources().getConfiguration().locale);
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(mseconds);
		
		return formatter.format(calendar.getTime());
	}

	/**
	 * Turns a number of seconds into days, hours, minutes and seconds, using the label strings
	 * from resources. 3725 gives 1 hour, 2 minutes and 5 seconds. Fractions are floored, and text
	 * that is not a number throws from Double.valueOf.
	 */
	public static String getTime(Context context, String seconds){
		String time_str = "";
		double currentTime = Double.valueOf(seconds);

		// Split the seconds into days, hours, minutes and seconds
		int day, hour, min, sec;
		day = (int) Math.floor(currentTime / (24 * 60 * 60));
		hour = (int) Math.floor((currentTime % (24 * 60 * 60)) / (60 * 60));
		min = (int) Math.floor(((currentTime % (24 * 60 * 60)) % (60 * 60)) / 60);
		sec = (int) Math
				.floor(((currentTime % (24 * 60 * 60)) % (60 * 60)) % 60 % 60);

		// Days appear only when at least one whole day is present.
		if(day == 1)
			time_str = day + " " + context.getString(R.string.DAY) + " ";
		else if(day > 1)
			time_str = day + " " + context.getString(R.string.DAYS) + " ";

		// Once days appear, hours always follow, even 0. 90000 seconds gives 1 day, 1 hour, 0
		// minutes and 0 seconds.
		if(day > 0){
			if(hour == 0){
				time_str = time_str + hour + " " + context.getString(R.string.HOUR) + " ";
			}else{
				time_str = time_str + hour + " " + context.getString(R.string.HOURS) + " ";
			}
		}else if(hour > 0){
			time_str = time_str + hour + " " + context.getString(R.string.HOURS) + " ";
		}
		// Minutes always follow when hours are positive, using the singular label for 0; without
		// hours they appear only when non-zero.
		if(hour > 0){
			if(min == 0){
				time_str = time_str + min + " " + context.getString(R.string.MINUTE) + " ";
			}else{
				time_str = time_str + min + " " + context.getString(R.string.MINUTES) + " ";
			}
		}else if(min > 0){
			time_str = time_str + min + " " + context.getString(R.string.MINUTES) + " ";
		}
		// Seconds are always appended, with the plural label.
		if(sec == 0){
			time_str = time_str + sec + " " + context.getString(R.string.SECONDS);
		}else{
			time_str = time_str + sec + " " + context.getString(R.string.SECONDS);
		}

		return time_str;
	}
	
	/**
	 * Set font type face
	 * @param Context context
	 * @param View mTextView
	 * @param String mTypeFace
	 * @return void
	 */
	public static void setTypeFace(Context context, View mTextView, String mTypeFace) {

		// Starts from the regular font, so a name that matches no enum value keeps it. Names are
		// compared ignoring case and are all different, so at most one branch replaces the
		// default. The view must be a TextView, or the cast at the end throws.
		Typeface type = Typeface.createFromAsset(context.getAssets(), "fonts/roboto/Roboto-Regular.ttf");

		if (mTypeFace.equalsIgnoreCase(TypeFaces.TYPEFACE.black.name())) {
			type = Typeface.createFromAsset(context.getAssets(),"fonts/roboto/Roboto-Black.ttf");
		}

		if (mTypeFace.equalsIgnoreCase(TypeFaces.TYPEFACE.black_italic.name())) {
			type = Typeface.createFromAsset(context.getAssets(),"fonts/roboto/Roboto-BlackItalic.ttf");
		}

		if (mTypeFace.equalsIgnoreCase(TypeFaces.TYPEFACE.bold.name())) {
			type = Typeface.createFromAsset(context.getAssets(),"fonts/roboto/Roboto-Bold.ttf");
		}

		if (mTypeFace.equalsIgnoreCase(TypeFaces.TYPEFACE.bold_italic.name())) {
			type = Typeface.createFromAsset(context.getAssets(),"fonts/roboto/Roboto-BoldItalic.ttf");
		}

		if (mTypeFace.equalsIgnoreCase(TypeFaces.TYPEFACE.italic.name())) {
			type = Typeface.createFromAsset(context.getAssets(),"fonts/roboto/Roboto-Italic.ttf");
		}

		if (mTypeFace.equalsIgnoreCase(TypeFaces.TYPEFACE.light.name())) {
			type = Typeface.createFromAsset(context.getAssets(),"fonts/roboto/Roboto-Light.ttf");
		}

		if (mTypeFace.equalsIgnoreCase(TypeFaces.TYPEFACE.light_italic.name())) {
			type = Typeface.createFromAsset(context.getAssets(),"fonts/roboto/Roboto-LightItalic.ttf");
		}

		if (mTypeFace.equalsIgnoreCase(TypeFaces.TYPEFACE.medium.name())) {
			type = Typeface.createFromAsset(context.getAssets(),"fonts/roboto/Roboto-Medium.ttf");
		}

		if (mTypeFace.equalsIgnoreCase(TypeFaces.TYPEFACE.medium_italic.name())) {
			type = Typeface.createFromAsset(context.getAssets(),"fonts/roboto/Roboto-MediumItalic.ttf");
		}

		if (mTypeFace.equalsIgnoreCase(TypeFaces.TYPEFACE.regular.name())) {
			type = Typeface.createFromAsset(context.getAssets(),"fonts/roboto/Roboto-Regular.ttf");
		}

		if (mTypeFace.equalsIgnoreCase(TypeFaces.TYPEFACE.thin.name())) {
			type = Typeface.createFromAsset(context.getAssets(),"fonts/roboto/Roboto-Thin.ttf");
		}

		if (mTypeFace.equalsIgnoreCase(TypeFaces.TYPEFACE.thin_italic.name())) {
			type = Typeface.createFromAsset(context.getAssets(),"fonts/roboto/Roboto-ThinItalic.ttf");
		}

		((TextView) mTextView).setTypeface(type);
	}
	
	public static boolean isEmailValid(Context context, String email) {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

	/**
	 * To set an icon's badge count
	 * @param context
	 * @param icon
	 * @param count
     */
    public static void setBadgeCount(Context context, LayerDrawable icon, int count) {
        // An existing badge layer is reused, so repeated calls update one count instead of
        // stacking new drawables.
        Drawable reuse = icon.findDrawableByLayerId(R.id.ic_badge);
        BadgeDrawable badge = null;
        if (reuse != null && reuse instanceof BadgeDrawable) {
			badge = (BadgeDrawable) reuse;
		} else {
			badge = new BadgeDrawable(context);
		}

        badge.setCount(count);
        // mutate gives this icon its own drawable state, so changing the badge layer does not
        // affect other users of the same resource.
        icon.mutate();
        icon.setDrawableByLayerId(R.id.ic_badge, badge);
    }


	/**
	 * To get the album's photos from DB and queue them for upload
	 *
	 * @param -
	 *            ItemFile mItem
	 * @param -
	 *            String uuid
	 * @param -
	 *            String mTargetID
	 */
	private void GetAlbumPhotoAndUpload(Context context, ItemFile mItem, String uuid, String mTargetID)
	{
		// Creates one parent task and one detail entry per photo in the item's folder, all under
		// one task id. The target of every entry is the server album id.
		ArrayList<TaskInfo> taskList = new ArrayList<>();
		ArrayList<ItemFile> uploadItemList = new ArrayList<>();
		String taskId;

		// A null uuid starts a new task under a random id; a given uuid adds to the task that
		// already uses it.
		if (uuid == null)
		{
			taskId = String.valueOf(UUID.randomUUID());
		}
		else
		{
			taskId = uuid;
		}

		TaskInfo taskInfo = new TaskInfo();

		// Entries already queued under this id count toward the child total: 3 queued plus 5
		// folder photos give "8".
		if (UploadHelper.getInstance(context).getUploadList(taskId) != null)
		{
			taskList.addAll(UploadHelper.getInstance(context).getUploadList(taskId));
		}

		// The folder's photos are read by album path with no keyword, sorted by "_name" ascending.
		if (getPhoto(mItem.getAlbumPath(), "", "_name", true) != null)
		{
			uploadItemList.addAll(getPhoto(mItem.getAlbumPath(), "", "_name", true));
		}

		taskInfo.setChildCount(String.valueOf(taskList.size() + uploadItemList.size()));
		taskInfo.setFileName("Task 1");
		taskInfo.setIsComplete("false");
		taskInfo.setIsDownload("false");
		taskInfo.setMTime(String.valueOf(System.currentTimeMillis()));
		taskInfo.setPath("");
		taskInfo.setTargetPath("");
		taskInfo.setTaskId(taskId);
		taskInfo.setProgress(0);
		// The parent entry is added before any detail entry; it has empty paths and the fixed name
		// "Task 1".
		UploadHelper.getInstance(context).addTaskList(taskInfo);


		for (int i = 0; i < uploadItemList.size(); i++)
		{
			ItemFile item = uploadItemList.get(i);
			TaskInfo mTaskDetailInfo = new TaskInfo();

			mTaskDetailInfo.setChildCount(String.valueOf(taskList.size() + uploadItemList.size()));
			mTaskDetailInfo.setFileName(item.getName());
			mTaskDetailInfo.setIsComplete("false");
			mTaskDetailInfo.setIsDownload("false");
			// Adding i makes each detail's time unique and increasing, in list order.
			mTaskDetailInfo.setMTime(String.valueOf(System.currentTimeMillis() + i));
			mTaskDetailInfo.setPath(item.getPhotoPath());
			mTaskDetailInfo.setTargetPath(mTargetID);
			mTaskDetailInfo.setTaskId(taskId);
			mTaskDetailInfo.setProgress(0);

			UploadHelper.getInstance(context).addDetail(mTaskDetailInfo);
		}


		// Called once, after all entries are added.
		UploadHelper.getInstance(context).startTransaction();
	}

	/**
	 * Task that creates an album on the server and queues its photos for upload
	 */
	public class TaskCreateUploadAlbum extends AbstractAsyncTask<Void, Void, String>{
		Global mGlobal;
		boolean success = false;
		/**
		 * Stays -1 unless the response text contains "error"; only 1202 has its own branch.
		 */
		int code = -1;
		Context context;
		ItemFile mUploadItem;
		String uuid;

		public TaskCreateUploadAlbum(Context context, ItemFile item){
			this.mGlobal = ((Global)context.getApplicationContext());
			this.context = context;
			this.mUploadItem = item;
		}
		
		public TaskCreateUploadAlbum(Context context, ItemFile item, String uuid){
			this.mGlobal = ((Global)context.getApplicationContext());
			this.context = context;
			this.mUploadItem = item;
			this.uuid = uuid;
		}

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
		}

		/**
		 * A null result means the request returned nothing, so nothing is started and no error is
		 * shown.
		 */
		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			
			if(result == null){
				return;
			}
			
			if(success){
				if(!UploadHelper.getInstance(context).isUploading()){
					UploadHelper.getInstance(context).startUpload();
				}
			}else{
				if(code == 1202){
					new TaskCheckAlbumExist(context, mUploadItem, uuid).execute();
				}else{
					CGIController.getInstance(context).ErrorHandler(result);
				}
			}
		}

		@Override
		protected String doInBackground(Void... arg0){
			String mUri = WebServer.getIpUrl() + "/photo-gallery";
			mUri += "/api/album/add";
			Map<String, Object> map = new HashMap<String, Object>();
			// The parent album id is sent only while the online browse fragment is showing and its
			// static flag asks for it.
			if(MainActivity.currentFragment instanceof FragmentOnlineBrowse && FragmentOnlineBrowse.needUploadParentId){
				map.put("album_id", mGlobal.getOnlineTargetPath());
			}
			// A fresh random uuid goes with each request; it is separate from the upload task id.
			map.put("uuid", UUID.randomUUID());
			map.put("name", mUploadItem.getName());
			map.put("description", "");
			map.put("access", "Private");
			map.put("password", "");
			map.put("privilege", "");
			String result = CGIController.getInstance(context).cgi_result(map, mUri);
			if(result == null)
				return null;
			// Defaults to the current online target, which is used if the JSON cannot be parsed.
			String mTargetId = mGlobal.getOnlineTargetPath();
			try{
				JSONObject jsonResult = new JSONObject(result);
				success = jsonResult.getBoolean("success");
				// Checks the raw text for "error". When found, it reads error.code and returns
				// before any photo is queued; otherwise the new album's "id" becomes the target.
				if(result.contains("error")){
					code = jsonResult.getJSONObject("error").getInt("code");
					return result;
				}else{
					mTargetId = jsonResult.getString("id");
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
			GetAlbumPhotoAndUpload(context, mUploadItem, uuid, mTargetId);
			return result;
		} // end doInBackground()
	} // end class TaskCreateUploadAlbum

	/**
	 * Used when album creation fails with code 1202. It fetches the server's album list and stores
	 * the id of the first album whose name matches the item's, ignoring case, as the online
	 * target. It then queues the folder's photos there. When no name matches, the previous target
	 * stays.
	 */
	private class TaskCheckAlbumExist extends AbstractAsyncTask<Void, Void, String>
	{
		boolean success = false;
		Context context;
		ItemFile mItem;
		Global mGlobal;
		String uuid = null;

		public TaskCheckAlbumExist(Context context, ItemFile mItem)
		{
			this.context = context;
			this.mGlobal = (Global) context.getApplicationContext();
			this.mItem = mItem;
		}

		public TaskCheckAlbumExist(Context context, ItemFile mItem, String uuid)
		{
			this.context = context;
			this.mGlobal = (Global) context.getApplicationContext();
			this.mItem = mItem;
			this.uuid = uuid;
		}

		/**
		 * The upload starts only when the list request succeeded; otherwise the response goes to
		 * ErrorHandler.
		 */
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if (result == null) return;

			if (success)
			{
				if (!UploadHelper.getInstance(context).isUploading())
				{
					UploadHelper.getInstance(context).startUpload();
				}
			}
			else
			{
				CGIController.getInstance(context).ErrorHandler(result);
			}
		}

		@Override
		protected String doInBackground(Void... params)
		{
			String mUri = WebServer.getIpUrl() + "/photo-gallery";
			mUri += "/api/album/simple_lists";
			Map<String, Object> map = new HashMap<>();
			String result = CGIController.getInstance(context).cgi_result(map, mUri);
			if (result == null)
				return null;

			try
			{
				JSONObject jsonResult = new JSONObject(result);
				success = jsonResult.getBoolean("success");
				// On success false the result is returned before anything is queued.
				if (success == false)
					return result;
				JSONArray albumArray = jsonResult.getJSONArray("items");
				if( albumArray != null){
					for( int i = 0; i < albumArray.length(); i++){
						JSONObject obj = albumArray.getJSONObject(i);
						if( obj.getString("name").equalsIgnoreCase(mItem.getName())){
							mGlobal.setOnlineTargetPath(obj.getString("id"));
							break;
						}
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			// The application object serves as the context, and the target is whatever
			// setOnlineTargetPath left, matched or not.
			GetAlbumPhotoAndUpload(mGlobal, mItem, uuid, mGlobal.getOnlineTargetPath());
			return result;
		} // end doInBackground()
	} // end class TaskCheckAlbumExist


	/**
	 * registerReceiver with a null receiver returns the last sticky battery broadcast without
	 * registering anything. Only AC and USB count as charging; other plug states, and a missing
	 * extra (-1), give false.
	 */
	public boolean isCharging(Context context){
		// Check whether charging.
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = context.registerReceiver(null, ifilter);
		int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		return (plugged == BatteryManager.BATTERY_PLUGGED_AC
				|| plugged == BatteryManager.BATTERY_PLUGGED_USB);
	}

	/**
	 * To check if WiFi is available
	 * @param context
     * @return
     */
    public boolean checkWifiAvail(Context context){
		// A Wi-Fi network that is still connecting also counts as available.
		ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		if(wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING)
			return true;
		return false;
	}

	/**
	 * To get current WiFi's SSID
	 * @param context
     * @return
     */
	public String getCurrentSSID(Context context) {
		// Returns "" when the Wi-Fi service or its connection info is missing; otherwise it
		// returns whatever getSSID reports.
		String ssid = "";
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				ssid = wifiInfo.getSSID();
			}
		}
		return ssid;
	}

	/**
	 * To start instruction activity
	 *
	 * @param context
	 */
	public static void startInstruction(Context context) {
		// -1 marks that no starting page was given.
		startInstruction(context, -1);
	}

	/**
	 * To start instruction activity
	 *
	 * @param context
	 * @param position - Instruction position (-1 when not given)
     */
	public static void startInstruction(Context context, int position) {
		// Builds three lists joined with "_,_" in the same order, so entry i of the images, titles
		// and contents all describe one page. The arrays must keep equal length and matching
		// order.
		String ins_image = "", ins_title = "", ins_content = "";
		Resources mRes = context.getResources();
		int[] arr_image = {
				R.drawable.intro_a,
				R.drawable.intro_b,
				R.drawable.intro_c,
				R.drawable.intro_d,
				R.drawable.intro_e,
				R.drawable.intro_f,
				R.drawable.intro_end
		};
		int[] arr_title = {
				R.string.INSTRUCTIONS_WELCOME_TO_AIFOTO,
				R.string.SERVER_LOGIN,
				R.string.INSTRUCTIONS_SWIPE_ONLINE_OFFLINE,
				R.string.INSTRUCTIONS_BROWSING_PHOTO,
				R.string.INSTRUCTIONS_CAMERA_UPLOAD_DST,
				R.string.CAMERA_INSTANT_UPLOAD,
				R.string.INSTRUCTIONS_START_NOW
		};
		int[] arr_content = {
				R.string.INSTRUCTIONS_WELCOME_TO_AIFOTO_CONTENT,
				R.string.INSTRUCTIONS_LOGIN_CONTENT,
				R.string.INSTRUCTIONS_SWIPE_ONLINE_OFFLINE_CONTENT,
				R.string.INSTRUCTIONS_BROWSING_PHOTO_CONTENT,
				R.string.INSTRUCTIONS_CAMERA_UPLOAD_DST_CONTENT,
				R.string.CAMERA_INSTANT_UPLOAD_CONTENT,
				R.string.INSTRUCTIONS_START_NOW_LOCAL
		};

		// Image ids are joined as their integer text, for example "<a>_,_<b>_,_…".
		for(int i = 0 ; i < arr_image.length ; i++){
			if(i == 0){
				ins_image = String.valueOf(arr_image[i]);
			} else {
				ins_image = ins_image + "_,_" + String.valueOf(arr_image[i]);
			}
		}

		for(int i = 0 ; i < arr_title.length ; i++){
			if(i == 0){
				// The first title is formatted with the app name as its argument instead of being
				// read plainly from the array.
				ins_title = mRes.getString(R.string.INSTRUCTIONS_WELCOME_TO_AIFOTO, mRes.getString(R.string.app_name));
			} else {
				ins_title = ins_title + "_,_" + mRes.getString(arr_title[i]);
			}
		}

		for(int i = 0 ; i < arr_content.length ; i++){
			if(i == 0){
				ins_content = mRes.getString(arr_content[i]);
			}else if(i == 1){
				// The second content is formatted with the server add/edit label, wrapped in
				// spaces and double quotes.
				ins_content = ins_content + "_,_" + mRes.getString(R.string.INSTRUCTIONS_LOGIN_CONTENT, " \"" + mRes.getString(R.string.SERVER_ADD_EDIT) + "\" ");
			}else {
				ins_content = ins_content + "_,_" + mRes.getString(arr_content[i]);
			}
		}

		// context must be an Activity: the intent is started for a result with request code 3003.
		Intent intent = new Intent(context, Instruction.class);
		intent.putExtra("position",  position);
		intent.putExtra(Instruction.ID_LIST_IMAGE, ins_image);
		intent.putExtra(Instruction.ID_LIST_TITLE, ins_title);
		intent.putExtra(Instruction.ID_LIST_CONTENT, ins_content);
		((Activity) context).startActivityForResult(intent , 3003);
	}

	/**
	 * Describes a flash code value
	 * @param mFlashCode
     * @return
     */
	public static String getFlashCodeMsg(int mFlashCode) {
		// Turns the listed flash codes into fixed English text; 0 and any code not listed, such as
		// 25, give "No flash.".
		String message = "";
		switch (mFlashCode) {
		case 0:
			message = "No flash.";
			break;
		case 1:
			message = "Flash.";
			break;
		case 5:
			message = "Flash, return light not detected.";
			break;
		case 7:
			message = "Flash, return light detected.";
			break;
		case 8:
			message = "No flash, compulsory flash firing.";
			break;
		case 9:
			message = "Flash, compulsory.";
			break;
		case 13:
			message = "Flash, compulsory, return light not detected.";
			break;
		case 15:
			message = "Flash, compulsory, return light detected.";
			break;
		case 16:
			message = "No flash, compulsory flash suppression.";
			break;
		case 20:
			message = "No flash, compulsory, return light not detected.";
			break;
		case 24:
			message = "No flash, auto.";
			break;
		case 29:
			message = "Flash, auto, return light not detected.";
			break;
		case 31:
			message = "Flash, auto, return light detected.";
			break;
		case 32:
			message = "No flash function.";
			break;
		case 48:
			message = "No flash, compulsory, no flash function.";
			break;
		case 65:
			message = "Flash, red-eye reduction.";
			break;
		case 69:
			message = "Flash, red-eye reduction, return light not detected.";
			break;
		case 71:
			message = "Flash, red-eye reduction, return light detected.";
			break;
		case 73:
			message = "Flash, compulsory, red-eye reduction.";
			break;
		case 77:
			message = "Flash, compulsory, red-eye reduction, return light not detected.";
			break;
		case 79:
			message = "Flash, compulsory, red-eye reduction, return light detected.";
			break;
		case 80:
			message = "No flash, compulsory, red-eye reduction, no flash function.";
			break;
		case 88:
			message = "No flash, auto, red-eye reduction.";
			break;
		case 89:
			message = "Flash, auto, red-eye reduction.";
			break;
		case 93:
			message = "Flash. auto, red-eye reduction, return light not detected.";
			break;
		case 95:
			message = "Flash, auto, red-eye reduction, return light detected.";
			break;
		default:
			message = "No flash.";
			break;
		}
		return message;
	}
}
