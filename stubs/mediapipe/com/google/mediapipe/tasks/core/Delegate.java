// Stand-in for MediaPipe tasks-vision (not served on Maven Central): where a task runs.
package com.google.mediapipe.tasks.core;

public enum Delegate { CPU, GPU }
