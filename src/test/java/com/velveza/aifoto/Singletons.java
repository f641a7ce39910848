package com.velveza.aifoto;

import com.velveza.aifoto.cgis.CGIController;
import com.velveza.task.database.TaskDBHelper;
import com.velveza.ui.downloadhelper.DownloadHelper;
import com.velveza.ui.uploadhelper.UploadHelper;

import java.lang.reflect.Field;

/** Robolectric keeps static fields between tests: drops the app's singletons bound to an old Application. */
final class Singletons {
    static void reset() throws Exception {
        for (Class<?> c : new Class<?>[]{UploadHelper.class, DownloadHelper.class, TaskDBHelper.class, CGIController.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }
}
