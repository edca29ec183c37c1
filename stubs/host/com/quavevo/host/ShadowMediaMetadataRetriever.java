// Host stand-in, a Robolectric shadow: the video decoder behind MediaMetadataRetriever's frames by index.
package com.quavevo.host;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the video decoder behind MediaMetadataRetriever's frames by index: frame n is the
 * n-th, in time order, of the frames a test added for the source with Robolectric's addFrame.
 * Metadata and frames by time stay Robolectric's.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetriever extends org.robolectric.shadows.ShadowMediaMetadataRetriever {

    @Implementation
    protected List<Bitmap> _getFrameAtIndex(int frameIndex, int numFrames, MediaMetadataRetriever.BitmapParams params) {
        Map<DataSource, Map<Long, Bitmap>> frames = ReflectionHelpers.getStaticField(
                org.robolectric.shadows.ShadowMediaMetadataRetriever.class, "frames");
        List<Bitmap> inOrder = new ArrayList<>(new TreeMap<>(frames.get(ReflectionHelpers.getField(this, "dataSource"))).values());
        List<Bitmap> out = new ArrayList<>();
        for (Bitmap b : inOrder.subList(frameIndex, frameIndex + numFrames))
            out.add(b.copy(Bitmap.Config.ARGB_8888, true));
        return out;
    }
}
