/*
 * Lists local albums in a grid, or the photos of one album when the fragment has an "albumPath"
 * argument, and lets the user select items and act on them. onCreateView asks for storage
 * permission. On grant, TaskLoadingDatabase reloads the media data in the background while
 * TaskDatabaseStatusMonitor re-queries every five seconds, so partial results appear. RefreshTask
 * then reloads on demand. The loaders share mOrder, isAsc and mScrollPos, and isLocalLoaded keeps
 * refreshes, button clicks and menu actions inert until a list has been shown. A menu code passed
 * to passDataToFragment stores mMenuActionType and may enter check mode; a later fab_action1 click
 * then uploads, deletes or edits the checked items.
 */
package com.velveza.aifoto.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.NotificationCompat;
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
import com.velveza.aifoto.beans.BroadcastType;
import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.beans.Order;
import com.velveza.aifoto.recyclerview.fastscroller.CustomRecyclerViewFastScroller;
import com.velveza.aifoto.utilities.UtilAlbumEditor;
import com.velveza.aifoto.utilities.UtilImageDelete;
import com.velveza.cache.management.CacheManager;
import com.velveza.library.PermissionHelper;
import com.velveza.library.SDAuthenticationHelper;
import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.library.login.WebServer;
import com.velveza.ui.uploadhelper.UploadHelper;
import com.velveza.ui.widgets.CustomFloatingActionButton;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import xyz.danoz.recyclerviewfastscroller.calculation.progress.ScrollProgressCalculator;

public class FragmentOffline extends FragmentRoot {

    /**
     * Root view inflated in onCreateView; it is returned to the host before any data is loaded.
     */
    private View mFragmentView;

    private CustomRecyclerViewFastScroller mFastScroller;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Indicator strip whose background setViews paints red.
     */
    private LinearLayout mTopIndicator;

    /**
     * Null until the first list reaches setListView; RefreshTask.onPreExecute and the monitor's
     * progress step branch on whether it exists yet.
     */
    private PhotoAdapter mPhotoAdapter;

    private Global mGlobal;

    private TaskLoadingDatabase mTaskLoadingDatabase;
    private TaskDatabaseStatusMonitor mTaskDatabaseStatusMonitor; // reloads the list periodically while the database is loading
    /**
     * Kept so onSwipeToRefresh and menu code 29 can see whether a reload is still running and skip
     * starting another.
     */
    private RefreshTask mRefreshTask;

    /**
     * Sort column handed to getPhoto/getAlbum by all three loaders; init overwrites this default
     * with the saved order, and menu codes 23 to 26 change it.
     */
    private String mOrder = "_name";
    private boolean isAsc = true;

    /**
     * Set true on the first list delivery, from the monitor's first progress or from either task's
     * onPostExecute; while false, swipe refresh, button clicks and passDataToFragment do nothing.
     */
    public boolean isLocalLoaded = false;

    /**
     * Top offset in pixels of the first fully visible cell, recorded on every scroll and passed to
     * scrollTo after each reload.
     */
    private int mScrollPos = 0;

    /**
     * Checked items gathered by buildUploadList and consumed by menu code 19; it must be built
     * before code 19 runs.
     */
    private ArrayList<ItemFile> mUploadItemList;

    /**
     * Shared reload trigger: the swipe gesture calls it, and so do menu codes, setListView on an
     * empty list, and the album and delete helpers that receive it as a callback.
     */
    private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // A refresh already running, or a list not yet loaded, makes this a no-op, so repeated
            // triggers never stack reload tasks.
            if (mRefreshTask == null || !mRefreshTask.getStatus().equals(AbstractAsyncTask.Status.RUNNING)) {
                if (isLocalLoaded) {
                    mRefreshTask = new RefreshTask();
                    mRefreshTask.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    };

    /**
     * Shows the fast scroller and the buttons while the list moves, hides them two seconds after
     * it stops, and allows swipe-to-refresh only at the top of the list.
     */
    private RecyclerView.OnScrollListener onListScroll = new RecyclerView.OnScrollListener() {

        int mState = RecyclerView.SCROLL_STATE_IDLE;

        Handler mHandler = new Handler();

        // Runs two seconds after the last scroll event or after scrolling goes idle; it hides the
        // scroller and, once loaded, calls showHideFab(false).
        Runnable run = new Runnable() {
            @Override
            public void run() {
                mFastScroller.setVisibility(View.GONE);
                if (isLocalLoaded)
                    showHideFab(false);
            }
        };

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    // Idle schedules the hide and resumes the image loader, which is paused during
                    // drags and flings so thumbnails load only while the list is still.
                    mHandler.postDelayed(run, 2000);
                    ImageLoader.getInstance().resume();
                    break;
                case RecyclerView.SCROLL_STATE_DRAGGING:
                case RecyclerView.SCROLL_STATE_SETTLING:
                    // Dragging or settling cancels any pending hide, so the scroller stays visible
                    // for the whole gesture.
                    mHandler.removeCallbacks(run);
                    mFastScroller.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().pause();
                    if (isLocalLoaded)
                        showHideFab(true);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Stays 0 when the fast scroller has no progress calculator, which moves the handle to
            // the top.
            float scrollProgress = 0;
            ScrollProgressCalculator scrollProgressCalculator = mFastScroller.getScrollProgressCalculator();
            if (scrollProgressCalculator != null) {
                scrollProgress = scrollProgressCalculator.calculateScrollProgress(recyclerView);
            }
            // Each scroll event pushes the hide deadline back by two seconds.
            mHandler.removeCallbacks(run);
            mHandler.postDelayed(run, 2000);
            mFastScroller.moveHandleToPosition(scrollProgress);

            // Swipe refresh is enabled only when position 0 is the first fully visible cell and
            // its top is at or above 0; a first visible position of 3 disables it, and an empty
            // grid with no children keeps it enabled.
            if (recyclerView.getChildCount() > 0) {
                // The casts rely on setRecyclerViewManager having installed a GridLayoutManager.
                int mPosFirstVisible = ((GridLayoutManager) mLayoutManager).findFirstCompletelyVisibleItemPosition();
                View view = ((GridLayoutManager) mLayoutManager).findViewByPosition(((GridLayoutManager) mLayoutManager).findFirstCompletelyVisibleItemPosition());
                if (view != null) {
                    int mTop = view.getTop();
                    mScrollPos = mTop;
                    if (mTop <= 0 && mPosFirstVisible == 0)
                        mSwipeRefreshLayout.setEnabled(true);
                    else
                        mSwipeRefreshLayout.setEnabled(false);
                } else
                    mSwipeRefreshLayout.setEnabled(false);
            } else
                mSwipeRefreshLayout.setEnabled(true);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mFragmentView = inflater.inflate(R.layout.layout_fragment, container, false);

        // init runs before findViews and before any loading, so every loader reads the saved sort
        // order rather than the field defaults.
        init();
        findViews(mFragmentView);

        ((MainActivity) getActivity()).checkPermission(
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new PermissionHelper.OnCheckPermissionDonListener() {
                    @Override
                    public void done(boolean allow) {
                        // A grant starts the database load; a refusal finishes the host activity
                        // unless it is already destroyed or finishing.
                        if (allow) {
                            mTaskLoadingDatabase = new TaskLoadingDatabase();
                            mTaskLoadingDatabase.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
                        } else if (!getActivity().isDestroyed() && !getActivity().isFinishing()) {
                            getActivity().finish();
                        }
                    }
                });

        // Returned at once; the grid is filled later by the loading tasks.
        return mFragmentView;
    }

    @Override
    protected void init() {
        super.init();
        // The application object is used for verified-album records and toast strings.
        mGlobal = (Global) getActivity().getApplicationContext();
        mOrder = getOfflineDefinedOrder();
        isAsc = getDefineAsc();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Recomputes the column count from getPhotoLines; mLayoutManager must already exist, which
        // it does once setViews has run.
        super.onConfigurationChanged(newConfig);
        if (mContext != null)
            ((GridLayoutManager) mLayoutManager).setSpanCount(getPhotoLines(mContext));
        else
            ((GridLayoutManager) mLayoutManager).setSpanCount(getPhotoLines(getContext()));

        // A full rebind is needed because onBindViewHolder sizes each cell from
        // getPhotoLayoutWidth, which can change with the configuration.
        if (mPhotoAdapter != null)
            mPhotoAdapter.notifyDataSetChanged();
    }

    /**
     * Fills the inherited button fields and this fragment's view fields; setFABListener and the
     * scroll listener rely on them later.
     */
    private void findViews(View view) {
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

    /**
     * One listener serves all five buttons and passes the clicked view's id to fabAction.
     */
    private void setFABListener() {
        View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ignore clicks while the swipe refresh is running
                if (isLocalLoaded) {
                    if (mSwipeRefreshLayout.isRefreshing())
                        return;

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
     * Runs from TaskLoadingDatabase.onPreExecute on the UI thread, before any list exists.
     */
    private void setViews() {
        setRecyclerViewManager();

        mTopIndicator.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));

        mSwipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_red_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light
        );

        mSwipeRefreshLayout.setOnRefreshListener(onSwipeToRefresh);
    }

    /**
     * The grid column count comes from getPhotoLines; mContext is preferred and getContext is the
     * fallback.
     */
    private void setRecyclerViewManager() {
        if (mContext != null)
            mLayoutManager = new GridLayoutManager(mContext, getPhotoLines(mContext));
        else
            mLayoutManager = new GridLayoutManager(getContext(), getPhotoLines(getContext()));

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
    }

    /**
     * Builds a fresh adapter on every call and wires the fast scroller and scroll listener to the
     * grid.
     */
    private void setListView(ArrayList<ItemFile> list) {
        mPhotoAdapter = new PhotoAdapter(list);
        // Stable ids come from getItemId, which hashes the album path.
        mPhotoAdapter.setHasStableIds(true);
        mRecyclerView.setAdapter(mPhotoAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mFastScroller.setRecyclerView(mRecyclerView);
        mRecyclerView.addOnScrollListener(onListScroll);

        // Both callers set isLocalLoaded first, so a null or empty first list triggers a refresh
        // that actually runs.
        if (list == null || list.size() == 0) {
            onSwipeToRefresh.onRefresh();
        }
    }

    /**
     * Marks every item with the same album path as checked.
     *
     * @param mItemFile
     */
    @Override
    public void passDataToFragment(ItemFile mItemFile) {
        // Matching ignores case, so "/DCIM/A" and "/dcim/a" are both checked; each match is
        // redrawn and the count is updated once after the loop.
        if (isLocalLoaded) {
            for (int i = 0; i < mPhotoAdapter.getList().size(); i++) {
                if (mItemFile.getAlbumPath().equalsIgnoreCase(mPhotoAdapter.getList().get(i).getAlbumPath())) {
                    mPhotoAdapter.getList().get(i).setChecked(true);
                    mPhotoAdapter.notifyItemChanged(i);
                }
            }

            updateCheckCount(mPhotoAdapter.getList());
        }
    }

    /**
     * Handles a menu action:
     * if(mCheckMode){
     * - clear isChecked in listView
     * }
     * <p />
     * a. set mMenuActionType value
     * b. set followed action
     * ----
     * A later fab click depends on the mMenuActionType value.
     *
     * @param mMenuActionType
     */
    @Override
    public void passDataToFragment(final int mMenuActionType) {
        if (isLocalLoaded) {
            // The parent handles the code first; this method then applies the codes it knows.
            super.passDataToFragment(mMenuActionType);

            // Replays the stored action by clicking fab_action1, so whatever mMenuActionType holds
            // is carried out.
            if (mMenuActionType == SDAuthenticationHelper.ACTION_DO_SAVED_ACTION) {
                fab_action1.performClick();
                return;
            }

            // In check mode, code 29 is ignored and code 7 toggles select-all. Any other code
            // clears every check and leaves check mode before the new action applies; picking
            // delete while uploading drops the upload selection.
            if (mCheckMode) {
                if (mMenuActionType == 29) {
                    return;
                } else if (mMenuActionType == 7) { // toggle select all
                    // setCheckAll flips mCheckAll, and the adapter then copies the new value onto
                    // every item.
                    setCheckAll(!mCheckAll);
                    mPhotoAdapter.setCheckAll();
                    return;
                }

                setCheckMode(false);
                setSingleChoiceMode(false);
                mPhotoAdapter.resetCheckMode();
                mSwipeRefreshLayout.setEnabled(true);
            }

            // Stored so the next fab_action1 click in fabAction knows which operation to run;
            // codes without a case below only store it.
            this.mMenuActionType = mMenuActionType;
            setFabActionType(mMenuActionType);
            switch (mMenuActionType) {
                // Codes 2, 6 and 10 enter multi-select with a matching button icon and turn off
                // swipe refresh while items are chosen.
                case 2: // upload
                    setCheckMode(true);
                    setSingleChoiceMode(false);
                    mPhotoAdapter.notifyDataSetChanged();
                    fab_action1.setIcon(R.drawable.fab_upload);
                    mSwipeRefreshLayout.setEnabled(false);
                    break;
                case 6: // share
                    setCheckMode(true);
                    setSingleChoiceMode(false);
                    mPhotoAdapter.notifyDataSetChanged();
                    fab_action1.setIcon(R.drawable.fab_share);
                    mSwipeRefreshLayout.setEnabled(false);
                    break;
                case 10: // delete
                    setCheckMode(true);
                    setSingleChoiceMode(false);
                    mPhotoAdapter.notifyDataSetChanged();
                    fab_action1.setIcon(R.drawable.fab_delete);
                    mSwipeRefreshLayout.setEnabled(false);
                    break;
                // Single-choice mode lets the click handler keep at most one item checked.
                case 12: // single choice edit
                    setCheckMode(true);
                    setSingleChoiceMode(true);
                    mPhotoAdapter.notifyDataSetChanged();
                    mSwipeRefreshLayout.setEnabled(false);
                    break;
                case 13: // create album
                    // The create-album dialog receives onSwipeToRefresh as its callback.
                    UtilAlbumEditor.showCreateAlbum(getActivity(), onSwipeToRefresh);
                    break;
                case 14: // single choice edit
                    setCheckMode(true);
                    setSingleChoiceMode(true);
                    mPhotoAdapter.notifyDataSetChanged();
                    mSwipeRefreshLayout.setEnabled(false);
                    break;
                case 18: // refresh
                    onSwipeToRefresh.onRefresh();
                    break;
                // Each sort code sets only the in-memory order and direction, then requests a
                // reload, which is skipped if one is already running.
                case 23: // sort by name, ascending
                    mOrder = Order.OFFLINE_ORDER._name.name();
                    isAsc = true;
                    onSwipeToRefresh.onRefresh();
                    break;
                case 24: // sort by name, descending
                    mOrder = Order.OFFLINE_ORDER._name.name();
                    isAsc = false;
                    onSwipeToRefresh.onRefresh();
                    break;
                case 25: // sort by time, ascending
                    mOrder = Order.OFFLINE_ORDER._mTime.name();
                    isAsc = true;
                    onSwipeToRefresh.onRefresh();
                    break;
                case 26: // sort by time, descending
                    mOrder = Order.OFFLINE_ORDER._mTime.name();
                    isAsc = false;
                    onSwipeToRefresh.onRefresh();
                    break;
                // Reloads only outside check mode, so an active selection is not replaced.
                case 29:
                    if (!mCheckMode) {
                        if (mRefreshTask == null || !mRefreshTask.getStatus().equals(AbstractAsyncTask.Status.RUNNING)) {
                            mRefreshTask = new RefreshTask();
                            mRefreshTask.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                    break;
                // Reached from buildUploadList. It re-enters upload selection and queues every
                // collected item under one random task id; three checked albums give three
                // getPhotoAndUpload calls sharing an id and a toast showing 3.
                case 19: // upload the checked items
                    setCheckMode(true);
                    setSingleChoiceMode(false);
                    mPhotoAdapter.notifyDataSetChanged();
                    fab_action1.setIcon(R.drawable.fab_upload);
                    mSwipeRefreshLayout.setEnabled(false);

                    String mTaskId = String.valueOf(UUID.randomUUID());
                    for (int i = 0; i < mUploadItemList.size(); i++) {
                        mLocalTool.getPhotoAndUpload(mGlobal, mUploadItemList.get(i), mTaskId);
                    }

                    Toast.makeText(mGlobal, mGlobal.getString(R.string.ADD_TO_TASK_ALBUM_UPLOAD, mUploadItemList.size()), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Asks for an album password before opening the album.
     */
    private void showPasswordVerifierDialog(final ItemFile item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View view = getActivity().getLayoutInflater().inflate(getResources().getLayout(R.layout.dialog_password_verifier), null);
        builder.setView(view);
        builder.setTitle(null);

        TextView mTitle = (TextView) view.findViewById(R.id.dialog_title);
        final EditText mVerifyPassword = (EditText) view.findViewById(R.id.dialog_verify_password);

        mTitle.setText(R.string.REQUIRE_PWD);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // OK dismisses the dialog first, then compares the typed text to the stored
                // password with case-sensitive equals; a match records the album as verified and
                // broadcasts navigation into it, and anything else shows a mismatch toast.
                if (item.getPassword().equals(mVerifyPassword.getText().toString())) {
                    // Once recorded, later clicks open the album directly and binds stop showing
                    // the lock.
                    mGlobal.insertVerifiedAlbum(item.getAlbumPath());
                    Intent intent = new Intent("aifoto_navigate");
                    intent.putExtra("action", BroadcastType.ACTION.go_foto.name());
                    intent.putExtra("albumPath", item.getAlbumPath());
                    getActivity().sendBroadcast(intent);
                } else {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.PASSOWORD_MISMATCH), Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Handles a click on one of the floating action buttons.
     *
     * @param id
     */
    @Override
    protected void fabAction(int id) {

        // The list is read before the parent handler runs; a null list returns right after the
        // parent call.
        ArrayList<ItemFile> list = mPhotoAdapter.getList();
        ArrayList<String> deleteQueue = new ArrayList<String>();

        super.fabAction(id);

        if (list == null)
            return;

        // The main button broadcasts camera navigation with album "default"; fab_action1 acts on
        // mMenuActionType; any other id reaches only the parent handler.
        switch (id) {
            case R.id.fab:
                Intent intent = new Intent("aifoto_navigate");
                intent.putExtra("action", BroadcastType.ACTION.go_camera.name());
                intent.putExtra("albumPath", "default");
                getActivity().sendBroadcast(intent);
                break;
            case R.id.fab_action1:
                switch (mMenuActionType) {
                    case 2: // upload
                        // The upload helper gets cookie and host before the list is built;
                        // buildUploadList calls passDataToFragment(19) only when something is
                        // checked.
                        UploadHelper.setCookie(WebServer.getCookie());
                        UploadHelper.setHost(WebServer.getIpUrl());

                        buildUploadList();
                        break;
                    case 10: // delete

                        // Queues the album path of every checked item.
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getChecked()) {
                                deleteQueue.add(list.get(i).getAlbumPath());
                            }
                        }

                        if (deleteQueue.size() >= 0) {
                            boolean authPass = true;
                            // The first queued path that needs authorization and lies outside
                            // primary external storage shows the instruction dialog and stops the
                            // loop, so nothing is deleted; if none does, every path goes to the
                            // delete helper with the refresh callback.
                            for (int j = 0; j < deleteQueue.size(); j++) {
                                if (SDAuthenticationHelper.getInstance(getActivity()).isNeededToGetAuthorization(deleteQueue.get(j)) && !deleteQueue.get(j).startsWith(Environment.getExternalStorageDirectory().toString())) {
                                    authPass = false;
                                    SDAuthenticationHelper.getInstance(getActivity()).showInstructionAuthDialog(deleteQueue.get(j));
                                    break;
                                }
                            }

                            if (authPass == true) {
                                UtilImageDelete.imageDelete(getActivity(), deleteQueue, onSwipeToRefresh);
                            }
                        }
                        break;
                    case 12:
                    case 14:
                        // Only the first checked item is handled; the loop breaks after either the
                        // authorization dialog or the edit dialog. This branch tests getPath
                        // rather than getAlbumPath.
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getChecked()) {
                                if (SDAuthenticationHelper.getInstance(getActivity()).isNeededToGetAuthorization(list.get(i).getPath()) && !list.get(i).getPath().startsWith(Environment.getExternalStorageDirectory().toString())) {
                                    SDAuthenticationHelper.getInstance(getActivity()).showInstructionAuthDialog(list.get(i).getPath());
                                } else {
                                    UtilAlbumEditor.showEditAlbumDialog(getActivity(), list.get(i), onSwipeToRefresh);
                                }
                                break;
                            }
                        }
                        break;
                }
                break;

        }
    }

    /**
     * Replaces mUploadItemList with the checked items in grid order; with five items and the 2nd
     * and 4th checked it holds two, and with none checked no upload starts.
     */
    private void buildUploadList() {
        if (mPhotoAdapter.getList() != null) {
            mUploadItemList = new ArrayList<>();
            for (int i = 0; i < mPhotoAdapter.getList().size(); i++) {
                ItemFile item = mPhotoAdapter.getList().get(i);

                if (!item.getChecked())
                    continue;

                mUploadItemList.add(item);
            }
            if (mUploadItemList.size() > 0)
                passDataToFragment(19);
        }
    }

    /**
     * Reloads the list in the background and swaps it into the existing adapter.
     */
    private class RefreshTask extends AbstractAsyncTask<Void, Void, Void> {

        /**
         * The result is held here because the task's result type is Void; onPostExecute hands it
         * over on the UI thread.
         */
        private ArrayList<ItemFile> mResult;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner is forced on only when no adapter exists yet; the call is posted to the
            // layout's message queue.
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
        protected Void doInBackground(Void... params) {
            ArrayList<ItemFile> list = new ArrayList<>();

            // When Global.UPDATE_MEDIA_SOURCE is set, one refresh skips reloadMediaStore and
            // clears the flag; every other refresh reloads the store.
            if (!Global.UPDATE_MEDIA_SOURCE)
                mLocalTool.reloadMediaStore(getActivity());
            else
                Global.UPDATE_MEDIA_SOURCE = false;

            // An "albumPath" argument selects that album's photos; without arguments albums are
            // listed. All three loaders use this same branch.
            if (getArguments() != null) {
                String albumPath = getArguments().getString("albumPath");
                list = mLocalTool.getPhoto("", albumPath, mOrder, isAsc);
            } else
                list = mLocalTool.getAlbum("", mOrder, isAsc);

            mResult = list;

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            isLocalLoaded = true;
            // The adapter exists here, because refreshes start only after isLocalLoaded, which is
            // set together with the first setListView.
            mPhotoAdapter.setList(mResult);
            mPhotoAdapter.notifyDataSetChanged();
            // Restores the offset last recorded by the scroll listener.
            mRecyclerView.scrollTo(0, mScrollPos);
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Check state lives on the ItemFile objects, so replacing the list also replaces the
     * selection.
     */
    public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.ViewHolder> {

        public ArrayList<ItemFile> list;

        public PhotoAdapter(ArrayList<ItemFile> list) {
            setList(list);
        }

        /**
         * Null becomes an empty list, so item counts and loops need no null check; in check mode
         * the count is recomputed for the new list.
         */
        public void setList(ArrayList<ItemFile> list) {
            if (list == null)
                list = new ArrayList<>();
            this.list = list;
            if (mCheckMode)
                updateCheckCount(list);
        }

        public ArrayList<ItemFile> getList() {
            return list;
        }

        /**
         * Clears every checked flag, then redraws and updates the count.
         */
        public void resetCheckMode() {
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getChecked())
                        list.get(i).setChecked(!list.get(i).getChecked());
                }
                notifyDataSetChanged();
                updateCheckCount(list);
            }
        }

        /**
         * Copies mCheckAll onto each item, then redraws and updates the count.
         */
        public void setCheckAll() {
            if (list != null) {
                for (int i = 0; i < list.size(); i++)
                    list.get(i).setChecked(mCheckAll);
                notifyDataSetChanged();
                updateCheckCount(list);
            }
        }

        @Override
        public long getItemId(int position) {
            // Items with equal album paths share an id; setHasStableIds(true) relies on these ids.
            return list.get(position).getAlbumPath().hashCode();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_album, viewGroup, false);
            final ViewHolder vhPhoto = new ViewHolder(view, viewType);

            { // on long click
                vhPhoto.mImage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The position is read at click time, so the item matches the current
                        // layout after inserts or removals.
                        int mPos = vhPhoto.getLayoutPosition();
                        ItemFile item = list.get(mPos);

                        // Records the current album only while the fragment is attached to an
                        // activity.
                        if (getActivity() != null)
                            ((MainActivity) getActivity()).setCurrentAlbumPath(item.getAlbumPath());

                        showLongPressMenuDialog(getActivity(), item);
                        return true;
                    }
                });
            }

            { // on click
                vhPhoto.mImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int mPos = vhPhoto.getLayoutPosition();
                        ItemFile item = list.get(mPos);

                        if (getActivity() != null)
                            ((MainActivity) getActivity()).setCurrentAlbumPath(item.getAlbumPath());

                        if (mCheckMode) { // check mode only toggles the selection
                            if (!mSingleChoiceMode)
                                item.setChecked(!item.getChecked());
                            else {
                                // Unchecks and redraws every other checked item, then toggles the
                                // clicked one, so at most one stays checked; clicking the checked
                                // item again leaves none.
                                for (int j = 0; j < list.size(); j++) {
                                    if (!list.get(j).equals(item)) {
                                        if (list.get(j).getChecked()) {
                                            list.get(j).setChecked(!list.get(j).getChecked());
                                            notifyItemChanged(j);
                                        }
                                    }
                                }
                                item.setChecked(!item.getChecked());
                            }

                            // The check count is refreshed after every toggle, then the clicked
                            // cell is redrawn.
                            updateCheckCount(list);
                            notifyItemChanged(mPos);
                        } else {
                            // The "password" privilege is matched ignoring case.
                            if (item.getPrivilege().equalsIgnoreCase("password")) { // password protect album
                                if (!mGlobal.isAlbumVerified(item.getAlbumPath())) { // not verified will popup password verifier
                                    showPasswordVerifierDialog(item);
                                } else { // verified will open the album
                                    Intent intent = new Intent("aifoto_navigate");
                                    intent.putExtra("action", BroadcastType.ACTION.go_foto.name());
                                    intent.putExtra("albumPath", item.getAlbumPath());
                                    // Sends through mContext, falling back to the activity; if
                                    // both are null no navigation happens.
                                    if(mContext != null)
                                        mContext.sendBroadcast(intent);
                                    else if(getActivity() != null)
                                        getActivity().sendBroadcast(intent);
                                }
                            } else {
                                Intent intent = new Intent("aifoto_navigate");
                                intent.putExtra("action", BroadcastType.ACTION.go_foto.name());
                                intent.putExtra("albumPath", item.getAlbumPath());
                                if(mContext != null)
                                    mContext.sendBroadcast(intent);
                                else  if(getActivity() != null)
                                    getActivity().sendBroadcast(intent);
                            }
                        }
                    }
                });
            }

            return vhPhoto;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            if (list != null) {
                final ItemFile item = list.get(position);
                final Context context = viewHolder.itemView.getContext();
                // Height equals the cell width, so images are square and the info strip is a fifth
                // of that; a width of 300 gives a 300x300 image and a 300x60 strip.
                int height = getPhotoLayoutWidth(context);

                // Layout failures are printed and binding continues with the content below.
                try {
                    RelativeLayout.LayoutParams params_info_content = new RelativeLayout.LayoutParams(getPhotoLayoutWidth(context), height / 5);
                    params_info_content.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params_info_content.addRule(RelativeLayout.BELOW, R.id.album_image_content_layout);
                    viewHolder.layout_info.setLayoutParams(params_info_content);

                    RelativeLayout.LayoutParams params_image = new RelativeLayout.LayoutParams(getPhotoLayoutWidth(context), height);
                    viewHolder.mImage.setLayoutParams(params_image);
                    viewHolder.image_content_layout.setLayoutParams(params_image);

                    RelativeLayout.LayoutParams params_mask = new RelativeLayout.LayoutParams(getPhotoLayoutWidth(context), height);
                    // The mask spans from the top of the image area to the bottom of the info
                    // strip.
                    params_mask.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.album_layout_info);
                    params_mask.addRule(RelativeLayout.ALIGN_TOP, R.id.album_image_content_layout);
                    viewHolder.layout_mask.setLayoutParams(params_mask);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Locked albums show a lock until Global marks them verified; the check runs on
                // every bind, so the cover appears after the next rebind.
                if (item.getPrivilege().equalsIgnoreCase("password") && !mGlobal.isAlbumVerified(item.getAlbumPath())) { // password album
                    viewHolder.mImage.setImageDrawable(context.getResources().getDrawable(R.drawable.status_lock_press));
                } else {
                    if (item.getPhotoPath() == null) {
                        viewHolder.mImage.setImageResource(R.drawable.status_unknown_press);
                    } else {
                        boolean isFoundCover = false;
                        File mCoverFile = null;
                        mCoverFile = new File(item.getPhotoPath());

                        if (mCoverFile.exists()) { // use item cover 1st
                            isFoundCover = true;
                            mImageLoader.displayImage("file://" + item.getPhotoPath(), viewHolder.mImage, mDisplayImageOptions, mAnimateFirstDisplayListener);
                        }

                        if (!isFoundCover)
                            viewHolder.mImage.setImageResource(R.drawable.status_unknown_press);
                    }
                }
                // The count and its icon are hidden when the photo count string is "0".
                if (item.getPhotos().equalsIgnoreCase("0")) {
                    viewHolder.image_count.setVisibility(View.GONE);
                    viewHolder.ic_image_count.setVisibility(View.GONE);
                } else {
                    viewHolder.image_count.setVisibility(View.VISIBLE);
                    viewHolder.ic_image_count.setVisibility(View.VISIBLE);
                }


                viewHolder.mTitle.setText(item.getName());
                // Counts above 999 show "999+", so "1500" displays as "999+"; the count is parsed
                // as an int, and a non-numeric value throws NumberFormatException here.
                viewHolder.image_count.setText((Integer.parseInt(item.getPhotos()) > 999) ? "999+" : item.getPhotos());

                // The info strip is shown only for items whose codec is "dir".
                if (item.getCodec().equalsIgnoreCase("dir")) {
                    viewHolder.layout_info.setVisibility(View.VISIBLE);
                } else
                    viewHolder.layout_info.setVisibility(View.GONE);


                // In check mode the check box image and the mask colour follow the item's checked
                // flag; outside it the box is gone.
                if (mCheckMode) {
                    viewHolder.layout_mask.setVisibility(View.INVISIBLE);
                    viewHolder.item_check_box.setVisibility(View.VISIBLE);
                    if (item.getChecked()) { // checked
                        viewHolder.item_check_box.setImageResource(R.drawable.ic_file_checked);
                        // set layout mask
                        viewHolder.layout_mask.setBackgroundColor(context.getResources().getColor(R.color.black_40));
                    } else { // unchecked
                        viewHolder.item_check_box.setImageResource(R.drawable.ic_file_unchecked);
                        viewHolder.layout_mask.setBackgroundColor(context.getResources().getColor(R.color.white_40));
                    }
                } else {
                    viewHolder.item_check_box.setVisibility(View.GONE);
                    viewHolder.layout_mask.setVisibility(View.INVISIBLE);
                }

                // video icon is always hidden
                viewHolder.item_video.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // A null list reports zero items.
            return (list == null) ? 0 : list.size();
        }

        /**
         * Holds the views of one item_album cell, looked up once per holder.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public RelativeLayout image_content_layout;
            public TextView image_count;
            public TextView mTitle;
            public ImageView mImage;
            public ImageView layout_mask;
            public LinearLayout layout_info;
            public ImageView item_video;
            public ImageView item_check_box;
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
    }

    /**
     * Loading all LOCAL files from phone / sdcard
     */
    private class TaskLoadingDatabase extends AbstractAsyncTask<Void, Integer, ArrayList<ItemFile>> {

        /**
         * Runs on the UI thread: builds the views, hides the camera button until loading ends, and
         * starts a status monitor unless one is still running.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            setViews();

            {
                fab_take_photo.setVisibility(View.GONE);
            }

            {
                // A new monitor starts only when none exists or the last one has finished.
                if (mTaskDatabaseStatusMonitor == null) {
                    mTaskDatabaseStatusMonitor = new TaskDatabaseStatusMonitor();
                    mTaskDatabaseStatusMonitor.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
                } else if (mTaskDatabaseStatusMonitor.getStatus().equals(AbstractAsyncTask.Status.FINISHED)) {
                    mTaskDatabaseStatusMonitor = new TaskDatabaseStatusMonitor();
                    mTaskDatabaseStatusMonitor.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }

        @Override
        protected ArrayList<ItemFile> doInBackground(Void... params) {

            // Renaming, media store reload, empty-entry cleanup and cache trim all finish before
            // the query, so the first full list reflects the reloaded store.
            if (mContext != null) {

                renameAiFotoCameraFolder(mContext);

                mLocalTool.reloadMediaStore(mContext);
                mLocalTool.deleteEmptyItemInDB(mContext);

                CacheManager.trimCache(mContext, true);
            } else {


                renameAiFotoCameraFolder(getContext());

                mLocalTool.reloadMediaStore(getContext());
                mLocalTool.deleteEmptyItemInDB(getContext());

                CacheManager.trimCache(getContext(), true);
            }


            ArrayList<ItemFile> list = new ArrayList<>();
            if (getArguments() != null) {
                String albumPath = getArguments().getString("albumPath");
                list = mLocalTool.getPhoto("", albumPath, mOrder, isAsc);
            } else
                list = mLocalTool.getAlbum("", mOrder, isAsc);


            // Called after the list is queried.
            mDBHelper.setDefaultMediaSource();
            return list;

        }

        @Override
        protected void onPostExecute(ArrayList<ItemFile> result) {
            super.onPostExecute(result);
            // Marks the fragment loaded, installs the list and button listeners, shows the camera
            // button, then refreshes at once, which runs because the flag is already true.
            isLocalLoaded = true;
            setListView(result);
            setFABListener();
            fab_take_photo.setVisibility(View.VISIBLE);

            onSwipeToRefresh.onRefresh();
        }

        /**
         * Moves DCIM/AiFoto to AiFoto/AiFotoCamera under external storage. The
         * "isAiFotoCameraRenamed" flag is stored before the rename is tried, so after one call
         * later calls do nothing, even if the rename failed.
         */
        private void renameAiFotoCameraFolder(@NonNull  Context context) {
            SharedPreferences pref = context.getSharedPreferences("launcher", Context.MODE_PRIVATE);
            if (!pref.getBoolean("isAiFotoCameraRenamed", false)) {
                File mNewCameraFolder = new File(Environment.getExternalStorageDirectory() + "/AiFoto/AiFotoCamera");
                SharedPreferences.Editor mEditor = pref.edit();
                mEditor.putBoolean("isAiFotoCameraRenamed", true);
                // commit writes synchronously, which is acceptable on this background thread.
                mEditor.commit();
                File mFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/AiFoto");
                // A missing old folder still leads to a scan of the new one; a failed rename
                // returns without scanning.
                if (mFile.exists()) {
                    boolean isSuccess = mFile.renameTo(mNewCameraFolder);
                    if(!isSuccess)
                        return;
                }

                File[] mFiles = mNewCameraFolder.listFiles();
                // The array has length 0 when listFiles returns null.
                String[] mPathArray = new String[mFiles != null ? mFiles.length : 0];
                if (mFiles != null && mFiles.length > 0) {
                    for (int index = 0; index < mFiles.length; index++)
                        mPathArray[index] = mFiles[index].getAbsolutePath();

                    // Asks the media scanner to index the moved files; the completion callback
                    // does nothing.
                    MediaScannerConnection.scanFile(
                            getActivity().getApplicationContext(),
                            mPathArray,
                            null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {

                                }
                            });
                }
            }
        }
    }

    /**
     * Re-queries and republishes the list every five seconds while the loading task runs, so
     * partial results show during a long load.
     */
    private class TaskDatabaseStatusMonitor extends AbstractAsyncTask<Void, ArrayList<ItemFile>, Void> {

        private NotificationManager mNotifyManager = null;
        private boolean isShownNotification = false;

        public TaskDatabaseStatusMonitor() {
            if (isShownNotification)
                mNotifyManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // mTaskLoadingDatabase is assigned in onCreateView before it executes, so it exists
            // here; a load running past 5, 10 and 15 seconds publishes roughly three times.
            while (mTaskLoadingDatabase.getStatus().equals(AbstractAsyncTask.Status.RUNNING)) {
                try {
                    // An interruption is printed and the loop continues with the next query.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                ArrayList<ItemFile> list = new ArrayList<>();
                if (getArguments() != null) {
                    String albumPath = getArguments().getString("albumPath");
                    list = mLocalTool.getPhoto("", albumPath, mOrder, isAsc);
                } else
                    list = mLocalTool.getAlbum("", mOrder, isAsc);

                publishProgress(list);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(ArrayList<ItemFile>... list) {
            super.onProgressUpdate(list);
            // The first publish with no adapter builds it and marks the fragment loaded, so users
            // can interact before loading finishes.
            if (mPhotoAdapter == null) {
                isLocalLoaded = true;
                setListView(list[0]);
                setFABListener();
            } else {
                // Reattaches the adapter if the grid has none, then swaps in the new list and
                // restores the scroll offset.
                if (mRecyclerView.getAdapter() == null)
                    mRecyclerView.setAdapter(mPhotoAdapter);

                mPhotoAdapter.setList(list[0]);
                mPhotoAdapter.notifyDataSetChanged();
                mRecyclerView.scrollTo(0, mScrollPos);
            }

            if (mPhotoAdapter.getList().size() > 0) {
            }

            // Shows processCount / totalCount as progress under notification id 0, the id
            // onPostExecute cancels.
            if (isShownNotification) {
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getActivity());
                mBuilder.setContentTitle("Loading local database")
                        .setContentText(mLocalTool.processCount + " / " + mLocalTool.totalCount)
                        .setSmallIcon(R.drawable.ic_launcher);

                mBuilder.setProgress(mLocalTool.totalCount, mLocalTool.processCount, false);
                Notification mNotification = mBuilder.build();
                mNotifyManager.notify(0, mNotification);

            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isShownNotification)
                mNotifyManager.cancel(0);
        }
    }
}
