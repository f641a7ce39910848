/*
 * Collects constants shared by the rest of the program: integer codes, short string tokens, server
 * endpoint paths, and enums that name actions, tabs, sort orders and modes. Nothing here runs
 * logic or keeps instance state; every member is static and is read directly as Define.X. Most
 * fields are static final Strings or ints, which are compile-time constants that the compiler
 * copies into each class that reads them. A block of plain static fields near the end can be
 * reassigned at run time. Several int groups are numbered by hand or built as a chain where each
 * value is the previous one plus one, and each enum's ordinals follow only its declaration order.
 */
package com.velveza.library.login;

/**
 * Changing the value of a static final String or int here needs a recompile of every class that
 * reads it, because those classes hold a copied value rather than a reference to this field.
 */
public class Define {
  /**
   * These sixteen ints run without gaps from 1 to 16 and no two share a value, so a switch over
   * them compiles without duplicate-case errors; a new one should take 17 to keep that true.
   */
  public static final int _name = 1;
  public static final int _account = 2;
  public static final int _password = 3;
  public static final int _macAddr = 4;
  public static final int _show = 5;
  public static final int _serverName = 6;
  public static final int _descri = 7;
  public static final int _wanIp = 8;
  public static final int _mac = 9;
  public static final int _cloudId = 10;
  public static final int _ddns = 11;
  public static final int _loginType = 12;
  public static final int _notifySwitch = 13;
  public static final int _macArray = 14;
  public static final int _ipArray = 15;
  public static final int _lastModifyStamp = 16;
  /**
   * ID and PROPERTY are plain lower-case tokens, and equals() matches them by exact case.
   */
  public static final String ID = "id";
  public static final String PROPERTY = "property";

  /**
   * The NULL constant is an ordinary enum value and is distinct from a Java null reference. A
   * switch on an activityType variable that holds null throws NullPointerException before any case
   * is tried, so it never reaches a case NULL branch.
   */
  public enum activityType {
    RANDOMSONG,
    GENRE,
    PLAYLIST,
    ARTIST,
    ALBUM,
    ALLSONG,
    SETTING,
    SEARCH,
    PLAY_MODE,
    RECENTLY,
    FOLDER,
    DOWNLOAD_JOB,
    GENERAL,
    NULL,
  }

  /**
   * The lower-case constant names make name() return the exact identifier, for example
   * rand_audio_list.name() gives "rand_audio_list"; renaming a constant changes that string.
   */
  public enum aimusicActType {
    media_list,
    write_playlist,
    delete_playlist,
    rand_audio_list,
    fetch_all_song_in_a_folder;
  }

  public static final int POP_MENU_MODE = 2;
  public static final String NAME = "name";
  public static final String TYPE = "type";
  public static final String ACCOUNT = "account";
  public static final String PASSWORD = "password";
  public static final String SID = "sid";
  public static final String ACT = "act";
  public static final String FORMAT = "format";
  public static final String PORT = "port";
  public static final String CIFS = "cifs";
  public static final String WORKGROUP = "workgroup";
  public static final String ADVERTISE_AFP = "advertise_afp";
  public static final String ONLY_NTLMV2 = "only_ntlmv2";
  public static final String LOCAL_MASTER = "local_master";
  public static final String WINS_SERVER = "wins_server";
  public static final String USER = "user";
  public static final String SERVER_PORT = "server_port";
  public static final String UNICODE = "unicode";
  public static final String SSH_PORT = "ssh_port";
  public static final String ENABLE_EXPIRE = "enable_expire";
  public static final String EXPIRE_DATE = "expire_date";
  public static final String USERDIR_ENABLE = "userdir_enable";
  public static final String SECT_NAME = "SectName";

  /**
   * GET and SET hold the same text that actType.get.name() and actType.set.name() return, so
   * equals() is true between "get" and actType.get.name().
   */
  public static final String GET = "get";
  public static final String SET = "set";
  /**
   * Group ids are kept as Strings rather than ints, so they compare with equals() against "100" or
   * "999"; comparing them to a number needs Integer.parseInt first.
   */
  public static final String USER_GID = "100";
  public static final String ADMINISTRATORS_GID = "999";
  public static final String DID = "did";
  public static final String PID = "pid";
  public static final String VID = "vid";
  public static final String HOST = "host";
  public static final String IP = "ip";
  public static final String IPS = "ips";
  public static final String EXTRA_INFO = "extra_info";
  public static final String INDEX_SERVER = "idxServer";
  public static final String PAGE = "page";
  public static final String LIMIT = "limit";
  public static final String SORT = "sort";
  public static final String START = "start";
  public static final String LIST_TABLE = "listTable";
  public static final String DESCRIPTION = "description";
  public static final String KEYWORD = "keyword";
  public static final String QUOTA = "quota";
  public static final String CHANGE_PASSWORD = "change_password";
  public static final String ENABLE = "enable";
  public static final String DISABLE = "disable";

  public static final String GID = "gid";
  public static final String GIDS = "gids";
  public static final String MEMBERS = "members";
  public static final String EMAIL = "email";

  public static final String UID = "uid";
  /**
   * Paths from here to WINDOWCGI and onward all start with "/portal/apis/"; the later SOUNDSGOOD,
   * NVR and photo paths use other prefixes.
   */
  public static final String DISKSMARTCGI = "/portal/apis/storageManager/disk_smart.cgi";
  public static final String DISKCGI = "/portal/apis/activityMonitor/disk.cgi";
  public static final String PROCESSCGI = "/portal/apis/activityMonitor/process.cgi";
  public static final String CPUCGI = "/portal/apis/activityMonitor/act.cgi";
  public static final String VOLUMECGI = "/portal/apis/storageManager/volume.cgi";
  public static final String SYSINFOCGI = "/portal/apis/information/sysinfo.cgi";
  public static final String NETWORKCGI = "/portal/apis/settings/network.cgi";
  public static final String LOGCGI = "/portal/apis/information/log.cgi";
  public static final String ONLINEUSERCGI = "/portal/apis/information/onlineuser.cgi";
  public static final String IPBLOCKCGI = "/portal/apis/settings/ipblock.cgi";
  public static final String LOGINCGI = "/portal/apis/login.cgi";
  public static final String LOGOUTCGI = "/portal/apis/logout.cgi";
  public static final String USERAPPSCGI = "/portal/apis/userapps.cgi";
  public static final String WINDOWCGI = "/portal/apis/services/windows.cgi";
  public static final String MACCGI = "/portal/apis/services/mac.cgi";
  public static final String FTPCGI = "/portal/apis/services/ftp.cgi";
  public static final String HTTPCGI = "/portal/apis/services/http.cgi";
  public static final String NFSCGI = "/portal/apis/services/nfs.cgi";
  public static final String MYSQLCGI = "/portal/apis/services/mysql.cgi";
  public static final String SSHCGI = "/portal/apis/services/terminal.cgi";
  public static final String RSYNCCGI = "/portal/apis/services/rsync.cgi";
  public static final String EXTBACKUPCGI = "/portal/apis/backupRestore/extbackup.cgi";
  public static final String RSYNCCLIENTCGI = "/portal/apis/backupRestore/rsyncclient.cgi";
  public static final String FTPBACKUPCGI = "/portal/apis/backupRestore/ftpbackup.cgi";
  public static final String CLOUDCGI = "/portal/apis/backupRestore/amzs3.cgi";
  public static final String SHARECGI = "/portal/apis/accessControl/share.cgi";
  public static final String PUSHBACKUPCGI = "/portal/apis/backupRestore/pushbkup.cgi";
  public static final String USERCGI = "/portal/apis/accessControl/user.cgi";
  /**
   * GRUOPCGI and GROUPCGI hold the identical path, so either one addresses the same endpoint and
   * equals() between them is true.
   */
  public static final String GRUOPCGI = "/portal/apis/accessControl/group.cgi";
  public static final String GROUPCGI = "/portal/apis/accessControl/group.cgi";
  public static final String PRIVILEGECGI = "/portal/apis/appCentral/privilege.cgi";
  public static final String APPCGI = "/portal/apis/appCentral/appman.cgi";
  public static final String APPCENTRALCGI = "/portal/apis/appCentral/appcentral.cgi";
  public static final String AICONTROLCGI = "/portal/apis/services/aicontrol.cgi";
  public static final String FINEMECGI = "/portal/apis/settings/findme.cgi";
  public static final String HARDWARECGI = "/portal/apis/settings/hardware.cgi";
  /**
   * Several of these repeat paths defined above. GET_PORTS and GET_GENERAL are the same path,
   * GET_HARDWARE equals HARDWARECGI, and GET_WEBSERVICE equals HTTPCGI. Changing one of a pair
   * leaves its twin untouched.
   */
  public static final String GET_WOW = "/portal/apis/settings/wow.cgi";
  public static final String GET_CLOUDID = "/portal/apis/settings/cloudid.cgi";
  public static final String GET_DDNS = "/portal/apis/settings/ddns.cgi";
  public static final String GET_PORTS = "/portal/apis/settings/general.cgi";
  public static final String GET_GENERAL = "/portal/apis/settings/general.cgi";
  public static final String GET_HARDWARE = "/portal/apis/settings/hardware.cgi";
  public static final String GET_WEBSERVICE = "/portal/apis/services/http.cgi";
  /**
   * These tokens use underscores, while the action names that start a few lines below use hyphens,
   * such as "get-all-apps"; each must be used with its exact spelling.
   */
  public static final String HTTPS_ENABLE = "https_enable";
  public static final String HTTP_ENABLE = "http_enable";
  public static final String HTTP_PORT = "http_port";
  public static final String HTTPS_PORT = "https_port";
  public static final String SFTP_ENABLE = "sftp_enable";

  /**
   * The declared value contains hyphens, so it cannot match an enum name() result, because Java
   * identifiers cannot contain a hyphen.
   */
  public static final String TWO_STEP_AUTH= "two-step-auth";
  public static final String GET_ALL_APPS = "get-all-apps";
  public static final String SET_APPS_BY_USER = "set-apps-by-user";
  public static final String GET_USER_BY_APP = "get-users-by-app";
  public static final String SET_USER_BY_APP = "set-users-by-app";
  public static final String GET_APPS_BY_USER = "get-apps-by-user";
  public static final String GET_ALL_USERS = "get-all-users";
  public static final String TM_SHARE = "tm_share";
  public static final String ADMIN_PRIV = "admin_priv";
  public static final String APP_INSTALLED_LIST = "app-list-installed";
  public static final String LIST_INSTALLED = "list-installed";
  public static final String APP_CONTROL = "app-control";
  public static final String CHECK_STATUS = "check-status";
  public static final String STAY = "stay";
  public static final String RUN = "run";
  /**
   * APPRGRANT and APP_GRANT both hold "app-grant", so callers using either get the same token.
   */
  public static final String APPRGRANT = "app-grant";
  public static final String APP_GRANT = "app-grant";
  public static final String REMOTE_ACCESS = "remote_access";
  public static final String PKG_ENABLE = "pkg-enable";
  public static final String PKG_NAME = "pkg-name";
  public static final String NOTIFICATION = "notification";
  /**
   * Unlike the tokens around it, this value is a readable sentence with spaces.
   */
  public static final String HOST_MAY_NULL = "Host name may not be null";
  public static final String NETWORK_ERROR = "network-error";
  public static final String PASSPORT = "passport";
  public static final String DEFAULT_PASS = ")(*&^%$#@!~";
  public static final String VERIFYCODE = "verifycode";
  public static final String AUTO_SIGNIN_PREF = "AUTO_SIGNIN_PREF";
  public static final String LOGIN_TYPE = "login_type";
  public static final String SERVER_NAME = "server_name";
  public static final String USER_AGENT = "useragent";
  public static final String YES = "yes";
  public static final String BACKUP_MODE = "backup_mode";
  /**
   * This is readable text with a space and capital letter; an equals() test against it is exact
   * and case-sensitive, so "backing up" would not match.
   */
  public static final String BACKUP_STATUS_RUN = "Backing up";
  public static final String TASK_NAME = "task_name";
  public static final String DOMAIN = "domain";
  public static final String PROTOCOL = "protocol";
  public static final String USER_PRIVILEGE = "userprivilege";
  public static final String WDAV_ENABLE = "webdav_enable";
  public static final String WDAV_PORT = "webdav_port";
  public static final String WDAV_ANONYMOUS_ENABLE = "webdav_anonymous_enable";
  public static final String WDAV_SSL_ENABLE = "webdav_ssl_enable";
  public static final String WDAV_SSL_PORT = "webdav_ssl_port";
  public static final String ENABLE_RESET = "enable_reset";
  public static final String ENABLE_AD = "enable_ad";
  public static final String ENABLE_TM = "enable_tm";
  public static final String ENABLE_BUZZER = "enable_buzzer";
  public static final String TRANSMIT_VIA_SSH = "transmit_via_ssh";
  public static final String SSH_ENABLE = "ssh_enable";
  public static final String RSYNC_ENABLE = "rsync_enable";
  public static final String REGISTER_GLOBALS = "register_globals";
  public static final String ISENABLED = "IsEnabled";
  public static final String TRANSFER_MODE = "transfer_mode";
  public static final String ANDROID_DEVICE = "2";
  public static final String LOG_LIST = "log-list";
  public static final String WIFI_PRIORITY_USE = "5";
  public static final String CONNECT_SID = "connect_sid";

  // Audio table column
  public static final String _TITLE = "_title";
  /**
   * These audio column names all begin with an underscore.
   */
  public static final String _PATH = "_path";
  public static final String _ALBUM = "_album";
  /**
   * The value "_ID" is upper-case, unlike the lower-case names of the other columns, and a
   * case-sensitive lookup needs exactly this form.
   */
  public static final String _ID = "_ID";
  public static final String _ARTIST = "_artist";
  public static final String _ARTWORK = "_artwork";
  public static final String _TIME = "_time";
  public static final String _VALUETYPE = "_valueType";
  public static final String _LISTNAME = "_listName";
  public static final String _GENRE = "_genre";
  public static final String _TYPE = "_type";
  public static final String _LOCATION = "_location";
  public static final String _COVER_URL = "_cover_url";
  public static final String _DURATION = "_duration";
  /**
   * ALBUM_ART_DB and ALL_SONG_LIST are camel-case names without the leading underscore that the
   * column names above use.
   */
  public static final String ALBUM_ART_DB = "albumArtDB";
  public static final String ALL_SONG_LIST = "allSongTable";

  // Action key
  public static final String AM_START = "start";
  /**
   * AM_START, AM_LIMIT, AM_KEYWORD and AM_SORT hold the same strings as START, LIMIT, KEYWORD and
   * SORT declared earlier, so each pair is interchangeable under equals().
   */
  public static final String AM_LIMIT = "limit";
  public static final String AM_ACTYPE = "acttype";
  public static final String AM_KEYWORD = "keyword";
  public static final String AM_VALUETYPE = "valuetype";
  public static final String AM_SORT = "sort";
  public static final String AM_FILE = "file";
  public static final String AM_VALUE = "value";
  public static final String AM_LIST = "list";
  public static final String AM_GETARTWORK = "get_artwork";

  // Action key value
  public static final String APP = "app";
  public static final String TAB = "tab";
  /**
   * AM_DEFAULT is the String "0", not the int 0, so it is not equal to AM_VTNONE even though both
   * read as zero.
   */
  public static final String AM_DEFAULT = "0";
  /**
   * The AM_VT values line up with the ordinals of the AM_Value enum below. For example, AM_VTSONG
   * is 4 and AM_Value.song.ordinal() is 4, and AM_VTNONE is 0 with AM_Value.none at ordinal 0.
   * This holds only while AM_Value keeps its current order.
   */
  public static final int AM_VTARTIST = 1;
  public static final int AM_VTFOLDER = 2;
  public static final int AM_VTALBUM = 3;
  public static final int AM_VTSONG = 4;
  public static final int AM_VTPLAYLIST = 5;
  /**
   * AM_VTRECTNTLY (6) and AM_VTGENRE (7) go past the last AM_Value ordinal (playlist, 5), so
   * AM_Value.values()[6] would throw ArrayIndexOutOfBoundsException.
   */
  public static final int AM_VTRECTNTLY = 6;
  public static final int AM_VTGENRE = 7;
  public static final int AM_VTNONE = 0;
  /**
   * At -1, this is below every AM_VT value, which span 0 through 7, so it never equals any of
   * them.
   */
  public static final int AM_Valuetype = -1;

  /**
   * This second set numbers the same ideas differently. Artist is 0 here but AM_VTARTIST is 1,
   * album is 1 against 3, and genre is 2 against 7; only song agrees, at 4 in both. Converting
   * between the sets therefore needs an explicit mapping.
   */
  public static final int VALUETYPE_ARTIST = 0;
  public static final int VALUETYPE_ALBUM = 1;
  public static final int VALUETYPE_GENRE = 2;
  public static final int VALUETYPE_PLAYLIST = 3;
  public static final int VALUETYPE_SONG = 4;

  /**
   * The ordinals run from viewtype at 0 to playlist at 8; inserting a constant shifts every later
   * ordinal by one.
   */
  public enum AM_Acttype {
    viewtype,
    all,
    folder,
    artist,
    album,
    recently,
    search,
    genre,
    playlist,
  }

  /**
   * Declaration order here is what makes the ordinals match the AM_VT ints above, so reordering or
   * inserting a constant breaks that match.
   */
  public enum AM_Value {
    none,
    artist,
    folder,
    album,
    song,
    playlist,
  }

  /**
   * The names are lower-case, so AM_Sort.valueOf("title") succeeds, while valueOf("Title") throws
   * IllegalArgumentException.
   */
  public enum AM_Sort {
    artist,
    album,
    title,
    path,
    track,
    genre
  }

  /**
   * The path constant here and the one in AM_FOLDER_PATH belong to different enum types, so they
   * are never equal and cannot be compared with ==.
   */
  public enum AM_ADDPLAYLIST {
    listname,
    clear,
    path
  }

  public enum AM_FOLDER_PATH {
    path,
    skip_mojibake
  }

  /**
   * This and the small enums that follow each carry only their names and ordinals, with no fields
   * or methods.
   */
  public enum favoriteShowType {
    SHOW,
    EDIT,
    LOGIN
  }

  public enum loginAct {
    GENERAL,
    GCM
  }

  /**
   * The names mix cases. valueOf is case-sensitive, so valueOf("Nfs_Get_Enable") works, while
   * valueOf("nfs_get_enable") throws IllegalArgumentException. Likewise name() on Ethernet returns
   * "Ethernet" with a capital E.
   */
  public enum tabType {
    cifs,
    Nfs_Get_Enable,
    Nfs_Set_Enable,
    general,
    webdav,
    webserver,
    Ethernet,
    Wifi,
    windows,
    mac,
    nfs,
    ftp,
    webdav_ssl,
    webserver_ssl,
    mysql,
    terminal,
    rsync,
    system,
  }

  /**
   * The ordinals follow this order, with suspend at 0 and get_task_list at 18. The same-named
   * constant in actErrorType sits at ordinal 42, so ordinals must not be used to map between the
   * two enums.
   */
  public enum actType {
    suspend,
    restart,
    shutdown,
    login,
    logout,
    revive,
    get,
    set,
    simply_set,
    get_sets,
    edit_sets,
    sys,
    list,
    disconnect,
    disable,
    block,
    delete,
    net,
    get_task_list,
    get_a_task_info,
    get_a_task_progress,
    get_extbk_task_list,
    get_list,
    get_extbk_task_info,
    get_extbk_task_progress,
    get_task_info,
    execute_a_task,
    stop_a_task,
    backup_now,
    executing_extbk_task,
    stop_extbk_task,
    exe_amzs3,
    stop_amzs3,
    get_amzs3_task_progress,
    unused,
    add,
    same_privilege,
    set_quota,
    set_privilege,
    list_quota,
    privilege,
    names,
    start,
    stop,
    get_tree,
    check_pushbk_dir,
    get_pushbackup_sets,
    edit_pushbackup_sets,
    start_push_bk,
    get_push_bk_progress,
    stop_push_bk,
    remove_device,
    get_device_info,
    get_error_log,
    check,
    wan,
    wan_ip,
    get_task_log,
    log,
    get_extbk_error_log,
    get_amzs3_error_log,
    get_enable,
    set_enable,
    check_avail,
    /**
     * A trailing comma after the last constant is legal in Java, so adding a new constant at the
     * end needs no change to this line.
     */
    get_cloud_id,
  }

  public enum netType {
    local,
    destination
  }

  public enum wifiStatus {
    COMPLETED
  }

  public enum accRightFrom {
    USER,
    GROUP
  }

  public enum backupMode {
    COPY,
    SYNC,
    SAVE
  }

  public enum transMode {
    USB_TO_NAS,
    NAS_TO_USB,
    DISABLE
  }

  /**
   * GENERAL also appears in activityType and loginAct, but the three are constants of unrelated
   * enum types. A == comparison between them is a compile-time error, and equals() between them is
   * always false.
   */
  public enum LoginFrom {
    FROMNAVI,
    FROMOTHERAPP,
    FROMPUSH,
    GENERAL,
  }

  public enum privilegeFrom {
    APP,
    USER
  }

  /**
   * Many names repeat ones in actType, yet this is a separate type with its own ordinals. For
   * example, get_task_list is 42 here and 18 in actType. Converting between them by name goes
   * through name() and valueOf, which throws IllegalArgumentException for names that exist only on
   * one side, such as get_cifs.
   */
  public enum actErrorType {
    suspend,
    restart,
    shutdown,
    login,
    logout,
    /**
     * Where actType has revive, this enum has login_revive, so a plain
     * valueOf(actType.revive.name()) on this enum would throw IllegalArgumentException.
     */
    login_revive,

    get_cifs,
    set_cifs,
    get_mac,
    set_mac,
    get_nfs,
    set_nfs,
    get_ftp,
    set_ftp,
    get_web_dav,
    set_web_dav,
    get_web_server,
    set_web_server,
    get_mysql,
    set_mysql,
    get_ssh,
    set_ssh,
    get_rsync_server,
    set_rsync_server,

    get_host_name,
    get_sys_info,
    get_sys_net,
    get_ethernet,

    get_wifi,
    get_wifi_info,
    get_disk_list,

    get_online_list,
    disconnect_online,
    disable_online,
    get_block_list,
    get_block_enable,
    set_block_enable,
    del_block,
    block,
    get_sys_log,
    get_con_log,
    get_file_log,

    get_task_list,
    get_a_task_info,
    get_a_task_progress,
    execute_a_task,
    stop_a_task,

    get_ftp_list,
    get_ftp_info,

    get_extbk_task_list,
    get_extbk_task_info,
    get_extbk_task_progress,
    get_cloud_list,

    get_cloud_task_info,

    backup_now,
    executing_extbk_task,
    stop_extbk_task,
    exe_amzs3,
    stop_amzs3,
    get_amzs3_task_progress,

    get_process_list,
    get_volume_list,
    get_cpu_list,
    get_apk_installed_list,
    app_control,

    user_list,
    group_list,
    get_user,
    share_list,
    privilege_list,
    user_unused,
    user_add,
    same_privilege,
    set_quota,
    set_privilege,
    set_user,
    list_quota,
    user_privilege,
    group_unused,
    sharefolder_names,
    group_add,
    get_group,
    group_privilege,
    set_group,

    get_user_by_app,
    set_user_by_app,
    get_app_by_user,
    set_app_by_user,
    get_aicontrol,
    set_aicontrol,
    start_findme,
    stop_findme,
    get_hardware,
    set_hardware,
    get_share_folder,

    check_pushbk_dir,
    get_pushbackup_sets,
    edit_pushbackup_sets,
    start_push_bk,
    get_push_bk_progress,
    stop_push_bk,
    remove_device,
    get_device_info,
    get_error_log,
    check,
    wan,
    get_task_log,
    get_ftpbp_log,
    get_extbk_error_log,
    get_amzs3_error_log,
    recycle_restore,
    recycle_empty
  }

  // numerical definition
  public static final String DEFAULT_ACCESS = "2";
  /**
   * ADM_PORT and ADM_PORT_SSL sit one apart at 8000 and 8001, while IP_PORT and HTTPS_IP_PORT use
   * the standard HTTP and HTTPS ports, 80 and 443.
   */
  public static final int ADM_PORT = 8000;
  public static final int ADM_PORT_SSL = 8001;
  public static final int IP_PORT = 80;
  public static final int HTTPS_IP_PORT = 443;
  public static final int CLOUD_PORT = 80;
  /**
   * This is a bare host name with no scheme, port or path; the port values are held separately in
   * CLOUD_PORT and HTTPS_CLOUD_PORT.
   */
  public static final String CLOUD_WEBSITE = "myasustor.com";
  public static final int HTTPS_CLOUD_PORT = 443;

  public static final int DATALIMIT = 100;

  // ui mission const
  public static final int EDIT_MODE = 1;
  /**
   * INIT_MODE at 0 and EDIT_MODE at 1 are distinct, so a mode int can hold only one of them at a
   * time.
   */
  public static final int INIT_MODE = 0;

  /**
   * These app paths start with "/apps/" rather than "/portal/apis/", except FILEEXPLORERCGI.
   */
  public static final String SOUNDSGOODCGI = "/apps/soundsgood/mbox.cgi";
  public static final String FILEEXPLORERCGI = "/portal/apis/fileExplorer/fileExplorer.cgi";
  public static final String SOUNDSGOODSENDCGI = "/apps/soundsgood/mboxsend.cgi";
  public static final String SOUNDSGOOD = "SoundsGood";
  /**
   * This field is not final, so it is read at run time and can be reassigned. Because it is a
   * dotted String, compareTo orders it by characters, not numerically: "1.0.10" sorts before
   * "1.0.2".
   */
  public static String SOUNDSGOOD_AVAILABLE_VERSION = "1.0.1.r453";
  public static final String TEMPERATURE_UNIT = "\ufffdXC";
  /**
   * LAN_SPEED_UNIT is "KB/s" with a lower-case s, while KBS further down is "KB/S"; equals()
   * treats the two as different.
   */
  public static final String FAN_UNIT = "RPM";
  public static final String PERCENT_UNIT = "%";
  public static final String WIFI_SPEED_UNIT = "Mb/s";
  public static final String LAN_SPEED_UNIT = "KB/s";

  public static final String KEY = "key";
  public static final String TIME = "time";
  public static final String CAMERA_NAME = "cameraName";
  public static final String CAMERA_LIST = "cameraList";
  public static final String STREAM_INFO = "streamInfo";


  /**
   * These two codes are 0 and 1 and do not overlap with each other.
   */
  public static final int FOOTER_PLAY_PAUSE = 0;
  public static final int FOOTER_GO_PLAYMAIN = 1;
  // From main activity to footer
  public static final String CURRENT_PAGE = "currentPage";
  /**
   * These are plain camel-case names with no underscore prefix, unlike the audio column names
   * above.
   */
  public static final String SONG_TABLE = "songTable";
  public static final String SONG_PATH_TABLE = "songPathTable";
  public static final String FOLDER_PATH = "folderPath";
  public static final String CURRENT_LIST = "currentPlayList";
  public static final String TEMP_MEDIA_FILE = "tempMediaFileTable";
  public static final String PLAYQUEUE = "playQueue";

  /**
   * Because it is declared as Object, this is not a compile-time constant. A variable of type
   * String cannot take it without a cast or toString(), even though the value is "users".
   */
  public static final Object DEFAULT_GROUP_USER = "users";

  /**
   * PACKAGE_NAME_AIDOWNLOAD_TAB is PACKAGE_NAME_AIDOWNLOAD followed by ".tab", so a startsWith
   * test on the shorter name also matches the longer one.
   */
  public static final String PACKAGE_NAME_AIMUSIC = "aimusics.main";
  public static final String PACKAGE_NAME_ADM = "as.arc.aicontrol";
  public static final String PACKAGE_NAME_AIVIDEO = "as.arc.aivideos";
  public static final String PACKAGE_NAME_AIDOWNLOAD = "as.arc.downloadcenter";
  public static final String PACKAGE_NAME_AIDOWNLOAD_TAB = "as.arc.downloadcenter.tab";
  public static final String PACKAGE_NAME_AIMUSIC_NEO = "com.velveza.aimusics";
  public static final String PACKAGE_NAME_AIDOWNLOAD_NEO = "com.velveza.aidownload";
  public static final String PACKAGE_NAME_AIFOTO_UPLOADER = "com.velveza.aifotouploader";
  public static final String PACKAGE_NAME_SURVEILLANCE = "com.velveza.aisecure";
  public static final String PACKAGE_NAME_PHOTOGALLERY = "aiphoto.init";
  public static final String PACKAGE_NAME_PHOTOGALLERY_NEO = "com.velveza.aifoto";
  /**
   * This path starts with "/api/", unlike the "/portal/apis/" and "/apps/" paths elsewhere in this
   * class.
   */
  public static final String PHOTO_GALLERY_LOGIN = "/api/user/login";
  public static final String NVR_VERSION = "nvrversion";
  public static final String PACKAGE_NAME_AIDATA = "com.velveza.aidata.phone";
  /**
   * App ids are Strings, "6" and "9", so they compare with equals(), not as numbers.
   */
  public static final String APPID_AIWATCH = "6";
  public static final String APPID_AISECURE = "9";
  public static final String MODE_RELAY = "MODE_RELAY";
  public static final String DEFAULT_SERVER_TYPE = "VELVEZA NAS";

  public static final String INDEX_CAMERA = "idxCamera";
  /**
   * The camera and recording paths share the "/apps/nvr/common/" prefix.
   */
  public static final String CGI_STREAM_INFO = "/apps/nvr/common/getStreamsInfo.cgi";
  public static final String CGI_RECORDING = "/apps/nvr/common/recmgr.cgi";
  public static final String CGI_PTZ_PRESET = "/apps/nvr/common/camera_ptz.cgi";
  public static final String CGI_CAMERA_LIST = "/apps/nvr/common/savecam.cgi";
  public static final String NEW = "new";
  public static final String NEW_NAME = "new_name";
  public static final String LED_BRIGHTNESS = "led_brightness";
  public static final String SERVER_SETTINGS = "serverSettings";
  public static final String LED_MODE = "led_mode";
  public static final String SHOWHOME = "showhome";
  public static final String SHOWRECYCLEBIN = "showrecyclebin";
  public static final String USERGRANT = "user-grant";
  public static final String SAHREFOLDERS = "share_folders";
  public static final String NAS_FOLDERS = "nas_folders";
  public static final String SAVE_FOLDER = "Images";
  /**
   * The three request codes, 1, 2 and 3, are distinct, so a result handler can tell them apart by
   * value alone.
   */
  public static final int REQUEST_CODE_EDIT_SERVER = 1;
  public static final int REQUEST_CODE_EDIT_CAMERA = 2;
  public static final int REQUEST_CODE_EDIT_RESOLUTION = 3;
  public static final String SERVER_INDEX = "serverIdx";
  public static final String ONSCREEN = "onScreen";
  public static final String LAN = "Lan";
  public static final String WIFI1 = "Wifi1";
  public static final String PREF = "AI_MUSICS_PREF";
  public static final String PREF_SONGLIST = "SongList";
  public static final String PREF_FAVORITE = "Fatorite";
  public static final String DIRECTION = "direction";
  public static final String PREF_RECEIVEAPNS = "receiveApns";
  public static final String PREF_MAPPED_PORT = "pref_mapped_port";
  public static final String PREF_GCM = "GCM";
  /**
   * The value is a single colon character.
   */
  public static final String COMMON = ":";

  public static final String ACCESS_LIST = "access_list";
  public static final String ACCESS_RESOURCE = "access_resource";
  public static final String ACCESS = "access";
  public static final String APP_TOKEN = "appToken";

  public static final String ASCEND = "ascend";
  public static final String ANONYMOUS = "anonymous";

  /**
   * ADMINCGI follows the same "/portal/apis/" prefix as LOGINCGI and LOGOUTCGI.
   */
  public static final String ADMINCGI = "/portal/apis/admin.cgi";
  public static final String ERROR_CODE = "error_code";
  public static final String NODE = "node";

  /**
   * LOGIN_CLOUD through LOGIN_EDIT run from 0 to 3 with no gaps or repeats.
   */
  public static final int LOGIN_CLOUD = 0;
  public static final int LOGIN_IP = 1;
  public static final int LOGIN_AUTO = 2;
  public static final int LOGIN_EDIT = 3;
  public static final String FOLDER_FORMAT = "folder_fmt";

  public static final String LOGIN_HOSTIP = "loginHostIP";
  public static final String LOGIN_RESULT = "loginResult";
  /**
   * RESULT_OK is 1 and RESULT_FAILED is 0, so the default value 0 of an uninitialized int field
   * reads as RESULT_FAILED.
   */
  public static final int RESULT_OK = 1;
  public static final int RESULT_FAILED = 0;

  /**
   * These rate units are upper-case throughout, such as "MB/S", while GB has no "/S" suffix.
   */
  public static final String KBS = "KB/S";
  public static final String GB = "GB";

  public static final String MBS = "MB/S";
  public static final String GBS = "GB/S";
  public static final String TBS = "TB/S";

  /**
   * From here on, most fields are plain static rather than static final, so they are not copied
   * into other classes at compile time and any code can reassign them. The value has the dotted
   * form used for Android intent actions.
   */
  public static String INTENT_FILTER = "android.intent.action.AIMUSIC";
  public static String ACT_SHOW = "show";
  /**
   * DEFAULT starts the chain below. Each later field is the previous one plus one, computed once
   * when the class initializes, so reassigning DEFAULT afterwards does not renumber the chain.
   */
  public static int DEFAULT = 0;

  /**
   * With DEFAULT at 0, SHOW_AUTO_SCAN_NAS is 1, CONFIRM_DELETE is 2, SHOW_VOLUME is 3, and so on.
   * Inserting a field in the middle of the chain raises every later value by one.
   */
  public static int SHOW_AUTO_SCAN_NAS = DEFAULT + 1;
  public static int CONFIRM_DELETE = SHOW_AUTO_SCAN_NAS + 1;
  public static int SHOW_VOLUME = CONFIRM_DELETE + 1;
  public static int SHOW_FOLDER = SHOW_VOLUME + 1;
  public static int RETURN_MAIN = SHOW_FOLDER + 1;
  public static int SHOW_EDIT = RETURN_MAIN + 1;
  public static int SHOW_MENU = SHOW_EDIT + 1;
  public static int SHOW_MASK = SHOW_MENU + 1;
  public static int WITHDRAW_MASK = SHOW_MASK + 1;
  public static int SONG_CHANGE = WITHDRAW_MASK + 1;
  public static int PLAY_NOW = SONG_CHANGE + 1;
  public static int DELETE_LIST = PLAY_NOW + 1;
  public static int CONTENT_GOTO = DELETE_LIST + 1;
  public static int INSERT_INTO = CONTENT_GOTO + 1;
  public static int PLAY_LATER = INSERT_INTO + 1;
  public static int ADD_TO_LIST = PLAY_LATER + 1;
  public static int ADD_TO_QUEUE = ADD_TO_LIST + 1;
  public static int BATCH_DELETE = ADD_TO_QUEUE + 1;
  public static int RANDOM_SONG = BATCH_DELETE + 1;
  public static int DOWNLOAD_COMPLETE = RANDOM_SONG + 1;
  public static int PLAY_NEXT = DOWNLOAD_COMPLETE + 1;
  public static int TIMER_UP = PLAY_NEXT + 1;
  public static int DOWNLOAD = TIMER_UP + 1;
  public static int UPDATE_DOWNLOAD_TASKLIST = DOWNLOAD + 1;
  public static int CLEAR_TASK = UPDATE_DOWNLOAD_TASKLIST + 1;
  public static int SERVERNAME_CALLBACK = CLEAR_TASK + 1;
  public static int SELECTE_ALL = SERVERNAME_CALLBACK + 1;
  public static int INDEX_CHANGE = SELECTE_ALL + 1;
  public static int MEDIA_START = INDEX_CHANGE + 1;
  public static int MEDIA_LOADING = MEDIA_START + 1;
  public static int MEDIA_FINISH = MEDIA_LOADING + 1;
  public static int NOTIFY_PLAY_PAUSE = MEDIA_FINISH + 1;
  public static int NOTIFY_PLAY_NEXT = NOTIFY_PLAY_PAUSE + 1;
  public static int NOTIFY_PLAY_PREVIOUS = NOTIFY_PLAY_NEXT + 1;
  public static int NOTIFY_UPDATE_UI = NOTIFY_PLAY_PREVIOUS + 1;
  public static int PLAYBACK_STATUS_CHANGED = NOTIFY_UPDATE_UI + 1;
  /**
   * Counting the chain from SHOW_AUTO_SCAN_NAS at 1, this last entry, the 37th, comes out at 37.
   */
  public static int MEDIAPLAYER_PREPARED = PLAYBACK_STATUS_CHANGED + 1;

  /**
   * The values 100 and 101 lie above the chain's highest value of 37, so they never collide with
   * it unless the chain grows past 99 entries.
   */
  public static int START_SHARE_FOLDER = 100;
  public static int START_FOLDER = 101;

  /**
   * These and the following names are ordinary mixed-case tokens that equals() matches by exact
   * case.
   */
  public static String DOWNLOAD_ID = "downloadId";
  public static String DOWNLOAD_LIMIT = "downloadLimit";

  public static String BROADCAST_SWITCH_LIVE_VIEW_TO_1CH = "switchTo1CH";
  public static String MESSAGE = "message";
  public static String BROADCAST_NEW_SERVER = "newServer";
  public static String BROADCAST_LOAD_EVENT = "loadingEvent";

  public static String INDEX = "index";
  public static String EVENT_TYPE = "eventType";
  public static String EVENT_DATE = "eventDate";
  public static String FROM_EVENT = "FromEvent";

  /**
   * PB_FILE_NAME is "FileName" without the "PB" prefix that the other values in this group carry.
   */
  public static String PB_LIST = "PBList";
  public static String PB_START_DATE = "PBStartDate";
  public static String PB_FILE_NAME = "FileName";
  public static String PB_LIST_INDEX = "idxPBList";
  public static String PB_CAMERA_LIST = "PBCameraList";

  public static String FROM_PB = "FromPB";
  public static String PLAYBACK_RESULT = "PlaybackResult";


  public static String HEADER = "header";
  public static String TRANSCODING_INDEX = "TranscodingIndex";
  public static String TO_EVENT_PAGE = "ToEventPage";


  /**
   * TWOWAYAUDIO_PORT is a String name, while PORT_TWOWAY below is the int 60000. At 60000 it lies
   * within the valid TCP port range of 0 to 65535.
   */
  public static String TWOWAYAUDIO_PORT = "TwoWayAudioPort";
  public static final int PORT_TWOWAY = 60000;
}
