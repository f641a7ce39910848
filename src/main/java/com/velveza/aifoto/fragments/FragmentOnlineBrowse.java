/*
 * Shows the server's photo gallery as a paged grid of albums and photos, lets the user go into
 * albums and back out, and runs actions on selected items: download, copy, move, rotate, share,
 * delete, tag, album edit and cover selection. A listing request (TaskGetTreeList) fills
 * PhotoAdapter. Scrolling near the end repeats that request with a larger limit, and RefreshTask
 * repeats it after clearing cached thumbnails. Entering an album pushes the current list, scroll
 * position, folder id and access onto parallel stacks; the go_back broadcast and action 2004 pop
 * those together with the privilege stack. Menu actions arrive as integers through
 * passDataToFragment, which sets mMenuActionType and check mode; the floating buttons then act on
 * the checked items through fabAction, sometimes broadcasting to the activity and finishing when a
 * later integer arrives.
 */
package com.velveza.aifoto.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.velveza.aifoto.utilities.UtilFolderDownloadListBuilder;
import com.velveza.aifoto.utilities.UtilImageCopyMove;
import com.velveza.aifoto.utilities.UtilImageDelete;
import com.velveza.aifoto.utilities.UtilImageShare;
import com.velveza.aifoto.utilities.UtilUriObserver;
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
import java.util.Stack;
import java.util.UUID;

import xyz.danoz.recyclerviewfastscroller.calculation.progress.ScrollProgressCalculator;

public class FragmentOnlineBrowse extends FragmentRoot {
    /**
     * Static, so one value is shared by all instances and readable from other classes. It is set
     * false when uploading from the root level and true when uploading inside an album, just
     * before the upload screen or the upload type dialog opens.
     */
    public static boolean needUploadParentId = false;
    private View mFragmentView;
    /**
     * Checked items gathered by buildDownloadList. Action 20 turns them into download task rows
     * and then clears the list. It stays null until the first buildDownloadList call.
     */
    private ArrayList<ItemFile> mDownloadList;
    /**
     * Paging and sort parameters sent as strings with every listing request. mStart stays at 0;
     * more items are fetched by raising the limit instead, so mLimit must stay a decimal integer
     * because onScrolled parses it. mOrder is replaced by init and by actions 23 to 26.
     */
    private String mStart = "0", mLimit = "100", mKeyword = "", mOrder = Order.ORDER.name_asc.name();
    private String currentAccess, currentPrivilege, currentFolder;
    /**
     * listSize is the number of items the last listing returned, and total is the server's count
     * from the same response. While the two differ, reaching the end of the grid requests more
     * items.
     */
    private int listSize = 0, total = 0;
    /**
     * True while a pagination or RefreshTask listing is pending. onScrolled starts no further
     * fetch while it is set, and TaskGetTreeList.onPostExecute reads it to choose where to scroll,
     * then clears it.
     */
    private boolean onRefresh = false;
    private PhotoAdapter mPhotoAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private BroadcastReceiver mReceiver;
    private TaskGetTreeList mTaskGetTreeList;
    private RefreshTask mRefreshTask;
    private CustomRecyclerViewFastScroller mFastScroller;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LinearLayout mTopIndicator;
    /**
     * Selection strings for copy, move and rotate, built in fabAction. They stay set between the
     * selection step and action 16 or 17 (or the rotate call), and are reset to empty after use.
     * mActionPhotos has the form [album,photo],[album,photo]; mActionAlbums is a comma-separated
     * list of album ids.
     */
    private String mSrcAlbum = "", mDstAlbum = "", mActionPhotos = "", mActionAlbums = "";
    private Global mGlobal;
    /**
     * Id of the last entry in the listing's path id list, updated by every successful listing. It
     * becomes currentFolder when the first root listing, which was requested with a null parent,
     * completes.
     */
    private String mRootId = null;
    /**
     * Adapter position of the album the user last tapped into. It is restored after action 2004 if
     * the refreshed listing is the same size as the list on screen.
     */
    private int mOldScrollPos = 0;
    /**
     * Set by action 2004 so that the next completed refresh scrolls back to mOldScrollPos. It is
     * cleared after every listing that updates an existing adapter.
     */
    private boolean shouldLoadOldPos = false;

    /**
     * Builds the grid view and wires it in a fixed order. Views must be found before setViews and
     * setListView use them, and setListView starts the first root listing, which completes later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mFragmentView = inflater.inflate(R.layout.layout_fragment, container, false);
        findViews(mFragmentView);
        setViews();
        setListView();
        // The receiver registered here is removed in onDetach; until then it handles go_back
        // requests sent by the activity.
        setReceiver();
        setFABListener();
        return mFragmentView;
    }

    /**
     * Runs fragment setup from the superclass, then caches the application object and reads the
     * saved sort order, which replaces the name_asc default.
     */
    @Override
    protected void init() {
        super.init();
        // The cast requires the application object to be Global; its target paths and album
        // verification state are used throughout this class.
        mGlobal = (Global) getActivity().getApplicationContext();
        mOrder = getDefinedOrder();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the column count from getPhotoLines for the new configuration, using the
        // stored mContext if set and getContext otherwise. Notifying the adapter rebinds every
        // cell, so cell sizes from getPhotoLayoutWidth are recalculated too.
        if (mContext != null) {
            ((GridLayoutManager) mLayoutManager).setSpanCount(getPhotoLines(mContext));
        } else {
            ((GridLayoutManager) mLayoutManager).setSpanCount(getPhotoLines(getContext()));
        }
        if (mPhotoAdapter != null) {
            mPhotoAdapter.notifyDataSetChanged();
        }
    }

    private void findViews(View view) {
        //initial the float action menu item.
        fab_take_photo = (CustomFloatingActionButton) view.findViewById(R.id.fab);
        // The main button starts with the plain camera icon; updateCameraFabIcon replaces it after
        // each completed listing.
        fab_take_photo.setIcon(R.drawable.ic_camera_fab);
        fab_action1 = (CustomFloatingActionButton) view.findViewById(R.id.fab_action1);
        fab_action2 = (CustomFloatingActionButton) view.findViewById(R.id.fab_action2);
        fab_action3 = (CustomFloatingActionButton) view.findViewById(R.id.fab_action3);
        fab_cancel = (CustomFloatingActionButton) view.findViewById(R.id.fab_cancel);
        fab_cancel = (CustomFloatingActionButton) view.findViewById(R.id.fab_cancel);
        fab_cancel.setIcon(R.drawable.fab_cancel);

        //initial the fastscroller.
        mFastScroller = (CustomRecyclerViewFastScroller) view.findViewById(R.id.recycler_view_fast_scroller);

        //initial the ListView and SwipeRefreshLayout.
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.main_list);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
    }

    /**
     * Sets up the grid manager and the pull-to-refresh gesture. The gesture shares its listener
     * with every path that reloads the folder.
     */
    private void setViews() {
        //setting the RecyclerViewManager.
        setRecyclerViewManager();

        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light,
                                                    android.R.color.holo_blue_light,
                                                    android.R.color.holo_green_light,
                                                    android.R.color.holo_orange_light);
        // Pulling down takes the same path as action 18 and the callbacks passed to copy, move,
        // rotate and delete, so at most one RefreshTask runs at a time.
        mSwipeRefreshLayout.setOnRefreshListener(onSwipeToRefresh);
    }

    /**
     * Creates a grid whose column count comes from getPhotoLines, using the same context choice as
     * onConfigurationChanged so both give the same count.
     */
    private void setRecyclerViewManager() {
        //using the GridLayoutManager to load images.
        if (mContext != null) {
            mLayoutManager = new GridLayoutManager(mContext, getPhotoLines(mContext));
        } else {
            mLayoutManager = new GridLayoutManager(getContext(), getPhotoLines(getContext()));
        }

        // Fixed size tells RecyclerView that adapter changes do not change its own size; cells are
        // sized on each bind instead.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
    }

    /**
     * Starts the root listing with a null parent and the default paging, then attaches the item
     * animator, the fast scroller and the scroll listener that handles pagination.
     */
    private void setListView() {
        //Build browse folder tree.
        buildTree(null, mStart, mLimit, mOrder, mKeyword);

        //Setting the add/remove item animation and setup fastscroller.
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // The fast scroller follows this RecyclerView. onListScroll moves its handle and hides it
        // two seconds after scrolling stops.
        mFastScroller.setRecyclerView(mRecyclerView);
        mRecyclerView.addOnScrollListener(onListScroll);
    }

    /**
     * Sends all five floating buttons through one listener that hands the view id to fabAction.
     */
    private void setFABListener() {
        View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the refresh indicator shows, so an action never runs on a
                // list that a pending listing is about to replace.
                if (!mSwipeRefreshLayout.isRefreshing()) {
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
     * Starts a listing for the given parent id. This is how entering an album and the first load
     * fill the grid; pagination and RefreshTask create their own requests.
     */
    private void buildTree(String mParentId, String mStart, String mLimit, String mOrder, String mKeyword) {
        // currentFolder is set before the request is sent, so it names the folder being loaded
        // while the previous list is still on screen. A null id asks for the root and is replaced
        // by mRootId when the listing completes.
        currentFolder = mParentId;
        new TaskGetTreeList(CGIController.getInstance(getActivity()),
                            mParentId,
                            mStart,
                            mLimit,
                            mOrder,
                            mKeyword).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Refreshes once if UtilUriObserver recorded a content change. The flag is cleared first, so
     * each recorded change triggers one refresh.
     */
    private void checkResumeRefresh() {
        if (UtilUriObserver.mUriChange) {
            UtilUriObserver.setUriChange(false);
            onSwipeToRefresh.onRefresh();
        }
    }

    @Override
    public void onDetach() {
        // Unregistering throws if the receiver was never registered. The exception is printed and
        // detaching continues.
        try {
            getActivity().unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDetach();
    }

    /**
     * Registers a receiver for broadcasts with action filter_browse; the "action" extra chooses
     * what to do.
     */
    private void setReceiver() {
        IntentFilter filter = new IntentFilter("filter_browse");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra("action");
                // At the top level go_back asks whether to leave the app. Inside an album it pops
                // all five stacks together, restoring the parent folder's access, privilege, id,
                // list and scroll position, then refreshes if a content change was flagged.
                if (action.equalsIgnoreCase(BroadcastType.ACTION.go_back.name())) {
                    if (mStack.isEmpty()) {
                        mAlertMessageController.showLeaveAppConfirmDialog(getString(R.string.LEAVE_APP));
                    } else {
                        currentAccess = mAccessStack.pop();
                        currentPrivilege = mPrivilegeStack.pop();
                        currentFolder = mFolderNameStack.pop();
                        mPhotoAdapter.setList(mStack.pop());
                        mPhotoAdapter.notifyDataSetChanged();
                        mRecyclerView.smoothScrollToPosition(mPositionStack.pop());
                        checkResumeRefresh();
                    }
                }
            }
        };
        this.getActivity().registerReceiver(mReceiver, filter);
    }

    /**
     * Marks matching rows as checked when an item is passed in from outside. Albums match on album
     * id and other items on photo id, ignoring case. Several rows can match, and no row is
     * unchecked here.
     */
    @Override
    public void passDataToFragment(ItemFile item) {
        for (int i = 0; i < mPhotoAdapter.getList().size(); i++) {
            if (item.getCodec().equalsIgnoreCase("dir")) {
                if (item.getAlbumID().equalsIgnoreCase(mPhotoAdapter.getList().get(i).getAlbumID())) {
                    mPhotoAdapter.getList().get(i).setChecked(true);
                    mPhotoAdapter.notifyItemChanged(i);
                }
            } else {
                if (item.getPhotoID().equalsIgnoreCase(mPhotoAdapter.getList().get(i).getPhotoID())) {
                    mPhotoAdapter.getList().get(i).setChecked(true);
                    mPhotoAdapter.notifyItemChanged(i);
                }
            }
        }

        // The check count is updated once after the loop, not once per match.
        updateCheckCount(mPhotoAdapter.getList());
    }

    /**
     * Entry point for integer menu commands. Cases that start a selection enter check mode and
     * change fab_action1's icon. Other cases open screens, start background work, change the sort
     * order, or pop the navigation stacks.
     */
    @Override
    public void passDataToFragment(int someValue) {
        super.passDataToFragment(someValue);

        //if change/reset the item check mode or all select/unselect.
        if (mCheckMode) {
            // While selecting, 29 is ignored and 7 toggles select-all. Any other value first
            // leaves check mode: all checks are cleared and swipe refresh is enabled again. The
            // command then goes on to the switch below.
            if (someValue == 29) {
                return;
            } else if (someValue == 7) {
                setCheckAll(!mCheckAll);
                if (mPhotoAdapter != null) {
                    mPhotoAdapter.setCheckAll();
                }
                return;
            } else {
                setCheckMode(false);
                setSingleChoiceMode(false);
                if (mPhotoAdapter != null) {
                    mPhotoAdapter.resetCheckMode();
                }
                mSwipeRefreshLayout.setEnabled(true);
            }
        }

        // The value is stored before the switch. Some cases overwrite it so that later fabAction
        // calls and adapter filters treat them as another action: 16 becomes 3, 17 becomes 4 and
        // 20 becomes 1.
        mMenuActionType = someValue;
        setFabActionType(someValue);
        switch (someValue) {
            // Cases that start a selection share the same steps: enter multi-select, redraw the
            // rows so check boxes appear, set fab_action1's icon for the action, and turn off
            // swipe refresh so a reload cannot replace the list during selection.
            case 1:
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                fab_action1.setIcon(R.drawable.fab_download);
                mSwipeRefreshLayout.setEnabled(false);
                break;
            case 2:
                // At the root only album upload is offered and needUploadParentId is false. Inside
                // an album the user picks a type in showUploadTypeDialog and needUploadParentId is
                // true.
                if (mFolderNameStack.size() == 0) {
                    needUploadParentId = false;
                    mGlobal.setOnlineTargetPath(currentFolder);
                    Intent intent_upload_photo = new Intent(this.getActivity(), UploadActivity.class);
                    intent_upload_photo.putExtra(BroadcastType.ACTION.upload_type.name(), BroadcastType.UPLOAD_TYPE.album.name());
                    getActivity().startActivity(intent_upload_photo);
                } else {
                    needUploadParentId = true;
                    showUploadTypeDialog();
                }
                // 1001 matches no case below. This nested call only runs the common steps before
                // the switch and leaves mMenuActionType at 1001.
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
            case 5:
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                break;
            case 6:
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                break;
            case 10:
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                break;
            case 11:
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                fab_action1.setIcon(R.drawable.fab_addtag);
                mSwipeRefreshLayout.setEnabled(false);
                break;
            case 12:
                // AlbumConfig records whether the listed items are at the top level; an empty
                // stack means the root is shown.
                if (mStack.size() >= 1) {
                    AlbumConfig.setIsFirstLayer(false);
                } else {
                    AlbumConfig.setIsFirstLayer(true);
                }
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                mSwipeRefreshLayout.setEnabled(false);
                break;
            case 13:
                // With two or more levels on the stack, AlbumConfig access is marked not valid.
                // Example: root, then album A, then album B gives a stack size of 2.
                if (mStack.size() >= 2) {
                    AlbumConfig.setIsAccessValid(false);
                } else {
                    AlbumConfig.setIsAccessValid(true);
                }
                // The new album's parent is currentFolder. The editor is started from the activity
                // with request code 2008, so its result goes to the activity, not to this
                // fragment.
                AlbumConfig.setBrowseAlbumId(currentFolder);
                Intent new_album_intent = new Intent();
                new_album_intent.setClass(getActivity(), AlbumEditor.class);
                new_album_intent.putExtra("isNew", true);
                getActivity().startActivityForResult(new_album_intent, 2008);
                break;
            case 14:
                setCheckMode(true);
                // Single-choice mode: a tap unchecks every other row before toggling the tapped
                // one.
                setSingleChoiceMode(true);
                mPhotoAdapter.notifyDataSetChanged();
                break;
            case 16:
                // Completes a copy after a target was chosen. The destination comes from Global's
                // online target path, and the strings gathered by fabAction case 3 are passed with
                // onSwipeToRefresh as the callback. The strings are then reset, so the next copy
                // starts empty.
                mMenuActionType = 3;
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                fab_action1.setIcon(R.drawable.fab_copy);
                mSwipeRefreshLayout.setEnabled(false);
                mDstAlbum = mGlobal.getOnlineTargetPath();
                UtilImageCopyMove.getInstance(getActivity()).setActionType(UtilImageCopyMove.TYPE_COPY);
                UtilImageCopyMove.getInstance(getActivity()).imageCopyMove(onSwipeToRefresh, false, mSrcAlbum, mDstAlbum, mActionPhotos, mActionAlbums, true);
                mSrcAlbum = "";
                mDstAlbum = "";
                mActionPhotos = "";
                mActionAlbums = "";
                break;
            case 17:
                // Same as 16 but as a move: the action type becomes 4, TYPE_MOVE is set and the
                // move flag is true.
                mMenuActionType = 4;
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                fab_action1.setIcon(R.drawable.fab_move);
                mSwipeRefreshLayout.setEnabled(false);
                mDstAlbum = mGlobal.getOnlineTargetPath();
                UtilImageCopyMove.getInstance(getActivity()).setActionType(UtilImageCopyMove.TYPE_MOVE);
                UtilImageCopyMove.getInstance(getActivity()).imageCopyMove(onSwipeToRefresh, true, mSrcAlbum, mDstAlbum, mActionPhotos, mActionAlbums, true);
                mSrcAlbum = "";
                mDstAlbum = "";
                mActionPhotos = "";
                mActionAlbums = "";
                break;
            case 18:
                // 18 and the sort cases 23 to 26 all reload through onSwipeToRefresh, which does
                // not start a second RefreshTask while one is running.
                onSwipeToRefresh.onRefresh();
                break;
            case 20: {
                // Turns mDownloadList into one download task. It writes a task row keyed by a
                // random UUID with the item count, then one detail row per file. Folders are
                // expanded by UtilFolderDownloadListBuilder and get no row here.
                mMenuActionType = 1;
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                fab_action1.setIcon(R.drawable.fab_download);
                mSwipeRefreshLayout.setEnabled(false);

                String mTaskId = String.valueOf(UUID.randomUUID());
                // mTaskInfo is built in memory and passed only to the folder builder. The database
                // row is written separately by insertTaskInfo with the same id and count.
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
                TaskDBHelper.getInstance(mGlobal).insertTaskInfo(mTaskId, String.valueOf(mDownloadList.size()), "true", "Task 1", "0",
                        String.valueOf(System.currentTimeMillis()), "");

                // Each file gets a URL by type: videos use the stream endpoint with the session
                // cookie, raw files the raw endpoint, and other files the original-size image with
                // its mtime. The detail key is the current milliseconds, then the index, then a
                // type digit; for example, item 3 as a video appends "3" and "0".
                for (int i = 0; i < mDownloadList.size(); i++) {
                    ItemFile item = new ItemFile();
                    item = mDownloadList.get(i);
                    if (item.getCodec().equalsIgnoreCase("dir")) {
                        UtilFolderDownloadListBuilder.getInstance(getActivity()).startFolderDownload(item, mTaskInfo);
                    } else {
                        // The file's path under the local target folder is passed to
                        // CGIController.indicateInstantUploadFile before its detail row is
                        // written.
                        CGIController.getInstance(getActivity()).indicateInstantUploadFile(getActivity(),
                                mGlobal.getLocalTargetPath() + File.separator + item.getName());
                        if (UITool.isVideo(item.getName())) {
                            String mUrl = WebServer.getIpUrl() +
                                          "/photo-gallery/api/video/video_stream" + File.separator +
                                          item.getAlbumID() + File.separator +
                                          item.getPhotoID() + "?ssid=" + WebServer.cookie.getValue();
                            TaskDBHelper.getInstance(mContext).insertTaskDetailInfo(mTaskId, "true", mUrl, item.getName(),
                                    mGlobal.getLocalTargetPath(), "false", "0",
                                    String.valueOf(System.currentTimeMillis()) + i + "0", mUrl);
                            // Video and raw items also get a thumbnail, saved by TaskGetThumbnails
                            // in a separate folder per type. On success that task records the file
                            // with saveRawFileIntoDB.
                            String thumbnailParent = Environment.getExternalStorageDirectory() + "/AiFoto/.Cache/VideoThumbnails";
                            new TaskGetThumbnails(item, thumbnailParent).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
                        } else if (UITool.isRawType(item.getName())) {
                            String mUrl = WebServer.getIpUrl() +
                                          "/photo-gallery/api/raw/raw_image" + File.separator +
                                          item.getAlbumID() + File.separator + item.getPhotoID();
                            TaskDBHelper.getInstance(mContext).insertTaskDetailInfo(mTaskId, "true", mUrl, item.getName(),
                                    mGlobal.getLocalTargetPath(), "false", "0",
                                    String.valueOf(System.currentTimeMillis()) + i + "2", mUrl);
                            String thumbnailParent = Environment.getExternalStorageDirectory() + "/Android/data/com.velveza.aifoto/cache/.thumbnails";
                            new TaskGetThumbnails(item, thumbnailParent).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            String mUrl = WebServer.getIpUrl() +
                                          "/photo-gallery/api/photo/image" + File.separator +
                                          item.getAlbumID() + File.separator +
                                          item.getPhotoID() + "?size=O&mtime=" + item.getMTime();
                            TaskDBHelper.getInstance(mContext).insertTaskDetailInfo(mTaskId, "true", mUrl, item.getName(),
                                    mGlobal.getLocalTargetPath(), "false", "0",
                                    String.valueOf(System.currentTimeMillis()) + i + "4", mUrl);
                        }
                        // Runs once per file, right after that file's detail row is written.
                        TaskDBHelper.getInstance(mGlobal).startTransaction();
                        DownloadHelper.getInstance(mGlobal).initDownload();
                    }
                }
                // The toast counts each folder as one entry. The list is then cleared, so a later
                // action 20 cannot add these items again.
                Toast.makeText(mGlobal, mGlobal.getString(R.string.ADD_TO_TASK_DOWNLOAD, mDownloadList.size()), Toast.LENGTH_SHORT).show();
                mDownloadList.clear();
                break;
            }
            case 21:
                // Edits the album being browsed, so nothing happens at the root. A stack size of 1
                // means this album is directly under the root, and AlbumConfig marks it as first
                // layer.
                if (mStack.size() != 0) {
                    if (mStack.size() == 1) {
                        AlbumConfig.setIsFirstLayer(true);
                    } else {
                        AlbumConfig.setIsFirstLayer(false);
                    }
                    ItemFile edit_album_item = new ItemFile();
                    edit_album_item.setAlbumID(currentFolder);
                    Intent edit_album_intent = new Intent();
                    edit_album_intent.setClass(getActivity(), AlbumEditor.class);
                    edit_album_intent.putExtra("isNew", false);
                    AlbumConfig.setBrowseAlbumId(currentFolder);
                    edit_album_intent.putExtra("isAlbum", false);
                    edit_album_intent.putExtra("album_item", edit_album_item);
                    edit_album_intent.putExtra("albumId", currentFolder);
                    // Request code 12, the same code the multi-select album edit in fabAction
                    // uses.
                    getActivity().startActivityForResult(edit_album_intent, 12);
                }
                break;
            case 22:
                setCheckMode(true);
                setSingleChoiceMode(true);
                mPhotoAdapter.notifyDataSetChanged();
                fab_action1.setIcon(R.drawable.fab_setcover);
                mSwipeRefreshLayout.setEnabled(false);
                break;
            case 23:
                // The sort cases only change mOrder and reload. The new order applies to this and
                // every later listing request, including pagination.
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
            case 29:
                // Reloads only outside check mode, and only when the current folder equals
                // MainActivity.UPDATE_UPLOAD_TARGET (ignoring case).
                if (!mCheckMode && MainActivity.UPDATE_UPLOAD_TARGET.equalsIgnoreCase(currentFolder)) {
                    onSwipeToRefresh.onRefresh();
                }
                break;
            case 2004:
                // Pops the stacks as go_back does, then also refreshes the parent with
                // shouldLoadOldPos set, so the refreshed grid scrolls back to the album that was
                // opened. The stacks must not be empty, or Stack.pop throws EmptyStackException.
                currentAccess = mAccessStack.pop();
                currentPrivilege = mPrivilegeStack.pop();
                currentFolder = mFolderNameStack.pop();
                mPhotoAdapter.setList(mStack.pop());
                mPhotoAdapter.notifyDataSetChanged();
                mRecyclerView.smoothScrollToPosition(mPositionStack.pop());
                checkResumeRefresh();

                shouldLoadOldPos = true;
                onSwipeToRefresh.onRefresh();

                String intentPrivilege;
                // Pop followed by push reads the top privilege without removing it. An empty stack
                // means the root, and MANAGER is sent.
                if (mPrivilegeStack.isEmpty() || mPrivilegeStack.size() == 0) {
                    intentPrivilege = UserPrivilege.MANAGER;
                } else {
                    intentPrivilege = mPrivilegeStack.pop();
                    mPrivilegeStack.push(intentPrivilege);
                }

                Intent privilegeIntent = new Intent("aifoto_navigate");
                privilegeIntent.putExtra("action", BroadcastType.ACTION.browse_back.name());
                privilegeIntent.putExtra("privilege", intentPrivilege);
                getActivity().sendBroadcast(privilegeIntent);

                // When no folder ids are left the parent is the root; null is passed, which
                // selects the plain camera icon.
                updateCameraFabIcon(intentPrivilege, (mFolderNameStack.size() == 0) ? null : currentFolder);
                break;
        }
    }

    /**
     * Runs the floating button actions on the checked items of the current list. The main button
     * opens the camera, fab_action1 depends on mMenuActionType, and fab_action2 and fab_action3
     * rotate the checked photos.
     */
    @Override
    protected void fabAction(int id) {
        // The list is read once before the super call, and every branch below scans it for checked
        // items.
        ArrayList<ItemFile> list = mPhotoAdapter.getList();
        super.fabAction(id);
        switch (id) {
            case R.id.fab: {
                // At the root the camera gets albumPath "default"; otherwise it gets the current
                // album id.
                Intent intent = new Intent("aifoto_navigate");
                intent.putExtra("action", BroadcastType.ACTION.go_camera.name());
                intent.putExtra("albumPath", mStack.size() == 0 ? "default" : currentFolder);
                getActivity().sendBroadcast(intent);
                break;
            }
            case R.id.fab_action1:
                switch (mMenuActionType) {
                    case 1:
                        // The helper is fetched and the session cookie set before
                        // buildDownloadList, which can start the download at once through action
                        // 20.
                        DownloadHelper.getInstance(getActivity());
                        DownloadHelper.setCookie(WebServer.getCookie());
                        buildDownloadList();
                        break;
                    case 3: {
                        // First step of copy: album ids are joined into mActionAlbums and photos
                        // into pairs. For example, albums 7 and 9 plus photo 12 in album 3 give
                        // "7,9" and "[3,12]". mSrcAlbum ends up as the album of the last checked
                        // photo. If nothing is checked, no broadcast is sent; otherwise the copy
                        // runs when action 16 arrives.
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getChecked()) {
                                if (list.get(i).getCodec().equalsIgnoreCase("dir")) {
                                    if (mActionAlbums.equalsIgnoreCase("")) {
                                        mActionAlbums = list.get(i).getAlbumID();
                                    } else {
                                        mActionAlbums = mActionAlbums + "," + list.get(i).getAlbumID();
                                    }
                                } else {
                                    mSrcAlbum = list.get(i).getAlbumID();
                                    if (mActionPhotos.equalsIgnoreCase("")) {
                                        mActionPhotos = "[" + mSrcAlbum + "," + list.get(i).getPhotoID() + "]";
                                    } else {
                                        mActionPhotos = mActionPhotos + ",[" + mSrcAlbum + "," + list.get(i).getPhotoID() + "]";
                                    }
                                }
                            }
                        }
                        if (mActionAlbums.equalsIgnoreCase("") && mActionPhotos.equalsIgnoreCase("")) {
                            break;
                        }
                        Intent intent_copy = new Intent("action_filter");
                        intent_copy.putExtra("action", BroadcastType.ACTION.set_target_document.name());
                        intent_copy.putExtra("type", 3);
                        getActivity().sendBroadcast(intent_copy);
                        break;
                    }
                    case 4: {
                        // Same gathering as for copy, sent with type 4; the move runs when action
                        // 17 arrives.
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getChecked()) {
                                if (list.get(i).getCodec().equalsIgnoreCase("dir")) {
                                    if (mActionAlbums.equalsIgnoreCase("")) {
                                        mActionAlbums = list.get(i).getAlbumID();
                                    } else {
                                        mActionAlbums = mActionAlbums + "," + list.get(i).getAlbumID();
                                    }
                                } else {
                                    mSrcAlbum = list.get(i).getAlbumID();
                                    if (mActionPhotos.equalsIgnoreCase("")) {
                                        mActionPhotos = "[" + mSrcAlbum + "," + list.get(i).getPhotoID() + "]";
                                    } else {
                                        mActionPhotos = mActionPhotos + ",[" + mSrcAlbum + "," + list.get(i).getPhotoID() + "]";
                                    }
                                }
                            }
                        }
                        if (mActionAlbums.equalsIgnoreCase("") && mActionPhotos.equalsIgnoreCase("")) {
                            break;
                        }
                        Intent intent_move = new Intent("action_filter");
                        intent_move.putExtra("action", BroadcastType.ACTION.set_target_document.name());
                        intent_move.putExtra("type", 4);
                        getActivity().sendBroadcast(intent_move);
                        break;
                    }
                    case 5:
                        // Rotation gathers photo pairs only. fab_action1 passes 270, fab_action2
                        // 180 and fab_action3 90, each with onSwipeToRefresh as the callback, and
                        // the strings are cleared after the call. Nothing is sent if no item is
                        // checked.
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getChecked()) {
                                mSrcAlbum = list.get(i).getAlbumID();
                                if (mActionPhotos.equalsIgnoreCase("")) {
                                    mActionPhotos = "[" + list.get(i).getAlbumID() + "," + list.get(i).getPhotoID() + "]";
                                } else {
                                    mActionPhotos = mActionPhotos + ",[" + list.get(i).getAlbumID() + "," + list.get(i).getPhotoID() + "]";
                                }
                            }
                        }
                        if (!mActionPhotos.equalsIgnoreCase("")) {
                            mUtilImageRotate.imageRotate(onSwipeToRefresh, 270, mSrcAlbum, mActionPhotos, list);
                            mSrcAlbum = "";
                            mActionPhotos = "";
                        }
                        break;
                    case 6: {
                        // The first checked album found is shared on its own and the method
                        // returns. Otherwise all checked photo ids and their items are shared
                        // together. checkValidShared turns fab_action1 off for mixed selections.
                        ArrayList<String> mShareQueue = new ArrayList<String>();
                        ArrayList<ItemFile> mShareQueueItems = new ArrayList<ItemFile>();
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getChecked()) {
                                if (list.get(i).getCodec().equalsIgnoreCase("dir")) {
                                    // an album is shared on its own
                                    UtilImageShare.imageShare(getActivity(), list.get(i).getAlbumID());
                                    return;
                                }
                                mShareQueue.add(list.get(i).getPhotoID());
                                mShareQueueItems.add(list.get(i));
                            }
                        }
                        if (mShareQueue.size() > 0) {
                            UtilImageShare.imageShare(getActivity(), mShareQueue, mShareQueueItems);
                        }
                        break;
                    }
                    case 10: {
                        // Delete builds its own local strings in the same formats as copy and
                        // move, so no fields stay set afterwards. Nothing is sent when nothing is
                        // checked.
                        String mPhotos = "";
                        String mAlbums = "";
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getChecked()) {
                                if (list.get(i).getCodec().equalsIgnoreCase("dir")) {
                                    if (mAlbums.equalsIgnoreCase("")) {
                                        mAlbums = list.get(i).getAlbumID();
                                    } else {
                                        mAlbums = mAlbums + "," + list.get(i).getAlbumID();
                                    }
                                } else if (mPhotos.equalsIgnoreCase("")) {
                                    mPhotos = "[" + list.get(i).getAlbumID() + "," + list.get(i).getPhotoID() + "]";
                                } else {
                                    mPhotos = mPhotos + ",[" + list.get(i).getAlbumID() + "," + list.get(i).getPhotoID() + "]";
                                }
                            }
                        }
                        if (mAlbums.equalsIgnoreCase("") && mPhotos.equalsIgnoreCase("")) {
                            break;
                        }
                        UtilImageDelete.imageDelete(getActivity(), mAlbums, mPhotos, onSwipeToRefresh);
                        break;
                    }
                    case 11: {
                        // mTagAlbum is the album of the last checked item; in this mode the
                        // adapter allows only non-album items to be checked.
                        String mTagAlbum = "";
                        String mTagPhotos = "";
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getChecked()) {
                                mTagAlbum = list.get(i).getAlbumID();
                                if (mTagPhotos.equalsIgnoreCase("")) {
                                    mTagPhotos = "[" + list.get(i).getAlbumID() + "," + list.get(i).getPhotoID() + "]";
                                } else {
                                    mTagPhotos = mTagPhotos + ",[" + list.get(i).getAlbumID() + "," + list.get(i).getPhotoID() + "]";
                                }
                            }
                        }
                        if (!mTagPhotos.equalsIgnoreCase("")) {
                            Intent intent_tag = new Intent(getActivity(), TagEditor.class);
                            intent_tag.putExtra("tag_album", mTagAlbum);
                            intent_tag.putExtra("tag_photo", mTagPhotos);
                            getActivity().startActivity(intent_tag);
                        }
                        break;
                    }
                    case 12: {
                        // Album ids and names are joined with commas. With one album its item and
                        // id are passed. With several, the joined ids become the browse album id
                        // and currentFolder becomes albumId; one album is detected by the joined
                        // ids having no comma.
                        String mEditAlbums = "";
                        String mEditAlbumNames = "";
                        ItemFile mCheckItem = new ItemFile();
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getChecked()) {
                                mCheckItem = list.get(i);
                                if (mEditAlbums.equalsIgnoreCase("")) {
                                    mEditAlbums = list.get(i).getAlbumID();
                                    mEditAlbumNames = list.get(i).getName();
                                } else {
                                    mEditAlbums = mEditAlbums + "," + list.get(i).getAlbumID();
                                    mEditAlbumNames = mEditAlbumNames + "," + list.get(i).getName();
                                }
                            }
                        }
                        if (!mEditAlbums.equalsIgnoreCase("")) {
                            AlbumConfig.setName(mEditAlbumNames);
                            Intent edit_album_intent = new Intent();
                            edit_album_intent.setClass(getActivity(), AlbumEditor.class);
                            edit_album_intent.putExtra("isNew", false);
                            if (mStack.size() >= 2) {
                                AlbumConfig.setIsAccessValid(false);
                            } else {
                                AlbumConfig.setIsAccessValid(true);
                            }
                            if (!mEditAlbums.contains(",")) {
                                AlbumConfig.setBrowseAlbumId(mCheckItem.getAlbumID());
                                edit_album_intent.putExtra("album_item", mCheckItem);
                                edit_album_intent.putExtra("albumId", mCheckItem.getAlbumID());
                            } else {
                                AlbumConfig.setBrowseAlbumId(mEditAlbums);
                                edit_album_intent.putExtra("albumId", currentFolder);
                            }
                            getActivity().startActivityForResult(edit_album_intent, 12);
                        }
                        break;
                    }
                    case 22:
                        // Only the first checked item is used; single-choice mode keeps at most
                        // one item checked.
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getChecked()) {
                                UtilAlbumCover.getInstance(getActivity()).setAlbumCover(getActivity(), list.get(i), onSwipeToRefresh, false);
                                break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case R.id.fab_action2:
                // Same pair gathering as the rotate case under fab_action1, here with 180.
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getChecked()) {
                        mSrcAlbum = list.get(i).getAlbumID();
                        if (mActionPhotos.equalsIgnoreCase("")) {
                            mActionPhotos = "[" + list.get(i).getAlbumID() + "," + list.get(i).getPhotoID() + "]";
                        } else {
                            mActionPhotos = mActionPhotos + ",[" + list.get(i).getAlbumID() + "," + list.get(i).getPhotoID() + "]";
                        }
                    }
                }
                if (!mActionPhotos.equalsIgnoreCase("")) {
                    mUtilImageRotate.imageRotate(onSwipeToRefresh, 180, mSrcAlbum, mActionPhotos, list);
                    mSrcAlbum = "";
                    mActionPhotos = "";
                }
                break;
            case R.id.fab_action3:
                // Same pair gathering again, here with 90.
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getChecked()) {
                        mSrcAlbum = list.get(i).getAlbumID();
                        if (mActionPhotos.equalsIgnoreCase("")) {
                            mActionPhotos = "[" + list.get(i).getAlbumID() + "," + list.get(i).getPhotoID() + "]";
                        } else {
                            mActionPhotos = mActionPhotos + ",[" + list.get(i).getAlbumID() + "," + list.get(i).getPhotoID() + "]";
                        }
                    }
                }
                if (!mActionPhotos.equalsIgnoreCase("")) {
                    mUtilImageRotate.imageRotate(onSwipeToRefresh, 90, mSrcAlbum, mActionPhotos, list);
                    mSrcAlbum = "";
                    mActionPhotos = "";
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shared reload callback. It starts a RefreshTask unless one is running; triggers that arrive
     * while one runs are dropped, not queued.
     */
    private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if (mRefreshTask == null || !mRefreshTask.getStatus().equals(AbstractAsyncTask.Status.RUNNING)) {
                mRefreshTask = new RefreshTask();
                mRefreshTask.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    /**
     * Scroll listener that controls the fast scroller's visibility, pausing of image loading,
     * whether pull to refresh is allowed, and pagination.
     */
    private RecyclerView.OnScrollListener onListScroll = new RecyclerView.OnScrollListener() {
        int mState = 0;
        Handler mHandler = new Handler();
        // Posted two seconds after scrolling stops or after the last scroll step. It hides the
        // fast scroller and calls showHideFab(false).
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
                case RecyclerView.SCROLL_STATE_IDLE:
                    // Image loading pauses during drags and flings and resumes when scrolling
                    // stops, so fast scrolling does not start requests for cells that pass by.
                    mHandler.postDelayed(run, 2000);
                    ImageLoader.getInstance().resume();
                    break;
                case RecyclerView.SCROLL_STATE_DRAGGING:
                case RecyclerView.SCROLL_STATE_SETTLING:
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
            // If the calculator is null the handle is moved to 0.
            float scrollProgress = 0f;
            ScrollProgressCalculator scrollProgressCalculator = mFastScroller.getScrollProgressCalculator();
            if (scrollProgressCalculator != null) {
                scrollProgress = scrollProgressCalculator.calculateScrollProgress(recyclerView);
            }
            // Each scroll step restarts the two-second hide timer.
            mHandler.removeCallbacks(run);
            mHandler.postDelayed(run, 2000);
            mFastScroller.moveHandleToPosition(scrollProgress);

            if (recyclerView.getChildCount() > 0) {
                int mVisibleItemCount = recyclerView.getChildCount();
                int mChildCount = ((GridLayoutManager) mLayoutManager).getItemCount();
                // Pull to refresh is allowed only when the first fully visible item is position 0
                // and its top is at or above the list's top. If no item is fully visible, the
                // position is NO_POSITION (-1), the view is null and refresh stays off.
                int mPosFirstVisible = ((GridLayoutManager) mLayoutManager).findFirstCompletelyVisibleItemPosition();
                View view = ((GridLayoutManager) mLayoutManager).findViewByPosition(mPosFirstVisible);

                if (view != null) {
                    int mTop = view.getTop();
                    if (mTop <= 0 && mPosFirstVisible <= 0) {
                        mSwipeRefreshLayout.setEnabled(true);
                    } else {
                        mSwipeRefreshLayout.setEnabled(false);
                    }
                } else {
                    mSwipeRefreshLayout.setEnabled(false);
                }

                // Pagination starts when the first visible index plus the number of child views
                // reaches the item count (for example 92 + 8 >= 100) and the server total differs
                // from the last listing size. The whole listing is then requested again from
                // mStart with the limit raised by mLimit, for example 100 + 100 = 200.
                if (mPosFirstVisible + mVisibleItemCount >= mChildCount) {
                    if (total != listSize) {
                        if (!onRefresh && !mSwipeRefreshLayout.isRefreshing()) {
                            int new_limit = mChildCount + Integer.parseInt(mLimit);
                            // onRefresh is set before the request starts, so later scroll events
                            // skip this block until the listing completes.
                            onRefresh = true;
                            // Cancels an earlier pagination request that is still running before
                            // starting the larger one.
                            if (mTaskGetTreeList != null) {
                                if (mTaskGetTreeList.getStatus().equals(AsyncTask.Status.RUNNING)) {
                                    mTaskGetTreeList.cancel(true);
                                }
                            }

                            mTaskGetTreeList = new TaskGetTreeList(CGIController.getInstance(getActivity()),
                                                                   currentFolder,
                                                                   mStart,
                                                                   String.valueOf(new_limit),
                                                                   mOrder,
                                                                   mKeyword);
                            mTaskGetTreeList.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            } else {
                // With no child views, pull to refresh stays available.
                mSwipeRefreshLayout.setEnabled(true);
            }
        }
    };

    // Need handle browse folder back etc.
    private Stack<ArrayList<ItemFile>> mStack = new Stack<ArrayList<ItemFile>>();
    /**
     * Parallel navigation stacks. Entering an album pushes the list, the parent folder id, the
     * access and the first visible position. The privilege stack is pushed by every completed
     * listing instead. The size of mStack is the nesting level that several actions check.
     */
    private Stack<String> mFolderNameStack = new Stack<String>();
    private Stack<String> mAccessStack = new Stack<String>();
    private Stack<String> mPrivilegeStack = new Stack<String>();
    private Stack<Integer> mPositionStack = new Stack<Integer>();

    /**
     * Listing request tied to this fragment's views. The post-execute step reads the result
     * through success, total, tree_list, path_id_list and mLevelPrivilege.
     */
    private class TaskGetTreeList extends CGIController.TaskGetTreeList {
        public TaskGetTreeList(CGIController cgiController, String mParentId, String mStart, String mLimit, String mOrder, String mKeyword) {
            cgiController.super(mParentId, mStart, mLimit, mOrder, mKeyword);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The change to the refresh indicator is posted to the layout's queue rather than
            // applied directly.
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            });
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A cancelled request counts as a failure.
            if (isCancelled()) {
                success = false;
            }

            // The privilege is pushed, and the folder menu and camera icon updated, on every
            // completion, whether it succeeded or failed.
            mPrivilegeStack.push(mLevelPrivilege);
            updateFolderOptionMenu(mLevelPrivilege);
            updateCameraFabIcon(mLevelPrivilege, (mFolderNameStack.size() == 0) ? null : currentFolder);

            if (!success) {
                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
                // On failure the indicator stops and a connection check runs; the list on screen
                // is kept.
                CGIController.getInstance(getActivity()).checkConnection(getActivity());
            } else {
                // total is qualified because the task has its own total; the fragment's copy
                // drives pagination.
                FragmentOnlineBrowse.this.total = total;
                listSize = tree_list.size();

                if (mPhotoAdapter != null) {
                    // With mCheckAll false, setCheckAll unchecks every item of the old list before
                    // it is replaced.
                    mCheckAll = false;
                    mPhotoAdapter.setCheckAll();

                    ArrayList<ItemFile> list = mPhotoAdapter.getList();
                    // For each old item whose photo id comes back with a different mtime, the
                    // cached medium-size file is deleted from the external cache. That file is
                    // named by the hashCode of the URL built with the old mtime, so the changed
                    // image is loaded instead of the old copy. The comparison is a nested loop
                    // over the old and new lists.
                    for (int i2 = 0; i2 < mPhotoAdapter.getList().size(); i2++) {
                        ItemFile mOldItemFile = mPhotoAdapter.getList().get(i2);
                        for (int j = 0; j < tree_list.size(); j++) {
                            ItemFile mNewFile = tree_list.get(j);
                            if (mNewFile.getPhotoID().equalsIgnoreCase(mOldItemFile.getPhotoID()) &&
                                !mNewFile.getMTime().equalsIgnoreCase(mOldItemFile.getMTime())) {
                                String mUri = WebServer.getIpUrl() +
                                              "/photo-gallery/api/photo/image" + File.separator +
                                              mOldItemFile.getAlbumID() + File.separator +
                                              mOldItemFile.getPhotoID() + "?size=M&mtime=" + mOldItemFile.getMTime();
                                File mCachedFile = new File(getActivity().getExternalCacheDir().getPath() + File.separator + mUri.hashCode());
                                mCachedFile.delete();
                            }
                        }
                    }
                    mPhotoAdapter.setList(tree_list);
                    mPhotoAdapter.notifyDataSetChanged();

                    // Choosing where to scroll. A plain folder load jumps to the top if the size
                    // changed. A pagination or refresh that grew the list lands on the first new
                    // item (the old size, e.g. 100 when going from 100 to 200). An unchanged size
                    // after action 2004 returns to mOldScrollPos.
                    if (!onRefresh) {
                        if (tree_list.size() != list.size()) {
                            mRecyclerView.scrollToPosition(0);
                        }
                    } else {
                        if (tree_list.size() != list.size()) {
                            mRecyclerView.scrollToPosition(list.size());
                        } else {
                            if (shouldLoadOldPos) {
                                mRecyclerView.scrollToPosition(mOldScrollPos);
                            }
                        }
                    }
                    onRefresh = false;
                    shouldLoadOldPos = false;
                } else {
                    // First listing: the adapter is created with stable ids taken from getItemId.
                    mPhotoAdapter = new PhotoAdapter(tree_list);
                    mPhotoAdapter.setHasStableIds(true);
                    mRecyclerView.setAdapter(mPhotoAdapter);

                    mRecyclerView.scrollToPosition(0);
                }

                // The last path entry is taken as the root id; an empty path list would throw
                // here.
                mRootId = path_id_list.get(path_id_list.size() - 1);
                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });

                // Only the first root request starts with a null folder; it is replaced here once
                // the root id is known.
                if (currentFolder == null) {
                    currentFolder = mRootId;
                }
            }
        }
    }

    /**
     * Grid adapter over a list of ItemFile. It draws the cells and applies the per-action rules
     * for which items may be checked.
     */
    public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.ViewHolder> {
        /**
         * Held by reference. Navigation pushes this same list object onto mStack, and check flags
         * live on the items, so flags set here stay on the list in the stack.
         */
        public ArrayList<ItemFile> list = null;

        /**
         * Holds the views of one grid cell: image, mask, check box, video and comment markers, and
         * the title and count shown in the info strip.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView mTitle, image_count;
            public LinearLayout layout_info, layout_mask;
            public ImageView mImage, ic_image_count, item_check_box, item_video, item_comment;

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

        /**
         * The constructor and setList use the same toolbar rule: menu_edit is true if any item is
         * an album, and menu_cover is true if no item is a non-album. Example: [album, photo]
         * gives edit true and cover false; an empty list gives false and true.
         */
        public PhotoAdapter(ArrayList<ItemFile> list) {
            this.list = list;
            boolean showEdit = false, isAllDir = true;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getCodec().equalsIgnoreCase("dir")) {
                    showEdit = true;
                    break;
                }
            }

            for (int i = 0; i < list.size(); i++) {
                if (!list.get(i).getCodec().equalsIgnoreCase("dir")) {
                    isAllDir = false;
                    break;
                }
            }

            Intent intent = new Intent("action_filter");
            intent.putExtra("action", BroadcastType.ACTION.update_toolbar.name());
            intent.putExtra("menu_edit", showEdit);
            intent.putExtra("menu_cover", isAllDir);

            // With no attached activity, message 2010 is sent instead of the broadcast and the
            // check count is not updated.
            if (getActivity() == null) {
                sendMsgToActivity(2010);
            } else {
                getActivity().sendBroadcast(intent);
                if (mCheckMode) {
                    updateCheckCount(list);
                }
            }
        }

        /**
         * Counts the albums in the list; RefreshTask subtracts this count when sizing its request.
         */
        public int getFolderSize() {
            int count = 0;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getCodec().equalsIgnoreCase("dir")) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Replaces the list without notifying; callers call notifyDataSetChanged themselves. It
         * sends the same toolbar broadcast as the constructor, using mContext first, and skips it
         * when no context is available.
         */
        public void setList(ArrayList<ItemFile> list) {
            this.list = list;
            boolean showEdit = false, isAllDir = true;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getCodec().equalsIgnoreCase("dir")) {
                    showEdit = true;
                    break;
                }
            }

            for (int i = 0; i < list.size(); i++) {
                if (!list.get(i).getCodec().equalsIgnoreCase("dir")) {
                    isAllDir = false;
                    break;
                }
            }

            Intent intent = new Intent("action_filter");
            intent.putExtra("action", BroadcastType.ACTION.update_toolbar.name());
            intent.putExtra("menu_edit", showEdit);
            intent.putExtra("menu_cover", isAllDir);

            if (mContext != null) {
                mContext.sendBroadcast(intent);
            } else if (getActivity() != null) {
                getActivity().sendBroadcast(intent);
            }

            if (mCheckMode) {
                updateCheckCount(list);
            }
        }

        public ArrayList<ItemFile> getList() {
            return list;
        }

        /**
         * Applies mCheckAll only to items the current action accepts, and forces other items
         * unchecked. 6 and 11 exclude albums; 5 excludes albums, videos by name or path, and paths
         * ending in .gif; 12 accepts only albums; any other action accepts every item.
         */
        public void setCheckAll() {
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    ItemFile item = list.get(i);
                    switch (mMenuActionType) {
                        case 6:
                        case 11:
                            if (item.getCodec().equalsIgnoreCase("dir")) {
                                item.setChecked(false);
                            } else {
                                item.setChecked(mCheckAll);
                            }
                            break;
                        case 5:
                            if (item.getCodec().equalsIgnoreCase("dir") ||
                                    UITool.isVideo(item.getName()) ||
                                    UITool.isVideo(item.getPhotoPath()) ||
                                    item.getPhotoPath().toLowerCase().endsWith(".gif")) {
                                item.setChecked(false);
                            } else {
                                item.setChecked(mCheckAll);
                            }
                            break;
                        case 12:
                            if (item.getCodec().equalsIgnoreCase("dir")) {
                                item.setChecked(mCheckAll);
                            } else {
                                item.setChecked(false);
                            }
                            break;
                        default:
                            item.setChecked(mCheckAll);
                            break;
                    }
                }
                notifyDataSetChanged();
                updateCheckCount(list);
            }
        }

        /**
         * Clears every check flag; only checked items are flipped, so every item ends up false.
         */
        public void resetCheckMode() {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getChecked()) {
                    list.get(i).setChecked(!list.get(i).getChecked());
                }
            }
            notifyDataSetChanged();
            updateCheckCount(list);
        }

        @Override
        public long getItemId(int position) {
            // The stable id is the album id for albums and the photo id otherwise, parsed as an
            // int. A non-numeric id throws NumberFormatException.
            return list.get(position).getCodec().equalsIgnoreCase("dir") ? Integer.parseInt(list.get(position).getAlbumID()) : Integer.parseInt(list.get(position).getPhotoID());
        }

        /**
         * Inflates one cell and attaches tap and long-press listeners that read the adapter's
         * current list, so they follow later setList calls.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_browse, viewGroup, false);
            final ViewHolder vhPhoto = new ViewHolder(view, viewType);
            vhPhoto.mImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showLongPressMenuDialog(getActivity(), list.get(vhPhoto.getLayoutPosition()));
                    return true;
                }
            });

            vhPhoto.mImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns NO_POSITION while an update is pending; such
                    // taps, and any position outside the list, are ignored.
                    int mPos = vhPhoto.getAdapterPosition();
                    if (mPos != RecyclerView.NO_POSITION && (mPos >= 0 && mPos < list.size())) {
                        ItemFile item = list.get(mPos);
                        if (mCheckMode) {
                            if (!mSingleChoiceMode) {
                                // Multi-select toggles follow the same acceptance rules as
                                // setCheckAll: 12 only albums, 11 only non-albums, 5 no albums,
                                // videos or gifs. For 6 any item toggles, then checkValidShared
                                // rechecks whether sharing is allowed.
                                switch (mMenuActionType) {
                                    case 12:
                                        if (item.getCodec().equalsIgnoreCase("dir")) {
                                            item.setChecked(!item.getChecked());
                                        } else {
                                            item.setChecked(false);
                                        }
                                        break;
                                    case 11:
                                        if (item.getCodec().equalsIgnoreCase("dir")) {
                                            item.setChecked(false);
                                        } else {
                                            item.setChecked(!item.getChecked());
                                        }
                                        break;
                                    case 6:
                                        item.setChecked(!item.getChecked());
                                        checkValidShared();
                                        break;
                                    case 5:
                                        if ((UITool.isVideo(item.getName()) || item.getName().toLowerCase().endsWith(".gif")) || item.getCodec().equalsIgnoreCase("dir")) {
                                            item.setChecked(false);
                                        } else {
                                            item.setChecked(!item.getChecked());
                                        }
                                        break;
                                    default:
                                        item.setChecked(!item.getChecked());
                                        break;
                                }
                            } else {
                                // Single choice: each checked row is unchecked and redrawn first,
                                // then the tapped item is toggled, so at most one stays checked.
                                // With action 22 albums are never checked.
                                switch (mMenuActionType) {
                                    case 22:
                                        if (item.getCodec().equalsIgnoreCase("dir")) {
                                            item.setChecked(false);
                                        } else {
                                            for (int i = 0; i < list.size(); i++) {
                                                if (list.get(i).getChecked()) {
                                                    list.get(i).setChecked(!list.get(i).getChecked());
                                                    notifyItemChanged(i);
                                                }
                                            }
                                            item.setChecked(!item.getChecked());
                                        }
                                        break;
                                    default:
                                        for (int i = 0; i < list.size(); i++) {
                                            if (list.get(i).getChecked()) {
                                                list.get(i).setChecked(!list.get(i).getChecked());
                                                notifyItemChanged(i);
                                            }
                                        }
                                        item.setChecked(!item.getChecked());
                                        break;
                                }
                            }

                            // For user accounts, fab_action1 depends on the lowest privilege among
                            // checked items, starting from 4; e.g. privileges 3 and 2 give 2. If
                            // that is neither READ_ONLY nor NO_PRIVILEGE: UPLOAD turns the button
                            // off for actions 4, 10 and 12 and leaves it alone otherwise, and any
                            // other value turns it on. READ_ONLY or NO_PRIVILEGE turns it off for
                            // 2, 4, 10 and 12.
                            if (UserPrivilege.isUserAccount()) {
                                int minPrivilege = 4;
                                for (int i = 0; i < list.size(); i++) {
                                    if (list.get(i).getChecked() && Integer.parseInt(list.get(i).getPrivilege()) < minPrivilege) {
                                        minPrivilege = Integer.parseInt(list.get(i).getPrivilege());
                                    }
                                }

                                if (!(String.valueOf(minPrivilege)).equalsIgnoreCase(UserPrivilege.READ_ONLY) &&
                                        !(String.valueOf(minPrivilege)).equalsIgnoreCase(UserPrivilege.NO_PRIVILEGE)) {
                                    if ((String.valueOf(minPrivilege)).equalsIgnoreCase(UserPrivilege.UPLOAD)) {
                                        switch (mMenuActionType) {
                                            case 4:
                                            case 10:
                                            case 12:
                                                fab_action1.setColorNormal(getActivity().getResources().getColor(R.color.fab_action_press));
                                                fab_action1.setEnabled(false);
                                                break;
                                        }
                                    } else {
                                        fab_action1.setColorNormal(getActivity().getResources().getColor(R.color.fab_action));
                                        fab_action1.setEnabled(true);
                                    }
                                } else {
                                    switch (mMenuActionType) {
                                        case 2:
                                        case 4:
                                        case 10:
                                        case 12:
                                            fab_action1.setColorNormal(getActivity().getResources().getColor(R.color.fab_action_press));
                                            fab_action1.setEnabled(false);
                                            break;
                                    }
                                }

                                notifyItemChanged(mPos);
                                updateCheckCount(list);
                            } else {
                                notifyItemChanged(mPos);
                                updateCheckCount(list);
                            }
                        } else {
                            // Outside check mode a tap opens the item. An album opens unless it is
                            // password protected, not yet verified and has privilege 0, in which
                            // case the password dialog appears. Opening pushes state onto the
                            // navigation stacks before the child listing is requested.
                            if (item.getCodec().equalsIgnoreCase("dir")) {
                                if (!item.getAccess().equalsIgnoreCase("password") ||
                                        mGlobal.isAlbumVerified(item.getAlbumID()) ||
                                        Integer.parseInt(item.getPrivilege()) != 0) {
                                    int mPosFirstVisible = ((GridLayoutManager) mLayoutManager).findFirstCompletelyVisibleItemPosition();
                                    mPositionStack.push(mPosFirstVisible);
                                    mStack.push(list);
                                    mFolderNameStack.push(currentFolder);
                                    currentAccess = item.getAccess();
                                    mAccessStack.push(currentAccess);
                                    currentPrivilege = item.getPrivilege();
                                    // Saved so that coming back through action 2004 can scroll to
                                    // this album.
                                    mOldScrollPos = mPos;

                                    Intent intent = new Intent("aifoto_navigate");
                                    intent.putExtra("action", BroadcastType.ACTION.browse_next.name());
                                    intent.putExtra("folder", item.getName());
                                    intent.putExtra("album_id", item.getAlbumID());
                                    intent.putExtra("item", item);
                                    getActivity().sendBroadcast(intent);

                                    buildTree(item.getAlbumID(), mStart, mLimit, mOrder, mKeyword);
                                } else {
                                    showPasswordVerifierDialog(item);
                                }
                            } else {
                                // A non-album opens the full-screen viewer through a broadcast
                                // that carries the folder's access, privilege and the tapped
                                // position.
                                Intent intent = new Intent("aifoto_navigate");
                                intent.putExtra("action", BroadcastType.ACTION.go_full.name());
                                intent.putExtra("type", "folder");
                                intent.putExtra("item", item);
                                intent.putExtra("access", currentAccess);
                                intent.putExtra("privilege", currentPrivilege);
                                intent.putExtra("mPos", mPos);
                                getActivity().sendBroadcast(intent);
                            }
                        }
                    }
                }
            });
            return vhPhoto;
        }

        /**
         * Sizes the cell, chooses its image or placeholder, fills the title and count, then sets
         * the check box, mask, comment and video markers for the current mode.
         */
        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            if (list != null) {
                Context context = viewHolder.itemView.getContext();
                // Cells are square because width and height both come from getPhotoLayoutWidth.
                // The info strip is one fifth of that: 300 px gives a 60 px strip.
                int height = getPhotoLayoutWidth(context);
                ItemFile item = list.get(position);
                try {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getPhotoLayoutWidth(context), height);
                    viewHolder.mImage.setLayoutParams(params);

                    RelativeLayout.LayoutParams params_mask = new RelativeLayout.LayoutParams(getPhotoLayoutWidth(context), height);
                    params_mask.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
                    params_mask.addRule(RelativeLayout.ALIGN_TOP, R.id.image);
                    viewHolder.layout_mask.setLayoutParams(params_mask);

                    RelativeLayout.LayoutParams params_info_content = new RelativeLayout.LayoutParams(getPhotoLayoutWidth(context), height / 5);
                    params_info_content.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params_info_content.addRule(RelativeLayout.BELOW, R.id.album_image_content_layout);
                    viewHolder.layout_info.setLayoutParams(params_info_content);

                    viewHolder.image_count.setVisibility(View.VISIBLE);
                    viewHolder.ic_image_count.setVisibility(View.VISIBLE);
                    // Locked albums show the lock drawable instead of a thumbnail. That requires
                    // password access, an album, no verification in Global and NO_PRIVILEGE.
                    if (item.getAccess() != null && item.getAccess().equalsIgnoreCase("password") && item.getCodec().equalsIgnoreCase("dir") && !mGlobal.isAlbumVerified(item.getAlbumID()) &&
                            item.getPrivilege().equalsIgnoreCase(UserPrivilege.NO_PRIVILEGE)) {
                        viewHolder.mImage.setImageDrawable(getResources().getDrawable(R.drawable.status_lock_press));
                    } else {
                        // Medium-size thumbnail URL. The mtime is part of it, so a changed photo
                        // gets a new URL and a new cache entry.
                        String mUrl = WebServer.getIpUrl() +
                                      "/photo-gallery/api/photo/image" + File.separator +
                                      item.getAlbumID() + File.separator +
                                      item.getPhotoID() + "?size=M&mtime=" + item.getMTime();
                        if (item.getCodec().equalsIgnoreCase("dir")) {
                            // Empty albums hide the count and show the folder drawable if they
                            // have sub-albums, otherwise the unknown drawable.
                            if (item.getPhotos().equalsIgnoreCase("0")) {
                                viewHolder.image_count.setVisibility(View.GONE);
                                viewHolder.ic_image_count.setVisibility(View.GONE);
                                if (item.getHaveSon().equalsIgnoreCase("true")) {
                                    viewHolder.mImage.setImageDrawable(getResources().getDrawable(R.drawable.status_folder));
                                } else {
                                    viewHolder.mImage.setImageDrawable(getResources().getDrawable(R.drawable.status_unknown_press));
                                }
                            } else {
                                // The image view's tag holds the photo id plus mtime last
                                // requested for it. Binding the same image again sends no new
                                // request; a recycled cell tagged with another item reloads.
                                if (viewHolder.mImage.getTag() == null) {
                                    mImageLoader.displayImage(mUrl, viewHolder.mImage, mDisplayImageOptions, mAnimateFirstDisplayListener);
                                    viewHolder.mImage.setTag(item.getPhotoID() + item.getMTime());
                                } else {
                                    if (!viewHolder.mImage.getTag().equals(item.getPhotoID())) {
                                        mImageLoader.displayImage(mUrl, viewHolder.mImage, mDisplayImageOptions, mAnimateFirstDisplayListener);
                                        viewHolder.mImage.setTag(item.getPhotoID() + item.getMTime());
                                    }
                                }
                            }
                        } else {
                            if (viewHolder.mImage.getTag() == null) {
                                mImageLoader.displayImage(mUrl, viewHolder.mImage, mDisplayImageOptions, mAnimateFirstDisplayListener);
                                viewHolder.mImage.setTag(item.getPhotoID() + item.getMTime());
                            } else {
                                if (!viewHolder.mImage.getTag().equals(item.getPhotoID() + item.getMTime())) {
                                    mImageLoader.displayImage(mUrl, viewHolder.mImage, mDisplayImageOptions, mAnimateFirstDisplayListener);
                                    viewHolder.mImage.setTag(item.getPhotoID() + item.getMTime());
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                viewHolder.image_count.setText(item.getPhotos());
                if (item.getCodec().equalsIgnoreCase("dir")) {
                    viewHolder.layout_info.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.layout_info.setVisibility(View.GONE);
                }

                viewHolder.mTitle.setText(item.getName());
                // Counts above 999 show as "999+". getPhotos must be numeric, or parseInt throws
                // here, outside the try block.
                viewHolder.image_count.setText((Integer.parseInt(item.getPhotos()) > 999) ? "999+" : item.getPhotos());

                // In check mode, items the current action cannot check get the white_40 mask and
                // no check box. Checkable items show a check box with a checked or unchecked
                // image.
                if (mCheckMode) {
                    viewHolder.item_comment.setVisibility(View.GONE);
                    switch (mMenuActionType) {
                        case 11:
                        case 22:
                            if (!item.getCodec().equalsIgnoreCase("dir")) {
                                viewHolder.layout_mask.setVisibility(View.INVISIBLE);
                                viewHolder.item_check_box.setVisibility(View.VISIBLE);
                            } else {
                                viewHolder.layout_mask.setVisibility(View.VISIBLE);
                                viewHolder.item_check_box.setVisibility(View.INVISIBLE);
                                viewHolder.layout_mask.setBackgroundColor(getResources().getColor(R.color.white_40));
                            }
                            break;
                        case 12:
                            if (!item.getCodec().equalsIgnoreCase("dir")) {
                                viewHolder.layout_mask.setVisibility(View.VISIBLE);
                                viewHolder.item_check_box.setVisibility(View.INVISIBLE);
                                viewHolder.layout_mask.setBackgroundColor(getResources().getColor(R.color.white_40));
                            } else {
                                viewHolder.layout_mask.setVisibility(View.INVISIBLE);
                                viewHolder.item_check_box.setVisibility(View.VISIBLE);
                            }
                            break;
                        case 5:
                            if ((UITool.isVideo(item.getName()) || item.getName().toLowerCase().endsWith(".gif")) || item.getCodec().equalsIgnoreCase("dir")) {
                                viewHolder.layout_mask.setVisibility(View.VISIBLE);
                                viewHolder.item_check_box.setVisibility(View.INVISIBLE);
                                viewHolder.layout_mask.setBackgroundColor(getResources().getColor(R.color.white_40));
                            } else {
                                viewHolder.layout_mask.setVisibility(View.INVISIBLE);
                                viewHolder.item_check_box.setVisibility(View.VISIBLE);
                            }
                            break;
                        default:
                            viewHolder.layout_mask.setVisibility(View.INVISIBLE);
                            viewHolder.item_check_box.setVisibility(View.VISIBLE);
                            break;
                    }

                    if (item.getChecked()) {
                        viewHolder.item_check_box.setImageResource(R.drawable.ic_file_checked);
                    } else {
                        viewHolder.item_check_box.setImageResource(R.drawable.ic_file_unchecked);
                    }
                } else {
                    // Outside check mode the comment marker shows when the first comments entry is
                    // above zero.
                    if (item.getComments() != null && Integer.parseInt(item.getComments()[0]) > 0) {
                        viewHolder.item_comment.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.item_comment.setVisibility(View.GONE);
                    }

                    viewHolder.item_check_box.setVisibility(View.GONE);
                    viewHolder.layout_mask.setVisibility(View.INVISIBLE);
                }

                if (UITool.isVideo(item.getName())) {
                    viewHolder.item_video.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.item_video.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            return (list == null) ? 0 : list.size();
        }
    }

    /**
     * Reloads the current folder. It removes each listed thumbnail's medium URL from the image
     * loader's memory cache, then requests a listing sized to the non-album items already loaded.
     */
    private class RefreshTask extends AbstractAsyncTask<Void, Void, Void> {
        /**
         * Replaced in doInBackground whenever an adapter exists, which is the only case in which
         * onPostExecute sends a request.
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
                                  item.getPhotoID() + "?size=M&mtime=" + item.getMTime();
                    MemoryCacheUtils.removeFromCache(mUrl, ImageLoader.getInstance().getMemoryCache());
                }
                // onRefresh makes the listing's completion step use the refresh rules for
                // scrolling.
                onRefresh = true;
                // Non-album items rounded down to a multiple of 100: 250 items with 10 albums give
                // (240 / 100) * 100 = 200, and fewer than 100 non-album items give 0.
                limit = ((mPhotoAdapter.getList().size() - mPhotoAdapter.getFolderSize()) / 100) * 100;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (mPhotoAdapter != null) {
                // Runs after the cache is cleared; no request is made when there is no adapter
                // yet.
                new TaskGetTreeList(CGIController.getInstance(getActivity()),
                                    currentFolder,
                                    mStart,
                                    String.valueOf(limit),
                                    mOrder,
                                    mKeyword).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Makes a local thumbnail for a downloaded video or raw file. The bitmap is kept in a field so
     * onPostExecute can recycle it.
     */
    private class TaskGetThumbnails extends AbstractAsyncTask<Void, Void, Boolean> {
        ItemFile item;
        String parent;
        Bitmap bitmap;

        public TaskGetThumbnails(ItemFile item, String parent) {
            this.item = item;
            this.parent = parent;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On success, a downloaded bitmap is recycled and the item is recorded through
            // saveRawFileIntoDB with the local target path.
            if (result) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                CGIController.getInstance(mContext).saveRawFileIntoDB(item, mGlobal.getLocalTargetPath());
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            AsyncImageFileLoader mAsyncImageFileLoader = new AsyncImageFileLoader(getActivity());
            String mUrl = WebServer.getIpUrl() +
                          "/photo-gallery/api/photo/image" + File.separator +
                          item.getAlbumID() + File.separator +
                          item.getPhotoID() + "?size=M&mtime=" + item.getMTime();
            // Looks for the medium thumbnail cached under the hash of its URL, the same naming
            // that the listing step uses when deleting outdated files.
            File mCachedFile = new File(getActivity().getExternalCacheDir() + File.separator + mUrl.hashCode());
            if (mCachedFile.exists()) {
                // In this branch the thumbnail file is named by the hash of the download's local
                // path, that is, the local target folder plus the file name.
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
                // Otherwise the original size is fetched with size O and the item's mtime, then
                // saved under the item's name inside parent.
                String uriAPI = WebServer.getIpUrl() +
                                "/photo-gallery/api/photo/image" + File.separator +
                                item.getAlbumID() + File.separator + item.getPhotoID();
                Map<String, String> mMap = new HashMap<String, String>();
                mMap.put("size", "O");
                mMap.put("mtime", item.getMTime());
                try {
                    File thumbnailFile = new File(parent);
                    // The item name must resolve to a path inside parent. A name such as ../x.jpg
                    // resolves outside it, and the task returns false before creating folders or
                    // writing anything.
                    if (!isInsideFolder(thumbnailFile, new File(thumbnailFile, item.getName()))) {
                        return false;
                    }
                    thumbnailFile.mkdirs();
                    bitmap = (Bitmap) mAsyncImageFileLoader.getArtworkFromInternet(getActivity(), uriAPI, mMap, true).get("found");
                    mAsyncImageFileLoader.saveToFolder(thumbnailFile.getPath() + File.separator + item.getName(), bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // In this branch success means a bitmap was received; exceptions are printed and leave
            // the bitmap null.
            return bitmap != null;
        }
    }

    /**
     * Compares canonical paths, so "." and ".." segments are resolved first. A separator is added
     * to the base, so /a/thumbs does not accept /a/thumbs2/x, and the folder does not count as
     * inside itself.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Checks an album password and, on success, enters the album the same way a normal tap does,
     * except that mOldScrollPos is not updated.
     */
    public class TaskVerifyPassword extends CGIController.TaskVerifyPassword {
        ItemFile item;

        public TaskVerifyPassword(CGIController cgiController, String mAlbumId, String mPassword, String mAlbumName, ItemFile item) {
            cgiController.super(FragmentOnlineBrowse.this.getActivity(), mAlbumId, mPassword, mAlbumName);
            this.item = item;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (success) {
                int mPosFirstVisible = ((GridLayoutManager) mLayoutManager).findFirstCompletelyVisibleItemPosition();
                mPositionStack.push(mPosFirstVisible);
                mStack.push(mPhotoAdapter.getList());
                mFolderNameStack.push(currentFolder);
                currentAccess = item.getAccess();
                mAccessStack.push(currentAccess);
                currentPrivilege = item.getPrivilege();

                Intent intent = new Intent("aifoto_navigate");
                intent.putExtra("action", BroadcastType.ACTION.browse_next.name());
                intent.putExtra("folder", item.getName());
                intent.putExtra("album_id", item.getAlbumID());
                intent.putExtra("item", item);
                getActivity().sendBroadcast(intent);

                buildTree(item.getAlbumID(), mStart, mLimit, mOrder, mKeyword);
            }
        }
    }

    /**
     * Dialog with a password field. OK starts TaskVerifyPassword with the text entered; Cancel
     * only closes the dialog.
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
                new TaskVerifyPassword(CGIController.getInstance(getActivity()), item.getAlbumID(), mVerifyPassword.getText().toString(), item.getName(), item).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Collects the checked items into a new mDownloadList. If any of them is an album, the local
     * target becomes the AiFoto folder named after the current browse folder and action 20 runs at
     * once. Otherwise the set_target_document broadcast with type 1 asks for a target. Nothing
     * happens when nothing is checked.
     */
    private void buildDownloadList() {
        mDownloadList = new ArrayList<ItemFile>();
        ArrayList<ItemFile> list = mPhotoAdapter.getList();
        boolean isContainFolder = false;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getChecked()) {
                mDownloadList.add(list.get(i));
            }

            if (list.get(i).getCodec().equalsIgnoreCase("dir") && !isContainFolder && list.get(i).getChecked()) {
                isContainFolder = true;
            }
        }

        if (mDownloadList.size() > 0) {
            if (isContainFolder) {
                mGlobal.setLocalTargetPath(Environment.getExternalStorageDirectory().toString() + "/AiFoto/" + ((MainActivity) getActivity()).getCurrentBrowseFolderName());

                passDataToFragment(20);
            } else {
                Intent intent_download = new Intent("action_filter");
                intent_download.putExtra("action", BroadcastType.ACTION.set_target_document.name());
                intent_download.putExtra("type", 1);
                getActivity().sendBroadcast(intent_download);
            }
        }
    }

    private void showUploadTypeDialog() {
        // UPLOAD privilege allows only photo upload, so the chooser is skipped. Otherwise item 0
        // starts album upload and item 1 photo upload. Both paths set the online target to
        // currentFolder first.
        if (currentPrivilege.equalsIgnoreCase(UserPrivilege.UPLOAD)) {
            mGlobal.setOnlineTargetPath(currentFolder);
            Intent intent_upload_photo = new Intent(getActivity(), UploadActivity.class);
            intent_upload_photo.putExtra(BroadcastType.ACTION.upload_type.name(), BroadcastType.UPLOAD_TYPE.photo.name());
            getActivity().startActivity(intent_upload_photo);
        } else {
            final String uploadTypeArray[] = {"1. " + getActivity().getString(R.string.UPLOAD_ALBUM), "2. " + getActivity().getString(R.string.UPLOAD_PHOTOS)};
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setTitle(getString(R.string.UPLOAD_FILE));
            DialogInterface.OnClickListener ListClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent_upload_photo = new Intent(getActivity(), UploadActivity.class);
                    mGlobal.setOnlineTargetPath(currentFolder);

                    if (which == 0) {
                        intent_upload_photo.putExtra(BroadcastType.ACTION.upload_type.name(), BroadcastType.UPLOAD_TYPE.album.name());
                    } else {
                        intent_upload_photo.putExtra(BroadcastType.ACTION.upload_type.name(), BroadcastType.UPLOAD_TYPE.photo.name());
                    }
                    getActivity().startActivity(intent_upload_photo);
                }
            };

            alertDialog.setItems(uploadTypeArray, ListClick);
            alertDialog.show();
        }
    }

    /**
     * fab_action1 is on for one or more photos with no album, or for exactly one album alone. Two
     * albums, or an album together with a photo, turn it off.
     */
    private void checkValidShared() {
        ArrayList<ItemFile> list = mPhotoAdapter.getList();
        ArrayList<ItemFile> mShareQueueItems = new ArrayList<ItemFile>();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getChecked()) {
                mShareQueueItems.add(list.get(i));
            }
        }

        int mAlbumCount = 0, mPhotoCount = 0;
        for (int i = 0; i < mShareQueueItems.size(); i++) {
            if (mShareQueueItems.get(i).getCodec().equalsIgnoreCase("dir")) {
                mAlbumCount++;
            } else {
                mPhotoCount++;
            }
        }

        if (((mAlbumCount == 0 && mPhotoCount > 0)) || (mAlbumCount == 1 && mPhotoCount == 0)) {
            fab_action1.setColorNormal(getActivity().getResources().getColor(R.color.fab_action));
            fab_action1.setEnabled(true);
        } else {
            fab_action1.setColorNormal(getActivity().getResources().getColor(R.color.fab_action_press));
            fab_action1.setEnabled(false);
        }
    }

    /**
     * Sends the folder privilege to the activity only outside check mode, and only while an
     * activity is attached.
     */
    private void updateFolderOptionMenu(String mPrivilege) {
        if (!mCheckMode) {
            Intent intent = new Intent("aifoto_navigate");
            intent.putExtra("action", BroadcastType.ACTION.update_folder_privilege.name());
            intent.putExtra("privilege", mPrivilege);
            if (getActivity() != null) {
                getActivity().sendBroadcast(intent);
            }
        }
    }

    /**
     * && binds tighter than ||. The plain camera icon shows when no folder id is given, or when
     * the session is not ADMIN_ACCOUNT and the privilege is neither UPLOAD nor MANAGER. Otherwise
     * the upload variant shows.
     */
    private void updateCameraFabIcon(String privilege, String currentFolderId) {
        if (!UserPrivilege.getUserSessionId().equalsIgnoreCase(UserPrivilege.ADMIN_ACCOUNT) &&
                !privilege.equalsIgnoreCase(UserPrivilege.UPLOAD) &&
                !privilege.equalsIgnoreCase(UserPrivilege.MANAGER) ||
                currentFolderId == null) {
            setFabIcon(fab_take_photo, R.drawable.ic_camera_fab);
        } else {
            setFabIcon(fab_take_photo, R.drawable.ic_camera_fab_upload);
        }
    }
}
