/*
 * Shows one privilege spinner per user and an all-users spinner that can overwrite every row, then
 * saves the chosen privileges into AlbumConfig as a JSON array string when the screen is left. A
 * background task loads the users, for an existing album when an albumId extra is present and
 * otherwise for a new album, and when it finishes its list is wrapped in PrivilegeAdapter. Spinner
 * selections change the ItemPrivilege objects of that list in place, and buildPrivilegeString
 * later reads those same objects. What each spinner index means depends on
 * AlbumConfig.CONFIG_ALBUM_ACCESS: when it is "Public" the no-privilege entry is hidden, so every
 * index shifts down by one.
 */
package com.velveza.aifoto.album_edit;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velveza.aifoto.R;
import com.velveza.aifoto.beans.ItemPrivilege;
import com.velveza.aifoto.cgis.CGIController;
import com.velveza.aifoto.utilities.CustomSpinner;
import com.velveza.aifoto.utilities.UtilReconnection;
import com.velveza.library.login.AbstractAsyncTask;

import java.util.ArrayList;

public class UserPrivilege extends AppCompatActivity {

    private Toolbar mToolbar;
    private RecyclerView mRecyclerView;
    /**
     * Stays null until the load task's onPostExecute runs, so buildPrivilegeString and
     * updateAllPrivilege both return early while it is null.
     */
    private PrivilegeAdapter mPrivilegeAdapter;
    private LinearLayoutManager mLayoutManager;
    public CustomSpinner mAllUserSpinner;
    public TextView mAllUserText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before findView, and findView must run before the later steps,
        // because they all use the fields it fills.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_privilege);

        init();
        findView();
        // Runs before setRecyclerView so the layout manager is already attached when the load task
        // later sets the adapter.
        setRecyclerViewManager();
        setToolBar();
        setRecyclerView();
        setAllUserSpinner();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancel dialog
        UtilReconnection.getInstance(this).cancelDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the connection is checked again each time the user returns to
        // this screen.
        UtilReconnection.getInstance(this).checkConnectionValid(this);
    }

    private void init() {}

    private void findView() {
        mToolbar = findViewById(R.id.user_privilege_toolbar);
        mRecyclerView = findViewById(R.id.user_privilege_recycler_view);
        mAllUserSpinner = findViewById(R.id.user_privilege_spinner);
        mAllUserText = findViewById(R.id.user_privilege_text);
    }

    private void setRecyclerViewManager() {
        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        // Row count changes do not resize the list view itself, which lets notifyDataSetChanged
        // avoid a relayout of the RecyclerView.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
    }

    private void setRecyclerView() {
        // Extras are present when an existing album is edited; Bundle.getString returns null if
        // the "albumId" key is absent.
        if (getIntent().getExtras() != null){     //Album Edit

            String albumId = getIntent().getExtras().getString("albumId");

            new TaskGetUserPrivilege(CGIController.getInstance(this), this, albumId).
                    executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);

        } else {             //Create Album

            new TaskGetUserPrivilege(CGIController.getInstance(this), this).
                    executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);

        }

        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    private void setToolBar(){
        mToolbar.setTitle(R.string.USER_PRIVILEGE);
        mToolbar.setBackground(getResources().getDrawable(R.drawable.rounded_corners_top_list_one));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The toolbar back arrow goes through onBackPressed, so leaving by either back path saves
        // the privileges first.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Fills a spinner with the privilege labels and selects the given index, which is a position
     * in the shown list, not a fixed level. In Public mode the list is Browse, Read/Upload, Admin,
     * so index 2 selects Admin; otherwise it is No privilege, Browse, Read/Upload, Admin, and
     * index 2 selects Read/Upload.
     */
    private void setPrivilegeSpinner(CustomSpinner mSpinnerPrivilege, int privilege){
        ArrayList<String> mAccessList = new ArrayList<>();
        String[] mAccessArray = new String[]{getString(R.string.PRI_NO_PRIVILEGE), getString(R.string.PRI_BROWSE), getString(R.string.PRI_READ_UPLOAD), getString(R.string.PRI_ADMIN)};

        // The comparison ignores case, so "PUBLIC" or "public" also drop the no-privilege label,
        // because the loop starts at 1.
        if (AlbumConfig.CONFIG_ALBUM_ACCESS.equalsIgnoreCase("Public")){
            for(int i = 1; i < mAccessArray.length; i++) {
                mAccessList.add(mAccessArray[i]);
            }
        }else {
            for(int i = 0; i < mAccessArray.length; i++) {
                mAccessList.add(mAccessArray[i]);
            }

        }

        // A new adapter is built on every call, so each row bind replaces the spinner's adapter
        // before the selection is set.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter(this,
                R.layout.spinner_textview);
        adapter.setDropDownViewResource(R.layout.spinner_textview_dropdown);
        for (int i = 0; i < mAccessList.size(); i++) {
            adapter.add(mAccessList.get(i));
        }
        mSpinnerPrivilege.setAdapter(adapter);
        mSpinnerPrivilege.setSelection(privilege);
    }

    /**
     * Holds the loaded users; each spinner writes its choice straight into the shared
     * ItemPrivilege objects of this list, and the activity reads them back when saving or setting
     * all users at once.
     */
    public class PrivilegeAdapter extends RecyclerView.Adapter<PrivilegeAdapter.ViewHolder> {
        public ArrayList<ItemPrivilege> list;

        public PrivilegeAdapter(ArrayList<ItemPrivilege> list){
            this.list = list;
        }

        public ArrayList<ItemPrivilege> getList(){
            return this.list;
        }

        @Override
        public PrivilegeAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, final int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_user_privilege, viewGroup, false);
            // The second argument is the view type RecyclerView passes in, not a row position.
            final PrivilegeAdapter.ViewHolder vhPrivilege = new PrivilegeAdapter.ViewHolder(view, i);

            vhPrivilege.mSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The position is read when the selection happens, not when the holder is
                    // created, because a holder is reused for different rows as the list scrolls.
                    int mPos = vhPrivilege.getLayoutPosition();
                    ItemPrivilege item = list.get(mPos);

                    // Maps the spinner position to the four flags; in Public mode position 0 is
                    // Browse, and any other position outside 0 to 2 also becomes Browse.
                    if (AlbumConfig.CONFIG_ALBUM_ACCESS.equalsIgnoreCase("Public")) {
                        switch (position) {
                            case 0:
                                // The Browse
                                item.setAdmin(false);
                                item.setBrowse(true);
                                item.setUpload(false);
                                item.setNoPrivilege(false);
                                break;
                            case 1:
                                // The Read and Write
                                item.setAdmin(false);
                                item.setBrowse(true);
                                item.setUpload(true);
                                item.setNoPrivilege(false);
                                break;
                            case 2:
                                // The administrator
                                item.setAdmin(true);
                                item.setBrowse(true);
                                item.setUpload(true);
                                item.setNoPrivilege(false);
                                break;
                            default:
                                // Default is Browse
                                item.setAdmin(false);
                                item.setBrowse(true);
                                item.setUpload(false);
                                item.setNoPrivilege(false);
                                break;
                        }
                    }else {
                        // Outside Public mode position 0 is no privilege, and each level adds
                        // rights on top of the one before, so Admin also sets browse and upload.
                        switch (position) {
                            case 0:
                                // The no privilege
                                item.setAdmin(false);
                                item.setBrowse(false);
                                item.setUpload(false);
                                item.setNoPrivilege(true);
                                break;
                            case 1:
                                // The Browse
                                item.setAdmin(false);
                                item.setBrowse(true);
                                item.setUpload(false);
                                item.setNoPrivilege(false);
                                break;
                            case 2:
                                // The Read and Write
                                item.setAdmin(false);
                                item.setBrowse(true);
                                item.setUpload(true);
                                item.setNoPrivilege(false);
                                break;
                            case 3:
                                // The administrator
                                item.setAdmin(true);
                                item.setBrowse(true);
                                item.setUpload(true);
                                item.setNoPrivilege(false);
                                break;
                            default:
                                // Default is no privilege
                                item.setAdmin(false);
                                item.setBrowse(false);
                                item.setUpload(false);
                                item.setNoPrivilege(true);
                                break;
                        }
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            return vhPrivilege;
        }

        @Override
        public void onBindViewHolder(PrivilegeAdapter.ViewHolder viewHolder, int i) {
            // With no list loaded nothing is bound, and getItemCount returns 0 in that case
            // anyway.
            if (list != null) {
                ItemPrivilege item = list.get(i);
                viewHolder.mText.setText(item.getName());

                // Picks the spinner index from the strongest flag set, checking admin, then
                // upload, then browse, so an item with admin and browse both set shows as Admin.
                if (AlbumConfig.CONFIG_ALBUM_ACCESS.equalsIgnoreCase("public") ){
                    if (item.getAdmin()) {
                        UserPrivilege.this.setPrivilegeSpinner(viewHolder.mSpinner, 2);
                    } else if (item.getUpload()) {
                        UserPrivilege.this.setPrivilegeSpinner(viewHolder.mSpinner, 1);
                    } else if (item.getBrowse()) {
                        UserPrivilege.this.setPrivilegeSpinner(viewHolder.mSpinner, 0);
                    } else {
                        // In Public mode an item with none of the three flags set is shown on
                        // index 0, which is Browse there.
                        UserPrivilege.this.setPrivilegeSpinner(viewHolder.mSpinner, 0);
                    }
                }else {
                    // Same order of checks, but with every index one higher because No privilege
                    // takes index 0; an item with only browse set shows index 1.
                    if (item.getAdmin()) {
                        UserPrivilege.this.setPrivilegeSpinner(viewHolder.mSpinner, 3);
                    } else if (item.getUpload()) {
                        UserPrivilege.this.setPrivilegeSpinner(viewHolder.mSpinner, 2);
                    } else if (item.getBrowse()) {
                        UserPrivilege.this.setPrivilegeSpinner(viewHolder.mSpinner, 1);
                    } else {
                        UserPrivilege.this.setPrivilegeSpinner(viewHolder.mSpinner, 0);
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return list == null ? 0 : list.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public CustomSpinner mSpinner;
            public TextView mText;

            public ViewHolder(View view, final int i) {
                super(view);
                mSpinner = (CustomSpinner) view.findViewById(R.id.user_privilege_spinner);
                mText = (TextView) view.findViewById(R.id.user_privilege_text);
            }

        }

    }

    /**
     * Loads the user list through the CGIController's task, choosing the album-edit or create
     * constructor by whether an album id is given.
     */
    public class TaskGetUserPrivilege extends CGIController.TaskGetUserPrivilege {

        public TaskGetUserPrivilege(CGIController cgiController, Context context) {
            cgiController.super(context);
        }

        public TaskGetUserPrivilege(CGIController cgiController, Context context, String mAlbumId) {
            cgiController.super(context, mAlbumId);
        }

        @Override
        protected void onPostExecute(String result) {
            // The parent's onPostExecute runs first, and the inherited mList is read only after
            // it, to build the adapter.
            super.onPostExecute(result);

            // Setup recycler view
            mPrivilegeAdapter = new PrivilegeAdapter(mList);
            // Setting the adapter here is what first fills the list, so until this point the list
            // is empty and the all-users spinner has nothing to change.
            mRecyclerView.setAdapter(mPrivilegeAdapter);
        }
    }

    /**
     * Turns the current rows into a string like [{"uid":"7","access":4},{"uid":"9","access":1}]
     * and stores it with AlbumConfig.setPrivilege; if no adapter or no list exists, nothing is
     * stored.
     */
    private void buildPrivilegeString() {
        String mPermission = "";
        if (mPrivilegeAdapter == null || mPrivilegeAdapter.getList() == null)
            return;
        ArrayList<ItemPrivilege> list = mPrivilegeAdapter.getList();

        for (int i = 0; i < list.size(); i++) {
            // The new ItemPrivilege is replaced at once by the list element, so only the list
            // element's values are used.
            ItemPrivilege privilege = new ItemPrivilege();
            privilege = list.get(i);
            int uid = privilege.getUID();
            // Levels are encoded as 4 for admin, 2 for upload, 1 for browse and 0 for none, taking
            // the strongest flag set; an item with upload and browse both set gives 2.
            int permission = 0;
            if (privilege.getAdmin())
                permission = 4;
            else if (privilege.getUpload())
                permission = 2;
            else if (privilege.getBrowse())
                permission = 1;

          // The first entry starts the string with no leading comma and later ones are prefixed
          // with a comma, so three users give three entries separated by two commas.
          if (i == 0 )
              mPermission = "{" + "\"uid\":" + "\"" + uid + "\"" + ",\"access\":" + permission + "}";
          else
              mPermission += "," + "{" + "\"uid\":" + "\"" + uid + "\"" + ",\"access\":" + permission + "}";

        }

        // With an empty list the loop never runs and the stored value is "[]".
        mPermission = "[" + mPermission + "]";
        AlbumConfig.setPrivilege(mPermission);
    }

    @Override
    public void onBackPressed() {
        // Saved before super.onBackPressed so AlbumConfig already holds the new privileges when
        // this screen closes.
        buildPrivilegeString();

        super.onBackPressed();
    }

    /**
     * Sets up the spinner that applies one privilege level to every loaded user, starting at index
     * 0, which is Browse in Public mode and No privilege otherwise.
     */
    private void setAllUserSpinner(){
        mAllUserText.setText(R.string.ALL_USER);
        setPrivilegeSpinner(mAllUserSpinner, 0);
        mAllUserSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                // A blank ItemPrivilege is used only to hold the four flags from the mapping
                // below; it is not added to the list.
                ItemPrivilege item = new ItemPrivilege();

                // Uses the same position-to-flags mapping as the row spinners, so a given level
                // means the same flags in both places.
                if (AlbumConfig.CONFIG_ALBUM_ACCESS.equalsIgnoreCase("Public")) {
                    switch (position) {
                        case 0:
                            // The Browse
                            item.setAdmin(false);
                            item.setBrowse(true);
                            item.setUpload(false);
                            item.setNoPrivilege(false);
                            break;
                        case 1:
                            // The Read and Write
                            item.setAdmin(false);
                            item.setBrowse(true);
                            item.setUpload(true);
                            item.setNoPrivilege(false);
                            break;
                        case 2:
                            // The administrator
                            item.setAdmin(true);
                            item.setBrowse(true);
                            item.setUpload(true);
                            item.setNoPrivilege(false);
                            break;
                        default:
                            // Default is Browse
                            item.setAdmin(false);
                            item.setBrowse(true);
                            item.setUpload(false);
                            item.setNoPrivilege(false);
                            break;
                    }
                }else {
                    switch (position) {
                        case 0:
                            // The no privilege
                            item.setAdmin(false);
                            item.setBrowse(false);
                            item.setUpload(false);
                            item.setNoPrivilege(true);
                            break;
                        case 1:
                            // The Browse
                            item.setAdmin(false);
                            item.setBrowse(true);
                            item.setUpload(false);
                            item.setNoPrivilege(false);
                            break;
                        case 2:
                            // The Read and Write
                            item.setAdmin(false);
                            item.setBrowse(true);
                            item.setUpload(true);
                            item.setNoPrivilege(false);
                            break;
                        case 3:
                            // The administrator
                            item.setAdmin(true);
                            item.setBrowse(true);
                            item.setUpload(true);
                            item.setNoPrivilege(false);
                            break;
                        default:
                            // Default is No Privilege
                            item.setAdmin(false);
                            item.setBrowse(false);
                            item.setUpload(false);
                            item.setNoPrivilege(true);
                            break;
                    }
                }
                // The flags are passed in the order admin, browse, upload, no privilege, which is
                // the order updateAllPrivilege reads them.
                updateAllPrivilege(item.getAdmin(),item.getBrowse(),item.getUpload(),item.getNoPrivilege());

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Expects exactly four flags in the order admin, browse, upload, no privilege, and copies them
     * onto every loaded user.
     */
    private void updateAllPrivilege(boolean... bools) {
        // A choice made before the load task finishes changes no users, because there is no
        // adapter yet.
        if (mPrivilegeAdapter == null)
            return;
        ArrayList<ItemPrivilege> list = mPrivilegeAdapter.getList();
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setAdmin(bools[0]);
            list.get(i).setBrowse(bools[1]);
            list.get(i).setUpload(bools[2]);
            list.get(i).setNoPrivilege(bools[3]);
        }
        // Rebinding every row runs setPrivilegeSpinner again, so each row's spinner moves to the
        // new level.
        mPrivilegeAdapter.notifyDataSetChanged();
    }
}
