// Stand-in for the NAS app "Photo Gallery" (outside code, not to be had): a small working server for the
// calls AiFoto makes under /photo-gallery/api/ (see /work/shared/notes/nas_api.md and CONTRACTS.md), on
// 127.0.0.1, working on a folder of real image files (NasStore) with accounts from nas.properties.
package nas;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import nas.NasStore.Meta;

public class NasServer {
    private static final String API = "/photo-gallery/api/";
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final SecureRandom RND = new SecureRandom();
    private static final String DEFAULTS = "account.admin=admin\nadmins=admin\nhostname=AiFoto-NAS\nmodel=AS-STANDIN\n"
            + "serial=SN0001\nmac=00:11:32:aa:bb:cc\nversion=2.0.0.r720\nadm_version=3.5.0\n";

    private final Properties props;
    private final NasStore store;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(), worker = Executors.newSingleThreadExecutor();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    private final Map<String, byte[]> thumbs = Collections.synchronizedMap(new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, byte[]> e) {
            return size() > 64;
        }
    });
    private volatile JmDNS jmdns;

    static class Session {
        String id, user, uid;
        boolean admin;
        final Set<Meta> auth = new HashSet<>(); // password albums opened with album/auth
    }

    static class Job {
        volatile int done, total;
        volatile Map<String, Object> error;
        volatile boolean finished;
    }

    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message, null, false, false);
            this.code = code;
        }
    }

    interface Step {
        void run() throws IOException;
    }

    public static NasServer start(File root, int port) throws IOException {
        return start(root, port, false);
    }

    /** As start(root, port), and announces the server over mDNS when asked. */
    public static NasServer start(File root, int port, boolean mdns) throws IOException {
        NasServer s = new NasServer(root, port);
        if (mdns) s.announce();
        return s;
    }

    private NasServer(File root, int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        root.mkdirs();
        File pf = new File(root, "nas.properties");
        if (!pf.exists()) Files.writeString(pf.toPath(), DEFAULTS);
        Properties defaults = new Properties();
        defaults.load(new java.io.StringReader(DEFAULTS));
        defaults.remove("account.admin");
        props = new Properties(defaults);
        try (InputStream in = new java.io.FileInputStream(pf)) {
            props.load(in);
        }
        store = new NasStore(root);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        worker.shutdownNow();
        if (jmdns != null) try {
            jmdns.close();
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: NasServer <port> <root folder>");
            return;
        }
        NasServer s = start(new File(args[1]), Integer.parseInt(args[0]), true);
        System.out.println("NAS stand-in on " + s.getBaseUrl() + ", photos in " + s.store.photos.getAbsolutePath());
    }

    private void announce() {
        Thread t = new Thread(() -> {
            try {
                String host = props.getProperty("hostname");
                jmdns = JmDNS.create(InetAddress.getLoopbackAddress(), host);
                Map<String, String> txt = new HashMap<>(Map.of("httpsenabled", "0", "httpenabled", "1", "httpport", "" + getPort(), "httpsport", "",
                        "version", props.getProperty("version"), "serialnumber", props.getProperty("serial"), "model", props.getProperty("model")));
                jmdns.registerService(ServiceInfo.create("_VELVEZA_PG._tcp.local.", host, getPort(), 0, 0, txt));
            } catch (IOException | RuntimeException e) {
                System.err.println("NAS stand-in: no mDNS announcement: " + e);
            }
        }, "nas-mdns");
        t.setDaemon(true);
        t.start();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (Fail f) {
            send(ex, err(f.code, f.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, err(1312, String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws IOException {
        String p = ex.getRequestURI().getPath();
        Map<String, String> q = decode(ex.getRequestURI().getRawQuery(), false);
        if (p.equals("/")) {
            bytes(ex, 200, "text/html", "<html><body>Photo Gallery</body></html>".getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        if (p.startsWith("/photo-gallery/share/")) {
            sharePage(ex, p.substring(p.lastIndexOf('/') + 1));
            return;
        }
        if (!p.startsWith(API)) {
            bytes(ex, 404, "text/plain", new byte[0], null);
            return;
        }
        String api = p.substring(API.length());
        Session s = session(ex, q);
        if (api.startsWith("photo/image/")) {
            image(ex, api, q);
            return;
        }
        if (api.startsWith("video/video_stream/") || api.startsWith("raw/raw_image/")) {
            File f;
            synchronized (store) {
                f = s == null ? null : photoFile(api.substring(api.lastIndexOf('/') + 1));
            }
            if (f == null) bytes(ex, s == null ? 401 : 404, "text/plain", new byte[0], null);
            else file(ex, f, null);
            return;
        }
        if (api.equals("photo/upload")) {
            send(ex, s == null ? notLogin() : upload(ex, s, q));
            return;
        }
        Map<String, String> f = decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), true);
        if (api.equals("user/login")) {
            if (ex.getRequestMethod().equals("POST")) login(ex, f);
            else send(ex, ok());
            return;
        }
        if (s == null) {
            send(ex, notLogin());
            return;
        }
        Object r;
        synchronized (store) {
            try {
                r = call(api, s, f, ex);
            } finally {
                store.save();
            }
        }
        send(ex, r);
    }

    private Session session(HttpExchange ex, Map<String, String> q) {
        String c = ex.getRequestHeaders().getFirst("Cookie");
        if (c != null) for (String kv : c.split(";"))
            if (kv.trim().startsWith("PHPSESSID=") && sessions.containsKey(kv.trim().substring(10))) return sessions.get(kv.trim().substring(10));
        return q.get("ssid") == null ? null : sessions.get(q.get("ssid"));
    }

    /** Form or query values; form values come URL-encoded twice. */
    private static Map<String, String> decode(String raw, boolean twice) {
        Map<String, String> r = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (kv.isEmpty()) continue;
            String v = i < 0 ? "" : dec(kv.substring(i + 1));
            r.put(dec(i < 0 ? kv : kv.substring(0, i)), twice ? dec(v) : v);
        }
        return r;
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static void send(HttpExchange ex, Object body) throws IOException {
        bytes(ex, 200, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8), null);
    }

    private static void bytes(HttpExchange ex, int code, String type, byte[] b, String orientation) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (orientation != null) ex.getResponseHeaders().set("Orientation", orientation);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
    }

    /** A file's bytes, with Range support. */
    private static void file(HttpExchange ex, File f, String orientation) throws IOException {
        long len = f.length(), from = 0, to = len - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        boolean part = range != null && range.startsWith("bytes=") && len > 0;
        String type = NasStore.VIDEO.matcher(f.getName()).matches() ? "video/mp4" : URLConnection.guessContentTypeFromName(f.getName());
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (orientation != null) ex.getResponseHeaders().set("Orientation", orientation);
        if (part) {
            String[] r = range.substring(6).split(",")[0].split("-", -1);
            if (r[0].isEmpty()) from = Math.max(0, len - Long.parseLong(r[1]));
            else {
                from = Long.parseLong(r[0]);
                if (!r[1].isEmpty()) to = Math.min(to, Long.parseLong(r[1]));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        ex.sendResponseHeaders(part ? 206 : 200, len == 0 ? -1 : to - from + 1);
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            OutputStream out = ex.getResponseBody();
            byte[] buf = new byte[65536];
            in.seek(from);
            for (long left = to - from + 1; left > 0; ) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) break;
                out.write(buf, 0, n);
                left -= n;
            }
        }
    }

    // ---- JSON ----

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> r = m("success", true);
        r.putAll(m(kv));
        return r;
    }

    static Map<String, Object> err(int code, String message) {
        return m("success", false, "error", m("code", code, "message", message));
    }

    static Fail fail(int code, String message) {
        return new Fail(code, message);
    }

    private static Map<String, Object> notLogin() {
        return m("success", false, "sess-user-id", "-1", "error", m("code", 5000, "message", "User not login"));
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** photo_id values: [[albumId,photoId],...], also [null] and []. */
    private static List<String[]> pairs(String json) {
        List<String[]> r = new ArrayList<>();
        if (json != null && !json.isEmpty())
            for (JsonElement e : JsonParser.parseString(json).getAsJsonArray())
                if (e.isJsonArray()) r.add(new String[] {e.getAsJsonArray().get(0).getAsString(), e.getAsJsonArray().get(1).getAsString()});
        return r;
    }

    private static List<String> list(String csv) {
        List<String> r = new ArrayList<>();
        if (csv != null) for (String s : csv.split(",")) if (!s.trim().isEmpty()) r.add(s.trim());
        return r;
    }

    /** privilege values: [{"uid":"1001","access":4},...]; null when not given. */
    private static Map<String, Integer> privs(String json) {
        if (json == null || json.isEmpty()) return null;
        Map<String, Integer> r = new HashMap<>();
        for (JsonElement e : JsonParser.parseString(json).getAsJsonArray())
            r.put(e.getAsJsonObject().get("uid").getAsString(), e.getAsJsonObject().get("access").getAsInt());
        return r;
    }

    // ---- accounts and rights ----

    private boolean isAdmin(String user) {
        return list(props.getProperty("admins")).contains(user);
    }

    /** Accounts that are not administrators, with their user ids 1000, 1001, ... */
    private Map<String, String> users() {
        Map<String, String> r = new LinkedHashMap<>();
        for (String k : new TreeSet<>(props.stringPropertyNames()))
            if (k.startsWith("account.") && !isAdmin(k.substring(8))) r.put(k.substring(8), String.valueOf(1000 + r.size()));
        return r;
    }

    /** A user's privilege on a folder or album: 0 none, 1 browse, 2 upload, 4 manage. */
    private int priv(Session s, String id) {
        if (s.admin) return 4;
        Meta a = store.owner(id, false), pm = store.owner(id, true);
        Integer e = pm.priv == null ? null : pm.priv.get(s.uid);
        int v = e == null ? 0 : e;
        if ("Public".equalsIgnoreCase(a.access) || "Password".equalsIgnoreCase(a.access) && s.auth.contains(a)) v = Math.max(v, 1);
        return v;
    }

    private int need(Session s, String id, int level) {
        int p = priv(s, id);
        if (p < level) throw fail(1017, "Permission denied");
        return p;
    }

    private boolean visible(Session s, String id) {
        return priv(s, id) > 0 || "Password".equalsIgnoreCase(access(id));
    }

    private String access(String id) {
        String a = store.owner(id, false).access;
        return a == null ? "Public" : a;
    }

    // ---- the photo model ----

    private String exists(String id) {
        if (id == null || store.dir(id) == null) throw fail(1301, "Album does not exist");
        return id;
    }

    private String photo(String id) {
        if (id == null || !store.isPhoto(id)) throw fail(1302, "Photo does not exist");
        return id;
    }

    private File photoFile(String id) {
        return store.isPhoto(id) ? store.file(store.path(id)) : null;
    }

    private String folderOf(String photoId) {
        return store.id(NasStore.parent(store.path(photoId)));
    }

    private String name(String id) {
        Meta a = store.st.albums.get(id);
        String dir = store.dir(id);
        return a != null ? a.name : id.equals(store.rootId()) ? store.photos.getName() : new File(dir).getName();
    }

    private String description(String id) {
        Meta m = store.st.albums.containsKey(id) ? store.st.albums.get(id) : store.st.folders.get(id);
        return m == null || m.description == null ? "" : m.description;
    }

    private File fileOf(String id) {
        String dir = store.dir(id);
        return dir != null ? store.file(dir) : photoFile(id);
    }

    private static String mtime(File f) {
        return String.valueOf(f.lastModified() / 1000);
    }

    private static boolean has(String keyword, String... texts) {
        if (keyword == null || keyword.isEmpty()) return true;
        for (String t : texts) if (t != null && t.toLowerCase().contains(keyword.toLowerCase())) return true;
        return false;
    }

    private boolean photoHas(String keyword, String id) {
        NasStore.Photo p = store.st.photos.get(id);
        return has(keyword, photoFile(id).getName()) || p != null && (has(keyword, p.description) || has(keyword, p.tags.toArray(new String[0])));
    }

    private void sort(List<String> ids, String order) {
        Comparator<String> c = order != null && order.startsWith("time") ? Comparator.comparingLong(i -> fileOf(i).lastModified())
                : Comparator.comparing(this::sortName, String.CASE_INSENSITIVE_ORDER);
        ids.sort(order != null && order.endsWith("desc") ? c.reversed() : c);
    }

    private String sortName(String id) {
        return store.isPhoto(id) ? photoFile(id).getName() : id.equals(store.rootId()) ? "." : name(id);
    }

    private static List<String> page(List<String> l, Map<String, String> f) {
        int start = Math.min(num(f.getOrDefault("start", "0")), l.size()), limit = num(f.getOrDefault("limit", "0"));
        return l.subList(start, limit <= 0 ? l.size() : Math.min(l.size(), start + limit));
    }

    private Map<String, Object> albumItem(Session s, String id) {
        String dir = store.dir(id);
        List<String> ph = store.photosOf(id);
        String c = store.st.covers.get(id);
        if (!ph.contains(c)) c = ph.isEmpty() ? null : ph.get(0);
        int[] d = c == null ? null : NasImage.size(photoFile(c));
        boolean uncategorized = id.equals(store.rootId());
        return m("id", id, "name", uncategorized ? "." : name(id), "description", description(id), "access", access(id),
                "privilege", "" + priv(s, id), "photos", "" + ph.size(), "have_son", "" + !store.children(dir, true).isEmpty(),
                "flag", uncategorized ? "1" : "0", "cover", m("album_id", c == null ? "" : folderOf(c), "photo_id", c,
                        "mtime", c == null ? "" : mtime(photoFile(c)), "orientation", d == null ? "1" : "" + d[2]));
    }

    private Map<String, Object> photoItem(Session s, String id) {
        File f = photoFile(id);
        int[] d = NasImage.size(f);
        NasStore.Photo p = store.st.photos.get(id);
        String folder = folderOf(id);
        return m("id", id, "album_id", folder, "name", f.getName(), "mtime", mtime(f), "description", p == null ? "" : p.description,
                "dimX", d == null ? "" : "" + d[0], "dimY", d == null ? "" : "" + d[1], "orientation", d == null ? "1" : "" + d[2],
                "comments", "" + (p == null ? 0 : p.comments.size()), "privilege", "" + priv(s, folder));
    }

    private List<Object> albumItems(Session s, List<String> ids) {
        List<Object> r = new ArrayList<>();
        for (String id : ids) r.add(albumItem(s, id));
        return r;
    }

    private List<Object> photoItems(Session s, List<String> ids) {
        List<Object> r = new ArrayList<>();
        for (String id : ids) r.add(photoItem(s, id));
        return r;
    }

    private List<Object> comments(String photoId) {
        return new ArrayList<>(store.photo(photoId).comments);
    }

    private List<Object> tags(String photoId) {
        List<Object> r = new ArrayList<>();
        for (String t : store.photo(photoId).tags) r.add(m("tag_id", store.st.tags.get(t), "name", t));
        return r;
    }

    // ---- calls ----

    private void login(HttpExchange ex, Map<String, String> f) throws IOException {
        String account = f.getOrDefault("account", ""), pw = props.getProperty("account." + account);
        if (pw == null || !pw.equals(f.get("password"))) {
            send(ex, err(5002, "Wrong account or password"));
            return;
        }
        Session s = new Session();
        s.id = hex(16);
        s.user = account;
        s.admin = isAdmin(account);
        s.uid = s.admin ? "999" : users().get(account);
        sessions.put(s.id, s);
        ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + s.id + "; path=/");
        send(ex, ok("sess-user-id", s.uid, "client_id", hex(8), "account", account, "version", props.getProperty("version"),
                "privilege", s.admin ? "4" : "1", "nas_info", m("hostname", props.getProperty("hostname"), "model", props.getProperty("model"),
                        "serial", props.getProperty("serial"), "adm_version", props.getProperty("adm_version"), "mac", props.getProperty("mac"),
                        "http_port", "" + getPort(), "https_port", "")));
    }

    private Object call(String api, Session s, Map<String, String> f, HttpExchange ex) throws IOException {
        String kw = f.getOrDefault("keyword", ""), id = f.get("album_id");
        switch (api) {
            case "user/logout":
                sessions.remove(s.id);
                return ok();
            case "polling":
                return ok("sess-user-id", s.uid);
            case "album/tree_lists": {
                id = id == null || id.isEmpty() ? store.rootId() : id;
                if (!store.isFolder(id)) throw fail(1301, "Album does not exist");
                int level = need(s, id, 1);
                String dir = store.path(id);
                List<String> albums = new ArrayList<>(), photos = new ArrayList<>(), pathIds = new ArrayList<>(), pathNames = new ArrayList<>();
                for (String d : store.children(dir, true))
                    if (visible(s, store.id(d)) && has(kw, new File(d).getName())) albums.add(store.id(d));
                for (String p : store.photosOf(id)) if (photoHas(kw, p)) photos.add(p);
                sort(albums, f.get("order"));
                sort(photos, f.get("order"));
                for (String p = dir; ; p = NasStore.parent(p)) {
                    pathIds.add(0, store.id(p));
                    pathNames.add(0, name(store.id(p)));
                    if (p.isEmpty()) break;
                }
                return ok("total", albums.size() + photos.size(), "sess-user-id", Integer.parseInt(s.uid), "privilege", "" + level,
                        "album_items", albumItems(s, albums), "photo_items", photoItems(s, page(photos, f)), "path", m("id", pathIds, "name", pathNames));
            }
            case "album/lists": {
                List<String> albums = new ArrayList<>();
                String root = store.rootId();
                if (kw.isEmpty() && !store.photosOf(root).isEmpty() && priv(s, root) > 0) albums.add(root);
                for (String a : store.st.albums.keySet()) if (visible(s, a) && has(kw, name(a))) albums.add(a);
                sort(albums, f.get("order"));
                return ok("total", albums.size(), "items", albumItems(s, page(albums, f)));
            }
            case "photo/album_lists": {
                int level = need(s, exists(id), 1);
                List<String> photos = new ArrayList<>();
                for (String p : store.photosOf(id)) if (photoHas(kw, p)) photos.add(p);
                sort(photos, f.get("order"));
                return ok("total", photos.size(), "album", m("id", id, "name", name(id), "description", description(id), "privilege", "" + level),
                        "items", photoItems(s, page(photos, f)));
            }
            case "album/simple_lists": {
                List<Object> items = new ArrayList<>();
                for (String a : store.st.albums.keySet()) if (visible(s, a)) items.add(m("id", a, "name", name(a)));
                return ok("items", items);
            }
            case "album/get":
                exists(id);
                return ok("name", name(id), "description", description(id), "access", access(id));
            case "album/auth": {
                Meta o = store.owner(exists(id), false);
                if (o.password == null || !o.password.equals(f.get("password"))) throw fail(1017, "Wrong password");
                s.auth.add(o);
                return ok();
            }
            case "photo/search": {
                List<String> albums = new ArrayList<>(), photos = new ArrayList<>();
                search(s, store.rootId(), kw, photos, "browse".equals(f.get("api_mode")) ? albums : null);
                if ("album".equals(f.get("api_mode")))
                    for (String a : store.st.albums.keySet()) if (visible(s, a) && has(kw, name(a))) albums.add(a);
                sort(albums, f.get("order"));
                sort(photos, f.get("order"));
                return ok("total", albums.size() + photos.size(), "photo_items", photoItems(s, page(photos, f)), "album_items", albumItems(s, albums));
            }
            case "photo/info": {
                String p = photo(f.get("photo_id"));
                int level = need(s, folderOf(p), 1);
                File file = photoFile(p);
                Map<String, String> x = NasImage.exif(file);
                int[] d = NasImage.size(file);
                return ok("privilege", level, "sess-user-id", s.uid, "exif", m("ApertureValue", decimal(x.get("exif33437")),
                        "DateTime", x.getOrDefault("exif36867", x.getOrDefault("306", mtime(file))), "Duration", "",
                        "ExposureTime", x.getOrDefault("exif33434", ""), "FileName", file.getName(), "FileSize", "" + file.length(),
                        "Flash", x.getOrDefault("exif37385", ""), "FocalLength", decimal(x.get("exif37386")),
                        "GPSLatitude", degrees(x.get("gps2"), x.get("gps1")), "GPSLongitude", degrees(x.get("gps4"), x.get("gps3")),
                        "ImageHeight", d == null ? "" : "" + d[1], "ImageWidth", d == null ? "" : "" + d[0],
                        "ISOSpeedRatings", x.getOrDefault("exif34855", ""), "Manufacturer", x.getOrDefault("271", ""),
                        "Model", x.getOrDefault("272", ""), "Orientation", x.getOrDefault("274", "1"), "WhiteBalance", x.getOrDefault("exif41987", "")),
                        "comment", m("now", "" + System.currentTimeMillis() / 1000, "items", comments(p)), "tag", m("items", tags(p)));
            }
            case "photo/set_description": {
                String p = photo(f.get("photo_id"));
                need(s, folderOf(p), 4);
                store.photo(p).description = f.getOrDefault("description", "");
                return ok();
            }
            case "photo/rename": {
                String p = photo(f.get("photo_id")), name = f.getOrDefault("name", "").trim(), from = store.path(p);
                need(s, folderOf(p), 4);
                File to = new File(photoFile(p).getParentFile(), validName(name));
                if (to.exists()) throw fail(1307, "File already exists");
                Files.move(photoFile(p).toPath(), to.toPath());
                store.moved(from, store.rel(to));
                return ok();
            }
            case "photo/rotate":
                for (String[] pair : pairs(f.get("photo_id"))) {
                    String p = photo(pair[1]);
                    need(s, folderOf(p), 4);
                    if (!NasImage.rotateFile(photoFile(p), num(f.getOrDefault("angle", "90"))))
                        throw fail(1312, "Cannot rotate " + photoFile(p).getName());
                }
                return ok();
            case "comment/add": {
                String p = photo(f.get("photo_id"));
                need(s, folderOf(p), 1);
                NasStore.Comment c = new NasStore.Comment();
                c.comment_id = store.newId();
                c.create_time = "" + System.currentTimeMillis() / 1000;
                c.username = f.getOrDefault("username", "").isEmpty() ? s.user : f.get("username");
                c.email = f.getOrDefault("email", "");
                c.message = f.getOrDefault("message", "");
                store.photo(p).comments.add(c);
                return ok("now", c.create_time, "items", comments(p));
            }
            case "comment/delete": {
                String p = photo(f.get("photo_id"));
                for (NasStore.Comment c : store.photo(p).comments)
                    if (c.comment_id.equals(f.get("comment_id"))) {
                        if (!c.username.equals(s.user)) need(s, folderOf(p), 4);
                        store.photo(p).comments.remove(c);
                        break;
                    }
                return ok("now", "" + System.currentTimeMillis() / 1000, "items", comments(p));
            }
            case "tag/add":
                for (String[] pair : pairs(f.get("photo_id"))) {
                    String p = photo(pair[1]);
                    need(s, folderOf(p), 4);
                    for (JsonElement t : JsonParser.parseString(f.getOrDefault("tag", "[]")).getAsJsonArray()) {
                        if (!store.photo(p).tags.contains(t.getAsString())) store.photo(p).tags.add(t.getAsString());
                        store.st.tags.computeIfAbsent(t.getAsString(), k -> store.newId());
                    }
                }
                return ok();
            case "tag/delete": {
                String p = photo(f.get("photo_id"));
                need(s, folderOf(p), 4);
                store.photo(p).tags.removeIf(t -> store.st.tags.get(t).equals(f.get("tag_id")));
                return ok("items", tags(p));
            }
            case "album/add":
                return addAlbum(s, f);
            case "album/edit":
                for (String a : list(id)) editAlbum(s, exists(a), f);
                return ok();
            case "album/set_cover":
                need(s, exists(id), 4);
                store.st.covers.put(id, photo(f.get("photo_id")));
                return ok();
            case "user/get_privilege": {
                Map<String, Integer> pm = id == null ? null : store.owner(exists(id), true).priv;
                List<Object> items = new ArrayList<>();
                users().forEach((u, uid) -> {
                    int p = pm == null ? 0 : pm.getOrDefault(uid, 0);
                    items.add(m("uid", Integer.parseInt(uid), "name", u, "description", "", "Browse", p >= 1, "Upload", p >= 2, "Admin", p >= 4));
                });
                return ok("items", items);
            }
            case "photo/item_delete_v2":
                return delete(s, f);
            case "photo/item_copy_v2":
            case "photo/item_move_v2":
            case "photo/item_copy_album_v2":
            case "photo/item_move_album_v2":
                return copyMove(s, f, api.contains("move"));
            case "photo/action_status": {
                Job j = jobs.get(f.getOrDefault("token", ""));
                if (j == null) throw fail(1313, "Job does not exist");
                if (j.error != null) return j.error;
                return j.finished ? ok("status", "finished", "progress", "100") : ok("status", "running", "progress", "" + j.done * 100 / j.total);
            }
            default:
                if (api.startsWith("share/ticket/")) {
                    String a = api.substring(api.lastIndexOf('/') + 1);
                    need(s, exists(a), 1);
                    String ticket = hex(8);
                    store.st.shares.put(ticket, a);
                    return ok("url", "", "url_LAN", "http://" + ex.getRequestHeaders().getFirst("Host") + "/photo-gallery/share/" + ticket);
                }
                throw fail(1312, "Unknown call " + api);
        }
    }

    private void search(Session s, String folder, String kw, List<String> photos, List<String> folders) {
        if (priv(s, folder) > 0) for (String p : store.photosOf(folder)) if (photoHas(kw, p)) photos.add(p);
        for (String d : store.children(store.path(folder), true)) {
            String id = store.id(d);
            if (folders != null && visible(s, id) && has(kw, new File(d).getName())) folders.add(id);
            search(s, id, kw, photos, folders);
        }
    }

    private static String validName(String name) {
        if (name.isEmpty() || name.equals(".") || name.equals("..") || name.contains("/") || name.contains("\\"))
            throw fail(1312, "Invalid name");
        return name;
    }

    private static String decimal(String rational) {
        if (rational == null) return "";
        String[] r = rational.split("/");
        double v = Double.parseDouble(r[0]) / Double.parseDouble(r[1]);
        return v == Math.rint(v) ? "" + (long) v : String.format(java.util.Locale.ROOT, "%.1f", v);
    }

    private static String degrees(String dms, String ref) {
        if (dms == null) return "";
        double v = 0, k = 1;
        for (String r : dms.split(",")) {
            String[] nd = r.split("/");
            v += Double.parseDouble(nd[0]) / Double.parseDouble(nd[1]) / k;
            k *= 60;
        }
        return String.valueOf("S".equals(ref) || "W".equals(ref) ? -v : v);
    }

    private Object addAlbum(Session s, Map<String, String> f) {
        String parent = f.get("album_id"), name = validName(f.getOrDefault("name", "").trim());
        Meta m = new Meta();
        m.description = f.getOrDefault("description", "");
        m.access = f.getOrDefault("access", "").isEmpty() ? "Private" : f.get("access");
        m.password = f.getOrDefault("password", "");
        m.priv = privs(f.get("privilege"));
        if (parent != null && !parent.isEmpty()) { // a folder in a folder
            if (!store.isFolder(parent)) throw fail(1301, "Album does not exist");
            need(s, parent, 2);
            File d = new File(store.file(store.path(parent)), name);
            if (d.exists()) throw fail(1202, "Album already exists");
            d.mkdirs();
            String id = store.id(store.rel(d));
            store.st.folders.put(id, m);
            return ok("id", id);
        }
        for (Meta a : store.st.albums.values()) if (a.name.equalsIgnoreCase(name)) throw fail(1202, "Album already exists");
        File d = new File(store.photos, name);
        if (d.exists()) throw fail(1202, "Album already exists");
        d.mkdirs();
        if (m.priv == null && !s.admin) m.priv = new HashMap<>(Map.of(s.uid, 4));
        Meta folder = GSON.fromJson(GSON.toJson(m), Meta.class);
        store.st.folders.put(store.id(name), folder);
        m.name = name;
        m.folder = name;
        String id = store.newId();
        store.st.albums.put(id, m);
        return ok("id", id);
    }

    private void editAlbum(Session s, String id, Map<String, String> f) throws IOException {
        need(s, id, 4);
        Meta album = store.st.albums.get(id);
        String dir = store.dir(id), name = f.getOrDefault("name", "").trim();
        if (album != null) album.name = name.isEmpty() ? album.name : name;
        else if (!name.isEmpty() && !dir.isEmpty() && !name.equals(new File(dir).getName())) {
            File to = new File(store.file(dir).getParentFile(), validName(name));
            if (to.exists()) throw fail(1212, "Album already exists");
            Files.move(store.file(dir).toPath(), to.toPath());
            store.moved(dir, dir = store.rel(to));
        }
        List<Meta> targets = new ArrayList<>(List.of(store.folderMeta(store.id(dir))));
        if (album != null) targets.add(album);
        for (Meta m : targets) {
            if (f.containsKey("description")) m.description = f.get("description");
            if (!f.getOrDefault("access", "").isEmpty()) m.access = f.get("access");
            if (f.containsKey("passwd")) m.password = f.get("passwd");
            if (!f.getOrDefault("privilege", "").isEmpty()) m.priv = privs(f.get("privilege"));
        }
        if ("YES".equalsIgnoreCase(f.get("child")))
            for (Map.Entry<String, Meta> e : new ArrayList<>(store.st.folders.entrySet())) {
                String p = store.path(e.getKey());
                if (p != null && p.startsWith(dir.isEmpty() ? "" : dir + "/") && !p.equals(dir)) {
                    e.getValue().access = e.getValue().password = null;
                    e.getValue().priv = null;
                }
            }
    }

    private Object upload(HttpExchange ex, Session s, Map<String, String> q) throws IOException {
        String id = q.get("album_id");
        File f;
        synchronized (store) {
            String dir = store.dir(exists(id));
            need(s, id, 2);
            store.file(dir).mkdirs();
            f = NasStore.unique(store.file(dir), validName(new File(q.getOrDefault("name", "")).getName()));
            f.createNewFile();
        }
        try (InputStream in = ex.getRequestBody()) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            f.delete();
            throw e;
        }
        synchronized (store) {
            String photo = store.id(store.rel(f));
            store.save();
            return ok("album_id", id, "photo_id", photo);
        }
    }

    // ---- delete, copy and move: jobs with a token (photo/action_status) ----

    private String job(int total, java.util.function.Consumer<Job> body) {
        Job j = new Job();
        j.total = Math.max(1, total);
        String token = hex(8);
        jobs.put(token, j);
        worker.execute(() -> {
            try {
                body.accept(j);
            } catch (Fail e) {
                j.error = err(e.code, e.getMessage());
            } catch (RuntimeException e) {
                j.error = err(1312, String.valueOf(e.getCause() != null ? e.getCause() : e));
            } finally {
                j.finished = true;
            }
        });
        return token;
    }

    private void step(Job j, Step op) {
        synchronized (store) {
            try {
                op.run();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            } finally {
                store.save();
            }
        }
        j.done++;
    }

    private Object delete(Session s, Map<String, String> f) {
        List<String[]> photos = pairs(f.get("photo_id"));
        List<String> albums = list(f.get("album_items"));
        return ok("token", job(photos.size() + albums.size(), j -> {
            for (String a : albums) step(j, () -> {
                if (store.st.albums.containsKey(a)) {
                    need(s, a, 4);
                    store.st.albums.remove(a);
                } else if (store.isFolder(a)) {
                    need(s, a, 4);
                    String path = store.path(a);
                    if (path.isEmpty()) throw fail(1017, "Permission denied");
                    NasStore.deleteTree(store.file(path));
                    store.forget(path);
                }
            });
            for (String[] p : photos) step(j, () -> {
                if (!store.isPhoto(p[1])) return;
                need(s, folderOf(p[1]), 4);
                String path = store.path(p[1]);
                Files.delete(photoFile(p[1]).toPath());
                store.forget(path);
            });
        }));
    }

    private Object copyMove(Session s, Map<String, String> f, boolean move) {
        String dst = exists(f.get("dst_album_id")), dstDir = store.dir(dst), force = f.getOrDefault("force", "2");
        need(s, dst, 2);
        List<String[]> photos = pairs(f.get("photo_id"));
        List<String> albums = list(f.get("album_items"));
        for (String[] p : photos) {
            photo(p[1]);
            if (p[0].equals(dst) || NasStore.parent(store.path(p[1])).equals(dstDir)) throw fail(1308, "Destination is the source");
            if (move) need(s, folderOf(p[1]), 4);
        }
        for (String a : albums) {
            String dir = store.dir(exists(a));
            if (a.equals(dst) || (dstDir + "/").startsWith(dir + "/") || NasStore.parent(dir).equals(dstDir) && !store.st.albums.containsKey(a))
                throw fail(1308, "Destination is the source");
            if (move) need(s, a, 4);
        }
        return ok("token", job(photos.size() + albums.size(), j -> {
            for (String[] p : photos) step(j, () -> put(store.path(p[1]), dstDir, move, force));
            for (String a : albums) step(j, () -> {
                if (store.st.albums.containsKey(a)) { // an album-mode album: its photos, and on move the album
                    for (String p : store.photosOf(a)) put(store.path(p), dstDir, move, force);
                    if (move) store.st.albums.remove(a);
                } else put(store.path(a), dstDir, move, force);
            });
        }));
    }

    /** Copies or moves a file or folder into a folder; a clash is overwritten (force 1) or renamed (force 2). */
    private void put(String from, String dstDir, boolean move, String force) throws IOException {
        File src = store.file(from), dir = store.file(dstDir), to = new File(dir, src.getName());
        if (to.exists()) {
            if ("2".equals(force)) to = NasStore.unique(dir, src.getName());
            else if ("1".equals(force)) {
                NasStore.deleteTree(to);
                store.forget(store.rel(to));
            } else throw fail(1307, "Already exists");
        }
        if (move) {
            Files.move(src.toPath(), to.toPath());
            store.moved(from, store.rel(to));
        } else {
            NasStore.copyTree(src.toPath(), to.toPath());
            store.id(store.rel(to));
        }
    }

    // ---- images ----

    private void image(HttpExchange ex, String api, Map<String, String> q) throws IOException {
        q.putAll(decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), true));
        File f;
        synchronized (store) {
            f = photoFile(api.substring(api.lastIndexOf('/') + 1));
        }
        if (f == null) {
            bytes(ex, 404, "text/plain", new byte[0], null);
            return;
        }
        String size = q.getOrDefault("size", "M").toUpperCase();
        if (size.equals("O") || f.getName().toLowerCase().endsWith(".gif") && !size.equals("M")) {
            file(ex, f, size.equals("O") ? "" + NasImage.orientation(NasImage.exif(f)) : "1");
            return;
        }
        int max = size.equals("XL") ? 1920 : size.equals("L") ? 1280 : 400;
        String key = f.getPath() + "|" + f.lastModified() + "|" + max;
        byte[] b = thumbs.get(key);
        if (b == null) {
            BufferedImage img = NasImage.read(f);
            if (img == null) {
                bytes(ex, 415, "text/plain", new byte[0], null);
                return;
            }
            thumbs.put(key, b = NasImage.thumbnail(img, max));
        }
        bytes(ex, 200, "image/jpeg", b, "1");
    }

    private void sharePage(HttpExchange ex, String ticket) throws IOException {
        StringBuilder h = new StringBuilder("<html><body>");
        synchronized (store) {
            String a = store.st.shares.get(ticket);
            if (a != null && store.dir(a) != null) for (String p : store.photosOf(a))
                h.append("<img src=\"").append(API).append("photo/image/").append(folderOf(p)).append('/').append(p).append("?size=L\">");
        }
        bytes(ex, 200, "text/html", h.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8), null);
    }
}
