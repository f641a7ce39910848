/*
 * Responds to a broadcast by setting the login session's revive flag through LoginTool.
 */
package com.velveza.ui.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velveza.library.login.LoginTool;

public class ReviveBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Builds a new LoginTool from the receiving context on each broadcast. The flag is set
        // whatever the intent's action or extras are.
        new LoginTool(context).setReviveSession(true);
        if (context.getPackageName().equalsIgnoreCase("as.arc.aicontrol")) {
        }
        if (context.getPackageName().equalsIgnoreCase("aiphoto.init")) {
        }
        if (context.getPackageName().equalsIgnoreCase("com.velveza.aidownload")) {
        }
        if (context.getPackageName().equalsIgnoreCase("aimusics.main")) {
        }
    }
}
