/*
 * Robolectric tests that drive the first-run tutorial from the Launcher, and the Settings screen,
 * through their real views. The helpers click or tap a view and then drain the main looper, so
 * that work posted by the click runs before the next assertion. withText searches a view tree for
 * a TextView by its exact text. lastPage walks a freshly built tutorial to its last page with
 * next, skip and back, and choose picks an option there, which must finish the tutorial. The first
 * test follows the tutorial's result through the Launcher into MainActivity. The second checks
 * that Settings writes its choices to the "settings" preferences and shows them again when
 * reopened.
 */
package com.velveza.aifoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velveza.aifoto.beans.ActionType;
import com.velveza.aifoto.instruction.Instruction;
import com.velveza.aifoto.settings.Settings;
import com.velveza.ui.login.ParamHolder;
import com.velveza.ui.login.ServerList;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first-run tutorial the Launcher shows, and the Settings screen. */
@RunWith(RobolectricTestRunner.class)
public class TutorialSettingsTest {
    private Global app;

    @Before
    public void setUp() {
        // The cast holds because the tests run with the app's own application class, whose
        // resources and preferences every test uses.
        app = (Global) RuntimeEnvironment.getApplication();
        // Storage permissions are granted up front, so screens that check them go on without
        // stopping at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The selected server is static state, so it is cleared here; otherwise a server chosen in
        // an earlier test would carry over.
        ParamHolder.setAiFotoServer(null);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling runs whatever the click posted, such as a page change or an activity start, so
        // the caller can assert on it at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row holding the view, as a user does */
    private static void tap(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // The loop needs some ancestor with a click listener. The click goes to the nearest one,
        // for example the row around a label, and the looper is then drained as in click.
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View withText(View v, String text) {
        // The search is depth-first, parent before children, and returns the first match. A view
        // that is not a ViewGroup fails the loop guard at once, so only containers are descended
        // into, and null means no match.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Pages through the tutorial to its last page, where "NAS" and "Local" are */
    private static Instruction lastPage(Intent start) {
        Instruction tutorial = Robolectric.buildActivity(Instruction.class, start).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.instruction_navigate_viewpager);
        // The index of the last page is the adapter's count less one; with four pages it would be
        // 3.
        int last = pager.getAdapter().getCount() - 1;
        assertEquals(0, pager.getCurrentItem());
        // next must move from page 0 to 1, skip must jump to the last page, and back, shown only
        // there, steps to the one before it. The final skip returns to the last page, so the
        // choices are on screen for choose.
        click(tutorial, R.id.btn_next);
        assertEquals(1, pager.getCurrentItem());
        click(tutorial, R.id.btn_skip);
        assertEquals(last, pager.getCurrentItem());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.btn_back).getVisibility());
        click(tutorial, R.id.btn_back);
        assertEquals(last - 1, pager.getCurrentItem());
        click(tutorial, R.id.btn_skip);
        return tutorial;
    }

    private void choose(Instruction tutorial, int choice) {
        // The option is found by its resolved string, so the test follows the text the user sees.
        // Picking any option must finish the tutorial.
        withText(tutorial.findViewById(R.id.instruction_navigate_viewpager), app.getString(choice)).performClick();
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void firstRunTutorialPagesThenNasOpensTheServerListAndLocalTheLocalAlbums() {
        // Storing ShouldShow=false under "GDPR" keeps that prompt out of the way, so the activity
        // the Launcher starts for result is expected to be the tutorial.
        app.getSharedPreferences("GDPR", 0).edit().putBoolean("ShouldShow", false).commit();
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The same start intent builds both tutorials below, so each choice is checked on a fresh
        // instance.
        Intent start = shadowOf(launcher).getNextStartedActivityForResult().intent;
        Instruction local = lastPage(start);
        choose(local, R.string.LOCAL_ALBUMS);
        // Choosing the local albums ends the tutorial with INSTRUCTION_REQUEST as its result code.
        assertEquals(ActionType.INSTRUCTION_REQUEST, shadowOf(local).getResultCode());

        Instruction nas = lastPage(start);
        choose(nas, R.string.SERVER_LOGIN);
        // Choosing server login records in "pref_instruction" that the tutorial has been shown.
        assertTrue(app.getSharedPreferences("pref_instruction", 0).getBoolean(Instruction.INSTRUCTION_SHOWED, false));
        // The tutorial's result is handed to the Launcher as if it had returned. idleFor then
        // moves the main looper clock on by 300 ms, running anything the Launcher posted with a
        // delay up to then.
        shadowOf(launcher).receiveResult(start, shadowOf(nas).getResultCode(), shadowOf(nas).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent main = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Queued started intents are cleared, so the next read returns what MainActivity starts
        // and not a leftover from the Launcher.
        shadowOf(app).clearNextStartedActivities();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Built from the Launcher's intent, MainActivity opens the server list at once.
        assertEquals(ServerList.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsShowAndSaveTheChoices() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("from_launcher", true).putExtra("type_app", 4).putExtra("class", MainActivity.class.getName())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The Settings label is looked up anywhere in the window, and its clickable ancestor is
        // tapped.
        tap(withText(main.getWindow().getDecorView(), app.getString(R.string.SETTING)));
        Intent open = shadowOf(main).getNextStartedActivity();
        Settings settings = Robolectric.buildActivity(Settings.class, open).setup().get();
        TextView status = settings.findViewById(R.id.setting_text_instant_upload_status);
        // With no saved preference, instant upload shows as OFF.
        assertEquals(app.getString(R.string.OFF), status.getText().toString());

        ((Spinner) settings.findViewById(R.id.setting_spinner_image_quality)).setSelection(Settings.QUALITY_HIGH);
        ((ToggleButton) settings.findViewById(R.id.setting_toggle_download_hint)).setChecked(true);
        // Turning on the download hint shows the section that holds its limit field.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.drawer_download_hint).getVisibility());
        ((EditText) settings.findViewById(R.id.setting_edittext_download_hint_max_value)).setText("50");
        // Settings saves on back, so the test waits until it is finishing before it reads the
        // preferences.
        settings.onBackPressed();
        TestNas.waitFor(settings::isFinishing);
        SharedPreferences pref = app.getSharedPreferences("settings", 0);
        assertEquals(Settings.QUALITY_HIGH, pref.getInt(Settings.IMAGE_QUALITY, -1));
        // The 50 typed in is stored in bytes: 50 × 1024 × 1024 = 52,428,800. The 50L makes the
        // product a long, matching getLong.
        assertEquals(50L * 1024 * 1024, pref.getLong(Settings.DOWNLOAD_SIZE_LIMIT, -1));

        // A second instance from the same intent checks that every saved value is read back into
        // its widget.
        Settings again = Robolectric.buildActivity(Settings.class, open).setup().get();
        assertEquals(Settings.QUALITY_HIGH, ((Spinner) again.findViewById(R.id.setting_spinner_image_quality)).getSelectedItemPosition());
        assertTrue(((ToggleButton) again.findViewById(R.id.setting_toggle_download_hint)).isChecked());
        assertEquals("50", ((EditText) again.findViewById(R.id.setting_edittext_download_hint_max_value)).getText().toString());
        // the instant upload screen, opened from here, switched instant upload on
        tap(again.findViewById(R.id.setting_text_instant_upload_status));
        // The status row opens the instant upload screen for result. The test writes the toggle
        // itself, then returns RESULT_CANCELED with no data; ON afterwards shows that the status
        // is re-read from preferences even when the result is cancelled.
        Intent instant = shadowOf(again).getNextStartedActivityForResult().intent;
        pref.edit().putBoolean(Settings.INSTANT_UPLOAD_TOGGLE, true).commit();
        shadowOf(again).receiveResult(instant, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.ON), ((TextView) again.findViewById(R.id.setting_text_instant_upload_status)).getText().toString());
    }
}
