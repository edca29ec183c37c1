// Stand-in for MediaPipe tasks-vision (not served on Maven Central): one landmark in 0..1 image units.
package com.google.mediapipe.tasks.components.containers;

import java.util.Optional;

public class NormalizedLandmark {
    private final float x, y, visibility;

    public NormalizedLandmark(float x, float y, float visibility) {
        this.x = x;
        this.y = y;
        this.visibility = visibility;
    }

    public float x() { return x; }
    public float y() { return y; }
    public Optional<Float> visibility() { return Optional.of(visibility); }
}
