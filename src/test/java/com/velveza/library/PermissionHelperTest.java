/*
 * Tests PermissionHelper.checkPermission, which reports through the listener whether every
 * permission asked for is granted. The listener appends each answer to results, so the list
 * records both the count and the order of callbacks. With everything granted, done(true) comes at
 * once and no request is made. Otherwise only the missing permissions are requested, and the
 * user's answer, replayed here through onRequestPermissionsResult, becomes done's value.
 */
package com.velveza.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PermissionHelperTest {

    private final List<Boolean> results = new ArrayList<Boolean>();
    private final PermissionHelper.OnCheckPermissionDonListener listener = new PermissionHelper.OnCheckPermissionDonListener() {
        @Override
        public void done(boolean isAllGranted) {
            results.add(isAllGranted);
        }
    };
    /**
     * In the second test only the first of these is granted, so the request must name just the
     * camera.
     */
    private final String[] both = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    @Test
    public void grantedPermissionsAreDoneAtOnceWithoutAsking() {
        PermissionHelper activity = Robolectric.buildActivity(PermissionHelper.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(both);
        activity.checkPermission(both, listener);
        assertEquals(Arrays.asList(true), results);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void missingPermissionsAreAskedAndTheAnswerIsPassedOn() {
        PermissionHelper activity = Robolectric.buildActivity(PermissionHelper.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.checkPermission(both, listener);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // Denying the one missing permission makes the check report false.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        // The second round replays the first request's code and permission list with a grant,
        // which must reach the listener as true, so results reads [false, true].
        activity.checkPermission(both, listener);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList(false, true), results);
    }
}
