/*
 * Helpers shared by the job tests. start() writes an accounts file and generated JPEG photos into
 * a new temporary folder and starts NasServer on it; server() builds a login entry for that
 * server's port. signIn() signs the app in through LoginTool, blocks until the login broadcast
 * arrives, and stores the server in ParamHolder, as MainActivity does. The static helpers make
 * photos, register other apps, tap drawer rows and run the main looper until a condition holds.
 * Call stop() when a test ends.
 */
package com.velveza.aifoto;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.velveza.library.login.LoginTool;
import com.velveza.library.login.Server;
import com.velveza.ui.login.ParamHolder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import nas.NasServer;
import org.robolectric.RuntimeEnvironment;

/** Test helper of the job tests: the NAS stand-in on real photos, and the app signed in to it as a user does. */
public final class TestNas {
    /**
     * The server's folder; photos are kept under root/photos.
     */
    public final File root;
    public final NasServer server;

    private TestNas(File root) throws IOException {
        this.root = root;
        this.server = NasServer.start(root, 0);
    }

    /** Accounts admin/admin (administrator) and alice/secret; photos given as "Folder/name.jpg". */
    public static TestNas start(String... photos) throws IOException {
        // A new temporary folder per call keeps each test's files apart; nas.properties gives each
        // account's password and names the administrators.
        File root = Files.createTempDirectory("nas").toFile();
        try (FileWriter w = new FileWriter(new File(root, "nas.properties"))) {
            w.write("account.admin=admin\naccount.alice=secret\nadmins=admin\n");
        }
        // Each path is relative to photos/, so "Trip/a.jpg" becomes root/photos/Trip/a.jpg, with
        // parent folders created by jpeg().
        for (String p : photos) jpeg(new File(root, "photos/" + p), 64, 48);
        return new TestNas(root);
    }

    public static File jpeg(File f, int width, int height) throws IOException {
        f.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // The colour comes from the file name's hash, using its low 24 bits as RGB, so the same
        // name always gives the same image while different names usually give different content.
        g.setColor(new Color(f.getName().hashCode()));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ImageIO.write(image, "jpg", f);
        return f;
    }

    /**
     * A login entry for the loopback address on the port the server actually listens on, signed in
     * with the given account.
     */
    public Server server(String account, String password) {
        Server s = new Server();
        s.setName("127.0.0.1");
        s.setShow("127.0.0.1");
        s.setLoginType("HOST");
        s.setPort(String.valueOf(server.getPort()));
        s.setAccount(account);
        s.setPassword(password);
        s.setNotifySwitch("1");
        return s;
    }

    /** Signs in as the server list does and waits for the app's "aifoto_login" broadcast. */
    public Server signIn(Context context, String account, String password) {
        // A one-element array lets the anonymous receiver pass the intent out, because captured
        // locals must be effectively final.
        final Intent[] got = new Intent[1];
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                got[0] = intent;
            }
        };
        // Registered before login starts, so a broadcast sent during parallelLogin cannot be
        // missed.
        context.getApplicationContext().registerReceiver(r, new IntentFilter("aifoto_login"));
        new LoginTool(context).parallelLogin(context, server(account, password), MainActivity.class, "photo-gallery", "720");
        // The receiver runs on the main looper, which waitFor keeps running.
        waitFor(() -> got[0] != null);
        context.getApplicationContext().unregisterReceiver(r);
        ParamHolder.setAiFotoServer((Server) got[0].getSerializableExtra("server")); // as MainActivity's receiver does
        return ParamHolder.mAiFotoSelServer;
    }

    /** Another app on the phone ("package/.Class"), answering its filter's intents (default category added). */
    public static void otherApp(String component, String label, IntentFilter filter) {
        // The flattened form lets a leading dot stand for the package, so "pkg/.Cls" names
        // pkg.Cls.
        ComponentName app = ComponentName.unflattenFromString(component);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(app).nonLocalizedLabel = label;
        // Implicit activity intents only match filters that include CATEGORY_DEFAULT, so without
        // it the app would never be offered.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(app, filter);
    }

    /** Taps the row at this position of MainActivity's navigation drawer. */
    public static void drawer(MainActivity main, int row) {
        ViewGroup layout = main.findViewById(R.id.drawer);
        // The list is looked up inside the drawer layout's last child.
        RecyclerView drawer = layout.getChildAt(layout.getChildCount() - 1).findViewById(R.id.recycler_view);
        // Letting 100 ms of looper time pass lays out the rows; findViewHolderForLayoutPosition
        // returns null for a row that has not been laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        drawer.findViewHolderForLayoutPosition(row).itemView.findViewById(R.id.content).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void stop() {
        server.stop();
    }

    /** Runs the main looper while background tasks work, until done holds (20 s at most). */
    public static void waitFor(BooleanSupplier done) {
        // The deadline uses wall-clock time because background threads run in real time; each
        // round idles the main looper so their posted callbacks run, then sleeps 20 ms to let
        // those threads make progress.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption becomes a test failure rather than leaving the loop with the
                // condition unmet.
                throw new AssertionError(e);
            }
        }
    }
}
