/*
 * Shows a grid of server-side photos, either keyword search results or the contents of one album,
 * and drives multi-select actions on them. A list loads through TaskPhotoSearch or
 * TaskGetPhotoList, picked by whether the "albumName" argument equals the ALL_PHOTO string, and
 * their onPostExecute swaps the fetched list into PhotoAdapter. Menu codes arrive through
 * passDataToFragment(int), which enters check mode and records mMenuActionType. fabAction then
 * gathers the checked items and passes them to copy, move, rotate, share, delete, tag, cover or
 * download handling, or keeps them in fields for a later paste or download code. Pull-to-refresh
 * and sort codes reload through RefreshTask, and scrolling to the end of the list asks for 100
 * more rows.
 */
package com.velveza.aifoto.fragments;

import android.app.AlertDialog;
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
import com.velveza.aifoto.SearchActivity;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import xyz.danoz.recyclerviewfastscroller.calculation.progress.ScrollProgressCalculator;

/**
 * Fragment for browsing and acting on online photos; check mode, menu action type and check-all
 * state come from FragmentRootSearch, and this class keeps the list, paging and pending-selection
 * state.
 */
public class FragmentOnlinePhotoSearch extends FragmentRootSearch {
    /**
     * Application context cast to Global; it holds the online target path used by upload and paste
     * and the local target path used by download.
     */
    private Global mGlobal;

    private RecyclerView mRecyclerView;
    /**
     * Only setRecyclerViewManager assigns this, and it always builds a GridLayoutManager, so the
     * casts back to GridLayoutManager elsewhere hold.
     */
    private RecyclerView.LayoutManager mLayoutManager;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Null until the first successful load creates it; RefreshTask and onConfigurationChanged test
     * for null before touching it.
     */
    private PhotoAdapter mPhotoAdapter;

    private CustomRecyclerViewFastScroller mFastScroller;

    private View mFragmentView;

    /**
     * Only the scroll listener's paging stores tasks in these two fields, so it can cancel a
     * running page load before starting the next one.
     */
    private TaskPhotoSearch mTaskPhotoSearch;
    private TaskGetPhotoList mTaskGetPhotoList;
    /**
     * Kept so onSwipeToRefresh can skip starting a second refresh while one is still running.
     */
    private RefreshTask mRefreshTask;

    /**
     * Nothing in this class changes mStart, so every request asks for rows from the beginning and
     * paging works by raising the limit rather than moving the start.
     */
    private String mStart = "0";
    /**
     * Page step: both the first request and each scroll-triggered page add this many rows to the
     * limit.
     */
    private String mLimit = "100";
    private String mKeyword = "";
    /**
     * Replaced by getDefinedOrder() in init and by the sort codes 23 to 26.
     */
    private String mOrder = "name_asc";
    private String mAlbumId;

    /**
     * listSize is the size of the last loaded list and total is the count the server reported; the
     * scroll listener stops paging once they are equal.
     */
    private int listSize = 0;
    private int total = 0;
    /**
     * Pending copy, move or rotate selection: mSrcAlbum is the album of the last checked item and
     * mActionPhotos is a list of pairs such as "[5,11],[5,12]" for photos 11 and 12 with ID 5.
     * Copy and move leave it here until paste code 16 or 17 reads and clears it.
     */
    private String mSrcAlbum = "";
    private String mDstAlbum = "";
    private String mActionPhotos = "";
    /**
     * Set while a refresh or page load is pending and cleared when a load task finishes, so the
     * scroll listener does not queue a second page request.
     */
    private boolean onRefresh = false;
    /**
     * Filled by buildDownloadList and read by code 20, which turns it into download task rows and
     * then clears it.
     */
    private ArrayList<ItemFile> mDownloadList;

    public FragmentOnlinePhotoSearch() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The base class runs first so anything it prepares is ready for the helpers below.
        super.onCreateView(inflater, container, savedInstanceState);

        mFragmentView = inflater.inflate(R.layout.layout_fragment, container, false);

        // findViews must run before setViews, setListView and setFABListener, because all three
        // use the view fields it fills.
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
        // Requires the application object to be a Global; the cast throws otherwise.
        mGlobal = (Global) getActivity().getApplicationContext();
        // Starts from the saved sort order rather than the "name_asc" field default.
        mOrder = getDefinedOrder();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A new orientation can change how many photos fit per row, so the span count is
        // recomputed from getPhotoLines().
        super.onConfigurationChanged(newConfig);
        ((GridLayoutManager) mLayoutManager).setSpanCount(getPhotoLines());

        // Rebinding makes onBindViewHolder resize each cell to the new getPhotoLayoutWidth().
        if (mPhotoAdapter != null)
            mPhotoAdapter.notifyDataSetChanged();
    }

    private void findViews(View view) {
        // The host must be a SearchActivity, since the privilege check below casts getActivity()
        // to it.
        fab_take_photo = (CustomFloatingActionButton) view.findViewById(R.id.fab);
        fab_take_photo.setIcon(R.drawable.ic_camera_fab_upload);

        // A user who is not the admin account and whose privilege is neither MANAGER nor UPLOAD
        // gets the plain camera icon; everyone else keeps the upload-camera icon set just above.
        if (!UserPrivilege.getUserSessionId().equalsIgnoreCase(UserPrivilege.ADMIN_ACCOUNT)) {
            if (!((SearchActivity) getActivity()).mPrivilege.equalsIgnoreCase(UserPrivilege.MANAGER) && !((SearchActivity) getActivity()).mPrivilege.equalsIgnoreCase(UserPrivilege.UPLOAD))
                setFabIcon(fab_take_photo, R.drawable.ic_camera_fab);
        }

        fab_action1 = (CustomFloatingActionButton) view.findViewById(R.id.fab_action1);
        fab_action2 = (CustomFloatingActionButton) view.findViewById(R.id.fab_action2);
        fab_action3 = (CustomFloatingActionButton) view.findViewById(R.id.fab_action3);
        fab_cancel = (CustomFloatingActionButton) view.findViewById(R.id.fab_cancel);
        fab_cancel = (CustomFloatingActionButton) view.findViewById(R.id.fab_cancel);
        fab_cancel.setIcon(R.drawable.fab_cancel);

        // The fast scroller starts unattached; setListView links it to the RecyclerView once a
        // list is requested.
        mFastScroller = (CustomRecyclerViewFastScroller) view.findViewById(R.id.recycler_view_fast_scroller);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.main_list);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
    }

    private void setViews() {
        setRecyclerViewManager();

        // Colors of the pull-to-refresh indicator
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                android.R.color.holo_green_light, android.R.color.holo_orange_light);

        // onSwipeToRefresh is also passed to the copy, move, rotate, delete and cover utilities,
        // so pull-to-refresh and those actions reload through the same RefreshTask path.
        mSwipeRefreshLayout.setOnRefreshListener(onSwipeToRefresh);
    }

    private void setFABListener() {
        // One listener serves all five FABs; fabAction tells them apart by view ID.
        View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the refresh indicator is showing, so no action runs on a
                // list that is about to be replaced.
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

    private void setRecyclerViewManager() {
        // Span count comes from getPhotoLines(), which is the same value onConfigurationChanged
        // applies after rotation.
        mLayoutManager = new GridLayoutManager(getActivity(), getPhotoLines());

        // Cell size depends only on the grid width, not on the content, so the RecyclerView can
        // skip relayout when items change.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
    }

    private void setListView() {
        // Without arguments nothing loads and the scroll listener is never attached, so paging and
        // the fast scroller stay idle.
        if (getArguments() != null) {
            mAlbumId = getArguments().getString("albumPath");
            // An "albumName" equal to the ALL_PHOTO string means a keyword search using
            // SearchActivity's static keyword; any other name lists the album given by
            // "albumPath". RefreshTask, the item click and the scroll listener repeat this same
            // test.
            if (getArguments().getString("albumName").equalsIgnoreCase(getActivity().getString(
                    R.string.ALL_PHOTO))) {
                mKeyword = SearchActivity.mKeyword;

                // These first tasks are not stored in mTaskPhotoSearch or mTaskGetPhotoList, so
                // the scroll listener cannot cancel them.
                new TaskPhotoSearch(CGIController.getInstance(getActivity()), mKeyword, mStart,
                        mLimit, mOrder).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new TaskGetPhotoList(CGIController.getInstance(getActivity()), mAlbumId, mKeyword,
                        mStart, mLimit, mOrder).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
            }

            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
            mFastScroller.setRecyclerView(mRecyclerView);
            // Added after the fast scroller is linked, because onListScroll moves the scroller
            // handle on every scroll.
            mRecyclerView.addOnScrollListener(onListScroll);
        }
    }

    @Override
    public void passDataToFragment(ItemFile item) {
        // Checks every item whose photo ID matches, ignoring case, and leaves other checks as they
        // are; nothing is cleared first.
        for (int i = 0; i < mPhotoAdapter.getList().size(); i++) {
            if (item.getPhotoID().equalsIgnoreCase(mPhotoAdapter.getList().get(i).getPhotoID())) {
                mPhotoAdapter.getList().get(i).setChecked(true);
                mPhotoAdapter.notifyItemChanged(i);
            }
        }

        // Recounted once after the loop, so a match on several rows updates the count only once.
        updateCheckCount(mPhotoAdapter.getList());
    }

    @Override
    public void passDataToFragment(int someValue) {
        // The base class sees every code before this method acts on it.
        super.passDataToFragment(someValue);

        // Already in check mode: code 7 flips check-all for the current list and returns, keeping
        // the mode. Any other code first leaves check mode, clears every check and turns
        // pull-to-refresh back on before the new code is handled.
        if (mCheckMode) {
            if (someValue == 7) {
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

        // Recorded before the switch, so fabAction knows what fab_action1 means; cases 16, 17 and
        // 20 overwrite it with the matching selection mode.
        mMenuActionType = someValue;
        setFabActionType(someValue);

        switch (someValue) {
            case 1: // Download
                // Selection cases follow one pattern: enter multi- or single-select, rebind so
                // checkboxes appear, give fab_action1 the action's icon, and disable
                // pull-to-refresh so the list cannot be swapped mid-selection.
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                fab_action1.setIcon(R.drawable.fab_download);
                mSwipeRefreshLayout.setEnabled(false);
                break;
            case 2: // Upload
                // The current album becomes the global upload target that UploadActivity can read.
                mGlobal.setOnlineTargetPath(mAlbumId);

                Intent intent_upload_photo = new Intent(getActivity(), UploadActivity.class);
                intent_upload_photo.putExtra(BroadcastType.ACTION.upload_type.name(), BroadcastType.UPLOAD_TYPE.photo.name());
                getActivity().startActivity(intent_upload_photo);

                // Re-enters this method with 1001, which matches no case here; only the base class
                // and setFabActionType react to it.
                passDataToFragment(1001);
                break;
            case 3: // Copy
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                fab_action1.setIcon(R.drawable.fab_copy);
                mSwipeRefreshLayout.setEnabled(false);
                break;
            case 4: // Move
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                fab_action1.setIcon(R.drawable.fab_move);
                mSwipeRefreshLayout.setEnabled(false);
                break;
            case 5: // Rotate
                // Rotate sets no icon here because all three FABs rotate, by 270, 180 and 90
                // degrees, in fabAction.
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                mSwipeRefreshLayout.setEnabled(false);
                break;
            case 6: // Share
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                fab_action1.setIcon(R.drawable.fab_share);
                mSwipeRefreshLayout.setEnabled(false);
                break;
            case 10: // Delete
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                fab_action1.setIcon(R.drawable.fab_delete);
                mSwipeRefreshLayout.setEnabled(false);
                break;
            case 11: // Tag Edit
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                fab_action1.setIcon(R.drawable.fab_addtag);
                mSwipeRefreshLayout.setEnabled(false);
                break;
            case 14: // Single choice
                // Single-choice mode makes a tap uncheck every other item before toggling the
                // tapped one; see the click handler in PhotoAdapter.
                setCheckMode(true);
                setSingleChoiceMode(true);
                mPhotoAdapter.notifyDataSetChanged();
                mSwipeRefreshLayout.setEnabled(false);
                break;
            case 16: // PasteCopy
                // Leaves the grid in copy-select mode after the paste, so fab_action1 again
                // collects a copy selection.
                mMenuActionType = 3;
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                fab_action1.setIcon(R.drawable.fab_copy);
                mSwipeRefreshLayout.setEnabled(false);

                // The destination is whatever the global online target path holds now; the source
                // album and pair list come from the earlier copy tap in fabAction.
                mDstAlbum = mGlobal.getOnlineTargetPath();
                UtilImageCopyMove.getInstance(getActivity()).setActionType(UtilImageCopyMove.TYPE_COPY);
                UtilImageCopyMove.getInstance(getActivity()).imageCopyMove(onSwipeToRefresh, false, mSrcAlbum, mDstAlbum, mActionPhotos);
                // Cleared so the next copy or move selection starts from an empty pair list.
                mSrcAlbum = "";
                mDstAlbum = "";
                mActionPhotos = "";
                break;
            case 17: // PasteMove
                // Same as the copy paste except that the type is TYPE_MOVE and the boolean passed
                // to imageCopyMove is true instead of false.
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
            case 18: // Refresh
                onSwipeToRefresh.onRefresh();
                break;
            case 20: // Start download of the selected items
                // mDownloadList must already have been built by buildDownloadList; this code turns
                // it into one task row plus one detail row per item.
                mMenuActionType = 1;
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                fab_action1.setIcon(R.drawable.fab_download);
                mSwipeRefreshLayout.setEnabled(false);
                // A random UUID keeps each download task ID distinct in the task database.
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
                // The child count stored with the task row is the number of selected items, and
                // each loop pass adds one detail row under the same task ID.
                TaskDBHelper.getInstance(mGlobal).insertTaskInfo(mTaskId
                        , String.valueOf(mDownloadList.size())
                        , "true"
                        , "Task 1"
                        , "0"
                        , String.valueOf(System.currentTimeMillis())
                        , ""
                );
                // Each item's download URL depends on its type: videos use the video stream
                // endpoint with the session cookie as the ssid parameter, raw files use the raw
                // image endpoint, and everything else asks for the original size ("size=O")
                // stamped with the item's mtime.
                for (int i = 0; i < mDownloadList.size(); i++) {

                    ItemFile item = new ItemFile();
                    item = mDownloadList.get(i);
                    CGIController.getInstance(getActivity()).indicateInstantUploadFile(getActivity(), mGlobal.getLocalTargetPath() + File.separator + item.getName());
                    if (UITool.isVideo(item.getName())) {
                        String mUrl = WebServer.getIpUrl() + "/photo-gallery/api/video/video_stream" + File.separator + item.getID() + File.separator + item.getPhotoID() + "?ssid=" + WebServer.cookie.getValue();
                        TaskDBHelper.getInstance(mContext).insertTaskDetailInfo(mTaskId
                                , "true"
                                , mUrl
                                , item.getName()
                                , mGlobal.getLocalTargetPath()
                                , "false"
                                , "0"
                                , String.valueOf(System.currentTimeMillis()) + i + "0"
                                , mUrl
                        );
                        String thumbnailParent = Environment.getExternalStorageDirectory() + "/AiFoto/.Cache/VideoThumbnails";
                        // Videos also fetch an image through TaskGetThumbnails into the video
                        // thumbnail cache folder under external storage.
                        new TaskGetThumbnails(item, thumbnailParent).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
                    } else if (UITool.isRawType(item.getName())) {
                        String mUrl = WebServer.getIpUrl() + "/photo-gallery/api/raw/raw_image" + File.separator + item.getID() + File.separator + item.getPhotoID();
                        TaskDBHelper.getInstance(mContext).insertTaskDetailInfo(mTaskId
                                , "true"
                                , mUrl
                                , item.getName()
                                , mGlobal.getLocalTargetPath()
                                , "false"
                                , "0"
                                , String.valueOf(System.currentTimeMillis()) + i + "2"
                                , mUrl
                        );
                        String thumbnailParent = Environment.getExternalStorageDirectory() + "/Android/data/com.velveza.aifoto/cache/.thumbnails";
                        // Raw files do the same, into the app's thumbnail cache folder.
                        new TaskGetThumbnails(item, thumbnailParent).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        String mUrl = WebServer.getIpUrl() + "/photo-gallery/api/photo/image" + File.separator + item.getID() + File.separator + item.getPhotoID() + "?size=O&mtime=" + item.getMTime();
                        TaskDBHelper.getInstance(mContext).insertTaskDetailInfo(mTaskId
                                , "true"
                                , mUrl
                                , item.getName()
                                , mGlobal.getLocalTargetPath()
                                , "false"
                                , "0"
                                , String.valueOf(System.currentTimeMillis()) + i + "4"
                                , mUrl
                        );
                    }
                }
                // Runs only after every detail row is inserted, so initDownload finds the complete
                // task.
                TaskDBHelper.getInstance(mGlobal).startTransaction();
                DownloadHelper.getInstance(mGlobal).initDownload();
                // The toast reports how many items were queued.
                Toast.makeText(mGlobal, mGlobal.getString(R.string.ADD_TO_TASK_DOWNLOAD, mDownloadList.size()), Toast.LENGTH_SHORT).show();
                // Cleared so the same selection is not queued a second time.
                mDownloadList.clear();

                break;
            case 21: // EditAlbum
                // Album editing is offered only for a real album, not for the ALL_PHOTO search
                // view.
                if (!getArguments().getString("albumName").equalsIgnoreCase(getActivity().getString(
                        R.string.ALL_PHOTO))) {
                    ItemFile edit_album_item = new ItemFile();
                    edit_album_item.setAlbumID(mAlbumId);

                    Intent edit_album_intent = new Intent();
                    edit_album_intent.setClass(getActivity(), AlbumEditor.class);
                    edit_album_intent.putExtra("isNew", false);
                    // The album ID is set both in AlbumConfig and as intent extras before the
                    // editor starts.
                    AlbumConfig.setBrowseAlbumId(mAlbumId);
                    edit_album_intent.putExtra("album_item", edit_album_item);
                    edit_album_intent.putExtra("albumId", mAlbumId);

                    getActivity().startActivityForResult(edit_album_intent, 12);
                }

                break;
            case 22: // SetCover
                // Setting a cover uses single-choice mode, so at most one photo stays checked when
                // fab_action1 is tapped.
                setCheckMode(true);
                setSingleChoiceMode(true);
                mPhotoAdapter.notifyDataSetChanged();
                fab_action1.setIcon(R.drawable.fab_setcover);
                mSwipeRefreshLayout.setEnabled(false);
                break;
            case 23: // SortNameASC
                // Each sort code stores the new order and reloads; RefreshTask keeps the current
                // row count, so the same number of rows comes back in the new order.
                mOrder = Order.ORDER.name_asc.name();
                onSwipeToRefresh.onRefresh();
                break;
            case 24: // SortNameDESC
                mOrder = Order.ORDER.name_desc.name();
                onSwipeToRefresh.onRefresh();
                break;
            case 25: // SortTimeASC
                mOrder = Order.ORDER.time_asc.name();
                onSwipeToRefresh.onRefresh();
                break;
            case 26: // SortTimeDESC
                mOrder = Order.ORDER.time_desc.name();
                onSwipeToRefresh.onRefresh();
                break;
            case 29: // Refresh when this album is the updated upload target
                // Reloads only outside check mode, so a selection in progress is not reset, and
                // only when this album is the one MainActivity marked as the updated upload
                // target.
                if (!mCheckMode && MainActivity.UPDATE_UPLOAD_TARGET.equalsIgnoreCase(mAlbumId)) {
                    onSwipeToRefresh.onRefresh();
                }

                break;
        }
    }

    @Override
    protected void fabAction(int id) {
        // The list is read before the base class handles the click, and every branch below works
        // on this same list object.
        ArrayList<ItemFile> list = mPhotoAdapter.getList();
        super.fabAction(id);
        switch (id) {
            case R.id.fab:
                // The camera FAB sends a navigation broadcast carrying this album's path instead
                // of starting the camera itself.
                String albumPath = getArguments().getString("albumPath");

                Intent intent = new Intent("aifoto_navigate");
                intent.putExtra("action", BroadcastType.ACTION.go_camera.name());
                intent.putExtra("albumPath", albumPath);
                getActivity().sendBroadcast(intent);

                break;
            case R.id.fab_action1:
                // fab_action1's meaning depends on mMenuActionType, not on the button itself.
                switch (mMenuActionType) {
                    case 1:
                        // Gets the DownloadHelper instance for this context and gives it the
                        // current web session cookie before the selection is collected.
                        DownloadHelper.getInstance(getActivity());
                        DownloadHelper.setCookie(WebServer.getCookie());
                        buildDownloadList();

                        break;
                    case 3:
                        // Appends each checked item as "[ID,photoID]" to whatever mActionPhotos
                        // already holds; mSrcAlbum ends up as the album of the last checked item.
                        // With checked photos 11 and 12 under ID 5, the result is "[5,11],[5,12]".
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getChecked()) {
                                mSrcAlbum = list.get(i).getAlbumID();
                                if (mActionPhotos.equalsIgnoreCase(""))
                                    mActionPhotos = "[" + list.get(i).getID() + "," + list.get(i).getPhotoID() + "]";
                                else
                                    mActionPhotos += ",[" + list.get(i).getID() + "," + list.get(i).getPhotoID() + "]";
                            }
                        }
                        // With nothing checked no broadcast goes out. Otherwise the
                        // set_target_document broadcast with type 3 asks the host to choose a
                        // destination, and the pair list waits in the field until paste code 16.
                        if (!mActionPhotos.equalsIgnoreCase("")) {
                            Intent intent_copy = new Intent("action_filter");
                            intent_copy.putExtra("action", BroadcastType.ACTION.set_target_document.name());
                            intent_copy.putExtra("type", 3);
                            getActivity().sendBroadcast(intent_copy);
                        }

                        break;
                    case 4:
                        // Same collection as copy; the broadcast type 4 and paste code 17 mark it
                        // as a move.
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getChecked()) {
                                mSrcAlbum = list.get(i).getAlbumID();
                                if (mActionPhotos.equalsIgnoreCase(""))
                                    mActionPhotos = "[" + list.get(i).getID() + "," + list.get(i).getPhotoID() + "]";
                                else
                                    mActionPhotos += ",[" + list.get(i).getID() + "," + list.get(i).getPhotoID() + "]";
                            }
                        }
                        if (!mActionPhotos.equalsIgnoreCase("")) {
                            Intent intent_move = new Intent("action_filter");
                            intent_move.putExtra("action", BroadcastType.ACTION.set_target_document.name());
                            intent_move.putExtra("type", 4);
                            getActivity().sendBroadcast(intent_move);
                        }

                        break;
                    case 5:
                        // fab_action1 in rotate mode turns the checked photos by 270 degrees.
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getChecked()) {
                                mSrcAlbum = list.get(i).getAlbumID();
                                if (mActionPhotos.equalsIgnoreCase(""))
                                    mActionPhotos = "[" + list.get(i).getID() + "," + list.get(i).getPhotoID() + "]";
                                else
                                    mActionPhotos += ",[" + list.get(i).getID() + "," + list.get(i).getPhotoID() + "]";
                            }
                        }
                        if (!mActionPhotos.equalsIgnoreCase("")) {
                            // The pair list is passed together with the whole adapter list, then
                            // cleared at once, because a rotation needs no later paste.
                            mUtilImageRotate.imageRotate(onSwipeToRefresh, 270, mSrcAlbum, mActionPhotos, list);
                            mSrcAlbum = "";
                            mActionPhotos = "";
                        }

                        break;
                    case 6:
                        // Share collects photo IDs and the items themselves in parallel lists, in
                        // list order.
                        ArrayList<String> mShareQueue = new ArrayList<String>();
                        ArrayList<ItemFile> mShareQueueItems = new ArrayList<>();
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getChecked()) {
                                mShareQueue.add(list.get(i).getPhotoID());
                                mShareQueueItems.add(list.get(i));
                            }
                        }

                        if (mShareQueue.size() > 0) {
                            UtilImageShare.imageShare(getActivity(), mShareQueue, mShareQueueItems);
                        }

                        break;
                    case 10:
                        String mAlbum = "";
                        String mDeletePhotos = "";
                        // Delete pairs use getAlbumID() as their first member, while copy, move
                        // and rotate pairs use getID().
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getChecked()) {
                                if (mDeletePhotos.equalsIgnoreCase(""))
                                    mDeletePhotos = "[" + list.get(i).getAlbumID() + "," + list.get(i).getPhotoID() + "]";
                                else
                                    mDeletePhotos += ",[" + list.get(i).getAlbumID() + "," + list.get(i).getPhotoID() + "]";
                            }
                        }
                        if (!mDeletePhotos.equalsIgnoreCase(""))
                            UtilImageDelete.imageDelete(getActivity(), mAlbum, mDeletePhotos, onSwipeToRefresh);

                        break;
                    case 11:
                        String mTagAlbum = "";
                        String mTagPhotos = "";
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getChecked()) {
                                if (mTagAlbum.equalsIgnoreCase(""))
                                    mTagAlbum = list.get(i).getID();
                                else
                                    mTagAlbum = list.get(i).getAlbumID();
                                if (mTagPhotos.equalsIgnoreCase(""))
                                    mTagPhotos = "[" + list.get(i).getID() + "," + list.get(i).getPhotoID() + "]";
                                else
                                    mTagPhotos += ",[" + list.get(i).getID() + "," + list.get(i).getPhotoID() + "]";
                            }
                        }
                        // The tag editor opens only when at least one photo is checked.
                        if (!mTagPhotos.equalsIgnoreCase("")) {
                            Intent intent_tag = new Intent(getActivity(), TagEditor.class);
                            intent_tag.putExtra("tag_album", mTagAlbum);
                            intent_tag.putExtra("tag_photo", mTagPhotos);
                            getActivity().startActivity(intent_tag);
                        }

                        break;
                    case 22:
                        // Only the first checked item becomes the cover; the inner break leaves
                        // the loop right after it.
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getChecked()) {
                                UtilAlbumCover.getInstance(getActivity()).setAlbumCover(getActivity(), list.get(i), onSwipeToRefresh);
                                break;
                            }
                        }

                        break;
                }

                break;
            case R.id.fab_action2:
                switch (mMenuActionType) {
                    case 5:
                        // fab_action2 acts only in rotate mode and turns the checked photos by 180
                        // degrees.
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getChecked()) {
                                mSrcAlbum = list.get(i).getAlbumID();
                                if (mActionPhotos.equalsIgnoreCase(""))
                                    mActionPhotos = "[" + list.get(i).getID() + "," + list.get(i).getPhotoID() + "]";
                                else
                                    mActionPhotos += ",[" + list.get(i).getID() + "," + list.get(i).getPhotoID() + "]";
                            }
                        }
                        if (!mActionPhotos.equalsIgnoreCase("")) {
                            mUtilImageRotate.imageRotate(onSwipeToRefresh, 180, mSrcAlbum, mActionPhotos, list);
                            mSrcAlbum = "";
                            mActionPhotos = "";
                        }

                        break;
                }

                break;
            case R.id.fab_action3:
                // fab_action3 does not look at mMenuActionType: any tap on it rotates the checked
                // photos by 90 degrees.
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getChecked()) {
                        mSrcAlbum = list.get(i).getAlbumID();
                        if (mActionPhotos.equalsIgnoreCase(""))
                            mActionPhotos = "[" + list.get(i).getID() + "," + list.get(i).getPhotoID() + "]";
                        else
                            mActionPhotos += ",[" + list.get(i).getID() + "," + list.get(i).getPhotoID() + "]";
                    }
                }
                if (!mActionPhotos.equalsIgnoreCase("")) {
                    mUtilImageRotate.imageRotate(onSwipeToRefresh, 90, mSrcAlbum, mActionPhotos, list);
                    mSrcAlbum = "";
                    mActionPhotos = "";
                }

                break;
        }
    }

    private void buildDownloadList() {
        // A fresh list each time, so an earlier selection is never carried over.
        mDownloadList = new ArrayList<>();
        ArrayList<ItemFile> list = mPhotoAdapter.getList();

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getChecked()) {
                mDownloadList.add(list.get(i));
            }
        }

        // The destination broadcast with type 1 goes out only when something is checked; the
        // actual queueing waits for code 20.
        if (mDownloadList.size() > 0) {
            Intent intent_download = new Intent("action_filter");
            intent_download.putExtra("action", BroadcastType.ACTION.set_target_document.name());
            intent_download.putExtra("type", 1);
            getActivity().sendBroadcast(intent_download);
        }
    }

    /**
     * Asks for an album password; only TaskVerifyPassword checks it, and a correct password
     * reloads the list.
     */
    private void showPasswordVerifierDialog(final ItemFile item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(getResources().getLayout(
                R.layout.dialog_password_verifier), null);
        builder.setView(view);
        builder.setTitle(null);

        TextView title = (TextView) view.findViewById(R.id.dialog_title);
        final EditText mVerifyPassword = (EditText) view.findViewById(R.id.dialog_verify_password);
        title.setText(R.string.ENTER_PASSWORD);

        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The dialog closes before the check starts, and the typed text is read at the
                // moment OK is tapped.
                dialog.dismiss();
                new TaskVerifyPassword(CGIController.getInstance(getActivity()), item.getAlbumID(), mVerifyPassword.getText().toString(), item.getName(), item).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Holds the checked state on each ItemFile, so checks survive rebinding but are lost once a
     * load task swaps in a new list.
     */
    public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.ViewHolder> {
        /**
         * The very list object the load task produced; setList stores it without copying.
         */
        public ArrayList<ItemFile> list;

        public PhotoAdapter(ArrayList<ItemFile> list) {
            setList(list);
        }

        public void setList(ArrayList<ItemFile> list) {
            this.list = list;

            // The check count is recomputed only in check mode, since outside it no counter is
            // shown.
            if (mCheckMode) {
                updateCheckCount(list);
            }
        }

        public ArrayList<ItemFile> getList() {
            return this.list;
        }

        /**
         * Clears every checked flag, then refreshes both the grid and the count once.
         */
        public void resetCheckMode() {
            if (list != null) {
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
         * Applies mCheckAll to every item, except that in rotate mode (type 5) videos and GIFs,
         * judged by name or photo path, are forced unchecked because they cannot be rotated.
         */
        public void setCheckAll() {
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    if (mMenuActionType == 5) {
                        if (mMenuActionType == 5) {
                            // Videos and GIFs cannot be rotated
                            if (UITool.isVideo(list.get(i).getName()) || UITool.isVideo(list.get(i).getPhotoPath())
                                    || list.get(i).getPhotoPath().toLowerCase().endsWith(".gif")) {
                                list.get(i).setChecked(false);
                            } else {
                                list.get(i).setChecked(mCheckAll);
                            }
                        } else {
                            list.get(i).setChecked(mCheckAll);
                        }
                    } else
                        list.get(i).setChecked(mCheckAll);
                }

                notifyDataSetChanged();
                updateCheckCount(list);
            }
        }

        @Override
        public long getItemId(int position) {
            // Stable IDs come from the album ID for "dir" entries and from the photo ID otherwise;
            // both must parse as int, or parseInt throws NumberFormatException.
            return list.get(position).getCodec().equalsIgnoreCase("dir") ? Integer.parseInt(list.get(position).getAlbumID()) : Integer.parseInt(list.get(position).getPhotoID());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, final int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_photo, viewGroup, false);
            final ViewHolder vhPhoto = new ViewHolder(view, viewType);
            vhPhoto.mImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The position is read when the long press happens rather than when the holder
                    // was created, because a holder is reused for different rows.
                    int mPos = vhPhoto.getLayoutPosition();
                    final ItemFile item = list.get(mPos);

                    // The long-press menu comes from the base class.
                    showLongPressMenuDialog(getActivity(), item);

                    return true;
                }
            });

            vhPhoto.mImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int mPos = vhPhoto.getLayoutPosition();
                    ItemFile item = list.get(mPos);

                    // In check mode a tap only changes selection; outside it, it opens the item or
                    // asks for a password.
                    if (mCheckMode) {
                        // Folders ("dir") can never be checked; tapping one forces its flag off.
                        if (!item.getCodec().equalsIgnoreCase("dir")) {
                            if (!mSingleChoiceMode) {
                                // In rotate mode a video or GIF, judged only by name here, stays
                                // unchecked; any other item toggles.
                                if (mMenuActionType == 5) {
                                    if (UITool.isVideo(item.getName()) || item.getName().toLowerCase().endsWith(".gif"))
                                        item.setChecked(false);
                                    else
                                        item.setChecked(!item.getChecked());
                                } else
                                    item.setChecked(item.getChecked() ? false : true);
                            } else {
                                // Single choice clears every checked item first and then toggles
                                // the tapped one. With item 2 checked and item 5 tapped, item 2
                                // turns off and item 5 turns on; tapping the checked item itself
                                // turns it off in the loop and back on in the toggle, so it stays
                                // checked.
                                for (int i = 0; i < list.size(); i++) {
                                    if (list.get(i).getChecked()) {
                                        list.get(i).setChecked(!list.get(i).getChecked());
                                        notifyItemChanged(i);
                                    }
                                }

                                item.setChecked(item.getChecked() ? false : true);
                            }

                            updateCheckCount(list);
                        } else {
                            item.setChecked(false);
                        }

                        notifyItemChanged(mPos);
                    } else {
                        // A password-protected folder the user has no privilege for opens the
                        // password dialog instead of the viewer.
                        if (item.getAccess() != null && item.getAccess().equalsIgnoreCase("password") && item.getCodec().equalsIgnoreCase("dir") && item.getPrivilege().equalsIgnoreCase(UserPrivilege.NO_PRIVILEGE)) {
                            showPasswordVerifierDialog(item);
                        } else {
                            // Other items open full view through a navigation broadcast carrying
                            // the item, its position and whether the list came from search or an
                            // album.
                            Intent intent = new Intent("aifoto_navigate");
                            intent.putExtra("action", BroadcastType.ACTION.go_full.name());
                            intent.putExtra("type", getArguments().getString("albumName").equalsIgnoreCase(getActivity().getString(
                                    R.string.ALL_PHOTO)) ? "search" : "album");
                            intent.putExtra("item", item);
                            intent.putExtra("mPos", mPos);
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

                // Cells are square: the height is the same getPhotoLayoutWidth() used for the
                // width.
                int height = getPhotoLayoutWidth();
                try {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getPhotoLayoutWidth(), height);
                    viewHolder.mImage.setLayoutParams(params);

                    RelativeLayout.LayoutParams params_mask = new RelativeLayout.LayoutParams(getPhotoLayoutWidth(), height);
                    viewHolder.layout_mask.setLayoutParams(params_mask);
                } catch (Exception e) {
                    e.printStackTrace();
                    height = getPhotoLayoutWidth();
                }

                // A locked folder the user has no privilege for shows the lock image and no
                // network request is made.
                if (item.getAccess() != null && item.getAccess().equalsIgnoreCase("password") && item.getCodec().equalsIgnoreCase("dir") && item.getPrivilege().equalsIgnoreCase(UserPrivilege.NO_PRIVILEGE)) {
                    viewHolder.mImage.setImageDrawable(getResources().getDrawable(R.drawable.status_lock_press));
                } else {
                    // The grid asks for the medium size ("size=M") with the item's mtime, so the
                    // URL changes when the photo changes.
                    String mUrl = WebServer.getIpUrl() + "/photo-gallery/api/photo/image" + File.separator + item.getID() + File.separator + item.getPhotoID() + "?size=M&mtime=" + item.getMTime();

                    // Reload only when the view is bound to a different photo
                    if (viewHolder.mImage.getTag() == null) {
                        mImageLoader.displayImage(mUrl, viewHolder.mImage, mDisplayImageOptions, mAnimateFirstDisplayListener);
                        viewHolder.mImage.setTag(item.getPhotoID());
                    } else if (!viewHolder.mImage.getTag().equals(item.getPhotoID())) {
                        mImageLoader.displayImage(mUrl, viewHolder.mImage, mDisplayImageOptions, mAnimateFirstDisplayListener);
                        viewHolder.mImage.setTag(item.getPhotoID());
                    }
                }

                viewHolder.mTitle.setText(item.getName());
                // getPhotos() must be numeric; counts above 999 show as "999+".
                viewHolder.image_count.setText(Integer.parseInt(item.getPhotos()) > 999 ? "999+" : item.getPhotos());

                // The info bar appears only on folders.
                if (item.getCodec().equalsIgnoreCase("dir")) {
                    viewHolder.layout_info.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.layout_info.setVisibility(View.GONE);
                }

                viewHolder.image_count.setVisibility(View.GONE);
                viewHolder.ic_image_count.setVisibility(View.GONE);

                // In check mode folders get a 40% white mask and no checkbox; in rotate mode
                // videos and GIFs are masked the same way; all other items show a checked or
                // unchecked box.
                if (mCheckMode) {
                    if (item.getCodec().equalsIgnoreCase("dir")) {
                        viewHolder.layout_mask.setVisibility(View.VISIBLE);
                        viewHolder.item_check_box.setVisibility(View.INVISIBLE);

                        viewHolder.layout_mask.setBackgroundColor(getResources().getColor(R.color.white_40));
                    } else {
                        if (mMenuActionType == 5) {
                            if (UITool.isVideo(item.getName()) || item.getName().toLowerCase().endsWith(".gif")) {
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
                    if (item.getCodec().equalsIgnoreCase("dir")) {
                        viewHolder.item_comment.setVisibility(View.GONE);
                    } else {
                        // The comment badge appears only outside check mode and only when the
                        // first entry of getComments() parses to a number above zero.
                        if (item.getComments() != null && Integer.parseInt(item.getComments()[0]) > 0) {
                            viewHolder.item_comment.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.item_comment.setVisibility(View.GONE);
                        }
                    }

                    viewHolder.item_check_box.setVisibility(View.GONE);
                    viewHolder.layout_mask.setVisibility(View.INVISIBLE);
                }

                // Non-folders named as video or ending in ".gif" get a badge, the GIF icon for
                // GIFs and the video icon otherwise.
                if (item.getCodec().equalsIgnoreCase("dir")) {
                    viewHolder.item_video.setVisibility(View.GONE);
                } else {
                    if (UITool.isVideo(item.getName()) || item.getName().toLowerCase().endsWith(".gif")) {
                        viewHolder.item_video.setVisibility(View.VISIBLE);

                        if (item.getName().toLowerCase().endsWith(".gif")) {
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
            // A null list reports zero rows, which also keeps onBindViewHolder from running
            // without data.
            return list == null ? 0 : list.size();
        }

        /**
         * Looks up every view of the item layout once, so binding never searches the view tree.
         */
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
    }

    /**
     * The base task is an inner class of CGIController, so it is built with the qualified
     * cgiController.super(...) form.
     */
    public class TaskVerifyPassword extends CGIController.TaskVerifyPassword {
        public TaskVerifyPassword(CGIController cgiController, String mAlbumId, String mPassword, String mAlbumName, final ItemFile item) {
            cgiController.super(FragmentOnlinePhotoSearch.this.getActivity(), mAlbumId, mPassword, mAlbumName);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Only a verified password reloads the list, which brings in the folder with its new
            // access state.
            if (this.success) {
                onSwipeToRefresh.onRefresh();
            }
        }
    }

    /**
     * Keyword search across all photos; its results replace the whole adapter list.
     */
    private class TaskPhotoSearch extends CGIController.TaskPhotoSearch {
        public TaskPhotoSearch(CGIController cgiController, String keyword, String start, String limit, String order) {
            cgiController.super(keyword, start, limit, order);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // setRefreshing is posted to the layout's queue so it runs on the UI thread after any
            // pending layout pass.
            mSwipeRefreshLayout.post(new Runnable() {
                @Override public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            });
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A cancelled run is treated as failed, so a page request replaced by a newer one
            // never overwrites the list.
            if (isCancelled())
                success = false;
            // Cleared on every outcome, so the scroll listener can request again after a failure.
            onRefresh = false;

            if (!success) {
                // On failure the old list stays and only the spinner is stopped.
                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
                return;
            } else {
                // listSize and total feed the scroll listener's test for whether more rows exist.
                listSize = album_list.size();
                FragmentOnlinePhotoSearch.this.total = this.total;

                if (mPhotoAdapter != null) {
                    // Clears checks on the outgoing list before the swap, so check-all state
                    // starts fresh.
                    mCheckAll = false;
                    mPhotoAdapter.setCheckAll();

                    ArrayList<ItemFile> list = mPhotoAdapter.getList();
                    mPhotoAdapter.setList(album_list);
                    mPhotoAdapter.notifyDataSetChanged();

                    // When the row count changed, the grid jumps to the old size, the first new
                    // row. Going from 100 to 200 rows scrolls to position 100.
                    if (album_list.size() != list.size()) {
                        mRecyclerView.scrollToPosition(list.size());
                    }
                } else {
                    // The first load creates the adapter and attaches it; stable IDs let the
                    // RecyclerView keep views across later swaps.
                    mPhotoAdapter = new PhotoAdapter(album_list);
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
     * Album listing; same flow as TaskPhotoSearch, but it reads photo_list instead of album_list.
     */
    private class TaskGetPhotoList extends CGIController.TaskGetPhotoList {
        public TaskGetPhotoList(CGIController cgiController, String mAlbumId, String keyword, String start, String limit, String order) {
            cgiController.super(mAlbumId, keyword, start, limit, order);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mSwipeRefreshLayout.post(new Runnable() {
                @Override public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            });
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Cleared before the cancellation check, so even a cancelled page request lets paging
            // try again.
            onRefresh = false;

            if (isCancelled())
                success = false;

            if (!success) {
                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
                return;
            } else {
                listSize = photo_list.size();
                FragmentOnlinePhotoSearch.this.total = this.total;

                if (mPhotoAdapter != null) {
                    mCheckAll = false;
                    mPhotoAdapter.setCheckAll();

                    ArrayList<ItemFile> list = mPhotoAdapter.getList();
                    mPhotoAdapter.setList(photo_list);
                    mPhotoAdapter.notifyDataSetChanged();

                    if (photo_list.size() != list.size()) {
                        mRecyclerView.scrollToPosition(list.size());
                    }
                } else {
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
     * Downloads the original-size image of an item into a cache folder under its file name, then
     * records it through saveRawFileIntoDB.
     */
    private class TaskGetThumbnails extends AbstractAsyncTask<Void, Void, Boolean> {
        Bitmap bitmap;
        ItemFile item;
        String parent;

        public TaskGetThumbnails(ItemFile item, String parent) {
            this.item = item;
            this.parent = parent;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // The bitmap is only needed for saving, so it is recycled before the database
                // entry is made.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                CGIController.getInstance(mContext).saveRawFileIntoDB(item, mGlobal.getLocalTargetPath());
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String uriAPI = WebServer.getIpUrl() + "/photo-gallery/api/photo/image" + File.separator + item.getID() + File.separator + item.getPhotoID();
            Map<String, String> mMap = new HashMap<String, String>();
            mMap.put("size", "O");
            mMap.put("mtime", item.getMTime());
            AsyncImageFileLoader mAsyncImageFileLoader = new AsyncImageFileLoader(getActivity());

            try {
                File thumbnailFile = new File(parent);
                // mkdirs creates any missing parent folders and does nothing if they already
                // exist.
                thumbnailFile.mkdirs();

                File targetFile = new File(thumbnailFile, item.getName());
                // A name that resolves outside the cache folder, such as "../x.jpg", makes the
                // task return false without downloading.
                if (!isInsideFolder(thumbnailFile, targetFile))
                    return false;

                // The loader returns a map, and the image is read from its "found" key.
                bitmap = (Bitmap) mAsyncImageFileLoader.getArtworkFromInternet(getActivity(), uriAPI, mMap, true).get("found");
                mAsyncImageFileLoader.saveToFolder(targetFile.getPath(), bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Success means a bitmap was obtained; any exception above is printed and leaves the
            // result to that test.
            return (bitmap != null);
        }

        private boolean isInsideFolder(File folder, File file) throws IOException {
            // The trailing separator stops a sibling folder from matching by prefix:
            // ".../thumbs2/a.jpg" does not start with ".../thumbs/".
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        }
    }

    /**
     * Reloads the same number of rows as are shown now, rounded up to the next multiple of 100.
     */
    private class RefreshTask extends AbstractAsyncTask<Void, Void, Void> {
        int limit = 100;

        @Override
        protected Void doInBackground(Void... params) {
            if (mPhotoAdapter != null) {
                // Set here so the scroll listener does not page while the reload is pending.
                onRefresh = true;
                // Round the current list size up to a multiple of 100
                limit = mPhotoAdapter.getList().size() / 100 * 100;
                if (mPhotoAdapter.getList().size() % 100 > 0)
                    limit += 100;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // With no adapter yet, nothing reloads; the first load has not finished.
            if (mPhotoAdapter != null) {
                // Uses the same search-or-album test as setListView, so the same kind of task
                // reloads.
                if (getArguments().getString("albumName").equalsIgnoreCase(
                        getActivity().getString(R.string.ALL_PHOTO))) {

                    new TaskPhotoSearch(CGIController.getInstance(getActivity()), mKeyword, mStart,
                            String.valueOf(limit), mOrder).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new TaskGetPhotoList(CGIController.getInstance(getActivity()), mAlbumId, mKeyword,
                            mStart, String.valueOf(limit), mOrder).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // A refresh is skipped while the previous RefreshTask is still running; a finished one
            // is replaced.
            if (mRefreshTask == null || !mRefreshTask.getStatus().equals(AbstractAsyncTask.Status.RUNNING)) {
                mRefreshTask = new RefreshTask();
                mRefreshTask.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    /**
     * Handles fast-scroller visibility, image-load pausing, pull-to-refresh enabling and paging as
     * the grid scrolls.
     */
    private RecyclerView.OnScrollListener onListScroll = new RecyclerView.OnScrollListener() {
        int mState = 0;
        Handler mHandler = new Handler();
        // Runs 2000 ms after scrolling stops to hide the fast scroller and pass false to
        // showHideFab.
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

            switch (newState){
                case RecyclerView.SCROLL_STATE_IDLE:
                    // Idle schedules the hide and resumes image loading.
                    mHandler.postDelayed(run, 2000);

                    ImageLoader.getInstance().resume();

                    break;
                case RecyclerView.SCROLL_STATE_DRAGGING:
                case RecyclerView.SCROLL_STATE_SETTLING:
                    // Dragging or settling cancels a pending hide, shows the scroller, pauses
                    // image loading so requests do not pile up during a fling, and passes true to
                    // showHideFab.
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

            // Progress stays 0 when the scroller has no calculator yet.
            float scrollProgress = 0.0f;
            ScrollProgressCalculator scrollProgressCalculator = mFastScroller.getScrollProgressCalculator();
            if (scrollProgressCalculator != null) {
                scrollProgress = scrollProgressCalculator.calculateScrollProgress(recyclerView);
            }
            // Every scroll pushes the hide back by another 2000 ms.
            mHandler.removeCallbacks(run);
            mHandler.postDelayed(run, 2000);

            mFastScroller.moveHandleToPosition(scrollProgress);

            // An empty grid has no children, so the else branch keeps pull-to-refresh on.
            if (recyclerView.getChildCount() > 0) {
                int mVisibleItemCount = recyclerView.getChildCount();
                int mChildCount = ((GridLayoutManager) mLayoutManager).getItemCount();
                int mPhotoLines = getPhotoLines();
                // The larger of visible children and photos per row is used as the array size.
                if (mVisibleItemCount >= mPhotoLines) {
                    mPhotoLines = mVisibleItemCount;
                }
                int[] positions = new int[mPhotoLines];
                // findFirstCompletelyVisibleItemPosition returns -1 when no item is fully visible;
                // findViewByPosition then gives null and pull-to-refresh is disabled.
                int mPosFirstVisible = ((GridLayoutManager) mLayoutManager).findFirstCompletelyVisibleItemPosition();
                View view = ((GridLayoutManager) mLayoutManager).findViewByPosition(mPosFirstVisible);
                // Pull-to-refresh only when the list is scrolled to the top
                if (view != null) {
                    int mTop = view.getTop();
                    // Pull-to-refresh turns on only when position 0 is the first fully visible
                    // item and its top is at or above the grid's top edge.
                    if (mTop <= 0 && mPosFirstVisible <= 0) {
                        mSwipeRefreshLayout.setEnabled(true);
                    } else {
                        mSwipeRefreshLayout.setEnabled(false);
                    }
                } else {
                    mSwipeRefreshLayout.setEnabled(false);
                }

                // Load the next page when the end of the list is reached
                if (mPosFirstVisible + mVisibleItemCount >=
                        mChildCount &&
                        total != listSize &&
                        !onRefresh &&
                        !mSwipeRefreshLayout.isRefreshing()) {
                    // Set before the request so later scroll events do not queue duplicates; the
                    // load task clears it when it finishes.
                    onRefresh = true;
                    // The new limit is the current row count plus one page: 100 rows give a
                    // request for 200, fetched from start "0".
                    int new_limit = mChildCount + Integer.parseInt(mLimit);

                    if (getArguments().getString("albumName").equalsIgnoreCase(
                            getActivity().getString(R.string.ALL_PHOTO))) {
                        // Cancels a running page request of the same kind before storing and
                        // starting the new one.
                        if (mTaskPhotoSearch != null && mTaskPhotoSearch.getStatus().equals(
                                AsyncTask.Status.RUNNING)) {
                            mTaskPhotoSearch.cancel(true);
                        }
                        mTaskPhotoSearch = new TaskPhotoSearch(CGIController.getInstance(getActivity()), mKeyword, mStart,
                                String.valueOf(new_limit), mOrder);

                        mTaskPhotoSearch.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        if (mTaskGetPhotoList != null && mTaskGetPhotoList.getStatus().equals(
                                AsyncTask.Status.RUNNING)) {
                            mTaskGetPhotoList.cancel(true);
                        }

                        mTaskGetPhotoList = new TaskGetPhotoList(CGIController.getInstance(getActivity()), mAlbumId, mKeyword,
                                mStart, String.valueOf(new_limit), mOrder);

                        mTaskGetPhotoList.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            } else {
                // With no rows on screen pull-to-refresh stays available, so an empty list can
                // still be reloaded.
                mSwipeRefreshLayout.setEnabled(true);
            }
        }
    };
}
