/*
 * Walks the passcode lock through Robolectric: it turns the lock on from preferences and sets a
 * code by typing it twice. It then checks that resuming at once does not lock the app, but
 * resuming after a pause past the timeout opens the unlock screen. Finally it checks that the
 * unlock screen rejects a wrong code with a toast and finishes on the right one.
 */
package org.wordpress.passcodelock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The lock as com.velveza.aifoto.Global (the manifest's application) sets it up. */
@RunWith(RobolectricTestRunner.class)
public class PasscodeLockTest {

    /**
     * Keys are found by their visible digit. Only Buttons whose whole text equals the digit are
     * clicked, so other views that merely contain it are skipped.
     */
    private static void type(Activity activity, String code) {
        for (char digit : code.toCharArray()) {
            ArrayList<View> keys = new ArrayList<>();
            activity.getWindow().getDecorView().findViewsWithText(keys, String.valueOf(digit), View.FIND_VIEWS_WITH_TEXT);
            for (View key : keys) {
                if (key instanceof Button && ((Button) key).getText().toString().equals(String.valueOf(digit))) key.performClick();
            }
        }
    }

    @Test
    public void aPasscodeSetInPreferencesLocksTheAppAfterTheTimeoutUntilItIsEntered() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<PasscodePreferencesActivity> prefsController =
                Robolectric.buildActivity(PasscodePreferencesActivity.class).setup();
        PasscodePreferencesActivity prefs = prefsController.get();
        TextView switcher = (TextView) prefs.findViewById(R.id.switcher_text);
        ((View) switcher.getParent()).performClick();
        Intent enable = shadowOf(prefs).getNextStartedActivityForResult().intent;
        shadowOf(app).clearNextStartedActivities();
        prefsController.pause();

        ActivityController<PasscodeManagePasswordActivity> manageController =
                Robolectric.buildActivity(PasscodeManagePasswordActivity.class, enable).setup();
        // The code is typed twice, as an entry and then a confirmation, and the screen finishes
        // once the two match.
        type(manageController.get(), "1234");
        type(manageController.get(), "1234");
        assertTrue(manageController.get().isFinishing());
        manageController.pause();
        // The result is handed to the preferences screen by hand, and it then offers the disable
        // label.
        shadowOf(prefs).receiveResult(enable, Activity.RESULT_OK, null);
        assertEquals(prefs.getString(R.string.disable_app_locker), switcher.getText().toString());

        prefsController.resume();
        // An immediate resume starts nothing, because the timeout has not passed.
        assertNull(shadowOf(app).getNextStartedActivity());

        prefsController.pause();
        // Three seconds of looper time passes the lock's timeout, so the next resume starts the
        // unlock activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        prefsController.resume();
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(PasscodeUnlockActivity.class.getName(), lock.getComponent().getClassName());

        PasscodeUnlockActivity unlock = Robolectric.buildActivity(PasscodeUnlockActivity.class, lock).setup().get();
        type(unlock, "9999");
        // A wrong code shows the wrong-passcode toast and leaves the screen open.
        assertEquals(unlock.getString(R.string.passcodelock_wrong_passcode), ShadowToast.getTextOfLatestToast());
        assertFalse(unlock.isFinishing());
        type(unlock, "1234");
        assertTrue(unlock.isFinishing());
        // The right code finishes the screen and sets the static verified flag.
        assertTrue(PasscodeUnlockActivity.verified);
    }
}
