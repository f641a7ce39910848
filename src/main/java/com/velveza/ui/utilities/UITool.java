/*
 * Static Android helpers for screen measurement, dp/pixel conversion, file-type checks by
 * extension, bitmap decoding and rotation, image-loader options and listeners, and showcase
 * tutorial overlays. The screen-size helpers read the default display through the WindowManager on
 * every call, and other methods build on them: getDeviceInch, setupNavigationDrawerWidth, the
 * file-based rotateImage (which sizes its decode to the screen through calculateInSampleSize) and
 * showCaseView (which places untargeted overlays at fractions of the screen). The showCaseView
 * overloads funnel into one builder method, and updateShowCaseView retargets an existing overlay.
 * Shared state is limited to the public ROTATE_DEVICE_INCH value and the static list of
 * already-faded image URIs kept by AnimateFirstDisplayListener.
 */
package com.velveza.ui.utilities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velveza.library_velveza_ui.R;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ActionItemTarget;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("DefaultLocale")
public final class UITool {
	public UITool() {
	}

    public static int ROTATE_DEVICE_INCH = 6;
	
	/**
	 * Physical diagonal in inches: each pixel dimension is divided by its own axis dpi, then
	 * Pythagoras is applied. For example, 1080x1920 at 480 dpi on both axes gives 2.25 and 4.0
	 * inches, so sqrt(5.0625 + 16) is about 4.59.
	 */
	public static double getDeviceInch(@NonNull Context ctx) {
		WindowManager wm = (WindowManager) ctx
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);

		float access_x = dm.xdpi, access_y = dm.ydpi;
		float x = getScreenWidth(ctx) / access_x;
		float y = getScreenHeight(ctx) / access_y;
		double screenInches = Math.sqrt(x * x + y * y);

		return screenInches;
	}


	/**
	 * Height in pixels of the default display, read fresh on each call so it follows rotation.
	 */
	public static int getScreenHeight(@NonNull Context ctx) {
		WindowManager wm = (WindowManager) ctx
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
        int screenHeight = display.getHeight();
		return screenHeight;
	}

	public static int getScreenWidth(@NonNull Context ctx) {
		WindowManager wm = (WindowManager) ctx
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
        int screenWidth = display.getWidth();
		return screenWidth;
	}

	/**
	 * Density bucket in dots per inch, such as 160 for the baseline density or 480 on a
	 * three-times-denser screen.
	 */
	public static int getStreenDensity(@NonNull Context context) {
		int streenDencity = context.getResources().getDisplayMetrics().densityDpi;
		return streenDencity;
	}

	/**
	 * Divides by densityDpi/160, the pixels-per-dp factor, and truncates toward zero: at 480 dpi
	 * the factor is 3, so 30 px gives 10 dp and 25 px gives 8 rather than 8.33.
	 */
	public static int convertPixelsToDp(int px, @NonNull Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		int dp = (int) ((float) px / (metrics.densityDpi / 160f));
		return dp;
	}

	/**
	 * Inverse of convertPixelsToDp, again truncating: at 480 dpi, 10 dp gives 30 px, and at 240
	 * dpi (factor 1.5), 5 dp gives 7 px.
	 */
	public static int convertDpToPixel(int dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		int px = (int) ((float) dp * (metrics.densityDpi / 160f));
		return px;
	}

	/**
	 * Sets the drawer to the screen's shorter side minus the theme's action bar height, so the
	 * width is the same in portrait and landscape; for example, 1080x1920 with a 168 px action bar
	 * gives 912 px. The view must already carry DrawerLayout.LayoutParams or the cast fails.
	 */
	public static void setupNavigationDrawerWidth(Context context, View v) {
	    int mDrawerWidth = 0;
	    int screenSize = (getScreenWidth(context) < getScreenHeight(context)) ? getScreenWidth(context) : getScreenHeight(context);
        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        int mActionBarHeight = (int) styledAttributes.getDimension(0, 0);
        // The TypedArray is recycled as soon as the dimension is read, since it is a pooled
        // object.
        styledAttributes.recycle();
        mDrawerWidth = screenSize - mActionBarHeight;

	    DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) v.getLayoutParams();
	    params.width = mDrawerWidth;
	    v.setLayoutParams(params);
	}

	/**
	 * Resolves the theme's actionBarSize attribute to pixels, and returns 0 when the theme does
	 * not define it.
	 */
	public static int getToolbarHeight(Context context)
    {
        final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                new int[] { android.R.attr.actionBarSize });
        int toolbarHeight = (int) styledAttributes.getDimension(0, 0);

        return toolbarHeight;
    }
	
	/**
	 * Case-insensitive suffix match against a fixed list of video extensions; "CLIP.MP4" becomes
	 * "clip.mp4" and matches. Null or empty names return false.
	 */
	@SuppressLint("DefaultLocale")
	public static boolean isVideo(String fileName) {
	    boolean result = false;
		if(fileName == null || fileName.isEmpty()) 
			return result;
		
		fileName = fileName.toLowerCase();
		if( fileName != null && !fileName.isEmpty() )
		{
			if (fileName.endsWith(".mp4") || fileName.endsWith(".mkv")
					|| fileName.endsWith(".aiff") || fileName.endsWith(".3gp")
					|| fileName.endsWith(".mov") || fileName.endsWith(".mpg")
					|| fileName.endsWith(".mpeg") || fileName.endsWith(".m4v")
					|| fileName.endsWith(".avi") || fileName.endsWith(".flv")
					|| fileName.endsWith(".dat") || fileName.endsWith(".asf")
					|| fileName.endsWith(".3g2") || fileName.endsWith(".divx")
					|| fileName.endsWith(".iso") || fileName.endsWith(".m2t")
					|| fileName.endsWith(".m2ts") || fileName.endsWith(".m2v")
					|| fileName.endsWith(".mpe") || fileName.endsWith(".mts")
					|| fileName.endsWith(".trp") || fileName.endsWith(".qt")
					|| fileName.endsWith(".rmvb") || fileName.endsWith(".swf")
					|| fileName.endsWith(".tp") || fileName.endsWith(".ts")
					|| fileName.endsWith(".vdr") || fileName.endsWith(".vob")
					|| fileName.endsWith(".wmv")) {
		        result = true;
		    }
		}
	    return result;
	}
	
	/**
	 * Returns true only when the lowercased path ends with one of the listed raw or bitmap
	 * extensions and lies outside any "/android/data" directory or any hidden directory or file
	 * whose name starts with a dot.
	 */
	@SuppressLint("DefaultLocale")
	public static boolean isRawType(String fileName) {
        boolean result = true;
		if(fileName == null || fileName.isEmpty()) 
			return false;
		
		fileName = fileName.toLowerCase();
		// For example, "/sdcard/DCIM/IMG.CR2" passes and matches ".cr2", while
		// "/sdcard/.thumbs/a.dng" is rejected by the "/." test before the extension is checked.
		if( (fileName != null && !fileName.isEmpty() ) 
             && !fileName.contains("/android/data") 
             && !fileName.contains("/.") )
		{
			String[] support_raw_type = {".arw", ".cr2", ".crw", ".dcr", ".erf", ".k25", ".kdc", 
                                         ".mef", ".mono", ".mrw", ".nef", ".nrw", ".orf", ".pef", 
                                         ".ppm", ".raf", ".rw2", ".sr2", ".srf", ".mos", ".3fr",
                                         ".raw", ".x3f", ".tiff", ".tif", ".dng", ".bmp", ".srw",};

			for(int i = 0 ; i < support_raw_type.length ; i++)
			{
				if(fileName.endsWith(support_raw_type[i]))
				return result;
			}
		}	    
		return false;
	}

    /**
     * Builds image-loader options with the launcher icon as the placeholder for loading, empty and
     * failed states, RGB_565 decoding (two bytes per pixel instead of four), EXIF-aware
     * orientation, and a zero corner radius.
     */
    public static DisplayImageOptions setBitmapOptions(int width, int high, boolean is_cache_memory, boolean is_cache_disk) {
        DisplayImageOptions reslut = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_launcher)
                .showImageForEmptyUri(R.drawable.ic_launcher)
                .showImageOnFail(R.drawable.ic_launcher).cacheInMemory(is_cache_memory)
                .cacheOnDisk(is_cache_disk).bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(0))
                .setDisplaySize(width, high).build();
        return reslut;
    }

    /**
     * Same as the four-argument form, but the caller supplies the three placeholder drawables.
     */
    public static DisplayImageOptions setBitmapOptions(int width, int high, boolean is_cache_memory, boolean is_cache_disk, int empty_image_id, int failed_image_id, int loading_image_id) {
        DisplayImageOptions reslut = new DisplayImageOptions.Builder()
                .showImageOnLoading(loading_image_id)
                .showImageForEmptyUri(empty_image_id)
                .showImageOnFail(failed_image_id).cacheInMemory(is_cache_memory)
                .cacheOnDisk(is_cache_disk).bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(0))
                .setDisplaySize(width, high).build();
        return reslut;
    }

    /**
     * Same as the seven-argument form, with a caller-chosen corner radius for the rounded
     * displayer.
     */
    public static DisplayImageOptions setBitmapOptions(int width, int high, boolean is_cache_memory, boolean is_cache_disk, int empty_image_id, int failed_image_id, int loading_image_id, int radius) {
        DisplayImageOptions reslut = new DisplayImageOptions.Builder()
                .showImageOnLoading(loading_image_id)
                .showImageForEmptyUri(empty_image_id)
                .showImageOnFail(failed_image_id).cacheInMemory(is_cache_memory)
                .cacheOnDisk(is_cache_disk).bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(radius))
                .setDisplaySize(width, high).build();
        return reslut;
    }
    
	/**
	 * Returns the largest power of two that keeps both halved image dimensions at or above the
	 * requested size. For a 4000x3000 image with a 1080 wide by 1920 high request, the half sizes
	 * are 2000 and 1500; at sample 1 the width 2000 still exceeds 1080, so the sample doubles to
	 * 2, where 1000 and 750 fit, giving 2. The options must already hold the bounds from an
	 * inJustDecodeBounds decode.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;

		Log.v("calculateInSampleSize", "image height : " + height + ", image width : " + width);

		int inSampleSize = 1;
	
		if (height > reqHeight || width > reqWidth) {
	
			// Half of the raw height and width

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Double inSampleSize until both halved dimensions fit within
			// the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight || (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}	
		return inSampleSize;
	}

	public static void notifyMediaAdd(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+ file.getPath()));
		context.sendBroadcast(intent);
	}

	/**
	 * Measures the view with no size limits, lays it out at its natural size and returns its
	 * drawing cache. The bitmap belongs to the view's cache rather than to the caller, and null is
	 * returned if any step throws.
	 */
	public static Bitmap convertViewToBitmap(View v) {
		Bitmap bitmap = null;
		try {
			v.setDrawingCacheEnabled(true);
			v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
			v.buildDrawingCache();
			bitmap = v.getDrawingCache();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Blurs the bitmap with the radius truncated to an int and sets the result as the view's
	 * background. A null bitmap leaves the view untouched, and exceptions are printed and
	 * swallowed.
	 */
	public static void blur(Context context, Bitmap bitmap, View v, float radius) {
		if (bitmap != null) {
			try {
				Bitmap blutImage = UtilitiesBlur.doBlur(bitmap, (int) radius, true);

				v.setBackground(new BitmapDrawable(context.getResources(), blutImage));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the raw EXIF orientation tag value, one of the ExifInterface ORIENTATION constants
	 * rather than a number of degrees. It falls back to ORIENTATION_NORMAL when the tag is missing
	 * or the file cannot be read.
	 */
	public static int getExifOrientation(String file_path) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;

        try {
			ExifInterface exif = new ExifInterface(file_path);
	
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
        	e.printStackTrace();
        }
        
		return orientation;
	}

	/**
	 * Rotates by the given number of degrees; 90 turns a 400x300 bitmap into a 300x400 one. The
	 * source is recycled whenever a new bitmap was produced, so callers must use only the returned
	 * bitmap afterwards.
	 */
	public static Bitmap rotateImage(int orientation, Bitmap bitmApSrc) {
		Matrix matrix = new Matrix();
		matrix.postRotate(orientation);
		Bitmap bmp = Bitmap.createBitmap(bitmApSrc, 0, 0, bitmApSrc.getWidth(), bitmApSrc.getHeight(), matrix, true);

		// createBitmap can hand back the source itself when the matrix changes nothing, such as a
		// 0-degree rotation, and recycling it then would destroy the result.
		if (bmp != bitmApSrc)
			bitmApSrc.recycle();
		return bmp;
	}		

	/**
	 * Decodes in two passes: first bounds only, then pixels with a power-of-two sample size chosen
	 * against the screen width and height, with RGB_565 to halve memory. It returns null when the
	 * file cannot be decoded; otherwise it returns a rotated copy.
	 */
	public static Bitmap rotateImage(Context contex, int orientation, String file_path) {
		Matrix matrix = new Matrix();
		matrix.postRotate(orientation);

		//get the dimensions of the bitmap
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this call fills only outWidth and outHeight, which
		// calculateInSampleSize reads next.
		BitmapFactory.decodeFile(file_path, opt);
		opt.inPreferredConfig = Bitmap.Config.RGB_565; 
        opt.inPurgeable = true;
        opt.inInputShareable = true;
		// determine the amount of compression
		opt.inSampleSize = UITool.calculateInSampleSize(
											opt, 
											getScreenWidth(contex), 
											getScreenHeight(contex));
		//decode the bitmap with inSampleSize set
		opt.inJustDecodeBounds = false;
		Bitmap tmp_bmp = BitmapFactory.decodeFile(file_path, opt);
		if( tmp_bmp == null )
			return null;
		else
	    	return Bitmap.createBitmap(tmp_bmp, 0, 0, tmp_bmp.getWidth(), tmp_bmp.getHeight(), matrix, true);
	}

	/**
	 * Returns 100 dp in pixels, rounded up; at a density of 2.625 that is 262.5, which becomes
	 * 263.
	 */
	public static int getBarHeight(Context contex) {
		  DisplayMetrics metrics = new DisplayMetrics();
		  ((WindowManager) contex.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		  
		  float Density = metrics.density;
		  int resultWidthDips = (int) Math.ceil(100 * Density);
		 
		  return resultWidthDips;
	}

	/**
	 * Square layout params whose side is the 100 dp value from getBarHeight.
	 */
	public static RelativeLayout.LayoutParams getGalleryParam(Context contex) {
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(getBarHeight(contex), getBarHeight(contex));
		
		return param; 
	}
	
	/**
	 * Fades an image in over 500 ms the first time its URI finishes loading in the process, and
	 * shows it without animation on later loads.
	 */
	public static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Shared by every instance and synchronized because loads complete on different threads.
		 * URIs are only ever added, so the list grows for the life of the process.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				// The cast assumes the listener is only attached to loads that target an
				// ImageView.
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
	
	/**
	 * Keeps the image loader's pause-on-scroll and pause-on-fling behaviour, and also toggles the
	 * fast-scroll thumb on long lists.
	 */
	public static class pauseOnScrollListener extends PauseOnScrollListener {

		public pauseOnScrollListener(ImageLoader imageLoader,
				boolean pauseOnScroll, boolean pauseOnFling) {
			super(imageLoader, pauseOnScroll, pauseOnFling);

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			super.onScrollStateChanged(view, scrollState);

			// Only lists with more than 50 items on Honeycomb or later qualify; there the thumb is
			// forced visible while the list moves and released once it is idle.
			if (view.getCount() > 50
					&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (scrollState == SCROLL_STATE_IDLE) {
					view.setFastScrollAlwaysVisible(false);
				} else {
					view.setFastScrollAlwaysVisible(true);
				}
			}
		}

	}
		
	/**
	 * Untargeted overlay with no click listener, the localized OK label and a scale of 1.
	 */
	public static ShowcaseView showCaseView(Context context, String title, String message) {
		return showCaseView(context, null, title, message, null, false, context.getString(R.string.ok));
	}

	public static ShowcaseView showCaseView(Context context, View targetView, String title, String message, View.OnClickListener listener, boolean isActionBarView, String buttonText) {
		return showCaseView(context, targetView, title, message, listener, isActionBarView, buttonText, 1f);
	}
	
	/**
	 * The context must be an Activity, because both the builder and ActionItemTarget cast to one.
	 * The scale multiplier is set on the builder and again on the built view.
	 */
	public static ShowcaseView showCaseView(Context context, View targetView, String title, String message, View.OnClickListener listener, boolean isActionBarView, String buttonText, float scaleSize) {
		ShowcaseView.Builder builder = new ShowcaseView.Builder((Activity) context);
		builder.setContentTitle(title);
		builder.setContentText(message);
		builder.setOnClickListener(listener);
		
		builder.setScaleMultiplier(scaleSize);
		
		// With no target the text is placed by hand at one tenth of the width and three fifths of
		// the height: 108 and 1152 on a 1080x1920 screen. The custom style is applied only when
		// there is a target.
		if (targetView == null) {
			builder.setTarget(Target.NONE);
			builder.hasManualPosition(true);
			builder.xPostion(getScreenWidth(context)/10);
			builder.yPostion(getScreenHeight(context)*3/5);
		} else {
			// Action bar items are located through their id, while ordinary views are targeted
			// directly.
			if (isActionBarView) {
				builder.setTarget(new ActionItemTarget((Activity) context, targetView.getId()));
			} else {				
				builder.setTarget(new ViewTarget(targetView));
			}
			builder.setStyle(R.style.CustomShowcase);
		}
		ShowcaseView showcaseView = builder.build();
		showcaseView.setScaleMultiplier(scaleSize);
		showcaseView.setButtonText(buttonText);
		
		return showcaseView;
	}
	
	/** Registers a receiver of the app's own broadcasts, not exported where the platform has the flag. */
	public static void registerLocalReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		// RECEIVER_NOT_EXPORTED exists only from API 33, so older releases use the two-argument
		// overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			context.registerReceiver(receiver, filter);
	}

	/**
	 * Moves an existing overlay to a new, non-null target with animation and replaces its title
	 * and text. The button label is reset to OK, and the click handler is replaced only when a
	 * listener is given, so a null listener keeps the old behaviour.
	 */
	public static ShowcaseView updateShowCaseView(Context context, ShowcaseView showcaseView, View targetView, String title, String message, View.OnClickListener listener, boolean isActionBarView) {
		if(isActionBarView) {
			showcaseView.setShowcase(new ActionItemTarget((Activity) context, targetView.getId()), true);
		} else {
			showcaseView.setShowcase(new ViewTarget(targetView), true);
		}
		showcaseView.setButtonText(context.getString(R.string.ok));	
		showcaseView.setContentTitle(title);
		showcaseView.setContentText(message);
		if (listener != null)
			showcaseView.overrideButtonClick(listener);
		return showcaseView;
	}
}
