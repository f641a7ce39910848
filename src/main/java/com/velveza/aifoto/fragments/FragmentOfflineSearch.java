/*
 * Shows offline search results as a grid of album tiles, headed by one entry that stands for every
 * matching photo, and lets the user open, select, upload, edit, delete or re-sort them.
 * onCreateView reads the search keyword from the launching intent and fills the grid on the main
 * thread through setListView. Later keyword changes, sort changes and pull-to-refresh all go
 * through onSwipeToRefresh, which runs RefreshTask to rebuild the same list in the background and
 * swap it into PhotoAdapter. Menu actions arrive through passDataToFragment(int), which switches
 * check mode and the first action button's icon; a tap on that button is then handled by fabAction
 * according to the stored mMenuActionType. Selection state lives on the ItemFile objects
 * themselves, which the adapter and the fragment share.
 */
package com.velveza.aifoto.fragments;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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
import com.velveza.aifoto.SearchActivity;
import com.velveza.aifoto.beans.BroadcastType;
import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.beans.Order;
import com.velveza.aifoto.recyclerview.fastscroller.CustomRecyclerViewFastScroller;
import com.velveza.aifoto.utilities.UtilAlbumEditor;
import com.velveza.aifoto.utilities.UtilImageDelete;
import com.velveza.library.SDAuthenticationHelper;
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

public class FragmentOfflineSearch extends FragmentRootSearch {
	
	private Global mGlobal;
	
	private View mFragmentView;

	private PhotoAdapter mPhotoAdapter;

	private LinearLayout mTopIndicator;

	/**
	 * Static, so it holds the grid of whichever instance ran findViews last, and other classes can
	 * reach it without a fragment reference.
	 */
	public static RecyclerView mRecyclerView;
	/**
	 * Always a GridLayoutManager once setRecyclerViewManager has run; onConfigurationChanged and
	 * onScrolled cast it back to that type.
	 */
	private RecyclerView.LayoutManager mLayoutManager;

	private SwipeRefreshLayout mSwipeRefreshLayout;

	// ArrayList for store the selected file
	private ArrayList<ItemFile> mUploadItemList;

	private CustomRecyclerViewFastScroller mFastScroller;

	/**
	 * Sort column and direction passed to every getSearchPhotos and getAlbum query; init replaces
	 * these defaults, and actions 23 to 26 change them.
	 */
	private String mOrder = Order.OFFLINE_ORDER._name.name();
	private boolean isAsc = true;
	/**
	 * Search text, replaced by the intent's SearchManager.QUERY extra (null when that extra is
	 * missing) and later by passDataToFragment(String).
	 */
	private String mKeyword = "";

	/**
	 * The last refresh started; kept so a new one starts only when this one isn't running.
	 */
	private RefreshTask mRefreshTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mFragmentView = inflater.inflate(R.layout.layout_fragment, container, false);
		// Order matters: init sets the sort before anything is queried, findViews must run before
		// any view is touched, and handleIntent must run before setListView so the first query
		// already uses the keyword.
		init();
		findViews(mFragmentView);
		setViews();
		handleIntent(getActivity().getIntent());
		setListView();
		setFABListener();
		return mFragmentView;
	}

	@Override
	protected void init() {
		super.init();
		
		mGlobal = (Global) getActivity().getApplicationContext();
		
		// Replaces the field defaults with the order and direction supplied by the base class, so
		// the first query already uses them.
		mOrder = getOfflineDefinedOrder();
		isAsc = getDefineAsc();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		((GridLayoutManager) mLayoutManager).setSpanCount(getPhotoLines());
		if (mPhotoAdapter != null)
			mPhotoAdapter.notifyDataSetChanged();
	}

	private void findViews(View view) {
		// The fab_* fields are inherited; this fragment only looks them up, sets their icons and
		// attaches listeners.
		fab_take_photo = (CustomFloatingActionButton) view.findViewById(R.id.fab);
		fab_take_photo.setIcon(R.drawable.ic_camera_fab);

		fab_action1 = (CustomFloatingActionButton) view.findViewById(R.id.fab_action1);
		fab_action2 = (CustomFloatingActionButton) view.findViewById(R.id.fab_action2);
		fab_action3 = (CustomFloatingActionButton) view.findViewById(R.id.fab_action3);
		fab_cancel = (CustomFloatingActionButton) view.findViewById(R.id.fab_cancel);
		fab_cancel.setIcon(R.drawable.fab_cancel);

		mFastScroller = (CustomRecyclerViewFastScroller) view.findViewById(R.id.recycler_view_fast_scroller);
		mTopIndicator = (LinearLayout) view.findViewById(R.id.indicator);
		mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.main_list);
		mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
	}

	private void handleIntent(Intent intent) {
		mKeyword = (String) intent.getStringExtra(SearchManager.QUERY);
	}

	private void setFABListener() {
		View.OnClickListener mOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps are ignored while the refresh spinner shows, so fabAction doesn't act on a
				// list that RefreshTask is about to replace.
				if (!mSwipeRefreshLayout.isRefreshing())
					fabAction(v.getId());
			}

		};
		fab_take_photo.setOnClickListener(mOnClickListener);
		fab_action1.setOnClickListener(mOnClickListener);
		fab_action2.setOnClickListener(mOnClickListener);
		fab_action3.setOnClickListener(mOnClickListener);
		fab_cancel.setOnClickListener(mOnClickListener);
	}

	private void setViews() {
		setRecyclerViewManager();
		mTopIndicator.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
		mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_green_light, android.R.color.holo_orange_light);
		// Pull-to-refresh uses the same listener that keyword, sort, album and delete actions call
		// directly.
		mSwipeRefreshLayout.setOnRefreshListener(onSwipeToRefresh);
	}

	private void setRecyclerViewManager() {
		mLayoutManager = new GridLayoutManager(getActivity(), getPhotoLines());
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setLayoutManager(mLayoutManager);
	}

	private void setListView() {
		ArrayList<ItemFile> list = new ArrayList<ItemFile>();
		// Same list construction as RefreshTask.doInBackground, but run on the main thread for the
		// first fill and without reloading the media store.
		ArrayList<ItemFile> tmp = mLocalTool.getSearchPhotos(mKeyword, mOrder, isAsc);

		if (tmp != null && tmp.size() != 0) {
			// The first matching photo becomes the "all photos" entry
			ItemFile item = tmp.get(0);

			// The entry keeps the first match's other fields and becomes the all-photos entry. Its
			// name is the localized label that the click and bind code compare against to
			// recognize it. Its count is the total number of matches; for example, 42 matches show
			// 42.
			item.setName(getActivity().getString(R.string.ALL_PHOTO));
			item.setChecked(false);
			// Codec "dir" makes onBindViewHolder show the info strip with the count.
			item.setCodec("dir");
			item.setPhotos(String.valueOf(tmp.size()));
			list.add(item);

			ArrayList<ItemFile> tmpAlbum = new ArrayList<ItemFile>();
			tmpAlbum = mLocalTool.getAlbum(mKeyword, mOrder, isAsc);
			if (tmpAlbum != null) {
				list.addAll(tmpAlbum);
			}
		} else {
			// With no matching photos the grid holds only the albums; a null result gives an
			// adapter with zero items.
			list = mLocalTool.getAlbum(mKeyword, mOrder, isAsc);
		}

		mPhotoAdapter = new PhotoAdapter(list);
		// Stable ids come from getItemId, which returns the hash of each entry's album path.
		mPhotoAdapter.setHasStableIds(true);
		mRecyclerView.setAdapter(mPhotoAdapter);
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());

		mFastScroller.setRecyclerView(mRecyclerView);
		mRecyclerView.addOnScrollListener(onListScroll);
	}

	@Override
	public void passDataToFragment(String keyword) {
		super.passDataToFragment(keyword);
		mKeyword = keyword;
		onSwipeToRefresh.onRefresh();
	}

	@Override
	public void passDataToFragment(ItemFile item) {
		// Every entry whose album path matches, ignoring case, is checked and rebound; the loop
		// doesn't stop at the first match.
		for (int i = 0; i < mPhotoAdapter.getList().size(); i++) {
			if (item.getAlbumPath().equalsIgnoreCase(mPhotoAdapter.getList().get(i).getAlbumPath())) {
				mPhotoAdapter.getList().get(i).setChecked(true);
				mPhotoAdapter.notifyItemChanged(i);
			}
		}
		updateCheckCount(mPhotoAdapter.getList());
	}

	@Override
	public void passDataToFragment(int action) {
		super.passDataToFragment(action);
		// A saved action replays a tap on the first action button, so fabAction runs with the
		// mMenuActionType that is already stored.
		if (action == SDAuthenticationHelper.ACTION_DO_SAVED_ACTION) {
			fab_action1.performClick();
			return;
		}
		// While selecting, action 29 is ignored and action 7 flips check-all over every entry. Any
		// other action first leaves check mode, clearing all checks and re-enabling
		// pull-to-refresh, before it is handled below.
		if (mCheckMode) {
			if (action == 29)
				return;
			if (action == 7) {
				setCheckAll(!mCheckAll);
				mPhotoAdapter.setCheckAll();
				return;
			} else {
				setCheckMode(false);
				setSingleChoiceMode(false);
				mPhotoAdapter.resetCheckMode();
				mSwipeRefreshLayout.setEnabled(true);
			}
		}
		mMenuActionType = action;
		setFabActionType(action);
		switch (action) {
		// Starts a refresh unless one is already running.
		case 29:
			if (mCheckMode) {
				// ignore
			} else if (mRefreshTask == null || !mRefreshTask.getStatus().equals(AbstractAsyncTask.Status.RUNNING)) {
				mRefreshTask = new RefreshTask();
				mRefreshTask.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
			}
			break;
		// Multi-select with the upload icon; the first action button then calls buildUploadList.
		// Pull-to-refresh is turned off so the list isn't replaced while items are checked.
		case 2:
			setCheckMode(true);
			setSingleChoiceMode(false);
			mPhotoAdapter.notifyDataSetChanged();
			fab_action1.setIcon(R.drawable.fab_upload);
			mSwipeRefreshLayout.setEnabled(false);
			break;
		// Single-choice selection; the first action button then opens the album editor for the
		// checked entry.
		case 12:
		case 14:
			setCheckMode(true);
			setSingleChoiceMode(true);
			mPhotoAdapter.notifyDataSetChanged();
			mSwipeRefreshLayout.setEnabled(false);
			break;
		// Multi-select with the delete icon; the first action button then deletes the checked
		// albums.
		case 10:
			setCheckMode(true);
			setSingleChoiceMode(false);
			mPhotoAdapter.notifyDataSetChanged();
			fab_action1.setIcon(R.drawable.fab_delete);
			mSwipeRefreshLayout.setEnabled(false);
			break;
		// Multi-select with the share icon.
		case 6:
			setCheckMode(true);
			setSingleChoiceMode(false);
			mPhotoAdapter.notifyDataSetChanged();
			fab_action1.setIcon(R.drawable.fab_share);
			mSwipeRefreshLayout.setEnabled(false);
			break;
		case 13:
			// onSwipeToRefresh is handed to the create-album dialog as its listener.
			UtilAlbumEditor.showCreateAlbum(getActivity(), onSwipeToRefresh);
			break;
		case 18:
			onSwipeToRefresh.onRefresh();
			break;
		case 23:
			// Actions 23 to 26 choose _name or _mTime order, ascending or descending, and then
			// rerun the query.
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
		// Reached from buildUploadList after check mode was cleared above. mUploadItemList was
		// filled before that reset, so it still holds the chosen items even though their checks
		// are now off. Check mode and the upload icon are then switched back on.
		case 19: {
			setCheckMode(true);
			setSingleChoiceMode(false);
			mPhotoAdapter.notifyDataSetChanged();
			fab_action1.setIcon(R.drawable.fab_upload);
			mSwipeRefreshLayout.setEnabled(false);
			// One random task id groups every item of this batch; for example, three albums give
			// three getPhotoAndUpload calls with the same id.
			String mTaskId = String.valueOf(UUID.randomUUID());
			for (int i = 0; i < mUploadItemList.size(); i++) {
				mLocalTool.getPhotoAndUpload(mGlobal, mUploadItemList.get(i), mTaskId);
			}
			Toast.makeText(mGlobal, mGlobal.getString(R.string.ADD_TO_TASK_ALBUM_UPLOAD, mUploadItemList.size()), Toast.LENGTH_SHORT).show();
		}
			break;
		}
	}
	
	/**
	 * Asks for the album's password and compares it with item.getPassword() exactly, case
	 * included. On a match the album path is recorded as verified in Global, so later taps and
	 * binds skip the lock, and a navigate broadcast asks to open the album. A mismatch only shows
	 * a toast.
	 */
	private void showPasswordVerifierDialog(final ItemFile item) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = getActivity().getLayoutInflater().inflate(getResources().getLayout(R.layout.dialog_password_verifier), null);
		builder.setView(view);
		builder.setTitle(null);
		
		TextView title = (TextView) view.findViewById(R.id.dialog_title);
		final EditText mVerifyPassword = (EditText) view.findViewById(R.id.dialog_verify_password);
		
		title.setText(R.string.REQUIRE_PWD);
		
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				
				if(item.getPassword().equals(mVerifyPassword.getText().toString())) {
					mGlobal.insertVerifiedAlbum(item.getAlbumPath());
					
					Intent intent = new Intent("aifoto_navigate");
					intent.putExtra("action", BroadcastType.ACTION.go_foto.name());
					intent.putExtra("albumPath", item.getAlbumPath());
					
					getActivity().sendBroadcast(intent);
				}
				else {
					Toast.makeText(getActivity(), getActivity().getString(R.string.PASSOWORD_MISMATCH), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				
			}
		});
		
		
		builder.create().show();
	}

	@Override
	protected void fabAction(int id) {
		// The list is read before super.fabAction runs; a null list skips every branch, the camera
		// button included.
		ArrayList<ItemFile> list = mPhotoAdapter.getList();
		ArrayList<String> deleteQueue = new ArrayList<String>();

		super.fabAction(id);

		if (list != null) {
			switch (id) {
			case R.id.fab:
				// Camera button: the broadcast asks to open the camera with the album path
				// "default".
				Intent intent = new Intent("aifoto_navigate");
				intent.putExtra("action", BroadcastType.ACTION.go_camera.name());
				intent.putExtra("albumPath", "default");
				getActivity().sendBroadcast(intent);
				break;
			case R.id.fab_action1:
				switch (mMenuActionType) {
				case 2:
					// The uploader gets the current WebServer cookie and host before
					// buildUploadList queues the items.
					UploadHelper.setCookie(WebServer.getCookie());
					UploadHelper.setHost(WebServer.getIpUrl());
					buildUploadList();
					break;
				case 12:
				case 14:
					// Only the first checked entry is handled. If its path needs SD authorization
					// and lies outside primary external storage, the instruction dialog appears
					// instead of the editor; the inner break leaves the loop in both cases.
					for (int i = 0; i < list.size(); i++) {
						if (list.get(i).getChecked()) {
							if (SDAuthenticationHelper.getInstance(getActivity()).isNeededToGetAuthorization(list.get(i).getPath())) {
								if (!list.get(i).getPath().startsWith(Environment.getExternalStorageDirectory().toString())) {
									SDAuthenticationHelper.getInstance(getActivity()).showInstructionAuthDialog(list.get(i).getPath());
									break;
								}
							}
							UtilAlbumEditor.showEditAlbumDialog(getActivity(), list.get(i), null);
							break;
						}
					}
					break;
				case 10:
					// Deletion works on the album paths of all checked entries.
					for (int i = 0; i < list.size(); i++) {
						if (list.get(i).getChecked()) {
							deleteQueue.add(list.get(i).getAlbumPath());
						}
					}
					if (deleteQueue.size() > 0) {
						boolean authPass = true;
						// The first path that needs authorization and lies outside primary
						// external storage shows the instruction dialog and cancels the whole
						// deletion. For example, with three albums selected and only the second
						// needing authorization outside that storage, nothing is deleted.
						for (int i = 0; i < deleteQueue.size(); i++) {
							if (SDAuthenticationHelper.getInstance(getActivity()).isNeededToGetAuthorization(deleteQueue.get(i))) {
								if (!deleteQueue.get(i).startsWith(Environment.getExternalStorageDirectory().toString())) {
									authPass = false;
									SDAuthenticationHelper.getInstance(getActivity()).showInstructionAuthDialog(deleteQueue.get(i));
									break;
								}
							}
						}
						if (authPass)
							UtilImageDelete.imageDelete(getActivity(), deleteQueue, onSwipeToRefresh);
					}
					break;
				}
				break;
			}
		}
	}

	/**
	 * Collects the checked entries into a fresh list. Nothing happens when none are checked;
	 * otherwise action 19 queues them for upload.
	 */
	private void buildUploadList() {
		mUploadItemList = new ArrayList<ItemFile>();
		for (int i = 0; i < mPhotoAdapter.getList().size(); i++) {
			ItemFile item = mPhotoAdapter.getList().get(i);
			if (item.getChecked()) {
				mUploadItemList.add(item);
			}
		}
		if (mUploadItemList.size() > 0)
			passDataToFragment(19);
	}

	private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			// A pull, keyword change or sort change that arrives while a task runs is dropped, not
			// queued.
			if (mRefreshTask == null || !mRefreshTask.getStatus().equals(AbstractAsyncTask.Status.RUNNING)) {
				mRefreshTask = new RefreshTask();
				mRefreshTask.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	};

	/**
	 * Rebuilds the grid list in the background and swaps it into the adapter on the main thread.
	 */
	private class RefreshTask extends AsyncTask<Void, Void, Void> {
		private ArrayList<ItemFile> mResultList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The spinner is switched on here only when no adapter exists yet; a pull gesture
			// shows it by itself.
			if (mPhotoAdapter == null)
				mSwipeRefreshLayout.post(new Runnable() {

					@Override
					public void run() {
						mSwipeRefreshLayout.setRefreshing(true);
					}
				});
		}

		@Override
		protected Void doInBackground(Void... params) {
			ArrayList<ItemFile> list = new ArrayList<ItemFile>();
			// Unlike setListView, mLocalTool.reloadMediaStore runs before the query.
			mLocalTool.reloadMediaStore(getActivity());
			ArrayList<ItemFile> tmp = mLocalTool.getSearchPhotos(mKeyword, mOrder, isAsc);

			if (tmp != null && tmp.size() != 0) {
				// Builds the same all-photos entry as setListView, with the label taken from
				// mGlobal.
				ItemFile item = tmp.get(0);

				item.setName(mGlobal.getString(R.string.ALL_PHOTO));
				item.setChecked(false);
				item.setCodec("dir");
				item.setPhotos(String.valueOf(tmp.size()));
				list.add(item);

				ArrayList<ItemFile> tmpAlbum = new ArrayList<ItemFile>();
				tmpAlbum = mLocalTool.getAlbum(mKeyword, mOrder, isAsc);
				if (tmpAlbum != null) {
					list.addAll(tmpAlbum);
				}
			} else {
				list = mLocalTool.getAlbum(mKeyword, mOrder, isAsc);
			}
			mResultList = list;
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// setList also recomputes the check count when check mode is on; the spinner is
			// switched off after every run.
			mPhotoAdapter.setList(mResultList);
			mPhotoAdapter.notifyDataSetChanged();
			mSwipeRefreshLayout.post(new Runnable() {
				@Override
				public void run() {
					mSwipeRefreshLayout.setRefreshing(false);
				}
			});
		}
	}

	/**
	 * Shows the fast scroller while the list moves and hides it 2000 ms after scrolling stops. It
	 * also pauses image loading during motion and allows pull-to-refresh only at the top of the
	 * list.
	 */
	private RecyclerView.OnScrollListener onListScroll = new RecyclerView.OnScrollListener() {
		int mState = RecyclerView.SCROLL_STATE_IDLE;
		Handler mHandler = new Handler();
		Runnable run = new Runnable() {
			@Override
			public void run() {
				mFastScroller.setVisibility(View.GONE);
				showHideFab(false);
			}
		};

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
			switch (newState) {
			case RecyclerView.SCROLL_STATE_IDLE: {
				// Idle: the hide is scheduled for 2000 ms later and image loading resumes.
				mHandler.postDelayed(run, 2000);
				ImageLoader.getInstance().resume();
				break;
			}
			case RecyclerView.SCROLL_STATE_DRAGGING:
			// Moving: any pending hide is cancelled, the scroller is shown and ImageLoader is
			// paused until the list goes idle.
			case RecyclerView.SCROLL_STATE_SETTLING:
				mHandler.removeCallbacks(run);
				mFastScroller.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().pause();
				showHideFab(true);
				break;
			default:
				break;
			}
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
			float mScrollProgress = 0f;
			int mPosFirstVisible = 0, mTop = 0;
			ScrollProgressCalculator scrollProgressCalculator = mFastScroller.getScrollProgressCalculator();
			if (scrollProgressCalculator != null) {
				// Progress stays 0 when the scroller has no calculator yet, which puts the handle
				// at the start.
				mScrollProgress = scrollProgressCalculator.calculateScrollProgress(recyclerView);
			}
			// Each scroll step pushes the hide back by another 2000 ms.
			mHandler.removeCallbacks(run);
			mHandler.postDelayed(run, 2000);
			mFastScroller.moveHandleToPosition(mScrollProgress);
			if (recyclerView.getChildCount() > 0) {
				// Pull-to-refresh is allowed only when the first completely visible item is at
				// position 0 or lower and its top is at or above the list edge. For example,
				// position 0 with top 0 enables it and position 3 disables it. A missing view
				// disables it; a list with no children allows it.
				mPosFirstVisible = ((GridLayoutManager) mLayoutManager).findFirstCompletelyVisibleItemPosition();
				int[] firstVisibleMargin = new int[(recyclerView.getChildCount() < getPhotoLines()) ? getPhotoLines() : recyclerView.getChildCount()];
				View view = ((GridLayoutManager) mLayoutManager).findViewByPosition(((GridLayoutManager) mLayoutManager).findFirstCompletelyVisibleItemPosition());
				if (view != null) {
					mTop = view.getTop();
					if (mTop <= 0 && mPosFirstVisible <= 0)
						mSwipeRefreshLayout.setEnabled(true);
					else
						mSwipeRefreshLayout.setEnabled(false);
				} else
					mSwipeRefreshLayout.setEnabled(false);
			} else {
				mSwipeRefreshLayout.setEnabled(true);
			}
		}
	};

	/**
	 * Binds entries to square album tiles and turns taps into selection changes or open requests;
	 * its list is the same object the fragment reads and changes through getList.
	 */
	public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.ViewHolder> {
		public class ViewHolder extends RecyclerView.ViewHolder {
			public RelativeLayout image_content_layout;
			public LinearLayout layout_info;
			public ImageView layout_mask;
			public TextView image_count;
			public TextView mTitle;
			public ImageView mImage;
			public ImageView item_check_box;
			public ImageView item_video;
			public ImageView ic_image_count;

			public ViewHolder(View view, int viewType) {
				super(view);
				image_content_layout = (RelativeLayout) view.findViewById(R.id.album_image_content_layout);
				layout_info = (LinearLayout) view.findViewById(R.id.album_layout_info);
				layout_mask = (ImageView) view.findViewById(R.id.album_layout_mask);
				image_count = (TextView) view.findViewById(R.id.album_image_count);
				mTitle = (TextView) view.findViewById(R.id.album_title);
				mImage = (ImageView) view.findViewById(R.id.album_image);
				item_video = (ImageView) view.findViewById(R.id.album_item_video);
				item_check_box = (ImageView) view.findViewById(R.id.album_item_check_box);
				ic_image_count = (ImageView) view.findViewById(R.id.album_ic_image_count);
			}
		}

		public ArrayList<ItemFile> list;

		public PhotoAdapter(ArrayList<ItemFile> list) {
			setList(list);
		}

		/**
		 * Replacing the list keeps check mode, so the count is recomputed from the new entries'
		 * flags.
		 */
		public void setList(ArrayList<ItemFile> list) {
			this.list = list;
			if (mCheckMode)
				updateCheckCount(list);
		}

		public ArrayList<ItemFile> getList() {
			return list;
		}

		/**
		 * Clears every check, rebinds all tiles and updates the count; a null list does nothing.
		 */
		public void resetCheckMode() {
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).getChecked())
						list.get(i).setChecked(!list.get(i).getChecked());
				}
				this.notifyDataSetChanged();
				updateCheckCount(list);
			}
		}

		/**
		 * Applies mCheckAll to every entry, the all-photos entry included.
		 */
		public void setCheckAll() {
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					list.get(i).setChecked(mCheckAll);
				}
				this.notifyDataSetChanged();
				updateCheckCount(list);
			}
		}

		@Override
		public long getItemId(int position) {
			// The id is the hash of the album path, so a rebuilt list keeps the same ids for the
			// same albums.
			return list.get(position).getAlbumPath().hashCode();
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_album, viewGroup, false);
			final ViewHolder vhPhoto = new ViewHolder(view, viewType);
			// Both listeners read the position at tap time through getLayoutPosition, because the
			// holder is later rebound to other entries.
			vhPhoto.mImage.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					int mPos = vhPhoto.getLayoutPosition();
					ItemFile item = list.get(mPos);
                    // Records the album path on the host, cast to SearchActivity, before the
                    // long-press menu opens.
                    if (getActivity() != null) {
                        ((SearchActivity) getActivity()).setCurrentAlbumPath(item.getAlbumPath());
                    }
					showLongPressMenuDialog(getActivity(), list.get(vhPhoto.getLayoutPosition()));
					return true;
				}
			});
			vhPhoto.mImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int mPos = vhPhoto.getLayoutPosition();
					ItemFile item = list.get(mPos);
                    if (getActivity() != null) {
                        ((SearchActivity) getActivity()).setCurrentAlbumPath(item.getAlbumPath());
                    }
					// In check mode the all-photos entry, recognized by its localized name, stays
					// unchecked. In single-choice mode every checked entry is first unchecked and
					// rebound, so the tapped one always ends up checked, even if it was checked
					// before. In multi-choice mode the tap just toggles it.
					if (mCheckMode) {
						if (item.getName().equalsIgnoreCase(getActivity().getString(R.string.ALL_PHOTO))) {
							item.setChecked(false);
						} else {
							if (!mSingleChoiceMode) {
								item.setChecked(!item.getChecked());
							} else {
								for (int i = 0; i < list.size(); i++) {
									if (list.get(i).getChecked()) {
										list.get(i).setChecked(!list.get(i).getChecked());
										notifyItemChanged(i);
									}
								}
								item.setChecked(item.getChecked() ? false : true);
							}
							notifyItemChanged(mPos);
						}
						updateCheckCount(list);
					} else {
						// A password album not yet verified in Global opens the password dialog.
						// Any other entry is sent in a navigate broadcast; for the all-photos
						// entry the album path extra is its label instead of a path.
						if(item.getPrivilege().equalsIgnoreCase("password") && !mGlobal.isAlbumVerified(item.getAlbumPath())) {
							showPasswordVerifierDialog(item);
						}
						else {
							Intent intent = new Intent("aifoto_navigate");
							intent.putExtra("action", BroadcastType.ACTION.go_foto.name());
							intent.putExtra("albumPath", item.getName().equalsIgnoreCase(getActivity().getString(R.string.ALL_PHOTO)) ? getActivity().getString(R.string.ALL_PHOTO) : item.getAlbumPath());
		
							getActivity().sendBroadcast(intent);
						}
					}
				}
			});
			return vhPhoto;
		}

		@Override
		public void onBindViewHolder(ViewHolder viewHolder, int position) {
			if (list != null) {
				ItemFile item = list.get(position);
				// Tiles are square because the height equals the computed width. For example, a
				// width of 300 gives a 300x300 image, and the info strip measures 300 by 60.
				int height = getPhotoLayoutWidth();

				try {
					RelativeLayout.LayoutParams params_info_content = new RelativeLayout.LayoutParams(getPhotoLayoutWidth(), height / 5);
					params_info_content.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					params_info_content.addRule(RelativeLayout.BELOW, R.id.album_image_content_layout);
					viewHolder.layout_info.setLayoutParams(params_info_content);

					RelativeLayout.LayoutParams params_image = new RelativeLayout.LayoutParams(getPhotoLayoutWidth(), height);
					viewHolder.mImage.setLayoutParams(params_image);
					viewHolder.image_content_layout.setLayoutParams(params_image);

					RelativeLayout.LayoutParams params_mask = new RelativeLayout.LayoutParams(getPhotoLayoutWidth(), height);
					params_mask.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.album_layout_info);
					params_mask.addRule(RelativeLayout.ALIGN_TOP, R.id.album_image_content_layout);
					viewHolder.layout_mask.setLayoutParams(params_mask);

				} catch (Exception e) {
					e.printStackTrace();
					getPhotoLayoutWidth();
				}
				
				if(item.getPrivilege().equalsIgnoreCase("password") && !mGlobal.isAlbumVerified(item.getAlbumPath())) {
					viewHolder.mImage.setImageDrawable(getResources().getDrawable(R.drawable.status_lock_press));
				}
				else {
					if (item.getPhotoPath() == null)
						viewHolder.mImage.setImageResource(R.drawable.status_unknown_press);
					else {
						File mPicture = new File(item.getPhotoPath());
						if (mPicture.exists())
							mImageLoader.displayImage("file://" + item.getPhotoPath(), viewHolder.mImage, mDisplayImageOptions, mAnimateFirstDisplayListener);
						else
							viewHolder.mImage.setImageResource(R.drawable.status_unknown_press);
					}
				}

				viewHolder.mTitle.setText(item.getName());
				// Counts above 999 are capped in the label, so 1500 shows 999+. The strip is
				// visible only for entries with codec "dir".
				viewHolder.image_count.setText((Integer.parseInt(item.getPhotos()) > 999) ? "999+" : item.getPhotos());
				if (item.getCodec().equalsIgnoreCase("dir"))
					viewHolder.layout_info.setVisibility(View.VISIBLE);
				else
					viewHolder.layout_info.setVisibility(View.GONE);

				// In check mode the all-photos entry gets a visible mask and no check box, so it
				// can't be picked; other entries show a check box that reflects their flag.
				// Outside check mode the check box and mask are both hidden.
				if (mCheckMode) {
					if (item.getName().equalsIgnoreCase(getActivity().getString(R.string.ALL_PHOTO))) {
						viewHolder.layout_mask.setVisibility(View.VISIBLE);
						viewHolder.item_check_box.setVisibility(View.INVISIBLE);
					} else {
						viewHolder.layout_mask.setVisibility(View.INVISIBLE);
						viewHolder.item_check_box.setVisibility(View.VISIBLE);
						if (item.getChecked()) {
							viewHolder.item_check_box.setImageResource(R.drawable.ic_file_checked);
							viewHolder.layout_mask.setBackgroundColor(getResources().getColor(R.color.black_40));
						} else {
							viewHolder.item_check_box.setImageResource(R.drawable.ic_file_unchecked);
							viewHolder.layout_mask.setBackgroundColor(getResources().getColor(R.color.white_40));
						}
					}
				} else {
					viewHolder.item_check_box.setVisibility(View.GONE);
					viewHolder.layout_mask.setVisibility(View.INVISIBLE);
				}

				// Badge: the gif icon for .gif paths in any case, the video icon for paths that
				// UITool.isVideo accepts, and no badge otherwise.
				if (item.getPhotoPath() != null && (UITool.isVideo(item.getPhotoPath()) || (item.getPhotoPath().toLowerCase().endsWith(".gif")))) {
					viewHolder.item_video.setVisibility(View.VISIBLE);
					if (item.getPhotoPath().toLowerCase().endsWith(".gif"))
						viewHolder.item_video.setImageResource(R.drawable.ic_gif);
					else
						viewHolder.item_video.setImageResource(R.drawable.ic_video);
				} else
					viewHolder.item_video.setVisibility(View.GONE);
			}

		}

		@Override
		public int getItemCount() {
			// A null list reports zero items.
			return (list == null) ? 0 : list.size();
		}

	}
}
