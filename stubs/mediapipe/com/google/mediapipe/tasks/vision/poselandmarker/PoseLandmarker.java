// Stand-in for MediaPipe tasks-vision's PoseLandmarker (not served on Maven Central; its model cannot be had).
// It loads the model asset as the real one does (missing asset: error), has no GPU delegate on this host, and
// finds at most one upright, front-facing figure: its 33 landmarks laid over the box of the pixels that
// differ from the image's background (its top-left corner colour); no pose on a plain image.
package com.google.mediapipe.tasks.vision.poselandmarker;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.Delegate;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PoseLandmarker {

    // The figure in 0..1 units of its box, (x, y) per landmark in MediaPipe's order: nose, eyes, ears, mouth,
    // shoulders, elbows, wrists, hands, hips, knees, ankles, heels, toes. Facing the camera, so the person's
    // left side (odd indices from 11 on) lies on the image's right.
    private static final float[] FIGURE = {
        .50f, .08f,  .52f, .06f, .54f, .06f, .56f, .06f,  .48f, .06f, .46f, .06f, .44f, .06f,  .58f, .07f, .42f, .07f,
        .52f, .11f, .48f, .11f,  .68f, .20f, .32f, .20f,  .74f, .36f, .26f, .36f,  .76f, .50f, .24f, .50f,
        .77f, .53f, .23f, .53f,  .76f, .54f, .24f, .54f,  .74f, .52f, .26f, .52f,  .60f, .52f, .40f, .52f,
        .60f, .74f, .40f, .74f,  .60f, .95f, .40f, .95f,  .60f, .97f, .40f, .97f,  .62f, .99f, .38f, .99f};

    public static PoseLandmarker createFromOptions(Context ctx, PoseLandmarkerOptions o) {
        if (o.base.delegate == Delegate.GPU) throw new IllegalStateException("GPU delegate not available");
        try (InputStream in = ctx.getAssets().open(o.base.modelAssetPath)) {
            in.readAllBytes();
        } catch (Exception e) {
            throw new IllegalStateException("cannot load " + o.base.modelAssetPath, e);
        }
        return new PoseLandmarker();
    }

    public PoseLandmarkerResult detect(MPImage image) {
        Bitmap b = image.bitmap();
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        int bg = px[0], left = w, top = h, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int c = px[y * w + x];
            int d = Math.abs((c >> 16 & 255) - (bg >> 16 & 255)) + Math.abs((c >> 8 & 255) - (bg >> 8 & 255))
                + Math.abs((c & 255) - (bg & 255));
            if (d <= 24) continue;
            left = Math.min(left, x); right = Math.max(right, x);
            top = Math.min(top, y); bottom = Math.max(bottom, y);
        }
        List<List<NormalizedLandmark>> poses = new ArrayList<>();
        if (right >= 0) {
            List<NormalizedLandmark> lms = new ArrayList<>();
            for (int i = 0; i < FIGURE.length; i += 2)
                lms.add(new NormalizedLandmark((left + FIGURE[i] * (right + 1 - left)) / w,
                    (top + FIGURE[i + 1] * (bottom + 1 - top)) / h, 0.9f));
            poses.add(lms);
        }
        return new PoseLandmarkerResult(poses);
    }

    public static class PoseLandmarkerOptions {
        final BaseOptions base;

        PoseLandmarkerOptions(BaseOptions base) { this.base = base; }

        public static Builder builder() { return new Builder(); }

        public static class Builder {
            private BaseOptions base;

            public Builder setBaseOptions(BaseOptions o) { base = o; return this; }
            public Builder setRunningMode(RunningMode m) { return this; }
            public Builder setNumPoses(int n) { return this; }
            public Builder setMinPoseDetectionConfidence(float c) { return this; }
            public Builder setMinPosePresenceConfidence(float c) { return this; }
            public PoseLandmarkerOptions build() { return new PoseLandmarkerOptions(base); }
        }
    }
}
