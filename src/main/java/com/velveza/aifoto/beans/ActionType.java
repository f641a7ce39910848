/*
 * Declares int codes for user actions, dialogs, copy and move steps, refresh, download, sort
 * orders, task events, test hooks, fragment navigation and permission requests. The class only
 * holds constants that callers compare against. The groups sit in separate numeric bands: 1 to 29,
 * 1001 and up, 2001 and up, and 3001 and up. That spacing keeps a code from one group from
 * equalling a code from another.
 */
package com.velveza.aifoto.beans;

public class ActionType {
    //basic
    public static final int ACTION_DOWNLOAD = 1;
    public static final int ACTION_UPLOAD = 2;
    public static final int ACTION_COPY = 3;
    public static final int ACTION_MOVE = 4;
    public static final int ACTION_ROTATE = 5;
    public static final int ACTION_SHARE = 6;
    public static final int ACTION_CHECK_ALL = 7;
    public static final int ACTION_DIS_CHECK_ALL = 8;
    public static final int ACTION_SLIDE_SHOW = 9;
    public static final int ACTION_DELETE = 10;
    public static final int ACTION_TAG = 11;
    public static final int ACTION_EDIT = 12;
    public static final int ACTION_NEW_ALBUM = 13;
    public static final int ACTION_RENAME = 14;

    //dialog
    public static final int ACTION_TASK = 15;

    //copy or move
    public static final int ACTION_COPY_START = 16;
    public static final int ACTION_MOVE_START = 17;

    //file monitor
    public static final int ACTION_REFRESH = 18;
    /**
     * ACTION_UPLOAD_START sits under the file monitor heading next to ACTION_REFRESH, not beside
     * ACTION_UPLOAD at 2.
     */
    public static final int ACTION_UPLOAD_START = 19;

    //download
    public static final int ACTION_DOWNLOAD_START = 20;

    public static final int ACTION_INFO = 21;
    public static final int ACTION_SET_COVER = 22;

    //order
    public static final int ACTION_ORDER_NAME_ASC = 23;
    public static final int ACTION_ORDER_NAME_DESC = 24;
    public static final int ACTION_ORDER_TIME_ASC = 25;
    public static final int ACTION_ORDER_TIME_DESC = 26;

    //task
    public static final int ACTION_TIMEOUT = 28;
    /**
     * No constant takes 27; the task group resumes at 28, right after the sort-order codes that
     * end at 26.
     */
    public static final int ACTION_TASK_REFRESH = 29;


    //test
    public static final int ACTION_TEST_CANCEL = 1001;
    /**
     * Test codes sit at 1001 and 1002, outside every other band.
     */
    public static final int ACTION_TEST = 1002;

    //fragment
    public static final int ACTION_BROWSE_FOLDER = 2001;
    /**
     * Fragment codes start at 2001, far from the basic 1 to 29 range, so a handler that receives
     * both kinds can tell them apart by value alone.
     */
    public static final int ACTION_BROWSE_ALBUM = 2002;
    public static final int ACTION_CHECK_MODE = 2003;
    public static final int ACTION_BROWSE_NAVIGATE_POP1 = 2004;
    public static final int ACTION_BROWSE_NAVIGATE_POP2 = 2005;
    public static final int ACTION_BROWSE_LOCAL = 2006;
    public static final int ACTION_BROWSE_ONLINE = 2007;
    public static final int ACTION_CREATE_ALBUM = 2008;
    public static final int ACTION_UPLOAD_ALL_PHOTOS = 2009;
    public static final int ACTION_ACCOUNT_CHOOSER = 2010;
    public static final int ACTION_CAMERA_RESULT = 2011;
    public static final int ACTION_MEDIA_SOURCE = 2012;

    // permission
    public static final int INSTRUCTION_REQUEST = 3003;
    /**
     * The permission codes are listed out of numeric order: INSTRUCTION_REQUEST is 3003, the write
     * and read codes take 3001 and 3002, and the online variant takes 3004. A new code here should
     * use a value above 3004 to stay unique within the band.
     */
    public static final int WRITE_REQUEST_CODE = 3001;
    public static final int READ_REQUEST_CODE = 3002;
    public static final int INSTRUCTION_REQUEST_ONLINE = 3004;
}
