/*
 * Screen for editing the tags of one or several photos in an album. onCreate reads the album and
 * photo IDs from the intent extras. For a single photo it loads the existing tags with
 * TaskGetInfo; for several photos it starts with an empty list. Adding a tag puts it in the
 * adapter with id "-1" and saves the typed text to an auto-complete vocabulary kept in
 * SharedPreferences. Done sends every listed name through TaskAddTag and closes the screen on
 * success. Deleting a tag either drops it locally or calls TaskDeleteTag and shows the list it
 * returns.
 */
package com.velveza.aifoto.photo_edit;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velveza.aifoto.R;
import com.velveza.aifoto.beans.ItemTag;
import com.velveza.aifoto.cgis.CGIController;
import com.velveza.aifoto.utilities.UtilReconnection;
import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.ui.utilities.UITool;

import java.util.ArrayList;

public class TagEditor extends AppCompatActivity{

    // UI components
    private Toolbar mToolbar;
    /**
     * Stays without an adapter until getTagIDs or TaskGetInfo sets mTagAdapter.
     */
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Null until the tags are loaded, so the add and Done handlers check it before use.
     */
    private TagAdapter mTagAdapter;

    private AutoCompleteTextView mAutoCompleteTextView;
    private ImageView mTagAdd;

    // SP
    private SharedPreferences pref;

    // passing args
    private String mAlbumID;
    /**
     * Raw bracketed ID string from the intent, for example "[12,34]" for one photo or
     * "[12,34],[12,35]" for several.
     */
    private String mPhotoIDs;

    // flow control
    private boolean mTagAdded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Devices at or below UITool.ROTATE_DEVICE_INCH are locked to portrait; larger ones may
        // rotate.
        if (UITool.getDeviceInch(this) <= UITool.ROTATE_DEVICE_INCH) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_photo_tags);
        // Must run before setViews, because setAutoComplete reads pref.
        init();

        findViews();
        setViews();
        setToolbar();

        // Runs last because it may attach an adapter to mRecyclerView, which findViews and
        // setRecyclerViewManager must have prepared.
        getTagIDs();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes any reconnection dialog while the screen is hidden; onResume checks the
        // connection again.
        UtilReconnection.getInstance(this).cancelDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UtilReconnection.getInstance(this).checkConnectionValid(this);
    }

    //====================================
    //
    //               init
    //
    //====================================
    private void init() {
        pref = getSharedPreferences("tag_pref", MODE_PRIVATE);
    }


    //====================================
    //
    //              UI
    //
    //====================================
    private void findViews() {
        mToolbar = (Toolbar) findViewById(R.id.tag_toolbar);
        mRecyclerView = (RecyclerView) findViewById(R.id.tag_recycler_view);
        mAutoCompleteTextView = (AutoCompleteTextView)findViewById(R.id.tag_ac_text);
        mTagAdd = (ImageView) findViewById(R.id.tag_add);
    }

    private void setViews() {
        setAutoComplete();

        setRecyclerViewManager();
        mTagAdd.setOnClickListener(mListenerAddTag);
    }

    private void setToolbar(){
        // set toolbar
        mToolbar.setTitle(getString(R.string.TAG_TAG));
        mToolbar.setBackground(getResources().getDrawable(R.drawable.rounded_corners_top_list_one));

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mToolbar.setOnMenuItemClickListener(onMenuItemClick);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void getTagIDs() {
        // Both extras are required; a missing Bundle or "tag_photo" value fails here, because
        // contains is called on mPhotoIDs.
        mAlbumID = getIntent().getExtras().getString("tag_album");
        mPhotoIDs = getIntent().getExtras().getString("tag_photo");

        // multiple mode
        if(mPhotoIDs.contains("],[")) {
            mTagAdapter = new TagAdapter(new ArrayList<ItemTag>());
            mRecyclerView.setAdapter(mTagAdapter);
        }else {
            getTags();
        }

    }
    //====================================
    //
    //              get tags
    //
    //====================================
    private void getTags() {
        // Strips the brackets and keeps the text after the first comma, for example "[12,34]"
        // becomes "12,34" and then "34".
        String mPhotoId = mPhotoIDs.replace("[", "").replace("]", "");
        mPhotoId = mPhotoId.substring(mPhotoId.indexOf(",") + 1);

        new TaskGetInfo(CGIController.getInstance(this), this, mAlbumID, mPhotoId)
                .executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
    }

    //====================================
    //
    //                Recycler View
    //
    //====================================
    private void setRecyclerViewManager() {
        mLinearLayoutManager = new LinearLayoutManager(this);
        // Fixed size tells the RecyclerView that adapter changes do not resize it, so item updates
        // skip a full layout pass.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
    }

    //====================================
    //
    //                onClick Listeners
    //
    //====================================
    private View.OnClickListener mListenerAddTag = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Empty input is ignored, so neither the vocabulary nor the list gets a blank entry.
            if(mAutoCompleteTextView.getText().toString().equalsIgnoreCase(""))
                return;
            // Clicks before the tags have loaded do nothing.
            if(mTagAdapter == null || mTagAdapter.getList() == null)
                return;

            // Done is enabled before the duplicate check, so even a duplicate entry makes it
            // visible.
            mTagAdded = true;
            invalidateOptionsMenu();

            // try to add to auto complete list
            updateAutoCompleteTextView();

            // add if it is new
            boolean isFound = false;
            // Matching ignores case, so "Beach" and "beach" count as the same tag. A duplicate is
            // not added and its text stays in the field.
            for(int i = 0; i < mTagAdapter.getList().size(); i++) {
                if(mTagAdapter.getList().get(i).getTagName().equalsIgnoreCase(mAutoCompleteTextView.getText().toString())) {
                    isFound = true;
                    break;
                }
            }

            if(!isFound) {
                ItemTag item = new ItemTag();
                // "-1" marks a tag that exists only locally; the adapter's delete handler relies
                // on this marker to skip the server call.
                item.setTagId("-1");
                item.setTagName(mAutoCompleteTextView.getText().toString());

                mTagAdapter.getList().add(item);
                mTagAdapter.setList(mTagAdapter.getList());
                mTagAdapter.notifyDataSetChanged();

                mAutoCompleteTextView.setText("");
                // Reloads the dropdown so the word just saved by updateAutoCompleteTextView shows
                // up in suggestions.
                setAutoComplete();
            }

        }
    };

    private Toolbar.OnMenuItemClickListener onMenuItemClick = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.action_done:
                    // Done is hidden until mTagAdded is set; this check also skips the request if
                    // the item is triggered anyway.
                    if(mTagAdded) {
                        String mTags = "";
                        if(mTagAdapter != null) {
                            // Joins every listed name, both loaded and newly added, as quoted
                            // strings; tags a and b give "a","b".
                            for(int i = 0; i < mTagAdapter.getList().size(); i++) {
                                ItemTag item = mTagAdapter.getList().get(i);
                                if(mTags.equalsIgnoreCase("")) {
                                    mTags = "\"" + item.getTagName() + "\"";
                                }else {
                                    mTags = mTags + ",\"" + item.getTagName() + "\"";
                                }
                            }

                        }
                        // The array is wrapped in brackets, for example ["a","b"], or [] when
                        // there is no adapter. It is sent with the unparsed mPhotoIDs so that
                        // multiple mode covers every photo.
                        mTags = "[" + mTags + "]";
                        new TaskAddTag(CGIController.getInstance(TagEditor.this), TagEditor.this, mAlbumID, mPhotoIDs, mTags)
                                .executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    break;
            }
            // Every menu item counts as handled, including ids other than action_done.
            return true;
        }
    };



    //====================================
    //
    //          auto complete
    //
    //====================================
    private void setAutoComplete() {
        // restore strings from sp
        String tmp = pref.getString("auto_complete_strings", "");
        // With no stored vocabulary, no adapter is set and any earlier one is kept.
        if(!tmp.equalsIgnoreCase("")) {
            // Entries are stored as one string joined by "_,_", for example "sea_,_sky" gives sea
            // and sky.
            String[] vocabulary = tmp.split("_,_");

            mAutoCompleteTextView.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_textview_dropdown, vocabulary));

        }
    }

    private void updateAutoCompleteTextView() {
        if(mAutoCompleteTextView.getText().equals(""))
            return;

        String tmp = pref.getString("auto_complete_strings", "");
        String[] tmpArray = tmp.split("_,_");

        boolean isFound = false;
        // Comparison ignores case, so a word already stored in another case is not added again.
        for(int i = 0; i < tmpArray.length; i++) {
            if(tmpArray[i].equalsIgnoreCase(mAutoCompleteTextView.getText().toString())) {
                isFound = true;
            }
        }

        if(!isFound) {
            // The first word is stored without a separator so that splitting does not yield an
            // empty leading entry.
            if(tmp.equalsIgnoreCase(""))
                tmp = mAutoCompleteTextView.getText().toString();
            else
                tmp = tmp + "_,_" + mAutoCompleteTextView.getText().toString();

            SharedPreferences.Editor editor = pref.edit();
            editor.putString("auto_complete_strings", tmp);
            // commit writes synchronously, so the setAutoComplete call that follows an add reads
            // the new value.
            editor.commit();

        }
    }

    //====================================
    //
    //          action bar
    //
    //====================================
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Called again after invalidateOptionsMenu in the add handler, which is how Done appears.
        if(mTagAdded) {
            menu.findItem(R.id.action_done).setVisible(true);
        }else {
            menu.findItem(R.id.action_done).setVisible(false);
        }
        return true;
    }


    //====================================
    //
    //                View Holder
    //
    //====================================
    private class TagAdapter extends RecyclerView.Adapter<TagAdapter.ViewHolder> {

        /**
         * Shared with the activity through getList; the add and delete handlers change it in place
         * and then notify.
         */
        public ArrayList<ItemTag> list;

        public void setList(ArrayList<ItemTag> list) {
            this.list = list;
        }

        public ArrayList<ItemTag> getList() {
            return this.list;
        }

        public TagAdapter(ArrayList<ItemTag> list) {
            this.list = list;
        }

        @Override
        public int getItemCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            if(list != null) {
                ItemTag item = list.get(position);

                viewHolder.mName.setText(item.getTagName());
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_tags, viewGroup, false);

            final ViewHolder vhTag =  new ViewHolder(view, viewType);
            vhTag.mDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getLayoutPosition gives the row's current position, so the correct item is
                    // found even after earlier removals.
                    int mPos = vhTag.getLayoutPosition();
                    ItemTag item = list.get(mPos);

                    // A tag added on this screen is only removed from the list, with no server
                    // request.
                    if(item.getTagId().equalsIgnoreCase("-1")) {// just now added,
                        list.remove(mPos);
                        setList(list);
                        notifyDataSetChanged();
                    }else {
                        // The photo ID is parsed the same way as in getTags, so for several photos
                        // only the first group's ID after its comma is used.
                        String mPhotoId = mPhotoIDs.replace("[", "").replace("]", "");
                        mPhotoId = mPhotoId.substring(mPhotoId.indexOf(",") + 1);
                        // The tag id goes in the last constructor argument; the list is refreshed
                        // when the task finishes.
                        new TaskDeleteTag(CGIController.getInstance(TagEditor.this), TagEditor.this,
                                mAlbumID, mPhotoId, item.getTagId())
                                .executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            });

            return vhTag;

        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public ImageView mDelete;
            public TextView mName;

            public ViewHolder(View view, int viewType) {
                super(view);

                mDelete = (ImageView) view.findViewById(R.id.tag_delete);
                mName = (TextView) view.findViewById(R.id.tag_name);

            }
        }
    }

    //==============================================
    //
    //                      Async Task
    //
    //==============================================
    protected class TaskGetInfo extends CGIController.TaskGetInfo {

        public TaskGetInfo(CGIController cgiController, Context context, String mAlbum, String mPhotos) {
            cgiController.super(context, mAlbum, mPhotos);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // mTags is inherited state filled by the base task; it becomes the adapter's list, so
            // later adds change that list directly.
            mTagAdapter = new TagAdapter(mTags);
            mRecyclerView.setAdapter(mTagAdapter);
        }
    }

    /**
     * Saves the tag array and closes the editor only when the inherited success flag is set; on
     * failure the user stays to retry.
     */
    protected class TaskAddTag extends  CGIController.TaskAddTag {

        public TaskAddTag(CGIController cgiController, Context context, String mAlbum, String mPhotos, String mTags) {
            cgiController.super(context, mAlbum, mPhotos, mTags);

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if(success)
                finish();
        }
    }

    protected class TaskDeleteTag extends CGIController.TaskDeleteTag {

        public TaskDeleteTag(CGIController cgiController, Context context, String mAlbum, String mPhotos, String mTags) {
            cgiController.super(context, mAlbum, mPhotos, mTags);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The field is cleared and suggestions reloaded whatever the result; the list changes
            // only when success is set.
            mAutoCompleteTextView.setText("");
            setAutoComplete();
            if(success) {
                // Replaces the list with mTagList from the base task, so rows added locally but
                // not yet sent are dropped.
                mTagAdapter.setList(mTagList);
                mTagAdapter.notifyDataSetChanged();
            }
        }
    }
}
