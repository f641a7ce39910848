/*
 * Decides whether a file path is already covered by a persisted Storage Access Framework tree
 * grant, and if it is not, sends the user to a picker to grant one. One shared instance works
 * through a weakly held context that every getInstance call replaces, so each method acts on the
 * latest caller's context. That context must be an Activity for the picker and dialog steps.
 * Callers call isNeededToGetAuthorization first and then showInstructionAuthDialog. The picker's
 * answer returns to that Activity's onActivityResult under ACTION_DO_SAVED_ACTION.
 */
package com.velveza.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.velveza.tool.UtilGetDocumentFile;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

public class SDAuthenticationHelper {
    /**
     * Held weakly so the helper does not keep an Activity alive; get() returns null once the
     * Activity is collected, which the picker and dialog paths check before use.
     */
    private static WeakReference<Context> mContextReference;
    private static volatile SDAuthenticationHelper instance;
    public static int ACTION_DO_SAVED_ACTION = 0x4ea9;

    /**
     * Double-checked locking on the volatile field creates the instance once, but the context is
     * swapped before that check on every call.
     */
    public static SDAuthenticationHelper getInstance(@NonNull Context context) {
        mContextReference = new WeakReference<Context>(context);
        if (instance == null) {
            synchronized (SDAuthenticationHelper.class) {
                if (instance == null) {
                    instance = new SDAuthenticationHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Returns true when no persisted grant covers the path; when one does, the check also re-takes
     * that grant as a side effect.
     */
    public boolean isNeededToGetAuthorization(String targetPath) {
        return !retainAuthSD(targetPath);
    }

    private void startAuthSAF(String targetPath) {
        if(mContextReference.get() != null) {
            Intent intent = null;
            // On API 24 and up, asks for access to the whole storage volume holding the path;
            // passing null to createAccessIntent names no subdirectory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                StorageManager sm = mContextReference.get().getSystemService(StorageManager.class);
                if (sm != null) {
                    StorageVolume volume = sm.getStorageVolume(new File(targetPath));
                    if (volume != null) {
                        intent = volume.createAccessIntent(null);
                    }
                }
            }

            // Uses the generic tree picker below API 24, when no StorageManager is returned, or
            // when the path lies on no known volume.
            if (intent == null) {
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            }
            ((Activity) mContextReference.get()).startActivityForResult(intent, ACTION_DO_SAVED_ACTION);
        }
    }

    public void showInstructionAuthDialog(String targetPath) {
        // Below API 24 an explanatory dialog comes first, and its OK button opens the generic tree
        // picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            startAuthSAF(targetPath);
        } else {
            if(mContextReference.get() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContextReference.get());
                View view = ((Activity) mContextReference.get()).getLayoutInflater().inflate(mContextReference.get().getResources().getLayout(R.layout.dialog_sd_auth), null);
                ((TextView) view.findViewById(R.id.dialog_title)).setText(mContextReference.get().getString(R.string.instruction_sd_authorization, getAppName(mContextReference.get().getPackageName())));
                builder.setView(view);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startAuthSAF(targetPath);
                    }
                });
                AlertDialog dialog = builder.create();
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(mContextReference.get().getDrawable(R.drawable.rounded_corners));
                }
                dialog.show();
            }
        }
    }

    private String getAppName(String packageName){
        String appName;
        // Three known package names map to fixed display names for the dialog title; any other
        // package gets a generic label.
        switch (packageName){
            case "com.velveza.aifoto":
                appName = "AiFoto";
                break;
            case "com.velveza.aidata.phone":
                appName = "AiData";
                break;
            case "com.velveza.aimusics":
                appName = "AiMusic";
                break;
            default:
                appName = "APP";
                break;
        }
        return appName;
    }

    private boolean retainAuthSD(String targetPath) {
        List<UriPermission> uris = mContextReference.get().getContentResolver().getPersistedUriPermissions();
        // An empty list means nothing is granted, so the result is false without resolving any
        // path.
        if (uris.size() != 0) {
            boolean exist = false;
            for (UriPermission targetUri : uris) {
                String targetFullPath = UtilGetDocumentFile.getInstance().getFullPathFromTreeUri(mContextReference.get(), targetUri.getUri());
                // Prefix test: a grant resolved through UtilGetDocumentFile to /storage/ABCD-1234
                // covers /storage/ABCD-1234/DCIM/a.jpg. The first match wins, read and write
                // access are re-taken, and the loop stops.
                if (targetPath.startsWith(targetFullPath)) {
                    exist = true;
                    mContextReference.get().getContentResolver().takePersistableUriPermission(targetUri.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION  | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    break;
                }
            }
            return exist;
        } else {
            return false;
        }
    }
}
