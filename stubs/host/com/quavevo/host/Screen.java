// Host stand-in (no device here): the phone's screen as a screen capture sees it.
package com.quavevo.host;

import android.graphics.Bitmap;
import android.graphics.HardwareRenderer;
import android.graphics.Paint;
import android.graphics.RecordingCanvas;
import android.graphics.Rect;
import android.graphics.RenderNode;
import android.hardware.display.VirtualDisplay;
import android.view.Surface;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;

/** Stand-in for the phone's screen as a capture sees it. */
public final class Screen {

    private Screen() {}

    private static final Paint PAINT = new Paint(Paint.FILTER_BITMAP_FLAG);

    private static final List<Mirror> mirrors = new ArrayList<>();
    private static Bitmap frame;
    private static Object owner; // the application this state belongs to: each test has its own

    /** Shows frame on the stand-in screen: posted now to every live virtual display's surface, and to displays created later. */
    public static synchronized void show(Bitmap frame) {
        own();
        Screen.frame = frame.copy(Bitmap.Config.ARGB_8888, false);
        for (Mirror m : mirrors) m.post(Screen.frame);
    }

    /** A virtual display that mirrors the screen into surface, at width x height. */
    static synchronized VirtualDisplay open(Surface surface, int width, int height) {
        own();
        Mirror m = new Mirror(surface, width, height);
        mirrors.add(m);
        if (frame != null) m.post(frame);
        return m.display;
    }

    static synchronized void close(VirtualDisplay display) {
        own();
        for (Mirror m : mirrors) {
            if (m.display == display) {
                m.renderer.destroy();
                mirrors.remove(m);
                return;
            }
        }
    }

    private static void own() {
        Object app = RuntimeEnvironment.getApplication();
        if (owner == app) return;
        owner = app;
        frame = null;
        mirrors.clear();
    }

    private static final class Mirror {
        final VirtualDisplay display;
        final Surface surface;
        final int width, height;
        final HardwareRenderer renderer = new HardwareRenderer();
        final RenderNode node = new RenderNode("screen");

        Mirror(Surface surface, int width, int height) {
            this.surface = surface;
            this.width = width;
            this.height = height;
            display = ShadowVirtualDisplay.create(surface);
            node.setPosition(0, 0, width, height);
            renderer.setContentRoot(node);
            renderer.setSurface(surface);
        }

        void post(Bitmap frame) {
            RecordingCanvas c = node.beginRecording(width, height);
            c.drawBitmap(frame, null, new Rect(0, 0, width, height), PAINT);
            node.endRecording();
            // Waits until the frame is in the surface, so the reader never sees a stale one.
            renderer.createRenderRequest().setWaitForPresent(true).syncAndDraw();
            ShadowImageReader.posted(surface);
        }
    }
}
