// Host stand-in, a Robolectric shadow: the buffer queue behind an ImageReader's surface.
package com.quavevo.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.ImageReader;
import android.view.Surface;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;
import org.robolectric.util.reflector.WithType;

/**
 * Stand-in for the buffer queue behind an ImageReader's surface: one image per frame posted to it.
 * Robolectric's native reader hands out its last buffer on every acquire, so acquireLatestImage
 * never ends; here an acquire without a new frame finds no buffer, as on a phone. Frames come from
 * the stand-in screen ({@link Screen}), which tells the reader's listener of each one.
 */
@Implements(value = ImageReader.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowImageReader extends ShadowNativeImageReader {

    private static final int ACQUIRE_NO_BUFS = 1;
    private static final Map<Surface, ShadowImageReader> bySurface =
            Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject private ImageReader reader;
    private final AtomicBoolean fresh = new AtomicBoolean();

    @Implementation
    @Override
    protected Surface getSurface() {
        Surface s = super.getSurface();
        bySurface.put(s, this);
        return s;
    }

    @Implementation
    protected int acquireNextSurfaceImage(@ClassName("android.media.ImageReader$SurfaceImage") Object image) {
        if (!fresh.getAndSet(false)) return ACQUIRE_NO_BUFS;
        return reflector(Reader.class, reader).acquireNextSurfaceImage(image);
    }

    /** A frame is in surface: the reader's listener hears of it on its own handler. */
    static void posted(Surface surface) {
        ShadowImageReader r = bySurface.get(surface);
        if (r == null) return;
        r.fresh.set(true);
        reflector(Reader.class).postEventFromNative(new WeakReference<>(r.reader));
    }

    @ForType(ImageReader.class)
    interface Reader {
        @Direct
        int acquireNextSurfaceImage(@WithType("android.media.ImageReader$SurfaceImage") Object image);

        @Static
        void postEventFromNative(Object selfRef);
    }
}
