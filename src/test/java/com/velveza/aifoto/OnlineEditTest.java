/*
 * Robolectric tests that run each online editing job against a fake NAS holding Trip/a.jpg,
 * Trip/b.jpg and Home/c.jpg. setUp resets statics, signs in and waits for the album grid, and
 * tearDown stops the server. act picks grid items for a toolbar action and presses a FAB; next and
 * started take the application's next started intent and build that activity. Results are checked
 * in the server's files under photos/, and through api, which posts to the gallery API with the
 * signed-in session cookie. ScaledBitmap gives matrix-scaled bitmaps pixels, so the blurred
 * backgrounds of Info and Comments can be made.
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
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velveza.aifoto.album_edit.AlbumEditor;
import com.velveza.aifoto.album_edit.UserPrivilege;
import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.fragments.FragmentOnlineBrowse;
import com.velveza.aifoto.fragments.FragmentRoot;
import com.velveza.aifoto.photo_edit.Comments;
import com.velveza.aifoto.photo_edit.Info;
import com.velveza.aifoto.photo_edit.TagEditor;
import com.velveza.aifoto.utilities.CustomSpinner;
import com.velveza.aifoto.utilities.UtilImageBlur;
import com.velveza.library.login.WebServer;
import com.velveza.ui.login.ParamHolder;
import com.plumillonforge.android.chipview.ChipView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowToast;

/** The online editing jobs, each from the signed-in main screen: info, comments, tags, rotate, delete, copy/move, share, cover, albums. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OnlineEditTest.ScaledBitmap.class)
public class OnlineEditTest {
    /** The host's legacy Bitmap keeps no pixels for a bitmap made through a scaling Matrix (the blurred sheet behind Info and Comments). */
    @Implements(Bitmap.class)
    public static class ScaledBitmap extends ShadowLegacyBitmap {
        /**
         * Replaces Bitmap.createBitmap for every test class that lists this shadow in its config.
         */
        @Implementation
        protected static Bitmap createBitmap(Bitmap src, int x, int y, int w, int h, Matrix m, boolean filter) {
            // A missing or identity matrix changes no size, so the stock shadow can make the
            // bitmap.
            if (m == null || m.isIdentity()) return ShadowLegacyBitmap.createBitmap(src, x, y, w, h, m, filter);
            RectF r = new RectF(0, 0, w, h);
            // mapRect turns the w by h box into the box the matrix maps it to: with w 64, h 48 and
            // a scale of 0.25, r becomes 16 by 12.
            m.mapRect(r);
            // Crops the source first, then resizes the crop to the mapped box's rounded width and
            // height.
            return Bitmap.createScaledBitmap(Bitmap.createBitmap(src, x, y, w, h), Math.round(r.width()), Math.round(r.height()), filter);
        }
    }

    private Application app;
    private TestNas nas;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        FragmentRoot.mCheckMode = false; // statics left by an earlier test's screens
        ParamHolder.setAiFotoServer(null);
        // The blur singleton is nulled so it is made again for this test's Application.
        Field blur = UtilImageBlur.class.getDeclaredField("instance");
        blur.setAccessible(true);
        blur.set(null, null);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Starts the fake server with these three photo paths under its photos folder.
        nas = TestNas.start("Trip/a.jpg", "Trip/b.jpg", "Home/c.jpg");
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("from_launcher", true)
                .putExtra("type_app", 4).putExtra("class", MainActivity.class.getName())).setup().get();
        nas.signIn(main, "admin", "admin");
        // The sign-in loads albums in the background; Trip's tile marks the grid as ready.
        TestNas.waitFor(() -> tile("Trip") != null);
    }

    @After
    public void tearDown() {
        nas.stop();
    }

    private View tile(String title) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        // The list may be missing while the screen changes, and then null is returned, as for a
        // title that is not shown.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.title);
            // Returns the tile's image view, which is the view that takes clicks.
            if (t != null && t.getText().toString().equals(title)) return list.getChildAt(i).findViewById(R.id.image);
        }
        return null;
    }

    private ItemFile item(String name) {
        // Reads the adapter's full list, so items scrolled out of view are found as well; an
        // unknown name fails with that name.
        for (ItemFile i : ((FragmentOnlineBrowse.PhotoAdapter) ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter()).getList())
            if (i.getName().equals(name)) return i;
        throw new AssertionError(name);
    }

    private static void menu(Activity a, int bar, int id) {
        // performIdentifierAction returns false when no such item exists or nothing handles it,
        // which fails the test.
        assertTrue(((Toolbar) a.findViewById(bar)).getMenu().performIdentifierAction(id, 0));
        idle();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Picks items in the grid for a menu action and presses the FAB. */
    private void act(int action, int fab, String... names) {
        menu(main, R.id.browse_toolbar, action);
        // Each named tile must be shown; a missing one makes tile() return null and the click
        // throws.
        for (String n : names) tile(n).performClick();
        main.findViewById(fab).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Back leaves the check mode of an action; waits for the grid to be laid out again. */
    private void back() {
        main.onBackPressed();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        // After back the grid is rebuilt; waiting until no adapter update or layout is pending
        // keeps tile() from reading stale children.
        TestNas.waitFor(() -> !list.hasPendingAdapterUpdates() && !list.isLayoutRequested());
    }

    private void openTrip() {
        tile("Trip").performClick();
        TestNas.waitFor(() -> tile("a.jpg") != null);
    }

    private Intent next(Class<?> type) {
        // Reads the application's shadow, so the start is found without knowing which activity
        // made it.
        TestNas.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    private <T extends Activity> T started(Class<T> type) {
        return Robolectric.buildActivity(type, next(type)).setup().get();
    }

    /** Taps a photo of the grid and waits for the viewer to show it. */
    private FullscreenActivity viewer(String name) {
        tile(name).performClick();
        idle();
        FullscreenActivity f = started(FullscreenActivity.class);
        // The viewer pager's adapter is set once the photo data has loaded.
        TestNas.waitFor(() -> ((ViewPager) f.findViewById(R.id.fullscreen_navigate_viewpager)).getAdapter() != null);
        return f;
    }

    private String api(String call, String form) {
        try {
            // Calls the fake server's gallery API at the given path.
            HttpURLConnection c = (HttpURLConnection) new URL(nas.server.getBaseUrl() + "/photo-gallery/api/" + call).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            // Sends the session cookie the app got when it signed in, so the API answers as that
            // user.
            c.setRequestProperty("Cookie", "PHPSESSID=" + WebServer.getCookie().getValue());
            c.getOutputStream().write(form.getBytes());
            return new String(c.getInputStream().readAllBytes());
        } catch (IOException e) {
            // IOException is rethrown unchecked so api() can be used inside waitFor lambdas.
            throw new AssertionError(e);
        }
    }

    private File photo(String path) {
        // Files of an album on the fake server live under its photos folder.
        return new File(nas.root, "photos/" + path);
    }

    @Test
    public void infoRenamesAPhotoAndSetsItsDescription() {
        openTrip();
        FullscreenActivity f = viewer("a.jpg");
        // The album id is read before renaming, because after the rename the item is no longer
        // found by its old name.
        String album = item("a.jpg").getAlbumID();
        menu(f, R.id.fullscreen_toolbar, R.id.action_info);
        ActivityController<Info> shown = Robolectric.buildActivity(Info.class, next(Info.class)).setup();
        Info info = shown.get();
        // The resolution text is filled in after loading; the fixture photos are 64 by 48.
        TestNas.waitFor(() -> ((TextView) info.findViewById(R.id.text_exif_resolution)).getText().toString().equals("64 x 48"));
        assertEquals("a.jpg", ((EditText) info.findViewById(R.id.info_name)).getText().toString());
        type(info, R.id.info_name, "");
        info.onBackPressed();
        // A blank name is refused: back shows the warning dialog and Info stays open.
        assertEquals(info.getString(R.string.WARN_BLANK_FILENAME), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(info.isFinishing());
        type(info, R.id.info_name, "sea.jpg");
        type(info, R.id.info_description, "Sunset");
        shown.pause().stop().restart().start().resume(); // to the tag editor and back: the edits stay
        info.onBackPressed();
        assertTrue(info.isFinishing());
        // The rename and the description are saved in the background, so the file on the server
        // and the album tree's description are polled together.
        TestNas.waitFor(() -> photo("Trip/sea.jpg").exists() && api("album/tree_lists", "album_id=" + album).contains("\"description\":\"Sunset\""));
        assertFalse(photo("Trip/a.jpg").exists());
    }

    private void newComment(Comments c, String mail, String text) {
        c.findViewById(R.id.comment_fab).performClick();
        // The FAB opens the new-comment dialog, and it is read as the latest alert dialog.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.dialog_mail)).setText(mail);
        ((EditText) d.findViewById(R.id.dialog_comment)).setText(text); // enables OK
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void commentsAreAddedAndDeletedAndABadMailIsRefused() {
        openTrip();
        FullscreenActivity f = viewer("a.jpg");
        ItemFile a = item("a.jpg");
        f.findViewById(R.id.fab).performClick();
        Comments c = started(Comments.class);
        RecyclerView list = (RecyclerView) c.findViewById(R.id.comment_recycler_view);
        TestNas.waitFor(() -> list.getAdapter() != null);
        // An address without an at sign is refused with a toast, and no comment is posted.
        newComment(c, "not a mail", "Nice");
        assertEquals(c.getString(R.string.INVALID_EMAIL), ShadowToast.getTextOfLatestToast());
        newComment(c, "me@example.com", "Nice");
        // The comment list is updated in the background, so its count is polled.
        TestNas.waitFor(() -> list.getAdapter().getItemCount() == 1);
        String info = api("photo/info", "album_id=" + a.getAlbumID() + "&photo_id=" + a.getPhotoID());
        assertTrue(info, info.contains("\"message\":\"Nice\"") && info.contains("\"email\":\"me@example.com\""));
        // The toolbar title carries the comment count in brackets.
        assertEquals(c.getString(R.string.COMMENT) + "(1)", ((Toolbar) c.findViewById(R.id.comment_toolbar)).getTitle().toString());
        idle();
        // Idling first lays out the new row so its delete button exists; the confirm dialog then
        // deletes the comment.
        list.getChildAt(0).findViewById(R.id.comment_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestNas.waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertFalse(api("photo/info", "album_id=" + a.getAlbumID() + "&photo_id=" + a.getPhotoID()).contains("Nice"));
    }

    @Test
    public void tagsAreAddedToPhotosShownAsChipsAndRemoved() {
        openTrip();
        ItemFile a = item("a.jpg"), b = item("b.jpg");
        // Both photos are picked, so one TagEditor session tags both of them.
        act(R.id.action_tag, R.id.fab_action1, "a.jpg", "b.jpg");
        TagEditor t = started(TagEditor.class);
        type(t, R.id.tag_ac_text, "beach");
        t.findViewById(R.id.tag_add).performClick();
        idle();
        menu(t, R.id.tag_toolbar, R.id.action_done);
        TestNas.waitFor(t::isFinishing);
        // Checking b shows that the tag went to every picked photo, not only the first.
        assertTrue(api("photo/info", "album_id=" + b.getAlbumID() + "&photo_id=" + b.getPhotoID()).contains("\"name\":\"beach\""));

        back();
        FullscreenActivity f = viewer("a.jpg");
        menu(f, R.id.fullscreen_toolbar, R.id.action_info);
        Info info = started(Info.class);
        ChipView chips = (ChipView) info.findViewById(R.id.chipview);
        // Info shows each tag of the photo as a chip once its details load.
        TestNas.waitFor(() -> chips.getChildCount() == 1);
        assertEquals("beach", ((TextView) chips.getChildAt(0)).getText().toString());
        info.findViewById(R.id.icon_add_tag).performClick();
        // Opened from Info, the tag editor works on this one photo, so the tag is removed from a
        // only.
        TagEditor single = started(TagEditor.class);
        RecyclerView tags = (RecyclerView) single.findViewById(R.id.tag_recycler_view);
        TestNas.waitFor(() -> tags.getAdapter() != null && tags.getChildCount() == 1);
        tags.getChildAt(0).findViewById(R.id.tag_delete).performClick();
        TestNas.waitFor(() -> tags.getAdapter().getItemCount() == 0);
        assertFalse(api("photo/info", "album_id=" + a.getAlbumID() + "&photo_id=" + a.getPhotoID()).contains("beach"));
        // b keeps its tag, since the single-photo editor was opened for a.
        assertTrue(api("photo/info", "album_id=" + b.getAlbumID() + "&photo_id=" + b.getPhotoID()).contains("beach"));
    }

    @Test
    public void rotatingTurnsThePhotoOnTheNasAndRefreshesItsThumbnail() throws Exception {
        openTrip();
        // The modification time is noted so a refreshed item can be told from the old one.
        String mtime = item("a.jpg").getMTime();
        act(R.id.action_rotate, R.id.fab_action3, "a.jpg");
        // A new mtime on a's item means the grid reloaded it after the server rotated the photo.
        TestNas.waitFor(() -> !item("a.jpg").getMTime().equals(mtime));
        // A 64 by 48 photo turned a quarter turn is 48 wide; b, not picked, stays 64 wide.
        assertEquals(48, ImageIO.read(photo("Trip/a.jpg")).getWidth());
        assertEquals(64, ImageIO.read(photo("Trip/b.jpg")).getWidth());
    }

    @Test
    public void deletingRemovesThePhotoAfterTheNasJobEnds() {
        openTrip();
        act(R.id.action_delete, R.id.fab_action1, "a.jpg");
        // The tile leaves the grid once the server's delete job ends.
        TestNas.waitFor(() -> tile("a.jpg") == null);
        assertFalse(photo("Trip/a.jpg").exists());
        assertTrue(photo("Trip/b.jpg").exists());
    }

    /** Answers the folder picker the grid or the viewer opened with the folder named. */
    private void pickTarget(Activity from, String folder) {
        Intent pick = next(TargetBrowserOnline.class);
        TargetBrowserOnline t = Robolectric.buildActivity(TargetBrowserOnline.class, pick).setup().get();
        RecyclerView list = (RecyclerView) t.findViewById(R.id.local_browser_recycler_view);
        // The picker lists the NAS's two folders, Trip and Home; waiting for both ensures the
        // wanted row is there.
        TestNas.waitFor(() -> list.getChildCount() == 2);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.file_name)).getText().toString().equals(folder))
                list.getChildAt(i).findViewById(R.id.file_checkbox).performClick();
        menu(t, R.id.local_browser_toolbar, R.id.action_done);
        // The result is given back with the same intent that started the picker, so `from` matches
        // it to its request.
        shadowOf(from).receiveResult(pick, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
        idle();
    }

    @Test
    public void copyAndMoveToAFolderPickedOnTheNas() {
        openTrip();
        act(R.id.action_copy, R.id.fab_action1, "a.jpg");
        pickTarget(main, "Home");
        // The copy appears on the server while the source file remains.
        TestNas.waitFor(() -> photo("Home/a.jpg").exists());
        assertTrue(photo("Trip/a.jpg").exists());

        back();
        FullscreenActivity f = viewer("b.jpg");
        // Move is also offered from the viewer's toolbar; there the picker's result goes back to
        // the viewer.
        menu(f, R.id.fullscreen_toolbar, R.id.action_move);
        pickTarget(f, "Home");
        TestNas.waitFor(() -> photo("Home/b.jpg").exists() && !photo("Trip/b.jpg").exists());
    }

    @Test
    public void copyingIntoItsOwnFolderIsRefused() {
        openTrip();
        act(R.id.action_copy, R.id.fab_action1, "a.jpg");
        pickTarget(main, "Trip");
        // The refusal is shown as a toast once the target is picked.
        TestNas.waitFor(() -> app.getString(R.string.WARN_SAME_DST_SRC).equals(ShadowToast.getTextOfLatestToast()));
        // Only one file in Trip starts with a, so no copy was made beside the original.
        assertEquals(1, photo("Trip").list((d, n) -> n.startsWith("a")).length);
    }

    private Intent chooser() {
        TestNas.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent c = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, c.getAction());
        // Sharing goes through a chooser; the intent that actually shares is wrapped in its
        // EXTRA_INTENT.
        return c.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void sharingAnAlbumLinkAndPhotos() throws Exception {
        act(R.id.action_share, R.id.fab_action1, "Trip");
        // Sharing an album sends a text link to a share page on the server.
        String link = chooser().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.startsWith(nas.server.getBaseUrl() + "/photo-gallery/share/"));
        // The page holds one img tag for each of Trip's two photos; splitting on <img gives one
        // more part than tags.
        assertEquals(2, new String(new URL(link).openStream().readAllBytes()).split("<img").length - 1);

        back();
        openTrip();
        act(R.id.action_share, R.id.fab_action1, "a.jpg", "b.jpg");
        Intent send = chooser();
        // Several photos are sent as one SEND_MULTIPLE intent carrying one content Uri for each.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        // The files are served through the app's own content provider.
        assertEquals("com.velveza.aifoto.provider", files.get(0).getAuthority());
        // Opening the Uri and reading a byte shows that the provider serves the file's content.
        assertTrue(app.getContentResolver().openInputStream(files.get(1)).read() >= 0);
    }

    @Test
    public void aPhotoBecomesItsFolderCover() {
        openTrip();
        ItemFile b = item("b.jpg");
        act(R.id.action_set_cover, R.id.fab_action1, "b.jpg");
        // The success toast is shown after the server has applied the cover.
        TestNas.waitFor(() -> app.getString(R.string.SUCCESSFULLY_APPLIED).equals(ShadowToast.getTextOfLatestToast()));
        // The album tree lists the cover by the album and photo ids of b.
        assertTrue(api("album/tree_lists", "").contains("\"cover\":{\"album_id\":\"" + b.getAlbumID() + "\",\"photo_id\":\"" + b.getPhotoID() + "\""));
    }

    @Test
    public void anAlbumIsCreatedWithPasswordAndUserPrivilegesThenEdited() {
        menu(main, R.id.browse_toolbar, R.id.action_new_album);
        Intent toEditor = next(AlbumEditor.class);
        AlbumEditor editor = Robolectric.buildActivity(AlbumEditor.class, toEditor).setup().get();
        type(editor, R.id.new_album_edittext_ablum_name, "Party");
        ((CustomSpinner) editor.findViewById(R.id.new_album_spinner_access)).setSelection(2);
        editor.findViewById(R.id.layout_privilege).performClick();
        UserPrivilege users = started(UserPrivilege.class);
        RecyclerView list = (RecyclerView) users.findViewById(R.id.user_privilege_recycler_view);
        // The fake server has one user, who is listed once the privileges load.
        TestNas.waitFor(() -> list.getChildCount() == 1);
        assertEquals("alice", ((TextView) list.getChildAt(0).findViewById(R.id.user_privilege_text)).getText().toString());
        ((CustomSpinner) list.getChildAt(0).findViewById(R.id.user_privilege_spinner)).setSelection(1);
        users.onBackPressed();

        menu(editor, R.id.new_album_toolbar, R.id.action_done);
        // Done without a password shows a toast asking for one, and the album is not made.
        assertEquals(editor.getString(R.string.ENTER_PASSWORD), ShadowToast.getTextOfLatestToast());
        type(editor, R.id.new_album_edittext_password, "pw");
        menu(editor, R.id.new_album_toolbar, R.id.action_done);
        // A password with no matching confirmation gives the mismatch toast.
        assertEquals(editor.getString(R.string.PASSOWORD_MISMATCH), ShadowToast.getTextOfLatestToast());
        type(editor, R.id.new_album_edittext_password_confirm, "pw");
        menu(editor, R.id.new_album_toolbar, R.id.action_done);
        TestNas.waitFor(editor::isFinishing);
        // The editor's result goes back to MainActivity, which reloads the grid with the new
        // album.
        shadowOf(main).receiveResult(toEditor, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        TestNas.waitFor(() -> tile("Party") != null);
        String id = item("Party").getAlbumID();
        assertTrue(photo("Party").isDirectory());
        // The server keeps the access setting and, in the next check, the user privilege chosen in
        // the editor.
        assertTrue(api("album/get", "album_id=" + id).contains("\"access\":\"Password\""));
        assertTrue(api("user/get_privilege", "album_id=" + id).contains("\"name\":\"alice\",\"description\":\"\",\"Browse\":true,\"Upload\":false"));

        // Edit mode on the album grid opens AlbumEditor for the picked album.
        act(R.id.action_edit, R.id.fab_action1, "Party");
        editor = started(AlbumEditor.class);
        EditText name = (EditText) editor.findViewById(R.id.new_album_edittext_ablum_name);
        // The editor fills in the album's fields in the background; the name shows that they have
        // loaded.
        TestNas.waitFor(() -> name.getText().toString().equals("Party"));
        type(editor, R.id.new_album_edittext_description, "Edited");
        ((CustomSpinner) editor.findViewById(R.id.new_album_spinner_access)).setSelection(1);
        menu(editor, R.id.new_album_toolbar, R.id.action_done);
        TestNas.waitFor(editor::isFinishing);
        String album = api("album/get", "album_id=" + id);
        assertTrue(album, album.contains("\"access\":\"Public\"") && album.contains("\"description\":\"Edited\""));
    }
}
