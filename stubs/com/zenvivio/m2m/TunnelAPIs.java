/*
 * All tunnel state lives in static maps shared by every instance. clients maps each client id to
 * its port mappings, so startConnClient must succeed before addClientPortMapping, which otherwise
 * returns ERR_CLIENT_ID. Each mapping runs one accept thread and one thread per accepted
 * connection, which either answers a single control request or pumps both directions to the NAS.
 * delClientPortMapping or stopConnClient closes the ServerSocket, and the accept loop then ends.
 * The host and LAN calls only record or drop session ids in their sets.
 */
package com.zenvivio.m2m;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for Zenvivio's M2M tunnel library (a native relay client, not published), in plain Java.
 * The peer behind every tunnel is the NAS that the system property aifoto.p2p.nas names (host:port):
 * a client connection succeeds when the NAS answers, and a port mapping listens on 127.0.0.1:localPort
 * and pumps each connection to the NAS; for remote port 9001 (the P2P control port) the tunnel answers
 * the control protocol itself. Hosts and LAN listeners are kept for this process.
 */
public class TunnelAPIs {
    private static final int ERR_HOST = 2000, ERR_CONNECT = 3000, ERR_CLIENT_ID = 3001, ERR_PORT = 3002;
    private static final int CONTROL_PORT = 9001;

    private static final Map<String, Map<Integer, ServerSocket>> clients = new ConcurrentHashMap<>();
    private static final Set<String> hosts = ConcurrentHashMap.newKeySet();
    private static final Set<String> lanHosts = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger nextClientId = new AtomicInteger();

    public static String getM2MVersion() {
        return "java-stand-in 1.0";
    }

    /** Speed mode of the relay; a direct connection has only one. */
    public void setConfigType(int type) {
    }

    private static InetSocketAddress nasAddress() {
        String nas = System.getProperty("aifoto.p2p.nas", "");
        int colon = nas.lastIndexOf(':');
        return colon < 0 ? null : new InetSocketAddress(nas.substring(0, colon), Integer.parseInt(nas.substring(colon + 1)));
    }

    /** Returns "0,&lt;client id&gt;" once the peer answers, else "&lt;error&gt;,". */
    public String startConnClient(int timeoutMs, String sid, String rdzServer) {
        InetSocketAddress nas = nasAddress();
        if (nas == null) return ERR_CONNECT + ",";
        try (Socket probe = new Socket()) {
            probe.connect(nas, timeoutMs);
        } catch (IOException e) {
            return ERR_CONNECT + ",";
        }
        String cid = sid + "-" + nextClientId.incrementAndGet();
        clients.put(cid, new ConcurrentHashMap<Integer, ServerSocket>());
        return "0," + cid;
    }

    public int stopConnClient(String cid) {
        Map<Integer, ServerSocket> mappings = clients.remove(cid);
        if (mappings == null) return ERR_CLIENT_ID;
        for (ServerSocket server : mappings.values()) closeQuietly(server);
        return 0;
    }

    /** 1: the peer is reached directly (as on a LAN). */
    public int GetClientTunnelConnType(String cid) {
        return clients.containsKey(cid) ? 1 : -1;
    }

    public String GetClientTunnelPeerAddress(String cid) {
        InetSocketAddress nas = nasAddress();
        return clients.containsKey(cid) && nas != null ? nas.getAddress().getHostAddress() : null;
    }

    public int addClientPortMapping(String cid, int localPort, final int remotePort) {
        Map<Integer, ServerSocket> mappings = clients.get(cid);
        if (mappings == null) return ERR_CLIENT_ID;
        final ServerSocket server;
        try {
            server = new ServerSocket(localPort, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            return ERR_PORT;
        }
        mappings.put(localPort, server);
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket client = server.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (remotePort == CONTROL_PORT) answerControl(client);
                                else forward(client);
                            }
                        }).start();
                    } catch (IOException e) {
                        // closed by delClientPortMapping/stopConnClient
                    }
                }
            }
        }, "tunnel-" + localPort).start();
        return 0;
    }

    public int delClientPortMapping(String cid, int localPort) {
        Map<Integer, ServerSocket> mappings = clients.get(cid);
        ServerSocket server = mappings == null ? null : mappings.remove(localPort);
        if (server == null) return ERR_PORT;
        closeQuietly(server);
        return 0;
    }

    private static void forward(Socket client) {
        final Socket nas = new Socket();
        try {
            nas.connect(nasAddress(), 10000);
            Thread upstream = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pump(client.getInputStream(), nas.getOutputStream());
                        nas.shutdownOutput();
                    } catch (IOException ignored) {
                    }
                }
            });
            upstream.start();
            pump(nas.getInputStream(), client.getOutputStream());
        } catch (IOException ignored) {
        } finally {
            closeQuietly(nas);
            closeQuietly(client);
        }
    }

    private static void pump(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            out.flush();
        }
    }

    /**
     * One control request per connection: little-endian int32 cmd, int32 length, JSON + NUL.
     * The reply has the same framing. The tunnel is already authorised, so P2P_USER_PASSWORD_REQ succeeds.
     */
    private static void answerControl(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            byte[] header = new byte[8];
            in.readFully(header);
            ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int cmd = h.getInt();
            byte[] body = new byte[h.getInt()];
            in.readFully(body);
            String request = new String(body, StandardCharsets.ISO_8859_1).split("\0")[0];
            int status = "P2P_USER_PASSWORD_REQ".equals(new JSONObject(request).optString("CMD_ID")) ? 0 : -1;
            byte[] json = ("{\"STATUS\":" + status + "}\0").getBytes(StandardCharsets.ISO_8859_1);
            ByteBuffer reply = ByteBuffer.allocate(8 + json.length).order(ByteOrder.LITTLE_ENDIAN);
            reply.putInt(cmd).putInt(json.length).put(json);
            client.getOutputStream().write(reply.array());
            client.getOutputStream().flush();
        } catch (IOException | JSONException ignored) {
        } finally {
            closeQuietly(client);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    public int startConnHost(int timeoutMs, String sid, String rdzServer) {
        hosts.add(sid);
        return 0;
    }

    public int stopConnHost(String sid) {
        return hosts.remove(sid) ? 0 : ERR_HOST;
    }

    /** Answers "sid:ip;" for each asked sid that listens on this machine. */
    public String startClientLan(String[] sids) {
        StringBuilder result = new StringBuilder();
        for (String sid : sids) {
            if (lanHosts.contains(sid)) {
                result.append(sid).append(':').append(InetAddress.getLoopbackAddress().getHostAddress()).append(';');
            }
        }
        return result.toString();
    }

    public int startHostLan(String sid) {
        lanHosts.add(sid);
        return 0;
    }

    public int stopLan() {
        lanHosts.clear();
        return 0;
    }
}
