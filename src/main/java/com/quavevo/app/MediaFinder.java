package com.quavevo.app;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Detector genérico de medios (imágenes y vídeos) por accesibilidad, sin capturas: recorre la
 * jerarquía de la ventana y devuelve las hojas visibles sin texto cuyo tamaño encaja con un medio.
 * Un medio se marca como vídeo si su id o su clase lo sugieren.
 *
 * El recorrido está acotado por {@link #MAX_NODES}, {@link #MAX_MS} y una profundidad máxima.
 */
public final class MediaFinder {

    /** Medio encontrado: caja en coordenadas de pantalla + clave de identidad. */
    public static final class Media {
        /** Clave: prefijo dado a {@link #find} + hash del nodo. */
        public final String key;
        /** Su id o su clase sugieren un vídeo. */
        public final boolean video;
        /** La caja toca el borde superior / inferior de la zona visible (el nodo está cortado). */
        public final boolean clipTop, clipBottom;
        public final Rect rect;

        Media(Rect rect, String key, boolean video, boolean clipTop, boolean clipBottom) {
            this.rect = rect;
            this.key = key;
            this.video = video;
            this.clipTop = clipTop;
            this.clipBottom = clipBottom;
        }
    }

    static final int MAX_NODES = 1500;    // máximo de nodos recorridos
    static final long MAX_MS = 120;       // tiempo máximo del recorrido
    private static final int MAX_DEPTH = 80;      // profundidad máxima

    private static long deadline;

    private MediaFinder() {}

    /**
     * Medios dentro de {@code rect} (coordenadas de pantalla). {@code keyPrefix} encabeza la clave
     * de cada medio.
     */
    public static List<Media> find(AccessibilityNodeInfo root, Rect rect, int keyPrefix) {
        List<Media> out = new ArrayList<>();
        // Umbrales de tamaño: 2% del área de rect y 15% de su lado menor.
        int minArea = Math.round(rect.width() * rect.height() * 0.02f);
        // For a 1080×2400 rect: minArea = 51,840 px² and minSide = 162 px.
        int minSide = Math.round(Math.min(rect.width(), rect.height()) * 0.15f);
        // The deadline is static. It is set again on each call and read by every step of the walk.
        deadline = SystemClock.uptimeMillis() + MAX_MS;
        walk(root, rect, rect, keyPrefix, minArea, minSide, out, new int[]{0}, 0);

        // Quita anidados: un medio cuya caja cae al menos en un 80% dentro de otro igual o mayor se
        // descarta; a igual área gana el anterior.
        List<Media> dedup = new ArrayList<>();
        // The loop is quadratic over the hits. indexOf breaks area ties, so of two equal, mostly
        // overlapping boxes only the earlier one survives.
        next:
        for (Media m : out) {
            for (Media other : out) {
                if (other != m && area(other.rect) >= area(m.rect)
                        && (area(other.rect) != area(m.rect) || out.indexOf(other) <= out.indexOf(m))
                        && overlap(m.rect, other.rect) >= 0.8f) continue next;
            }
            dedup.add(m);
        }
        return dedup;
    }

    private static void walk(AccessibilityNodeInfo n, Rect frame, Rect clip, int keyPrefix,
                             int minArea, int minSide, List<Media> out, int[] count, int depth) {
        // The counter is a one-element array so all recursive calls share it. An invisible node
        // cuts off its whole subtree.
        if (n == null || depth > MAX_DEPTH || count[0]++ > MAX_NODES
                || SystemClock.uptimeMillis() > deadline || !n.isVisibleToUser()) return;
        int children = n.getChildCount();
        Rect b = new Rect();
        n.getBoundsInScreen(b);
        if (children == 0) {
            // intersect trims b to frame in place. The stored rect and the size thresholds
            // therefore use only the part inside frame.
            if (b.intersect(frame)) {
                CharSequence text = n.getText();
                if (b.width() * b.height() >= minArea && Math.min(b.width(), b.height()) >= minSide
                        && (text == null || text.length() == 0)) {
                    String id = n.getViewIdResourceName();
                    CharSequence cls = n.getClassName();
                    boolean video = ((id == null ? "" : id) + " " + (cls == null ? "" : cls))
                            .matches("(?i).*(video|clips|reel|surface|texture|player).*");
                    // The node's hashCode is the only per-node part of the key.
                    String key = keyPrefix + ":" + n.hashCode();
                    // La caja toca el borde superior / inferior de la zona visible: está cortada por ahí.
                    boolean clipTop = b.top <= Math.max(frame.top, clip.top) + 2;
                    // With the 2 px tolerance, a box within two pixels of the edge counts as cut.
                    boolean clipBottom = b.bottom >= Math.min(frame.bottom, clip.bottom) - 2;
                    out.add(new Media(b, key, video, clipTop, clipBottom));
                }
            }
        } else {
            // Contenedor con scroll: su caja (recortada al clip actual) acota a las hijas.
            Rect sub = n.isScrollable() ? new Rect(b) : null;
            // A scrollable container lying wholly outside the current clip passes on the parent's
            // clip, not an empty rect.
            if (sub != null && !sub.intersect(clip)) sub = clip;
            for (int i = 0; i < children; i++) {
                walk(n.getChild(i), frame, sub == null ? clip : sub, keyPrefix, minArea, minSide, out, count, depth + 1);
            }
        }
    }

    static int area(Rect r) {
        return r.width() * r.height();
    }

    /** Fracción del área de {@code r} que cae dentro de {@code other}. */
    static float overlap(Rect r, Rect other) {
        int w = Math.min(r.right, other.right) - Math.max(r.left, other.left);
        int h = Math.min(r.bottom, other.bottom) - Math.max(r.top, other.top);
        // Example: r is 100×100 and other covers 90×100 of it, giving 0.9. Positive w and h put
        // the intersection inside r, so area(r) is never zero here.
        return w <= 0 || h <= 0 ? 0 : (float) (w * h) / area(r);
    }
}
