package com.velveza.aifoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velveza.aifoto.services.ServiceInstantUpload;
import com.velveza.aifoto.settings.SettingInstantUploadActivity;
import com.velveza.aifoto.utilities.LocalTool;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.Server;
import com.velveza.task.database.TaskDBHelper;
import com.velveza.task.define.TaskInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import nas.NasServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private NasServer nas;
    private File photos;
    private Global app;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        // one external storage, as on a device (the media store and Environment then agree)
        ShadowEnvironment.setExternalStorageDirectory(tmp.newFolder("sdcard").toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        photos = new File(tmp.getRoot(), "photos");
        new File(photos, "Trip").mkdirs();
        nas = NasServer.start(tmp.getRoot(), 0);
        app = (Global) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Server server = new Server();
        server.setName("127.0.0.1");
        server.setPort(String.valueOf(nas.getPort()));
        server.setAccount("admin");
        server.setPassword("admin");
        assertTrue(new LoginTool(app).doLogin(app, server, "720"));
    }

    @After
    public void tearDown() {
        nas.stop();
    }

    @Test
    public void photoSharedFromAnotherAppIsUploadedToThePickedFolder() throws Exception {
        File shared = jpeg(new File(Environment.getExternalStorageDirectory(), "Download/shared.jpg"));
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        ShareExternalActivity share = Robolectric.buildActivity(ShareExternalActivity.class, send).setup().get();

        Intent pick = shadowOf(share).getNextStartedActivityForResult().intent;
        Intent picked = pickOnlineFolder(pick, "Trip");
        shadowOf(share).receiveResult(pick, 2007, picked);

        Robolectric.buildService(ServiceInstantUpload.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        File uploaded = new File(photos, "Trip/shared.jpg");
        waitFor(() -> uploaded.length() == shared.length() && "true".equals(detail().getIsComplete()));
    }

    @Test
    public void instantUploadSendsANewPhotoOfTheMediaSourceToTheSetAlbumOnlyOnWifi() throws Exception {
        long before = media(Environment.DIRECTORY_DCIM + "/Camera/", "old.jpg");
        LocalTool.getInstance(app).reloadMediaStore(app);
        wifi(false);
        SettingInstantUploadActivity settings = Robolectric.buildActivity(SettingInstantUploadActivity.class).setup().get();
        settings.findViewById(R.id.setting_toggle_instant_upload).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(pick, 2007, pickOnlineFolder(pick, "Trip"));
        ((ToggleButton) settings.findViewById(R.id.setting_toggle_wifi_only)).setChecked(true);
        settings.findViewById(R.id.action_apply).performClick();
        waitFor(settings::isFinishing);

        while (System.currentTimeMillis() / 1000 <= before) Thread.sleep(100);
        media(Environment.DIRECTORY_DCIM + "/Camera/", "new.jpg");
        media(Environment.DIRECTORY_DOWNLOADS + "/", "other.jpg");
        Robolectric.buildService(ServiceInstantUpload.class).create().startCommand(0, 1);
        Thread.sleep(ServiceInstantUpload.DELAY_TIME_FOR_QUERY_MEDIA_STORE + 1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, TaskDBHelper.getInstance(app).getTaskDetailInfo(false));

        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi(true)));
        waitFor(() -> new File(photos, "Trip/new.jpg").exists() && "true".equals(detail().getIsComplete()));
        assertEquals("[new.jpg]", Arrays.toString(new File(photos, "Trip").list()));
    }

    /** A new photo in the folder, as the media store lists it; returns its date_added. */
    private long media(String folder, String name) throws Exception {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        v.put(MediaStore.Images.Media.RELATIVE_PATH, folder);
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        try (Cursor c = app.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED}, null, null, null)) {
            c.moveToFirst();
            jpeg(new File(c.getString(0)));
            return c.getLong(1);
        }
    }

    private NetworkInfo wifi(boolean on) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        return info;
    }

    /** Opens TargetBrowserOnline as the caller started it, ticks the named folder and confirms; returns the result data. */
    private Intent pickOnlineFolder(Intent intent, String name) throws Exception {
        TargetBrowserOnline target = Robolectric.buildActivity(TargetBrowserOnline.class, intent).setup().get();
        RecyclerView list = target.findViewById(R.id.local_browser_recycler_view);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.file_name)).getText().toString().equals(name))
                list.getChildAt(i).findViewById(R.id.file_checkbox).performClick();
        }
        ((Toolbar) target.findViewById(R.id.local_browser_toolbar)).getMenu().performIdentifierAction(R.id.action_done, 0);
        return shadowOf(target).getResultIntent();
    }

    private TaskInfo detail() {
        return TaskDBHelper.getInstance(app).getTaskDetailInfo(false).get(0);
    }

    static File jpeg(File f) throws Exception {
        f.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    /** Runs the main looper until the condition holds (background transfers post back to it). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (condition.call()) return;
            } catch (RuntimeException e) {
                // not there yet
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
