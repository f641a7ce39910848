/*
 * Holds the shared string keys, key values and numeric codes for the login screens. It also maps
 * the running app's package name to a minimum version string.
 */
package com.velveza.ui.login;

import android.content.Context;

public class DefineLogin {
    /**
     * The login-type key and its two values, host or cloud. The fields are static but not final,
     * so any code can reassign them.
     */
    public static String LOGIN_TYPE             = "login_type";
    public static String LOGIN_TYPE_HOST        = "login_type_host";
    public static String LOGIN_TYPE_CLOUD       = "login_type_cloud";

    public static String EDITMODE               = "editmode";
    public static String NEW_ACCOUNT            = "new_account";
    public static String ACTION_SERVER_LIST     = "action_server_list";
    public static String ACTION_CONFIRM_DELETE  = "action_confirm_delete";
    public static String ACTION_DELETE          = "action_delete";
    public static String ACTION_CONFIRM_DELETE_ACCOUNT = "action_confirm_delete_account";

    /**
     * Three distinct numeric codes, 1001 to 1003, so each case can be told apart.
     */
    public static int RESULT_CODE_EDIT_SERVER   = 1001;
    public static int AIFOTO_LOGIN_REQUEST_CODE = 1002;
    public static int AIMUSIC_LOGIN_REQUEST_CODE = 1003;

    /**
     * Compares the package name case-insensitively against a fixed list of names. For example,
     * "com.velveza.aifoto" returns "2.0.0.r720". Any unlisted package, and every listed name
     * except two, falls through to "0".
     */
    public static String getLeastNasAppVersionCode(Context context) {
        if (context.getPackageName().equalsIgnoreCase("as.arc.aicontrol")) {
            return "0";
        } else if (context.getPackageName().equalsIgnoreCase("com.velveza.aidata.phone")) {
            return "0";
        } else if (context.getPackageName().equalsIgnoreCase("as.arc.downloadcenter")) {
            return "0";
        } else if (context.getPackageName().equalsIgnoreCase("as.arc.downloadcenter.tab")) {
            return "0";
        } else if (context.getPackageName().equalsIgnoreCase("com.velveza.aidownload")) {
            return "0";
        } else if (context.getPackageName().equalsIgnoreCase("aimusics.main")) {
            return "0";
        } else if (context.getPackageName().equalsIgnoreCase("com.velveza.aimusics")) {
            return "2.0.0.r289";
        } else if (context.getPackageName().equalsIgnoreCase("aiphoto.init")) {
            return "0";
        } else if (context.getPackageName().equalsIgnoreCase("com.velveza.aifoto")) {
            return "2.0.0.r720";
        } else {
            return "0";
        }
    }
}
