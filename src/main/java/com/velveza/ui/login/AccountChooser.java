/*
 * Lists the saved accounts of one server, read through LoginTool using the host id passed in the
 * intent extras. In normal mode, tapping an account ends the current session and then either
 * returns that Server to the caller or starts a login, depending on the package name. In edit
 * mode, tapping opens ServerInfo with the account handed over through ParamHolder, and a delete
 * icon asks for confirmation before removing the account. Creating the screen sets the static
 * SERVER_MULTIPLE_ACCOUNT flag.
 */
package com.velveza.ui.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velveza.library.login.LoginTool;
import com.velveza.library.login.Server;
import com.velveza.library.login.User;
import com.velveza.library.login.WebServer;
import com.velveza.library_velveza_ui.R;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.cookie.Cookie;

@SuppressLint("InflateParams")
public class AccountChooser extends Activity {

    private static final String TAG = AccountChooser.class.getName();

    /**
     * Extra keys. init reads host id, description, name and edit mode, and needs the intent to
     * carry an extras bundle.
     */
    public static String SERVER_HOST_ID = "server_host_id";
    public static String SERVER_DESCRIPTION = "server_description";
    public static String SERVER_NAME = "server_name";
    public static String SERVER_EDIT_MODE = "server_edit_mode";
    public static String SERVER_PRE_MEMBER = "server_pre_member";
    public static String SERVER_FOLDER_PATH = "server_folder_path";
    public static String SERVER_CURRENT_MEMBER = "server_current_member";
    /**
     * Static and shared across the process; init sets it to true and nothing here resets it.
     */
    public static boolean SERVER_MULTIPLE_ACCOUNT = false;


    private ListView mListView;

    private String mHostId, mServerName, mDescription;

    private AccountAdapter adapter;
    private ArrayList<Server> mAccountServerList ;
    private TextView mTitle;

    private LoginTool loginTool;

    private boolean isEditMode = false;

    private Server server;
    private BroadcastReceiver mAiFotoReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before content is set, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_server_account_list);

        // init builds the adapter, findViews finds the list, and setViews then attaches the
        // adapter to it.
        init();
        findViews();
        setViews();
    }


    private void init(){
        mHostId = getIntent().getExtras().getString(SERVER_HOST_ID);
        mDescription = getIntent().getExtras().getString(SERVER_DESCRIPTION);
        mServerName = getIntent().getExtras().getString(SERVER_NAME);
        isEditMode = getIntent().getExtras().getBoolean(SERVER_EDIT_MODE);

        loginTool = new LoginTool(this);
        mAccountServerList= new ArrayList<Server>();
        // The result of readAccounts replaces the list created on the line above.
        mAccountServerList=loginTool.readAccounts(mHostId);

        adapter = new AccountAdapter(mAccountServerList);

        SERVER_MULTIPLE_ACCOUNT = true;
    }

    private void findViews(){
        mListView = (ListView) findViewById(R.id.listview_account);
        mTitle = (TextView) findViewById(R.id.server_accounts);
    }

    private void setViews() {

        mTitle.setText(mServerName);

        if (getPackageName().equalsIgnoreCase("as.arc.aicontrol")) {
            mTitle.setTextColor(ContextCompat.getColor(this, R.color.white));
        }

        mListView.setAdapter(adapter);
    }


    private class AccountAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;
        private ArrayList<Server> list;


        public AccountAdapter(ArrayList<Server> list) {
            this.list = list;
            mLayoutInflater = LayoutInflater.from(AccountChooser.this);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Server server = list.get(position);
            ItemHolder holder;

            // A recycled row reuses the ItemHolder stored in its tag, which avoids repeated
            // findViewById calls.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.list_item_account,
                        null);
                holder = new ItemHolder();
                holder.mAccount = (TextView) convertView
                        .findViewById(R.id.text_account);
                holder.mDelete = (ImageView) convertView
                        .findViewById(R.id.icon_delete);

                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }

            holder.mAccount.setText(server.getAccount());

            // The delete icon appears only in edit mode.
            if (isEditMode) {
                holder.mDelete.setVisibility(View.VISIBLE);
            } else {
                holder.mDelete.setVisibility(View.GONE);
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isEditMode) {

                        // ParamHolder carries the account to ServerInfo. Finishing afterwards
                        // removes this chooser from the back stack.
                        ParamHolder.setServer(server);
                        ParamHolder.selServer = server;

                        Intent intent = new Intent(AccountChooser.this, ServerInfo.class);
                        intent.putExtra(DefineLogin.EDITMODE, true);
                        intent.putExtra(DefineLogin.LOGIN_TYPE, server.getLoginType().name());
                        startActivity(intent);

                        finish();

                    } else {

                        // ( For AiFoto ) if Cookie is not empty, do logout
                        if(getPackageName().equalsIgnoreCase("com.velveza.aifoto")){
                            // The cookie is looked up by the lower-cased IP URL. The chosen server
                            // is then returned to the caller with result code 2010.
                            if(LoginTool.mCookieMap!=null){
                                Cookie mCookie = LoginTool.mCookieMap.get( WebServer.getIpUrl().toLowerCase() );
                                loginTool.doLogout(AccountChooser.this, mCookie);
                            }

                            Intent intent = new Intent();
                            intent.putExtra("server", server);
                            setResult(2010, intent);

                            finish();

                        }
                        else{

                            // The passport is cleared on the chosen Server object before any
                            // logout or login below.
                            server.setPassport("");

                            if(User.sid != null){
                                loginTool.doLogout(AccountChooser.this, User.sid);
                            }

                            // These package checks are separate ifs, not an else chain. For the
                            // two music package names the server is returned to the caller. The
                            // other listed packages start parallelLogin toward
                            // ParamHolder.mTargetClass, each with its own string argument.
                            if(getPackageName().equalsIgnoreCase("aimusics.main") ||
                                    getPackageName().equalsIgnoreCase("com.velveza.aimusics") ){

                                Intent intent = new Intent();
                                intent.putExtra("server", server);
                                setResult(2010, intent);
                                finish();
                            }

                            if(getPackageName().equalsIgnoreCase("com.velveza.aidownload")){
                                loginTool.parallelLogin(AccountChooser.this, server, ParamHolder.mTargetClass, "download-center", "0");
                            }

                            if(getPackageName().equalsIgnoreCase("as.arc.aicontrol")){
                                loginTool.parallelLogin(AccountChooser.this, server, ParamHolder.mTargetClass, "", "0");
                            }

                            if(getPackageName().equalsIgnoreCase("com.velveza.aisecure")){
                                loginTool.parallelLogin(AccountChooser.this, server, ParamHolder.mTargetClass, "nvr", "0");
                            }

                            if(getPackageName().equalsIgnoreCase("as.arc.aivideos")){
                                loginTool.parallelLogin(AccountChooser.this, server, ParamHolder.mTargetClass, "looksgood", "0");
                            }

                        }

                    }
                }
            });

            holder.mDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The warning map supplies "msg" and "isCurrent". When this is the only
                    // account, the message is replaced with the last-account warning. That warning
                    // is prefixed with the logged-in alert if the account is the one in use.
                    final Map<String, Object> mMap = LoginTool.getDeleteServerAccountWarningMsg(AccountChooser.this, server, true);
                    String msg = String.valueOf(mMap.get("msg"));

                    if (list.size() == 1) {
                        boolean ret = Boolean.parseBoolean(String.valueOf(mMap.get("isCurrent")));

                        if(ret) {
                            msg = getString(R.string.LOGGED_IN_ACCOUNT_ALERT, server.getAccount())
                                    + getString(R.string.REMOVE_LAST_ACCOUNT) + getString(R.string.SURE_WISH_CONTINUE);
                        }
                        else {
                            msg = getString(R.string.REMOVE_LAST_ACCOUNT) + getString(R.string.SURE_WISH_CONTINUE);
                        }
                    }


                    AlertDialog.Builder builder = new AlertDialog.Builder(AccountChooser.this);
                    builder.setTitle(R.string.CONFIRMATION)
                            .setMessage(msg)
                            .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    // On confirmation the signed-in server is cleared if it is
                                    // this account. Two broadcasts tell listeners to refresh the
                                    // server list and update notifications. The account is then
                                    // deleted and the list is reloaded by the account's MAC
                                    // address.
                                    boolean ret = Boolean.parseBoolean(String.valueOf(mMap.get("isCurrent")));

                                    if (ret) {
                                        LoginTool.mSignedInServer = null;
                                    }

                                    // refresh server list
                                    Intent intent = new Intent( DefineLogin.ACTION_SERVER_LIST );
                                    intent.putExtra( "action", DefineLogin.ACTION_CONFIRM_DELETE_ACCOUNT );
                                    sendBroadcast( intent );

                                    Intent intent_remove = new Intent("filter_notification").putExtra("action", 8);
                                    sendBroadcast(intent_remove);

                                    loginTool.deleteServer(server.getMacAddr(), server.getAccount());
                                    list = loginTool.readAccounts(server.getMacAddr());
                                    notifyDataSetChanged();

                                    dialog.dismiss();


                                    // The chooser closes once the last account is gone.
                                    if(list.size() == 0){
                                        finish();
                                    }

                                }
                            })
                            .setNegativeButton(R.string.NO,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                        }
                                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
            return convertView;
        }

        class ItemHolder {
            TextView mAccount;
            ImageView mDelete;
        }

    }

}
