package com.velveza.ui.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.velveza.library_velveza_ui.R;

@SuppressLint("UseSparseArrays")
public class AlertMessageController {
	Context mContext;
	AlertDialog mTimeoutDialog;

	/**
	 * Keeps the context for the dialogs and the single-argument showInfo.
	 */
	public AlertMessageController(Context context) {
		mContext = context;

        mTimeoutDialog = new AlertDialog.Builder(context).create();
	}

	/** show info  */
	public void showInfo(Context context, String msg){
		// Uses the context passed in, not mContext.
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		toast.show();
    }

    public void showInfo(String msg){
        Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * The literal string "null", compared ignoring case, is a marker. As filter it skips the
     * broadcast, and as negative_text it leaves out the negative button. Otherwise the positive
     * button sends an intent with the filter as its action and the action argument as the "action"
     * extra, for example filter "X" and action "Y".
     */
    public void showSimpleConfirmDialog(final String msg, final String filter, final String action, String positive_text, String negative_text){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString( R.string.CONFIRMATION ));
        builder.setMessage(msg);
        builder.setPositiveButton(positive_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if( !filter.equalsIgnoreCase("null") ) {
                    Intent intent = new Intent( filter );
                    intent.putExtra( "action", action );
                    mContext.sendBroadcast( intent );
                }
            }
        });

        if( !negative_text.equalsIgnoreCase("null") ) {
            builder.setNegativeButton(negative_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showLeaveAppConfirmDialog(String msg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString( R.string.CONFIRMATION ));
        builder.setMessage(msg);
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });

        // Yes casts mContext to Activity and finishes it, so this dialog needs an Activity
        // context.
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

                ((Activity) mContext).finish();

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
