/*
 * Lets the user pick a destination album or folder on the selected online server and return it to
 * the caller. In tree mode the list is loaded folder by folder through TaskGetTreeList; otherwise
 * one flat album list comes from TaskGetAlbumList. Tree mode applies when
 * MainActivity.currentFragment is a FragmentOnlineBrowse or the "isFromSetting" extra is "true".
 * Opening a folder pushes the shown list, folder id and privilege onto three stacks kept in step,
 * and the first breadcrumb label pops them back. The Done action returns the single checked row's
 * album id and name with result code 2007. Creating an album, reported by activity result 2008 or
 * a broadcast, reloads the current folder.
 */
package com.velveza.aifoto;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveza.aifoto.album_edit.AlbumConfig;
import com.velveza.aifoto.album_edit.AlbumEditor;
import com.velveza.aifoto.beans.BroadcastType;
import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.cgis.CGIController;
import com.velveza.aifoto.fragments.FragmentOnlineBrowse;
import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.library.login.UserPrivilege;
import com.velveza.library.login.WebServer;
import com.velveza.ui.login.ParamHolder;
import com.velveza.ui.utilities.UITool;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;

public class TargetBrowserOnline extends TargetBaseActivity {
    private ImageLoader mImageLoader;
    private UITool.AnimateFirstDisplayListener mAnimateFirstDisplayListener;
    private DisplayImageOptions mDisplayImageOptions;

    private RelativeLayout mLayoutMain;
    private RelativeLayout mToolbarContainer;
    private Toolbar mToolbar;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private TextView mTargetText;
    private OnlineTargetAdapter mTargetAdapter;
    private BroadcastReceiver mReceiver;

    // Browse toolbar
    private ArrayList<String> mBrowseFolderList;
    /**
     * Parent lists saved on each folder entry; its size is the current depth below the root, which
     * the new-album action reads.
     */
    private Stack<ArrayList<ItemFile>> mStack;
    /**
     * Parent folder ids and privileges, pushed and popped together with mStack so the three stacks
     * always hold the same number of entries.
     */
    private Stack<String> mFolderStack;
    private Stack<String> mPrivilegeStack;
    /**
     * Album id of the folder being listed; null means the server root, which buildTree passes as
     * the parent id.
     */
    private String currentFolder;
    /**
     * Privilege of the folder being listed; it starts as MANAGER so the root shows the new-album
     * action, and it is replaced by each entered folder's privilege.
     */
    private String currentPrivilege = UserPrivilege.MANAGER;
    /**
     * Paging, ordering and keyword values sent unchanged with every list request.
     */
    private String mStart = "0";
    private String mLimit = "10000";
    private String mKeyword = "";
    private String mOrder = "name_asc";
    private TextView nav1, nav2, nav3;
    private ImageView ic_nav1, ic_nav2;
    /**
     * Compared case-insensitively with "true"; it selects tree mode even when the browse fragment
     * is not current.
     */
    private String isFromSetting = "false";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_browser);

        // init must run first because it reads the intent and creates the stacks. setBrowseToolBar
        // and setList need the views that findViews binds, since buildTree touches mTargetText.
        init();
        findViews();
        setViews();
        setBrowseToolBar();
        setList();
        setReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is created in onCreate, so it exists here; it only listens while the
        // activity is in the foreground.
        registerReceiver(mReceiver, new IntentFilter("filter_target"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws if the receiver is not registered, so the failure is only
        // logged.
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void init() {
        super.init();

        // When extras exist, the value replaces the "false" default.
        if (getIntent().getExtras() != null) {
            isFromSetting = getIntent().getExtras().getString("isFromSetting");
        }

        mStack = new Stack<>();
        mFolderStack = new Stack<>();
        mPrivilegeStack = new Stack<>();

        mImageLoader = ImageLoader.getInstance();
        // Thumbnails are decoded at the review-image size in both dimensions. status_unknown_press
        // serves for the empty-URI and failure images, and status_loading for the loading image.
        mDisplayImageOptions = UITool.setBitmapOptions(
                getResources().getDimensionPixelSize(R.dimen.camera_review_image_size),
                getResources().getDimensionPixelSize(R.dimen.camera_review_image_size),
                true, true,
                R.drawable.status_unknown_press,
                R.drawable.status_unknown_press,
                R.drawable.status_loading);

        mAnimateFirstDisplayListener = new UITool.AnimateFirstDisplayListener();
    }

    private void findViews() {
        mLayoutMain = (RelativeLayout) findViewById(R.id.local_browser_layout_main);
        mToolbarContainer = (RelativeLayout) findViewById(R.id.local_browser_toolbar_container);
        mToolbar = (Toolbar) findViewById(R.id.local_browser_toolbar);
        mRecyclerView = (RecyclerView) findViewById(R.id.local_browser_recycler_view);
        mTargetText = (TextView) findViewById(R.id.local_browser_target_text);
    }

    private void setViews() {
        setRecyclerViewManager();
    }

    private void setRecyclerViewManager() {
        mLinearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
    }

    /**
     * The first load uses a null parent, meaning the server root in tree mode.
     */
    private void setList() {
        buildTree(null, mStart, mLimit, mOrder, mKeyword);
    }

    /**
     * Picks the request by mode. Only tree mode updates currentFolder, and it enables the target
     * label only below the root.
     */
    private void buildTree(String mParentId, String mStart, String mLimit,
                           String mOrder, String mKeyword) {
        if (MainActivity.currentFragment instanceof FragmentOnlineBrowse || isFromSetting.equalsIgnoreCase("true")) {
            currentFolder = mParentId;
            mTargetText.setEnabled(mParentId != null);
            new TaskGetTreeList(
                    CGIController.getInstance(this),
                    mParentId, mStart, mLimit, mOrder, mKeyword).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Album mode ignores the parent id and leaves currentFolder unchanged.
            new TaskGetAlbumList(
                    CGIController.getInstance(this),
                    mKeyword, mStart, mLimit, mOrder).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void setBrowseToolBar() {
        mBrowseFolderList = new ArrayList<>();

        mToolbar.setBackground(getResources().getDrawable(R.drawable.rounded_corners));

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setOnMenuItemClickListener(onMenuItemClick);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The breadcrumb layout is inflated without a parent, so its layout params are set
        // explicitly below to fill the toolbar and centre the content.
        View nav_view = LayoutInflater.from(this).inflate(R.layout.custom_toolbar_navigation, null);
        mToolbar.addView(nav_view);
        ((ImageView) nav_view.findViewById(R.id.ic_nav1)).getDrawable().setColorFilter(
                getResources().getColor(R.color.black), PorterDuff.Mode.DST_IN);

        Toolbar.LayoutParams params = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT,
                Toolbar.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        nav_view.setLayoutParams(params);

        nav1 = (TextView) nav_view.findViewById(R.id.toolbar_nav1);
        nav2 = (TextView) nav_view.findViewById(R.id.toolbar_nav2);
        nav3 = (TextView) nav_view.findViewById(R.id.toolbar_nav3);
        ic_nav1 = (ImageView) nav_view.findViewById(R.id.ic_nav1);
        ic_nav2 = (ImageView) nav_view.findViewById(R.id.ic_nav2);

        nav1.setOnClickListener(browseNavOnClickListener);
        nav2.setOnClickListener(browseNavOnClickListener);

        // The breadcrumb starts with one entry, "/" plus the server name; only the text after the
        // last slash is displayed.
        updateBrowseFolderList("/" + ParamHolder.mAiFotoSelServer.getServerName());
    }

    private Toolbar.OnMenuItemClickListener onMenuItemClick = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {

                // Done returns nothing and stays open when no row is checked.
                case R.id.action_done:
                    ItemFile item2 = (mTargetAdapter == null) ? null : mTargetAdapter.getCheckedItem();
                    if (item2 != null) {
                        Intent intent = new Intent();
                        intent.putExtra("path", item2.getAlbumID());
                        intent.putExtra("name", item2.getName());
                        // The caller receives the checked item's album id as "path" and its name
                        // as "name" under result code 2007.
                        setResult(2007, intent);
                        onBackPressed();
                    }
                    break;
                case R.id.action_new_album:
                    // Depth two or more means at least two folders were entered below the root;
                    // this marks album access as not valid for the editor.
                    if (mStack.size() >= 2) {
                        AlbumConfig.setIsAccessValid(false);
                    } else {
                        AlbumConfig.setIsAccessValid(true);
                    }
                    ItemFile item3 = new ItemFile();
                    item3.setAlbumID(currentFolder);
                    // The editor opens in new-album mode; its return under request code 2008
                    // triggers a reload in onActivityResult.
                    Intent new_album_intent = new Intent();
                    new_album_intent.setClass(TargetBrowserOnline.this, AlbumEditor.class);
                    new_album_intent.putExtra("isNew", true);
                    new_album_intent.putExtra("isFromSetting", isFromSetting);
                    startActivityForResult(new_album_intent, 2008);
                    break;
                default:

                    break;
            }
            return true;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_target, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem newAlbum = menu.findItem(R.id.action_new_album);

        // The new-album item is hidden when the current folder's privilege is NO_PRIVILEGE,
        // READ_ONLY or UPLOAD, and shown for every other value. invalidateOptionsMenu calls re-run
        // this check after each privilege change.
        if (!(currentPrivilege.equalsIgnoreCase(UserPrivilege.NO_PRIVILEGE) || currentPrivilege.equalsIgnoreCase(UserPrivilege.READ_ONLY) || currentPrivilege.equalsIgnoreCase(UserPrivilege.UPLOAD))) {
            newAlbum.setVisible(true);
        } else {
            newAlbum.setVisible(false);
        }

        return true;
    }

    // Target Browse Toolbar
    private View.OnClickListener browseNavOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Size is read before any change because it picks the parent entry to restore.
            int size = mBrowseFolderList.size();

            switch (v.getId()) {
                case R.id.toolbar_nav1:
                    // At the root there is nothing to pop. Only nav1 is handled; a nav2 click
                    // matches no case and does nothing.
                    if (size == 1)
                        break;
                    mTargetText.setEnabled(false);
                    mTargetText.setText("");
                    // The three pops undo exactly one folder entry, restoring the parent's id,
                    // privilege and already-loaded list without a new request.
                    currentFolder = mFolderStack.pop();
                    currentPrivilege = mPrivilegeStack.pop();
                    invalidateOptionsMenu();
                    mTargetAdapter.setList(mStack.pop());
                    mTargetAdapter.notifyDataSetChanged();
                    // Passing the existing parent path truncates the list back to it. For example,
                    // ["/NAS", "Trip"] with size 2 passes "/NAS" and leaves ["/NAS"].
                    updateBrowseFolderList(mBrowseFolderList.get(size - 2));
                    break;
            }
        }
    };

    /**
     * Keeps the breadcrumb list. A path already present, compared ignoring case, trims all entries
     * after it. A new path is appended. A null path drops the last entry.
     */
    private void updateBrowseFolderList(String folderPath) {
        boolean isExisted = false;
        int position = 0;

        if (folderPath != null) {
            for (int i = 0; i < mBrowseFolderList.size(); i++) {
                if (mBrowseFolderList.get(i).equalsIgnoreCase(folderPath)) {
                    isExisted = true;
                    position = i;
                    break;
                }
            }
            if (isExisted) {
                for (int i = (mBrowseFolderList.size() - 1); i > position; i--) {
                    mBrowseFolderList.remove(i);
                }
            } else {
                mBrowseFolderList.add(folderPath);
            }
        } else {
            // Callers must not pass null while only one entry remains, or the list would be
            // emptied and updateBrowseToolBarText would fail reading it.
            mBrowseFolderList.remove(mBrowseFolderList.size() - 1);
        }
        updateBrowseToolBarText();
    }

    /**
     * Shows at most two levels. With one entry only nav1 shows the root name; otherwise nav1 shows
     * the parent and nav2 the current folder, joined by the ic_nav1 separator.
     */
    private void updateBrowseToolBarText() {
        int size = mBrowseFolderList.size();
        if (size == 1) {
            // For "/NAS" the label is "NAS"; a name without a slash is shown whole, since
            // lastIndexOf returns -1 and substring(0) is used.
            String strFolder1 = mBrowseFolderList.get(0).substring(mBrowseFolderList.get(0).lastIndexOf("/") + 1);
            nav1.setText(strFolder1);
            nav1.setVisibility(View.VISIBLE);
            nav2.setVisibility(View.GONE);
            nav3.setVisibility(View.GONE);
            ic_nav1.setVisibility(View.GONE);
            ic_nav2.setVisibility(View.GONE);
        } else {
            String strFolder1 = mBrowseFolderList.get(size - 2).substring(mBrowseFolderList.get(size - 2).lastIndexOf("/") + 1);
            String strFolder2 = mBrowseFolderList.get(size - 1).substring(mBrowseFolderList.get(size - 1).lastIndexOf("/") + 1);
            nav1.setText(strFolder1);
            nav2.setText(strFolder2);
            nav1.setVisibility(View.VISIBLE);
            nav2.setVisibility(View.VISIBLE);
            nav3.setVisibility(View.GONE);
            ic_nav1.setVisibility(View.VISIBLE);
            ic_nav2.setVisibility(View.GONE);
        }
    }

    /**
     * A repeat limit of -1 scrolls forever, and the view must be selected for the marquee to run.
     */
    protected void setTextMarquee(TextView text) {
        text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        text.setMarqueeRepeatLimit(-1);
        text.setSingleLine();
        text.setSelected(true);
    }

    /**
     * Flat album loader used outside tree mode.
     */
    private class TaskGetAlbumList extends CGIController.TaskGetAlbumList {

        public TaskGetAlbumList(CGIController ctrl,
                                String mKeyword, String mStart, String mLimit, String mOrder) {
            ctrl.super(mKeyword, mStart, mLimit, mOrder);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Albums whose flag is "1" are dropped. Walking backwards keeps the indices of rows
            // not yet checked valid after each removal.
            for (int i = album_list.size() - 1; i >= 0; i--) {
                if (album_list.get(i).getFlag().equalsIgnoreCase("1")) {
                    album_list.remove(i);
                }
            }

            mTargetAdapter = new OnlineTargetAdapter(album_list);
            mRecyclerView.setAdapter(mTargetAdapter);
        }
    }

    /**
     * Tree loader that lists the children of mParentId behind a modal progress dialog.
     */
    private class TaskGetTreeList extends CGIController.TaskGetTreeList {
        ProgressDialog mDialog;
        String mParentId = null;

        public TaskGetTreeList(CGIController ctrl,
                               String mParentId, String mStart, String mLimit,
                               String mOrder, String mKeyword) {
            ctrl.super(mParentId, mStart, mLimit, mOrder, mKeyword);
            this.mParentId = mParentId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mDialog = ProgressDialog.show(TargetBrowserOnline.this, "", getString(R.string.LOADING));
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is dismissed before the result is used, so it closes even when the block
            // below fails.
            super.onPostExecute(result);

            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }

            // The first path id becomes the browse album id. If reading it throws, the error is
            // logged and the previous adapter and list stay on screen.
            try {
                AlbumConfig.setBrowseAlbumId(path_id_list.get(0));
                mTargetAdapter = new OnlineTargetAdapter(tree_list);
                mRecyclerView.setAdapter(mTargetAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds ItemFile rows with single selection: checking one row first clears every other check,
     * so getCheckedItem finds at most one.
     */
    private class OnlineTargetAdapter extends RecyclerView.Adapter<OnlineTargetAdapter.ViewHolder> {
        public ArrayList<ItemFile> list;

        public OnlineTargetAdapter(ArrayList<ItemFile> list) {
            this.list = list;
        }

        public void setList(ArrayList<ItemFile> list) {
            this.list = list;
        }

        public ArrayList<ItemFile> getList() {
            return list;
        }

        @Override
        public int getItemCount() {
            // A null list shows as empty; the other methods assume a non-null list.
            return (list == null) ? 0 : list.size();
        }

        public void resetCheck() {
            for (int i = 0; i < list.size(); i++) {
                list.get(i).setChecked(false);
            }
        }

        /**
         * Returns the first checked row, or null when none is checked, which makes Done do
         * nothing.
         */
        public ItemFile getCheckedItem() {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getChecked()) {
                    return list.get(i);
                }
            }
            return null;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            if (list == null) {
                return;
            }

            ItemFile item = list.get(position);

            // Thumbnail URL from the server base URL, album id, photo id, medium size and the
            // item's mtime, so a changed mtime gives a new URL.
            String mUrl = WebServer.getIpUrl() + "/photo-gallery/api/photo/image" + File.separator + item.getAlbumID() + File.separator + item.getPhotoID() + "?size=M&mtime=" + item.getMTime();
            if (MainActivity.currentFragment instanceof FragmentOnlineBrowse || isFromSetting.equalsIgnoreCase("true")) {
                // In tree mode a folder with the literal photo id "null" has no cover. It shows
                // the folder icon when haveSon is "true" and the unknown icon otherwise; every
                // other row loads its thumbnail.
                if (item.getCodec().equalsIgnoreCase("dir")) {
                    if (item.getPhotoID().equalsIgnoreCase("null")) {
                        if (item.getHaveSon().equalsIgnoreCase("true")) {
                            viewHolder.mImage.setImageDrawable(getResources().getDrawable(R.drawable.status_folder));
                        } else {
                            viewHolder.mImage.setImageDrawable(getResources().getDrawable(R.drawable.status_unknown_press));
                        }
                    } else {
                        mImageLoader.displayImage(mUrl, viewHolder.mImage, mDisplayImageOptions, mAnimateFirstDisplayListener);
                    }
                } else {
                    mImageLoader.displayImage(mUrl, viewHolder.mImage, mDisplayImageOptions, mAnimateFirstDisplayListener);
                }
            } else {
                mImageLoader.displayImage(mUrl, viewHolder.mImage, mDisplayImageOptions, mAnimateFirstDisplayListener);
            }

            viewHolder.mFileName.setText(item.getName());
            // In tree mode only folders can be checked and entered, while files get a dimmed,
            // disabled box and no arrow. In album mode every row shows a live checkbox and no
            // arrow.
            if (MainActivity.currentFragment instanceof FragmentOnlineBrowse || isFromSetting.equalsIgnoreCase("true")) {
                if (item.getCodec().equalsIgnoreCase("dir")) {
                    viewHolder.mNext.setVisibility(View.VISIBLE);
                    viewHolder.mCheckBox.setEnabled(true);
                    viewHolder.mCheckBox.setAlpha(1.0f);
                    if (item.getChecked()) {
                        viewHolder.mCheckBox.setImageResource(R.drawable.ic_file_checked);
                    } else {
                        viewHolder.mCheckBox.setImageResource(R.drawable.ic_file_unchecked);
                    }
                } else {
                    viewHolder.mCheckBox.setAlpha(0.3f);
                    viewHolder.mCheckBox.setEnabled(false);
                    viewHolder.mNext.setVisibility(View.INVISIBLE);
                }
            } else {
                viewHolder.mNext.setVisibility(View.INVISIBLE);
                viewHolder.mCheckBox.setEnabled(true);
                viewHolder.mCheckBox.setAlpha(1.0f);
                if (item.getChecked()) {
                    viewHolder.mCheckBox.setImageResource(R.drawable.ic_file_checked);
                } else {
                    viewHolder.mCheckBox.setImageResource(R.drawable.ic_file_unchecked);
                }
            }

            // Runs after the mode rules so that, for user accounts, read-only and no-privilege
            // rows always end up dimmed and disabled.
            if (UserPrivilege.isUserAccount()) {
                if (item.getPrivilege().equalsIgnoreCase(UserPrivilege.READ_ONLY) || item.getPrivilege().equalsIgnoreCase(UserPrivilege.NO_PRIVILEGE)) {
                    viewHolder.mCheckBox.setAlpha(0.3f);
                    viewHolder.mCheckBox.setEnabled(false);
                }
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, final int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_list_folder, viewGroup, false);
            final ViewHolder vhFile = new ViewHolder(view, viewType);
            vhFile.mCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time because a recycled holder may be bound to
                    // a different row than when the listener was attached.
                    int mPos = vhFile.getLayoutPosition();
                    // Only rows whose codec is "dir" can become checked; clicks on other rows
                    // change nothing.
                    if (list.get(mPos).getCodec().equalsIgnoreCase("dir")) {
                        resetCheck();
                        list.get(mPos).setChecked(true);
                        notifyDataSetChanged();
                    }
                }
            });
            vhFile.mContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Outside tree mode a row click acts as a click on its checkbox.
                    if (MainActivity.currentFragment instanceof FragmentOnlineBrowse || isFromSetting.equalsIgnoreCase("true")) {
                        int mPos = vhFile.getLayoutPosition();
                        ItemFile item = list.get(mPos);
                        // Rows with NO_PRIVILEGE cannot be entered, and file rows are not entered
                        // either.
                        if (!item.getPrivilege().equalsIgnoreCase(UserPrivilege.NO_PRIVILEGE)) {
                            if (item.getCodec().equalsIgnoreCase("dir")) {
                                resetCheck();
                                // Checks are cleared before the list is saved, so returning to it
                                // shows nothing checked. The pushes must happen before buildTree,
                                // which overwrites currentFolder.
                                mStack.push(list);
                                mFolderStack.push(currentFolder);
                                mPrivilegeStack.push(currentPrivilege);
                                currentPrivilege = item.getPrivilege();
                                invalidateOptionsMenu();
                                // The item name is appended to the breadcrumb; a name already in
                                // the list, ignoring case, trims back to that entry instead.
                                updateBrowseFolderList(item.getName());
                                // Loads the entered folder's children; the reply replaces the
                                // adapter while the parent list stays on mStack.
                                buildTree(item.getAlbumID(), mStart, mLimit, mOrder, mKeyword);
                                mTargetText.setEnabled(true);
                                mTargetText.setText(item.getName());
                            }
                        }
                    } else {
                        vhFile.mCheckBox.performClick();
                    }
                }
            });

            return vhFile;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout mContainer;
            public ImageView mImage;
            public TextView mFileName;
            public ImageView mNext, mCheckBox;

            public ViewHolder(View view, int viewType) {
                super(view);
                mContainer = (RelativeLayout) view.findViewById(R.id.file_container);
                mImage = (ImageView) view.findViewById(R.id.file_image);
                mFileName = (TextView) view.findViewById(R.id.file_name);
                mNext = (ImageView) view.findViewById(R.id.file_next);
                mCheckBox = (ImageView) view.findViewById(R.id.file_checkbox);
            }
        }
    }

    /**
     * The receiver reloads the current folder when another screen broadcasts the create_album
     * action on "filter_target"; other actions are ignored.
     */
    private void setReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra("action");
                if (action.equalsIgnoreCase(BroadcastType.ACTION.create_album.name())) {
                    buildTree(currentFolder, mStart, mLimit, mOrder, mKeyword);
                }
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultcode, Intent data) {
        super.onActivityResult(requestCode, resultcode, data);

        // Only a non-null reply to the new-album request reloads; buildTree then picks tree or
        // album mode again.
        if (data != null) {
            if (requestCode == 2008) {
                buildTree(currentFolder, mStart, mLimit, mOrder, mKeyword);
            }
        }
    }
}
