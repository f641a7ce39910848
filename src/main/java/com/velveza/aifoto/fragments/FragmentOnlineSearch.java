/*
 * Runs a keyword search against a remote photo server and shows the matching albums in a grid,
 * with a single extra "all photo" entry first whenever photos also matched. A TaskPhotoSearch
 * builds mAllPhotoList and hands it to one PhotoAdapter that is reused across searches.
 * Swipe-to-refresh, sort and menu action codes, and reaching the end of the grid all start a new
 * search. Paging grows the limit from the same start, so each page replaces the whole list. Menu
 * codes put the grid into check mode; fab_action1 then downloads, copies, moves, deletes, shares
 * or edits the checked items. Copy and move selections wait in fields until a later action code
 * carries the target album.
 */
package com.velveza.aifoto.fragments;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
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

import java.io.File;
import java.util.ArrayList;

import xyz.danoz.recyclerviewfastscroller.calculation.progress.ScrollProgressCalculator;

public class FragmentOnlineSearch extends FragmentRootSearch {
    private View mFragmentView;

    /**
     * Null until the first successful search. After that the same adapter is kept and only its
     * list is swapped, so every click handler reads the current list through it.
     */
    private PhotoAdapter mPhotoAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private CustomRecyclerViewFastScroller mFastScroller;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Kept so that a refresh is not started while another one is still running; onSwipeToRefresh
     * and action 29 both check its status first.
     */
    private RefreshTask mRefreshTask;
    /**
     * The search that fills the grid for the first page and for each refresh. onStop cancels it
     * while it runs, and onStart restarts the search through a refresh if it was cancelled.
     */
    private TaskPhotoSearch mListViewTaskPhotoSearch;
    /**
     * The load-more search started from onScrolled. It is held apart from the list search so a new
     * scroll trigger cancels only the previous load-more.
     */
    private TaskPhotoSearch mOnScrollTaskPhotoSearch;

    /**
     * Checked items gathered by buildDownloadList; action 20 sends one download request per entry
     * and then clears the list.
     */
    private ArrayList<ItemFile> mDownloadAlbumList;
    /**
     * Rebuilt from scratch by each TaskPhotoSearch and passed by reference to the adapter, so the
     * adapter's list and this field are the same object after a successful search.
     */
    private ArrayList<ItemFile> mAllPhotoList;

    /**
     * Every search in this class uses mStart, and nothing here changes it from "0". Paging
     * therefore asks for a larger limit instead of a later start.
     */
    private String mStart = "0";
    /**
     * Parsed with Integer.parseInt in onScrolled, so it must stay a decimal number.
     */
    private String mLimit = "1000";
    private String mKeyword = "";
    private String mOrder = Order.ORDER.name_asc.name();

    /**
     * listSize is the number of grid albums in the last successful result, and total is the count
     * the server reported. onScrolled pages only while listSize is a whole multiple of 100 and
     * differs from total.
     */
    private int listSize = 0;
    private int total = 0;

    private Global mGlobal;

    /**
     * Set by RefreshTask before it searches and by onScrolled before a load-more; each
     * TaskPhotoSearch result clears it. While it is true, onScrolled starts no further load-more.
     */
    private boolean onRefresh = false;

    /**
     * Copy and move state: the album of the last checked photo, the target album, and comma-joined
     * photo and album IDs. fabAction fills these. Actions 16 and 17 pass them to UtilImageCopyMove
     * and then reset them to "".
     */
    private String mSrcAlbum = "";
    private String mDstAlbum = "";
    private String mActionPhotos = "";
    private String mActionAlbums = "";

    /**
     * Set when a search returned photo matches; mAllPhotoSize is how many. onScrolled uses them to
     * stop paging. For example, with total 150, listSize 100 and 50 photo matches, 150 - 100
     * equals 50, so no load-more starts.
     */
    private boolean mContainAllPhoto = false;
    private int mAllPhotoSize = 0;
    /**
     * Also called directly for keyword and sort changes and handed to the copy, move and delete
     * utilities as their completion callback. The running-task check collapses repeated triggers
     * into one refresh.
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
     * Shows the fast scroller and fabs while the grid moves and hides them after two idle seconds.
     * It pauses image loading during motion and allows pull-to-refresh only at the top. It also
     * starts the load-more search when the last rows come into view.
     */
    private RecyclerView.OnScrollListener onListScroll = new RecyclerView.OnScrollListener() {
        // Store the scroll state
        int mState = 0;
        // A no-argument Handler binds to the looper of the thread that builds the fragment, so the
        // hide runnable posted here runs on that thread and may touch views.
        Handler mHandler = new Handler();
        // The delayed hide. Every scroll callback removes it and posts it again, so it fires only
        // after 2000 ms with no scrolling.
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // Hide the scroll bar and the fab
                mFastScroller.setVisibility(View.GONE);
                showHideFab(false);
            }
        };

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // 0, 1 and 2 are RecyclerView's idle, dragging and settling scroll states.
            switch (newState) {
                case 0:
                    // On idle, schedule the hide and resume the image loads that were paused while
                    // the grid moved.
                    mHandler.postDelayed(run, 2000);
                    // Resume the Image Load
                    ImageLoader.getInstance().resume();
                    break;
                case 1:
                case 2:
                    // Drop any pending hide so the bar and fabs stay visible for as long as the
                    // user drags or the fling settles.
                    mHandler.removeCallbacks(run);
                    // Controls visibility of the scroll bar...
                    mFastScroller.setVisibility(View.VISIBLE);
                    // Pause the Image Loading so not to disturb Scrolling
                    ImageLoader.getInstance().pause();
                    // We scroll up or down. Show the fab buttons
                    showHideFab(true);
                    break;
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Stays 0 when the scroller has no progress calculator, which moves the handle to the
            // top.
            float scrollProgress = 0.0f;
            ScrollProgressCalculator scrollProgressCalculator = mFastScroller.getScrollProgressCalculator();
            if (scrollProgressCalculator != null) {
                scrollProgress = scrollProgressCalculator.calculateScrollProgress(recyclerView);
            }
            // Restart the two-second timer on each scroll step, so the bar hides only after motion
            // stops.
            mHandler.removeCallbacks(run);
            // If there is no scroll for 2 sec, the scrollBar will disappear.
            mHandler.postDelayed(run, 2000);
            // Set the calculated scroll position in the recyclerView.
            mFastScroller.moveHandleToPosition(scrollProgress);

            // With no children the grid is empty. The else branch enables pull-to-refresh so the
            // user can still reload.
            if (recyclerView.getChildCount() > 0) {
                int mVisibleItemCount = recyclerView.getChildCount();
                // This is the adapter's full item count, including the "all photo" entry, not the
                // number of views on screen.
                int mChildCount = ((GridLayoutManager) mLayoutManager).getItemCount();
                int[] mPositions = null;
                int mPhotoLines = getPhotoLines();
                if (mVisibleItemCount < mPhotoLines) {
                    mPositions = new int[mPhotoLines];
                } else {
                    mPositions = new int[mVisibleItemCount];
                }
                // Pull-to-refresh is enabled only when position 0 is the first completely visible
                // item and its top is at or above 0. If no item is completely visible, the
                // position is -1 and the view lookup returns null, which disables it.
                int mPosFirstVisible = ((GridLayoutManager) mLayoutManager).findFirstCompletelyVisibleItemPosition();
                View v = ((GridLayoutManager) mLayoutManager).findViewByPosition(mPosFirstVisible);
                if (v != null) {
                    int mTop = v.getTop();
                    if (mTop <= 0 && mPosFirstVisible == 0) {
                        mSwipeRefreshLayout.setEnabled(true);
                    } else {
                        mSwipeRefreshLayout.setEnabled(false);
                    }
                } else {
                    mSwipeRefreshLayout.setEnabled(false);
                }

                // Load more when the first visible position plus the visible count reaches the
                // item count, the last page was full (listSize % 100 == 0), the server has more
                // (total != listSize), and no refresh is running. For example, 100 albums of total
                // 250 pass, while 37 albums fail the modulo test and stop paging.
                if (mPosFirstVisible + mVisibleItemCount >= mChildCount && listSize % 100 == 0 && total != listSize && !onRefresh && !mSwipeRefreshLayout.isRefreshing()) {
                    //check if the search finish
                    if(mContainAllPhoto){
                        if(mAllPhotoSize == (total - listSize)){
                            return;
                        }
                    }
                    // Set before the task starts so that the scroll events that keep arriving do
                    // not launch duplicate requests.
                    onRefresh = true;
                    // The next request asks for everything from mStart up to the current count
                    // plus mLimit. For example, 101 items and "1000" give a limit of 1101, and the
                    // result replaces the whole list.
                    int new_limit = mChildCount + Integer.parseInt(mLimit);
                    // Only one load-more is kept in flight; an older one still running is
                    // cancelled before the new one starts.
                    if (mOnScrollTaskPhotoSearch != null && mOnScrollTaskPhotoSearch.getStatus().equals(AbstractAsyncTask.Status.RUNNING)) {
                        mOnScrollTaskPhotoSearch.cancel(true);
                    }
                    mOnScrollTaskPhotoSearch = new TaskPhotoSearch(CGIController.getInstance(getActivity()), mKeyword, mStart, String.valueOf(new_limit), mOrder);
                    mOnScrollTaskPhotoSearch.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else {
                mSwipeRefreshLayout.setEnabled(true);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters. init fetches Global and the sort order, and findViews must come
        // before setViews and setFABListener use the views. handleIntent sets mKeyword before
        // setListView starts the first search with it.
        super.onCreateView(inflater, container, savedInstanceState);
        mFragmentView = inflater.inflate(R.layout.layout_fragment, container, false);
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
        // After the base init, take the application object as Global and replace the name_asc
        // default with the order chosen by the base class.
        super.init();
        mGlobal = (Global) getActivity().getApplicationContext();
        mOrder = super.getDefinedOrder();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A rotation changes how many columns getPhotoLines returns. A full rebind then lets
        // onBindViewHolder size each cell with the new getPhotoLayoutWidth.
        super.onConfigurationChanged(newConfig);
        ((GridLayoutManager) mLayoutManager).setSpanCount(getPhotoLines());
        if (mPhotoAdapter != null) {
            mPhotoAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        // onStop cancels a running list search, so when the fragment comes back the grid is
        // reloaded through the refresh path.
        super.onStart();
        if (mListViewTaskPhotoSearch != null && mListViewTaskPhotoSearch.isCancelled()) {
            onSwipeToRefresh.onRefresh();
        }
    }

    @Override
    public void onStop() {
        // Running searches are cancelled so their results do not land in a stopped fragment.
        // onStart restarts only the list search, not the load-more.
        super.onStop();
        if (mListViewTaskPhotoSearch != null && mListViewTaskPhotoSearch.getStatus().equals(AbstractAsyncTask.Status.RUNNING)) {
            mListViewTaskPhotoSearch.cancel(true);
        }
        if (mOnScrollTaskPhotoSearch != null && mOnScrollTaskPhotoSearch.getStatus().equals(AbstractAsyncTask.Status.RUNNING)) {
            mOnScrollTaskPhotoSearch.cancel(true);
        }
    }

    private void findViews(View rootView) {
        // The camera and cancel fabs get fixed icons here. fab_action1's icon is set later for
        // each check-mode action in passDataToFragment.
        fab_take_photo = (CustomFloatingActionButton) rootView.findViewById(R.id.fab);
        fab_take_photo.setIcon(R.drawable.ic_camera_fab);
        fab_action1 = (CustomFloatingActionButton) rootView.findViewById(R.id.fab_action1);
        fab_action2 = (CustomFloatingActionButton) rootView.findViewById(R.id.fab_action2);
        fab_action3 = (CustomFloatingActionButton) rootView.findViewById(R.id.fab_action3);
        fab_cancel = (CustomFloatingActionButton) rootView.findViewById(R.id.fab_cancel);
        fab_cancel = (CustomFloatingActionButton) rootView.findViewById(R.id.fab_cancel);
        fab_cancel.setIcon(R.drawable.fab_cancel);
        mFastScroller = (CustomRecyclerViewFastScroller) rootView.findViewById(R.id.recycler_view_fast_scroller);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.main_list);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
    }

    private void setViews() {
        // The layout manager is set first; the swipe colours and listener only decorate the
        // refresh spinner.
        setRecyclerViewManager();
        // Refresh Animation Colors
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_green_light, android.R.color.holo_orange_light);
        mSwipeRefreshLayout.setOnRefreshListener(onSwipeToRefresh);
    }

    private void handleIntent(Intent intent) {
        // The keyword is the search intent's SearchManager.QUERY extra, which is null when the
        // intent carries none.
        mKeyword = intent.getStringExtra(SearchManager.QUERY);
    }

    private void setFABListener() {
        // One listener serves all five fabs. Clicks are ignored while the refresh spinner shows,
        // so an action never runs against a list that is about to be replaced.
        View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

    private void setRecyclerViewManager() {
        // The span count comes from getPhotoLines and is updated on configuration changes. Fixed
        // size is set because cell count changes do not resize the RecyclerView.
        mLayoutManager = new GridLayoutManager(getActivity(), getPhotoLines());
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
    }

    private void setListView() {
        // Cancel the previous search before starting a new one.
        if (mListViewTaskPhotoSearch != null && mListViewTaskPhotoSearch.getStatus().equals(AbstractAsyncTask.Status.RUNNING)) {
            mListViewTaskPhotoSearch.cancel(true);
        }
        mListViewTaskPhotoSearch = new TaskPhotoSearch(CGIController.getInstance(getActivity()), mKeyword, mStart, mLimit, mOrder);
        mListViewTaskPhotoSearch.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mFastScroller.setRecyclerView(mRecyclerView);
        mRecyclerView.addOnScrollListener(onListScroll);
    }

    @Override
    public void passDataToFragment(String keyword) {
        // Only stores the keyword; the RefreshTask started by onSwipeToRefresh reads mKeyword when
        // it posts its search.
        super.passDataToFragment(keyword);
        mKeyword = keyword;
        onSwipeToRefresh.onRefresh();
    }

    @Override
    public void passDataToFragment(ItemFile item) {
        // Checks every item whose album ID matches the given one, ignoring case, and redraws each
        // changed cell. This needs mPhotoAdapter, so it only works after the first search has
        // succeeded.
        for (int i = 0; i < mPhotoAdapter.getList().size(); i++) {
            if (item.getAlbumID().equalsIgnoreCase(mPhotoAdapter.getList().get(i).getAlbumID())) {
                mPhotoAdapter.getList().get(i).setChecked(true);
                mPhotoAdapter.notifyItemChanged(i);
            }
        }
        updateCheckCount(mPhotoAdapter.getList());
    }

    @Override
    public void passDataToFragment(int actionType) {
        super.passDataToFragment(actionType);

        // In check mode, code 29 is ignored and code 7 flips check-all without leaving the mode.
        // Any other code first ends check mode, unchecks everything and re-enables
        // pull-to-refresh, so each new action starts from a clean selection.
        if (mCheckMode) {
            // return if remove photo from album.
            if (actionType == 29) {
                return;
            } else if (actionType == 7) {
                setCheckAll(!mCheckAll);
                mPhotoAdapter.setCheckAll();
                return;
            }
            setCheckMode(false);
            setSingleChoiceMode(false);
            mPhotoAdapter.resetCheckMode();
            mSwipeRefreshLayout.setEnabled(true);
        }

        // The stored code tells fabAction and the cell click handler which operation fab_action1
        // performs. Cases 16, 17 and 20 overwrite it with 3, 4 and 1 so that check mode continues
        // as copy, move or download.
        mMenuActionType = actionType;
        // fab action one
        setFabActionType(actionType);

        switch (actionType) {
            // The check-mode cases share one pattern. They turn on check mode with single or
            // multiple choice, rebind so checkboxes appear, set fab_action1's icon, and disable
            // pull-to-refresh so a swipe cannot reload the list mid-selection.
            case 1:
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                fab_action1.setIcon(R.drawable.fab_download);
                mSwipeRefreshLayout.setEnabled(false);
                break;
            case 2:
                // set target album to null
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
            case 6:
                setCheckMode(true);
                setSingleChoiceMode(true);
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
            case 12:
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                mSwipeRefreshLayout.setEnabled(false);
                break;
            case 13:
                // Opens AlbumEditor in new-album mode with request code 2008, so the result goes
                // to the host activity.
                Intent new_album_intent = new Intent();
                new_album_intent.setClass(getActivity(), AlbumEditor.class);
                new_album_intent.putExtra("isNew", true);
                getActivity().startActivityForResult(new_album_intent, 2008);
                break;
            case 14:
                setCheckMode(true);
                setSingleChoiceMode(true);
                mPhotoAdapter.notifyDataSetChanged();
                mSwipeRefreshLayout.setEnabled(false);
                break;
            case 16:
                // Runs after the copy target has been chosen. It reads the target path from
                // Global, copies the IDs gathered by fabAction, and then empties the fields so the
                // next selection starts from nothing.
                mMenuActionType = 3;
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                fab_action1.setIcon(R.drawable.fab_copy);
                mSwipeRefreshLayout.setEnabled(false);

                mDstAlbum = mGlobal.getOnlineTargetPath();
                //start imageCopyMove
                UtilImageCopyMove.getInstance(getActivity()).setActionType(UtilImageCopyMove.TYPE_COPY);
                UtilImageCopyMove.getInstance(getActivity()).imageCopyMove(onSwipeToRefresh, false, mSrcAlbum, mDstAlbum, mActionPhotos,
                        mActionAlbums, true);

                mSrcAlbum = "";
                mDstAlbum = "";
                mActionPhotos = "";
                mActionAlbums = "";

                break;
            case 17:
                // The move counterpart of case 16. It uses TYPE_MOVE and passes true as the second
                // argument, and it also resets the gathered IDs afterwards.
                mMenuActionType = 4;
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                fab_action1.setIcon(R.drawable.fab_move);
                mSwipeRefreshLayout.setEnabled(false);

                mDstAlbum = mGlobal.getOnlineTargetPath();
                UtilImageCopyMove.getInstance(getActivity()).setActionType(UtilImageCopyMove.TYPE_MOVE);
                UtilImageCopyMove.getInstance(getActivity()).imageCopyMove(onSwipeToRefresh, true,
                        mSrcAlbum, mDstAlbum, mActionPhotos, mActionAlbums, true);
                mSrcAlbum = "";
                mDstAlbum = "";
                mActionPhotos = "";
                mActionAlbums = "";

                break;
            case 20:
                // Reached from buildDownloadList when a checked item is an album. It issues one
                // album download per collected item, shows the count in a toast, and clears the
                // list.
                mMenuActionType = 1;
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                fab_action1.setIcon(R.drawable.fab_download);
                mSwipeRefreshLayout.setEnabled(false);

                for (int i = 0; i < mDownloadAlbumList.size(); i++) {
                    CGIController.getInstance(mGlobal).getAlbumPhotoAndDownload(mGlobal, mDownloadAlbumList.get(i));
                }

                Toast.makeText(mGlobal, mGlobal.getString(R.string.ADD_TO_TASK_ALBUM_DOWNLOAD, mDownloadAlbumList.size()), Toast.LENGTH_SHORT).show();
                mDownloadAlbumList.clear();
                break;
            // Cases 23 to 26 only change mOrder before refreshing. The refresh then re-runs the
            // search with the new order and the same keyword.
            case 18:
                onSwipeToRefresh.onRefresh();
                break;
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
            case 29:
                // Outside check mode this starts a refresh under the same running-task check as
                // onSwipeToRefresh. In check mode code 29 already returned above.
                if (!mCheckMode) {
                    if (mRefreshTask == null || !mRefreshTask.getStatus().equals(AbstractAsyncTask.Status.RUNNING)) {
                        mRefreshTask = new RefreshTask();
                        mRefreshTask.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                break;
        }
    }

    //TaskVerifyPassword
    public class TaskVerifyPassword extends CGIController.TaskVerifyPassword {
        /**
         * The album that is opened when the password is accepted. Its ID and name also go to the
         * base task.
         */
        ItemFile item;

        /**
         * The base task is an inner class of CGIController, so the super call is qualified with
         * the controller instance.
         */
        public TaskVerifyPassword(CGIController cgiController, String mAlbumId, String mPassword, String mAlbumName, ItemFile item) {
            cgiController.super(FragmentOnlineSearch.this.getActivity(), mAlbumId, mPassword, mAlbumName);
            this.item = item;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // success is set by the base onPostExecute. Only a verified password sends the same
            // go_foto broadcast that a normal tap sends.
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

    private void showPasswordVerifierDialog(final ItemFile item) {
        // The dialog view is inflated without a parent because the AlertDialog supplies one. OK
        // dismisses the dialog and verifies the typed password asynchronously; Cancel only
        // dismisses.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dv = inflater.inflate(getResources().getLayout(R.layout.dialog_password_verifier), null);
        builder.setView(dv);
        builder.setTitle(null);

        TextView title = (TextView) dv.findViewById(R.id.dialog_title);
        final EditText mVerifyPassword = (EditText) dv.findViewById(R.id.dialog_verify_password);
        title.setText(getString(R.string.REQUIRE_PWD));

        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                new TaskVerifyPassword(CGIController.getInstance(getActivity()), item.getAlbumID(), mVerifyPassword.getText().toString(), item.getName(), item).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        builder.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }


    @Override
    protected void fabAction(int id) {
        // The list is read before the base handler runs, so the loops below see the selection as
        // it was at click time.
        ArrayList<ItemFile> list = mPhotoAdapter.getList();
        super.fabAction(id);
        switch (id) {
            case R.id.fab:
                // The camera fab broadcasts a go_camera navigation with "default" as the album
                // path.
                Intent intent = new Intent("aifoto_navigate");
                intent.putExtra("action", BroadcastType.ACTION.go_camera.name());
                intent.putExtra("albumPath", "default");
                getActivity().sendBroadcast(intent);
                break;
            case R.id.fab_action1:
                // fab_action1 runs the operation last chosen through passDataToFragment on the
                // checked items.
                switch (mMenuActionType) {
                    case 1: //download
                        // The DownloadHelper instance is obtained before the cookie is set, so
                        // downloads carry the session cookie from WebServer. buildDownloadList
                        // then decides whether a target must be picked.
                        DownloadHelper.getInstance(getActivity());
                        DownloadHelper.setCookie(WebServer.getCookie());
                        buildDownloadList();
                        break;
                    case 3: //copy
                        // Checked "dir" items join mActionAlbums, and other items join
                        // mActionPhotos, with mSrcAlbum left at the album of the last checked
                        // photo. For example, photos 5 and 9 from album 3 give "5,9" and "3". A
                        // target-selection broadcast of type 3 follows, and the fields hold the
                        // selection until case 16 uses it.
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getChecked()) {
                                if (list.get(i).getCodec().equalsIgnoreCase("dir")) {
                                    if (mActionAlbums.equalsIgnoreCase("")) {
                                        mActionAlbums = list.get(i).getAlbumID();
                                    } else {
                                        mActionAlbums += "," + list.get(i).getAlbumID();
                                    }
                                } else {
                                    mSrcAlbum = list.get(i).getAlbumID();
                                    if (mActionPhotos.equalsIgnoreCase("")) {
                                        mActionPhotos = list.get(i).getPhotoID();
                                    } else {
                                        mActionPhotos += "," + list.get(i).getPhotoID();
                                    }
                                }
                            }
                        }
                        if (!mActionAlbums.equalsIgnoreCase("") || !mActionPhotos.equalsIgnoreCase("")) {
                            Intent intent_copy = new Intent("action_filter");
                            intent_copy.putExtra("action", BroadcastType.ACTION.set_target_document.name());
                            intent_copy.putExtra("type", 3);
                            getActivity().sendBroadcast(intent_copy);
                        }
                        break;
                    case 4: //move
                        // Gathers IDs the same way as copy but sends type 4, and the IDs wait for
                        // case 17.
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getChecked()) {
                                if (list.get(i).getCodec().equalsIgnoreCase("dir")) {
                                    if (mActionAlbums.equalsIgnoreCase("")) {
                                        mActionAlbums = list.get(i).getAlbumID();
                                    } else {
                                        mActionAlbums += "," + list.get(i).getAlbumID();
                                    }
                                } else {
                                    mSrcAlbum = list.get(i).getAlbumID();
                                    if (mActionPhotos.equalsIgnoreCase("")) {
                                        mActionPhotos = list.get(i).getPhotoID();
                                    } else {
                                        mActionPhotos += "," + list.get(i).getPhotoID();
                                    }
                                }
                            }
                        }
                        if (!mActionAlbums.equalsIgnoreCase("") || !mActionPhotos.equalsIgnoreCase("")) {
                            Intent intent_move = new Intent("action_filter");
                            intent_move.putExtra("action", BroadcastType.ACTION.set_target_document.name());
                            intent_move.putExtra("type", 4);
                            getActivity().sendBroadcast(intent_move);
                        }
                        break;
                    case 10: //delete
                        // Every checked item contributes its album ID to one comma-joined string.
                        // Nothing is sent when nothing is checked, and the refresh listener
                        // reloads the grid after deletion.
                        String mAlbums = "";
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getChecked()) {
                                if (mAlbums.equalsIgnoreCase("")) {
                                    mAlbums = list.get(i).getAlbumID();
                                } else {
                                    mAlbums += "," + list.get(i).getAlbumID();
                                }
                            }
                        }
                        if (!mAlbums.equalsIgnoreCase("")) {
                            UtilImageDelete.imageDelete(getActivity(), mAlbums, onSwipeToRefresh);
                        }
                        break;
                    case 6: //share
                        // Share works on one item only, the first checked one in list order,
                        // because the loop stops after it.
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getChecked()) {
                                UtilImageShare.imageShare(getActivity(), list.get(i).getAlbumID());
                                break;
                            }
                        }
                        break;
                    case 14: //edit_name
                    // Codes 14 and 12 share this path. With one checked album the editor gets that
                    // item and its ID; with several it gets the joined IDs as the browse ID and an
                    // empty albumId. The result returns to the activity with request code 12.
                    case 12:
                        String mEditAlbums = "";
                        String mEditAlbumNames = "";
                        // A placeholder that is replaced by the last checked item. It is read only
                        // when exactly one album is checked.
                        ItemFile mCheckItem = new ItemFile();
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getChecked()) {
                                mCheckItem = list.get(i);
                                if (mEditAlbums.equalsIgnoreCase("")) {
                                    mEditAlbums = list.get(i).getAlbumID();
                                    mEditAlbumNames = list.get(i).getName();
                                } else {
                                    mEditAlbums += "," + list.get(i).getAlbumID();
                                    mEditAlbumNames += "," + list.get(i).getName();
                                }
                            }
                        }
                        if (!mEditAlbums.equalsIgnoreCase("")) {
                            AlbumConfig.setName(mEditAlbumNames);
                            Intent edit_album_intent = new Intent();
                            edit_album_intent.setClass(getActivity(), AlbumEditor.class);
                            edit_album_intent.putExtra("isNew", false);
                            if (!mEditAlbums.contains(",")) {
                                AlbumConfig.setBrowseAlbumId(mCheckItem.getAlbumID());
                                edit_album_intent.putExtra("album_item", mCheckItem);
                                edit_album_intent.putExtra("albumId", mCheckItem.getAlbumID());
                            } else {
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

    //photo adapter
    public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.ViewHolder> {
        /**
         * The same list object as mAllPhotoList after a search. Check state lives on the ItemFile
         * objects, so it survives cell recycling and rebinding.
         */
        public ArrayList<ItemFile> list;

        public PhotoAdapter(ArrayList<ItemFile> list) {
            setList(list);
        }

        public void setList(ArrayList<ItemFile> list) {
            // In check mode the selection counter is recounted so it matches the new list.
            this.list = list;
            if (mCheckMode) {
                updateCheckCount(list);
            }
        }

        public ArrayList<ItemFile> getList() {
            return list;
        }

        public void resetCheckMode() {
            // Unchecks every checked item, rebinds all cells and recounts. A null list is skipped.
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

        public void setCheckAll() {
            // Applies the current mCheckAll to every item except the one named ALL_PHOTO, which
            // stays unselectable.
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    if (!list.get(i).getName().equalsIgnoreCase(getActivity().getString(R.string.ALL_PHOTO))) {
                        list.get(i).setChecked(mCheckAll);
                    }
                }
                notifyDataSetChanged();
                updateCheckCount(list);
            }
        }

        @Override
        public long getItemId(int position) {
            // Stable IDs come from the numeric album ID for "dir" items and the photo ID
            // otherwise. Integer.parseInt throws on non-numeric IDs.
            return list.get(position).getCodec().equalsIgnoreCase("dir") ? Integer.parseInt(list.get(position).getAlbumID()) : Integer.parseInt(list.get(position).getPhotoID());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Create a new view.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_album, viewGroup, false);
            final ViewHolder vhPhoto = new ViewHolder(v, viewType);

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
                    // In check mode a tap changes the selection and re-checks privileges.
                    // Otherwise it opens the album or first asks for its password.
                    int mPos = vhPhoto.getLayoutPosition();
                    ItemFile item = list.get(mPos);
                    if (mCheckMode) {
                        // The "all photo" entry is forced unchecked, so it never becomes part of a
                        // selection.
                        if (item.getName().equalsIgnoreCase(getActivity().getString(R.string.ALL_PHOTO))) {
                            item.setChecked(false);
                        } else {
                            // Multiple choice toggles only this item. Single choice first unchecks
                            // and redraws every other checked item. Under action 12, items whose
                            // flag is "1" cannot stay checked.
                            if (!mSingleChoiceMode) {
                                item.setChecked(!item.getChecked());
                                if (mMenuActionType == 12 && item.getFlag().equalsIgnoreCase("1")) {
                                    item.setChecked(false);
                                }
                            } else {
                                for (int i = 0; i < list.size(); i++) {
                                    if (list.get(i).getChecked()) {
                                        list.get(i).setChecked(!list.get(i).getChecked());
                                        notifyItemChanged(i);
                                    }
                                }
                                item.setChecked(!item.getChecked());
                                if (mMenuActionType == 12 && item.getFlag().equalsIgnoreCase("1")) {
                                    item.setChecked(false);
                                }
                            }
                            notifyItemChanged(mPos);
                        }

                        // check privileges when user account
                        if (!UserPrivilege.isUserAccount()) {
                            notifyItemChanged(mPos);
                            updateCheckCount(list);
                        } else {
                            // Finds the lowest privilege among the checked items, starting from 4.
                            // With nothing checked it stays 4, and the final else enables the
                            // button.
                            int minPrivilege = 4;
                            for (int i = 0; i < list.size(); i++) {
                                if (list.get(i).getChecked()) {
                                    if (Integer.parseInt(list.get(i).getPrivilege()) < minPrivilege)
                                        minPrivilege = Integer.parseInt(list.get(i).getPrivilege());
                                }
                            }
                            // change fab_action1 color and disable button
                            if (String.valueOf(minPrivilege).equalsIgnoreCase(UserPrivilege.READ_ONLY) ||
                                    String.valueOf(minPrivilege).equalsIgnoreCase(UserPrivilege.NO_PRIVILEGE)) {
                                // With read-only or no privilege, download, copy and share stay
                                // enabled. Delete, upload, move and 12 get the pressed colour and
                                // are disabled.
                                switch (mMenuActionType) {
                                    case 1: //download
                                    case 3: //copy
                                    case 6: //share
                                        fab_action1.setColorNormal(getActivity().getResources().getColor(R.color.fab_action));
                                        fab_action1.setEnabled(true);
                                        break;
                                    case 10: //delete
                                    case 2: //upload
                                    case 4: //move
                                    case 12:
                                        fab_action1.setColorNormal(getActivity().getResources().getColor(R.color.fab_action_press));
                                        fab_action1.setEnabled(false);
                                        break;
                                }
                            } else if (String.valueOf(minPrivilege).equalsIgnoreCase(UserPrivilege.UPLOAD)) {
                                // Upload privilege additionally allows upload; delete, move and 12
                                // remain disabled.
                                switch (mMenuActionType) {
                                    case 1: //download
                                    case 2: //upload
                                    case 3: //copy
                                    case 6: //share
                                        fab_action1.setColorNormal(getActivity().getResources().getColor(R.color.fab_action));
                                        fab_action1.setEnabled(true);
                                        break;
                                    case 10: //delete
                                    case 4: //move
                                    case 12:
                                        fab_action1.setColorNormal(getActivity().getResources().getColor(R.color.fab_action_press));
                                        fab_action1.setEnabled(false);
                                        break;
                                }
                            } else {
                                fab_action1.setColorNormal(getActivity().getResources().getColor(R.color.fab_action));
                                fab_action1.setEnabled(true);
                            }
                            notifyItemChanged(mPos);
                            updateCheckCount(list);
                        }

                    } else {
                        // A password album that this session has not verified and that grants no
                        // privilege opens the password dialog. Any other album is opened by a
                        // go_foto broadcast carrying its ID, name and item.
                        if (item.getAccess().equalsIgnoreCase("password") && !mGlobal.isAlbumVerified(item.getAlbumID()) &&
                                item.getPrivilege().equalsIgnoreCase(UserPrivilege.NO_PRIVILEGE)) {
                            showPasswordVerifierDialog(item);
                        } else {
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
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            // Cells are square. For example, a width of 300 gives a 300x300 image area and a
            // 300x60 info strip (height / 5). The mask spans from the image top to the strip
            // bottom.
            if (list != null) {
                ItemFile item = list.get(position);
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

                // album lock or no cover image
                if (item.getAccess().equalsIgnoreCase("password") && !mGlobal.isAlbumVerified(item.getAlbumID()) &&
                        item.getPrivilege().equalsIgnoreCase(UserPrivilege.NO_PRIVILEGE)) {
                    viewHolder.mImage.setImageDrawable(getResources().getDrawable(R.drawable.status_lock_press));
                }
                else {
                    // The cover URL is built from the server base, album ID, photo ID, medium size
                    // and mtime. A changed mtime yields a different URL for the same photo.
                    String mUrl = WebServer.getIpUrl() + "/photo-gallery/api/photo/image" + File.separator + (item.getAlbumID()) + File.separator + item.getPhotoID() + "?size=M"+ "&mtime=" + item.getMTime();

                    // The literal string "null" as photo ID marks an album without a cover, and a
                    // placeholder drawable is shown instead.
                    if (item.getPhotoID().equalsIgnoreCase("null")) {
                        viewHolder.mImage.setImageDrawable(getResources().getDrawable(R.drawable.status_unknown_press));
                    } else {
                        // The tag holds the photo ID last requested for this ImageView. A load
                        // starts only when the tag is empty or differs, so rebinding the same item
                        // does not reload its image.
                        if (viewHolder.mImage.getTag() == null) {
                            mImageLoader.displayImage(mUrl, viewHolder.mImage, mDisplayImageOptions, mAnimateFirstDisplayListener);
                            viewHolder.mImage.setTag(item.getPhotoID());
                        } else if (!viewHolder.mImage.getTag().equals(item.getPhotoID())) {
                            mImageLoader.displayImage(mUrl, viewHolder.mImage, mDisplayImageOptions, mAnimateFirstDisplayListener);
                            viewHolder.mImage.setTag(item.getPhotoID());
                        }
                    }
                }

                // Flag "0" shows the album name; any other flag shows the uncategorized label.
                if (item.getFlag().equalsIgnoreCase("0")) {
                    viewHolder.mTitle.setText(item.getName());
                } else {
                    viewHolder.mTitle.setText(R.string.UNCATEGORIZED_ALBUM);
                }

                // Counts over 999 show "999+", so "1200" becomes "999+". The value must parse as
                // an integer.
                viewHolder.image_count.setText(Integer.parseInt(item.getPhotos()) > 999 ? "999+" : item.getPhotos());

                // The info strip with title and count is shown only for "dir" entries.
                if (item.getCodec().equalsIgnoreCase("dir")) {
                    viewHolder.layout_info.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.layout_info.setVisibility(View.GONE);
                }

                // In check mode every cell shows the mask. The "all photo" entry gets no checkbox,
                // and under action 12 only flag-"0" items do. A checked item gets the darker mask.
                if (mCheckMode) {
                    if (item.getName().equalsIgnoreCase(getActivity().getString(R.string.ALL_PHOTO))) {
                        viewHolder.layout_mask.setVisibility(View.VISIBLE);
                        viewHolder.item_check_box.setVisibility(View.INVISIBLE);
                    } else {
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
                            }
                            // hide the check box for flagged albums.
                            else {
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
                    }
                } else {
                    // Outside check mode both the checkbox and the mask are hidden.
                    viewHolder.item_check_box.setVisibility(View.GONE);
                    viewHolder.layout_mask.setVisibility(View.INVISIBLE);
                }
                // No entry here shows the video badge.
                viewHolder.item_video.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty, so the grid can bind before the first result arrives.
            return (list == null) ? 0 : list.size();
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout image_content_layout;
            public LinearLayout layout_info;
            public ImageView layout_mask;
            public TextView image_count;
            public TextView mTitle;
            public ImageView mImage;
            public ImageView item_video;
            public ImageView item_check_box;
            public ImageView ic_image_count;

            public ViewHolder(View view, int viewType) {
                // Each child view is looked up once here, so onBindViewHolder needs no
                // findViewById calls.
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
    }

    //TaskGetAlbumList
    private class TaskGetAlbumList extends CGIController.TaskAlbumSearch {
        /**
         * An album search with the same keyword, start, limit and order arguments as
         * TaskPhotoSearch. Its result handling appends album_list to the current mAllPhotoList.
         */
        public TaskGetAlbumList(CGIController cgiController, String keyword, String start, String limit, String order) {
            cgiController.super(keyword, start, limit, order);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner change is posted to the view's queue instead of being set directly.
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
            if (!success) {
                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
            } else {
                // Unlike TaskPhotoSearch, this appends to the existing mAllPhotoList rather than
                // starting a new one.
                listSize = album_list.size();
                FragmentOnlineSearch.this.total = total;
                mAllPhotoList.addAll(album_list);
                if (mPhotoAdapter != null) {
                    mCheckAll = false;
                    mPhotoAdapter.setCheckAll();

                    ArrayList<ItemFile> list = mPhotoAdapter.getList();
                    mPhotoAdapter.setList(mAllPhotoList);
                    mPhotoAdapter.notifyDataSetChanged();
                    if (!onRefresh) {
                        mRecyclerView.setAdapter(mPhotoAdapter);
                    }
                    //scroll to previous position.
                    if (mAllPhotoList.size() != list.size()) {
                        mRecyclerView.scrollToPosition(list.size());
                    }
                    onRefresh = false;
                } else {
                    mPhotoAdapter = new PhotoAdapter(mAllPhotoList);
                    mPhotoAdapter.setHasStableIds(true);
                    mRecyclerView.setAdapter(mPhotoAdapter);
                }
                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(true);
                    }
                });
            }
        }
    }

    //TaskPhotoSearch
    private class TaskPhotoSearch extends CGIController.TaskPhotoSearch {
        public TaskPhotoSearch(CGIController cgiController, String keyword, String start, String limit, String order) {
            // The base task performs the request and fills album_list, albums_list, total and
            // success. album_list feeds the "all photo" entry and albums_list feeds the grid
            // cells.
            cgiController.super(keyword, start, limit, order);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            });
            // A fresh list for this search, so nothing from an earlier result is merged in.
            mAllPhotoList = new ArrayList<ItemFile>();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            onRefresh = false;
            // The list is replaced again when the result arrives, so the "all photo" entry built
            // below always ends up first.
            mAllPhotoList = new ArrayList<ItemFile>();
            // A cancelled search counts as a failure: it only stops the spinner and leaves the
            // adapter untouched.
            if (isCancelled())
                success = false;
            else {
                // The synthetic entry is a "dir" item named ALL_PHOTO whose count is the number of
                // photo matches and whose cover is the first match. For example, 37 matches show
                // "37". The remaining fields are blanked.
                ItemFile item = new ItemFile();
                if (album_list == null || album_list.size() == 0) {
                    // No all photo.
                } else {
                    mAllPhotoSize = album_list.size();
                    mContainAllPhoto = true;
                    item.setName(getString(R.string.ALL_PHOTO));
                    item.setAlbumID(album_list.get(0).getAlbumID());
                    item.setAccess(album_list.get(0).getAccess());
                    item.setPrivilege(album_list.get(0).getPrivilege());
                    item.setPhotos(String.valueOf(album_list.size()));
                    item.setPhotoID(album_list.get(0).getPhotoID());
                    item.setMTime(album_list.get(0).getMTime());
                    item.setChecked(false);
                    item.setDimX("");
                    item.setDimY("");
                    item.setPath("");
                    item.setDescri("");
                    item.setInstantUpload(false);
                    item.setAlbumPath("");
                    item.setPhotoPath("");
                    item.setCodec("dir");
                    item.setPassword("");
                    // set all photo to top
                    mAllPhotoList.add(item);
                }
            }

            if (!success) {
                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
            } else {
                // listSize counts only the album cells from albums_list, not the synthetic entry.
                // onScrolled compares this figure with total.
                listSize = albums_list.size();
                FragmentOnlineSearch.this.total = total;
                mAllPhotoList.addAll(albums_list);
                if (mPhotoAdapter != null) {
                    // Clears the checks on the old list before swapping it, so the selection
                    // counter drops to zero.
                    mCheckAll = false;
                    mPhotoAdapter.setCheckAll();

                    // The old list is kept only for its size. When the size changes, the grid
                    // scrolls to the old size, which is the first new row. For example, going from
                    // 101 to 201 items scrolls to position 101.
                    ArrayList<ItemFile> list = mPhotoAdapter.getList();
                    mPhotoAdapter.setList(mAllPhotoList);
                    mPhotoAdapter.notifyDataSetChanged();
                    if (!onRefresh) {
                        mRecyclerView.setAdapter(mPhotoAdapter);
                    }
                    //scroll to previous position.
                    if (mAllPhotoList.size() != list.size()) {
                        mRecyclerView.scrollToPosition(list.size());
                    }
                    onRefresh = false;
                } else {
                    // The first successful result creates the adapter and turns on stable IDs
                    // before it is attached, as RecyclerView requires.
                    mPhotoAdapter = new PhotoAdapter(mAllPhotoList);
                    mPhotoAdapter.setHasStableIds(true);
                    mRecyclerView.setAdapter(mPhotoAdapter);
                }
                // The spinner is hidden only after the new list is in place.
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
     * Computes a limit that re-fetches at least as many entries as the grid shows, rounded up to a
     * multiple of 100, then restarts the list search with it. doInBackground does no work, so the
     * task only sequences these two steps through the executor.
     */
    private class RefreshTask extends AbstractAsyncTask<Void, Void, Void> {
        /**
         * The default of 100 applies when no adapter exists yet.
         */
        int limit = 100;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            onRefresh = true;
            if (mPhotoAdapter != null) {
                // Rounds the current count up to the next hundred. For example, 101 items give 100
                // + 100 = 200, and exactly 200 items stay at 200.
                limit = (mPhotoAdapter.getList().size() / 100) * 100;
                if ((mPhotoAdapter.getList().size() % 100) > 0) {
                    limit += 100;
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A running list search is cancelled so that only the newest result fills the grid.
            // The new task is stored so onStop and onStart can still find it.
            if (mListViewTaskPhotoSearch != null && mListViewTaskPhotoSearch.getStatus().equals(AbstractAsyncTask.Status.RUNNING)) {
                mListViewTaskPhotoSearch.cancel(true);
            }
            TaskPhotoSearch mTaskGetAlbumPhotoList = new TaskPhotoSearch(CGIController.getInstance(getActivity()), mKeyword, mStart, String.valueOf(limit), mOrder);
            mListViewTaskPhotoSearch = mTaskGetAlbumPhotoList;
            mTaskGetAlbumPhotoList.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void buildDownloadList() {
        // Collects every checked item and notes whether any of them is a "dir" album. Nothing
        // happens when nothing is checked.
        mDownloadAlbumList = new ArrayList<ItemFile>();
        ArrayList<ItemFile> list = mPhotoAdapter.getList();
        boolean isContainFolder = false;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getChecked()) {
                mDownloadAlbumList.add(list.get(i));
            }
            if (list.get(i).getCodec().equalsIgnoreCase("dir") && !isContainFolder) {
                if (list.get(i).getChecked()) {
                    isContainFolder = true;
                }
            }
        }

        if (mDownloadAlbumList.size() > 0) {
            // If any checked item is an album, downloads go to a fixed folder under external
            // storage and start at once through action 20. Photos alone send a target-selection
            // broadcast of type 1.
            if (isContainFolder) {
                mGlobal.setLocalTargetPath(Environment.getExternalStorageDirectory().toString() + "/AiFoto");
                passDataToFragment(20);
            } else {
                Intent intent_download = new Intent("action_filter");
                intent_download.putExtra("action", BroadcastType.ACTION.set_target_document.name());
                intent_download.putExtra("type", 1);
                getActivity().sendBroadcast(intent_download);
            }
        }
    }
}
