/*
 * Shows one photo's details and saves edits to its name and description. The item comes from the
 * intent extras. Its EXIF fields and tags are fetched by an async task, which then fills the text
 * views and the chip list. The background image is loaded from a path stored in shared
 * preferences, after any cached copies are removed. Leaving the screen, by the toolbar arrow or
 * the back key, first checks the edited text and then starts a rename or a description update.
 * Which path is taken, online or local, depends on whether the item has a photo path. onCreate
 * must find the views before wiring them, and onResume reloads the info and rebuilds the toolbar
 * on every return.
 */
package com.velveza.aifoto.photo_edit;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveza.aifoto.MainActivity;
import com.velveza.aifoto.R;
import com.velveza.aifoto.TargetBaseActivity;
import com.velveza.aifoto.beans.ItemChip;
import com.velveza.aifoto.beans.ItemExif;
import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.beans.TypeFaces.TYPEFACE;
import com.velveza.aifoto.cgis.CGIController;
import com.velveza.aifoto.fragments.FragmentOnlinePhoto;
import com.velveza.aifoto.utilities.LocalTool;
import com.velveza.aifoto.utilities.UtilImageRename;
import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.library.login.UserPrivilege;
import com.velveza.ui.utilities.UITool;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.plumillonforge.android.chipview.Chip;
import com.plumillonforge.android.chipview.ChipView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Info extends TargetBaseActivity {

    private Toolbar mToolbar;
    private ImageView mBackground, mLocationMarker, mDetailExifDrawer, mAddTag;
    private LinearLayout mDetailExif;

    private EditText mInfoName, mInfoDescription;
    private ChipView mChipView;
    private TextView mTextApertureValue, mTextDateTime, mTextDuration, mTextExposureTime, mTextFileSize, mTextFlash, mTextFocalLength,
            mTextGPSLocation, mTextISOSpeedRatings, mTextResolution, mTextManufacturer, mTextModel, mTextWhiteBalance;

    /**
     * Read from the intent only once, on the first onResume, and reused after that. Later resumes
     * therefore keep what the user typed instead of resetting the fields.
     */
    private ItemFile mItem;
    /**
     * Set only when TaskGetInfo finishes. The map listener reads it, so map taps before then do
     * nothing.
     */
    private ItemExif mExifItem;
    private BroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen flags and theme are applied before setContentView so the layout inflates with
        // them.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setTheme(R.style.FullscreenTheme);
        // Devices at or below the UITool size threshold are locked to portrait; larger ones may
        // rotate.
        if (UITool.getDeviceInch(this) <= UITool.ROTATE_DEVICE_INCH) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_photo_info);
        // findViews must come before setViews, because setViews attaches listeners to the views it
        // looks up.
        findViews();
        setViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so info and tags are fetched again after returning from another
        // screen such as TagEditor. setToolbar also runs again each time.
        getInfoItem();
        setToolbar();
    }

    private void findViews() {
        mToolbar = (Toolbar) findViewById(R.id.info_toolbar);
        mBackground = (ImageView) findViewById(R.id.info_background);
        mLocationMarker = (ImageView) findViewById(R.id.icon_location_marker);
        mDetailExif = (LinearLayout) findViewById(R.id.detail_exif);
        mDetailExifDrawer = (ImageView) findViewById(R.id.detail_exif_drawer);
        mAddTag = (ImageView) findViewById(R.id.icon_add_tag);

        mInfoName = (EditText) findViewById(R.id.info_name);
        mInfoDescription = (EditText) findViewById(R.id.info_description);

        mChipView = (ChipView) findViewById(R.id.chipview);

        mTextApertureValue = (TextView) findViewById(R.id.text_exif_aperture);
        mTextDateTime = (TextView) findViewById(R.id.text_exif_datetime);
        mTextDuration = (TextView) findViewById(R.id.text_exif_duration);
        mTextExposureTime = (TextView) findViewById(R.id.text_exif_exposuretime);
        mTextFileSize = (TextView) findViewById(R.id.text_exif_filesize);
        mTextFlash = (TextView) findViewById(R.id.text_exif_flash);
        mTextFocalLength = (TextView) findViewById(R.id.text_exif_focallength);
        mTextGPSLocation = (TextView) findViewById(R.id.text_exif_location);
        mTextISOSpeedRatings = (TextView) findViewById(R.id.text_exif_isospeedratings);
        mTextResolution = (TextView) findViewById(R.id.text_exif_resolution);
        mTextManufacturer = (TextView) findViewById(R.id.text_exif_manufacturer);
        mTextModel = (TextView) findViewById(R.id.text_exif_model);
        mTextWhiteBalance = (TextView) findViewById(R.id.text_exif_whitebalance);
    }

    private void setViews(){
        // drop cached copies so the background image is reloaded from the file
        SharedPreferences settings = getSharedPreferences("info", 0);
        String info_path = settings.getString("info_path", "");

        File imageFile = ImageLoader.getInstance().getDiskCache().get("file://" + info_path);
        if(imageFile!=null){
            if(imageFile.exists())imageFile.delete();
        }
        MemoryCacheUtils.removeFromCache("file://" + info_path, ImageLoader.getInstance().getMemoryCache());

        // Decoding is sized to the screen width and height, and the loading drawable is passed for
        // all three placeholder slots.
        ImageLoader.getInstance().displayImage("file://" + info_path, mBackground, UITool.setBitmapOptions(UITool.getScreenWidth(this), UITool.getScreenHeight(this), true, true, R.drawable.ic_loading, R.drawable.ic_loading, R.drawable.ic_loading));
        mLocationMarker.setOnClickListener(onMapClick);
        mDetailExifDrawer.setOnClickListener(onExifDrawerClick);
        setTypeFace();
    }

    private void setTypeFace() {
        LocalTool.setTypeFace(this, mInfoName, TYPEFACE.light.name());
        LocalTool.setTypeFace(this, mInfoDescription, TYPEFACE.light.name());

        LocalTool.setTypeFace(this, mTextApertureValue, TYPEFACE.light.name());
        LocalTool.setTypeFace(this, mTextDateTime, TYPEFACE.light.name());
        LocalTool.setTypeFace(this, mTextDuration, TYPEFACE.light.name());
        LocalTool.setTypeFace(this, mTextExposureTime, TYPEFACE.light.name());
        LocalTool.setTypeFace(this, mTextFileSize, TYPEFACE.light.name());
        LocalTool.setTypeFace(this, mTextFlash, TYPEFACE.light.name());
        LocalTool.setTypeFace(this, mTextFocalLength, TYPEFACE.light.name());
        LocalTool.setTypeFace(this, mTextISOSpeedRatings, TYPEFACE.light.name());
        LocalTool.setTypeFace(this, mTextResolution, TYPEFACE.light.name());
        LocalTool.setTypeFace(this, mTextManufacturer, TYPEFACE.light.name());
        LocalTool.setTypeFace(this, mTextModel, TYPEFACE.light.name());
        LocalTool.setTypeFace(this, mTextWhiteBalance, TYPEFACE.light.name());

        LocalTool.setTypeFace(this, mTextGPSLocation, TYPEFACE.light.name());
    }

    private void getInfoItem(){
        if(mItem==null){
            // Assumes extras exist and hold a Serializable ItemFile under "item"; otherwise the
            // cast or the getExtras call fails.
            mItem = (ItemFile) getIntent().getExtras().getSerializable("item");
            mInfoName.setText(mItem.getName());
            mInfoDescription.setText(mItem.getDescri());
        }
        // An empty photo path selects the online lookup by album and photo ID. Any other path is
        // looked up locally. onBackPressed makes the same split when saving.
        if(mItem.getPhotoPath().equalsIgnoreCase("")){
            new TaskGetInfo(CGIController.getInstance(this), this, mItem.getAlbumID(), mItem.getPhotoID()).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            new TaskGetInfo(CGIController.getInstance(this), this, mItem.getPhotoPath()).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
        }
        checkPrivilege(mItem.getPrivilege());
    }

    private void checkPrivilege(String mPrivilege){
        // Editing is locked only when all four checks pass: a session id exists, it is not the
        // admin account, the privilege is not null, and the privilege is not MANAGER. For example,
        // a null session or a null privilege leaves the fields editable and the add-tag icon
        // visible.
        if (UserPrivilege.getUserSessionId() != null &&
                !UserPrivilege.getUserSessionId().equalsIgnoreCase(UserPrivilege.ADMIN_ACCOUNT) &&
                mPrivilege != null &&
                !mPrivilege.equalsIgnoreCase(UserPrivilege.MANAGER)){
            mInfoName.setEnabled(false);
            mInfoDescription.setEnabled(false);
            mAddTag.setVisibility(View.GONE);
        }
    }

    private void setToolbar() {
        // The navigation click below calls onBackPressed, so the toolbar arrow runs the same
        // validation and save steps as the back key.
        mToolbar.setTitle(getString(R.string.INFO));
        mToolbar.setTitleTextColor(getResources().getColor(R.color.white));
        mToolbar.setBackgroundColor(getResources().getColor(R.color.black_40));
        setSupportActionBar(mToolbar);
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
     * Each field is either formatted into its view or cleared to empty text. A null item leaves
     * every view as it was.
     */
    private void setExif(ItemExif item){
        if(item!=null){
            if(item.getApertureValue()!=null&&!item.getApertureValue().equalsIgnoreCase("")){
                // Adds the prefix only when it is missing: "2.8" becomes "f/2.8", while "f/2.8" is
                // kept unchanged.
                mTextApertureValue.setText(item.getApertureValue().startsWith("f/")?item.getApertureValue():"f/" + item.getApertureValue());
            }else{
                mTextApertureValue.setText("");
            }
            if(item.getDateTime()!=null&&!item.getDateTime().equalsIgnoreCase("")){
                if(item.getDateTime().contains(":")){
                    // Turning the space into a colon splits "YYYY:MM:DD hh:mm:ss" into exactly six
                    // parts, which are rebuilt as "YYYY/MM/DD hh:mm:ss". Any other part count
                    // clears the field.
                    String[] tmp = item.getDateTime().replace(" ", ":").split(":");
                    if(tmp.length==6){
                        mTextDateTime.setText(tmp[0] + "/" + tmp[1] + "/" + tmp[2] + " " + tmp[3] + ":" + tmp[4] + ":" + tmp[5]);
                    }else{
                        mTextDateTime.setText("");
                    }
                }else{
                    // A value with no colon is treated as a numeric time and formatted by
                    // LocalTool with the "s" argument.
                    mTextDateTime.setText(LocalTool.millisecondsStrToDate(this, item.getDateTime(), "s"));
                }
            }else{
                mTextDateTime.setText("");
            }

            if(item.getDuration()!=null&&!item.getDuration().equalsIgnoreCase("")){
                mTextDuration.setText(item.getDuration());
            }else{
                mTextDuration.setText("");
            }
            if(item.getExposureTime()!=null&&!item.getExposureTime().equalsIgnoreCase("")){
                mTextExposureTime.setText(item.getExposureTime() + getString(R.string.SECONDS));
            }else{
                mTextExposureTime.setText("");
            }
            if(item.getFileSize()!=null&&!item.getFileSize().equalsIgnoreCase("")){
                // The value must parse as a long byte count; a non-numeric string throws
                // NumberFormatException here.
                mTextFileSize.setText(LocalTool.getFileSize(Long.parseLong(item.getFileSize())));
            }else{
                mTextFileSize.setText("");
            }
            if(item.getFlash()!=null&&!item.getFlash().equalsIgnoreCase("")){
                // The flash value must be an integer code, which LocalTool turns into a message;
                // non-numeric text throws.
                int mFlash = Integer.parseInt(item.getFlash());
                mTextFlash.setText(LocalTool.getFlashCodeMsg(mFlash));
            }else{
                mTextFlash.setText("");
            }
            if(item.getFocalLength()!=null&&!item.getFocalLength().equalsIgnoreCase("")){
                mTextFocalLength.setText(item.getFocalLength());
                // The raw text is shown first and replaced only for fractions. For example,
                // "35/10mm" loses "mm", splits into 35 and 10, and is shown as "3.5mm".
                if(item.getFocalLength().contains("/")){ // value given as a fraction
                    String[] mFocals = item.getFocalLength().replace("mm", "").split("/");
                    Double mFocal = new Double(mFocals[0]);
                    Double mDivider = new Double(mFocals[1]);
                    Double mFocalLength = mFocal/mDivider;
                    mTextFocalLength.setText(mFocalLength + "mm");
                }
            }else{
                mTextFocalLength.setText("");
            }
            // If either coordinate is missing, the whole location row and the map marker are
            // hidden. Nothing in this class shows them again.
            if(item.getGPSLatitude()!=null&&item.getGPSLongitude()!=null&&!item.getGPSLatitude().equalsIgnoreCase("")&&!item.getGPSLongitude().equalsIgnoreCase("")){
                mTextGPSLocation.setText(item.getGPSLatitude() + ", " + item.getGPSLongitude());
            }else{
                mTextGPSLocation.setText("");
                ((RelativeLayout)findViewById(R.id.layout_location)).setVisibility(View.GONE);
                mLocationMarker.setVisibility(View.GONE);
            }
            if(item.getISOSpeedRatings()!=null&&!item.getISOSpeedRatings().equalsIgnoreCase("")){
                mTextISOSpeedRatings.setText(item.getISOSpeedRatings());
            }else{
                mTextISOSpeedRatings.setText("");
            }
            // Resolution is hidden when either side is null or the string "0"; any other values
            // are joined as "W x H".
            if(item.getImageWidth()!=null&&item.getImageHeight()!=null&&!item.getImageWidth().equalsIgnoreCase("0")&&!item.getImageHeight().equalsIgnoreCase("0")){
                mTextResolution.setText(item.getImageWidth() + " x " + item.getImageHeight());
            }else{
                mTextResolution.setText("");
            }
            if(item.getManufacturer()!=null&&!item.getManufacturer().equalsIgnoreCase("")){
                mTextManufacturer.setText(item.getManufacturer());
            }else{
                mTextManufacturer.setText("");
            }
            if(item.getModel()!=null&&!item.getModel().equalsIgnoreCase("")){
                mTextModel.setText(item.getModel());
            }else{
                mTextModel.setText("");
            }
            if(item.getWhiteBalance()!=null&&!item.getWhiteBalance().equalsIgnoreCase("")){
                mTextWhiteBalance.setText(item.getWhiteBalance());
            }else{
                mTextWhiteBalance.setText("");
            }
        }
    }

    private void showInvalidEditionDialog(String msg) {
        // A plain notice whose OK button only dismisses it. The activity stays open so the user
        // can correct the text.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.CONFIRMATION);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }

        });
        builder.create().show();
    }

    @Override
    public void onBackPressed() {
        // Checks run in order: name over 64 characters, empty name, description over 128
        // characters, and only then saving. An over-long name that still equals the stored name,
        // ignoring case, lets the screen close at once. In that case nothing is saved, including
        // any description edit.
        if(mInfoName.getText().toString().length()>64){
            if(mInfoName.getText().toString().equalsIgnoreCase(mItem.getName())){
                super.onBackPressed();
            }else{
                showInvalidEditionDialog(getString(R.string.WARN_MAX_EDITTEXT_LENGTH, getString(R.string.SORT_NAME), "64"));
            }
        }else if(mInfoName.getText().toString().length()==0){
            showInvalidEditionDialog(getString(R.string.WARN_BLANK_FILENAME));
        }else if(mInfoDescription.getText().toString().length()>128){
            // Same exemption as for the name: an unchanged over-long description, for example 200
            // characters, closes the screen without saving.
            if(mInfoDescription.getText().toString().equalsIgnoreCase(mItem.getDescri())){
                super.onBackPressed();
            }else{
                showInvalidEditionDialog(getString(R.string.WARN_MAX_EDITTEXT_LENGTH, getString(R.string.DESCRIPTION), "128"));
            }
        }else{
            // Comparisons ignore case, so an edit that only changes letter case, such as "Beach"
            // to "beach", is not saved on either path.
            if(mItem.getPhotoPath().equalsIgnoreCase("")){
                // The online rename passes null as its first argument and does not update mItem,
                // unlike the local branch below.
                if(!mInfoName.getText().toString().equalsIgnoreCase(mItem.getName()))UtilImageRename.getInstance(this).imageRenameOnline(null, mItem, mInfoName.getText().toString());
                if(!mInfoDescription.getText().toString().equalsIgnoreCase(mItem.getDescri())){
                    // The first id sent depends on which fragment is current. FragmentOnlinePhoto
                    // sends the item ID; any other fragment sends the album ID.
                    if(MainActivity.currentFragment instanceof FragmentOnlinePhoto){
                        new TaskSetDescription(CGIController.getInstance(this), this, mItem.getID(), mItem.getPhotoID(), mInfoDescription.getText().toString()).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
                    }else{
                        new TaskSetDescription(CGIController.getInstance(this), this, mItem.getAlbumID(), mItem.getPhotoID(), mInfoDescription.getText().toString()).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }else{
                if(!mInfoName.getText().toString().equalsIgnoreCase(mItem.getName())){
                    // mItem is updated before the rename and before the description task, which
                    // receives the whole updated item.
                    mItem.setName(mInfoName.getText().toString());
                    UtilImageRename.getInstance(this).imageRename(mItem, mInfoName.getText().toString());
                }
                if(!mInfoDescription.getText().toString().equalsIgnoreCase(mItem.getDescri())){
                    mItem.setDescri(mInfoDescription.getText().toString());
                    new TaskSetDescription(CGIController.getInstance(this), this, mItem).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
            // Tasks run on the thread pool, so the activity closes without waiting for them to
            // finish.
            super.onBackPressed();
        }
    }

    private OnClickListener onMapClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Builds a geo URI of the form "geo:LAT,LNG?q=LAT,LNG(fileName)". It first targets the
            // Google Maps package. If startActivity throws, for example because that app is
            // absent, it retries without a package so any geo handler can open it. A second
            // failure is ignored.
            if(mExifItem!=null&&!mExifItem.getGPSLatitude().equalsIgnoreCase("")&&!mExifItem.getGPSLongitude().equalsIgnoreCase("")){
                try{
                    Uri gmmIntentUri = Uri.parse("geo:" + mExifItem.getGPSLatitude() + "," + mExifItem.getGPSLongitude() + "?q=" + mExifItem.getGPSLatitude() + "," + mExifItem.getGPSLongitude() + "(" + mExifItem.getFileName() + ")");
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    startActivity(mapIntent);
                }catch (Exception e){
                    try{ //no google map, try other map services.
                        Uri uri = Uri.parse("geo:" + mExifItem.getGPSLatitude() + "," + mExifItem.getGPSLongitude() + "?q=" + mExifItem.getGPSLatitude() + "," + mExifItem.getGPSLongitude() + "(" + mExifItem.getFileName() + ")");
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(it);
                    }catch (Exception e1){}
                }
            }
        }
    };

    public void goAddTag(View v){
        // Passes the album ID and a bracketed pair of IDs; for example, album 12 and photo 34 give
        // "[12,34]".
        Intent intent_tag = new Intent(this, TagEditor.class);
        intent_tag.putExtra("tag_album", mItem.getAlbumID());
        intent_tag.putExtra("tag_photo", "[" + mItem.getAlbumID() + "," + mItem.getPhotoID() + "]");
        startActivity(intent_tag);
    }

    public void goExpendTag(View v){
        // v is cast to ImageView, so this must be called with the arrow icon. The icon points up
        // while the chips are shown and down while they are hidden.
        if(mChipView.getVisibility()==View.VISIBLE){
            ((ImageView)v).setImageResource(R.drawable.ic_drawer_down);
            mChipView.setVisibility(View.GONE);
        }else{
            ((ImageView)v).setImageResource(R.drawable.ic_drawer_up);
            mChipView.setVisibility(View.VISIBLE);
        }
    }

    private OnClickListener onExifDrawerClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles the EXIF detail panel and swaps the drawer icon to match its state.
            if(mDetailExif.getVisibility()==View.VISIBLE){
                mDetailExif.setVisibility(View.GONE);
                mDetailExifDrawer.setImageResource(R.drawable.ic_action_next);
            }else{
                mDetailExif.setVisibility(View.VISIBLE);
                mDetailExifDrawer.setImageResource(R.drawable.ic_action_next_press);
            }
        }
    };

    /**
     * Adapts the controller's info task to this screen. The constructor it uses decides between an
     * online (album, photo) query and a local path query.
     */
    protected class TaskGetInfo extends CGIController.TaskGetInfo {

        public TaskGetInfo(CGIController cgiController, Context context,
                           String mAlbum, String mPhotos) {
            // The parent class is an inner class of CGIController, so its constructor must be
            // called on an enclosing controller instance with this qualified super form.
            cgiController.super(context, mAlbum, mPhotos);
        }

        public TaskGetInfo(CGIController cgiController, Context context,
                           String mAlbum) {
            cgiController.super(context, mAlbum);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The unqualified mExifItem here is the field inherited from the parent task, which
            // super.onPostExecute presumably filled. Info.this is needed to reach the activity's
            // field that it hides.
            Info.this.mExifItem = mExifItem;
            setExif(mExifItem);
            // The "local result" marker hides the tag area for local photos. Otherwise a new chip
            // list is built from the task's mTags, replacing any chips shown before.
            if(result.equalsIgnoreCase("local result")){
                findViewById(R.id.tag_container).setVisibility(View.GONE);
            }else{

                List<Chip> chipList = new ArrayList<Chip>();
                for(int i=0;i<mTags.size();i++){
                    ItemChip chip = new ItemChip(mTags.get(i).getTagName());
                    chipList.add(chip);
                }
                mChipView.setChipList(chipList);
                mChipView.setChipBackgroundColor(getResources().getColor(R.color.white_40));
            }
        }
    }

    /**
     * Only passes on the controller's two update forms: the whole item for local photos, or album,
     * photo and new text for online ones.
     */
    protected class TaskSetDescription extends
            CGIController.TaskSetDescription {

        public TaskSetDescription(CGIController cgiController,
                                  Context context, ItemFile mItem) {
            cgiController.super(context, mItem);
        }

        public TaskSetDescription(CGIController cgiController,
                                  Context context, String mAlbum, String mPhotos,
                                  String mDescription) {
            cgiController.super(context, mAlbum, mPhotos, mDescription);
        }
    }
}
