/*
 * Queues uploads of local files to a photo-gallery server and runs them one at a time. Tasks and
 * details are stored through TaskDBHelper. checkNextUpload takes the first stored detail whose
 * isComplete is "false", records it in mCurrentTaskInfo and starts an UploadTask thread. That
 * thread POSTs the file and sends progress, success or error Messages to UIHandler on the main
 * thread. UIHandler writes the outcome to the database, broadcasts it under
 * TaskDefine.UPLOAD_HELPER, clears mCurrentTaskInfo and calls checkNextUpload again, so the queue
 * drains itself. mCurrentTaskInfo is the only marker of the running upload, and deleteDetail
 * clears it to abandon one.
 */
package com.velveza.ui.uploadhelper;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velveza.library.login.CgiCaller;
import com.velveza.library.login.User;
import com.velveza.library.login.WebServer;
import com.velveza.task.database.TaskDBHelper;
import com.velveza.task.define.TaskDefine;
import com.velveza.task.define.TaskInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class UploadHelper
{
	private static volatile UploadHelper instance = null;
	private static final int UPDATE_PROGRESS = 1;
	private static final int UPLOAD_COMPLETE = 2;
	private static final int UPLOAD_ERROR = 3;
	/**
	 * Fallbacks that upload() uses only when WebServer.getIpUrl() or WebServer.getCookie() is
	 * null.
	 */
	private static String mHost;
	private static Cookie mCookie;
	//the detail being uploaded, shared by every instance
	private static volatile TaskInfo mCurrentTaskInfo;
	private Context context;
	private TaskDBHelper mTaskDBHelper;
	/**
	 * Bound to the main looper, so every result that an UploadTask thread sends is handled on the
	 * UI thread.
	 */
	private Handler handler = new UIHandler();

	public UploadHelper(Context context) {
		this.context = context;
		mTaskDBHelper = TaskDBHelper.getInstance(context);
	}

	/**
	 * Double-checked locking on the volatile field. Only the first caller's Context is stored, and
	 * later calls get that same object whatever context they pass.
	 */
	public static UploadHelper getInstance(Context context)
	{
		if (instance == null)
		{
			synchronized (UploadHelper.class)
			{
				if (instance == null)
				{
					instance = new UploadHelper(context);
				}
			}
		}
		return instance;
	}

	public static void setHost(String host)
	{
		mHost = host;
	}

	public static void setCookie(Cookie cookie)
	{
		mCookie = cookie;
	}

	public void addTaskList(TaskInfo task)
	{
		mTaskDBHelper.insertTaskInfo(task.getTaskId(), task.getChildCount(), "false", task.getFileName(),
				String.valueOf(task.getProgress()), task.getMTime(), task.getThumbnail(), task.getTaskType());
		mTaskDBHelper.startTransaction();
	}

	public void addDetail(TaskInfo detail)
	{
		// A detail with no mac or no account falls back to the signed-in User.hostId or
		// User.account.
		mTaskDBHelper.insertTaskDetailInfo(detail.getTaskId(), "false", detail.getPath(), detail.getFileName(), detail.getTargetPath(),
				detail.getIsComplete(), String.valueOf(detail.getProgress()), detail.getMTime(), detail.getThumbnail(),
				detail.getMac() == null ? User.hostId : detail.getMac(),
				detail.getAccount() == null ? User.account : detail.getAccount(), detail.getTaskType());
	}

	/**
	 * addDetail alone does not call startTransaction. Both list versions call it once, after all
	 * their inserts.
	 */
	public void addDetailList(TaskInfo detail)
	{
		addDetail(detail);
		startTransaction();
	}

	public void addDetailList(ArrayList<TaskInfo> details)
	{
		for (TaskInfo detail : details)
			addDetail(detail);
		startTransaction();
	}

	/**
	 * An update runs through the same insert path as a new detail.
	 */
	public void updateDetailList(TaskInfo detail)
	{
		addDetailList(detail);
	}

	public void startTransaction()
	{
		mTaskDBHelper.startTransaction();
	}

	public ArrayList<TaskInfo> getTaskInfo()
	{
		return mTaskDBHelper.getTaskInfo(false);
	}

	public ArrayList<TaskInfo> getUploadList()
	{
		ArrayList<TaskInfo> list = mTaskDBHelper.getTaskDetailInfo(false);
		// A null from the database becomes an empty list, so callers and checkNextUpload can
		// iterate without a check.
		return list == null ? new ArrayList<TaskInfo>() : list;
	}

	public ArrayList<TaskInfo> getUploadList(String taskId)
	{
		ArrayList<TaskInfo> list = mTaskDBHelper.getTaskDetailInfo(false, taskId);
		return list == null ? new ArrayList<TaskInfo>() : list;
	}

	public ArrayList<TaskInfo> getInstantUploadList()
	{
		// Unlike getUploadList, this passes on the database result as it comes, without swapping
		// in an empty list.
		return mTaskDBHelper.getTaskDetailInfo(false, null, "1");
	}

	//returns true when the deleted detail was the one uploading: the caller then calls checkNextUpload()
	public boolean deleteDetail(String taskId, String path)
	{
		mTaskDBHelper.deleteTaskDetailInfo(path, taskId);
		mTaskDBHelper.startTransaction();
		// Read once into a local so that both checks below see the same value of the volatile
		// field.
		TaskInfo current = mCurrentTaskInfo;
		if (current != null && current.getTaskId().equals(taskId) && current.getPath().equals(path))
		{
			// Clearing the field makes the running UploadTask stop at its next chunk and makes
			// UIHandler drop that task's later messages.
			mCurrentTaskInfo = null;
			return true;
		}
		return false;
	}

	public boolean isUploading()
	{
		return mCurrentTaskInfo != null;
	}

	public void startUpload()
	{
		initUpload();
	}

	public void initUpload()
	{
		checkNextUpload();
	}

	public void checkNextUpload()
	{
		// The lock makes the busy check and the claim of mCurrentTaskInfo one step, so two callers
		// of checkNextUpload cannot start two uploads.
		synchronized (UploadHelper.class)
		{
			if (isUploading())
				return;
			for (TaskInfo item : getUploadList())
			{
				// Only "false" counts as pending. Details that UIHandler set to "true" or "error"
				// are skipped, so a failed upload is not retried here.
				if (item.getIsComplete().equalsIgnoreCase("false"))
				{
					mCurrentTaskInfo = item;
					// One new thread per file. The next file starts only after UIHandler has
					// handled this one's end message.
					new Thread(new UploadTask(item)).start();
					return;
				}
			}
		}
		// Reached only when nothing is uploading and no detail is pending. With a null item the
		// broadcast carries just the package and the action.
		sendBroadcast(TaskDefine.UPLOAD_COMPLETE, null, 100, null);
	}

	private void sendBroadcast(String action, TaskInfo item, int progress, String error)
	{
		Intent intent = new Intent(TaskDefine.UPLOAD_HELPER);
		// The package name goes with every broadcast of this shared action so that a receiver can
		// tell which app sent it.
		intent.putExtra("package", context.getPackageName());
		intent.putExtra(TaskDefine.ACTION, action);
		if (item != null)
		{
			intent.putExtra(TaskDefine.TASK_ID, item.getTaskId());
			intent.putExtra(TaskDefine.PROGRESS, progress);
			intent.putExtra(TaskDefine.PATH, item.getPath());
			intent.putExtra(TaskDefine.THUMBNAIL, item.getThumbnail());
			intent.putExtra(TaskDefine.TARGET_PATH, item.getTargetPath());
			intent.putExtra(TaskDefine.FILE_NAME, item.getFileName());
			intent.putExtra(TaskDefine.TASK_ITEM_TYPE, item.getTaskType());
			intent.putExtra(TaskDefine.ERROR_MESSAGE, error);
		}
		context.sendBroadcast(intent);
	}

	private final class UIHandler extends Handler
	{
		UIHandler()
		{
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg)
		{
			TaskInfo item = (TaskInfo) msg.obj;
			//a detail deleted while uploading is neither written back nor reported
			if (item != mCurrentTaskInfo)
				return;
			if (msg.what == UPDATE_PROGRESS)
			{
				sendBroadcast(TaskDefine.UPLOAD_UPDATE, item, msg.arg1, null);
				return;
			}
			// Every outcome except UPLOAD_COMPLETE is stored as "error" with progress 0, which
			// checkNextUpload then skips.
			item.setIsComplete(msg.what == UPLOAD_COMPLETE ? "true" : "error");
			item.setProgress(msg.what == UPLOAD_COMPLETE ? 100 : 0);
			updateDetailList(item);
			mCurrentTaskInfo = null;
			if (msg.what == UPLOAD_COMPLETE)
				sendBroadcast(TaskDefine.UPLOAD_UPDATE, item, 100, null);
			else
				sendBroadcast(TaskDefine.UPLOAD_ERROR, item, 0, msg.getData().getString("ResponseMessage"));
			checkNextUpload();
		}
	}

	private final class UploadTask implements Runnable
	{
		TaskInfo item;
		int lastProgress = -1;

		UploadTask(TaskInfo item)
		{
			this.item = item;
		}

		public void run()
		{
			// The message starts as UPLOAD_COMPLETE and the catch switches it to UPLOAD_ERROR.
			// Either way one end message is sent, whether upload succeeds or throws an Exception.
			Message message = handler.obtainMessage(UPLOAD_COMPLETE, item);
			try
			{
				JSONObject result = new JSONObject(upload(new UploadListener() {
					public void onProgressUpdate(long totalUploadSize, long uploadProgress, TaskInfo taskInfo) {
						//100 is reported once the server has stored the file
						int progress = totalUploadSize == 0 ? 0 : (int) (uploadProgress * 99 / totalUploadSize);
						if (progress != lastProgress)
						{
							lastProgress = progress;
							handler.obtainMessage(UPDATE_PROGRESS, progress, 0, taskInfo).sendToTarget();
						}
					}
				}));
				// A reply whose JSON lacks success true is still an error. Its error.message, or
				// else the whole JSON, becomes the broadcast error text. A reply that is not JSON
				// fails with JSONException instead.
				if (!result.optBoolean("success"))
				{
					JSONObject error = result.optJSONObject("error");
					throw new IOException(error == null ? result.toString() : error.optString("message"));
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				message.what = UPLOAD_ERROR;
				message.getData().putString("ResponseMessage", e.getMessage());
			}
			handler.sendMessage(message);
		}

		//posts the raw file to the target album, reporting progress
		private String upload(UploadListener listener) throws Exception
		{
			File file = new File(item.getPath());
			//the live session wins: instant and shared uploads are queued without setHost/setCookie
			String host = WebServer.getIpUrl() != null ? WebServer.getIpUrl() : mHost;
			Cookie cookie = WebServer.getCookie() != null ? WebServer.getCookie() : mCookie;
			// album_id carries the detail's target path. URLEncoder turns spaces into +, so they
			// are replaced with %20; for example "my photo.jpg" becomes "my%20photo.jpg".
			URL url = new URL(host + "/photo-gallery/api/photo/upload?album_id=" + URLEncoder.encode(item.getTargetPath(), "UTF-8")
					+ "&name=" + URLEncoder.encode(item.getFileName(), "UTF-8").replace("+", "%20"));
			HttpURLConnection conn;
			if (host.startsWith("https"))
			{
				CgiCaller.trustAllHosts();
				HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
				https.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
				conn = https;
			}
			else
			{
				conn = (HttpURLConnection) url.openConnection();
			}
			if (cookie != null)
				conn.setRequestProperty("Cookie", "PHPSESSID=" + cookie.getValue());
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			long total = file.length();
			// Fixed-length streaming sends the body without buffering the whole file and sets
			// Content-Length to the size read here.
			conn.setFixedLengthStreamingMode(total);

			byte[] buf = new byte[8192];
			long uploaded = 0;
			int len;
			try (InputStream in = new FileInputStream(file); OutputStream out = conn.getOutputStream())
			{
				// Reports 0 before any bytes are written, so the UI shows the item as started.
				listener.onProgressUpdate(total, 0, item);
				while ((len = in.read(buf)) != -1)
				{
					// Compared by identity with the shared field. Once deleteDetail clears it, or
					// another detail is claimed, this thread aborts and UIHandler drops the error
					// it sends.
					if (item != mCurrentTaskInfo)
					{
						conn.disconnect();
						throw new IOException("upload removed");
					}
					out.write(buf, 0, len);
					uploaded += len;
					listener.onProgressUpdate(total, uploaded, item);
				}
			}
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			// HttpURLConnection.getInputStream throws for a status of 400 or above, so such
			// replies end as an IOException message rather than as JSON.
			try (InputStream in = conn.getInputStream())
			{
				while ((len = in.read(buf)) != -1)
					response.write(buf, 0, len);
			}
			return response.toString("UTF-8");
		}
	}
}
