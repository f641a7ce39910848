/*
 * Loads photo bitmaps for list and fullscreen views, answering from an application-wide LRU cache
 * when it can and otherwise starting background tasks that decode local files or POST to the photo
 * server's /photo-gallery/api/photo/image endpoint. loadBitmap either returns a cached bitmap at
 * once or starts a getImageAsyncTask. That task fetches or decodes the image, stores it in the LRU
 * cache and in the external cache folder, and posts it through a Handler to the outer
 * ImageCallback. The getFromFile flag decides whether the callback gets the full bitmap or a
 * square thumbnail. Animated images take a separate path through getGif and getMovieAsyncTask into
 * a MovieImageView. A list of started tasks is pruned so that older pending loads can be
 * cancelled.
 */
package com.velveza.aifoto.utilities;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.velveza.aifoto.Global;
import com.velveza.aifoto.MainActivity;
import com.velveza.aifoto.R;
import com.velveza.aifoto.SearchActivity;
import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.beans.Item_AsyncTaskPhoto;
import com.velveza.aifoto.fragments.FragmentOfflinePhoto;
import com.velveza.aifoto.fragments.FragmentOfflinePhotoSearch;
import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.library.login.VelvezaX509TrustManager;
import com.velveza.library.login.ConnectionDetector;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.User;
import com.velveza.library.login.WebServer;
import com.velveza.ui.utilities.UITool;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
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
import org.apache.http.util.ByteArrayBuffer;

public class AsyncImageFileLoader_Backup {

	/**
	 * Tag for every Log call in this class, including both network loaders and getMovie.
	 */
	private static String TAG = "AsyncImageFileLoader";

	/**
	 * Path segment placed between the server URL and /api/photo/image in doInBackground; the first
	 * getArtworkFromInternet also uses it to cut the host part out of a URL for the cookie lookup.
	 */
	private String appName = "/photo-gallery";
	/**
	 * Set by each loadBitmap call; task handlers read this field when a message arrives, so a
	 * result goes to whichever callback is current at delivery time.
	 */
	ImageCallback imageCallback;
	/**
	 * Last bitmap taken from the LRU cache by loadBitmap; it is shared across calls, not kept per
	 * request.
	 */
	Bitmap result;
	/**
	 * Created in loadBitmap on the calling thread; sendBackMsg posts to it.
	 */
	Handler handler;
	/**
	 * Most recently started image task; earlier ones are reachable only through taskList.
	 */
	getImageAsyncTask getImageTask;
	/**
	 * Default display whose width and height bound every sampled decode in decodeBitmap and in the
	 * network loaders.
	 */
	Display display;
	private Global global;
	private LocalTool localTool;
	final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
	final int cacheSize = maxMemory / 8;
	boolean fullscreenMode;
	ProgressDialog loading;
	/**
	 * Started tasks with their list positions, in start order; clearAsyncTask prunes it once it
	 * holds 10 entries.
	 */
	ArrayList<Item_AsyncTaskPhoto> taskList = new ArrayList<Item_AsyncTaskPhoto>();
	private Context context;
	/**
	 * Output of getFile: the image file it picked, or null until a match is found.
	 */
	File photo_file = null;

	/**
	 * The application object must be a Global, or the cast below throws ClassCastException.
	 */
	public AsyncImageFileLoader_Backup(Context ct) {
		this.context = ct;
		this.global = (Global) this.context.getApplicationContext();
		this.localTool = new LocalTool(this.context);

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
	}

	/**
	 * Posts bmp as message 0 to the handler made by the latest loadBitmap call, which hands it to
	 * the callback on that handler's thread; a loadBitmap call must come first to create the
	 * handler.
	 */
	public void sendBackMsg(Bitmap bmp) {
		Message message = handler.obtainMessage(0, bmp);
		handler.sendMessage(message);
	}

	/**
	 * Stores bmp in the application-wide LRU cache under tag. A missing cache is skipped, and any
	 * exception from put is printed and ignored, so callers never see a failure.
	 */
	public void putInCache(String tag, Bitmap bmp) {
		try {
			if (global.lruImageCache != null) {
				global.lruImageCache.put(tag, bmp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a cached bitmap at once when possible; otherwise it starts a background load and
	 * returns null, and the image arrives later through imageCallback. With getFromFile the full
	 * bitmap cached under ID is returned; without it a size-by-size thumbnail is cut from that
	 * cached bitmap. When the application has no LRU cache, every call starts a task.
	 */
	public Bitmap loadBitmap(final boolean getFromFile, boolean refresh,
			int size, String position, ImageView view, final String ID,
			String photoType, String mtime, String access,
			ImageCallback imageCallback) {

		this.imageCallback = imageCallback;
		// The Handler binds to the looper of the thread that calls loadBitmap, so this method must
		// run on a thread with a Looper, normally the main thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				imageCallback.imageCallback((Bitmap) message.obj, ID,
						position, access, getFromFile);

			}
		};
		if (global.lruImageCache == null) {
			getImageTask(view, position, photoType, ID, mtime, access,
					getFromFile, String.valueOf(size));
		} else {
			// Full-size request: a cache hit under ID is returned as it is; a miss starts a task
			// and falls through to return null.
			if (getFromFile) {
				if (global.lruImageCache.get(ID) != null) {
					result = (Bitmap) global.lruImageCache.get(ID);
					if (result != null) {
						return result;
					}
				} else {
					getImageTask(view, position, photoType, ID, mtime, access,
							getFromFile, String.valueOf(size));
				}
			} else {
				// Thumbnail request: the cached full bitmap is the source, e.g. a 1600x1200 entry
				// with size 200 gives a 200x200 center crop, which is also cached under ID plus
				// "thumb". A recycled cache entry gives null without starting a task.
				if (global.lruImageCache.get(ID) != null) {
					result = (Bitmap) global.lruImageCache.get(ID);
					if (result != null) {
						if (getFromFile) {
							return result;
						} else {
							if (result != null && !result.isRecycled()) {
								Bitmap thumbnail = ThumbnailUtils
										.extractThumbnail(result, size, size);
								putInCache(ID + "thumb", thumbnail);
								return thumbnail;
							}
						}
					}
				} else {
					getImageTask(view, position, photoType, ID, mtime, access,
							getFromFile, String.valueOf(size));
				}
			}
		}
		// Null means the caller must wait for the callback, or that a cache entry was found but
		// could not be used.
		return null;
	}

	/**
	 * Wraps a new getImageAsyncTask and its list position in an Item_AsyncTaskPhoto, records it,
	 * prunes older tasks, and runs it on AbstractAsyncTask's thread pool so several images load in
	 * parallel.
	 */
	public void getImageTask(ImageView view, String position, String photoType,
			String ID, String mtime, String access, boolean getFromFile,
			String size) {
		getImageTask = new getImageAsyncTask(view, position, ID, access,
				getFromFile, size);
		Item_AsyncTaskPhoto item = new Item_AsyncTaskPhoto();
		item.setAsyncTask(getImageTask);
		item.setPosition(position);
		taskList.add(item);
		// Pruning runs after the add, so the new task counts toward the 10-entry threshold.
		clearAsyncTask(false);
		// The argument order photoType, ID, mtime, position, size must match indexes 0 to 4 as
		// read in doInBackground.
		getImageTask
				.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR, new String[]{photoType, ID,
						mtime, position, size});
	}

	/**
	 * Searches files for an image by extension (jpg, jpeg, png or gif, any case) and stores the
	 * match in photo_file. The extension is the text after the last dot, e.g. "IMG_01.JPG" gives
	 * "JPG", which matches; a name without a dot is compared whole. Only when nothing at this
	 * level matches does it recurse into each subdirectory, and each recursive call may overwrite
	 * photo_file, so the last subdirectory with a match decides the result.
	 */
	public void getFile(File[] files) {
		String[] codecArray = { "jpg", "jpeg", "png", "gif" };
		boolean found = false;
		for (int j = 0; j < files.length; j++) {
			String codec = files[j].getName().substring(
					files[j].getName().lastIndexOf(".") + 1);
			if (codec.contains("init/")) {
				codec = codec.substring(codec.lastIndexOf(".") + 1);
			}
			for (int i = 0; i < codecArray.length; i++) {
				if (codec.equalsIgnoreCase(codecArray[i])) {
					photo_file = files[j];
					found = true;
					break;
				}
			}
			if (found) {
				break;
			}
		}
		if (!found) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					File[] subFiles = files[i].listFiles();
					getFile(subFiles);
				}
			}
		}
	}

	/**
	 * Decodes path scaled to the screen. The first pass reads only the dimensions,
	 * UITool.calculateInSampleSize turns them and the display size into a sample factor, and the
	 * second pass decodes pixels as RGB_565, two bytes per pixel instead of four for ARGB_8888.
	 * Returns null when the file cannot be decoded.
	 */
	public Bitmap decodeBitmap(String path, boolean keep) {
		Bitmap mBit = null;
		if (mBit == null) {
			int width = display.getWidth(), height = display.getHeight();
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, this returns null and only fills outWidth and
			// outHeight, which the sample size needs.
			mBit = BitmapFactory.decodeFile(path, opt);
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			opt.inPurgeable = true;
			opt.inInputShareable = true;
			opt.inSampleSize = UITool.calculateInSampleSize(opt, width, height);
			// Must be cleared before the second call, or that call would again return only bounds.
			opt.inJustDecodeBounds = false;
			mBit = BitmapFactory.decodeFile(path, opt);
		}
		return mBit;
	}

	/**
	 * loadImageFromFile() - load image from file
	 * 
	 * file: the filename including path, display_width: the width of
	 * ImageView, display_height: the height of ImageView
	 */
	public Bitmap loadImageFromFile(String file, int display_width,
			int display_height, String album, String artist) {
		Bitmap bmp = readBitmap(file, display_width, display_height, album,
				artist);
		return bmp;
	}

	/**
	 * Rounds the estimate from computeInitialSampleSize. Values up to 8 go up to the next power of
	 * two, e.g. 3 becomes 4 and 5 becomes 8. Larger values go up to a multiple of 8, e.g. 10
	 * becomes (10+7)/8*8 = 16.
	 */
	public static int computeSampleSize(BitmapFactory.Options opts,
			int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(opts, minSideLength,
				maxNumOfPixels);

		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}

	/**
	 * Derives a sample factor from the image size in opts and two limits, where -1 means no limit.
	 * lowerBound is the smallest factor that keeps w*h within maxNumOfPixels, e.g. 4000x3000 with
	 * a 1,000,000 pixel limit gives ceil(sqrt(12)) = 4. upperBound is the largest factor that
	 * keeps both sides at least minSideLength.
	 */
	private static int computeInitialSampleSize(BitmapFactory.Options opts,
			int minSideLength, int maxNumOfPixels) {
		double w = opts.outWidth;
		double h = opts.outHeight;

		int lowerBound;
		if (maxNumOfPixels == -1) {
			lowerBound = 1;
		} else {
			lowerBound = (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		}

		int upperBound;
		if (maxNumOfPixels == -1) {
			upperBound = 128;
		} else {
			upperBound = (int) Math.min(Math.floor(w / minSideLength),
					Math.floor(h / minSideLength));
		}

		// With minSideLength -1 the upper bound is negative, so the 4000x3000 example returns 4
		// here.
		if (upperBound < lowerBound) {
			// return the larger one when there is no overlapping zone.
			return lowerBound;
		}

		// With both limits -1 the result is 1. With only a side limit the result is the fixed 128
		// set above, because upperBound was not computed from the sides in that case.
		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}

	private Bitmap readBitmap(String img_file, int show_width, int show_height,
			String album, String artist) {
		Bitmap bmp = null;

		return bmp;
	}

	public void saveImageBitmap(Bitmap bitmap, String album, String title) {
	}

	public Bitmap checkAlbumArt(String album, String title) {
		Bitmap bmp = null;
		return bmp;
	}

	// Clear task
	public ArrayList<Item_AsyncTaskPhoto> getImageAsyncTaskList() {
		return taskList;
	}

	/**
	 * Once taskList holds 10 or more entries, walks indices from 1 up to but not including pos,
	 * where pos is size-10, or size-1 when allClear is set; with 12 entries and allClear false,
	 * only index 1 is checked. Pending or running tasks are cancelled and removed only when their
	 * position is 0 or at least 6. Finished tasks, and tasks in any other state, are removed
	 * without cancelling.
	 */
	public void clearAsyncTask(boolean allClear) {
		this.taskList = getImageAsyncTaskList();
		if (taskList.size() >= 10) {
			int pos = -1;
			if (allClear) {
				pos = taskList.size() - 1;
			} else {
				pos = taskList.size() - 10;
			}
			if (pos >= taskList.size()) {
				pos = taskList.size() - 1;
			}
			for (int i = 1; i < pos; i++) {
				if (i < taskList.size()) {
					if (taskList
							.get(i)
							.getAsyncTask()
							.getStatus()
							.toString()
							.equalsIgnoreCase(
									AsyncTask.Status.PENDING.toString())
							|| taskList
									.get(i)
									.getAsyncTask()
									.getStatus()
									.toString()
									.equalsIgnoreCase(
											AsyncTask.Status.RUNNING.toString())) {
						// Positions must parse as integers, since parseInt throws
						// NumberFormatException on anything else.
						if (Integer.parseInt(taskList.get(i).getPosition()) >= 6
								|| Integer.parseInt(taskList.get(i)
										.getPosition()) == 0) {
							taskList.get(i).getAsyncTask().cancel(true);
							taskList.remove(i);
						}
					} else if (taskList
							.get(i)
							.getAsyncTask()
							.getStatus()
							.toString()
							.equalsIgnoreCase(
									AsyncTask.Status.FINISHED.toString())) {
						taskList.remove(i);
					} else {
						taskList.remove(i);
					}
				}
			}
		}
	}

	/**
	 * Delegates to ConnectionDetector; when it reports no connection, both network loaders and
	 * getMovie return their failure value without sending a request.
	 */
	public boolean haveInternet() {
		ConnectionDetector cd = new ConnectionDetector(
				context.getApplicationContext());
		return cd.isConnectingToInternet();
	}

	/**
	 * POSTs valueMap as form fields to uriAPI with a per-host cookie. It returns a map holding
	 * either "found" with the decoded, orientation-corrected bitmap, or "notfound" with a
	 * placeholder for 204, 401, 404 and 415. Any other status, no connection, or an exception
	 * inside the try returns null. The raw response bytes are kept as <ID>.jpg in the external
	 * cache folder, and the bitmap also goes into the LRU cache.
	 */
	public Map<String, Bitmap> getArtworkFromInternet(Context activity,
			String uriAPI, Map<String, String> valueMap, boolean fullscreen)
			throws Exception {
		Map<String, Bitmap> resultMap = null;
		Log.i(TAG, "getArtworkFromInternet");
		Log.i(TAG,"uriAPI:"+uriAPI);
		Log.i(TAG,"port:"+WebServer.ipPort);
		Log.i(TAG,"port:"+User.getServerName());
		int port=-1;
		// Ports 80 and 443 count as default: -1 maps http to 80 and https to 443 below. Any other
		// value, e.g. "8443", is used for both schemes. This parse sits outside the try, so a
		// non-numeric port reaches the caller as an exception rather than a null result.
		if(User.getPort().equalsIgnoreCase("80")||User.getPort().equalsIgnoreCase("443")){
			port=-1;
		}else{
			port=Integer.parseInt(User.getPort());
		}
		resultMap = new HashMap<String, Bitmap>();
		try {
			// Both the connect timeout and the read timeout are 10 seconds.
			int timeout = 10000;

			 if (haveInternet()) {
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
				HttpConnectionParams.setSoTimeout(httpParams, timeout);
				HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

				// An empty keystore, loaded with a null stream and password, goes to
				// SSLSocketFactoryEx, whose own TLS context creates the sockets.
				KeyStore trustStore = KeyStore.getInstance(KeyStore
						.getDefaultType());
				trustStore.load(null, null);
				SSLSocketFactory sslSocketFactory = new SSLSocketFactoryEx(trustStore);
				sslSocketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http", new PlainSocketFactory(), (port==-1)?80:port));
				registry.register(new Scheme("https", sslSocketFactory, (port==-1)?443:port));
				ThreadSafeClientConnManager multiThreadedConnectionManager = new ThreadSafeClientConnManager(
						httpParams, registry);
				DefaultHttpClient HttpClient = new DefaultHttpClient(
						multiThreadedConnectionManager, httpParams);
					Cookie mCookie=LoginTool.mCookieMap.get(uriAPI.substring(0, uriAPI.indexOf(appName)).toLowerCase());
					if(mCookie!=null){
						Log.v(TAG,"URL : "+uriAPI);
						Log.v(TAG,"Cookie domain : "+mCookie.getDomain());
					}else{
						Log.v(TAG,"Cookie for "+uriAPI+" is NULL !!!");
					}
					
				BasicHttpContext httpContext = new BasicHttpContext();
				CookieStore cookieStore = new BasicCookieStore();
				cookieStore.addCookie(mCookie);
				httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
				HttpPost httpRequest = new HttpPost(uriAPI);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// Each value is URL-encoded and its '+' signs are turned back into spaces before
				// UrlEncodedFormEntity encodes the pairs again; keys pass through unchanged.
				for (Entry<String, String> entry : valueMap.entrySet()) {
					String key = entry.getKey().toString();
					String value = entry.getValue().toString();
					String Urlvalue = URLEncoder.encode(value, "UTF-8");
					Urlvalue = Urlvalue.replace("+", " ");
					params.add(new BasicNameValuePair(key, Urlvalue));
				}
				httpRequest.setEntity(new UrlEncodedFormEntity(params));
				HttpResponse httpResponse;
				httpResponse = HttpClient.execute(httpRequest,httpContext);
				Log.d(TAG,"httpResponse statusCode: "
						+httpResponse.getStatusLine().getStatusCode());
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					
					Bitmap bmp;

					// Headers are copied into a map by name, so a repeated header keeps its last
					// value; only Orientation is read from it.
					org.apache.http.Header[] headers = httpResponse.getAllHeaders();
					HashMap<String, String> mHeaders = new HashMap<String, String>(
							headers.length);
					
					for (org.apache.http.Header header : headers) {
						mHeaders.put(header.getName(), header.getValue());
					}
					final String mOrientation = mHeaders.get("Orientation");

					// This first response stream is read only for bounds, filling outWidth and
					// outHeight.
					InputStream tmpIS = httpResponse.getEntity().getContent();
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(tmpIS,null,opt);
					// The same request is sent a second time because the first stream has been
					// consumed; the pixel data comes from this second response.
					InputStream inputSream = HttpClient.execute(httpRequest,httpContext).getEntity().getContent();
					BufferedInputStream bis = new BufferedInputStream(
							inputSream);
					opt.inPreferredConfig = Bitmap.Config.RGB_565;
					opt.inPurgeable = true;
					opt.inInputShareable = true;
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
						BitmapFactory.Options.class.getField("inNativeAlloc")
								.setBoolean(opt, true);
					opt.inSampleSize = UITool.calculateInSampleSize(opt, display.getWidth(), display.getHeight());
					opt.inJustDecodeBounds = false;
					// The ID is everything after "/api/photo/image/" (17 characters), e.g.
					// ".../api/photo/image/album/42" gives "album/42". modifiedID keeps only the
					// last segment, "42", which names the cache file.
					String ID=uriAPI.substring(uriAPI.lastIndexOf("/api/photo/image/")+17);
					String modifiedID="";
					if(ID.contains("/")){
						modifiedID=ID.substring(ID.lastIndexOf("/")+1);
					}else{
						modifiedID=ID;
					}
					// Copies the second stream's bytes unchanged into <modifiedID>.jpg unless that
					// file already exists; this reads bis to its end.
					saveToCacheFolder(modifiedID, bis);
					ExifInterface mExif = new ExifInterface(context.getExternalCacheDir() + File.separator + modifiedID + ".jpg");
					// When the stream yields no bitmap, for instance because saveToCacheFolder has
					// already read it, the cached file is decoded with the same options.
					bmp = BitmapFactory.decodeStream(bis, null, opt);
					if (bmp == null) {
						bmp = BitmapFactory.decodeFile(context.getExternalCacheDir() + File.separator + modifiedID + ".jpg", opt);
					}

					if (bmp != null) {
						// The JPEG re-encode is skipped when the raw file already exists, since
						// saveToCacheFolder never overwrites. The LRU key is the full ID, not
						// modifiedID.
						saveToCacheFolder(modifiedID, bmp);
						putInCache(ID, bmp);
					} 
					// The Orientation header holds an EXIF code. Codes 6, 3 and 8 rotate by 90,
					// 180 and -90 degrees and write the same code into the cached file's EXIF
					// data; any other code except 1 gives an unrotated copy.
					if (mOrientation
							.equalsIgnoreCase(String.valueOf(1))) { // ORIENTATION_NORMAL=1
						resultMap.put("found", bmp);
					} else {
						Matrix matrix = new Matrix();
						if (mOrientation
								.equalsIgnoreCase(String.valueOf(6))) { // ORIENTATION_ROTATE_90=6
							matrix.postRotate(90f);
							mExif.setAttribute("Orientation", String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
						}
						if (mOrientation
								.equalsIgnoreCase(String.valueOf(3))) { // ORIENTATION_ROTATE_180=3
							matrix.postRotate(180f);
							mExif.setAttribute("Orientation", String.valueOf(ExifInterface.ORIENTATION_ROTATE_180));
						}
						if (mOrientation
								.equalsIgnoreCase(String.valueOf(8))) { // ORIENTATION_ROTATE_270=8
							matrix.postRotate(-90f);
							mExif.setAttribute("Orientation", String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
						}
						mExif.saveAttributes();
						// createBitmap with the matrix builds a new bitmap, so the entry already
						// placed in the LRU cache stays unrotated.
						Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0,0,bmp.getWidth(), bmp.getHeight(), matrix, true);
						resultMap.put("found",rotatedBitmap);
					}
				} else if (statusCode == HttpStatus.SC_NOT_FOUND
						|| statusCode == HttpStatus.SC_UNAUTHORIZED
						|| statusCode == HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE
						|| statusCode == HttpStatus.SC_NO_CONTENT) {
					// Each of the four statuses decodes the same full-size failure drawable; the
					// switch only lists them.
					Bitmap bitmap = null;
					switch (statusCode) {
					case HttpStatus.SC_UNAUTHORIZED:
						bitmap = BitmapFactory.decodeResource(context
								.getResources(), R.drawable.status_failed_full);
						break;
					case HttpStatus.SC_NOT_FOUND:
						bitmap = BitmapFactory.decodeResource(context
								.getResources(), R.drawable.status_failed_full);
						break;
					case HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE:
						bitmap = BitmapFactory.decodeResource(context
								.getResources(), R.drawable.status_failed_full);
						break;
					case HttpStatus.SC_NO_CONTENT:
						bitmap = BitmapFactory.decodeResource(context
								.getResources(), R.drawable.status_failed_full);
						break;
					default:
						break;
					}
					resultMap.put("notfound", bitmap);
				} else {
					resultMap = null;
				}
				// Shuts down this call's own connection manager and closes its connections; each
				// call builds a new client.
				HttpClient.getConnectionManager().shutdown();

			} else {
				resultMap = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			resultMap = null;
		}
		return resultMap;
	}

	/**
	 * Variant taking an ItemFile: it uses 30-second timeouts, the shared WebServer.cookie instead
	 * of a per-host lookup, and supports video. For a name that UITool.isVideo accepts, the path
	 * switches to /api/video/video_stream, no form body is sent, the stream is saved under
	 * share_tmp in external storage, and null is returned. Other images are decoded from a second
	 * request, re-encoded as JPEG into the cache folder and the LRU cache, and returned under
	 * "found", with status_failed as the placeholder.
	 */
	public Map<String, Bitmap> getArtworkFromInternet(Context activity,
			String uriAPI, Map<String, String> valueMap, boolean fullscreen, ItemFile item)
			throws Exception {
		Map<String, Bitmap> resultMap = null;
		Log.i(TAG, "getArtworkFromInternet");
		Log.i(TAG,"uriAPI:"+uriAPI);
		Log.i(TAG,"port:"+WebServer.ipPort);
		Log.i(TAG,"port:"+User.getServerName());
		int port=-1;
		if(User.getPort().equalsIgnoreCase("80")||User.getPort().equalsIgnoreCase("443")){
			port=-1;
		}else{
			port=Integer.parseInt(User.getPort());
		}
		resultMap = new HashMap<String, Bitmap>();
		try {
			int timeout = 30000;
			 if (haveInternet()) {
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
				HttpConnectionParams.setSoTimeout(httpParams, timeout);
				HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

				KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				trustStore.load(null, null);
				SSLSocketFactory sslSocketFactory = new SSLSocketFactoryEx(trustStore);
				sslSocketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
				SchemeRegistry registry = new SchemeRegistry();
	            Scheme scheme;
	            scheme = new Scheme("http", new PlainSocketFactory(), (port==-1)?80:port);
	            registry.register(scheme);
	            scheme = new Scheme("https", sslSocketFactory, (port==-1)?443:port);
	            registry.register(scheme);
				ThreadSafeClientConnManager multiThreadedConnectionManager = new ThreadSafeClientConnManager(httpParams, registry);
				DefaultHttpClient HttpClient = new DefaultHttpClient(
						multiThreadedConnectionManager, httpParams);
				
				BasicHttpContext httpContext = new BasicHttpContext();
				CookieStore cookieStore = new BasicCookieStore();
				cookieStore.addCookie(WebServer.cookie);
				httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
				
                // The replacement only affects URLs that contain "/api/photo/image".
                if(UITool.isVideo(item.getName())){
                    uriAPI=uriAPI.replace("/api/photo/image", "/api/video/video_stream");
                }
				HttpPost httpRequest = new HttpPost(uriAPI);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				for (Entry<String, String> entry : valueMap.entrySet()) {
					String key = entry.getKey().toString();
					String value = entry.getValue().toString();
					String Urlvalue = URLEncoder.encode(value, "UTF-8");
					Urlvalue = Urlvalue.replace("+", " ");
					params.add(new BasicNameValuePair(key, Urlvalue));
				}
				if(!UITool.isVideo(item.getName())){
				    httpRequest.setEntity(new UrlEncodedFormEntity(params));
                }
				HttpResponse httpResponse;
				httpResponse = HttpClient.execute(httpRequest,httpContext);
				Log.d(TAG,"httpResponse statusCode: "+ httpResponse.getStatusLine().getStatusCode());
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					Bitmap bmp;
					InputStream tmpIS = httpResponse.getEntity().getContent();
					if(UITool.isVideo(item.getName())) {
						// The file is named after item.getName(), so a video with the same name
						// replaces the earlier copy; mkdirs creates the folder when it is missing.
						File file = new File(Environment.getExternalStorageDirectory()+"/Android/data/com.velveza.aifoto/share_tmp/"+item.getName());
						File dirs=new File(Environment.getExternalStorageDirectory()+"/Android/data/com.velveza.aifoto/share_tmp/");
						dirs.mkdirs();
						try {
							OutputStream os  = new FileOutputStream(file);
							// Copies the stream in 8 KB chunks until read returns -1.
							byte data[] = new byte[8192];
							int count;
							while ((count = tmpIS.read(data,0,data.length)) != -1) {
								os.write(data, 0, count);
							}
							os.close();
							tmpIS.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// A video download ends with a null result even when it succeeds; the
						// saved file is its output.
						resultMap = null;
					}else{
						BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inJustDecodeBounds = true;
						BitmapFactory.decodeStream(tmpIS,null,opt);
						InputStream inputSream = HttpClient.execute(httpRequest,httpContext).getEntity().getContent();
						BufferedInputStream bis = new BufferedInputStream(inputSream);
						opt.inPreferredConfig = Bitmap.Config.RGB_565;
						opt.inPurgeable = true;
						opt.inInputShareable = true;
						
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
							BitmapFactory.Options.class.getField("inNativeAlloc").setBoolean(opt, true);
						opt.inSampleSize=UITool.calculateInSampleSize(opt, display.getWidth(), display.getHeight());
						opt.inJustDecodeBounds = false;
						// Here bis is decoded directly, since nothing has read it yet; the bounds
						// came from the first response.
						bmp = BitmapFactory.decodeStream(bis, null, opt);
						if (bmp != null) {
							String ID=uriAPI.substring(uriAPI.lastIndexOf("/api/photo/image/")+17);
							String modifiedID="";
							if(ID.contains("/")){
								modifiedID=ID.substring(ID.lastIndexOf("/")+1);
							}else{
								modifiedID=ID;
							}
							saveToCacheFolder(modifiedID, bmp);
							putInCache(ID, bmp);
							}
						// "found" is set even when decoding failed, so the caller can get a null
						// bitmap under that key.
						resultMap.put("found", bmp);
					}
						
					
				} else if (statusCode == HttpStatus.SC_NOT_FOUND
						|| statusCode == HttpStatus.SC_UNAUTHORIZED
						|| statusCode == HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE
						|| statusCode == HttpStatus.SC_NO_CONTENT) {
					Bitmap bitmap = null;
					switch (statusCode) {
					case HttpStatus.SC_UNAUTHORIZED:
						bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_failed);
						break;
					case HttpStatus.SC_NOT_FOUND:
						bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_failed);
						break;
					case HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE:
						bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_failed);
						break;
					case HttpStatus.SC_NO_CONTENT:
						bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_failed);
						break;
					default:
						break;
					}
					resultMap.put("notfound", bitmap);
				} else {
					resultMap = null;
				}
				HttpClient.getConnectionManager().shutdown();

			} else {
				resultMap = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			resultMap = null;
		}
		return resultMap;
	}

	

	/**
	 * Looks up <filename>.jpg in the external cache folder and decodes it at screen size; returns
	 * null when the file is absent or is a directory.
	 */
	private Bitmap getFromCacheFolder(String filename) {
		File file = new File(context.getExternalCacheDir() + File.separator
				+ filename + ".jpg");
		return file.exists() && !file.isDirectory() ? decodeBitmap(
				file.getPath(), true) : null;
	}

	/**
	 * Writes bitmap as a quality-100 JPEG to <filename>.jpg in the external cache folder. An
	 * existing file is never overwritten, so the first save for a name wins; a null bitmap writes
	 * nothing, and I/O errors are only printed.
	 */
	private void saveToCacheFolder(String filename, Bitmap bitmap) {
		File file = new File(context.getExternalCacheDir() + File.separator
				+ filename + ".jpg");
		if (bitmap != null && !file.exists()) {
			try {
				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(file));
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				bos.flush();
				bos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Copies bis byte by byte into a growable buffer with initial capacity 255, then writes the
	 * bytes unchanged to <filename>.jpg, so the file keeps the server's format whatever its
	 * extension. An existing file is left as it is, and bis is then not read.
	 */
	private void saveToCacheFolder(String filename,BufferedInputStream bis) {
        File file = new File(context.getExternalCacheDir() + File.separator
                + filename + ".jpg");
        if (bis!= null && !file.exists()) {
            ByteArrayBuffer baf = new ByteArrayBuffer(255);
            int current = 0;
            try {
                while ((current = bis.read()) != -1) {
                    baf.append((byte) current);
                }
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(baf.toByteArray());
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Same as the bitmap saveToCacheFolder, but for any path; parent folders are not created.
	 */
	public void saveToFolder(String path, Bitmap bitmap) {
		File file = new File(path);
		if (bitmap != null && !file.exists()) {
			try {
				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(file));
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				bos.flush();
				bos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows a GIF animation in view, which must be a MovieImageView or the casts throw
	 * ClassCastException. A file for uri found in Universal Image Loader's disk cache is decoded
	 * directly on the calling thread; otherwise getMovieAsyncTask loads it in the background.
	 */
	public void getGif(String uri, ImageView view) {
		File file = DiskCacheUtils.findInCache(uri, ImageLoader.getInstance()
				.getDiscCache());
		if (file != null && file.exists()) {
			try {
				((MovieImageView) view).setScaleType(ScaleType.CENTER_INSIDE);
				((MovieImageView) view).setMovie(Movie.decodeStream(new URL("file://" + file.getPath()).openStream()));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// execute() uses AsyncTask's default executor, not the thread pool used for still
			// images.
			getMovieAsyncTask mAsyncTask = new getMovieAsyncTask(uri, view);
			mAsyncTask.execute();
		}
	}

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
			if (uri.contains(Environment.getExternalStorageDirectory()
					.toString())
					|| MainActivity.currentFragment instanceof FragmentOfflinePhoto
					|| SearchActivity.currentFragment instanceof FragmentOfflinePhotoSearch) {
				try {
					mMovie = Movie.decodeStream(new URL("file://" + uri).openStream());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				mMovie = getMovie(uri);
			}
			return mMovie;
		}

		@Override
		protected void onPostExecute(Movie result) {
			// onPostExecute runs on the main thread, so the view can be updated here.
			super.onPostExecute(result);
			((MovieImageView) view).setScaleType(ScaleType.CENTER_INSIDE);
			((MovieImageView) view).setMovie(result);
			if (result == null) view.setImageResource(R.drawable.status_failed); // a fallback made as a still image decodes to no Movie
		}

	}

	/**
	 * POSTs to uri with no body and decodes the response as a Movie. Unlike the image loaders, it
	 * uses fixed ports 80 and 443, a 60-second timeout and the shared WebServer.cookie. Every
	 * non-200 status, a missing connection and any exception all fall back to decoding the
	 * status_failed drawable through Drawable2InputStream.
	 */
	public Movie getMovie(String uri) {
		Movie movie;
		int timeout = 60000;
		try {
			if (haveInternet()) {
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
				HttpConnectionParams.setSoTimeout(httpParams, timeout);
				HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

				KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				trustStore.load(null, null);
				SSLSocketFactory sslSocketFactory = new SSLSocketFactoryEx(trustStore);
				sslSocketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http", new PlainSocketFactory(), 80));
				registry.register(new Scheme("https", sslSocketFactory, 443));

				ThreadSafeClientConnManager multiThreadedConnectionManager = new ThreadSafeClientConnManager(httpParams, registry);
				DefaultHttpClient HttpClient = new DefaultHttpClient(multiThreadedConnectionManager, httpParams);
				BasicHttpContext httpContext = new BasicHttpContext();
				CookieStore cookieStore = new BasicCookieStore();
				cookieStore.addCookie(WebServer.cookie);
				httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
				HttpPost httpRequest = new HttpPost(uri);
				HttpResponse httpResponse;
				httpResponse = HttpClient.execute(httpRequest, httpContext);
				Log.d(TAG, "httpResponse statusCode: "
						+ httpResponse.getStatusLine().getStatusCode());
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					movie = Movie.decodeStream(httpResponse.getEntity()
							.getContent());
				} else if (statusCode == HttpStatus.SC_NOT_FOUND
						|| statusCode == HttpStatus.SC_UNAUTHORIZED
						|| statusCode == HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE
						|| statusCode == HttpStatus.SC_NO_CONTENT) {
					// Every branch decodes the same drawable; the switch only lists the statuses.
					switch (statusCode) {
					case HttpStatus.SC_UNAUTHORIZED:
						movie = Movie.decodeStream(Drawable2InputStream(context
								.getResources().getDrawable(
										R.drawable.status_failed)));
						break;
					case HttpStatus.SC_NOT_FOUND:
						movie = Movie.decodeStream(Drawable2InputStream(context
								.getResources().getDrawable(
										R.drawable.status_failed)));
						break;
					case HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE:
						movie = Movie.decodeStream(Drawable2InputStream(context
								.getResources().getDrawable(
										R.drawable.status_failed)));
						break;
					case HttpStatus.SC_NO_CONTENT:
						movie = Movie.decodeStream(Drawable2InputStream(context
								.getResources().getDrawable(
										R.drawable.status_failed)));
						break;
					default:
						movie = Movie.decodeStream(Drawable2InputStream(context
								.getResources().getDrawable(
										R.drawable.status_failed)));
						break;
					}
				} else {
					movie = Movie.decodeStream(Drawable2InputStream(context
							.getResources().getDrawable(R.drawable.status_failed)));
				}
				HttpClient.getConnectionManager().shutdown();

			} else {
				movie = Movie.decodeStream(Drawable2InputStream(context
						.getResources().getDrawable(R.drawable.status_failed)));
			}
		} catch (Exception e) {
			e.printStackTrace();
			movie = Movie.decodeStream(Drawable2InputStream(context
					.getResources().getDrawable(R.drawable.status_failed)));
		}
		return movie;
	}
	/**
	 * SSLSocketFactory for the Apache client whose two createSocket overrides take sockets from
	 * its own TLS SSLContext, initialised with a VelvezaX509TrustManager, rather than from the
	 * context that super builds from the truststore.
	 */
	class SSLSocketFactoryEx extends SSLSocketFactory {

		/**
		 * This initialiser runs right after super(truststore) and before the constructor body; its
		 * NoSuchAlgorithmException is why the constructor must declare that exception.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");
		
	    public SSLSocketFactoryEx(KeyStore truststore) throws
	    NoSuchAlgorithmException, KeyManagementException,
	    KeyStoreException, UnrecoverableKeyException {
	    	super(truststore);

	    	TrustManager tm = new VelvezaX509TrustManager(null);
	    	sslContext.init(null, new TrustManager[] { tm }, null);
	    }

	    /**
	     * Wraps an already connected socket in TLS for host and port.
	     */
	    @Override
	    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
	    	return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	    }
	    /**
	     * Returns an unconnected socket that the connection manager connects itself.
	     */
	    @Override
	    public Socket createSocket() throws IOException {
	    	return sslContext.getSocketFactory().createSocket();
	    }
	}
	/**
	 * Receives the bitmap (full image, thumbnail, placeholder or null) together with the photo ID,
	 * list position, access string and getFromFile flag given to loadBitmap.
	 */
	public interface ImageCallback {
		public void imageCallback(Bitmap mBit, String ID, String pos,
				String access, boolean getFromFile);
	}

	/**
	 * Background task behind getImageTask: it decodes a local file or fetches from the server,
	 * caches the result, and then posts either the full bitmap or a thumbnail through taskHandler
	 * to the outer imageCallback.
	 */
	public class getImageAsyncTask extends AbstractAsyncTask<String, Integer, Bitmap> {
		ImageView view = null;
		String position;
		String photoId;
		String photoType;
		String mtime;
		String access;
		Handler taskHandler;
		String size;
		boolean getFromFile;
		/**
		 * True only for results worth caching: local decodes and server "found" bitmaps, not
		 * placeholders.
		 */
		boolean goChache;

		/**
		 * taskHandler is created here, on the thread that builds the task, so results posted from
		 * doInBackground reach the callback on that thread. The id, position, access and
		 * getFromFile it passes are the constructor arguments, fixed at creation.
		 */
		public getImageAsyncTask(ImageView v, String position, String id,
				String access, final boolean getFromFile, final String size) {
			this.view = v;
			this.access = access;
			this.getFromFile = getFromFile;
			this.position = position;
			goChache = false;
			taskHandler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					imageCallback.imageCallback((Bitmap) message.obj, id,
							position, access, getFromFile);
				}
			};

		}

		/**
		 * Can be called from the worker thread; the Message carries bmp as obj with what 0.
		 */
		public void sendBackMsg_task(Bitmap bmp) {
			Message message = taskHandler.obtainMessage(0, bmp);
			taskHandler.sendMessage(message);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(String... param) {

			Bitmap result = null;
			photoType = param[0];
			photoId = param[1];
			mtime = param[2];
			position = param[3];
			size = param[4];
			// For local paths and offline fragments, photoId is decoded as a file path at screen
			// size and marked cacheable.
			if (photoId.contains(Environment.getExternalStorageDirectory()
					.toString())
					|| MainActivity.currentFragment instanceof FragmentOfflinePhoto
					|| SearchActivity.currentFragment instanceof FragmentOfflinePhotoSearch) {
				goChache = true;
				result = decodeBitmap(photoId, false);
			} else {
				try {
					Map<String, Bitmap> resultMap = new HashMap<String, Bitmap>();
					Bitmap fileBMP = getFromCacheFolder(photoId.contains("/")?photoId.substring(photoId.lastIndexOf("/")+1):photoId);
					// The URL is the server address plus "/photo-gallery/api/photo/image/" plus
					// photoId; photoType is sent as the "size" form field and mtime as "mtime".
					String uriAPI = WebServer.getIpUrl()	+ appName + "/api/photo/image/" + photoId;
					Map<String, String> valueMap = new HashMap<String, String>();
					valueMap.put("size", photoType);
					valueMap.put("mtime", mtime);
					// A null map from getArtworkFromInternet makes the next line throw, and the
					// catch leaves result null.
					resultMap = getArtworkFromInternet(context, uriAPI,	valueMap, getFromFile);
					result = resultMap.get("found");
					if (result == null) {
						goChache = false;
						// Placeholders are returned to the caller but are not cached.
						result = resultMap.get("notfound");
					}else{
						goChache = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The key is photoId, the same key that loadBitmap reads.
			if (result != null&&!result.isRecycled()&&goChache) {
				putInCache(photoId, result);
			}
			// Full-size requests get the result even when it is null.
			if (getFromFile) {
				sendBackMsg_task(result);

			} else {
				// Thumbnail requests, e.g. size "200", get a 200x200 center crop cached under
				// photoId plus "thumb". A null or recycled result sends nothing, so the callback
				// does not fire.
				if(result != null&&!result.isRecycled()){
					Bitmap thumbnail = ThumbnailUtils.extractThumbnail(result,
							Integer.parseInt(size), Integer.parseInt(size));
					putInCache(photoId+"thumb", thumbnail);
					sendBackMsg_task(thumbnail);
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
		}
	}
	/**
	 * Renders the drawable to a bitmap and returns it as in-memory JPEG bytes, the form that
	 * getMovie feeds to Movie.decodeStream.
	 */
	public InputStream Drawable2InputStream(Drawable drawable) {
		Bitmap bitmap = drawable2Bitmap(drawable);
		return Bitmap2InputStream(bitmap);
	}

	/**
	 * Compresses bm as a quality-100 JPEG into a byte array and wraps it in a stream positioned at
	 * the start.
	 */
	public InputStream Bitmap2InputStream(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		InputStream is = new ByteArrayInputStream(baos.toByteArray());
		return is;
	}

	/**
	 * Draws drawable onto a new bitmap of its intrinsic size; both branches of the opacity test
	 * pick RGB_565, so the bitmap has no alpha channel.
	 */
	public Bitmap drawable2Bitmap(Drawable drawable) {
		Bitmap bitmap = Bitmap
				.createBitmap(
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
	 * Copies mOriFile into mTargetFile in 8 KB chunks, replacing its contents; errors are printed,
	 * not thrown.
	 */
	public void copyFile(File mOriFile, File mTargetFile) {
		try {
			InputStream in = new FileInputStream(mOriFile);
			OutputStream out = new FileOutputStream(mTargetFile);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
