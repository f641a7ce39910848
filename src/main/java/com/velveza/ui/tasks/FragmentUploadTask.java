/*
 * Shows the upload task list in a RecyclerView and switches it to a per-task detail list, driven
 * entirely by broadcasts sent on the upload helper action. onCreateView fetches the shared
 * UploadHelper, finds the view, registers the receiver, then sets the layout manager and list
 * adapter. The receiver reads the ACTION extra and uses it to refresh progress, mark errors, open
 * or close the detail list, update the title or clear finished tasks. The isDetail flag together
 * with mTaskDetailAdapter decides which adapter an event goes to. A TaskGoDetail background task
 * loads one task's items before the detail adapter replaces the list adapter, and progress
 * refreshes are rate-limited through lastUpdateTime.
 */
package com.velveza.ui.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.velveza.library_velveza_ui.R;
import com.velveza.task.define.TaskDefine;
import com.velveza.task.define.TaskInfo;
import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.ui.hacks.VelvezaLinearLayoutManager;
import com.velveza.ui.uploadhelper.UploadHelper;

import java.util.ArrayList;

public class FragmentUploadTask extends FragmentTaskRoot {
    private RecyclerView upload_task_recycler_view;
    private RecyclerView.LayoutManager mLayoutManager;
    private View mFragmentView;
    private UploadHelper mUploadHelper;
    /**
     * Detail loader from the latest detail request; while it is RUNNING, progress updates are
     * dropped and further detail requests are ignored.
     */
    TaskGoDetail mTaskGoDetail;
    /**
     * True from a detail request until a back navigation; it selects detail or list handling for
     * progress, error, back and title events.
     */
    private boolean isDetail = false;
    /**
     * Time in milliseconds of the last accepted progress refresh; zero means none yet, so the
     * first update always passes.
     */
    long lastUpdateTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mFragmentView = inflater.inflate(R.layout.fragment_upload, container, false);
        // Must run before setListView, which reads the task list from mUploadHelper.
        initial();
        findView(mFragmentView);
        setReceiver();
        setRecyclerManager();
        setListView();
        return mFragmentView;
    }

    private void initial() {
        mUploadHelper = UploadHelper.getInstance(getActivity());
    }

    private void findView(View view) {
        upload_task_recycler_view = (RecyclerView) view.findViewById(R.id.upload_task_recycler_view);
    }

    private void setRecyclerManager() {
        mLayoutManager = new VelvezaLinearLayoutManager(getActivity());
        upload_task_recycler_view.setLayoutManager(mLayoutManager);
    }

    private void setListView() {
        // Top-level list of upload tasks taken from the helper; later refreshes replace its
        // contents through setList.
        mTaskAdapter = new TaskAdapter(mUploadHelper.getTaskInfo(), false);
        upload_task_recycler_view.setAdapter(mTaskAdapter);
        // disable change animations
        DefaultItemAnimator mDefaultItemAnimator = new DefaultItemAnimator();
        // Progress events call notifyDataSetChanged and notifyItemChanged often, and with change
        // animations on, each call would cross-fade the rows.
        mDefaultItemAnimator.setSupportsChangeAnimations(false);
        upload_task_recycler_view.setItemAnimator(mDefaultItemAnimator);
        // Scrolling moves the activity's shared toolbar container: onMoved shifts it up by the
        // scrolled distance, onShow eases it back to 0 and onHide slides it up by the toolbar
        // height.
        upload_task_recycler_view.addOnScrollListener(new HidingScrollListener(getActivity()) {
            @Override
            public void onMoved(int distance) {
                TaskUIContainer.task_toolbar_container.setTranslationY(-distance);
            }

            @Override
            public void onShow() {
                TaskUIContainer.task_toolbar_container.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
            }

            @Override
            public void onHide() {
                TaskUIContainer.task_toolbar_container.animate().translationY(-mToolbarHeight).setInterpolator(new AccelerateInterpolator(2)).start();
            }
        });

    }

    private void setReceiver() {
        // Only broadcasts with the upload helper action arrive here; every branch below tests the
        // same ACTION string in turn.
        IntentFilter filter = new IntentFilter(TaskDefine.UPLOAD_HELPER);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra(TaskDefine.ACTION);
                // Starts empty; the update and error branches replace it with the helper's list
                // for the task, and the detail branch hands it to TaskGoDetail, which loads its
                // own.
                ArrayList<TaskInfo> list = new ArrayList<>();
                String mPackage;

                if (action.equalsIgnoreCase(TaskDefine.UPLOAD_UPDATE)) {
                    mPackage = intent.getStringExtra("package");
                    int mProgress = intent.getIntExtra(TaskDefine.PROGRESS, 0);

                    // Progress broadcasts carry the sender's package name; events with none, or
                    // with another package, are ignored.
                    if (mPackage == null || !mPackage.equalsIgnoreCase(context.getPackageName()))
                        return;

                    String mTaskId = intent.getStringExtra(TaskDefine.TASK_ID);
                    // While detail items are still loading, the event is dropped; onPostExecute
                    // builds the detail adapter from freshly loaded items instead.
                    if (mTaskGoDetail != null && mTaskGoDetail.getStatus().equals(AsyncTask.Status.RUNNING)) {
                        return;
                    }

                    // Detail mode refreshes at most every 2000 ms, and progress 100 always passes.
                    // For example, with lastUpdateTime at 10000, an event at 11500 with progress
                    // 40 returns and one at 12100 is accepted. The time is recorded before the
                    // task-id check, so an event for another task also restarts the window.
                    if (mTaskDetailAdapter != null && isDetail) {
                        // 更新上限, 以及task id一致才進IF
                        if (lastUpdateTime == 0
                                || System.currentTimeMillis() - lastUpdateTime >= 2000
                                || mProgress == 100)
                            lastUpdateTime = System.currentTimeMillis();
                        else
                            return;

                        if (!mTaskDetailAdapter.getTaskId().equalsIgnoreCase(mTaskId))
                            return;

                        TaskInfo currentDetail = null;

                        String mPath = intent.getStringExtra(TaskDefine.PATH);
                        // Fresh item list for the shown task; the entry matching both the
                        // broadcast path and the task id receives the new progress.
                        list = mUploadHelper.getUploadList(mTaskId);

                        for (int i = 0; i < list.size(); i++) {
                            if (!list.get(i).getPath().equalsIgnoreCase(mPath) || !list.get(i).getTaskId().equalsIgnoreCase(mTaskId))
                                continue;

                            // A progress of -1 is stored as 100, so that item shows as full.
                            if (mProgress == -1)
                                list.get(i).setProgress(100);
                            else
                                list.get(i).setProgress(mProgress);
                            break;
                        }

                        // The current detail item is the first entry whose completion flag is
                        // "false"; if every item is complete or errored, it stays null.
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getIsComplete().equalsIgnoreCase("false")) {
                                currentDetail = list.get(i);
                                break;
                            }
                        }

                        // Events for the item being deleted are skipped so the refresh does not
                        // redraw that row mid-deletion.
                        if (mTaskDetailAdapter != null && mTaskDetailAdapter.getDeletePath() != null
                                && mTaskDetailAdapter.getDeletePath().equalsIgnoreCase(mPath)) {
                            return;
                        }

                        // No refresh is pushed while the detail adapter is removing rows.
                        if (mTaskDetailAdapter.isRemoving) {
                            return;
                        }

                        mTaskDetailAdapter.setCurrentDetailItem(currentDetail);
                        mTaskDetailAdapter.setIsDownloadTask(false);
                        mTaskDetailAdapter.setList(list);
                        // A full redraw, since both the current item and one row's progress may
                        // have changed.
                        mTaskDetailAdapter.notifyDataSetChanged();

                    } else {
                        // 更新上限
                        if (lastUpdateTime == 0
                                || System.currentTimeMillis() - lastUpdateTime >= 5000
                                || mProgress == 100)
                            lastUpdateTime = System.currentTimeMillis();
                        else
                            return;

                        // In list mode the limit is 5000 ms instead, again bypassed at progress
                        // 100, and the whole task list is reloaded from the helper.
                        mTaskAdapter.setList(mUploadHelper.getTaskInfo());
                        mTaskAdapter.notifyDataSetChanged();
                    }

                }

                // Errors only matter in detail mode for the shown task; the matching item's
                // completion flag becomes "error".
                if (action.equalsIgnoreCase(TaskDefine.UPLOAD_ERROR)) {
                    if (mTaskDetailAdapter == null || !isDetail) {
                        return;
                    }

                    // If no item has the broadcast path, mIndex stays 0 and row 0 is the one
                    // notified.
                    int mIndex = 0;
                    String mTaskId = intent.getStringExtra(TaskDefine.TASK_ID);
                    if (!mTaskDetailAdapter.getTaskId().equalsIgnoreCase(mTaskId))
                        return;

                    String mPath = intent.getStringExtra(TaskDefine.PATH);
                    list = mUploadHelper.getUploadList(mTaskId);
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getPath().equalsIgnoreCase(mPath)) {
                            list.get(i).setIsComplete("error");
                            mIndex = i;
                            break;
                        }
                    }

                    mTaskDetailAdapter.setList(list);
                    mTaskDetailAdapter.notifyItemChanged(mIndex);
                }

                // Records the position (1 if absent) and starts a loader unless one is running;
                // isDetail is set at once so later progress events take the detail path.
                if (action.equalsIgnoreCase(TaskDefine.TASK_DETAIL)) {
                    isDetail = true;
                    mTaskPosition = intent.getIntExtra(TaskDefine.POSITION, 1);
                    String mTaskId = intent.getStringExtra(TaskDefine.TASK_ID);
                    if (mTaskGoDetail == null || !mTaskGoDetail.getStatus().equals(AsyncTask.Status.RUNNING)) {
                        mTaskGoDetail = new TaskGoDetail(list, mTaskId);
                        mTaskGoDetail.execute();
                    }
                }

                // Back first leaves the detail list, restoring the list adapter with a fresh task
                // list; only from the list does it finish the activity.
                if (action.equalsIgnoreCase(TaskDefine.NAVIGATION_BACK)) {
                    if (isDetail) {
                        mTaskDetailAdapter = null;
                        isDetail = false;
                        mTaskAdapter.setList(mUploadHelper.getTaskInfo());
                        upload_task_recycler_view.setAdapter(mTaskAdapter);
                    } else
                        getActivity().finish();
                }

                // Sent when the pager selects this page. In detail mode the clear-tasks menu item
                // is hidden. Otherwise it is shown and a "title_update" without a title is
                // broadcast, which makes the container reset the toolbar to the plain tasks title.
                if (action.equalsIgnoreCase("update_task_title")) {
                    if (isDetail) {
                        if (getActivity() != null)
                            ((TaskUIContainer) getActivity()).setShowMenuClear(false);

                        if (mTaskDetailAdapter != null) {
                            mTaskDetailAdapter.setIsDownloadTask(false);
                            mTaskDetailAdapter.setList(mTaskDetailAdapter.getList());
                        }
                    } else {
                        if (getActivity() != null) {
                            ((TaskUIContainer) getActivity()).setShowMenuClear(true);
                            Intent _intent = new Intent("title_update");
                            _intent.putExtra("isDownload", false);
                            getActivity().sendBroadcast(_intent);
                        }
                    }
                }

                if(action.equalsIgnoreCase("clear_task")){
                    // Triggered by the container's clear menu item while the upload page is
                    // selected.
                    mTaskAdapter.clearFinishedTask();
                }

            }

        };
        getActivity().registerReceiver(mReceiver, filter);
    }

    /**
     * Loads one task's items off the main thread, then switches the RecyclerView to a new detail
     * adapter on the main thread.
     */
    private class TaskGoDetail extends AbstractAsyncTask<Void, Void, Void> {
        ArrayList<TaskInfo> list;
        String mId;
        TaskInfo currentDetail = null;

        public TaskGoDetail(ArrayList<TaskInfo> list, String mId) {
            this.list = list;
            this.mId = mId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            isDetail = true;
            // Replaces the list given to the constructor, so the caller's list contents are not
            // used.
            list = mUploadHelper.getUploadList(mId);
            for (int i = 0; i < list.size(); i++) {
                // Same rule as the update branch: the first incomplete item becomes the current
                // detail item, or null if there is none.
                if (list.get(i).getIsComplete().equalsIgnoreCase("false")) {
                    currentDetail = list.get(i);
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mTaskDetailAdapter = new TaskDetailAdapter(list, false, mId);
            mTaskDetailAdapter.setCurrentDetailItem(currentDetail);
            // Swapping the adapter is what puts the screen into detail mode; NAVIGATION_BACK swaps
            // it back.
            upload_task_recycler_view.setAdapter(mTaskDetailAdapter);
        }
    }

}
