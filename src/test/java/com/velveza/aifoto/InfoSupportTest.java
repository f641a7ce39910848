/*
 * Robolectric tests that drive the app through its screens by the visible text a user would tap.
 * startMain opens MainActivity with storage permissions granted. tap clicks the view showing a
 * text, and menu fires a toolbar item; both then hand off to started, which turns the intent the
 * previous activity recorded into a running activity of the expected class. loaded waits for a
 * page's WebView to get a URL, which the tests compare with the expected information and support
 * pages; the last test checks the log tasks against external storage.
 */
package com.velveza.aifoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.velveza.aifoto.settings.Settings;
import com.velveza.log.LogDeleteTask;
import com.velveza.log.LogSaveTask;
import com.velveza.ui.feedback.SupportActivity;
import com.velveza.ui.info.InfoList;
import com.velveza.ui.info.InfoWebpage;
import com.velveza.ui.login.ServerList;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfoSupportTest {
    /**
     * The cast needs the Robolectric application to be the app's Global class; with any other
     * application class the test class fails to construct.
     */
    private final Global app = (Global) RuntimeEnvironment.getApplication();

    private MainActivity startMain() {
        // Granted before the activity is built, so storage permission checks made while it starts
        // already find them granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("from_launcher", true)
                .putExtra("type_app", 4).putExtra("class", MainActivity.class.getName())).setup().get();
    }

    /** Taps the row or button showing text, as a user does, and starts the activity it starts. */
    private static <T extends Activity> T tap(Activity from, String text, Class<T> started) {
        // Runs the main looper's queued work first, so rows or views posted after the last action
        // exist before the search.
        shadowOf(Looper.getMainLooper()).idle();
        // If no view shows the text, v is null and the walk up to a clickable ancestor throws,
        // failing the test; a title inside a row is matched and its nearest clickable parent is
        // clicked.
        View v = find(from.getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // performClick runs the listener at once, so the activity start it asks for is already
        // recorded when started reads it.
        return started(from, started);
    }

    /** Picks the toolbar's menu item, as a user does, and starts the activity it starts. */
    private static <T extends Activity> T menu(Activity from, int item, Class<T> started) {
        ((Toolbar) from.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        return started(from, started);
    }

    /**
     * getNextStartedActivity removes the intent from the recorded queue, so each call sees the
     * next start; a mismatched class fails the assertion before anything is built.
     */
    private static <T extends Activity> T started(Activity from, Class<T> started) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(started.getName(), intent.getComponent().getClassName());
        // Building with the same intent gives the new activity the extras its starter put in.
        return Robolectric.buildActivity(started, intent).setup().get();
    }

    /**
     * Depth-first, pre-order search that returns the first TextView whose whole text equals the
     * given one, or null.
     */
    private static View find(View v, String text) {
        // A ListView's adapter rows are not child views until populateItems creates them, so
        // without this, rows of the information list could not be found.
        if (v instanceof ListView) shadowOf((ListView) v).populateItems();
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static String loaded(Activity page) {
        // The WebView loads after the activity starts, so the last loaded URL is polled until it
        // is set.
        TestNas.waitFor(() -> shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl() != null);
        return shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void informationListsVersionPagesAndCopyright() {
        MainActivity main = startMain();
        // The information list is reached once from the server list's toolbar menu, then again
        // from Settings; both paths must start InfoList.
        menu(tap(main, app.getString(R.string.SERVER_ADD_EDIT), ServerList.class), R.id.menu_info, InfoList.class);
        Settings settings = tap(main, app.getString(R.string.SETTING), Settings.class);
        InfoList info = tap(settings, app.getString(R.string.INFORMATION), InfoList.class);

        // The version text is in the subtitle view that sits beside the version title in the same
        // row, so the search goes from the title to its parent.
        assertEquals("1.0", ((TextView) ((View) find(info.getWindow().getDecorView(),
                app.getString(R.string.C_VERSION)).getParent()).findViewById(R.id.text_subtitle)).getText().toString());
        assertTrue(find(info.getWindow().getDecorView(), "© 2019 Example Company. All Rights Reserved.") != null);
        assertEquals("https://www.vendor.example/privacy",
                loaded(tap(info, app.getString(R.string.PRIVACY_STATEMENT), InfoWebpage.class)));
        assertEquals("https://www.vendor.example/terms_of_use",
                loaded(tap(info, app.getString(R.string.TERM_OF_USE), InfoWebpage.class)));
    }

    @Test
    public void contactSupportLoadsTheFormWithAppDeviceAndNas() throws Exception {
        // The fake NAS runs for the whole test so sign-in can supply the model, firmware and
        // gallery version that end up in the support URL.
        TestNas nas = TestNas.start();
        try {
            MainActivity main = startMain();
            nas.signIn(main, "admin", "admin");
            // The Settings feedback entry must also start SupportActivity; that page's URL is not
            // checked.
            tap(tap(main, app.getString(R.string.SETTING), Settings.class), app.getString(R.string.FEEDBACK_TITLE), SupportActivity.class);
            ServerList list = tap(main, app.getString(R.string.SERVER_ADD_EDIT), ServerList.class);
            String url = loaded(menu(list, R.id.menu_support, SupportActivity.class));
            // Only the start and the end of the URL are fixed; the continent value between them is
            // not checked.
            assertTrue(url, url.startsWith("https://www.nasvendor.example/about/contact_support?lan=en&continent="));
            // Spaces in the device part come through as '+', as form encoding writes them.
            assertTrue(url, url.endsWith("&model=AS-STANDIN&firmware=3.5.0&nas_app=Photo+Gallery&app_version=2.0.0.r720"
                    + "&mobile_app_name=AiFoto&mobile_app_version=1.0_2019010100&device=" + Build.MODEL + "+with+SDK+" + Build.VERSION.SDK_INT));
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running for later
            // tests.
            nas.stop();
        }
    }

    @Test
    public void logTasksWriteAndRemoveTheLogFile() {
        // The log file is expected under the AiFoto folder of external storage.
        File log = new File(Environment.getExternalStorageDirectory(), "AiFoto/velveza_login_log.txt");
        LogSaveTask.getInstance(app).startTask(app);
        // The save task writes in the background, so the file's existence is polled; deletion is
        // checked right after, with no wait.
        TestNas.waitFor(log::exists);
        LogDeleteTask.getInstance(app).deleteLogFiles();
        assertFalse(log.exists());
    }
}
