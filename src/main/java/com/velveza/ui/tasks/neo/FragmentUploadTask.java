/*
 * Shows upload tasks and the per-file details of one task, reading everything from the
 * UploadHelper singleton. It switches the RecyclerView between a summary adapter and a detail
 * adapter. A receiver registered for the upload-helper action handles progress, error, detail,
 * back, title and clear messages, and only progress updates are filtered by package name. Entering
 * detail mode loads the file list in the TaskGoDetail AsyncTask and attaches the detail adapter in
 * onPostExecute; progress updates are ignored while that task runs. isDetail, mTaskDetailAdapter
 * and lastUpdateTime are shared between the receiver and that task.
 */
package com.velveza.ui.tasks.neo;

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

import com.velveza.library_velveza_ui.R;
import com.velveza.task.define.TaskDefine;
import com.velveza.task.define.TaskInfo;
import com.velveza.ui.hacks.VelvezaLinearLayoutManager;
import com.velveza.ui.uploadhelper.UploadHelper;

import java.util.ArrayList;

public class FragmentUploadTask extends FragmentTaskRoot {
    private View mFragmentView;
    private RecyclerView upload_task_recycler_view;
    private RecyclerView.LayoutManager mLayoutManager;
    private UploadHelper mUploadHelper;
    /**
     * The single detail-loading task. It is kept so a later TASK_DETAIL or progress update can
     * check whether it is still running.
     */
    private TaskGoDetail mTaskGoDetail;

    private boolean isDetail = false;
    /**
     * Last redraw time in milliseconds, 0 until the first redraw; drives the 2 and 5 second
     * throttles below.
     */
    long lastUpdateTime = 0l;

    Context mContext;

    public FragmentUploadTask(){
    }

    public FragmentUploadTask(Context mContext){
        this.mContext = mContext;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mFragmentView = inflater.inflate(R.layout.fragment_upload, container, false);
        // initial must run before setListView, because the summary adapter is filled from
        // mUploadHelper.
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

    private void findView( final View view ){
        upload_task_recycler_view = (RecyclerView) view.findViewById(R.id.upload_task_recycler_view);

    }

    private void setRecyclerManager() {
        mLayoutManager = new VelvezaLinearLayoutManager(getActivity());
        upload_task_recycler_view.setLayoutManager(mLayoutManager);
    }

    private void setListView(){
        mTaskAdapter = new TaskAdapter(mUploadHelper.getTaskInfo(), false);
        upload_task_recycler_view.setAdapter(mTaskAdapter);
        DefaultItemAnimator mDefaultItemAnimator = new DefaultItemAnimator();
        mDefaultItemAnimator.setSupportsChangeAnimations(false);
        upload_task_recycler_view.setItemAnimator(mDefaultItemAnimator);
    }

    private void setReceiver(){
        IntentFilter mFilter = new IntentFilter(TaskDefine.UPLOAD_HELPER);
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra(TaskDefine.ACTION);
                ArrayList<TaskInfo> list = new ArrayList<TaskInfo>();
                if(action.equalsIgnoreCase(TaskDefine.UPLOAD_UPDATE)){
                    final String mPackage = intent.getStringExtra("package");
                    final int mProgress = intent.getIntExtra(TaskDefine.PROGRESS, 0);

                    // Only progress updates are filtered by package. The error, detail and other
                    // actions below are handled whatever the package extra holds.
                    if(mPackage != null && mPackage.equalsIgnoreCase(context.getPackageName())) {
                        String mTaskId = intent.getStringExtra(TaskDefine.TASK_ID);

                        // While the detail list is loading, every progress update is skipped.
                        // Redraws resume once onPostExecute has attached the detail adapter.
                        if( mTaskGoDetail != null && mTaskGoDetail.getStatus().equals(AsyncTask.Status.RUNNING) ){
                            // Skip updates while the detail list is still loading
                            return;
                        }
                        if (mTaskDetailAdapter != null && isDetail) {
                            // Throttle redraw to once every 2 seconds except for 100%
                            if (lastUpdateTime != 0 && System.currentTimeMillis() - lastUpdateTime < 2000 && mProgress != 100) {
                                return;
                            }
                            lastUpdateTime = System.currentTimeMillis();
                            if (!mTaskDetailAdapter.getTaskId().equalsIgnoreCase(mTaskId)) return;
                            String mPath = intent.getStringExtra(TaskDefine.PATH);
                            list = mUploadHelper.getUploadList(mTaskId);
                            for (int i = 0; i < list.size(); i++) {
                                // Matches on both path and task id; a progress of -1 is stored as
                                // 100.
                                if (list.get(i).getPath().equalsIgnoreCase(mPath) &&
                                        list.get(i).getTaskId().equalsIgnoreCase(mTaskId)) {
                                    if (mProgress == -1) {
                                        list.get(i).setProgress(100);
                                    } else {
                                        list.get(i).setProgress(mProgress);
                                    }
                                    break;
                                }
                            }

                            // The highlighted item is the first file of this task still marked
                            // "false". It stays null when every file is complete or marked
                            // "error".
                            TaskInfo currentDetail = null;
                            for (int i = 0; i < list.size(); i++) {
                                if (list.get(i).getIsComplete().equalsIgnoreCase("false")) {
                                    currentDetail = list.get(i);
                                    break;
                                }
                            }

                            // Leave the list alone while the updated item is being deleted
                            if (mTaskDetailAdapter == null || mTaskDetailAdapter.getDeletePath() == null || !mTaskDetailAdapter.getDeletePath().equalsIgnoreCase(mPath)) {
                                if( mTaskDetailAdapter.isRemoving ) return;
                                mTaskDetailAdapter.setCurrentDetailItem(currentDetail);
                                mTaskDetailAdapter.setIsDownloadTask(false);
                                mTaskDetailAdapter.setList(list);
                                mTaskDetailAdapter.notifyDataSetChanged();
                            }
                        } else {
                            // Throttle redraw to once every 5 seconds except for 100%
                            if (lastUpdateTime != 0 && System.currentTimeMillis() - lastUpdateTime < 5000 && mProgress != 100) {
                                return;
                            }
                            lastUpdateTime = System.currentTimeMillis();
                            // The summary refresh reloads all tasks from UploadHelper, throttled
                            // to one every 5 seconds except at 100.
                            mTaskAdapter.setList(mUploadHelper.getTaskInfo());
                            mTaskAdapter.notifyDataSetChanged();
                        }
                    }
                }
                if(action.equalsIgnoreCase(TaskDefine.UPLOAD_ERROR)){
                    // Errors are only applied in detail mode, and only for the task currently
                    // shown.
                    if( mTaskDetailAdapter == null || !isDetail) return;
                    int mIndex = 0;
                    String mTaskId = intent.getStringExtra(TaskDefine.TASK_ID);
                    if (!mTaskDetailAdapter.getTaskId().equalsIgnoreCase(mTaskId)) return;
                    String mPath = intent.getStringExtra(TaskDefine.PATH);
                    list = mUploadHelper.getUploadList(mTaskId);

                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getPath().equalsIgnoreCase(mPath) ) {
                            list.get(i).setIsComplete("error");
                            // mIndex stays 0 if no path matches, so row 0 is the one notified
                            // after the list is replaced.
                            mIndex = i;
                            break;
                        }
                    }
                    mTaskDetailAdapter.setList(list);
                    // Only the changed row is rebound, not the whole list.
                    mTaskDetailAdapter.notifyItemChanged(mIndex);
                }
                if(action.equalsIgnoreCase(TaskDefine.TASK_DETAIL)){
                    isDetail = true;
                    mTaskPosition = intent.getIntExtra(TaskDefine.POSITION, 1);
                    String mTaskId = intent.getStringExtra(TaskDefine.TASK_ID);

                    // A TASK_DETAIL that arrives while a load is running only sets isDetail and
                    // mTaskPosition, so the first request's task is the one shown.
                    if( mTaskGoDetail == null || !mTaskGoDetail.getStatus().equals(AsyncTask.Status.RUNNING) ) {
                        mTaskGoDetail = new TaskGoDetail(list, mTaskId);
                        mTaskGoDetail.execute();
                    }
                }
                if(action.equalsIgnoreCase(TaskDefine.NAVIGATION_BACK)){
                    if( isDetail ){
                        // Back from detail drops the detail adapter and reattaches the summary
                        // adapter with a fresh task list. Back from the summary closes the
                        // activity.
                        mTaskDetailAdapter = null;
                        isDetail = false;
                        mTaskAdapter.setList(mUploadHelper.getTaskInfo());
                        upload_task_recycler_view.setAdapter(mTaskAdapter);
                    }else{
                        getActivity().finish();
                    }
                }
                if(action.equalsIgnoreCase("update_task_title")) {
                    if(isDetail){
                        ((TaskUIContainer) getActivity()).setShowMenuClear(false);
                        // The adapter can still be null here while TaskGoDetail is loading,
                        // because isDetail is set before the load finishes.
                        if (mTaskDetailAdapter != null) {
                            mTaskDetailAdapter.setIsDownloadTask(false);
                            mTaskDetailAdapter.setList(mTaskDetailAdapter.getList());
                        }
                    }else{
                        ((TaskUIContainer) getActivity()).setShowMenuClear(true);
                        Intent _intent = new Intent("title_update");
                        _intent.putExtra("isDownload", false);
                        getActivity().sendBroadcast(_intent);
                    }
                }
                // Clearing is delegated to the summary adapter in either mode.
                if(action.equalsIgnoreCase("clear_task")) {
                    mTaskAdapter.clearFinishedTask();
                }
            }
        };
        getActivity().registerReceiver(mReceiver, mFilter);
    }

    /**
     * Loads one task's upload files off the main thread, then builds and attaches the detail
     * adapter on the main thread. The list passed to the constructor is replaced by the loaded
     * one.
     */
    private class TaskGoDetail extends AsyncTask<Void, Void, Void> {
        ArrayList<TaskInfo> list;
        String mId;
        TaskInfo currentDetail = null;
        public TaskGoDetail(ArrayList<TaskInfo> list ,String mId){
            this.list = list;
            this.mId = mId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            isDetail = true;
            list = mUploadHelper.getUploadList(mId);
            for (int i = 0; i < list.size(); i++) {
                // Picks the first file still marked "false" as the highlighted item, matching the
                // rule the receiver applies on updates.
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
            // Runs on the main thread, so the adapter is created and attached here. Until this
            // point mTaskDetailAdapter has no new value and progress updates are skipped by the
            // running-status check.
            mTaskDetailAdapter = new TaskDetailAdapter(list, false, mId);
            mTaskDetailAdapter.setCurrentDetailItem(currentDetail);
            upload_task_recycler_view.setAdapter(mTaskDetailAdapter);
        }
    }
}
