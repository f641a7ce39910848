/*
 * Shows download and upload jobs as two RecyclerView lists backed by a shared task database:
 * TaskAdapter shows one row per task, and TaskDetailAdapter shows one row per file inside a single
 * task. Each job and file carries a completion flag: "true" means finished, "false" means pending,
 * and "error" means it failed. Binding code and click handlers read and rewrite that flag to pick
 * icons, pause or resume, retry, or delete. Each time a list is set, an adapter broadcasts a
 * "title_update" intent with the total and completed counts. Row taps and deletions talk to
 * DownloadHelper or UploadHelper, and also to the database helper that init() must have prepared.
 */
package com.velveza.ui.tasks.neo;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveza.library_velveza_ui.R;
import com.velveza.task.database.TaskDBHelper;
import com.velveza.task.define.TaskDefine;
import com.velveza.task.define.TaskInfo;
import com.velveza.ui.downloadhelper.DownloadHelper;
import com.velveza.ui.uploadhelper.UploadHelper;
import com.daimajia.numberprogressbar.NumberProgressBar;

import java.util.ArrayList;

/**
 * Base fragment for the task screens; the two inner adapters use its database helper, its activity
 * and mTaskPosition, so they are only usable while the fragment is attached.
 */
public class FragmentTaskRoot extends Fragment {

    /**
     * Mirrors the last value passed to setUserVisibleHint; nothing else in this class changes it.
     */
    protected boolean isViewShown = false;
    /**
     * Nothing in this class registers this receiver, but onDestroyView always tries to unregister
     * it; the platform throws when a receiver is null or not registered, which is why that call
     * sits in a try block.
     */
    protected BroadcastReceiver mReceiver;
    /**
     * Shared by both adapters for every detail and task query; it stays null until init() runs.
     */
    protected TaskDBHelper mTaskDBHelper;
    protected TaskAdapter mTaskAdapter;
    protected TaskDetailAdapter mTaskDetailAdapter;
    /**
     * Index of the task whose details are shown; TaskDetailAdapter titles it as mTaskPosition + 1,
     * so with the default of 1 the title ends in " 2".
     */
    protected int mTaskPosition = 1;
    protected int mToolbarHeight;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // init runs on every view creation, so the database helper exists before any adapter
        // callback queries it.
        init();

        // Returns whatever the base Fragment produces; a subclass that needs a real layout must
        // inflate it itself and keep init running.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void init() {

        mTaskDBHelper = TaskDBHelper.getInstance(getActivity());
        // The returned database handle is discarded; the call only forces the database open here
        // instead of inside a later adapter query.
        mTaskDBHelper.getWritableDatabase();

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            isViewShown = true;
        } else {
            isViewShown = false;
        }
    }

    /**
     * Unregisters the receiver when the view goes away; a failure is only printed, so teardown
     * continues even if the receiver was never registered.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            getActivity().unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists whole tasks. For each row it looks up that task's detail rows to fill a progress bar
     * counted in finished files, and it picks the status icon from the detail flags and from which
     * task holds the first pending detail.
     */
    public class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.ViewHolder> {

        /**
         * Replaced wholesale after deletions by reloading from the database or the upload helper,
         * not edited in place.
         */
        public ArrayList<TaskInfo> list;
        private DownloadHelper mDownloadHelper;
        private UploadHelper mUploadHelper;
        /**
         * Picks download or upload behaviour for every callback; only the matching helper below is
         * ever created, so the other one stays null.
         */
        private boolean isDownloadTask;
        ArrayList<TaskInfo> detail_list = new ArrayList<>();
        TaskInfo currentTaskDetail;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView mTitle;
            public TextView mMsg;
            public ImageView mIcon;
            public NumberProgressBar mProgressBar;
            public ImageView mStatusIcon;
            public ImageView mDeleteIcon;
            public RelativeLayout mItemLayout;

            /**
             * viewType is ignored; every row uses the same list_item_task layout, and both
             * adapters look up the same view ids.
             */
            public ViewHolder(View view, int viewType) {
                super(view);
                mMsg = (TextView) view.findViewById(R.id.taskMsg);
                mTitle = (TextView) view.findViewById(R.id.taskName);
                mProgressBar = (NumberProgressBar) view.findViewById(R.id.progressBar);
                mStatusIcon = (ImageView) view.findViewById(R.id.statusIcon);
                mDeleteIcon = (ImageView) view.findViewById(R.id.deleteIcon);
                mItemLayout = (RelativeLayout) view.findViewById(R.id.item_layout);
                mIcon = (ImageView) view.findViewById(R.id.icon);
            }
        }

        public TaskAdapter (ArrayList<TaskInfo> list, boolean isDownloadTask) {
            setList(list);
            this.isDownloadTask = isDownloadTask;
            // Only one helper is fetched, matching the adapter's mode; each click and bind path
            // branches on isDownloadTask before using a helper.
            if (isDownloadTask)
                mDownloadHelper = DownloadHelper.getInstance(getActivity());
            else
                mUploadHelper = UploadHelper.getInstance(getActivity());
        }

        /**
         * Deletes every task whose flag is "true", along with its detail rows, then reloads the
         * list from storage and rebinds. A null list makes this a no-op.
         */
        public void clearFinishedTask() {

            if (list != null) {

                // A non-cancelable loading dialog is shown for the duration of the removal and
                // dismissed before the rebind.
                ProgressDialog dialog = new ProgressDialog(getActivity());
                dialog.setMessage(getActivity().getString(R.string.LOADING));
                dialog.setCancelable(false);
                dialog.show();


                if (isDownloadTask) {

                    // Only tasks flagged "true" (case-insensitive) are removed; tasks flagged
                    // "false", "error" or null stay.
                    for (int i = list.size()-1; i >= 0 ; i--) {
                        if (list.get(i).getIsComplete() != null && list.get(i).getIsComplete().equalsIgnoreCase("true")) {
                            // Detail rows are removed one by one, by path and task id, before the
                            // task row itself; a null detail list skips straight to the task row.
                            ArrayList<TaskInfo> detail_list = mTaskDBHelper.getTaskDetailInfo(true, list.get(i).getTaskId());
                            if (detail_list != null) {
                                for (int j = 0 ; j < detail_list.size() ; j++) {
                                    TaskInfo task_detail_info = detail_list.get(j);
                                    mTaskDBHelper.deleteTaskDetailInfo(task_detail_info.getPath(), task_detail_info.getTaskId());
                                }
                            }

                            mTaskDBHelper.deleteTaskInfo(list.get(i).getTaskId());
                        }
                    }

                    // One startTransaction call follows the whole batch of deletes, not each
                    // delete.
                    mTaskDBHelper.startTransaction();

                    // After the removals the download helper is asked to check for remaining work.
                    mDownloadHelper.checkDownloadAvailable();

                    // The list is reloaded rather than trimmed. setList then re-broadcasts the
                    // counts: for example, 5 tasks of which 2 were complete would reload as total
                    // 3 and complete 0.
                    list = mTaskDBHelper.getTaskInfo(true);
                    setList(list);

                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                    notifyDataSetChanged();
                } else {

                    for (int i = list.size()-1; i >= 0 ; i--) {
                        if (list.get(i).getIsComplete() != null && list.get(i).getIsComplete().equalsIgnoreCase("true")) {
                            // In upload mode the details come from UploadHelper rather than the
                            // database, and this loop expects a non-null list.
                            ArrayList<TaskInfo> detail_list = mUploadHelper.getUploadList(list.get(i).getTaskId());
                            for ( int j = 0 ; j < detail_list.size() ; j++) {
                                mTaskDBHelper.deleteTaskDetailInfo(detail_list.get(j).getPath(), detail_list.get(j).getTaskId());
                            }
                            mTaskDBHelper.deleteTaskInfo(list.get(i).getTaskId());
                        }
                    }

                    mTaskDBHelper.startTransaction();

                    // The upload list is reloaded through UploadHelper, so the counts in the
                    // following broadcast come from that helper's view of the tasks.
                    list = mUploadHelper.getTaskInfo();
                    setList(list);

                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                    notifyDataSetChanged();
                }

            }

        }

        public ArrayList<TaskInfo> getList() {
            return list;
        }

        /**
         * Stores the list and, if it is non-null, counts items flagged "true" and broadcasts the
         * totals. For flags true, TRUE, false and error it sends total 4, complete 2. A null list
         * is stored without any broadcast.
         */
        public void setList(ArrayList<TaskInfo> list) {
            this.list = list;

            if (list != null) {
                int count = 0;
                for (int i = 0; i < list.size(); i++) {
                    TaskInfo item = list.get(i);
                    if (item.getIsComplete() != null && item.getIsComplete().equalsIgnoreCase("true"))
                        count++;
                }

                Intent intent = new Intent("title_update");
                intent.putExtra("isDownload", isDownloadTask);
                intent.putExtra("total", list.size());
                intent.putExtra("complete", count);

                // Needs an attached activity; calling this after detach fails at getActivity().
                getActivity().sendBroadcast(intent);
            }
        }

        @Override
        public TaskAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, final int viewType) {

            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.list_item_task, viewGroup, false);

            final ViewHolder vhTask = new ViewHolder(view, viewType);

            // A row tap requires the activity to be a TaskUIContainer, since the cast fails
            // otherwise. It hides the clear menu and broadcasts a TASK_DETAIL request carrying the
            // task id and row position to the download or upload receiver action.
            vhTask.mItemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((TaskUIContainer) getActivity()).setShowMenuClear(false);
                    // getLayoutPosition is read at click time, so a recycled holder reports the
                    // row it currently shows, not the one it was created for.
                    TaskInfo item = list.get(vhTask.getLayoutPosition());
                    Intent intent;
                    if (isDownloadTask) {
                        intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
                    } else {
                        intent = new Intent(TaskDefine.UPLOAD_HELPER);
                    }
                    intent.putExtra(TaskDefine.ACTION, TaskDefine.TASK_DETAIL);
                    intent.putExtra(TaskDefine.TASK_ID, item.getTaskId());
                    intent.putExtra(TaskDefine.POSITION, vhTask.getLayoutPosition());
                    getActivity().sendBroadcast(intent);

                }
            });

            // The status icon retries a task in error. Otherwise, in download mode, it toggles
            // pause and resume; in upload mode it only acts on errors.
            vhTask.mStatusIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaskInfo item = list.get(vhTask.getLayoutPosition());
                    if (isDownloadTask) {
                        // Retry: the task is set back to "false" in memory, and each detail
                        // flagged "error" is rewritten as "false" before the download helper is
                        // asked to resume this specific task.
                        if (item.getIsComplete() != null && item.getIsComplete().equalsIgnoreCase("error")) {
                            ArrayList<TaskInfo> detail_list = mTaskDBHelper.getTaskDetailInfo(true, item.getTaskId());

                            item.setIsComplete("false");

                            for (int j = 0; detail_list != null && j < detail_list.size(); j++) {
                                TaskInfo mSubItem = detail_list.get(j);
                                // Detail flags are compared without a null check, so each detail
                                // row must carry a non-null flag.
                                if (mSubItem.getIsComplete().equalsIgnoreCase("error")) {
                                    mSubItem.setIsComplete("false");
                                    // Writes the detail back with only its flag changed; every
                                    // other field is copied unchanged, and progress is passed as a
                                    // string.
                                    mTaskDBHelper.insertTaskDetailInfo(mSubItem.getTaskId(), mSubItem.getIsDownload(),
                                            mSubItem.getPath(), mSubItem.getFileName(), mSubItem.getTargetPath(), mSubItem.getIsComplete(),
                                            String.valueOf(mSubItem.getProgress()), mSubItem.getMTime(), mSubItem.getThumbnail(),
                                            mSubItem.getMac(), mSubItem.getAccount(), mSubItem.getTaskType());
                                }
                            }

                            mTaskDBHelper.startTransaction();

                            vhTask.mStatusIcon.setBackgroundResource(R.drawable.activity_pause);
                            // The resume for this task id starts 3000 ms after the tap and runs on
                            // the UI thread through the icon's handler; meanwhile the icon already
                            // shows pause.
                            vhTask.mStatusIcon.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mDownloadHelper.checkDownloadAvailable(item.getTaskId());
                                }
                            }, 3000);

                        } else {
                            // For a task not in error, the icon reflects the helper's global
                            // state: pausing if it is downloading, otherwise starting whatever
                            // download is available.
                            if (mDownloadHelper.isDownloading()) {
                                mDownloadHelper.pauseDownload();
                                vhTask.mStatusIcon.setBackgroundResource(R.drawable.activity_continue);
                            } else {
                                mDownloadHelper.checkDownloadAvailable();
                                vhTask.mStatusIcon.setBackgroundResource(R.drawable.activity_pause);
                            }
                        }
                    } else {

                        // Upload retry: the icon is hidden and disabled at once, so it cannot be
                        // tapped again until a rebind shows it.
                        if ("error".equalsIgnoreCase(item.getIsComplete())) {
                            vhTask.mStatusIcon.setVisibility(View.INVISIBLE);
                            vhTask.mStatusIcon.setEnabled(false);
                            item.setIsComplete("false");
                            ArrayList<TaskInfo> detail_list = mTaskDBHelper.getTaskDetailInfo(false, item.getTaskId());

                            if (detail_list != null) {
                                for (int i = 0; i < detail_list.size(); i++) {

                                    // Every detail not already "true" is rewritten as "false",
                                    // which covers both failed and still-pending files.
                                    if (!detail_list.get(i).getIsComplete().equalsIgnoreCase("true")) {
                                        detail_list.get(i).setIsComplete("false");
                                        mTaskDBHelper.insertTaskDetailInfo(detail_list.get(i).getTaskId(), detail_list.get(i).getIsDownload(),
                                                detail_list.get(i).getPath(), detail_list.get(i).getFileName(), detail_list.get(i).getTargetPath(),
                                                detail_list.get(i).getIsComplete(), String.valueOf(detail_list.get(i).getProgress()),
                                                detail_list.get(i).getMTime(), detail_list.get(i).getThumbnail(), detail_list.get(i).getMac(),
                                                detail_list.get(i).getAccount(), detail_list.get(i).getTaskType());
                                    }
                                }
                                mTaskDBHelper.startTransaction();
                            }
                            // A new upload is started only when none is running, so an active
                            // upload is not interrupted.
                            if (!mUploadHelper.isUploading())
                                mUploadHelper.checkNextUpload();

                        }
                    }
                }
            });

            // Deletes the tapped task and all its details, then reloads the list and rebinds every
            // row.
            vhTask.mDeleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaskInfo item = list.get(vhTask.getLayoutPosition());
                    if (isDownloadTask) {
                        // Downloading is paused before the rows go and resumed through
                        // checkDownloadAvailable once they are deleted.
                        mDownloadHelper.pauseDownload();
                        ArrayList<TaskInfo> detail_list = mTaskDBHelper.getTaskDetailInfo(true, item.getTaskId());
                        if (detail_list != null) {
                            for (int i = 0; i < detail_list.size(); i++) {
                                TaskInfo task_detail_info = detail_list.get(i);
                                mTaskDBHelper.deleteTaskDetailInfo(task_detail_info.getPath(), task_detail_info.getTaskId());
                            }
                        }

                        mTaskDBHelper.deleteTaskInfo(item.getTaskId());
                        mTaskDBHelper.startTransaction();

                        mDownloadHelper.checkDownloadAvailable();
                        list = mTaskDBHelper.getTaskInfo(true);
                    } else {
                        // Upload deletion shows its own dialog and dismisses it in the same call,
                        // before the list reloads.
                        final ProgressDialog dialog = new ProgressDialog(getActivity());
                        dialog.setMessage("removing...");
                        dialog.setCancelable(false);
                        dialog.show();

                        ArrayList<TaskInfo> detail_list = mUploadHelper.getUploadList(item.getTaskId());
                        for (int i = 0 ; i < detail_list.size(); i ++) {
                            mTaskDBHelper.deleteTaskDetailInfo(detail_list.get(i).getPath(), detail_list.get(i).getTaskId());
                        }
                        mTaskDBHelper.deleteTaskInfo(item.getTaskId());
                        mTaskDBHelper.startTransaction();

                        if (dialog != null && dialog.isShowing())
                            dialog.dismiss();
                        list = mUploadHelper.getTaskInfo();
                    }
                    // A full rebind follows either branch; each rebound row queries its details
                    // again.
                    notifyDataSetChanged();
                }
            });

            return vhTask;
        }

        /**
         * Builds a task row from its detail rows. Example: details flagged true, false and error
         * give max 3, progress 1, and an error; if this task does not hold the first pending
         * detail, the icon is an enabled reload button.
         */
        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            if (list != null) {

                if (isDownloadTask)
                    viewHolder.mIcon.setImageResource(R.drawable.icon_downloading);
                else
                    viewHolder.mIcon.setImageResource(R.drawable.icon_upload);

                TaskInfo item = list.get(position);

                // Titles are numbered by position, not by task id, so the first row shows the
                // TASKS text followed by 1.
                viewHolder.mTitle.setText(getString(R.string.TASKS) + " " + (position + 1));

                TaskInfo currentTaskDetail = null;
                ArrayList<TaskInfo> tmpList;

                if (isDownloadTask) {
                    // The first detail flagged "false" across all tasks, in the order returned,
                    // marks the task currently being worked on; binding each row repeats this full
                    // query.
                    tmpList = mTaskDBHelper.getTaskDetailInfo(true);
                } else {
                    tmpList = mUploadHelper.getUploadList();
                }

                if (tmpList != null) {

                    for (int i = 0; i < tmpList.size(); i++) {
                        // Flags are compared without a null check, so each detail in this full
                        // list must have one.
                        if (tmpList.get(i).getIsComplete().equalsIgnoreCase("false")) {
                            currentTaskDetail = tmpList.get(i);
                            break;
                        }
                    }
                }

                ArrayList<TaskInfo> detail_list;
                if (isDownloadTask)
                    detail_list = mTaskDBHelper.getTaskDetailInfo(true, item.getTaskId());
                else
                    detail_list = mUploadHelper.getUploadList(item.getTaskId());

                viewHolder.mDeleteIcon.setEnabled(true);
                viewHolder.mDeleteIcon.setVisibility(View.VISIBLE);
                viewHolder.mDeleteIcon.setBackgroundResource(R.drawable.activity_delete);

                int complete_count = 0;
                boolean error_occur = false;
                if (detail_list != null) {

                    for (int i = 0; i < detail_list.size(); i++) {

                        if (detail_list.get(i).getIsComplete().equalsIgnoreCase("true"))
                            complete_count++;
                        if (detail_list.get(i).getIsComplete().equalsIgnoreCase("error")) {
                            error_occur = true;
                            // The in-memory task is marked "error" so that the status icon click
                            // handler sees it and offers a retry.
                            item.setIsComplete("error");
                        }
                    }
                }

                viewHolder.mProgressBar.setVisibility(View.VISIBLE);

                // The bar counts files: its maximum is the number of details, or 0 when there are
                // none.
                viewHolder.mProgressBar.setMax(detail_list == null ? 0 : detail_list.size());

                // The active task's icon shows pause or continue from the download helper's state
                // in download mode; in upload mode it can only show completion.
                if (currentTaskDetail != null && currentTaskDetail.getTaskId().equalsIgnoreCase(item.getTaskId())) {
                    if (isDownloadTask) {
                        viewHolder.mStatusIcon.setEnabled(true);
                        viewHolder.mStatusIcon.setVisibility(View.VISIBLE);
                        if (mDownloadHelper.isDownloading())
                            viewHolder.mStatusIcon.setBackgroundResource(R.drawable.activity_pause);
                        else
                            viewHolder.mStatusIcon.setBackgroundResource(R.drawable.activity_continue);
                    } else {

                        viewHolder.mStatusIcon.setEnabled(false);

                        // A task with no detail list, or with every detail done, is marked "true"
                        // in memory and shows a disabled complete icon.
                        if (detail_list == null || complete_count == detail_list.size()) {
                            item.setIsComplete("true");
                            viewHolder.mStatusIcon.setVisibility(View.VISIBLE);
                            viewHolder.mStatusIcon.setBackgroundResource(R.drawable.activity_complete);
                        } else
                            viewHolder.mStatusIcon.setVisibility(View.INVISIBLE);

                    }
                    viewHolder.mProgressBar.setProgress(complete_count);
                } else {
                    viewHolder.mStatusIcon.setEnabled(false);

                    // An empty detail list also counts as finished, since 0 completed equals 0
                    // details.
                    if (detail_list == null || complete_count == detail_list.size()) {
                        item.setIsComplete("true");
                        viewHolder.mStatusIcon.setVisibility(View.VISIBLE);
                        viewHolder.mStatusIcon.setBackgroundResource(R.drawable.activity_complete);
                    } else {
                        // An unfinished task with any failed detail gets an enabled reload icon;
                        // an unfinished task without errors hides its icon.
                        if (error_occur) {
                            viewHolder.mStatusIcon.setVisibility(View.VISIBLE);
                            viewHolder.mStatusIcon.setEnabled(true);
                            viewHolder.mStatusIcon.setBackgroundResource(R.drawable.activity_reload);
                        } else {
                            viewHolder.mStatusIcon.setEnabled(false);
                            viewHolder.mStatusIcon.setVisibility(View.INVISIBLE);
                        }
                    }
                    viewHolder.mProgressBar.setProgress(complete_count);
                }

            }

        }

        public void setDetailList(ArrayList<TaskInfo> detail_list) {
            this.detail_list = detail_list;
        }

        public void setCurrentTaskDetail(TaskInfo currentTaskDetail) {
            this.currentTaskDetail = currentTaskDetail;
        }

        @Override
        public int getItemCount() {
            // A null list shows no rows instead of failing.
            return list == null ? 0 : list.size();
        }

    }

    /**
     * Lists the files of one task, with a percentage progress bar per file. Removal runs on a
     * worker thread through TaskRemove, and the parent task is removed once its last file is gone.
     */
    public class TaskDetailAdapter extends RecyclerView.Adapter<TaskDetailAdapter.ViewHolder> {

        public ArrayList<TaskInfo> list;
        private boolean isDownloadTask;
        private UploadHelper mUploadHelper;
        private DownloadHelper mDownloadHelper;
        private String taskId;
        /**
         * Set from outside through setCurrentDetailItem; while it is null, every unfinished row in
         * bind shows an enabled reload icon.
         */
        TaskInfo currentDetail;
        /**
         * Holds the path of the file being removed during a download-mode removal and is cleared
         * once the adapter's list is replaced.
         */
        private String delete_path;
        /**
         * True from the worker's start until onPostExecute; it is written on the worker thread.
         */
        boolean isRemoving = false;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView mTitle;
            public TextView mMsg;
            public NumberProgressBar mProgressBar;
            public ImageView mStatusIcon;
            public ImageView mDeleteIcon;
            public ImageView mIcon;

            public ViewHolder(View view, int viewType) {
                super(view);
                mMsg = (TextView) view.findViewById(R.id.taskMsg);
                mTitle = (TextView) view.findViewById(R.id.taskName);
                mProgressBar = (NumberProgressBar) view.findViewById(R.id.progressBar);
                mStatusIcon = (ImageView) view.findViewById(R.id.statusIcon);
                mDeleteIcon = (ImageView) view.findViewById(R.id.deleteIcon);
                mIcon = (ImageView) view.findViewById(R.id.icon);
            }
        }

        /**
         * isDownloadTask is assigned before setList, so the first broadcast carries the correct
         * isDownload extra.
         */
        public TaskDetailAdapter (ArrayList<TaskInfo> list, boolean isDownloadTask, String taskId) {
            this.isDownloadTask = isDownloadTask;
            setList(list);
            this.taskId = taskId;
            if (isDownloadTask)
                mDownloadHelper = DownloadHelper.getInstance(getActivity());
            else
                mUploadHelper = UploadHelper.getInstance(getActivity());
        }

        public void setIsDownloadTask(boolean isDownloadTask) {
            this.isDownloadTask = isDownloadTask;
        }

        public ArrayList<TaskInfo> getList() {
            return list;
        }

        /**
         * Unlike the task adapter's setList, this one needs a non-null list. It adds a title extra
         * built from mTaskPosition; three files with one flagged "true" broadcast total 3,
         * complete 1.
         */
        public void setList(ArrayList<TaskInfo> list) {
            this.list = list;

            int count = 0;
            for (int i = 0; i < list.size(); i++) {
                TaskInfo item = list.get(i);
                if (item.getIsComplete() != null && item.getIsComplete().equalsIgnoreCase("true"))
                    count++;
            }
            Intent intent = new Intent("title_update");
            intent.putExtra("isDownload", isDownloadTask);
            intent.putExtra("title", getString(R.string.TASKS) + " " + (mTaskPosition + 1));
            intent.putExtra("total", list.size());
            intent.putExtra("complete", count);

            getActivity().sendBroadcast(intent);
        }

        public void setTaskId (String taskId) {
            this.taskId = taskId;
        }

        public String getTaskId () {
            return taskId;
        }

        public void setDeletePath (String path) {
            delete_path = path;
        }

        public String getDeletePath () {
            return delete_path;
        }

        @Override
        public TaskDetailAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.list_item_task, viewGroup, false);

            final TaskDetailAdapter.ViewHolder vhTask = new TaskDetailAdapter.ViewHolder(view, viewType);

            // Removal captures the row's position at click time and hands it to TaskRemove for the
            // removal animation.
            vhTask.mDeleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaskInfo item = list.get(vhTask.getLayoutPosition());

                    new TaskRemove(item, vhTask.getLayoutPosition()).execute();
                }
            });

            vhTask.mStatusIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaskInfo item = list.get(vhTask.getLayoutPosition());
                    if (isDownloadTask) {
                        // A failed download file is reset to "false", the current download is
                        // paused, the rows are redrawn, the file is saved, and this task is
                        // resumed at once, with no delay.
                        if (item.getIsComplete().equalsIgnoreCase("error")) {
                            item.setIsComplete("false");
                            mDownloadHelper.pauseDownload();
                            vhTask.mStatusIcon.setBackgroundResource(R.drawable.activity_pause);

                            notifyDataSetChanged();

                            mTaskDBHelper.insertTaskDetailInfo(item.getTaskId(), item.getIsDownload(), item.getPath(), item.getFileName(), item.getTargetPath(), item.getIsComplete(), String.valueOf(item.getProgress()), item.getMTime(), item.getThumbnail(),item.getMac(), item.getAccount(), item.getTaskType());
                            mTaskDBHelper.startTransaction();

                            mDownloadHelper.checkDownloadAvailable(item.getTaskId());

                        } else {
                            if (mDownloadHelper.isDownloading()) {
                                mDownloadHelper.pauseDownload();
                                vhTask.mStatusIcon.setBackgroundResource(R.drawable.activity_continue);
                            } else {
                                mDownloadHelper.checkDownloadAvailable();
                                vhTask.mStatusIcon.setBackgroundResource(R.drawable.activity_pause);
                            }
                        }
                    } else {

                        // Upload retry only applies to files in error: the helper gets the reset
                        // item, and uploading starts only if it is idle.
                        if (item.getIsComplete().equalsIgnoreCase("error")) {
                            item.setIsComplete("false");
                            mUploadHelper.updateDetailList(item);
                            if (!mUploadHelper.isUploading())
                                mUploadHelper.checkNextUpload();
                        }
                    }
                }
            });
            return vhTask;
        }

        public void setCurrentDetailItem(TaskInfo mItem) {
            currentDetail = mItem;
        }

        /**
         * Draws one file row. The bar shows 100 for files flagged "true" and otherwise the stored
         * progress, clamped at 0: 45 shows 45 and -3 shows 0. The icon depends on completion, the
         * current file and the mode.
         */
        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, int position) {

            if (list != null) {
                if (isDownloadTask)
                    viewHolder.mIcon.setImageResource(R.drawable.icon_downloading);
                else
                    viewHolder.mIcon.setImageResource(R.drawable.icon_upload);

                TaskInfo item = list.get(position);

                // The bar is reset to 0 out of 100 first, so a recycled holder never keeps another
                // file's progress.
                viewHolder.mProgressBar.setProgress(0);
                viewHolder.mProgressBar.setMax(100);
                int mProgress = 0;
                if (item.getIsComplete() != null) {
                    mProgress = item.getIsComplete().equalsIgnoreCase("true") ? 100 : item.getProgress();
                    // getProgress is 0 at this point because of the reset above, so this step only
                    // lifts negative values to 0.
                    mProgress = mProgress <= viewHolder.mProgressBar.getProgress() ? (int)viewHolder.mProgressBar.getProgress() : mProgress;
                    viewHolder.mProgressBar.setProgress(mProgress);
                } else {
                    viewHolder.mProgressBar.setProgress(0);
                }

                // A finished file shows a disabled complete icon whatever the mode.
                if ("true".equalsIgnoreCase(item.getIsComplete())) {
                    viewHolder.mStatusIcon.setVisibility(View.VISIBLE);
                    viewHolder.mStatusIcon.setEnabled(false);
                    viewHolder.mStatusIcon.setBackgroundResource(R.drawable.activity_complete);
                } else {
                    if (currentDetail != null) {
                        if (isDownloadTask) {
                            // In download mode only the row whose path matches the current file,
                            // case-insensitively, gets an active icon; other unfinished rows hide
                            // theirs.
                            if (currentDetail.getPath().equalsIgnoreCase(item.getPath())) {
                                viewHolder.mStatusIcon.setVisibility(View.VISIBLE);
                                // A file at 100 that is not yet flagged "true" already shows as
                                // complete and cannot be tapped.
                                if (mProgress == 100) {
                                    viewHolder.mStatusIcon.setEnabled(false);
                                    viewHolder.mStatusIcon.setBackgroundResource(R.drawable.activity_complete);
                                } else {
                                    viewHolder.mStatusIcon.setEnabled(true);
                                    if (mDownloadHelper.isDownloading())
                                        viewHolder.mStatusIcon.setBackgroundResource(R.drawable.activity_pause);
                                    else
                                        viewHolder.mStatusIcon.setBackgroundResource(R.drawable.activity_continue);
                                }
                            } else {
                                viewHolder.mStatusIcon.setEnabled(false);
                                viewHolder.mStatusIcon.setVisibility(View.INVISIBLE);
                                viewHolder.mStatusIcon.setBackgroundResource(R.drawable.activity_complete);
                            }
                        } else {
                            // Reaching this with a null flag would throw, so upload rows here need
                            // a flag; only files in error get the tappable reload icon.
                            if (item.getIsComplete().equalsIgnoreCase("error")) {
                                viewHolder.mStatusIcon.setEnabled(true);
                                viewHolder.mStatusIcon.setVisibility(View.VISIBLE);
                                viewHolder.mStatusIcon.setBackgroundResource(R.drawable.activity_reload);
                            } else {
                                viewHolder.mStatusIcon.setEnabled(false);
                                viewHolder.mStatusIcon.setVisibility(View.INVISIBLE);
                                viewHolder.mStatusIcon.setBackgroundResource(R.drawable.activity_complete);
                            }
                        }
                    } else {
                        // With no current file set, every unfinished row, even a pending one,
                        // offers a reload.
                        viewHolder.mStatusIcon.setEnabled(true);
                        viewHolder.mStatusIcon.setVisibility(View.VISIBLE);
                        viewHolder.mStatusIcon.setBackgroundResource(R.drawable.activity_reload);
                    }
                }
                // Rows are titled by file name, not by position as in the task list.
                viewHolder.mTitle.setText(item.getFileName());
                viewHolder.mDeleteIcon.setBackgroundResource(R.drawable.activity_delete);

            }

        }

        @Override
        public int getItemCount() {
            return list == null ? 0 : list.size();
        }

        /**
         * Shows the loading dialog on the UI thread, deletes the file and re-reads the task's
         * remaining files on the worker, then updates the adapter or leaves the screen back on the
         * UI thread.
         */
        private class TaskRemove extends AsyncTask<Void, Void, Void> {

            TaskInfo item;
            ArrayList<TaskInfo> list; // read on the worker, handed to the adapter in onPostExecute
            int mPos;
            ProgressDialog mDialog;

            public TaskRemove (TaskInfo item, int mPos) {
                this.item = item;
                this.mPos = mPos;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mDialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.LOADING));
            }

            @Override
            protected Void doInBackground(Void... params) {
                // The flag is raised on the worker thread, after the dialog is already on screen.
                isRemoving = true;
                if (isDownloadTask) {
                    // The path is recorded before deleting, so getDeletePath can report the file
                    // being removed while the work runs.
                    setDeletePath(item.getPath());
                    // In download mode the deletion goes through the download helper with the
                    // activity as context, and the remaining files are then read from the
                    // database.
                    mDownloadHelper.deleteTaskDetailInfo(getActivity(), item.getTaskId(), item.getPath());
                    list = mTaskDBHelper.getTaskDetailInfo(true, item.getTaskId());
                } else {
                    // In upload mode both the deletion and the re-read go through the upload
                    // helper.
                    mUploadHelper.deleteDetail(item.getTaskId(), item.getPath());
                    list = mUploadHelper.getUploadList(item.getTaskId());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                isRemoving = false;
                if (mDialog != null && mDialog.isShowing())
                    mDialog.dismiss();
                // When no files remain, the parent task row is deleted as well and the screen is
                // popped with a back press; a null list counts as empty.
                if (list == null || list.size() == 0) {
                    TaskDBHelper.getInstance(getActivity()).deleteTaskInfo(item.getTaskId());
                    TaskDBHelper.getInstance(getActivity()).startTransaction();
                    getActivity().onBackPressed();
                } else {
                    // Uses the fragment's mTaskDetailAdapter, which must be the adapter that
                    // started this removal for mPos to point at the right row; setList also
                    // re-broadcasts the counts.
                    mTaskDetailAdapter.setList(list);
                    mTaskDetailAdapter.notifyItemRemoved(mPos);
                    setDeletePath("");
                }
            }
        }

    }

}
