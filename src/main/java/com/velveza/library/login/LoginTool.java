/*
 * Signs a user in to a NAS by racing one login request per route (host name, LAN addresses, WAN
 * address, DDNS, and a Cloud ID P2P tunnel when one is set) and taking the first reply that
 * reports success and carries a session cookie. TaskLogin runs doLogin off the main thread behind
 * an optional progress dialog and shows the error afterwards. doLogin waits on mLock until a route
 * wins, no route is pending, or the timeout passes. On a win, setSignedIn publishes the session
 * into the static WebServer, User and UserPrivilege holders and the static fields here, saves the
 * server row and broadcasts the sign-in. The rest stores, reads and deletes server rows with
 * encoded passwords, and signs sessions out on background threads.
 */
package com.velveza.library.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import com.velveza.library.login.wol.WakeOnLan;
import com.velveza.ui.login.DefineLogin;
import com.velveza.ui.login.ParamHolder;
import com.zenvivio.liborbwebiot.ZenvivioP2PManager;
import com.zenvivio.m2m.P2PManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

import as.arc.tools.des3.Des3;

/**
 * Signs in to the Photo Gallery app of a NAS over every route the server has (first success wins),
 * signs out, and keeps the list of known servers (SERVER_LIST.db).
 */
public class LoginTool {
	private static final String TAG = LoginTool.class.getSimpleName();
	private static final String LOGOUT_API = "/photo-gallery/api/user/logout";
	/**
	 * Milliseconds doLogin waits for a winning route before it gives up with a timeout message.
	 */
	private static final long LOGIN_TIMEOUT = 30000;

	/**
	 * Session cookies keyed by lowercased base URL; setSignedIn creates the map on first use and
	 * prefixes the key with "upload_" for revived sessions, and doLogout removes entries.
	 */
	public static Map<String, Cookie> mCookieMap = null;
	public static Map<String, Cookie> mUploadCookieMap = new HashMap<String, Cookie>();
	/**
	 * Set true by the winning route thread, and cleared again when the version check rejects the
	 * NAS.
	 */
	public static boolean mLoginSuccess = false;
	public static boolean revive_session = false;
	public static String config_model = null;
	public static String config_version = null;
	public static String mNasAppVersion = null;
	public static ArrayList<Server> mServerList = null;
	/**
	 * The server of the current session; getDeleteServerAccountWarningMsg compares against it, and
	 * it is cleared when the current session cookie is signed out.
	 */
	public static Server mSignedInServer = null;

	private Context mContext;

	/**
	 * Guards mPending and the win and error fields below, which route threads write and doLogin
	 * reads; doLogin also waits on it.
	 */
	private final Object mLock = new Object();
	/**
	 * Routes started but not yet finished; the Cloud ID route counts once for the tunnel and once
	 * more for the login through it.
	 */
	private int mPending;
	private String mWinUrl, mWinResult, mErrorMsg;
	private Cookie mWinCookie;

	public LoginTool(Context context) {
		mContext = context;
	}

	/**
	 * Runs the sign-in on the pool executor, passing context, dialog, server, showErrorMsg and
	 * leastNasAppRev to the task.
	 */
	public void runLoginTask(Context context, Define.loginAct act, ProgressDialog dialog, Server server,
			boolean showErrorMsg, Class<?> targetClass, String appName, String leastNasAppRev) {
		new TaskLogin(context, dialog, server, showErrorMsg, leastNasAppRev)
				.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void parallelLogin(Context context, Server server, Class<?> targetClass, String appName,
			String leastNasAppRev) {
		// A ProgressDialog needs an Activity window, so other contexts sign in without one; the
		// task is still told to show errors.
		ProgressDialog dialog = context instanceof Activity ? new ProgressDialog(context) : null;
		new TaskLogin(context, dialog, server, true, leastNasAppRev)
				.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class TaskLogin extends AbstractAsyncTask<Void, Void, Boolean> {
		Context context;
		ProgressDialog dialog;
		Server server;
		boolean showErrorMsg;
		String leastNasAppRev;

		TaskLogin(Context context, ProgressDialog dialog, Server server, boolean showErrorMsg, String leastNasAppRev) {
			this.context = context;
			this.dialog = dialog;
			this.server = server;
			this.showErrorMsg = showErrorMsg;
			this.leastNasAppRev = leastNasAppRev;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// show() and dismiss() may throw once the Activity's window is gone; the exception is
			// only logged so the sign-in goes on.
			if (dialog != null) {
				try {
					dialog.setMessage(context.getString(R.string.LOADING));
					dialog.setCancelable(false);
					dialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Blocks this pool thread for up to LOGIN_TIMEOUT while the routes race.
			return doLogin(context, server, leastNasAppRev);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (dialog != null && dialog.isShowing()) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// mErrorMsg holds the last recorded failure reason, or the timeout text.
			if (!result && showErrorMsg) {
				showLoginError(context, server);
			}
		}
	}

	/** Signs in and, on success, sets the session, saves the server and broadcasts "aifoto_login". Blocks. */
	public boolean doLogin(final Context context, Server server, String leastNasAppRev) {
		// State is reset before any route starts, because route threads read mWinUrl to decide
		// whether they still count.
		mLoginSuccess = false;
		mServerList = new ArrayList<Server>();
		mServerList.add(server);
		mWinUrl = null;
		mErrorMsg = null;
		mPending = 0;

		// The form body is built once and shared by every route thread.
		final Map<String, Object> valueMap = new CgiMapBuilder().photo_gallery_login_map(server.getAccount(),
				server.getPassword());
		// Only the string "true" (in any case) selects HTTPS; null or any other value gives HTTP.
		final String scheme = Boolean.parseBoolean(server.getForceSSL()) ? "https://" : "http://";
		// An empty port takes the scheme's default from Define; a non-numeric port makes parseInt
		// throw out of doLogin.
		final int port = TextUtils.isEmpty(server.getPort()) ? (scheme.equals("https://") ? Define.HTTPS_IP_PORT : Define.IP_PORT)
				: Integer.parseInt(server.getPort());

		ArrayList<String> hosts = new ArrayList<String>();
		// For a Cloud ID server the name is the ID itself (ServerInfo stores the same text in
		// both), so it is not tried as a host.
		if (server.getLoginType() != Server.LOGINTYPE.CLOUD) {
			hosts.add(server.getName());
		}
		if (server.getIpArray() != null) {
			for (String ip : server.getIpArray()) {
				hosts.add(ip);
			}
		}
		hosts.add(server.getWanIp());
		hosts.add(server.getDDNS());
		ArrayList<String> urls = new ArrayList<String>();
		for (String host : hosts) {
			if (!TextUtils.isEmpty(host) && !urls.contains(scheme + host + ":" + port)) {
				urls.add(scheme + host + ":" + port);
			}
		}
		// Holding mLock while starting the routes stops their threads from recording a result
		// until wait() below releases it, so mPending counts every route first.
		synchronized (mLock) {
			for (String url : urls) {
				tryRoute(context, url, valueMap);
			}
			if (!TextUtils.isEmpty(server.getCloudId())) {
				// Counted here because tryCloudId only posts to the main thread; the count keeps
				// the wait going until the tunnel callback runs.
				mPending++;
				tryCloudId(context, server.getCloudId(), scheme, port, valueMap);
			}
			long end = System.currentTimeMillis() + LOGIN_TIMEOUT;
			// Leaves the loop on a win, when no route is pending, or after LOGIN_TIMEOUT;
			// wait(500) releases mLock and re-checks twice a second.
			while (mWinUrl == null && mPending > 0 && System.currentTimeMillis() < end) {
				try {
					mLock.wait(500);
				} catch (InterruptedException e) {
					// An interrupt ends the wait early, and the result is judged on mWinUrl as it
					// stands.
					break;
				}
			}
			// No route won: every route failed or time ran out; the timeout text is used only when
			// no route recorded an error.
			if (mWinUrl == null) {
				if (mErrorMsg == null) {
					mErrorMsg = context.getString(R.string.CONNECTION_TIMEOUT);
				}
				return false;
			}
		}
		// Safe to read outside the lock because route threads write mWinUrl, mWinResult and
		// mWinCookie only while mWinUrl is still null.
		try {
			JSONObject json = new JSONObject(mWinResult);
			String least = DefineLogin.getLeastNasAppVersionCode(context);
			// The check runs only when leastNasAppRev is non-empty and not "0"; it then compares
			// the NAS app "version" with DefineLogin's least version code.
			if (!TextUtils.isEmpty(leastNasAppRev) && !leastNasAppRev.equals("0")
					&& compareVersion(json.optString("version"), least) < 0) {
				mErrorMsg = context.getString(R.string.NAS_APP_VERSION_TOO_OLD, least);
				// Signs out the session the winning route just opened, using its cookie, before
				// failure is reported.
				new CgiCaller(context).cgi_return_msg_logout(context, mWinUrl + LOGOUT_API,
						new HashMap<String, Object>(), mWinCookie);
				mLoginSuccess = false;
				return false;
			}
			setSignedIn(context, server, json);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			mErrorMsg = e.getMessage();
			return false;
		}
	}

	/**
	 * Sends one login request on its own thread; the first reply with success true and a session
	 * cookie wins, and replies after a win only lower the count.
	 */
	private void tryRoute(final Context context, final String url, final Map<String, Object> valueMap) {
		synchronized (mLock) {
			// Counted before the thread starts, so doLogin's wait cannot see zero pending while
			// this route runs.
			mPending++;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				CgiCaller caller = new CgiCaller(context);
				String result = caller.photo_gallery_login(url, valueMap);
				Log.v(TAG, "login via " + url + " : " + result);
				synchronized (mLock) {
					if (mWinUrl == null) {
						JSONObject json = null;
						try {
							// A non-JSON reply leaves json null and reaches the last branch, which
							// uses the raw reply as the message.
							json = new JSONObject(result);
						} catch (Exception e) {
						}
						if (json != null && json.optBoolean("success") && caller.getCookie() != null) {
							mWinUrl = url;
							mWinResult = result;
							mWinCookie = caller.getCookie();
							mLoginSuccess = true;
						} else if (json != null && json.optJSONObject("error") != null) {
							JSONObject error = json.optJSONObject("error");
							mErrorMsg = error.optInt("code") == 5002 ? context.getString(R.string.WRONG_ACCOUNT_PASSWORD)
									: error.optString("message");
						} else if (mErrorMsg == null) {
							String msg = json == null ? result : json.optString("error_msg");
							mErrorMsg = msg == null || msg.equalsIgnoreCase(Define.NETWORK_ERROR)
									? context.getString(R.string.NETWORK_ERROR) : msg;
						}
					}
					// Decremented on every outcome, and notifyAll wakes doLogin to re-check.
					mPending--;
					mLock.notifyAll();
				}
			}
		}).start();
	}

	/** The Cloud ID route: a P2P tunnel to the NAS, then the login through its local port. */
	private void tryCloudId(final Context context, final String cloudId, final String scheme, final int port,
			final Map<String, Object> valueMap) {
		// The P2P manager is created on the main thread; its callback may start one more direct
		// route through the tunnel's local port.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ArrayList<Integer> ports = new ArrayList<Integer>();
				ports.add(port);
				ZenvivioP2PManager.getInstance().CreateP2PManagerFromID(context, cloudId,
						P2PManager.P2PTYPE_SPEED_HIGH, Define.CLOUD_WEBSITE, ports,
						new ZenvivioP2PManager.P2P_OnConnectionReadyListener() {
							@Override
							public void onConnect(int status, P2PManager p2pManager) {
								synchronized (mLock) {
									// Only a ready tunnel (status 0) with a mapped local port is
									// tried; tryRoute adds its count before this callback removes
									// its own, so mPending does not drop to zero in between.
									if (status == 0 && p2pManager != null && p2pManager.getLocalPort(port) > 0) {
										tryRoute(context, scheme + "127.0.0.1:" + p2pManager.getLocalPort(port), valueMap);
									}
									mPending--;
									mLock.notifyAll();
								}
							}
						}, null);
			}
		});
	}

	/**
	 * Copies the winning login into the static session holders, fills server with the NAS details,
	 * saves it and announces the sign-in; runs on the login thread.
	 */
	private void setSignedIn(final Context context, Server server, JSONObject json) throws Exception {
		// A reply without nas_info uses an empty object, so the NAS fields fall back to the
		// server's own values or to empty strings.
		JSONObject nas = json.optJSONObject("nas_info") == null ? new JSONObject() : json.optJSONObject("nas_info");
		String account = json.optString("account", server.getAccount());
		String mac = nas.optString("mac", server.getMacAddr());
		String hostname = nas.optString("hostname", server.getServerName());
		// Every route URL is built with an explicit port, so getPort() below returns that port
		// rather than -1.
		URL url = new URL(mWinUrl);

		WebServer.setIpUrl(mWinUrl);
		WebServer.setIpPort(String.valueOf(url.getPort()));
		WebServer.setVersion(json.optString("version"));
		WebServer.setServerName(hostname);
		WebServer.setDescription(server.getDescri());
		WebServer.setPhpSSID(mWinCookie.getValue());
		// A revived session keeps the normal cookie and stores the new one as the upload cookie.
		if (revive_session) {
			WebServer.setUploadCookie(mWinCookie);
		} else {
			WebServer.setCookie(mWinCookie);
		}
		if (mCookieMap == null) {
			mCookieMap = new HashMap<String, Cookie>();
		}
		mCookieMap.put((revive_session ? "upload_" : "") + mWinUrl.toLowerCase(), mWinCookie);

		User.setAccount(account);
		User.setAccountDisplay(account);
		User.setPassword(server.getPassword());
		User.setHost(url.getHost());
		User.setPort(String.valueOf(url.getPort()));
		User.setServerName(hostname);
		User.setModel(nas.optString("model"));
		User.setHostId(mac);
		UserPrivilege.setUserName(account);
		UserPrivilege.setClientId(json.optString("client_id"));
		UserPrivilege.setUserSessionId(json.optString("sess-user-id"));
		config_model = nas.optString("model");
		config_version = nas.optString("adm_version");
		mNasAppVersion = json.optString("version");

		server.setMacAddr(mac);
		server.setMac(mac);
		// The MAC from the reply replaces every MAC field, so the stored row has a one-entry MAC
		// array.
		server.setMacArray(new String[] { mac });
		server.setServerName(hostname);
		server.setModel(config_model);
		server.setSerial(nas.optString("serial"));
		server.setVersion(config_version);
		server.setPortHttp(nas.optString("http_port"));
		server.setPortHttps(nas.optString("https_port"));
		// ParamHolder gets the same object, so later changes to server show in both.
		mSignedInServer = server;
		ParamHolder.setServer(server);

		// Inserts a new row on every sign-in; readTable then keeps the last row per MAC, since
		// rows are read in _ID order.
		saveServerListDB(server.getName(), server.getAccount(), server.getPassword(),
				server.getLoginType() == Server.LOGINTYPE.CLOUD ? BundleKey.loginType.CLOUD.name()
						: BundleKey.loginType.HOST.name(),
				server.getShow() == null ? server.getName() : server.getShow(), hostname,
				server.getDescri() == null ? "" : server.getDescri(), server.getWanIp(), server.getNotifySwitch(),
				server.getMacArray(), server.getIpArray(), mac, server.getCloudId(), server.getDDNS(),
				String.valueOf(System.currentTimeMillis()), server.getPort(), server.getForceSSL());
		// commit() writes synchronously, before the broadcast below is posted.
		context.getSharedPreferences(Define.AUTO_SIGNIN_PREF, Context.MODE_PRIVATE).edit().putString("hostId", mac)
				.commit();

		final Intent intent = new Intent("aifoto_login");
		intent.putExtra("action", "aifoto_login");
		intent.putExtra("requestCode", DefineLogin.AIFOTO_LOGIN_REQUEST_CODE);
		intent.putExtra("server", server);
		// from the main thread, after the screen that asked (e.g. resuming from AccountChooser) has registered its receiver
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				context.sendBroadcast(intent);
			}
		});
	}

	private void showLoginError(final Context context, Server server) {
		// A Toast needs no Activity window, so non-Activity or finishing contexts get one instead
		// of the dialog.
		if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
			Toast.makeText(context, mErrorMsg, Toast.LENGTH_SHORT).show();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(R.string.SERVER_LOGIN)
				.setMessage(mErrorMsg).setPositiveButton(R.string.OK, null);
		// Wake-up is offered only when the server has at least one known MAC.
		if (server.getMacArray() != null && server.getMacArray().length > 0) {
			builder.setNegativeButton(R.string.WAKE_UP, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					WakeOnLan.wake_on_lan(context, 0);
				}
			});
		}
		builder.show();
	}

	/**
	 * Compares the numeric runs of two version strings in order, counting missing or empty parts
	 * as 0; e.g. "3.1.2" against "3.2" finds 3 equal, then 1 below 2, so -1, and "v3.1" splits to
	 * "", 3, 1, whose leading empty part counts as 0.
	 */
	private static int compareVersion(String version, String least) {
		String[] a = version.split("\\D+");
		String[] b = least.split("\\D+");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length && !a[i].isEmpty() ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length && !b[i].isEmpty() ? Integer.parseInt(b[i]) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	public void doLogout(Context context) {
		// Uses the current server's normal cookie, not the "upload_" one; does nothing when none
		// is stored.
		if (mCookieMap != null && WebServer.getIpUrl() != null) {
			doLogout(context, mCookieMap.get(WebServer.getIpUrl().toLowerCase()));
		}
	}

	/** Signs out of the Photo Gallery session of this cookie (the current server's). */
	public void doLogout(final Context context, final Cookie cookie) {
		final String url = WebServer.getIpUrl();
		if (cookie == null || url == null) {
			return;
		}
		// The entry under the current URL is removed whatever session the cookie belongs to.
		if (mCookieMap != null) {
			mCookieMap.remove(url.toLowerCase());
		}
		// mSignedInServer is cleared only when this is the current session cookie.
		if (cookie.equals(WebServer.getCookie())) {
			mSignedInServer = null;
		}
		// The request runs on its own thread so main-thread callers are not blocked; its reply is
		// not read.
		new Thread(new Runnable() {
			@Override
			public void run() {
				new CgiCaller(context).cgi_return_msg_logout(context, url + LOGOUT_API,
						new HashMap<String, Object>(), cookie);
			}
		}).start();
	}

	/** Signs out of an ADM session. */
	public void doLogout(final Context context, final String sid) {
		final String url = WebServer.getIpUrl();
		// The stored sid is cleared at once, before the request is sent.
		User.setSid(null);
		if (url == null) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> valueMap = new HashMap<String, String>();
				valueMap.put(Define.ACT, Define.actType.logout.name());
				valueMap.put(Define.SID, sid);
				ReviveTool.getInstance().cgi_return_msg(context, url + Define.LOGOUTCGI, valueMap);
			}
		}).start();
	}

	public void setReviveSession(boolean revive) {
		revive_session = revive;
	}

	/**
	 * Each call opens a new connection from a new ServerListDB, and each caller closes it.
	 */
	private SQLiteDatabase getDB() {
		return new ServerListDB(mContext).getWritableDatabase();
	}

	/** Creates or upgrades this package's server database. */
	public void importServerDatabase(String packageName) {
		SQLiteDatabase db = getDB();
		Log.v(TAG, "server database of " + packageName + " : " + db.getPath());
		db.close();
	}

	public void saveServerListDB(String name, String account, String password, String loginType, String show,
			String serverName, String descri, String wanIp, String notifySwitch, String[] macArray,
			String[] ipArray, String macAddr, String cloudId, String ddns, String lastModifyStamp, String port,
			String forceSSL) {
		// Only inserts, never updates; arrays are stored comma-joined (null as ""), the password
		// encoded, and _mac and _macAddr both take macAddr.
		ContentValues values = new ContentValues();
		values.put("_name", name);
		values.put("_account", account);
		values.put("_password", ENCODE_PW(password));
		values.put("_loginType", loginType);
		values.put("_show", show);
		values.put("_serverName", serverName);
		values.put("_descri", descri);
		values.put("_wanIp", wanIp);
		values.put("_notifySwitch", notifySwitch);
		values.put("_macArray", macArray == null ? "" : TextUtils.join(",", macArray));
		values.put("_ipArray", ipArray == null ? "" : TextUtils.join(",", ipArray));
		values.put("_macAddr", macAddr);
		values.put("_mac", macAddr);
		values.put("_cloudId", cloudId);
		values.put("_ddns", ddns);
		values.put("_lastModifyStamp", lastModifyStamp);
		values.put("_port", port);
		values.put("_forceSSL", forceSSL);
		SQLiteDatabase db = getDB();
		db.insert("SERVER_LIST_TABLE", null, values);
		db.close();
	}

	/** One server per NAS (the account saved last, i.e. signed in last), stored passwords. */
	@SuppressWarnings("rawtypes")
	public ArrayList readTable() {
		ArrayList<Server> list = new ArrayList<Server>();
		ArrayList<String> macs = new ArrayList<String>();
		for (Server server : query(null, null, false)) {
			// E.g. rows in _ID order (M, alice), (N, bob), (M, carol) give [carol, bob]: a later
			// row replaces the earlier one at its first position.
			int i = macs.indexOf(server.getMacAddr());
			if (i < 0) {
				macs.add(server.getMacAddr());
				list.add(server);
			} else {
				list.set(i, server);
			}
		}
		return list;
	}

	/** Every account of every NAS, passwords decoded. */
	public ArrayList<Server> readAllServerTable() {
		return query(null, null, true);
	}

	/** The accounts of one NAS, stored passwords. */
	public ArrayList<Server> readAccounts(String macAddr) {
		return query("_macAddr=?", new String[] { macAddr }, false);
	}

	/**
	 * Rows come in _ID order; decode chooses whether passwords are decoded. Most columns are read
	 * at Define's fixed indexes and _port and _forceSSL by name; a null loginType becomes "" and a
	 * null notifySwitch "0".
	 */
	private ArrayList<Server> query(String selection, String[] args, boolean decode) {
		ArrayList<Server> list = new ArrayList<Server>();
		SQLiteDatabase db = getDB();
		Cursor c = db.query("SERVER_LIST_TABLE", null, selection, args, null, null, "_ID");
		while (c.moveToNext()) {
			Server server = new Server();
			server.setName(c.getString(Define._name));
			server.setAccount(c.getString(Define._account));
			server.setPassword(decode ? DECODE_PW(c.getString(Define._password)) : c.getString(Define._password));
			server.setMacAddr(c.getString(Define._macAddr));
			server.setShow(c.getString(Define._show));
			server.setServerName(c.getString(Define._serverName));
			server.setDescri(c.getString(Define._descri));
			server.setWanIp(c.getString(Define._wanIp));
			server.setMac(c.getString(Define._mac));
			server.setCloudId(c.getString(Define._cloudId));
			server.setDDNS(c.getString(Define._ddns));
			server.setLoginType(c.getString(Define._loginType) == null ? "" : c.getString(Define._loginType));
			server.setNotifySwitch(c.getString(Define._notifySwitch) == null ? "0" : c.getString(Define._notifySwitch));
			server.setMacArray(split(c.getString(Define._macArray)));
			server.setIpArray(split(c.getString(Define._ipArray)));
			server.setPort(c.getString(c.getColumnIndex("_port")));
			server.setForceSSL(c.getString(c.getColumnIndex("_forceSSL")));
			list.add(server);
		}
		c.close();
		db.close();
		return list;
	}

	/**
	 * Reverses the comma join; null or "" gives an empty array, never null.
	 */
	private static String[] split(String joined) {
		return TextUtils.isEmpty(joined) ? new String[0] : joined.split(",");
	}

	public void deleteServer(String macAddr) {
		SQLiteDatabase db = getDB();
		// Removes every account row of this NAS.
		db.delete("SERVER_LIST_TABLE", "_macAddr=?", new String[] { macAddr });
		db.close();
	}

	public void deleteServer(String macAddr, String account) {
		SQLiteDatabase db = getDB();
		// Removes only the row of this one account on this NAS.
		db.delete("SERVER_LIST_TABLE", "_macAddr=? AND _account=?", new String[] { macAddr, account });
		db.close();
	}

	/** Stored passwords are 3DES (Des3); a password that does not decode is taken as it is. */
	public String DECODE_PW(String password) {
		try {
			// The key is set up again before each decode.
			Des3.createSecretKey();
			return Des3.decode(password);
		} catch (Exception e) {
			return password;
		}
	}

	private static String ENCODE_PW(String password) {
		// If encoding fails, the password is stored as given.
		try {
			Des3.createSecretKey();
			return Des3.encode(password);
		} catch (Exception e) {
			return password;
		}
	}

	public static Map<String, Object> getDeleteServerAccountWarningMsg(Context context, Server server,
			boolean isAccount) {
		// Current when the MAC matches the signed-in server's (ignoring case) and, for a single
		// account, the account matches too.
		boolean isCurrent = mSignedInServer != null && server != null
				&& mSignedInServer.getMacAddr().equalsIgnoreCase(server.getMacAddr())
				&& (!isAccount || mSignedInServer.getAccount().equalsIgnoreCase(server.getAccount()));
		String msg = isCurrent ? context.getString(R.string.LOGGED_IN_ACCOUNT_ALERT, mSignedInServer.getAccount()) : "";
		msg += context.getString(isAccount ? R.string.SURE_WISH_CONTINUE : R.string.REMOVE_ALL_ACCOUNT_HINT);
		Map<String, Object> map = new HashMap<String, Object>();
		// Callers get the text under "msg" and the flag under "isCurrent".
		map.put("msg", msg.trim());
		map.put("isCurrent", isCurrent);
		return map;
	}

	/** The first e-mail account on the device, or "" (also before the Activity is attached). */
	public static String getPrimaryMail(Context context) {
		try {
			for (Account account : AccountManager.get(context).getAccounts()) {
				if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
					return account.name;
				}
			}
		} catch (Exception e) {
			// Any exception is logged and the method returns "".
			Log.v(TAG, "getPrimaryMail : " + e.getMessage());
		}
		return "";
	}
}
