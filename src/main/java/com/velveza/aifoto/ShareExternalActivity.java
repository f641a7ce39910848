/*
 * Receives files shared from other apps and routes them to an upload. Once storage permissions are
 * granted, the shared stream URIs are stored on Global. The user then picks a server if none is
 * selected, and picks a target folder in TargetBrowserOnline. The chosen path is saved on Global
 * and the instant upload service is started. Each step returns through onActivityResult, keyed on
 * AIFOTO_LOGIN_REQUEST_CODE and 2007, and any other outcome finishes the activity.
 */
package com.velveza.aifoto;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.velveza.aifoto.services.ServiceInstantUpload;
import com.velveza.library.PermissionHelper;
import com.velveza.ui.TypeApp;
import com.velveza.ui.login.ParamHolder;
import com.velveza.ui.login.ServerList;

import java.util.ArrayList;

public class ShareExternalActivity extends PermissionHelper {

	private static int AIFOTO_LOGIN_REQUEST_CODE = 1234;
	private Global mGlobal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkPermission(new String[]{
				android.Manifest.permission.READ_EXTERNAL_STORAGE,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE
		}, new PermissionHelper.OnCheckPermissionDonListener() {
			@Override
			public void done(boolean isAllGranted) {
				if (isAllGranted) {
					init();
					checkLoginStatus();
				} else {
					finish();
				}
			}
		});
	}

	private void init() {
		mGlobal = ((Global) getApplicationContext());

		if (getIntent() != null && getIntent().getAction() != null) {
			String action = getIntent().getAction();
			if (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SEND_MULTIPLE)) {

				// The list is created only for send actions. For ACTION_SEND_MULTIPLE it is
				// replaced by the intent's own list, and for ACTION_SEND a missing stream adds a
				// null entry.
				mGlobal.mShareExternalUris = new ArrayList<Uri>();
				if (action.equals(Intent.ACTION_SEND)) {
					mGlobal.mShareExternalUris.add((Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
				} else {
					mGlobal.mShareExternalUris = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				}
			}
		}
	}

	private void checkLoginStatus() {
		// A null selected server means nobody is logged in yet, so the server list comes first;
		// otherwise the folder picker opens at once.
		if (ParamHolder.mAiFotoSelServer == null) {
			Intent i = new Intent();
			i.setClass(this, ServerList.class);
			i.putExtra("from_launcher", false);
			i.putExtra("type_app", TypeApp.APP_AIFOTO);
			String className = "com.velveza.aifoto.MainActivity";
			i.putExtra("class", className);
			startActivityForResult(i, AIFOTO_LOGIN_REQUEST_CODE);
		} else {
			Intent intent_open_tree = new Intent();
			intent_open_tree.setClass(this, TargetBrowserOnline.class);
			intent_open_tree.putExtra("isFromSetting", "true");
			startActivityForResult(intent_open_tree, 2007);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == AIFOTO_LOGIN_REQUEST_CODE) {
			// The login result code is ignored; only whether a server is now selected decides
			// between the folder picker and finishing.
			if (ParamHolder.mAiFotoSelServer != null) {
				Intent intent_open_tree = new Intent();
				intent_open_tree.setClass(this, TargetBrowserOnline.class);
				intent_open_tree.putExtra("isFromSetting", "true");
				startActivityForResult(intent_open_tree, 2007);
			} else {
				finish();
			}
		} else if (requestCode == 2007) {
			// Without result data no path is stored and no upload starts, but the activity
			// finishes either way. Unlike the launcher, the service is started without being
			// stopped first.
			if (data != null) {
				String path = data.getStringExtra("path");
				mGlobal.setOnlineTargetPath(path);

				Intent upload_service = new Intent();
				upload_service.setAction("com.velveza.aifoto.services.ServiceInstantUpload");
				upload_service.setClass(this, ServiceInstantUpload.class);
				startService(upload_service);
			}
			finish();
		} else {
			finish();
		}
	}
}
