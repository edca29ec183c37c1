/*
 * Scores image regions with a CLIP vision encoder run through ONNX Runtime, comparing each region
 * zero-shot against class embeddings loaded from an asset. The constructor picks one backend: a
 * QDQ model on the QNN HTP provider when the Detector flags allow it and it loads, otherwise a CPU
 * session on the int8 or QDQ model. It then parses the embedding sets and the logit scale. score()
 * draws each region into a shared 224×224 bitmap, normalizes it into NCHW floats and runs the
 * batch. Each output embedding goes to scoresOf(), which calls probs() once per set and folds the
 * results into a Scores object. The crop bitmap, canvas and pixel array are reused across calls,
 * so concurrent score calls on one instance would share them.
 */
package com.quavevo.app;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.system.Os;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Puntuaciones zero-shot de CLIP sobre regiones de una imagen.
 *
 * Cada región se recorta a 224×224, se pasa por el codificador visual y su
 * embedding se compara con los conjuntos de clases de clip-classes.json.
 */
public final class Clip {

    /**
     * Input side length of the vision encoder; every crop is scaled to SIZE×SIZE and the NPU
     * session pins its height and width to it.
     */
    static final int SIZE = 224;
    /**
     * Per-channel mean in R, G, B order, subtracted from pixel values already scaled to 0..1
     * before dividing by STD.
     */
    static final float[] MEAN = {0.48145467f, 0.4578275f, 0.40821072f};
    static final float[] STD = {0.26862955f, 0.2613026f, 0.2757771f};

    /**
     * Only one of session and npuSession is ever created. score() uses npuSession whenever it is
     * non-null.
     */
    private final OrtEnvironment env = OrtEnvironment.getEnvironment();
    private OrtSession session;     // CPU, solo si no hay sesión en la NPU
    private OrtSession npuSession;  // QDQ con el execution provider de QNN
    // Backend en uso: "NPU" o "CPU".
    public String accel = "CPU";

    /**
     * One class of a set: its id, an optional group read from JSON (null when absent), and one or
     * more embedding vectors; several entries may share an id.
     */
    private static final class Cls {
        final String id;
        final String group;
        final float[][] embeddings;
        Cls(String id, String group, float[][] embeddings) {
            this.id = id; this.group = group; this.embeddings = embeddings;
        }
    }

    /**
     * Embedding sets keyed by JSON array name; a name not loaded in the constructor makes probs()
     * throw NullPointerException.
     */
    private final Map<String, List<Cls>> sets = new LinkedHashMap<>();
    /**
     * Multiplier applied to the similarity to get logits, read once from clip-classes.json.
     */
    private final float logitScale;

    // Reutilizados entre crops.
    private final Bitmap crop = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
    /**
     * Drawing on cropCanvas writes straight into crop, which score() then reads back with
     * getPixels.
     */
    private final Canvas cropCanvas = new Canvas(crop);
    /**
     * Bitmap filtering for the scaled drawBitmap, so regions are smoothed rather than
     * nearest-sampled when resized.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * ARGB pixels of one crop, row-major with stride SIZE.
     */
    private final int[] px = new int[SIZE * SIZE];

    /**
     * Throws if the CPU session cannot be created or the JSON is missing or malformed; an NPU
     * failure alone is caught and logged.
     */
    public Clip(Context ctx) throws Exception {
        OrtSession.SessionOptions opts = new OrtSession.SessionOptions();
        // Four intra-op threads apply only to the CPU session; the NPU path builds its own
        // options.
        opts.setIntraOpNumThreads(4);
        opts.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);

        // Con QNN se intenta el modelo QDQ en la NPU; si falla, se usa la CPU.
        if (Detector.qnn && Detector.useClipGpu) {
            // Lets the DSP side load libraries from the app's native library directory; the third
            // argument overwrites any existing value.
            Os.setenv("ADSP_LIBRARY_PATH", ctx.getApplicationInfo().nativeLibraryDir, true);
            // Only an HTP backend takes the NPU path; any other qnnBackend value leaves npuSession
            // null and falls through to the CPU session.
            if (Detector.qnnBackend.contains("Htp"))
                try (var npuOpts = new OrtSession.SessionOptions()) {
                    npuOpts.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
                    // Forma fija 1×3×224×224: un crop por llamada.
                    npuOpts.setSymbolicDimensionValue("batch_size", 1);
                    npuOpts.setSymbolicDimensionValue("num_channels", 3);
                    npuOpts.setSymbolicDimensionValue("height", SIZE);
                    npuOpts.setSymbolicDimensionValue("width", SIZE);
                    // Provider options: the HTP backend library by file name and burst performance
                    // mode.
                    Map<String, String> providerOpts = new java.util.HashMap<>();
                    providerOpts.put("backend_path", "libQnnHtp.so");
                    providerOpts.put("htp_performance_mode", "burst");
                    // The model must exist as a file path on disk, so it is copied out of assets
                    // first.
                    final String modelPath = assetFile(ctx, "clip-vision-qdq.onnx").getAbsolutePath();
                    // Detector.npuSession receives a name, a factory that returns fresh options on
                    // each call, the provider options and a function that creates the session from
                    // given options.
                    npuSession = Detector.npuSession(ctx, env, "clip-vision-qdq",
                        () -> {
                            // Opciones nuevas en cada llamada.
                            var sessionOpts = new OrtSession.SessionOptions();
                            sessionOpts.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
                            sessionOpts.setSymbolicDimensionValue("batch_size", 1);
                            sessionOpts.setSymbolicDimensionValue("num_channels", 3);
                            sessionOpts.setSymbolicDimensionValue("height", SIZE);
                            sessionOpts.setSymbolicDimensionValue("width", SIZE);
                            return sessionOpts;
                        },
                        providerOpts, s -> env.createSession(modelPath, s));
                    // Set only after the session call returns without throwing.
                    accel = "NPU";
                } catch (Throwable t) {
                    Log.w("Quavevo", "CLIP en NPU no disponible", t);
                    // Any Throwable, including errors from native library loading, sends
                    // construction to the CPU path below.
                    npuSession = null;
                }
        }
        // Reached when QNN is off, the backend is not HTP, or NPU setup failed.
        if (npuSession == null) {
            // En CPU va el int8 si está el asset; si no, el QDQ.
            String clipAsset = assetExists(ctx, "clip-vision-int8.onnx")
                ? "clip-vision-int8.onnx" : "clip-vision-qdq.onnx";
            // Unlike the NPU path, a failure here propagates out of the constructor.
            session = env.createSession(assetFile(ctx, clipAsset).getAbsolutePath(), opts);
            accel = "CPU";
        }
        // Released on both paths, since the NPU branch uses its own options.
        opts.close();
        JSONObject root = new JSONObject(new String(read(ctx, "clip-classes.json"), StandardCharsets.UTF_8));
        // Required key; getDouble throws if it is absent or not numeric.
        logitScale = (float) root.getDouble("logitScale");
        // Every listed array must exist in the JSON, since getJSONArray throws otherwise; these
        // are the only set names probs() can serve.
        for (String g : new String[]{"classes", "garments", "cleavage", "fit", "chest", "cover", "part"}) {
            JSONArray arr = root.getJSONArray(g);
            List<Cls> list = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject c = arr.getJSONObject(i);
                JSONArray emb = c.getJSONArray("e");
                // Each class may carry several vectors, e.g. two prompts whose better logit wins
                // in probs(); their lengths are not checked against the image embedding.
                float[][] vectors = new float[emb.length()][];
                for (int j = 0; j < emb.length(); j++) {
                    JSONArray v = emb.getJSONArray(j);
                    vectors[j] = new float[v.length()];
                    for (int k = 0; k < v.length(); k++) vectors[j][k] = (float) v.getDouble(k);
                }
                // optString with a null fallback leaves group null when the key is missing.
                list.add(new Cls(c.getString("id"), c.optString("group", null), vectors));
            }
            sets.put(g, list);
        }
    }

    /**
     * Probes by opening the asset; any exception, not only a missing file, reads as absent.
     */
    static boolean assetExists(Context ctx, String name) {
        try { var s = ctx.getAssets().open(name); if (s != null) s.close(); return true; }
        catch (Exception e) { return false; }
    }

    /**
     * Returns the copy in filesDir, rewriting it only when it is missing or its length differs
     * from available() on a fresh asset stream.
     */
    private static File assetFile(Context ctx, String name) throws Exception {
        // Copia el asset a filesDir si falta o si su tamaño no coincide.
        File f = new File(ctx.getFilesDir(), name);
        long expected;
        try (InputStream probe = ctx.getAssets().open(name)) { expected = probe.available(); }
        if (!f.exists() || f.length() != expected) try (InputStream in = ctx.getAssets().open(name);
             FileOutputStream out = new FileOutputStream(f)) {
            // 1 MiB copy buffer; the loop stops when a read returns 0 or -1.
            byte[] b = new byte[1 << 20];
            for (int r; (r = in.read(b)) > 0; ) out.write(b, 0, r);
        }
        return f;
    }

    /**
     * Reads a whole asset into memory; used for the JSON class file.
     */
    private static byte[] read(Context ctx, String name) throws Exception {
        try (InputStream in = ctx.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[64 * 1024];
            for (int r; (r = in.read(buf)) > 0; ) out.write(buf, 0, r);
            return out.toByteArray();
        }
    }

    // Tamaño de tanda en CPU; en la NPU se pasa un crop por llamada.
    static final int MAX_BATCH = 8;

    /** Puntúa varias regiones de la misma imagen, por tandas. */
    public List<Scores> score(Bitmap frame, List<RectF> regions, float pad) throws Exception {
        // Start time for lastMs, covering cropping and inference of all chunks.
        long t0 = SystemClock.uptimeMillis();
        List<Scores> out = new ArrayList<>();
        // The NPU session is used whenever present, and its fixed shape forces one region per run.
        OrtSession active = npuSession != null ? npuSession : session;
        int maxBatch = npuSession != null ? 1 : MAX_BATCH;
        // Regions go in chunks of maxBatch; e.g. 19 regions on CPU run as 8, 8 and 3, and results
        // keep region order.
        for (int off = 0; off < regions.size(); off += maxBatch) {
            int n = Math.min(regions.size() - off, maxBatch);
            // Fresh buffer per chunk, sized to the actual count n so the tensor's batch dimension
            // matches.
            float[] data = new float[n * 3 * SIZE * SIZE];
            for (int i = 0; i < n; i++) {
                RectF r = regions.get(off + i);
                // Square side is the longer edge times pad; e.g. a 100×60 box with pad 1.2 gives a
                // 120-pixel square centered on the box.
                float s = Math.max(r.width(), r.height()) * pad;
                float left = r.centerX() - s / 2, top = r.centerY() - s / 2;
                // Gray fill so parts of the square outside the frame stay neutral instead of
                // keeping the previous crop's pixels.
                cropCanvas.drawColor(Color.rgb(127, 127, 127));
                // Scale from frame pixels to crop pixels; e.g. s = 120 gives k ≈ 1.87.
                float k = SIZE / s;  // frame → crop
                // The square clipped to the frame bounds.
                Rect srcRect = new Rect(
                    Math.max(0, Math.round(left)),
                    Math.max(0, Math.round(top)),
                    Math.min(frame.getWidth(), Math.round(left + s)),
                    Math.min(frame.getHeight(), Math.round(top + s)));
                // The clipped source maps back to its place inside the unclipped square, so a
                // region at the frame edge keeps its position with gray around it; an empty clip
                // draws nothing.
                if (srcRect.width() > 0 && srcRect.height() > 0)
                    cropCanvas.drawBitmap(frame, srcRect, new RectF(
                        (srcRect.left - left) * k, (srcRect.top - top) * k,
                        (srcRect.right - left) * k, (srcRect.bottom - top) * k), paint);
                crop.getPixels(px, 0, SIZE, 0, 0, SIZE, SIZE);
                // Normalización de CLIP, canales en planos separados (NCHW).
                int base = i * 3 * SIZE * SIZE;
                // Each pixel is split into R, G, B, scaled to 0..1 and normalized; e.g. red 255
                // gives (1 − 0.4815) / 0.2686 ≈ 1.93.
                for (int q = 0; q < SIZE * SIZE; q++) {
                    int c = px[q];
                    float cr = ((c >> 16) & 255) / 255f;
                    float cg = ((c >> 8) & 255) / 255f;
                    float cb = (c & 255) / 255f;
                    data[base + q] = (cr - MEAN[0]) / STD[0];
                    data[base + SIZE * SIZE + q] = (cg - MEAN[1]) / STD[1];
                    data[base + 2 * SIZE * SIZE + q] = (cb - MEAN[2]) / STD[2];
                }
            }
            // Input is fed under the model's first input name, whatever it is called; tensor and
            // result are closed after each chunk.
            try (OnnxTensor t = OnnxTensor.createTensor(env,
                    FloatBuffer.wrap(data), new long[]{n, 3, SIZE, SIZE});
                 OrtSession.Result res = active.run(
                    Collections.singletonMap(active.getInputNames().iterator().next(), t))) {
                OnnxTensor img = (OnnxTensor) res.get(0);
                // The first output is read as [n, d], with d taken from its second dimension.
                int d = (int) img.getInfo().getShape()[1];
                FloatBuffer fb = img.getFloatBuffer();
                // Each row's d floats are copied out by positioning the shared buffer at i·d.
                for (int i = 0; i < n; i++) {
                    float[] e = new float[d];
                    ((Buffer) fb).position(i * d); fb.get(e);
                    out.add(scoresOf(e));
                }
            }
        }
        // Set only when every chunk succeeds; an exception leaves the previous value.
        lastMs = SystemClock.uptimeMillis() - t0;
        return out;
    }

    /** Duración en milisegundos de la última llamada a score. */
    public long lastMs;

    /** Softmax de los logits por clase del conjunto dado; las clases con el
     *  mismo id suman su probabilidad. */
    private Map<String, Float> probs(float[] emb, String group) {
        List<Cls> set = sets.get(group);
        double sq = 0;
        for (float x : emb) sq += x * x;
        // Dividing by this norm makes the logit independent of the image embedding's length; the
        // class vectors are used as stored.
        double n = Math.sqrt(sq);
        float[] l = new float[set.size()];
        float max = -Float.MAX_VALUE;
        for (int i = 0; i < set.size(); i++) {
            // A class's logit is the maximum over its vectors.
            float dot = -Float.MAX_VALUE;
            for (float[] q : set.get(i).embeddings) {
                double s = 0;
                for (int j = 0; j < emb.length; j++) s += emb[j] * q[j];
                dot = Math.max(dot, (float) (logitScale * s / n));
            }
            l[i] = dot;
            max = Math.max(max, dot);
        }
        double[] p = new double[l.length];
        double z = 0;
        // Subtracting the largest logit before exp keeps exp from overflowing without changing the
        // probabilities.
        for (int i = 0; i < l.length; i++) z += p[i] = Math.exp(l[i] - max);
        Map<String, Float> out = new LinkedHashMap<>();
        for (int i = 0; i < set.size(); i++)
            out.merge(set.get(i).id, (float) (p[i] / z), Float::sum);
        return out;
    }

    private Scores scoresOf(float[] emb) {
        Scores r = new Scores();
        // Copia normalizada del embedding.
        double n = 0;
        for (float x : emb) n += x * x;
        // Clamping the squared norm at 1e-12 avoids division by zero for an all-zero embedding.
        float inv = (float) (1 / Math.sqrt(Math.max(n, 1e-12)));
        r.emb = new float[emb.length];
        for (int j = 0; j < emb.length; j++) r.emb[j] = emb[j] * inv;

        // probs() gets the raw embedding and divides by its norm itself.
        Map<String, Float> garments = probs(emb, "garments");
        float intim = garments.getOrDefault("intimate", 0f);
        float nude = garments.getOrDefault("nude", 0f);
        float clothes = garments.getOrDefault("clothes", 0f);
        // intimate: parte íntima o desnuda del total; garment: parte de prenda
        // íntima dentro de esa parte.
        float bare = nude + intim;
        float all = clothes + bare;
        // Example: nude 0.2, intimate 0.3, clothes 0.25 gives bare 0.5, intimate 0.5/0.75 ≈ 0.67
        // and garment 0.3/0.5 = 0.6; other ids in the set count toward neither.
        r.intimate = all > 0 ? bare / all : 0f;
        r.garment = bare > 0 ? intim / bare : 0f;
        r.object = garments.getOrDefault("object", 0f);
        r.limb = garments.getOrDefault("limb", 0f);

        Map<String, Float> classes = probs(emb, "classes");
        r.animal = classes.getOrDefault("animal", 0f);
        float man = classes.getOrDefault("man", 0f);
        float woman = classes.getOrDefault("woman", 0f);
        // Woman's share of man plus woman, or 0.5 when both are zero; e.g. man 0.1 and woman 0.3
        // give 0.75.
        r.female = man + woman > 0 ? woman / (man + woman) : 0.5f;
        // Missing ids default to 0, so an id absent from the JSON set scores zero without error.
        r.cleavage = probs(emb, "cleavage").getOrDefault("cleavage", 0f);
        r.tight = probs(emb, "fit").getOrDefault("tight", 0f);
        r.maleChest = probs(emb, "chest").getOrDefault("male", 0f);
        r.covered = probs(emb, "cover").getOrDefault("covered", 0f);
        Map<String, Float> part = probs(emb, "part");
        r.pButt = part.getOrDefault("buttocks", 0f);
        r.pBreast = part.getOrDefault("breasts", 0f);
        return r;
    }

    /** Puntuaciones de CLIP sobre una región. */
    public static final class Scores {
        /**
         * Each value lies in 0..1, being a softmax probability or a ratio of them.
         */
        public float intimate, garment, animal, limb, object,
            female, cleavage, tight, maleChest, covered, pButt, pBreast;
        /** Embedding normalizado de la región. */
        public float[] emb;

        /**
         * Locale.ROOT keeps the decimal separator a dot on any device locale; emb is not printed.
         */
        @Override public String toString() {
            return String.format(Locale.ROOT,
                "int %.2f prenda %.2f obj %.2f miembro %.2f animal %.2f"
                + " mujer %.2f escote %.2f ajustado %.2f pechoH %.2f tapado %.2f"
                + " culo %.2f pecho %.2f",
                intimate, garment, object, limb, animal, female, cleavage,
                tight, maleChest, covered, pButt, pBreast);
        }
    }
}
