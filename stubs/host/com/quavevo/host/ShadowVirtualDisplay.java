// Host stand-in, a Robolectric shadow: a screen capture's virtual display.
package com.quavevo.host;

import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.view.Display;
import android.view.Surface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Stand-in for a capture's virtual display: it mirrors the stand-in screen ({@link Screen}) into its surface until released. */
@Implements(VirtualDisplay.class)
public class ShadowVirtualDisplay {

    @RealObject private VirtualDisplay display;

    static VirtualDisplay create(Surface surface) {
        return ReflectionHelpers.callConstructor(VirtualDisplay.class,
                ClassParameter.from(DisplayManagerGlobal.class, null),
                ClassParameter.from(Display.class, null),
                ClassParameter.from(IVirtualDisplayCallback.class, null),
                ClassParameter.from(Surface.class, surface));
    }

    @Implementation
    protected void release() {
        Screen.close(display);
    }
}
