/*
 * Holds the album form state in static fields, so every caller in the process shares one copy. The
 * editor screen fills these fields through the setters before saving and reads them to choose its
 * branches. When the screen is left, clearConfig wipes the album-form part. For access and
 * privilege, an empty string is its own value and means keep the original setting.
 */
package com.velveza.aifoto.album_edit;

import java.io.Serializable;

public class AlbumConfig implements Serializable {

	private static final long serialVersionUID = 2352920092667300867L;

	public static String CONFIG_BROWSE_ALBUM_ID = null;
	public static String CONFIG_BROWSE_ALBUM_NAME = null;
	public static String CONFIG_ALBUM_NAME = null;
	public static String CONFIG_ALBUM_DESCRIPTION = null;
	public static String CONFIG_ALBUM_ACCESS = null;
	public static String CONFIG_ALBUM_PASSWORD = null;
	public static String CONFIG_ALBUM_PRIVILEGE = null;
	/**
	 * Starts true, so the access and privilege rows show unless some caller sets it to false
	 * before the editor opens.
	 */
	public static boolean CONFIG_ALBUM_IS_ACCESS_VALID = true;
	public static boolean CONFIG_BROWSE_IS_ADAPT_CHILD = false;
	public static boolean CONFIG_IS_FIRST_LAYER = false;

	
	public static boolean isFirstLayer(){
		return CONFIG_IS_FIRST_LAYER;
	}

	public static void setIsFirstLayer(boolean isFirstLayer){
		CONFIG_IS_FIRST_LAYER = isFirstLayer;
	}
	
	
	public static boolean isAdaptChild(){
		return CONFIG_BROWSE_IS_ADAPT_CHILD;
	}

	public static void setAdaptChild(boolean isAdaptChild){
		CONFIG_BROWSE_IS_ADAPT_CHILD = isAdaptChild;
	}
	
	
	public static boolean getIsAccessValid(){
		return CONFIG_ALBUM_IS_ACCESS_VALID;
	}

	public static void setIsAccessValid(boolean isAccessValid){
		CONFIG_ALBUM_IS_ACCESS_VALID = isAccessValid;
	}
	
	
	public static void setBrowseAlbumId(String browseAlbumId){
		CONFIG_BROWSE_ALBUM_ID = browseAlbumId;
	}
	
	public static void setBrowseAlbumName(String browseAlbumName){
		CONFIG_BROWSE_ALBUM_NAME = browseAlbumName;
	}


	public static void setName(String name){
		CONFIG_ALBUM_NAME = name;
	}
	
	public static void setDescription(String description){
		CONFIG_ALBUM_DESCRIPTION = description;
	}
	
	public static void setAccess(String access){
		CONFIG_ALBUM_ACCESS = access;
	}
	
	public static void setPassword(String password){
		CONFIG_ALBUM_PASSWORD = password;
	}
	
	public static void setPrivilege(String privilege){
		CONFIG_ALBUM_PRIVILEGE = privilege;
	}
	
	
	/**
	 * Resets only the five album-form fields; the browse id and name and the three flags keep
	 * their values, so a later editor opening still sees the same layer and access-valid state.
	 */
	public static void clearConfig(){
		CONFIG_ALBUM_NAME = null;
		CONFIG_ALBUM_DESCRIPTION = null;
		CONFIG_ALBUM_ACCESS = null;
		CONFIG_ALBUM_PASSWORD = null;
		CONFIG_ALBUM_PRIVILEGE = null;		
	}
}
