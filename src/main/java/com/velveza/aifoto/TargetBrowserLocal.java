/*
 * Shows the user's local albums in a RecyclerView so they can pick one folder as a target, and
 * returns its path to the caller. Checking a row sets currentFolder and reveals the Done menu
 * item. Done returns the path with result code 2006, unless SDAuthenticationHelper says the folder
 * needs authorization and it lies outside primary external storage; in that case an instruction
 * dialog is shown, and onActivityResult takes the granted tree URI and finishes the same return. A
 * receiver on "filter_target" reloads the album list when an album is created. A breadcrumb
 * toolbar and three parallel stacks step back through earlier folder levels.
 */
package com.velveza.aifoto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.Toast;

import com.velveza.aifoto.beans.BroadcastType;
import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.utilities.LocalTool;
import com.velveza.aifoto.utilities.UtilAlbumEditor;
import com.velveza.library.SDAuthenticationHelper;
import com.velveza.tool.UtilGetDocumentFile;
import com.velveza.ui.utilities.UITool;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;

/**
 * Overrides init from TargetBaseActivity and calls super.init first, so base setup is done before
 * this class builds its own helpers.
 */
public class TargetBrowserLocal extends TargetBaseActivity {
    // Animation
    private UITool.AnimateFirstDisplayListener mAnimateFirstDisplayListener;
    /**
     * Built once in init and shared by every row that onBindViewHolder loads.
     */
    private DisplayImageOptions mDisplayImageOptions;
    // Broadcast Receiver
    private BroadcastReceiver mReceiver;
    // ToolBar
    private RelativeLayout mLayoutMain, mToolbarContainer;
    private Toolbar mToolbar;
    private TextView mTargetText;
    // RecyclerView
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    // Browser Toolbar
    private TextView nav1, nav2, nav3;
    private ImageView ic_nav1, ic_nav2;
    // List Adapter
    private LocalAdapter mLocalAdapter;

    // Browser Order
    private String mOrder = "_name";
    /**
     * mOrder and isAsc are passed to getAlbum both at startup and on the create_album reload, so a
     * reload keeps the same sort order.
     */
    private boolean isAsc = true;

    // Menu
    private MenuItem mMenuDone;

    /**
     * Restores a list level when the first breadcrumb is tapped; the nav handler pops this stack
     * together with both folder stacks, so all three must stay the same depth.
     */
    private Stack<ArrayList<ItemFile>> mStack;
    /**
     * Breadcrumb paths from the root down; it starts with "/" plus the device model, and only the
     * last two entries are shown.
     */
    private ArrayList<String> mBrowseFolderList;
    private Stack<String> mPrimaryFolderStack;
    private Stack<String> mSecondaryFolderStack;
    private LocalTool mLocalTool;
    private ImageLoader mImageLoader;
    /**
     * currentFolder is the path returned on Done; while it is null, Done does nothing.
     */
    private String currentFolder, currentSecondaryFolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_browser);
        // Order matters: init creates mLocalTool before setList uses it, findViews must run before
        // setViews and the toolbar code use the views, and setReceiver comes last because its
        // callback updates mLocalAdapter.
        init();
        findViews();
        setViews();
        setBrowseToolBar();
        setList();
        setReceiver();
    }

    @Override
    protected void onDestroy() {
        // onStop may already have unregistered the receiver, and a second unregister throws
        // IllegalArgumentException, which is caught here.
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        try {
            // Keeps broadcasts from reaching the activity while it is stopped; onRestart registers
            // the receiver again.
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The action string must match the one used in setReceiver, or create_album broadcasts
        // stop arriving after a restart.
        registerReceiver(mReceiver, new IntentFilter("filter_target"));
    }

    @Override
    protected void init() {
        super.init();
        mLocalTool = LocalTool.getInstance(this);
        mStack = new Stack<>();
        mPrimaryFolderStack = new Stack<>();
        mSecondaryFolderStack = new Stack<>();
        mImageLoader = ImageLoader.getInstance();
        // Width and height both come from camera_review_image_size, so thumbnails are requested
        // square; the drawable arguments are the placeholder images.
        mDisplayImageOptions = UITool.setBitmapOptions(
                getResources().getDimensionPixelSize(R.dimen.camera_review_image_size),
                getResources().getDimensionPixelSize(R.dimen.camera_review_image_size),
                true,
                true,
                R.drawable.status_unknown_press,
                R.drawable.status_unknown_press,
                R.drawable.status_loading
        );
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
        // A vertical LinearLayoutManager; setHasFixedSize tells RecyclerView that content changes
        // do not resize the view.
        mLinearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
    }

    private void setList() {
        ArrayList<ItemFile> list = new ArrayList<>();
        // The empty list made on the line above is replaced at once by the getAlbum result, which
        // the adapter holds by reference.
        list = mLocalTool.getAlbum("", mOrder, isAsc);
        mLocalAdapter = new LocalAdapter(list);
        mRecyclerView.setAdapter(mLocalAdapter);
    }

    /**
     * Builds a list for one folder level: grouped subfolder entries first, then items that sit
     * directly in the folder. A null root merges primary external storage with the
     * SECONDARY_STORAGE volume; otherwise only root is scanned. Both branches also set the target
     * label.
     */
    private ArrayList<ItemFile> buildTree(String root, String keyword) {
        ArrayList<ItemFile> mPrimaryList = null, mSecondaryList = null, list = null;

        // Both current paths start as root and are overwritten below in the null-root case.
        currentFolder = root;
        currentSecondaryFolder = root;

        // If Root is empty -> Get Primary Storage and Secondary Storage folders
        if (root == null) {
            // Concatenating with "" turns the File returned by getExternalStorageDirectory into
            // its path string.
            String primaryPath = "" + Environment.getExternalStorageDirectory();
            String secondaryPath = null;

            currentFolder = primaryPath;

            // If SECONDARY_STORAGE is unset or empty, secondaryPath stays null, and the null
            // checks below leave secondary items out of the result.
            String strSecondaryPath = System.getenv("SECONDARY_STORAGE");
            if (strSecondaryPath != null && strSecondaryPath.length() != 0) {
                secondaryPath = new File(System.getenv("SECONDARY_STORAGE")).getPath();
                currentSecondaryFolder = secondaryPath;
            }

            // Get Folders and Add into List
            mPrimaryList = mLocalTool.getTree(primaryPath, keyword);
            mSecondaryList = mLocalTool.getTree(secondaryPath, keyword);

            list = new ArrayList<>();
            ArrayList<ItemFile> mPrimaryFile = new ArrayList<>();
            ArrayList<ItemFile> mSecondaryFolder = new ArrayList<>();
            ArrayList<ItemFile> mSecondaryFile = new ArrayList<>();

            // Folds items below primaryPath into one entry per top-level subfolder. An item whose
            // path is primaryPath itself is kept as a plain file. With /sdcard/DCIM/Camera already
            // listed, /sdcard/DCIM/Screens yields the key "DCIM" and raises that entry's count,
            // while /sdcard/Music/a yields "Music" and is appended with photos "1".
            for (int i = 0; i < mPrimaryList.size(); i++) {
                ItemFile item = mPrimaryList.get(i);

                if (!item.getAlbumPath().equalsIgnoreCase(primaryPath)) {
                    item.setCodec("dir");
                    if (list.size() == 0) list.add(item);
                    boolean found = false;
                    int foundIndex = 0;
                    for (int j = 0; j < list.size(); j++) {
                        // Removing the "root/" prefix and cutting at the next slash gives the
                        // first path segment, which is the grouping key: "/sdcard/DCIM/Camera"
                        // becomes "DCIM".
                        String tmp = list.get(j).getAlbumPath().replace(primaryPath + "/", "");
                        if (tmp.contains("/"))
                            tmp = tmp.substring(0, tmp.indexOf("/"));
                        String tmp_item = item.getAlbumPath().replace(primaryPath + "/", "");
                        if (tmp_item.contains("/"))
                            tmp_item = tmp_item.substring(0, tmp_item.indexOf("/"));
                        if (tmp.equals(tmp_item)) {
                            found = true;
                            foundIndex = j;
                            break;
                        } else {
                            found = false;
                        }
                    }

                    if (found) {
                        // getPhotos holds the count as a string, so it must parse as a decimal
                        // integer or parseInt throws NumberFormatException.
                        list.get(foundIndex).setPhotos(String.valueOf(Integer.parseInt(list.get(foundIndex).getPhotos()) + 1));
                    } else {
                        item.setPhotos("1");
                        list.add(item);
                    }
                } else {
                    mPrimaryFile.add(item);
                }
            }

            // Same grouping as the primary loop, keyed on secondaryPath and collected into
            // separate lists.
            if (mSecondaryList != null) {
                for (int i = 0; i < mSecondaryList.size(); i++) {
                    ItemFile item = mSecondaryList.get(i);

                    if (!item.getAlbumPath().equalsIgnoreCase(secondaryPath)) {
                        item.setCodec("dir");
                        if (mSecondaryFolder.size() == 0) mSecondaryFolder.add(item);
                        boolean found = false;
                        int foundIndex = 0;
                        for (int j = 0; j < mSecondaryFolder.size(); j++) {
                            String tmp = mSecondaryFolder.get(j).getAlbumPath().replace(secondaryPath + "/", "");
                            if (tmp.contains("/"))
                                tmp = tmp.substring(0, tmp.indexOf("/"));
                            String tmp_item = item.getAlbumPath().replace(secondaryPath + "/", "");
                            if (tmp_item.contains("/"))
                                tmp_item = tmp_item.substring(0, tmp_item.indexOf("/"));
                            if (tmp.equals(tmp_item)) {
                                found = true;
                                foundIndex = j;
                                break;
                            } else {
                                found = false;
                            }
                        }

                        if (found) {
                            mSecondaryFolder.get(foundIndex).setPhotos(String.valueOf(Integer.parseInt(mSecondaryFolder.get(foundIndex).getPhotos()) + 1));
                        } else {
                            item.setPhotos("1");
                            mSecondaryFolder.add(item);
                        }
                    } else {
                        mSecondaryFile.add(item);
                    }
                }
            }

            // The final order is primary folders, secondary folders, primary files, then secondary
            // files.
            if (secondaryPath != null) list.addAll(mSecondaryFolder);
            list.addAll(mPrimaryFile);
            // Secondary
            if (secondaryPath != null) list.addAll(mSecondaryFile);
            mTargetText.setText("select \" SD card \"");

        } else {
            // getTreeAlbum items feed the subfolder grouping, and getTree items supply the files
            // that sit directly in root.
            mPrimaryList = mLocalTool.getTree(root, keyword);
            mSecondaryList = mLocalTool.getTreeAlbum(root, keyword);

            ArrayList<ItemFile> mFolder = new ArrayList<>();
            ArrayList<ItemFile> mFile = new ArrayList<>();

            // Grouping only runs when there is more than one album item; with zero or one, no
            // folder entries are built.
            if (mSecondaryList != null && mSecondaryList.size() > 1) {
                for (int i = 0; i < mSecondaryList.size(); i++) {
                    ItemFile item = mSecondaryList.get(i);

                    if (mFolder.size() == 0) mFolder.add(item);
                    boolean found = false;
                    int foundIndex = 0;
                    for (int j = 0; j < mFolder.size(); j++) {
                        String tmp = mFolder.get(j).getAlbumPath().replace(root + "/", "");
                        if (tmp.contains("/"))
                            tmp = tmp.substring(0, tmp.indexOf("/"));
                        String tmp_item = item.getAlbumPath().replace(root + "/", "");
                        if (tmp_item.contains("/"))
                            tmp_item = tmp_item.substring(0, tmp_item.indexOf("/"));
                        if (tmp.equals(tmp_item)) {
                            found = true;
                            foundIndex = j;
                            break;
                        } else {
                            found = false;
                        }
                    }

                    // An item whose path is root itself adds no count and no new folder entry
                    // here.
                    if (!item.getAlbumPath().equalsIgnoreCase(root)) {
                        if (found) {
                            mFolder.get(foundIndex).setPhotos(String.valueOf(Integer.parseInt(mFolder.get(foundIndex).getPhotos()) + 1));
                        } else {
                            item.setPhotos("1");
                            mFolder.add(item);
                        }
                    }
                }
            }
            if (mPrimaryList != null) {

                for (int i = 0; i < mPrimaryList.size(); i++) {
                    ItemFile item = mPrimaryList.get(i);
                    // Only items whose album path equals root, ignoring case, are listed as files
                    // after the folders.
                    if (item.getAlbumPath().equalsIgnoreCase(root)) {
                        mFile.add(item);
                    }
                }
            }

            mFolder.addAll(mFile);

            // The label uses the last path segment, so root "/storage/emulated/0/DCIM" shows
            // select " DCIM ".
            mTargetText.setText("select \" " + root.substring(root.lastIndexOf("/") + 1) + " \"");
            list = mFolder;
        }

        return list;
    }

    /*
    ** Browse Toolbar
    */

    private void setBrowseToolBar() {
        mBrowseFolderList = new ArrayList<String>();

        // Toolbar : Background
        mToolbar.setBackground(getResources().getDrawable(R.drawable.rounded_corners));
        // Toolbar : Button
        setSupportActionBar(mToolbar);
        // The up arrow calls onBackPressed, so it behaves the same as the system back key.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setOnMenuItemClickListener(onMenuItemClick);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The view is inflated with no parent, so it gets no layout params from its XML root;
        // MATCH_PARENT params with centre gravity are set on it below.
        View nav_view = LayoutInflater.from(this).inflate(R.layout.custom_toolbar_navigation, null);
        mToolbar.addView(nav_view);
        ImageView nav_icon = (ImageView) nav_view.findViewById(R.id.ic_nav1);
        nav_icon.getDrawable().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.DST_IN);
        Toolbar.LayoutParams params =new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        nav_view.setLayoutParams(params);

        // Browser Toolbar
        nav1 = (TextView) nav_view.findViewById(R.id.toolbar_nav1);
        nav2 = (TextView) nav_view.findViewById(R.id.toolbar_nav2);
        nav3 = (TextView) nav_view.findViewById(R.id.toolbar_nav3);
        ic_nav1 = (ImageView) nav_view.findViewById(R.id.ic_nav1);
        ic_nav2 = (ImageView) nav_view.findViewById(R.id.ic_nav2);
        // Only toolbar_nav1 is handled in the listener; a click on nav2 reaches the default case
        // and does nothing.
        nav1.setOnClickListener( browseNavOnClickListener );
        nav2.setOnClickListener( browseNavOnClickListener );

        // Seeds the breadcrumb with the device model, which updateBrowseToolBarText shows as the
        // single nav1 label.
        updateBrowseFolderList("/" + Build.MODEL);
    }

    private Toolbar.OnMenuItemClickListener onMenuItemClick = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch(menuItem.getItemId()) {
                case R.id.action_done:
                    if (currentFolder != null) {
                        // The dialog appears only when the helper reports that authorization is
                        // needed and the folder is outside primary external storage, such as a
                        // folder on a removable card; a folder under primary storage is returned
                        // at once.
                        if (SDAuthenticationHelper.getInstance(TargetBrowserLocal.this).isNeededToGetAuthorization(currentFolder) &&
                                !currentFolder.startsWith(Environment.getExternalStorageDirectory().toString())) {
                            // onActivityResult handles requestCode ACTION_DO_SAVED_ACTION and
                            // completes the same return once the grant covers currentFolder.
                            SDAuthenticationHelper.getInstance(TargetBrowserLocal.this).showInstructionAuthDialog(currentFolder);
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("path", currentFolder);
                            // The caller reads the "path" extra with result code 2006;
                            // onActivityResult sends the same code and extra.
                            setResult(2006, intent);
                            onBackPressed();
                        }
                    }
                    break;
                case R.id.action_new_album:
                    // The receiver set up in setReceiver reloads the list when a create_album
                    // action is broadcast.
                    UtilAlbumEditor.showCreateAlbum(TargetBrowserLocal.this, null);
                    break;
            }
            return true;
        }
    };

    private View.OnClickListener browseNavOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int size = mBrowseFolderList.size();
            int clickIndex;

            switch (v.getId()) {
                case R.id.toolbar_nav1:
                    // With only the root breadcrumb there is no level to go back to, so the click
                    // does nothing.
                    if (size == 1) {

                    } else {
                        // The entry before the last is passed to updateBrowseFolderList, which
                        // truncates after it: with [A, B, C], size 3 gives clickIndex 1, and the
                        // list becomes [A, B].
                        clickIndex = size - 2;

                        // All three stacks are popped together so the folder paths and the
                        // restored list match the same level.
                        currentFolder = mPrimaryFolderStack.pop();
                        currentSecondaryFolder = mSecondaryFolderStack.pop();
                        mLocalAdapter.setList(mStack.pop());
                        mLocalAdapter.notifyDataSetChanged();
                        updateBrowseFolderList(mBrowseFolderList.get(clickIndex));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_target, menu);
        mMenuDone = menu.findItem(R.id.action_done);
        // Done stays hidden until a row's checkbox is clicked, which makes it visible.
        mMenuDone.setVisible(false);
        return true;
    }

    /**
     * Updates the breadcrumb: a path already present, compared ignoring case, drops every entry
     * after it; a new path is appended; null removes the last entry. The toolbar text is refreshed
     * each time.
     */
    private void updateBrowseFolderList(String folderPath) {
        if (folderPath != null) {
            boolean found = false;
            int index = 0;
            for (int i = 0; i < mBrowseFolderList.size(); i++) {
                if (mBrowseFolderList.get(i).equalsIgnoreCase(folderPath)) {
                    found = true;
                    index = i;
                    break;
                }
            }
            if (found) {
                for (int i = mBrowseFolderList.size() - 1; i > index; i--) {
                    mBrowseFolderList.remove(i);
                }
            } else {
                mBrowseFolderList.add(folderPath);
            }
        } else {
            mBrowseFolderList.remove(mBrowseFolderList.size() - 1);
        }
        updateBrowseToolBarText();
    }

    /**
     * Shows the last segment of the newest path alone, or the last segments of the two newest
     * paths with the arrow between them: ["/Pixel", "/sdcard/DCIM"] gives nav1 "Pixel" and nav2
     * "DCIM". nav3 and ic_nav2 stay hidden in both cases.
     */
    private void updateBrowseToolBarText() {
        int size = mBrowseFolderList.size();
        if (size == 1) {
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

    protected void setTextMarquee(TextView text) {
        text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A repeat limit of -1 makes the marquee scroll forever, and setSelected(true) is needed
        // for the marquee to start without focus.
        text.setMarqueeRepeatLimit(-1);
        text.setSingleLine();
        text.setSelected(true);
    }

    private void setReceiver() {
        IntentFilter filter = new IntentFilter("filter_target");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra("action");
                // On create_album the list is read again with the same order and direction as at
                // startup and swapped into the adapter.
                if (action.equalsIgnoreCase(BroadcastType.ACTION.create_album.name())) {
                    ArrayList<ItemFile> list = new ArrayList<>();
                    list = mLocalTool.getAlbum("", mOrder, isAsc);
                    mLocalAdapter.setList(list);
                    mLocalAdapter.notifyDataSetChanged();
                }
            }
        };
        registerReceiver(mReceiver, filter);
    }

    /**
     * A single-choice list: checking one row clears all others, and the checked row's album path
     * becomes currentFolder.
     */
    private class LocalAdapter extends RecyclerView.Adapter<LocalAdapter.ViewHolder> {
        public ArrayList<ItemFile> list;

        public LocalAdapter(ArrayList<ItemFile> list) {
            this.list = list;
        }

        public ArrayList<ItemFile> getList() {
            return list;
        }

        public void setList(ArrayList<ItemFile> list) {
            this.list = list;
        }

        @Override
        public int getItemCount() {
            return list == null ? 0 : list.size();
        }

        /**
         * Clears every item so that at most one stays checked after the next check.
         */
        public void resetCheck() {
            for (int i = 0; i < list.size(); i++) {
                list.get(i).setChecked(false);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, final int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_list_folder, viewGroup, false);
            final ViewHolder vhFile = new ViewHolder(view, viewType);
            vhFile.mCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reveals Done, clears all checks, checks only the tapped row, rebinds all
                    // rows so the old check image goes away, and records that row's album path as
                    // the target.
                    mMenuDone.setVisible(true);

                    resetCheck();

                    // getLayoutPosition is read at click time, because a recycled holder may be
                    // bound to a different row than when it was created.
                    int mPos = vhFile.getLayoutPosition();
                    list.get(mPos).setChecked(true);
                    notifyDataSetChanged();

                    currentFolder = list.get(mPos).getAlbumPath();
                }
            });

            vhFile.mContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap anywhere on the row has the same effect as tapping the checkbox.
                    vhFile.mCheckBox.performClick();
                }
            });

            return vhFile;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int position) {
            if (list != null) {
                ItemFile item = list.get(position);

                /*
			    ** Init Image
			    */
                String url = "file://" + item.getPhotoPath();

			/*
			** Load thumbnail
			*/
                mImageLoader.displayImage(url, viewHolder.mImage, mDisplayImageOptions, mAnimateFirstDisplayListener);

                String title = item.getName();
                viewHolder.mFileName.setText(title);
                // INVISIBLE hides the next arrow but keeps its space, so row layouts stay aligned.
                viewHolder.mNext.setVisibility(View.INVISIBLE);

                // The checkbox image follows the item's checked flag, so after
                // notifyDataSetChanged only the selected row shows as checked.
                if (item.getChecked()) {
                    viewHolder.mCheckBox.setImageResource(R.drawable.ic_file_checked);
                } else {
                    viewHolder.mCheckBox.setImageResource(R.drawable.ic_file_unchecked);
                }
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView mImage;
            public TextView mFileName;
            public ImageView mNext;
            public ImageView mCheckBox;
            public RelativeLayout mContainer;

            public ViewHolder(View view, final int viewType) {
                super(view);
                mContainer = (RelativeLayout) view.findViewById(R.id.file_container);
                mImage = (ImageView) view.findViewById(R.id.file_image);
                mFileName = (TextView) view.findViewById(R.id.file_name);
                mNext = (ImageView) view.findViewById(R.id.file_next);
                mCheckBox = (ImageView) view.findViewById(R.id.file_checkbox);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The returned tree URI is turned into a full path, and the grant is accepted only if
        // currentFolder lies under it: a grant for "/storage/card" covers "/storage/card/DCIM".
        // Otherwise an auth_failed toast is shown and the activity stays open.
        if (requestCode == SDAuthenticationHelper.ACTION_DO_SAVED_ACTION) {
            if (data != null) {
                Uri pathUri = data.getData();
                String fullPathFromTreeUri = UtilGetDocumentFile.getInstance().getFullPathFromTreeUri(this, pathUri);
                if (currentFolder.startsWith(fullPathFromTreeUri)) {
                    // Taking a persistable read and write grant keeps access to the tree after the
                    // app restarts, so later saves to this folder can use it.
                    int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    getContentResolver().takePersistableUriPermission(pathUri, takeFlags);

                    Intent intent = new Intent();
                    intent.putExtra("path", currentFolder);
                    setResult(2006, intent);
                    onBackPressed();
                } else {
                    Toast.makeText(TargetBrowserLocal.this, getString(R.string.auth_failed), Toast.LENGTH_LONG).show();
                }
            } else {
                // Null data means the picker returned no URI, so the attempt counts as a failed
                // authorization.
                Toast.makeText(TargetBrowserLocal.this, getString(R.string.auth_failed), Toast.LENGTH_LONG).show();
            }
        }
    }
}
