/*
 * Asks the user to confirm a Wake-on-LAN request and, on confirmation, sends magic packets to a
 * server's MAC addresses through MagicPacket. When the caller passes a Server object, a TaskWOW
 * may also run: it logs in to a remote web service, fetches that account's device list and either
 * reports each device to a status receiver or sends a wake request for devices that are sleeping
 * or off. The static context is set by each public entry point and is read later by
 * TaskWOW.haveInternet, so one of those entry points must run before a task executes.
 */
package com.velveza.library.login.wol;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.velveza.library.login.VelvezaX509TrustManager;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.R;
import com.velveza.library.login.Server;
import com.google.gson.Gson;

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
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class WakeOnLan {

	/**
	 * Shared by every call and every TaskWOW and overwritten by each entry point; only the most
	 * recent caller's context is kept.
	 */
	private static Context context;
	/**
	 * Gates all verbose logging in this class, including the credentials and request bodies that
	 * are logged below.
	 */
	private static boolean mDebugMode = true;

    private final static String TAG = WakeOnLan.class.getSimpleName();
	
	@SuppressWarnings("unused")
	public static void wake_on_lan(final Context context, final Server server){

		WakeOnLan.context = context;
		
		showWOLDialog(context, server);
		
	}

	/**
	 * Looks the server up in the shared list by index and only sends magic packets; unlike the
	 * Server overload it never starts a TaskWOW, and it does nothing when the list is null.
	 */
	@SuppressWarnings("unused")
	public static void wake_on_lan(final Context context, final int serverIndex){
        WakeOnLan.context = context;
        if(LoginTool.mServerList != null) {
			showWOLDialog(context, LoginTool.mServerList.get(serverIndex).getMacArray());
		}

	}

	/**
	 * The OK handler posts the send to a Handler bound to the clicking thread with zero delay, so
	 * it runs after the click callback returns; any exception is printed and dropped, and Cancel
	 * does nothing.
	 */
	private static void showWOLDialog(final Context context, final String[] macs){
		new AlertDialog.Builder(context)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.CONFIRMATION)

				.setMessage(context.getString(R.string.WAKE_ON_LAN))
				.setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {
								try {
									MagicPacket.send(macs);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, 0);

					}
				})
				.setNegativeButton(context.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				})
				.show();
	}

	/**
	 * Same dialog as the MAC-array overload, but after sending the packets it may also start the
	 * remote wake task for this server.
	 */
	private static void showWOLDialog(final Context context, final Server mServer){
		final String[] macs = mServer.getMacArray();

		new AlertDialog.Builder(context)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.CONFIRMATION)

				.setMessage(context.getString(R.string.WAKE_ON_LAN))
				.setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {
								try {
									MagicPacket.send(macs);

									// The task starts when the server's flag parses as true
									// (Boolean.parseBoolean accepts only "true" in any case, so
									// "yes" is false) or when the app's package name matches a
									// fixed id, case-insensitively.
									if((mServer.getWowEnable() != null && Boolean.parseBoolean(mServer.getWowEnable())) || context.getPackageName().equalsIgnoreCase("com.velveza.aidata.phone")) {
										// Runs on the thread-pool executor so it does not queue
										// behind other AsyncTasks on the default serial executor.
										new WakeOnLan.TaskWOW(mServer).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
									}else{
										if(mDebugMode) Log.v(TAG, "WOW not enabled...");
									}


								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, 0);

					}
				})
				.setNegativeButton(context.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				})
				.show();
	}

	/**
	 * Sets the shared context and returns an unstarted task; the caller should set a status
	 * receiver before executing it.
	 */
	public static TaskWOW getStatusTaskWOW(Context context, Server mServer, boolean isCheckStatusOnly) {
		WakeOnLan.context = context;
		return new TaskWOW(mServer, isCheckStatusOnly);
	}

	public static class TaskWOW extends AsyncTask<Void, Void, String> {

		private Server mServer;
		/**
		 * When true, each fetched device is passed to the receiver and no wake request is sent.
		 */
		private boolean isCheckStatusOnly = false;

		/**
		 * Must be called before execute; the receiver is invoked from doInBackground, so it runs
		 * on the background thread, not the UI thread.
		 */
		public void setStatusReceiver(onStatusReceiver mStatusReceiver) {
			this.mStatusReceiver = mStatusReceiver;
		}

		public interface onStatusReceiver {
			public void onStatusReceive(Server mServer, ItemWOW mItem);
		}

		private onStatusReceiver mStatusReceiver = null;

		public TaskWOW(Server mServer) {
			super();
			this.mServer = mServer;
			this.isCheckStatusOnly = false;
		}

		public TaskWOW(Server mServer, boolean isCheckStatusOnly) {
			super();
			this.mServer = mServer;
			this.isCheckStatusOnly = isCheckStatusOnly;
		}


		/**
		 * Codes compared against ItemWOW.getState(); only SLEEPING and OFF lead to a wake request.
		 */
		private static final int
				STATE_OFF = 5,
				STATE_SLEEPING = 2,
				STATE_WAKING = 3,
				STATE_ONLINE = 1,
				STATE_OFFLINE = 0;

		/**
		 * Maps a code to a label for logging, e.g. 2 gives "STATE_SLEEPING", and any code without
		 * a case falls to "STATE_OFFLINE".
		 */
		public String checkState(int state){
			String result = "";

			switch (state){
				case STATE_ONLINE:
					result = "STATE_ONLINE";
					break;
				case STATE_SLEEPING:
					result = "STATE_SLEEPING";
					break;
				case STATE_WAKING:
					result = "STATE_WAKING";
					break;
				case STATE_OFF:
					result = "STATE_OFF";
					break;

				case STATE_OFFLINE:
				default:
					result = "STATE_OFFLINE";
					break;
			}

			return result;
		}

		/**
		 * Returns null only when there is no network or no usable credentials; every other path,
		 * including failed login or device requests, returns "".
		 */
		@Override
		protected String doInBackground(Void... params) {
			if (!haveInternet()) {
				if (mDebugMode) Log.v(TAG, "WOW failed due to no network available");
				return null;
			}

			String
					mServerHostWow = "https://wow.zenvivio.me/wow/",
					mServerHost = "https://zenvivio.me",
					mLoginUrl = mServerHost + "/api/v1/member/login/",
					mDeviceUrl = mServerHost + "/api/v1/device/",
					mUserName = mServer.getWowUsername(),
					mPassword = mServer.getWowPwd();



			// Fall back to credentials derived from the server's serial and MAC addresses
			if(mUserName == null || mPassword == null || mUserName.equalsIgnoreCase("") || mPassword.equalsIgnoreCase("")){
				if (mDebugMode) Log.v(TAG, "failed to get username or pwd");
				// Derives a username from the serial and a password from the MAC addresses.
				mUserName = buildWowUserName(mServer);
				mPassword = buildWowPwd(mServer);
			}


			// Checked again because both builders return "" when the serial or the MAC list is
			// missing.
			if (mUserName == null || mPassword == null || mUserName.equalsIgnoreCase("") || mPassword.equalsIgnoreCase("")) {
				if (mDebugMode) Log.v(TAG, "WOW failed due to no username or pwd");
				return null;
			}


			Map<String, Object> mMap = new HashMap<>();
			mMap.put("username", mUserName);
			// Lower-cased so that a MAC-derived password is always sent with lower-case hex
			// letters.
			mMap.put("password", mPassword.toLowerCase());


			// Login is a form-encoded POST; a null result means the connection or the read failed.
			String mLoginResult = getResult(getConnection("POST", mLoginUrl, mMap, null));


			if (mDebugMode) Log.v(TAG, "mLoginResult received : " + (mLoginResult != null));
			if(mLoginResult != null) {
				JSONObject mLoginJson;
				try {
					mLoginJson = new JSONObject(mLoginResult);
					// A missing or false "success" skips the device step silently.
					if(mLoginJson.optBoolean("success")) {
						// Builds the Authorization value from user and token, e.g. user "u" and
						// token "t" give "u:t", which encodes to "dTp0" and becomes "Token dTp0".
						String
								mUser = mLoginJson.optString("user"),
								mToken = mLoginJson.optString("token"),
								mCredential = Base64.encodeToString((mUser + ":" + mToken).getBytes(), Base64.NO_WRAP);


						mCredential = "Token " + mCredential;


						String mDeviceResult = getResult(getConnection("GET", mDeviceUrl, null, mCredential));

						if (mDebugMode) Log.v(TAG, "mDeviceResult : " + mDeviceResult);
						if(mDeviceResult != null){
							JSONObject mDevicesObject = new JSONObject(mDeviceResult);

							if(mDevicesObject.optBoolean("success")){
								JSONArray mDevicesArray = mDevicesObject.optJSONArray("devices");
								if(mDevicesArray != null){

									// An exception on any device, such as a JSON error or a null
									// connection, jumps to the outer catch and skips the remaining
									// devices.
									for(int i=0;i<mDevicesArray.length();i++){
										ItemWOW mItemWow = new ItemWOW(mDevicesArray.optJSONObject(i));

										if(isCheckStatusOnly){

											if(mStatusReceiver != null){
												mStatusReceiver.onStatusReceive(mServer, mItemWow);
											}
										}else{

											switch(mItemWow.getState()){


												// Sleeping and off devices get a PUT carrying that
												// device's keep-alive and wake pattern; every other
												// state is only logged.
												case STATE_SLEEPING:
												case STATE_OFF: {

													if (mDebugMode)
														Log.v(TAG, "Try to wake up device : " + mItemWow.getPk() + ", due to state : " + checkState(mItemWow.getState()));

													Map<String, Object> map = new HashMap<>();
													map.put("ka", mItemWow.getWowAlive());
													map.put("wup", mItemWow.getWowPattern());

													// The PUT body is written inside getConnection;
													// reading the response code completes the request.
													int mWakeResponseCode = getConnection("PUT", mServerHostWow, map, mCredential).getResponseCode();

													if (mDebugMode)
														Log.v(TAG, "mWakeResponseCode : " + mWakeResponseCode);
													if (mWakeResponseCode == HttpURLConnection.HTTP_OK) {
														if (mDebugMode)
															Log.v(TAG, "Device wake up success ...");
													} else {
														if (mDebugMode) Log.v(TAG, "Device wake up failed : " + mItemWow.getPk());
													}

												}
												break;
												default: {
													if (mDebugMode)
														Log.v(TAG, "Not allow to wake device : " + mItemWow.getPk() + ", due to state : " + checkState(mItemWow.getState()));
												}
												break;
											}

										}
									}

								}
							}else{
								if(mDebugMode)Log.v(TAG, "Failed to get device list");
							}
						}else{
							if(mDebugMode)Log.v(TAG, "mDeviceResult null");
						}


					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}


			return "";
		}

		/**
		 * Returns "" when the serial is null or empty; otherwise it appends a fixed domain suffix
		 * to the serial.
		 */
		public String buildWowUserName(Server mServer) {
			String mUserName = "";

			if(mServer.getSerial() == null || mServer.getSerial().equalsIgnoreCase("")){
				if (mDebugMode)Log.v(TAG, "build WOW username failed");
				return mUserName;
			}

			if (mDebugMode)Log.v(TAG, "WOW build username");

			mUserName = mServer.getSerial() + "@vendor.example";

			return mUserName;

		}

		// Joins the server's non-zero MAC addresses with ':'
		public String buildWowPwd(Server mServer) {
			String mPassword = "";

			if(mServer.getMacArray() == null || mServer.getMacArray().length == 0){
				if (mDebugMode)Log.v(TAG, "build WOW password failed");
				return mPassword;
			}

			if (mDebugMode)Log.v(TAG, "WOW build password");
			for (int i=0;i<mServer.getMacArray().length;i++){
				// Zero MACs are skipped, and whether a separator is added depends on the index,
				// not on what has been built so far; e.g.
				// {"00:11:22:33:44:55","66:77:88:99:aa:bb"} gives
				// "00:11:22:33:44:55:66:77:88:99:aa:bb".
				if(mServer.getMacArray()[i].equalsIgnoreCase("00:00:00:00:00:00")){
				}else {
					if(i == 0){
						mPassword = mServer.getMacArray()[i];
					}else{
						mPassword += ":" + mServer.getMacArray()[i];
					}
				}
			}

			return mPassword;

		}


		/**
		 * True when the active network is connected or connecting; it relies on the static context
		 * having been set.
		 */
		public boolean haveInternet() {

			boolean result = false;

			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
				result = false;
			} else {
				result = true;
			}

			return result;
		}

		/**
		 * Encodes each name and value as UTF-8 form data joined with '&', e.g. ("username","a
		 * b"),("password","x") gives "username=a+b&password=x".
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
		 * Reads the body line by line and appends "\n" to each line, so a non-null result ends
		 * with a newline. It returns null on an IOException, such as an error status making
		 * getInputStream throw; the connection is disconnected only when reading succeeds.
		 */
		public static String getResult(HttpURLConnection conn){
			String result = null;
			try {
				InputStream is = conn.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
				String line = null;
				StringBuffer mStringBuffer = new StringBuffer();
				while ((line = reader.readLine()) != null) {
					mStringBuffer.append(line).append("\n");
				}
				result = new String(mStringBuffer.toString().getBytes(), "UTF-8");

				is.close();
				conn.disconnect();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}


		/**
		 * Installs a process-wide default SSL socket factory built on the given trust manager,
		 * which affects every HttpsURLConnection opened afterwards.
		 */
		@SuppressLint("TrulyRandom")
		public final void trustAllHosts() {
			try {
				final TrustManager[] trustAllCerts = {new VelvezaX509TrustManager(null)};

				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, trustAllCerts, new java.security.SecureRandom());
				HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Opens and sends the request, then returns the connection. If an exception is caught, the
		 * connection is returned as it stands, which is null when the URL could not be parsed or
		 * opened.
		 */
		private HttpURLConnection getConnection(String mMethod, String mUrl, Map<String, Object> map, String mAuthorization) {
			URL url = null;
			HttpURLConnection conn = null;
			try {

				url = new URL(mUrl);
				conn = (HttpURLConnection) url
						.openConnection();

				if(mUrl.startsWith("https")){

					HttpsURLConnection https = (HttpsURLConnection) url
							.openConnection();
					conn = https;
				}else {
					conn = (HttpURLConnection) url
							.openConnection();
				}

				if(mAuthorization != null){
					conn.addRequestProperty("Authorization", mAuthorization);
				}


				conn.setReadTimeout(10000);
				conn.setConnectTimeout(10000);
				// Redirects are not followed, so a 3xx status reaches the caller as-is.
				conn.setInstanceFollowRedirects(false);
				conn.setRequestMethod(mMethod);



				// Only POST writes a form body from the map; GET sends no body, and a POST with a
				// null map sends an empty one.
				if(mMethod.equalsIgnoreCase("POST")) {
					conn.setDoInput(true);
					conn.setDoOutput(true);

					conn.setUseCaches(false);

					if(map != null) {
						List<NameValuePair> post_params = new ArrayList<>();
						for (Map.Entry<String, Object> entry : map.entrySet()) {

							// Values are converted with toString, so a null value in the map
							// throws a NullPointerException here.
							String
									key = entry.getKey().toString(),
									value = entry.getValue().toString();



							post_params.add(new BasicNameValuePair(key, value));
						}

						OutputStream os = conn.getOutputStream();
						BufferedWriter writer = new BufferedWriter(
								new OutputStreamWriter(os, "UTF-8"));
						writer.write(getQuery(post_params));
						writer.flush();
						writer.close();
						os.close();
					}
				}else if(mMethod.equalsIgnoreCase("PUT")){

					// Only the "ka" and "wup" keys are used; other keys are ignored and a missing
					// one stays "". The map must not be null for PUT.
					String
							mKa = "",
							mWup = "";

					for (Map.Entry<String, Object> entry : map.entrySet()) {

						String
								key = entry.getKey().toString(),
								value = entry.getValue().toString();

						if(key.equalsIgnoreCase("ka")){
							mKa = value;
						}else if(key.equalsIgnoreCase("wup")){
							mWup = value;
						}

					}
					conn.setDoOutput(true);
					// Calls setRequestMethod again; the value is unchanged because this branch is
					// reached only for PUT.
					conn.setRequestMethod("PUT");
					OutputStreamWriter out = new OutputStreamWriter(
							conn.getOutputStream());

					out.write(buildKaWupJson(mKa, mWup));
					out.close();
				}

				// Once the output stream has been opened, the request is already connected and
				// this call has no further effect.
				conn.connect();
				if (mDebugMode )Log.v(TAG,"Connection response code : " + conn.getResponseCode());

			} catch (MalformedURLException e2) {
				e2.printStackTrace();
			} catch (ProtocolException e2) {
				e2.printStackTrace();
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (IOException e4) {
				e4.printStackTrace();
			}

			return conn;
		}




		/**
		 * Returns the two values as a JSON object, e.g. ka "1" and wup "x" give
		 * {"ka":"1","wup":"x"}; the values are inserted as-is, without escaping.
		 */
		private String buildKaWupJson(String ka, String wup){
			class ItemKaWup{
				String ka, wup;

				public void setKa(String ka) {
					this.ka = ka;
				}

				public void setWup(String wup) {
					this.wup = wup;
				}
			}

			ItemKaWup mItem = new ItemKaWup();
			mItem.setKa(ka);
			mItem.setWup(wup);


			Gson mGson = new Gson();
			String mResult = mGson.toJson(mItem);

			if (mDebugMode )Log.v(TAG, "ka : " + ka);
			if (mDebugMode )Log.v(TAG, "wup : " + wup);
			if (mDebugMode )Log.v(TAG, "gson KaWupResult : " + mResult);


			// The body actually sent is built by hand; the Gson output is only logged
			mResult = "{\"ka\":\"" + ka + "\",\"wup\":\"" + wup + "\"}";


			if (mDebugMode )Log.v(TAG, "KaWupResult : " + mResult);

			return mResult;

		}
	}
}
