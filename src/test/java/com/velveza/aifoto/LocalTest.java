/*
 * Robolectric tests of the local gallery, fed by a fake media store. setUp installs the store,
 * grants storage permissions and resets statics that would otherwise carry over between tests;
 * photo adds an image, and startMain opens MainActivity. The helpers act on whichever activity is
 * held in screen: grid and titles read the tiles, tap, menu and fab click, dialog and ok drive
 * alert dialogs, and started and finished pass intents and results between activities as the
 * system would. The tests check what the grid shows, and the files on storage after each album or
 * photo job.
 */
package com.velveza.aifoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.fragments.FragmentOfflinePhoto;
import com.velveza.aifoto.fragments.FragmentRoot;
import com.velveza.aifoto.photo_edit.Info;
import com.velveza.aifoto.settings.MediaSource;
import com.velveza.aifoto.settings.MediaSourceDetail;
import com.velveza.aifoto.utilities.LocalTool;
import com.velveza.aifoto.utilities.UtilImageBlur;
import com.velveza.aifoto.utilities.UtilImageCopyMove;
import com.velveza.aifoto.utilities.UtilImageRename;
import com.velveza.ui.login.ParamHolder;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Local albums and photos: read from the media store into DBHelper, shown, searched and edited. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OnlineEditTest.ScaledBitmap.class)
public class LocalTest {
    private Global app;
    private MainActivity main;
    /**
     * The activity the helpers act on; startMain, started and finished move it, and a test sets it
     * itself when it builds or leaves an activity outside them.
     */
    private AppCompatActivity screen;

    @Before
    public void setUp() throws Exception {
        app = (Global) RuntimeEnvironment.getApplication();
        // Fills a fake media store in place of the platform's, so the app's queries see the photos
        // that photo() writes.
        TestMediaStore.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric keeps static fields between tests: drop singletons bound to an earlier Application
        for (Class<?> c : new Class<?>[]{LocalTool.class, UtilImageBlur.class, UtilImageRename.class, UtilImageCopyMove.class}) {
            // Each listed class must declare a static field named exactly instance, or
            // getDeclaredField throws and every test fails in setUp.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            // A null instance makes the next getInstance call build a new object bound to this
            // test's Application.
            f.set(null, null);
        }
        // A null server keeps the app browsing local storage, and mCheckMode false keeps the grid
        // out of the selection mode an earlier test may have left on.
        ParamHolder.setAiFotoServer(null);
        FragmentRoot.mCheckMode = false;
        SearchActivity.currentFragment = null;
    }

    private File photo(String folder, String name) throws Exception {
        return TestMediaStore.photo(app, folder, name);
    }

    private void startMain() {
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("from_launcher", true)
                .putExtra("type_app", 4).putExtra("class", MainActivity.class.getName())).setup().get();
        screen = main;
    }

    /** Starts the activity the app started from the given one (for a result), as the system does */
    private <T extends AppCompatActivity> T started(Activity from, Class<T> type) {
        // Idles first so a start that was posted to the looper is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Peeking checks the class without consuming the intent; getNextStartedActivity then takes
        // it, so the next call sees the following start.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
        screen = a;
        return a;
    }

    /** Hands the finishing activity's result back to the one that started it */
    private void finished(Activity a, Activity to) {
        // The result exists only once the activity has finished, so finishing is polled first.
        TestNas.waitFor(a::isFinishing);
        // Passes a's own start intent, so the result is matched to the request that started it and
        // reaches onActivityResult of to.
        shadowOf(to).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        screen = (AppCompatActivity) to;
        // Idling lets the reload that follows the result run before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView grid() {
        // Looks only inside main_fragment, which holds the grid in both MainActivity and
        // SearchActivity.
        return screen.findViewById(R.id.main_fragment).findViewById(R.id.recycler_view);
    }

    /** Titles of the grid's tiles: album tiles, or photo tiles (names without the number the store added) */
    private List<String> titles() {
        // Only tiles laid out as children are read, so a tile scrolled out of view is not in the
        // list.
        List<String> r = new ArrayList<>();
        RecyclerView g = grid();
        for (int i = 0; i < g.getChildCount(); i++) {
            TextView t = g.getChildAt(i).findViewById(R.id.album_title);
            // Album tiles carry album_title and photo tiles carry title, so one loop reads either
            // kind of grid.
            if (t == null) t = g.getChildAt(i).findViewById(R.id.title);
            // The regex drops dashes and digits just before a dot: a-12.jpg becomes a.jpg, while
            // a.jpg with no number stays as it is.
            r.add(t.getText().toString().replaceAll("-+[0-9]+\\.", "."));
        }
        return r;
    }

    private void showsTiles(String... titles) {
        // Polled because the grid loads in the background; the titles must match in count and in
        // order.
        TestNas.waitFor(() -> titles().equals(List.of(titles)));
    }

    private void tap(String title) {
        // Waiting first avoids looking up a title before its tile is laid out.
        TestNas.waitFor(() -> titles().contains(title));
        View tile = grid().getChildAt(titles().indexOf(title));
        View image = tile.findViewById(R.id.album_image);
        (image != null ? image : tile.findViewById(R.id.image)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(int id) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fab(int id) {
        // The action buttons are looked up inside main_fragment of the current screen.
        screen.findViewById(R.id.main_fragment).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog the app shows last, other than a progress dialog */
    private AlertDialog dialog() {
        // Throws ClassCastException if the latest dialog is not an AlertDialog.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // A ProgressDialog extends AlertDialog, so it is excluded here so that a busy indicator
        // shown after the dialog is not taken for it.
        assertTrue(d.isShowing() && !(d instanceof ProgressDialog));
        return d;
    }

    private void ok(AlertDialog d) {
        // The positive button's click runs the dialog's handler; idling lets the work it posts
        // finish.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void albumsOfTheMediaSourceAndTheirPhotos() throws Exception {
        photo("DCIM/Trip/", "a.jpg");
        photo("DCIM/Trip/", "b.jpg");
        photo("DCIM/Home/", "c.jpg");
        // Photos under Pictures are not in the default media source, so the Other album is not
        // shown.
        photo("Pictures/Other/", "d.jpg");
        startMain();
        showsTiles("Home", "Trip");
        // Albums are listed by name, so Trip is at index 1 and its count is its two photos.
        assertEquals("2", ((TextView) grid().getChildAt(1).findViewById(R.id.album_image_count)).getText().toString());

        tap("Trip");
        showsTiles("a.jpg", "b.jpg");
        assertEquals("Trip", main.getSupportActionBar().getTitle());
    }

    @Test
    public void photosGoneFromTheStorageDropOutOnTheNextStart() throws Exception {
        photo("DCIM/Trip/", "a.jpg");
        File b = photo("DCIM/Home/", "b.jpg");
        startMain();
        showsTiles("Home", "Trip");
        // another app deletes the photo and its folder
        app.getContentResolver().delete(MediaStore.Files.getContentUri("external"), "_data = ?", new String[]{b.getPath()});
        assertTrue(b.delete() && b.getParentFile().delete());
        // Starting MainActivity again must read the store anew, so the deleted album drops out.
        startMain();
        showsTiles("Trip");
    }

    private View tile(String title) {
        // indexOf gives -1 for a missing title, and ViewGroup.getChildAt returns null for an index
        // out of range.
        return grid().getChildAt(titles().indexOf(title));
    }

    private File dcim(String path) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), path);
    }

    @Test
    public void albumEditedToANameAndPasswordOpensOnlyWithThePassword() throws Exception {
        photo("DCIM/Trip/", "a.jpg");
        startMain();
        showsTiles("Trip");
        // Edit mode turns a tap into a selection; fab_action1 then opens the edit dialog for the
        // selected album.
        menu(R.id.action_edit);
        tap("Trip");
        fab(R.id.fab_action1);
        AlertDialog edit = dialog();
        ((EditText) edit.findViewById(R.id.dialog_new_album_name)).setText("Holiday");
        ((ToggleButton) edit.findViewById(R.id.toggle_password)).setChecked(true);
        ((EditText) edit.findViewById(R.id.dialog_new_album_password)).setText("pw");
        ok(edit);
        // Back leaves edit mode so the album list is shown again.
        main.onBackPressed();
        showsTiles("Holiday");
        // A password album's cover is replaced by the lock drawable.
        TestNas.waitFor(() -> shadowOf(((ImageView) tile("Holiday").findViewById(R.id.album_image)).getDrawable())
                .getCreatedFromResId() == R.drawable.status_lock_press);
        // Renaming the album renames its folder on storage.
        assertTrue(dcim("Holiday").isDirectory());

        tap("Holiday");
        AlertDialog verify = dialog();
        ((EditText) verify.findViewById(R.id.dialog_verify_password)).setText("wrong");
        ok(verify);
        // A wrong password shows the mismatch toast and keeps the album closed, so the album list
        // is still shown.
        assertEquals(app.getString(R.string.PASSOWORD_MISMATCH), ShadowToast.getTextOfLatestToast());
        showsTiles("Holiday");

        tap("Holiday");
        AlertDialog again = dialog();
        ((EditText) again.findViewById(R.id.dialog_verify_password)).setText("pw");
        ok(again);
        showsTiles("a.jpg");
    }

    @Test
    public void searchShowsMatchingPhotosAndAlbums() throws Exception {
        photo("DCIM/Trip/", "beach.jpg");
        photo("DCIM/Trip/", "city.jpg");
        photo("DCIM/Beach/", "x.jpg");
        startMain();
        showsTiles("Beach", "Trip");
        // what the SearchView sends to the searchable activity (Robolectric's SearchManager knows no searchables)
        screen = Robolectric.buildActivity(SearchActivity.class, new Intent(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, "beach")).setup().get();
        String all = app.getString(R.string.ALL_PHOTO);
        // Results are an all-photos tile for photos whose names match and an album tile for albums
        // whose names match; x.jpg is in the Beach album but is not counted as a match.
        showsTiles(all, "Beach");
        // One photo name contains the query, so the all-photos count is 1.
        assertEquals("1", ((TextView) tile(all).findViewById(R.id.album_image_count)).getText().toString());
        tap(all);
        showsTiles("beach.jpg");
        screen.onBackPressed();
        showsTiles(all, "Beach");
        // A second back from the result list leaves the search screen.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void newAlbumIsMadeUnderAiFotoAndShown() throws Exception {
        photo("DCIM/Trip/", "a.jpg");
        startMain();
        showsTiles("Trip");
        menu(R.id.action_new_album);
        AlertDialog create = dialog();
        ((EditText) create.findViewById(R.id.dialog_new_album_name)).setText("Party");
        ok(create);
        showsTiles("Party", "Trip");
        // A new album becomes a folder under AiFoto on external storage, and the grid lists it
        // among the media-store albums.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "AiFoto/Party").isDirectory());
    }

    @Test
    public void mediaSourcesChosenLimitTheAlbums() throws Exception {
        photo("DCIM/Trip/", "a.jpg");
        photo("DCIM/Home/", "b.jpg");
        photo("Pictures/Other/", "c.jpg");
        startMain();
        showsTiles("Home", "Trip");
        menu(R.id.action_media_source);
        MediaSource source = started(main, MediaSource.class);
        // The sources are laid out in the background, so the Others container's visibility is
        // polled before clicking.
        TestNas.waitFor(() -> source.findViewById(R.id.container_others).getVisibility() == View.VISIBLE);

        source.findViewById(R.id.container_dcim).performClick();
        // Tapping Home in the DCIM list toggles it off, so its album is no longer shown.
        pick(started(source, MediaSourceDetail.class), "Home", source);
        source.findViewById(R.id.container_others).performClick();
        // Tapping Other in the Others list toggles it on, so the Pictures album is added.
        pick(started(source, MediaSourceDetail.class), "Other", source);
        source.onBackPressed();
        // Leaving MediaSource hands its result back to MainActivity, which reloads the albums.
        finished(source, main);
        showsTiles("Other", "Trip");
    }

    /** Ticks or unticks the album named in MediaSourceDetail's list, then leaves it */
    private void pick(MediaSourceDetail detail, String album, MediaSource source) {
        RecyclerView list = detail.findViewById(R.id.recycler_view);
        // The detail list loads in the background, so rows are polled before the tap.
        TestNas.waitFor(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.file_name)).getText().toString().equals(album))
                list.getChildAt(i).findViewById(R.id.layout_checkbox).performClick();
        detail.onBackPressed();
        // Returning the detail's result lets MediaSource update before the next source is chosen.
        finished(detail, source);
    }

    @Test
    public void photosRotatedAndDeleted() throws Exception {
        File a = photo("DCIM/Trip/", "a.jpg");
        File b = photo("DCIM/Trip/", "b.jpg");
        startMain();
        tap("Trip");
        showsTiles("a.jpg", "b.jpg");

        menu(R.id.action_rotate);
        tap("a.jpg");
        // The list object before the edit, kept to tell when the app has loaded a new one.
        List<ItemFile> shown = shown();
        fab(R.id.fab_action1);
        // The rotation is written into the photo's EXIF orientation; the list is compared by
        // reference, so any reload gives a new list object.
        TestNas.waitFor(() -> orientation(a) == ExifInterface.ORIENTATION_ROTATE_270 && shown() != shown);
        // Back leaves rotate mode before delete mode is chosen.
        main.onBackPressed();

        menu(R.id.action_delete);
        tap("b.jpg");
        fab(R.id.fab_action1);
        showsTiles("a.jpg");
        // The deleted file is gone from storage and the other photo is still there.
        assertTrue(!b.exists() && a.exists());
    }

    /** The photos the album shows; the app reloads them after an edit */
    private List<ItemFile> shown() {
        // Returns the adapter's own list, whose identity shown() != shown compares.
        return ((FragmentOfflinePhoto.PhotoAdapter) grid().getAdapter()).getList();
    }

    private static int orientation(File f) {
        try {
            // A photo with no orientation tag reads as 0.
            return new ExifInterface(f.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        } catch (java.io.IOException e) {
            // The checked IOException is rethrown as AssertionError so this method can be called
            // inside waitFor lambdas.
            throw new AssertionError(e);
        }
    }

    @Test
    public void photosCopiedAndMovedToAnAlbumPickedInTargetBrowserLocal() throws Exception {
        File a = photo("DCIM/Trip/", "a.jpg");
        File b = photo("DCIM/Trip/", "b.jpg");
        photo("DCIM/Home/", "c.jpg");
        startMain();
        tap("Trip");
        showsTiles("a.jpg", "b.jpg");

        menu(R.id.action_copy);
        tap("a.jpg");
        fab(R.id.fab_action1);
        target("Home");
        // The copy is written in the background, so its arrival under DCIM/Home is polled; the
        // source must still exist.
        TestNas.waitFor(() -> dcim("Home/" + a.getName()).exists());
        assertTrue(a.exists());

        menu(R.id.action_move);
        tap("b.jpg");
        fab(R.id.fab_action1);
        target("Home");
        // A move removes the photo from the open album's grid as well as from storage.
        showsTiles("a.jpg");
        assertTrue(dcim("Home/" + b.getName()).exists() && !b.exists());
        main.onBackPressed();
        showsTiles("Home", "Trip");
        tap("Home");
        // Home now lists its own photo and both photos that came from Trip.
        showsTiles("a.jpg", "b.jpg", "c.jpg");
    }

    /** Picks the album in TargetBrowserLocal as its target and confirms */
    private void target(String album) {
        // started idles first, so the browser's rows are laid out before the loop reads them.
        TargetBrowserLocal browser = started(main, TargetBrowserLocal.class);
        RecyclerView list = browser.findViewById(R.id.local_browser_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.file_name)).getText().toString().equals(album))
                list.getChildAt(i).findViewById(R.id.file_container).performClick();
        ((Toolbar) browser.findViewById(R.id.local_browser_toolbar)).getMenu().performIdentifierAction(R.id.action_done, 0);
        // The browser's result goes back to MainActivity, which then runs the copy or move.
        finished(browser, main);
    }

    @Test
    public void photoRenamedInItsInfo() throws Exception {
        File a = photo("DCIM/Trip/", "a.jpg");
        startMain();
        tap("Trip");
        tap("a.jpg");
        FullscreenActivity full = started(main, FullscreenActivity.class);
        // The pager's adapter is set once the viewer has loaded, and its toolbar menu is used only
        // after that.
        TestNas.waitFor(() -> ((ViewPager) full.findViewById(R.id.fullscreen_navigate_viewpager)).getAdapter() != null);
        ((Toolbar) full.findViewById(R.id.fullscreen_toolbar)).getMenu().performIdentifierAction(R.id.action_info, 0);
        // Info is started through MainActivity, so its start is polled on main before started
        // takes it.
        TestNas.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Info info = started(main, Info.class);
        ((EditText) info.findViewById(R.id.info_name)).setText("sunset.jpg");
        // Back from Info saves the new name, which renames the file on storage.
        info.onBackPressed();
        TestNas.waitFor(() -> dcim("Trip/sunset.jpg").exists() && !a.exists());
        full.onBackPressed();
        // started set screen to the viewer; the viewer is left here, so main is made the screen
        // again by hand.
        screen = main;
        main.onBackPressed();
        // Going back to the albums and opening Trip again shows the grid loaded afresh with the
        // new name.
        tap("Trip");
        showsTiles("sunset.jpg");
    }
}
