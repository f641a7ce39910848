/*
 * Shows the form for a NAS and either saves the server or signs in with it. In edit mode it fills
 * the fields from ParamHolder.selServer; otherwise an auto-scan address may prefill host and port.
 * Submitting an edit of an existing account inserts a fresh row through LoginTool, dropping the
 * old account's row when the account name changed, and returns RESULT_CODE_EDIT_SERVER. A new
 * server or account first signs out of the current session and then runs LoginTool's sign-in. The
 * form closes with AIFOTO_LOGIN_REQUEST_CODE when the "aifoto_login" broadcast arrives during its
 * own sign-in; on failure the login task shows the error and the form stays open.
 */
package com.velveza.ui.login;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.velveza.library.login.BundleKey;
import com.velveza.library.login.Define;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.Server;
import com.velveza.library.login.WebServer;
import com.velveza.library_velveza_ui.R;
import com.velveza.ui.utilities.UITool;

/**
 * The add/edit NAS form: host or Cloud ID, port, SSL, account, password and automatic sign-in.
 * A new server (or a new account of a known one) is signed in; an edited one is saved.
 */
public class ServerInfo extends AppCompatActivity {

	private EditText mHost, mPort, mAccount, mPassword;
	private CheckBox mSSL, mRemember;
	/**
	 * isSigningIn is set only in submit, so the receiver ignores sign-in broadcasts that arrive
	 * before this form starts one.
	 */
	private boolean isCloud, isEditMode, isNewAccount, isSigningIn;
	private Server mServer;
	private LoginTool loginTool;
	private BroadcastReceiver mAiFotoReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server_info);
		loginTool = new LoginTool(this);
		setToolBar();
		findViews();
		setViews();
		setReceiver();
	}

	private void setToolBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.app_name);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void findViews() {
		mHost = (EditText) findViewById(R.id.edit_host);
		mPort = (EditText) findViewById(R.id.edit_port);
		mSSL = (CheckBox) findViewById(R.id.check_ssl);
		mAccount = (EditText) findViewById(R.id.edit_account);
		mPassword = (EditText) findViewById(R.id.edit_password);
		mRemember = (CheckBox) findViewById(R.id.check_remember);
	}

	private void setViews() {
		Intent intent = getIntent();
		isEditMode = intent.getBooleanExtra(DefineLogin.EDITMODE, false);
		isNewAccount = intent.getBooleanExtra(DefineLogin.NEW_ACCOUNT, false);
		// a String from ServerList and the server rows, the int 2 from the auto-scan
		String type = intent.getExtras() == null ? "" : String.valueOf(intent.getExtras().get(DefineLogin.LOGIN_TYPE));
		// Cloud mode when the extra matches either the DefineLogin value or the Server enum name.
		isCloud = type.equals(DefineLogin.LOGIN_TYPE_CLOUD) || type.equals(Server.LOGINTYPE.CLOUD.name());
		mHost.setHint(isCloud ? R.string.CLOUD_ID : R.string.HOST_ADDRESS);

		if (isEditMode) {
			// mServer is ParamHolder.selServer itself, so submit edits that object in place; the
			// stored password is decoded for display.
			mServer = ParamHolder.selServer;
			mHost.setText(mServer.getName());
			mPort.setText(mServer.getPort());
			mSSL.setChecked(Boolean.parseBoolean(mServer.getForceSSL()));
			mAccount.setText(mServer.getAccount());
			mPassword.setText(loginTool.DECODE_PW(mServer.getPassword()));
			mRemember.setChecked("1".equals(mServer.getNotifySwitch()));
			// Adding an account to a known server keeps its host, port and SSL fixed.
			mHost.setEnabled(!isNewAccount);
			mPort.setEnabled(!isNewAccount);
			mSSL.setEnabled(!isNewAccount);
		} else if (intent.getStringExtra(BundleKey.IP) != null) {
			mHost.setText(intent.getStringExtra(BundleKey.IP));
			mPort.setText(intent.getStringExtra(BundleKey.PORT));
		}

		Button signIn = (Button) findViewById(R.id.button_sign_in);
		signIn.setText(isEditMode && !isNewAccount ? R.string.OK : R.string.SERVER_LOGIN);
		signIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	private void setReceiver() {
		mAiFotoReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (isSigningIn && "aifoto_login".equalsIgnoreCase(intent.getStringExtra("action"))) {
					ServerInfo.this.setResult(DefineLogin.AIFOTO_LOGIN_REQUEST_CODE, new Intent());
					finish();
				}
			}
		};
		UITool.registerLocalReceiver(this, mAiFotoReceiver, new IntentFilter("aifoto_login"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mAiFotoReceiver);
	}

	private void submit() {
		String host = mHost.getText().toString().trim();
		String port = mPort.getText().toString().trim();
		String account = mAccount.getText().toString().trim();
		String password = mPassword.getText().toString();
		// The password is not trimmed, and the port may be left empty.
		if (host.isEmpty() || account.isEmpty() || password.isEmpty()) {
			new AlertMessageController(this).showInfo(getString(R.string.FIELD_REQUIRED));
			return;
		}

		Server server = isEditMode ? mServer : new Server();
		// Read before setAccount, so an edited account name can still remove the old row.
		String oldAccount = server.getAccount();
		server.setName(host);
		server.setShow(host);
		server.setDescri(host);
		server.setLoginType(isCloud ? BundleKey.loginType.CLOUD.name() : BundleKey.loginType.HOST.name());
		if (isCloud) {
			server.setCloudId(host);
		}
		// An empty port is stored as "443" with SSL or "80" without, so doLogin never falls back
		// to Define's defaults for this server.
		server.setPort(port.isEmpty() ? (mSSL.isChecked() ? "443" : "80") : port);
		server.setForceSSL(String.valueOf(mSSL.isChecked()));
		server.setAccount(account);
		server.setPassword(password);
		server.setNotifySwitch(mRemember.isChecked() ? "1" : "0");

		if (isEditMode && !isNewAccount) {
			// The compare ignores case, so a change of case only keeps the old row as well.
			if (!account.equalsIgnoreCase(oldAccount)) {
				loginTool.deleteServer(server.getMacAddr(), oldAccount);
			}
			loginTool.saveServerListDB(server.getName(), account, password,
					isCloud ? BundleKey.loginType.CLOUD.name() : BundleKey.loginType.HOST.name(), server.getShow(),
					server.getServerName(), server.getDescri(), server.getWanIp(), server.getNotifySwitch(),
					server.getMacArray(), server.getIpArray(), server.getMacAddr(), server.getCloudId(),
					server.getDDNS(), String.valueOf(System.currentTimeMillis()), server.getPort(),
					server.getForceSSL());
			setResult(DefineLogin.RESULT_CODE_EDIT_SERVER, new Intent());
			finish();
			return;
		}

		// Any current session is signed out before the new sign-in starts.
		if (LoginTool.mCookieMap != null && WebServer.getIpUrl() != null) {
			loginTool.doLogout(this, LoginTool.mCookieMap.get(WebServer.getIpUrl().toLowerCase()));
		}
		isSigningIn = true;
		// The password goes in plain text; the non-empty "720" only turns on doLogin's NAS version
		// check.
		loginTool.runLoginTask(this, Define.loginAct.GENERAL, new ProgressDialog(this), server, true,
				ParamHolder.mTargetClass, "photo-gallery", "720");
	}
}
