/*
 * Clears static state that Robolectric keeps from one test to the next, so each test starts signed
 * out and without singletons built in an earlier run. For each listed helper class, reset() nulls
 * every static field whose type is that class, then clears the chosen servers, the login cookies,
 * the current fragment and the check-mode flag. TransferTest calls it first in setUp, before
 * anything uses those helpers.
 */
package com.velveza.aifoto;

import com.velveza.aifoto.camera.UtilCamera;
import com.velveza.aifoto.cgis.CGIController;
import com.velveza.aifoto.fragments.FragmentRoot;
import com.velveza.aifoto.utilities.LocalTool;
import com.velveza.aifoto.utilities.UtilGuideBadge;
import com.velveza.library.login.LoginTool;
import com.velveza.task.database.TaskDBHelper;
import com.velveza.ui.downloadhelper.DownloadHelper;
import com.velveza.ui.login.ParamHolder;
import com.velveza.ui.uploadhelper.UploadHelper;
import com.velveza.utilities.UtilMobileDeviceInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Robolectric keeps static fields between tests: drops the singletons bound to an old Application and the sign-in. */
final class Singletons {
    static void reset() throws Exception {
        for (Class<?> c : new Class<?>[]{UploadHelper.class, DownloadHelper.class, TaskDBHelper.class, CGIController.class,
                LocalTool.class, UtilCamera.class, UtilGuideBadge.class, UtilMobileDeviceInfo.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Requiring the field's type to equal its own class picks out the self-typed
                // instance holder, so other static fields, such as constants, are left alone.
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    // Without setAccessible, set() on a private field throws
                    // IllegalAccessException.
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // Both the selected server and the sign-in are dropped so a test never starts online from
        // an earlier test's login.
        ParamHolder.setServer(null);
        ParamHolder.setAiFotoServer(null);
        LoginTool.mSignedInServer = null;
        LoginTool.mCookieMap = null;
        // These are static as well, so an open fragment or a selection mode left by one test would
        // otherwise carry over into the next.
        MainActivity.currentFragment = null;
        FragmentRoot.mCheckMode = false;
    }
}
