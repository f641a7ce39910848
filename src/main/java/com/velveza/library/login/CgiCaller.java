/*
 * Posts form-encoded requests to a photo-gallery server and returns the reply body as a string,
 * turning failures into a JSON error object or a localized network-error text. A login goes
 * through photo_gallery_login to cgi_return_msg and on to sendPostDataToInternet. That method
 * first probes the server with isServerReachable, then posts through an Apache HTTP client. It
 * stores the first returned cookie in WebServer or UploadWebServer, in LoginTool's cookie maps
 * keyed by the lower-cased URL prefix, and in this object. Admin-CGI, logout and GET calls later
 * read that map entry and send it as PHPSESSID, so the same host must be logged in first. The
 * isUploading flag picks which pair of cookie stores the request paths use. Most blocking requests
 * are paired with an InterruptThread that tears the connection down after ten seconds.
 */
package com.velveza.library.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.velveza.library.login.upload.UploadWebServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Sends CGI requests to the photo-gallery API and keeps the session cookies
 * returned by the server.
 */

public class CgiCaller {
	String TAG = CgiCaller.class.getName();
	
	CgiMapBuilder cgiMapBuilder;
	/**
	 * Gates the verbose Log and System.out output. It is false by default and this class never
	 * sets it, so those branches only run if a caller changes the field.
	 */
	boolean mDebugMode = false;

	
	
	/**
	 * Overwritten on each photo_gallery_login call with the login path, so it holds the path of
	 * the last login rather than a per-request value.
	 */
	String API;
	

	Context context;
	/**
	 * Path segment used to build the login path and to strip that path back out of URLs when
	 * deriving cookie-map keys. The lookups in the DDNS methods write the same text out literally
	 * instead of using this field.
	 */
	String Photo_gallery = "photo-gallery";

	/**
	 * Session cookie most recently received by sendPostDataToInternet on this instance, read back
	 * through getCookie.
	 */
	Cookie mSavedCookie;
	
	/**
	 * Fixed at construction. When true, cookie reads and writes go to UploadWebServer and
	 * LoginTool.mUploadCookieMap; when false, to WebServer and LoginTool.mCookieMap.
	 */
	private boolean isUploading = false;

	
	public CgiCaller(Context context){
		this.context = context;
		cgiMapBuilder = new CgiMapBuilder();
	}
	public CgiCaller(Context context,boolean isUploading){
		this.context = context;
		cgiMapBuilder = new CgiMapBuilder();
		this.isUploading = isUploading;
	}
	
	public String photo_gallery_login(String ipUrl,
			Map<String, Object> valueMap){
		
		API = "/" + Photo_gallery + "/api/user/login";

		String uriApi = ipUrl + API;
		return cgi_return_msg(context, uriApi, valueMap);
	}


	
	
	
	/**
	 * Returns "mobile" when the mobile network is connected or connecting, otherwise "wifi" when
	 * Wi-Fi is, otherwise null. Mobile wins when both are up, and the two Log.e calls only report
	 * state.
	 */
	public String checkNetworkType() {
		
		// for check network type. 
		
		String mNetworkType = null;
		ConnectivityManager conMan = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Network type 0 is ConnectivityManager.TYPE_MOBILE. A null NetworkInfo for it is treated
		// as UNKNOWN, which counts as not connected below.
		NetworkInfo.State mobile = conMan.getNetworkInfo(0) != null ? conMan.getNetworkInfo(0).getState() : NetworkInfo.State.UNKNOWN;// mobile ConnectivityManager.TYPE_MOBILE
		Log.e(TAG, mobile == NetworkInfo.State.CONNECTED
				|| mobile == NetworkInfo.State.CONNECTING ? 
						"Mobile network enabled" : "Mobile network disabled");
		NetworkInfo.State wifi = conMan.getNetworkInfo(1).getState(); // wifi
		Log.e(TAG, wifi == NetworkInfo.State.CONNECTED
				|| wifi == NetworkInfo.State.CONNECTING ? 
						"Wifi network enabled" : "Wifi network disabled");
		if (mobile == NetworkInfo.State.CONNECTED
				|| mobile == NetworkInfo.State.CONNECTING) {
			mNetworkType = "mobile";
		} else {
			if (wifi == NetworkInfo.State.CONNECTED
					|| wifi == NetworkInfo.State.CONNECTING){
				mNetworkType = "wifi";
			}
		}
		return mNetworkType;
	}

	/**
	 * Delegates to ConnectionDetector with the application context. sendPostDataToInternet and
	 * postDataForDDNS use it as a connectivity gate before building a client.
	 */
	private boolean haveInternet() {
		ConnectionDetector cd = new ConnectionDetector(
				context.getApplicationContext());
		return cd.isConnectingToInternet();
	}
	
	@SuppressLint("TrulyRandom")
	public static final void trustAllHosts() {
		try {
			javax.net.ssl.TrustManager[] trustAllCerts = new javax.net.ssl.TrustManager[] { new VelvezaX509TrustManager(
					null) };
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustAllCerts, new java.security.SecureRandom());
			HttpsURLConnection
					.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
/**
 * Returns false when there is no active connected network, when the URL is malformed, or when
 * connecting or reading the status throws an IOException. Any HTTP status, including 4xx and 5xx,
 * still counts as reachable, because the status only selects a log line.
 */
public static boolean isServerReachable(Context context,String uriAPI) {
		
		ConnectivityManager connMan = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean exists = true;
		NetworkInfo netInfo = connMan.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			try {
				Log.v("isServerReachable","Test connection reachable to : " + uriAPI);
				URL urlServer = new URL(uriAPI);
				HttpURLConnection urlc_Test = (HttpURLConnection) urlServer.openConnection();
		        urlc_Test.setUseCaches(false);
		        HttpURLConnection urlConn;
				if(uriAPI.startsWith("https")){
					trustAllHosts();
					HttpsURLConnection httpsConn = (HttpsURLConnection) urlServer.openConnection();
					httpsConn.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			        urlConn = httpsConn;
				} else {
					urlConn = (HttpURLConnection) urlServer
							.openConnection();
				}
				// The watchdog disconnects urlConn after ten seconds, which ends a connect or
				// status read still blocked at that point; the resulting IOException makes the
				// method return false.
				InterruptThread mInterrupt = new InterruptThread(
		        		Thread.currentThread(),urlConn);
		        Thread t1 = new Thread(mInterrupt);
		        t1.start();
				urlConn.connect();
				// Dividing by 100 groups codes by class, e.g. 302/100 = 3 < 4 while 404/100 = 4.
				// Both branches log the same text, so the class has no effect on the result.
				if(urlConn.getResponseCode() / 100 < 4){
					Log.v("isServerReachable","getResponseCode is" + urlConn.getResponseCode() + " with " + uriAPI);
				}else{
					Log.v("isServerReachable","getResponseCode is" + urlConn.getResponseCode() + " with " + uriAPI);
				}
			} catch (MalformedURLException e1) {
				Log.v("isServerReachable","MalformedURLException " + uriAPI);
				exists = false;
				e1.printStackTrace();
			} catch (IOException e) {
				Log.v("isServerReachable","IOException " + uriAPI);
				exists = false;
				e.printStackTrace();
			}
		}else{
			// Either reason leads to false; the two checks only decide which message is logged.
			if(netInfo == null){
				Log.v("isServerReachable","netInfo is null with " + uriAPI);
			}else if(!netInfo.isConnected()){
				Log.v("isServerReachable","netInfo is not connected with " + uriAPI);
			}
			exists = false;
		}
		return exists;
	}

	/**
	 * Returns the response body on HTTP 200, and a JSON error string from replaceErrorMsg in every
	 * other handled case. Exceptions raised while building or sending the request are caught and
	 * converted, so callers normally see a string rather than a throw.
	 */
	public String sendPostDataToInternet(Context activity,String uriAPI, Map<String, Object> valueMap) throws Exception {
		if(mDebugMode){
			Log.i(TAG,"sendPostDataToInternet");
		}
		String mResponseText = null;
		// Milliseconds, applied to both the connect timeout and the socket read timeout of the
		// client below.
		int timeout = 10000; 		
		// A failed reachability probe short-circuits to the network-error JSON without building a
		// client or touching any cookie store.
		if(!isServerReachable(activity,uriAPI)){
			if(mDebugMode){
			Log.i(TAG,"Server is not Reachable via " + uriAPI);
			}
			mResponseText = replaceErrorMsg("network-error");
		}else{

			if(mDebugMode){
			Log.i(TAG,"Server is Reachable via " + uriAPI);
			}
			try {
				// A second connectivity check after the probe; when ConnectionDetector reports no
				// connection, the request is skipped and the network-error JSON is returned.
				if (haveInternet()) {
					HttpParams httpParams = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParams,timeout);
					HttpConnectionParams.setSoTimeout(httpParams, timeout);
					HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
					KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
					trustStore.load(null, null);
					
					SSLSocketFactory sslSocketFactory = new SSLSocketFactoryEx(trustStore);
					sslSocketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
					// The port numbers are the Apache client's defaults for each scheme when the
					// URL names no port of its own.
					SchemeRegistry registry = new SchemeRegistry();
					registry.register(new Scheme("http", new PlainSocketFactory(), 80));
					registry.register(new Scheme("https", sslSocketFactory, 443));
					ThreadSafeClientConnManager
							multiThreadedConnectionManager = new ThreadSafeClientConnManager(
									httpParams, registry);
					DefaultHttpClient HttpClient = new DefaultHttpClient(
							multiThreadedConnectionManager, httpParams);

					// A fresh cookie store per request, so the cookies read after execute are only
					// those the server set during this exchange.
					BasicHttpContext httpContext = new BasicHttpContext();
					CookieStore cookieStore = new BasicCookieStore();
					httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
					HttpPost httpRequest = new HttpPost(uriAPI);
					List<NameValuePair> params = new ArrayList<NameValuePair>();

					// Keys and values are converted with toString, so a null in valueMap throws
					// here. The generic handler below catches it and turns its message into the
					// error JSON.
					for (Map.Entry<String, Object> entry : valueMap.entrySet()) {
						String key = entry.getKey().toString();
						
						String urlValue = java.net.URLEncoder.encode(entry.getValue().toString(),"UTF-8");
						urlValue = urlValue.replace("+", "%20");
						params.add(new BasicNameValuePair(key, urlValue));
					}
					StringBuilder sb = new StringBuilder();
					for (Iterator<NameValuePair> i = params.iterator(); i
							.hasNext();) {
						sb.append(i.next().toString());
						if (i.hasNext()) {
							sb.append("&");
						}
					}
					
					httpRequest.setEntity(new UrlEncodedFormEntity(params));
			        // Started just before execute. After ten seconds it aborts the post and shuts
			        // down the connection manager, so a request still in flight ends with an
			        // exception caught below.
			        InterruptThread mInterrupt = new InterruptThread(
			        		Thread.currentThread(),httpRequest,HttpClient);
			        Thread t1 = new Thread(mInterrupt);
			        t1.start();
			        HttpResponse httpResponse = HttpClient.execute(httpRequest,
							httpContext);

					List<Cookie> cookies = cookieStore.getCookies();
					if (cookies != null) {
						if(mDebugMode){
							System.out.println("=========================");
							for (int n = 0; n < cookies.size(); n++) {
								Log.d(TAG, "Cookie " + n + " : " + cookies.get(n));
								Log.d(TAG, "httpRequest.getURI() : "
										+ httpRequest.getURI());
								Log.d(TAG, "httpResponse statusCode: "
										+ httpResponse.getStatusLine()
												.getStatusCode());
							}
							System.out.println("=========================");
						}
						// Only the first cookie is used; any further cookies the server set are
						// ignored.
						if (cookies.size() > 0) {
							if(isUploading){
								// While LoginTool reports no successful login yet, the cookie is
								// pushed into the matching web server. revive_session selects its
								// upload-cookie slot instead of its normal one.
								if (!LoginTool.mLoginSuccess) {
									if (LoginTool.revive_session) {
										UploadWebServer.setUploadCookie(cookies.get(0));
									} else {
										UploadWebServer.setCookie(cookies.get(0));
									}
								}
							}else{
								if (!LoginTool.mLoginSuccess) {
									if (LoginTool.revive_session) {
										WebServer.setUploadCookie(cookies.get(0));
									} else {
										WebServer.setCookie(cookies.get(0));
									}
								}
							}
							
							// Stored on this instance whatever the login state, so getCookie
							// returns it after any successful exchange that set a cookie.
							setCookie(cookies.get(0));
							
							if(isUploading){
								if(LoginTool.mUploadCookieMap != null){
									if (LoginTool.revive_session) {
										LoginTool.mUploadCookieMap.put("upload_" + uriAPI.replace(("/" + Photo_gallery + "/api/user/login"),"").toLowerCase(), cookies.get(0));
									}
									else {
										LoginTool.mUploadCookieMap.put(uriAPI.replace(("/" + Photo_gallery + "/api/user/login"),"").toLowerCase(), cookies.get(0));
									}
								}
							}else{
								if(LoginTool.mCookieMap != null){
									if (LoginTool.revive_session) {
										LoginTool.mCookieMap.put("upload_" + uriAPI.replace(("/" + Photo_gallery + "/api/user/login"),"").toLowerCase(), cookies.get(0));
									}
									else {
										LoginTool.mCookieMap.put(uriAPI.replace(("/" + Photo_gallery + "/api/user/login"),"").toLowerCase(), cookies.get(0));
									}
								}
							}
							
						}
					} else {
						Log.d(TAG, String.valueOf(httpRequest.getURI())
								+ " cookie is null");
					}
					// On 200 the whole body is read. If it contains "</div>", everything up to and
					// including the last ">" is dropped. For example,
					// "<div>warn</div>{\"success\":true}" becomes "{\"success\":true}".
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						mResponseText = EntityUtils.toString(httpResponse
								.getEntity());
						if(mResponseText.contains("</div>")){
							int lastindex = mResponseText.lastIndexOf(">");
							mResponseText = mResponseText.substring(lastindex+1);
							
						}
					} else {
						// Any non-200 status is reported as network-error JSON whatever the body
						// holds.
						mResponseText = replaceErrorMsg("network-error");
					}
				} else {
					mResponseText = replaceErrorMsg("network-error");
				}
			} catch (ClientProtocolException ex) {
				if(mDebugMode){Log.d(TAG, "Exception:" + ex.getMessage());}
				ex.printStackTrace();
				mResponseText = replaceErrorMsg("ClientProtocolException");
			} catch (Exception ex) {
				if(mDebugMode){Log.d(TAG, "Exception:" + ex.getMessage());}
				ex.printStackTrace();
				mResponseText = replaceErrorMsg(ex.getMessage());
			}
		}
		return mResponseText;
	}

	
	public void setCookie(Cookie mCookie){
		mSavedCookie = mCookie;
	}
	
	public Cookie getCookie(){
		return mSavedCookie;
	}
	
	/**
	 * Wraps a failure text in a JSON object with success false and error_code 8888, choosing
	 * error_msg by the first matching rule. Null or empty becomes the connection-timeout string,
	 * and two known socket messages become localized strings. The localized or the literal
	 * network-error text becomes "network-error", and anything else is passed through.
	 */
	private String replaceErrorMsg(String eMsg){
		if(mDebugMode){
			Log.i(TAG,"replaceErrorMsg:" + eMsg);
		}
		String result = null;
		if (eMsg == null || eMsg.length() == 0) {
			result = "{ \"success\": false, \"error_msg\": \""+ context.getString(R.string.CONNECTION_TIMEOUT) +"\", \"error_code\": 8888 }";
		}else if(eMsg.contains("Host name may not be null")){
			result = "{ \"success\": false, \"error_msg\": \""+ context.getString(R.string.HOST_NAME_MAY_NOT_BE_NULL) +"\", \"error_code\": 8888 }";
		}else if(eMsg.contains("No route to host")){
			result = "{ \"success\": false, \"error_msg\": \""+ context.getString(R.string.NO_ROUTE_TO_HOST) +"\", \"error_code\": 8888 }";
		}else if(eMsg.equalsIgnoreCase(context.getString(R.string.NETWORK_ERROR))){
			result = "{ \"success\": false, \"error_msg\": \""+ "network-error" +"\", \"error_code\": 8888 }";
		}else if(eMsg.equalsIgnoreCase("network-error")){
			result = "{ \"success\": false, \"error_msg\": \""+ "network-error" +"\", \"error_code\": 8888 }";
		}else{
			// Double quotes are swapped for single quotes so the message cannot end the JSON
			// string early; for example, say "x" becomes say 'x'.
			String showInfo = eMsg.replace('"', '\'');
			result = "{ \"success\": false, \"error_msg\": \""+ showInfo +"\", \"error_code\": 8888 }";
		}
		if(mDebugMode){
			Log.i(TAG,"return result:" + result);
		}
		return result;
	}

	
	/**
	 * Posts a logout through postDataLogoutConnection with the given cookie, or with the stored
	 * one when mCookie is null. A null reply or a bare "network-error" becomes the localized
	 * NETWORK_ERROR text. An exception's message is returned as is, and may be null.
	 */
	public String cgi_return_msg_logout(Context context,
			String uriAPI, Map<String, Object> valueMap, Cookie mCookie){
		String result = null;
		try {
			result = postDataLogoutConnection(context,uriAPI, valueMap, mCookie);
			if(mDebugMode){Log.v(TAG, "cgi_return_msg_logout return : " + result + " from " + uriAPI);}
			if(result != null)
			{
				if(result.equalsIgnoreCase("network-error"))
				{
					result = context.getResources().getString(R.string.NETWORK_ERROR);
				}
			}
			else
			{
				result = context.getResources().getString(R.string.NETWORK_ERROR);
			}
		} catch (Exception e) {			
			if(mDebugMode){Log.e(TAG, "doInBackground Exception:" + e.getMessage());}
			result = e.getMessage();
			e.printStackTrace();
		}
		return result;
		
	}
	

	
	/**
	 * Routes by URL. Paths containing the admin CGI or logout endpoints go to
	 * postDataForDDNSConnection, which reuses a stored session cookie; everything else, including
	 * login, goes to sendPostDataToInternet, which obtains one. Only the first path returns the
	 * bare "network-error" text, which is mapped to the localized message here.
	 */
	public String cgi_return_msg(Context context,
			String uriAPI, Map<String, Object> valueMap) {
		String result = null;
		try {
			if(uriAPI.contains("/photo-gallery/api/adm/cgi")
					|| uriAPI.contains("/photo-gallery/api/user/logout")){
				result = postDataForDDNSConnection(context,uriAPI, valueMap);	
			}else{
				result = sendPostDataToInternet(context, uriAPI, valueMap);
				
			}
			if(mDebugMode){Log.v(TAG, "cgi_return_msg return : " + result + " from " + uriAPI);}
			if(result != null)
			{
				if(result.equalsIgnoreCase("network-error"))
				{
					result = context.getResources().getString(R.string.NETWORK_ERROR);
				}
			}
			else
			{
				result = context.getResources().getString(R.string.NETWORK_ERROR);
			}
		} catch (Exception e) {			
			if(mDebugMode){Log.e(TAG, "doInBackground Exception:" + e.getMessage());}
			// Exceptions from either path are returned as their raw message rather than JSON. One
			// example is the IOException HttpURLConnection raises from getInputStream on a 4xx or
			// 5xx status.
			result = e.getMessage();
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Builds the two entries the admin CGI call takes: "uri" names the ddns.cgi script, and "post"
	 * holds JSON text with the act and the current User.sid. For example, actType "get" gives
	 * {"act":"get","sid":"<sid>"}. Both values are inserted without escaping, so actType must not
	 * contain double quotes.
	 */
	public Map<String, String> cgi_acttype_map_photo_gallery(String actType) {
		String post = "{\"act\":\"" + actType + "\",\""
				+ "sid" + "\":\"" + User.sid + "\"}";
		Map<String, String> valueMap = new HashMap<String, String>();
		valueMap.put("uri", "/portal/apis/settings/ddns.cgi");
		valueMap.put("post", post);
		return valueMap;
	}


	/**
	 * Watchdog run on its own thread. After sleeping ten seconds, it disconnects the URLConnection
	 * or aborts the HttpPost and shuts down the client's connection manager, depending on which
	 * constructor supplied them. It does this whether or not the request has already finished.
	 */
	public static class InterruptThread  implements Runnable{
		Thread parent = null;
		URLConnection con = null;
		HttpPost mHttpPost = null;
		DefaultHttpClient mHttpClient = null;
 
		public InterruptThread(Thread t,URLConnection tCon){
			parent = t;
			con = tCon;
		}

		public InterruptThread(Thread t,HttpPost tmHttpPost,DefaultHttpClient tmHttpClient){
			parent = t;
			mHttpPost = tmHttpPost;
			mHttpClient = tmHttpClient;
		}
		@Override
		public void run(){
			if(con != null){
				try{
					// An interrupt ends the sleep early and the teardown then runs at once, since
					// the catch only swallows the exception.
					Thread.sleep(10000);
				}catch(InterruptedException e){}
				((HttpURLConnection)con).disconnect();
				Log.v("InterruptThread","con disconnect : " + con.getURL());
			}else if(mHttpPost != null){
				try{
					Thread.sleep(10000);
				}catch(InterruptedException e){}
				mHttpPost.abort();
				// Shutting down the manager closes every connection the client still holds, so the
				// client cannot serve further requests afterwards.
				mHttpClient.getConnectionManager().shutdown();
				Log.v("InterruptThread","mHttpClient shutdown");
			}
		}
	}
	
	
	/**
	 * Sends an authenticated POST through HttpURLConnection. It looks up the session cookie stored
	 * at login and pushes it into the matching web server, sends it as PHPSESSID, writes the form
	 * body, then reads the whole reply. The URL must contain "/photo-gallery", or the substring
	 * call throws, and the same host must have logged in beforehand.
	 */
	public String postDataForDDNSConnection(Context activity,
			String uriAPI, Map<String, Object> valueMap) throws Exception{
		if(mDebugMode){Log.i(TAG,"postDataForDDNSConnection");}
		URL urlServer = new URL(uriAPI);
        HttpURLConnection urlConn;

        HttpURLConnection urlc_Test = (HttpURLConnection) urlServer.openConnection();
        urlc_Test.setUseCaches(false);
		
        //SSL		
		if(uriAPI.startsWith("https")){
			trustAllHosts();
			HttpsURLConnection httpsConn = (HttpsURLConnection) urlServer.openConnection();
			httpsConn.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
	        urlConn = httpsConn;
		} else {
			urlConn = (HttpURLConnection) urlServer.openConnection();
		}

		
		Cookie mCookie;
		
		if(isUploading){
			mCookie = LoginTool.mUploadCookieMap.get(
					uriAPI.substring(0, uriAPI.indexOf("/photo-gallery")).toLowerCase());
			UploadWebServer.setCookie(mCookie);
		}else{
			mCookie = LoginTool.mCookieMap.get(
					uriAPI.substring(0, uriAPI.indexOf("/photo-gallery")).toLowerCase());
			WebServer.setCookie(mCookie);			
		}
		
		
		if(mDebugMode){
			
			if(mCookie != null){
				Log.v(TAG, "(postDDNSC)URL : " + uriAPI);
				Log.v(TAG, "(postDDNSC)Cookie session : " + mCookie.getValue());
				Log.v(TAG, "(postDDNSC)Cookie domain : " + mCookie.getDomain());
			}else{
				Log.v(TAG, "(postDDNSC)Cookie for " + uriAPI + " is NULL !!!");
			}
		}
		
		urlConn.setRequestMethod("POST");
		urlConn.setDoOutput(true);
        // Only the cookie's value is sent, under the fixed name PHPSESSID, whatever name the
        // server originally gave it.
        urlConn.setRequestProperty("Cookie", "PHPSESSID=" + mCookie.getValue());
		
		List<NameValuePair> post_params = new ArrayList<NameValuePair>();
		
		for (Map.Entry<String, Object> entry : valueMap.entrySet()) {
			String key = entry.getKey().toString();
			String value = entry.getValue().toString();
			String urlValue = java.net.URLEncoder.encode(value,"UTF-8");
			urlValue = urlValue.replace("+", "%20");
			post_params.add(new BasicNameValuePair(key, urlValue));
		}
		
		// getOutputStream connects implicitly, so the method, doOutput and the Cookie header must
		// all be set before this call. The later connect call is then ignored.
		OutputStream os = urlConn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));
        writer.write(getQuery(post_params));
        writer.flush();
        writer.close();
        os.close();
        
        String mResponseText = null;
        
        // Disconnects the connection after 10 seconds as a timeout
        InterruptThread mInterrupt = new InterruptThread(
        		Thread.currentThread(),urlConn);
        // The ten-second watchdog disconnects urlConn, which ends a response read that is still
        // blocked.
        Thread t1 = new Thread(mInterrupt);
        t1.start();
        
        urlConn.connect();
        
        
        // getInputStream throws an IOException for statuses of 400 and above, so the network-error
        // branch below is reached only for other non-200 codes such as 204. readLine drops line
        // breaks, so a multi-line reply comes back joined into one line.
        InputStream mInputStream = urlConn.getInputStream();
        BufferedReader mBufferedReader = new BufferedReader(
				new InputStreamReader(mInputStream));
        StringBuilder mResult = new StringBuilder();
		String line = null;
		while((line = mBufferedReader.readLine()) != null){
			mResult.append(line);
		}
        if (urlConn.getResponseCode() == 200){
			mResponseText = mResult.toString();
		} else {
			mResponseText = "network-error";
		}
        return mResponseText;

	}
	/**
	 * Same request flow as postDataForDDNSConnection. The difference is that a non-null mCookie
	 * from the caller is used as is; only a null one triggers the stored-cookie lookup and the
	 * web-server update.
	 */
	public String postDataLogoutConnection(Context activity,
			String uriAPI, Map<String, Object> valueMap,Cookie mCookie) throws Exception{
		if(mDebugMode){Log.i(TAG,"postDataForDDNSConnection");}
		URL urlServer = new URL(uriAPI);

		
		HttpURLConnection urlConn = (HttpURLConnection) urlServer.openConnection();
        urlConn.setUseCaches(false);
		
		
		//SSL		
		if(uriAPI.startsWith("https")){
			trustAllHosts();
			HttpsURLConnection httpsConn = (HttpsURLConnection) urlServer.openConnection();
			httpsConn.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
	        urlConn = httpsConn;
		} else {
			urlConn = (HttpURLConnection) urlServer.openConnection();
		}
		

		if(mCookie == null){
		if(isUploading){
			mCookie = LoginTool.mUploadCookieMap.get(
				uriAPI.substring(0, uriAPI.indexOf("/photo-gallery")).toLowerCase());
			UploadWebServer.setCookie(mCookie);
		}else{
			mCookie = LoginTool.mCookieMap.get(
				uriAPI.substring(0, uriAPI.indexOf("/photo-gallery")).toLowerCase());
			WebServer.setCookie(mCookie);			
		}
		}
		
		
		if(mDebugMode){
			
			if(mCookie != null){
				Log.v(TAG, "(postDDNSC)URL : " + uriAPI);
				Log.v(TAG, "(postDDNSC)Cookie session : " + mCookie.getValue());
				Log.v(TAG, "(postDDNSC)Cookie domain : " + mCookie.getDomain());
			}else{
				Log.v(TAG, "(postDDNSC)Cookie for " + uriAPI + " is NULL !!!");
			}
		}
		
		urlConn.setRequestMethod("POST");
		urlConn.setDoOutput(true);
        urlConn.setRequestProperty("Cookie", "PHPSESSID=" + mCookie.getValue());
		
		List<NameValuePair> post_params = new ArrayList<NameValuePair>();
		
		for (Map.Entry<String, Object> entry : valueMap.entrySet()) {
			String key = entry.getKey().toString();
			String value = entry.getValue().toString();

			String urlValue = java.net.URLEncoder.encode(value,"UTF-8");
			urlValue = urlValue.replace("+", "%20");

			post_params.add(new BasicNameValuePair(key, urlValue));
		}
		
		OutputStream os = urlConn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));
        writer.write(getQuery(post_params));
        writer.flush();
        writer.close();
        os.close();
        
        String mResponseText = null;
        
        
        InterruptThread mInterrupt = new InterruptThread(
        		Thread.currentThread(),urlConn);
        Thread t1 = new Thread(mInterrupt);
        t1.start();
        
        
        urlConn.connect();
        InputStream mInputStream = urlConn.getInputStream();
        BufferedReader mBufferedReader = new BufferedReader(
				new InputStreamReader(mInputStream));
        StringBuilder mResult = new StringBuilder();
		String line = null;
		while((line = mBufferedReader.readLine()) != null){
			mResult.append(line);
		}
        if (urlConn.getResponseCode() == 200){
			mResponseText = mResult.toString();
		} else {
			mResponseText = "network-error";
		}
        return mResponseText;

	}
	/**
	 * Sends the form fields and the stored session id as a GET query string. No Cookie header is
	 * sent, and neither web server is updated. The lookup key and the "/photo-gallery"
	 * precondition match postDataForDDNSConnection.
	 */
	public String postDataForDDNSConnectionGET(Context activity,
			String uriAPI, Map<String, Object> valueMap) throws Exception{
		if(mDebugMode){Log.i(TAG,"postDataForDDNSConnection");}


		Cookie mCookie;
		
		if(isUploading){
			mCookie = LoginTool.mUploadCookieMap.get(
					uriAPI.substring(0, uriAPI.indexOf("/photo-gallery")).toLowerCase());
		}else{
			mCookie = LoginTool.mCookieMap.get(
					uriAPI.substring(0, uriAPI.indexOf("/photo-gallery")).toLowerCase());
		}
		
		
		
		List<NameValuePair> post_params = new ArrayList<NameValuePair>();
		
		for (Map.Entry<String, Object> entry : valueMap.entrySet()) {
			String key = entry.getKey().toString();
			String value = entry.getValue().toString();
			String urlValue = java.net.URLEncoder.encode(value,"UTF-8");
			urlValue = urlValue.replace("+", "%20");
			post_params.add(new BasicNameValuePair(key, urlValue));
		}

		// For example, a=1 gives "a=1&PHPSESSID=<value>". An empty valueMap makes getQuery return
		// "", so the query becomes "&PHPSESSID=<value>".
		String mParams = getQuery(post_params);
		mParams += "&" + "PHPSESSID=" + mCookie.getValue();

		uriAPI = uriAPI + "?" + mParams;
		
		URL urlServer = new URL(uriAPI);
		HttpURLConnection urlConn = (HttpURLConnection) urlServer.openConnection();
        urlConn.setUseCaches(false);
				
		//SSL		
		if(uriAPI.startsWith("https")){
			trustAllHosts();
			HttpsURLConnection httpsConn = (HttpsURLConnection) urlServer.openConnection();
			httpsConn.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
	        urlConn = httpsConn;
		} else {
			urlConn = (HttpURLConnection) urlServer.openConnection();
		}
		
		urlConn.setRequestMethod("GET");
		urlConn.setDoOutput(true);
		urlConn.setDoInput(true);
        
        String mResponseText = null;
		
        InterruptThread mInterrupt = new InterruptThread(
        		Thread.currentThread(),urlConn);
        Thread t1 = new Thread(mInterrupt);
        t1.start();
 
        
        urlConn.connect();
        InputStream mInputStream = urlConn.getInputStream();
        BufferedReader mBufferedReader = new BufferedReader(
				new InputStreamReader(mInputStream));
        StringBuilder mResult = new StringBuilder();
		String line = null;
		while((line = mBufferedReader.readLine()) != null){
			mResult.append(line);
		}
        if (urlConn.getResponseCode() == 200){
			mResponseText = mResult.toString();
		} else {
			mResponseText = "network-error";
		}
        return mResponseText;

	}	
	
	
	 /**
	  * Joins pairs as name=value separated by "&", URL-encoding both sides with UTF-8. For
	  * example, [(a,"1"),(b,"x y")] gives "a=1&b=x+y", and an empty list gives "".
	  */
	 private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
	    {
	        StringBuilder result = new StringBuilder();
	        boolean first = true;

	        for (NameValuePair pair : params)
	        {
	            if (first)
	                first = false;
	            else
	                result.append("&");

	            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
	            result.append("=");
	            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
	        }

	        return result.toString();
	    }
	  
	/**
	 * Apache-client variant of the authenticated POST. The stored map cookie is used, or the web
	 * server's current cookie when the map has none, and it is placed in a fresh cookie store for
	 * this request only. It starts no watchdog thread. It returns "network-error" when offline or
	 * on a non-200 status, and the raw exception message on failure.
	 */
	@Deprecated
	public String postDataForDDNS(Context activity,
			String uriAPI, Map<String, Object> valueMap) throws Exception{
		if(mDebugMode){Log.i(TAG,"postDataForDDNS");}
		String mResponseText = null;
		try {
			int timeout = 10000; 

			if (haveInternet()) {
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams,timeout);
				HttpConnectionParams.setSoTimeout(httpParams, timeout);
				HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
				KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				trustStore.load(null, null);
				
				SSLSocketFactory sslSocketFactory = new SSLSocketFactoryEx(trustStore);
				sslSocketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http", new PlainSocketFactory(), 80));
				registry.register(new Scheme("https", sslSocketFactory, 443));
				ThreadSafeClientConnManager
						multiThreadedConnectionManager = new ThreadSafeClientConnManager(
								httpParams, registry);
				DefaultHttpClient HttpClient = new DefaultHttpClient(
						multiThreadedConnectionManager, httpParams);

				Cookie mCookie;
				
				if(isUploading){
					mCookie = LoginTool.mUploadCookieMap.get(
						uriAPI.substring(0, uriAPI.indexOf("/photo-gallery")).toLowerCase());
				}else{
					mCookie = LoginTool.mCookieMap.get(
						uriAPI.substring(0, uriAPI.indexOf("/photo-gallery")).toLowerCase());
				}
				
				
				if(mDebugMode){
					
					if(mCookie != null){
						Log.v(TAG, "(postDDNS)URL : " + uriAPI);
						Log.v(TAG, "(postDDNS)Cookie session : " + mCookie.getValue());
						Log.v(TAG, "(postDDNS)Cookie domain : " + mCookie.getDomain());
					}else{
						Log.v(TAG, "(postDDNS)Cookie for " + uriAPI + " is NULL !!!");
					}
				}
				
				BasicHttpContext httpContext = new BasicHttpContext();
				CookieStore cookieStore = new BasicCookieStore();
				
				if(isUploading){
					if(mCookie == null){
						mCookie = UploadWebServer.cookie;
					}
					cookieStore.addCookie(mCookie);
				}else{
					if(mCookie == null){
						mCookie = WebServer.cookie;
					}
					cookieStore.addCookie(mCookie);
				}
				
				httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
				HttpPost httpRequest = new HttpPost(uriAPI);
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				for (Map.Entry<String, Object> entry : valueMap.entrySet()) {
					String key = entry.getKey().toString();
					
					String urlValue = java.net.URLEncoder.encode(entry.getValue().toString(),"UTF-8");
					urlValue = urlValue.replace("+", "%20");
					params.add(new BasicNameValuePair(key, urlValue));
				}
				StringBuilder sb = new StringBuilder();
				for (Iterator<NameValuePair> i = params.iterator(); i
						.hasNext();) {
					sb.append(i.next().toString());
					if (i.hasNext()) {
						sb.append("&");
					}
				}
				
				httpRequest.setEntity(new UrlEncodedFormEntity(params));
				HttpResponse httpResponse = HttpClient.execute(httpRequest,
						httpContext);

				if(mDebugMode){
					Log.d(TAG, "httpResponse statusCode: "
						+ httpResponse.getStatusLine()
								.getStatusCode());
				}
					
					
				if(mDebugMode){	
					Header[] headers = httpResponse.getAllHeaders();
			        for (int i = 0; i < headers.length; i++) {
			        	Log.v(TAG, "name(postDDNS) : " + headers[i].getName());
			        	Log.v(TAG, "value(postDDNS) : " + headers[i].getValue());
			        }
				}
			        
				// Same trailing-markup stripping as sendPostDataToInternet: on 200, text up to the
				// last ">" is dropped when the body contains "</div>".
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					mResponseText = EntityUtils.toString(httpResponse
							.getEntity());
					if(mResponseText.contains("</div>")){
						int lastindex = mResponseText.lastIndexOf(">");
						mResponseText = mResponseText.substring(lastindex+1);
						
					}
				} else {
					mResponseText = "network-error";
				}
			} else {
				mResponseText = "network-error";
			}
		} catch (Exception ex) {
			if(mDebugMode){Log.d(TAG, "Exception:" + ex.getMessage());}
			ex.printStackTrace();
			mResponseText = ex.getMessage();
		}
		return mResponseText;
	}
	
	 private class SSLSocketFactoryEx extends SSLSocketFactory {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			
			public SSLSocketFactoryEx(KeyStore truststore)
					throws NoSuchAlgorithmException, KeyManagementException,
					KeyStoreException, UnrecoverableKeyException {
				super(truststore);
				TrustManager tm = new VelvezaX509TrustManager(null);
				sslContext.init(null, new TrustManager[]{tm}, null);
			
			}
			@Override
			public Socket createSocket(Socket socket, String host, int port,
					boolean autoClose) throws IOException, UnknownHostException {
				return sslContext.getSocketFactory().createSocket(socket, host,
						port, autoClose);
			}
			@Override
			public Socket createSocket() throws IOException {
				return sslContext.getSocketFactory().createSocket();
			}
		}
}
