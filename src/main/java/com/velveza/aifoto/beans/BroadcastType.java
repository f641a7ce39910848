/*
 * Collects the strings and codes used for broadcasts: filter names, the "action" string, enums of
 * action names and upload kinds, and int codes for tap, scroll, video, refresh and logout events.
 * A value sent as text turns back into an enum constant with valueOf only if it matches the
 * constant name exactly, case included.
 */
package com.velveza.aifoto.beans;

public class BroadcastType {
    public static final String FILTER_ACTION = "action_filter";
    public static final String FILTER_TARGET = "filter_target";
    public static final String FILTER_NAVIGATE = "aifoto_navigate";
    public static final String FILTER_BROWSE = "filter_browse";
    public static final String FILTER_LOGIN = "aifoto_login";
    public static final String FILTER_FULLSCREEN = "fullscreen_filter";
    public static final String FILTER_INSTRUCTION = "filter_instruction";
    public static final String FILTER_LONG_PRESS_MENU = "filter_long_press_menu";
    public static final String BROADCAST_ACTION = "action";

    public enum ACTION
    {
        go_full,
        go_camera,
        browse_next,
        go_back,
        go_foto,
        browse_back,
        set_target_document,
        /**
         * FILTER_LOGIN also holds the text aifoto_login, so the same string serves both as a
         * filter name and as this action's name().
         */
        aifoto_login,
        create_album,
        check_all,
        upload_type,
        fragment_created_album,
        fragment_created_photo,
        download_limit_notification,
        aifoto_logout,
        update_toolbar,
        force_upload,
        refresh,
        update_folder_privilege,
        update_selection,
        session_timeout
    }

    public enum UPLOAD_TYPE {
        album,
        photo
    }

    /**
     * These codes overlap in value with ActionType's codes 1 to 5, so a value alone does not tell
     * which set it came from.
     */
    public static final int BROADCAST_SINGLE_TAP = 1;
    public static final int BROADCAST_FULL_SCROLL = 2;
    public static final int BROADCAST_PLAY_VIDEO = 3;
    public static final int BROADCAST_REFRESH = 4;
    public static final int BROADCAST_LOGOUT = 5;
}
