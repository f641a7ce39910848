/*
 * Collects string constants used as keys for passing values, alongside small enums naming kinds of
 * action, login, backup and app change. Only the key text matters at run time. A stored value is
 * found only by the identical, case-sensitive string, so changing one of these strings separates
 * code that writes a value from code that reads it.
 */
package com.velveza.library.login;

public class BundleKey {
	public static final String IP = "ip";
	public static final String MODEL = "model";
	public static final String PORT = "port";
	public static final String NAME = "name";
	public static final String SHOWNAME= "showName";
	public static final String TYPE = "type";
	public static final String ID = "id";
	public static final String SID = "sid";
	public static final String ACTIONTYPE = "actionType";
	public static final String PID = "pid";
	public static final String FROMACTIVITY = "fromActivity";
	public static final String FAVORITE_INDEX = "favorite_index";
	public static final String TASKNAME = "taskName";
	public static final String SERIALNUMBER = "serialnumber";
	/**
	 * Nested enums are static types whose ordinal() values follow declaration order, so inserting
	 * a constant mid-list shifts every later ordinal.
	 */
	public static enum actionType {
		FAVORITE, AUTO, CLOUD, HOST
	};
	public static final String VID = "vid";
	public static final String VERSION = "version";
	public static final String SELECTDIRNAME = "select_dir_name";
	public static final String SELECTDIRPATH = "select_dir_path";
	public static final String ITEM_INDEX = "item_index";
	public static final String ITEM_NAME = "item_name";
	public static final String ITEM_GENERAL = "item_general";
	public static final String LIST_TYPE = "list_type";
	public static final String VALUE_TYPE = "value_type";
	public static final String FROM = "from";
	public static final String USER = "user";
	public static enum onlineFromAct {
		ONLINE_USER, BLOCK_LIST
	};
	public static final String NEW = "new";
	public static final String DELETEMODE = "delete_mode";
	public static final String LISTVIEW_INDEX = "listview_index";
	public static final String MENU_INDEX = "menu_index";
	public static final String VOLUME_INDEX = "volume_index";
	public static final String PACKAGE = "package";
	public static final String DATE = "date";
	public static final String BACKUPACT = "backupAction";
	public static enum backupAct {
		START, ABORT
	};
	public static final String LOGINTYPE = "loginType";
	public static enum loginType {
		CLOUD, HOST, AUTO, DDNS, AAE, P2P
	};
	public static final String PROTOCOL = "protocol";
	public static final String APPACT = "AppAction";
	public static enum appAct {
		ENABLE, DISABLE
	};

	/**
	 * These keys use mixed case, so they do not match lower-case spellings of the same words.
	 */
	public static final String APK_ACCOUNT = "Apk_Account";
	public static final String APK_PASSWORD = "Apk_Password";
	public static final String APK_MAC = "Apk_Mac";
	public static final String APK_SSL = "Apk_SSL";
	public static final String APK_HOST = "Apk_Host";
	public static final String APK_PORT = "Apk_Port";
	public static final String APK_CLOUDID = "Apk_CloudId";
	public static final String APK_IS_CLOUDID = "Apk_Is_CloudId";
	public static final String HTTPENABLED = "httpenabled";
	public static final String HTTPSENABLED = "httpsenabled";
	public static final String HTTPPORT = "httpport";
	public static final String HTTPSPORT = "httpsport";

	/**
	 * The constant's name and its text differ; the key actually stored is HOSTID, so callers must
	 * go through the constant rather than its name.
	 */
	public static final String PUSH_MACADDR = "HOSTID";
	public static final String ACCESS_RESOURCE = "access_resource";
	public static final String MENU_MASK = "menu_mask";
}
