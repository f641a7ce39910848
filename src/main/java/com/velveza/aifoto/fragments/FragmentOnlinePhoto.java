/*
 * Shows the photos of one online album in a grid, loads them from the server in growing pages, and
 * runs multi-select actions on them: download, copy, move, rotate, share, delete, tag and
 * set-cover. Menu actions arrive through passDataToFragment(int), which stores mMenuActionType and
 * usually puts the grid into check mode. The floating buttons then call fabAction, which reads the
 * checked items and either acts at once or broadcasts a request for a target. In the second case
 * it waits for a later passDataToFragment call (16, 17 or 20), and fields such as mSrcAlbum,
 * mActionPhotos and mDownloadList carry the selection between the two calls. The first load,
 * RefreshTask and the scroll listener all ask TaskGetPhotoList for the list from the start with
 * some limit, and its result replaces PhotoAdapter's list as a whole.
 */
package com.velveza.aifoto.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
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
import com.velveza.aifoto.MainActivity;
import com.velveza.aifoto.R;
import com.velveza.aifoto.UploadActivity;
import com.velveza.aifoto.album_edit.AlbumConfig;
import com.velveza.aifoto.album_edit.AlbumEditor;
import com.velveza.aifoto.beans.BroadcastType;
import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.beans.Order;
import com.velveza.aifoto.cgis.CGIController;
import com.velveza.aifoto.photo_edit.TagEditor;
import com.velveza.aifoto.recyclerview.fastscroller.CustomRecyclerViewFastScroller;
import com.velveza.aifoto.utilities.AsyncImageFileLoader;
import com.velveza.aifoto.utilities.UtilAlbumCover;
import com.velveza.aifoto.utilities.UtilImageCopyMove;
import com.velveza.aifoto.utilities.UtilImageDelete;
import com.velveza.aifoto.utilities.UtilImageShare;
import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.library.login.UserPrivilege;
import com.velveza.library.login.WebServer;
import com.velveza.task.database.TaskDBHelper;
import com.velveza.task.define.TaskInfo;
import com.velveza.ui.downloadhelper.DownloadHelper;
import com.velveza.ui.utilities.UITool;
import com.velveza.ui.widgets.CustomFloatingActionButton;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import xyz.danoz.recyclerviewfastscroller.calculation.progress.ScrollProgressCalculator;

public class FragmentOnlinePhoto extends FragmentRoot {

    /**
     * Application object cast from the activity's application context; it holds the online and
     * local target paths used by upload, copy/move and download.
     */
    private Global mGlobal;
    private View mFragmentView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Null until the first successful TaskGetPhotoList, so several methods use it as the "first
     * load done" flag.
     */
    private PhotoAdapter mPhotoAdapter;
    /**
     * Only the load-more path in the scroll listener stores its task here, so that a newer
     * load-more can cancel a running one; the first load and refreshes are not tracked in this
     * field.
     */
    private TaskGetPhotoList mTaskGetPhotoList;
    private RefreshTask mRefreshTask;
    private CustomRecyclerViewFastScroller mFastScroller;

    /**
     * Paging parameters sent to the server. mStart stays "0" in every call shown, so each request
     * fetches the list from its beginning and paging works by raising the limit instead; mLimit is
     * both the first request size and the step added on each load-more.
     */
    private String mStart = "0";
    private String mLimit = "100";
    private String mKeyword = "";
    private String mAlbumId;
    /**
     * Replaced in init by getDefinedOrder and later by menu actions 23 to 26; RefreshTask and
     * load-more reuse whatever value it holds.
     */
    private String mOrder = "name_asc";

    /**
     * Both are set from the last successful load, and the scroll listener stops asking for more
     * once they are equal. Both start at 0, so no load-more can start before the first list
     * arrives.
     */
    private int listSize = 0;
    private int total = 0;
    /**
     * Pending selection for copy, move and rotate, written by fabAction and read by
     * passDataToFragment or the rotate utility. An empty string means "nothing selected", which is
     * why the code tests equalsIgnoreCase(""); each consumer resets them to "" after use so the
     * next selection does not append to the old one.
     */
    private String mSrcAlbum = "";
    private String mDstAlbum = "";
    private String mActionPhotos = "";
    /**
     * Set just before a load-more task starts and cleared when any TaskGetPhotoList finishes, so
     * scrolling cannot queue a second load-more while one is in flight.
     */
    private boolean mIsLoading = false;

    /**
     * Filled by buildDownloadList and read, then cleared, by action 20; it stays null until
     * buildDownloadList has run at least once, so action 20 depends on that order.
     */
    private ArrayList<ItemFile> mDownloadList;

    /**
     * The order of the calls matters: init sets mGlobal and mOrder before anything uses them,
     * findViews must run before setViews and setFABListener touch the views, and setListView needs
     * the layout manager that setViews installs before it starts the first load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        mFragmentView = inflater.inflate(R.layout.layout_fragment, container, false);

        init();

        findViews(mFragmentView);

        setViews();

        setListView();

        setFABListener();

        return mFragmentView;

    }

    /**
     * Reads the saved sort order so the first request already uses it, and clears the loading flag
     * in case the fragment's view is being rebuilt.
     */
    @Override
    protected void init(){

        super.init();

        mGlobal = (Global) getActivity().getApplicationContext();

        mOrder = getDefinedOrder();

        mIsLoading = false;

    }

    /**
     * The grid's column count depends on the configuration, so the span count is recomputed here.
     * notifyDataSetChanged is needed as well, because onBindViewHolder sizes each cell from
     * getPhotoLayoutWidth and existing cells would otherwise keep their old size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // mContext comes from the base class and may not be set yet; getContext() is the fallback.
        if(mContext != null) {
            ((GridLayoutManager) mLayoutManager).setSpanCount(getPhotoLines(mContext));
        } else {
            ((GridLayoutManager) mLayoutManager).setSpanCount(getPhotoLines(getContext()));
        }

        if(mPhotoAdapter != null){
            mPhotoAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Looks up the floating buttons, fast scroller, swipe layout and grid. It casts the host to
     * MainActivity, so the fragment must be attached to one.
     */
    private void findViews(View view){

        fab_take_photo = (CustomFloatingActionButton)view.findViewById(R.id.fab);
        fab_take_photo.setIcon(R.drawable.ic_camera_fab_upload);
        // The upload-camera icon set just above stays only for the admin session or for a
        // privilege of MANAGER or UPLOAD; any other user gets the plain camera icon.
        if(!UserPrivilege.getUserSessionId().equalsIgnoreCase(UserPrivilege.ADMIN_ACCOUNT) && !((MainActivity)getActivity()).mPrivilege.equalsIgnoreCase(UserPrivilege.MANAGER) && !((MainActivity)getActivity()).mPrivilege.equalsIgnoreCase(UserPrivilege.UPLOAD)) {
            setFabIcon(fab_take_photo, R.drawable.ic_camera_fab);
        }

        fab_action1 = (CustomFloatingActionButton)view.findViewById(R.id.fab_action1);
        fab_action2 = (CustomFloatingActionButton)view.findViewById(R.id.fab_action2);
        fab_action3 = (CustomFloatingActionButton)view.findViewById(R.id.fab_action3);
        fab_cancel = (CustomFloatingActionButton)view.findViewById(R.id.fab_cancel);

        fab_cancel = (CustomFloatingActionButton)view.findViewById(R.id.fab_cancel);
        fab_cancel.setIcon(R.drawable.fab_cancel);

        mFastScroller = (CustomRecyclerViewFastScroller)view.findViewById(R.id.recycler_view_fast_scroller);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.main_list);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        
    }

    /**
     * Installs the grid layout manager and wires pull-to-refresh to the same listener that menu
     * actions use for reloading.
     */
    private void setViews(){

        setRecyclerViewManager();

        mSwipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_red_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light);
        mSwipeRefreshLayout.setOnRefreshListener(onSwipeToRefresh);

    }

    /**
     * One listener serves all five buttons and routes by view id into fabAction.
     */
    private void setFABListener(){

        View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are dropped while the list is refreshing, so an action cannot act on a
                // list that is about to be replaced.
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

    /**
     * Builds a GridLayoutManager whose span count comes from getPhotoLines; onConfigurationChanged
     * and onScrolled cast mLayoutManager back to GridLayoutManager, so it must stay that type.
     */
    private void setRecyclerViewManager() {
        if(mContext != null) {
            mLayoutManager = new GridLayoutManager(mContext, getPhotoLines(mContext));
        } else {
            mLayoutManager = new GridLayoutManager(getContext(), getPhotoLines(getContext()));
        }
        // Fixed size tells RecyclerView that content changes do not change the view's own size, so
        // it can skip a relayout of the grid.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
    }

    /**
     * Without arguments nothing is loaded and neither the fast scroller nor the scroll listener is
     * attached.
     */
    private void setListView(){

        if(getArguments() != null){
            // The "albumPath" argument is used as the album id for every server request and for
            // copy/move targets.
            mAlbumId = getArguments().getString("albumPath");

            // First page: start "0", limit "100", empty keyword and the current order. The task is
            // not stored in mTaskGetPhotoList, so load-more cannot cancel it.
            new TaskGetPhotoList(CGIController.getInstance(getActivity()),
                    mAlbumId,
                    mKeyword,
                    mStart,
                    mLimit,
                    mOrder).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);

            mRecyclerView.setItemAnimator(new DefaultItemAnimator());

            mFastScroller.setRecyclerView(mRecyclerView);

            mRecyclerView.addOnScrollListener(onListScroll);

        }

    }

    /**
     * Marks as checked each list entry whose photo id matches the given item, ignoring case, and
     * redraws only those rows before updating the checked-count display.
     */
    @Override
    public void passDataToFragment(ItemFile item){

        for(int i=0;i<mPhotoAdapter.getList().size();i++) {
            if (item.getPhotoID().equalsIgnoreCase(mPhotoAdapter.getList().get(i).getPhotoID())) {
                mPhotoAdapter.getList().get(i).setChecked(true);
                mPhotoAdapter.notifyItemChanged(i);
            }
        }

        updateCheckCount(mPhotoAdapter.getList());

    }

    /**
     * Runs the base class handling first. If check mode is on, 29 is ignored and 7 flips check-all
     * over the whole list; both return early. Any other action first leaves check mode, unchecking
     * everything, and is then handled as a fresh action below.
     */
    @Override
    public void passDataToFragment(int actionType){

        super.passDataToFragment(actionType);

        if(mCheckMode) {
            if(actionType == 29){
                return;
            } else if(actionType == 7) {
                setCheckAll(!mCheckAll);
                mPhotoAdapter.setCheckAll();
                return;
            } else {
                // Leaving check mode also turns pull-to-refresh back on, since every check-mode
                // case below turns it off.
                setCheckMode(false);
                setSingleChoiceMode(false);
                mPhotoAdapter.resetCheckMode();
                mSwipeRefreshLayout.setEnabled(true);
            }
        }

        // set menu action type
        this.mMenuActionType = actionType;

        setFabActionType(actionType);

        ItemFile edit_album_item;
        Intent edit_album_intent;
        Intent intent_upload_photo;

        switch(actionType){

            // The multi-select cases share one pattern: enter check mode, redraw so checkboxes
            // appear, give fab_action1 the icon for the chosen action, and lock pull-to-refresh so
            // the list is not replaced while items are being picked.
            case 1:
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                fab_action1.setIcon(R.drawable.fab_download);
                mSwipeRefreshLayout.setEnabled(false);
                break;
            // Upload goes to another activity. The album is stored as the online target path first
            // so the upload knows where to go, and the re-entry with 1001 only runs the common
            // handling above, because no case here matches 1001.
            case 2:
                mGlobal.setOnlineTargetPath(mAlbumId);
                intent_upload_photo = new Intent(getActivity(), UploadActivity.class);
                intent_upload_photo.putExtra(BroadcastType.ACTION.upload_type.name(), BroadcastType.UPLOAD_TYPE.photo.name());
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
            // Rotation mode sets no icon on fab_action1 here. In this mode the adapter keeps
            // videos and GIFs unchecked, and fabAction maps the three buttons to 270, 180 and 90
            // degrees.
            case 5:
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                mSwipeRefreshLayout.setEnabled(false);
                break;
            case 6:
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                fab_action1.setIcon(R.drawable.fab_share);
                mSwipeRefreshLayout.setEnabled(false);
                break;
            case 10:
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                fab_action1.setIcon(R.drawable.fab_delete);
                mSwipeRefreshLayout.setEnabled(false);
                break;
            case 11:
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                fab_action1.setIcon(R.drawable.fab_addtag);
                mSwipeRefreshLayout.setEnabled(false);
                break;
            // Single-choice check mode: a click on one item clears every other check, so at most
            // one item is checked at a time.
            case 14:
                setCheckMode(true);
                setSingleChoiceMode(true);
                mPhotoAdapter.notifyDataSetChanged();
                mSwipeRefreshLayout.setEnabled(false);
                break;
            case 22:
                setCheckMode(true);
                setSingleChoiceMode(true);
                mPhotoAdapter.notifyDataSetChanged();
                fab_action1.setIcon(R.drawable.fab_setcover);
                mSwipeRefreshLayout.setEnabled(false);
                break;
            // Each sort choice only changes mOrder and reloads through the refresh listener, which
            // refetches as many items as are loaded now.
            case 23:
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
            // Plain reload with the current order.
            case 18:
                onSwipeToRefresh.onRefresh();
                break;


            // click paste here
            case 16:

                // Second half of a copy. fabAction (type 3) already collected mSrcAlbum and
                // mActionPhotos and asked for a target; the chosen destination is read from
                // mGlobal.getOnlineTargetPath(). The pending fields are cleared at once so a later
                // selection starts empty. The refresh listener is passed so the list can reload
                // after the copy.
                mMenuActionType = 3;
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                fab_action1.setIcon(R.drawable.fab_copy);
                mSwipeRefreshLayout.setEnabled(false);
                mDstAlbum = mGlobal.getOnlineTargetPath();

                UtilImageCopyMove.getInstance(getActivity()).setActionType(UtilImageCopyMove.TYPE_COPY);
                UtilImageCopyMove.getInstance(getActivity()).imageCopyMove(onSwipeToRefresh, false, mSrcAlbum, mDstAlbum, mActionPhotos);

                mSrcAlbum = "";
                mDstAlbum = "";
                mActionPhotos = "";

                break;
            case 17:

                // Second half of a move: it works like case 16 but with TYPE_MOVE and true as the
                // second argument of imageCopyMove.
                mMenuActionType = 4;
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                fab_action1.setIcon(R.drawable.fab_move);
                mSwipeRefreshLayout.setEnabled(false);
                mDstAlbum = mGlobal.getOnlineTargetPath();

                UtilImageCopyMove.getInstance(getActivity()).setActionType(UtilImageCopyMove.TYPE_MOVE);
                UtilImageCopyMove.getInstance(getActivity()).imageCopyMove(onSwipeToRefresh, true, mSrcAlbum, mDstAlbum, mActionPhotos);

                mSrcAlbum = "";
                mDstAlbum = "";
                mActionPhotos = "";

                break;

            // Opens the album editor for the current album as an existing album (isNew false),
            // with request code 12, so the result goes to the activity and not to this fragment.
            case 21:
                edit_album_item = new ItemFile();
                edit_album_item.setAlbumID(mAlbumId);
                edit_album_intent = new Intent();
                edit_album_intent.setClass(this.getActivity(), AlbumEditor.class);
                edit_album_intent.putExtra("isNew", false);
                AlbumConfig.setBrowseAlbumId(mAlbumId);
                edit_album_intent.putExtra("album_item", edit_album_item);
                edit_album_intent.putExtra("albumId", mAlbumId);
                this.getActivity().startActivityForResult(edit_album_intent, 12);
                break;
            case 20:

                // Second half of a download. It needs mDownloadList from buildDownloadList and
                // uses mGlobal.getLocalTargetPath() as the destination folder. It writes one task
                // row plus one detail row per item, then starts the download helper and clears the
                // list.
                mMenuActionType = 1;
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                fab_action1.setIcon(R.drawable.fab_download);
                mSwipeRefreshLayout.setEnabled(false);

                // A random UUID ties the task row and all its detail rows together.
                String mTaskId = String.valueOf(UUID.randomUUID());
                TaskInfo mTaskInfo = new TaskInfo();

                mTaskInfo.setChildCount(String.valueOf(mDownloadList.size()));
                mTaskInfo.setFileName("Task 1");
                mTaskInfo.setIsComplete("false");
                mTaskInfo.setIsDownload("false");
                mTaskInfo.setMTime(String.valueOf(System.currentTimeMillis()));
                mTaskInfo.setPath("");
                mTaskInfo.setTargetPath("");
                mTaskInfo.setTaskId(mTaskId);
                mTaskInfo.setProgress(0);

                // The child count written here is the number of queued items, for example 3 when
                // three photos were checked.
                TaskDBHelper.getInstance(mGlobal).insertTaskInfo(mTaskId, String.valueOf(mDownloadList.size()), "true", "Task 1", "0", String.valueOf(System.currentTimeMillis()), "");

                for(int i=0;i<mDownloadList.size();i++){

                    ItemFile item = new ItemFile();
                    item = mDownloadList.get(i);

                    // Announces the future local path (target folder plus file name) to
                    // CGIController before each entry is queued.
                    CGIController.getInstance(getActivity()).indicateInstantUploadFile(getActivity(), (mGlobal.getLocalTargetPath() + File.separator + item.getName()));

                    // The download URL depends on the file type: videos use the stream endpoint
                    // with the session cookie as ssid, raw files the raw endpoint, and everything
                    // else the photo endpoint with size=O and the item's mtime.
                    if(UITool.isVideo(item.getName())) {
                        String mUrl = WebServer.getIpUrl() + "/photo-gallery/api/video/video_stream" + File.separator + item.getID() + File.separator + item.getPhotoID() + "?ssid=" + WebServer.cookie.getValue();
                        // The row key is the current time in milliseconds with the loop index and
                        // a type digit appended (0 video, 2 raw, 4 photo); for index 3 a photo key
                        // ends in "34". Keys made in the same millisecond still differ by index or
                        // type.
                        TaskDBHelper.getInstance(mContext).insertTaskDetailInfo(mTaskId, "true", mUrl, item.getName(), mGlobal.getLocalTargetPath(), "false", "0", (String.valueOf(System.currentTimeMillis()) + i + "0"), mUrl);

                        String thumbnailParent = Environment.getExternalStorageDirectory() + "/AiFoto/.Cache/VideoThumbnails";
                        // Videos and raw files also get a thumbnail written into a per-type folder
                        // through TaskGetThumbnails, which runs in parallel with the queued
                        // download.
                        new TaskGetThumbnails(item, thumbnailParent).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);

                    } else if(UITool.isRawType(item.getName())) {

                        String mUrl = WebServer.getIpUrl() + "/photo-gallery/api/raw/raw_image" + File.separator + item.getID() + File.separator + item.getPhotoID();
                        TaskDBHelper.getInstance(mContext).insertTaskDetailInfo(mTaskId, "true", mUrl, item.getName(), mGlobal.getLocalTargetPath(), "false", "0", (String.valueOf(System.currentTimeMillis()) + i + "2"), mUrl);

                        String thumbnailParent = Environment.getExternalStorageDirectory() + "/Android/data/com.velveza.aifoto/cache/.thumbnails";
                        new TaskGetThumbnails(item, thumbnailParent).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);

                    } else {
                        String mUrl = WebServer.getIpUrl() + "/photo-gallery/api/photo/image" + File.separator + item.getID() + File.separator + item.getPhotoID() + "?size=O&mtime=" + item.getMTime();
                        TaskDBHelper.getInstance(mContext).insertTaskDetailInfo(mTaskId, "true", mUrl, item.getName(), mGlobal.getLocalTargetPath(), "false", "0", (String.valueOf(System.currentTimeMillis()) + i + "4"), mUrl);
                    }

                }

                // Called once, after all rows for this task have been inserted, and before
                // initDownload so the helper sees the new rows.
                TaskDBHelper.getInstance(mGlobal).startTransaction();

                DownloadHelper.getInstance(mGlobal).initDownload();

                Toast.makeText(mGlobal, mGlobal.getString(R.string.ADD_TO_TASK_DOWNLOAD, mDownloadList.size()), Toast.LENGTH_SHORT).show();

                // Clearing the list means a repeated action 20 queues an empty task unless
                // buildDownloadList runs again.
                mDownloadList.clear();

                break;
            // Outside check mode, reloads only when this fragment shows the album id held in
            // MainActivity.UPDATE_UPLOAD_TARGET; in check mode the early return above already
            // skipped it.
            case 29:
                if(!mCheckMode && MainActivity.UPDATE_UPLOAD_TARGET.equalsIgnoreCase(mAlbumId)) {
                    onSwipeToRefresh.onRefresh();
                }

                break;

        }

    }

    /**
     * The adapter list is read before anything else, so a button press before the first load
     * completes would fail on the null adapter. The main button sends the camera request;
     * fab_action1 acts by mMenuActionType; fab_action2 only rotates by 180; fab_action3 always
     * rotates by 90.
     */
    @Override
    protected void fabAction(int id){

        ArrayList<ItemFile> list = mPhotoAdapter.getList();

        super.fabAction(id);

        Intent intent_copy;
        Intent intent_move;

        String mAlbum;

        String mTagAlbum;
        String mTagPhotos;

        String mDeletePhotos;


        switch(id){
            // Sends the camera request as an "aifoto_navigate" broadcast with the album path from
            // the arguments, which must be present.
            case R.id.fab:

                String albumPath = getArguments().getString("albumPath");
                Intent intent = new Intent("aifoto_navigate");
                intent.putExtra("action", BroadcastType.ACTION.go_camera.name());
                intent.putExtra("albumPath", albumPath);
                getActivity().sendBroadcast(intent);
                break;

            case R.id.fab_action1:

                switch(mMenuActionType){
                    // Download only collects the checked items and asks for a target folder; the
                    // actual queueing happens later in passDataToFragment(20).
                    case 1:
                        DownloadHelper.getInstance(getActivity());
                        DownloadHelper.setCookie(WebServer.getCookie());
                        buildDownloadList();
                        break;
                    // Builds mActionPhotos as a comma-joined list of "[id,photoId]" pairs, for
                    // example "[A,7],[A,9]" for two checked photos 7 and 9 with id A. mSrcAlbum
                    // ends up holding the album id of the last checked item.
                    case 3:

                        for(int i=0;i<list.size();i++){
                            if(list.get(i).getChecked()){

                                mSrcAlbum = list.get(i).getAlbumID();

                                if(mActionPhotos.equalsIgnoreCase("")){
                                    mActionPhotos = "[" + list.get(i).getID() + "," + list.get(i).getPhotoID() +"]";
                                } else {
                                    mActionPhotos = mActionPhotos + ",[" + list.get(i).getID() + "," + list.get(i).getPhotoID() +"]";
                                }

                            }
                        }

                        // The target request is only broadcast when something was checked; the
                        // "type" extra (3 here, 4 for move) tells the receiver which operation is
                        // waiting, and the pending fields stay set until case 16 or 17 consumes
                        // them.
                        if(!mActionPhotos.equalsIgnoreCase("")){
                            intent_copy = new Intent("action_filter");
                            intent_copy.putExtra("action", BroadcastType.ACTION.set_target_document.name());
                            intent_copy.putExtra("type", 3);
                            getActivity().sendBroadcast(intent_copy);
                        }

                        break;
                    case 4:

                        for(int i=0;i<list.size();i++){
                            if(list.get(i).getChecked()){

                                mSrcAlbum = list.get(i).getAlbumID();

                                if(mActionPhotos.equalsIgnoreCase("")){
                                    mActionPhotos = "[" + list.get(i).getID() + "," + list.get(i).getPhotoID() +"]";
                                } else {
                                    mActionPhotos = mActionPhotos + ",[" + list.get(i).getID() + "," + list.get(i).getPhotoID() +"]";
                                }

                            }
                        }

                        if(!mActionPhotos.equalsIgnoreCase("")){
                            intent_move = new Intent("action_filter");
                            intent_move.putExtra("action", BroadcastType.ACTION.set_target_document.name());
                            intent_move.putExtra("type", 4);
                            getActivity().sendBroadcast(intent_move);
                        }

                        break;
                    // Rotation is done at once, without asking for a target; 270 degrees on this
                    // button. The pending fields are cleared only if something was selected.
                    case 5:

                        for(int i=0;i<list.size();i++){
                            if(list.get(i).getChecked()){
                                mSrcAlbum = list.get(i).getAlbumID();

                                if(mActionPhotos.equalsIgnoreCase("")){
                                    mActionPhotos = "[" + list.get(i).getID() + "," + list.get(i).getPhotoID() +"]";
                                } else {
                                    mActionPhotos = mActionPhotos + ",[" + list.get(i).getID() + "," + list.get(i).getPhotoID() +"]";
                                }

                            }
                        }

                        if(!mActionPhotos.equalsIgnoreCase("")){
                            mUtilImageRotate.imageRotate(onSwipeToRefresh, 270, mSrcAlbum, mActionPhotos, list);
                            mSrcAlbum = "";
                            mActionPhotos = "";
                        }

                        break;
                    // Sharing collects photo ids and the matching items in the same order, and
                    // does nothing when none are checked.
                    case 6:
                        ArrayList<String> mShareQueue = new ArrayList<String>();
                        ArrayList<ItemFile> mShareQueueItems = new ArrayList<ItemFile>();
                        for(int i=0;i<list.size();i++){
                            if(list.get(i).getChecked()){
                                mShareQueue.add(list.get(i).getPhotoID());
                                mShareQueueItems.add(list.get(i));
                            }
                        }

                        if(mShareQueue.size() > 0) {
                            UtilImageShare.imageShare(getActivity(), mShareQueue, mShareQueueItems);
                        }

                        break;
                    // Delete builds the same "[id,photoId]" list as copy but passes an empty album
                    // string, and it reloads through the refresh listener when done.
                    case 10:

                        mAlbum = "";
                        mDeletePhotos = "";

                        for(int i=0;i<list.size();i++){
                            if(list.get(i).getChecked()){

                                if(mDeletePhotos.equalsIgnoreCase("")){
                                    mDeletePhotos = "[" + list.get(i).getID() + "," + list.get(i).getPhotoID() +"]";
                                } else {
                                    mDeletePhotos = mDeletePhotos + ",[" + list.get(i).getID() + "," + list.get(i).getPhotoID() +"]";
                                }

                            }
                        }

                        if(!mDeletePhotos.equalsIgnoreCase("")){
                            UtilImageDelete.imageDelete(getActivity(), mAlbum, mDeletePhotos, onSwipeToRefresh);
                        }

                        break;
                    // mTagAlbum takes the first checked item's id and, from the second checked
                    // item on, that item's album id; mTagPhotos uses the same pair format as copy
                    // and delete.
                    case 11:

                        mTagAlbum = "";
                        mTagPhotos = "";

                        for(int i=0;i<list.size();i++){
                            if(list.get(i).getChecked()){

                                if(mTagAlbum.equalsIgnoreCase("")){
                                    mTagAlbum = list.get(i).getID();
                                } else {
                                    mTagAlbum = list.get(i).getAlbumID();
                                }

                                if(mTagPhotos.equalsIgnoreCase("")){
                                    mTagPhotos = "[" + list.get(i).getID() + "," + list.get(i).getPhotoID() +"]";
                                } else {
                                    mTagPhotos = mTagPhotos + ",[" + list.get(i).getID() + "," + list.get(i).getPhotoID() +"]";
                                }

                            }
                        }

                        if(!mTagPhotos.equalsIgnoreCase("")){
                            Intent intent_tag = new Intent(getActivity(), TagEditor.class);
                            intent_tag.putExtra("tag_album", mTagAlbum);
                            intent_tag.putExtra("tag_photo", mTagPhotos);
                            getActivity().startActivity(intent_tag);
                        }

                        break;
                    // In single-choice mode only one item can be checked, and the inner break
                    // stops after the first checked item anyway.
                    case 22:
                        for(int i=0;i<list.size();i++){
                            if(list.get(i).getChecked()){
                                UtilAlbumCover.getInstance(getActivity()).setAlbumCover(getActivity(), list.get(i), onSwipeToRefresh, true);
                                break;
                            }
                        }
                        break;

                }


                break;

            // fab_action2 has an effect only in rotation mode, where it turns the selection by 180
            // degrees.
            case R.id.fab_action2:

                switch(mMenuActionType){
                    case 5:

                        for(int i=0;i<list.size();i++){
                            if(list.get(i).getChecked()){
                                mSrcAlbum = list.get(i).getAlbumID();

                                if(mActionPhotos.equalsIgnoreCase("")){
                                    mActionPhotos = "[" + list.get(i).getID() + "," + list.get(i).getPhotoID() +"]";
                                } else {
                                    mActionPhotos = mActionPhotos + ",[" + list.get(i).getID() + "," + list.get(i).getPhotoID() +"]";
                                }

                            }
                        }

                        if(!mActionPhotos.equalsIgnoreCase("")){
                            mUtilImageRotate.imageRotate(onSwipeToRefresh, 180, mSrcAlbum, mActionPhotos, list);
                            mSrcAlbum = "";
                            mActionPhotos = "";
                        }

                        break;
                }

                break;

            // fab_action3 rotates by 90 degrees whatever mMenuActionType is, and takes mSrcAlbum
            // from getID() instead of getAlbumID().
            case R.id.fab_action3:

                for(int i=0;i<list.size();i++){
                    if(list.get(i).getChecked()){
                        mSrcAlbum = list.get(i).getID();

                        if(mActionPhotos.equalsIgnoreCase("")){
                            mActionPhotos = "[" + list.get(i).getID() + "," + list.get(i).getPhotoID() +"]";
                        } else {
                            mActionPhotos = mActionPhotos + ",[" + list.get(i).getID() + "," + list.get(i).getPhotoID() +"]";
                        }

                    }
                }

                if(!mActionPhotos.equalsIgnoreCase("")){
                    mUtilImageRotate.imageRotate(onSwipeToRefresh, 90, mSrcAlbum, mActionPhotos, list);
                    mSrcAlbum = "";
                    mActionPhotos = "";
                }

                break;
        }

    }

    // Swipe to refresh action
    private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {

            // Only one RefreshTask runs at a time: a new one is started when none exists or the
            // last is no longer RUNNING, so repeated pulls or menu reloads during a refresh are
            // dropped.
            if(mRefreshTask == null || !mRefreshTask.getStatus().equals(AbstractAsyncTask.Status.RUNNING)){
                mRefreshTask = new RefreshTask();
                mRefreshTask.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
            }

        }
    };

    /**
     * Reloads the grid while keeping as many items as are currently shown. The background step
     * drops stale thumbnails from memory and sizes the request; the UI step starts
     * TaskGetPhotoList.
     */
    private class RefreshTask extends AbstractAsyncTask<Void, Void, Void> {

        /**
         * Default used when no adapter exists; onPostExecute then skips the reload anyway.
         */
        int limit = 100;

        @Override
        protected Void doInBackground(Void... params) {

            if(mPhotoAdapter != null) {
                // Evicts each item's medium-size URL from ImageLoader's memory cache so rebinding
                // after the reload fetches the image again instead of showing a cached copy.
                for(int i=0;i<mPhotoAdapter.getList().size();i++){
                    ItemFile item = mPhotoAdapter.getList().get(i);
                    String mUrl = WebServer.getIpUrl() + "/photo-gallery/api/photo/image" + File.separator + item.getID() + File.separator + item.getPhotoID() + "?size=M&mtime=" + item.getMTime();
                    MemoryCacheUtils.removeFromCache(mUrl, ImageLoader.getInstance().getMemoryCache());
                }
                // Rounds the item count up to a multiple of 100: 250 gives 250/100*100 = 200, and
                // 250 % 100 = 50 > 0 adds 100, so 300. Exactly 200 stays 200, and an empty list
                // gives 0.
                limit = (mPhotoAdapter.getList().size() / 100 * 100);
                if(mPhotoAdapter.getList().size() % 100 > 0) {
                    limit += 100;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // No reload before the first list exists, since the first load is still the one in
            // charge.
            if(mPhotoAdapter != null) {
                new TaskGetPhotoList(CGIController.getInstance(getActivity()),
                        mAlbumId,
                        mKeyword,
                        mStart,
                        String.valueOf(limit),
                        mOrder).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
            }

        }
    }

    /**
     * Copies the checked items into a new mDownloadList, so a new selection always replaces the
     * previous one. The target request is broadcast with type 1 only when at least one item is
     * checked.
     */
    private void buildDownloadList(){

        mDownloadList = new ArrayList<ItemFile>();
        ArrayList<ItemFile> list = mPhotoAdapter.getList();

        for(int i=0;i<list.size();i++){
            if(list.get(i).getChecked()){
                mDownloadList.add(list.get(i));
            }
        }

        if(mDownloadList.size() > 0) {
            Intent intent_download = new Intent("action_filter");
            intent_download.putExtra("action", BroadcastType.ACTION.set_target_document.name());
            intent_download.putExtra("type", 1);
            getActivity().sendBroadcast(intent_download);
        }

    }

    /**
     * Asks for an album password and, on OK, checks it on the server with the item's album id and
     * name; Cancel just closes the dialog.
     */
    private void showPasswordVerifierDialog(final ItemFile item){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(getResources().getLayout(R.layout.dialog_password_verifier), null);
        builder.setView(view);
        builder.setTitle(null);

        TextView title = (TextView)view.findViewById(R.id.dialog_title);
        final EditText mVerifyPassword = (EditText)view.findViewById(R.id.dialog_verify_password);

        title.setText(R.string.REQUIRE_PWD);

        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                new TaskVerifyPassword(CGIController.getInstance(getActivity()), item.getAlbumID(), mVerifyPassword.getText().toString(), item.getName(), item).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        AlertDialog mAlertDialog = builder.create();
        mAlertDialog.show();

    }

    /**
     * Adds one step to the base password check: a successful check reloads the list so the
     * unlocked album shows with its new privilege.
     */
    public class TaskVerifyPassword extends CGIController.TaskVerifyPassword {

        public TaskVerifyPassword(CGIController cgiController, String mAlbumId, String mPassword, String mAlbumName, ItemFile item) {
            cgiController.super(getActivity(), mAlbumId, mPassword, mAlbumName);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if(success){
                onSwipeToRefresh.onRefresh();
            }

        }

    }

    /**
     * Binds the base list request to this fragment's views. success and photo_list come from the
     * base task, and the result either creates the adapter or replaces its list.
     */
    private class TaskGetPhotoList extends CGIController.TaskGetPhotoList {

        public TaskGetPhotoList(CGIController cgiController, String mAlbumId, String keyword, String start, String limit, String order){ cgiController.super(mAlbumId, keyword, start, limit, order); }

        @Override
        protected void onPreExecute(){

            super.onPreExecute();

            // The spinner is shown only for the first load. The call is posted because
            // setRefreshing on SwipeRefreshLayout before it has been laid out does not show the
            // indicator.
            if(mPhotoAdapter == null){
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

            // Cleared whatever the outcome, so a failed or cancelled load-more does not block the
            // next one.
            mIsLoading = false;

            // A cancelled load-more counts as a failure: it only stops the spinner and leaves the
            // current list unchanged.
            if(isCancelled()){
                success = false;
            }

            if(!success) {

                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });

            } else {

                // These values feed the load-more check: once the loaded count equals the total
                // from the server, scrolling stops requesting more.
                listSize = photo_list.size();
                FragmentOnlinePhoto.this.total = total;

                if(mPhotoAdapter != null){

                    // Turning check-all off and applying it unchecks every item in the old list
                    // before it is replaced, and resets the button states and the count.
                    mCheckAll = false;
                    mPhotoAdapter.setCheckAll();

                    ArrayList<ItemFile> list = mPhotoAdapter.getList();

                    // For each photo present in both lists whose mtime changed, deletes the file
                    // in the external cache dir named by the hashCode of the old medium-size URL,
                    // so the new version is fetched instead of the cached one.
                    for(int i=0;i<mPhotoAdapter.getList().size();i++) {
                        ItemFile mOldItemFile = mPhotoAdapter.getList().get(i);
                        for(int j=0;j<photo_list.size();j++) {
                            ItemFile mNewFile = photo_list.get(j);
                            if(mNewFile.getPhotoID().equalsIgnoreCase(mOldItemFile.getPhotoID())){
                                if(!mNewFile.getMTime().equalsIgnoreCase(mOldItemFile.getMTime())){
                                    String mUri = WebServer.getIpUrl() + "/photo-gallery/api/photo/image" + File.separator + mOldItemFile.getAlbumID() + File.separator + mOldItemFile.getPhotoID() + "?size=M&mtime=" + mOldItemFile.getMTime();
                                    File mCachedFile = new File(getActivity().getExternalCacheDir().getPath() + File.separator + mUri.hashCode());
                                    mCachedFile.delete();
                                }
                            }
                        }
                    }

                    // The new list replaces the old one as a whole; with stable ids RecyclerView
                    // can still keep rows whose id did not change.
                    mPhotoAdapter.setList(photo_list);
                    mPhotoAdapter.notifyDataSetChanged();

                    // After a load-more the list is longer, so the grid scrolls to the old size,
                    // which is the first new item; a refresh that returns the same count does not
                    // move the view.
                    if(photo_list.size() != list.size()){
                        mRecyclerView.scrollToPosition(list.size());
                    }

                } else {
                    // setHasStableIds must be set before setAdapter, because RecyclerView refuses
                    // to change it while the adapter has registered observers.
                    mPhotoAdapter = new PhotoAdapter(photo_list);
                    mPhotoAdapter.setHasStableIds(true);
                    mRecyclerView.setAdapter(mPhotoAdapter);
                }

                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });

            }

        }

    }

    /**
     * Grid adapter over ItemFile entries that may be photos, videos or sub-albums (codec "dir").
     * Check state lives on the items themselves, so it is lost when the list is replaced, and the
     * fragment's mCheckMode, mSingleChoiceMode and mMenuActionType control how rows look and
     * respond.
     */
    public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.ViewHolder> {

        public ArrayList<ItemFile> list;

        public class ViewHolder extends RecyclerView.ViewHolder {

            public LinearLayout layout_info;
            public LinearLayout layout_mask;
            public TextView image_count;
            public TextView mTitle;
            public ImageView mImage;
            public ImageView ic_image_count;
            public ImageView item_check_box;
            public ImageView item_video;
            public ImageView item_comment;

            public ViewHolder(View view, int viewType) {

                super(view);

                layout_info = (LinearLayout) view.findViewById(R.id.layout_info);
                layout_mask = (LinearLayout) view.findViewById(R.id.layout_mask);

                image_count = (TextView) view.findViewById(R.id.image_count);
                mTitle = (TextView) view.findViewById(R.id.title);
                mImage = (ImageView) view.findViewById(R.id.image);

                ic_image_count = (ImageView) view.findViewById(R.id.ic_image_count);
                item_check_box = (ImageView) view.findViewById(R.id.item_check_box);

                item_video = (ImageView) view.findViewById(R.id.item_video);

                item_comment = (ImageView) view.findViewById(R.id.item_comment);

            }
        }

        public PhotoAdapter(ArrayList<ItemFile> list) {
            setList(list);
        }

        /**
         * Keeps the given list itself, not a copy; in check mode the count display is updated so
         * it matches the new list.
         */
        public void setList(ArrayList<ItemFile> list) {
            this.list = list;

            if(mCheckMode){
                updateCheckCount(list);
            }

        }

        public ArrayList<ItemFile> getList() {
            return this.list;
        }

        /**
         * Unchecks every item and redraws; with a null list it does nothing, not even a count
         * update.
         */
        public void resetCheckMode() {
            if(list != null) {
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getChecked()) {
                        list.get(i).setChecked(!list.get(i).getChecked());
                    }
                }
                notifyDataSetChanged();
                updateCheckCount(list);
            }
        }

        /**
         * Applies mCheckAll to every item; in rotation mode (5) videos and paths ending in ".gif"
         * stay unchecked. It then enables or disables the action buttons from the checked items'
         * privileges.
         */
        public void setCheckAll() {

            if(list != null) {

                for(int i=0;i<list.size();i++){
                    if(mMenuActionType == 5){
                        if(mMenuActionType == 5){
                            if(UITool.isVideo(list.get(i).getName()) || list.get(i).getPhotoPath().toLowerCase().endsWith(".gif")){
                                list.get(i).setChecked(false);
                            } else {
                                list.get(i).setChecked(mCheckAll);
                            }
                        } else {
                            list.get(i).setChecked(mCheckAll);
                        }
                    } else {
                        list.get(i).setChecked(mCheckAll);
                    }
                }

                // Finds the lowest privilege among checked items, starting from 4. With nothing
                // checked it stays 4 and is compared as the string "4"; a non-numeric privilege
                // throws NumberFormatException.
                int minPrivilege = 4;
                for(int i=0;i<list.size();i++) {
                    if(list.get(i).getChecked()){
                        if(Integer.parseInt(list.get(i).getPrivilege()) < minPrivilege){
                            minPrivilege = Integer.parseInt(list.get(i).getPrivilege());
                        }
                    }

                }

                // Without an activity the resources for button colours cannot be reached, so the
                // button update, redraw and count are all skipped.
                if(getActivity() != null) {
                    // With READ_ONLY or NO_PRIVILEGE among the selection, action types 2, 4, 10,
                    // 11 and 12 lose fab_action1, and rotation loses all three buttons; other
                    // types keep the buttons as they were.
                    if(String.valueOf(minPrivilege).equalsIgnoreCase(UserPrivilege.READ_ONLY) || String.valueOf(minPrivilege).equalsIgnoreCase(UserPrivilege.NO_PRIVILEGE)){

                        switch(mMenuActionType){
                            case 2:
                            case 4:
                            case 10:
                            case 11:
                            case 12:
                                fab_action1.setColorNormal(getActivity().getResources().getColor(R.color.fab_action_press));
                                fab_action1.setEnabled(false);
                                break;
                            case 5:
                                fab_action1.setColorNormal(getActivity().getResources().getColor(R.color.fab_action_press));
                                fab_action1.setEnabled(false);
                                fab_action2.setColorNormal(getActivity().getResources().getColor(R.color.fab_action_press));
                                fab_action2.setEnabled(false);
                                fab_action3.setColorNormal(getActivity().getResources().getColor(R.color.fab_action_press));
                                fab_action3.setEnabled(false);
                                break;
                        }

                    } else if(String.valueOf(minPrivilege).equalsIgnoreCase(UserPrivilege.UPLOAD)) {

                        // UPLOAD privilege blocks the same actions as read-only except type 2.
                        switch(mMenuActionType){
                            case 4:
                            case 10:
                            case 11:
                            case 12:
                                fab_action1.setColorNormal(getActivity().getResources().getColor(R.color.fab_action_press));
                                fab_action1.setEnabled(false);
                                break;
                            case 5:
                                fab_action1.setColorNormal(getActivity().getResources().getColor(R.color.fab_action_press));
                                fab_action1.setEnabled(false);
                                fab_action2.setColorNormal(getActivity().getResources().getColor(R.color.fab_action_press));
                                fab_action2.setEnabled(false);
                                fab_action3.setColorNormal(getActivity().getResources().getColor(R.color.fab_action_press));
                                fab_action3.setEnabled(false);
                                break;
                        }

                    } else {

                        // Any other lowest privilege turns all three action buttons back on in
                        // their normal colour.
                        fab_action1.setColorNormal(getActivity().getResources().getColor(R.color.fab_action));
                        fab_action1.setEnabled(true);
                        fab_action2.setColorNormal(getActivity().getResources().getColor(R.color.fab_action));
                        fab_action2.setEnabled(true);
                        fab_action3.setColorNormal(getActivity().getResources().getColor(R.color.fab_action));
                        fab_action3.setEnabled(true);

                    }

                    notifyDataSetChanged();

                    updateCheckCount(list);

                }

            }

        }

        /**
         * Ids come from the album id for sub-albums and the photo id otherwise, parsed as int; a
         * non-numeric or out-of-range value throws NumberFormatException. An album and a photo
         * with the same number would share an id.
         */
        @Override
        public long getItemId(int position) {
            if(list.get(position).getCodec().equalsIgnoreCase("dir")){
                return Integer.parseInt(list.get(position).getAlbumID());
            } else {
                return Integer.parseInt(list.get(position).getPhotoID());
            }
        }

        /**
         * Both listeners look up the item by the holder's current layout position at click time,
         * so a recycled holder always acts on the item it shows now.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_photo, viewGroup, false);
            final ViewHolder vhPhoto = new ViewHolder(view, viewType);

            vhPhoto.mImage.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {

                    // Long press opens the item menu from the base class for that item, whatever
                    // mode the grid is in.
                    showLongPressMenuDialog(getActivity(), list.get(vhPhoto.getLayoutPosition()));

                    return true;
                }

            });

            vhPhoto.mImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    int mPos = vhPhoto.getLayoutPosition();
                    ItemFile item = list.get(mPos);

                    // In check mode a tap toggles selection: sub-albums are never checked, and
                    // rotation mode refuses videos and GIFs. The privilege rules used by
                    // setCheckAll are then applied again to the new selection.
                    if(mCheckMode){
                        if(!item.getCodec().equalsIgnoreCase("dir")) {
                            if(!mSingleChoiceMode){
                                if(mMenuActionType == 5){
                                    if(UITool.isVideo(item.getName()) || item.getName().toLowerCase().endsWith(".gif")){
                                        item.setChecked(false);
                                    } else {
                                        item.setChecked(!item.getChecked());
                                    }
                                } else {
                                    item.setChecked(!item.getChecked());
                                }
                            } else {
                                // Single-choice mode clears every other checked item, redrawing
                                // each one, before toggling the tapped item; tapping the already
                                // checked item therefore leaves nothing checked.
                                for(int i=0;i<list.size();i++){
                                    if(list.get(i).getChecked()){
                                        list.get(i).setChecked(!list.get(i).getChecked());
                                        notifyItemChanged(i);
                                    }
                                }
                                item.setChecked(!item.getChecked());
                            }
                        } else {
                            // Sub-albums are forced to unchecked so they never count towards the
                            // selection or its privilege.
                            item.setChecked(false);
                        }

                        // Same lowest-privilege scan as in setCheckAll, starting from 4 when
                        // nothing is checked.
                        int minPrivilege = 4;
                        for(int i=0;i<list.size();i++) {
                            if(list.get(i).getChecked()){
                                if(Integer.parseInt(list.get(i).getPrivilege()) < minPrivilege){
                                    minPrivilege = Integer.parseInt(list.get(i).getPrivilege());
                                }
                            }
                        }

                        if(String.valueOf(minPrivilege).equalsIgnoreCase(UserPrivilege.READ_ONLY) || String.valueOf(minPrivilege).equalsIgnoreCase(UserPrivilege.NO_PRIVILEGE)){

                            switch(mMenuActionType){
                                case 2:
                                case 4:
                                case 10:
                                case 11:
                                case 12:
                                    fab_action1.setColorNormal(getActivity().getResources().getColor(R.color.fab_action_press));
                                    fab_action1.setEnabled(false);
                                    break;
                                case 5:
                                    fab_action1.setColorNormal(getActivity().getResources().getColor(R.color.fab_action_press));
                                    fab_action1.setEnabled(false);
                                    fab_action2.setColorNormal(getActivity().getResources().getColor(R.color.fab_action_press));
                                    fab_action2.setEnabled(false);
                                    fab_action3.setColorNormal(getActivity().getResources().getColor(R.color.fab_action_press));
                                    fab_action3.setEnabled(false);
                                    break;
                            }

                        } else if(String.valueOf(minPrivilege).equalsIgnoreCase(UserPrivilege.UPLOAD)) {

                            switch(mMenuActionType){
                                case 4:
                                case 10:
                                case 11:
                                case 12:
                                    fab_action1.setColorNormal(getActivity().getResources().getColor(R.color.fab_action_press));
                                    fab_action1.setEnabled(false);
                                    break;
                                case 5:
                                    fab_action1.setColorNormal(getActivity().getResources().getColor(R.color.fab_action_press));
                                    fab_action1.setEnabled(false);
                                    fab_action2.setColorNormal(getActivity().getResources().getColor(R.color.fab_action_press));
                                    fab_action2.setEnabled(false);
                                    fab_action3.setColorNormal(getActivity().getResources().getColor(R.color.fab_action_press));
                                    fab_action3.setEnabled(false);
                                    break;
                            }

                        } else {

                            fab_action1.setColorNormal(getActivity().getResources().getColor(R.color.fab_action));
                            fab_action1.setEnabled(true);
                            fab_action2.setColorNormal(getActivity().getResources().getColor(R.color.fab_action));
                            fab_action2.setEnabled(true);
                            fab_action3.setColorNormal(getActivity().getResources().getColor(R.color.fab_action));
                            fab_action3.setEnabled(true);

                        }

                        notifyItemChanged(mPos);

                        updateCheckCount(list);

                    } else {

                        // Outside check mode, a password-protected sub-album with no privilege
                        // opens the password dialog instead of navigating; everything else is
                        // opened through the "aifoto_navigate" broadcast.
                        if(item.getAccess() != null){
                            if(item.getAccess().equalsIgnoreCase("password")){
                                if(item.getCodec().equalsIgnoreCase("dir") && item.getPrivilege().equalsIgnoreCase(UserPrivilege.NO_PRIVILEGE)){
                                    showPasswordVerifierDialog(item);
                                    return;
                                }
                            }
                        }

                        // The receiver gets the item, its position and the album id, so it can
                        // page through this album from the tapped item.
                        Intent intent = new Intent("aifoto_navigate");
                        intent.putExtra("action", BroadcastType.ACTION.go_full.name());
                        intent.putExtra("type", "album");
                        intent.putExtra("item", item);
                        intent.putExtra("mPos", mPos);
                        intent.putExtra("albumId", mAlbumId);

                        getActivity().sendBroadcast(intent);
                    }

                }
            });

            return vhPhoto;

        }

        /**
         * Sizes the cell, loads the thumbnail, then sets the overlay icons: sub-album info, check
         * box or mask, comment marker, and video or GIF badge.
         */
        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {

            if(list != null) {
                ItemFile item = list.get(position);
                Context context = viewHolder.itemView.getContext();

                // Height equals width, so every cell is square.
                int height = getPhotoLayoutWidth(context);

                try {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getPhotoLayoutWidth(context), height);
                    viewHolder.mImage.setLayoutParams(params);
                    RelativeLayout.LayoutParams params_mask = new RelativeLayout.LayoutParams(getPhotoLayoutWidth(context), height);
                    viewHolder.layout_mask.setLayoutParams(params_mask);

                } catch(Exception e){
                    e.printStackTrace();
                }

                if(item.getAccess() != null){
                    if(item.getAccess().equalsIgnoreCase("password")){
                        if(item.getCodec().equalsIgnoreCase("dir") && item.getPrivilege().equalsIgnoreCase(UserPrivilege.NO_PRIVILEGE)){
                            // A locked sub-album shows a lock drawable and no thumbnail is
                            // requested.
                            viewHolder.mImage.setImageDrawable(getResources().getDrawable(R.drawable.status_lock_press));
                        } else {
                            String mUrl = WebServer.getIpUrl() + "/photo-gallery/api/photo/image" + File.separator + item.getID() + File.separator + item.getPhotoID() + "?size=M&mtime=" + item.getMTime();
                            // The tag holds photo id plus mtime, and the image is requested only
                            // when it differs from the tag, so rebinding the same item does not
                            // reload it. A new mtime changes both the URL and the tag and forces a
                            // reload.
                            if(viewHolder.mImage.getTag() == null){
                                mImageLoader.displayImage(mUrl, viewHolder.mImage, mDisplayImageOptions, mAnimateFirstDisplayListener);
                                viewHolder.mImage.setTag(item.getPhotoID() + item.getMTime());
                            } else {
                                if(!viewHolder.mImage.getTag().equals((item.getPhotoID() + item.getMTime()))){
                                    mImageLoader.displayImage(mUrl, viewHolder.mImage, mDisplayImageOptions, mAnimateFirstDisplayListener);
                                    viewHolder.mImage.setTag(item.getPhotoID() + item.getMTime());
                                }
                            }
                        }
                    } else {
                        String mUrl = WebServer.getIpUrl() + "/photo-gallery/api/photo/image" + File.separator + item.getID() + File.separator + item.getPhotoID() + "?size=M&mtime=" + item.getMTime();
                        if(viewHolder.mImage.getTag() == null){
                            mImageLoader.displayImage(mUrl, viewHolder.mImage, mDisplayImageOptions, mAnimateFirstDisplayListener);
                            viewHolder.mImage.setTag(item.getPhotoID() + item.getMTime());
                        } else {
                            if(!viewHolder.mImage.getTag().equals((item.getPhotoID() + item.getMTime()))){
                                mImageLoader.displayImage(mUrl, viewHolder.mImage, mDisplayImageOptions, mAnimateFirstDisplayListener);
                                viewHolder.mImage.setTag(item.getPhotoID() + item.getMTime());
                            }
                        }
                    }
                } else {
                    String mUrl = WebServer.getIpUrl() + "/photo-gallery/api/photo/image" + File.separator + item.getID() + File.separator + item.getPhotoID() + "?size=M&mtime=" + item.getMTime();
                    if(viewHolder.mImage.getTag() == null){
                        mImageLoader.displayImage(mUrl, viewHolder.mImage, mDisplayImageOptions, mAnimateFirstDisplayListener);
                        viewHolder.mImage.setTag(item.getPhotoID() + item.getMTime());
                    } else {
                        if(!viewHolder.mImage.getTag().equals((item.getPhotoID() + item.getMTime()))){
                            mImageLoader.displayImage(mUrl, viewHolder.mImage, mDisplayImageOptions, mAnimateFirstDisplayListener);
                            viewHolder.mImage.setTag(item.getPhotoID() + item.getMTime());
                        }
                    }
                }

                // The info strip is shown only on sub-album cells.
                if(item.getCodec().equalsIgnoreCase("dir")){
                    viewHolder.layout_info.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.layout_info.setVisibility(View.GONE);
                }

                // set image info
                viewHolder.mTitle.setText(item.getName());
                viewHolder.image_count.setVisibility(View.GONE);
                viewHolder.ic_image_count.setVisibility(View.GONE);

                if(mCheckMode){

                    if (item.getCodec().equalsIgnoreCase("dir")) {

                        // In check mode sub-albums are dimmed with a white_40 mask and show no
                        // check box, matching the click handler that never lets them be checked.
                        viewHolder.layout_mask.setVisibility(View.VISIBLE);
                        viewHolder.item_check_box.setVisibility(View.INVISIBLE);
                        viewHolder.layout_mask.setBackgroundColor(getResources().getColor(R.color.white_40));

                    } else {

                        // Rotation mode dims videos and GIFs the same way, so they look
                        // unavailable for selection.
                        if(mMenuActionType == 5){
                            if(UITool.isVideo(item.getName()) || item.getName().toLowerCase().endsWith(".gif")){
                                viewHolder.layout_mask.setVisibility(View.VISIBLE);
                                viewHolder.item_check_box.setVisibility(View.INVISIBLE);
                                viewHolder.layout_mask.setBackgroundColor(getResources().getColor(R.color.white_40));
                            } else {
                                viewHolder.layout_mask.setVisibility(View.INVISIBLE);
                                viewHolder.item_check_box.setVisibility(View.VISIBLE);
                            }
                        } else {
                            viewHolder.layout_mask.setVisibility(View.INVISIBLE);
                            viewHolder.item_check_box.setVisibility(View.VISIBLE);
                        }

                        if (item.getChecked()) {
                            viewHolder.item_check_box.setImageResource(R.drawable.ic_file_checked);
                        } else {
                            viewHolder.item_check_box.setImageResource(R.drawable.ic_file_unchecked);
                        }

                    }

                    viewHolder.item_comment.setVisibility(View.GONE);

                } else {

                    if(item.getCodec().equalsIgnoreCase("dir")){
                        viewHolder.item_comment.setVisibility(View.GONE);
                    } else {
                        // The comment marker shows only when the first entry of the comments array
                        // parses to a number above 0.
                        if(item.getComments() != null) {
                            if(Integer.parseInt(item.getComments()[0]) > 0){
                                viewHolder.item_comment.setVisibility(View.VISIBLE);
                            } else {
                                viewHolder.item_comment.setVisibility(View.GONE);
                            }
                        } else{
                            viewHolder.item_comment.setVisibility(View.GONE);
                        }
                    }

                    viewHolder.item_check_box.setVisibility(View.GONE);
                    viewHolder.layout_mask.setVisibility(View.INVISIBLE);

                }

                if(item.getCodec().equalsIgnoreCase("dir")){
                    viewHolder.item_video.setVisibility(View.GONE);
                } else {
                    // Videos and ".gif" names get a badge: the GIF icon for GIFs, the video icon
                    // otherwise.
                    if(UITool.isVideo(item.getName()) || item.getName().toLowerCase().endsWith(".gif")){
                        viewHolder.item_video.setVisibility(View.VISIBLE);
                        if(item.getName().toLowerCase().endsWith(".gif")) {
                            viewHolder.item_video.setImageResource(R.drawable.ic_gif);
                        } else {
                            viewHolder.item_video.setImageResource(R.drawable.ic_video);
                        }
                    } else {
                        viewHolder.item_video.setVisibility(View.GONE);
                    }
                }

            }

        }

        @Override
        public int getItemCount() {
            // A null list counts as empty, so the grid can exist before any data arrives.
            return list == null ? 0 : list.size();
        }

    }

    // Events for recyclerview
    private RecyclerView.OnScrollListener onListScroll = new RecyclerView.OnScrollListener() {

        int mState = 0;

        // The handler runs on the thread that builds this listener, so the hide runnable touches
        // the views on that thread.
        Handler mHandler = new Handler();
        // Hides the fast scroller and calls showHideFab(false); it is posted 2 seconds after
        // scrolling stops and cancelled whenever scrolling starts again.
        Runnable run = new Runnable(){
            @Override
            public void run() {
                mFastScroller.setVisibility(View.GONE);
                showHideFab(false);
            }
        };

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            super.onScrollStateChanged(recyclerView, newState);

            switch(newState){
                // When scrolling stops, the hide is scheduled and image loading resumes.
                case RecyclerView.SCROLL_STATE_IDLE:

                    // delay
                    mHandler.postDelayed(run, 2000);

                    ImageLoader.getInstance().resume();

                    break;
                case RecyclerView.SCROLL_STATE_DRAGGING:
                // While the grid moves, image loading is paused so fast flings do not start
                // requests for cells that scroll past; the scroller shows and any pending hide is
                // cancelled.
                case RecyclerView.SCROLL_STATE_SETTLING:

                    // remove delay
                    mHandler.removeCallbacks(run);

                    mFastScroller.setVisibility(View.VISIBLE);

                    ImageLoader.getInstance().pause();

                    showHideFab(true);

                    break;
            }

        }

        // Moves the fast-scroll handle, pushes the hide back by 2 seconds, allows pull-to-refresh
        // only at the very top, and starts a load-more when the end of the list is reached.
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            super.onScrolled(recyclerView, dx, dy);

            // Stays 0 when the scroller has no progress calculator yet, which puts the handle at
            // the top.
            float scrollProgress = 0.0f;
            ScrollProgressCalculator scrollProgressCalculator = mFastScroller.getScrollProgressCalculator();
            if (scrollProgressCalculator != null) {
                scrollProgress = scrollProgressCalculator.calculateScrollProgress(recyclerView);
            }

            // remove delay
            mHandler.removeCallbacks(run);

            // delay
            mHandler.postDelayed(run, 2000);

            // set fast scroller position
            mFastScroller.moveHandleToPosition(scrollProgress);

            // keep request get photo list or not
            if (recyclerView.getChildCount() > 0) {
                int mVisibleItemCount = recyclerView.getChildCount();
                int mChildCount = ((GridLayoutManager) mLayoutManager).getItemCount();
                // Returns -1 when no item is fully visible; findViewByPosition then gives null and
                // pull-to-refresh is turned off.
                int mPosFirstVisible = ((GridLayoutManager) mLayoutManager).findFirstCompletelyVisibleItemPosition();

                // set swiperefreshlayout is enable or not
                View view = ((GridLayoutManager) mLayoutManager).findViewByPosition(mPosFirstVisible);
                if(view != null) {
                    int mTop = view.getTop();
                    // Refresh is allowed only when item 0 is fully visible with its top at or
                    // above the grid's top edge.
                    if (mTop <= 0 && mPosFirstVisible <= 0) {
                        mSwipeRefreshLayout.setEnabled(true);
                    } else {
                        mSwipeRefreshLayout.setEnabled(false);
                    }
                } else {
                    mSwipeRefreshLayout.setEnabled(false);
                }

                // smart load more
                if (mPosFirstVisible + mVisibleItemCount >= mChildCount && !mIsLoading && total != listSize && !mSwipeRefreshLayout.isRefreshing()) {

                    // The next request asks for everything again with 100 more: 100 loaded gives a
                    // limit of 200, still from start "0".
                    int new_limit = mChildCount + Integer.parseInt(mLimit);

                    // Cancelling a running load-more makes its onPostExecute treat the result as
                    // failed, so only the newest request updates the list.
                    if (mTaskGetPhotoList != null && mTaskGetPhotoList.getStatus().equals(AsyncTask.Status.RUNNING)) {
                        mTaskGetPhotoList.cancel(true);
                    }

                    mIsLoading = true;
                    mTaskGetPhotoList = new TaskGetPhotoList(CGIController.getInstance(getActivity()),
                            mAlbumId,
                            mKeyword,
                            mStart,
                            String.valueOf(new_limit),
                            mOrder);
                    mTaskGetPhotoList.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);

                }
            } else {
                mSwipeRefreshLayout.setEnabled(true);
            }

        }
    };

    /**
     * Resolves both paths canonically, removing ".." parts and links, and tests whether the file
     * lies under the folder.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        // The trailing separator keeps a sibling folder from matching: base "/x/thumbs/" does not
        // match "/x/thumbs2/a", which a plain prefix test on "/x/thumbs" would.
        if(!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Makes a thumbnail for a queued video or raw download inside the given folder, then records
     * the item through saveRawFileIntoDB on success.
     */
    private class TaskGetThumbnails extends AbstractAsyncTask<Void, Void, Boolean> {

        Bitmap bitmap;
        ItemFile item;
        String parent;

        public TaskGetThumbnails(ItemFile item, String parent){
            this.item = item;
            this.parent = parent;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);

            // The bitmap has already been written to disk by then, so it is recycled to free its
            // memory; the database entry is made only when doInBackground returned true.
            if(result){
                if(bitmap != null && !bitmap.isRecycled()){
                    bitmap.recycle();
                }

                CGIController.getInstance(mContext).saveRawFileIntoDB(item, mGlobal.getLocalTargetPath());
            }

        }

        /**
         * Prefers the medium-size image already cached on disk, under the hashCode of its URL;
         * only when that file is missing does it download the original and save it under the
         * item's name.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            AsyncImageFileLoader mAsyncImageFileLoader = new AsyncImageFileLoader(getActivity());

            String mUrl = WebServer.getIpUrl() + "/photo-gallery/api/photo/image" + File.separator + item.getID() + File.separator + item.getPhotoID() + "?size=M&mtime=" + item.getMTime();
            File mCachedFile = new File(getActivity().getExternalCacheDir() + File.separator + mUrl.hashCode());
            if(mCachedFile.exists()){
                // In the cache branch the thumbnail is named by the hashCode of the future local
                // path (target folder plus name), and the method returns true right after the copy
                // without setting bitmap.
                File thumbnailFile = new File(parent + File.separator + String.valueOf((mGlobal.getLocalTargetPath() + File.separator + item.getName()).hashCode()));
                try {
                    thumbnailFile.createNewFile();
                    mAsyncImageFileLoader.copyFile(mCachedFile, thumbnailFile);
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            } else {

                // The original size (size=O) is requested, with mtime so the server returns the
                // current version.
                String uriAPI = WebServer.getIpUrl() + "/photo-gallery/api/photo/image" + File.separator + item.getID() + File.separator + item.getPhotoID();
                Map<String, String> mMap = new HashMap<String, String>();
                mMap.put("size", "O");
                mMap.put("mtime", item.getMTime());

                try {

                    File thumbnailFile = new File(parent);
                    thumbnailFile.mkdirs();

                    // The bitmap is fetched and saved only when parent/name resolves inside
                    // parent, so a name that climbs out of the folder is never written; otherwise
                    // bitmap stays null and the task reports false.
                    if(isInsideFolder(thumbnailFile, new File(thumbnailFile, item.getName()))) {
                        bitmap = (Bitmap) mAsyncImageFileLoader.getArtworkFromInternet(getActivity(), uriAPI, mMap, true).get("found");
                        mAsyncImageFileLoader.saveToFolder((thumbnailFile.getPath() + File.separator + item.getName()), bitmap);
                    }

                } catch(Exception e){
                    e.printStackTrace();
                }

            }

            // In the download branch the result depends only on whether a bitmap was received; a
            // save that failed after that still reports true.
            if(bitmap != null){
                return true;
            } else {
                return false;
            }

        }
    }

}
