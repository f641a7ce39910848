/*
 * Shows the albums of one media-source category (AiFoto, DCIM or others, picked from the intent's
 * title) in a RecyclerView and lets the user check which albums count as media sources. onCreate
 * runs init, findViews, setToolbar, organizeAlbums and then starts TaskSetListViews, which reloads
 * the media store, loads albums, and filters and marks them in getOrganizedList before building a
 * MediaSourceAdapter. Leaving runs TaskEndClass, which merges the checked paths of this category
 * with the saved paths of the other two and stores the result. When instant upload is on it goes
 * to the "media_source_albums" preference, otherwise to the DBHelper filter. Album selections are
 * kept throughout as path strings joined by "_,_".
 */
package com.velveza.aifoto.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveza.aifoto.R;
import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.beans.TypeFaces;
import com.velveza.aifoto.database.DBHelper;
import com.velveza.aifoto.utilities.LocalTool;
import com.velveza.ui.utilities.UITool;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

public class MediaSourceDetail extends AppCompatActivity {
    private Toolbar mToolbar;
    private MenuItem mMenuCheckAll;
    private MenuItem mMenuSettings;
    private RecyclerView mRecyclerView;
    private RelativeLayout mLayoutNoItem;
    private MediaSourceAdapter mMediaSourceAdapter;
    private LinearLayoutManager mLayoutManager;

    private Intent mReceiveIntent;
    /**
     * Shared by the activity and the adapter: true means every album row is checked, and the menu
     * then shows the "off" icon because the next tap unchecks all.
     */
    private boolean mCheckAll;
    private DBHelper mDBHelper;
    private ImageLoader mImageLoader;
    private DisplayImageOptions mDisplayImageOptions;
    private UITool.AnimateFirstDisplayListener mAnimateFirstDisplayListener;

    /**
     * Per-category selections split out of the stored value by organizeAlbums; TaskEndClass
     * replaces only the current category's string and rejoins all three into mAllAlbums.
     */
    private String mAiFotoAlbums = "";
    private String mDcimAlbums = "";
    private String mOthersAlbums = "";
    private String mAllAlbums = "";

    /**
     * Category of this screen: 0 AiFoto, 1 DCIM, 2 others; it decides which albums are listed and
     * which preference keys the settings dialog uses.
     */
    private int mTypeAlbum = 0;
    private boolean isInstantUpload = false;
    private boolean isAutoAddChecked = false;

    /**
     * Root used to classify a path as AiFoto; DCIM is tested first, so a path is AiFoto only when
     * it is not under the public DCIM directory.
     */
    private final String mAiFotoFilePath =  Environment.getExternalStorageDirectory() + File.separator + "AiFoto";
    private final File mDCIMFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Devices at or below the rotate size are locked to portrait; larger ones keep free
        // rotation.
        if(UITool.getDeviceInch(this) <= UITool.ROTATE_DEVICE_INCH)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //lock to portrait mode on mobile

        setContentView(R.layout.activity_media_source_detail);

        // Order matters: init sets mReceiveIntent and mDBHelper that setToolbar and organizeAlbums
        // read, findViews must run before the toolbar and list are configured, and
        // setRecyclerViewManager comes last because it starts the load that attaches the adapter.
        init();
        findViews();
        setToolbar();
        setViews();
        setRecyclerViewManager();
    }

    private void init() {
        mReceiveIntent = this.getIntent();

        // The intent must carry a "title" extra; it is compared case-insensitively, and any title
        // other than "AiFoto" or the DCIM string maps to type 2.
        if(mReceiveIntent.getStringExtra("title").equalsIgnoreCase("AiFoto"))
            mTypeAlbum = 0;
        else if(mReceiveIntent.getStringExtra("title").equalsIgnoreCase(getString(R.string.MEDIA_SOURCE_DCIM)))
            mTypeAlbum = 1;
        else
            mTypeAlbum = 2;

        // getBoolean returns false when "instant_upload" is absent, so the screen then edits the
        // database filter instead of the preference.
        isInstantUpload = mReceiveIntent.getExtras().getBoolean("instant_upload");

        mDBHelper = new DBHelper(this);
        //init imageloader
        mImageLoader = ImageLoader.getInstance();
        // Cover thumbnails are decoded at toolbar height in both dimensions, with the
        // unknown-status drawable for empty and failed loads and a loading drawable while
        // decoding.
        mDisplayImageOptions = UITool.setBitmapOptions(this.getResources().getDimensionPixelSize(R.dimen.fullscreen_toolbar_height), this.getResources().getDimensionPixelSize(R.dimen.fullscreen_toolbar_height), true, true,
                R.drawable.status_unknown_press, R.drawable.status_unknown_press, R.drawable.status_loading);
        mAnimateFirstDisplayListener = new UITool.AnimateFirstDisplayListener();
    }

    private void findViews() {
        mToolbar = (Toolbar) findViewById(R.id.media_toolbar);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mLayoutNoItem = (RelativeLayout) findViewById(R.id.layout_no_item);
    }

    private void setViews() {
        //organize all, aifoto, dcim, other folders
        organizeAlbums();
    }

    private void organizeAlbums() {
        String mAlbums = "";

        // With instant upload, the saved preference wins; only when it is empty does the
        // database's instant filter supply the selection. Without instant upload, the plain
        // database filter is used.
        if(isInstantUpload) {
            SharedPreferences mPref = MediaSourceDetail.this.getSharedPreferences("settings", Context.MODE_PRIVATE);
            String mStoredValue = mPref.getString("media_source_albums", "");

            if(mStoredValue.equalsIgnoreCase(""))
                mAlbums = mDBHelper.getInstantFilterMediaSource();
            else
                mAlbums = mStoredValue;
        }

        if(!isInstantUpload)
            mAlbums = mDBHelper.getFilterMediaSource();

        mAllAlbums = mAlbums;

        String[] mAlbumsArray = mAlbums.split("_,_");

        for(int i = 0; i < mAlbumsArray.length; i++) {
            // Each path lands in exactly one category, DCIM first, then AiFoto, else others. The
            // first path assigned becomes the string and later ones are appended after "_,_", so
            // "A" then "B" gives "A_,_B".
            if(mDBHelper.isInSubDirectory(mDCIMFile, new File(mAlbumsArray[i]))) { //dcim
                if(mDcimAlbums.equalsIgnoreCase(""))
                    mDcimAlbums = mAlbumsArray[i];
                else
                    mDcimAlbums += "_,_" + mAlbumsArray[i];
            } else { //aifoto and others
                //aifoto
                if (mDBHelper.isInSubDirectory(new File(mAiFotoFilePath), new File(mAlbumsArray[i]))) {
                    if (mAiFotoAlbums.equalsIgnoreCase(""))
                        mAiFotoAlbums = mAlbumsArray[i];
                    else
                        mAiFotoAlbums += "_,_" + mAlbumsArray[i];
                } else { //others
                    if (mOthersAlbums.equalsIgnoreCase(""))
                        mOthersAlbums = mAlbumsArray[i];
                    else
                        mOthersAlbums += "_,_" + mAlbumsArray[i];
                }
            }
        }
    }

    private void setListView() {
        new TaskSetListViews().execute();
    }

    /**
     * Re-reads the stored selection with the same rules as organizeAlbums, keeps only albums of
     * the current category, and sets each kept item's checked flag by case-insensitive exact path
     * match. The flags are written onto the items of the passed list itself.
     */
    private ArrayList<ItemFile> getOrganizedList(ArrayList<ItemFile> mList) {
        ArrayList<ItemFile> mOrganizedList = new ArrayList<>();
        String mAlbums = "";

        if(isInstantUpload) {
            //get value from sharedpreference
            SharedPreferences mPref = MediaSourceDetail.this.getSharedPreferences("settings", Context.MODE_PRIVATE);
            String mStoredValue = mPref.getString("media_source_albums", "");

            if(mStoredValue.equalsIgnoreCase(""))
                mAlbums = mDBHelper.getInstantFilterMediaSource();
            else
                mAlbums = mStoredValue;
        }

        if(!isInstantUpload)
            mAlbums = mDBHelper.getFilterMediaSource();

        String[] mAlbumsArray = mAlbums.split("_,_");

        if(mTypeAlbum == 1) { //dcim
            for(int i = 0; i < mList.size(); i++) {
                //album path which in dcim folder
                if(mDBHelper.isInSubDirectory(mDCIMFile, new File(mList.get(i).getAlbumPath()))) {
                    boolean isFound = false;

                    // The scan does not stop at a match; only whether any stored path equals the
                    // album path matters.
                    for(int j = 0; j < mAlbumsArray.length; j++) {
                        if(mList.get(i).getAlbumPath().equalsIgnoreCase(mAlbumsArray[j]))
                            isFound = true;
                    }

                    mList.get(i).setChecked(isFound);
                    mOrganizedList.add(mList.get(i));
                }
            }
        } else if(mTypeAlbum == 2 || mTypeAlbum == 0) { //others / aifoto
            for(int i = 0; i < mList.size(); i++) {
                //album path which not in dcim folder
                if(!mDBHelper.isInSubDirectory(mDCIMFile, new File(mList.get(i).getAlbumPath()))) {
                    boolean isFound = false;

                    for(int j = 0; j < mAlbumsArray.length; j++) {
                        if(mList.get(i).getAlbumPath().equalsIgnoreCase(mAlbumsArray[j]))
                            isFound = true;
                    }

                    // The flag is set before the category test, so items left out of the result
                    // are marked too.
                    mList.get(i).setChecked(isFound);

                    if(mTypeAlbum == 2) { //others
                        if(!mDBHelper.isInSubDirectory(new File(mAiFotoFilePath), new File(mList.get(i).getAlbumPath())))
                            mOrganizedList.add(mList.get(i));
                    } else { //aifoto
                        if(mDBHelper.isInSubDirectory(new File(mAiFotoFilePath), new File(mList.get(i).getAlbumPath())))
                            mOrganizedList.add(mList.get(i));
                    }
                }
            }
        }

        return mOrganizedList;
    }

    private void setRecyclerViewManager() {
        mLayoutManager = new LinearLayoutManager(this);

        // Fixed size skips relayout of the RecyclerView on adapter changes, and a zero change
        // duration makes the notifyDataSetChanged calls after each toggle redraw rows without a
        // fade.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.getItemAnimator().setChangeDuration(0);

        // The async load is started only after the layout manager is attached, so the adapter set
        // in onPostExecute can lay out at once.
        setListView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_media_source_detail, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs on first display and again after each invalidateOptionsMenu, so the cached items
        // are refreshed from the live menu each time.
        mMenuCheckAll = menu.findItem(R.id.action_check_all);
        mMenuSettings = menu.findItem(R.id.action_settings);

        // The auto-add setting exists only for AiFoto and DCIM and only when editing the
        // instant-upload selection.
        if(mMenuSettings != null && (mTypeAlbum == 0 || mTypeAlbum == 1))
            mMenuSettings.setVisible(isInstantUpload);

        // Until an adapter exists (still loading, or no albums in this category) both items are
        // hidden; once it exists, the check-all icon is resynced from the rows.
        if(mMediaSourceAdapter == null) {
            mMenuCheckAll.setVisible(false);
            mMenuSettings.setVisible(false);
        } else
            mMediaSourceAdapter.updateMenuCheckAll();

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows a one-checkbox dialog for the "auto add new album" flag of the current category. Types
     * 0 and 1 read and write their own preference key. Type 2 has no key, so nothing is read or
     * saved for it.
     */
    private void setAutoAddNewAlbum() {
        SharedPreferences mPref = MediaSourceDetail.this.getSharedPreferences("settings", Context.MODE_PRIVATE);
        final SharedPreferences.Editor mEditor = mPref.edit();

        switch (mTypeAlbum) {
            case 0: //aifoto
                isAutoAddChecked = mPref.getBoolean("auto_add_new_album_aifoto" , false);
                break;

            case 1: //dcim
                isAutoAddChecked = mPref.getBoolean("auto_add_new_album_dcim" , false);
                break;

            case 2: //others
                break;
        }

        String[] mChoices = {getString(R.string.MEDIA_SOURCE_AUTO_ADD)};
        boolean[] mChecks = {isAutoAddChecked};
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);

        mBuilder.setTitle(R.string.SETTING);
        // The checkbox only updates the field; the preference is written on Confirm. Cancel leaves
        // it unchanged, and for types 0 and 1 the next opening re-reads the stored value.
        mBuilder.setMultiChoiceItems(mChoices, mChecks, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                isAutoAddChecked = isChecked;
            }
        });

        mBuilder.setNegativeButton(R.string.CANCEL, null);
        mBuilder.setPositiveButton(R.string.CONFIRM, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (mTypeAlbum) {
                    case 0: //aifoto
                        mEditor.putBoolean("auto_add_new_album_aifoto", isAutoAddChecked);
                        break;

                    case 1: //dcim
                        mEditor.putBoolean("auto_add_new_album_dcim", isAutoAddChecked);
                        break;

                    case 2: //others
                        break;
                }

                // commit writes synchronously on the UI thread before the dialog closes.
                mEditor.commit();
            }
        });

        // With this flag false, the else branch shows the dialog centered.
        boolean isShownOnTopRight = false;

        if (isShownOnTopRight) { //show at top right
            AlertDialog mDialog = mBuilder.create();
            mDialog.getWindow().getAttributes().gravity = Gravity.TOP | Gravity.END;
            mDialog.show();
        } else //show normal
            mBuilder.create().show();
    }

    private void setToolbar() {
        // The same title string that init used to pick mTypeAlbum is shown as the toolbar title.
        mToolbar.setTitle(mReceiveIntent.getStringExtra("title"));
        mToolbar.setBackground(getResources().getDrawable(R.drawable.rounded_corners_top_list_one));
        setSupportActionBar(mToolbar);
        //mToolbar will show back menu
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mToolbar.setOnMenuItemClickListener(onMenuItemClick);
        // The up arrow goes through onBackPressed, so it also saves the selection through
        // TaskEndClass.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private Toolbar.OnMenuItemClickListener onMenuItemClick = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if(item.getItemId() == R.id.action_check_all) {
                // Flips the shared flag, then setCheckAll applies it to every row; the icon shows
                // "off" after checking all and "on" after unchecking all.
                mCheckAll = !mCheckAll;
                mMediaSourceAdapter.setCheckAll();

                if(mCheckAll)
                    mMenuCheckAll.setIcon(R.drawable.ic_menu_check_all_off);
                else
                    mMenuCheckAll.setIcon(R.drawable.ic_menu_check_all_on);
            }

            if(item.getItemId() == R.id.action_settings) { //set auto upload when detect new album
                if(isInstantUpload)
                    setAutoAddNewAlbum();
            }

            return true;
        }
    };

    /**
     * Shortens a path under DCIM to its first-level subfolder. With DCIM at
     * "/storage/emulated/0/DCIM", "…/DCIM/Camera/2020" becomes "/Camera/2020", then "Camera/2020",
     * then "Camera", and the result is "…/DCIM/Camera". The DCIM folder itself and paths outside
     * it come back unchanged.
     */
    private String shortDcimPath(String mPath) {
        String mDcimPath = mDCIMFile.getPath();

        if(mDBHelper.isInSubDirectory(mDCIMFile, new File(mPath))) { //is in dcim folder
            if(!mPath.equalsIgnoreCase(mDcimPath)) { // not dcim
                String shortDcimPath = mPath.replace(mDcimPath, "").substring(1);

                if(shortDcimPath.contains("/"))
                    shortDcimPath = File.separator + shortDcimPath.substring(0, shortDcimPath.indexOf("/"));
                else
                    shortDcimPath = File.separator + shortDcimPath;

                mPath = mDcimPath + shortDcimPath;
            }
        }

        return mPath;
    }

    @Override
    public void onBackPressed() {
        // super is not called here; TaskEndClass sets the result and calls finish once saving is
        // done.
        new TaskEndClass().execute();
    }

    /**
     * Loads every album off the UI thread behind a progress dialog, then filters it for this
     * category and attaches the adapter, or shows the empty layout.
     */
    private class TaskSetListViews extends AsyncTask<Void, Void, Void> {
        ProgressDialog mDialog;
        //all albums
        ArrayList<ItemFile> mList = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = ProgressDialog.show(MediaSourceDetail.this, "", getString(R.string.LOADING));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Reload the media store before reading albums
            LocalTool tool = new LocalTool(MediaSourceDetail.this);
            // The media store is reloaded first so the album queries below see newly added files.
            tool.reloadMediaStore(MediaSourceDetail.this);

            // AiFoto and others read the same album query and DCIM reads the file-list query; the
            // category split happens later in getOrganizedList.
            switch (mTypeAlbum) {
                case 0: // Aifoto
                    mList = mDBHelper.getAllAlbum("_album_path");
                    break;
                case 1: // DCIM:
                    mList = mDBHelper.getAllAlbumFileList();
                    break;
                case 2: // Others
                    mList = mDBHelper.getAllAlbum("_album_path");
                    break;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();

            // A null or empty result shows the no-item layout and hides the list, leaving the
            // adapter null so the menu items stay hidden.
            if (mList != null && mList.size() > 0) {
                ArrayList<ItemFile> mAdapterList = getOrganizedList(mList);

                // Albums exist but none fall in this category: the list is hidden and mCheckAll is
                // set to true, while the adapter stays null.
                if (mAdapterList.size() != 0) {
                    mMediaSourceAdapter = new MediaSourceAdapter(mAdapterList);
                    mMediaSourceAdapter.setHasStableIds(true);
                    mRecyclerView.setAdapter(mMediaSourceAdapter);

                    // Update check all item
                    mCheckAll = mMediaSourceAdapter.isAllChecked();
                } else { //albums have not image files
                    mCheckAll = true;
                    mRecyclerView.setVisibility(View.INVISIBLE);
                }

                // mMenuCheckAll is null if the menu has not been prepared yet; invalidating makes
                // onPrepareOptionsMenu run again and see the new adapter.
                if(mMenuCheckAll != null) { //update ui after reloading
                    mMenuCheckAll.setIcon(mCheckAll ? R.drawable.ic_menu_check_all_off : R.drawable.ic_menu_check_all_on);
                    invalidateOptionsMenu();
                }

                //for update ui after reloading
                if(mMenuSettings != null && (mTypeAlbum == 0 || mTypeAlbum == 1))
                    mMenuSettings.setVisible(isInstantUpload);

                invalidateOptionsMenu();
            } else { //no albums found
                mLayoutNoItem.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On leaving, builds the selection from the checked rows, merges it with the other categories
     * and saves it. Without an adapter nothing is saved and the result carries an empty "albums"
     * string.
     */
    private class TaskEndClass extends AsyncTask<Void, Void, Void> {
        ProgressDialog mDialog;

        String mAlbums = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(mDialog == null || !mDialog.isShowing())
                mDialog = ProgressDialog.show(MediaSourceDetail.this, "", getString(R.string.LOADING));
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(mMediaSourceAdapter != null) {
                ArrayList<ItemFile> mList = mMediaSourceAdapter.getList();

                for(int i = 0; i < mList.size(); i++) {
                    if(mList.get(i).getAlbumPath() != null) {
                        // Each checked path is passed through shortDcimPath, so two checked DCIM
                        // subfolders of one top-level folder, such as "Camera/a" and "Camera/b",
                        // both add "…/DCIM/Camera". Duplicates are not removed.
                        if(mList.get(i).getChecked()) {
                            if(mAlbums.equalsIgnoreCase(""))
                                mAlbums = shortDcimPath(mList.get(i).getAlbumPath());
                            else
                                mAlbums += "_,_" + shortDcimPath(mList.get(i).getAlbumPath());
                        }
                    }
                }

                // Only the current category is replaced; the other two keep what organizeAlbums
                // split out at start.
                if(mTypeAlbum == 0)
                    mAiFotoAlbums = mAlbums;
                else if(mTypeAlbum == 1)
                    mDcimAlbums = mAlbums;
                else
                    mOthersAlbums = mAlbums;

                mAllAlbums = "";

                // Joins the categories in the order AiFoto, DCIM, others, skipping empty ones. For
                // example "", "D1", "O1" gives "D1_,_O1", and three empties give "".
                if(mAiFotoAlbums.equalsIgnoreCase("") && mDcimAlbums.equalsIgnoreCase("") && mOthersAlbums.equalsIgnoreCase(""))
                    mAllAlbums = "";
                else {
                    if (!mAiFotoAlbums.equalsIgnoreCase("")) mAllAlbums = mAiFotoAlbums;
                    if (!mDcimAlbums.equalsIgnoreCase(""))
                        if (mAllAlbums.equalsIgnoreCase(""))
                            mAllAlbums = mDcimAlbums;
                        else
                            mAllAlbums += "_,_" + mDcimAlbums;
                    if (!mOthersAlbums.equalsIgnoreCase(""))
                        if (mAllAlbums.equalsIgnoreCase(""))
                            mAllAlbums = mOthersAlbums;
                        else
                            mAllAlbums += "_,_" + mOthersAlbums;
                }

                // The instant-upload selection goes to the preference that organizeAlbums and
                // getOrganizedList read; otherwise the split paths rebuild the database filter,
                // and an empty selection splits to a single empty string.
                if(isInstantUpload) { //store to sharedpref
                    SharedPreferences mRulePref = MediaSourceDetail.this.getSharedPreferences("settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor mEditor = mRulePref.edit();
                    mEditor.putString("media_source_albums", mAllAlbums);
                    mEditor.commit();
                } else //store to database
                    mDBHelper.buildMediaSourceFilter(mAllAlbums.split("_,_"));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(mDialog != null && mDialog.isShowing()) mDialog.dismiss();

            // The caller receives only this category's joined selection and its type code, not the
            // merged list.
            Intent intent = new Intent();
            intent.putExtra("albums", mAlbums);
            intent.putExtra("type_album", mTypeAlbum);
            setResult(RESULT_OK, intent);

            finish();
            //slide right transition to back
            overridePendingTransition(R.anim.activity_shift_right, R.anim.activity_shift_right_hide);
        }
    }

    /**
     * Rows come from list: items with a null album path use the description layout, and all others
     * use the album row with a checkbox. mPathExtendedList runs parallel to list and holds one
     * expand flag per row.
     */
    public class MediaSourceAdapter extends RecyclerView.Adapter<MediaSourceAdapter.ViewHolder> {
        private static final int TYPE_NONE = 0;
        private static final int TYPE_ALBUM = 1;

        public ArrayList<ItemFile> list;

        private ArrayList<ItemPathExtend> mPathExtendedList;
        private String mExternalPath;
        private String mInternalPath;

        public MediaSourceAdapter(ArrayList<ItemFile> list) {
            setList(list);
            // Internal and external storage roots are looked up once and used to replace the root
            // prefix in the shown paths.
            mInternalPath = mDBHelper.getStoragePath(MediaSourceDetail.this, false);
            mExternalPath = mDBHelper.getStoragePath(MediaSourceDetail.this, true);
        }

        /**
         * Rebuilds the expand flags, all collapsed, so their count matches the new list; replacing
         * list without this call would misalign the two lists.
         */
        public void setList(ArrayList<ItemFile> list) {
            this.list = list;
            mPathExtendedList = new ArrayList<>();

            for(int i = 0; i < list.size(); i++) {
                ItemPathExtend mItem = new ItemPathExtend();
                mItem.setExtended(false);

                mPathExtendedList.add(mItem);
            }
        }

        public ArrayList<ItemFile> getList() {
            return list;
        }

        /**
         * Applies the activity's mCheckAll to every item, description rows included, then redraws.
         */
        public void setCheckAll() {
            if(list != null) {
                for(int i = 0; i < list.size(); i++)
                    list.get(i).setChecked(mCheckAll);

                MediaSourceAdapter.this.notifyDataSetChanged();
            }
        }

        /**
         * Rows without an album path are ignored; an empty list counts as all checked.
         */
        public boolean isAllChecked() {
            boolean mCheckAll = true;

            for(int i = 0; i < list.size(); i++) {
                if(!list.get(i).getChecked() && list.get(i).getAlbumPath() != null) {
                    mCheckAll = false;
                    break;
                }
            }

            return mCheckAll;
        }

        /**
         * With setHasStableIds(true), row ids are simply positions, which is enough because the
         * list is never reordered here.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Writes the activity's mCheckAll from the rows and updates the icon; mMenuCheckAll must
         * already be set by onPrepareOptionsMenu.
         */
        public void updateMenuCheckAll() {
            if(isAllChecked()) mCheckAll = true;
            else mCheckAll = false;

            mMenuCheckAll.setIcon(mCheckAll ? R.drawable.ic_menu_check_all_off : R.drawable.ic_menu_check_all_on);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            ViewHolder mHolder;

            if(viewType == TYPE_ALBUM) {
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_media_source, viewGroup, false);
                mHolder = new ViewHolder(view, viewType);

                // The holder is captured and its position read at click time, since a recycled
                // holder may show a different row than when it was created.
                final ViewHolder holder = mHolder;
                //set check box click
                mHolder.mCheckboxContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int mPos = holder.getLayoutPosition();
                        // Toggles one album, redraws all rows and resyncs the check-all icon so it
                        // follows manual changes.
                        list.get(mPos).setChecked(!list.get(mPos).getChecked());
                        MediaSourceAdapter.this.notifyDataSetChanged();

                        updateMenuCheckAll();
                    }
                });

                //set item click, show description
                mHolder.mTextContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Keeps at most one path expanded. With row 2 expanded, tapping row 5
                        // finds index 2, collapses it and expands 5; tapping row 5 again finds
                        // index 5 equal to mPos and collapses it. With none expanded, index stays
                        // 0 and row 0 is set to its current false.
                        int mPos = holder.getLayoutPosition();
                        boolean isExtend = false;
                        int index = 0;

                        if(!mPathExtendedList.get(mPos).isExtended()) isExtend = true;
                        else isExtend = false;

                        for(int i = 0; i < mPathExtendedList.size(); i++) {
                            if(mPathExtendedList.get(i).isExtended())
                                index = i;
                        }

                        if(mPos != index)
                            mPathExtendedList.get(index).setExtended(false);

                        mPathExtendedList.get(mPos).setExtended(isExtend);
                        MediaSourceAdapter.this.notifyDataSetChanged();
                    }
                });
            } else {
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_media_source_description, viewGroup, false);
                mHolder = new ViewHolder(view, viewType);
            }

            return mHolder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, int position) {
            if(list != null) {
                ItemFile item = list.get(position);

                if(item.getAlbumPath() != null) { //album item
                    LocalTool.setTypeFace(MediaSourceDetail.this, viewHolder.mTitle, TypeFaces.TYPEFACE.medium.name());
                    LocalTool.setTypeFace(MediaSourceDetail.this, viewHolder.mSubtitle, TypeFaces.TYPEFACE.regular.name());
                    LocalTool.setTypeFace(MediaSourceDetail.this, viewHolder.mCount, TypeFaces.TYPEFACE.medium.name());

                    // getPhotos holds either "albums_,_items" or only an item count. "3_,_120"
                    // shows 3 albums and 120 items; "45" shows 1 album and 45 items.
                    String mCounts = item.getPhotos();
                    String[] mCountsArray = mCounts.split("_,_");

                    if(mCounts.contains("_,_")) //contains album count & (photo + video) count
                        viewHolder.mCount.setText(getString(R.string.N_ALBUM, mCountsArray[0]) + ", " + getString(R.string.N_PHOTO_VIDEO, mCountsArray[1]));
                    else
                        viewHolder.mCount.setText(getString(R.string.N_ALBUM, 1) + ", " + getString(R.string.N_PHOTO_VIDEO, item.getPhotos()));

                    viewHolder.mTitle.setText(item.getName());

                    String mDisplayPath = item.getAlbumPath();

                    //replace storage root with a readable title
                    if(mDisplayPath.contains(mInternalPath))
                        mDisplayPath = mDisplayPath.replace(mInternalPath, "/Internal Storage");
                    else
                        mDisplayPath = mDisplayPath.replace(mExternalPath, "/External Storage");

                    // The path subtitle is shown only when another row has the same name, ignoring
                    // case, so same-named albums can be told apart.
                    if(checkNameDuplicate(item.getName())) { //show description when album name duplicate
                        viewHolder.mSubtitle.setVisibility(View.VISIBLE);
                        viewHolder.mSubtitle.setText(mDisplayPath);
                    } else
                        viewHolder.mSubtitle.setVisibility(View.GONE);

                    // An expanded subtitle gets unlimited lines and a taller minimum height;
                    // collapsed or hidden subtitles get one line and the normal height.
                    if(viewHolder.mSubtitle.getVisibility() == View.VISIBLE) {
                        if(mPathExtendedList.get(position).isExtended()) { //show description
                            viewHolder.mSubtitle.setMaxLines(Integer.MAX_VALUE);
                            viewHolder.mTextContainer.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.media_source_list_item_extend_min_height));
                        } else { //not show description
                            viewHolder.mSubtitle.setMaxLines(1);
                            viewHolder.mTextContainer.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.media_source_list_item_height));
                        }
                    } else { //not exists description
                        viewHolder.mSubtitle.setMaxLines(1);
                        viewHolder.mTextContainer.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.media_source_list_item_height));
                    }

                    //first photo cover
                    mImageLoader.displayImage("file://" + item.getPhotoPath(), viewHolder.mImage, mDisplayImageOptions, mAnimateFirstDisplayListener);

                    if(item.getChecked())
                        viewHolder.mCheckBox.setImageResource(R.drawable.ic_file_checked);
                    else
                        viewHolder.mCheckBox.setImageResource(R.drawable.ic_file_unchecked);
                }

                //show extend icon when ellipsize text in subtitle
                if(viewHolder.mSubtitle.getVisibility() == View.VISIBLE) {
                    // After layout, the expand icon is shown only if the subtitle's last line is
                    // ellipsized. The listener removes itself after its first call, so each bind
                    // leaves no listener behind; the pre-API-16 branch uses the older removal
                    // method.
                    viewHolder.mSubtitle.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            Layout layout = viewHolder.mSubtitle.getLayout();

                            if (layout != null && layout.getEllipsisCount(layout.getLineCount() - 1) > 0)
                                viewHolder.mExtendIcon.setVisibility(View.VISIBLE);
                            else
                                viewHolder.mExtendIcon.setVisibility(View.INVISIBLE);

                            if (Build.VERSION.SDK_INT < 16)
                                viewHolder.mSubtitle.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            else
                                viewHolder.mSubtitle.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                }
            }
        }

        /**
         * Counts case-insensitive name matches over the whole list, the row itself included, so a
         * count of 2 or more means another row shares the name. It runs once per bound album row.
         */
        private boolean checkNameDuplicate(String mName) {
            int count = 0;

            for(int i = 0; i < list.size(); i++) {
                if(mName.equalsIgnoreCase(list.get(i).getName()))
                    count++;
            }

            if(count >= 2)
                return true;

            return false;
        }

        @Override
        public int getItemViewType(int position) {
            // A null album path selects the description layout, and onCreateViewHolder inflates
            // the matching view.
            return list.get(position).getAlbumPath() == null ? TYPE_NONE : TYPE_ALBUM;
        }

        @Override
        public int getItemCount() {
            return list == null ? 0 : list.size();
        }

        /**
         * Only the views of the holder's own type are looked up, so album views stay null in
         * description holders and mTextDescription stays null in album holders.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView mCount;
            public RelativeLayout mContainer;
            public TextView mTitle;
            public TextView mSubtitle;
            public ImageView mImage;
            public ImageView mCheckBox;
            public ImageView mInfo;

            public LinearLayout mCheckboxContainer;
            public LinearLayout mTextContainer;

            public ImageView mExtendIcon;
            public TextView mTextDescription;

            public ViewHolder(View view, int viewType) {
                super(view);

                if(viewType == TYPE_ALBUM) {
                    mContainer = (RelativeLayout) view.findViewById(R.id.file_container);
                    mTitle = (TextView) view.findViewById(R.id.file_name);
                    mCount = (TextView) view.findViewById(R.id.file_count);
                    mSubtitle = (TextView) view.findViewById(R.id.file_subname);
                    mImage = (ImageView) view.findViewById(R.id.file_image);
                    mCheckBox = (ImageView) view.findViewById(R.id.file_checkbox);

                    mTextContainer = (LinearLayout) view.findViewById(R.id.layout_text);
                    mCheckboxContainer = (LinearLayout) view.findViewById(R.id.layout_checkbox);

                    mExtendIcon = (ImageView) view.findViewById(R.id.icon_extend);
                } else {
                    mTextDescription = (TextView) view.findViewById(R.id.text_decription);
                }
            }
        }

        /**
         * Expand state of one row's path subtitle, indexed by the same position as list.
         */
        private class ItemPathExtend {
            boolean isExtended;

            public boolean isExtended() {
                return isExtended;
            }

            public void setExtended(boolean isExtended) {
                this.isExtended = isExtended;
            }
        }
    }
}
