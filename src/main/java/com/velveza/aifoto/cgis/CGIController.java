/*
 * Client for a photo-gallery web API. A shared controller posts form-encoded requests carrying a
 * PHP session cookie, turns the JSON replies into ItemFile, ItemComment, ItemTag, ItemExif and
 * ItemPrivilege beans, and reacts to failures. Most requests go through cgi_result, which posts
 * over HttpURLConnection and replaces a logged-out reply with a canned error carrying code 5000.
 * Each inner AbstractAsyncTask builds its URL from WebServer.getIpUrl() in doInBackground and
 * keeps a success flag and parsed lists in its own fields; most of them pass a failed result to
 * ErrorHandler, which shows a toast and then either broadcasts a logout or probes the server. The
 * download and upload tasks queue rows through TaskDBHelper and call startTransaction before they
 * start DownloadHelper or UploadHelper, and the session state they rely on lives in LoginTool,
 * WebServer, UserPrivilege and UploadUserPrivilege.
 */
package com.velveza.aifoto.cgis;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.velveza.aifoto.Global;
import com.velveza.aifoto.MainActivity;
import com.velveza.aifoto.R;
import com.velveza.aifoto.beans.BroadcastType;
import com.velveza.aifoto.beans.ItemComment;
import com.velveza.aifoto.beans.ItemExif;
import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.beans.ItemPrivilege;
import com.velveza.aifoto.beans.ItemTag;
import com.velveza.aifoto.database.DBHelper;
import com.velveza.aifoto.fragments.FragmentOnlineBrowse;
import com.velveza.aifoto.utilities.AsyncImageFileLoader;
import com.velveza.aifoto.utilities.LocalTool;
import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.library.login.AlertDialogManager;
import com.velveza.library.login.VelvezaX509TrustManager;
import com.velveza.library.login.ConnectionDetector;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.UserPrivilege;
import com.velveza.library.login.WebServer;
import com.velveza.library.login.upload.UploadUserPrivilege;
import com.velveza.library.login.upload.UploadWebServer;
import com.velveza.task.database.TaskDBHelper;
import com.velveza.task.define.TaskInfo;
import com.velveza.ui.downloadhelper.DownloadHelper;
import com.velveza.ui.downloadhelper.DownloadService;
import com.velveza.ui.uploadhelper.UploadHelper;
import com.velveza.ui.utilities.UITool;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpResponse;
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
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CGIController {

	private static final String TAG = CGIController.class.getName();

	/**
	 * Volatile, so the double-checked locking in getInstance publishes a fully built controller to
	 * other threads.
	 */
	private static volatile CGIController instance;
	/**
	 * Used for resources, toasts, the database helpers and the connection check. getInstance keeps
	 * the context from its first call, so setContext is the only way to swap it on the shared
	 * instance.
	 */
	private Context context;
	private String mHost; // photo-gallery root of the server
	
	/**
	 * Creates the shared controller lazily. The second null check inside the lock stops two
	 * threads that both saw null from each building an instance. The context argument only counts
	 * on the very first call; later calls return the existing controller with its original
	 * context.
	 */
	public static CGIController getInstance(Context context) {
		if (instance == null) {
			synchronized (CGIController.class) {
				if (instance == null) {
					instance = new CGIController(context);
				}
			}

		}

		return instance;
	}

	/**
	 * Public, so callers can also build a separate controller that does not share the singleton's
	 * context. mHost is computed once here, so a later change to WebServer's address is not
	 * reflected in it.
	 */
	public CGIController(Context context) {
		this.context = context;
		this.mHost = WebServer.getIpUrl()
				+ "/photo-gallery";
	}

    public void setContext(Context context) {
        this.context = context;
    }

	/**
	 * Posts the values to the API and maps a logged-out session or a network
	 * error to the matching result.
	 * 
	 * @param valueMap
	 *            : Common Value Map
	 * @param uriAPI
	 *            : Common URL
	 * @return the response, or null on failure
	 */

	public String cgi_result_connection(Map<String, Object> valueMap,
			String uriAPI) {
		// Starts as null, so any failure before the assignment, or any exception caught below,
		// yields null. Callers must treat null as a failed request.
		String json_result = null;
		try {
			// Throws for a URL without "/photo-gallery", for a missing cookie and for a null map
			// value; the catch below turns each of these into null.
			json_result = sendPostDataToInternetConnection(context, uriAPI,
					valueMap);
			if (json_result!=null) {
				// The cheap contains test skips JSON parsing for replies that lack the key,
				// including non-JSON text, so those pass through unchanged.
				if (json_result.contains("sess-user-id")) {
					JSONObject mJson = new JSONObject(json_result);
					// A JSON null reads back as the text "null" through optString, so a session id
					// of -1 or of JSON null both count as logged out.
					if (mJson.optString("sess-user-id").equalsIgnoreCase("-1")
							|| mJson.optString("sess-user-id")
									.equalsIgnoreCase("null")) {
						// The canned body carries error code 5000. ErrorHandler maps that code to
						// the session-timeout message and broadcasts a logout, so every task using
						// cgi_result reacts to an expired session in the same way.
						json_result = "{\"success\":false,\"sess-user-id\":null,\"error\":{\"code\":5000,\"message\":\"User not login\"}}";
					}
				}
				// The "network-error" sentinel becomes the localized NETWORK_ERROR text. That text
				// is not JSON, so ErrorHandler shows it raw and then runs checkConnection.
				if (json_result.equalsIgnoreCase("network-error")) {
					json_result = context
							.getResources()
							.getString(R.string.NETWORK_ERROR);
				}
			}
		} catch (Exception e) {
			// execption return value will be null, so you need check the return
			// value.
			json_result = null;
			e.printStackTrace();
		}
		return json_result;
	}

	/**
	 * Same post-processing as cgi_result_connection, but the request goes through
	 * sendPostDataToInternetConnectionCreateAlbum, which authenticates with
	 * WebServer.upload_cookie instead of the login cookie map.
	 */
	public String cgi_result_connection_instant_create_album(
			Map<String, Object> valueMap, String uriAPI) {
		String json_result = null;
		try {
			json_result = sendPostDataToInternetConnectionCreateAlbum(context,
					uriAPI, valueMap);
			if (json_result!=null) {
				if (json_result.contains("sess-user-id")) {
					JSONObject mJson = new JSONObject(json_result);
					if (mJson.optString("sess-user-id").equalsIgnoreCase("-1")
							|| mJson.optString("sess-user-id")
									.equalsIgnoreCase("null")) {
						json_result = "{\"success\":false,\"sess-user-id\":null,\"error\":{\"code\":5000,\"message\":\"User not login\"}}";
					}
				}
				if (json_result.equalsIgnoreCase("network-error")) {
					json_result = context
							.getResources()
							.getString(R.string.NETWORK_ERROR);
				}
			}
		} catch (Exception e) {
			// execption return value will be null, so you need check the return
			// value.
			json_result = null;
			e.printStackTrace();
		}
		return json_result;
	}

	/**
	 * Posts the values to the API over the HTTP connection.
	 * 
	 * @param valueMap
	 *            : Common Value Map
	 * @param uriAPI
	 *            : Common URL
	 * @return the response, or null on failure
	 */
	public String cgi_result(Map<String, Object> valueMap, String uriAPI) {
		// Single entry point used by the search, list, info, comment, tag and privilege tasks
		// below. It returns the processed reply text or null.
		return cgi_result_connection(valueMap, uriAPI);
	}

	public String cgi_result_instant_create_album(Map<String, Object> valueMap,
			String uriAPI) {
		// Entry point for calls that must use the upload session cookie rather than the cookie
		// looked up by host.
		return cgi_result_connection_instant_create_album(valueMap, uriAPI);
	}

	/**
	 * Unlike the two wrappers above, this does not rewrite a logged-out reply. If
	 * instantUploadRevive throws, the result stays null because json_result is never assigned.
	 */
	public String cgi_result_instantUploadRevive(String uriAPI) {
		String json_result = null;
		try {
			json_result = instantUploadRevive(context, uriAPI);
			if (json_result != null) {
				// instantUploadRevive returns this sentinel when there is no network or the status
				// is not 200; it is swapped for the localized NETWORK_ERROR text.
				if (json_result.equalsIgnoreCase("network-error")) {
					json_result = context
							.getResources()
							.getString(R.string.NETWORK_ERROR);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json_result;
	}

	public String sendPostDataToInternetSocket(Context activity, String uriAPI,
			Map<String, Object> valueMap) throws Exception {
		// Used as the read timeout on the socket. The connect itself in the Socket constructor
		// uses the platform default.
		int TIMEOUT = 30 * 1000;

		String mUrl = WebServer.getIpUrl().replace("http://", "").replace("https://", "")
				.replace(":" + WebServer.getIpPort(), "");
		Socket mSocket = null;
		try {
			// Without connectivity the method returns null at once, without resolving the host.
			if (haveInternet()) {
				/* Resolve the server address */
				InetAddress serverIp = InetAddress.getByName(mUrl);
				mSocket = new Socket(serverIp, Integer.parseInt(WebServer
						.getIpPort()));
				mSocket.setSoTimeout(TIMEOUT);
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(mSocket.getOutputStream()));
				// Builds the same name/value list as the HttpURLConnection path and writes it
				// through getQuery as the only bytes sent.
				List<NameValuePair> post_params = new ArrayList<NameValuePair>();
				for (Map.Entry<String, Object> entry : valueMap.entrySet()) {
					String key = entry.getKey().toString();
					String value = entry.getValue().toString();
					String urlValue = URLEncoder.encode(value, "UTF-8");
					urlValue = urlValue.replace("+", "%20");

					post_params.add(new BasicNameValuePair(key, urlValue));
				}
				writer.write(getQuery(post_params));
				writer.flush();
				// Half-closes the socket so the server sees end of input while the reply can still
				// be read on the same socket.
				mSocket.shutdownOutput();
				InputStream mInputStream = mSocket.getInputStream();
				StringBuilder result = new StringBuilder();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(mInputStream));
				String mBufferLine;
				// readLine drops line breaks, so a multi-line reply comes back joined into one
				// string.
				while ((mBufferLine = reader.readLine()) != null) {
					result.append(mBufferLine);
				}
				mSocket.close();
				return result.toString();
			} else {
				return null;
			}
		} catch (Exception e) {
			// On any failure the socket is closed before returning null. An IOException thrown by
			// close itself escapes, because the method is declared to throw Exception.
			if (mSocket != null) {
				mSocket.close();
			}
			e.printStackTrace();
			return null;
		}
	}

	
	@SuppressLint("TrulyRandom")
	public static final void trustAllHosts() {
		try {

			// Trust manager used for the HTTPS connections
			TrustManager[] trustAllCerts = new TrustManager[] { new VelvezaX509TrustManager(
					null) };

			// Install it as the default SSL socket factory
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustAllCerts, new SecureRandom());
			// Replaces the process-wide default factory, so it affects every HttpsURLConnection
			// opened afterwards, not just the one built by the caller.
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Session Revive
     * 
     * @param mCookie
     *            mCookie
     * @return
     */

    public String sessionRevive(Cookie mCookie, boolean isUpload) {
        // The upload flag picks which identity the revive uses: UploadUserPrivilege for the
        // instant-upload session, UserPrivilege for the browsing session. A null or empty client
        // id or user name returns null before any network access.
        if (isUpload) {
            if ((UploadUserPrivilege.getClientId()==null) || (UploadUserPrivilege.getClientId().equalsIgnoreCase(""))) {
                Log.v(TAG, "Session revive for InstantLogin, client id failed");
                return null;
            }
            
            if ((UploadUserPrivilege.getUserName()==null) || (UploadUserPrivilege.getUserName().equalsIgnoreCase(""))) {
                Log.v(TAG, "Session revive for InstantLogin, user name failed");
                return null;
            }
        } else {
            if ((UserPrivilege.getClientId()==null) || (UserPrivilege.getClientId().equalsIgnoreCase(""))) {
                Log.v(TAG, "Session revive, client id failed");
                return null;
            }
            
            if ((UserPrivilege.getUserName()==null) || (UserPrivilege.getUserName().equalsIgnoreCase(""))) {
                Log.v(TAG, "Session revive, user name failed");
                return null;
            }
        }

        Log.v(TAG, "Session revive");

        String uriAPI;
        // Both sessions revive against the same polling path, but on different servers:
        // UploadWebServer for uploads, WebServer for browsing.
        if (isUpload) {
            uriAPI = UploadWebServer.getIpUrl() + "/photo-gallery/api/polling";
        } else {
            uriAPI = WebServer.getIpUrl() + "/photo-gallery/api/polling";
        }

        try {
            if (haveInternet()) {
                // Shorter than the 30-second timeouts used by the other request methods, applied
                // to both connect and read.
                int TIMEOUT = 10 * 1000;
                HttpResponse httpResponse = null;
                HttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
                HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
                HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
                // An empty key store, loaded with no stream and no password, is handed to
                // SSLSocketFactoryEx.
                KeyStore trustStore = KeyStore.getInstance(KeyStore
                        .getDefaultType());
                trustStore.load(null, null);
                SSLSocketFactory sslSocketFactory = new SSLSocketFactoryEx(
                        trustStore);
                sslSocketFactory
                        .setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

                // Registers http on 80 and https on 443 as scheme defaults. A URL with an explicit
                // port still uses that port with the matching scheme's factory.
                SchemeRegistry registry = new SchemeRegistry();
                registry.register(new Scheme("http",
                        new PlainSocketFactory(), 80));
                registry.register(new Scheme("https", sslSocketFactory, 443));

                ThreadSafeClientConnManager multiThreadedConnectionManager = new ThreadSafeClientConnManager(
                        httpParams, registry);
                DefaultHttpClient HttpClient = new DefaultHttpClient(
                        multiThreadedConnectionManager, httpParams);

                HttpContext httpContext = new BasicHttpContext();
                // A fresh cookie store holding only the supplied cookie, so this request carries
                // exactly that session and nothing else.
                CookieStore cookieStore = new BasicCookieStore();
                cookieStore.addCookie(mCookie);

                httpContext.setAttribute(ClientContext.COOKIE_STORE,
                        cookieStore);

                HttpPost httpRequest = new HttpPost(uriAPI);

                List<NameValuePair> params = new ArrayList<NameValuePair>();

                // The server receives client_id and login_as from the identity chosen above. Each
                // value is URL-encoded with spaces as %20 before it goes into the form entity.
                Map<String, Object> map = new HashMap<String, Object>();
                if (isUpload) {
                    map.put("client_id", UploadUserPrivilege.getClientId());
                    map.put("login_as", UploadUserPrivilege.getUserName());
                } else {
                    map.put("client_id", UserPrivilege.getClientId());
                    map.put("login_as", UserPrivilege.getUserName());
                }

                // set the parameter
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    String key = entry.getKey().toString();
                    String urlValue = URLEncoder.encode(entry.getValue()
                            .toString(), "UTF-8");
                    urlValue = urlValue.replace("+", "%20");
                    params.add(new BasicNameValuePair(key, urlValue));
                }

                StringBuilder sb = new StringBuilder();
                for (Iterator<NameValuePair> iterator = params.iterator(); iterator
                        .hasNext();) {
                    sb.append(iterator.next().toString());
                    if (iterator.hasNext()) {
                        sb.append("&");
                    }
                }

                httpRequest.setEntity(new UrlEncodedFormEntity(params));
                httpResponse = HttpClient
                        .execute(httpRequest, httpContext);
                // The body is returned whatever the HTTP status, unlike sendPostDataToInternet,
                // which checks for 200.
                String jsonResult = EntityUtils.toString(httpResponse.getEntity());
                Log.d(TAG, "Session revive Response : " + jsonResult);
                return jsonResult;
            } else {
                return null;
            }
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

	/**
	 * Posts the values with the session cookie of the login cookie map.
	 * 
	 * @return the response, or null on a connection error
	 */
	public String sendPostDataToInternetConnection(Context activity,
			String uriAPI, Map<String, Object> valueMap) throws Exception {
		HttpURLConnection conn = null;
		URL url = null;
		try {
			// A malformed URL ends in the MalformedURLException catch and a null result.
			url = new URL(uriAPI);
			conn = (HttpURLConnection) url.openConnection();

			// For https the connection is opened again as an HttpsURLConnection after
			// trustAllHosts has replaced the default socket factory; for http it is opened again
			// as a plain connection. Either way, the connection from the first openConnection call
			// above is replaced.
			if (uriAPI.startsWith("https")) {
				trustAllHosts();
				HttpsURLConnection https = (HttpsURLConnection) url
						.openConnection();
				https.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
				conn = https;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}

			Cookie mCookie = LoginTool.mCookieMap.get(uriAPI.substring(0,
					uriAPI.indexOf("/photo-gallery")).toLowerCase());
			if (mCookie == null) {
				// Falls back to the cookie stored under the configured server URL exactly as
				// WebServer returns it, without lowercasing.
				mCookie = LoginTool.mCookieMap.get(WebServer.getIpUrl());
			}

			// If neither lookup found a cookie, this dereference throws NullPointerException. It
			// is not caught below, so cgi_result_connection turns it into a null result.
			conn.setRequestProperty("Cookie", "PHPSESSID=" + mCookie.getValue());
			// Both timeouts are 30 seconds. A timeout surfaces as an IOException and yields null.
			conn.setReadTimeout(30000 /* milliseconds */);
			conn.setConnectTimeout(30000 /* milliseconds */);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			List<NameValuePair> post_params = new ArrayList<NameValuePair>();
			for (Map.Entry<String, Object> entry : valueMap.entrySet()) {
				String key = entry.getKey().toString();
				// A null map value throws NullPointerException here. Tasks that put an unset field
				// into the map therefore end with a null result instead of a request.
				String value = entry.getValue().toString();
				String urlValue = URLEncoder.encode(value, "UTF-8");
				urlValue = urlValue.replace("+", "%20");

				post_params.add(new BasicNameValuePair(key, urlValue));
			}

			// The body must be fully written and closed before the reply is read. Getting the
			// output stream already connects, so the later connect() call has no effect.
			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, "UTF-8"));
			writer.write(getQuery(post_params));
			writer.flush();
			writer.close();
			os.close();

			conn.connect();
			// For HTTP error statuses, getInputStream throws IOException, so any status of 400 or
			// above ends in a null result.
			InputStream mInputStream = conn.getInputStream();

			StringBuilder result = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					mInputStream));
			String mBufferLine;
			// Lines are concatenated without separators, which is harmless for a JSON reply.
			while ((mBufferLine = reader.readLine()) != null) {
				result.append(mBufferLine);
			}

			return result.toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Posts the values with the upload session cookie.
	 * 
	 * @return the response, or null on a connection error
	 */
	public String sendPostDataToInternetConnectionCreateAlbum(Context activity,
			String uriAPI, Map<String, Object> valueMap) throws Exception {
		HttpURLConnection conn = null;
		URL url = null;
		try {
			url = new URL(uriAPI);
			conn = (HttpURLConnection) url.openConnection();

			if (uriAPI.startsWith("https")) {
				trustAllHosts();
				HttpsURLConnection https = (HttpsURLConnection) url
						.openConnection();
				https.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
				conn = https;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}

			// Always the upload session's cookie. A null upload_cookie throws on the next line,
			// and the caller maps that to null.
			Cookie mCookie = WebServer.upload_cookie;

			conn.setRequestProperty("Cookie", "PHPSESSID=" + mCookie.getValue());
			conn.setReadTimeout(30000 /* milliseconds */);
			conn.setConnectTimeout(30000 /* milliseconds */);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			// A null map sends a POST with no body at all, instead of failing as the sibling
			// method would.
			if (valueMap != null) {
				List<NameValuePair> post_params = new ArrayList<NameValuePair>();
				for (Map.Entry<String, Object> entry : valueMap.entrySet()) {
					String key = entry.getKey().toString();
					String value = entry.getValue().toString();
					String urlValue = URLEncoder.encode(value, "UTF-8");
					urlValue = urlValue.replace("+", "%20");

					post_params.add(new BasicNameValuePair(key, urlValue));
				}

				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				writer.write(getQuery(post_params));
				writer.flush();
				writer.close();
				os.close();
			}

			conn.connect();
			InputStream mInputStream = conn.getInputStream();

			StringBuilder result = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					mInputStream));
			String mBufferLine;
			while ((mBufferLine = reader.readLine()) != null) {
				result.append(mBufferLine);
			}

			return result.toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Joins pairs as name=value separated by "&", encoding each side with URLEncoder in UTF-8. For
	 * example, [("album_id","12"), ("limit","50")] gives "album_id=12&limit=50", and an empty list
	 * gives the empty string.
	 */
	private String getQuery(List<NameValuePair> params)
			throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;

		for (NameValuePair pair : params) {
			if (first) {
				first = false;
			} else {
				result.append("&");
			}

			result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
		}

		return result.toString();
	}

	public String sendPostDataToInternet(Context activity, String uriAPI,
			Map<String, Object> valueMap) throws Exception {
		Log.i(TAG, "sendPostDataToInternet");
		Log.i(TAG, "uriAPI:" + uriAPI);
		try {
			// The network check comes first. Without connectivity the sentinel "network-error" is
			// returned, which callers translate to the localized message.
			if (haveInternet()) {
				int TIMEOUT = 30 * 1000;
				HttpResponse httpResponse = null;
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
				HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

				KeyStore trustStore = KeyStore.getInstance(KeyStore
						.getDefaultType());
				trustStore.load(null, null);
				SSLSocketFactory sslSocketFactory = new SSLSocketFactoryEx(
						trustStore);
				sslSocketFactory
						.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http",
						new PlainSocketFactory(), 80));
				registry.register(new Scheme("https", sslSocketFactory, 443));

				ThreadSafeClientConnManager multiThreadedConnectionManager = new ThreadSafeClientConnManager(
						httpParams, registry);

				DefaultHttpClient HttpClient = new DefaultHttpClient(
						multiThreadedConnectionManager, httpParams);

				// Unlike sendPostDataToInternetConnection there is no fallback to WebServer's URL
				// here, so the cookie may be null when the map has no entry for this host.
				Cookie mCookie = LoginTool.mCookieMap
						.get(uriAPI.substring(0,
								uriAPI.indexOf("/photo-gallery"))
								.toLowerCase());

				HttpContext httpContext = new BasicHttpContext();
				CookieStore cookieStore = new BasicCookieStore();
				cookieStore.addCookie(mCookie);

				httpContext.setAttribute(ClientContext.COOKIE_STORE,
						cookieStore);

				HttpPost httpRequest = new HttpPost(uriAPI);

				List<NameValuePair> params = new ArrayList<NameValuePair>();

				// set the parameter
				for (Map.Entry<String, Object> entry : valueMap.entrySet()) {
					String key = entry.getKey().toString();
					String value = entry.getValue().toString();
					Log.d(TAG, "key=" + key + ", value=" + value);

					String urlValue = URLEncoder.encode(value, "UTF-8");
					urlValue = urlValue.replace("+", "%20");

					params.add(new BasicNameValuePair(key, urlValue));
				}

				StringBuilder sb = new StringBuilder();
				for (Iterator<NameValuePair> iterator = params.iterator(); iterator
						.hasNext();) {
					sb.append(iterator.next().toString());
					if (iterator.hasNext()) {
						sb.append("&");
					}
				}
				Log.v(TAG, sb.toString());
				// The values were already encoded above, and UrlEncodedFormEntity encodes the list
				// again when it builds the body.
				httpRequest.setEntity(new UrlEncodedFormEntity(params));

				httpRequest.getEntity();

				Log.e(TAG, httpRequest.getURI().toString());
				Log.e(TAG, "Entities : " + httpRequest.getEntity().toString());

				for (int i = 0; i < httpRequest.getAllHeaders().length; i++) {
					Log.d(TAG, httpRequest.getParams().toString());
				}

				httpResponse = HttpClient
						.execute(httpRequest, httpContext);
				String jsonResult = "";

				Log.d(TAG, "httpResponse statusCode: "
						+ httpResponse.getStatusLine().getStatusCode());

				// Only status 200 yields the body. Any other status returns the "network-error"
				// sentinel instead of the server's text.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					jsonResult = EntityUtils.toString(httpResponse.getEntity());

					// Keeps only the text after the last ">" when HTML markup precedes the JSON.
					// For example, "<div>Notice</div>{\"success\":true}" becomes
					// "{\"success\":true}". The cut also applies if ">" occurs inside the JSON
					// itself.
					if (jsonResult.contains("</div>")) {
						jsonResult = jsonResult.substring(jsonResult
								.lastIndexOf(">") + 1);
					}
					Log.d(TAG, jsonResult);
				} else {
					jsonResult = "network-error";
				}

				return jsonResult;
			} else {
				return "network-error";
			}
		} catch (Exception ex) {
			Log.d(TAG, "Exception:" + ex.getMessage());
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Serializes an ItemError with success "false", the given message and the fixed number 8888.
	 * Gson uses the field names as keys, so the JSON has success, error and custom_error_number.
	 */
	private String buildErrorJsonString(String mError) {
		Gson gson = new Gson();
		ItemError mErrorItem = new ItemError();
		mErrorItem.setSuccess("false");
		mErrorItem.setError(mError);
		mErrorItem.setCustomErrorNumber(8888);
		return gson.toJson(mErrorItem);
	}

	/**
	 * Posts with no body using the upload session cookie, and returns the reply, the
	 * "network-error" sentinel or an exception message.
	 */
	public String instantUploadRevive(Context activity, String uriAPI)
			throws Exception {
		Log.i(TAG, "instantUploadRevive");
		Log.i(TAG, "uriAPI:" + uriAPI);
		try {
			if (haveInternet()) {
				int TIMEOUT = 30 * 1000;
				HttpResponse httpResponse = null;
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
				HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

				KeyStore trustStore = KeyStore.getInstance(KeyStore
						.getDefaultType());
				trustStore.load(null, null);
				SSLSocketFactory sslSocketFactory = new SSLSocketFactoryEx(
						trustStore);
				sslSocketFactory
						.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http",
						new PlainSocketFactory(), 80));
				registry.register(new Scheme("https", sslSocketFactory, 443));

				ThreadSafeClientConnManager multiThreadedConnectionManager = new ThreadSafeClientConnManager(
						httpParams, registry);

				DefaultHttpClient HttpClient = new DefaultHttpClient(
						multiThreadedConnectionManager, httpParams);

				HttpContext httpContext = new BasicHttpContext();
				CookieStore cookieStore = new BasicCookieStore();
				// The cookie store holds only WebServer.upload_cookie, so this call runs under the
				// upload session rather than the browsing one.
				cookieStore.addCookie(WebServer.upload_cookie);
				httpContext.setAttribute(ClientContext.COOKIE_STORE,
						cookieStore);

				// No entity is set, so the POST is sent with an empty body.
				HttpPost httpRequest = new HttpPost(uriAPI);

				httpResponse = HttpClient
						.execute(httpRequest, httpContext);
				String jsonResult = "";

				Log.d(TAG, "httpResponse statusCode: "
						+ httpResponse.getStatusLine().getStatusCode());

				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					jsonResult = EntityUtils.toString(httpResponse.getEntity());

					// Same HTML stripping as in sendPostDataToInternet: only text after the last
					// ">" is kept when "</div>" appears.
					if (jsonResult.contains("</div>")) {
						jsonResult = jsonResult.substring(jsonResult
								.lastIndexOf(">") + 1);
					}
					Log.d(TAG, jsonResult);
				} else {
					jsonResult = "network-error";
				}

				return jsonResult;
			} else {
				return "network-error";
			}
		} catch (Exception ex) {
			// Unlike the sibling method, the exception message itself is returned. It can be null,
			// and it reaches the caller as if it were a reply.
			Log.d(TAG, "Exception:" + ex.getMessage());
			ex.printStackTrace();
			return ex.getMessage();
		}
	}

	
	/**
	 * Delegates to ConnectionDetector with the application context. The socket, revive and
	 * HttpClient request methods consult it first; the HttpURLConnection methods behind cgi_result
	 * do not.
	 */
	public boolean haveInternet() {
		ConnectionDetector cd = new ConnectionDetector(
				context.getApplicationContext());
		boolean isInternet = cd.isConnectingToInternet();
		return isInternet;
	}

	/**
	 * Value holder used only by buildErrorJsonString for Gson serialization.
	 */
	class ItemError {
		String success;
		String error;
		int custom_error_number;

		public int getCustomErrorNumber() {
			return custom_error_number;
		}

		public void setCustomErrorNumber(int custom_error_number) {
			this.custom_error_number = custom_error_number;
		}

		public String getSuccess() {
			return success;
		}

		public void setSuccess(String success) {
			this.success = success;
		}

		public String getError() {
			return error;
		}

		public void setError(String error) {
			this.error = error;
		}

	}

	/**
	 * Uses the controller's stored context, which for the singleton is the one from its first
	 * getInstance call.
	 */
	public void ErrorHandler(String jsonString) {
		ErrorHandler(this.context, jsonString);
	}

	/**
	 * Turns a failed reply into a toast and then decides between logging out and probing the
	 * server. A null string means timeout (8888). A JSON reply with an error code is mapped to a
	 * localized message. Text that is not JSON is shown as is and then matched against timeout and
	 * refusal wording.
	 */
	public void ErrorHandler(Context context, String jsonString) {
		int codeError = -1;
		String msg = null;
		try {
			if (jsonString == null) {
				// A null reply is treated as code 8888, so the switch at the end always broadcasts
				// a logout for it.
				codeError = 8888;
				msg = context
						.getString(R.string.CONNECTION_TIMEOUT);
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			} else {
				JSONObject jsonObject = new JSONObject(jsonString);
				// Only the text is replaced. jsonObject still holds the parsed original, so the
				// message and code read below come from the server's own error object. If that
				// object lacks "error", the lookup throws and the raw text is toasted instead.
				if (jsonObject.optString("sess-user-id").equalsIgnoreCase("-1")) {
					jsonString = "{\"success\":false,\"sess-user-id\":null,\"error\":{\"code\":5000,\"message\":\"User not login\"}}";
				}
				// A plain substring test on the whole reply. Any "code" text, even inside another
				// field, sends the reply into the error-object parsing, which throws JSONException
				// when "error" is missing.
				if (jsonString.contains("code")) {
					msg = jsonObject.getJSONObject("error").getString(
							"message");
					codeError = Integer.parseInt(jsonObject.getJSONObject(
							"error").getString("code"));

					// Known codes replace the server's message with a localized one. For example,
					// 1307 and 1212 both show ALBUM_FOLDER_ALREADY_EXIST, and 1312 appends
					// "(1312)" after two strings. Unlisted codes keep the server's message.
					switch (codeError) {
					case 1312:
						msg = context
								.getString(R.string.CONFIG_INCORRECT)
								+ context
										.getString(R.string.UNABLE_PERFORM_OPERATION)
								+ "(1312)";
						break;
					case 1313:
						msg = context
								.getString(R.string.JOB_NOT_EXIST)
								+ "(1313)";
						break;
					case 5000:
						msg = context
								.getString(R.string.SESSION_TIMEOUT);
						break;
					case 8888:
						msg = context
								.getString(R.string.CONNECTION_TIMEOUT);
						break;
					case 1212:
					case 1307:
						msg = context
								.getString(R.string.ALBUM_FOLDER_ALREADY_EXIST);
						break;
					case 1308:
						msg = context
								.getString(R.string.WARN_SAME_DST_SRC);
						break;
					}
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				}
			}
		} catch (JSONException e) {
			// Reached for non-JSON text such as the localized NETWORK_ERROR or CONNECTION_TIMEOUT
			// strings. The raw text is shown, and codeError stays -1, so the default branch below
			// decides what follows.
			Toast.makeText(context, jsonString, Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}

		// Codes 5000 (session) and 8888 (timeout) always log out. Everything else is judged by the
		// text.
		switch (codeError) {
		case 5000:
		case 8888:
			clearTopAndLogout(context);
			break;
		default:
			// For example, TaskGetTreeList passes the CONNECTION_TIMEOUT string when its request
			// fails, which matches here and logs out. A reply ending in "refused" or "timed out",
			// such as an exception message, also logs out. Any other failure only triggers
			// checkConnection, which logs out if the server does not answer 200.
			if (jsonString
					.equalsIgnoreCase(context
							.getString(R.string.CONNECTION_TIMEOUT))
					|| jsonString.endsWith("refused")
					|| jsonString.endsWith("timed out")) {
				clearTopAndLogout(context);
			} else {
				checkConnection(context);
			}
			break;
		}

	}

	public class SSLSocketFactoryEx extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public SSLSocketFactoryEx(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			TrustManager tm = new VelvezaX509TrustManager(null);
			sslContext.init(null, new TrustManager[] { tm }, null);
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

	/**
	 * Starts the password check on the thread-pool executor. The outcome is shown by the task
	 * itself: an alert on mismatch, nothing on success.
	 */
	public void verifyAlbumPassword(Context context, String mAlbumId,
			String mAlbumName, String mPassword) {
	    TaskVerifyPassword task = new TaskVerifyPassword(context, mAlbumId, mPassword, mAlbumName);
        task.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Converts an EXIF rational triple "deg/den,min/den,sec/den" to decimal degrees. For example,
	 * "40/1,30/1,36/1" gives 40 + 30/60 + 36/3600 = 40.51. Returns null for null input and for
	 * text lacking "," or "/".
	 */
	@SuppressLint("UseValueOf")
	private Float convertToDegree(String stringDMS) {
		Float result = null;
		if (stringDMS == null) {
			return null;
		}
		// The limit of 3 keeps any further commas inside the seconds part instead of making extra
		// elements.
		String[] DMS = stringDMS.split(",", 3);

		if (!stringDMS.contains(",") || !stringDMS.contains("/")) {
			return null;
		}

		String[] stringD = DMS[0].split("/", 2);
		Double D0 = new Double(stringD[0]);
		Double D1 = new Double(stringD[1]);
		Double FloatD = D0 / D1;

		String[] stringM = DMS[1].split("/", 2);
		Double M0 = new Double(stringM[0]);
		Double M1 = new Double(stringM[1]);
		Double FloatM = M0 / M1;

		String[] stringS = DMS[2].split("/", 2);
		Double S0 = new Double(stringS[0]);
		Double S1 = new Double(stringS[1]);
		Double FloatS = S0 / S1;

		// A zero numerator or denominator stops the sum early. A zero in degrees gives null. A
		// zero in minutes returns degrees only, even if seconds are set. A zero in seconds returns
		// degrees plus minutes/60.
		if ((D0 == 0) || (D1 == 0)) {
			result = null;
		} else if ((M0 == 0) || (M1 == 0)) {
			result = new Float(FloatD);
		} else if ((S0 == 0) || (S1 == 0)) {
			result = new Float(FloatD + (FloatM / 60));
		} else {
			result = new Float(FloatD + (FloatM / 60) + (FloatS / 3600));
		}
		return result;
	}

	/**
	 * Queues the album listing and download on the executor from getFIFO_Executor, unlike the
	 * other tasks here, which use THREAD_POOL_EXECUTOR. A random task id is generated once the
	 * listing succeeds.
	 */
	public void getAlbumPhotoAndDownload(Context context, ItemFile item) {
        TaskGetAlbumPhotoAndDownload task = new TaskGetAlbumPhotoAndDownload(item);
		task.executeOnExecutor(TaskGetAlbumPhotoAndDownload.getFIFO_Executor());

	}
	
	/**
	 * Same as the overload above, but the download task reuses the given uuid as its task id.
	 */
	public void getAlbumPhotoAndDownload(Context context, ItemFile item, String uuid) {
		TaskGetAlbumPhotoAndDownload task=new TaskGetAlbumPhotoAndDownload(item, uuid);
		task.executeOnExecutor(TaskGetAlbumPhotoAndDownload.getFIFO_Executor());

		
	}

	/**
	 * Records a downloaded file in the local photo database. The photo path always points into the
	 * app's .thumbnails cache under the item's name, and the album path is the folder that was
	 * passed in.
	 */
	public void saveRawFileIntoDB(ItemFile item, String savedFilePath) {
		// save thumbnail path
		String parent = Environment.getExternalStorageDirectory()
					+ "/Android/data/com.velveza.aifoto/cache/.thumbnails";
		// Mutates the caller's item, so the same ItemFile carries the new paths after this call.
		item.setPhotoPath(parent + File.separator + item.getName());
		// save album path
		item.setAlbumPath(savedFilePath);
		DBHelper mDBHelper = new DBHelper(context);
		// savePhotoInfo queues the row and startTransaction is then called; the same pair appears
		// in TaskSetDescription.
		mDBHelper.savePhotoInfo(item);
		mDBHelper.startTransaction();
	}
	
	/**
	 * Starts the "upload everything" flow: scan the media store, queue one task with a detail row
	 * per file, then start UploadHelper once the rows are in.
	 */
	public void uploadAllPhotosTask(Context context) {
		new TaskUploadAllPhotos(context).executeOnExecutor(
				AbstractAsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Searches albums by keyword through the photo search API. Results land in album_list as
	 * directory items; total holds the server's hit count.
	 */
	public class TaskAlbumSearch extends AbstractAsyncTask<Void, Void, String> {
		String keyword = null;
		String start = null;
		String limit = null;
		String order = null;

		/**
		 * Public results meant to be read once the task has finished. success is still false if
		 * the request or parsing failed.
		 */
		public boolean success = false;
		public int total;
		public ArrayList<ItemFile> album_list;

		public TaskAlbumSearch(String keyword, String start, String limit,
				String order) {
			album_list = new ArrayList<ItemFile>();
			this.keyword = keyword;
			this.start = start;
			this.limit = limit;
			this.order = order;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null result or a false success both go to ErrorHandler. A null result means
			// timeout and logout.
			if (!success) {
				ErrorHandler(result);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String uriAPI = WebServer.getIpUrl()
					+ "/photo-gallery/api/photo/search";

			Map<String, Object> valueMap = new HashMap<String, Object>();
			valueMap.put("keyword", keyword);
			valueMap.put("start", start);
			valueMap.put("limit", limit);
			valueMap.put("order", order);

			// The same endpoint serves two screens. The current fragment of MainActivity decides
			// whether "browse" or "album" mode is requested.
			if (MainActivity.currentFragment instanceof FragmentOnlineBrowse) {
				valueMap.put("api_mode", "browse");
			} else {
				valueMap.put("api_mode", "album");
			}

			// Fixed search settings: any keyword, any tag and no date limits. Only keyword, paging
			// and order vary per call.
			valueMap.put("condition", "true");
			valueMap.put("kw_cond", "Any");
			valueMap.put("tag_cond", "Any");
			valueMap.put("fields", "7");
			valueMap.put("photo_date1", "");
			valueMap.put("photo_date2", "");
			valueMap.put("upload_date1", "");
			valueMap.put("upload_date2", "");
			valueMap.put("tags", "");

			String json_result = cgi_result(valueMap, uriAPI);
			if (json_result == null) {
				return null;
			}

			try {
				JSONObject mJsonResult = new JSONObject(json_result);
				// success is read before total, so a reply without "total" still records its
				// success flag before the JSONException stops the parsing.
				success = mJsonResult.getBoolean("success");
				total = mJsonResult.getInt("total");
				if (success) {
					JSONArray mItemArray = mJsonResult.getJSONArray("album_items");
					for (int i = 0; i < mItemArray.length(); i++) {
						JSONObject mItem = mItemArray.getJSONObject(i);
						ItemFile item = new ItemFile();
						item.setName(mItem.getString("name"));
						item.setAlbumID(mItem.getString("id"));
						item.setAccess(mItem.getString("access"));
						item.setPrivilege(mItem.getString("privilege"));
						item.setPhotos(mItem.getString("photos"));
						item.setFlag(mItem.getString("flag"));

						// Each album carries a cover object, and its photo id and mtime become the
						// item's own, presumably for loading the cover thumbnail.
						JSONObject mCoverObject = mItem.getJSONObject("cover");
						item.setPhotoID(mCoverObject.getString("photo_id"));
						item.setMTime(mCoverObject.getString("mtime"));
						// local info
						item.setChecked(false);
						item.setDimX("");
						item.setDimY("");
						item.setPath("");
						item.setDescri("");
						item.setInstantUpload(false);
						item.setAlbumPath("");
						item.setPhotoPath("");
						// "dir" is the codec value used throughout this file to mark an entry as
						// an album rather than a file.
						item.setCodec("dir");
						item.setPassword("");
						album_list.add(item);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The raw reply is returned even when parsing failed, so onPostExecute still has text
			// to show.
			return json_result;

		}
	}

	/**
	 * Searches photos and albums at once. Photos go into album_list and albums into albums_list,
	 * so a caller must read both to get the full result.
	 */
	public class TaskPhotoSearch extends AbstractAsyncTask<Void, Void, String> {
		String keyword = null;
		String start = null;
		String limit = null;
		String order = null;

		public boolean success = false;
		public int total;
		public ArrayList<ItemFile> album_list;
		public ArrayList<ItemFile> albums_list;

		public TaskPhotoSearch(String keyword, String start, String limit,
				String order) {
			album_list = new ArrayList<ItemFile>();
			albums_list = new ArrayList<ItemFile>();
			this.keyword = keyword;
			this.start = start;
			this.limit = limit;
			this.order = order;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!success) {
				ErrorHandler(result);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String uriAPI = WebServer.getIpUrl()
					+ "/photo-gallery/api/photo/search";

			Map<String, Object> valueMap = new HashMap<String, Object>();
			valueMap.put("keyword", keyword);
			valueMap.put("start", start);
			valueMap.put("limit", limit);
			valueMap.put("order", order);

			if (MainActivity.currentFragment instanceof FragmentOnlineBrowse) {
				valueMap.put("api_mode", "browse");

			} else {
				valueMap.put("api_mode", "album");

			}

			String json_result = cgi_result(valueMap, uriAPI);

			// A null reply stays null; onPostExecute then passes it to ErrorHandler, which treats
			// it as a timeout and logs out.
			if (json_result == null) {
				json_result = null;
			} else {
				try {
					JSONObject mJsonResult = new JSONObject(json_result);
					success = mJsonResult.getBoolean("success");
					total = mJsonResult.getInt("total");

					if (success) {
						JSONArray mItemArray = mJsonResult
								.getJSONArray("photo_items");
						for (int i = 0; i < mItemArray.length(); i++) {
							JSONObject mItem = mItemArray.getJSONObject(i);
							ItemFile item = new ItemFile();
							item.setName(mItem.getString("name"));
							item.setID(mItem.getString("album_id"));
							item.setAlbumID(mItem.getString("album_id"));
							item.setPhotoID(mItem.getString("id"));
							item.setMTime(mItem.getString("mtime"));
							item.setDimX(mItem.getString("dimX"));
							item.setDimY(mItem.getString("dimY"));
							item.setPhotos("0");
							// local info
							item.setChecked(false);
							item.setPath("");
							item.setDescri("");
							item.setInstantUpload(false);
							item.setAlbumPath("");
							item.setPhotoPath("");
							// The codec is the text after the last dot, e.g. "IMG_1.JPG" gives
							// "JPG". A name without a dot gives the whole name, since lastIndexOf
							// returns -1.
							item.setCodec(mItem.getString("name").substring(
									mItem.getString("name").lastIndexOf(".")+1));
							item.setPassword("");
							item.setAccess("public");
							item.setPrivilege("0");
							album_list.add(item);
						}
						
						// Both arrays are required on success. A missing "album_items" throws
						// after the photos were already added, leaving album_list filled and
						// albums_list empty.
						JSONArray mItemAlbumArray = mJsonResult.getJSONArray("album_items");
						for (int i=0; i<mItemAlbumArray.length(); i++){
							JSONObject mItem = mItemAlbumArray.getJSONObject(i);
							ItemFile item = new ItemFile();
							item.setName(mItem.getString("name"));
							
							item.setAlbumID(mItem.getString("id"));
							item.setAccess(mItem.getString("access"));
							item.setPrivilege(mItem.getString("privilege"));
							item.setPhotos(mItem.getString("photos"));
							item.setFlag(mItem.getString("flag"));
							
							JSONObject mCoverObject = mItem.getJSONObject("cover");
							item.setPhotoID(mCoverObject.getString("photo_id"));  
							item.setMTime(mCoverObject.getString("mtime"));
							//local info
							item.setChecked(false);
							item.setDimX("");
							item.setDimY("");
							item.setPath("");
							item.setDescri("");
							item.setInstantUpload(false);
							item.setAlbumPath("");
							item.setPhotoPath("");
							item.setCodec("dir");
							item.setPassword("");
							albums_list.add(item);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			return json_result;

		}
	}

	/**
	 * Deletes one comment. The server replies with the photo's remaining comments, which replace
	 * nothing here but are collected into mCommentList together with the server's "now" value.
	 */
	public class TaskDeleteComment extends
			AbstractAsyncTask<Void, Void, String> {

		protected ItemComment mItem;
		protected boolean success;
		protected ArrayList<ItemComment> mCommentList;
		protected String mAlbum;
		protected String mPhoto;
		protected String mCommentNow;
		Context context;
		protected ProgressDialog mProgressDialog; // loading

		public TaskDeleteComment(Context context, ItemComment mItem,
				String mAlbum, String mPhoto) {
			success = false;
			this.context = context;
			this.mItem = mItem;
			this.mAlbum = mAlbum;
			this.mPhoto = mPhoto;

			mCommentList = new ArrayList<ItemComment>();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Opened on the UI thread before the request and closed in onPostExecute on every
			// outcome, so the dialog cannot stay up after a failed call.
			mProgressDialog = ProgressDialog.show(context, "",
					context.getString(R.string.LOADING));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			if (!success) {
				ErrorHandler(result);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String uriAPI = WebServer.getIpUrl()
					+ "/photo-gallery/api/comment/delete";
			Map<String, Object> valueMap = new HashMap<String, Object>();
			valueMap.put("album_id", mAlbum);
			valueMap.put("photo_id", mPhoto);
			valueMap.put("comment_id", mItem.getCommentId());
			String json_result = cgi_result(valueMap, uriAPI);
			if (json_result == null) {
				return null;
			}

			try {
				JSONObject mJsonResult = new JSONObject(json_result);
				success = mJsonResult.getBoolean("success");
				if (success) {
					// "now" and "items" are read only on success. A reply missing either still
					// leaves success true with a partial or empty list.
					mCommentNow = mJsonResult.getString("now");
					JSONArray mCommentItemArray = mJsonResult
							.getJSONArray("items");

					for (int i = 0; i < mCommentItemArray.length(); i++) {
						JSONObject mCommentItem = mCommentItemArray
								.getJSONObject(i);
						ItemComment item = new ItemComment();
						item.setCommentId(mCommentItem.getString("comment_id"));
						item.setCreateTime(mCommentItem
								.getString("create_time"));
						item.setEmail(mCommentItem.getString("email"));
						item.setMessage(mCommentItem.getString("message"));
						item.setUsername(mCommentItem.getString("username"));
						mCommentList.add(item);
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return json_result;
		}

	}

	/**
	 * Posts a new comment with the user name, message and email taken from mItem. On success
	 * mCommentList holds the full comment list returned by the server.
	 */
	public class TaskAddComment extends AbstractAsyncTask<Void, Void, String> {

		protected ItemComment mItem;
		protected boolean success;
		protected ArrayList<ItemComment> mCommentList;
		protected String mAlbum;
		protected String mPhoto;
		protected String mCommentNow;
		Context context;
		protected ProgressDialog mProgressDialog; // loading

		public TaskAddComment(Context context, ItemComment mItem,
				String mAlbum, String mPhoto) {

			success = false;
			this.context = context;
			this.mItem = mItem;
			this.mAlbum = mAlbum;
			this.mPhoto = mPhoto;

			mCommentList = new ArrayList<ItemComment>();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mProgressDialog = ProgressDialog.show(context, "",
					context.getString(R.string.LOADING));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			if (!success) {
				ErrorHandler(result);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String uriAPI = WebServer.getIpUrl()
					+ "/photo-gallery/api/comment/add";
			Map<String, Object> valueMap = new HashMap<String, Object>();
			valueMap.put("album_id", mAlbum);
			valueMap.put("photo_id", mPhoto);
			valueMap.put("username", mItem.getUsername());
			valueMap.put("message", mItem.getMessage());
			valueMap.put("email", mItem.getEmail());
			// A null username, message or email makes the request fail before sending, because the
			// post code calls toString on every value.
			String json_result = cgi_result(valueMap, uriAPI);
			if (json_result == null) {
				return null;
			}

			try {
				JSONObject mJsonResult = new JSONObject(json_result);
				success = mJsonResult.getBoolean("success");
				if (success) {
					mCommentNow = mJsonResult.getString("now");
					JSONArray mCommentItemArray = mJsonResult
							.getJSONArray("items");

					for (int i = 0; i < mCommentItemArray.length(); i++) {
						JSONObject mCommentItem = mCommentItemArray
								.getJSONObject(i);
						ItemComment item = new ItemComment();
						item.setCommentId(mCommentItem.getString("comment_id"));
						item.setCreateTime(mCommentItem
								.getString("create_time"));
						item.setEmail(mCommentItem.getString("email"));
						item.setMessage(mCommentItem.getString("message"));
						item.setUsername(mCommentItem.getString("username"));
						mCommentList.add(item);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return json_result;
		}

	}

	/**
	 * Has two modes set by the constructor. With an ItemFile it only saves the item to the local
	 * database. With album, photo and text it updates the description on the server.
	 */
	public class TaskSetDescription extends
			AbstractAsyncTask<Void, Void, String> {

		protected boolean success;
		protected String mAlbum;
		protected String mPhotos;
		protected String mDescription;
		Context context;
		protected ItemFile mItem = null;

		public TaskSetDescription(Context context, String mAlbum,
				String mPhotos, String mDescription) {
			success = false;
			this.context = context;
			this.mAlbum = mAlbum;
			this.mPhotos = mPhotos;
			this.mDescription = mDescription;
		}

		/**
		 * Local mode. The item's photo path must point to an existing file, or the task reports
		 * failure.
		 */
		public TaskSetDescription(Context context, ItemFile item) {
			success = false;
			this.context=context;
			this.mItem = item;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Success only broadcasts "fullscreen_filter" with action 4. Failure is silent: this
			// task does not call ErrorHandler.
			if (success) {
				Intent mIntent = new Intent("fullscreen_filter");
				mIntent.putExtra("action", 4);
				context.sendBroadcast(mIntent);
			}
		}

		@Override
		protected String doInBackground(Void... params) {

			String json_result = "";
			// Local mode returns the empty string rather than a server reply, whatever the
			// outcome.
			if (mItem != null) {
				success = true;
				try {
					File file = new File(mItem.getPhotoPath());
					// A missing file sets success to false without touching the database.
					if (file.exists()) {
						DBHelper mDBHelper = new DBHelper(context);
						mDBHelper.savePhotoInfo(mItem);
						mDBHelper.startTransaction();
					} else {
						success = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
					success = false;
				}
			} else {
				String uriAPI = WebServer.getIpUrl()
						+ "/photo-gallery/api/photo/set_description";
				Map<String, Object> valueMap = new HashMap<String, Object>();
				valueMap.put("album_id", mAlbum);
				valueMap.put("photo_id", mPhotos);
				valueMap.put("description", mDescription);
				json_result = cgi_result(valueMap, uriAPI);
				if (json_result == null) {
					return null;
				}

				try {
					JSONObject mJsonResult = new JSONObject(json_result);
					success = mJsonResult.getBoolean("success");

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return json_result;
		}
	}

	/**
	 * Removes a tag from photos on the server. On success the reply's "items" array is parsed into
	 * mTagList as the remaining tags.
	 */
	public class TaskDeleteTag extends AbstractAsyncTask<Void, Void, String> {

		protected boolean success;
		protected ArrayList<ItemTag> mTagList;
		protected String mAlbum;
		protected String mPhotos;
		protected String mTags;
		Context context;
		protected ProgressDialog mProgressDialog; // loading

		public TaskDeleteTag(Context context, String mAlbum, String mPhotos,
				String mTags) {
			success = false;
			this.context = context;
			this.mAlbum = mAlbum;
			this.mPhotos = mPhotos;
			this.mTags = mTags;
			this.mTagList = new ArrayList<ItemTag>();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mProgressDialog = ProgressDialog.show(context, "",
					context.getString(R.string.LOADING));

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			if (!success) {
				ErrorHandler(result);
			}
		}

		@Override
		protected String doInBackground(Void... params) {

			String uriAPI = WebServer.getIpUrl()
					+ "/photo-gallery/api/tag/delete";
			Map<String, Object> valueMap = new HashMap<String, Object>();
			valueMap.put("album_id", mAlbum);
			valueMap.put("photo_id", mPhotos);
			valueMap.put("tag_id", mTags);
			String json_result = cgi_result(valueMap, uriAPI);
			if (json_result == null) {
				return null;
			}

			try {
				JSONObject mJsonResult = new JSONObject(json_result);
				success = mJsonResult.getBoolean("success");
				// A reply missing "items" still leaves success true with an empty list, because
				// the JSONException is only logged.
				if (success) {
					// For Tags List
					JSONArray mTagItemArray = mJsonResult.getJSONArray("items");

					for (int i = 0; i < mTagItemArray.length(); i++) {
						JSONObject mTagItem = mTagItemArray.getJSONObject(i);
						ItemTag item = new ItemTag();
						item.setTagId(mTagItem.getString("tag_id"));
						item.setTagName(mTagItem.getString("name"));
						mTagList.add(item);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return json_result;
		}

	}

	/**
	 * Adds one tag to photos. Only the success flag is read from the reply; mTagList stays empty.
	 */
	public class TaskAddTag extends AbstractAsyncTask<Void, Void, String> {

		protected boolean success;
		protected ArrayList<ItemTag> mTagList;
		protected String mAlbum;
		protected String mPhotos;
		protected String mTags;
		Context context;
		protected ProgressDialog mProgressDialog; // loading

		public TaskAddTag(Context context, String mAlbum, String mPhotos,
				String mTags) {
			success = false;
			this.context = context;
			this.mAlbum = mAlbum;
			this.mPhotos = mPhotos;
			this.mTags = mTags;
			this.mTagList = new ArrayList<ItemTag>();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mProgressDialog = ProgressDialog.show(context, "",
					context.getString(R.string.LOADING));

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			if (!success) {
				ErrorHandler(result);
			}
		}

		@Override
		protected String doInBackground(Void... params) {

			String uriAPI = WebServer.getIpUrl()
					+ "/photo-gallery/api/tag/add";
			Map<String, Object> valueMap = new HashMap<String, Object>();
			// The photo ids are wrapped in brackets, e.g. "5" becomes "[5]" and "3,4" becomes
			// "[3,4]". No album id is sent for this call.
			valueMap.put("photo_id", "[" + mPhotos + "]");
			valueMap.put("tag", mTags);
			String json_result = cgi_result(valueMap, uriAPI);
			if (json_result == null) {
				return null;
			}

			try {
				JSONObject mJsonResult = new JSONObject(json_result);
				success = mJsonResult.getBoolean("success");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return json_result;
		}

	}

	/**
	 * Gathers EXIF data, comments and tags for one photo. It reads them from the server when built
	 * with album and photo ids, or only EXIF from a local file when built with a path.
	 */
	public class TaskGetInfo extends AbstractAsyncTask<Void, Void, String> {

		protected ArrayList<ItemComment> mComments;
		protected ArrayList<ItemTag> mTags;
		protected ItemExif mExifItem;
		protected boolean success;
		protected String mAlbum;
		protected String mPhotos;
		protected String mPath; // for get local info
		protected String mSessionSSID;
		protected String mCommentNow;
		protected int mPrivilege;
		Context context;
		protected ProgressDialog mProgressDialog; // loading

		/**
		 * Local mode. mTags and mComments stay null here, so callers must not read them after a
		 * local lookup.
		 */
		public TaskGetInfo(Context context, String mPath) {
			success = false;
			mAlbum = null;
			mPhotos = null;
			this.context = context;
			this.mPath = mPath;
			mExifItem = new ItemExif();
		}

		public TaskGetInfo(Context context, String mAlbum, String mPhotos) {
			success = false;
			mPath = null;
			this.context = context;
			this.mAlbum = mAlbum;
			this.mPhotos = mPhotos;
			mTags = new ArrayList<ItemTag>();
			mExifItem = new ItemExif();
			mComments = new ArrayList<ItemComment>();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mProgressDialog = ProgressDialog.show(context, "",
					context.getString(R.string.LOADING));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			if (!success) {
				ErrorHandler(result);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			// A null path selects server mode. Both constructors leave exactly one of mPath and
			// the album/photo ids set.
			if (mPath == null) {
				String uriAPI = WebServer.getIpUrl()
						+ "/photo-gallery/api/photo/info";
				Map<String, Object> valueMap = new HashMap<String, Object>();
				valueMap.put("album_id", mAlbum);
				valueMap.put("photo_id", mPhotos);
				String json_result = cgi_result(valueMap, uriAPI);

				if (json_result == null) {
					json_result = null;
				} else {
					try {
						JSONObject mJsonResult = new JSONObject(json_result);
						success = mJsonResult.getBoolean("success");
						if (success) {
							// The privilege and the session user id are read before the EXIF
							// block. Any missing EXIF, comment or tag key aborts the rest of the
							// parsing while success stays true.
							mPrivilege = mJsonResult.getInt("privilege");
							mSessionSSID = mJsonResult.getString("sess-user-id");

							// For Exif
							JSONObject mExifObj = mJsonResult
									.getJSONObject("exif");
							mExifItem.setApertureValue(mExifObj
									.getString("ApertureValue"));
							mExifItem
									.setDateTime(mExifObj.getString("DateTime"));
							mExifItem
									.setDuration(mExifObj.getString("Duration"));
							mExifItem.setExposureTime(mExifObj
									.getString("ExposureTime"));
							mExifItem
									.setFileName(mExifObj.getString("FileName"));
							mExifItem
									.setFileSize(mExifObj.getString("FileSize"));
							mExifItem.setFlash(mExifObj.getString("Flash"));
							mExifItem.setFocalLength(mExifObj
									.getString("FocalLength"));
							mExifItem.setGPSLatitude(mExifObj
									.getString("GPSLatitude"));
							mExifItem.setGPSLongitude(mExifObj
									.getString("GPSLongitude"));
							mExifItem.setImageHeight(mExifObj
									.getString("ImageHeight"));
							mExifItem.setImageWidth(mExifObj
									.getString("ImageWidth"));
							mExifItem.setISOSpeedRatings(mExifObj
									.getString("ISOSpeedRatings"));
							mExifItem.setManufacturer(mExifObj
									.getString("Manufacturer"));
							mExifItem.setModel(mExifObj.getString("Model"));
							mExifItem.setOrientation(mExifObj
									.getString("Orientation"));
							mExifItem.setWhiteBalance(mExifObj
									.getString("WhiteBalance"));

							// For Comment List
							JSONObject mCommentObj = mJsonResult
									.getJSONObject("comment");
							mCommentNow = mCommentObj.getString("now");
							JSONArray mCommentItemArray = mCommentObj
									.getJSONArray("items");

							for (int i = 0; i < mCommentItemArray.length(); i++) {
								JSONObject mCommentItem = mCommentItemArray
										.getJSONObject(i);
								ItemComment item = new ItemComment();
								item.setCommentId(mCommentItem
										.getString("comment_id"));
								item.setCreateTime(mCommentItem
										.getString("create_time"));
								item.setEmail(mCommentItem.getString("email"));
								item.setMessage(mCommentItem
										.getString("message"));
								item.setUsername(mCommentItem
										.getString("username"));
								mComments.add(item);
							}

							// For Tags List
							JSONObject mTagObj = mJsonResult
									.getJSONObject("tag");
							JSONArray mTagItemArray = mTagObj
									.getJSONArray("items");

							for (int i = 0; i < mTagItemArray.length(); i++) {
								JSONObject mTagItem = mTagItemArray
										.getJSONObject(i);
								ItemTag item = new ItemTag();
								item.setTagId(mTagItem.getString("tag_id"));
								item.setTagName(mTagItem.getString("name"));
								mTags.add(item);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				return json_result;
			} else {// local info
				// Local mode always reports success, even if the file cannot be read. An
				// IOException only leaves the EXIF fields unset.
				success = true;
				String json_result = "local result";

				try {
					// Local EXIF tag names differ from the server's keys: FNumber fills the
					// aperture value, ImageLength the height and Make the manufacturer.
					ExifInterface exif = new ExifInterface(mPath);
					mExifItem.setApertureValue(exif.getAttribute("FNumber"));
					mExifItem.setDateTime(exif.getAttribute("DateTime"));
					mExifItem.setDuration("");
					mExifItem.setExposureTime(exif.getAttribute("ExposureTime"));
					// The file name is the text after the last "/", or the whole path if there is
					// none. The size is the file length in bytes, which is 0 for a missing file.
					mExifItem.setFileName(mPath.substring(mPath
							.lastIndexOf("/") + 1));
					mExifItem.setFileSize(String.valueOf(new File(mPath)
							.length()));
					mExifItem.setFlash(exif.getAttribute("Flash"));
					mExifItem.setFocalLength(exif.getAttribute("FocalLength"));
					mExifItem.setImageHeight(exif.getAttribute("ImageLength"));
					mExifItem.setImageWidth(exif.getAttribute("ImageWidth"));
					mExifItem.setISOSpeedRatings(exif
							.getAttribute("ISOSpeedRatings"));
					mExifItem.setManufacturer(exif.getAttribute("Make"));
					mExifItem.setModel(exif.getAttribute("Model"));
					mExifItem.setOrientation(exif.getAttribute("Orientation"));
					mExifItem.setWhiteBalance(exif.getAttribute("WhiteBalance"));

					// get latitude and longitude
					String mLatitude = String.valueOf(convertToDegree(exif
							.getAttribute(ExifInterface.TAG_GPS_LATITUDE)));
					// String.valueOf on a null Float yields the text "null", which the next lines
					// turn back into a real null for coordinates that are absent or unparsable.
					String mLongitude = String
							.valueOf(convertToDegree(exif
									.getAttribute(ExifInterface.TAG_GPS_LONGITUDE)));

					mExifItem.setGPSLatitude((mLatitude
							.equalsIgnoreCase("null")) ? null : mLatitude);
					mExifItem.setGPSLongitude((mLongitude
							.equalsIgnoreCase("null")) ? null : mLongitude);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return json_result;

			} // end of if

		}

	}

	/**
	 * Reads the name, description and access of one album. The fields are set only when the server
	 * reports success.
	 */
	public class TaskGetAlbumInfo extends AbstractAsyncTask<Void, Void, String> {

		protected String mName;
		protected String mDescription;
		protected String mAccess;
		protected boolean success;
		String mAlbumId;
		Context context;
		protected ProgressDialog mProgressDialog; // loading

		public TaskGetAlbumInfo(Context context, String mAlbumId) {
			success = false;
			this.context = context;
			this.mAlbumId = mAlbumId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mProgressDialog = ProgressDialog.show(context, "",
					context.getString(R.string.LOADING));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			if (!success) {
				ErrorHandler(result);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String uriAPI = WebServer.getIpUrl()
					+ "/photo-gallery/api/album/get";
			Map<String, Object> valueMap = new HashMap<String, Object>();
			valueMap.put("album_id", mAlbumId);
			String json_result = cgi_result(valueMap, uriAPI);
			if (json_result == null) {
				return null;
			}

			try {
				JSONObject mJsonResult = new JSONObject(json_result);
				success = mJsonResult.getBoolean("success");
				if (success) {
					mName = mJsonResult.getString("name");
					mDescription = mJsonResult.getString("description");
					mAccess = mJsonResult.getString("access");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return json_result;
		}

	}

	/**
	 * Lists one level of the album tree. tree_list holds the child albums first and then the
	 * photos, and path_id_list and path_name_list hold the breadcrumb from the root to this level.
	 */
	public class TaskGetTreeList extends
			AbstractAsyncTask<Void, Void, String> {

		public boolean success;
		public ArrayList<ItemFile> tree_list;
		public ArrayList<String> path_id_list;
		public ArrayList<String> path_name_list;
		public int sess_user_id;
		public int total;
		protected String mLevelPrivilege;
		String mParentId = "";
		String mStart = "0";
		String mLimit = "0";
		String mOrder = "name_asc";
		String mKeyword = "";
		public int mAlbumSize = 0; // the size of albums in this tree

		public TaskGetTreeList(String mParentId, String mStart, String mLimit,
				String mOrder, String mKeyword) {
			success = false;
			tree_list = new ArrayList<ItemFile>();
			path_id_list = new ArrayList<String>();
			path_name_list = new ArrayList<String>();
			this.mParentId = mParentId;
			this.mStart = mStart;
			this.mLimit = mLimit;
			this.mOrder = mOrder;
			this.mKeyword = mKeyword;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (!success) {
				ErrorHandler(result);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String uriAPI = WebServer.getIpUrl()
					+ "/photo-gallery/api/album/tree_lists";
			Map<String, Object> valueMap = new HashMap<String, Object>();
			// A null parent id omits album_id from the request; the server then decides which
			// level to list.
			if (mParentId != null) {
				valueMap.put("album_id", mParentId);
			}
			valueMap.put("start", mStart);
			valueMap.put("limit", mLimit);
			valueMap.put("order", mOrder);
			valueMap.put("keyword", mKeyword);
			String json_result = cgi_result(valueMap, uriAPI);

			// The controller's context supplies the CONNECTION_TIMEOUT text. ErrorHandler matches
			// that exact string and broadcasts a logout.
			if (json_result == null) {
				success = false;
				json_result = context.getString(R.string.CONNECTION_TIMEOUT);
			} else {
				try {
					JSONObject mJsonResult = new JSONObject(json_result);
					// This task parses the lists even when success is false. A failing reply
					// usually lacks "total" and stops at the JSONException.
					success = mJsonResult.getBoolean("success");
					total = mJsonResult.getInt("total");
					sess_user_id = mJsonResult.getInt("sess-user-id");
					mLevelPrivilege = mJsonResult.getString("privilege");

					// for multiple album selection
					JSONArray mAlbumItemArray = mJsonResult
							.getJSONArray("album_items");
					// The album count marks the boundary in tree_list: indices below mAlbumSize
					// are albums and the rest are photos.
					mAlbumSize = mAlbumItemArray.length();
					for (int i = 0; i < mAlbumItemArray.length(); i++) {
						JSONObject mItem = mAlbumItemArray.getJSONObject(i);
						ItemFile item = new ItemFile();
						item.setName(mItem.getString("name"));
						item.setAlbumID(mItem.getString("id"));
						item.setAccess(mItem.getString("access"));
						item.setPrivilege(mItem.getString("privilege"));
						item.setPhotos(mItem.getString("photos"));
						item.setHaveSon(mItem.getString("have_son"));

						JSONObject mCoverObject = mItem
								.getJSONObject("cover");
						item.setID(mCoverObject.getString("album_id"));
						item.setPhotoID(mCoverObject.getString("photo_id"));
						item.setMTime(mCoverObject.getString("mtime"));
						item.setOrientation(mCoverObject
								.getString("orientation"));
						// local info
						item.setChecked(false);
						item.setDimX("");
						item.setDimY("");
						item.setPath("");
						item.setDescri("");
						item.setInstantUpload(false);
						item.setAlbumPath("");
						item.setPhotoPath("");
						item.setCodec("dir");
						item.setPassword("");
						tree_list.add(item);
					}

					// for multiple photo selection
					String photoPrivilege = mJsonResult
							.getString("privilege");
					// All photos take the privilege of the current level, read once from the
					// top-level "privilege" key instead of per item.
					JSONArray mPhotoItemArray = mJsonResult
							.getJSONArray("photo_items");

					for (int i = 0; i < mPhotoItemArray.length(); i++) {
						JSONObject mItem = mPhotoItemArray.getJSONObject(i);
						ItemFile item = new ItemFile();
						item.setName(mItem.getString("name"));
						item.setAlbumID(mItem.getString("album_id"));
						item.setPhotoID(mItem.getString("id"));
						item.setMTime(mItem.getString("mtime"));
						item.setCodec(item.getName().substring(
								item.getName().lastIndexOf(".") + 1));
						item.setDescri(mItem.getString("description"));
						item.setDimX(mItem.getString("dimX"));
						item.setDimY(mItem.getString("dimY"));
						item.setOrientation(mItem.getString("orientation"));
						item.setPrivilege(photoPrivilege);
						// The comment count from the server is kept as the only element of a
						// one-element array.
						String[] comments = { mItem.getString("comments") };
						item.setComments(comments);
						// local info
						item.setChecked(false);
						item.setPath("");
						item.setInstantUpload(false);
						item.setAlbumPath("");
						item.setPhotoPath("");
						item.setPassword("");
						item.setPhotos("0");
						tree_list.add(item);
					}

					// for multiple path from root folder to current folder
					JSONObject mPathObject = mJsonResult
							.getJSONObject("path");
					// The id and name arrays are copied separately, so the two breadcrumb lists
					// line up only if the server sends arrays of equal length.
					JSONArray mIDItemArray = mPathObject.getJSONArray("id");
					JSONArray mNameItemArray = mPathObject
							.getJSONArray("name");

					for (int i = 0; i < mIDItemArray.length(); i++) {
						path_id_list.add(mIDItemArray.getString(i));

					}

					for (int i = 0; i < mNameItemArray.length(); i++) {
						path_name_list.add(mNameItemArray.getString(i));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return json_result;
		}

	}

	/**
	 * Lists the photos of one album. Locked sub-albums, when the reply has them, are added first
	 * as "dir" entries carrying their password field, followed by the photos.
	 */
	public class TaskGetPhotoList extends
			AbstractAsyncTask<Void, Void, String> {
		String mAlbumId = null;
		String keyword = null;
		String start = null;
		String limit = null;
		String order = null;

		public boolean success = false;
		public int total;
		public ArrayList<ItemFile> photo_list;

		public TaskGetPhotoList(String mAlbumId, String keyword, String start,
				String limit, String order) {
			photo_list = new ArrayList<ItemFile>();
			this.mAlbumId = mAlbumId;
			this.keyword = keyword;
			this.start = start;
			this.limit = limit;
			this.order = order;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!success) {
				ErrorHandler(result);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String uriAPI = WebServer.getIpUrl()
					+ "/photo-gallery/api/photo/album_lists";

			Map<String, Object> valueMap = new HashMap<String, Object>();
			valueMap.put("album_id", mAlbumId);
			valueMap.put("keyword", keyword);
			valueMap.put("start", start);
			valueMap.put("limit", limit);
			valueMap.put("order", order);

			String json_result = cgi_result(valueMap, uriAPI);

			// Same fallback as the tree list: the timeout text makes ErrorHandler log out.
			if (json_result == null) {
				success = false;
				json_result = context.getString(R.string.CONNECTION_TIMEOUT);
			} else {
				try {
					JSONObject mJsonResult = new JSONObject(json_result);
					success = mJsonResult.getBoolean("success");
					total = mJsonResult.getInt("total");
					if (success) {
						// for ablum information (id,name,description,privilege)
						JSONObject mAlbumObject = mJsonResult
								.getJSONObject("album");
						// This local shadows the field of the same name. Photos below get the
						// album id as echoed by the server rather than the one that was requested.
						String mAlbumId = mAlbumObject.getString("id");
						mAlbumObject.getString("name");
						mAlbumObject.getString("description");
						mAlbumObject.getString("privilege");

						// for locked multiple album selection
						if (json_result.contains("lock_album")) {
							// The contains test above only guards whether the key text appears at
							// all. A "lock_album" value that is not an array throws and ends the
							// parsing.
							JSONArray mLockItemArray = mJsonResult
									.getJSONArray("lock_album");

							for (int i = 0; i < mLockItemArray.length(); i++) {
								JSONObject mItem = mLockItemArray
										.getJSONObject(i);
								ItemFile item = new ItemFile();
								item.setName(mItem.getString("name"));
								item.setID("");
								item.setAlbumID(mItem.getString("id"));
								// A locked album uses its album id as its photo id as well, since
								// it has no cover photo in this reply.
								item.setPhotoID(mItem.getString("id"));
								item.setMTime("");
								item.setCodec("dir");
								item.setDescri(mItem.getString("description"));
								item.setDimX("");
								item.setDimY("");

								item.setAccess(mItem.getString("access"));
								item.setPrivilege(mItem.getString("privilege"));

								String[] comments = { "0" };
								item.setComments(comments);

								// local info
								item.setChecked(false);
								item.setPath("");
								item.setInstantUpload(false);
								item.setAlbumPath("");
								item.setPhotoPath("");
								item.setPassword(mItem.getString("passwd"));
								item.setPhotos("0");
								photo_list.add(item);
							}
						}

						// for multiple photo selection
						JSONArray mItemArray = mJsonResult
								.getJSONArray("items");
						for (int i = 0; i < mItemArray.length(); i++) {
							JSONObject mItem = mItemArray.getJSONObject(i);
							ItemFile item = new ItemFile();
							item.setName(mItem.getString("name"));
							item.setID(mItem.getString("album_id"));
							item.setAlbumID(mAlbumId);
							item.setPhotoID(mItem.getString("id"));
							item.setMTime(mItem.getString("mtime"));
							item.setCodec(item.getName().substring(
									item.getName().lastIndexOf(".") + 1));
							item.setDescri(mItem.getString("description"));
							// dimX and dimY are optional per item and default to an empty string.
							// The other keys are required, and a missing one stops the loop at
							// that item.
							item.setDimX(mItem.has("dimX") ? mItem.getString("dimX") : "");
							item.setDimY(mItem.has("dimY") ? mItem.getString("dimY") : "");
							item.setOrientation(mItem.getString("orientation"));

							String[] comments = { mItem.getString("comments") };
							item.setComments(comments);

							item.setPrivilege(mItem.getString("privilege"));

							// local info
							item.setChecked(false);
							item.setPath("");
							item.setInstantUpload(false);
							item.setAlbumPath("");
							item.setPhotoPath("");
							item.setPassword("");
							item.setPhotos("0");
							photo_list.add(item);
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return json_result;
		}

	}

	/**
	 * Lists albums for the album overview. Each item is a "dir" entry with cover photo details.
	 */
	public class TaskGetAlbumList extends
			AbstractAsyncTask<Void, Void, String> {
		String keyword = null;
		String start = null;
		protected String limit = null;
		String order = null;

		public boolean success = false;
		public int total;
		public ArrayList<ItemFile> album_list;

		public TaskGetAlbumList(String keyword, String start, String limit,
				String order) {
			album_list = new ArrayList<ItemFile>();
			this.keyword = keyword;
			this.start = start;
			this.limit = limit;
			this.order = order;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!success) {
				ErrorHandler(result);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String uriAPI = WebServer.getIpUrl()
					+ "/photo-gallery/api/album/lists";

			Map<String, Object> valueMap = new HashMap<String, Object>();
			valueMap.put("keyword", keyword);
			valueMap.put("start", start);
			valueMap.put("limit", limit);
			valueMap.put("order", order);

			String json_result = cgi_result(valueMap, uriAPI);

			if (json_result == null) {
				success = false;
				json_result = context.getString(R.string.CONNECTION_TIMEOUT);
			} else {
				try {
					JSONObject mJsonResult = new JSONObject(json_result);
					success = mJsonResult.getBoolean("success");
					total = mJsonResult.getInt("total");
					if (success) {
						// for multiple item selection
						JSONArray mItemArray = mJsonResult
								.getJSONArray("items");

						for (int i = 0; i < mItemArray.length(); i++) {
							JSONObject mItem = mItemArray.getJSONObject(i);
							ItemFile item = new ItemFile();
							item.setName(mItem.getString("name"));
							item.setAlbumID(mItem.getString("id"));
							item.setAccess(mItem.getString("access"));
							item.setPrivilege(mItem.getString("privilege"));
							item.setPhotos(mItem.getString("photos"));
							item.setFlag(mItem.getString("flag"));

							JSONObject mCoverObject = mItem
									.getJSONObject("cover");
							item.setPhotoID(mCoverObject.getString("photo_id"));
							item.setMTime(mCoverObject.getString("mtime"));
							item.setOrientation(mCoverObject
									.getString("orientation"));
							// local info
							item.setChecked(false);
							item.setDimX("");
							item.setDimY("");
							item.setPath("");
							item.setDescri("");
							item.setInstantUpload(false);
							// The album path field holds the cover's album id here, not a file
							// path as elsewhere in this file.
							item.setAlbumPath(mCoverObject.getString("album_id"));
							item.setPhotoPath("");
							item.setCodec("dir");
							item.setPassword("");
							album_list.add(item);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return json_result;
		}

	}

	/**
	 * Checks an album password. A wrong password, a failed request and an unparsable reply all
	 * show the same mismatch alert; there is no ErrorHandler call and no logout.
	 */
	public class TaskVerifyPassword extends
			AbstractAsyncTask<Void, Void, String> {

		String mAlbumId, mPassword, mAlbumName;
		ProgressDialog mProgressDialog; // loading
		public boolean success = false;
		Context context;
		AlertDialogManager mAlertDialogManager;

		public TaskVerifyPassword(Context context, String mAlbumId,
				String mPassword, String mAlbumName) {
			this.mAlbumId = mAlbumId;
			this.mPassword = mPassword;
			this.mAlbumName = mAlbumName;
			mAlertDialogManager = new AlertDialogManager();
			this.context = context;
		}

		@Override
		protected String doInBackground(Void... params) {
			String uriAPI = WebServer.getIpUrl()
					+ "/photo-gallery/api/album/auth";
			Map<String, Object> valueMap = new HashMap<String, Object>();
			valueMap.put("album_id", mAlbumId);
			valueMap.put("password", mPassword);
			String json_result = cgi_result(valueMap, uriAPI);
			// A null reply returns with success still false, which the alert path below treats as
			// a mismatch.
			if (json_result == null) {
				return null;
			}

			try {
				JSONObject mJsonResult = new JSONObject(json_result);
				success = mJsonResult.getBoolean("success");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return json_result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = ProgressDialog.show(context, "",
					context.getString(R.string.LOADING));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			if (!success) {
				mAlertDialogManager.showAlertDialog(context,
						context.getString(R.string.CONFIRMATION),
						context.getString(R.string.PASSOWORD_MISMATCH), null);
			}
		}
	}

	/**
	 * Fetches the privilege list, optionally for one album. Each item records a user id, name,
	 * description and Browse, Upload and Admin flags.
	 */
	public class TaskGetUserPrivilege extends
			AbstractAsyncTask<Void, Void, String> {
		protected boolean success;
		protected ArrayList<ItemPrivilege> mList;
		protected String mAlbumId;
		Context context;
		protected ProgressDialog mProgressDialog; // loading

		public TaskGetUserPrivilege(Context context) {
			success = false;
			mAlbumId = null;
			this.context = context;
			mList = new ArrayList<ItemPrivilege>();
		}

		public TaskGetUserPrivilege(Context context, String mAlbumId) {
			success = false;
			this.context = context;
			this.mAlbumId = mAlbumId;
			mList = new ArrayList<ItemPrivilege>();
		}

		@Override
		protected String doInBackground(Void... params) {
			String uriAPI = WebServer.getIpUrl()
					+ "/photo-gallery/api/user/get_privilege";
			Map<String, Object> valueMap = new HashMap<String, Object>();
			// Without an album id only the session cookie identifies the request.
			if (mAlbumId != null) {
				valueMap.put("album_id", mAlbumId);
			}
			String json_result = cgi_result(valueMap, uriAPI);

			// A null reply makes the JSONObject constructor throw. The broad catch leaves success
			// false, and ErrorHandler then treats the null as a timeout and logs out.
			try {
				JSONObject mJsonResult = new JSONObject(json_result);
				success = mJsonResult.getBoolean("success");
				if (success) {
					JSONArray mItemArray = mJsonResult.getJSONArray("items");
					for (int i = 0; i < mItemArray.length(); i++) {
						ItemPrivilege item = new ItemPrivilege();
						JSONObject mArrayObject = mItemArray.getJSONObject(i);
						item.setUID(mArrayObject.getInt("uid"));
						item.setName(mArrayObject.getString("name"));
						item.setDescription(mArrayObject
								.getString("description"));
						item.setBrowse(mArrayObject.getBoolean("Browse"));
						item.setUpload(mArrayObject.getBoolean("Upload"));
						item.setAdmin(mArrayObject.getBoolean("Admin"));
						mList.add(item);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return json_result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mProgressDialog = ProgressDialog.show(context, "",
					context.getString(R.string.LOADING));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			if (!success) {
				ErrorHandler(result);
			}

		}

	}

	/**
	 * Records a path in the "settings" preferences under "instant_uploaded_files" as text
	 * separated by "_,_". For example, "" plus "/a" stores "/a", and adding "/b" stores "/a_,_/b".
	 */
	public void indicateInstantUploadFile(Context mContext, String mPath) {
		if (mContext != null) {
			SharedPreferences mPref = mContext.getSharedPreferences("settings",
					0);
			String mUploadedFile = mPref.getString(
					"instant_uploaded_files", "");
			SharedPreferences.Editor mEditor = mPref.edit();
			// The duplicate check is a substring test on the whole stored text, so a path that is
			// contained in an entry already present is not added again.
			if (!mUploadedFile.contains(mPath)) {
				if (mUploadedFile.equalsIgnoreCase("")) {
					mEditor.putString("instant_uploaded_files", mPath);
				} else {
					mEditor
							.putString("instant_uploaded_files",
									mUploadedFile + "_,_" + mPath);
				}
				mEditor.commit();
			}
		}
	}

	/**
	 * Queues every photo and video on the device for upload as one task. It returns the file count
	 * as text, which onPostExecute shows in a toast before starting UploadHelper.
	 */
	private class TaskUploadAllPhotos extends
			AbstractAsyncTask<Void, Void, String> {

		private ProgressDialog mProgressDialog;
		private Context context;
        private Global mGlobal = null;
		
		public TaskUploadAllPhotos(Context context) {
			this.context = context;
	        // The application context must be the Global subclass; the cast fails otherwise.
	        // Global supplies the online target path used for every row.
	        this.mGlobal = (Global) context.getApplicationContext();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = ProgressDialog.show(context, "",
					context.getString(R.string.LOADING));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			Toast.makeText(context,
					context.getString(R.string.ADD_TO_TASK_UPLOAD, result),
					Toast.LENGTH_SHORT).show();
			// Cookie and host must be set before startUpload so the upload runs against the
			// current browsing session and server. The rows were already queued in doInBackground.
			UploadHelper.setCookie(WebServer.getCookie());
			UploadHelper.setHost(WebServer.getIpUrl());
			UploadHelper.getInstance(context).startUpload();
		}

		@Override
		protected String doInBackground(Void... params) {
			// The media store is reloaded first so files added since the last scan are included. A
			// null list is treated as empty, so the task then records zero children.
			LocalTool.getInstance(context).reloadMediaStore(context);
			ArrayList<ItemFile> list = LocalTool.getInstance(context)
					.getAllPhotosVideos();
			if (list == null) {
				list = new ArrayList<ItemFile>();
			}

			// put the task into task list
			String mTaskId = String.valueOf(UUID.randomUUID());
			// Parent row of the upload task: child count equals the number of files, and
			// IsDownload is "false" to mark it as an upload.
			TaskInfo mTaskInfo = new TaskInfo();
			mTaskInfo.setChildCount(String.valueOf(list.size()));
			mTaskInfo.setFileName("Task 1");
			mTaskInfo.setIsComplete("false");
			mTaskInfo.setIsDownload("false");
			mTaskInfo.setMTime(String.valueOf(System.currentTimeMillis()));
			mTaskInfo.setPath("");
			mTaskInfo.setTargetPath("");
			mTaskInfo.setTaskId(mTaskId);
			mTaskInfo.setProgress(0);

			// The parent row goes through UploadHelper, while the detail rows below go directly to
			// TaskDBHelper under the same task id.
			UploadHelper.getInstance(context).addTaskList(mTaskInfo);

			for (int i = 0; i < list.size(); i++) {
				ItemFile item = new ItemFile();
				item = list.get(i);
				// put the task into task detail list
				TaskInfo mTaskDetailInfo = new TaskInfo();
				// A child count of "-1" marks a detail row as opposed to the parent task row.
				mTaskDetailInfo.setChildCount("-1");
				mTaskDetailInfo.setFileName(item.getName());
				mTaskDetailInfo.setIsComplete("false");
				mTaskDetailInfo.setIsDownload("false");
				mTaskDetailInfo.setMTime(String.valueOf(System
						.currentTimeMillis()));
				mTaskDetailInfo.setPath(item.getPhotoPath());
				mTaskDetailInfo.setTargetPath(mGlobal.getOnlineTargetPath());
				mTaskDetailInfo.setTaskId(mTaskId);
				mTaskDetailInfo.setProgress(0);

				TaskDBHelper
						.getInstance(context)
						.insertTaskDetailInfo(
								mTaskDetailInfo.getTaskId(),
								mTaskDetailInfo.getIsDownload(),
								mTaskDetailInfo.getPath(),
								mTaskDetailInfo.getFileName(),
								mTaskDetailInfo.getTargetPath(),
								mTaskDetailInfo.getIsComplete(),
								String.valueOf(mTaskDetailInfo.getProgress()),
								mTaskDetailInfo.getMTime(),
								mTaskDetailInfo.getThumbnail());
			}
			// start to insert data
			TaskDBHelper.getInstance(context).startTransaction();
			// The count comes after startTransaction, so the toast reports files that were queued
			// before the upload starts.
			return String.valueOf(list.size());
		}

	}

	/**
	 * Lists a whole album in one request and turns it into a download task. It creates the target
	 * folder, queues one detail row per photo with a type-specific URL, starts thumbnail fetches
	 * for videos and raw files, and then starts DownloadHelper.
	 */
	public class TaskGetAlbumPhotoAndDownload extends
			AbstractAsyncTask<Void, Void, String> {
		ItemFile mDownloadItem;
		String mAlbumId = null;
		String keyword = null;
		String start = null;
		String limit = null;
		String order = null;
		String uuid=null;
		
		public int total;
		private Global mGlobal = null;

		public boolean success = false;
		public ArrayList<ItemFile> photo_list = new ArrayList<ItemFile>();

		public TaskGetAlbumPhotoAndDownload(ItemFile mDownloadItem) {
			this.mDownloadItem = mDownloadItem;
			mAlbumId = mDownloadItem.getAlbumID();
			keyword = "";
			start = "0";
			// A limit of 100000 from offset 0 asks for the album in a single page. Albums larger
			// than that would be cut off.
			limit = "100000";
			order = "name_asc";
	        // Uses the controller's context, since this task has none of its own. That context's
	        // application object must be Global.
	        mGlobal = (Global) context.getApplicationContext();
		}

		public TaskGetAlbumPhotoAndDownload(ItemFile mDownloadItem, String uuid) {
			this.mDownloadItem = mDownloadItem;
			mAlbumId = mDownloadItem.getAlbumID();
			keyword = "";
			start = "0";
			limit = "100000";
			order = "name_asc";
			mGlobal = (Global) context
					.getApplicationContext();
			this.uuid=uuid;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!success) {
				ErrorHandler(result);
			} else {
				// prepare to download
				// put the task into task list
				String mTaskId = null;
				// Without a uuid each run gets a fresh random task id. With one, the rows are
				// filed under the caller's id.
				if (uuid == null) {
					mTaskId = String.valueOf(UUID.randomUUID());
				} else {
					mTaskId = uuid;
				}
				TaskInfo mTaskInfo = new TaskInfo();
				mTaskInfo.setChildCount(String.valueOf(photo_list.size()));
				mTaskInfo.setFileName("Task 1");
				mTaskInfo.setIsComplete("false");
				mTaskInfo.setIsDownload("false");
				mTaskInfo.setMTime(String.valueOf(System.currentTimeMillis()));
				mTaskInfo.setPath("");
				mTaskInfo.setTargetPath("");
				mTaskInfo.setTaskId(mTaskId);
				mTaskInfo.setProgress(0);

				// save to task table
				TaskDBHelper.getInstance(context).insertTaskInfo(mTaskId,
						String.valueOf(photo_list.size()), "true", "Task 1",
						"0", String.valueOf(System.currentTimeMillis()), "");

				// 1.Create download target folder if need
				File file = new File(mGlobal.getLocalTargetPath()
						+ File.separator + mDownloadItem.getName());
				// Albums with flag "1" download into the localized "uncategorized" folder rather
				// than a folder named after the album.
				if (mDownloadItem.getFlag().equalsIgnoreCase("1")) {
					file = new File(mGlobal.getLocalTargetPath()
							+ File.separator
							+ context
									.getString(R.string.UNCATEGORIZED_ALBUM));
				}
				// Only a newly created folder gets registered with LocalTool's filter and with the
				// instant-upload list. An existing folder is reused as is.
				if (!file.exists()) {
					file.mkdirs();
					LocalTool mLocalTool = new LocalTool(context);
					mLocalTool.checkAppendFilter(context,
							mGlobal.getLocalTargetPath());
					// for instant upload filter
					indicateInstantUploadFile(context, file.getPath());
				}

				// 2.Set every photo to task detail table
				for (int i = 0; i < photo_list.size(); i++) {
					ItemFile item = new ItemFile();
					item = photo_list.get(i);
					// The URL depends on the file type. Videos use the stream API with the session
					// id as the ssid query value, raw files use the raw API, and other photos
					// request the original size with mtime.
					if (UITool.isVideo(item.getName())) {
						// isVideo
						String mUrl = WebServer
								.getIpUrl()
								+ "/photo-gallery/api/video/video_stream"
								+ File.separator
								+ item.getID()
								+ File.separator
								+ item.getPhotoID()
								+ "?ssid=" + WebServer.cookie.getValue();
						// The mtime column is the millisecond clock text followed by the index and
						// a type digit ("0" video, "2" raw, "4" photo). For index 3 a video gets
						// the time text followed by "30", so rows queued in the same millisecond
						// still differ.
						TaskDBHelper.getInstance(context).insertTaskDetailInfo(
								mTaskId, "true", mUrl, item.getName(),
								file.getPath(), "false", String.valueOf(0),
								String.valueOf(System.currentTimeMillis()) + i
										+ "0", mUrl);
						String thumbnailParent = Environment
								.getExternalStorageDirectory()
								+ "/AiFoto/.Cache/VideoThumbnails";
						new TaskGetThumbnails(mGlobal, item, thumbnailParent)
								.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
					} else if (UITool.isRawType(item.getName())) {
						// isRaw
						String mUrl = WebServer.getIpUrl()
								+ "/photo-gallery/api/raw/raw_image"
								+ File.separator + item.getID()
								+ File.separator + item.getPhotoID();
						// Raw files also get a thumbnail fetched into the app's .thumbnails cache.
						// Videos use the AiFoto VideoThumbnails folder instead.
						TaskDBHelper.getInstance(context).insertTaskDetailInfo(
								mTaskId, "true", mUrl, item.getName(),
								file.getPath(), "false", String.valueOf(0),
								String.valueOf(System.currentTimeMillis()) + i
										+ "2", mUrl);
						String thumbnailParent = Environment
								.getExternalStorageDirectory()
								+ "/Android/data/com.velveza.aifoto/cache/.thumbnails";
						new TaskGetThumbnails(mGlobal, item, thumbnailParent)
								.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						// normal photo
						String mUrl = WebServer.getIpUrl()
								+ "/photo-gallery/api/photo/image"
								+ File.separator
								+ item.getID()
								+ File.separator
								+ item.getPhotoID()
								+ "?size=O"
								+ "&mtime=" + item.getMTime();
						// Normal photos need no separate thumbnail, so only the detail row is
						// queued.
						TaskDBHelper.getInstance(context).insertTaskDetailInfo(
								mTaskId, "true", mUrl, item.getName(),
								file.getPath(), "false", String.valueOf(0),
								String.valueOf(System.currentTimeMillis()) + i
										+ "4", mUrl);
					}
				}

				// 3.Insert Data
				TaskDBHelper.getInstance(context).startTransaction();

				// 4.Start Download
				DownloadHelper.getInstance(context).initDownload();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String uriAPI = WebServer.getIpUrl()
					+ "/photo-gallery/api/photo/album_lists";

			Map<String, Object> valueMap = new HashMap<String, Object>();
			valueMap.put("album_id", mAlbumId);
			valueMap.put("keyword", keyword);
			valueMap.put("start", start);
			valueMap.put("limit", limit);
			valueMap.put("order", order);

			String json_result = cgi_result(valueMap, uriAPI);
			if (json_result == null) {
				return null;
			}

			try {
				JSONObject mJsonResult = new JSONObject(json_result);
				success = mJsonResult.getBoolean("success");
				total = mJsonResult.getInt("total");
				if (success) {
					JSONObject mAlbumObject = mJsonResult
							.getJSONObject("album");
					// As in TaskGetPhotoList, the album id echoed by the server is stamped on
					// every photo.
					String mAlbumId = mAlbumObject.getString("id");
					mAlbumObject.getString("name");
					mAlbumObject.getString("description");
					mAlbumObject.getString("privilege");

					JSONArray mItemArray = mJsonResult.getJSONArray("items");
					for (int i = 0; i < mItemArray.length(); i++) {
						JSONObject mItem = mItemArray.getJSONObject(i);
						ItemFile item = new ItemFile();
						item.setName(mItem.getString("name"));
						item.setID(mItem.getString("album_id"));
						item.setAlbumID(mAlbumId);
						item.setPhotoID(mItem.getString("id"));
						item.setMTime(mItem.getString("mtime"));
						item.setCodec(item.getName().substring(
								item.getName().lastIndexOf(".") + 1));
						item.setDescri(mItem.getString("description"));
						item.setDimX(mItem.has("dimX") ? mItem.getString("dimX") : "");
                        item.setDimY(mItem.has("dimY") ? mItem.getString("dimY") : "");
						String[] comments = { mItem.getString("comments") };
						item.setComments(comments);

						// local info
						item.setChecked(false);
						item.setPath("");
						item.setInstantUpload(false);
						item.setAlbumPath("");
						item.setPhotoPath("");
						item.setPassword("");
						item.setPhotos("0");
						photo_list.add(item);
					}
				}

				// The reply text is returned on both paths, so onPostExecute can pass it to
				// ErrorHandler when success is false.
				return json_result;
			} catch (JSONException e) {
				e.printStackTrace();
				return json_result;
			}
		}
	}

	/**
	 * Downloads the original-size image of one item, saves it under the given folder with the
	 * item's name, and on success records the item in the local database through
	 * saveRawFileIntoDB.
	 */
	private class TaskGetThumbnails extends
			AbstractAsyncTask<Void, Void, Boolean> {
		ItemFile item;
		Global mGlobal;
		String parent;
		Bitmap bitmap;

		public TaskGetThumbnails(Global mGlobal, ItemFile item, String parent) {
			this.mGlobal = mGlobal;
			this.item = item;
			this.parent = parent;
		}

		@Override
		protected void onPostExecute(Boolean status) {
			super.onPostExecute(status);

			// The bitmap has already been written to disk in doInBackground, so it is recycled
			// here before the database update.
			if (status) {
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}

				// Goes through the shared controller, whose context is the outer one. The album
				// path stored is the global local target folder, not the per-album folder the
				// download uses.
				CGIController.getInstance(context).saveRawFileIntoDB(item,
						mGlobal.getLocalTargetPath());
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String uriAPI = WebServer.getIpUrl()
					+ "/photo-gallery/api/photo/image" + File.separator
					+ item.getAlbumID() + File.separator + item.getPhotoID();

			// The same size and mtime parameters as the photo download URL, so the server returns
			// the original image.
			Map<String, String> mMap = new HashMap<String, String>();
			mMap.put("size", "O");
			mMap.put("mtime", item.getMTime());

			AsyncImageFileLoader mAsyncImageFileLoader = new AsyncImageFileLoader(
					mGlobal);

			try {
				File thumbnailFile = new File(parent);
				thumbnailFile.mkdirs();
				// getArtworkFromInternet returns a map, and the image is read from its "found"
				// entry. If it is missing, bitmap is null and the method reports false.
				bitmap = (Bitmap) mAsyncImageFileLoader.getArtworkFromInternet(
						mGlobal, uriAPI, mMap, true).get("found");
				mAsyncImageFileLoader.saveToFolder(thumbnailFile.getPath()
						+ File.separator + item.getName(), bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// True only when an image was obtained. A failure in saveToFolder after a successful
			// fetch still reports true.
			return (bitmap != null);
		}
	}

	/**
	 * The context argument is not used. The probe runs with the controller's own context, through
	 * AsyncTask's default execute.
	 */
	public void checkConnection(Context context) {
		(new checkConnection()).execute();
	}

	/**
	 * Checks whether the server still answers; logs out otherwise.
	 * 
	 */
	public class checkConnection extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPostExecute(Integer statusCodeResult) {
			super.onPostExecute(statusCodeResult);

			// Any status other than 200, including the 500 returned for local exceptions,
			// broadcasts a logout.
			if (statusCodeResult != 200) {
				clearTopAndLogout(context);
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			HttpURLConnection conn = null;
			URL url = null;
			try {

				String mUri = WebServer.getIpUrl();
				url = new URL(mUri);

				// The probe hits the server root URL itself. For https it reuses DownloadService's
				// trust setup and accepts any host name.
				if (mUri.startsWith("https")) {
					DownloadService.trustAllHosts();
					HttpsURLConnection https = (HttpsURLConnection) url
							.openConnection();
					https.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
					conn = https;
				} else {
					conn = (HttpURLConnection) url.openConnection();
				}

				// The session cookie is sent when one exists, so the root request runs under the
				// current session.
				if (WebServer.cookie != null) {
					conn.setRequestProperty("Cookie", "PHPSESSID="
							+ WebServer.getCookie().getValue());
				}

				// A 3-second connect timeout keeps the probe short. No read timeout is set, so
				// getResponseCode can wait as long as the platform default allows.
				conn.setConnectTimeout(3000);
				conn.setRequestMethod("GET");
				conn.connect();

				// HTTP ok = 200
				return conn.getResponseCode();

			} catch (MalformedURLException e) {
				// Every local failure is reported as 500, which onPostExecute treats like any
				// non-200 status and logs out.
				e.printStackTrace();
				return 500;
			} catch (ProtocolException e) {
				e.printStackTrace();
				return 500;
			} catch (IOException e) {
				e.printStackTrace();
				return 500;
			}
		}
	}

	/**
	 * Broadcasts "aifoto_login" with action aifoto_logout. The receiver registered for that action
	 * does the actual logout; this method only sends the intent.
	 */
	public static void clearTopAndLogout(Context context) {
        Intent intentLogout = new Intent("aifoto_login");
        intentLogout.putExtra("action", BroadcastType.ACTION.aifoto_logout
        		.name());
        context.sendBroadcast(intentLogout);
	}
}
