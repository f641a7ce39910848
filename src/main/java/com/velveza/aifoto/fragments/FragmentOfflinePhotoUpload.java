/*
 * Shows local photos, or the albums that hold them, in a grid so the user can check items and
 * queue them for upload. onCreateView inflates the layout, wires up the grid, swipe-to-refresh and
 * floating buttons, loads the first list, and then broadcasts that the fragment exists. Menu codes
 * arrive through passDataToFragment, which either changes the sort order and reloads through
 * RefreshTask, or switches check mode. In check mode, pressing the first action button makes
 * buildUploadList create one parent TaskInfo plus one child per checked item.
 * passDataToFragment(19) then hands those children to UploadHelper, starts the upload and closes
 * the activity. Check state lives on the ItemFile objects held by PhotoAdapter and is read
 * together with the inherited mode flags.
 */
package com.velveza.aifoto.fragments;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velveza.aifoto.Global;
import com.velveza.aifoto.MainActivity;
import com.velveza.aifoto.R;
import com.velveza.aifoto.UploadActivity;
import com.velveza.aifoto.beans.BroadcastType;
import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.beans.Order;
import com.velveza.aifoto.recyclerview.fastscroller.CustomRecyclerViewFastScroller;
import com.velveza.library.login.WebServer;
import com.velveza.task.define.TaskInfo;
import com.velveza.ui.uploadhelper.UploadHelper;
import com.velveza.ui.utilities.UITool;
import com.velveza.ui.widgets.CustomFloatingActionButton;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.UUID;

import xyz.danoz.recyclerviewfastscroller.calculation.progress.ScrollProgressCalculator;

/**
 * Fields such as mLocalTool, mCheckMode, mMenuActionType, the fab buttons and the image loader are
 * not declared here, so they come from FragmentRootUpload.
 */
public class FragmentOfflinePhotoUpload extends FragmentRootUpload {
    private View mFragmentView;
    private CustomRecyclerViewFastScroller mFastScroller;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private PhotoAdapter mPhotoAdapter;
    private RefreshTask mRefreshTask;
    private Global mGlobal;
    /**
     * Stays null until buildUploadList fills it with one detail TaskInfo per checked item; case 19
     * of passDataToFragment reads it.
     */
    private ArrayList<TaskInfo> mUploadList;
    /**
     * Holds the name of an Order.OFFLINE_ORDER constant and is passed with isAsc to every
     * mLocalTool query; init replaces this default with the stored one.
     */
    private String mOrder = Order.OFFLINE_ORDER._name.name();
    private boolean isAsc = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mFragmentView = inflater.inflate(R.layout.layout_fragment, container, false);
        // init must run first because it sets mGlobal, mOrder and isAsc, which setListView uses
        // for the first query; findViews must come before setViews and setFABListener because both
        // use the views it looks up.
        init();
        findViews(mFragmentView);
        setViews();
        setListView();
        setFABListener();
        // Sent on the "action_filter" action with extra "action" = fragment_created_photo, after
        // every view and listener is ready.
        Intent intent = new Intent("action_filter");
        intent.putExtra("action", BroadcastType.ACTION.fragment_created_photo.name());
        getActivity().sendBroadcast(intent);
        return mFragmentView;
    }

    @Override
    protected void init() {
        super.init();
        // The application object doubles as the context for toasts and for
        // UploadHelper.getInstance.
        mGlobal = (Global) getActivity().getApplicationContext();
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
        fab_take_photo = (CustomFloatingActionButton) view.findViewById(R.id.fab);
        fab_take_photo.setIcon(R.drawable.ic_camera_fab);
        // The take-photo button stays hidden here, but setFABListener still attaches the shared
        // listener to it.
        fab_take_photo.setVisibility(View.GONE);
        fab_action1 = (CustomFloatingActionButton) view.findViewById(R.id.fab_action1);
        fab_action2 = (CustomFloatingActionButton) view.findViewById(R.id.fab_action2);
        fab_action3 = (CustomFloatingActionButton) view.findViewById(R.id.fab_action3);
        fab_cancel = (CustomFloatingActionButton) view.findViewById(R.id.fab_cancel);
        fab_cancel.setIcon(R.drawable.fab_cancel);
        mFastScroller = (CustomRecyclerViewFastScroller) view.findViewById(R.id.recycler_view_fast_scroller);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.main_list);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
    }

    private void setFABListener() {
        View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every button sends its view id to fabAction, which handles only fab_action1
                // itself and passes the rest to the base class.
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
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_green_light, android.R.color.holo_orange_light);
        mSwipeRefreshLayout.setOnRefreshListener(onSwipeToRefresh);
    }

    private void setRecyclerViewManager() {
        // The span count from getPhotoLines sets the number of columns.
        mLayoutManager = new GridLayoutManager(getActivity(), getPhotoLines());
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
    }

    private void setListView() {
        ArrayList<ItemFile> list = new ArrayList<>();
        if (getArguments() != null) {
            String albumPath = getArguments().getString("albumPath");
            // With arguments, the grid lists the photos of the album at "albumPath"; without
            // arguments, it lists the albums.
            list = mLocalTool.getPhoto(albumPath, "", mOrder, isAsc);
        } else {
            // The first load reads the media store synchronously on the main thread; later loads
            // call reloadMediaStore inside RefreshTask.
            mLocalTool.loadMediaStore(getActivity());
            list = mLocalTool.getAlbum("", mOrder, isAsc);
        }
        mPhotoAdapter = new PhotoAdapter(list);
        // Stable ids come from getItemId, which hashes each photo path.
        mPhotoAdapter.setHasStableIds(true);
        mRecyclerView.setAdapter(mPhotoAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mFastScroller.setRecyclerView(mRecyclerView);
        mRecyclerView.addOnScrollListener(onListScroll);
    }

    private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Only one RefreshTask runs at a time. A refresh request made while a load is running
            // is dropped, and a finished task is replaced with a new one.
            if (mRefreshTask == null || !mRefreshTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                mRefreshTask = new RefreshTask();
                // Runs on the thread pool instead of the default serial executor, so it does not
                // wait behind other AsyncTasks.
                mRefreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };
    /**
     * While the grid moves, this listener shows the fast scroller and pauses image loading. Two
     * seconds after the last scroll event it hides the scroller again and calls
     * showHideFab(false). It also enables pull-to-refresh only when the grid is at its very top.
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
                case RecyclerView.SCROLL_STATE_IDLE:
                    // When the grid stops, the hide is scheduled for 2000 ms later and image
                    // loading resumes.
                    mHandler.postDelayed(run, 2000);
                    ImageLoader.getInstance().resume();
                    break;
                case RecyclerView.SCROLL_STATE_DRAGGING:
                case RecyclerView.SCROLL_STATE_SETTLING:
                    // Cancels any pending hide so the scroller stays visible while the finger
                    // drags or the fling settles.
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
            // Progress stays 0 when the scroller has no calculator, so the handle then moves to
            // the start.
            float scrollProgress = 0;
            final ScrollProgressCalculator scrollProgressCalculator = mFastScroller.getScrollProgressCalculator();
            if (scrollProgressCalculator != null) {
                scrollProgress = scrollProgressCalculator.calculateScrollProgress(recyclerView);
            }
            // Each scroll event restarts the two-second timer, so the hide fires only after the
            // movement ends.
            mHandler.removeCallbacks(run);
            mHandler.postDelayed(run, 2000);
            mFastScroller.moveHandleToPosition(scrollProgress);

            /*
            * Refresh Layout
            * */
            int mPosFirstVisible = 0;
            // Pull-to-refresh is enabled only when the first fully visible item is position 0 and
            // its top is at 0. For example, position 0 with top 0 enables it, position 0 with top
            // 8 disables it, and position 3 disables it. If no item is fully visible,
            // findViewByPosition returns null and refresh is disabled. An empty grid keeps it
            // enabled so the user can still pull to reload.
            if (recyclerView.getChildCount() > 0) {
                mPosFirstVisible = ((GridLayoutManager) mLayoutManager).findFirstCompletelyVisibleItemPosition();
                int[] is = new int[recyclerView.getChildCount() < getPhotoLines() ? getPhotoLines() : recyclerView.getChildCount()];
                View view = ((GridLayoutManager) mLayoutManager).findViewByPosition(((GridLayoutManager) mLayoutManager).findFirstCompletelyVisibleItemPosition());
                if (view != null) {
                    int mTop = view.getTop();
                    if (mTop > 0 || mPosFirstVisible > 0) {
                        mSwipeRefreshLayout.setEnabled(false);
                    } else {
                        mSwipeRefreshLayout.setEnabled(true);
                    }
                } else {
                    mSwipeRefreshLayout.setEnabled(false);
                }
            } else {
                mSwipeRefreshLayout.setEnabled(true);
            }
        }
    };


    @Override
    public void passDataToFragment(int someValue) {
        super.passDataToFragment(someValue);
        // Codes 23 to 26 set name or modification-time order, ascending or descending, then
        // reload. Every other code falls to the default branch.
        switch (someValue) {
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
                // In photo upload mode, code 29 is ignored and code 7 toggles check-all. Any other
                // code first leaves check mode, clears all checks and re-enables pull-to-refresh,
                // and only then applies the new action.
                if (((UploadActivity) getActivity()).mUploadType.equalsIgnoreCase(BroadcastType.UPLOAD_TYPE.photo.name())) {
                    if (someValue == 29) {
                        return;
                    } else if (someValue == 7) {
                        // mCheckAll is flipped before the adapter runs, because
                        // PhotoAdapter.setCheckAll reads it to decide the new state.
                        setCheckAll(!mCheckAll);
                        mPhotoAdapter.setCheckAll();
                        return;
                    }
                    setCheckMode(false);
                    setSingleChoiceMode(false);
                    mPhotoAdapter.resetCheckMode();
                    mSwipeRefreshLayout.setEnabled(true);
                }
                // Stored so that fabAction and the adapter's click and bind code can branch on the
                // current action.
                mMenuActionType = someValue;
                setFabActionType(someValue);
                switch (someValue) {
                    // Enters multi-check mode. fab_action1 shows the upload icon, and
                    // pull-to-refresh is turned off while the user selects.
                    case 2:
                        setCheckMode(true);
                        setSingleChoiceMode(false);
                        mPhotoAdapter.notifyDataSetChanged();
                        fab_action1.setIcon(R.drawable.fab_upload);
                        mSwipeRefreshLayout.setEnabled(false);
                        break;
                    case 18:
                        onSwipeToRefresh.onRefresh();
                        break;
                    // Reached from buildUploadList. In photo mode the reset above has already
                    // cleared the checks, but mUploadList was built before that. Each detail gets
                    // the online target path from mGlobal and is queued in UploadHelper; a toast
                    // reports the count, uploading starts and the activity closes.
                    case 19:
                        setCheckMode(true);
                        setSingleChoiceMode(false);
                        mPhotoAdapter.notifyDataSetChanged();
                        fab_action1.setIcon(R.drawable.fab_upload);
                        mSwipeRefreshLayout.setEnabled(false);
                        // Expects mUploadList to be filled already; it is null until
                        // buildUploadList runs.
                        for (int i = 0; i < mUploadList.size(); i++) {
                            mUploadList.get(i).setTargetPath(mGlobal.getOnlineTargetPath());
                            UploadHelper.getInstance(mGlobal).addDetailList(mUploadList.get(i));
                        }
                        Toast.makeText(mGlobal, mGlobal.getString(R.string.ADD_TO_TASK_UPLOAD, mUploadList.size()), Toast.LENGTH_SHORT).show();
                        UploadHelper.getInstance(mGlobal).startUpload();
                        getActivity().finish();
                        break;
                    // Only reached outside photo mode, because photo mode returns on 29 earlier.
                    // The list reloads only for an album whose path equals
                    // MainActivity.UPDATE_DOWNLOAD_TARGET, outside check mode, and when no refresh
                    // is running.
                    case 29:
                        if (getArguments() != null) {
                            String albumPath = getArguments().getString("albumPath");
                            if (MainActivity.UPDATE_DOWNLOAD_TARGET.equalsIgnoreCase(albumPath))
                                if (!mCheckMode && (mRefreshTask == null || !mRefreshTask.getStatus().equals(AsyncTask.Status.RUNNING))) {
                                    mRefreshTask = new RefreshTask();
                                    mRefreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                        }
                        break;
                }
                break;
        }
    }

    @Override
    protected void fabAction(int id) {
        super.fabAction(id);
        switch (id) {
            case R.id.fab_action1:
                // Only action 2, set by the menu, makes fab_action1 start an upload.
                switch (mMenuActionType) {
                    case 2:
                        // The web session cookie and host are copied into UploadHelper before any
                        // task is queued.
                        UploadHelper.setCookie(WebServer.getCookie());
                        UploadHelper.setHost(WebServer.getIpUrl());
                        buildUploadList();
                        break;
                }
                break;
        }
    }

    private void buildUploadList() {
        // A fresh list on each call, so earlier selections are never queued twice.
        mUploadList = new ArrayList<>();
        ArrayList<ItemFile> list = mPhotoAdapter.getList();
        if (list != null) {
            // One random id links the parent task to all of its detail entries.
            String mTaskId = String.valueOf(UUID.randomUUID());
            TaskInfo mTaskInfo = new TaskInfo();
            // The parent records how many items are checked, while each detail entry below records
            // "-1".
            mTaskInfo.setChildCount(String.valueOf(getCheckedCount(list)));
            mTaskInfo.setFileName("Task 1");
            mTaskInfo.setIsComplete("false");
            mTaskInfo.setIsDownload("false");
            mTaskInfo.setMTime(String.valueOf(System.currentTimeMillis()));
            mTaskInfo.setPath("");
            mTaskInfo.setTargetPath("");
            mTaskInfo.setTaskId(mTaskId);
            mTaskInfo.setProgress(0);
            // The parent is registered at once, even when nothing is checked; in that case only
            // the hand-off through passDataToFragment(19) is skipped.
            UploadHelper.getInstance(mGlobal).addTaskList(mTaskInfo);
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getChecked()) {
                    ItemFile item = new ItemFile();
                    item = list.get(i);
                    TaskInfo mTaskDetailInfo = new TaskInfo();
                    mTaskDetailInfo.setChildCount("-1");
                    mTaskDetailInfo.setFileName(item.getName());
                    mTaskDetailInfo.setIsComplete("false");
                    mTaskDetailInfo.setIsDownload("false");
                    mTaskDetailInfo.setMTime(String.valueOf(System.currentTimeMillis() + i)); // offset by index so each item gets a distinct time
                    // The detail's path is the photo's local file path, and setTargetPath is left
                    // for case 19 to fill in.
                    mTaskDetailInfo.setPath(item.getPhotoPath());
                    mTaskDetailInfo.setTaskId(mTaskId);
                    mTaskDetailInfo.setProgress(0);
                    mUploadList.add(mTaskDetailInfo);
                }
            }
            // The hand-off happens only when at least one item was checked.
            if (mUploadList.size() > 0)
                passDataToFragment(19);
        }
    }

    /**
     * Reloads the media store and queries the list off the main thread, using the mOrder and isAsc
     * values current when doInBackground runs. It then swaps the adapter's list and stops the
     * spinner on the main thread.
     */
    private class RefreshTask extends AsyncTask<Void, Void, Void> {
        private ArrayList<ItemFile> mResultList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner is forced on only when no adapter exists yet; a pull gesture makes
            // SwipeRefreshLayout show it by itself.
            if (mPhotoAdapter == null) {
                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(true);
                    }
                });
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ArrayList<ItemFile> list = new ArrayList<>();
            mLocalTool.reloadMediaStore(getActivity());
            if (getArguments() != null) {
                String albumPath = getArguments().getString("albumPath");
                list = mLocalTool.getPhoto(albumPath, "", mOrder, isAsc);
            } else {
                list = mLocalTool.getAlbum("", mOrder, isAsc);
            }
            // The result is kept in a field and given to the adapter only in onPostExecute, so the
            // adapter's list is never replaced from the background thread.
            mResultList = list;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // setList also recounts checks when check mode is on.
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
     * Binds ItemFile entries to square grid cells. An item's checked flag lives on the ItemFile
     * itself, so it survives view recycling, and toggling, select-all and reset change those flags
     * and then recount through updateCheckCount.
     */
    public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.ViewHolder> {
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

        /**
         * May be null; getItemCount then reports 0 and onBindViewHolder skips binding.
         */
        public ArrayList<ItemFile> list;

        public PhotoAdapter(ArrayList<ItemFile> list) {
            setList(list);
        }

        public void setList(ArrayList<ItemFile> list) {
            this.list = list;
            // Keeps the inherited checked count in step with the new list while selecting.
            if (mCheckMode)
                updateCheckCount(this.list);
        }

        public ArrayList<ItemFile> getList() {
            return list;
        }

        /**
         * Unchecks every checked item, then redraws and recounts; an empty or null list changes
         * nothing.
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
         * Sets every item to mCheckAll. Under action 5, videos and GIFs are always unchecked
         * instead: with mCheckAll true, the list a.jpg, b.mp4, c.gif becomes checked, unchecked,
         * unchecked, provided UITool.isVideo recognises b.mp4 as a video.
         */
        public void setCheckAll() {
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    if (mMenuActionType == 5) {
                        if (mMenuActionType == 5) {
                            if (UITool.isVideo(list.get(i).getPhotoPath()) || list.get(i).getPhotoPath().toLowerCase().endsWith(".gif"))
                                list.get(i).setChecked(false);
                            else
                                list.get(i).setChecked(mCheckAll);
                        } else {
                            list.get(i).setChecked(mCheckAll);
                        }
                    } else {
                        list.get(i).setChecked(mCheckAll);
                    }
                }
                notifyDataSetChanged();
                updateCheckCount(list);
            }
        }

        @Override
        public long getItemId(int position) {
            // The id is the hash of the path widened to a long, so it matches for the same path
            // across reloads.
            return list.get(position).getPhotoPath().hashCode();
        }

        @Override
        public PhotoAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_photo, viewGroup, false);
            final ViewHolder vhPhoto = new ViewHolder(view, viewType);
            // Only the image reacts to taps. The position is read at tap time through
            // getLayoutPosition, so a recycled holder always maps to the item it currently shows.
            vhPhoto.mImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int mPos = vhPhoto.getLayoutPosition();
                    ItemFile item = list.get(mPos);
                    // Taps change checks only in photo upload mode; in other modes they do
                    // nothing.
                    if (((UploadActivity) getActivity()).mUploadType.equalsIgnoreCase(BroadcastType.UPLOAD_TYPE.photo.name())) {
                        if (!mSingleChoiceMode) {
                            // Under action 5, tapping a video or GIF always leaves it unchecked.
                            if (mMenuActionType == 5) {
                                if (UITool.isVideo(item.getPhotoPath()) || item.getPhotoPath().toLowerCase().endsWith(".gif"))
                                    item.setChecked(false);
                                else
                                    item.setChecked(!item.getChecked());
                            } else {
                                item.setChecked(!item.getChecked() ? true : false);
                            }
                        } else {
                            // In single choice, every checked item is cleared first and the tapped
                            // one is then flipped. So tapping an already checked item clears it
                            // and then re-checks it, and exactly one item ends up checked.
                            for (int i = 0; i < list.size(); i++) {
                                if (list.get(i).getChecked()) {
                                    list.get(i).setChecked(!list.get(i).getChecked());
                                    notifyItemChanged(i);
                                }
                            }
                            item.setChecked(!item.getChecked() ? true : false);
                        }
                        // Redraws the tapped cell and updates the checked count after any change.
                        notifyItemChanged(mPos);
                        updateCheckCount(list);
                    }
                }
            });
            return vhPhoto;
        }

        @Override
        public void onBindViewHolder(PhotoAdapter.ViewHolder viewHolder, final int position) {
            if (list != null) {
                ItemFile item = list.get(position);
                // Width and height both come from getPhotoLayoutWidth, so the image and its mask
                // are square.
                int height = getPhotoLayoutWidth();
                try {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getPhotoLayoutWidth(), height);
                    viewHolder.mImage.setLayoutParams(params);
                    RelativeLayout.LayoutParams params_mask = new RelativeLayout.LayoutParams(getPhotoLayoutWidth(), height);
                    viewHolder.layout_mask.setLayoutParams(params_mask);
                } catch (Exception e) {
                    e.printStackTrace();
                    getPhotoLayoutWidth();
                }
                mImageLoader.displayImage("file://" + item.getPhotoPath(), viewHolder.mImage, mDisplayImageOptions, mAnimateFirstDisplayListener);
                viewHolder.mTitle.setText(item.getName());
                viewHolder.image_count.setText(item.getPhotos());

                // The info layer with the photo count shows only for entries whose codec equals
                // "dir", ignoring case.
                if (item.getCodec().equalsIgnoreCase("dir")) {
                    viewHolder.layout_info.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.layout_info.setVisibility(View.GONE);
                }
                // In photo mode cells show check boxes and never the comment badge. Under action
                // 5, videos and GIFs get a translucent white_40 mask and no check box.
                if (((UploadActivity) getActivity()).mUploadType.equalsIgnoreCase(BroadcastType.UPLOAD_TYPE.photo.name())) {
                    viewHolder.item_comment.setVisibility(View.GONE);
                    if (mMenuActionType == 5) {
                        if (UITool.isVideo(item.getPhotoPath()) || item.getPhotoPath().toLowerCase().endsWith(".gif")) {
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
                } else {
                    viewHolder.item_check_box.setVisibility(View.GONE);
                    viewHolder.layout_mask.setVisibility(View.INVISIBLE);
                    // Outside photo mode the comment badge shows when the first comments entry,
                    // parsed as an int, is above zero; that entry must be numeric text.
                    if (item.getComments() != null && Integer.parseInt(item.getComments()[0]) > 0) {
                        viewHolder.item_comment.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.item_comment.setVisibility(View.GONE);
                    }
                }
                // GIFs are matched by a lowercase ".gif" suffix, so ".GIF" counts too; they get
                // the GIF badge, and other videos get the video badge.
                if (UITool.isVideo(item.getPhotoPath()) || item.getPhotoPath().toLowerCase().endsWith(".gif")) {
                    viewHolder.item_video.setVisibility(View.VISIBLE);
                    if (item.getPhotoPath().toLowerCase().endsWith(".gif")) {
                        viewHolder.item_video.setImageResource(R.drawable.ic_gif);
                    } else {
                        viewHolder.item_video.setImageResource(R.drawable.ic_video);
                    }
                } else {
                    viewHolder.item_video.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            return list == null ? 0 : list.size();
        }
    }
}
