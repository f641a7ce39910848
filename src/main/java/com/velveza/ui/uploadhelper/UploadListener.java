/*
 * Callback reporting upload progress against total size for a task.
 */
package com.velveza.ui.uploadhelper;

import com.velveza.task.define.TaskInfo;

/**
 * Just for upload files.
 */

public interface UploadListener {

    void onProgressUpdate(long totalUploadSize,long uploadProgress, TaskInfo taskInfo);
}
