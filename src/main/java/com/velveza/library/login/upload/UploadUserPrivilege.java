/*
 * Keeps a separate static copy of user identity, session id and one selected album with its
 * privilege code for upload work, independent of the main login privilege state. setAlbum
 * overwrites all six album fields together, so updating only one of them means passing the current
 * values of the rest back in.
 */
package com.velveza.library.login.upload;

public class UploadUserPrivilege {
	public static  String  userName = null;
	public static  String  clientId = null;
	public static  String  user_session_id = null;
	public static  String  name = null;
	public static  String  id = null;
	public static  String  description = null;
	public static  String  display_mode = null;
	public static  String  photo_order = null;
	public static  String  privilege = null;
	
	/**
	 * Codes are compared as text, for example MANAGER is "4" and ADMIN_ACCOUNT is "999"; none of
	 * them is final.
	 */
	public static  String  NO_PRIVILEGE = "0";
	public static  String  READ_ONLY = "1";
	public static  String  UPLOAD = "2";
	public static  String  MANAGER = "4";
	public static  String  ADMIN_ACCOUNT = "999";
	
	public static String getClientId() {
		return clientId;
	}
	public static void setClientId(String clientId) {
		UploadUserPrivilege.clientId = clientId;
	}
	public static String getUserName() {
		return userName;
	}
	public static void setUserName(String userName) {
		UploadUserPrivilege.userName = userName;
	}
	public static String getUserSessionId() {
		return user_session_id;
	}
	public static void setUserSessionId(String user_session_id) {
		UploadUserPrivilege.user_session_id = user_session_id;
	}
	
	
	public static boolean isUserAccount()
	{
		// Treats every session id other than "999" (in any case) as an ordinary user; with no
		// session id set, the call throws NullPointerException.
		return !getUserSessionId().equalsIgnoreCase(ADMIN_ACCOUNT);
	}
	
	
	public static String getAlbumName() {
		return name;
	}
	public static String getAlbumId() {
		return id;
	}
	public static String getAlbumDescription() {
		return description;
	}
	public static String getAlbumDisplayMode() {
		return display_mode;
	}
	public static String getAlbumOrder() {
		return photo_order;
	}
	public static String getAlbumPrivilege() {
		return privilege;
	}
	public static void setAlbum(String id , String name,String description,String display_mode,String photo_order, String privilege){
		UploadUserPrivilege.id = id;
		UploadUserPrivilege.name = name;
		UploadUserPrivilege.description = description;
		UploadUserPrivilege.display_mode = display_mode;
		UploadUserPrivilege.photo_order = photo_order;
		UploadUserPrivilege.privilege = privilege;
	}
	
 
}
