// Stand-in for the NAS app "Photo Gallery" (outside code): image work with javax.imageio — EXIF tags,
// sizes, thumbnails turned upright, and rotating the pixels of a file.
package nas;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

final class NasImage {
    private static final Map<String, int[]> SIZES = new ConcurrentHashMap<>();

    private NasImage() {}

    /** EXIF tags by number ("274"), sub-IFD tags prefixed "exif"/"gps"; empty when there are none. */
    static Map<String, String> exif(File f) {
        Map<String, String> r = new HashMap<>();
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = in.readNBytes(1 << 17);
            int t = -1;
            if (b.length > 8 && (b[0] == 'I' && b[1] == 'I' || b[0] == 'M' && b[1] == 'M')) t = 0;
            else for (int i = 2; i + 10 < b.length && (b[i] & 0xff) == 0xff; i += 2 + ((b[i + 2] & 0xff) << 8 | b[i + 3] & 0xff)) {
                if ((b[i + 1] & 0xff) == 0xe1 && new String(b, i + 4, 4, StandardCharsets.ISO_8859_1).equals("Exif")) {
                    t = i + 10;
                    break;
                }
            }
            if (t < 0) return r;
            ByteBuffer bb = ByteBuffer.wrap(b, t, b.length - t).slice().order(b[t] == 'I' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
            ifd(bb, bb.getInt(4), r, "");
        } catch (IOException | RuntimeException e) {
            // no readable EXIF
        }
        return r;
    }

    private static void ifd(ByteBuffer bb, int off, Map<String, String> r, String prefix) {
        int n = bb.getShort(off) & 0xffff;
        for (int i = 0; i < n; i++) {
            int e = off + 2 + 12 * i, tag = bb.getShort(e) & 0xffff, type = bb.getShort(e + 2) & 0xffff, cnt = bb.getInt(e + 4);
            int unit = type == 3 ? 2 : type == 4 || type == 9 ? 4 : type == 5 || type == 10 ? 8 : 1;
            int v = unit * cnt <= 4 ? e + 8 : bb.getInt(e + 8);
            if (prefix.isEmpty() && (tag == 0x8769 || tag == 0x8825)) {
                ifd(bb, bb.getInt(e + 8), r, tag == 0x8769 ? "exif" : "gps");
                continue;
            }
            StringBuilder s = new StringBuilder();
            if (type == 2) {
                for (int k = 0; k < cnt && bb.get(v + k) != 0; k++) s.append((char) bb.get(v + k));
            } else if (type == 3) {
                s.append(bb.getShort(v) & 0xffff);
            } else if (type == 4) {
                s.append(bb.getInt(v) & 0xffffffffL);
            } else if (type == 5 || type == 10) {
                for (int k = 0; k < cnt; k++) s.append(k > 0 ? "," : "").append(bb.getInt(v + 8 * k)).append('/').append(bb.getInt(v + 8 * k + 4));
            } else continue;
            r.put(prefix + tag, s.toString().trim());
        }
    }

    static int orientation(Map<String, String> exif) {
        try {
            return Integer.parseInt(exif.getOrDefault("274", "1"));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** Width and height as shown (after the EXIF orientation) and the orientation, or null when ImageIO cannot read it. */
    static int[] size(File f) {
        String key = f.getPath() + "|" + f.lastModified();
        int[] s = SIZES.get(key);
        if (s != null) return s;
        try (ImageInputStream in = ImageIO.createImageInputStream(f)) {
            Iterator<ImageReader> it = in == null ? null : ImageIO.getImageReaders(in);
            if (it == null || !it.hasNext()) return null;
            ImageReader rd = it.next();
            rd.setInput(in);
            int o = orientation(exif(f));
            s = o > 4 ? new int[] {rd.getHeight(0), rd.getWidth(0), o} : new int[] {rd.getWidth(0), rd.getHeight(0), o};
            rd.dispose();
        } catch (IOException | RuntimeException e) {
            return null;
        }
        SIZES.put(key, s);
        return s;
    }

    /** The picture upright (EXIF orientation applied), or null when ImageIO cannot read it. */
    static BufferedImage read(File f) throws IOException {
        BufferedImage img = ImageIO.read(f);
        if (img == null) return null;
        int o = orientation(exif(f));
        return rotate(img, o == 6 ? 90 : o == 3 ? 180 : o == 8 ? 270 : 0);
    }

    /** Turns a picture clockwise by 90, 180 or 270 degrees, pixel for pixel. */
    static BufferedImage rotate(BufferedImage s, int deg) {
        int q = ((deg / 90) % 4 + 4) % 4, w = s.getWidth(), h = s.getHeight();
        if (q == 0) return s;
        BufferedImage d = new BufferedImage(q == 2 ? w : h, q == 2 ? h : w, s.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        AffineTransform t = AffineTransform.getTranslateInstance(q == 1 ? h : q == 2 ? w : 0, q == 1 ? 0 : q == 2 ? h : w);
        t.quadrantRotate(q);
        Graphics2D g = d.createGraphics();
        g.drawImage(s, t, null);
        g.dispose();
        return d;
    }

    /** A JPEG of the picture that fits in max x max pixels. */
    static byte[] thumbnail(BufferedImage s, int max) throws IOException {
        double k = Math.min(1.0, (double) max / Math.max(s.getWidth(), s.getHeight()));
        int w = Math.max(1, (int) Math.round(s.getWidth() * k)), h = Math.max(1, (int) Math.round(s.getHeight() * k));
        BufferedImage d = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = d.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(s, 0, 0, w, h, java.awt.Color.WHITE, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(d, "jpg", out);
        return out.toByteArray();
    }

    /** Rotates a file's pixels clockwise and writes it back in its own format; false if it cannot. */
    static boolean rotateFile(File f, int deg) throws IOException {
        BufferedImage img = read(f);
        String ext = f.getName().substring(f.getName().lastIndexOf('.') + 1).toLowerCase();
        String fmt = ext.equals("jpeg") ? "jpg" : ext.equals("tiff") ? "tif" : ext;
        if (img == null) return false;
        img = rotate(img, deg);
        if (fmt.equals("jpg") || fmt.equals("bmp")) {
            BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            g.drawImage(img, 0, 0, java.awt.Color.WHITE, null);
            g.dispose();
            img = rgb;
        }
        File tmp = new File(f.getParentFile(), "." + f.getName() + ".tmp");
        if (!ImageIO.write(img, fmt, tmp)) {
            tmp.delete();
            return false;
        }
        long old = f.lastModified();
        java.nio.file.Files.move(tmp.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        f.setLastModified(Math.max(System.currentTimeMillis(), old + 1000));
        return true;
    }
}
