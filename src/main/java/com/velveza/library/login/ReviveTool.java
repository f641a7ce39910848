/*
 * Sends form-encoded POST requests to a server CGI and keeps the login session alive with a
 * throttled "revive" call. sendPostDataToInternet builds a new HTTP client for each request, with
 * 10-second timeouts and its own TLS socket factory. It encodes the map into a body and returns
 * the response text on 200, or calls itself again on 301. cgi_return_msg wraps it so that any
 * failure yields "". launchRevive and the TaskRevive background task both reach doRevive, which
 * records lastExeTime before posting the session id, so the three-minute gap counts from the start
 * of the previous attempt.
 */
package com.velveza.library.login;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.Socket;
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

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class ReviveTool {

	/**
	 * Shared instance, volatile so that the double-checked creation in getInstance hands other
	 * threads a fully built object.
	 */
	private static volatile ReviveTool instance;
	/**
	 * Start time in milliseconds of the last doRevive call; 0 means none yet, so the first
	 * launchRevive always goes ahead.
	 */
	private long lastExeTime = 0;

	public static ReviveTool getInstance() {
			if (instance == null) {
				synchronized (ReviveTool.class) {
					if (instance == null) {
						instance = new ReviveTool();
					}
				}
			}
		return instance;
	}

	/**
	 * Returns "" when the request throws (timeout, I/O or TLS error), after printing the trace, so
	 * a caller cannot tell a failure from an empty body.
	 */
	public String cgi_return_msg(Context context, String uriAPI, Map<String, String> valueMap) {
		String sResult = "";

		try {
			sResult = sendPostDataToInternet(context, uriAPI, valueMap);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sResult;
	}

	public String sendPostDataToInternet(Context activity, String uriAPI, Map<String, String> valueMap)
			throws Exception {
		int timeout = 10000;
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
		HttpConnectionParams.setSoTimeout(httpParams, timeout);
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

		// An empty key store of the platform's default type; load(null, null) is needed before the
		// store can be used, and it leaves the store with no entries.
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		trustStore.load(null, null);
		SSLSocketFactory sslSocketFactory = new SSLSocketFactoryEx(trustStore);
		sslSocketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
		SchemeRegistry registry = new SchemeRegistry();

		// These default ports apply only when the URL names none.
		registry.register(new Scheme("http", new PlainSocketFactory(), 80));
		registry.register(new Scheme("https", sslSocketFactory, 443));

		ThreadSafeClientConnManager multiThreadedConnectionManager = new ThreadSafeClientConnManager(httpParams,
				registry);

		DefaultHttpClient HttpClient = new DefaultHttpClient(multiThreadedConnectionManager,
				httpParams);

		// Automatic redirects are off so that a 301 reaches the branch below and is posted again
		// with the same values; the client was built with this same params object.
		HttpClientParams.setRedirecting(httpParams,false);

		HttpPost httpRequest = new HttpPost(uriAPI);
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		Iterator<Map.Entry<String, String>> iterator = valueMap.entrySet()
				.iterator();

		while (iterator.hasNext()) {
			@SuppressWarnings("rawtypes")
			Map.Entry entry = (Map.Entry) iterator.next();
			// Keys are added as given and only values are percent-encoded; URLEncoder writes a
			// space as '+', which is then changed to %20, so "a b&c" becomes "a%20b%26c".
			String key = entry.getKey().toString();
			String value = URLEncoder.encode(entry.getValue().toString(), "UTF-8");
			value = value.replace("+", "%20");
			params.add(new BasicNameValuePair(key, value));
		}
		StringBuilder query = new StringBuilder();
		Iterator<NameValuePair> nvps = params.iterator();
		// Joins the pairs as name=value with '&' between them, in the HashMap's iteration order,
		// for example act=revive&sid=... .
		while (nvps.hasNext()) {
			NameValuePair nvp = nvps.next();
			query.append(nvp.toString());
			if (nvps.hasNext()) {
				query.append("&");
			}
		}
		HttpEntity entity = new StringEntity(query.toString());
		httpRequest.setEntity(entity);

		// Started just before the blocking execute so that it runs alongside it, holding the
		// calling thread, the request and the client.
		new Thread(new CgiCaller.InterruptThread(Thread.currentThread(),
				httpRequest, HttpClient)).start();

		HttpResponse httpResponse = HttpClient.execute(httpRequest);
		String sResult;
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			sResult = EntityUtils.toString(httpResponse.getEntity());
		}

		else if (httpResponse.getStatusLine().getStatusCode() == 301)
		{
			// If several Location headers come back, the last one wins.
			for (Header location : httpResponse.getHeaders("Location")) {
				uriAPI = location.getValue();
			}
			sResult = sendPostDataToInternet(activity, uriAPI, valueMap);
		}

		else
		{
			// Any other status, including 302 because redirects are not followed, gives "".
			sResult = "";
		}
		return sResult;
	}

	/**
	 * Runs doRevive on the caller's thread; with lastExeTime at 100000, a call at 250000 is
	 * skipped (150000 < 180000) and one at 280000 goes ahead.
	 */
	public void launchRevive(Context context , String mUrl) {
		// Revive at most once every 3 minutes.
		if (System.currentTimeMillis() - lastExeTime >= 180000)
			doRevive(context, mUrl + "/portal/apis/login.cgi");
	}

	/**
	 * Background variant that appends the login CGI path itself, so like launchRevive it takes the
	 * bare server URL.
	 */
	private class TaskRevive extends AbstractAsyncTask<Void, Void, Void> {
		String mUrl;
		Context context;

		public TaskRevive(Context context , String mUrl) {
			super();
			this.mUrl = mUrl + "/portal/apis/login.cgi";
			this.context = context;
		}

		@Override
		protected Void doInBackground(Void... params) {
			doRevive(context , mUrl);
			return null;
		}
	}

	private String doRevive(Context context , String mUrl) {
		// Stamped before the request, so a failed or slow revive still holds back new ones for
		// three minutes.
		lastExeTime = System.currentTimeMillis();
		Map<String, String> valueMap = new HashMap<String, String>();
		// Posts act=revive, the enum constant's name, and the current static session id.
		valueMap.put("act", Define.actType.revive.name());
		valueMap.put("sid", User.sid);
		String result = cgi_return_msg(context,
				mUrl, valueMap);
		Log.v("TaskRevive", "result : " + result);
		return result;
	}

	/**
	 * Keeps the Apache socket factory type that the scheme registry needs, but creates its sockets
	 * from its own TLS SSLContext.
	 */
	public class SSLSocketFactoryEx extends SSLSocketFactory {
		/**
		 * Initialised after super() returns and before the rest of the constructor body, so it
		 * exists when init is called below.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public SSLSocketFactoryEx(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);
			TrustManager tm = new VelvezaX509TrustManager(null);
			sslContext.init(null, new TrustManager[] { tm }, null);
		}

		/**
		 * Both overrides route socket creation through sslContext's factory, so the trust manager
		 * passed to init applies to every HTTPS connection made through this factory.
		 */
		@Override
		public Socket createSocket(Socket socket, String host, int port,
								   boolean autoClose) throws IOException, UnknownHostException {
			return sslContext.getSocketFactory().createSocket(socket,
					host, port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}

}
