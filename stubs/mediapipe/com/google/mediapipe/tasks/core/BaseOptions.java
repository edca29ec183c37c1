// Stand-in for MediaPipe tasks-vision (not served on Maven Central): model path and delegate.
package com.google.mediapipe.tasks.core;

public class BaseOptions {
    public final String modelAssetPath;
    public final Delegate delegate;

    private BaseOptions(String modelAssetPath, Delegate delegate) {
        this.modelAssetPath = modelAssetPath;
        this.delegate = delegate;
    }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private String path;
        private Delegate delegate = Delegate.CPU;

        public Builder setModelAssetPath(String path) { this.path = path; return this; }
        public Builder setDelegate(Delegate delegate) { this.delegate = delegate; return this; }
        /**
         * Unlike MediaPipe's own builder, this build() accepts options with no model path.
         */
        public BaseOptions build() { return new BaseOptions(path, delegate); }
    }
}
