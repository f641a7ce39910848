/*
 * Shows a grid of local photos for either a keyword search (when the "albumPath" argument equals
 * the ALL_PHOTO string) or a single album, and lets the user select items to upload, copy, move,
 * rotate, share, delete or rename them. Menu commands arrive as integer codes through
 * passDataToFragment(int). That method stores the code in mMenuActionType, switches the adapter
 * into multi- or single-choice check mode and sets the floating button icons. A later tap on a
 * floating button goes through fabAction, which reads the checked items from the adapter and
 * dispatches on that stored code. RefreshTask reloads the list off the UI thread and swaps the
 * adapter list when done, while selection state lives on the shared ItemFile objects.
 */
package com.velveza.aifoto.fragments;

import android.content.Intent;
import android.content.res.Configuration;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velveza.aifoto.Global;
import com.velveza.aifoto.MainActivity;
import com.velveza.aifoto.R;
import com.velveza.aifoto.SearchActivity;
import com.velveza.aifoto.beans.BroadcastType;
import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.beans.Order;
import com.velveza.aifoto.recyclerview.fastscroller.CustomRecyclerViewFastScroller;
import com.velveza.aifoto.utilities.UtilAlbumEditor;
import com.velveza.aifoto.utilities.UtilImageCopyMove;
import com.velveza.aifoto.utilities.UtilImageDelete;
import com.velveza.aifoto.utilities.UtilImageRename;
import com.velveza.aifoto.utilities.UtilImageShare;
import com.velveza.library.SDAuthenticationHelper;
import com.velveza.library.login.AbstractAsyncTask;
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
 * Relies on FragmentRootSearch for the floating button fields, mCheckMode, mSingleChoiceMode,
 * mCheckAll, mMenuActionType, mActionPathQueue, mLocalTool and the image loader fields, none of
 * which are declared in this class.
 */
public class FragmentOfflinePhotoSearch extends FragmentRootSearch {
    private CustomRecyclerViewFastScroller mFastScroller;
    /**
     * Id of the last floating button pressed, written at the top of fabAction so that
     * ACTION_DO_SAVED_ACTION can replay the same tap once SD authorization is done; only the three
     * action buttons are replayed.
     */
    private int mSavedFabId;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View mFragmentView;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private PhotoAdapter mPhotoAdapter;

    private Global mGlobal;
    /**
     * The latest refresh task; a new one is created for each refresh because an AsyncTask instance
     * can be executed only once.
     */
    private RefreshTask mRefreshTask;
    /**
     * Sort column name handed to every mLocalTool query; init replaces this default with the
     * stored offline order before the first load.
     */
    private String mOrder = Order.OFFLINE_ORDER._name.name();
    private boolean isAsc = true;

    /**
     * Per-file upload entries filled by buildUploadList; code 19 iterates it, so buildUploadList
     * must have run before that code arrives.
     */
    private ArrayList<TaskInfo> mUploadList;

    /**
     * Shared refresh entry point: swipe gestures, codes 18 and 23-26 call it directly, and the
     * rotate, delete and rename utilities receive it as their completion callback.
     */
    private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Starts a new task only when there is none yet or the current one is not reported as
            // running, so repeated triggers do not stack background reloads.
            if (mRefreshTask == null || !mRefreshTask.getStatus().equals(AbstractAsyncTask.Status.RUNNING)) {
                mRefreshTask = new RefreshTask();
                mRefreshTask.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mFragmentView = inflater.inflate(R.layout.layout_fragment, container, false);
        // Order matters: init loads the stored sort before setListView queries with it, findViews
        // must fill the view fields before setViews and setListView use them, and the layout
        // manager from setViews must exist before the adapter is attached.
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
        // The application object is kept so RefreshTask and code 19 can read strings and the
        // online target path from it.
        mGlobal = (Global) getActivity().getApplicationContext();
        mOrder = getOfflineDefinedOrder();
        isAsc = getDefineAsc();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ((GridLayoutManager)mLayoutManager).setSpanCount(getPhotoLines());
        if(mPhotoAdapter!=null){
            // Rebinding is needed because onBindViewHolder sizes each cell from
            // getPhotoLayoutWidth, which changes along with the column count.
            mPhotoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fills the inherited floating button fields; the camera and cancel icons are fixed here,
     * while the action1 icon is set per menu code in passDataToFragment.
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
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.main_list);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
    }

    private void setFABListener() {
        // One listener serves all five buttons; fabAction tells them apart by view id.
        View.OnClickListener mOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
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

    private void setRecyclerViewManager(){
        // Column count comes from getPhotoLines, the same value used again on configuration
        // changes.
        mLayoutManager = new GridLayoutManager(getActivity(), getPhotoLines());
        // Tells RecyclerView its own size does not depend on adapter contents, so item changes
        // need no full relayout.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
    }

    private void setListView() {
        ArrayList<ItemFile> list = new ArrayList<ItemFile>();
        // The fragment arguments must hold "albumPath"; a null value would throw at the comparison
        // below.
        String albumPath = getArguments().getString("albumPath");
        if(albumPath.equalsIgnoreCase(getActivity().getString(R.string.ALL_PHOTO))){
            // The search keyword is read from the static SearchActivity.mKeyword field; this first
            // load runs synchronously on the UI thread, unlike RefreshTask.
            list =  mLocalTool.getSearchPhotos(SearchActivity.mKeyword, mOrder, isAsc);
        }else{
            list =  mLocalTool.getPhoto(albumPath, "", mOrder, isAsc);
        }
        mPhotoAdapter  = new PhotoAdapter(list);
        // Stable ids must be enabled before setAdapter, because RecyclerView rejects the change
        // once the adapter has observers.
        mPhotoAdapter.setHasStableIds(true);
        mRecyclerView.setAdapter(mPhotoAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // The fast scroller is bound to the recycler before onListScroll is added, since
        // onScrolled moves its handle on every scroll.
        mFastScroller.setRecyclerView(mRecyclerView);
        mRecyclerView.addOnScrollListener(onListScroll);
    }

    /**
     * Checks every entry whose photo path matches the given item ignoring case, so duplicate paths
     * are all checked. Entries that are already checked stay checked, and the total is recounted
     * once at the end.
     */
    @Override
    public void passDataToFragment(ItemFile item) {
        for(int i=0;i<mPhotoAdapter.getList().size();i++){
            if (item.getPhotoPath().equalsIgnoreCase(mPhotoAdapter.getList().get(i).getPhotoPath())) {
                mPhotoAdapter.getList().get(i).setChecked(true);
                mPhotoAdapter.notifyItemChanged(i);
            }
        }
        updateCheckCount(mPhotoAdapter.getList());
    }

    @Override
    public void passDataToFragment(int value) {
        super.passDataToFragment(value);
        // Replays the button tap saved in mSavedFabId after SD authorization completes; the camera
        // and cancel buttons are not replayed.
        if (value == SDAuthenticationHelper.ACTION_DO_SAVED_ACTION){
            switch (mSavedFabId) {
            case R.id.fab_action1:
                fab_action1.performClick();
                break;
            case R.id.fab_action2:
                fab_action2.performClick();
                break;
            case R.id.fab_action3:
                fab_action3.performClick();
                break;
            default:
                break;
            }
        }else{
            // While in check mode, code 29 is ignored, code 7 toggles select-all and keeps the
            // mode, and any other code first leaves check mode and clears all selections before it
            // is handled below.
            if (mCheckMode) {
                if (value == 29) {
                    return;
                } else if (value == 7) {
                    // Toggle selection of all items.
                    setCheckAll(!mCheckAll);
                    // setCheckAll(!mCheckAll) flips the inherited flag first, and the adapter then
                    // copies that flag onto every item.
                    mPhotoAdapter.setCheckAll();
                    return;
                } else {
                    setCheckMode(false);
                    setSingleChoiceMode(false);
                    mPhotoAdapter.resetCheckMode();
                    mSwipeRefreshLayout.setEnabled(true);
                }
            }
            // Stored so that the next floating button tap in fabAction knows which operation to
            // perform.
            mMenuActionType = value;
            setFabActionType(value);
            switch (value) {
            // Codes 2, 3, 4, 6 and 10 enter multi-choice mode with the action1 icon set to upload,
            // copy, move, share or delete. Pull-to-refresh is disabled so a reload cannot replace
            // the list while items are being selected.
            case 2:
                setCheckMode(true);
                setSingleChoiceMode(false);
                // Every visible cell must rebind to show its check box, which onBindViewHolder
                // draws only in check mode.
                mPhotoAdapter.notifyDataSetChanged();
                fab_action1.setIcon(R.drawable.fab_upload);
                mSwipeRefreshLayout.setEnabled(false);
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
            // Rotate mode sets no icon here; fabAction maps action1, action2 and action3 to 270,
            // 180 and 90 degrees, and the adapter blocks video and GIF items from being selected.
            case 5:
                setCheckMode(true);
                setSingleChoiceMode(false);
                mPhotoAdapter.notifyDataSetChanged();
                mSwipeRefreshLayout.setEnabled(false);
                break;
            case 6:
                setCheckMode(true);
                setSingleChoiceMode(false);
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
            // Single-choice mode; fabAction renames only the first checked item.
            case 14:
                setCheckMode(true);
                setSingleChoiceMode(true);
                mPhotoAdapter.notifyDataSetChanged();
                mSwipeRefreshLayout.setEnabled(false);
                break;
            case 18:
                onSwipeToRefresh.onRefresh();
                break;

            // Order by name.
            case 23:
                // Codes 23-26 choose the sort column and direction, then reload; for example, 26
                // gives _mTime descending and 23 gives _name ascending.
                mOrder = Order.OFFLINE_ORDER._name.name();
                isAsc = true;
                onSwipeToRefresh.onRefresh();
                break;
            case 24:
                mOrder = Order.OFFLINE_ORDER._name.name();
                isAsc = false;
                onSwipeToRefresh.onRefresh();
                break;

            // Order by time.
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

            case 16:
                // Codes 16 and 17 act on mActionPathQueue, which fabAction stored for menu codes 3
                // and 4 before broadcasting for a target. The action type must be set on the
                // shared instance before imageCopyMove runs.
                UtilImageCopyMove.getInstance(getActivity()).setActionType(UtilImageCopyMove.TYPE_COPY);
                UtilImageCopyMove.getInstance(getActivity()).imageCopyMove(mActionPathQueue);
                break;
            case 17:
                UtilImageCopyMove.getInstance(getActivity()).setActionType(UtilImageCopyMove.TYPE_MOVE);
                UtilImageCopyMove.getInstance(getActivity()).imageCopyMove(mActionPathQueue);
                break;
            case 19:
                // Every pending upload entry gets the online target path from Global before the
                // upload helper is started; the toast reports how many files were queued.
                for (int i = 0; i < mUploadList.size(); i++) {
                    mUploadList.get(i).setTargetPath(mGlobal.getOnlineTargetPath());
                }
                Toast.makeText(
                        getActivity(),
                        getActivity().getString(R.string.ADD_TO_TASK_UPLOAD,
                                mUploadList.size()), Toast.LENGTH_SHORT).show();
                UploadHelper.getInstance(getActivity()).startUpload();
                break;
            case 29:
                String albumPath = getArguments().getString("albumPath");
                // Code 29 outside check mode reloads only the fragment showing the
                // UPDATE_DOWNLOAD_TARGET album, with the same running-task guard as
                // onSwipeToRefresh.
                if (MainActivity.UPDATE_DOWNLOAD_TARGET.equalsIgnoreCase(albumPath) && !mCheckMode) {
                    if (mRefreshTask == null || !mRefreshTask.getStatus().equals(AbstractAsyncTask.Status.RUNNING)) {
                        mRefreshTask = new RefreshTask();
                        mRefreshTask.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                break;
            case 21:
                // Code 21 looks up this album's record and uses the first result; a null or empty
                // result does nothing.
                ArrayList<ItemFile> tmp = mLocalTool.getSpecificAlbum(getArguments().getString("albumPath"), mOrder, true);
                if(tmp!=null && tmp.size()>0){
                    ItemFile specificItem = tmp.get(0);
                    // Albums outside primary external storage that still need authorization get
                    // the instruction dialog instead of the editor.
                    if( !specificItem.getPath().startsWith(Environment.getExternalStorageDirectory().toString()) && SDAuthenticationHelper.getInstance(getActivity()).isNeededToGetAuthorization(specificItem.getPath())){
                        SDAuthenticationHelper.getInstance(getActivity()).showInstructionAuthDialog(specificItem.getPath());
                    }else{
                        UtilAlbumEditor.showEditAlbumDialog(getActivity(), specificItem, null);
                    }
                }
                break;
            default:
                break;
            }
        }
    }

    @Override
    protected void fabAction(int id) {
        // Saved before anything else so an authorization dialog raised below can later be answered
        // by replaying this tap.
        mSavedFabId = id;
        ArrayList<ItemFile> list = mPhotoAdapter.getList();
        ArrayList<String> mQueue = new ArrayList<String>();
        // The superclass handles the tap first; the switch below runs only when the adapter has a
        // list.
        super.fabAction(id);
        if (list != null) {
            switch (id) {
            case R.id.fab:
                String albumPath = getArguments().getString("albumPath");
                // Asks the host to open the camera for this album through a broadcast carrying the
                // album path.
                Intent intent = new Intent("aifoto_navigate");
                intent.putExtra("action", BroadcastType.ACTION.go_camera.name());
                intent.putExtra("albumPath", albumPath);
                getActivity().sendBroadcast(intent);
                break;
            case R.id.fab_action1:
                // Cleared by the first path that needs SD authorization, which cancels the whole
                // batch.
                boolean authPass = true;
                switch (mMenuActionType) {
                case 2:
                    // The upload helper's static cookie and host are set from WebServer before any
                    // task is built.
                    UploadHelper.setCookie(WebServer.getCookie());
                    UploadHelper.setHost(WebServer.getIpUrl());
                    this.buildUploadList();
                    break;
                case 3:
                    // Collects the checked photo paths in list order; the same collection step
                    // repeats for each menu code below.
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getChecked()) {
                            mQueue.add(list.get(i).getPhotoPath());
                        }
                    }
                    if (mQueue.size() > 0) {
                        for(int i=0;i<mQueue.size();i++){
                            // A path stops the batch only if the helper says it needs
                            // authorization and it is not under primary external storage; only the
                            // first such path gets a dialog.
                            if(SDAuthenticationHelper.getInstance(getActivity()).isNeededToGetAuthorization(mQueue.get(i)) && !mQueue.get(i).startsWith(Environment.getExternalStorageDirectory().toString())){
                                authPass = false;
                                SDAuthenticationHelper.getInstance(getActivity()).showInstructionAuthDialog(mQueue.get(i));
                                break;
                            }
                        }
                        if(authPass){
                            // The queue is kept for code 16, and the broadcast with type 3 asks
                            // the host to pick a target folder first.
                            mActionPathQueue = mQueue;
                            Intent intent_copy = new Intent("action_filter");
                            intent_copy.putExtra("action", BroadcastType.ACTION.set_target_document.name());
                            intent_copy.putExtra("type", 3);
                            getActivity().sendBroadcast(intent_copy);
                        }
                    }
                    break;
                case 4:
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getChecked()) {
                            mQueue.add(list.get(i).getPhotoPath());
                        }
                    }
                    if (mQueue.size() > 0) {
                        for(int i=0;i<mQueue.size();i++){
                            if(SDAuthenticationHelper.getInstance(getActivity()).isNeededToGetAuthorization(mQueue.get(i)) && !mQueue.get(i).startsWith(Environment.getExternalStorageDirectory().toString())){
                                authPass = false;
                                SDAuthenticationHelper.getInstance(getActivity()).showInstructionAuthDialog(mQueue.get(i));
                                break;
                            }
                        }
                        if(authPass){
                            // Same flow as copy, but type 4 leads to code 17, which moves the
                            // files.
                            mActionPathQueue = mQueue;
                            Intent intent_move = new Intent("action_filter");
                            intent_move.putExtra("action", BroadcastType.ACTION.set_target_document.name());
                            intent_move.putExtra("type", 4);
                            getActivity().sendBroadcast(intent_move);
                        }
                    }
                    break;
                case 5:
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getChecked()) {
                            mQueue.add(list.get(i).getPhotoPath());
                        }
                    }
                    if (mQueue.size() > 0) {
                        for(int i=0;i<mQueue.size();i++){
                            if(SDAuthenticationHelper.getInstance(getActivity()).isNeededToGetAuthorization(mQueue.get(i)) && !mQueue.get(i).startsWith(Environment.getExternalStorageDirectory().toString())){
                                authPass = false;
                                SDAuthenticationHelper.getInstance(getActivity()).showInstructionAuthDialog(mQueue.get(i));
                                break;
                            }
                        }
                        if(authPass){
                            // mUtilImageRotate is inherited; the refresh callback reloads the grid
                            // once rotation finishes.
                            mUtilImageRotate.imageRotate(onSwipeToRefresh, 270, mQueue);
                        }
                    }
                    break;
                case 6:
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getChecked()) {
                            mQueue.add(list.get(i).getPhotoPath());
                        }
                    }
                    if (mQueue.size() > 0) {
                        // Sharing needs no authorization check and runs whenever at least one item
                        // is checked.
                        UtilImageShare.imageShare(getActivity(), mQueue);
                    }
                    break;
                case 10:
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getChecked()) {
                            mQueue.add(list.get(i).getPhotoPath());
                        }
                    }
                    if (mQueue.size() > 0) {
                        for(int i=0;i<mQueue.size();i++){
                            if(SDAuthenticationHelper.getInstance(getActivity()).isNeededToGetAuthorization(mQueue.get(i)) && !mQueue.get(i).startsWith(Environment.getExternalStorageDirectory().toString())){
                                authPass = false;
                                SDAuthenticationHelper.getInstance(getActivity()).showInstructionAuthDialog(mQueue.get(i));
                                break;
                            }
                        }
                        if(authPass){
                            // The refresh listener is handed over so the grid reloads after
                            // deletion.
                            UtilImageDelete.imageDelete(getActivity(), mQueue, onSwipeToRefresh);
                        }
                    }
                    break;
                case 14:
                    // Acts on the first checked item only, because of the break below. The
                    // authorization test here uses getPath, not getPhotoPath.
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getChecked()) {
                            if (SDAuthenticationHelper.getInstance(getActivity()).isNeededToGetAuthorization(list.get(i).getPath()) && !list.get(i).getPath().startsWith(Environment.getExternalStorageDirectory().toString())) {
                                SDAuthenticationHelper.getInstance(getActivity()).showInstructionAuthDialog(list.get(i).getPath());
                            } else {
                                UtilImageRename.getInstance(getActivity()).showRenameDialog(getActivity(), list.get(i), onSwipeToRefresh);
                            }
                            break;
                        }
                    }
                    break;
                }
                break;
            case R.id.fab_action2:
                switch (mMenuActionType) {
                // action2 only acts in rotate mode, turning checked images by 180 degrees after
                // the same authorization check.
                case 5:
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getChecked()) {
                            mQueue.add(list.get(i).getPhotoPath());
                        }
                    }
                    if (mQueue.size() > 0) {
                        boolean rotatePass = true;
                        for(int i=0;i<mQueue.size();i++){
                            if(SDAuthenticationHelper.getInstance(getActivity()).isNeededToGetAuthorization(mQueue.get(i)) && !mQueue.get(i).startsWith(Environment.getExternalStorageDirectory().toString())){
                                rotatePass = false;
                                SDAuthenticationHelper.getInstance(getActivity()).showInstructionAuthDialog(mQueue.get(i));
                                break;
                            }
                        }
                        if(rotatePass){
                            mUtilImageRotate.imageRotate(onSwipeToRefresh, 180, mQueue);
                        }
                    }
                    break;
                default:
                    break;
                }
                break;
            case R.id.fab_action3:
                switch (mMenuActionType) {
                // action3 only acts in rotate mode, turning checked images by 90 degrees.
                case 5:
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getChecked()) {
                            mQueue.add(list.get(i).getPhotoPath());
                        }
                    }
                    if (mQueue.size() > 0) {
                        boolean rotatePass = true;
                        for(int i=0;i<mQueue.size();i++){
                            if(SDAuthenticationHelper.getInstance(getActivity()).isNeededToGetAuthorization(mQueue.get(i)) && !mQueue.get(i).startsWith(Environment.getExternalStorageDirectory().toString())){
                                rotatePass = false;
                                SDAuthenticationHelper.getInstance(getActivity()).showInstructionAuthDialog(mQueue.get(i));
                                break;
                            }
                        }
                        if(rotatePass){
                            mUtilImageRotate.imageRotate(onSwipeToRefresh, 90, mQueue);
                        }
                    }
                    break;
                default:
                    break;
                }
                break;
            }
        }
    }

    /**
     * Builds one parent task and one child per checked photo, all sharing a random task id, and
     * registers each with UploadHelper. For example, 3 checked photos give a parent with child
     * count "3" and three children marked "-1".
     */
    private void buildUploadList() {
        mUploadList = new ArrayList<TaskInfo>();
        ArrayList<ItemFile> list = mPhotoAdapter.getList();
        String mTaskId = String.valueOf(UUID.randomUUID());
        TaskInfo mTaskInfo = new TaskInfo();
        // The parent's child count is the checked total taken before the loop, so it matches the
        // number of children added below.
        mTaskInfo.setChildCount(String.valueOf(getCheckedCount(list)));
        mTaskInfo.setFileName("Task 1");
        mTaskInfo.setIsComplete("false");
        mTaskInfo.setIsDownload("false");
        mTaskInfo.setMTime(String.valueOf(System.currentTimeMillis()));
        mTaskInfo.setPath("");
        mTaskInfo.setTargetPath("");
        mTaskInfo.setTaskId(mTaskId);
        mTaskInfo.setProgress(0);
        UploadHelper.getInstance(getActivity()).addTaskList(mTaskInfo);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getChecked()) {
                ItemFile item = new ItemFile();
                item = list.get(i);
                TaskInfo mTaskDetailInfo = new TaskInfo();
                mTaskDetailInfo.setChildCount("-1");
                mTaskDetailInfo.setFileName(item.getName());
                mTaskDetailInfo.setIsComplete("false");
                mTaskDetailInfo.setIsDownload("false");
                // Each child's time is offset by its list index, which keeps the values distinct
                // and ordered even within one millisecond.
                mTaskDetailInfo.setMTime(String.valueOf(System.currentTimeMillis()
                        + i));
                mTaskDetailInfo.setPath(item.getPhotoPath());
                mTaskDetailInfo.setTaskId(mTaskId);
                mTaskDetailInfo.setProgress(0);
                this.mUploadList.add(mTaskDetailInfo);
                UploadHelper.getInstance(getActivity()).addDetailList(mTaskDetailInfo);
            }
        }
        // Only a non-empty batch asks the host for a target folder (type 2); code 19 then stamps
        // that target and starts the upload.
        if (mUploadList.size() > 0) {
            Intent intent_upload = new Intent("action_filter");
            intent_upload.putExtra("action", BroadcastType.ACTION.set_target_document.name());
            intent_upload.putExtra("type", 2);
            getActivity().sendBroadcast(intent_upload);
        }
    }


    private class RefreshTask extends AsyncTask<Void, Void, Void> {
        private ArrayList<ItemFile> mResultList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner is forced on only for the first load with no adapter; a swipe gesture
            // shows its own spinner. The call is posted so it runs after the layout is ready.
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
            ArrayList<ItemFile> list = new ArrayList<ItemFile>();
            // The media store is rescanned before querying, so newly added or changed files show
            // up.
            mLocalTool.reloadMediaStore(getActivity());
            String albumPath = getArguments().getString("albumPath");
            // Reads mOrder and isAsc at run time, so a sort code set just before onRefresh is
            // applied to this load.
            if(albumPath.equalsIgnoreCase(mGlobal.getString(R.string.ALL_PHOTO))){
                list = mLocalTool.getSearchPhotos(SearchActivity.mKeyword, mOrder, isAsc);
            }else{
                list = mLocalTool.getPhoto(albumPath, "", mOrder, isAsc);
            }
            mResultList = list;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // setList also recounts selections when in check mode, so the counter matches the new
            // list.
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
     * Selection state is kept on the ItemFile objects in the list, so the adapter, the select-all
     * toggle and fabAction all read the same flags.
     */
    public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.ViewHolder> {

        public ArrayList<ItemFile> list;

        public PhotoAdapter(ArrayList<ItemFile> list) {
            setList(list);
        }

        /**
         * Replaces the backing list without notifying; callers call notifyDataSetChanged
         * themselves.
         */
        public void setList(ArrayList<ItemFile> list) {
            this.list = list;
            if (mCheckMode) {
                updateCheckCount(list);
            }
        }

        public ArrayList<ItemFile> getList() {
            return this.list;
        }

        /**
         * Clears every checked flag, then rebinds and recounts so the counter drops to zero.
         */
        public void resetCheckMode(){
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
         * Copies mCheckAll onto each item, except in rotate mode (5), where videos and GIFs are
         * forced unchecked. For example, selecting all in rotate mode over 4 photos and 1 GIF
         * checks 4 items.
         */
        public void setCheckAll(){
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    if (mMenuActionType == 5) {
                        if (mMenuActionType == 5) {
                            if (UITool.isVideo(list.get(i).getPhotoPath()) || list.get(i).getPhotoPath().toLowerCase().endsWith(".gif")) {
                                list.get(i).setChecked(false);
                            } else {
                                list.get(i).setChecked(mCheckAll);
                            }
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
            // The id is the hash of the photo path, so it follows the file rather than its
            // position when the list is reordered.
            return list.get(position).getPhotoPath().hashCode();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_photo, viewGroup, false);
            final ViewHolder vhPhoto = new ViewHolder(view,viewType);
            // Listeners are attached once per holder, so each reads the holder's current layout
            // position at tap time instead of a bound position.
            vhPhoto.mImage.setOnLongClickListener(new View.OnLongClickListener(){

                @Override
                public boolean onLongClick(View v) {
                    int mPos = vhPhoto.getLayoutPosition();
                    ItemFile item = list.get(mPos);
                    if(getActivity()!=null){
                        ((SearchActivity)getActivity()).setCurrentAlbumPath(item.getAlbumPath());
                    }
                    showLongPressMenuDialog(getActivity(), list.get(vhPhoto.getLayoutPosition()));
                    return true;
                }
            });
            vhPhoto.mImage.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    int mPos = vhPhoto.getLayoutPosition();
                    ItemFile item = list.get(mPos);
                    if(getActivity()!=null){
                        ((SearchActivity)getActivity()).setCurrentAlbumPath(item.getAlbumPath());
                    }
                    if (mCheckMode) {
                        if(!mSingleChoiceMode){
                            // In rotate mode, tapping a video or GIF leaves it unchecked, matching
                            // the mask drawn in onBindViewHolder.
                            if (mMenuActionType == 5) {
                                if (UITool.isVideo(item.getPhotoPath()) || item.getPhotoPath().toLowerCase().endsWith(".gif")) {
                                    item.setChecked(false);
                                } else {
                                    item.setChecked(!item.getChecked());
                                }
                            } else {
                                item.setChecked(item.getChecked() ? false : true);
                            }
                        }else{
                            // Single choice first unchecks every checked item. Tapping the already
                            // selected item therefore unchecks it in the loop and re-checks it
                            // below, so it stays selected.
                            for (int i = 0; i < list.size(); i++) {
                                if (list.get(i).getChecked()) {
                                    list.get(i).setChecked(!list.get(i).getChecked());
                                    PhotoAdapter.this.notifyItemChanged(i);
                                }
                            }
                            item.setChecked(item.getChecked() ? false : true);
                        }
                        PhotoAdapter.this.notifyItemChanged(mPos);
                        updateCheckCount(list);
                    } else {
                        Intent intent = new Intent("aifoto_navigate");
                        intent.putExtra("action", BroadcastType.ACTION.go_full.name());
                        // Opens the full viewer through a broadcast; "search" or "album" tells the
                        // receiver which list the item came from.
                        intent.putExtra("type", getArguments().getString("albumPath").equalsIgnoreCase(getActivity().getString(R.string.ALL_PHOTO)) ? "search" : "album");
                        intent.putExtra("item", item);
                        getActivity().sendBroadcast(intent);
                    }
                }
            });
            return vhPhoto;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            if (list != null) {
                ItemFile item = list.get(position);
                // Cells are square, because width and height both come from getPhotoLayoutWidth.
                int height = getPhotoLayoutWidth();
                try{
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getPhotoLayoutWidth(), height);
                    viewHolder.mImage.setLayoutParams(params);
                    RelativeLayout.LayoutParams params_mask = new RelativeLayout.LayoutParams(getPhotoLayoutWidth(), height);
                    viewHolder.layout_mask.setLayoutParams(params_mask);
                }catch(Exception e){
                    e.printStackTrace();
                    height = getPhotoLayoutWidth();
                }
                // Images load from a file URI; loading is paused and resumed by onListScroll
                // during scrolling.
                mImageLoader.displayImage("file://" + item.getPhotoPath(), viewHolder.mImage, mDisplayImageOptions, mAnimateFirstDisplayListener);
                viewHolder.mTitle.setText(item.getName());
                viewHolder.image_count.setText(item.getPhotos());
                // The info row with the image count is shown only for entries whose codec is
                // "dir".
                if(item.getCodec().equalsIgnoreCase("dir")){
                    viewHolder.layout_info.setVisibility(View.VISIBLE);
                }else{
                    viewHolder.layout_info.setVisibility(View.GONE);
                }
                // In check mode the comment badge is hidden; in rotate mode videos and GIFs get a
                // translucent mask and no check box, since they cannot be selected.
                if(mCheckMode){
                    viewHolder.item_comment.setVisibility(View.GONE);
                    if(mMenuActionType==5){
                        if(UITool.isVideo(item.getPhotoPath()) || item.getPhotoPath().toLowerCase().endsWith(".gif")){
                            viewHolder.layout_mask.setVisibility(View.VISIBLE);
                            viewHolder.item_check_box.setVisibility(View.INVISIBLE);
                            viewHolder.layout_mask.setBackgroundColor(getResources().getColor(R.color.white_40));
                        }else{
                            viewHolder.layout_mask.setVisibility(View.INVISIBLE);
                            viewHolder.item_check_box.setVisibility(View.VISIBLE);
                        }
                    }else{
                        viewHolder.layout_mask.setVisibility(View.INVISIBLE);
                        viewHolder.item_check_box.setVisibility(View.VISIBLE);
                    }
                    if(item.getChecked()){
                        viewHolder.item_check_box.setImageResource(R.drawable.ic_file_checked);
                    }else{
                        viewHolder.item_check_box.setImageResource(R.drawable.ic_file_unchecked);
                    }
                }else{
                    viewHolder.item_check_box.setVisibility(View.GONE);
                    viewHolder.layout_mask.setVisibility(View.INVISIBLE);
                    // Outside check mode the comment badge shows when the first comments entry
                    // parses to a positive number.
                    if(item.getComments()!=null && Integer.parseInt(item.getComments()[0])>0){
                        viewHolder.item_comment.setVisibility(View.VISIBLE);
                    }else{
                        viewHolder.item_comment.setVisibility(View.GONE);
                    }
                }
                // Videos and GIFs both get a corner badge, with a GIF icon checked first by file
                // extension.
                if (UITool.isVideo(item.getPhotoPath()) || item.getPhotoPath().toLowerCase().endsWith(".gif")){
                    viewHolder.item_video.setVisibility(View.VISIBLE);
                    if(item.getPhotoPath().toLowerCase().endsWith(".gif")){
                        viewHolder.item_video.setImageResource(R.drawable.ic_gif);
                    }else{
                        viewHolder.item_video.setImageResource(R.drawable.ic_video);
                    }
                }else{
                    viewHolder.item_video.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            // A null list is shown as an empty grid.
            return (list == null) ? 0 : list.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView mTitle;
            public TextView image_count;
            public ImageView mImage;
            public LinearLayout layout_info;
            public LinearLayout layout_mask;

            public ImageView item_check_box;
            public ImageView ic_image_count;
            public ImageView item_video;
            public ImageView item_comment;

            /**
             * Looks up every child view of an item_photo cell once, so binding does not search the
             * view tree again.
             */
            public ViewHolder(View view,int viewType) {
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


    private RecyclerView.OnScrollListener onListScroll = new RecyclerView.OnScrollListener() {
        // The handler queues the hide runnable; scrolling cancels and re-queues it so it fires two
        // seconds after the last movement.
        int mState=0;
        Handler mHandler = new Handler();
        // Hides the fast scroller and FABs after scrolling stops.
        Runnable run = new Runnable(){
            @Override
            public void run(){
                mFastScroller.setVisibility(View.GONE);
                showHideFab(false);
            }
        };
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            switch(newState){
            case RecyclerView.SCROLL_STATE_IDLE:
                // Idle schedules the hide two seconds later and resumes image loading.
                mHandler.postDelayed(run, 2000);
                ImageLoader.getInstance().resume();
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
            case RecyclerView.SCROLL_STATE_SETTLING:
                // Dragging or settling cancels any pending hide, shows the fast scroller, pauses
                // image loading and calls showHideFab(true), the reverse of the runnable's
                // showHideFab(false).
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
            // Progress stays 0 when the scroller has no calculator yet, which puts the handle at
            // the top.
            float scrollProgress = (float) 0;
            ScrollProgressCalculator scrollProgressCalculator = mFastScroller.getScrollProgressCalculator();
            if(scrollProgressCalculator!=null)
                scrollProgress = scrollProgressCalculator.calculateScrollProgress(recyclerView);
            // Each scroll event restarts the two-second hide timer.
            mHandler.removeCallbacks(run);
            mHandler.postDelayed(run, 2000);
            mFastScroller.moveHandleToPosition(scrollProgress);
            if(recyclerView.getChildCount()>0){
                int mPos = ((GridLayoutManager) mLayoutManager).findFirstCompletelyVisibleItemPosition();
                int[] itemCounts = new int[recyclerView.getChildCount()>getPhotoLines()?recyclerView.getChildCount():getPhotoLines()];
                View view = ((GridLayoutManager) mLayoutManager).findViewByPosition(((GridLayoutManager) mLayoutManager).findFirstCompletelyVisibleItemPosition());
                // Pull-to-refresh is only allowed when the list is scrolled to the very top.
                if(view!=null){
                    int mTop = view.getTop();
                    // Pull-to-refresh is on only when item 0 is the first fully visible item and
                    // its top is not below the list edge; for example mPos 0 with top 0 enables
                    // it, mPos 3 disables it. With no fully visible item it is disabled, and an
                    // empty grid enables it.
                    if(mTop>0 || mPos>0){
                        mSwipeRefreshLayout.setEnabled(false);
                    }else{
                        mSwipeRefreshLayout.setEnabled(true);
                    }
                }else{
                    mSwipeRefreshLayout.setEnabled(false);
                }
            }else{
                mSwipeRefreshLayout.setEnabled(true);
            }
        }
    };

}
