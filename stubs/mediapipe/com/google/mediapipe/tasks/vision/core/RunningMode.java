// Stand-in for MediaPipe tasks-vision (not served on Maven Central): how a task is fed.
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode { IMAGE, VIDEO, LIVE_STREAM }
