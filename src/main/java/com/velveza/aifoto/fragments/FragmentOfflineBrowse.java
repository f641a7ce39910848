/*
 * Lists the files under external storage and an optional secondary storage in a staggered photo
 * grid, grouping everything below the shown folder by its first path segment into one "dir" tile
 * that carries a count. onCreateView wires the views, builds the root listing synchronously, and
 * registers a receiver for back navigation. Tapping a folder tile pushes the current list and both
 * folder paths onto three parallel stacks, then rebuilds the grid from that subfolder. Back
 * broadcasts and some action types pop those stacks together. Every buildTree call also overwrites
 * currentFolder and currentSecondaryFolder, which the adapter reads to compute paths and titles.
 */
package com.velveza.aifoto.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveza.aifoto.R;
import com.velveza.aifoto.beans.ItemFile;
import com.velveza.ui.utilities.UITool;
import com.velveza.ui.widgets.CustomFloatingActionButton;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;

/**
 * The FAB fields, mContext, mCheckMode, mSingleChoiceMode, mLocalTool, mImageLoader and the
 * check-mode setters are inherited from FragmentRoot rather than declared here.
 */
public class FragmentOfflineBrowse extends FragmentRoot{

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private PhotoAdapter mPhotoAdapter;
    private View mFragmentView;
    private LinearLayout mTopIndicator;
    /**
     * Folder whose contents are shown. buildTree rewrites it on every call, and the adapter strips
     * it from album paths to get subfolder names.
     */
    private String currentFolder;
    /**
     * Secondary-storage counterpart of currentFolder. It is null after buildTree runs on a
     * non-null root without secondary storage.
     */
    private String currentSecondaryFolder;
    private BroadcastReceiver mReceiver;

    // layout
    private RecyclerView.LayoutManager mLayoutManager;

    public FragmentOfflineBrowse() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);

        // attachToRoot is false because the fragment hands this view back to the framework, which
        // attaches it itself.
        mFragmentView = inflater.inflate(R.layout.layout_fragment,container,false);

        // The order matters: views must be found before setViews and setListView use them, and
        // setListView creates mPhotoAdapter, which the receiver and RefreshTask later rely on.
        findViews(mFragmentView);
        setViews();
        setListView();
        setReceiver();
        return mFragmentView;
    }

    private void findViews(View view) {
        fab_take_photo = (CustomFloatingActionButton)view.findViewById(R.id.fab);
        fab_action1 = (CustomFloatingActionButton)view.findViewById(R.id.fab_action1);
        fab_action2 = (CustomFloatingActionButton)view.findViewById(R.id.fab_action2);
        fab_action3 = (CustomFloatingActionButton)view.findViewById(R.id.fab_action3);
        fab_cancel = (CustomFloatingActionButton)view.findViewById(R.id.fab_cancel);

        mTopIndicator = (LinearLayout)view.findViewById(R.id.indicator);
        mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.main_list);
        mRecyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);
    }

    private void setViews() {

        setRecyclerViewManager();

        // Paints the top indicator strip red, distinct from the colours other fragments may use.
        mTopIndicator.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));

        mSwipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_red_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light);

        // A downward swipe at the top of the list runs RefreshTask, which rescans the current
        // folder.
        mSwipeRefreshLayout.setOnRefreshListener(onSwipeToRefresh);
    }

    private void setRecyclerViewManager() {
        // RecyclerView
        if(mContext!=null) {
            // The column count comes from getPhotoLines. mContext is preferred, and getContext()
            // is the fallback when it is still null.
            mLayoutManager = new StaggeredGridLayoutManager(getPhotoLines(mContext), StaggeredGridLayoutManager.VERTICAL);
        }else{
            mLayoutManager = new StaggeredGridLayoutManager(getPhotoLines(getContext()), StaggeredGridLayoutManager.VERTICAL);
        }
        // Declares that item changes never resize the RecyclerView itself, so it can skip relayout
        // of its own bounds.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
    }

    private class RefreshTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Holds the tree built off the UI thread until onPostExecute hands it to the adapter.
         */
        private ArrayList<ItemFile> mResult;
        /**
         * Snapshot of the folder paths taken before the scan, because buildTree overwrites the
         * shared current folders as a side effect.
         */
        private String mFolder;
        private String mSecondaryFolder;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Captured on the UI thread before doInBackground runs, so the scan targets the folder
            // shown when the swipe began.
            mFolder = currentFolder;
            mSecondaryFolder = currentSecondaryFolder;
            mSwipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // When the shown folder is the storage root, the tree is rebuilt with a null root so
            // that secondary storage is merged in again. Any other folder is rescanned alone.
            if(mFolder.equalsIgnoreCase(Environment.getExternalStorageDirectory()+"")) {
                mResult = buildTree(null, "");
            }else{
                mResult = buildTree(mFolder, "");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Restores the snapshot, undoing the values buildTree wrote, so the adapter keeps
            // resolving titles against the folder the user is in.
            currentFolder = mFolder;
            currentSecondaryFolder = mSecondaryFolder;
            // Swaps in the fresh list wholesale. Check state on the old items is not carried over.
            mPhotoAdapter.setList(mResult);
            mPhotoAdapter.notifyDataSetChanged();
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener()
    {
        @Override
        public void onRefresh() {

            // A new task is made for each refresh because an AsyncTask instance may be executed
            // only once.
            RefreshTask rt = new RefreshTask();
            rt.execute();
        }
    };

    private RecyclerView.OnScrollListener onListScroll = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // Image loading is paused while the list is dragged or flinging and resumed once it
            // comes to rest, so decoding does not compete with scrolling.
            switch (newState){
                // 松開
                case RecyclerView.SCROLL_STATE_IDLE: {
                    ImageLoader.getInstance().resume();
                }
                break;
                // 拖動
                case RecyclerView.SCROLL_STATE_DRAGGING: {
                    ImageLoader.getInstance().pause();
                }
                break;
                // 滑行
                case RecyclerView.SCROLL_STATE_SETTLING: {
                    ImageLoader.getInstance().pause();
                }
                break;
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Scrolling up or standing still (dy <= 0) shows the take-photo button, and scrolling
            // down hides it.
            if(dy<=0){
                fab_take_photo.show();
            }else{
                fab_take_photo.hide();
            }

            int [] lastPositions;
            if(mContext!=null) {
                // The array is sized to at least the span count, since
                // findFirstCompletelyVisibleItemPositions writes one entry per span. With 3
                // columns and 2 visible children the length is 3, and with 10 children it is 10.
                lastPositions =  new int[recyclerView.getChildCount()<getPhotoLines(mContext)?getPhotoLines(mContext):recyclerView.getChildCount()];
            }else{
                lastPositions =  new int[recyclerView.getChildCount()<getPhotoLines(getContext())?getPhotoLines(getContext()):recyclerView.getChildCount()];
            }
            ((StaggeredGridLayoutManager)mLayoutManager).findFirstCompletelyVisibleItemPositions(lastPositions);

            // Pull-to-refresh is allowed only while the first span's first fully visible item is
            // position 0, that is, the list is scrolled to the very top.
            if(lastPositions[0] == 0){
                mSwipeRefreshLayout.setEnabled(true);
            }else{
                mSwipeRefreshLayout.setEnabled(false);
            }
        }
    };

    private void setListView() {
        // create the adapter
        ArrayList<ItemFile> list = new ArrayList<>();
        // The root listing is built synchronously on the UI thread. As a side effect it sets
        // currentFolder to the primary storage path before any click handler reads it.
        list = buildTree(null, "");
        mPhotoAdapter = new PhotoAdapter(list);
        mRecyclerView.setAdapter(mPhotoAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Registers the scroll listener that pauses image loading and gates pull-to-refresh.
        mRecyclerView.addOnScrollListener(onListScroll);
    }

    /**
     * These three stacks are always pushed together in the folder click handler and popped
     * together on back, so entry n of each describes the same earlier level.
     */
    private Stack<ArrayList<ItemFile>> mStack = new Stack<>();
    private Stack<String> mPrimaryFolderStack = new Stack<>();
    private Stack<String> mSecondaryFolderStack = new Stack<>();

    /**
     * Builds the tile list for root, or for both storage roots when root is null. keyword is
     * passed straight through to getTree. Entries lying directly in the root stay as file tiles,
     * while deeper entries collapse into one "dir" tile per first path segment.
     */
    private ArrayList<ItemFile> buildTree(String root , String keyword) {
        // Both current folders start as root. For a non-null root the secondary folder is
        // therefore the same path, and for a null root the branch below overwrites them.
        currentFolder = root;
        currentSecondaryFolder = root;

        ArrayList<ItemFile> list = new ArrayList<>();

        // A null root means the top level: primary external storage merged with the path in the
        // SECONDARY_STORAGE environment variable when it is set and non-empty.
        if(root == null){
            //Primary folder
            String primaryPath = Environment.getExternalStorageDirectory() + "";
            currentFolder = primaryPath;
            //Secondary folder
            String secondaryPath = null;
            // getenv is checked for null and empty before use, so without secondary storage
            // secondaryPath stays null and its loop and additions below are skipped.
            if(System.getenv("SECONDARY_STORAGE")!= null && System.getenv("SECONDARY_STORAGE").length()!=0 ){
                secondaryPath = new File(System.getenv("SECONDARY_STORAGE")).getPath();
                currentSecondaryFolder = secondaryPath;
            }

            ArrayList<ItemFile> mPrimaryList = mLocalTool.getTree(primaryPath, keyword);
            ArrayList<ItemFile> mSecondaryList = mLocalTool.getTree(secondaryPath, keyword);

            list = new ArrayList<>();
            ArrayList<ItemFile> mPrimaryFile = new ArrayList<>();
            ArrayList<ItemFile> mSecondaryFolder = new ArrayList<>();
            ArrayList<ItemFile> mSecondaryFile = new ArrayList<>();

            // Each item whose album path differs (ignoring case) from the root lies in a
            // subfolder. It is tagged "dir" and grouped, and the rest are root-level files kept
            // for the end of the list.
            for(int i=0;i<mPrimaryList.size();i++){
                ItemFile item = mPrimaryList.get(i);
                if(!item.getAlbumPath().equalsIgnoreCase(primaryPath)){
                    // 鎖定目錄
                    item.setCodec("dir");

                    boolean group = false;
                    int position = 0;

                    // The first subfolder item seeds the group list. The scan below then matches
                    // it against itself and adds one to the photos value it already carries.
                    if(list.size()==0){
                        list.add(item);
                    }

                    // Compares first path segments relative to the root. With root "/sdcard", the
                    // paths "/sdcard/DCIM/Camera" and "/sdcard/DCIM" both reduce to "DCIM" and
                    // fall in the same group.
                    for(int j=0;j<list.size();j++){
                        String tmp = list.get(j).getAlbumPath().replace(primaryPath + "/", "");
                        if(tmp.contains("/")){
                            tmp = tmp.substring(0,tmp.indexOf("/"));
                        }

                        String tmp_item = item.getAlbumPath().replace(primaryPath + "/", "");
                        if(tmp_item.contains("/")){
                            tmp_item = tmp_item.substring(0,tmp_item.indexOf("/"));
                        }

                        if(tmp.equals(tmp_item)){
                            position = j;
                            group = true;
                            break;
                        }else{
                            group = false;
                        }
                    }

                    // A match increments the count on the group's first item, parsed from its
                    // photos string. A new segment starts its own tile with count "1".
                    if(group){
                        list.get(position).setPhotos(String.valueOf(Integer.parseInt(list.get(position).getPhotos()) + 1));
                    }else{
                        item.setPhotos("1");
                        list.add(item);
                    }
                }else{
                    mPrimaryFile.add(item);
                }
            }

            // Same grouping for secondary storage, kept in its own list so primary and secondary
            // folders with the same name stay separate tiles.
            if(secondaryPath!=null){
                //第二儲存裝置檔案群組
                for(int i=0;i<mSecondaryList.size();i++){
                    ItemFile item = mSecondaryList.get(i);
                    if(!item.getAlbumPath().equalsIgnoreCase(secondaryPath)){
                        // 鎖定目錄
                        item.setCodec("dir");

                        boolean group = false;
                        int position = 0;

                        if(mSecondaryFolder.size()==0){
                            mSecondaryFolder.add(item);
                        }

                        for(int j=0;j<mSecondaryFolder.size();j++){
                            String tmp = mSecondaryFolder.get(j).getAlbumPath().replace(secondaryPath + "/", "");
                            if(tmp.contains("/")){
                                tmp = tmp.substring(0,tmp.indexOf("/"));
                            }

                            String tmp_item = item.getAlbumPath().replace(secondaryPath + "/", "");
                            if(tmp_item.contains("/")){
                                tmp_item = tmp_item.substring(0,tmp_item.indexOf("/"));
                            }

                            if(tmp.equals(tmp_item)){
                                position = j;
                                group = true;
                                break;
                            }else{
                                group = false;
                            }
                        }

                        if(group){
                            mSecondaryFolder.get(position).setPhotos(String.valueOf(Integer.parseInt(mSecondaryFolder.get(position).getPhotos()) + 1));
                        }else{
                            item.setPhotos("1");
                            mSecondaryFolder.add(item);
                        }
                    }else{
                        mSecondaryFile.add(item);
                    }
                }
            }

            // Final order: primary folder groups, then secondary folder groups, then primary root
            // files, then secondary root files.
            if(secondaryPath!=null){
                list.addAll(mSecondaryFolder);
            }
            list.addAll(mPrimaryFile);
            if(secondaryPath!=null){
                list.addAll(mSecondaryFile);
            }

        }else{
            // Below the top level only root is scanned. Secondary storage is not merged here,
            // because each tapped folder lives on just one device.
            ArrayList<ItemFile> mList = mLocalTool.getTree(root, keyword);

            ArrayList<ItemFile> mFolder = new ArrayList<>();
            ArrayList<ItemFile> mFile = new ArrayList<>();

            //一般檔案群組
            for(int i=0;i<mList.size();i++){
                ItemFile item = mList.get(i);
                // Same split as above: entries whose album path equals root are files, and entries
                // in deeper folders are grouped by their first segment below root.
                if(!item.getAlbumPath().equalsIgnoreCase(root)){
                    // 鎖定目錄
                    item.setCodec("dir");

                    boolean group = false;
                    int position = 0;

                    if(mFolder.size()==0){
                        mFolder.add(item);
                    }

                    for(int j=0;j<mFolder.size();j++){
                        String tmp = mFolder.get(j).getAlbumPath().replace(root + "/", "");
                        if(tmp.contains("/")){
                            tmp = tmp.substring(0,tmp.indexOf("/"));
                        }

                        String tmp_item = item.getAlbumPath().replace(root + "/", "");
                        if(tmp_item.contains("/")){
                            tmp_item = tmp_item.substring(0,tmp_item.indexOf("/"));
                        }

                        if(tmp.equals(tmp_item)){
                            position = j;
                            group = true;
                            break;
                        }else{
                            group = false;
                        }
                    }

                    if(group){
                        mFolder.get(position).setPhotos(String.valueOf(Integer.parseInt(mFolder.get(position).getPhotos()) + 1));
                    }else{
                        item.setPhotos("1");
                        mFolder.add(item);
                    }
                }else{
                    mFile.add(item);
                }
            }

            // Folder tiles come first and files follow. The folder list itself becomes the result.
            mFolder.addAll(mFile);
            list = mFolder;
        }
        return list;
    }

    @Override
    public void onDetach() {
        try{
            // Unregistering is wrapped because it throws when the receiver is not registered.
            // Detach still proceeds in that case.
            getActivity().unregisterReceiver(mReceiver);
        }catch(Exception e){
            e.printStackTrace();
        }
        super.onDetach();
    }

    private void setReceiver(){

        // Only broadcasts with this action reach the receiver. The "action" extra then selects the
        // behaviour.
        String mActionNaviation = "fragment_browse_offline";
        IntentFilter filter = new IntentFilter(mActionNaviation);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getStringExtra("action").equalsIgnoreCase("onBack")){

                    // An empty stack means the root listing is shown, so back offers to leave the
                    // app instead of going up.
                    if(mStack.isEmpty()){

                        mAlertMessageController.showLeaveAppConfirmDialog(getString(R.string.LEAVE_APP));

                    }else{
                        // Pops the three stacks in lockstep to restore the previous level's paths
                        // and its list object, including its check states.
                        currentFolder = mPrimaryFolderStack.pop();
                        currentSecondaryFolder = mSecondaryFolderStack.pop();
                        mPhotoAdapter.setList(mStack.pop());
                        mPhotoAdapter.notifyDataSetChanged();
                    }
                }
            }
        };
        getActivity().registerReceiver(mReceiver, filter);
    }

    /****************** check mode *****************/
    @Override
    public void passDataToFragment(int actionType){
        super.passDataToFragment(actionType);

        // Any check mode left from an earlier action is cleared first, so each new action starts
        // with nothing selected.
        if(mCheckMode){
            setCheckMode(false);
            setSingleChoiceMode(false);
            mPhotoAdapter.resetCheckMode();
        }

        mMenuActionType = actionType;
        setFabActionType(actionType);
        switch(actionType){
            // Action types 5, 6 and 10 enable multi-select; only 14 enables single-select. All
            // four rebind the grid so the check boxes appear.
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
            case 14:
                setCheckMode(true);
                setSingleChoiceMode(true);
                mPhotoAdapter.notifyDataSetChanged();
                break;

            // Goes up one level exactly as the back broadcast does. Stack.pop throws
            // EmptyStackException if no level was pushed.
            case 2004:
                // re-set the preveouse path
                currentFolder = mPrimaryFolderStack.pop();
                currentSecondaryFolder = mSecondaryFolderStack.pop();
                mPhotoAdapter.setList(mStack.pop());
                mPhotoAdapter.notifyDataSetChanged();
                break;
            // Discards the top entry of each stack, then restores the one beneath it, going up two
            // levels. It needs at least two pushed levels.
            case 2005:
                mPrimaryFolderStack.pop();
                currentFolder = mPrimaryFolderStack.pop();
                mSecondaryFolderStack.pop();
                currentSecondaryFolder = mSecondaryFolderStack.pop();
                mStack.pop();
                mPhotoAdapter.setList(mStack.pop());
                mPhotoAdapter.notifyDataSetChanged();
                break;
        }
    }

    /************************* Adapter ************************/

    public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.ViewHolder>{

        public class ViewHolder extends RecyclerView.ViewHolder{

            public LinearLayout layout_info;
            public LinearLayout layout_mask;
            public TextView image_count;
            public TextView mTitle;
            public ImageView mImage;
            public ImageView ic_image_count;
            public ImageView item_check_box;
            public ImageView item_video;

            /**
             * viewType is accepted but not used; every cell uses the same item_photo layout.
             */
            public ViewHolder(View view, int viewType){
                super(view);
                layout_info = (LinearLayout)view.findViewById(R.id.layout_info);
                layout_mask = (LinearLayout)view.findViewById(R.id.layout_mask);
                image_count = (TextView)view.findViewById(R.id.image_count);
                mTitle = (TextView)view.findViewById(R.id.title);
                mImage = (ImageView)view.findViewById(R.id.image);
                ic_image_count = (ImageView)view.findViewById(R.id.ic_image_count);

                item_check_box = (ImageView)view.findViewById(R.id.item_check_box);
                item_video = (ImageView)view.findViewById(R.id.item_video);
            }
        }

        /**
         * Tiles currently shown. The click handler pushes this very list object onto mStack before
         * replacing it.
         */
        public ArrayList<ItemFile> list;

        public PhotoAdapter(ArrayList<ItemFile> list){
            this.list = list;
        }

        public void setList(ArrayList<ItemFile> list){
            this.list = list;
        }

        /**
         * Unchecks every checked item, then rebinds all rows so the check boxes and masks
         * disappear.
         */
        public void resetCheckMode(){
            for(int i = 0 ; i < list.size() ; i++){
                if(list.get(i).getChecked()){
                    list.get(i).setChecked(!list.get(i).getChecked());
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder (ViewGroup viewGroup, int viewType){
            final View view = LayoutInflater.from(viewGroup.getContext()).
                    inflate(R.layout.item_photo, viewGroup, false);

            final ViewHolder vhPhoto = new ViewHolder(view, viewType);
            vhPhoto.mImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // getLayoutPosition is read at click time, because the holder is recycled and
                    // creation-time positions go stale.
                    int mPos = vhPhoto.getLayoutPosition();
                    ItemFile item = list.get(mPos);
                    ArrayList<ItemFile> mList = new ArrayList<ItemFile>();

                    if(mCheckMode){
                        // In multi-select the tapped item simply toggles.
                        if(!mSingleChoiceMode){
                            item.setChecked(!item.getChecked());
                        } else{
                            // In single-select every checked item is cleared first. Even a tapped
                            // item that was checked is cleared here and set true again below, so a
                            // tap always leaves exactly the tapped item checked.
                            for(int i=0;i<list.size();i++){
                                if(list.get(i).getChecked()){
                                    list.get(i).setChecked(!list.get(i).getChecked());
                                    notifyItemChanged(i);
                                }
                            }
                            item.setChecked(item.getChecked()?false:true);
                        }
                        notifyItemChanged(mPos);

                    }else{
                        // Outside check mode, a "dir" tile drills into its folder and any other
                        // tile opens full view.
                        if(item.getCodec().equalsIgnoreCase("dir")){
                            // The current list and paths are saved before buildTree runs, since
                            // buildTree overwrites currentFolder and currentSecondaryFolder.
                            mStack.push(list);
                            mPrimaryFolderStack.push(currentFolder);
                            mSecondaryFolderStack.push(currentSecondaryFolder);

                            String mPath;
                            // Rebuilds the child path from the first segment below the matching
                            // root. With currentFolder "/sdcard" and album "/sdcard/DCIM/Camera"
                            // the result is "/sdcard/DCIM". Paths not under currentFolder are
                            // resolved against the secondary folder.
                            if(item.getAlbumPath().contains(currentFolder)){
                                mPath = item.getAlbumPath().replace(currentFolder + "/", "");

                                if(mPath.contains("/")){
                                    mPath = mPath.substring(0,mPath.indexOf("/"));
                                }
                                mPath = currentFolder + "/" + mPath;
                                mList = buildTree(mPath, "");
                            }else{
                                mPath = item.getAlbumPath().replace(currentSecondaryFolder + "/", "");
                                if(mPath.contains("/")){
                                    mPath = mPath.substring(0,mPath.indexOf("/"));
                                }
                                mPath = currentSecondaryFolder + "/" + mPath;
                                mList = buildTree(mPath, "");
                            }

                            setList(mList);
                            notifyDataSetChanged();
                            // Tells the hosting screen that a folder was entered, passing the new
                            // path in the "folder" extra.
                            Intent mIntent = new Intent("aifoto_navigate");
                            mIntent.putExtra("action","browse_next");
                            mIntent.putExtra("folder", mPath);
                            getActivity().sendBroadcast(mIntent);
                        }else{
                            // Asks the host to open full view, passing the album path as "parent"
                            // and the photo path as "path".
                            Intent mIntent = new Intent("aifoto_navigate");
                            mIntent.putExtra("action","go_full");
                            mIntent.putExtra("type","album");
                            mIntent.putExtra("parent",item.getAlbumPath());
                            mIntent.putExtra("path",item.getPhotoPath());
                            getActivity().sendBroadcast(mIntent);
                        }
                    }
                }});
            return vhPhoto;
        }
        @Override
        public void onBindViewHolder (ViewHolder viewHolder, int position){
            // A null list binds nothing, matching getItemCount, which reports zero rows for it.
            if( list != null ) {
                Context mContext = viewHolder.itemView.getContext();
                // Width and height both come from getPhotoLayoutWidth, so each image and its mask
                // are square cells.
                int mHeight = getPhotoLayoutWidth(mContext);
                ItemFile item = list.get(position);

                try{

                    String imgUrl = "file://" + item.getPhotoPath();

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getPhotoLayoutWidth(mContext),
                            mHeight);
                    viewHolder.mImage.setLayoutParams(params);

                    //mask
                    RelativeLayout.LayoutParams params_mask = new RelativeLayout.LayoutParams(getPhotoLayoutWidth(mContext),
                            mHeight);
                    // The selection mask is pinned to the image's top and bottom so it covers
                    // exactly the picture.
                    params_mask.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
                    params_mask.addRule(RelativeLayout.ALIGN_TOP, R.id.image);
                    viewHolder.layout_mask.setLayoutParams(params_mask);

                    mImageLoader.displayImage(imgUrl, viewHolder.mImage, mDisplayImageOptions,mAnimateFirstDisplayListener);
                }catch(Exception e){
                    e.printStackTrace();
                }

                viewHolder.image_count.setText(item.getPhotos());

                if(item.getCodec().equalsIgnoreCase("dir")){
                    viewHolder.layout_info.setVisibility(View.VISIBLE);
                    String mTitle;
                    // Folder titles are the first path segment below whichever current folder
                    // contains the album path. Under "/sdcard", "/sdcard/DCIM/Camera" shows
                    // "DCIM".
                    if(item.getAlbumPath().contains(currentFolder)){
                        mTitle = item.getAlbumPath().replace(currentFolder + "/", "");
                    }else{
                        mTitle = item.getAlbumPath().replace(currentSecondaryFolder + "/", "");
                    }

                    if(mTitle.contains("/")){
                        mTitle = mTitle.substring(0,mTitle.indexOf("/"));
                    }
                    viewHolder.mTitle.setText(mTitle);
                    setTextMarquee(viewHolder.mTitle);
                }else{
                    viewHolder.layout_info.setVisibility(View.GONE);
                    viewHolder.mTitle.setText(item.getName());
                }

                viewHolder.image_count.setText(item.getPhotos());

                // Outside check mode the box is GONE but the mask only INVISIBLE. Both are reset
                // on every bind because holders are reused.
                if(mCheckMode){
                    viewHolder.item_check_box.setVisibility(View.VISIBLE);
                    if(item.getChecked()){
                        viewHolder.item_check_box.setImageResource(R.drawable.ic_action_picture);
                        viewHolder.layout_mask.setVisibility(View.VISIBLE);
                    }else{
                        viewHolder.item_check_box.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_000);
                        viewHolder.layout_mask.setVisibility(View.INVISIBLE);
                    }
                }else{
                    viewHolder.item_check_box.setVisibility(View.GONE);
                    viewHolder.layout_mask.setVisibility(View.INVISIBLE);
                }

                // The video marker depends only on the file path, through UITool.isVideo.
                if(UITool.isVideo(item.getPhotoPath())){
                    viewHolder.item_video.setVisibility(View.VISIBLE);
                }else{
                    viewHolder.item_video.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty rather than failing.
            return list == null ? 0 : list.size();
        }
    }
}
