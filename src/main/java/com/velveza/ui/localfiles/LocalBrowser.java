/*
 * On API levels below 21 this activity browses the device file system from the external storage
 * root; on 21 and above it opens the system folder picker and hands the chosen tree to
 * LocalHelper. In browse mode every directory opened is pushed onto mStack, the spinner shows that
 * stack as a breadcrumb trail, and the back key walks back down it. Each listing writes the shown
 * path under "node" in the "local_files" preferences, the same store LocalHelper reads.
 */
package com.velveza.ui.localfiles;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velveza.library_velveza_ui.R;
import com.velveza.ui.hacks.VelvezaLinearLayoutManager;
import com.velveza.ui.localhelper.AlphanumComparator;
import com.velveza.ui.localhelper.LocalFilesItem;
import com.velveza.ui.localhelper.LocalHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Stack;

public class LocalBrowser extends AppCompatActivity {

    /**
     * Request code for the folder picker, checked again in onActivityResult.
     */
    private static int WRITE_REQUEST_CODE = 42;
    private RecyclerView.LayoutManager mLayoutManager;
    private LinearLayout mFolderTargetLayout;
    private RecyclerView mRecyclerView;
    private LocalFileAdapter mLocalFileAdapter;
    private File mCurrentFile;
    private Spinner mSpinner;
    private TextView mFolderTarget;
    private SharedPreferences pref;
    private Toolbar toolbar;

    /**
     * Paths of the opened directories: the bottom entry is the start folder and the top entry is
     * the folder on screen. A null stack makes onBackPressed finish the activity instead of moving
     * up.
     */
    private Stack<String> mStack;


    /**
     * Tapping the folder bar accepts the current folder. Its path was already saved under "node"
     * when it was listed. Clearing mStack makes the following onBackPressed close the activity
     * instead of going up one level.
     */
    private View.OnClickListener mOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Toast.makeText(LocalBrowser.this, "select "+mCurrentFile.getName(), Toast.LENGTH_SHORT).show();
            mStack = null;
            onBackPressed();

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getDownloadFolder();

    }


    /**
     * The setup order matters. The layout must be inflated before the toolbar and views are looked
     * up, and init must create pref and mStack before getLocalFiles uses them. On the picker path
     * none of this runs, so mStack stays null.
     */
    public void getDownloadFolder(){

        if (Build.VERSION.SDK_INT < 21){
            setContentView(R.layout.activity_local_files);

            setToolBar();

            init();
            findView();
            setRecylerManager();

            // The first push becomes the bottom of the stack, so back from here finishes the
            // activity.
            getLocalFiles(Environment.getExternalStorageDirectory().toString());
        }
        else{

            // No layout is inflated on this path; the only outcome is the picker's result in
            // onActivityResult.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, WRITE_REQUEST_CODE);

        }

    }

    private void setToolBar(){
        toolbar = (Toolbar) findViewById(R.id.local_file_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }


    private void init(){

        pref = getSharedPreferences("local_files", MODE_PRIVATE);

        mStack = new Stack<String>();

    }


    private void findView(){

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        mFolderTarget = (TextView) findViewById(R.id.folder_text);
        mFolderTargetLayout = (LinearLayout) findViewById(R.id.text_layout);
        mFolderTargetLayout.setOnClickListener(mOnclickListener);

        mSpinner = (Spinner) findViewById(R.id.spinner_nav);

    }


    private void setRecylerManager(){

        mLayoutManager = new VelvezaLinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

    }


    /**
     * Opens node: it pushes the path, rebuilds the breadcrumb spinner and saves the path. It then
     * lists the children, sorts them with AlphanumComparator and gives them to the adapter.
     * Callers that pop entries before calling this rely on the push here to put the target back on
     * top.
     */
    public void getLocalFiles(String node){

        mStack.push(node);
        setNavSpinner();

        mCurrentFile = new File(node);

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("node", mCurrentFile.getPath());
        editor.commit();


        // The folder named after the app, directly under external storage, is created the first
        // time it is opened. The match ignores case.
        if(node.equalsIgnoreCase(Environment.getExternalStorageDirectory()+"/"+getString(R.string.app_name))){

            if( !mCurrentFile.exists() ){

                mCurrentFile.mkdirs();

            }

        }



        ArrayList<LocalFilesItem> mFileList = new ArrayList<LocalFilesItem>();


        if(mCurrentFile != null){

            File[] files= mCurrentFile.listFiles();

            // listFiles returns null for a path that is not a readable directory. In that case the
            // adapter keeps showing the previous listing.
            if(files != null){

                for(int i=0; i<files.length; i++) {

                    LocalFilesItem item = new LocalFilesItem();
                    item.setName(files[i].getName());
                    item.setPath(files[i].getPath());
                    // Every entry starts unchecked; the flag is stored as the string "false".
                    item.setIsCheck("false");
                    mFileList.add(item);

                }

                Collections.sort( mFileList, new AlphanumComparator());
                setAdapter(mFileList);

            }

        }

    }


    private void setAdapter(ArrayList<LocalFilesItem> mFileList){

    // Reusing the existing adapter keeps the RecyclerView attached to one adapter, and only its
    // list is swapped.
    if(mLocalFileAdapter != null){

        mLocalFileAdapter.setList(mFileList);
        mLocalFileAdapter.notifyDataSetChanged();

    }
    else{
        mLocalFileAdapter = new LocalFileAdapter(mFileList);
        mRecyclerView.setAdapter(mLocalFileAdapter);
    }

}




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode 0 is RESULT_CANCELED. Together with the null check, this sends a cancelled or
        // empty pick to the else branch.
        if (data != null && resultCode != 0) {
            if (requestCode == WRITE_REQUEST_CODE  ) {

                Log.v("============", "URI : " + data.getData());
                // LocalHelper saves the tree URI and takes persistable read/write permission on
                // it.
                LocalHelper.getInstance(this).setDocumentFile(DocumentFile.fromTreeUri(this, data.getData()), data.getData());
                // mStack is null on the picker path, so this ends the activity.
                onBackPressed();
            }

        }
        else{
            // user not select folder or back to previous page
            onBackPressed();
        }
    }


    @Override
    public void onBackPressed() {

        // A stack of size 1 means the start folder is shown. Otherwise the current folder is
        // popped, then its parent is popped and reopened, and getLocalFiles pushes the parent
        // again. For example [root, A, B] becomes [root, A].
        if(mStack != null && mStack.size() != 1 ){

            mStack.pop();
            getLocalFiles(mStack.pop());

        }
        else{
            finish();
        }

    }


    public class LocalFileAdapter extends RecyclerView.Adapter<LocalFileAdapter.ViewHolder> {

        public ArrayList<LocalFilesItem> list;

        public void setList(ArrayList<LocalFilesItem> list){
            this.list = list;
        }

        public LocalFileAdapter(ArrayList<LocalFilesItem> list){
            this.list = list;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public RelativeLayout mContentLayout;
            public TextView mTitle;
            public ImageView mImage;

            public ViewHolder(View view, int type) {

                super(view);
                mContentLayout = (RelativeLayout)view.findViewById(R.id.localfile_layout);
                mTitle = (TextView) view.findViewById(R.id.localfile_name);
                mImage = (ImageView)view.findViewById(R.id.localfile_icon);

            }

        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_localfiles, viewGroup, false);
            ViewHolder vhLocalFile = new ViewHolder(view, i);
            return vhLocalFile;
        }


        @Override
        public int getItemCount() {
            // A null list shows as an empty list instead of failing.
            return (null == list ? 0 : list.size());
        }


        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {

            if (null != list) {

                final LocalFilesItem item = list.get(i);
                viewHolder.mTitle.setText(item.getName());

                // The listener is set again on every bind because holders are recycled across
                // items. Only directories react to a tap; a plain file does nothing.
                viewHolder.mContentLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if( new File(item.getPath()).isDirectory() ){
                            getLocalFiles( item.getPath() );

                        }

                    }

                });


            }

        }

    }


    /**
     * Builds one spinner entry for each stack entry, from bottom to top. Each entry shows the text
     * after the last "/", so "/a/b/Music" gives "Music", and "/" itself is shown as "root".
     */
    private void setNavSpinner() {

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, R.layout.spinner_textview);

        adapter.setDropDownViewResource(R.layout.spinner_textview_dropdown);

        for (int i=0; i<mStack.size(); i++) {

            String title;
            if ( mStack.get(i).equalsIgnoreCase("/") ){
                title = "root";
            }
            else{
                title = mStack.get(i).substring( mStack.get(i).lastIndexOf("/")+1 );
            }

            adapter.add(title);

        }

        mSpinner.setAdapter(adapter);

        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // Choosing the last entry, the folder already shown, does nothing. This includes the
            // selection made by setSelection at the end of this method.
            if(position != mStack.size()-1){

                // pop folders until the selected one is reached, then reopen it
                while (!mStack.isEmpty()) {

                    // Entries are popped from the top until one ends with the chosen title, and
                    // that path is reopened, which pushes it back. For example, choosing "A" from
                    // [root, A, B, C] leaves [root, A]. The first popped path whose end matches is
                    // used.
                    String node = mStack.pop();

                    if(node.endsWith( mSpinner.getSelectedItem().toString() ) ){

                        getLocalFiles(node);
                        return;
                    }

                }

            }

            }


            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        // Keeps the spinner on the folder now listed.
        mSpinner.setSelection( mStack.size()-1 );
    }


}
