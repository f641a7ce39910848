package com.velveza.ui.downloadhelper;

import com.velveza.task.define.TaskInfo;

/**
 * The listener interface for receiving download progress.
 */
public interface DownloadListener {

	/**
	 * On progress update.
	 *
	 * @param totalDownloadedSize the total downloaded size
	 * @param totalFileSize the total file size
	 * @param item the item
	 */
	void onProgressUpdate(long totalDownloadedSize, long totalFileSize, TaskInfo item);
}
