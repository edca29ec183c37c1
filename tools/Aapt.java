// Build step: Debian's aapt (Android 10) makes the resources APK that Robolectric reads, with the
// assets folder beside it (where the model stand-ins are written) inside.
// That aapt insists that type id 1 of a package is "attr", while R.java gives the app's own
// types ids 1 to 4 (drawable, mipmap, string, xml). So aapt is run on a copy of res/ whose
// public.xml ids lie one type higher, and the type ids in resources.arsc and in the compiled
// XML files are then moved back down to R.java's values (the leftover type goes last).
// Usage: java tools/Aapt.java <res> <AndroidManifest.xml> <framework-res.apk> <out.ap_>
import java.nio.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class Aapt {
    static int types;   // type ids in the package, known once the arsc is read

    public static void main(String[] a) throws Exception {
        Path res = Path.of(a[0]), out = Path.of(a[3]), shifted = out.resolveSibling("res-aapt");
        try (Stream<Path> all = Files.walk(res)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                Path q = shifted.resolve(res.relativize(p).toString());
                if (Files.isDirectory(p)) { Files.createDirectories(q); continue; }
                if (!p.getFileName().toString().equals("public.xml")) {
                    Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
                    continue;
                }
                Matcher m = Pattern.compile("0x7f([0-9a-f]{2})").matcher(Files.readString(p));
                Files.writeString(q, m.replaceAll(r -> String.format("0x7f%02x", Integer.parseInt(r.group(1), 16) + 1)));
            }
        }
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", a[1], "-S", shifted.toString(),
                "-I", a[2], "-A", out.resolveSibling("assets").toString(), "-F", out.toString()).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(out))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) entries.put(e.getName(), in.readAllBytes());
        }
        arsc(ByteBuffer.wrap(entries.get("resources.arsc")).order(ByteOrder.LITTLE_ENDIAN));
        for (Map.Entry<String, byte[]> e : entries.entrySet())
            if (e.getKey().endsWith(".xml")) xml(ByteBuffer.wrap(e.getValue()).order(ByteOrder.LITTLE_ENDIAN));
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(out))) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
            }
        }
    }

    /** New id of the type aapt numbered t: one lower, and type 1 last. */
    static int type(int t) { return t == 1 ? types : t - 1; }

    /** A reference to one of the package's resources, moved to its type's new id. */
    static void value(ByteBuffer b, int at) {
        int kind = b.get(at + 3) & 0xff, data = b.getInt(at + 4);
        if ((kind == 1 || kind == 2) && data >>> 24 == 0x7f)
            b.putInt(at + 4, (data & 0xff00ffff) | type((data >> 16) & 0xff) << 16);
    }

    static void arsc(ByteBuffer b) {
        int pkg = b.getShort(2);
        while (b.getShort(pkg) != 0x0200) pkg += b.getInt(pkg + 4);
        int typeStrings = pkg + b.getInt(pkg + 268);
        types = b.getInt(typeStrings + 8);
        // the type string pool's offsets follow the new numbering: the first one goes last
        int offsets = typeStrings + b.getShort(typeStrings + 2);
        int first = b.getInt(offsets);
        for (int i = 0; i < types - 1; i++) b.putInt(offsets + 4 * i, b.getInt(offsets + 4 * i + 4));
        b.putInt(offsets + 4 * (types - 1), first);
        for (int c = pkg + b.getShort(pkg + 2); c < pkg + b.getInt(pkg + 4); c += b.getInt(c + 4)) {
            int kind = b.getShort(c);
            if (kind != 0x0201 && kind != 0x0202) continue;
            b.put(c + 8, (byte) type(b.get(c + 8) & 0xff));
            if (kind != 0x0201) continue;
            int count = b.getInt(c + 12), start = c + b.getInt(c + 16);
            for (int i = 0; i < count; i++) {
                int off = b.getInt(c + b.getShort(c + 2) + 4 * i);
                if (off == -1) continue;
                int entry = start + off;
                if ((b.getShort(entry + 2) & 1) == 0) value(b, entry + b.getShort(entry));
            }
        }
    }

    static void xml(ByteBuffer b) {
        if (b.getShort(0) != 0x0003) return;
        for (int c = b.getShort(2); c < b.limit(); c += b.getInt(c + 4)) {
            if (b.getShort(c) != 0x0102) continue;
            int ext = c + b.getShort(c + 2);
            int start = b.getShort(ext + 8), size = b.getShort(ext + 10), count = b.getShort(ext + 12);
            for (int i = 0; i < count; i++) value(b, ext + start + i * size + 12);
        }
    }
}
