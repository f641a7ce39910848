/*
 * Runs the app's online photo screens against a local NAS server seeded with Trip/a.jpg,
 * Trip/b.jpg, Trip/Day1/d.jpg and Home/c.jpg. Each test signs in through the main activity, then
 * polls the grid's tile titles with TestNas.waitFor until the expected listing appears. The grid,
 * titles and tile helpers read only the laid-out children of the main fragment's list, from the
 * search screen once that screen is set. The menu and longPress helpers idle the main looper after
 * acting, because their results are posted rather than shown at once. editFolder and nasCall
 * change folder settings over the NAS's HTTP API as its administrator, before the app signs in.
 */
package com.velveza.aifoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.fragments.FragmentOnlinePhotoSearch;
import com.velveza.aifoto.fragments.FragmentRoot;
import com.velveza.library.login.LoginTool;
import com.velveza.ui.login.ParamHolder;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Under Robolectric, work posted to the main looper does not run on its own, so each step that
 * posts work is followed by an idle of the main looper or a waitFor poll before anything is
 * checked.
 */
@RunWith(RobolectricTestRunner.class)
/** The online viewing jobs against the NAS stand-in: browse, album mode, password folders, sort, select all, long press, fullscreen, search. */
public class OnlineViewingTest {
    private Application app;
    private TestNas nas;
    /**
     * Built and taken through setup() in setUp, so every test starts with the main activity
     * already resumed and visible.
     */
    private ActivityController<MainActivity> c;
    /**
     * Set only by the search test; JUnit makes a new instance for each test, so it is null in all
     * the others and grid() then reads the main activity.
     */
    private AppCompatActivity screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both storage permissions are granted up front, so no runtime permission request gets in
        // the way of browsing.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ParamHolder.setAiFotoServer(null); // the app's statics outlive a test here (one process for all)
        LoginTool.mSignedInServer = null;
        FragmentRoot.mCheckMode = false;
        SearchActivity.currentFragment = null;
        // The NAS keeps these files under its root's photos folder, which is where the later tests
        // write extra JPEGs to change what the app lists.
        nas = TestNas.start("Trip/a.jpg", "Trip/b.jpg", "Trip/Day1/d.jpg", "Home/c.jpg");
        // The statics above are cleared before this line, so the new activity is created without
        // the sign-in or check mode that an earlier test left behind.
        c = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("from_launcher", true)
                .putExtra("type_app", 4).putExtra("class", MainActivity.class.getName())).setup();
    }

    @After
    public void tearDown() {
        SearchActivity.currentFragment = null; // as leaving the search does, for the tests after this one
        nas.stop();
    }

    private RecyclerView grid() {
        // The search test sets screen, and from then on the list is looked up in that activity
        // instead of the main one.
        return (screen != null ? screen : c.get()).findViewById(R.id.main_fragment).findViewById(R.id.recycler_view);
    }

    private static String title(View tile) {
        TextView t = tile.findViewById(R.id.title);
        // A folder tile carries its name in title, while an album tile in album mode uses
        // album_title instead, so one helper reads both layouts.
        return (t != null ? t : (TextView) tile.findViewById(R.id.album_title)).getText().toString();
    }

    private List<String> titles() {
        List<String> r = new ArrayList<>();
        RecyclerView g = grid();
        // Only children the RecyclerView has laid out are read, in on-screen order, so the result
        // is exactly what a user would see in the visible grid.
        for (int i = 0; i < g.getChildCount(); i++) r.add(title(g.getChildAt(i)));
        return r;
    }

    private View tile(String title) {
        RecyclerView g = grid();
        for (int i = 0; i < g.getChildCount(); i++) if (title(g.getChildAt(i)).equals(title)) return g.getChildAt(i);
        // On a miss the error lists every visible title, which shows what the grid held at that
        // moment.
        throw new AssertionError(title + " not in " + titles());
    }

    @Test
    public void browseFoldersWithThumbnailsAndBreadcrumb() throws Exception {
        // The top level shows Home and Trip sorted by name, and the Trip thumbnail counts as
        // loaded only once its drawable is the rounded one the image loader sets.
        nas.signIn(c.get(), "admin", "admin");
        TestNas.waitFor(() -> titles().equals(List.of("Home", "Trip")));
        ImageView thumb = tile("Trip").findViewById(R.id.image);
        TestNas.waitFor(() -> thumb.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);

        tile("Trip").findViewById(R.id.image).performClick();
        // Inside Trip, the subfolder Day1 is listed ahead of the photos, and the breadcrumb's
        // second slot names the open folder.
        TestNas.waitFor(() -> titles().equals(List.of("Day1", "a.jpg", "b.jpg")));
        TextView nav1 = c.get().findViewById(R.id.toolbar_nav1), nav2 = c.get().findViewById(R.id.toolbar_nav2);
        assertEquals("Trip", nav2.getText().toString());

        nav1.performClick();
        TestNas.waitFor(() -> titles().equals(List.of("Home", "Trip")));
        // Going back up to the top level through the first breadcrumb hides that breadcrumb.
        assertEquals(View.GONE, nav1.getVisibility());

        SwipeRefreshLayout swipe = c.get().findViewById(R.id.main_fragment).findViewById(R.id.main_list);
        // SwipeRefreshLayout ignores a pull while it is still refreshing, so the test waits for
        // the first load to finish before adding a folder and pulling.
        TestNas.waitFor(() -> !swipe.isRefreshing());
        TestNas.jpeg(new File(nas.root, "photos/New/e.jpg"), 64, 48);
        pull(swipe);
        // The New folder appears only because the pull made the app list the NAS again.
        TestNas.waitFor(() -> titles().equals(List.of("Home", "New", "Trip")));
    }

    @Test
    public void albumModeShowsAlbumsAndAnAlbumsPhotos() throws Exception {
        TestNas.jpeg(new File(nas.root, "photos/loose.jpg"), 64, 48);
        nas.signIn(c.get(), "admin", "admin");
        // In folder mode the loose top-level photo is listed after the folders.
        TestNas.waitFor(() -> titles().equals(List.of("Home", "Trip", "loose.jpg")));
        RecyclerView drawer = (RecyclerView) ((View) c.get().findViewById(R.id.image_layout).getParent()).findViewById(R.id.recycler_view);
        // The second entry of the navigation drawer is the album-mode switch.
        assertEquals(app.getString(R.string.MODE_ALBUM), ((TextView) drawer.getChildAt(1).findViewById(R.id.item_name)).getText().toString());
        drawer.getChildAt(1).findViewById(R.id.content).performClick();
        // In album mode the loose photo is gathered into the uncategorized album, which is listed
        // first, and the choice is saved to the MainActivity preferences.
        TestNas.waitFor(() -> titles().equals(List.of(app.getString(R.string.UNCATEGORIZED_ALBUM), "Home", "Trip")));
        assertTrue(app.getSharedPreferences("MainActivity", 0).getBoolean("mode_album", false));

        tile("Trip").findViewById(R.id.album_image).performClick();
        // The Trip album holds only its own two photos: neither the Day1 subfolder nor its d.jpg
        // appears.
        TestNas.waitFor(() -> titles().equals(List.of("a.jpg", "b.jpg")));
        assertEquals("Trip", c.get().getSupportActionBar().getTitle().toString());
    }

    @Test
    public void fullscreenViewerPagesThroughTheFolder() throws Exception {
        // Rewriting b.jpg at 40 x 30 makes its page easy to tell from a.jpg's by the decoded
        // width, 64 against 40.
        TestNas.jpeg(new File(nas.root, "photos/Trip/b.jpg"), 40, 30);
        nas.signIn(c.get(), "admin", "admin");
        TestNas.waitFor(() -> titles().equals(List.of("Home", "Trip")));
        tile("Trip").findViewById(R.id.image).performClick();
        TestNas.waitFor(() -> titles().equals(List.of("Day1", "a.jpg", "b.jpg")));
        tile("a.jpg").findViewById(R.id.image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records started activities without launching them, so the fullscreen viewer
        // is built below from the very intent that the click produced.
        Intent open = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        assertEquals(FullscreenActivity.class.getName(), open.getComponent().getClassName());

        FullscreenActivity full = Robolectric.buildActivity(FullscreenActivity.class, open).setup().get();
        ViewPager pager = full.findViewById(R.id.fullscreen_navigate_viewpager);
        Toolbar bar = full.findViewById(R.id.fullscreen_toolbar);
        TestNas.waitFor(() -> pager.getAdapter() != null && page(pager, 0).getSWidth() == 64); // a.jpg, 64 x 48, as the NAS sent it
        assertEquals("a.jpg", bar.getTitle().toString());

        TestNas.otherApp("com.android.messaging/.Share", "Messages", new IntentFilter(Intent.ACTION_SEND, "image/*"));
        bar.getMenu().performIdentifierAction(R.id.action_share, 0); // the share sheet of the photo first opened
        SubMenu sheet = bar.getMenu().findItem(R.id.action_share).getSubMenu();
        sheet.performIdentifierAction(sheet.getItem(0).getItemId(), 0);
        String shared = shadowOf(full).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM).toString();
        // The shared stream is a file named after the photo ID of the item the viewer was opened
        // with.
        assertTrue(shared, shared.endsWith(((ItemFile) open.getSerializableExtra("item")).getPhotoID() + ".jpg"));

        View footer = full.findViewById(R.id.fullscreen_navigate_gallery);
        // The bottom gallery starts hidden, and only a tap on the photo brings it up.
        assertEquals(View.GONE, footer.getVisibility());
        long t = SystemClock.uptimeMillis(); // a tap on the photo shows the bars
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 300, 200, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, footer.getVisibility());

        t = SystemClock.uptimeMillis(); // a swipe to the left
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        // The moves run x = 260, 220, ..., 20, which is seven events at t+10 through t+70 ms, then
        // the finger lifts at t+80 after a 280 px leftward drag. That counts as a fling to the
        // next page.
        for (int x = 260; x >= 20; x -= 40) pager.dispatchTouchEvent(MotionEvent.obtain(t, t + (300 - x) / 4, MotionEvent.ACTION_MOVE, x, 200, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 20, 200, 0));
        assertEquals(1, pager.getCurrentItem());
        assertEquals("b.jpg", bar.getTitle().toString());
        // The new page's image comes in asynchronously, so its width is polled for, not read at
        // once.
        TestNas.waitFor(() -> page(pager, 1).getSWidth() == 40);
    }

    private static SubsamplingScaleImageView page(ViewPager pager, int position) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            SubsamplingScaleImageView v = pager.getChildAt(i).findViewById(R.id.pager_item);
            // Each page's view is tagged with a string that begins with its position, and the page
            // is found by that tag because the pager's children are not kept in position order.
            if (v.getTag() != null && v.getTag().toString().startsWith(position + "")) return v;
        }
        throw new AssertionError("no page " + position);
    }

    @Test
    public void searchFindsFoldersAndPhotosOnTheNas() {
        nas.signIn(c.get(), "admin", "admin");
        TestNas.waitFor(() -> titles().equals(List.of("Home", "Trip")));
        // the host has no search dispatch (SearchManager knows no searchable): start what the SearchView would
        screen = Robolectric.buildActivity(SearchActivity.class, new Intent(Intent.ACTION_SEARCH).setClass(app, SearchActivity.class)
                .putExtra(SearchManager.QUERY, "d")).setup().get();
        assertEquals(app.getString(R.string.SEARCH) + "(d)", screen.getSupportActionBar().getTitle().toString());
        // Search results start with the all-photos entry, followed by the matching folders.
        TestNas.waitFor(() -> titles().equals(List.of(app.getString(R.string.ALL_PHOTO), "Day1")));
        tile("Day1").findViewById(R.id.album_image).performClick();
        TestNas.waitFor(() -> titles().equals(List.of("d.jpg")));
        // Opening a result folder from the search swaps in the online photo search fragment, which
        // is recorded in the static that tearDown clears.
        assertTrue(SearchActivity.currentFragment instanceof FragmentOnlinePhotoSearch);
    }

    @Test
    public void passwordFolderOpensWithTheRightPasswordOnly() throws Exception {
        // Set before sign-in, so the app's first listing already carries the folder's password
        // access.
        editFolder("Home", "access=Password&passwd=pw");
        nas.signIn(c.get(), "alice", "secret");
        TestNas.waitFor(() -> titles().equals(List.of("Home", "Trip")));

        tile("Home").findViewById(R.id.image).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.dialog_verify_password)).setText("wrong");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestNas.waitFor(() -> app.getString(R.string.PASSOWORD_MISMATCH).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // A wrong password leaves the user at the top level with the same two folders.
        assertEquals(List.of("Home", "Trip"), titles());

        tile("Home").findViewById(R.id.image).performClick();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) again.findViewById(R.id.dialog_verify_password)).setText("pw");
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestNas.waitFor(() -> titles().equals(List.of("c.jpg")));
    }

    @Test
    public void passwordCheckThatGetsNoAnswerSaysMismatch() throws Exception {
        editFolder("Home", "access=Password&passwd=pw");
        nas.signIn(c.get(), "alice", "secret");
        TestNas.waitFor(() -> titles().equals(List.of("Home", "Trip")));
        // With the server down, the password check gets no answer, and the app reports that the
        // same way it reports a wrong password.
        nas.stop();
        tile("Home").findViewById(R.id.image).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.dialog_verify_password)).setText("pw");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestNas.waitFor(() -> app.getString(R.string.PASSOWORD_MISMATCH).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void sortOrdersByNameAndTime() {
        // Gives Trip a modification time that sorts it after Home when sorting newest first, which
        // the last wait relies on.
        new File(nas.root, "photos/Trip").setLastModified(1000000000000L);
        nas.signIn(c.get(), "admin", "admin");
        TestNas.waitFor(() -> titles().equals(List.of("Home", "Trip")));
        menu(R.id.action_order_name_desc);
        TestNas.waitFor(() -> titles().equals(List.of("Trip", "Home")));
        menu(R.id.action_order_time_desc);
        TestNas.waitFor(() -> titles().equals(List.of("Home", "Trip")));
    }

    @Test
    public void selectAllChecksEveryItemTheActionTakes() {
        nas.signIn(c.get(), "admin", "admin");
        TestNas.waitFor(() -> titles().equals(List.of("Home", "Trip")));
        tile("Trip").findViewById(R.id.image).performClick();
        TestNas.waitFor(() -> titles().equals(List.of("Day1", "a.jpg", "b.jpg")));
        Toolbar bar = c.get().findViewById(R.id.browse_toolbar);
        menu(R.id.action_delete);
        // The delete action puts the list in check mode, and in that mode select-all toggles:
        // first every item, Day1 and both photos, then none.
        menu(R.id.action_select_all);
        assertEquals(app.getString(R.string.SELECT_N_ITEM, "3"), bar.getTitle().toString());
        menu(R.id.action_select_all);
        assertEquals(app.getString(R.string.SELECT_N_ITEM, "0"), bar.getTitle().toString());
        c.get().onBackPressed();
        // Back leaves check mode. The rotate action then applies only to photos, so select-all
        // picks the two photos and skips Day1.
        menu(R.id.action_rotate); // folders cannot be rotated
        menu(R.id.action_select_all);
        assertEquals(app.getString(R.string.SELECT_N_ITEM, "2"), bar.getTitle().toString());
    }

    @Test
    public void longPressMenuOffersTheEntriesOfTheUsersPrivilege() {
        nas.signIn(c.get(), "admin", "admin");
        TestNas.waitFor(() -> titles().equals(List.of("Home", "Trip")));
        assertEquals(List.of("Download", "Copy", "Move", "Share", "Delete", "Edit"), longPress("Trip"));
        tile("Trip").findViewById(R.id.image).performClick();
        TestNas.waitFor(() -> titles().equals(List.of("Day1", "a.jpg", "b.jpg")));
        // A photo's menu drops Edit and adds Add tag and Set as cover, so it has seven entries
        // against a folder's six.
        assertEquals(List.of("Download", "Copy", "Move", "Share", "Delete", "Add tag", "Set as cover"), longPress("b.jpg"));

        RecyclerView entries = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        // Index 4 is Delete in the list just read. Choosing it enters check mode with the pressed
        // photo already selected, so the count is 1.
        entries.getChildAt(4).findViewById(R.id.menu_layout).performClick(); // Delete, with b.jpg chosen
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FragmentRoot.mCheckMode);
        assertEquals(app.getString(R.string.SELECT_N_ITEM, "1"), ((Toolbar) c.get().findViewById(R.id.browse_toolbar)).getTitle().toString());
    }

    @Test
    public void longPressMenuOfAUserFollowsTheFoldersPrivilege() throws Exception {
        editFolder("Home", "privilege=[{\"uid\":\"1000\",\"access\":4}]"); // alice manages Home, browses Trip
        nas.signIn(c.get(), "alice", "secret");
        TestNas.waitFor(() -> titles().equals(List.of("Home", "Trip")));
        // On a folder it may only browse, a non-admin user gets three entries; on the folder it
        // manages, the full six of the administrator.
        assertEquals(List.of("Download", "Copy", "Share"), longPress("Trip"));
        assertEquals(List.of("Download", "Copy", "Move", "Share", "Delete", "Edit"), longPress("Home"));
    }

    private List<String> longPress(String title) {
        tile(title).findViewById(R.id.image).performLongClick();
        // The long press posts the menu dialog, so the looper is idled before the latest dialog is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView entries = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < entries.getChildCount(); i++) r.add(((TextView) entries.getChildAt(i).findViewById(R.id.menu_name)).getText().toString());
        return r;
    }

    private void menu(int id) {
        Toolbar bar = c.get().findViewById(R.id.browse_toolbar);
        // performIdentifierAction returns false when the toolbar menu has no item with that id, so
        // the assertion catches a missing or renamed action.
        assertTrue(bar.getMenu().performIdentifierAction(id, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets a top folder's access or privileges as the NAS's administrator does. */
    private void editFolder(String name, String form) throws Exception {
        String admin = nasCall(null, "user/login", "account=admin&password=admin");
        // The whole tree listing is replaced by the digits captured just before the folder's name.
        // If no folder of that name appears, the body is left unchanged.
        String id = nasCall(admin, "album/tree_lists", "").replaceAll("(?s).*\"id\":\"(\\d+)\",\"name\":\"" + name + "\".*", "$1");
        // The form is appended as it is, so callers pass already-encoded key=value pairs.
        nasCall(admin, "album/edit", "album_id=" + id + "&" + form);
    }

    /** A call to the NAS as another client: the session cookie after user/login, else the answer. */
    private String nasCall(String cookie, String api, String form) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL(nas.server.getBaseUrl() + "/photo-gallery/api/" + api).openConnection();
        h.setDoOutput(true);
        if (cookie != null) h.setRequestProperty("Cookie", cookie);
        // Writing a body makes this a POST, and an empty form sends an empty body.
        h.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        String body = new String(h.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(body, body.contains("\"success\":true"));
        // Keeps only the name=value part of the session cookie, which later calls send back as
        // their Cookie header.
        return cookie == null ? h.getHeaderField("Set-Cookie").split(";")[0] : body;
    }

    /** A finger dragging the list down from its top. */
    private static void pull(View v) throws Exception {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // The finger goes down at y=100 and moves in 50 px steps from 150 to 1200, which is 22
        // moves with event times t+150 to t+1200. It lifts at t+1300, far enough down to trigger a
        // refresh.
        for (int y = 150; y <= 1200; y += 50) v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, 100, 1200, 0));
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { // the host runs no view animation to its end: end the spinner's
            View spinner = ((ViewGroup) v).getChildAt(i);
            // The spinner view is matched by its simple class name and reached by reflection, so
            // the test names no such type directly.
            if (spinner.getClass().getSimpleName().equals("CircleImageView")) spinner.getClass().getMethod("onAnimationEnd").invoke(spinner);
        }
    }
}
