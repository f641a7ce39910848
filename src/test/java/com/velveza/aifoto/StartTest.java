/*
 * Robolectric tests of how the app starts. The launch intent resolves to Launcher, which asks for
 * consent, then for storage, then shows the tutorial, and finally opens MainActivity on the local
 * albums. The helpers read each activity that Launcher started for result, build that activity,
 * and feed its result back through the shadow, so the steps run in the same order as on a device.
 * The tests cover a first run, a declined consent or storage request, and a later run in which
 * stored preferences and already granted storage take Launcher straight to MainActivity.
 */
package com.velveza.aifoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.velveza.aifoto.beans.ActionType;
import com.velveza.aifoto.fragments.FragmentOffline;
import com.velveza.aifoto.instruction.Instruction;
import com.velveza.ui.GdprActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Granted in advance in the later-run test so Launcher has nothing to ask for.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private Launcher launch() {
        // The intent comes from the package's own launcher entry and is checked to name Launcher,
        // so the test starts the app the way a home screen would; setup() then takes the activity
        // through create, start and resume.
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Launcher.class.getName(), main.getComponent().getClassName());
        return Robolectric.buildActivity(Launcher.class, main).setup().get();
    }

    private static ShadowActivity.IntentForResult next(Activity a, Class<?> expected) {
        // Each call takes one entry off the shadow's queue of started activities, so calls must
        // follow the order in which the activity started them.
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(expected.getName(), next.intent.getComponent().getClassName());
        return next;
    }

    /** The host's answer to the storage request that Launcher makes once its database is ready. */
    private static void answerStorage(Launcher launcher, boolean allow) {
        // waitFor keeps running the main looper until the request appears, and fails the test
        // after 20 seconds.
        TestNas.waitFor(() -> shadowOf(launcher).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest r = shadowOf(launcher).getLastRequestedPermission();
        int answer = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // The grant is also recorded on the application, so a later permission check sees it, not
        // just this callback.
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(r.requestedPermissions);
        // The results array has one entry per requested permission; two entries match the two
        // storage permissions.
        launcher.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{answer, answer});
    }

    /**
     * Launches the app, accepts consent and returns that result to Launcher, leaving Launcher
     * about to ask for storage.
     */
    private Launcher acceptConsent() {
        Launcher launcher = launch();
        ShadowActivity.IntentForResult consent = next(launcher, GdprActivity.class);
        assertEquals(9633, consent.requestCode);
        GdprActivity gdpr = Robolectric.buildActivity(GdprActivity.class, consent.intent).setup().get();
        gdpr.findViewById(R.id.gdpr_accept).performClick();
        assertTrue(gdpr.isFinishing());
        // Hands the consent result back to Launcher the way the system would after GdprActivity
        // finishes.
        shadowOf(launcher).receiveResult(consent.intent, Activity.RESULT_OK, null);
        return launcher;
    }

    @Test
    public void firstRunGoesFromConsentThroughStorageAndTutorialToLocalAlbums() {
        Launcher launcher = acceptConsent();
        answerStorage(launcher, true);
        ShadowActivity.IntentForResult tutorial = next(launcher, Instruction.class);
        // Launcher receives INSTRUCTION_REQUEST as the result code rather than RESULT_OK, with an
        // empty Intent as its data.
        shadowOf(launcher).receiveResult(tutorial.intent, ActionType.INSTRUCTION_REQUEST, new Intent());
        // Moves the main looper's clock forward 300 ms, so posts delayed up to that point run
        // before the next started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent main = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Runs work posted during setup before the subtitle and the fragment are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.LOCAL_ALBUMS), activity.getSupportActionBar().getSubtitle().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof FragmentOffline);
    }

    @Test
    public void declinedConsentOrStorageEndsTheApp() {
        Launcher launcher = launch();
        GdprActivity gdpr = Robolectric.buildActivity(GdprActivity.class, next(launcher, GdprActivity.class).intent).setup().get();
        gdpr.findViewById(R.id.gdpr_decline).performClick();
        assertTrue(gdpr.isFinishing());
        // Because the read defaults to true, this passes whether the key is missing or stored as
        // true; it fails only if declining stored false.
        assertTrue(app.getSharedPreferences("GDPR", Context.MODE_PRIVATE).getBoolean("ShouldShow", true));

        // The same environment is reused: a new Launcher is built, consent is accepted this time,
        // and storage is then refused.
        launcher = acceptConsent();
        answerStorage(launcher, false);
        assertTrue(launcher.isFinishing());
        // Drains every activity Launcher started and checks that none is MainActivity or the
        // tutorial; String.valueOf keeps this from failing when an intent has no component.
        for (Intent started; (started = shadowOf(launcher).getNextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(started.getComponent()).contains("MainActivity") || String.valueOf(started.getComponent()).contains("Instruction"));
        }
    }

    @Test
    public void laterRunGoesStraightToMainAndBackOnTheRootLeaves() {
        // commit() writes at once, so the values are stored before Launcher reads them.
        app.getSharedPreferences("GDPR", Context.MODE_PRIVATE).edit().putBoolean("ShouldShow", false).commit();
        app.getSharedPreferences("pref_instruction", 0).edit().putBoolean(Instruction.INSTRUCTION_SHOWED, true).commit();
        shadowOf(app).grantPermissions(STORAGE);
        Launcher launcher = launch();
        // Each round moves the looper clock forward 100 ms, and waitFor adds an idle and a 20 ms
        // sleep, until Launcher finishes itself or 20 seconds pass.
        TestNas.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return launcher.isFinishing();
        });
        Intent main = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // On the root screen, back shows a leave dialog instead of finishing the activity straight
        // away.
        activity.onBackPressed();
        AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.LEAVE_APP), shadowOf(leave).getMessage().toString());
        assertFalse(activity.isFinishing());
        // The positive button finishes MainActivity once the looper has run the click's work.
        leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
