/*
 * Mirrors the login user record for the upload side, keeping its own static copy of the account,
 * server, credentials and host details so they can differ from the main login values. All fields
 * start null and are shared by every caller in the process.
 */
package com.velveza.library.login.upload;

public class UploadUser {
	/**
	 * Public fields can be written directly, which skips the lower-casing applied by setAccount.
	 */
	public static String accountDisplay=null;
	public static String serverName=null;
	public static String port =null;
	public static String host= null;
	public static String account=null;
	public static String password= null;
	public static String sid= null;
	public static String isAdminGroup= null;
	public static String model= null;
	public static String hostId= null;
	
	public static String getAccountDisplay() {
		return accountDisplay;
	}
	public static void setAccountDisplay(String accountDisplay) {
		UploadUser.accountDisplay = accountDisplay;
	}
	public static String getServerName() {
		return serverName;
	}
	public static void setServerName(String serverName) {
		UploadUser.serverName = serverName;
	}
	public static String getPort() {
		return port;
	}
	public static void setPort(String port) {
		UploadUser.port = port;
	}
	public static String getHost() {
		return host;
	}
	public static void setHost(String host) {
		UploadUser.host = host;
	}
	public static String getAccount() {
		return account;
	}
	
		public static void setAccount(String account) {
			// Lower-cases the account on the way in, so "Alice" is stored as "alice"; passing null
			// throws NullPointerException before anything is assigned.
			UploadUser.account = account.toLowerCase();
		}
		
	
	public static String getPassword() {
		return password;
	}
	public static void setPassword(String password) {
		UploadUser.password = password;
	}
	public static String getSid() {
		return sid;
	}
	public static void setSid(String sid) {
		UploadUser.sid = sid;
	}
	
	public static String getIsAdminGroup() {
		return isAdminGroup;
	}
	public static void setIsAdminGroup(String isAdminGroup) {
		UploadUser.isAdminGroup = isAdminGroup;
	}
	
	public static String getModel() {
		return model;
	}
	public static void setModel(String model) {
		UploadUser.model = model;
	}
	
	public static String getHostId() {
		return hostId;
	}
	public static void setHostId(String hostId) {
		UploadUser.hostId = hostId;
	}
	
}
