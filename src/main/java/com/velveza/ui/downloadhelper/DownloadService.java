/*
 * Downloads the one file a TaskInfo names, over HTTP or HTTPS, into a file inside the given folder
 * that takes the task's file name. download() opens the connection and sends the DownloadHelper
 * session cookie when there is one. It rejects any answer that is not 200 and any JSON body, then
 * streams the body into the file and calls the listener each time the whole percent changes.
 * Setting isPause from another thread stops the copy after the current chunk, and
 * deleteDownloading removes the partial file.
 */
package com.velveza.ui.downloadhelper;

import android.content.Context;

import com.velveza.library.login.CgiCaller;
import com.velveza.task.define.TaskInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class DownloadService
{
	public boolean isPause = false;
	private File saveFile;
	private TaskInfo item;

	public DownloadService(Context context, int threadCount, File saveDir, TaskInfo item) throws Exception
	{
		this.item = item;
		this.saveFile = new File(saveDir, item.getFileName());
	}

	public static void trustAllHosts()
	{
		CgiCaller.trustAllHosts();
	}

	//fetches the item's URL into the save folder; stops early when paused
	public void download(DownloadListener listener) throws Exception
	{
		URL url = new URL(item.getPath());
		HttpURLConnection conn;
		if (item.getPath().startsWith("https"))
		{
			trustAllHosts();
			HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
			https.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			conn = https;
		}
		else
		{
			conn = (HttpURLConnection) url.openConnection();
		}
		Cookie cookie = DownloadHelper.getCookie();
		if (cookie != null)
			conn.setRequestProperty("Cookie", "PHPSESSID=" + cookie.getValue());
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		// Any status other than 200 ends the download with an exception that names the code.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new Exception("HTTP " + conn.getResponseCode());

		byte[] buf = new byte[8192];
		int len;
		InputStream in = conn.getInputStream();
		//the NAS answers errors with JSON
		if (conn.getContentType() != null && conn.getContentType().startsWith("application/json"))
		{
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			while ((len = in.read(buf)) != -1)
				body.write(buf, 0, len);
			in.close();
			// A JSON body that has an error object throws that object's message, and any other
			// JSON body throws with the whole text as its message. A body that is not valid JSON
			// makes the JSONObject constructor throw JSONException instead.
			JSONObject error = new JSONObject(body.toString("UTF-8")).optJSONObject("error");
			throw new Exception(error == null ? body.toString("UTF-8") : error.optString("message"));
		}

		long fileSize = conn.getContentLengthLong();
		long downloaded = 0;
		int lastProgress = -1;
		saveFile.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(saveFile))
		{
			while (!isPause && (len = in.read(buf)) != -1)
			{
				out.write(buf, 0, len);
				downloaded += len;
				// A missing Content-Length gives 0 or less, which skips progress here. Example:
				// with fileSize 200000, two 8192-byte reads give 16384 * 100 / 200000 = 8, so 8
				// percent is reported once.
				if (fileSize > 0 && (int) (downloaded * 100 / fileSize) != lastProgress)
				{
					lastProgress = (int) (downloaded * 100 / fileSize);
					listener.onProgressUpdate(downloaded, fileSize, item);
				}
			}
		}
		finally
		{
			in.close();
			conn.disconnect();
		}
		//unknown length: report the end as -1 of the bytes received
		if (!isPause && fileSize <= 0)
			listener.onProgressUpdate(-1, Math.max(downloaded, 1), item);
	}

	public void deleteDownloading()
	{
		saveFile.delete();
	}
}
