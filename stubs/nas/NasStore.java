// Stand-in for the NAS app "Photo Gallery" (outside code): its store. The photos are the files under
// <root>/photos (each folder a browse-mode album); <root>/state.json keeps what files cannot hold:
// stable ids, album-mode albums (each kept in a folder: its members are that folder's files), access,
// passwords, privileges, covers, descriptions, comments and tags.
package nas;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

class NasStore {
    static final Pattern MEDIA = Pattern.compile("(?i).+\\.(jpe?g|png|gif|bmp|webp|heic|tiff?|dng|arw|cr2|crw|dcr|erf"
            + "|k25|kdc|mef|mos|mrw|nef|nrw|orf|pef|ppm|raf|raw|rw2|sr2|srf|srw|x3f|3fr|mp4|mkv|mov|m4v|3gp|3g2|avi|flv"
            + "|mpe?g|wmv|asf|m2t|m2ts|mts|ts|vob|divx|webm)");
    static final Pattern VIDEO = Pattern.compile("(?i).+\\.(mp4|mkv|mov|m4v|3gp|3g2|avi|flv|mpe?g|wmv|asf|m2t|m2ts|mts|ts|vob|divx|webm)");

    /** Settings of a folder (null fields are inherited from its parent) or of an album-mode album. */
    static class Meta {
        String name, description = "", access, password, folder;
        Map<String, Integer> priv;
    }

    static class Comment {
        String comment_id, create_time, username, email, message;
    }

    static class Photo {
        String description = "";
        List<String> tags = new ArrayList<>();
        List<Comment> comments = new ArrayList<>();
    }

    static class State {
        int next = 1;
        Map<String, String> ids = new TreeMap<>();            // path under photos/ -> id ("" = root)
        Map<String, Meta> folders = new HashMap<>();           // folder id -> settings
        Map<String, Meta> albums = new LinkedHashMap<>();      // album id -> album
        Map<String, Photo> photos = new HashMap<>();           // photo id -> description, tags, comments
        Map<String, String> covers = new HashMap<>();          // album/folder id -> photo id
        Map<String, String> tags = new TreeMap<>();            // tag name -> tag id
        Map<String, String> shares = new HashMap<>();          // ticket -> album id
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    final File photos, stateFile;
    State st;
    private final Map<String, String> paths = new HashMap<>(); // id -> path

    NasStore(File root) throws IOException {
        photos = new File(root, "photos");
        stateFile = new File(root, "state.json");
        photos.mkdirs();
        boolean fresh = !stateFile.exists();
        st = fresh ? new State() : GSON.fromJson(Files.readString(stateFile.toPath()), State.class);
        st.ids.forEach((p, id) -> paths.put(id, p));
        String root0 = id("");
        if (fresh) {
            Meta m = new Meta();
            m.access = "Public";
            st.folders.put(root0, m);
            for (String d : children("", true)) { // each top-level folder starts as an album
                Meta a = new Meta();
                a.name = new File(d).getName();
                a.folder = d;
                a.access = "Public";
                st.albums.put(newId(), a);
            }
        }
        save();
    }

    synchronized void save() {
        try {
            Files.writeString(stateFile.toPath(), GSON.toJson(st), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    String newId() {
        return String.valueOf(st.next++);
    }

    /** The id of a path under photos/, given on first sight. */
    String id(String path) {
        String id = st.ids.get(path);
        if (id == null) {
            id = newId();
            st.ids.put(path, id);
            paths.put(id, path);
        }
        return id;
    }

    String rootId() {
        return id("");
    }

    /** The path of an existing file or folder id, else null. */
    String path(String id) {
        String p = id == null ? null : paths.get(id);
        if (p != null && !file(p).exists()) {
            forget(p);
            return null;
        }
        return p;
    }

    File file(String path) {
        return path.isEmpty() ? photos : new File(photos, path);
    }

    boolean isFolder(String id) {
        String p = path(id);
        return p != null && file(p).isDirectory();
    }

    boolean isPhoto(String id) {
        String p = path(id);
        return p != null && file(p).isFile();
    }

    static String parent(String path) {
        int i = path.lastIndexOf('/');
        return i < 0 ? "" : path.substring(0, i);
    }

    static String child(String dir, String name) {
        return dir.isEmpty() ? name : dir + "/" + name;
    }

    /** Sub-folders (dirs) or media files of a folder, by name. */
    List<String> children(String dir, boolean dirs) {
        File[] fs = file(dir).listFiles();
        List<String> r = new ArrayList<>();
        if (fs == null) return r;
        Arrays.sort(fs);
        for (File f : fs)
            if (!f.getName().startsWith(".") && (dirs ? f.isDirectory() : f.isFile() && MEDIA.matcher(f.getName()).matches()))
                r.add(child(dir, f.getName()));
        return r;
    }

    /** The folder of a folder id or of an album id, else null. */
    String dir(String id) {
        Meta a = st.albums.get(id);
        return a != null ? a.folder : isFolder(id) ? path(id) : null;
    }

    /** Photo ids of a folder or album: the files in its folder. */
    List<String> photosOf(String id) {
        String dir = dir(id);
        List<String> r = new ArrayList<>();
        if (dir != null && file(dir).isDirectory())
            for (String p : children(dir, false)) r.add(id(p));
        return r;
    }

    /** Settings that hold `field` for a folder or album: the album, else the nearest folder up that sets it. */
    Meta owner(String id, boolean priv) {
        Meta a = st.albums.get(id);
        if (a != null) return a;
        for (String p = path(id); p != null; p = p.isEmpty() ? null : parent(p)) {
            Meta m = st.folders.get(id(p));
            if (m != null && (priv ? m.priv != null : m.access != null)) return m;
        }
        return st.folders.get(rootId());
    }

    Meta folderMeta(String id) {
        return st.folders.computeIfAbsent(id, k -> new Meta());
    }

    Photo photo(String id) {
        return st.photos.computeIfAbsent(id, k -> new Photo());
    }

    /** Re-keys a moved or renamed file or folder (and all below it) so that its ids stay. */
    void moved(String from, String to) {
        Map<String, String> moving = new HashMap<>();
        st.ids.forEach((p, id) -> {
            if (p.equals(from) || p.startsWith(from + "/")) moving.put(p, id);
        });
        st.ids.keySet().removeAll(moving.keySet());
        moving.forEach((p, id) -> {
            st.ids.put(to + p.substring(from.length()), id);
            paths.put(id, to + p.substring(from.length()));
        });
        for (Meta a : st.albums.values())
            if (a.folder.equals(from) || a.folder.startsWith(from + "/")) a.folder = to + a.folder.substring(from.length());
    }

    /** Drops the ids of a removed file or folder and all below it. */
    void forget(String path) {
        for (String p : new ArrayList<>(st.ids.keySet()))
            if (!path.isEmpty() && (p.equals(path) || p.startsWith(path + "/"))) {
                String id = st.ids.remove(p);
                paths.remove(id);
                st.photos.remove(id);
                st.folders.remove(id);
            }
        st.albums.values().removeIf(a -> !path.isEmpty() && (a.folder.equals(path) || a.folder.startsWith(path + "/")));
    }

    /** A free name in a folder: "a.jpg", then "a (1).jpg", "a (2).jpg"... */
    static File unique(File dir, String name) {
        File f = new File(dir, name);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; f.exists(); i++) f = new File(dir, base + " (" + i + ")" + ext);
        return f;
    }

    static void deleteTree(File f) throws IOException {
        if (f.isDirectory()) for (File c : f.listFiles()) deleteTree(c);
        Files.deleteIfExists(f.toPath());
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (var s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else Files.copy(p, t);
            }
        }
    }

    String rel(File f) {
        return photos.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
    }
}
