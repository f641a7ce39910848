/*
 * Runs a NasServer over a temporary photo folder and checks its gallery API end to end over real
 * HTTP: login and sessions, listing and paging, password albums, uploads, copy, move and delete
 * jobs, and image orientation. setUp builds Trip with two JPEGs and a Day1 subfolder holding one
 * JPEG tagged with orientation 6, then writes the accounts file, starts the server and logs in as
 * admin. tearDown stops the server after each test, so every test starts from the same tree. The
 * helpers send requests the way the app does: form values URL-encoded twice and the session
 * returned as a Cookie header. Album and photo ids are never hard-coded; they are always read back
 * from listings.
 */
package nas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NasServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private NasServer server;
    private File photos;
    private String admin;

    @Before
    public void setUp() throws IOException {
        File root = tmp.getRoot();
        photos = new File(root, "photos");
        new File(photos, "Trip/Day1").mkdirs();
        jpeg(new File(photos, "Trip/a.jpg"), 1);
        jpeg(new File(photos, "Trip/b.jpg"), 1);
        jpeg(new File(photos, "Trip/Day1/c.jpg"), 6);
        // Only admin is listed under admins, so alice is the ordinary account whose write and
        // locked-album requests the tests expect to be refused with 1017.
        Files.writeString(new File(root, "nas.properties").toPath(), "account.admin=admin\naccount.alice=secret\nadmins=admin\n");
        // Port 0 makes the server take a free port, and getBaseUrl supplies the address that every
        // helper builds on.
        server = NasServer.start(root, 0);
        admin = login("admin", "admin");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginGivesSessionCookieAndWrongPasswordIsRefused() throws IOException {
        HttpURLConnection c = open("user/login", null, form("account", "admin", "password", "wrong", "extra_info", "true"));
        // A refused login sets no cookie and reports error code 5002 in a body that still arrives
        // with HTTP 200.
        assertNull(c.getHeaderField("Set-Cookie"));
        assertEquals(5002, json(c).getAsJsonObject("error").get("code").getAsInt());

        c = open("user/login", null, form("account", "admin", "password", "admin", "extra_info", "true"));
        // The session cookie is PHPSESSID set to 32 hex digits with path /. The login helper keeps
        // only the part before the first semicolon.
        assertTrue(c.getHeaderField("Set-Cookie").matches("PHPSESSID=[0-9a-f]{32}; path=/"));
        // Admin gets user id 999 and alice gets 1000. After logout, polling reports -1 with code
        // 5000, the same code that a request with no cookie gets.
        assertEquals("999", json(c).get("sess-user-id").getAsString());
        String alice = login("alice", "secret");
        assertEquals("1000", post("polling", alice).get("sess-user-id").getAsString());
        post("user/logout", alice);
        JsonObject gone = post("polling", alice);
        assertEquals("-1", gone.get("sess-user-id").getAsString());
        assertEquals(5000, gone.getAsJsonObject("error").get("code").getAsInt());
        assertEquals(5000, post("album/tree_lists", null).getAsJsonObject("error").get("code").getAsInt());
    }

    @Test
    public void folderListingCountsAlbumsAndPhotosAndDecodesFormValuesTwice() throws IOException {
        // With no album_id the listing is of the photo root, and path.id starts with the root's
        // id. Limit 0 returns every item.
        JsonObject root = post("album/tree_lists", admin, "start", "0", "limit", "0", "order", "name_asc", "keyword", "");
        String rootId = root.getAsJsonObject("path").getAsJsonArray("id").get(0).getAsString();
        JsonObject trip = root.getAsJsonArray("album_items").get(0).getAsJsonObject();
        assertEquals("Trip", trip.get("name").getAsString());
        // photos counts only Trip's direct files (a.jpg and b.jpg), not c.jpg in Day1. have_son is
        // true because Day1 exists.
        assertEquals("2", trip.get("photos").getAsString());
        assertEquals("true", trip.get("have_son").getAsString());

        JsonObject all = post("album/tree_lists", admin, "album_id", trip.get("id").getAsString(), "start", "0", "limit", "0", "order", "name_desc");
        // total counts Day1 plus the two photos, giving 3. name_desc puts b.jpg before a.jpg, and
        // here sess-user-id comes back as a number.
        assertEquals(3, all.get("total").getAsInt());
        assertEquals(999, all.get("sess-user-id").getAsInt());
        // path.id runs from the root down to the album being listed.
        assertEquals("[\"" + rootId + "\",\"" + trip.get("id").getAsString() + "\"]", all.getAsJsonObject("path").get("id").toString());
        JsonArray items = all.getAsJsonArray("photo_items");
        assertEquals("b.jpg", items.get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(2, items.size());
        // With limit 1 the total stays 3 but one album and one photo come back, so the limit is
        // not shared between the two lists.
        JsonObject one = post("album/tree_lists", admin, "album_id", trip.get("id").getAsString(), "start", "0", "limit", "1", "order", "name_asc");
        assertEquals(3, one.get("total").getAsInt());
        assertEquals(1, one.getAsJsonArray("album_items").size());
        assertEquals(1, one.getAsJsonArray("photo_items").size());

        // Under name_desc, index 1 is a.jpg. The text holds %, &, + and quotes, each of which
        // would break a form decoded only once. Finding it by "50% off" and reading it back
        // unchanged shows the server decodes twice.
        String a = items.get(1).getAsJsonObject().get("id").getAsString(), text = "50% off & a+b = [\"c\"]";
        assertTrue(post("photo/set_description", admin, "album_id", trip.get("id").getAsString(), "photo_id", a, "description", text)
                .get("success").getAsBoolean());
        JsonObject found = post("photo/search", admin, "keyword", "50% off", "start", "0", "limit", "1000", "order", "name_asc", "api_mode", "album");
        assertEquals(text, found.getAsJsonArray("photo_items").get(0).getAsJsonObject().get("description").getAsString());
    }

    @Test
    public void passwordAlbumIsRefusedUntilAuthorized() throws IOException {
        // The password contains &, + and %, so it only matches if both encoding layers are undone.
        // The album is created under the root.
        String id = post("album/add", admin, "album_id", rootId(), "uuid", "u", "name", "Secret", "description", "", "access", "Password",
                "password", "p&w+1%", "privilege", "").get("id").getAsString();
        String alice = login("alice", "secret");
        // Before authorizing, alice can see the album with privilege 0 but gets 1017 on opening
        // it. A prefix of the password fails, the exact one succeeds, and afterwards the same
        // session lists it with privilege 1.
        JsonObject seen = post("album/tree_lists", alice, "start", "0", "limit", "0").getAsJsonArray("album_items").get(0).getAsJsonObject();
        assertEquals("Password", seen.get("access").getAsString());
        assertEquals("0", seen.get("privilege").getAsString());
        assertEquals(1017, post("album/tree_lists", alice, "album_id", id).getAsJsonObject("error").get("code").getAsInt());
        assertFalse(post("album/auth", alice, "album_id", id, "password", "p&w").get("success").getAsBoolean());
        assertTrue(post("album/auth", alice, "album_id", id, "password", "p&w+1%").get("success").getAsBoolean());
        assertEquals("1", post("album/tree_lists", alice, "album_id", id).get("privilege").getAsString());
    }

    @Test
    public void uploadIsStoredAndListed() throws IOException {
        String trip = tripId();
        byte[] bytes = Files.readAllBytes(new File(photos, "Trip/a.jpg").toPath());
        // Uploading a name that already exists stores the file as "a (1).jpg" instead of
        // overwriting a.jpg. The keyword "(1)" finds exactly that upload.
        JsonObject up = upload(admin, trip, "a.jpg", bytes);
        assertEquals(trip, up.get("album_id").getAsString());
        assertTrue(new File(photos, "Trip/a (1).jpg").exists());
        JsonObject list = post("photo/album_lists", admin, "album_id", trip, "keyword", "(1)", "start", "0", "limit", "100", "order", "name_asc");
        assertEquals(up.get("photo_id").getAsString(), list.getAsJsonArray("items").get(0).getAsJsonObject().get("id").getAsString());
        // The error codes are 5000 with no session, 1301 for an album id that does not exist, and
        // 1017 for alice, who is not an admin.
        assertEquals(5000, upload(null, trip, "x.jpg", bytes).getAsJsonObject("error").get("code").getAsInt());
        assertEquals(1301, upload(admin, "9999", "x.jpg", bytes).getAsJsonObject("error").get("code").getAsInt());
        assertEquals(1017, upload(login("alice", "secret"), trip, "x.jpg", bytes).getAsJsonObject("error").get("code").getAsInt());
    }

    @Test
    public void copyMoveAndDeleteRunAsJobsWithToken() throws Exception {
        String trip = tripId(), day1 = folderId(trip), a = photoId(trip, "a.jpg"), b = photoId(trip, "b.jpg");
        // photo_id is a bracketed list of [album, photo] pairs. Copy starts a job whose token the
        // status helper polls, and the source file stays in place.
        assertEquals("finished", status(post("photo/item_copy_v2", admin, "dst_album_id", day1, "force", "2",
                "photo_id", "[[" + trip + "," + a + "]]", "album_items", "")).get("status").getAsString());
        assertTrue(new File(photos, "Trip/a.jpg").exists() && new File(photos, "Trip/Day1/a.jpg").exists());
        status(post("photo/item_move_album_v2", admin, "dst_album_id", day1, "force", "2", "photo_id", "[[" + trip + "," + a + "]]", "album_items", ""));
        // Moving a.jpg into Day1, which already holds the copy, renames it "a (1).jpg", and the
        // moved photo keeps its old id.
        assertTrue(new File(photos, "Trip/Day1/a (1).jpg").exists() && !new File(photos, "Trip/a.jpg").exists());
        assertEquals(a, photoId(day1, "a (1).jpg"));
        // Copying into the photo's own album fails at once with 1308 and starts no job.
        assertEquals(1308, post("photo/item_copy_v2", admin, "dst_album_id", trip, "force", "2", "photo_id", "[[" + trip + "," + b + "]]",
                "album_items", "").getAsJsonObject("error").get("code").getAsInt());

        String alice = login("alice", "secret");
        // Alice's delete still starts a job. The 1017 appears in the job status, which the helper
        // reads with admin's session.
        JsonObject refused = status(post("photo/item_delete_v2", alice, "album_items", "", "photo_id", "[[" + trip + "," + b + "]]"));
        assertEquals(1017, refused.getAsJsonObject("error").get("code").getAsInt());
        // Naming Day1 in album_items makes this one job remove both b.jpg and the whole Day1
        // folder.
        status(post("photo/item_delete_v2", admin, "album_items", day1, "photo_id", "[[" + trip + "," + b + "]]"));
        assertFalse(new File(photos, "Trip/b.jpg").exists() || new File(photos, "Trip/Day1").exists());
        // An unknown token gives 1313.
        assertEquals(1313, post("photo/action_status", admin, "token", "nope").getAsJsonObject("error").get("code").getAsInt());
    }

    @Test
    public void imagesComeUprightWithOrientationHeader() throws IOException {
        String day1 = folderId(tripId()), c = photoId(day1, "c.jpg");
        JsonObject item = post("album/tree_lists", admin, "album_id", day1).getAsJsonArray("photo_items").get(0).getAsJsonObject();
        // c.jpg is stored at 800x600 with orientation 6. The listing reports dimX 600, the width
        // after the orientation is applied, along with the tag itself.
        assertEquals("600", item.get("dimX").getAsString());
        assertEquals("6", item.get("orientation").getAsString());

        // The m thumbnail is already upright, so the server sends Orientation 1. Its 300x400 size
        // is the upright 600x800 halved.
        HttpURLConnection thumb = (HttpURLConnection) new URL(server.getBaseUrl() + "/photo-gallery/api/photo/image/" + day1 + "/" + c
                + "?size=m&mtime=" + item.get("mtime").getAsString()).openConnection();
        assertEquals("1", thumb.getHeaderField("Orientation"));
        BufferedImage img = ImageIO.read(thumb.getInputStream());
        assertEquals(300, img.getWidth());
        assertEquals(400, img.getHeight());
        assertTrue((img.getRGB(150, 5) & 0xff0000) > 0xc00000); // the left (red) half turned to the top

        // Size O returns the file's exact bytes with the original orientation 6 in the header,
        // leaving rotation to the client.
        HttpURLConnection original = open("photo/image/" + day1 + "/" + c, admin, form("size", "O", "mtime", "1"));
        assertEquals("6", original.getHeaderField("Orientation"));
        assertEquals(new File(photos, "Trip/Day1/c.jpg").length(), original.getInputStream().readAllBytes().length);

        // Rotating by 90 makes dimX 800 and raises mtime, so image URLs that carry mtime change
        // after the rotation.
        post("photo/rotate", admin, "photo_id", "[[" + day1 + "," + c + "]]", "angle", "90");
        JsonObject turned = post("album/tree_lists", admin, "album_id", day1).getAsJsonArray("photo_items").get(0).getAsJsonObject();
        assertEquals("800", turned.get("dimX").getAsString());
        assertTrue(Long.parseLong(turned.get("mtime").getAsString()) > Long.parseLong(item.get("mtime").getAsString()));
    }

    // ---- helpers: requests as the app sends them (form values URL-encoded twice) ----

    private static void jpeg(File f, int orientation) throws IOException {
        // Left half red and right half blue, so the thumbnail check can tell which edge ended up
        // on top.
        BufferedImage img = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 600; y++) for (int x = 0; x < 800; x++) img.setRGB(x, y, x < 400 ? 0xff0000 : 0x0000ff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        // The Exif segment is spliced in just after the first two bytes of the encoded JPEG. Its
        // length field, 8 plus the block, counts its own two bytes, the six-byte signature and the
        // block.
        byte[] j = out.toByteArray(), tiff = {'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0, 0, 0, 0, 0};
        try (OutputStream o = Files.newOutputStream(f.toPath())) {
            o.write(j, 0, 2);
            o.write(new byte[] {(byte) 0xff, (byte) 0xe1, 0, (byte) (8 + tiff.length), 'E', 'x', 'i', 'f', 0, 0});
            o.write(tiff);
            o.write(j, 2, j.length - 2);
        }
    }

    /**
     * Keys are sent raw and values are encoded twice, with "+" turned into %20 between the passes.
     * For example, "a b" becomes "a+b", then "a%20b", then "a%2520b". Pairs are read two at a
     * time, so kv must have even length, and no arguments gives an empty body.
     */
    private static String form(String... kv) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2)
            b.append(i > 0 ? "&" : "").append(kv[i]).append('=')
                    .append(URLEncoder.encode(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8).replace("+", "%20"), StandardCharsets.UTF_8));
        return b.toString();
    }

    /**
     * Every call is a POST. A byte[] body is sent raw for uploads, and anything else is sent as
     * UTF-8 text. Status 200 is required even for refusals, because API errors travel in the JSON
     * body.
     */
    private HttpURLConnection open(String api, String cookie, Object body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/photo-gallery/api/" + api).openConnection();
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        return c;
    }

    private static JsonObject json(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private JsonObject post(String api, String cookie, String... kv) throws IOException {
        return json(open(api, cookie, form(kv)));
    }

    private JsonObject upload(String cookie, String album, String name, byte[] bytes) throws IOException {
        // The album id and file name go in the query string, with the name encoded only once,
        // while the photo bytes are the whole body.
        return json(open("photo/upload?album_id=" + album + "&name=" + URLEncoder.encode(name, StandardCharsets.UTF_8), cookie, bytes));
    }

    private String login(String account, String password) throws IOException {
        // Returns only "PHPSESSID=…", ready to pass back as the Cookie header.
        return open("user/login", null, form("account", account, "password", password, "extra_info", "true")).getHeaderField("Set-Cookie").split(";")[0];
    }

    /**
     * Polls every 20 ms until the job fails or reports finished. After about 101 polls it returns
     * the last status as it stands, so callers assert on the result themselves.
     */
    private JsonObject status(JsonObject started) throws Exception {
        for (int i = 0; ; i++) {
            JsonObject s = post("photo/action_status", admin, "token", started.get("token").getAsString());
            if (!s.get("success").getAsBoolean() || "finished".equals(s.get("status").getAsString()) || i > 100) return s;
            Thread.sleep(20);
        }
    }

    private String rootId() throws IOException {
        return post("album/tree_lists", admin).getAsJsonObject("path").getAsJsonArray("id").get(0).getAsString();
    }

    private String tripId() throws IOException {
        // Relies on Trip being the first album under the root.
        return post("album/tree_lists", admin).getAsJsonArray("album_items").get(0).getAsJsonObject().get("id").getAsString();
    }

    private String folderId(String parent) throws IOException {
        return post("album/tree_lists", admin, "album_id", parent).getAsJsonArray("album_items").get(0).getAsJsonObject().get("id").getAsString();
    }

    private String photoId(String folder, String name) throws IOException {
        // Matches on exact file name and returns null when nothing matches.
        for (var e : post("album/tree_lists", admin, "album_id", folder).getAsJsonArray("photo_items"))
            if (e.getAsJsonObject().get("name").getAsString().equals(name)) return e.getAsJsonObject().get("id").getAsString();
        return null;
    }
}
