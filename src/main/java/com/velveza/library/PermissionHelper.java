/*
 * Base activity that wraps runtime permission requests and the battery optimization settings
 * screen in callbacks. checkPermission requests only the permissions not yet granted and keeps the
 * listener until onRequestPermissionsResult reports the outcome. checkBatteryOptimizations opens
 * the right settings screen and calls its listener when that screen returns through
 * onActivityResult. Each listener is cleared after it has been called once.
 */
package com.velveza.library;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

/** Base activity that asks for runtime permissions and for leaving battery optimizations. */
public class PermissionHelper extends AppCompatActivity {

	/**
	 * These request codes let the two result callbacks tell apart their own requests from other
	 * requests of a subclass.
	 */
	private static final int REQUEST_PERMISSION = 0x5e01;
	private static final int REQUEST_BATTERY_OPTIMIZATIONS = 0x5e02;

	private OnCheckPermissionDonListener mPermissionListener;
	private OnCheckBatteryOptimizationsDoneListener mBatteryListener;

	public interface OnCheckPermissionDonListener {
		void done(boolean isAllGranted);
	}

	public interface OnCheckBatteryOptimizationsDoneListener {
		void onCheckDone();
	}

	/**
	 * When every permission is already granted, the listener runs at once on the calling thread
	 * and is never stored. A second call made before a result arrives replaces the pending
	 * listener.
	 */
	public void checkPermission(String[] permissions, OnCheckPermissionDonListener listener) {
		ArrayList<String> needed = new ArrayList<String>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				needed.add(permission);
			}
		}
		if (needed.isEmpty()) {
			listener.done(true);
		} else {
			mPermissionListener = listener;
			ActivityCompat.requestPermissions(this, needed.toArray(new String[0]), REQUEST_PERMISSION);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_PERMISSION && mPermissionListener != null) {
			// A result is a full grant only when every requested permission has an entry and each
			// entry is PERMISSION_GRANTED.
			boolean allGranted = grantResults.length == permissions.length;
			for (int result : grantResults) {
				allGranted &= result == PackageManager.PERMISSION_GRANTED;
			}
			// The field is cleared before the callback, so the callback can start a new check
			// without it being wiped.
			OnCheckPermissionDonListener listener = mPermissionListener;
			mPermissionListener = null;
			listener.done(allGranted);
		}
	}

	public boolean checkIsIgnoringBO() {
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		return pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
	}

	/** Asks to leave battery optimizations, or opens their list to come back under them; the listener runs on return. */
	public void checkBatteryOptimizations(OnCheckBatteryOptimizationsDoneListener listener) {
		mBatteryListener = listener;
		// An app already exempt gets the general list, where the user can put it back under
		// optimization. Otherwise the per-app request dialog for this package opens.
		Intent intent = checkIsIgnoringBO() ? new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
				: new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName()));
		startActivityForResult(intent, REQUEST_BATTERY_OPTIMIZATIONS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_BATTERY_OPTIMIZATIONS && mBatteryListener != null) {
			// The result code is ignored, so the listener runs whatever the user chose and should
			// call checkIsIgnoringBO itself.
			mBatteryListener.onCheckDone();
			mBatteryListener = null;
		}
	}
}
