/*
 * Robolectric tests that drive uploads, downloads, instant upload, the task list and NAS job
 * checks through the app's own screens, against a TestNas server started fresh for each test.
 * setUp resets the app's singletons, installs the test media store, starts the server with an
 * empty photos/Trip folder and grants storage access; tearDown stops the server. Tests pick photos
 * by clicking list rows and toolbar items, answer folder pickers with pickFolder, and then poll
 * the task database (uploaded, downloading) or the files on either side with waitFor until the
 * transfer settles. queueDownload and upload put tasks in the queue directly, bypassing the
 * screens.
 */
package com.velveza.aifoto;

import static com.velveza.aifoto.TestNas.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.velveza.aifoto.beans.ActionType;
import com.velveza.aifoto.cgis.CGIController;
import com.velveza.aifoto.services.ServiceInstantUpload;
import com.velveza.aifoto.settings.SettingInstantUploadActivity;
import com.velveza.aifoto.utilities.LocalTool;
import com.velveza.aifoto.utilities.UtilActionStatusCheck;
import com.velveza.library.login.WebServer;
import com.velveza.task.database.TaskDBHelper;
import com.velveza.task.define.TaskInfo;
import com.velveza.ui.downloadhelper.DownloadHelper;
import com.velveza.ui.tasks.TaskUIContainer;
import com.velveza.ui.uploadhelper.UploadHelper;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Uploads and downloads (UploadHelper, DownloadService), the task list, and following a NAS job (UtilActionStatusCheck). */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    /**
     * Started in setUp and stopped in tearDown; its root folder is the NAS storage that the
     * assertions read.
     */
    private TestNas nas;
    /**
     * The NAS folder photos/Trip, which is the target that the tests pick or download from.
     */
    private File trip;
    private Global app;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        TestMediaStore.install();
        nas = TestNas.start();
        trip = new File(nas.root, "photos/Trip");
        // Creates the folder before any screen lists the NAS, so pickers and listings can find a
        // folder named Trip.
        trip.mkdirs();
        app = (Global) RuntimeEnvironment.getApplication();
        // Grants storage read and write at the start, so the screens under test find these
        // permissions already given.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        nas.stop();
    }

    /** The user signs in (an open MainActivity then goes online). */
    private void signIn() {
        nas.signIn(app, "admin", "admin");
    }

    private MainActivity signedInMain() {
        // Builds the activity before signing in, so the sign-in happens while it is already open.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn();
        return main;
    }

    @Test
    public void chosenLocalPhotosAreUploadedToTheFolderPickedOnline() throws Exception {
        File one = TestMediaStore.photo(app, "DCIM/Camera/", "1.jpg");
        TestMediaStore.photo(app, "DCIM/Camera/", "2.jpg");
        File three = TestMediaStore.photo(app, "DCIM/Camera/", "3.jpg");
        // Reloads after adding photos so that LocalTool's cached media list contains them before
        // the albums are shown.
        LocalTool.getInstance(app).reloadMediaStore(app);
        MainActivity main = signedInMain();
        TestNas.drawer(main, 2); // local albums
        // Opens the first local album; the photo rows are then found by R.id.image.
        click(main, R.id.album_image, 0);
        // Turns on upload selection, so the next taps tick photos instead of opening them.
        menu(main, R.id.action_upload);
        click(main, R.id.image, 0);
        click(main, R.id.image, 2);
        main.findViewById(R.id.fab_action1).performClick();
        // Runs pending main-thread work so the folder picker has been started before the test
        // reads it back.
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // Runs the online picker with the same intent the app sent, then returns the picker's
        // result to MainActivity as if the user had chosen Trip.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, pickFolder(TargetBrowserOnline.class, pick, "Trip"));
        waitFor(() -> uploaded() == 2);
        // Both sides are sorted, so File.list order does not matter; the untouched 2.jpg must be
        // absent.
        assertEquals(Arrays.toString(new String[]{one.getName(), three.getName()}), Arrays.toString(sorted(trip)));
    }

    @Test
    public void aWholeLocalAlbumIsUploadedIntoANewNasAlbum() throws Exception {
        File one = TestMediaStore.photo(app, "DCIM/Camera/", "1.jpg");
        File two = TestMediaStore.photo(app, "DCIM/Camera/", "2.jpg");
        LocalTool.getInstance(app).reloadMediaStore(app);
        MainActivity main = signedInMain();
        TestNas.drawer(main, 2); // local albums
        // Upload mode is turned on before the album is tapped, so the tap selects the whole album
        // instead of opening it. No picker follows, and the photos land in a new NAS folder named
        // after the local album, Camera.
        menu(main, R.id.action_upload);
        click(main, R.id.album_image, 0);
        main.findViewById(R.id.fab_action1).performClick();
        waitFor(() -> uploaded() == 2);
        assertEquals(Arrays.toString(new String[]{one.getName(), two.getName()}), Arrays.toString(sorted(new File(nas.root, "photos/Camera"))));
    }

    @Test
    public void chosenNasPhotosAreDownloadedToThePickedFolderAndAWholeFolderUnderAiFoto() throws Exception {
        TestNas.jpeg(new File(trip, "a.jpg"), 64, 48);
        TestNas.jpeg(new File(trip, "b.jpg"), 64, 48);
        TestNas.jpeg(new File(trip, "Day1/c.jpg"), 64, 48);
        // The local folder holding mine.jpg, which gives the local picker a folder named Camera to
        // choose later.
        File camera = TestMediaStore.photo(app, "DCIM/Camera/", "mine.jpg").getParentFile();
        LocalTool.getInstance(app).reloadMediaStore(app);
        MainActivity main = signedInMain();
        menu(main, R.id.action_download);
        click(main, R.id.image, 0); // the folder Trip
        main.findViewById(R.id.fab_action1).performClick();
        File all = new File(Environment.getExternalStorageDirectory(), "AiFoto/Photo Gallery/Trip");
        // Downloading the whole folder needs no picker; it mirrors Trip, including its subfolder
        // Day1, under AiFoto/Photo Gallery. downloading() reaching 0 means no queued download is
        // still unfinished.
        waitFor(() -> new File(all, "Day1/c.jpg").exists() && new File(all, "a.jpg").exists() && new File(all, "b.jpg").exists() && downloading() == 0);

        // Leaves download selection before opening Trip to choose a single photo.
        main.findViewById(R.id.fab_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(main, R.id.image, 0); // open Trip
        menu(main, R.id.action_download);
        click(main, R.id.image, 2); // b.jpg after the folder Day1 and a.jpg
        main.findViewById(R.id.fab_action1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, pickFolder(TargetBrowserLocal.class, pick, "Camera"));
        // Equal length shows the copy is complete rather than just created.
        waitFor(() -> new File(camera, "b.jpg").length() == new File(trip, "b.jpg").length() && downloading() == 0);
        // Only the ticked photo is downloaded into the picked folder.
        assertFalse(new File(camera, "a.jpg").exists());
    }

    @Test
    public void aPhotoTakenWithTheCameraActionIsUploadedToTheOpenFolder() throws Exception {
        TestNas.jpeg(new File(trip, "a.jpg"), 64, 48);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ComponentName cameraApp = new ComponentName("camera.app", "camera.app.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers a fake activity that answers ACTION_IMAGE_CAPTURE, so the app finds a camera
        // app to launch.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cameraApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cameraApp, capture);
        MainActivity main = signedInMain();
        click(main, R.id.image, 0); // open Trip
        main.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // take a photo
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT); // the camera app writes the photo there
        // Acting as the camera app, the test writes the JPEG under AiFoto/AiFotoCamera with the
        // file name taken from the output URI.
        TestNas.jpeg(new File(Environment.getExternalStorageDirectory(), "AiFoto/AiFotoCamera/" + output.getLastPathSegment()), 64, 48);
        // The result carries no data; the app must rely on the output location it passed in.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> uploaded() == 1);
        assertEquals("[" + output.getLastPathSegment() + ", a.jpg]", Arrays.toString(sorted(trip)));
    }

    @Test
    public void photoSharedFromAnotherAppIsUploadedToThePickedFolder() throws Exception {
        // Only signs in; no MainActivity is opened, since the share screen is started directly.
        signIn();
        File shared = TestNas.jpeg(new File(Environment.getExternalStorageDirectory(), "Download/shared.jpg"), 64, 48);
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        ShareExternalActivity share = Robolectric.buildActivity(ShareExternalActivity.class, send).setup().get();
        Intent pick = shadowOf(share).getNextStartedActivityForResult().intent;
        // The picker's result code here is ACTION_BROWSE_ONLINE, not RESULT_OK, matching what
        // ShareExternalActivity is given.
        shadowOf(share).receiveResult(pick, ActionType.ACTION_BROWSE_ONLINE, pickFolder(TargetBrowserOnline.class, pick, "Trip"));
        // Robolectric records started services without running them, so the test builds
        // ServiceInstantUpload from the intent the share screen started and runs it by hand.
        Robolectric.buildService(ServiceInstantUpload.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> uploaded() == 1);
        assertEquals(shared.length(), new File(trip, "shared.jpg").length());
    }

    @Test
    public void instantUploadSendsANewPhotoOfTheMediaSourceToTheSetAlbumOnlyOnWifi() throws Exception {
        signIn();
        // The photo exists before instant upload is turned on, so it must not be sent.
        TestMediaStore.photo(app, "DCIM/Camera/", "old.jpg");
        LocalTool.getInstance(app).reloadMediaStore(app);
        // Wi-Fi is reported as down before the settings are applied.
        wifi(false);
        SettingInstantUploadActivity settings = Robolectric.buildActivity(SettingInstantUploadActivity.class).setup().get();
        settings.findViewById(R.id.setting_toggle_instant_upload).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(pick, ActionType.ACTION_BROWSE_ONLINE, pickFolder(TargetBrowserOnline.class, pick, "Trip"));
        ((ToggleButton) settings.findViewById(R.id.setting_toggle_wifi_only)).setChecked(true);
        settings.findViewById(R.id.action_apply).performClick();
        waitFor(settings::isFinishing);

        // Waits so that new.jpg gets a media-store date later than the moment the settings were
        // applied.
        Thread.sleep(1000); // the media store dates in seconds
        TestMediaStore.photo(app, "DCIM/Camera/", "new.jpg");
        // A new photo outside DCIM/Camera, which must not be uploaded.
        TestMediaStore.photo(app, "Download/", "other.jpg");
        Robolectric.buildService(ServiceInstantUpload.class).create().startCommand(0, 1);
        // Waits past the service's own query delay, so its media-store query has run before the
        // check.
        Thread.sleep(ServiceInstantUpload.DELAY_TIME_FOR_QUERY_MEDIA_STORE + 1000);
        shadowOf(Looper.getMainLooper()).idle();
        // A null upload detail list shows nothing was queued while Wi-Fi was off.
        assertEquals(null, TaskDBHelper.getInstance(app).getTaskDetailInfo(false));

        // wifi(true) also updates the ConnectivityManager state, so whatever handles this
        // broadcast sees Wi-Fi connected.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi(true)));
        waitFor(() -> uploaded() == 1);
        // Exactly one file: old.jpg and the Download photo stayed behind.
        assertEquals("[new.jpg]", Arrays.toString(trip.list()));
    }

    @Test
    public void taskListShowsUploadsAndDownloadsWithProgressAndClearsFinishedOnes() throws Exception {
        signIn();
        // A pending download of far.jpg into AiFoto; the returned id of Trip is used as a valid
        // upload target.
        String folder = queueDownload("false");
        File local = TestNas.jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/near.jpg"), 64, 48);
        upload(local, folder);
        // The second upload must fail, which leaves a row in error state.
        upload(local, "9999"); // a folder that no longer exists
        UploadHelper.getInstance(app).startUpload();
        File target = new File(Environment.getExternalStorageDirectory(), "AiFoto");
        // Hands the signed-in session's cookie to the download helper before it starts.
        DownloadHelper.setCookie(WebServer.getCookie());
        DownloadHelper.getInstance(app).initDownload();
        // The wait also requires no upload still marked false, so both uploads have reached a
        // final state.
        waitFor(() -> new File(target, "far.jpg").length() == new File(trip, "far.jpg").length() && downloading() == 0
                && TaskDBHelper.getInstance(app).getCountFromDetailInfoTable(false, new String[]{"false"}) == 0);

        TaskUIContainer tasks = Robolectric.buildActivity(TaskUIContainer.class, new Intent().putExtra("isUpload", true)).setup().get();
        RecyclerView uploads = tasks.findViewById(R.id.upload_task_recycler_view);
        assertEquals(2, uploads.getChildCount());
        assertEquals(1, ((NumberProgressBar) uploads.getChildAt(0).findViewById(R.id.progressBar)).getProgress());
        assertEquals(View.VISIBLE, uploads.getChildAt(1).findViewById(R.id.statusIcon).getVisibility()); // retry
        RecyclerView downloads = tasks.findViewById(R.id.download_task_recycler_view);
        assertEquals(1, ((NumberProgressBar) downloads.getChildAt(0).findViewById(R.id.progressBar)).getProgress());

        ((Toolbar) tasks.findViewById(R.id.task_toolbar)).getMenu().performIdentifierAction(R.id.menu_clear_task, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing removes the finished rows, leaving only the failed upload.
        assertEquals(1, uploads.getAdapter().getItemCount());
        assertEquals("error", TaskDBHelper.getInstance(app).getTaskDetailInfo(false).get(0).getIsComplete());
    }

    @Test
    public void aFailedDownloadIsRetriedFromTheTaskListWithoutHoldingTheScreen() throws Exception {
        signIn();
        // The queued download starts in error state, so initDownload leaves it waiting until it is
        // retried.
        queueDownload("error");
        File target = new File(Environment.getExternalStorageDirectory(), "AiFoto");
        DownloadHelper.setCookie(WebServer.getCookie());
        DownloadHelper.getInstance(app).initDownload(); // as the app's start does; the failed one waits

        TaskUIContainer tasks = Robolectric.buildActivity(TaskUIContainer.class).setup().get();
        RecyclerView downloads = tasks.findViewById(R.id.download_task_recycler_view);
        long tapped = System.currentTimeMillis();
        downloads.getChildAt(0).findViewById(R.id.statusIcon).performClick();
        assertTrue(System.currentTimeMillis() - tapped < 2000); // the screen answers at once
        // Advances the main looper by three seconds, so work the tap posted with a delay can run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        waitFor(() -> new File(target, "far.jpg").length() == new File(trip, "far.jpg").length());
    }

    @Test
    public void scrollingTheTaskListHidesItsToolbarAndScrollingBackShowsIt() {
        for (int i = 0; i < 15; i++) {
            // Fifteen finished download tasks, inserted straight into the database, make the list
            // long enough to scroll.
            TaskDBHelper.getInstance(app).insertTaskInfo("d" + i, "1", "true", "Task", "0", String.valueOf(1000 + i), "");
            TaskDBHelper.getInstance(app).insertTaskDetailInfo("d" + i, "true", "http://nas/" + i, i + ".jpg", "/sdcard", "true", "100", String.valueOf(1000 + i), "");
        }
        // Called after the inserts and before the task screen reads the table, as queueDownload
        // also does.
        TaskDBHelper.getInstance(app).startTransaction();
        TaskUIContainer tasks = Robolectric.buildActivity(TaskUIContainer.class).setup().get();
        RecyclerView downloads = tasks.findViewById(R.id.download_task_recycler_view);
        View bar = tasks.findViewById(R.id.task_toolbar_container);
        assertTrue(downloads.getChildAt(0).getTop() >= bar.getBottom()); // the first row starts below the bars

        downloads.smoothScrollBy(0, 400);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // Scrolling down moves the bar container up by exactly the toolbar's height, within half a
        // pixel.
        assertEquals(-tasks.findViewById(R.id.task_toolbar).getHeight(), bar.getTranslationY(), 0.5f);
        downloads.smoothScrollBy(0, -400);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // Scrolling back restores the container to its resting position.
        assertEquals(0, bar.getTranslationY(), 0.5f);
    }

    @Test
    public void aNasJobThatCannotBeFollowedIsReported() {
        signIn();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the lambda record the call, because captured locals must be
        // effectively final.
        boolean[] refreshed = {false};
        UtilActionStatusCheck.getInstance(activity).checkActionStatus(activity, null, () -> refreshed[0] = true, "no-such-job", 0);
        // The expected toast is the JOB_NOT_EXIST text followed by the code (1313).
        waitFor(() -> (activity.getString(R.string.JOB_NOT_EXIST) + "(1313)").equals(ShadowToast.getTextOfLatestToast()));
        // The refresh callback must not run for a job that cannot be followed.
        assertFalse(refreshed[0]);
    }

    private int uploaded() {
        // Counts upload detail rows (false selects uploads) whose state is "true", meaning
        // finished.
        return TaskDBHelper.getInstance(app).getCountFromDetailInfoTable(false, new String[]{"true"});
    }

    private int downloading() {
        // Counts download detail rows still in state "false", meaning not yet finished.
        return TaskDBHelper.getInstance(app).getCountFromDetailInfoTable(true, new String[]{"false"});
    }

    private static String[] sorted(File folder) {
        // File.list order is unspecified, hence the sort; a missing folder yields null, and the
        // sort then throws.
        String[] names = folder.list();
        Arrays.sort(names);
        return names;
    }

    /** Puts far.jpg in the NAS's first folder and queues its download into AiFoto, in that state, as FullscreenActivity
     * queues one; returns the folder's id. */
    private String queueDownload(String state) throws Exception {
        TestNas.jpeg(new File(trip, "far.jpg"), 64, 48);
        // Lists the top albums and takes the first one; in these tests that is Trip, the only
        // folder created.
        JSONObject folder = nas("album/tree_lists", "start", "0", "limit", "0").getJSONArray("album_items").getJSONObject(0);
        // Lists that album's photos and takes the first, which is far.jpg, the only photo just put
        // there.
        JSONObject far = nas("album/tree_lists", "album_id", folder.getString("id"), "start", "0", "limit", "0").getJSONArray("photo_items").getJSONObject(0);
        File target = new File(Environment.getExternalStorageDirectory(), "AiFoto");
        // The download URL is built from the album id, the photo id, size=O and the photo's mtime.
        String url = WebServer.getIpUrl() + "/photo-gallery/api/photo/image/" + folder.getString("id") + "/" + far.getString("id") + "?size=O&mtime=" + far.getString("mtime");
        TaskDBHelper.getInstance(app).insertTaskInfo("d1", "1", "true", "Task 1", "0", String.valueOf(System.currentTimeMillis()), "");
        // The state argument decides whether the download is pending ("false") or failed
        // ("error").
        TaskDBHelper.getInstance(app).insertTaskDetailInfo("d1", "true", url, "far.jpg", target.getPath(), state, "0", String.valueOf(System.currentTimeMillis()), url);
        // Called after both inserts, before the helpers or screens read the tables.
        TaskDBHelper.getInstance(app).startTransaction();
        return folder.getString("id");
    }

    /** Queues one photo as FragmentOfflinePhoto does. */
    private void upload(File photo, String album) {
        // One task header plus one detail row, linked by the same task id and mtime.
        TaskInfo task = new TaskInfo(), detail = new TaskInfo();
        task.setTaskId(String.valueOf(UUID.randomUUID()));
        task.setChildCount("1");
        task.setFileName("Task 1");
        // nanoTime gives calls made one after another different mtimes.
        task.setMTime(String.valueOf(System.nanoTime()));
        UploadHelper.getInstance(app).addTaskList(task);
        detail.setTaskId(task.getTaskId());
        detail.setFileName(photo.getName());
        detail.setIsComplete("false");
        detail.setMTime(task.getMTime());
        detail.setPath(photo.getPath());
        // The target is a NAS album id, not a path; an id that does not exist makes the upload
        // fail.
        detail.setTargetPath(album);
        UploadHelper.getInstance(app).addDetailList(detail);
    }

    /** The NAS's answer to an API call made with the app's client. */
    private JSONObject nas(String api, String... kv) throws Exception {
        Map<String, Object> form = new HashMap<>();
        // Arguments are read as key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) form.put(kv[i], kv[i + 1]);
        // Goes through CGIController, so the call uses the app's client and its signed-in session.
        return new JSONObject(CGIController.getInstance(app).cgi_result(form, WebServer.getIpUrl() + "/photo-gallery/api/" + api));
    }

    private NetworkInfo wifi(boolean on) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // Registers the info as the Wi-Fi network, so the app's connectivity queries see it; the
        // same object is returned for use in broadcasts.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        return info;
    }

    /** Clicks the view of that id in the n-th item of the list that shows such views. */
    private static void click(Activity activity, int id, int n) {
        // Lists fill asynchronously, so the test waits until row n exists.
        waitFor(() -> list(activity, id) != null && list(activity, id).getChildCount() > n);
        list(activity, id).getChildAt(n).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView list(Activity activity, int id) {
        // Walks up from the first view with that id to its nearest RecyclerView, stopping at the
        // root; returns null when there is none.
        for (View v = activity.findViewById(id); v != null && v.getParent() instanceof View; v = (View) v.getParent())
            if (v instanceof RecyclerView) return (RecyclerView) v;
        return null;
    }

    private static void menu(Activity activity, int id) {
        // Tries the main toolbar first, then the browse toolbar; the item must exist on one of
        // them and must be handled.
        for (int bar : new int[]{R.id.toolbar, R.id.browse_toolbar}) {
            Toolbar toolbar = activity.findViewById(bar);
            if (toolbar.getMenu().findItem(id) != null) {
                assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + id);
    }

    /** Opens the folder picker as the caller started it, ticks the named folder and confirms; returns the result data. */
    private static Intent pickFolder(Class<? extends Activity> picker, Intent intent, String name) {
        // Built with the caller's intent, so the picker gets the same extras it would get in the
        // app.
        Activity target = Robolectric.buildActivity(picker, intent).setup().get();
        RecyclerView list = target.findViewById(R.id.local_browser_recycler_view);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        // Only rows already laid out are checked; every row whose name matches is ticked.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.file_name)).getText().toString().equals(name))
                list.getChildAt(i).findViewById(R.id.file_checkbox).performClick();
        }
        ((Toolbar) target.findViewById(R.id.local_browser_toolbar)).getMenu().performIdentifierAction(R.id.action_done, 0);
        // The data the picker would hand back to its caller.
        return shadowOf(target).getResultIntent();
    }
}
