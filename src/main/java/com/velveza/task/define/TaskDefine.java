/*
 * Holds the shared string keys for the broadcasts between the download and upload helpers and the
 * task service. DOWNLOAD_HELPER and UPLOAD_HELPER are intent action names. ACTION is the extra key
 * whose value is one of the event constants, and the other keys name extras such as progress,
 * paths and task ids.
 */
package com.velveza.task.define;

public class TaskDefine {
    /**
     * Extra key. Receivers read it and compare its value, ignoring case, against the event
     * constants below.
     */
    public static String ACTION = "action";

    /**
     * Intent action that TaskService's download receiver filters on and that BlankActivity
     * broadcasts.
     */
    public static String DOWNLOAD_HELPER = "download_helper";

    public static String DOWNLOAD_COMPLETE = "download_complete";
    public static String DOWNLOAD_UPDATE = "download_update";
    public static String DOWNLOAD_START = "download_start";
    public static String DOWNLOAD_RESUME = "download_resume";
    public static String DOWNLOAD_PAUSE = "download_pause";
    public static String DOWNLOAD_CANCEL = "download_cancel";
    public static String DOWNLOAD_EMPTY = "download_empty";

    /**
     * Intent action for TaskService's upload receiver.
     */
    public static String UPLOAD_HELPER = "upload_helper";

    public static String UPLOAD_COMPLETE = "upload_complete";
    public static String UPLOAD_UPDATE = "upload_update";
    public static String UPLOAD_START = "upload_start";
    public static String UPLOAD_ERROR = "upload_error";

    public static String THUMBNAIL = "thumbnail";
    public static String TASK_DETAIL = "task_detail";
    public static String NAVIGATION_BACK = "navigation_back";
    public static String DELETE_COMPLETE = "delete_complete";

    /**
     * Keys for extras carried alongside ACTION. PROGRESS is read with a default of 0 when it is
     * absent.
     */
    public static String PATH = "path";
    public static String TARGET_PATH = "target_path";
    public static String PROGRESS = "progress";
    public static String TASK_ID = "task_id";
    public static String POSITION = "position";
    public static String FILE_NAME = "file_name";
    public static String DOWNLOAD_ERROR = "download_helper_error";
    public static String ERROR_MESSAGE = "error_message";
    public static final String TASK_ITEM_TYPE = "task_item_type";
}
