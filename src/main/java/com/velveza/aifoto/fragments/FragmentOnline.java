/*
 * Shows the server's albums in a grid with swipe-to-refresh, scroll-driven paging and a
 * multi-select mode whose FAB action depends on an integer action code passed in through
 * passDataToFragment(int). TaskGetAlbumList fetches the album list; its onPostExecute clears all
 * checks, deletes disk-cached thumbnails whose mtime changed, swaps the list into PhotoAdapter and
 * stops the spinner. RefreshTask evicts memory-cached thumbnails and works out how many items to
 * reload before starting TaskGetAlbumList. Copy and move run in two steps: the FAB stores the
 * checked ids in mSrcAlbum, mActionPhotos and mActionAlbums and broadcasts a request to pick a
 * target, then action 16 or 17 runs the transfer with those stored values and clears them. Tapping
 * an album outside check mode broadcasts a navigation intent, or shows a password dialog first for
 * locked albums.
 */
package com.velveza.aifoto.fragments;

import android.app.AlertDialog;
import android.content.Context;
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
import com.velveza.aifoto.UploadActivity;
import com.velveza.aifoto.album_edit.AlbumConfig;
import com.velveza.aifoto.album_edit.AlbumEditor;
import com.velveza.aifoto.beans.BroadcastType;
import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.beans.Order;
import com.velveza.aifoto.cgis.CGIController;
import com.velveza.aifoto.recyclerview.fastscroller.CustomRecyclerViewFastScroller;
import com.velveza.aifoto.utilities.UtilImageCopyMove;
import com.velveza.aifoto.utilities.UtilImageDelete;
import com.velveza.aifoto.utilities.UtilImageShare;
import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.library.login.UserPrivilege;
import com.velveza.library.login.WebServer;
import com.velveza.ui.downloadhelper.DownloadHelper;
import com.velveza.ui.widgets.CustomFloatingActionButton;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import xyz.danoz.recyclerviewfastscroller.calculation.progress.ScrollProgressCalculator;

public class FragmentOnline extends FragmentRoot {
    private Global mGlobal;
    private View mFragmentView;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private CustomRecyclerViewFastScroller mFastScroller;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Kept so that swipe-to-refresh and action 29 can skip starting a second refresh while one is
     * still RUNNING; a finished task is simply replaced.
     */
    private RefreshTask mRefreshTask;
    /**
     * Holds only the page load started by the scroll listener, so it can be cancelled when a
     * larger request replaces it; the first load and refresh loads are not stored here.
     */
    private TaskGetAlbumList mTaskGetAlbumList;

    /**
     * No code here changes mStart, so every request reads from the start and paging works by
     * raising the limit instead of moving the offset.
     */
    private String mStart = "0";
    /**
     * Page step: the scroll listener adds this to the current item count, and RefreshTask rounds
     * to multiples of the same 100.
     */
    private String mLimit = "100";
    private String mKeyword = "";
    /**
     * Overwritten in init by getDefinedOrder before the first request, and by the sort actions 23
     * to 26.
     */
    private String mOrder = "name_asc";

    private PhotoAdapter mPhotoAdapter;
    /**
     * listSize and total come from the last successful load; once they are equal, the scroll
     * listener stops asking for more items.
     */
    private int listSize = 0;
    private int total = 0;
    private boolean onRefresh = false;
    /**
     * Copy and move inputs, filled by fabAction, then read and reset to "" by actions 16 and 17.
     * mSrcAlbum ends up holding only the album of the last checked non-dir item.
     */
    private String mSrcAlbum = "";
    private String mDstAlbum = "";
    /**
     * Comma-joined "[albumId,photoId]" pairs; for example, two photos p1 and p2 in album A give
     * "[A,p1],[A,p2]".
     */
    private String mActionPhotos = "";
    private String mActionAlbums = "";

    /**
     * Filled by buildDownloadList and emptied by action 20; action 20 assumes it has already been
     * created.
     */
    private ArrayList<ItemFile> mDownloadAlbumList;

    /**
     * Top pixel offset of the first fully visible tile, recorded while scrolling and applied when
     * a load replaces an empty list.
     */
    private int mScrollPos = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The steps run in order: init sets mGlobal and mOrder, which the first request in
        // setListView uses, and findViews must run before setViews, setListView and setFABListener
        // because they all use the found views.
        mFragmentView = inflater.inflate(R.layout.layout_fragment, container, false);
        init();
        findViews(mFragmentView);
        setViews();
        setListView();
        setFABListener();
        return mFragmentView;
    }

    @Override
    protected void init() {
        super.init();
        // Assumes the application context is a Global; a different application class would throw
        // ClassCastException here.
        mGlobal = (Global) getActivity().getApplicationContext();
        mOrder = getDefinedOrder();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The span count is recomputed for the new configuration, using mContext when set and the
        // fragment context otherwise; notifyDataSetChanged then rebinds, so onBindViewHolder
        // resizes every tile from getPhotoLayoutWidth.
        if (mContext != null) {
            ((GridLayoutManager)mLayoutManager).setSpanCount(getPhotoLines(mContext));
        }else {
            ((GridLayoutManager)mLayoutManager).setSpanCount(getPhotoLines(getContext()));
        }
        if (mPhotoAdapter != null){
            mPhotoAdapter.notifyDataSetChanged();
        }
    }

    private void findViews(View view) {
        fab_take_photo = (CustomFloatingActionButton) view.findViewById(R.id.fab);
        fab_take_photo.setIcon(R.drawable.ic_camera_fab);
        fab_action1 = (CustomFloatingActionButton) view.findViewById(R.id.fab_action1);
        fab_action2 = (CustomFloatingActionButton) view.findViewById(R.id.fab_action2);
        fab_action3 = (CustomFloatingActionButton) view.findViewById(R.id.fab_action3);
        fab_cancel = (CustomFloatingActionButton) view.findViewById(R.id.fab_cancel);
        fab_cancel = (CustomFloatingActionButton) view.findViewById(R.id.fab_cancel);
        fab_cancel.setIcon(R.drawable.fab_cancel);
        mFastScroller = (CustomRecyclerViewFastScroller) view.findViewById(R.id.recycler_view_fast_scroller);
        // The SwipeRefreshLayout wrapping the grid; the scroll listener and the action handlers
        // enable and disable it.
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.main_list);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
    }

    private void setViews() {
        // Must run before setListView, which attaches the adapter and the fast scroller to this
        // RecyclerView.
        setRecyclerViewManager();

        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_blue_light, android.R.color.holo_green_light,
                android.R.color.holo_orange_light);

        mSwipeRefreshLayout.setOnRefreshListener(onSwipeToRefresh);
    }

    /**
     * Single entry point for reloading: swipe gestures, actions 18 and 23 to 26, and the delete,
     * copy and move utilities (passed as their callback) all call onRefresh.
     */
    private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Starts a new RefreshTask only when none exists or the previous one has left RUNNING,
            // so repeated triggers during a refresh are dropped.
            if (mRefreshTask == null || !mRefreshTask.getStatus().equals(AbstractAsyncTask.Status.RUNNING)) {
                mRefreshTask = new RefreshTask();
                mRefreshTask.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    private void setFABListener() {
        View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FAB taps are ignored while the spinner shows, so no action runs on a list that
                // is about to be replaced.
                if(!mSwipeRefreshLayout.isRefreshing()) {
                    fabAction(v.getId());
                }
            }
        };

        fab_take_photo.setOnClickListener(mOnClickListener);
        fab_action1.setOnClickListener(mOnClickListener);
        fab_action2.setOnClickListener(mOnClickListener);
        fab_action3.setOnClickListener(mOnClickListener);
        fab_cancel.setOnClickListener(mOnClickListener);
    }

    private void setRecyclerViewManager(){

        // Same context fallback as onConfigurationChanged; the number of grid columns comes from
        // getPhotoLines.
        if (mContext != null) {
            mLayoutManager = new GridLayoutManager(mContext, getPhotoLines(mContext));
        }else {
            mLayoutManager = new GridLayoutManager(getContext(), getPhotoLines(getContext()));
        }

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Returns RecyclerView.NO_POSITION (-1) when no tile is fully visible, and that value is
        // what gets saved under "pos".
        int mPosFirstVisible = ((GridLayoutManager)mLayoutManager).findFirstCompletelyVisibleItemPosition();
        outState.putInt("pos", mPosFirstVisible);
    }

    private void setListView(){
        // executeOnExecutor runs onPreExecute at once, so on first creation the task still sees
        // mPhotoAdapter as null and shows the spinner; the adapter created below is in place
        // before onPostExecute runs on the main thread.
        new TaskGetAlbumList(CGIController.getInstance(getActivity()), mKeyword, mStart, mLimit, mOrder)
                .executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mFastScroller.setRecyclerView(mRecyclerView);
        mRecyclerView.addOnScrollListener(onListScroll);
        // Starts empty and is filled by setList when the first load finishes; stable ids come from
        // getItemId.
        mPhotoAdapter = new PhotoAdapter(new ArrayList<ItemFile>());
        mPhotoAdapter.setHasStableIds(true);
        mRecyclerView.setAdapter(mPhotoAdapter);
    }

    /**
     * Shows the fast scroller and calls showHideFab(true) while the list moves, pauses ImageLoader
     * during drags and flings, and hides the scroller again after 2000 ms without scrolling.
     */
    private RecyclerView.OnScrollListener onListScroll = new RecyclerView.OnScrollListener() {
        int mState = 0;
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
                case RecyclerView.SCROLL_STATE_IDLE :
                    // Reaching idle schedules the hide and resumes the image loads paused while
                    // moving.
                    mHandler.postDelayed(run, 2000);
                    ImageLoader.getInstance().resume();
                    break;
                case RecyclerView.SCROLL_STATE_DRAGGING :
                case RecyclerView.SCROLL_STATE_SETTLING :
                    // Cancels a hide scheduled at the previous idle, so the scroller does not
                    // vanish in the middle of a new drag.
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
            float scrollProgress = 0;
            // The calculator may be null; progress then stays 0 and the handle is moved to the
            // top.
            final ScrollProgressCalculator scrollProgressCalculator = mFastScroller.getScrollProgressCalculator();
            if (scrollProgressCalculator != null) {
                scrollProgress = scrollProgressCalculator.calculateScrollProgress(recyclerView);
            }
            // Every scroll event pushes the 2000 ms hide back, so the scroller hides only 2 s
            // after the last movement.
            mHandler.removeCallbacks(run);
            mHandler.postDelayed(run, 2000);
            mFastScroller.moveHandleToPosition(scrollProgress);

            if (recyclerView.getChildCount() > 0){
                int mVisibleItemCount = recyclerView.getChildCount();
                int mChildCount = ((GridLayoutManager)mLayoutManager).getItemCount();
                int mPosFirstVisible = ((GridLayoutManager)mLayoutManager).findFirstCompletelyVisibleItemPosition();
                // When no tile is fully visible, the position is -1 and findViewByPosition returns
                // null, which leads to the else branch that disables swipe.
                View view = ((GridLayoutManager)mLayoutManager).findViewByPosition(mPosFirstVisible);

                if (view != null) {
                    int mTop = view.getTop();
                    mScrollPos = mTop;
                    // Swipe-to-refresh is enabled only when item 0 is the first fully visible tile
                    // and its top is at or above the list edge, that is, when the list sits at its
                    // start.
                    if (mTop <= 0 && mPosFirstVisible <= 0) {
                        mSwipeRefreshLayout.setEnabled(true);
                    } else {
                        mSwipeRefreshLayout.setEnabled(false);
                    }
                }else {
                    mSwipeRefreshLayout.setEnabled(false);
                }

                // Loads more when the visible range reaches the end of the adapter. For example,
                // with 100 loaded, first fully visible 92 and 9 child views: 92 + 9 = 101 >= 100,
                // so the next request asks for 100 + 100 = 200 items from the start.
                if ((mPosFirstVisible + mVisibleItemCount) >= mChildCount && total != listSize && !mSwipeRefreshLayout.isRefreshing()) {
                    int new_limit = mChildCount + Integer.parseInt(mLimit);
                    // A page load still running is cancelled before the larger request starts;
                    // onPostExecute treats a cancelled task as failed and keeps the current list.
                    if(mTaskGetAlbumList != null && mTaskGetAlbumList.getStatus().equals(AsyncTask.Status.RUNNING)){
                        mTaskGetAlbumList.cancel(true);
                    }

                    mTaskGetAlbumList = new TaskGetAlbumList(CGIController.getInstance(getActivity()),
                                            mKeyword, mStart, String.valueOf(new_limit), mOrder);
                    mTaskGetAlbumList.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
                }
            }else {
                // With no child views (empty grid), swipe stays enabled so the user can still
                // refresh.
                mSwipeRefreshLayout.setEnabled(true);
            }
        }
    };
    /**
     * Checks every adapter item whose album id matches the given item's id (ignoring case), so
     * duplicates are all checked; when nothing matches, it only recounts.
     */
    @Override
    public void passDataToFragment(ItemFile item){
        for(int i=0; i<mPhotoAdapter.getList().size(); i++){
            if (item.getAlbumID().equalsIgnoreCase(mPhotoAdapter.getList().get(i).getAlbumID())){
                mPhotoAdapter.getList().get(i).setChecked(true);
                mPhotoAdapter.notifyItemChanged(i);
            }
        }

        updateCheckCount(mPhotoAdapter.getList());
    }

    /**
     * Handles a numeric action code: codes that enter selection set check mode and the FAB icon, 2
     * and 13 start other activities, 16, 17 and 20 run the stored transfers, and 18, 29 and 23 to
     * 26 reload the list.
     */
    @Override
    public void passDataToFragment(int actionType) {
        super.passDataToFragment(actionType);

        // While selecting: 29 is ignored, 7 toggles select-all and stays in check mode, and any
        // other code first leaves check mode, clears all checks and re-enables swipe before being
        // handled below.
        if (mCheckMode){
            if (actionType==29) return;
            if (actionType==7) {
                setCheckAll(!mCheckAll);
                mPhotoAdapter.setCheckAll();
                return;
            }
            setCheckMode(false);
            setSingleChoiceMode(false);
            mPhotoAdapter.resetCheckMode();
            mSwipeRefreshLayout.setEnabled(true);
        }

        // Saved for fabAction and the tile click handler, which both switch on it.
        mMenuActionType = actionType;
        setFabActionType(actionType);

        switch (actionType){
            // Codes 1, 3, 4, 10 and 6 enter selection with the matching FAB icon and disable
            // swipe, so the list cannot be reloaded under a selection; 6 allows only one item.
            case 1:
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                fab_action1.setIcon(R.drawable.fab_download);
                mSwipeRefreshLayout.setEnabled(false);
                break;
            case 2:
                // Clears the online target path before the upload activity starts, then re-enters
                // with 1001, for which no case exists here, so only super and the common steps
                // run.
                mGlobal.setOnlineTargetPath(null);
                Intent intent_upload_photo = new Intent(getActivity(), UploadActivity.class);
                intent_upload_photo.putExtra(BroadcastType.ACTION.upload_type.name(), BroadcastType.UPLOAD_TYPE.album.name());
                getActivity().startActivity(intent_upload_photo);
                passDataToFragment(1001);
                break;
            case 3:
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                fab_action1.setIcon(R.drawable.fab_copy);
                mSwipeRefreshLayout.setEnabled(false);
                break;
            case 4:
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                fab_action1.setIcon(R.drawable.fab_move);
                mSwipeRefreshLayout.setEnabled(false);
                break;
            case 10:
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                fab_action1.setIcon(R.drawable.fab_delete);
                mSwipeRefreshLayout.setEnabled(false);
                break;
            case 6:
                setCheckMode(true);
                setSingleChoiceMode(true);
                mPhotoAdapter.notifyDataSetChanged();
                fab_action1.setIcon(R.drawable.fab_share);
                mSwipeRefreshLayout.setEnabled(false);
                break;
            case 18:
                onSwipeToRefresh.onRefresh();
                break;
            // Codes 12 (multiple) and 14 (single) enter selection without changing the FAB icon;
            // fabAction sends both to the album editor.
            case 12:
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                mSwipeRefreshLayout.setEnabled(false);
                break;
            case 14:
                setCheckMode(true);
                setSingleChoiceMode(true);
                mPhotoAdapter.notifyDataSetChanged();
                mSwipeRefreshLayout.setEnabled(false);
                break;
            case 29:
                // Reached only outside check mode, because the early return above drops 29 while
                // selecting; starts a refresh unless one is already running.
                if(!mCheckMode){
                    if (mRefreshTask == null || !mRefreshTask.getStatus().equals(AbstractAsyncTask.Status.RUNNING)) {
                        mRefreshTask = new RefreshTask();
                        mRefreshTask.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                break;
            case 13:
                Intent new_album_intent = new Intent();
                new_album_intent.setClass(getActivity(), AlbumEditor.class);
                new_album_intent.putExtra("isNew", true);
                // Request code 2008 returns its result to the hosting activity, not to this
                // fragment.
                getActivity().startActivityForResult(new_album_intent, 2008);
                break;
            case 20:
                // Reached from buildDownloadList; the check-mode reset above has already run, so
                // selection is re-entered with type 1 to keep the download icon.
                mMenuActionType = 1;
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                fab_action1.setIcon(R.drawable.fab_download);
                mSwipeRefreshLayout.setEnabled(false);
                // All albums share one random task id, so their downloads are queued as a single
                // task; the toast shows how many albums were added before the list is cleared.
                String mTaskId = String.valueOf(UUID.randomUUID());
                for (int i=0; i<mDownloadAlbumList.size(); ++i) {
                    CGIController.getInstance(mGlobal).getAlbumPhotoAndDownload(mGlobal, mDownloadAlbumList.get(i), mTaskId);
                }
                Toast.makeText(mGlobal, mGlobal.getString(R.string.ADD_TO_TASK_ALBUM_DOWNLOAD, mDownloadAlbumList.size()), Toast.LENGTH_SHORT).show();
                mDownloadAlbumList.clear();
                break;
            case 16:
                // Runs the copy: selection is re-entered as type 3, the destination comes from
                // Global's online target path, and onSwipeToRefresh is the callback; the stored
                // values are then cleared so the next selection starts empty.
                mMenuActionType = 3;
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                fab_action1.setIcon(R.drawable.fab_copy);
                mSwipeRefreshLayout.setEnabled(false);
                mDstAlbum = mGlobal.getOnlineTargetPath();
                UtilImageCopyMove.getInstance(getActivity()).setActionType(UtilImageCopyMove.TYPE_COPY);
                UtilImageCopyMove.getInstance(getActivity()).imageCopyMove(
                        onSwipeToRefresh,
                        false,
                        mSrcAlbum,
                        mDstAlbum,
                        mActionPhotos,
                        mActionAlbums,
                        false);
                mSrcAlbum = "";
                mDstAlbum = "";
                mActionPhotos = "";
                mActionAlbums = "";
                break;
            case 17:
                // Same as 16, with the move flag true and the move action type; the stored values
                // are cleared afterwards.
                mMenuActionType = 4;
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                fab_action1.setIcon(R.drawable.fab_move);
                mSwipeRefreshLayout.setEnabled(false);
                mDstAlbum = mGlobal.getOnlineTargetPath();
                UtilImageCopyMove.getInstance(getActivity()).setActionType(UtilImageCopyMove.TYPE_MOVE);
                UtilImageCopyMove.getInstance(getActivity()).imageCopyMove(
                        onSwipeToRefresh,
                        true,
                        mSrcAlbum,
                        mDstAlbum,
                        mActionPhotos,
                        mActionAlbums,
                        false);
                mSrcAlbum = "";
                mDstAlbum = "";
                mActionPhotos = "";
                mActionAlbums = "";
                break;
            case 23:
                // Sort codes change mOrder and then refresh; RefreshTask reads mOrder when it
                // starts the reload, so the new order applies to the whole reloaded range.
                mOrder = Order.ORDER.name_asc.name();
                onSwipeToRefresh.onRefresh();
                break;
            case 24:
                mOrder = Order.ORDER.name_desc.name();
                onSwipeToRefresh.onRefresh();
                break;
            case 25:
                mOrder = Order.ORDER.time_asc.name();
                onSwipeToRefresh.onRefresh();
                break;
            case 26:
                mOrder = Order.ORDER.time_desc.name();
                onSwipeToRefresh.onRefresh();
                break;
        }
    }

    /**
     * Locked albums open only after this prompt: OK dismisses the dialog and starts
     * TaskVerifyPassword with the typed text, and that task navigates into the album on success;
     * Cancel just dismisses.
     */
    private void showPasswordVerifierDialog(final ItemFile item) {
        AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());
        LayoutInflater inflater= getActivity().getLayoutInflater();
        View view = inflater.inflate(getResources().getLayout(R.layout.dialog_password_verifier), null);

        builder.setView(view);
        builder.setTitle(null);

        TextView title = (TextView) view.findViewById(R.id.dialog_title);
        final EditText mVerifyPassword= (EditText) view.findViewById(R.id.dialog_verify_password);
        title.setText(R.string.REQUIRE_PWD);

        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                new TaskVerifyPassword(CGIController.getInstance(getActivity()),
                        item.getAlbumID(),
                        mVerifyPassword.getText().toString(),
                        item.getName(), item)
                        .executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        builder.setNegativeButton(R.string.CANCEL,  new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void fabAction(int id){
        // The list is read before super.fabAction runs, so the loops below use the adapter's
        // current list object.
        ArrayList<ItemFile> list = mPhotoAdapter.getList();
        super.fabAction(id);

        switch (id){
            case R.id.fab:
                // The camera FAB broadcasts a navigation request with albumPath "default".
                Intent intent = new Intent("aifoto_navigate");
                intent.putExtra("action", BroadcastType.ACTION.go_camera.name());
                intent.putExtra("albumPath", "default");
                getActivity().sendBroadcast(intent);
                break;
            case R.id.fab_action1:
                // The first action FAB's work depends on the selection type set by
                // passDataToFragment(int).
                switch (mMenuActionType){
                    case 1:
                        DownloadHelper.getInstance(getActivity());
                        // The download helper receives the web server cookie before the checked
                        // albums are collected and passed to action 20.
                        DownloadHelper.setCookie(WebServer.getCookie());
                        buildDownloadList();
                        break;
                    case 3:
                        // Checked "dir" items add their album id to mActionAlbums, and others add
                        // "[album,photo]" to mActionPhotos; both append to any earlier values
                        // until 16 or 17 clears them.
                        for(int i=0; i<list.size(); i++){
                            if (list.get(i).getChecked()){
                                if (list.get(i).getCodec().equalsIgnoreCase("dir")){
                                    if (mActionAlbums.equalsIgnoreCase("")){
                                        mActionAlbums = list.get(i).getAlbumID();
                                    }else {
                                        mActionAlbums = mActionAlbums + "," + list.get(i).getAlbumID();
                                    }
                                }else{
                                    mSrcAlbum = list.get(i).getAlbumID();
                                    if (mActionPhotos.equalsIgnoreCase("")){
                                        mActionPhotos = "[" + mSrcAlbum + "," + list.get(i).getPhotoID() + "]";
                                    }else {
                                        mActionPhotos = mActionPhotos + ",[" + mSrcAlbum + "," + list.get(i).getPhotoID() + "]";
                                    }
                                }
                            }
                        }

                        // Asks for a copy target (type 3) only if something was collected; with
                        // nothing checked, nothing happens.
                        if (!mActionAlbums.equalsIgnoreCase("") || !mActionPhotos.equalsIgnoreCase("")){
                            Intent intent_copy = new Intent("action_filter");
                            intent_copy.putExtra("action", BroadcastType.ACTION.set_target_document.name());
                            intent_copy.putExtra("type", 3);
                            getActivity().sendBroadcast(intent_copy);
                        }
                        break;
                    case 4:
                        for(int i=0; i<list.size(); i++){
                            if (list.get(i).getChecked()){
                                if (list.get(i).getCodec().equalsIgnoreCase("dir")){
                                    if (mActionAlbums.equalsIgnoreCase("")){
                                        mActionAlbums = list.get(i).getAlbumID();
                                    }else {
                                        mActionAlbums = mActionAlbums + "," + list.get(i).getAlbumID();
                                    }
                                }else{
                                    mSrcAlbum = list.get(i).getAlbumID();
                                    if (mActionPhotos.equalsIgnoreCase("")){
                                        mActionPhotos = "[" + mSrcAlbum + "," + list.get(i).getPhotoID() + "]";
                                    }else {
                                        mActionPhotos = mActionPhotos + ",[" + mSrcAlbum + "," + list.get(i).getPhotoID() + "]";
                                    }
                                }
                            }
                        }

                        // Same as copy, but the broadcast carries type 4, so the target choice
                        // leads to action 17.
                        if(!mActionAlbums.equalsIgnoreCase("") || !mActionPhotos.equalsIgnoreCase("")) {
                            Intent intent_move = new Intent("action_filter");
                            intent_move.putExtra("action", BroadcastType.ACTION.set_target_document.name());
                            intent_move.putExtra("type", 4);
                            getActivity().sendBroadcast(intent_move);
                        }
                        break;
                    case 10:
                        // Delete collects the album id of every checked item, whatever its codec;
                        // for example, A and B checked gives "A,B", and the list reloads through
                        // onSwipeToRefresh afterwards.
                        String mAlbums = "";
                        for(int i=0; i<list.size(); i++){
                            if (list.get(i).getChecked()){
                                if (mAlbums.equalsIgnoreCase("")){
                                    mAlbums = list.get(i).getAlbumID();
                                }else {
                                    mAlbums = mAlbums + "," + list.get(i).getAlbumID();
                                }
                            }
                        }
                        if (!mAlbums.equalsIgnoreCase("")){
                            UtilImageDelete.imageDelete(getActivity(),
                                    mAlbums, onSwipeToRefresh);
                        }
                        break;
                    case 6:
                        // Shares only the first checked album; the break stops the loop after one
                        // share.
                        for(int i=0; i<list.size(); i++){
                            if (list.get(i).getChecked()){
                                UtilImageShare.imageShare(getActivity(), list.get(i).getAlbumID());
                                break;
                            }
                        }
                        break;
                    case 12:
                    case 14:
                        // Builds comma lists of the ids and names of checked albums; mCheckItem
                        // ends up as the last checked item.
                        String mEditAlbums = "";
                        String mEditAlbumNames = "";
                        ItemFile mCheckItem = new ItemFile();
                        for(int i=0; i<list.size(); i++){
                            if (list.get(i).getChecked()){
                                mCheckItem = list.get(i);
                                if (mEditAlbums.equalsIgnoreCase("")){
                                    mEditAlbums = list.get(i).getAlbumID();
                                    mEditAlbumNames = list.get(i).getName();
                                }else {
                                    mEditAlbums = mEditAlbums + "," + list.get(i).getAlbumID();
                                    mEditAlbumNames = mEditAlbumNames + "," + list.get(i).getName();
                                }
                            }
                        }
                        if (!mEditAlbums.equalsIgnoreCase("")){
                            AlbumConfig.setName(mEditAlbumNames);

                            Intent edit_album_intent = new Intent();
                            edit_album_intent.setClass(getActivity(), AlbumEditor.class);
                            edit_album_intent.putExtra("isNew", false);
                            edit_album_intent.putExtra("isAlbum", true);
                            // One album (no comma) passes the item and its id; several pass the
                            // whole id list as the browse id and an empty albumId. Request code 12
                            // returns to the activity.
                            if (!mEditAlbums.contains(",")) {
                                AlbumConfig.setBrowseAlbumId(mCheckItem.getAlbumID());
                                edit_album_intent.putExtra("album_item", mCheckItem);
                                edit_album_intent.putExtra("albumId", mCheckItem.getAlbumID());
                            }else {
                                AlbumConfig.setBrowseAlbumId(mEditAlbums);
                                edit_album_intent.putExtra("albumId", "");
                            }
                            getActivity().startActivityForResult(edit_album_intent, 12);
                        }

                        break;
                }
                break;
        }
    }

    /**
     * Binds the fragment's album list to grid tiles; checked state is stored on the ItemFile
     * objects themselves, so the fragment and adapter loops read and write the same flags.
     */
    public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.ViewHolder>{
        public ArrayList<ItemFile> list;

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            super.onDetachedFromRecyclerView(recyclerView);
        }

        public class ViewHolder extends RecyclerView.ViewHolder{
            public RelativeLayout image_content_layout;
            public LinearLayout layout_info;
            public ImageView layout_mask;
            public TextView image_count;
            public TextView mTitle;
            public ImageView mImage;
            public ImageView item_video;
            public ImageView item_check_box;
            public ImageView ic_image_count;

            public ViewHolder(View view, int viewType){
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

        public PhotoAdapter(ArrayList<ItemFile> list){
            setList(list);
        }

        /**
         * Stores the given list by reference, without copying; checks are recounted only while in
         * check mode.
         */
        public void setList(ArrayList<ItemFile> list){
            this.list = list;
            if(mCheckMode) {
                updateCheckCount(list);
            }
        }

        public ArrayList<ItemFile> getList(){
            return list;
        }

        /**
         * Unchecks every item, rebinds all tiles and recounts.
         */
        public void resetCheckMode(){
            if (list != null){
                for(int i=0; i<list.size(); i++){
                    if (list.get(i).getChecked()){
                        list.get(i).setChecked(!list.get(i).getChecked());
                    }
                }
                notifyDataSetChanged();
                updateCheckCount(list);
            }
        }

        /**
         * Sets every item to the fragment's mCheckAll, so callers set mCheckAll first;
         * onPostExecute sets it to false and calls this to clear all selections before a reload.
         */
        public void setCheckAll(){
            if (list != null){
                for(int i=0; i<list.size(); i++){
                    list.get(i).setChecked(mCheckAll);
                }
                notifyDataSetChanged();
                updateCheckCount(list);
            }
        }

        @Override
        public long getItemId(int position) {
            // Stable ids are the hash of the album id, so the same album keeps its id across
            // reloads and the item animator can match tiles.
            return list.get(position).getAlbumID().hashCode();
        }

        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType){
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_album, viewGroup, false);
            final ViewHolder vhPhoto = new ViewHolder(view, viewType);

            vhPhoto.mImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Long press opens the menu for the item at the holder's current position.
                    showLongPressMenuDialog(getActivity(), list.get(vhPhoto.getLayoutPosition()));
                    return true;
                }
            });

            vhPhoto.mImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time because holders are reused for other
                    // items.
                    final int mPos = vhPhoto.getLayoutPosition();
                    ItemFile item = list.get(mPos);
                    if(mCheckMode){
                        if(!mSingleChoiceMode){
                            item.setChecked(!item.getChecked());
                            // Album flagged "1" cannot be selected while editing
                            if (mMenuActionType == 12 && item.getFlag().equalsIgnoreCase("1")) {
                                item.setChecked(false);
                            }
                        }else {
                            // Single choice first unchecks every other item; tapping an item that
                            // is already checked unchecks it in this loop and re-checks it below,
                            // so it stays selected.
                            for (int i=0; i<list.size(); ++i) {
                                if (list.get(i).getChecked()) {
                                    list.get(i).setChecked(!list.get(i).getChecked());
                                    notifyItemChanged(i);
                                }
                            }

                            item.setChecked(!item.getChecked());
                            // Album flagged "1" cannot be selected while editing
                            if (mMenuActionType == 12 && item.getFlag().equalsIgnoreCase("1")) {
                                item.setChecked(false);
                            }
                        }

                        // Finds the lowest privilege among checked items, starting from 4; for
                        // example, checked items with "2" and "3" give 2. The values must be
                        // numeric, or parseInt throws.
                        int minPrivilege = 4;
                        for(int i=0; i<list.size(); i++){
                            if (list.get(i).getChecked() && Integer.parseInt(list.get(i).getPrivilege()) < minPrivilege){
                                minPrivilege = Integer.parseInt(list.get(i).getPrivilege());
                            }
                        }
                        // Only user accounts have the FAB enabled or disabled by privilege; other
                        // accounts just refresh the tile and the count.
                        if (!UserPrivilege.isUserAccount()){
                            notifyItemChanged(mPos);
                            updateCheckCount(list);
                        }else{
                            // Read-only blocks types 2, 4, 10 and 12, and upload blocks 4, 10 and
                            // 12, by greying out and disabling the action FAB; any other minimum
                            // re-enables it.
                            if(String.valueOf(minPrivilege).equalsIgnoreCase(UserPrivilege.READ_ONLY)){
                                switch (mMenuActionType) {
                                    case 2:
                                    case 4:
                                    case 10:
                                    case 12:
                                        fab_action1.setColorNormal(getActivity().getResources().getColor(R.color.fab_action_press));
                                        fab_action1.setEnabled(false);
                                        break;
                                }
                            } else if(String.valueOf(minPrivilege).equalsIgnoreCase(UserPrivilege.UPLOAD)){
                                switch (mMenuActionType){
                                    case 4:
                                    case 10:
                                    case 12:
                                        fab_action1.setColorNormal(getActivity().getResources().getColor(R.color.fab_action_press));
                                        fab_action1.setEnabled(false);
                                        break;
                                }
                            }else {
                                fab_action1.setColorNormal(getActivity().getResources().getColor(R.color.fab_action));
                                fab_action1.setEnabled(true);
                            }

                            notifyItemChanged(mPos);
                            updateCheckCount(list);
                        }
                    }else {
                        // Outside check mode, a password album not yet verified with privilege 0
                        // asks for the password; any other album is opened through the navigation
                        // broadcast.
                        if(item.getAccess().equalsIgnoreCase("password") &&
                           !mGlobal.isAlbumVerified(item.getAlbumID()) &&
                           Integer.parseInt(item.getPrivilege()) == 0){
                            showPasswordVerifierDialog(item);
                        }else {
                            Intent intent = new Intent("aifoto_navigate");
                            intent.putExtra("action", BroadcastType.ACTION.go_foto.name());
                            intent.putExtra("albumPath", item.getAlbumID());
                            intent.putExtra("albumName", item.getName());
                            intent.putExtra("item", item);
                            getActivity().sendBroadcast(intent);
                        }
                    }
                }
            });
            return vhPhoto;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position){
            if (list != null){
                ItemFile item = list.get(position);
                Context context = viewHolder.itemView.getContext();
                // Tiles are square, each side one column wide; the info band is a fifth of that.
                // For example, a width of 300 gives a 300x300 image and a 300x60 band. Layout
                // errors are printed and binding goes on.
                int height = getPhotoLayoutWidth(context);
                try{
                    RelativeLayout.LayoutParams params_info_content = new RelativeLayout.LayoutParams(
                            getPhotoLayoutWidth(context),
                            height/5);
                    params_info_content.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params_info_content.addRule(RelativeLayout.BELOW, R.id.album_image_content_layout);
                    viewHolder.layout_info.setLayoutParams(params_info_content);

                    RelativeLayout.LayoutParams params_image = new RelativeLayout.LayoutParams(
                            getPhotoLayoutWidth(context),
                            height);
                    viewHolder.mImage.setLayoutParams(params_image);
                    viewHolder.image_content_layout.setLayoutParams(params_image);

                    RelativeLayout.LayoutParams params_mask = new RelativeLayout.LayoutParams(
                            getPhotoLayoutWidth(context),
                            height);
                    params_mask.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.album_layout_info);
                    params_mask.addRule(RelativeLayout.ALIGN_TOP, R.id.album_image_content_layout);
                    viewHolder.layout_mask.setLayoutParams(params_mask);
                }catch (Exception e){
                    e.printStackTrace();
                }

                // Locked albums show a lock icon instead of a thumbnail until they are verified.
                if (item.getAccess().equalsIgnoreCase("password") &&
                        !mGlobal.isAlbumVerified(item.getAlbumID()) &&
                         item.getPrivilege().equalsIgnoreCase(UserPrivilege.NO_PRIVILEGE)) {
                    viewHolder.mImage.setImageDrawable(getResources().getDrawable(R.drawable.status_lock_press));
                }else {
                    String mAlbumId = item.getAlbumID();
                    // A non-empty album path replaces the album id in the thumbnail URL; the mtime
                    // query makes a changed photo produce a new URL.
                    if (!item.getAlbumPath().equalsIgnoreCase("")){
                        mAlbumId = item.getAlbumPath();
                    }
                    String mUrl = WebServer.getIpUrl() +
                            "/photo-gallery/api/photo/image" + File.separator +
                            mAlbumId + File.separator +
                            item.getPhotoID() +
                            "?size=M&mtime="+item.getMTime();

                    // The count badge and its icon are hidden when the album holds "0" photos.
                    if (!item.getPhotos().equalsIgnoreCase("0")){
                        viewHolder.image_count.setVisibility(View.VISIBLE);
                        viewHolder.ic_image_count.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.image_count.setVisibility(View.GONE);
                        viewHolder.ic_image_count.setVisibility(View.GONE);
                    }

                    // A literal "null" photo id shows the unknown-status drawable instead of
                    // loading an image.
                    if(item.getPhotoID().equalsIgnoreCase("null")){
                        viewHolder.mImage.setImageDrawable(getResources().getDrawable(R.drawable.status_unknown_press));
                    }else {
                        // The tag records which photo id the view shows, so a rebind for the same
                        // photo skips displayImage and the image does not reload.
                        if (viewHolder.mImage.getTag() == null){
                            mImageLoader.displayImage(mUrl, viewHolder.mImage, mDisplayImageOptions, mAnimateFirstDisplayListener);
                            viewHolder.mImage.setTag(item.getPhotoID());
                        }else {
                            if (!viewHolder.mImage.getTag().equals(item.getPhotoID())) {
                                mImageLoader.displayImage(mUrl, viewHolder.mImage, mDisplayImageOptions, mAnimateFirstDisplayListener);
                                viewHolder.mImage.setTag(item.getPhotoID());
                            }
                        }
                    }
                }

                // Only flag "0" albums show their own name; any other flag shows the uncategorized
                // label.
                if (item.getFlag().equalsIgnoreCase("0"))
                    viewHolder.mTitle.setText(item.getName());
                else
                    viewHolder.mTitle.setText(R.string.UNCATEGORIZED_ALBUM);

                // Counts above 999 show as "999+"; for example, "1500" displays "999+". The value
                // must parse as an integer.
                viewHolder.image_count.setText((Integer.parseInt(item.getPhotos()) > 999)? "999+" : item.getPhotos());

                if(item.getCodec().equalsIgnoreCase("dir")){
                    viewHolder.layout_info.setVisibility(View.VISIBLE);
                }else {
                    viewHolder.layout_info.setVisibility(View.GONE);
                }

                // In check mode every tile gets a mask, dark when checked and light when not; in
                // edit mode (12), albums whose flag is not "0" hide the check box.
                if (mCheckMode){
                    viewHolder.layout_mask.setVisibility(View.VISIBLE);
                    if (mMenuActionType == 12) {
                        if (item.getFlag().equalsIgnoreCase("0")) {
                            viewHolder.item_check_box.setVisibility(View.VISIBLE);
                            if (item.getChecked()) {
                                viewHolder.item_check_box.setImageResource(R.drawable.ic_file_checked);
                                viewHolder.layout_mask.setBackgroundColor(getResources().getColor(R.color.black_40));
                            } else {
                                viewHolder.item_check_box.setImageResource(R.drawable.ic_file_unchecked);
                                viewHolder.layout_mask.setBackgroundColor(getResources().getColor(R.color.white_40));
                            }
                        } else {
                            viewHolder.item_check_box.setVisibility(View.INVISIBLE);
                            viewHolder.item_check_box.setImageResource(R.drawable.ic_file_unchecked);
                            viewHolder.layout_mask.setBackgroundColor(getResources().getColor(R.color.white_40));
                        }
                    } else {
                        viewHolder.item_check_box.setVisibility(View.VISIBLE);
                        if (item.getChecked()) {
                            viewHolder.item_check_box.setImageResource(R.drawable.ic_file_checked);
                            viewHolder.layout_mask.setBackgroundColor(getResources().getColor(R.color.black_40));
                        } else {
                            viewHolder.item_check_box.setImageResource(R.drawable.ic_file_unchecked);
                            viewHolder.layout_mask.setBackgroundColor(getResources().getColor(R.color.white_40));
                        }
                    }
                }else {
                    viewHolder.item_check_box.setVisibility(View.GONE);
                    viewHolder.layout_mask.setVisibility(View.INVISIBLE);
                }

                // The video marker is always hidden on album tiles.
                viewHolder.item_video.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount(){
            return (list == null)? 0 : list.size();
        }
    }

    private class TaskGetAlbumList extends CGIController.TaskGetAlbumList {

        public TaskGetAlbumList(CGIController cgiController, String keyword, String start, String limit, String order) {
            // The superclass is an inner class of CGIController, so its constructor must be called
            // on a CGIController instance with this qualified super call.
            cgiController.super(keyword, start, limit, order);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner is shown only when no adapter exists yet; later loads show it through
            // the swipe gesture instead.
            if (mPhotoAdapter == null){
                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(true);
                    }
                });
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A cancelled task counts as a failure: the spinner is stopped and the current list is
            // left as it was.
            if (isCancelled()) {
                success = false;
            }
            if (!success) {
                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
                return;
            }

            // album_list and total are fields of the superclass, filled by its request.
            listSize = album_list.size();
            FragmentOnline.this.total = this.total;

            if (mPhotoAdapter != null) {
                // All checks are cleared before the swap, so no selection carries over to the new
                // item objects.
                mCheckAll = false;
                mPhotoAdapter.setCheckAll();
                ArrayList<ItemFile> list = mPhotoAdapter.getList();

                // Drop cached thumbnails of photos whose modification time changed
                for(int i=0; i<mPhotoAdapter.getList().size(); i++){
                    ItemFile mOldItemFile = mPhotoAdapter.getList().get(i);
                    for (int j=0; j<album_list.size(); j++) {
                        ItemFile mNewFile = album_list.get(j);
                        if (mNewFile.getPhotoID().equalsIgnoreCase(mOldItemFile.getPhotoID()) &&
                                !mNewFile.getMTime().equalsIgnoreCase(mOldItemFile.getMTime())){
                            String mUri = WebServer.getIpUrl() +
                                    "/photo-gallery/api/photo/image" + File.separator +
                                    mOldItemFile.getAlbumID() + File.separator +
                                    mOldItemFile.getPhotoID() +
                                    "?size=M&mtime=" + mOldItemFile.getMTime();
                            // The old file is found by the old URL's hashCode under the external
                            // cache directory, so the next bind fetches the new image.
                            File mCachedFile = new File(getActivity().getExternalCacheDir().getPath() + File.separator + mUri.hashCode());
                            mCachedFile.delete();
                        }
                    }
                }

                mPhotoAdapter.setList(album_list);
                mPhotoAdapter.notifyDataSetChanged();

                // After a size change: if the old list was empty, the saved pixel offset is
                // restored; otherwise the grid goes to the first new item, for example position
                // 100 when 100 items grow to 200.
                if (album_list.size() != list.size()) {
                    if (list.size() == 0) {
                        mRecyclerView.scrollTo(0, mScrollPos);
                    } else {
                        mRecyclerView.scrollToPosition(list.size());
                    }
                }

                onRefresh = false;
            }else {
                // Only reached when no adapter exists yet; the new adapter gets stable ids, as in
                // setListView.
                mPhotoAdapter = new PhotoAdapter(album_list);
                mPhotoAdapter.setHasStableIds(true);
                mRecyclerView.setAdapter(mPhotoAdapter);
            }

            // Runs after both branches, so the spinner turned on in onPreExecute or by a swipe is
            // always stopped after a successful load.
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Carries the tapped item so that, when the superclass reports success, the album opens with
     * the same broadcast a normal tap sends.
     */
    public class TaskVerifyPassword extends CGIController.TaskVerifyPassword{
        ItemFile item;

        public TaskVerifyPassword(CGIController cgiController, String albumId, String password, String albumName, ItemFile item) {
            cgiController.super(FragmentOnline.this.getActivity(), albumId, password, albumName);
            this.item = item;
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            if (success) {
                Intent intent = new Intent("aifoto_navigate");
                intent.putExtra("action", BroadcastType.ACTION.go_foto.name());
                intent.putExtra("albumPath", item.getAlbumID());
                intent.putExtra("albumName", item.getName());
                intent.putExtra("item", item);
                getActivity().sendBroadcast(intent);
            }
        }
    }

    /**
     * Evicts every current thumbnail from ImageLoader's memory cache, then reloads with a limit
     * that covers the items already shown.
     */
    private class RefreshTask extends AbstractAsyncTask<Void, Void, Void> {
        /**
         * Stays 100 when there is no adapter.
         */
        int limit = 100;

        @Override
        protected Void doInBackground(Void... params) {
            if (mPhotoAdapter != null) {
                for (int i = 0; i < mPhotoAdapter.getList().size(); i++) {
                    ItemFile item = mPhotoAdapter.getList().get(i);
                    String mUrl = WebServer.getIpUrl() +
                            "/photo-gallery/api/photo/image" + File.separator +
                            item.getAlbumID() + File.separator +
                            item.getPhotoID() +
                            "?size=M&mtime=" + item.getMTime();

                    MemoryCacheUtils.removeFromCache(mUrl, ImageLoader.getInstance().getMemoryCache());
                }
                onRefresh = true;
                // Reload as many items as currently shown, rounded up to a multiple of 100
                limit = mPhotoAdapter.getList().size() / 100 * 100;
                // For example, 250 items give 200 + 100 = 300, 200 items give exactly 200, and an
                // empty list gives 0.
                if(mPhotoAdapter.getList().size() % 100 > 0){
                    limit += 100;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The reload reads from the start with the rounded limit and the current keyword and
            // order, so the refreshed grid keeps the same length.
            new TaskGetAlbumList(CGIController.getInstance(getActivity()), mKeyword, mStart, String.valueOf(limit), mOrder)
                    .executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Collects the checked albums into a new download list; only when at least one is checked does
     * it set the local download folder under external storage and start action 20, which queues
     * the downloads.
     */
    public void buildDownloadList() {
        ArrayList<ItemFile> list = mPhotoAdapter.getList();

        mDownloadAlbumList = new ArrayList<>();

        for(int i=0; i<list.size(); i++){
            if (list.get(i).getChecked()){
                mDownloadAlbumList.add(list.get(i));
            }
        }

        if (mDownloadAlbumList.size() > 0) {
            mGlobal.setLocalTargetPath(Environment.getExternalStorageDirectory().toString()+"/AiFoto");
            passDataToFragment(20);
        }
    }
}
