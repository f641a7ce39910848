/*
 * Loads GIF animations into MovieImageView widgets for display. A URL found in the image loader's
 * disk cache is decoded at once on the calling thread; any other URL goes to getMovieAsyncTask,
 * which fetches it in the background and sets the result on the UI thread. The background fetch
 * either opens the URL directly or sends an HTTP POST carrying WebServer.cookie through a client
 * whose HTTPS sockets come from SSLSocketFactoryEx. On that network path, every non-200 status, a
 * missing connection or any exception yields the bundled status_unknown_press drawable, re-encoded
 * as a JPEG stream. The singleton's context supplies both the resources and the connectivity
 * check.
 */
package com.velveza.aifoto.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.velveza.aifoto.R;
import com.velveza.library.login.VelvezaX509TrustManager;
import com.velveza.library.login.ConnectionDetector;
import com.velveza.library.login.WebServer;
import com.velveza.ui.login.ParamHolder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;

public class UtilImageGIF {
	/**
	 * Volatile so that the double-checked locking in getInstance never hands another thread a
	 * half-built object.
	 */
	private volatile static UtilImageGIF instance;
	/**
	 * Used for the connectivity check and for loading the fallback drawable.
	 */
	private Context context;
	
	/**
	 * Only the first caller's context is stored; contexts passed on later calls are ignored.
	 */
	public static UtilImageGIF getInstance(Context context){
		if (instance == null){
			synchronized(UtilImageDelete.class){
				if (instance == null){
					instance = new UtilImageGIF(context);
				}
			}
		}
		return instance;
	}
	
	public UtilImageGIF(Context context){
		this.context = context;
	}
	
	/**
	 * The view must be a MovieImageView, or the cast throws ClassCastException; on a decode error
	 * the view keeps whatever it showed before.
	 */
	public void getGif(String url, ImageView view) {
		final File cacheFile = DiskCacheUtils.findInCache(url,
				ImageLoader.getInstance().getDiscCache());
		if (cacheFile != null && cacheFile.exists()) {
			try {
				((MovieImageView) view).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				((MovieImageView) view)
						.setMovie(Movie.decodeStream(new URL("file://"
								+ cacheFile.getPath()).openStream()));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			new getMovieAsyncTask(url, view).execute();
		}
	}
	
	/**
	 * The caller keeps ownership of the stream, which is not closed here.
	 */
	public void getGif(InputStream ins, ImageView view) {
		((MovieImageView) view)
				.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		((MovieImageView) view).setMovie(Movie.decodeStream(ins));
	}
	
	public boolean haveInternet(){
		ConnectionDetector cd = new ConnectionDetector(context.getApplicationContext());
		return cd.isConnectingToInternet();
	}
	
	/**
	 * Blocks until the request ends, so it runs from doInBackground rather than on the UI thread.
	 */
	public Movie getMovie(String uri) {
		Movie mMovie = null;
		int statusCode;
		try {
			if (haveInternet()) {
				HttpParams params = new BasicHttpParams();
				// Both the connect and the read timeout are 60000 ms, which is 60 seconds.
				HttpConnectionParams.setConnectionTimeout(params,
						60000);
				HttpConnectionParams.setSoTimeout(params,
						60000);
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				KeyStore trustStore = KeyStore.getInstance(KeyStore
						.getDefaultType());
				// A KeyStore must be loaded before use; loading from null creates an empty store
				// for the factory's constructor.
				trustStore.load(null, null);
				SSLSocketFactory sf = new SSLSocketFactoryEx(trustStore);
				sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http", new PlainSocketFactory(), 80));
				registry.register(new Scheme("https", sf, 443));
				ClientConnectionManager ccm = new ThreadSafeClientConnManager(
						params, registry);
				DefaultHttpClient HttpClient = new DefaultHttpClient(ccm,
						params);
				// A fresh context and cookie store per call, so the request sends WebServer.cookie
				// and no cookies from earlier calls.
				BasicHttpContext localcontext = new BasicHttpContext();
				CookieStore cookieStore = new BasicCookieStore();
				cookieStore.addCookie(WebServer.cookie);
				localcontext.setAttribute(ClientContext.COOKIE_STORE,
						cookieStore);
				HttpPost httpReq = new HttpPost(uri);
				HttpResponse httpResponse = HttpClient.execute(httpReq,
						localcontext);
				// Only 200 decodes the response body; every other code ends with the fallback
				// drawable.
				statusCode = httpResponse.getStatusLine().getStatusCode();
				// Status normal
				if (statusCode == HttpStatus.SC_OK) {
					HttpEntity mHttpEntity = httpResponse.getEntity();
					InputStream ins = mHttpEntity.getContent();
					mMovie = Movie.decodeStream(ins);
					// Status about file not found
				} else if (statusCode == HttpStatus.SC_NOT_FOUND
						|| statusCode == HttpStatus.SC_UNAUTHORIZED
						|| statusCode == HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE
						|| statusCode == HttpStatus.SC_NO_CONTENT) {
					// Each of the four listed codes, and the default branch, decodes the same
					// fallback drawable.
					InputStream ins = null;
					switch (statusCode) {
					case HttpStatus.SC_NOT_FOUND:
						ins = Drawable2InputStream(context.getResources()
								.getDrawable(R.drawable.status_unknown_press));
						mMovie = Movie.decodeStream(ins);
						break;
					case HttpStatus.SC_UNAUTHORIZED:
						ins = Drawable2InputStream(context.getResources()
								.getDrawable(R.drawable.status_unknown_press));
						mMovie = Movie.decodeStream(ins);
						break;
					case HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE:
						ins = Drawable2InputStream(context.getResources()
								.getDrawable(R.drawable.status_unknown_press));
						mMovie = Movie.decodeStream(ins);
						break;
					case HttpStatus.SC_NO_CONTENT:
						ins = Drawable2InputStream(context.getResources()
								.getDrawable(R.drawable.status_unknown_press));
						mMovie = Movie.decodeStream(ins);
						break;
					default:
						ins = Drawable2InputStream(context.getResources()
								.getDrawable(R.drawable.status_unknown_press));
						mMovie = Movie.decodeStream(ins);
					}
					// Other status
				} else {
					InputStream ins = Drawable2InputStream(context
							.getResources().getDrawable(
									R.drawable.status_unknown_press));
					mMovie = Movie.decodeStream(ins);
				}
				// Releases the pooled connections, since each call builds its own connection
				// manager.
				HttpClient.getConnectionManager().shutdown();
			} else {
				InputStream ins = Drawable2InputStream(context.getResources()
						.getDrawable(R.drawable.status_unknown_press));
				mMovie = Movie.decodeStream(ins);
			}
		} catch (Exception e) {
			// Errors in TLS setup, the request or decoding all fall back to the bundled drawable
			// instead of returning null from here.
			e.printStackTrace();
			InputStream ins = Drawable2InputStream(context.getResources()
					.getDrawable(R.drawable.status_unknown_press));
			mMovie = Movie.decodeStream(ins);
		}
		return mMovie;
	}
	
	/**
	 * Renders the drawable to a bitmap and then compresses it into an in-memory stream.
	 */
	public InputStream Drawable2InputStream(Drawable d) {
		Bitmap bitmap = drawable2Bitmap(d);
		return Bitmap2InputStream(bitmap);
	}

	public InputStream Bitmap2InputStream(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Quality 100 is the highest JPEG setting; the whole image is held in the byte array.
		bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		InputStream is = new ByteArrayInputStream(baos.toByteArray());
		return is;
	}

	/**
	 * Draws the drawable into a new bitmap at its intrinsic size; a drawable with no intrinsic
	 * size reports -1, which makes createBitmap throw.
	 */
	public Bitmap drawable2Bitmap(Drawable drawable) {
		Bitmap bitmap = Bitmap.createBitmap(
				drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(),
				drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.RGB_565
						: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;
	}
	
	/**
	 * Overrides both socket creation methods so that TLS sockets come from its own SSLContext,
	 * built with VelvezaX509TrustManager, rather than from the truststore passed to super.
	 */
	class SSLSocketFactoryEx extends SSLSocketFactory {

		/**
		 * Runs after super returns; getInstance can throw NoSuchAlgorithmException, which is why
		 * the constructor declares it.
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
		 * Layers TLS over an already connected socket, as used when tunnelling through a proxy.
		 */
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
	 * Fetches the Movie off the UI thread and then hands it to the view in onPostExecute, which
	 * runs on the UI thread.
	 */
	class getMovieAsyncTask extends AsyncTask<Void, Void, Movie> {
		String uri;
		ImageView view;

		public getMovieAsyncTask(String uri, ImageView view) {
			this.uri = uri;
			this.view = view;
		}

		@Override
		protected Movie doInBackground(Void... params) {
			Movie mMovie = null;
			if (ParamHolder.mAiFotoSelServer != null && !uri.startsWith("file://")) {
				mMovie = getMovie(uri);
			} else {
				try {
					// On this path, failures leave the result null and there is no drawable
					// fallback.
					mMovie = Movie.decodeStream(new URL(uri).openStream());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return mMovie;
		}

		@Override
		protected void onPostExecute(Movie result) {
			super.onPostExecute(result);
			((MovieImageView) view).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			((MovieImageView) view).setMovie(result);
			if (result == null) view.setImageResource(R.drawable.status_unknown_press); // a fallback made as a still image decodes to no Movie
		}
	}
	
}
