/*
 * Shows the device's local albums, or the photos of one album when an "albumPath" argument is
 * present, in a grid whose sort field and direction come from saved preferences and later from
 * passDataToFragment. The first load in setListView runs on the calling thread, while later
 * reloads go through RefreshTask, which rescans the media store in the background and swaps the
 * adapter's list. In album upload mode, taps toggle check flags on the shared ItemFile objects.
 * The first FAB then collects the checked items into mUploadItemList and re-enters
 * passDataToFragment with code 19, which queues each item for upload and closes the activity.
 */
package com.velveza.aifoto.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velveza.aifoto.Global;
import com.velveza.aifoto.R;
import com.velveza.aifoto.UploadActivity;
import com.velveza.aifoto.beans.BroadcastType;
import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.beans.Order;
import com.velveza.aifoto.recyclerview.fastscroller.CustomRecyclerViewFastScroller;
import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.library.login.WebServer;
import com.velveza.ui.uploadhelper.UploadHelper;
import com.velveza.ui.utilities.UITool;
import com.velveza.ui.widgets.CustomFloatingActionButton;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import xyz.danoz.recyclerviewfastscroller.calculation.progress.ScrollProgressCalculator;

public class FragmentOfflineUpload extends FragmentRootUpload{
	private View mFragmentView;
	public static RecyclerView mRecyclerView;
	private RecyclerView.LayoutManager mLayoutManager;
	private PhotoAdapter mPhotoAdapter;

	private CustomRecyclerViewFastScroller mFastScroller;
	private LinearLayout mTopIndicator;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private RefreshTask mRefreshTask;

	private Global mGlobal;
	/**
	 * Field default only; init replaces it with the saved offline order before any list is loaded.
	 */
	private String mOrder = Order.OFFLINE_ORDER._name.name();
	private boolean isAsc = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// init runs before inflation because setListView reads mOrder and isAsc, and init sets
		// them.
		super.onCreateView(inflater, container, savedInstanceState);
		init();

		mFragmentView = inflater.inflate(R.layout.layout_fragment,
				container, false);
		findViews(mFragmentView);
		setViews();
		setListView();
		setFABListener();

		// Notice activity fragment is created or re-created
		Intent intent = new Intent("action_filter");
		intent.putExtra("action",BroadcastType.ACTION.fragment_created_album.name());
		// Sent last, after the adapter, scroll listener and FAB listeners exist, so a receiver
		// reacting to it finds the fragment fully wired.
		getActivity().sendBroadcast(intent);

		return mFragmentView;
	}

	protected void init(){
		super.init();
		mGlobal = (Global) getActivity().getApplicationContext();
		// Both values feed every later album or photo query, in setListView and in
		// RefreshTask.doInBackground.
		mOrder = getOfflineDefinedOrder();
		isAsc = getDefineAsc();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		((GridLayoutManager)mLayoutManager).setSpanCount(getPhotoLines());
		if(mPhotoAdapter!=null)
			mPhotoAdapter.notifyDataSetChanged();
	}

	private void findViews(View view){
		fab_take_photo = (CustomFloatingActionButton) view.findViewById(R.id.fab);
		fab_take_photo.setIcon(R.drawable.ic_camera_fab);
		// The camera FAB is wired to the shared listener like the others but starts hidden.
		fab_take_photo.setVisibility(View.GONE);

		fab_action1 = (CustomFloatingActionButton) view.findViewById(R.id.fab_action1);
		fab_action2 = (CustomFloatingActionButton) view.findViewById(R.id.fab_action2);
		fab_action3 = (CustomFloatingActionButton) view.findViewById(R.id.fab_action3);
		fab_cancel = (CustomFloatingActionButton) view.findViewById(R.id.fab_cancel);
		fab_cancel.setIcon(R.drawable.fab_cancel);

		mFastScroller = (CustomRecyclerViewFastScroller) view.findViewById(R.id.recycler_view_fast_scroller);
		mTopIndicator = (LinearLayout) view.findViewById(R.id.indicator);

		mSwipeRefreshLayout = (SwipeRefreshLayout)  view.findViewById(R.id.main_list);
		mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
	}

	private void setFABListener(){
		View.OnClickListener mOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored while the pull-to-refresh spinner shows, so no action runs
				// against a list that is about to be replaced.
				if(!mSwipeRefreshLayout.isRefreshing())
					fabAction(v.getId());
			}
		};
		fab_take_photo.setOnClickListener(mOnClickListener);
		fab_action1.setOnClickListener(mOnClickListener);
		fab_action2.setOnClickListener(mOnClickListener);
		fab_action3.setOnClickListener(mOnClickListener);
		fab_cancel.setOnClickListener(mOnClickListener);
	}

	private void setViews(){
		setRecyclerViewManager();
		mTopIndicator.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
		mSwipeRefreshLayout.setColorSchemeResources(
				android.R.color.holo_red_light,
				android.R.color.holo_blue_light,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light);
		mSwipeRefreshLayout.setOnRefreshListener(onSwipeToRefresh);
	}

	private void setRecyclerViewManager(){
		mLayoutManager = new GridLayoutManager(getActivity(),getPhotoLines());
		// The grid's size does not depend on its contents, so adapter changes do not force a new
		// layout pass of the RecyclerView itself.
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setLayoutManager(mLayoutManager);
	}

	/**
	 * Performs the first load directly on the calling thread, using the same two queries as
	 * RefreshTask but without rescanning the media store.
	 */
	private void setListView(){
		ArrayList<ItemFile> mAlbumList = new ArrayList<ItemFile>();
		// With an "albumPath" argument the grid lists that album's photos; without arguments it
		// lists albums.
		if(getArguments()!=null){
			String albumPath = getArguments().getString("albumPath");
			mAlbumList = mLocalTool.getPhoto("", albumPath, mOrder, isAsc);
		}else{
			mAlbumList = mLocalTool.getAlbum("", mOrder, isAsc);
		}
		mPhotoAdapter = new PhotoAdapter(mAlbumList);
		// Stable ids come from getItemId, which hashes each item's album path.
		mPhotoAdapter.setHasStableIds(true);
		mRecyclerView.setAdapter(mPhotoAdapter);
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());
		// The fast scroller must be bound to the RecyclerView before onListScroll asks it for a
		// progress calculator.
		mFastScroller.setRecyclerView(mRecyclerView);
		mRecyclerView.addOnScrollListener(onListScroll);
	}

	@Override
	public void passDataToFragment(int order){
		super.passDataToFragment(order);
		// Codes 23 to 26 pick the sort field (name for 23 and 24, modification time for 25 and 26)
		// and the direction (ascending for 23 and 25), then reload through the same path as a
		// pull-to-refresh.
		switch(order){
		case 23:
			mOrder = Order.OFFLINE_ORDER._name.name();
			isAsc = true;
			onSwipeToRefresh.onRefresh();
			break;
		case 24:
			mOrder = Order.OFFLINE_ORDER._name.name();
			isAsc = false;
			onSwipeToRefresh.onRefresh();
			break;
		case 25:
			mOrder = Order.OFFLINE_ORDER._mTime.name();
			isAsc = true;
			onSwipeToRefresh.onRefresh();
			break;
		case 26:
			mOrder = Order.OFFLINE_ORDER._mTime.name();
			isAsc = false;
			onSwipeToRefresh.onRefresh();
			break;
		default:
			// In album upload mode, code 29 and code 7 leave the whole switch here, so neither
			// reaches the inner switch nor changes mMenuActionType.
			if(((UploadActivity)getActivity()).mUploadType.equalsIgnoreCase(BroadcastType.UPLOAD_TYPE.album.name())){
				if(order == 29){
					break;
				}
				if(order == 7){
					// The fragment's mCheckAll flag is flipped first because the adapter's
					// setCheckAll copies that flag into every item.
					setCheckAll(!mCheckAll);
					mPhotoAdapter.setCheckAll();
					break;
				}
				// Every other code in album mode first leaves check mode and clears all check
				// flags, and pull-to-refresh is enabled again.
				setCheckMode(false);
				setSingleChoiceMode(false);
				mPhotoAdapter.resetCheckMode();
				mSwipeRefreshLayout.setEnabled(true);
			}
			// The code is stored so that fabAction can later tell which menu action the first FAB
			// belongs to.
			mMenuActionType = order;
			setFabActionType(order);
			switch(order){
			case 2:
				// Entry check mode (update ui)
				setCheckMode(true);
				setSingleChoiceMode(false);
				mPhotoAdapter.notifyDataSetChanged();
				fab_action1.setIcon(R.drawable.fab_upload);

				// Pull-to-refresh stays off while checking, so a reload cannot replace the list
				// under the user's selection.
				mSwipeRefreshLayout.setEnabled(false);

				break;

			case 18:
				onSwipeToRefresh.onRefresh();
				break;
			case 19:
				// Entered from buildUploadList. In album mode the reset above has already
				// unchecked the items, but mUploadItemList was filled before that and keeps them.
				setCheckMode(true);
				setSingleChoiceMode(false);
				mPhotoAdapter.notifyDataSetChanged();
				fab_action1.setIcon(R.drawable.fab_upload);

				mSwipeRefreshLayout.setEnabled(false);

				// Queue every checked item under one shared task id
				String uuid = String.valueOf(UUID.randomUUID());
				for(int i=0;i<mUploadItemList.size();i++){
					mLocalTool.getPhotoAndUpload(mGlobal, mUploadItemList.get(i), uuid);
				}
				Toast.makeText(mGlobal, mGlobal.getString(R.string.ADD_TO_TASK_ALBUM_UPLOAD, mUploadItemList.size()), Toast.LENGTH_SHORT).show();
				getActivity().finish();
				break;
			case 29:
				// Outside album mode, code 29 starts a reload only when check mode is off and no
				// RefreshTask is running.
				if(!mCheckMode){
					if(mRefreshTask==null || !mRefreshTask.getStatus().equals(AbstractAsyncTask.Status.RUNNING)){
						mRefreshTask = new RefreshTask();
						mRefreshTask.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
				break;
			}
			break;
		}
	}

	/**
	 * Filled only by buildUploadList and read by code 19, so it is null until the first FAB has
	 * been pressed under menu type 2.
	 */
	private ArrayList<ItemFile> mUploadItemList;
	@Override
	protected void fabAction(int fabViewId){
		super.fabAction(fabViewId);
		switch(fabViewId){
		case R.id.fab_action1:
			switch(mMenuActionType){
			case 2:
				// The upload helper takes the current session cookie and server address before the
				// list is built and handed on for queuing.
				UploadHelper.setCookie(WebServer.getCookie());
				UploadHelper.setHost(WebServer.getIpUrl());
				buildUploadList();
				break;
			}
			break;
		}
	}

	private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener(){
		@Override
		public void onRefresh() {
			// A finished AsyncTask cannot be run again, so a new instance is made each time, and
			// none is started while one is still RUNNING. This coalesces repeated swipes and sort
			// changes.
			if(mRefreshTask==null || !mRefreshTask.getStatus().equals(AbstractAsyncTask.Status.RUNNING)){
				mRefreshTask = new RefreshTask();
				mRefreshTask.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	};

	private RecyclerView.OnScrollListener onListScroll = new RecyclerView.OnScrollListener(){
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int state) {
			super.onScrollStateChanged(recyclerView, state);
			switch(state){
			case RecyclerView.SCROLL_STATE_IDLE:
				// After the list comes to rest, the fast scroller and FABs are hidden 2000 ms
				// later unless scrolling starts again, and paused image loads resume.
				mHandler.postDelayed(run, 2000L);
				ImageLoader.getInstance().resume();
				break;
			case RecyclerView.SCROLL_STATE_DRAGGING:
			case RecyclerView.SCROLL_STATE_SETTLING:
				// Cancelling the pending hide keeps the scroller visible for the whole gesture;
				// image loading pauses so fast flings do not start decodes.
				mHandler.removeCallbacks(run);
				mFastScroller.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().pause();
				showHideFab(true);
				break;
			}
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
			// Stays 0 when the scroller has no calculator yet, which puts the handle at the top.
			float mScrollProgress = 0f;
			ScrollProgressCalculator mScrollProgressCalculator = mFastScroller.getScrollProgressCalculator();
			if(mScrollProgressCalculator!=null){
				mScrollProgress = mScrollProgressCalculator.calculateScrollProgress(recyclerView);
			}


			// Each scroll step pushes the 2000 ms hide timer back, so it fires only two seconds
			// after the last movement.
			mHandler.removeCallbacks(run);
			mHandler.postDelayed(run, 2000L);

			mFastScroller.moveHandleToPosition(mScrollProgress);

			if(recyclerView.getChildCount()>0){
				int mPosFirstVisible = ((GridLayoutManager)mLayoutManager).findFirstCompletelyVisibleItemPosition();
				int[] buffer;
				if(recyclerView.getChildCount()<getPhotoLines())
					buffer = new int[getPhotoLines()];
				else
					buffer = new int[recyclerView.getChildCount()];

				View mViewFirstVisible = ((GridLayoutManager)mLayoutManager).findViewByPosition(
						((GridLayoutManager)mLayoutManager).findFirstCompletelyVisibleItemPosition()
						);
				if(mViewFirstVisible!=null){
					int mTop = mViewFirstVisible.getTop();
					// Pull-to-refresh is allowed only when the first fully visible cell is
					// position 0 and its top is at or above the grid's top edge; any other state,
					// or no fully visible cell, disables it. An empty grid always allows it.
					if(mTop>0 || mPosFirstVisible>0){
						mSwipeRefreshLayout.setEnabled(false);
					}else{
						mSwipeRefreshLayout.setEnabled(true);
					}
				}else{
					mSwipeRefreshLayout.setEnabled(false);
				}
			}else{
				mSwipeRefreshLayout.setEnabled(true);
			}
		}
	};

	Handler mHandler = new Handler();
	Runnable run = new Runnable() {
		@Override
		public void run() {
			// Run by mHandler from onListScroll, which both posts and cancels it.
			mFastScroller.setVisibility(View.GONE);
			showHideFab(false);
		}
	};

	/**
	 * Holds the list that RefreshTask replaces; check flags live on the ItemFile objects
	 * themselves, so the fragment's upload list sees the same flags.
	 */
	public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.ViewHolder>{
		public ArrayList<ItemFile> list;

		public PhotoAdapter(ArrayList<ItemFile> list){
			setList(list);
		}
		public void setList(ArrayList<ItemFile> list){
			this.list = list;
			if(mCheckMode){
				// In check mode the shared check count is recomputed for the new list, whose items
				// may carry different flags.
				updateCheckCount(list);
			}
		}

		public ArrayList<ItemFile> getList(){
			return this.list;
		}

		public void resetCheckMode(){
			if(list!=null){
				for(int i=0;i<list.size();i++){
					// Only checked items are flipped, which leaves every item unchecked.
					if(list.get(i).getChecked())
						list.get(i).setChecked(!list.get(i).getChecked());
				}
				notifyDataSetChanged();
				updateCheckCount(list);
			}
		}

		public void setCheckAll(){
			if(list!=null){
				for(int i=0;i<list.size();i++){
					list.get(i).setChecked(mCheckAll);
				}
				notifyDataSetChanged();
				updateCheckCount(list);
			}
		}

		@Override
		public long getItemId(int position) {
			// The id is the hash of the album path, used because the adapter declares stable ids.
			return list.get(position).getAlbumPath().hashCode();
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			View v = LayoutInflater.from(viewGroup.getContext())
					.inflate(R.layout.item_album, viewGroup, false);
			final ViewHolder vhPhoto = new ViewHolder(v,viewType);
			vhPhoto.mImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is read at tap time rather than bound once, so it follows the
					// holder after reordering or recycling.
					int mPos = vhPhoto.getLayoutPosition();
					final ItemFile item = list.get(mPos);
					if(((UploadActivity)getActivity()).mUploadType.equalsIgnoreCase(BroadcastType.UPLOAD_TYPE.album.name())){
						// Single-choice mode first unchecks every checked item and refreshes those
						// cells. The tapped item then ends up checked whether or not it was
						// checked before, because the loop has already cleared it.
						if (mSingleChoiceMode) {
							// iterate list to update check flag
							// iterate ui to update ui
							for(int i=0;i<list.size();i++){
								if(list.get(i).getChecked()){
									list.get(i).setChecked(!list.get(i).getChecked());
									notifyItemChanged(i);
								}
							}
							item.setChecked(!item.getChecked() ? true : false);
						} else
							item.setChecked(!item.getChecked());
						notifyItemChanged(mPos);
						updateCheckCount(list);
					}else{
						// A password-protected album that has not been verified opens the password
						// dialog; any other album is opened by a navigation broadcast carrying its
						// path.
						if(item.getPrivilege().equalsIgnoreCase("password") && !mGlobal.isAlbumVerified(item.getAlbumPath())){
							showPasswordVerifierDialog(item);
						}else{
							Intent intent = new Intent("aifoto_navigate");
							intent.putExtra("action", BroadcastType.ACTION.go_foto.name());
							intent.putExtra("albumPath",item.getAlbumPath());
							getActivity().sendBroadcast(intent);
						}
					}
				}

			});
			return vhPhoto;
		}

		@Override
		public void onBindViewHolder(ViewHolder viewHolder,int position) {
			if(list!=null){
				ItemFile item = list.get(position);

				// set width and margin if needed
				int height = getPhotoLayoutWidth();
				try{
					RelativeLayout.LayoutParams params_info_content = new RelativeLayout.LayoutParams(getPhotoLayoutWidth(), height/5);
					params_info_content.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					params_info_content.addRule(RelativeLayout.BELOW,R.id.album_image_content_layout);
					viewHolder.layout_info.setLayoutParams(params_info_content);

					RelativeLayout.LayoutParams params_image = new RelativeLayout.LayoutParams(getPhotoLayoutWidth(), height);
					viewHolder.mImage.setLayoutParams(params_image);
					viewHolder.image_content_layout.setLayoutParams(params_image);

					RelativeLayout.LayoutParams params_mask = new RelativeLayout.LayoutParams(getPhotoLayoutWidth(), height);
					params_mask.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.album_layout_info);
					params_mask.addRule(RelativeLayout.ALIGN_TOP,R.id.album_image_content_layout);
					viewHolder.layout_mask.setLayoutParams(params_mask);
				}catch(Exception e){
					e.printStackTrace();
					// The recovered height is not read afterwards; the cell keeps whatever layout
					// it had before the failure.
					height = getPhotoLayoutWidth();
				}

				// Locked albums show a lock icon instead of their cover until they are verified in
				// the dialog. A null or missing cover file shows the unknown-status icon.
				if(item.getPrivilege().equalsIgnoreCase("password") && !mGlobal.isAlbumVerified(item.getAlbumPath())){
					viewHolder.mImage.setImageDrawable(getResources().getDrawable(R.drawable.status_lock_press));
				}else{
					if(item.getPhotoPath()==null){
						viewHolder.mImage.setImageResource(R.drawable.status_unknown_press);
					}else{
						File photo = new File(item.getPhotoPath());
						if(photo.exists())
							mImageLoader.displayImage("file://" + item.getPhotoPath(), viewHolder.mImage, mDisplayImageOptions,mAnimateFirstDisplayListener);
						else
							viewHolder.mImage.setImageResource(R.drawable.status_unknown_press);
					}
				}
				viewHolder.mTitle.setText(item.getName());
				// getPhotos is parsed as a decimal integer, and counts above 999 are capped in the
				// label: "1500" is shown as "999+", while "42" is shown as it is.
				viewHolder.image_count.setText(Integer.parseInt(item.getPhotos())>999 ? "999+": item.getPhotos());
				// The info bar with the title and count is shown only for items whose codec is
				// "dir".
				if(item.getCodec().equalsIgnoreCase("dir"))
					viewHolder.layout_info.setVisibility(View.VISIBLE);
				else
					viewHolder.layout_info.setVisibility(View.GONE);

				if(((UploadActivity)getActivity()).mUploadType.equalsIgnoreCase(BroadcastType.UPLOAD_TYPE.album.name())){
					// Upload Album (SDCard)
					viewHolder.layout_mask.setVisibility(View.INVISIBLE);
					viewHolder.item_check_box.setVisibility(View.VISIBLE);
					if(item.getChecked()){
						viewHolder.item_check_box.setImageResource(R.drawable.ic_file_checked);
						viewHolder.layout_mask.setBackgroundColor(getResources().getColor(R.color.black_40));
					}else{
						viewHolder.item_check_box.setImageResource(R.drawable.ic_file_unchecked);
						viewHolder.layout_mask.setBackgroundColor(getResources().getColor(R.color.white_40));
					}
				}else{
					viewHolder.item_check_box.setVisibility(View.GONE);
					viewHolder.layout_mask.setVisibility(View.INVISIBLE);
				}

				// A ".gif" cover gets the GIF badge; any other path that UITool.isVideo accepts
				// gets the video badge.
				if(item.getPhotoPath()!=null && (UITool.isVideo(item.getPhotoPath())
						|| item.getPhotoPath().toLowerCase().endsWith(".gif"))){
					viewHolder.item_video.setVisibility(View.VISIBLE);
					if(item.getPhotoPath().toLowerCase().endsWith(".gif")){
						viewHolder.item_video.setImageResource(R.drawable.ic_gif);
					}else{
						viewHolder.item_video.setImageResource(R.drawable.ic_video);
					}
				}else{
					viewHolder.item_video.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public int getItemCount() {
			return list==null ? 0 : list.size();
		}

		public class ViewHolder extends RecyclerView.ViewHolder{
			public RelativeLayout image_content_layout;
			public LinearLayout layout_info;
			public ImageView layout_mask;
			public TextView image_count,mTitle;
			public ImageView mImage,item_video,item_check_box,ic_image_count;
			public ViewHolder(View v,int viewType){
				super(v);
				image_content_layout = (RelativeLayout) v.findViewById(R.id.album_image_content_layout);
				layout_info = (LinearLayout) v.findViewById(R.id.album_layout_info);
				layout_mask = (ImageView) v.findViewById(R.id.album_layout_mask);
				image_count = (TextView) v.findViewById(R.id.album_image_count);

				mTitle = (TextView) v.findViewById(R.id.album_title);
				mImage = (ImageView) v.findViewById(R.id.album_image);

				item_video = (ImageView) v.findViewById(R.id.album_item_video);
				item_check_box = (ImageView) v.findViewById(R.id.album_item_check_box);

				ic_image_count = (ImageView) v.findViewById(R.id.album_ic_image_count);
			}
		}
	}

	private class RefreshTask extends AsyncTask<Void, Void, Void> {
		private ArrayList<ItemFile> mResultList;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The spinner is posted only when the adapter does not exist yet, so routine reloads
			// of a populated grid run without showing it.
			if(mPhotoAdapter==null)
				mSwipeRefreshLayout.post(new Runnable() {
					@Override
					public void run() {
						mSwipeRefreshLayout.setRefreshing(true);
					}
				});
		}
		@Override
		protected Void doInBackground(Void... params) {
			ArrayList<ItemFile> mAlbumList = new ArrayList<ItemFile>();
			// The media store is rescanned before querying, so files added or removed since the
			// last load appear; mOrder and isAsc are read here, which makes sort changes from
			// passDataToFragment take effect.
			mLocalTool.reloadMediaStore(getActivity());
			if(getArguments()!=null){
				String albumPath = getArguments().getString("albumPath");
				mAlbumList = mLocalTool.getPhoto("", albumPath, mOrder, isAsc);
			}else{
				mAlbumList = mLocalTool.getAlbum("", mOrder, isAsc);
			}
			mResultList = mAlbumList;
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the main thread, so swapping the list and notifying the adapter here does
			// not race with binding.
			mPhotoAdapter.setList(mResultList);
			mPhotoAdapter.notifyDataSetChanged();
			mSwipeRefreshLayout.post(new Runnable() {
				@Override public void run() {
					// Posted so the spinner stops even when a pull gesture has just set it running
					// on the same frame.
					mSwipeRefreshLayout.setRefreshing(false);
				}
			});
		}
	}

	private void showPasswordVerifierDialog(final ItemFile item){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(this.getResources().getLayout(R.layout.dialog_password_verifier),null);
		builder.setView(view);
		builder.setTitle(null);
		TextView title = (TextView) view.findViewById(R.id.dialog_title);
		final EditText mVerifyPassword = (EditText) view.findViewById(R.id.dialog_verify_password);
		title.setText(R.string.REQUIRE_PWD);
		// Add the buttons
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// A matching entry records the album as verified in the application object, so
				// later binds show its cover and later taps navigate without asking again. A
				// mismatch shows a toast and keeps the album locked.
				if(item.getPassword().equals(mVerifyPassword.getText().toString())){
					mGlobal.insertVerifiedAlbum(item.getAlbumPath());
					Intent intent = new Intent("aifoto_navigate");
					intent.putExtra("action", BroadcastType.ACTION.go_foto.name());
					intent.putExtra("albumPath",item.getAlbumPath());
					getActivity().sendBroadcast(intent);
				}else{
					Toast.makeText(getActivity(),getActivity().getString(R.string.PASSOWORD_MISMATCH),Toast.LENGTH_SHORT).show();
				}
			}
		});
		builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Collects checked items in list order; when none are checked nothing happens and
	 * mUploadItemList keeps its new empty value.
	 */
	private void buildUploadList(){
		if(mPhotoAdapter.getList()!=null){
			mUploadItemList = new ArrayList<ItemFile>();
			for(int i=0;i<mPhotoAdapter.getList().size();i++){
				ItemFile f = mPhotoAdapter.getList().get(i);
				if(f.getChecked()){
					mUploadItemList.add(f);
				}
			}

			if(mUploadItemList.size()>0){
				passDataToFragment(19);
			}
		}
	}
}
