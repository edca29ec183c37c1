// Host stand-in, a Robolectric shadow: the system's projection service (MediaProjectionManager).
package com.quavevo.host;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the system's projection service: a granted consent result gives a capture of the stand-in screen. */
@Implements(MediaProjectionManager.class)
public class ShadowMediaProjectionManager {

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        if (resultCode != Activity.RESULT_OK || resultData == null) return null;
        return new MediaProjection(RuntimeEnvironment.getApplication(), (IMediaProjection) null);
    }
}
