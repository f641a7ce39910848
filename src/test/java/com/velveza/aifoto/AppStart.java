package com.velveza.aifoto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import as.arc.tools.des3.Des3;

/**
 * The start (README): the app in its host. Robolectric creates Global on the app's data kept in appdata/; this
 * class starts Launcher from its MAIN/LAUNCHER intent and does the host's part only: it starts each activity and
 * service the app starts, hands results back, answers permission requests, passes on the user's input read from
 * stdin, and prints what each screen shows. It also plays the phone: its photos (DCIM albums from the folder named
 * by aifoto.photos), its Wi-Fi, its camera app, its search dispatch, the home screen, and the other apps that
 * start this one or receive what it hands out. Not part of the test run. Input: see README.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {OnlineEditTest.ScaledBitmap.class, AppStart.Task.class})
public class AppStart {
    // The property aifoto.data chooses the directory that holds the app's data between runs. The
    // default is appdata.
    private static final File DATA = new File(System.getProperty("aifoto.data", "appdata"));
    private static final File PHONE = new File(DATA, "phone").getAbsoluteFile();
    // The back stack. The last entry is the activity on top.
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    // The request code each activity was started with. -1 means it was not started for a result.
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    private final StringBuilder notes = new StringBuilder();
    // True while the phone shows its home screen. The top activity is then paused and stopped.
    private boolean home;
    // The toast printed last, so that each toast is printed only once.
    private android.widget.Toast shownToast;

    /** The system's task: finishAffinity ends every activity of the app. */
    @Implements(Activity.class)
    public static class Task extends ShadowActivity {
        /**
         * Read by settle, which then tears down the whole stack. It is cleared once the stack is
         * empty.
         */
        static boolean affinityFinished;

        @Implementation
        protected void finishAffinity() {
            super.finishAffinity();
            affinityFinished = true;
        }
    }

    // Runs the class with JUnit so it can be started as a program. The exit status is 0 when it
    // passes and 1 otherwise.
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure f : result.getFailures()) System.out.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // the app's data is in place before Global.onCreate reads it (the passcode lock, the settings)
        copy(DATA, RuntimeEnvironment.getTempDirectory().createIfNotExists(R.class.getPackage().getName() + "-dataDir").toFile());
        Application app = RuntimeEnvironment.getApplication();
        File granted = new File(DATA, "granted_permissions");
        // Permissions allowed in earlier runs are granted again.
        if (granted.exists()) shadowOf(app).grantPermissions(Files.readAllLines(granted.toPath()).toArray(new String[0]));
        phone();
        wifi(true);
        ShadowView.setUseRealViewAnimations(true); // animations run as frames are drawn and end with the view's onAnimationEnd
        TestNas.otherApp("com.android.camera/.Camera", null, new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND, "*/*"); // a share target
        send.addAction(Intent.ACTION_SEND_MULTIPLE);
        TestNas.otherApp("com.android.messaging/.Share", "Messages", send);
        IntentFilter play = new IntentFilter(Intent.ACTION_VIEW, "video/*");
        for (String scheme : new String[]{"http", "https", "content", "file"}) play.addDataScheme(scheme);
        TestNas.otherApp("com.android.videoplayer/.Player", "Video player", play);
        fromOutside(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())); // the app's icon
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Gives the first screen time to come up before the first print.
        settle(3000);
        // Each turn prints the screen, reads a line and acts on it. End of input or "quit" stops
        // the loop. Only RuntimeExceptions are reported; checked exceptions end the run.
        while (true) {
            print();
            String line = in.readLine();
            if (line == null || line.trim().equals("quit")) break;
            try {
                act(line.trim());
            } catch (RuntimeException e) {
                System.out.println("? " + e.getMessage());
            }
            settle(1500);
        }
        // The data goes back to appdata/, so the next run starts where this one left off.
        copy(app.getDataDir(), DATA);
        savePhone();
    }

    /**
     * The phone's storage and media store, kept in appdata/phone between runs. A new phone has the photos of the
     * folder named by aifoto.photos: each sub-folder a DCIM album.
     */
    private static void phone() throws Exception {
        File rows = new File(PHONE, "media.json");
        ShadowEnvironment.setExternalStorageDirectory(new File(PHONE, "storage/emulated/0").toPath());
        ContentProvider store = ShadowContentResolver.getProvider(MediaStore.Files.getContentUri("external"));
        TestMediaStore.install();
        // A phone saved before gets its media rows back as they were, ids included, and no photos
        // are imported.
        if (rows.exists()) {
            // The rows are written straight into the store's database. The provider's dbSupplier
            // field is read by reflection to reach it.
            Field db = store.getClass().getDeclaredField("dbSupplier");
            db.setAccessible(true);
            SQLiteDatabase files = (SQLiteDatabase) ((com.google.common.base.Supplier<?>) db.get(store)).get();
            JSONArray all = new JSONArray(new String(Files.readAllBytes(rows.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < all.length(); i++) {
                ContentValues v = new ContentValues();
                for (java.util.Iterator<String> c = all.getJSONObject(i).keys(); c.hasNext(); ) {
                    String column = c.next();
                    v.put(column, all.getJSONObject(i).getString(column));
                }
                files.insert("files", null, v);
            }
            return;
        }
        // Without aifoto.photos the path "-" is used. It is not a directory there, so the phone
        // starts without photos.
        File[] albums = new File(System.getProperty("aifoto.photos", "-")).listFiles(File::isDirectory);
        for (File album : albums == null ? new File[0] : albums) {
            File[] photos = album.listFiles(File::isFile);
            // Sorted, so photos are added in name order.
            Arrays.sort(photos);
            for (File photo : photos) photo(album.getName(), photo);
        }
    }

    /** Keeps the media store's rows (ids, paths, dates) beside the phone's storage for the next run. */
    private static void savePhone() throws Exception {
        // Every column is kept as a string. phone() puts the rows back the same way.
        JSONArray all = new JSONArray();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Files.getContentUri("external"), null, null, null, null)) {
            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < c.getColumnCount(); i++) row.put(c.getColumnName(i), c.getString(i));
                all.put(row);
            }
        }
        Files.write(new File(PHONE, "media.json").toPath(), all.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void open(ActivityController<? extends Activity> c, int requestCode) {
        // The previous top is paused unless home has already stopped it.
        if (!stack.isEmpty() && !home) stack.get(stack.size() - 1).pause();
        stack.add(c);
        requestCodes.put(c.get(), requestCode);
        c.setup();
    }

    /** An activity the app starts: its own, or another app's (the camera stand-in answers; the rest is shown). */
    private void started(ShadowActivity.IntentForResult next) throws Exception {
        Intent i = next.intent;
        ComponentName c = i.getComponent();
        Application app = RuntimeEnvironment.getApplication();
        if (c != null && c.getPackageName().equals(app.getPackageName())) {
            ActivityInfo info = app.getPackageManager().getActivityInfo(c, 0);
            // A singleTop activity that is already on top gets onNewIntent instead of a second
            // instance.
            if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && top().getComponentName().equals(c)) {
                stack.get(stack.size() - 1).newIntent(i);
            } else {
                open(Robolectric.buildActivity(Class.forName(c.getClassName()).asSubclass(Activity.class), i), next.requestCode);
            }
        } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) {
            // Answered later by the allow or deny command.
            return; // the system's permission dialog: allow / deny
        } else if (i.hasCategory(Intent.CATEGORY_HOME)) {
            goHome();
        } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction())) {
            // the phone's camera app: takes a picture into EXTRA_OUTPUT and answers OK
            File shot = TestNas.jpeg(File.createTempFile("shot", ".jpg"), 640, 480);
            ParcelFileDescriptor out = app.getContentResolver().openFileDescriptor((Uri) i.getParcelableExtra(MediaStore.EXTRA_OUTPUT), "w");
            Files.copy(shot.toPath(), new FileOutputStream(out.getFileDescriptor())); // left open: the host's close of it recurses
            notes.append("  -- the camera took a picture\n");
            shadowOf(top()).receiveResult(i, Activity.RESULT_OK, null);
        } else {
            // The share sheet's inner intent is the one shown. A request for a result is answered
            // RESULT_CANCELED, as when the user backs out.
            boolean chooser = Intent.ACTION_CHOOSER.equals(i.getAction());
            handOut(chooser ? (Intent) i.getParcelableExtra(Intent.EXTRA_INTENT) : i, chooser ? " (share sheet)" : "");
            if (next.requestCode >= 0) shadowOf(top()).receiveResult(i, Activity.RESULT_CANCELED, null);
        }
    }

    /** Shows what another app gets: action, type, data and extras (the photos' streams, the link's text). */
    private void handOut(Intent i, String how) {
        notes.append("  -- hands to another app").append(how).append(": ").append(i.getAction());
        if (i.getType() != null) notes.append(' ').append(i.getType());
        if (i.getData() != null) notes.append(' ').append(i.getData());
        if (i.getExtras() != null) {
            for (String key : i.getExtras().keySet()) notes.append(' ').append(key.replace("android.intent.extra.", "")).append('=').append(i.getExtras().get(key));
        }
        notes.append('\n');
    }

    /**
     * Another app (or the app's icon) starts one of this app's activities, resolved by its intent filters. Its
     * launcher activity only brings the app's task to the front while the app runs, as on the phone.
     */
    private void fromOutside(Intent i) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An intent without a component is resolved against this app's own filters.
        if (i.getComponent() == null) {
            i.setClassName(app, app.getPackageManager().resolveActivity(new Intent(i).setPackage(app.getPackageName()), 0).activityInfo.name);
        }
        // A launcher intent reuses the running task: it resumes the top only when the phone was at
        // home. Any other intent always opens a new activity on top.
        if (stack.isEmpty() || !i.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            open(Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)), -1);
        } else if (home) {
            stack.get(stack.size() - 1).restart().resume();
        }
        home = false;
    }

    private void goHome() {
        // A finishing top is left alone, because settle destroys it.
        if (!home && !top().isFinishing()) stack.get(stack.size() - 1).pause().stop();
        home = true;
    }

    /** Runs the main looper in step with real time, starting and finishing activities as the app asks. */
    private void settle(long millis) throws Exception {
        // Steps of 50 ms. The looper is advanced and real time also passes, so background threads
        // such as the network sign-in move on.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null && service.getComponent() != null) {
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                        .create().startCommand(0, 1);
            }
            if (stack.isEmpty()) continue;
            if (!home) frame(top().getWindow().getDecorView());
            ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
            if (next != null) {
                started(next);
                // Restarts the count after a screen change, so settle runs for millis after the
                // last one.
                t = 0;
                continue;
            }
            // Scans from the top down. A finishing activity is destroyed, and its result goes to
            // the activity below it if it was started for one.
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity a = stack.get(i).get();
                if (!a.isFinishing() && !Task.affinityFinished) continue;
                ShadowActivity sa = shadowOf(a);
                stack.remove(i).pause().stop().destroy();
                Integer code = requestCodes.remove(a);
                if (i > 0 && !Task.affinityFinished) {
                    if (code >= 0) shadowOf(stack.get(i - 1).get()).receiveResult(a.getIntent(), sa.getResultCode(), sa.getResultIntent());
                    // The activity below is resumed only if it is now on top and the phone is not
                    // at home.
                    if (i - 1 == stack.size() - 1 && !home) stack.get(i - 1).restart().resume();
                }
                t = 0;
            }
            if (stack.isEmpty()) Task.affinityFinished = false;
        }
    }

    /** Draws a frame at the clock's time, as the display does, so that animations (drawers, pagers, spinners) move on. */
    private static void frame(View decor) {
        if (decor.getWidth() > 0 && decor.getHeight() > 0) {
            // The view's drawing time is set to the clock so that animations advance on this
            // frame. A view with no size is not drawn.
            ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            decor.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        }
    }

    private void act(String line) throws Exception {
        // Split into at most 3 parts so "type ID TEXT" keeps the spaces in TEXT. all is split on
        // every space for share and handover.
        String[] w = line.split(" ", 3);
        String[] all = line.split(" ");
        Application app = RuntimeEnvironment.getApplication();
        Activity a = stack.isEmpty() ? null : top();
        switch (w[0]) {
            // The offsets skip the command and one space, for example "click " is 6 characters.
            case "click": press(find(a, line.substring(6)), false); break;
            case "long": press(find(a, line.substring(5)), true); break;
            case "touch": gesture(w.length > 1 ? find(a, line.substring(6)) : a.getWindow().getDecorView(), 0, 0); break;
            case "swipe": swipe(w[1], w.length > 2 ? find(a, w[2]) : a.getWindow().getDecorView()); break;
            case "type": ((EditText) find(a, w[1])).setText(w.length > 2 ? w[2] : ""); break;
            case "choose": choose((AdapterView<?>) find(a, w[1]), w[2]); break;
            case "search": search(a, line.substring(7)); break;
            case "back": back(a); break;
            case "nav": navigation(findToolbar(a.getWindow().getDecorView())).performClick(); break;
            case "menu": menu(a, w[1], w.length > 2 ? w[2] : null); break;
            case "dialog": dialogButton(line.substring(7)); break;
            case "allow": case "deny": permissions(a, w[0].equals("allow")); break;
            // Seconds, fractions allowed. "wait 2.5" settles for 2500 ms.
            case "wait": settle((long) (Double.parseDouble(w[1]) * 1000)); break;
            case "home": goHome(); break;
            case "open": fromOutside(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())); break;
            case "wifi": wifi(w[1].equals("on")); break;
            case "photo": photo(w[1], w.length > 2 ? new File(w[2]) : null); break;
            case "share": share(Arrays.copyOfRange(all, 1, all.length)); break;
            case "handover": handover(all[1], all[2], all[3], all[4]); break;
            case "trigger": fromOutside(new Intent("download_helper").putExtra("sid", w[1])); break;
            default: System.out.println("? " + line);
        }
    }

    /** A finger put on the view (the screen when none is named), moved by dx, dy in ten steps, and lifted. */
    private static void gesture(View v, int dx, int dy) {
        // A downward move starts at a tenth of the height so it has room. Moves come 10 ms apart,
        // and the finger lifts at 110 ms.
        float x = v.getWidth() / 2f, y = dy > 0 ? v.getHeight() / 10f : v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10f, y + dy * i / 10f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    private static void swipe(String direction, View v) {
        // 80% of the view. On a width of 1080 a left swipe moves 864 px, 86.4 px per step.
        int dx = v.getWidth() * 8 / 10, dy = v.getHeight() * 8 / 10;
        switch (direction) {
            case "left": gesture(v, -dx, 0); break;
            case "right": gesture(v, dx, 0); break;
            case "down": gesture(v, 0, dy); break;
            default: throw new IllegalArgumentException("swipe left, right or down");
        }
    }

    /** A choice in a spinner's drop-down, as its popup makes it. */
    private static void choose(AdapterView<?> spinner, String text) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // The first item whose text matches is selected.
            if (String.valueOf(spinner.getAdapter().getItem(i)).equals(text)) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new IllegalArgumentException("no choice " + text);
    }

    /** What the phone's SearchManager does when the search box is submitted: starts the searchable activity. */
    private static void search(Activity a, String query) throws Exception {
        ActivityInfo info = a.getPackageManager().getActivityInfo(a.getComponentName(), PackageManager.GET_META_DATA);
        // The activity itself if it declares itself searchable, otherwise the activity named by
        // its default_searchable meta-data.
        String searchable = info.metaData.containsKey("android.app.searchable") ? info.name : info.metaData.getString("android.app.default_searchable");
        a.startActivity(new Intent(Intent.ACTION_SEARCH).setClassName(a, searchable).putExtra(SearchManager.QUERY, query));
    }

    /** The phone on its Wi-Fi (loopback address, SSID "Home"), or off it on mobile data. */
    private static void wifi(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI), info);
        // Off Wi-Fi, the mobile network becomes the active one.
        shadowOf(cm).setActiveNetworkInfo(on ? info : cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(on);
        WifiInfo connection = ShadowWifiInfo.newInstance();
        if (on) {
            // Loopback, so the app's own address is 127.0.0.1. The SSID is quoted as WifiInfo
            // reports it.
            shadowOf(connection).setInetAddress(InetAddress.getLoopbackAddress());
            shadowOf(connection).setSSID("\"Home\"");
        }
        shadowOf(wm).setConnectionInfo(connection);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE,
                on ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED));
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
    }

    /** A photo on the phone in DCIM/album: a copy of the file, or a new picture as the camera takes it. */
    private static void photo(String album, File source) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // A new picture is named from the current time, to the second.
        String name = source != null ? source.getName() : new java.text.SimpleDateFormat("'IMG_'yyyyMMdd_HHmmss'.jpg'").format(new java.util.Date());
        File f = TestMediaStore.photo(app, "DCIM/" + album + "/", name);
        if (source != null) Files.copy(source.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
    }

    /** The phone's gallery shares its photos of these file names with this app. */
    private void share(String[] names) throws Exception {
        ArrayList<Uri> uris = new ArrayList<>();
        Uri store = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(store, new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            while (c.moveToNext()) {
                // Matches either the file name of the path or the display name.
                if (Arrays.asList(names).contains(new File(c.getString(1)).getName()) || Arrays.asList(names).contains(c.getString(2))) uris.add(Uri.withAppendedPath(store, c.getString(0)));
            }
        }
        if (uris.isEmpty()) throw new IllegalArgumentException("no photo named " + String.join(" ", names));
        // One photo goes as a single stream in SEND, several as a list in SEND_MULTIPLE.
        Intent i = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg");
        if (uris.size() == 1) i.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        else i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        fromOutside(i);
    }

    /** A sibling app hands its sign-in over: Launcher with the Apk_* extras, Des3-encoded. */
    private void handover(String host, String port, String account, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Des3.createSecretKey();
        // Host, port, account, password and SSL are Des3-encoded. The Cloud ID extras are sent
        // plain.
        fromOutside(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra("Apk_Host", Des3.encode(host)).putExtra("Apk_Port", Des3.encode(port))
                .putExtra("Apk_Account", Des3.encode(account)).putExtra("Apk_Password", Des3.encode(password))
                .putExtra("Apk_SSL", Des3.encode("false")).putExtra("Apk_CloudId", "").putExtra("Apk_Is_CloudId", "false"));
    }

    /** The toolbar's navigation button (drawer or up). */
    private static View navigation(Toolbar t) {
        for (int i = 0; i < t.getChildCount(); i++) {
            // The first ImageButton child of the toolbar is taken as its navigation button.
            if (t.getChildAt(i) instanceof android.widget.ImageButton) return t.getChildAt(i);
        }
        throw new IllegalArgumentException("no navigation button");
    }

    private void permissions(Activity a, boolean allow) throws IOException {
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        if (r == null) return;
        int[] results = new int[r.requestedPermissions.length];
        // Every permission in the request gets the same answer.
        for (int i = 0; i < results.length; i++) results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(r.requestedPermissions);
            // Only permissions that were allowed are recorded, so the next run grants them again.
            DATA.mkdirs();
            Files.write(new File(DATA, "granted_permissions").toPath(), java.util.Arrays.asList(r.requestedPermissions),
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        }
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
    }

    private void menu(Activity a, String id, String choice) {
        int res = a.getResources().getIdentifier(id, "id", a.getPackageName());
        Toolbar toolbar = findToolbar(a.getWindow().getDecorView());
        MenuItem item = toolbar != null ? toolbar.getMenu().findItem(res) : null;
        if (item != null && (item.hasSubMenu() || MenuItemCompat.getActionProvider(item) != null)) {
            toolbar.getMenu().performIdentifierAction(res, 0); // its sub-menu (the share sheet's apps): menu ID TITLE picks one
            android.view.SubMenu sub = item.getSubMenu();
            // Picks the item whose title matches. Every title passed before that point is listed
            // in the notes, so with no choice they are all listed.
            for (int i = 0; sub != null && i < sub.size(); i++) {
                if (sub.getItem(i).getTitle().toString().equals(choice)) {
                    sub.performIdentifierAction(sub.getItem(i).getItemId(), 0);
                    return;
                }
                notes.append("  -- ").append(id).append(": ").append(sub.getItem(i).getTitle()).append('\n');
            }
            if (choice != null) throw new IllegalArgumentException(id + " has no " + choice);
            return;
        }
        // An item the toolbar does not handle is clicked through the activity's menu.
        if (item != null && toolbar.getMenu().performIdentifierAction(res, 0)) return;
        shadowOf(a).clickMenuItem(res);
    }

    /** Back closes the open dialog, else goes to the screen. */
    private static void back(Activity a) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) d.onBackPressed();
        else a.onBackPressed();
    }

    private void dialogButton(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        for (int b : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            // Both framework and support AlertDialogs are matched by button text. Otherwise any
            // view in the dialog that shows the text is pressed.
            View button = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(b)
                    : d instanceof android.support.v7.app.AlertDialog ? ((android.support.v7.app.AlertDialog) d).getButton(b) : null;
            if (button instanceof TextView && text.equalsIgnoreCase(((TextView) button).getText().toString())) {
                press(button, false);
                return;
            }
        }
        if (d != null) press(find(d.getWindow().getDecorView(), text), false);
    }

    private View find(Activity a, String key) {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog that is showing is searched first, then the screen beneath it.
        if (d != null && d.isShowing()) {
            View v = search(d.getWindow().getDecorView(), key);
            if (v != null) return v;
        }
        return find(a.getWindow().getDecorView(), key);
    }

    private View find(View root, String key) {
        View v = search(root, key);
        if (v == null) throw new IllegalArgumentException("nothing shows " + key);
        return v;
    }

    /** The view of this id or text; KEY#N is the N-th of several. */
    private static View search(View root, String key) {
        int hash = key.lastIndexOf('#');
        // N counts from 1, and only a "#" after the first character starts a count. "OK#2" is the
        // second "OK" found, depth-first.
        boolean numbered = hash > 0 && key.substring(hash + 1).matches("\\d+");
        return search(root, numbered ? key.substring(0, hash) : key, new int[]{numbered ? Integer.parseInt(key.substring(hash + 1)) - 1 : 0});
    }

    private static View search(View v, String key, int[] skip) {
        if (!shown(v)) return null;
        if (v.getParent() instanceof android.support.v4.view.ViewPager && offPage((android.support.v4.view.ViewPager) v.getParent(), v)) return null;
        // The skip counter is shared across the whole tree, so the N-th match can be found in any
        // branch.
        if (v.getId() > 0 && key.equals(name(v)) && skip[0]-- == 0) return v;
        if (v instanceof TextView && key.equals(((TextView) v).getText().toString()) && skip[0]-- == 0) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (v instanceof Toolbar && ((ViewGroup) v).getChildAt(i).getId() <= 0) continue; // as printed
                View f = search(((ViewGroup) v).getChildAt(i), key, skip);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static boolean offPage(android.support.v4.view.ViewPager pager, View page) {
        // Only the current page starts at the pager's scroll position.
        return page.getLeft() != pager.getScrollX();
    }

    /** A tap (or long press) on the view: the view or the row it is in, as the list or grid hands the touch on. */
    private static void press(View v, boolean longPress) {
        // Climbs from the view to the first ancestor that takes the tap. A disabled one takes
        // nothing.
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            boolean answers = longPress ? p.isLongClickable() : p.isClickable();
            // A RecyclerView row that is not clickable itself passes the tap to its first
            // clickable child.
            View inItem = !answers && p.getParent() instanceof RecyclerView ? pressable((ViewGroup) p, longPress) : null;
            if (inItem != null) p = inItem;
            if (answers || inItem != null) {
                if (!p.isEnabled()) return; // a disabled view doesn't answer
                if (longPress) p.performLongClick();
                else p.performClick();
                return;
            }
            // A ListView or GridView row goes through performItemClick, so the list's
            // OnItemClickListener fires.
            if (p.getParent() instanceof AbsListView) {
                AbsListView list = (AbsListView) p.getParent();
                int pos = list.getPositionForView(p);
                if (longPress) p.performLongClick();
                else list.performItemClick(p, pos, list.getItemIdAtPosition(pos));
                return;
            }
        }
    }

    /** The first view in a grid's item that answers a tap (or long press). */
    private static View pressable(ViewGroup item, boolean longPress) {
        for (int i = 0; i < item.getChildCount(); i++) {
            View c = item.getChildAt(i);
            if (shown(c) && (longPress ? c.isLongClickable() : c.isClickable())) return c;
            View inner = c instanceof ViewGroup ? pressable((ViewGroup) c, longPress) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    private static String name(View v) {
        try {
            // A view with no resource entry gets the name "".
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "";
        }
    }

    private static Toolbar findToolbar(View v) {
        // Only visible branches are searched, so a hidden toolbar is not found.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof Toolbar) return (Toolbar) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Toolbar t = findToolbar(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    private void print() {
        StringBuilder out = new StringBuilder();
        if (stack.isEmpty()) {
            System.out.println("== the app has ended");
            return;
        }
        if (home) {
            System.out.print("== the phone's home screen (the app is in the background: open)\n" + notes);
            notes.setLength(0);
            return;
        }
        Activity a = top();
        out.append("== ").append(a.getClass().getSimpleName());
        Toolbar t = findToolbar(a.getWindow().getDecorView());
        if (t != null && t.getTitle() != null) out.append(" | ").append(t.getTitle());
        if (t != null && t.getSubtitle() != null) out.append(" | ").append(t.getSubtitle());
        out.append('\n');
        describe(a.getWindow().getDecorView(), out, "  ");
        if (t != null) {
            for (int i = 0; i < t.getMenu().size(); i++) {
                MenuItem m = t.getMenu().getItem(i);
                if (m.isVisible()) out.append("  [menu ").append(name(m.getItemId(), a)).append("]\n");
            }
        }
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            out.append("  -- dialog").append(d instanceof android.app.AlertDialog ? ": " + shadowOf((android.app.AlertDialog) d).getTitle() : "").append('\n');
            describe(d.getWindow().getDecorView(), out, "    ");
        }
        out.append(notes);
        notes.setLength(0);
        android.widget.Toast toast = ShadowToast.getLatestToast();
        // Printed only when it is a different toast from the one printed last.
        if (toast != null && toast != shownToast) out.append("  -- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        shownToast = toast;
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        // Shown only while the first permission asked for is still not granted.
        if (r != null && a.checkSelfPermission(r.requestedPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
            out.append("  -- asks for permission: ").append(String.join(", ", r.requestedPermissions)).append(" (allow / deny)\n");
        }
        System.out.print(out);
        System.out.flush();
    }

    private static String name(int id, Activity a) {
        try {
            return a.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return String.valueOf(id);
        }
    }

    /** Visible, and not faded or shrunk to nothing (a hidden floating button). */
    private static boolean shown(View v) {
        // Zero alpha or zero scale counts as hidden, like a floating button that has been animated
        // away.
        return v.getVisibility() == View.VISIBLE && v.getAlpha() > 0 && v.getScaleX() > 0 && v.getScaleY() > 0;
    }

    private static void describe(View v, StringBuilder out, String indent) {
        if (!shown(v)) return;
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            String text = tv.getText().toString().trim();
            String id = v.getId() > 0 ? name(v) : "";
            // An empty field shows its hint in parentheses.
            if (v instanceof EditText) out.append(indent).append("[").append(id).append(": ").append(text.isEmpty() && tv.getHint() != null ? "(" + tv.getHint() + ")" : text).append("]\n");
            else if (!text.isEmpty()) out.append(indent).append(text.replace('\n', ' ')).append(id.isEmpty() ? "" : "  <" + id + ">").append('\n');
        } else if (v instanceof android.widget.Spinner) {
            out.append(indent).append("[").append(name(v)).append(": ").append(((android.widget.Spinner) v).getSelectedItem()).append(" v]\n"); // choose ID TEXT
            // A spinner's own children are not described.
            return;
        } else if (v instanceof android.widget.ImageView && v.getId() > 0 && (v.isClickable() || ((View) v.getParent()).isClickable())) {
            out.append(indent).append("(").append(name(v)).append(")\n"); // a picture or icon that answers a tap
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = ((ViewGroup) v).getChildAt(i);
                if (v instanceof Toolbar && c.getId() <= 0) continue; // the title line shows the toolbar's own views
                boolean offPage = v instanceof android.support.v4.view.ViewPager && offPage((android.support.v4.view.ViewPager) v, c);
                if (!offPage) describe(c, out, indent);
            }
        }
    }

    private static void copy(File from, File to) throws IOException {
        // Only shared_prefs and databases are copied, and files replace those already there. Files
        // that exist only in the target are kept.
        for (String dir : new String[]{"shared_prefs", "databases"}) {
            File src = new File(from, dir);
            File[] files = src.listFiles();
            if (files == null) continue;
            new File(to, dir).mkdirs();
            for (File f : files) Files.copy(f.toPath(), new File(new File(to, dir), f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
