package org.wordpress.passcodelock;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

/** Stand-in for the WordPress passcode-lock fork's AlertDialogManager (not served): confirms turning the lock off. */
public class AlertDialogManager {
    private final Activity mActivity;

    public AlertDialogManager(Activity activity) {
        mActivity = activity;
    }

    /** Asks first; on yes starts the passcode screen (intent) for result with requestCode. */
    public void showDisableAppLockerDialog(final Intent intent, final int requestCode) {
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.disable_app_locker)
                .setMessage(R.string.passcodelock_disable_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.startActivityForResult(intent, requestCode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
