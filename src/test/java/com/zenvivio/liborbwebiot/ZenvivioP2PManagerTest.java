/*
 * Starts a throwaway HTTP server on loopback to stand in for the NAS and points the P2P manager
 * singleton at it through a system property. It then checks that a tunnel created from an ID
 * reports status 0 to its callback. Finally it checks that a request sent to the tunnel's mapped
 * local port reaches that server and comes back with its body unchanged.
 */
package com.zenvivio.liborbwebiot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zenvivio.m2m.P2PManager;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ZenvivioP2PManagerTest {

    @Test
    public void anAuthorisedTunnelReachesTheNasThroughItsMappedPort() throws Exception {
        String loopback = InetAddress.getLoopbackAddress().getHostAddress();
        // Port 0 lets the OS choose a free port, and the real port is read back from getAddress
        // when the property is built.
        HttpServer nas = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        nas.createContext("/", exchange -> {
            // Echoing the request path lets the final assertion prove that the request reached
            // this server with its path intact.
            byte[] body = ("served " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        nas.start();
        System.setProperty("aifoto.p2p.nas", loopback + ":" + nas.getAddress().getPort());
        try {
            // MIN_VALUE is a sentinel, so a callback that never fires fails the status assertion
            // instead of passing as 0.
            final int[] status = {Integer.MIN_VALUE};
            final P2PManager[] tunnel = new P2PManager[1];
            List<Integer> remotePorts = new ArrayList<>();
            remotePorts.add(80);
            ZenvivioP2PManager.getInstance().CreateP2PManagerFromID(RuntimeEnvironment.getApplication(), "NAS-SID",
                    P2PManager.P2PTYPE_SPEED_NORMAL, "localhost", remotePorts,
                    (s, manager) -> { status[0] = s; tunnel[0] = manager; }, null, "admin", "secret");
            // The callback is reached by draining the main looper, so each round idles it and then
            // sleeps. The loop gives up after 500 rounds of 20 ms, about ten seconds.
            for (int i = 0; i < 500 && tunnel[0] == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals(0, status[0]);

            // getLocalPort(80) looks up the local port that the tunnel mapped to remote port 80,
            // the one requested above.
            URL url = new URL("http://" + loopback + ":" + tunnel[0].getLocalPort(80) + "/photo-gallery/api/");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            assertEquals("served /photo-gallery/api/",
                    new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            // Runs in finally so that a failed assertion still releases the tunnels, clears the
            // address and stops the server before other tests run.
            ZenvivioP2PManager.getInstance().ReleaseAllP2PManager();
            System.clearProperty("aifoto.p2p.nas");
            nas.stop(0);
        }
    }
}
