/*
 * Robolectric tests of signing in to a NAS, run against a local NasServer built for each test from
 * a properties text. setUp clears the static login state so that no test sees another's session.
 * It also registers a receiver that keeps every login broadcast in order; tests count these to
 * learn when a sign-in has ended. The helpers build screens, fill the sign-in form, wait by
 * polling while idling the main looper, sign in directly through LoginTool, and post to the NAS
 * with a session cookie as an outside client would. Together the tests cover adding, editing and
 * deleting saved servers, several accounts per NAS, sign-out, dropped sessions, Wake-on-LAN, cloud
 * ids, mDNS scans and sign-in on start.
 */
package com.velveza.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velveza.aifoto.Launcher;
import com.velveza.aifoto.MainActivity;
import com.velveza.aifoto.TestNas;
import com.velveza.aifoto.beans.ActionType;
import com.velveza.aifoto.instruction.Instruction;
import com.velveza.aifoto.utilities.UtilReconnection;
import com.velveza.autoscan.BonjourItem;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.Server;
import com.velveza.library.login.UserPrivilege;
import com.velveza.library.login.WebServer;
import com.velveza.ui.autoscan.AutoScanMaterial;
import com.velveza.library_velveza_ui.R;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import as.arc.tools.des3.Des3;
import nas.NasServer;
import org.wordpress.passcodelock.PasscodeUnlockActivity;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private Application app;
    private NasServer nas;
    private LoginTool tool;
    /**
     * Every intent received for the login action, in arrival order; tests index it by how many
     * sign-ins they expect so far.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The text defines two accounts with the passwords the tests use, and lists admin as an
        // administrator.
        nas = startNas("account.admin=admin\naccount.alice=secret\nadmins=admin\n");
        tool = new LoginTool(app);
        // These statics keep the cookies and the signed-in server, so they are reset before each
        // test.
        LoginTool.mCookieMap = null;
        LoginTool.mSignedInServer = null;
        PasscodeUnlockActivity.verified = false; // left by the passcode tests; it makes MainActivity sign in again on resume
        WebServer.setIpUrl(null);
        // The receiver runs on the main looper, so broadcasts arrive only as waitFor idles it.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("aifoto_login"));
    }

    @After
    public void tearDown() {
        nas.stop();
    }

    private static NasServer startNas(String properties) throws Exception {
        return startNas(properties, false);
    }

    private static NasServer startNas(String properties, boolean mdns) throws Exception {
        File root = Files.createTempDirectory("nas").toFile();
        try (FileWriter w = new FileWriter(new File(root, "nas.properties"))) {
            w.write(properties);
        }
        // NasServer gets port 0 and picks its own; tests read the real port back from getPort. The
        // mdns flag makes it announce itself for the scan test.
        return NasServer.start(root, 0, mdns);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The condition is polled for up to 20 seconds, failing with "timed out". Each round idles
        // the main looper so broadcasts and posted callbacks arrive, then sleeps 20 ms to let
        // background threads work.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private ServerInfo startForm(Intent intent) {
        // setClass retargets the intent, so an intent captured from any screen opens the form with
        // its extras.
        return Robolectric.buildActivity(ServerInfo.class, intent.setClass(app, ServerInfo.class)).setup().get();
    }

    private static void fill(Activity a, String host, String port, String account, String password) {
        ((EditText) a.findViewById(R.id.edit_host)).setText(host);
        ((EditText) a.findViewById(R.id.edit_port)).setText(port);
        ((EditText) a.findViewById(R.id.edit_account)).setText(account);
        ((EditText) a.findViewById(R.id.edit_password)).setText(password);
    }

    private static AlertDialog waitForErrorDialog() throws InterruptedException {
        // ProgressDialog is itself an AlertDialog, so it is excluded, and the wait ends only when
        // a real message dialog is on top.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private Server signIn() throws InterruptedException {
        return signIn("admin", "admin");
    }

    private Server signIn(String account, String password) throws InterruptedException {
        Server server = new Server();
        server.setName("127.0.0.1");
        server.setLoginType("HOST");
        server.setPort(String.valueOf(nas.getPort()));
        server.setAccount(account);
        server.setPassword(password);
        server.setNotifySwitch("1");
        // The broadcast count is taken before the sign-in starts, so the wait ends on this
        // sign-in's own broadcast even when earlier ones exist.
        int seen = broadcasts.size();
        tool.parallelLogin(app, server, null, "photo-gallery", "720");
        waitFor(() -> broadcasts.size() > seen);
        // The server the broadcast carries becomes the selected server, which is what this method
        // returns.
        ParamHolder.setAiFotoServer((Server) broadcasts.get(seen).getSerializableExtra("server")); // as MainActivity's receiver does
        return ParamHolder.mAiFotoSelServer;
    }

    /** A call to the NAS with a session cookie, outside the app. */
    private String post(String api, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(nas.getBaseUrl() + api).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Cookie", "PHPSESSID=" + cookie);
        // The NAS reads the session from the PHPSESSID cookie; the reply body is returned as text.
        c.getOutputStream().write("client_id=x&login_as=x".getBytes());
        return new String(c.getInputStream().readAllBytes());
    }

    private ServerList startServerList() {
        ServerList list = Robolectric.buildActivity(ServerList.class, new Intent(app, ServerList.class)
                .putExtra("from_launcher", false).putExtra("type_app", 4)
                .putExtra("class", Activity.class.getName())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static View row(ListView listView, int id, String text) {
        // populateItems lays the rows out as child views, so getChildAt can reach them.
        shadowOf(listView).populateItems();
        for (int i = 0; i < listView.getChildCount(); i++) {
            TextView label = (TextView) listView.getChildAt(i).findViewById(id);
            if (label.getText().toString().equals(text)) {
                return listView.getChildAt(i);
            }
        }
        // The first row whose label equals the text is returned, and a missing entry fails the
        // test with that text.
        throw new AssertionError(text + " not listed");
    }

    @Test
    public void addingANasByAddressSignsInAndSavesIt() throws Exception {
        ServerList list = startServerList();
        // Add from the menu, then the host option, opens the form for result; its intent is
        // captured to build the form.
        list.onMenuItemClick.onMenuItemClick(list.menu_add);
        list.goHost(null);
        ServerInfo form = startForm(shadowOf(list).getNextStartedActivityForResult().intent);
        fill(form, "127.0.0.1", String.valueOf(nas.getPort()), "admin", "admin");
        ((CheckBox) form.findViewById(R.id.check_remember)).setChecked(true);
        form.findViewById(R.id.button_sign_in).performClick();
        waitFor(form::isFinishing);

        // Both the form and the list finish with the login request code, so whoever opened the
        // list learns of the sign-in.
        assertEquals(DefineLogin.AIFOTO_LOGIN_REQUEST_CODE, shadowOf(form).getResultCode());
        assertTrue(list.isFinishing());
        assertEquals(DefineLogin.AIFOTO_LOGIN_REQUEST_CODE, shadowOf(list).getResultCode());
        Intent login = broadcasts.get(0);
        assertEquals("aifoto_login", login.getStringExtra("action"));
        assertEquals(DefineLogin.AIFOTO_LOGIN_REQUEST_CODE, login.getIntExtra("requestCode", 0));
        Server server = (Server) login.getSerializableExtra("server");
        // After sign-in the base URL is the NAS's, the cookie map holds the same cookie keyed by
        // that URL, and the session is an administrator's.
        assertEquals(nas.getBaseUrl(), WebServer.getIpUrl());
        assertEquals(WebServer.getCookie(), LoginTool.mCookieMap.get(nas.getBaseUrl()));
        assertEquals(UserPrivilege.ADMIN_ACCOUNT, UserPrivilege.getUserSessionId());
        assertEquals(server.getMacAddr(), ParamHolder.mAiFotoSelServer.getMacAddr());

        @SuppressWarnings("unchecked")
        ArrayList<Server> saved = tool.readTable();
        assertEquals(1, saved.size());
        // The saved name is the one the NAS reports, not the host typed.
        assertEquals("AiFoto-NAS", saved.get(0).getServerName());
        assertEquals("1", saved.get(0).getNotifySwitch());
        // readTable returns the stored, encoded password; readAllServerTable gives it back
        // decoded.
        assertNotEquals("admin", saved.get(0).getPassword());
        assertEquals("admin", tool.readAllServerTable().get(0).getPassword());
    }

    @Test
    public void emptyFieldsWrongPasswordAndOldNasAppAreRefused() throws Exception {
        ServerInfo form = startForm(new Intent().putExtra(DefineLogin.LOGIN_TYPE, DefineLogin.LOGIN_TYPE_HOST));
        fill(form, "127.0.0.1", String.valueOf(nas.getPort()), "admin", "");
        form.findViewById(R.id.button_sign_in).performClick();
        // An empty password is refused with a toast before anything is sent.
        assertEquals(app.getString(R.string.FIELD_REQUIRED), ShadowToast.getTextOfLatestToast());

        fill(form, "127.0.0.1", String.valueOf(nas.getPort()), "admin", "wrong");
        form.findViewById(R.id.button_sign_in).performClick();
        // A wrong password shows an error dialog, and the form stays open to try again.
        assertEquals(app.getString(R.string.WRONG_ACCOUNT_PASSWORD), shadowOf(waitForErrorDialog()).getMessage());
        assertFalse(form.isFinishing());

        // This second NAS reports an older version; the expected message names 2.0.0.r720, not the
        // version the NAS reports.
        NasServer oldNas = startNas("account.admin=admin\nversion=2.0.0.r700\n");
        try {
            // Reset, so the earlier wrong-password dialog is not mistaken for the new one.
            ShadowAlertDialog.reset();
            fill(form, "127.0.0.1", String.valueOf(oldNas.getPort()), "admin", "admin");
            form.findViewById(R.id.button_sign_in).performClick();
            assertEquals(app.getString(R.string.NAS_APP_VERSION_TOO_OLD, "2.0.0.r720"),
                    shadowOf(waitForErrorDialog()).getMessage());
        } finally {
            oldNas.stop();
        }
        // None of the three refused attempts sent a broadcast or saved a server.
        assertTrue(broadcasts.isEmpty());
        assertTrue(tool.readTable().isEmpty());
    }

    @Test
    public void editingAndDeletingAServerInTheList() throws Exception {
        // signIn also saves the server, so the list shows its row.
        signIn();
        ServerList list = startServerList();
        list.onMenuItemClick.onMenuItemClick(list.menu_edit);
        ListView servers = (ListView) list.findViewById(R.id.lvFavorite);
        row(servers, R.id.item_name, "AiFoto-NAS").findViewById(R.id.content).performClick();
        Intent toForm = shadowOf(list).getNextStartedActivityForResult().intent;
        ServerInfo form = startForm(toForm);
        // The form opened from edit mode is filled from the saved row, password decoded.
        assertEquals("admin", ((EditText) form.findViewById(R.id.edit_password)).getText().toString());
        ((EditText) form.findViewById(R.id.edit_host)).setText("localhost");
        ((CheckBox) form.findViewById(R.id.check_remember)).setChecked(false);
        form.findViewById(R.id.button_sign_in).performClick();
        // In edit mode the button saves the changes and returns RESULT_CODE_EDIT_SERVER at once,
        // with no sign-in to wait for.
        assertEquals(DefineLogin.RESULT_CODE_EDIT_SERVER, shadowOf(form).getResultCode());
        // Handing the result to the list makes it reload its rows from the table.
        shadowOf(list).receiveResult(toForm, DefineLogin.RESULT_CODE_EDIT_SERVER, new Intent());

        Server edited = (Server) servers.getAdapter().getItem(0);
        assertEquals("localhost", edited.getName());
        // With remember unticked the notify switch is stored as "0", and the password stays
        // encoded in the row.
        assertEquals("0", edited.getNotifySwitch());
        assertEquals("admin", tool.DECODE_PW(edited.getPassword()));

        list.onMenuItemClick.onMenuItemClick(list.menu_edit);
        row(servers, R.id.item_name, "AiFoto-NAS").findViewById(R.id.img_del).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The delete icon asks for confirmation first, and its positive button does the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tool.readTable().isEmpty());
        assertEquals(0, servers.getAdapter().getCount());
        // Deleting the signed-in server also clears the signed-in server.
        assertNull(LoginTool.mSignedInServer);
    }

    @Test
    public void aSecondAccountIsAddedAndChosenInAccountChooser() throws Exception {
        signIn();
        ServerList list = startServerList();
        list.onMenuItemClick.onMenuItemClick(list.menu_edit);
        ListView servers = (ListView) list.findViewById(R.id.lvFavorite);
        // Adding an account opens the form prefilled for the same NAS, started without a result.
        row(servers, R.id.item_name, "AiFoto-NAS").findViewById(R.id.add_account).performClick();
        ServerInfo form = startForm(shadowOf(list).getNextStartedActivity());
        ((EditText) form.findViewById(R.id.edit_account)).setText("alice");
        ((EditText) form.findViewById(R.id.edit_password)).setText("secret");
        form.findViewById(R.id.button_sign_in).performClick();
        waitFor(form::isFinishing);
        // broadcasts[1] is the second account's sign-in. The NAS now has two accounts but still
        // one row in the server table.
        Server nasRow = (Server) broadcasts.get(1).getSerializableExtra("server");
        assertEquals(2, tool.readAccounts(nasRow.getMacAddr()).size());
        assertEquals(1, tool.readTable().size());

        list = startServerList();
        servers = (ListView) list.findViewById(R.id.lvFavorite);
        // With two accounts saved, clicking the NAS opens the account chooser for result instead
        // of signing in.
        row(servers, R.id.item_name, "AiFoto-NAS").findViewById(R.id.content).performClick();
        Intent toChooser = shadowOf(list).getNextStartedActivityForResult().intent;
        AccountChooser chooser = Robolectric.buildActivity(AccountChooser.class, toChooser).setup().get();
        row((ListView) chooser.findViewById(R.id.listview_account), R.id.text_account, "admin").performClick();
        // Picking an account in the chooser signs nothing in by itself; that happens once the list
        // receives the chooser's result.
        assertNull(LoginTool.mSignedInServer);
        shadowOf(list).receiveResult(toChooser, ActionType.ACTION_ACCOUNT_CHOOSER, shadowOf(chooser).getResultIntent());
        waitFor(list::isFinishing);
        assertEquals(DefineLogin.AIFOTO_LOGIN_REQUEST_CODE, shadowOf(list).getResultCode());
        assertEquals("admin", UserPrivilege.getUserName());
        assertEquals(UserPrivilege.ADMIN_ACCOUNT, UserPrivilege.getUserSessionId());
    }

    @Test
    public void signingOutEndsTheSession() throws Exception {
        signIn();
        String cookie = WebServer.getCookie().getValue();
        // A live session answers polling with success.
        assertTrue(post("/photo-gallery/api/polling", cookie).contains("\"success\":true"));

        // doLogout clears the signed-in server and the cookie entry at once. The NAS side ends
        // later, so polling repeats until the answer carries "-1".
        tool.doLogout(app);
        assertNull(LoginTool.mSignedInServer);
        assertNull(LoginTool.mCookieMap.get(nas.getBaseUrl()));
        waitFor(() -> {
            try {
                return post("/photo-gallery/api/polling", cookie).contains("\"-1\"");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void aSessionTheNasDropsIsSignedInAgainOrEndsWithSessionTimeout() throws Exception {
        signIn();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String first = WebServer.getCookie().getValue();
        // The session is ended on the NAS without the app knowing, as if the NAS had dropped it.
        post("/photo-gallery/api/user/logout", first);
        // checkConnectionValid finds the session gone and signs in again, which is the second
        // login broadcast, and the new cookie works.
        UtilReconnection.getInstance(activity).checkConnectionValid(activity);
        waitFor(() -> broadcasts.size() == 2);
        assertEquals("aifoto_login", broadcasts.get(1).getStringExtra("action"));
        assertTrue(post("/photo-gallery/api/polling", WebServer.getCookie().getValue()).contains("\"success\":true"));

        post("/photo-gallery/api/user/logout", WebServer.getCookie().getValue());
        // With the held password no longer valid, the next re-sign-in fails and a session_timeout
        // broadcast follows.
        LoginTool.mSignedInServer.setPassword("changed on the NAS");
        UtilReconnection.getInstance(activity).checkConnectionValid(activity);
        waitFor(() -> broadcasts.size() == 3);
        assertEquals("session_timeout", broadcasts.get(2).getStringExtra("action"));
    }

    @Test
    public void aFailedSignInOffersWakeOnLanWhichSendsTheMagicPacket() throws Exception {
        Server saved = signIn();
        // Stopping the NAS makes the saved row unreachable, so clicking it fails.
        nas.stop();
        ServerList list = startServerList();
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The properties send the magic packet to the local receiver instead of the network.
            System.setProperty("aifoto.wol.address", "127.0.0.1");
            System.setProperty("aifoto.wol.port", String.valueOf(receiver.getLocalPort()));
            receiver.setSoTimeout(5000);
            row((ListView) list.findViewById(R.id.lvFavorite), R.id.item_name, "AiFoto-NAS")
                    .findViewById(R.id.content).performClick();
            AlertDialog error = waitForErrorDialog();
            assertEquals(app.getString(R.string.NETWORK_ERROR), shadowOf(error).getMessage());
            // The negative button on the error opens a further dialog, whose positive button sends
            // the packet.
            error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            DatagramPacket packet = new DatagramPacket(new byte[256], 256);
            receiver.receive(packet);
            assertEquals(102, packet.getLength());
            // substring(15) takes the last two hex digits of the saved MAC, and byte 101 is the
            // last byte of the sixteenth copy.
            assertEquals((byte) Integer.parseInt(saved.getMacAddr().substring(15), 16), packet.getData()[101]);
        }
    }

    @Test
    public void aCloudIdSignsInThroughTheP2PTunnel() throws Exception {
        // The property aims the cloud tunnel at the local NAS; it is cleared in the finally block
        // so later tests are not affected.
        System.setProperty("aifoto.p2p.nas", "127.0.0.1:" + nas.getPort());
        ServerInfo form = startForm(new Intent().putExtra(DefineLogin.LOGIN_TYPE, DefineLogin.LOGIN_TYPE_CLOUD));
        // In cloud mode the host field holds the cloud id, and the port stays empty.
        fill(form, "my-nas", "", "admin", "admin");
        form.findViewById(R.id.button_sign_in).performClick();
        try {
            waitFor(form::isFinishing);
        } finally {
            System.clearProperty("aifoto.p2p.nas");
        }
        // The base URL is on loopback but not the NAS's own URL, so requests went through the
        // tunnel's local port.
        assertTrue(WebServer.getIpUrl().startsWith("http://127.0.0.1:"));
        assertNotEquals(nas.getBaseUrl(), WebServer.getIpUrl());
        Server saved = tool.readAllServerTable().get(0);
        assertEquals("my-nas", saved.getCloudId());
        assertEquals(Server.LOGINTYPE.CLOUD, saved.getLoginType());
    }

    @Test
    public void autoScanFindsTheNasOverMdnsAndFillsTheForm() throws Exception {
        String name = "AiFoto-NAS-" + System.nanoTime(); // other NAS stand-ins may announce on this host
        NasServer announced = startNas("account.admin=admin\nhostname=" + name + "\n", true);
        try {
            WifiInfo wifi = ShadowWifiInfo.newInstance();
            // The Wi-Fi address is set to loopback so the scan looks for announcements on this
            // host.
            shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
            Intent open = new Intent(app, AutoScanMaterial.class).putExtra("mScanType", "_VELVEZA_PG._tcp.local.").putExtra("mTargetClass", ServerInfo.class);
            AutoScanMaterial scan = Robolectric.buildActivity(AutoScanMaterial.class, open).setup().get();
            ListView found = (ListView) scan.findViewById(R.id.itemListView);
            waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                return position(found, name) > 0;
            });
            // The list position of the announced name is clicked, choosing this NAS.
            found.performItemClick(null, position(found, name), 0);
            waitFor(scan::isFinishing);

            // The scan starts the form with the host and port of the NAS it found.
            ServerInfo form = startForm(shadowOf(scan).getNextStartedActivity());
            Thread.sleep(2000); // the NAS answers the scan again: no second form
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(scan).getNextStartedActivity());
            assertEquals("127.0.0.1", ((EditText) form.findViewById(R.id.edit_host)).getText().toString());
            assertEquals(String.valueOf(announced.getPort()), ((EditText) form.findViewById(R.id.edit_port)).getText().toString());
            ((EditText) form.findViewById(R.id.edit_account)).setText("admin");
            ((EditText) form.findViewById(R.id.edit_password)).setText("admin");
            form.findViewById(R.id.button_sign_in).performClick();
            waitFor(form::isFinishing);
            assertEquals(announced.getBaseUrl(), WebServer.getIpUrl());

            // A second scan is cancelled from its progress dialog's negative button.
            AutoScanMaterial cancelled = Robolectric.buildActivity(AutoScanMaterial.class, open).setup().get();
            ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Twenty rounds of a 200 ms sleep and 400 ms of looper time pass, and the list must
            // still have no adapter.
            for (int i = 0; i < 20; i++) { // past both scan rounds: Cancel has stopped them, no list comes
                Thread.sleep(200);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            }
            assertNull(((ListView) cancelled.findViewById(R.id.itemListView)).getAdapter());
        } finally {
            announced.stop();
        }
    }

    @Test
    public void theRememberedNasIsSignedInOnStartAndSignedOutWhenItDropsTheSession() throws Exception {
        signIn();
        String dropped = WebServer.getCookie().getValue();
        // Clearing the signed-in and selected server leaves only the saved row, so MainActivity
        // must sign in on start, which is the second broadcast.
        LoginTool.mSignedInServer = null;
        ParamHolder.setAiFotoServer(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> broadcasts.size() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(com.velveza.aifoto.R.id.header_sign_out).getVisibility());
        // The new sign-in gets a cookie different from the first.
        assertNotEquals(dropped, WebServer.getCookie().getValue());

        // The session is ended on the NAS; idleFor then moves the looper clock three minutes,
        // running whatever MainActivity scheduled within that span.
        post("/photo-gallery/api/user/logout", WebServer.getCookie().getValue());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        waitFor(() -> main.findViewById(com.velveza.aifoto.R.id.header_sign_out).getVisibility() == View.GONE);
        assertNull(LoginTool.mSignedInServer);
        // Once the session is lost, the sign-out header is hidden, no server is signed in, and a
        // session-timeout toast is shown.
        assertEquals(app.getString(R.string.SESSION_TIMEOUT), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSiblingAppsHandOverSignsInOnStart() throws Exception {
        // These preferences and permissions let the Launcher skip the consent prompt, the tutorial
        // and the permission request.
        app.getSharedPreferences("GDPR", Context.MODE_PRIVATE).edit().putBoolean("ShouldShow", false).commit();
        app.getSharedPreferences("pref_instruction", 0).edit().putBoolean(Instruction.INSTRUCTION_SHOWED, true).commit();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Des3.createSecretKey();
        // The app's own launch intent carries the host, account, password, port and SSL flag
        // encoded with Des3, and the cloud fields as plain text.
        Intent handOver = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra("Apk_Host", Des3.encode("127.0.0.1")).putExtra("Apk_Account", Des3.encode("alice"))
                .putExtra("Apk_Password", Des3.encode("secret")).putExtra("Apk_Port", Des3.encode(String.valueOf(nas.getPort())))
                .putExtra("Apk_SSL", Des3.encode("false")).putExtra("Apk_CloudId", "").putExtra("Apk_Is_CloudId", "false");
        Launcher launcher = Robolectric.buildActivity(Launcher.class, handOver).setup().get();
        // Each poll moves the looper 100 ms on, until the Launcher has finished and handed over.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return launcher.isFinishing();
        });
        // MainActivity, started with the Launcher's intent, signs in with the handed-over account.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        waitFor(() -> main.findViewById(com.velveza.aifoto.R.id.header_sign_out).getVisibility() == View.VISIBLE);
        assertEquals("alice", UserPrivilege.getUserName());
        assertEquals("alice", ParamHolder.mAiFotoSelServer.getAccount());
    }

    @Test
    public void anotherAccountChosenForTheNasStaysSignedIn() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Two sign-ins save two accounts for the NAS; after the state is cleared, MainActivity's
        // own sign-in is the third broadcast.
        signIn();
        signIn("alice", "secret");
        LoginTool.mSignedInServer = null;
        ParamHolder.setAiFotoServer(null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        waitFor(() -> broadcasts.size() == 3);
        TestNas.drawer(main, 6); // the NAS, below the five settings rows and the servers' header
        Intent toChooser = shadowOf(main).getNextStartedActivityForResult().intent;
        AccountChooser chooser = Robolectric.buildActivity(AccountChooser.class, toChooser).setup().get();
        row((ListView) chooser.findViewById(R.id.listview_account), R.id.text_account, "alice").performClick();
        // Pausing before the result arrives and resuming after it repeats the order of calls the
        // phone makes.
        controller.pause(); // the chosen account comes back while MainActivity is paused, as on the phone
        shadowOf(main).receiveResult(toChooser, ActionType.ACTION_ACCOUNT_CHOOSER, shadowOf(chooser).getResultIntent());
        controller.resume();
        waitFor(() -> main.findViewById(com.velveza.aifoto.R.id.header_sign_out).getVisibility() == View.VISIBLE);
        // A further pause and resume must not lose the chosen account; the wait lasts until no
        // progress dialog is showing.
        controller.pause().resume();
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("alice", LoginTool.mSignedInServer.getAccount());
        assertEquals(View.VISIBLE, main.findViewById(com.velveza.aifoto.R.id.header_sign_out).getVisibility());
    }

    private static int position(ListView found, String name) {
        // The adapter is null until the scan's first result, so the guard returns -1 before then,
        // as it does when the name is missing.
        for (int i = 0; found.getAdapter() != null && i < found.getAdapter().getCount(); i++) {
            if (((BonjourItem) found.getAdapter().getItem(i)).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
