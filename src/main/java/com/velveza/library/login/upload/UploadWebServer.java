/*
 * Holds the upload connection state as static fields: base and upload URLs, cookies, PHP session
 * id, version and server details. Unlike WebServer, getIpUrl here always returns the stored base
 * address and ignores the redirect flag. The redirect URL is reached only through
 * getRedirectedUrl, which falls back to getIpUrl when none is stored.
 */
package com.velveza.library.login.upload;

import org.apache.http.cookie.Cookie;

public class UploadWebServer {
	private static String ipUrl = null;
	public static String php_ssid = null;
	private static String ipUploadUrl = null;
	public static Cookie cookie = null ;
	
	public static String redirectedUrl = null ;
	public static boolean isRedirected = false ;
	
	
	public static String getRedirectedUrl() {
		return (redirectedUrl==null) ? getIpUrl() : redirectedUrl;
	}
	public static void setRedirectedUrl(String redirectedUrl) {
		UploadWebServer.redirectedUrl = redirectedUrl;
	}
	public static boolean isRedirected() {
		return isRedirected;
	}
	public static void setRedirected(boolean isRedirected) {
		UploadWebServer.isRedirected = isRedirected;
		// Clearing the flag also drops any stored redirect URL, so turning it back on later needs
		// a fresh setRedirectedUrl call, or getRedirectedUrl falls back to the base address.
		if (isRedirected==false) setRedirectedUrl(null);
	}
	public static void setPhpSSID(String value)
	{
		php_ssid = value;
	}
	public static String getPhpSSID()
	{
		return php_ssid;
	}
	
	public static Cookie getCookie()
	{
		return cookie;
	}
	public static Cookie upload_cookie = null;
	
	public static String version = null;
	public static String ipPort = null;	
	public static String wanIp = null;	
	public static String serverName = null;
	public static String description = null;
	
	public static String getVersion() {
          // Removes dots, then takes three characters: "3.1.0" yields "310", but a shorter result
          // such as "2.1" to "21" throws StringIndexOutOfBoundsException, and a null version
          // throws NullPointerException.
          return version.replace(".","").substring(0,3);
	}
	

	public static void setVersion(String version) {
		UploadWebServer.version = version;
	}

	public static void setCookie(Cookie _cookie)
	{
		UploadWebServer.cookie = _cookie;
	}
	public static void setUploadCookie(Cookie _cookie)
	{
		UploadWebServer.upload_cookie = _cookie;
	}
	
	public static String getUploadIpUrl(){
		return ipUploadUrl;
	}
	
	public static String getIpUrl(){
		return ipUrl; 
	}

	public static void setUploadIpUrl(String ip){
		ipUploadUrl = ip;
	}
	public static void setIpUrl(String ip){
		UploadWebServer.ipUrl = ip;
	}
	
	public static String getIpPort(){
		return ipPort;
	}
	public static void setIpPort(String ip){
		UploadWebServer.ipPort = ip;
	}
	
	public static String getWanIp(){
		return wanIp;
	}
	public static void setWanIp(String ip){
		UploadWebServer.wanIp = ip;
	}
	public static String getServerName() {
		return serverName;
	}
	public static void setServerName(String serverName) {
		UploadWebServer.serverName = serverName;
	}
	public static String getDescription() {
		return description;
	}
	public static void setDescription(String description) {
		UploadWebServer.description = description;
	}
	
	
	
	


}
