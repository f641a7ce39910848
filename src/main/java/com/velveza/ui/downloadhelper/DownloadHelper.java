/*
 * Runs a queue of download tasks kept in the task database, one at a time. A scan picks the first
 * row whose completion flag is neither "true" nor "error", and startDownload runs it on a new
 * thread through a DownloadService. Progress from that worker thread is posted as messages to a
 * handler, which broadcasts it and records it in the database. At completion the handler copies
 * the file out of a temporary folder when needed, asks the media scanner to index it and scans
 * again to start the next row. A failed download either waits and retries once or is marked as
 * error, and the queue then moves on; the cached list, current task and service fields are shared
 * by all these threads.
 */
package com.velveza.ui.downloadhelper;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import com.velveza.task.database.TaskDBHelper;
import com.velveza.task.define.TaskDefine;
import com.velveza.task.define.TaskInfo;
import com.velveza.tool.UtilGetDocumentFile;
import com.velveza.ui.localhelper.LocalHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.apache.http.cookie.Cookie;

public class DownloadHelper
{

	/**
	 * Double-checked locking in getInstance relies on this being volatile so other threads see a
	 * fully built instance.
	 */
	private static volatile DownloadHelper instance = null;
	private TaskDBHelper mTaskDBHelper;
	/**
	 * Cached task detail rows from the database; rebuilt by buildDownloadList and reloaded after
	 * each completion or deletion.
	 */
	private ArrayList<TaskInfo> list;
	private TaskInfo mCurrentTaskInfo;
	private static final int UPDATE_PROGRESS = 1;
	public static final int ERROR_MESSAGE = 2;
	private Handler handler = new UIHandler();
	/**
	 * True when the last scan found no pending row; initDownload rescans only while it is true, so
	 * calling it while a download runs does nothing.
	 */
	private boolean taskComplete = true;
	/**
	 * Cleared while deleteTaskDetailInfo runs, so progress for a row being removed is neither
	 * posted nor saved.
	 */
	private boolean deleteComplete = true;
	private static Cookie mCookie;
	private Context context;
	private DownloadService mService;
	/**
	 * Gates the extra logging in the handler, copyFile and avoidInstantUpload.
	 */
	private static boolean mDebugMode = false;
	/**
	 * The base URL and the session id are shared statically: for two package names,
	 * checkDownloadAvailable builds full paths as url + path + sid, and progress messages strip
	 * both out again.
	 */
	private static String mUrl = "";
	private static String mSid = "";
	private SharedPreferences pref;

   private DocumentFile mDocumentFile;

	//check last path for avoiding multiple retry
	private String mRetriedPath = "";
	
	/**
	 * Keeps the context for broadcasts, database access and package checks, and opens the
	 * "settings" preferences that avoidInstantUpload writes.
	 */
	public DownloadHelper(Context context) {
		this.context = context;		
        pref = context.getSharedPreferences("settings", 0);
	}

	/**
	 * The context is used only when the first instance is created; later calls return that
	 * instance and ignore their argument.
	 */
	public static DownloadHelper getInstance(Context context)
	{
		if (instance == null)
		{
			synchronized (DownloadHelper.class)
			{
				if (instance == null)
				{
					instance = new DownloadHelper(context);
				}
			}
		}
		return instance;
	}
	
	public static void setUrl(String url)
	{
		mUrl = url;
	}
	
	public static String getUrl()
	{
		return mUrl;
	}

	public static void setSessionId(String sid) {
		mSid = sid;
	}

	public static String getSessionId() {
		return mSid;
	}
	
	public static void setCookie(Cookie cookie)
	{
		mCookie = cookie;
	}

	public static Cookie getCookie()
	{
		return mCookie;
	}
	
	/**
	 * Rebuilds the queue and starts the next pending item, but only when no earlier scan has left
	 * a download running.
	 */
	public void initDownload()
	{
		if(taskComplete)
		{
			buildDownloadList();
			checkDownloadAvailable();
		}
	}

	/**
	 * Besides replacing the cached list, this sets mTaskDBHelper, which several other methods use
	 * without a null check.
	 */
	public void buildDownloadList()
	{
		mTaskDBHelper = TaskDBHelper.getInstance(context);
		mTaskDBHelper.getWritableDatabase();
		list = mTaskDBHelper.getTaskDetailInfo(true);
	}
	
	/**
	 * Walks the list in order and starts only the first row whose flag is neither "true" nor
	 * "error" (ignoring case), then stops. For example, flags true, error, false, false start the
	 * third row. When no row is pending, or the list is empty, it broadcasts DOWNLOAD_EMPTY with
	 * the package name.
	 */
	public void checkDownloadAvailable()
	{
		//check each task list is completed or not
		taskComplete = true;
		
		if(list == null)
		{
			buildDownloadList();
		}
		
		if(list!=null && list.size()>0)
		{
			taskComplete = true;
			for (int i = 0; i < list.size(); ++i){
				//not completed in DB -> download
				if(!list.get(i).getIsComplete().equalsIgnoreCase("true") && !list.get(i).getIsComplete().equalsIgnoreCase("error"))
				{
					taskComplete = false;
					TaskInfo mTaskInfo = list.get(i);
                    setCurrentTaskInfo(mTaskInfo);
					String path = mTaskInfo.getPath();
					// For these two package names, a path that does not start with "http" counts
					// as relative and becomes getUrl() + path + getSessionId(), with no separator
					// added.
					if(context.getPackageName().equalsIgnoreCase("aimusics.main") || context.getPackageName().equalsIgnoreCase("com.velveza.aimusics"))
					{
						//relative paths get the server url and session id
                        if(!path.startsWith("http"))
                            path =  getUrl() + mTaskInfo.getPath() + getSessionId();
					}

					System.out.println("check path : " + path);
					// The full path is written back onto the TaskInfo so the service downloads
					// from it; the progress messages strip it back to the relative form.
					list.get(i).setPath(path);
					
					startDownload(list.get(i));
					break;
				}
				
				// Reached only when the last row is not pending, because a pending row breaks out
				// of the loop first.
				if(i == list.size()-1)
				{
					Intent intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
					intent.putExtra(TaskDefine.ACTION, TaskDefine.DOWNLOAD_EMPTY);
					intent.putExtra("package", context.getPackageName());
					context.sendBroadcast(intent);
				}

			}
		}
		else
		{
			//send message to all the progress bar finished
			Intent intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
			intent.putExtra(TaskDefine.ACTION, TaskDefine.DOWNLOAD_EMPTY);
			intent.putExtra("package", context.getPackageName());
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Runs the same scan, but first reloads the list for one task id, so only that task's rows are
	 * considered. mTaskDBHelper must already be set. If that query returns null, the whole table
	 * is loaded instead.
	 */
	public void checkDownloadAvailable(String mTaskId)
	{
		//check each task list is completed or not
		taskComplete = true;
		list = mTaskDBHelper.getTaskDetailInfo(true, mTaskId);

		
		if(list == null)
		{
			buildDownloadList();
		}
		
		if(list!=null && list.size()>0)
		{
			taskComplete = true;
			for (int i = 0; i < list.size(); ++i){
				//not completed in DB -> download
				if(!list.get(i).getIsComplete().equalsIgnoreCase("true") && !list.get(i).getIsComplete().equalsIgnoreCase("error"))
				{
					taskComplete = false;
					TaskInfo mTaskInfo = list.get(i);
                    setCurrentTaskInfo(mTaskInfo);
					String path = mTaskInfo.getPath();
					if(context.getPackageName().equalsIgnoreCase("aimusics.main") || context.getPackageName().equalsIgnoreCase("com.velveza.aimusics"))
					{
						if(!path.startsWith("http"))
							path =  getUrl() + mTaskInfo.getPath() + getSessionId();
					}

					System.out.println("check path : " + path);
					list.get(i).setPath(path);
					
					startDownload(list.get(i));

					break;
				}
				
				if(i == list.size()-1)
				{
					Intent intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
					intent.putExtra(TaskDefine.ACTION, TaskDefine.DOWNLOAD_EMPTY);
					intent.putExtra("package", context.getPackageName());
					context.sendBroadcast(intent);
				}
			}

		}
		else
		{
			//send message to all the progress bar finished			
			Intent intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
			intent.putExtra(TaskDefine.ACTION, TaskDefine.DOWNLOAD_EMPTY);
			intent.putExtra("package", context.getPackageName());
			context.sendBroadcast(intent);
		}
	}
	
    private void setCurrentTaskInfo(TaskInfo item)
    {
    	mCurrentTaskInfo = item;
    }
    
	/**
	 * Returns the row picked by the latest scan; it stays set after that download ends, until a
	 * scan picks another row.
	 */
	public TaskInfo getcurrentTaskInfo()
	{
		return mCurrentTaskInfo;
	}
	
	/**
	 * Each call starts a separate thread. An exception while building the DownloadTask is printed,
	 * no thread starts and the row stays pending.
	 */
	public void startDownload(TaskInfo item)
	{
		try
		{
			DownloadTask task = new DownloadTask(item);

			new Thread(task).start();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads the rows before deleting, so it can tell whether the removed path belongs to the
	 * active download, taken as the first row flagged "false". If it matches, the service is
	 * paused, its partial download is removed and the queue is rescanned to start the next item.
	 * deleteComplete stays false throughout, so progress for the deleted row is dropped.
	 */
	public void deleteTaskDetailInfo(Context context, String taskId, String path)
	{
		try
		{
			deleteComplete = false;
			if(mTaskDBHelper == null)
			{
				mTaskDBHelper = TaskDBHelper.getInstance(context);
			}
			
			ArrayList<TaskInfo> details = mTaskDBHelper.getTaskDetailInfo(true);
			mTaskDBHelper.deleteTaskDetailInfo(path, taskId);
			
			mTaskDBHelper.startTransaction();

			TaskInfo tmp = null;
			// find the first unfinished item, which is the one being downloaded
			for (int i = 0; i < details.size(); ++i){
				if(details.get(i).getIsComplete().equalsIgnoreCase("false"))
				{
					tmp = details.get(i);
					break;
				}
			}

			if(tmp != null && tmp.getPath().equalsIgnoreCase(path))
			{
				// Pausing first makes the progress listener stop posting before the partial
				// download is removed.
				pauseDownload();
				mService.deleteDownloading();
				list = mTaskDBHelper.getTaskDetailInfo(true);
				checkDownloadAvailable();
			}
		}
		catch (Exception e)
		{
			deleteComplete = true;
			e.printStackTrace();
		}
		deleteComplete = true;
	}

	/**
	 * Only sets the flag on the current service; the listener in DownloadTask.run checks it and
	 * stops posting updates.
	 */
	public void pauseDownload()
	{
		if(mService != null)
		{
			mService.isPause = true;
		}
	}

	public boolean isDownloading()
	{
		if(mService != null && !mService.isPause)
			return true;
		else
			return false;
	}

   /**
    * Set by each DownloadTask constructor on API 21+ and read by the handler at completion as the
    * source of the copy out of the temp folder.
    */
   private void setSrcDocumentFile(DocumentFile file)
   {
        mDocumentFile = file;
   }

   private DocumentFile getSrcDocumentFile()
   {
        return mDocumentFile;
   }
   
	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * created the helper. Worker threads post here, so database writes, broadcasts and the next
	 * scan all run on that thread.
	 */
	private final class UIHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) 
				{
					case UPDATE_PROGRESS:
						// Progress that arrives while a deletion is running is dropped entirely.
						if(deleteComplete)
						{
							long downloaded_size = msg.getData().getLong("size");
							String mTaskId = msg.getData().getString("taskId");
							String downloadPath = msg.getData().getString("downloadPath");
							long mFileSize = msg.getData().getLong("fileSize");
							String mFileName = msg.getData().getString("mFileName");
							String mTime = msg.getData().getString("mTime");
							String mTargetPath = msg.getData().getString("mTargetPath");
							String mThumbnail = msg.getData().getString("mThumbnail");
							//treat -1 as the full file size
							if(downloaded_size == -1)
								downloaded_size = mFileSize;
								
							Intent intent_update = new Intent(TaskDefine.DOWNLOAD_HELPER);
							intent_update.putExtra("package", context.getPackageName());
							intent_update.putExtra(TaskDefine.ACTION, TaskDefine.DOWNLOAD_UPDATE);
							intent_update.putExtra(TaskDefine.TASK_ID, mTaskId);
							// Percent uses integer math: 512 of 2048 bytes gives 512*100/2048 =
							// 25.
							intent_update.putExtra(TaskDefine.PROGRESS, (int)(downloaded_size*100/mFileSize));
							intent_update.putExtra(TaskDefine.PATH, downloadPath);
							intent_update.putExtra(TaskDefine.TARGET_PATH, mTargetPath);
							intent_update.putExtra(TaskDefine.FILE_NAME, mFileName);
							context.sendBroadcast(intent_update);

							// For this package only, the path is URL-decoded and stripped of the
							// session id and the base URL again, so it matches the stored relative
							// path.
							if(context.getPackageName().equalsIgnoreCase("aimusics.main"))
							{
								try {
									downloadPath = URLDecoder.decode(downloadPath, "UTF-8").toString();
									downloadPath = downloadPath.replace(getSessionId(), "");
									downloadPath = downloadPath.replace(getUrl(), "");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}							
							
							// Finished once the reported size reaches the file size, which
							// includes the -1 case above.
							if(downloaded_size >= mFileSize)
							{
								if(mDebugMode)
								{
									System.out.println("===================================");
									Log.v("tag",  "Download complete");
									Log.d("tag", "downloadPath : " +downloadPath);
									Log.d("tag", "mTaskId : " +mTaskId);
									Log.d("tag", "mFileName : " +mFileName);
									Log.d("tag", "mTargetPath : " +mTargetPath);
									Log.d("tag", "mTime : " +mTime);
									System.out.println("===================================");
								}
								String mEndTime = String.valueOf(System.currentTimeMillis());
				 				// Saves the row with flag "true", progress "100" and the current
				 				// time in milliseconds as its time; startTransaction follows each
				 				// insert in this class.
				 				mTaskDBHelper.insertTaskDetailInfo(mTaskId, "true", downloadPath, mFileName, mTargetPath, "true", "100", mEndTime , mThumbnail);
								mTaskDBHelper.startTransaction();

								// Reloading is needed because checkDownloadAvailable uses the
								// cached list; without it the finished row would still look
								// pending and would start again.
								list = mTaskDBHelper.getTaskDetailInfo(true);
								
								
								Intent intent_complete = new Intent(TaskDefine.DOWNLOAD_HELPER);
								intent_complete.putExtra("package", context.getPackageName());
								intent_complete.putExtra(TaskDefine.ACTION, TaskDefine.DOWNLOAD_UPDATE);
								intent_complete.putExtra(TaskDefine.TASK_ID, mTaskId);
								intent_complete.putExtra(TaskDefine.PROGRESS, 100);
								intent_complete.putExtra(TaskDefine.PATH, downloadPath);
								intent_complete.putExtra(TaskDefine.TARGET_PATH, mTargetPath);
								intent_complete.putExtra(TaskDefine.FILE_NAME, mFileName);
								context.sendBroadcast(intent_complete);

								// On API 21+, a target outside primary external storage was
								// downloaded into the temp folder (see DownloadTask), so here it
								// is copied to the real target through the DocumentFile API.
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
								{
                                    if (mDebugMode)
                                        Log.v("==================", "Target path : " + mTargetPath);

                                    if(!mTargetPath.contains(Environment.getExternalStorageDirectory().toString()))
                                    {
                                        copyFile(context, getSrcDocumentFile(), mTargetPath);
                                    }
								}
																
								// The media scan and the instant-upload record both use the target
								// path and the file name.
								File mNewFile = new File(mTargetPath, mFileName);
								notifyMediaAdd(context, mNewFile);

								avoidInstantUpload(mNewFile);
								// Starts the next pending row, so the queue moves on one file at a
								// time.
								checkDownloadAvailable();
							}
							else
							{
								// Progress is saved only while the row still exists in the
								// database.
								TaskInfo mDownloadedInfo = mTaskDBHelper.getTaskDetailInfoItem(true, mTaskId, downloadPath);

								//skip items that were deleted while downloading
								if(mDownloadedInfo != null)
								{
									// Saved as an integer percent string with flag "false",
									// keeping the item's original time.
									mTaskDBHelper.insertTaskDetailInfo(mTaskId, "true", downloadPath, mFileName, mTargetPath, "false", String.valueOf(100*downloaded_size/mFileSize), mTime , mThumbnail);
									mTaskDBHelper.startTransaction();
								}
							}
						}
						break;
					// Broadcasts the exception message and the file name; DownloadTask.run has
					// already rescanned the queue before posting this.
					case ERROR_MESSAGE:
						Intent intent_error = new Intent(TaskDefine.DOWNLOAD_HELPER);
						intent_error.putExtra("package", context.getPackageName());
						intent_error.putExtra(TaskDefine.ACTION, TaskDefine.DOWNLOAD_ERROR);
						intent_error.putExtra(TaskDefine.ERROR_MESSAGE, msg.getData().getString("ResponseMessage"));
						intent_error.putExtra(TaskDefine.FILE_NAME, msg.getData().getString("FileName"));
						context.sendBroadcast(intent_error);

						break;
				}
		}
	}

	/**
	 * Works out where one item is written and, in run, downloads it on the worker thread.
	 */
	private final class DownloadTask implements Runnable{
		TaskInfo item;
		String target;
		String taskId;
		String fileName;
		File destinationFile;

		public DownloadTask(TaskInfo item) throws Exception {
			this.item = item;
			this.target = item.getTargetPath();
			this.taskId = item.getTaskId();
			this.fileName = item.getFileName();
			
			// On API 21+, a target that is not under primary external storage is parsed as a tree
			// URI. For one package that URI becomes LocalHelper's copy destination, and the
			// download itself goes to the app's .temp folder under Android/data.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				if(!target.contains(Environment.getExternalStorageDirectory().toString()))
				{
					if (context.getPackageName().equalsIgnoreCase("aimusics.main"))
					{
						LocalHelper mLocalHelper = LocalHelper.getInstance(context);
						mLocalHelper.setDocumentFile(DocumentFile.fromTreeUri(context, Uri.parse(target)), Uri.parse(target));
					}
					
					target = Environment.getExternalStorageDirectory() + "/Android/data/"+ (context.getPackageName()) + "/" + ".temp";
				}
			}

			this.destinationFile = new File(target);
			// The result of mkdirs is ignored, so an existing folder is fine.
			destinationFile.mkdirs();

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				// Points at the file expected in target after the download; the handler later uses
				// it as the copy source.
				DocumentFile file = DocumentFile.fromFile(new File(target, fileName));
				setSrcDocumentFile(file);
			}
		}

		public void run() {
			try{
				// Each task builds a new service and replaces mService, so pauseDownload,
				// isDownloading and deletion all act on the latest download.
				mService = new DownloadService(context.getApplicationContext(), 1, destinationFile, item);
				mService.isPause = false;
				mService.download(new DownloadListener() {
					public void onProgressUpdate(long downloaded_size, long fileSize, TaskInfo item){
						// Updates are dropped once paused or while a deletion runs; each one goes
						// to the handler thread as a Bundle.
						if(mService!=null && !mService.isPause && deleteComplete)
						{
							Message message = new Message();
							message.what = UPDATE_PROGRESS;
							message.getData().putLong("size", downloaded_size);
							message.getData().putLong("fileSize", fileSize);
							message.getData().putString("taskId", item.getTaskId());
							// Strips the session id and the base URL so the handler and the
							// database see the relative path.
							message.getData().putString("downloadPath", item.getPath().replace(getSessionId(),"").replace(getUrl(), ""));
							message.getData().putString("mFileName",item.getFileName());
							message.getData().putString("mTime", item.getMTime());
							message.getData().putString("mTargetPath", item.getTargetPath());
							message.getData().putString("mThumbnail", item.getThumbnail());
	
							handler.sendMessage(message);
						}
					}
				});
			}
			catch(Exception e)
			{
				e.printStackTrace();
				
				//first failure on a local path: wait and retry, otherwise mark as error
				if(checkRetried(item))
				{
					// Spins for about 12 seconds on this worker thread; the row is still pending,
					// so the rescan below starts it again.
					long mTime = System.currentTimeMillis();
					while(System.currentTimeMillis() - mTime < 12000){}
				}
				else
				{
					// Otherwise the row is saved with flag "error" and progress "0", so later
					// scans skip it, and a progress broadcast of 0 is sent.
					String mTime = String.valueOf(System.currentTimeMillis());
					item.setIsComplete("error");
					String path = item.getPath();
					if (context.getPackageName().equalsIgnoreCase("aimusics.main") || context.getPackageName().equalsIgnoreCase("com.velveza.aimusics"))
					{
						path = item.getPath().replace(getSessionId(),"").replace(getUrl(), "");
					}
					mTaskDBHelper.insertTaskDetailInfo(item.getTaskId(), "true", path, item.getFileName(), item.getTargetPath(), item.getIsComplete(), "0",  mTime, item.getThumbnail());
					mTaskDBHelper.startTransaction();
					
					Intent intent_complete = new Intent(TaskDefine.DOWNLOAD_HELPER);
					intent_complete.putExtra("package", context.getPackageName());
					intent_complete.putExtra(TaskDefine.ACTION, TaskDefine.DOWNLOAD_UPDATE);
					intent_complete.putExtra(TaskDefine.TASK_ID, item.getTaskId());
					intent_complete.putExtra(TaskDefine.PROGRESS, 0);
					intent_complete.putExtra(TaskDefine.PATH, path);
					intent_complete.putExtra(TaskDefine.TARGET_PATH, item.getTargetPath());
					intent_complete.putExtra(TaskDefine.FILE_NAME, item.getFileName());
					context.sendBroadcast(intent_complete);
				}
				
				// Rescans before posting the error, which starts either the retried row or the
				// next pending one.
				checkDownloadAvailable();
				Message message = new Message();
				message.what = ERROR_MESSAGE;
				message.getData().putString("ResponseMessage", e.getMessage());
				message.getData().putString("FileName", item.getFileName());
				handler.sendMessage(message);
			}
			}
	}
	
	/**
	 * Allows one retry per path. For a path different from the last failed one, it records the
	 * path and returns true only when the path contains the loopback address. A second failure on
	 * the same path (ignoring case) returns false, so the row gets marked as error.
	 */
	private boolean checkRetried(TaskInfo mInfo)
	{
		boolean mReturn = false;
		
		if(mRetriedPath.equalsIgnoreCase(mInfo.getPath()))
		{
			mReturn = false;
		}
		else
		{
			mRetriedPath = mInfo.getPath();
			mReturn = mInfo.getPath().contains("127.0.0.1");
		}
		
		return mReturn;
	}
	
	public static void notifyMediaAdd(Context mContext, File file) {
		mContext.sendBroadcast(new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+ file.getPath())));
	}

	/**
	 * Passes a null target path, so the copy always goes to a new file in LocalHelper's tree.
	 */
	public static boolean copyFile(Context context, DocumentFile srcFileItem) {
		return copyFile(context, srcFileItem, null );
	}

	/**
	 * Picks the destination by package: for two package names with a target path,
	 * UtilGetDocumentFile resolves target/name; otherwise a new file is created in LocalHelper's
	 * tree. The destination starts under the source name without its last extension ("song.mp3"
	 * becomes "song") and is renamed to the full name after the bytes are copied. The temp folder
	 * is cleared whether or not a destination was found. Returns true only when the copy finished.
	 */
	public static boolean copyFile(Context context, DocumentFile srcFileItem, String mTargetPath)
	{
		boolean result = false;
		try {
			if(srcFileItem.exists())
			{
				InputStream in = null;
				OutputStream out = null;
				ContentResolver resolver = context.getContentResolver();
				
				String fileName = srcFileItem.getName().lastIndexOf(".") < 0 ? srcFileItem.getName() : srcFileItem.getName().substring(0, srcFileItem.getName().lastIndexOf("."));
				DocumentFile destfile = null;
				
				if( ( context.getPackageName().equalsIgnoreCase("com.velveza.aifoto") || context.getPackageName().equalsIgnoreCase("com.velveza.aidata.phone")) && mTargetPath != null)
				{
					String filePath = mTargetPath + File.separator + fileName;
                    if(mDebugMode)
                        Log.v("======", "File path : " + filePath);
					UtilGetDocumentFile mUtilGetDocumentFile = UtilGetDocumentFile.getInstance(context);
					destfile = mUtilGetDocumentFile.getDocumentFile(new File(filePath), false, false);
				}
				else
                {
                    LocalHelper mLocalHelper = LocalHelper.getInstance(context);
                    destfile = mLocalHelper.getDocumentFile().createFile(srcFileItem.getType(), fileName);

                }

                if (srcFileItem != null && destfile != null) {
                    // copy to file
                    in = resolver.openInputStream(srcFileItem.getUri());
                    out = resolver.openOutputStream(destfile.getUri());

                    // Copies in 8 KB chunks until read returns no more bytes.
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    out.close();
					//copy done: restore the original name and clear the temp files
					destfile.renameTo(srcFileItem.getName());
					result = true;
					clearTmpFile(context);
				} else {
					if (mDebugMode)
						Log.v("======", destfile == null ? "destfile is null" : "srcFileItem is null");
					clearTmpFile(context);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		}
		
		
		return result;
	}

	private static void clearTmpFile(Context mContext)
	{
		// Deletes the files directly inside the app's .temp folder, the same folder DownloadTask
		// downloads into for such targets.
		File tmp_folder = new File(Environment.getExternalStorageDirectory() + "/Android/data/"+ mContext.getPackageName() + "/" + ".temp");
		for(int i=0;i<tmp_folder.listFiles().length;i++)
			tmp_folder.listFiles()[i].delete();
	}

	/**
	 * Returns the smaller of the free bytes at path and the free bytes on primary external
	 * storage, each computed as block size times available blocks. For example, 4096-byte blocks
	 * with 1000 available give 4,096,000 bytes.
	 */
	public static long getStorageFreeSize(String path)
	{
		StatFs stat = new StatFs(path);
		long blockSize = stat.getBlockSizeLong();
		long availableBlocks = stat.getAvailableBlocksLong();
		long sdCardFreesize = blockSize *  availableBlocks;

		StatFs stat1 = new StatFs(Environment.getExternalStorageDirectory().toString());
		long blockSize1 = stat1.getBlockSizeLong();
		long availableBlocks1 = stat1.getAvailableBlocksLong();
		long storageFreesize = blockSize1 *  availableBlocks1;

		if(sdCardFreesize > storageFreesize)
		{
			sdCardFreesize = storageFreesize;
		}
		return sdCardFreesize;
	}

	//write downloaded files into preference so instant upload skips them
	private void avoidInstantUpload(File mNewFile)
	{
		// For one package only, appends the new file's path to the "instant_uploaded_files"
		// preference, joined by "_,_": an empty value becomes "p1", then "p1_,_p2". commit writes
		// to storage before it returns.
		if(context.getPackageName().equalsIgnoreCase("com.velveza.aifoto"))
		{	
			String path = mNewFile.getPath();
			if(mDebugMode)
				Log.v("==================", "instant Target path : " + path);
	
			String mUploadedFile = pref.getString("instant_uploaded_files", "");
	        SharedPreferences.Editor editor = pref.edit();
	
			if(mUploadedFile.equalsIgnoreCase(""))
			{
				editor.putString("instant_uploaded_files", path);
			}
			else
			{
				editor.putString("instant_uploaded_files", (mUploadedFile + "_,_" + path));
			}
			editor.commit();
		}
	}
}
