/*
 * Shows the download task list and, on request, the per-file details of one task, swapping
 * RecyclerView adapters between the two views. onCreateView wires the list, registers a receiver
 * for the download-helper action, then broadcasts DOWNLOAD_START so the helper begins reporting.
 * From then on the receiver drives everything: progress updates refresh whichever adapter is
 * showing, throttled by lastUpdateTime. Other action extras switch into detail mode, go back,
 * refresh the title or clear finished tasks. isDetail records which adapter is on screen and must
 * stay in step with every adapter swap.
 */
package com.velveza.ui.tasks.neo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.velveza.library_velveza_ui.R;
import com.velveza.task.define.TaskDefine;
import com.velveza.task.define.TaskInfo;
import com.velveza.ui.hacks.VelvezaLinearLayoutManager;

import java.util.ArrayList;

public class FragmentDownloadTask extends FragmentTaskRoot {
    private View mFragmentView;
    private RecyclerView download_task_recycler_view;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * True while the detail adapter is attached; the receiver reads it to choose the update path
     * and to decide what back navigation does.
     */
    private boolean isDetail = false;
    /**
     * Time of the last redraw in milliseconds. The value 0 means no redraw yet, which lets the
     * first update through regardless of the throttle.
     */
    private long lastUpdateTime = 0l;

    Context mContext;
    public FragmentDownloadTask(){
    }

    public FragmentDownloadTask(Context mContext){
        this.mContext = mContext;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mFragmentView = inflater.inflate(R.layout.fragment_download, container, false);

        findView(mFragmentView);
        // Registration must come before the DOWNLOAD_START broadcast below. onReceive runs on the
        // main thread only after onCreateView returns, by which time setListView has attached the
        // adapter.
        setReceiver();
        setRecyclerManager();
        setListView();

        //Start getting download task
        Intent mIntent = new Intent(TaskDefine.DOWNLOAD_HELPER);
        mIntent.putExtra(TaskDefine.ACTION, TaskDefine.DOWNLOAD_START);
        getActivity().sendBroadcast(mIntent);

        return mFragmentView;
    }

    private void findView( final View view ){
        download_task_recycler_view = (RecyclerView) view.findViewById(R.id.download_task_recycler_view);
    }

    private void setRecyclerManager() {
        mLayoutManager = new VelvezaLinearLayoutManager(getActivity());
        download_task_recycler_view.setLayoutManager(mLayoutManager);
    }

    private void setListView(){
        // Seeds the summary list from the database with the download flag true; later progress
        // updates and back navigation repeat the same query.
        mTaskAdapter = new TaskAdapter(mTaskDBHelper.getTaskInfo(true), true);
        download_task_recycler_view.setAdapter(mTaskAdapter);
        DefaultItemAnimator mDefaultItemAnimator = new DefaultItemAnimator();
        // Change animations are off so the frequent notifyDataSetChanged calls do not cross-fade
        // rows on each progress refresh.
        mDefaultItemAnimator.setSupportsChangeAnimations(false);
        download_task_recycler_view.setItemAnimator(mDefaultItemAnimator);
    }

    private void setReceiver(){
        IntentFilter mFilter = new IntentFilter(TaskDefine.DOWNLOAD_HELPER);
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, Intent intent) {
                String mPackage = intent.getStringExtra("package");

                // Broadcasts carrying another package name, or none, are ignored entirely,
                // whatever their action.
                if(mPackage != null && mPackage.equalsIgnoreCase(context.getPackageName())) {
                    int mProgress = intent.getIntExtra(TaskDefine.PROGRESS, 0);
                    String action = intent.getStringExtra(TaskDefine.ACTION);
                    ArrayList<TaskInfo> list = new ArrayList<TaskInfo>();
                    if (action.equalsIgnoreCase(TaskDefine.DOWNLOAD_UPDATE)) {
                        String mTaskId = intent.getStringExtra(TaskDefine.TASK_ID);
                        if (mTaskDetailAdapter != null && isDetail) {
                            // Throttle redraw to once every 2 seconds except for 100%
                            if (lastUpdateTime != 0 && System.currentTimeMillis() - lastUpdateTime < 2000 && mProgress != 100) {
                                return;
                            }
                            lastUpdateTime = System.currentTimeMillis();
                            if (!mTaskDetailAdapter.getTaskId().equalsIgnoreCase(mTaskId)) return;
                            String mPath = intent.getStringExtra(TaskDefine.PATH);
                            list = mTaskDBHelper.getTaskDetailInfo(true, mTaskId);
                            for (int i = 0; i < list.size(); i++) {
                                if (list.get(i).getPath().equalsIgnoreCase(mPath)) {
                                    // A progress of -1 is treated as finished and shown as 100.
                                    if (mProgress == -1) {
                                        list.get(i).setProgress(100);
                                    } else {
                                        list.get(i).setProgress(mProgress);
                                    }
                                    break;
                                }
                            }
                            // The highlighted item is the first entry still marked "false" from
                            // the one-argument detail query, not from this task's list built
                            // above.
                            ArrayList<TaskInfo> dowloadingTasks = mTaskDBHelper.getTaskDetailInfo(true);
                            TaskInfo currentDetail = null;
                            for (int i = 0; i < dowloadingTasks.size(); i++) {
                                if (dowloadingTasks.get(i).getIsComplete().equalsIgnoreCase("false")) {
                                    currentDetail = dowloadingTasks.get(i);
                                    break;
                                }
                            }
                            mTaskDetailAdapter.setCurrentDetailItem(currentDetail);
                            mTaskDetailAdapter.setIsDownloadTask(true);
                            mTaskDetailAdapter.setList(list);
                            mTaskDetailAdapter.notifyDataSetChanged();
                        } else {
                            // Throttle redraw to once every 5 seconds except for 100%
                            if (lastUpdateTime != 0 && System.currentTimeMillis() - lastUpdateTime < 5000 && mProgress != 100) {
                                return;
                            }
                            lastUpdateTime = System.currentTimeMillis();
                            mTaskAdapter.setList(mTaskDBHelper.getTaskInfo(true));
                            mTaskAdapter.notifyDataSetChanged();
                        }
                    }
                    if(action.equalsIgnoreCase(TaskDefine.TASK_DETAIL)){
                        isDetail = true;
                        String mTaskId = intent.getStringExtra(TaskDefine.TASK_ID);
                        // Position defaults to 1 when the extra is absent and is stored in the
                        // inherited mTaskPosition.
                        mTaskPosition = intent.getIntExtra(TaskDefine.POSITION, 1);
                        list = mTaskDBHelper.getTaskDetailInfo(true, mTaskId);
                        // The detail adapter is keyed by this task id; later updates carrying a
                        // different id are dropped by the getTaskId check above.
                        mTaskDetailAdapter = new TaskDetailAdapter(list, true, mTaskId);

                        TaskInfo currentDetail = null;
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getIsComplete().equalsIgnoreCase("false")) {
                                currentDetail = list.get(i);
                                break;
                            }
                        }
                        mTaskDetailAdapter.setCurrentDetailItem(currentDetail);
                        download_task_recycler_view.setAdapter(mTaskDetailAdapter);
                    }
                    if(action.equalsIgnoreCase(TaskDefine.NAVIGATION_BACK)){
                        if( isDetail ){
                            // Leaving detail mode slides the toolbar back to translationY 0, drops
                            // the detail adapter and reloads the task list from the database
                            // before reattaching the summary adapter.
                            TaskUIContainer.task_toolbar_container.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
                            mTaskDetailAdapter = null;
                            isDetail = false;
                            mTaskAdapter.setList(mTaskDBHelper.getTaskInfo(true));
                            download_task_recycler_view.setAdapter(mTaskAdapter);
                        }else{
                            // Back pressed while the summary list is showing closes the hosting
                            // activity.
                            getActivity().finish();
                        }
                    }
                    if(action.equalsIgnoreCase("update_task_title")) {
                        if(isDetail){
                            ((TaskUIContainer) getActivity()).setShowMenuClear(false);
                            mTaskDetailAdapter.setIsDownloadTask(true);
                            mTaskDetailAdapter.setList(mTaskDetailAdapter.getList());
                        }else{
                            ((TaskUIContainer) getActivity()).setShowMenuClear(true);
                            // In summary mode the clear menu is shown and a title_update broadcast
                            // is sent with isDownload true.
                            Intent _intent = new Intent("title_update");
                            _intent.putExtra("isDownload", true);
                            getActivity().sendBroadcast(_intent);
                        }
                    }
                    if(action.equalsIgnoreCase("clear_task")) {
                        mTaskAdapter.clearFinishedTask();
                    }
                }
            }
        };
        getActivity().registerReceiver(mReceiver, mFilter);
    }
}
