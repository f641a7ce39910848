/*
 * Lists the servers saved for this app, lets the user add, edit and delete them, and starts
 * sign-in automatically or when opened from a push notification. onCreate reads the launching
 * intent's extras to choose an app type and a sign-in target class, migrates older database
 * versions, and then takes one of three start paths: auto sign-in from the launcher, an immediate
 * login once initialisation is reported complete, or a lookup by MAC and account for a
 * notification. Edit mode and deletions are driven by the toolbar menu and by two local broadcast
 * receivers, with the selected server shared through ParamHolder. Sign-in is handed to LoginTool,
 * and results from child screens are passed back to the caller by setting a result and finishing.
 */
package com.velveza.ui.login;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.velveza.library.login.Define;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.Server;
import com.velveza.library.login.ServerListDB;
import com.velveza.library_velveza_ui.R;
import com.velveza.library_fcm.UtilFcm;
import com.velveza.ui.utilities.UITool;
import com.velveza.ui.autoscan.AutoScanMaterial;
import com.velveza.ui.feedback.SupportActivity;
import com.velveza.ui.info.InfoList;
import com.velveza.update.OldVersionUninstallerService;

import java.util.ArrayList;

import org.wordpress.passcodelock.AppLockManager;
import org.wordpress.passcodelock.PasscodePreferencesActivity;
import org.wordpress.passcodelock.PasscodeUnlockActivity;

@SuppressLint("InflateParams")
public class ServerList extends AppCompatActivity {

	public static int DEVICE_TYPE = 2;

	BroadcastReceiver mAiFotoReceiver;
	/**
	 * App type codes compared with the type_app extra; they choose the push settings, the DNS-SD
	 * scan type, the app name sent at sign-in, and which deletions also unregister push.
	 */
	public static final int APP_AIMASTER = 0;
	public static final int APP_AIDATA = 2;
	public static final int APP_AIDOWNLOAD = 1;
	public static final int APP_AIFOTO = 4;
	public static final int APP_AIMUSIC = 3;
	public static final int APP_AIVIDEO = 5;
	public static final int APP_AISECURE = 6;
	/**
	 * Set once in setTypeApp from the launching intent, before any of the per-app switches below
	 * run.
	 */
	private int mTypeApp;
	/* GCM Data */
	public static int APPID;
	/**
	 * Static, so it holds whatever the last setProjectID call assigned; app types with no case
	 * there keep the earlier values of this and APPID.
	 */
	private static String PROJECT_ID;
	protected MenuItem menu_add;
	protected MenuItem menu_edit;
	protected MenuItem menu_done;
	protected MenuItem menu_support;
	/**
	 * Only filled for one package name, then forwarded unchanged to the auto-scan screen in
	 * goAuto.
	 */
	Class mInitialTargetClass;
	/**
	 * Rows last read by readTable; each reload replaces the whole list instead of updating it in
	 * place.
	 */
	protected ArrayList<Server> list;
	protected ListView mListView;
	protected LoginTool loginTool;
	BroadcastReceiver mReceiver;

	protected Toolbar mToolbar;
	SlidingDrawer sdMenu;
	LinearLayout shadow;
	AlertMessageController alertMessageConroller;
	/**
	 * Resolved by name in setTargetClass and handed to the adapter and to every LoginTool login
	 * call.
	 */
	Class targetClass;
	/**
	 * Recorded by checkAutoSigin for each server it signs in to.
	 */
	Server lastServer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		/* Must put the path of local server database */
		init();
		initParams();
		// checkDBVersion needs the loginTool built in init, and it must run before onResume first
		// reads the table.
		checkDBVersion();
		if (UITool.getDeviceInch(ServerList.this) <= UITool.ROTATE_DEVICE_INCH) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.activity_server_list);
		setToolBar();
		findViews();
        setReceiver();
		// getExtras must be non-null here, as setTypeApp already required; a missing from_launcher
		// flag reads as false.
		if (this.getIntent().getExtras().getBoolean("from_launcher")) {
			checkAutoSigin();
			// Type code 1 is APP_AIDOWNLOAD, the only type that starts the old-version service.
			if ( mTypeApp == 1)
				checkOldVersion();
		} else {
			// initial_complete is compared with "true" ignoring case; the server to log in comes
			// serialized in the same extras.
			if (getIntent().getExtras().getString("initial_complete") != null
					&& getIntent().getExtras().getString("initial_complete")
							.equalsIgnoreCase("true")) {
				Server server = (Server) this.getIntent().getExtras()
						.getSerializable("server");
				loginTool.runLoginTask(ServerList.this,
						Define.loginAct.GENERAL,
						new ProgressDialog(ServerList.this), server, true,
						targetClass, "", "0");
			} else if (getPackageName().equalsIgnoreCase(
					"com.velveza.aisecure")
					&& getIntent().getExtras() != null) {
				// Only reached under one package name and only when the gcm flag is set; the MAC
				// and optional account identify which saved server the notification is for.
				if (getIntent().getExtras().getBoolean("gcm")) {
					String mac = getIntent().getExtras().getString("mac");
					String account = null;
					if (getIntent().getExtras().containsKey("fcm_account")) {
						account = getIntent().getExtras().getString("fcm_account");
					}
					Log.e("fcm", "fcm_into serverlist hostId : " + mac);
					Log.e("fcm", "fcm_into serverlist account : " + account);
					ArrayList<Server> mServerList = loginTool.readTable();
					// With no saved servers there is nothing to match, so onCreate returns and
					// onResume shows the empty list.
					if( mServerList == null || mServerList.size() == 0 ) {
						return ;
					}
					Server server = null;
					for (int i = 0; i < mServerList.size(); i++) {
						// Without an fcm_account extra the first row whose MAC matches ignoring
						// case wins; with one, MAC and account must both match, so two rows
						// sharing a MAC under different accounts are told apart.
						if (account == null) {
							if (mServerList.get(i).getMacAddr().equalsIgnoreCase(mac)) {
								server = mServerList.get(i);
								Log.e("FCM test", "Server : " + server.getMacAddr());
								break;
							}
						} else {
							if (mServerList.get(i).getMacAddr().equalsIgnoreCase(mac) && mServerList.get(i).getAccount().equalsIgnoreCase(account)) {
								server = mServerList.get(i);
								Log.e("FCM test", "Server : " + server.getMacAddr() + ", with account : " + server.getAccount());
								break;
							}
						}
					}
					if (server != null) {
						loginTool.parallelLogin(ServerList.this, server,
								targetClass, "nvr", "");
					} else {
						Log.e("fcm", "server is null");
					}
				}
			}
		}
	}
	
    /**
     * The on menu item click.
     */
	protected Toolbar.OnMenuItemClickListener onMenuItemClick = new Toolbar.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// The add item toggles the sliding drawer: an open drawer is closed, otherwise the
			// shadow is shown first so a tap outside closes it.
			if (item.getItemId() == R.id.menu_add) {
				if( sdMenu.isOpened() ) {
					goCancel(null);
				} else {
					addPopupShadow();
					sdMenu.open();
				}
			} else if (item.getItemId() == R.id.menu_done) {
				menu_edit.setVisible(true);
				menu_add.setVisible(true);
				menu_done.setVisible(false);
				menu_support.setVisible(true);
				refreshList(false);
			} else if (item.getItemId() == R.id.menu_edit) {
				// Entering edit mode hides add, edit and support and shows done; the done branch
				// above reverses exactly these four flags.
				menu_edit.setVisible(false);
				menu_add.setVisible(false);
				menu_done.setVisible(true);
				menu_support.setVisible(false);
				refreshList(true);
			} else if (item.getItemId() == R.id.menu_passcode) {
				Intent intent = new Intent();
				intent.setClass(ServerList.this, PasscodePreferencesActivity.class);
				startActivity(intent);
			} else if (item.getItemId() == R.id.menu_info) {
				Intent intent = new Intent();
				intent.setClass(ServerList.this, InfoList.class);
				startActivity(intent);
			} else if (item.getItemId() == R.id.menu_support) {
				Intent intent = new Intent();
				intent.setClass(ServerList.this, SupportActivity.class);
				startActivity(intent);
			}
			return true;
		}
	};

	protected void setToolBar() {
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbar.setTitle(R.string.app_name);
		setSupportActionBar(mToolbar);
        mToolbar.setOnMenuItemClickListener(onMenuItemClick);
        // Only two package names get a back arrow, and it finishes this activity instead of
        // navigating up.
        if(getPackageName().equalsIgnoreCase("com.velveza.aifoto")
        || getPackageName().equalsIgnoreCase("com.velveza.aimusics")){
        	mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
        }else{
        	getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        	getSupportActionBar().setHomeButtonEnabled(false);
        }
	}

	private void initParams(){
		// Type must be read first because setProjectID switches on mTypeApp.
		setTypeApp();
		setProjectID();
		setTargetClass();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The menu is built after the first onResume, so the items can still be null here; all
		// four are filled together in onCreateOptionsMenu.
		if(menu_edit != null){
			menu_edit.setVisible(true);
			menu_add.setVisible(true);
			menu_done.setVisible(false);
			menu_support.setVisible(true);
		}
		// Reloading on every resume picks up servers added or edited in other screens.
		getServerList();
	}
	
	private void setTypeApp(){
		mTypeApp = this.getIntent().getExtras().getInt("type_app");
	}

	private void setProjectID(){
		switch(mTypeApp){
		case APP_AIMASTER:
			PROJECT_ID = "YOUR_FCM_SENDER_ID";
			APPID = 5;
			break;
		case APP_AIDOWNLOAD:
			PROJECT_ID = "YOUR_FCM_SENDER_ID";
			APPID = 3;
			break;
		case APP_AISECURE:
			PROJECT_ID = "YOUR_FCM_SENDER_ID";
			APPID = 9;
			break;
		}
	}
	
	private void setTargetClass(){
		// An unknown class name is caught and printed, leaving targetClass null and ParamHolder
		// not updated.
		String classname = this.getIntent().getExtras().getString("class");
		try {
			targetClass = Class.forName(classname);
			ParamHolder.setTargetClass(targetClass);
			if(this.getPackageName().equalsIgnoreCase("as.arc.aicontrol"))
				mInitialTargetClass = (Class) this.getIntent().getExtras().getSerializable("mInitialTargetClass");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	private void init() {
		@SuppressWarnings("unused")
		UITool uiToolLoader = new UITool();
		loginTool = new LoginTool(this);
		// The server database must be imported before any readTable call in this activity.
		loginTool.importServerDatabase(getApplicationInfo().packageName);
		alertMessageConroller = new AlertMessageController(this);
		list = new ArrayList<Server>();
	}

	private void findViews() {
		mListView = (ListView) findViewById(R.id.lvFavorite);
		sdMenu = (SlidingDrawer)findViewById(R.id.drawer) ;
		shadow = (LinearLayout) findViewById(R.id.shadow);
	}

	private void getServerList() {
		list = loginTool.readTable();
		setupListView(list);
	}

	private void setupListView(ArrayList<Server> list) {
		// A new adapter is built on every reload, so any edit mode set earlier is lost; callers
		// that stay in edit mode call refreshList(true) afterwards.
		ServerListAdapter mAdapter = new ServerListAdapter(this, list);
		mAdapter.setTargetClass(targetClass);
		mListView.setAdapter(mAdapter);
	}

	private void setReceiver() {
		// Both receivers tell requests apart by the "action" extra, not the intent action, and
		// that extra must be present or equalsIgnoreCase fails on null.
		IntentFilter filter = new IntentFilter(DefineLogin.ACTION_SERVER_LIST);
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				String action = intent.getStringExtra("action");
				if (action
						.equalsIgnoreCase(DefineLogin.ACTION_CONFIRM_DELETE)) {
					String strDeleteAllAccount = getString(R.string.REMOVE_ALL_ACCOUNT_HINT);
					strDeleteAllAccount = String.valueOf(LoginTool
							.getDeleteServerAccountWarningMsg(ServerList.this,
									ParamHolder.selServer, false).get("msg"));
					// The dialog is given this receiver's filter action and ACTION_DELETE, the
					// action handled just below.
					alertMessageConroller
							.showSimpleConfirmDialog(strDeleteAllAccount,
									DefineLogin.ACTION_SERVER_LIST, DefineLogin.ACTION_DELETE,
									getString(R.string.YES),
									getString(R.string.NO));
				}
				if (action.equalsIgnoreCase(DefineLogin.ACTION_DELETE)) {
					if(getPackageName().equalsIgnoreCase("com.velveza.aifoto")){
						// If the server being deleted is the cached one, compared by MAC, the
						// cached and signed-in servers are cleared so they do not outlive the row.
						if( ParamHolder.mAiFotoSelServer != null &&
								ParamHolder.selServer.getMacAddr().equalsIgnoreCase(ParamHolder.mAiFotoSelServer.getMacAddr())){
							ParamHolder.setAiFotoServer(null);
							LoginTool.mSignedInServer = null;
						}
					}
					
					/* Remove AiSecureServer from enabled list */
					if (mTypeApp == APP_AISECURE){
						// Mac and account are read while ParamHolder.selServer still describes the
						// row about to be deleted.
						String mac = ParamHolder.selServer.getMacAddr();
						String account = ParamHolder.selServer.getAccount();
						Intent removeServerEvent = new Intent("remove_server_event");
						removeServerEvent.putExtra("mac", mac);
						removeServerEvent.putExtra("account", account);
						context.sendBroadcast(removeServerEvent);
					}
					
					// deleteServer takes only the MAC.
					loginTool.deleteServer(ParamHolder.selServer.getMacAddr());
					getServerList();
					// Stays in edit mode after the reload, since getServerList installed a fresh
					// adapter.
					refreshList(true);
					// Only APP_AIMASTER, APP_AIDOWNLOAD and APP_AISECURE continue to push
					// unregistration; APP_AIMUSIC first broadcasts filter_notification with action
					// 8, and the rest just stop.
					if(mTypeApp != APP_AIMASTER && mTypeApp != APP_AIDOWNLOAD && mTypeApp != APP_AISECURE){
						if(mTypeApp == APP_AIMUSIC){
							Intent intent_remove = new Intent("filter_notification")
							.putExtra("action", 8);
							context.sendBroadcast(intent_remove);
						}
						return ;
					}
					// Walks every row readAllServerTable returns and unregisters push for each one
					// whose MAC matches, using that row's own account.
					ArrayList<Server> allServers = loginTool.readAllServerTable();
					for(Server server: allServers){
						if(server.getMacAddr().equalsIgnoreCase(ParamHolder.selServer.getMacAddr())){
							UtilFcm.getInstance(context.getPackageName()).doUnRegister(
									context,
									ParamHolder.selServer.getMacAddr(),
									server.getAccount());
						}
					}
				}
				// After an account is removed the list is reloaded and kept in edit mode.
				if (action.equalsIgnoreCase(DefineLogin.ACTION_CONFIRM_DELETE_ACCOUNT)) {
					getServerList();
					refreshList(true);
				}
			}
		};
		UITool.registerLocalReceiver(this, mReceiver, filter);
		IntentFilter aiFotoFilter = new IntentFilter("aifoto_login");
		// Both actions store the chosen server through setAiFotoServer, then close this screen
		// with the matching request code as the result so the caller can react.
		mAiFotoReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getStringExtra("action");
				if (action.equalsIgnoreCase("aifoto_login")) {
					Server selServer = (Server) intent.getSerializableExtra("server");
					ParamHolder.setAiFotoServer(selServer);
					ServerList.this.setResult(DefineLogin.AIFOTO_LOGIN_REQUEST_CODE, new Intent());
					finish();
				}
				if (action.equalsIgnoreCase("aimusic_login")) {
					Server selServer = (Server) intent.getSerializableExtra("server");
					ParamHolder.setAiFotoServer(selServer);
					ServerList.this.setResult(DefineLogin.AIMUSIC_LOGIN_REQUEST_CODE, new Intent());
					finish();
				}
			}
		};
		UITool.registerLocalReceiver(this, mAiFotoReceiver, aiFotoFilter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each unregister has its own try, so a failure on the first does not skip the second or
		// abort destruction.
		try{
			unregisterReceiver(mReceiver);
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			unregisterReceiver(mAiFotoReceiver);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.sign_in_menu, menu);
		// Items are cached so the edit, done, resume and result handlers can toggle their
		// visibility.
		menu_add = menu.findItem(R.id.menu_add);
		menu_edit = menu.findItem(R.id.menu_edit);
		menu_done = menu.findItem(R.id.menu_done);
		menu_support = menu.findItem(R.id.menu_support);
		return super.onCreateOptionsMenu(menu);
	}
	
	private void showInfoDialog(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.app_name);
		LayoutInflater inflater = LayoutInflater.from(this);
		View convertView = inflater.inflate(R.layout.aboutus, null);
		dialog.setView(convertView);
		TextView textVersion = (TextView) convertView.findViewById(R.id.textVersion);
		TextView copy_right = (TextView) convertView.findViewById(R.id.copy_right);
		
		String appVersion = null;
		String appCodeVersion;
		String copyRight;
		int appCode = 0;
		PackageManager manager = getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			appVersion = info.versionName;
			appCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		appCodeVersion = String.valueOf(appCode);
		copyRight = "\u00A9" + " " + appCode/100000 + " VELVEZA Inc.";
		textVersion.setText(appVersion + "  ("+appCodeVersion.substring(4)+")");
		copy_right.setText(copyRight);
		dialog.setNegativeButton(R.string.OK, null);
		dialog.show();
	}
	
	private void addPopupShadow(){
		// Tapping the shadow behaves like the cancel button and closes the drawer.
		shadow = (LinearLayout) findViewById(R.id.shadow);
		shadow.setVisibility(View.VISIBLE);
		shadow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goCancel(null);
			}
		});
	}
	
	/**
	 * Needs the adapter installed by setupListView, which onResume guarantees before the menu can
	 * be used.
	 */
	private void refreshList(boolean isEditMode){
		((ServerListAdapter)mListView.getAdapter()).setEditMode(isEditMode);
		((ServerListAdapter)mListView.getAdapter()).notifyDataSetChanged();
	}
	
	public void goCloud(View v){
		Intent intent = new Intent();
		intent.setClass(ServerList.this, ServerInfo.class);
        intent.putExtra(DefineLogin.LOGIN_TYPE, DefineLogin.LOGIN_TYPE_CLOUD);
        intent.putExtra(DefineLogin.EDITMODE, false);
        // The drawer is closed before leaving so it is not left open on return.
        goCancel(null);
        // Under one package name the screen is started for a result, so onActivityResult can pass
        // that result on and finish.
        if (getPackageName().equalsIgnoreCase("com.velveza.aifoto")) {
        	startActivityForResult(intent, DefineLogin.AIFOTO_LOGIN_REQUEST_CODE);
        } else {
        	startActivity(intent);
        }
	}
	
	public void goHost(View v){
		Intent intent = new Intent();
		intent.setClass(ServerList.this, ServerInfo.class);
        intent.putExtra(DefineLogin.LOGIN_TYPE, DefineLogin.LOGIN_TYPE_HOST);
        intent.putExtra(DefineLogin.EDITMODE, false);
        goCancel(null);
        if (getPackageName().equalsIgnoreCase("com.velveza.aifoto")) {
        	startActivityForResult(intent, DefineLogin.AIFOTO_LOGIN_REQUEST_CODE);
        } else {
        	startActivity(intent);
        }
	}
	
	public void goAuto(View v){
		String scan_type = "";
		// Each value is a DNS-SD service type for the scanner; app types with no case keep the
		// initial value.
		switch(mTypeApp){
		case APP_AIMASTER:
			scan_type = "_VELVEZA_ADM._tcp.local.";
			break;
		case APP_AIDOWNLOAD:
			scan_type = "_VELVEZA_DC._tcp.local.";
			break;
		case APP_AIMUSIC:
			scan_type = "_VELVEZA_SOUNDSGOOD._tcp.local.";
			break;
		case APP_AIFOTO:
			scan_type = "_VELVEZA_PG._tcp.local.";
			break;
		case APP_AIVIDEO:
			scan_type = "_velveza-looksgood_http._tcp.local.";
			break;
		case APP_AISECURE:
			scan_type = "_VELVEZA_NVR._tcp.local.";
			break;
		default:
			break;
		}
		Intent intent = new Intent();
		intent.setClass(ServerList.this, AutoScanMaterial.class);
		intent.putExtra("mScanType", scan_type);
		// Servers picked in the scan screen are passed on to ServerInfo.
		intent.putExtra("mTargetClass", ServerInfo.class);
		if(getPackageName().equalsIgnoreCase("as.arc.aicontrol"))
			intent.putExtra("mInitialTargetClass", mInitialTargetClass);
		goCancel(null);
		startActivity(intent);
	}
	
	/**
	 * The view argument is ignored, so internal callers pass null.
	 */
	public void goCancel(View v){
		shadow.setVisibility(View.GONE);
		sdMenu.close();
	}
	
	private void checkAutoSigin(){
		// Check if there is a last server has been signed in.
		final SharedPreferences preferences = getSharedPreferences("AUTO_SIGNIN_PREF",
				Context.MODE_PRIVATE);
		// A missing hostId key returns the default, which makes the equality check fail and skips
		// auto sign-in.
		String hostId = preferences.getString("hostId", "");
		if(!hostId.equalsIgnoreCase("")){
			// Called from onCreate before onResume, so the list is normally still empty and is
			// read here.
			if(list.size() == 0)
				list = loginTool.readTable();
			for(int i = 0; i < list.size(); i++){
				// A server qualifies only if its MAC matches the stored hostId ignoring case and
				// its notify switch is exactly "1"; the loop does not stop at the first match.
				if(list.get(i).getMacAddr().equalsIgnoreCase(hostId) && list.get(i).getNotifySwitch().equalsIgnoreCase("1")){
					String appName = "";
					lastServer = list.get(i);
					// When a passcode lock is set, sign-in only proceeds once
					// PasscodeUnlockActivity reports the code verified.
					if (AppLockManager.getInstance().getCurrentAppLock()
							.isPasswordLocked()) {
						if (PasscodeUnlockActivity.verified) {
							// APP_AIMUSIC falls through to the APP_AIFOTO value; APP_AIMASTER has
							// no case and keeps the initial value.
							switch(mTypeApp){
							case APP_AIDOWNLOAD:
								appName = "download-center";
								break;
							case APP_AIMUSIC:
							case APP_AIFOTO:
								appName = "photo-gallery";
								break;
							case APP_AIDATA:
								appName = "";
								break;
							case APP_AIVIDEO:
								appName = "looksgood";
								break;
							case APP_AISECURE:
								appName = "nvr";
								break;
							}
							ParamHolder.setServer(list.get(i));
							loginTool.parallelLogin(ServerList.this, list.get(i), targetClass, appName, "0");
						}
					} else {
						switch(mTypeApp){
						case APP_AIDOWNLOAD:
							appName = "download-center";
							break;
						case APP_AIMUSIC:
						case APP_AIFOTO:
							appName = "photo-gallery";
							break;
						case APP_AIDATA:
							appName = "";
							break;
						case APP_AIVIDEO:
							appName = "looksgood";
							break;
						case APP_AISECURE:
							appName = "nvr";
							break;
						}
						ParamHolder.setServer(list.get(i));
						loginTool.parallelLogin(ServerList.this, list.get(i), targetClass, appName, "0");
					}
				}
			}
				
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultcode, Intent data) {
		super.onActivityResult(requestCode, resultcode, data);
		// Results without data, such as a cancelled child screen, are ignored entirely.
		if (data == null)
			return;
		if (requestCode == DefineLogin.RESULT_CODE_EDIT_SERVER) {
			// Returning from an edit resets the menu, reloads the table and leaves edit mode.
			menu_edit.setVisible(true);
			menu_add.setVisible(true);
			menu_done.setVisible(false);
			menu_support.setVisible(true);
			getServerList();
			refreshList(false);
		}
		if (requestCode == DefineLogin.AIFOTO_LOGIN_REQUEST_CODE) {
			// The child's login result is forwarded to this activity's caller before closing.
			setResult(DefineLogin.AIFOTO_LOGIN_REQUEST_CODE, new Intent());
			finish();
		}
		if (requestCode == DefineLogin.AIMUSIC_LOGIN_REQUEST_CODE) {
			setResult(DefineLogin.AIMUSIC_LOGIN_REQUEST_CODE, new Intent());
			finish();
		}
		// result of the passcode-lock auto sign-in
		if (requestCode == 2010){
			// The server arrives serialized in the result data; only the second package name
			// decodes its password with DECODE_PW before logging in.
			Server server = (Server) data.getSerializableExtra("server");
			if( getPackageName().equalsIgnoreCase("com.velveza.aimusics")){
				loginTool.parallelLogin(ServerList.this, server, targetClass, "SoundsGood", "0");
			}
			if( getPackageName().equalsIgnoreCase("com.velveza.aifoto")){
				server.setPassword(loginTool.DECODE_PW(server.getPassword()));
				loginTool.parallelLogin(ServerList.this, server, targetClass, "photo-gallery", "720");
			}
		}
	}
	
	private void checkOldVersion() {
		// Hands the service a fixed package name through the package_name extra.
		Intent intent = new Intent(this,
				OldVersionUninstallerService.class);
		intent.putExtra("package_name", "as.arc.downloadcenter");
		this.startService(intent);
	}
	
	private void checkDBVersion() {
		// Versions 1 to 3 trigger a rebuild: the rows are read first, the table is dropped and
		// recreated at once, and the saved rows are written back in the background.
		if (ServerListDB.getVersion() == 1
				|| ServerListDB.getVersion() == 2
				|| ServerListDB.getVersion() == 3) {
			ArrayList<Server> list = new ArrayList<Server>();
			list = loginTool.readAllServerTable();
			ServerListDB helper = new ServerListDB(this);
			SQLiteDatabase db = helper.getWritableDatabase();
			ServerListDB.dropAndRecreateServerTable(db);
			new UpdateDatabaseAsyncTask(list).execute();
		}
	}

	/**
	 * Rewrites the rows captured before the table was dropped, then reloads the list on the UI
	 * thread in onPostExecute, so restored rows show even if onResume read the table before the
	 * task ended.
	 */
	private class UpdateDatabaseAsyncTask extends
			AsyncTask<Void, Void, Void> {
		ArrayList<Server> list;

		public UpdateDatabaseAsyncTask(ArrayList<Server> list) {
			this.list = list;
		}

		@Override
		protected Void doInBackground(Void... params) {
			saveEditedServer(list);
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			getServerList();

		}
	}

	/**
	 * Null entries are skipped; each remaining server is written back with its own fields and the
	 * current time in milliseconds, as a string, as its timestamp argument.
	 */
	private void saveEditedServer(ArrayList<Server> list) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) != null) {
				Server server = list.get(i);
				loginTool.saveServerListDB(server.getShow(),
						server.getAccount(), server.getPassword(), server
								.getLoginType().toString(), server.getShow(),
						server.getServerName(),
						server.getDescri(), server.getWanIp(),
						server.getNotifySwitch(), server.getMacArray(),
						server.getIpArray(), server.macAddr, server.getCloudId(),
						server.getDDNS(), String.valueOf(System.currentTimeMillis()),
						server.getPort(), server.getForceSSL());
			}
		}
	}
}
