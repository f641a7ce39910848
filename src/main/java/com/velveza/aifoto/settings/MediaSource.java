/*
 * An Android settings screen that lets the user pick which album folders feed a media filter,
 * sorted into three buckets: folders under an AiFoto directory on external storage, folders under
 * DCIM, and all others. On create, TaskInitImageView loads photo and album lists from DBHelper,
 * picks a thumbnail per bucket and shows or hides the AiFoto and others rows. It then calls
 * organizeAlbums, which splits the saved "_,_"-joined album string into the three bucket strings
 * and refreshes their count labels. Tapping a bucket opens MediaSourceDetail, whose result
 * replaces one bucket string. Back runs TaskEndClass, which rejoins the buckets, saves them and
 * finishes. The "instant_upload" extra picks the store throughout: the "settings"
 * SharedPreferences and DBHelper's instant methods, or DBHelper's general filter.
 */
package com.velveza.aifoto.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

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

/**
 * The three bucket strings are state shared by the load task, the result callback and the end
 * task; each holds absolute paths joined by "_,_", and an empty string means no album.
 */
public class MediaSource extends AppCompatActivity {

    /**
     * Key in the "settings" preferences under which TaskEndClass stores the instant-upload album
     * list and organizeAlbums reads it back.
     */
    public static final String MEDIA_SOURCE_ALBUMS = "media_source_albums";
	public static final String INSTANT_UPLOADED_FILES = "instant_uploaded_files";

    /**
     * Bucket codes matched against the "type_album" extra in onActivityResult, where a missing
     * extra defaults to TYPE_DCIM.
     */
    public final static int TYPE_AIFOTO = 0;
    public final static int TYPE_DCIM    = 1;
    public final static int TYPE_OTHERS = 2;

    private DBHelper mDBHelper;
    private Toolbar mToolbar;
    private TextView mTextVideo, mSpinnerAiFoto, mSpinnerDcim, mSpinnerOthers;
    private ToggleButton mToggleIncludeVideo;
    private ImageView mImageAiFoto, mImageDcim, mImageOthers;
    private RelativeLayout mContainerAiFoto, mContainerDcim, mContainerOthers;
    private LinearLayout mContainerDcimSep, mContainerOthersSep;

	/**
	 * organizeAlbums appends to these with "_,_", so they must start empty for the first entry to
	 * be stored without a leading separator.
	 */
	private String mAiFotoAlbums = "", mDcimAlbums = "", mOthersAlbums = "";
	/**
	 * Combined album string; organizeAlbums loads it from the store, and TaskEndClass rebuilds it
	 * from the buckets before saving.
	 */
	private String mAllAlbums = "";
	private boolean isVideoIncluded = true;

    //Image Loader
    private ImageLoader mImageLoader;
    private DisplayImageOptions mDisplayImageOptions;
    private UITool.AnimateFirstDisplayListener mAnimateFirstDisplayListener;

    /**
     * AiFoto root under external storage, used as the parent when deciding whether a path belongs
     * to the AiFoto bucket.
     */
    private final String mAiFotoFilePath = Environment.getExternalStorageDirectory() + File.separator + "AiFoto";
    private final File mDCIMFile = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DCIM);

	/**
	 * Set once from the launching intent and read by every load and save step to choose between
	 * the two stores.
	 */
	private boolean isInstantUpload = false;

	//Only for instant upload
	private ImageView mImageRuleNow, mImageRuleAll;
	private LinearLayout mContainerInstantRule;
	/**
	 * Tracks which of the two rule icons was tapped last; true for the "now" icon.
	 */
	private boolean isRuleNow = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init must run before setViews, because setViews reads mDBHelper and isInstantUpload;
        // findViews must run before setToolbar and setViews, which use the found views.
        super.onCreate(savedInstanceState);
        // Devices at or below UITool's size limit are locked to portrait.
        if (UITool.getDeviceInch(this) <= UITool.ROTATE_DEVICE_INCH)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_media_source);
		init();
        findViews();
        setToolbar();
        setViews();
    }

    private void init() {

		// Picks the store for this screen; it must be read before any load or save step runs.
		isInstantUpload = getIntent().getExtras().getBoolean("instant_upload");
        mDBHelper = new DBHelper(this);
        mImageLoader = ImageLoader.getInstance();
        // Thumbnails are decoded at toolbar height in both dimensions, with placeholder drawables
        // for failure and loading.
        mDisplayImageOptions = UITool.setBitmapOptions(getResources().getDimensionPixelSize(R.dimen.fullscreen_toolbar_height),
		   getResources().getDimensionPixelSize(R.dimen.fullscreen_toolbar_height), true, true, R.drawable.status_unknown_press, R.drawable.status_unknown_press, R.drawable.status_loading);
        mAnimateFirstDisplayListener = new UITool.AnimateFirstDisplayListener();
    }

    private void findViews() {
        mToolbar = (Toolbar) findViewById(R.id.media_toolbar);
        mTextVideo = (TextView) findViewById(R.id.text_name_include_video);
        mSpinnerAiFoto = (TextView) findViewById(R.id.text_aifoto);
        mSpinnerDcim = (TextView) findViewById(R.id.text_dcim);
        mSpinnerOthers = (TextView) findViewById(R.id.text_others);
        mImageAiFoto = (ImageView) findViewById(R.id.ic_aifoto);
        mImageDcim = (ImageView) findViewById(R.id.ic_dcim);
        mImageOthers = (ImageView) findViewById(R.id.ic_others);
        mContainerAiFoto = (RelativeLayout) findViewById(R.id.container_aifoto);
        mContainerDcim = (RelativeLayout) findViewById(R.id.container_dcim);
        mContainerOthers = (RelativeLayout) findViewById(R.id.container_others);
        mContainerDcimSep = (LinearLayout) findViewById(R.id.container_dcim_sep);
        mContainerOthersSep = (LinearLayout) findViewById(R.id.container_others_sep);

        mToggleIncludeVideo = (ToggleButton) findViewById(R.id.toggle_include_video);

		mImageRuleNow = (ImageView) findViewById(R.id.ic_rule_now);
		mImageRuleAll = (ImageView) findViewById(R.id.ic_rule_all);
		mContainerInstantRule = (LinearLayout) findViewById(R.id.container_instant_rule);
    }

    private void setViews() {

        setTextTypeFace();
        // Every label starts at zero albums until organizeAlbums runs after the background load.
        mSpinnerAiFoto.setText(getString(R.string.SELECT_N_ALBUM, 0));
        mSpinnerDcim.setText(getString(R.string.SELECT_N_ALBUM, 0));
        mSpinnerOthers.setText(getString(R.string.SELECT_N_ALBUM, 0));

        // Counts and thumbnails arrive later, because organizeAlbums runs in this task's
        // onPostExecute.
        new TaskInitImageView().execute();

		// The rule row is always hidden here, so its icons cannot be tapped from this screen.
		mContainerInstantRule.setVisibility(View.GONE);

		mTextVideo.setText(isInstantUpload ? getString(R.string.MEDIA_SOURCE_INCLUDE_VIDEO) :
				getString(R.string.MEDIA_SOURCE_SHOW_VIDEO));

        mContainerAiFoto.setOnClickListener(mSourceOnClickListener);
        mContainerDcim.setOnClickListener(mSourceOnClickListener);
        mContainerOthers.setOnClickListener(mSourceOnClickListener);

		mImageRuleNow.setOnClickListener(mRuleOnClickListener);
		mImageRuleAll.setOnClickListener(mRuleOnClickListener);

		// The saved state is set before the listener is attached, so restoring it does not fire a
		// write back to DBHelper.
		mToggleIncludeVideo.setChecked(
				isInstantUpload ? mDBHelper.isInstantVideoInclude() : mDBHelper.isVideoInclude());
        mToggleIncludeVideo.setOnCheckedChangeListener(OnIncludeVideoCheckedChangeListener);
    }

    private void setTextTypeFace() {
        LocalTool.setTypeFace(this, mSpinnerAiFoto, TypeFaces.TYPEFACE.medium.name());
        LocalTool.setTypeFace(this, mSpinnerDcim, TypeFaces.TYPEFACE.medium.name());
        LocalTool.setTypeFace(this, mSpinnerOthers, TypeFaces.TYPEFACE.medium.name());
        LocalTool.setTypeFace(this, (TextView) findViewById(R.id.text_name_dcim), TypeFaces.TYPEFACE.medium.name());
        LocalTool.setTypeFace(this, (TextView) findViewById(R.id.text_name_aifoto), TypeFaces.TYPEFACE.medium.name());
        LocalTool.setTypeFace(this, (TextView) findViewById(R.id.text_name_others), TypeFaces.TYPEFACE.medium.name());
        LocalTool.setTypeFace(this, (TextView) findViewById(R.id.text_name_include_video), TypeFaces.TYPEFACE.medium.name());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from MediaSourceDetail, launched with request code 2012, are handled; a
        // cancelled or data-less return leaves the buckets unchanged.
        if (data != null && requestCode == 2012 && resultCode == RESULT_OK) {
            String mAlbums = data.getStringExtra("albums");
            int mTypeAlbum = data.getIntExtra("type_album", 1);

            switch (mTypeAlbum) {
                case TYPE_AIFOTO:
                    // The returned string replaces the bucket's contents instead of merging with
                    // them.
                    mAiFotoAlbums = mAlbums;
                    break;
                case TYPE_DCIM:
                    mDcimAlbums = mAlbums;
                    break;
                case TYPE_OTHERS:
                    mOthersAlbums = mAlbums;
                    break;
                default:
                    break;
            }
            // All three labels are refreshed, although only one bucket changed.
            setupAiFotoText();
            setupDcimText();
            setupOthersText();
        }
    }

    private ArrayList<ItemFile> getPhotoList() {
        return mDBHelper.getAllPhoto();
    }

    private void setToolbar() {

        // The title depends on which store this screen edits.
        mToolbar.setTitle(isInstantUpload ? R.string.MEDIA_SOURCE : R.string.MEDIA_SOURCE_SHOW_HIDE_FOLDER);
        mToolbar.setBackground(getResources().getDrawable(R.drawable.rounded_corners_top_list_one));
        setSupportActionBar(mToolbar);
        // The home arrow routes through onBackPressed, so leaving by the toolbar also saves the
        // selection.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Splits the saved album string into the three buckets. Example: with a saved string
     * "<DCIM>/Camera_,_<storage>/Pictures/X", and assuming isInSubDirectory reports Camera as
     * inside DCIM, the first loop keeps Camera because its parent is DCIM, the second loop appends
     * it to mDcimAlbums, and the third loop appends Pictures/X to mOthersAlbums. It appends to the
     * existing bucket strings, so it relies on being run once, while they are still empty.
     */
    private void organizeAlbums () {
		String instantUploadAlbum = "";

		if (isInstantUpload) {
			SharedPreferences mRulePref = getSharedPreferences("settings", Context.MODE_PRIVATE);
			instantUploadAlbum = mRulePref.getString(MEDIA_SOURCE_ALBUMS, "");
			// An empty preference falls back to DBHelper's instant filter value.
			if (instantUploadAlbum.equalsIgnoreCase(""))
				instantUploadAlbum = mDBHelper.getInstantFilterMediaSource();
		}

		if (!isInstantUpload)
			instantUploadAlbum = mDBHelper.getFilterMediaSource();

		mAllAlbums = instantUploadAlbum;
		// Splitting an empty string yields one empty element, which is why the check below tests
		// only the first element.
		String[] mAlbumsArray = mAllAlbums.split("_,_");
        int i;

        if (!mAlbumsArray[0].equalsIgnoreCase("")) {

            ArrayList<String> mOrganizedAlbums = new ArrayList<>();

            // The first pass skips duplicates and keeps only DCIM itself, direct children of DCIM,
            // and paths under AiFoto; deeper DCIM paths are dropped here.
            for (i = 0; i < mAlbumsArray.length; i++) {
                if (mOrganizedAlbums.contains(mAlbumsArray[i]))
                    continue;
                else if (mAlbumsArray[i].equalsIgnoreCase(mDCIMFile.getPath()) ||
                        new File(mAlbumsArray[i]).getParent().equalsIgnoreCase(mDCIMFile.getPath()) ||
                        mDBHelper.isInSubDirectory(new File(Environment.getExternalStorageDirectory() + "/AiFoto"), new File(mAlbumsArray[i])))
                    mOrganizedAlbums.add(mAlbumsArray[i]);
            }

            // The second pass tests DCIM first, so a path that lies under both roots goes only to
            // the DCIM bucket.
            for (i = 0; i < mOrganizedAlbums.size(); i++) {
                if (mDBHelper.isInSubDirectory(mDCIMFile, new File(mOrganizedAlbums.get(i)))) {
                    if (mDcimAlbums.equalsIgnoreCase("")) {
                        mDcimAlbums = mOrganizedAlbums.get(i);
                    } else {
                        mDcimAlbums += ("_,_" + mOrganizedAlbums.get(i));
                    }
                } else if (mDBHelper.isInSubDirectory(new File(mAiFotoFilePath), new File(mOrganizedAlbums.get(i)))) {
                    if (mAiFotoAlbums.equalsIgnoreCase("")) {
                        mAiFotoAlbums = mOrganizedAlbums.get(i);
                    } else {
                        mAiFotoAlbums += ("_,_" + mOrganizedAlbums.get(i));
                    }
                }
            }

            // The third pass walks the raw array, not the de-duplicated list, so a path that
            // appears twice in the saved string is appended to the others bucket once per
            // occurrence.
            for (i = 0; i < mAlbumsArray.length; i++)
                if (!mDBHelper.isInSubDirectory(mDCIMFile, new File(mAlbumsArray[i])) &&
                        !mDBHelper.isInSubDirectory(new File(mAiFotoFilePath), new File(mAlbumsArray[i]))) {

                    if (mOthersAlbums.equalsIgnoreCase("")) {
                        mOthersAlbums = mAlbumsArray[i];
                    } else {
                        mOthersAlbums += ("_,_" + mAlbumsArray[i]);
                    }
            }
        }

        // Labels are refreshed even when no albums were saved, leaving each at zero.
        setupAiFotoText();
        setupDcimText();
        setupOthersText();
    }

    /**
     * Counts AiFoto entries that still exist and lie under the AiFoto root, so deleted folders
     * stop counting without being removed from the string.
     */
    private void setupAiFotoText() {

        if (mAiFotoAlbums.equalsIgnoreCase("")) {
            mSpinnerAiFoto.setText(getString(R.string.SELECT_N_ALBUM, 0));
        } else {
            String[] mAlbums = mAiFotoAlbums.split("_,_");
            int i, mFilterAiFotoCount = 0;
            for (i = 0; i < mAlbums.length; i++) {
                if (mDBHelper.isInSubDirectory(new File(mAiFotoFilePath), new File(mAlbums[i])) &&
                        new File(mAlbums[i]).exists())
                    mFilterAiFotoCount += 1;
            }
            mSpinnerAiFoto.setText(getString(R.string.SELECT_N_ALBUM, mFilterAiFotoCount));
        }
    }

    /**
     * Each existing DCIM entry adds its own count of visible subfolders, so one selected folder
     * can count as several albums.
     */
    private void setupDcimText() {
        if (mDcimAlbums.equalsIgnoreCase("")) {
            mSpinnerDcim.setText(getString(R.string.SELECT_N_ALBUM, 0));
        } else {
            String[] mAlbums = mDcimAlbums.split("_,_");
            int i, mFilterAlbumCount = 0;

            for (i = 0; i < mAlbums.length; i++) {
                if (new File(mAlbums[i]).exists())
                    mFilterAlbumCount += getSubAlbumCount(mAlbums[i]);
            }

            mSpinnerDcim.setText(getString(R.string.SELECT_N_ALBUM, mFilterAlbumCount));
        }
    }

    /**
     * Returns 1 for the folder plus the recursive count of each non-hidden subdirectory, 0 when
     * the path does not exist, and exactly 1 for the DCIM root without recursing. Example: a
     * Camera folder with subfolders A (no children) and .thumbs gives 1 + 1 = 2, since .thumbs
     * starts with a dot.
     */
    private int getSubAlbumCount (String mPath) {
        int count = 1;

        if (mPath.equalsIgnoreCase(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath())) {
           return count;
        } else {
            File mFile = new File(mPath);

            if (!mFile.exists()) {
                return 0;
            } else {
                File[] mFiles = mFile.listFiles();
                if (mFiles != null && mFiles.length > 0) {
                    for (int i = 0; i < mFiles.length; i++) {
                        String mName = mFiles[i].getName();
                        if (mFiles[i].isDirectory() && !mName.startsWith(".")) {
                            count += getSubAlbumCount(mFiles[i].getPath());
                        }
                    }
                }
            }
        }
        return count;
    }

    /**
     * With no empty-string shortcut, this filters the others bucket again: entries under DCIM or
     * AiFoto, and paths that no longer exist, are dropped, and each one left counts as one album.
     */
    private void setupOthersText() {
        String[] mAlbums = mOthersAlbums.split("_,_");
        int i, mFilterOthersCount = 0;
        String mFilterOthersAlbums = "";

        for (i = 0; i < mAlbums.length; i++) {
            if (!mDBHelper.isInSubDirectory(mDCIMFile, new File(mAlbums[i])) &&
                    !mDBHelper.isInSubDirectory(new File(mAiFotoFilePath), new File(mAlbums[i]))) {
                if (new File(mAlbums[i]).exists()) {
                    mFilterOthersCount += 1;

                    if (mFilterOthersAlbums.equalsIgnoreCase(""))
                        mFilterOthersAlbums = mAlbums[i];
                    else
                        mFilterOthersAlbums += "_,_" + mAlbums[i];
                }
            }
        }

        if (mFilterOthersAlbums.equalsIgnoreCase(""))
            mSpinnerOthers.setText(getString(R.string.SELECT_N_ALBUM, 0));
        else mSpinnerOthers.setText(getString(R.string.SELECT_N_ALBUM, mFilterOthersCount));
    }

	/**
	 * Each toggle change is written to DBHelper at once, not deferred to TaskEndClass, so it
	 * persists even if the album save never runs.
	 */
	private CompoundButton.OnCheckedChangeListener OnIncludeVideoCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

	    @Override
	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		isVideoIncluded = isChecked;

		if (isInstantUpload)
			mDBHelper.setInstantVideoInclude(isVideoIncluded);
		else mDBHelper.setVideoInclude(isVideoIncluded);
	    }
	};

    /**
     * Each row opens the detail screen with the store flag and a title; the AiFoto row falls to
     * the last branch and gets the app name. No bucket type is sent, so the detail screen must
     * return "type_album" for onActivityResult to route the answer.
     */
    private View.OnClickListener mSourceOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MediaSource.this, MediaSourceDetail.class);
			intent.putExtra("instant_upload", isInstantUpload);
            if (v.getId() == R.id.container_dcim)
                intent.putExtra("title", getString(R.string.MEDIA_SOURCE_DCIM));
            else if (v.getId() == R.id.container_others)
                intent.putExtra("title", getString(R.string.MEDIA_SOURCE_OTHERS));
            else
                intent.putExtra("title", getString(R.string.app_name));
            startActivityForResult(intent, 2012);
            overridePendingTransition(R.anim.activity_shift_left_hide, R.anim.activity_shift_left);
        }
    };

	/**
	 * Works like a pair of radio buttons: the tapped icon shows checked and the other unchecked.
	 */
	private View.OnClickListener mRuleOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.ic_rule_now) {
				isRuleNow = true;
				mImageRuleNow.setImageResource(R.drawable.ic_file_checked);
				mImageRuleAll.setImageResource(R.drawable.ic_file_unchecked);
			} else {
				isRuleNow = false;
				mImageRuleNow.setImageResource(R.drawable.ic_file_unchecked);
				mImageRuleAll.setImageResource(R.drawable.ic_file_checked);
			}
		}
	};

    /**
     * Back does not finish directly; TaskEndClass saves the selection and then finishes the
     * activity.
     */
    @Override
    public void onBackPressed() {
       new TaskEndClass().execute();
    }

	/**
	 * Loads thumbnails and row visibility on a worker thread behind a progress dialog, then hands
	 * off to organizeAlbums on the UI thread.
	 */
	private class TaskInitImageView extends AsyncTask <Void, Void, Void> {

        private ProgressDialog mDialog;
        private ArrayList<ItemFile> mList, mDcimList, mOthersList;
        private boolean isOtherExist = false, isAiFotoExist = false;
        private String mPathDcim = "", mPathOther = "", mPathAiFoto = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = ProgressDialog.show(MediaSource.this, "", getString(R.string.LOADING));
		}

		@Override
        protected Void doInBackground(Void[] params) {

            // The media store is reloaded before the album and photo queries, so they see current
            // files.
            new LocalTool(MediaSource.this).reloadMediaStore(MediaSource.this);
            int i;

            File mFileAiFoto = new File(mAiFotoFilePath);

            mList = getPhotoList();

            mDcimList = mDBHelper.getAllAlbumFileList ();
            mOthersList = mDBHelper.getAllAlbum("_album_path");

            // Takes the first album under DCIM whose photo file exists; mPathDcim is reset on
            // every miss, so it ends empty when none qualifies.
            if (mDcimList != null) {

                for (i = 0; i < mDcimList.size(); i++) {
                    String mAlbumPath = mDcimList.get(i).getAlbumPath();

                    if (mAlbumPath == null)
                        continue;

                    if (mDBHelper.isInSubDirectory(mDCIMFile, new File(mAlbumPath))) {
                        mPathDcim = mDcimList.get(i).getPhotoPath();
                        if (!mPathDcim.equalsIgnoreCase("") && new File(mPathDcim).exists())
                            break;
                        else mPathDcim = "";
                    } else mPathDcim = "";
                }
            }

            // Takes the first non-empty photo path not under DCIM as the others thumbnail; it does
            // not check that the file exists or that it lies outside AiFoto.
            if (mList != null) {
                for (i = 0; i < mList.size(); i++) {
                    mPathOther = mList.get(i).getPhotoPath();
                    if (mPathOther.equalsIgnoreCase("")) {
                        mPathOther = "";
                        continue;
                    } else if (!mDBHelper.isInSubDirectory(mDCIMFile, new File(mPathOther))) {
                        break;
                    } else {
                        mPathOther = "";
                    }
                }
                // Takes the first photo path that exists as a regular file under the AiFoto root.
                for (i = 0; i < mList.size(); i++) {
                    mPathAiFoto = mList.get(i).getPhotoPath();
                    if (mPathAiFoto.equalsIgnoreCase("")) {
                        mPathAiFoto = "";
                        continue;
                    } else if (!new File(mPathAiFoto).exists() || new File(mPathAiFoto).isDirectory()) {
                        mPathAiFoto = "";
                    } else if (mDBHelper.isInSubDirectory(mFileAiFoto, new File(mPathAiFoto))) {
                        break;
                    } else {
                        mPathAiFoto = "";
                    }
                }
            }

            // Sets the row flags from the album list: every album outside DCIM marks the AiFoto
            // row if it lies under AiFoto, and otherwise the others row.
            if(mOthersList != null) {
                for (i = 0; i < mOthersList.size(); i++) {
                    if (!mDBHelper.isInSubDirectory(mDCIMFile, new File(mOthersList.get(i).getAlbumPath()))) {
                        if (!mDBHelper.isInSubDirectory(mFileAiFoto, new File(mOthersList.get(i).getAlbumPath())))
                            isOtherExist = true;
                        else
                            isAiFotoExist = true;
                    }
                }
            }
            return null;
        }

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

            if (!mPathDcim.equalsIgnoreCase(""))
                mImageLoader.displayImage("file://" + mPathDcim, mImageDcim, mDisplayImageOptions, mAnimateFirstDisplayListener);

            // A bucket with no albums hides both its row and the separator above it.
            if (isAiFotoExist) {
                mImageLoader.displayImage("file://" + mPathAiFoto, mImageAiFoto, mDisplayImageOptions, mAnimateFirstDisplayListener);
                mContainerAiFoto.setVisibility(View.VISIBLE);
                mContainerDcimSep.setVisibility(View.VISIBLE);
            } else {
                mContainerAiFoto.setVisibility(View.GONE);
                mContainerDcimSep.setVisibility(View.GONE);
            }

            if (isOtherExist) {
                mImageLoader.displayImage("file://" + mPathOther, mImageOthers, mDisplayImageOptions, mAnimateFirstDisplayListener);
                mContainerOthers.setVisibility(View.VISIBLE);
                mContainerOthersSep.setVisibility(View.VISIBLE);
            } else {
                mContainerOthers.setVisibility(View.GONE);
                mContainerOthersSep.setVisibility(View.GONE);
            }

			// Runs after the views are set up, so the counts it writes land on the final layout.
			organizeAlbums();

            // The dialog is dismissed only while the activity is alive, so it is never dismissed
            // against a window that is already gone.
            if (mDialog != null && mDialog.isShowing() && !isDestroyed() && !isFinishing())
			    mDialog.dismiss();
		}
	}

	/**
	 * Rebuilds mAllAlbums from the three buckets on a worker thread, saves it, then returns
	 * RESULT_OK and finishes.
	 */
	private class TaskEndClass extends AsyncTask <Void, Void, Void> {

		ProgressDialog mDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Each execute creates a new task, so mDialog is null here and a dialog is always
			// shown.
			if (mDialog == null || !mDialog.isShowing())
				mDialog = ProgressDialog.show(MediaSource.this, "", getString(R.string.LOADING));
		}

		@Override
		protected Void doInBackground(Void[] params) {

			mAllAlbums = "";
			if (mAiFotoAlbums.equalsIgnoreCase("") && mDcimAlbums.equalsIgnoreCase("") && mOthersAlbums.equalsIgnoreCase(""))
				mAllAlbums = "";
			else {

			    // AiFoto and others entries are copied as they are, while DCIM entries are
			    // expanded into the album paths DBHelper knows about.
			    if (!mAiFotoAlbums.equalsIgnoreCase(""))
					mAllAlbums = mAiFotoAlbums;

				if (!mDcimAlbums.equalsIgnoreCase("")) {
					ArrayList<ItemFile> mAllAlbumList = mDBHelper.getAllAlbum("_album_path");
					String[] parentPathArray = mDcimAlbums.split("_,_");
					String mDCIMpath = Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_DCIM).getPath();

					for (String parentPath : parentPathArray) {
						for (ItemFile itemFile : mAllAlbumList) {

							// The DCIM root matches only an album with exactly its path, not its
							// descendants. Any other entry pulls in its own album and every album
							// whose path starts with it plus "/". Example: "<DCIM>/Camera" adds
							// "<DCIM>/Camera" and "<DCIM>/Camera/Burst" but not "<DCIM>/Camera2".
							// The prefix test is case-sensitive, while the exact test ignores
							// case.
							if (parentPath.equalsIgnoreCase(mDCIMpath)) {

								if (itemFile.getAlbumPath().equalsIgnoreCase(parentPath)) {
									if (mAllAlbums.equalsIgnoreCase(""))
										mAllAlbums = itemFile.getAlbumPath();
									else
										mAllAlbums += ("_,_" + itemFile.getAlbumPath());
								}

							} else if (itemFile.getAlbumPath().startsWith(parentPath + "/") ||
									itemFile.getAlbumPath().equalsIgnoreCase(parentPath)) {
								if (mAllAlbums.equalsIgnoreCase(""))
									mAllAlbums = itemFile.getAlbumPath();
								else
									mAllAlbums += ("_,_" + itemFile.getAlbumPath());
							}
						}
					}
				}
				if (!mOthersAlbums.equalsIgnoreCase("")) {
					if (mAllAlbums.equalsIgnoreCase(""))
						mAllAlbums = mOthersAlbums;
					else
						mAllAlbums += "_,_" + mOthersAlbums;
				}
			}

			// Instant mode writes the joined string to preferences with commit, which blocks, but
			// this runs off the UI thread. The other mode passes the split paths to DBHelper to
			// build the filter.
			if (isInstantUpload) {
				SharedPreferences mRulePref = getSharedPreferences ("settings", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = mRulePref.edit();
				edit.putString(MEDIA_SOURCE_ALBUMS, mAllAlbums);
				edit.commit();

			} else mDBHelper.buildMediaSourceFilter(mAllAlbums.split("_,_"));

            return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The result carries no data; the caller learns only that the screen closed with
			// RESULT_OK after saving.
			super.onPostExecute(result);
            if (mDialog != null && mDialog.isShowing())
                mDialog.dismiss();
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
			overridePendingTransition(R.anim.activity_shift_right, R.anim.activity_shift_right_hide);
		}
	}
}
