// TEMPORARY SKELETON of the MediaPipe stand-in's PoseLandmarker: replaced in full by the stand-in work.
package com.google.mediapipe.tasks.vision.poselandmarker;

import android.content.Context;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.util.ArrayList;

public class PoseLandmarker {
    public static PoseLandmarker createFromOptions(Context ctx, PoseLandmarkerOptions o) { return new PoseLandmarker(); }

    public PoseLandmarkerResult detect(MPImage image) { return new PoseLandmarkerResult(new ArrayList<>()); }

    public static class PoseLandmarkerOptions {
        public static Builder builder() { return new Builder(); }

        public static class Builder {
            public Builder setBaseOptions(BaseOptions o) { return this; }
            public Builder setRunningMode(RunningMode m) { return this; }
            public Builder setNumPoses(int n) { return this; }
            public Builder setMinPoseDetectionConfidence(float c) { return this; }
            public Builder setMinPosePresenceConfidence(float c) { return this; }
            public PoseLandmarkerOptions build() { return new PoseLandmarkerOptions(); }
        }
    }
}
