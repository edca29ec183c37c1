package com.quavevo.app;

// TEMPORARY SKELETON: replaced in full by the VerifierModel work.
final class VerifierModel {
    static float prob(float[] emb, float[] features) { return Float.NaN; }
}
