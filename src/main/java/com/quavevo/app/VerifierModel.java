package com.quavevo.app;

import android.util.Log;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Modelo de la segunda opinión: regresión logística sobre el embedding de CLIP seguido de los 18
 * rasgos de Verifier.features.
 *
 * Los pesos vienen de /verifier-model.txt en el class path: números separados por espacios, uno por
 * entrada (embedding y rasgos, en ese orden) y el sesgo al final.
 */
final class VerifierModel {

    // Read once, when the class is first used; null when the file is missing or unreadable.
    private static final float[] WEIGHTS = load("/verifier-model.txt");

    /** Probabilidad de que la caja sea íntima; NaN sin pesos que encajen. */
    static float prob(float[] emb, float[] features) { return prob(WEIGHTS, emb, features); }

    /** NaN when w is null or its length is not emb.length + features.length + 1. */
    static float prob(float[] w, float[] emb, float[] features) {
        if (w == null || w.length != emb.length + features.length + 1) return Float.NaN;
        double z = w[w.length - 1];
        for (int i = 0; i < emb.length; i++) z += w[i] * emb[i];
        for (int i = 0; i < features.length; i++) z += w[emb.length + i] * features[i];
        return (float) (1 / (1 + Math.exp(-z)));
    }

    /** Los pesos de un recurso del class path, o null si no está o no se puede leer. */
    static float[] load(String name) {
        try (InputStream in = VerifierModel.class.getResourceAsStream(name)) {
            if (in == null) return null;
            String[] t = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().split("\\s+");
            float[] w = new float[t.length];
            for (int i = 0; i < t.length; i++) w[i] = Float.parseFloat(t[i]);
            return w;
        } catch (Exception e) {
            Log.w("Quavevo", "sin pesos del verificador " + name, e);
            return null;
        }
    }
}
