/*
 * Supplies the tiles of an Android Gallery from its own copy of an ItemFile list, and marks one
 * position as selected with a focus background. getView reuses views through a FullscreenHolder
 * tag. It picks the image source for each item: an in-memory bitmap, a local file through the
 * shared ImageLoader, or a server URL built from album and photo IDs. getCover loads images
 * through AsyncImageFileLoader instead. It tags the target ImageView with a key that its callback
 * rebuilds, so the callback can find the view again in either the fullscreen CustomGallery or the
 * plain Gallery. The context must be an Activity whose application object is Global, because both
 * are cast.
 */
package com.velveza.aifoto.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveza.aifoto.Global;
import com.velveza.aifoto.MainActivity;
import com.velveza.aifoto.R;
import com.velveza.aifoto.SearchActivity;
import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.fragments.FragmentOfflinePhoto;
import com.velveza.aifoto.fragments.FragmentOfflinePhotoSearch;
import com.velveza.aifoto.utilities.AsyncImageFileLoader;
import com.velveza.aifoto.utilities.CustomGallery;
import com.velveza.aifoto.utilities.LocalTool;
import com.velveza.library.login.WebServer;
import com.velveza.ui.utilities.UITool;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class GalleryAdapter extends BaseAdapter {
	private static final String TAG = GalleryAdapter.class.getSimpleName();
	private Context context;
	private LayoutInflater inflater;
	ItemHolder holder;
	boolean[] checkArray;
	private ArrayList<ItemFile> items;
	private DisplayImageOptions options;
	Bitmap cachedBitmap;
	Global global ;
	AsyncImageFileLoader asyncImageFileLoader;
	LocalTool localFetcher;
	CustomGallery customGallery;
	Gallery gallery;
	boolean fullscreen ;
	private ImageLoadingListener animateFirstListener;
	
	private int selectItem;
	ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * The incoming list is copied element by element into a new ArrayList, so later adds or
	 * removes on the caller's list do not change what this adapter shows.
	 */
	public GalleryAdapter(Context ct, ArrayList<ItemFile> items,CustomGallery customGallery,Gallery gallery,boolean fullscreen) {
		super();
		this.context = ct;
		global =  (Global) context.getApplicationContext();
		asyncImageFileLoader = new AsyncImageFileLoader(context);
		localFetcher = new LocalTool(context);
		imageLoader = global.getImageLoader();
		this.inflater = LayoutInflater.from(ct);
		this.gallery = gallery;
		this.customGallery = customGallery;
		this.fullscreen = fullscreen;
		setBitmapOptions();
		setAnimateFirstDisplayListener();
		this.items = new ArrayList<ItemFile>();
		for(ItemFile mItem : items){
			this.items.add(mItem);
		}
	}

	@Override
	public int getCount() {
			return items.size();

	}
	
	/**
	 * Thumbnails are 100 dp square, rounded up to whole pixels. For example, density 2.0 gives 200
	 * px and density 1.5 gives 150 px. The size goes into the options built by UITool, not into
	 * the static builder below.
	 */
	private void setBitmapOptions() {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics    dm = new DisplayMetrics();       
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		float scale = dm.density;
		int albumWidth = (int) Math.ceil(100 * scale);
		options = UITool.setBitmapOptions(albumWidth, albumWidth, true, true, R.drawable.status_failed, R.drawable.status_failed, R.drawable.status_loading);
	}
	
	/**
	 * Builds options with RGB_565 bitmaps, EXIF rotation honoured, a zero-radius rounded displayer
	 * and a fixed display size. The caller chooses the placeholder drawables and whether caching
	 * is in memory or on disk.
	 */
	public static DisplayImageOptions setBitmapOptions(int displayWidth, int displayHeight, boolean in_memory, boolean on_disk, int empty, int failed, int loading) {
		DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(loading)
		.showImageForEmptyUri(empty)
		.showImageOnFail(failed)
		.cacheInMemory(in_memory)
		.cacheOnDisk(on_disk)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(0))
		.setDisplaySize(displayWidth, displayHeight)
		.build();
		return mOptions;
	}
	private void setAnimateFirstDisplayListener(){
		animateFirstListener = new UITool.AnimateFirstDisplayListener();
	}

	@Override
	public Object getItem(int position) {
			return items.get(position);

	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Returns the adapter's internal list itself, so changes made through it reach getView
	 * directly but do not notify the Gallery.
	 */
	public ArrayList<ItemFile> getItems(){
		return items;
	}
	
	/**
	 * Replaces the contents while keeping the same list object. The Gallery only redraws once
	 * notifyDataSetChanged runs.
	 */
	public void setItems(ArrayList<ItemFile> items) {
		this.items.clear();
		for(ItemFile mItem : items){
			this.items.add(mItem);
		}
	}
	
	/**
	 * A redraw is requested only when the selection actually changes. selectItem starts at 0, so
	 * the first tile is highlighted before any call.
	 */
	public void setSelectItem(int select){
		if( selectItem != select){
			selectItem = select;
			notifyDataSetChanged();
		}
			
	}
	

	public void setFullscreen(){
		fullscreen = true;
	}

	/**
	 * A single holder field is shared by all rows and is overwritten on every getView call, so it
	 * only refers to the row bound most recently.
	 */
	FullscreenHolder foooscreen_holder ;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ItemFile item = (ItemFile) getItem(position);
		// The layout is inflated without a parent and its holder is stored as the tag, so a
		// recycled view skips the findViewById lookups.
		if(convertView == null){
			foooscreen_holder = new FullscreenHolder();
			convertView = inflater.inflate(R.layout.adapter_fullscreen_sub_item, null);
			foooscreen_holder.item_image= (ImageView)convertView.findViewById(R.id.icon_image);
			foooscreen_holder.imageLayout= (RelativeLayout)convertView.findViewById(R.id.fullscreen_imageLayout);
			foooscreen_holder.item_video= (ImageView)convertView.findViewById(R.id.icon_video);
			convertView.setTag(foooscreen_holder);

		}else{
			foooscreen_holder= (FullscreenHolder)convertView.getTag();
		}
		// Layout params, scale type and padding are reapplied on every bind because a recycled
		// view may come from any earlier position.
		foooscreen_holder.item_image.setLayoutParams(UITool.getGalleryParam(context));
		foooscreen_holder.item_image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		foooscreen_holder.item_image.setPadding(2, 2, 2, 2);
		// The local branch is taken when the album path contains the external storage directory,
		// or when either activity's static current fragment is an offline photo fragment.
		if(item.getAlbumPath().contains(Environment.getExternalStorageDirectory().toString()) || MainActivity.currentFragment instanceof FragmentOfflinePhoto || SearchActivity.currentFragment instanceof  FragmentOfflinePhotoSearch ){
			if(item.getBitmap() != null){
				// Crops to a square whose sides both use the options' display width. At density
				// 2.0 that is a 200 by 200 thumbnail.
				Bitmap bitmap = ThumbnailUtils.extractThumbnail(item.getBitmap(), options.getDisplayWidth(), options.getDisplayWidth());
				foooscreen_holder.item_image.setImageBitmap(bitmap);
			}else{
				String path = item.getPhotoPath();
				imageLoader.displayImage("file://" + path, foooscreen_holder.item_image,options,animateFirstListener);
			}
			if(UITool.isVideo(item.getPhotoPath()))
				foooscreen_holder.item_video.setVisibility(View.VISIBLE);
			else
				foooscreen_holder.item_video.setVisibility(View.INVISIBLE);
		}
		else {
			// For album "a1" and photo "p9" the URL ends in
			// "/photo-gallery/api/photo/image/a1/p9?size=M&mtime=" plus the item's mtime. A
			// changed mtime therefore yields a different URL and cache key.
			String id = item.getAlbumID() + "/" + item.getPhotoID();
			String url = WebServer.getIpUrl().toLowerCase() + "/photo-gallery/api/photo/image/" + id + "?size=M&mtime=" + item.getMTime();
			imageLoader.displayImage(url, foooscreen_holder.item_image,options,animateFirstListener);
			// Remote items decide the video overlay from the item name, while local items use the
			// photo path.
			if(UITool.isVideo(item.getName()))
				foooscreen_holder.item_video.setVisibility(View.VISIBLE);
			else
				foooscreen_holder.item_video.setVisibility(View.INVISIBLE);
		}
			
			if(selectItem == position){
				foooscreen_holder.item_image.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.gallery_focus));
			}else{
				foooscreen_holder.item_image.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.gallery_unfocus));
			}
		// Tapping the video icon only broadcasts "fullscreen_filter" with action 3. Whatever
		// playback follows is up to the receiver of that broadcast.
		foooscreen_holder.item_video.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("fullscreen_filter");
				intent.putExtra("action", 3);
				context.sendBroadcast(intent);
			}
		});
		return convertView;
	}
	
	/**
	 * Tile width is half the screen width minus 30 dp. For example, 1080 px at density 3 gives 540
	 * − 90 = 450 px. In fullscreen mode the width becomes the whole screen and size "L" is
	 * requested instead of "S".
	 */
	public void getCover(ImageView imageview, String position, ItemFile item,boolean refresh, boolean fullscreen){
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		DisplayMetrics    dm = new DisplayMetrics();       
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		float scale = dm.density;
		int minus = (int) Math.ceil(30 * scale);
		int albumWidth = width /2 - minus;
		String size = "S";
		if (fullscreen) {
			size = "L";
			albumWidth = width;
		}
		String uri = null;
		// Offline fragments use the local photo path. Otherwise the key is albumID/ID, which uses
		// getID rather than the getPhotoID used in getView.
		if(MainActivity.currentFragment instanceof FragmentOfflinePhoto || SearchActivity.currentFragment instanceof  FragmentOfflinePhotoSearch ){
			uri = item.getPhotoPath();
		}else {
			uri = item.getAlbumID() + "/" + item.getID();
		}
		
		if(uri == null)
			uri = "";
		String mTime = item.getMTime();
		String access = item.getAccess();
		// The tag joins position, uri and the flag. For example, "3", "a1/p9" and true give
		// "3a1/p9true". The callback rebuilds the same string, so a view recycled and retagged for
		// another item is not found and cannot receive the wrong bitmap.
		imageview.setTag(position + uri+fullscreen);
		if(!uri.equalsIgnoreCase("")){
			// A non-null return value is shown immediately below. The callback handles the case
			// where the bitmap arrives later.
			cachedBitmap = asyncImageFileLoader.loadBitmap(fullscreen,refresh,albumWidth, position, imageview, uri, size,mTime,access, new AsyncImageFileLoader.ImageCallback() {
				
						@Override
						public void imageCallback(Bitmap imageBitmap, String uri, String position, String access, boolean fullscreen) {
							ImageView imageViewByTag = null;
							Log.d(TAG, "callbacked event");
							// The fullscreen flag decides which container is searched for the
							// tagged view.
							if(fullscreen)
								imageViewByTag = (ImageView)customGallery.findViewWithTag(position + uri + fullscreen );
							else
								imageViewByTag = (ImageView)gallery.findViewWithTag(position + uri + fullscreen);
							
							if(imageViewByTag != null){
								if (imageBitmap != null) {
										Log.d(TAG, "image callbacked : " + fullscreen);
										imageViewByTag.setImageBitmap(imageBitmap);
								}
								else {
									// Only access "Password" gets the lock icon. A null access and
									// every other value fall back to the unknown-status icon.
									if(access == null)
										imageViewByTag.setImageResource(R.drawable.status_unknown_press);
									else if(access.equalsIgnoreCase("Password"))
										imageViewByTag.setImageResource(R.drawable.status_lock_press);
									else if (access.equalsIgnoreCase("Public"))
										imageViewByTag.setImageResource(R.drawable.status_unknown_press);
									else if (access.equalsIgnoreCase("Private"))
										imageViewByTag.setImageResource(R.drawable.status_unknown_press);
									else
										imageViewByTag.setImageResource(R.drawable.status_unknown_press);
								}
							}else{
								Log.d(TAG, "imageViewByTag = null");
							}
							
						}
					});

			// In fullscreen mode the item's own bitmap, when present, wins over the cached one.
			// The thumbnail path additionally refuses a bitmap that has been recycled.
			if (cachedBitmap != null) {
				try {
					if( fullscreen ){
						if( item.getBitmap() == null){
							imageview.setImageBitmap(cachedBitmap);
						}else{
						    imageview.setImageBitmap(item.getBitmap());	
						}
					}else if(cachedBitmap != null && !cachedBitmap.isRecycled()){
						imageview.setImageBitmap(cachedBitmap);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else {
				imageview.setImageResource(R.drawable.status_unknown_press);
			}

		}
		else {
			imageview.setImageResource(R.drawable.status_unknown_press);
		}
	}

	private void image_loader(final ImageView image, final String album_id,
			final String size, final String mTime) {
		String path;
		path = WebServer.getIpUrl()
				.substring(0, WebServer.getIpUrl().lastIndexOf(":"))
				+ "/photo-gallery/api/photo/image/" + album_id + "?size=L&mTime="
				+ mTime;
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(null)
				.showImageForEmptyUri(R.drawable.status_unknown_press)
				.showImageOnFail(R.drawable.status_unknown_press)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		imageLoader.displayImage(path, image, options);
	}
	public class ItemHolder {
		TextView target_album_list_item;
	}
	/**
	 * Keeps the views found once per inflated fullscreen_sub_item layout so rebinding can reach
	 * them through the view's tag.
	 */
	public class FullscreenHolder {
		ImageView item_image;
		ImageView item_video;
		RelativeLayout imageLayout;
	}
}
