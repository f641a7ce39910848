package com.velveza.aifoto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start (README): the app in its host. Robolectric creates Global; this class starts Launcher from its
 * MAIN/LAUNCHER intent and does the host's part only: it starts each activity and service the app starts,
 * hands results back, answers permission requests, keeps the app's data (appdata/) between runs, passes on the
 * user's input read from stdin, and prints what each screen shows. Not part of the test run.
 * Input: click TEXT|ID, long TEXT|ID, type ID TEXT, menu ID, nav, dialog BUTTON-TEXT, back, allow, deny, wait SECONDS, quit.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final File DATA = new File(System.getProperty("aifoto.data", "appdata"));
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Dialog shownDialog;
    private CharSequence shownToast;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure f : result.getFailures()) System.out.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        copy(DATA, app.getDataDir());
        File granted = new File(DATA, "granted_permissions");
        if (granted.exists()) shadowOf(app).grantPermissions(Files.readAllLines(granted.toPath()).toArray(new String[0]));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        settle(3000);
        while (!stack.isEmpty()) {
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
        print();
        copy(app.getDataDir(), DATA);
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void open(ActivityController<? extends Activity> c) {
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
        stack.add(c);
        c.setup();
    }

    /** Runs the main looper in step with real time, starting and finishing activities as the app asks. */
    private void settle(long millis) throws Exception {
        for (long t = 0; t < millis && !stack.isEmpty(); t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null && service.getComponent() != null) {
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                        .create().startCommand(0, 1);
            }
            Activity top = top();
            frame(top.getWindow().getDecorView());
            ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null) {
                open(Robolectric.buildActivity(Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class), next.intent));
                t = 0;
                continue;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity a = stack.get(i).get();
                if (!a.isFinishing()) continue;
                ShadowActivity sa = shadowOf(a);
                stack.remove(i).pause().stop().destroy();
                if (i > 0) {
                    Activity below = stack.get(i - 1).get();
                    shadowOf(below).receiveResult(a.getIntent(), sa.getResultCode(), sa.getResultIntent());
                    if (i - 1 == stack.size() - 1) stack.get(i - 1).resume();
                }
                t = 0;
            }
        }
    }

    /** Draws a frame, as the display does, so that animations (drawers, pagers) move on. */
    private static void frame(View decor) {
        if (decor.getWidth() > 0 && decor.getHeight() > 0) {
            decor.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        }
    }

    private void act(String line) throws Exception {
        String[] w = line.split(" ", 3);
        Activity a = top();
        switch (w[0]) {
            case "click": find(a, line.substring(6)).performClick(); break;
            case "long": find(a, line.substring(5)).performLongClick(); break;
            case "type": ((EditText) find(a, w[1])).setText(w.length > 2 ? w[2] : ""); break;
            case "back": a.onBackPressed(); break;
            case "nav": navigation(findToolbar(a.getWindow().getDecorView())).performClick(); break;
            case "menu": menu(a, w[1]); break;
            case "dialog": dialogButton(line.substring(7)); break;
            case "allow": case "deny": permissions(a, w[0].equals("allow")); break;
            case "wait": settle((long) (Double.parseDouble(w[1]) * 1000)); break;
            default: System.out.println("? " + line);
        }
    }

    /** The toolbar's navigation button (drawer or up). */
    private static View navigation(Toolbar t) {
        for (int i = 0; i < t.getChildCount(); i++) {
            if (t.getChildAt(i) instanceof android.widget.ImageButton) return t.getChildAt(i);
        }
        throw new IllegalArgumentException("no navigation button");
    }

    private void permissions(Activity a, boolean allow) throws IOException {
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        if (r == null) return;
        int[] results = new int[r.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(r.requestedPermissions);
            DATA.mkdirs();
            Files.write(new File(DATA, "granted_permissions").toPath(), java.util.Arrays.asList(r.requestedPermissions),
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        }
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
    }

    private void menu(Activity a, String id) {
        int res = a.getResources().getIdentifier(id, "id", a.getPackageName());
        Toolbar toolbar = findToolbar(a.getWindow().getDecorView());
        MenuItem item = toolbar != null ? toolbar.getMenu().findItem(res) : null;
        if (item != null && toolbar.getMenu().performIdentifierAction(res, 0)) return;
        shadowOf(a).clickMenuItem(res);
    }

    private void dialogButton(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof android.app.AlertDialog) {
            for (int b : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                View button = ((android.app.AlertDialog) d).getButton(b);
                if (button instanceof TextView && text.equalsIgnoreCase(((TextView) button).getText().toString())) {
                    button.performClick();
                    return;
                }
            }
        }
        if (d instanceof android.support.v7.app.AlertDialog) {
            for (int b : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                View button = ((android.support.v7.app.AlertDialog) d).getButton(b);
                if (button instanceof TextView && text.equalsIgnoreCase(((TextView) button).getText().toString())) {
                    button.performClick();
                    return;
                }
            }
        }
        if (d != null) find(d.getWindow().getDecorView(), text).performClick();
    }

    private View find(Activity a, String key) {
        Dialog d = ShadowDialog.getLatestDialog();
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

    private static View search(View v, String key) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getParent() instanceof android.support.v4.view.ViewPager && offPage((android.support.v4.view.ViewPager) v.getParent(), v)) return null;
        if (v.getId() > 0 && key.equals(name(v))) return v;
        if (v instanceof TextView && key.equals(((TextView) v).getText().toString())) return clickable(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = search(((ViewGroup) v).getChildAt(i), key);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static boolean offPage(android.support.v4.view.ViewPager pager, View page) {
        return page.getLeft() != pager.getCurrentItem() * pager.getWidth();
    }

    private static View clickable(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.isClickable() || p.getParent() instanceof AbsListView) {
                if (p.getParent() instanceof AbsListView) {
                    AbsListView list = (AbsListView) p.getParent();
                    int pos = list.getPositionForView(p);
                    list.performItemClick(p, pos, list.getItemIdAtPosition(pos));
                    return new View(v.getContext());
                }
                return p;
            }
        }
        return v;
    }

    private static String name(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "";
        }
    }

    private static Toolbar findToolbar(View v) {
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
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != shownToast) out.append("  -- toast: ").append(toast).append('\n');
        shownToast = toast;
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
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

    private static void describe(View v, StringBuilder out, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            String text = tv.getText().toString().trim();
            String id = v.getId() > 0 ? name(v) : "";
            if (v instanceof EditText) out.append(indent).append("[").append(id).append(": ").append(text.isEmpty() && tv.getHint() != null ? "(" + tv.getHint() + ")" : text).append("]\n");
            else if (!text.isEmpty()) out.append(indent).append(text.replace('\n', ' ')).append(id.isEmpty() ? "" : "  <" + id + ">").append('\n');
        }
        if (v instanceof ViewGroup && !(v instanceof Toolbar)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = ((ViewGroup) v).getChildAt(i);
                boolean offPage = v instanceof android.support.v4.view.ViewPager && offPage((android.support.v4.view.ViewPager) v, c);
                if (!offPage) describe(c, out, indent);
            }
        }
    }

    private static void copy(File from, File to) throws IOException {
        for (String dir : new String[]{"shared_prefs", "databases"}) {
            File src = new File(from, dir);
            File[] files = src.listFiles();
            if (files == null) continue;
            new File(to, dir).mkdirs();
            for (File f : files) Files.copy(f.toPath(), new File(new File(to, dir), f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
