/*
 * Shows download tasks in a RecyclerView and keeps them in step with broadcasts on
 * TaskDefine.DOWNLOAD_HELPER. On creation it registers the receiver, sets the task list adapter
 * and only then broadcasts DOWNLOAD_START, so the receiver is already listening when updates
 * begin. The receiver switches between the task list and one task's detail rows through isDetail,
 * swapping the RecyclerView's adapter, and on DOWNLOAD_UPDATE reloads either one from
 * mTaskDBHelper, throttled by time through lastUpdateTime. Scrolling slides the toolbar of the
 * hosting TaskUIContainer in and out.
 */
package com.velveza.ui.tasks;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.velveza.ui.hacks.VelvezaLinearLayoutManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDownloadTask extends FragmentTaskRoot {
    private RecyclerView download_task_recycler_view;

    private View mFragmentView;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * True while the detail adapter is shown; set on TASK_DETAIL and cleared on NAVIGATION_BACK.
     */
    private boolean isDetail = false;

    /**
     * Time in milliseconds of the last accepted DOWNLOAD_UPDATE refresh, shared by list and detail
     * modes; zero lets the first update through.
     */
    long lastUpdateTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mFragmentView = inflater.inflate(R.layout.fragment_download, container, false);

        // Order matters: the RecyclerView must be found before a layout manager or adapter is set
        // on it, and the receiver must be registered before DOWNLOAD_START is sent.
        findView( mFragmentView );

        setReceiver();

        setRecyclerManager();

        setListView();

        Intent intent = new Intent( TaskDefine.DOWNLOAD_HELPER );
        intent.putExtra( TaskDefine.ACTION, TaskDefine.DOWNLOAD_START );

        getActivity().sendBroadcast( intent );

        return mFragmentView;
    }

    private void findView( View view ){
        download_task_recycler_view = (RecyclerView) view.findViewById(R.id.download_task_recycler_view);
    }

    private void setRecyclerManager(){
        mLayoutManager = new VelvezaLinearLayoutManager(getActivity());
        download_task_recycler_view.setLayoutManager(mLayoutManager);
    }

    private void setListView() {
        // Starts in list mode with the rows from getTaskInfo(true); mTaskAdapter and mTaskDBHelper
        // are inherited fields.
        mTaskAdapter = new TaskAdapter(mTaskDBHelper.getTaskInfo(true), true);

        download_task_recycler_view.setAdapter(mTaskAdapter);
        DefaultItemAnimator mDefaultItemAnimator = new DefaultItemAnimator();

        // Change animations are turned off so that the frequent notifyDataSetChanged calls from
        // progress updates do not cross-fade rows.
        mDefaultItemAnimator.setSupportsChangeAnimations(false);

        download_task_recycler_view.setItemAnimator(mDefaultItemAnimator);

        download_task_recycler_view.addOnScrollListener(new HidingScrollListener(getActivity()) {

            @Override
            public void onMoved(final int distance) {
                // The toolbar follows the scroll: 30 px scrolled gives translationY -30.
                TaskUIContainer.task_toolbar_container.setTranslationY(-distance);
            }

            @Override
            public void onShow() {
                TaskUIContainer.task_toolbar_container.animate()
                        .translationY(0)
                        .setInterpolator(new DecelerateInterpolator(2.f))
                        .start();
            }

            @Override
            public void onHide() {
                // Slides the toolbar fully out by the inherited mToolbarHeight.
                TaskUIContainer.task_toolbar_container.animate()
                        .translationY(-mToolbarHeight)
                        .setInterpolator(new AccelerateInterpolator(2.f))
                        .start();
            }
        });
    }

    private void setReceiver() {
        IntentFilter filter = new IntentFilter( TaskDefine.DOWNLOAD_HELPER );

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive( Context context, Intent intent ) {
                // Progress is 0 when the extra is missing; 100 skips the throttle, and -1 is shown
                // as 100 in the detail list.
                int mProgress = intent.getIntExtra( TaskDefine.PROGRESS, 0 );
                String action = intent.getStringExtra( TaskDefine.ACTION );
                if( action == null ) return;
                ArrayList<TaskInfo> list = new ArrayList<>();

                if( action.equalsIgnoreCase( TaskDefine.DOWNLOAD_UPDATE ) ) {
                    String mPackage = intent.getStringExtra( "package" );
                    // Updates whose package extra is missing or belongs to another app are
                    // dropped, since the broadcast action is not limited to this app.
                    if( mPackage == null || !mPackage.equalsIgnoreCase( context.getPackageName() ) ) return;

                    String mTaskId = intent.getStringExtra( TaskDefine.TASK_ID );

                    // Detail mode refreshes at most every 2 s, list mode every 5 s. With updates
                    // 1.5 s and 2.5 s after a refresh, the first is dropped in both modes and the
                    // second is shown only in detail mode; progress 100 always passes.
                    if( mTaskDetailAdapter != null && isDetail ){
                        // Throttle refreshes unless the download has finished
                        if( lastUpdateTime != 0 && System.currentTimeMillis() - lastUpdateTime < 2000 && mProgress != 100 ) return;
                        lastUpdateTime = System.currentTimeMillis();
                        // The timer is reset before this task-id check, so an update for another
                        // task also starts a new 2 s window.
                        if( !mTaskDetailAdapter.getTaskId().equalsIgnoreCase( mTaskId ) ) return;

                        String mPath = intent.getStringExtra( TaskDefine.PATH );

                        // Reloads this task's detail rows, then sets the progress of the row whose
                        // path matches PATH ignoring case.
                        list = mTaskDBHelper.getTaskDetailInfo(true, mTaskId);
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getPath().equalsIgnoreCase(mPath)) {
                                if ( mProgress == -1 ) {
                                    list.get(i).setProgress( 100 );
                                } else {
                                    list.get(i).setProgress( mProgress );
                                }
                                break;
                            }
                        }

                        // The current item is the first detail whose isComplete is "false", taken
                        // from getTaskDetailInfo(true) without a task id; it is null when there is
                        // none.
                        ArrayList<TaskInfo> details = mTaskDBHelper.getTaskDetailInfo(true);
                        TaskInfo currentDetail = null;
                        for( int i = 0; i < details.size(); i++ ){
                            if( details.get( i ).getIsComplete().equalsIgnoreCase("false") ){
                                currentDetail = details.get( i );
                                break;
                            }
                        }
                        mTaskDetailAdapter.setCurrentDetailItem( currentDetail );
                        mTaskDetailAdapter.setIsDownloadTask( true );
                        mTaskDetailAdapter.setList( list );
                        mTaskDetailAdapter.notifyDataSetChanged();
                    }else{

                        // List mode reloads every task from the database rather than patching a
                        // single row.
                        if( lastUpdateTime != 0 && System.currentTimeMillis() - lastUpdateTime < 5000 && mProgress != 100 ) return;
                        lastUpdateTime = System.currentTimeMillis();

                        mTaskAdapter.setList( mTaskDBHelper.getTaskInfo(true) );
                        mTaskAdapter.notifyDataSetChanged();
                    }
                }

                if( action.equalsIgnoreCase( TaskDefine.TASK_DETAIL ) ){
                    isDetail = true;

                    String mTaskId = intent.getStringExtra(TaskDefine.TASK_ID);
                    // The position defaults to 1 when missing and is kept in the inherited
                    // mTaskPosition.
                    mTaskPosition = intent.getIntExtra( TaskDefine.POSITION, 1 );

                    list = mTaskDBHelper.getTaskDetailInfo(true, mTaskId);

                    // A null result from the database becomes an empty list, so the adapter and
                    // the loop below always get a list.
                    if( list == null ) list = new ArrayList<>();

                    mTaskDetailAdapter = new TaskDetailAdapter( list, true, mTaskId );

                    TaskInfo currentDetail = null;
                    for( int i = 0; i < list.size(); i++ ){
                        if( list.get( i ).getIsComplete().equalsIgnoreCase("false") ){
                            currentDetail = list.get( i );
                            break;
                        }
                    }
                    mTaskDetailAdapter.setCurrentDetailItem( currentDetail );

                    // Swaps the adapter, so the same RecyclerView shows detail rows until
                    // NAVIGATION_BACK.
                    download_task_recycler_view.setAdapter(mTaskDetailAdapter);
                }

                if( action.equalsIgnoreCase( TaskDefine.NAVIGATION_BACK ) ) {
                    if ( isDetail ) {
                        // Back from detail shows the toolbar again, drops the detail adapter and
                        // reloads the task list; back from the list closes the activity.
                        TaskUIContainer.task_toolbar_container.animate()
                                .translationY(0)
                                .setInterpolator(new DecelerateInterpolator(2.f))
                                .start();
                        mTaskDetailAdapter = null;
                        isDetail = false;
                        mTaskAdapter.setList( mTaskDBHelper.getTaskInfo(true) );
                        download_task_recycler_view.setAdapter( mTaskAdapter );
                    } else {
                        getActivity().finish();
                    }
                }

                if( action.equalsIgnoreCase( "update_task_title" ) ) {
                    if ( isDetail ) {
                        ( (TaskUIContainer) getActivity() ).setShowMenuClear( false );

                        mTaskDetailAdapter.setIsDownloadTask( true );
                        mTaskDetailAdapter.setList( mTaskDetailAdapter.getList() );
                    } else {
                        ( (TaskUIContainer) getActivity() ).setShowMenuClear( true );

                        // In list mode the title is refreshed by broadcasting title_update with
                        // isDownload true.
                        Intent _intent = new Intent( "title_update" );
                        _intent.putExtra( "isDownload", true );
                        getActivity().sendBroadcast( _intent );
                    }
                }

                if( action.equalsIgnoreCase( "clear_task" ) ){
                    mTaskAdapter.clearFinishedTask();
                }

                if ( action.equalsIgnoreCase( TaskDefine.DOWNLOAD_ERROR ) ) {
                    String errorMessage = intent.getStringExtra( TaskDefine.ERROR_MESSAGE );
                    String fileName = intent.getStringExtra( TaskDefine.FILE_NAME );

                    // Errors without a message are ignored.
                    if ( errorMessage != null ) {
                        errorHandle( errorMessage, fileName );
                    }
                }
            }
        };

        getActivity().registerReceiver( mReceiver, filter );
    }

    /**
     * Parses the error text as JSON, where success defaults to "false" and error_code to "0000";
     * only code "5041" shows a dialog, whose OK button simply closes it. Text that is not valid
     * JSON is only printed as a stack trace.
     */
    private void errorHandle( String response, String fileName ) {
        try {
            JSONObject jsonObject = new JSONObject( response );

            if ( jsonObject.optString( "success", "false" ).equals( "false" ) ) {

                switch ( jsonObject.optString( "error_code", "0000" ) ) {
                    case "5041":
                        new AlertDialog.Builder( getActivity() )
                                .setMessage(getString( R.string.error_message_of_download ) )
                                .setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                        break;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
