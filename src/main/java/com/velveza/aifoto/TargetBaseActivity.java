/*
 * Base for activities that can lock small devices to portrait. It also checks the connection on
 * every resume and cancels the reconnection dialog on every pause.
 */
package com.velveza.aifoto;

import android.content.pm.ActivityInfo;
import android.support.v7.app.AppCompatActivity;

import com.velveza.aifoto.utilities.UtilReconnection;
import com.velveza.ui.utilities.UITool;

public abstract class TargetBaseActivity extends AppCompatActivity {

	/**
	 * Nothing in this class calls init(), so a subclass gets the portrait lock only by calling it,
	 * and only when the device is at or under UITool.ROTATE_DEVICE_INCH.
	 */
	protected void init() {
		if (UITool.getDeviceInch(this) <= UITool.ROTATE_DEVICE_INCH)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	protected void onPause() {
		super.onPause();
		UtilReconnection.getInstance(this).cancelDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		UtilReconnection.getInstance(this).checkConnectionValid(this);
	}
}
