// Stand-in for MediaPipe tasks-vision (not served on Maven Central): an image handed to a task.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public class MPImage {
    final Bitmap bitmap;

    MPImage(Bitmap bitmap) { this.bitmap = bitmap; }

    /** The pixels, for the stand-in's own tasks. */
    public Bitmap bitmap() { return bitmap; }
}
