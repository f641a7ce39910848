/*
 * Restarts the instant upload service on every broadcast it receives, whatever the intent's
 * action. It stops the service and then starts it again, the same sequence Launcher uses.
 */
package com.velveza.aifoto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velveza.aifoto.services.ServiceInstantUpload;

public class OnUpgradeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		launchInstantUploadService(context);
	}

	private void launchInstantUploadService(Context context) {
		Intent upload_service = new Intent();
		upload_service.setAction("com.velveza.aifoto.services.ServiceInstantUpload");
		upload_service.setClass(context, ServiceInstantUpload.class);
		context.stopService(upload_service);
		context.startService(upload_service);
	}
}
