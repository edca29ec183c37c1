// Host stand-in, a Robolectric shadow: a granted screen capture (MediaProjection).
package com.quavevo.host;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for a granted screen capture (the system's projection session): its virtual displays
 * mirror the stand-in screen ({@link Screen}); stop ends the session once and tells each callback
 * on its handler.
 */
@Implements(MediaProjection.class)
public class ShadowMediaProjection {

    private final Map<MediaProjection.Callback, Handler> callbacks = new LinkedHashMap<>();
    private boolean stopped;

    @Implementation
    protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {}

    @Implementation
    protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
        callbacks.put(callback, handler != null ? handler : new Handler(Looper.myLooper()));
    }

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
            Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        return Screen.open(surface, width, height);
    }

    @Implementation
    protected void stop() {
        if (stopped) return;
        stopped = true;
        for (Map.Entry<MediaProjection.Callback, Handler> e : callbacks.entrySet())
            e.getValue().post(e.getKey()::onStop);
    }
}
