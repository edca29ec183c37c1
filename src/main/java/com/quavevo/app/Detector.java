/*
 * Runs an ONNX object-detection model over a bitmap and returns labelled, scored boxes in bitmap
 * coordinates. The constructor picks a session: a QNN NPU or GPU session if enabled and loadable,
 * otherwise a CPU session with optional NNAPI and XNNPACK. detect() and detectRegions() cut the
 * image into overlapping square crops with tiles(), add half-size crops ranked by their
 * skin-colour share from skinMap(), and pass them to runBatch(). runBatch() scales each crop to
 * SIZE, packs planar RGB floats, runs the session and turns each anchor into a box with decode();
 * nms() then merges boxes per label. The static settings are read when a Detector is built or
 * scans, while buffers, the frame cache and the flip and fine-tile counters are per-instance state
 * reused across calls.
 */
package com.quavevo.app;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.system.Os;
import android.util.SparseArray;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** NudeNet detector: loads the ONNX model once and returns labeled boxes (covered labels included). Tiles the image. */
public final class Detector {

    // The 18 NudeNet labels (model order)
    public static final String[] LABELS = {
            "FEMALE_GENITALIA_COVERED", "FACE_FEMALE", "BUTTOCKS_EXPOSED",
            "FEMALE_BREAST_EXPOSED", "FEMALE_GENITALIA_EXPOSED", "MALE_BREAST_EXPOSED",
            "ANUS_EXPOSED", "FEET_EXPOSED", "BELLY_COVERED", "FEET_COVERED",
            "ARMPITS_COVERED", "ARMPITS_EXPOSED", "FACE_MALE", "BELLY_EXPOSED",
            "MALE_GENITALIA_EXPOSED", "ANUS_COVERED", "FEMALE_BREAST_COVERED", "BUTTOCKS_COVERED"
    };

    /**
     * Every crop is resampled to SIZE x SIZE before inference, and the QNN session is pinned to
     * this side.
     */
    static final int SIZE = 320;      // model input side
    // Acceleration: execution providers and thread count. Set before creating a Detector.
    static boolean nnapi = false, qnn = false, xnn = true;
    /**
     * Only checked for the substring "Gpu": such a value tries the GPU backend alone, any other
     * value tries HTP first and then GPU.
     */
    static String qnnBackend = "libQnnHtp.so";
    static boolean useClipGpu = true;
    /**
     * Built with suppression and stack trace disabled, so throwing it from checkStop() costs
     * little.
     */
    public static final class Aborted extends RuntimeException {
        Aborted() { super("abandonado", null, false, false); }
    }
    /** Polled between NPU runs; once it returns true the scan aborts. */
    public volatile java.util.function.BooleanSupplier stop;
    /**
     * Reads stop into a local once so the test and the call see the same supplier. It is only
     * called in the per-tile NPU loop of runBatch(), so a batched CPU run is not interrupted
     * midway.
     */
    public void checkStop() { var s = stop; if (s != null && s.getAsBoolean()) throw new Aborted(); }
    /**
     * Used both as the session's intra-op thread count and as XNNPACK's thread option.
     */
    static int threads = 4;
    // Minimum share of skin cells for a half-size tile to get a fine pass.
    private static final float SKIN_TH = 0.04f;
    /**
     * Only applies when the pose is flipped, marked in frame and at least 640 px on its shorter
     * side.
     */
    public static volatile int FINE_VIDEO = 2;   // fine passes per video frame on flipped poses
    /**
     * Limits detect() only; detectRegions() shares a fixed budget of 4 fine tiles instead.
     */
    static volatile int FINE_MAX = 6;            // upper limit of fine tiles per photo
    /**
     * Read once per npuSession() call; when false, the compiled graph is neither loaded from nor
     * written to disk.
     */
    static volatile boolean CONTEXT_CACHE = true;
    /**
     * When true, wide flipped crops run once per call, plain and mirrored on alternating calls,
     * instead of both every call.
     */
    static volatile boolean alternateFlips = false;
    /**
     * Its parity decides whether the current call mirrors the wide crops.
     */
    private int flipTurn;
    /**
     * Updated by pass(), which only counts runs at the SIZE side.
     */
    public volatile float passEma;   // ms per pass
    public volatile int passN;
    public long lastInferMs;         // duration of the last inference
    /**
     * Crops inferred by the last scan, mirrored duplicates included; a reused detect() result
     * leaves it unchanged.
     */
    public int lastPasses;
    public boolean lastReused;       // the last result came from the frame cache

    private final OrtEnvironment env;
    private final OrtSession session;
    private final String inputName;
    /**
     * Set for either QNN backend, so the batch-1, one-run-per-tile path in runBatch() also applies
     * to the QNN GPU backend.
     */
    public boolean onNpu;
    public String accel = "CPU";

    private final Bitmap tile = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
    private final android.graphics.Canvas tileCanvas = new android.graphics.Canvas(tile);
    /**
     * Bitmap filtering gives smoothed rather than nearest-pixel scaling when crops are drawn into
     * the model tile.
     */
    private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG);
    /**
     * Combined with Math.min, it lowers the score floor for wide flipped crops to at most 0.20,
     * whatever the caller asks.
     */
    static final float VIDEO_THRESHOLD = 0.20f;
    // Rotates which skin tiles get the fine pass across video frames.
    private int fineTurn;

    /**
     * A single detection in view coordinates; crop is set by decode() and pose is read by
     * widenLoneBreasts().
     */
    public static final class Det {
        public final RectF box; public final float score; public final String label;
        boolean pose;
        int crop;   // index of the source crop in the batch
        public Det(RectF b, float s, String l) { box = b; score = s; label = l; }
    }

    /**
     * Throws if the model asset cannot be read or the CPU fallback session cannot be created; any
     * QNN failure only logs and falls through.
     */
    public Detector(Context context) throws Exception {
        env = OrtEnvironment.getEnvironment();
        OrtSession.SessionOptions o = new OrtSession.SessionOptions();
        o.setIntraOpNumThreads(threads);
        // NNAPI is added before XNNPACK, and the CPU fallback session uses both if they loaded.
        if (nnapi) try { o.addNnapi(); } catch (Exception e) { android.util.Log.w("Quavevo", "NNAPI no disponible", e); }
        if (xnn) try { o.addXnnpack(java.util.Collections.singletonMap("intra_op_num_threads", String.valueOf(threads))); } catch (Exception ignored) {}
        o.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
        // The float model is always read, since the QNN GPU backend and the CPU fallback both use
        // it.
        byte[] modelBytes = readAsset(context, "nudenet-320n.onnx");
        OrtSession npuSession = null;
        if (qnn) {
            try {
                // Points ADSP_LIBRARY_PATH at the app's native library directory before any QNN
                // session is created; a failure is ignored.
                Os.setenv("ADSP_LIBRARY_PATH", context.getApplicationInfo().nativeLibraryDir, true);
            } catch (Exception ignored) {}
            // The loop over these backends stops at the first one that yields a session.
            String[] backends = qnnBackend.contains("Gpu")
                    ? new String[]{ "libQnnGpu.so" }
                    : new String[]{ "libQnnHtp.so", "libQnnGpu.so" };
            // QNN wants fixed sizes: batch 1, 320x320.
            for (String be : backends) try (OrtSession.SessionOptions qo = new OrtSession.SessionOptions()) {
                // The HTP branch builds its own options through the lambda, so only the GPU branch
                // runs with qo; try-with-resources closes it each iteration.
                qo.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
                qo.setSymbolicDimensionValue("batch", 1);
                qo.setSymbolicDimensionValue("height", SIZE);
                qo.setSymbolicDimensionValue("width", SIZE);
                Map<String, String> q = new HashMap<>();
                q.put("backend_path", be);
                // Burst mode and fp16 precision are requested only for the HTP backend.
                if (be.contains("Htp")) {
                    q.put("htp_performance_mode", "burst");
                    q.put("enable_htp_fp16_precision", "1");
                }
                // HTP loads the separate QDQ model through npuSession(), which can cache the
                // compiled graph; GPU compiles the float model directly.
                if (be.contains("Htp")) {
                    byte[] qdqModel = readAsset(context, "nudenet-320n-qdq.onnx");
                    // The lambda returns fresh options on every call because npuSession() may need
                    // up to three option sets and closes each one after use.
                    npuSession = npuSession(context, env, "nudenet-320n-qdq", () -> {
                        OrtSession.SessionOptions fo = new OrtSession.SessionOptions();
                        fo.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
                        fo.setSymbolicDimensionValue("batch", 1);
                        fo.setSymbolicDimensionValue("height", SIZE);
                        fo.setSymbolicDimensionValue("width", SIZE);
                        return fo;
                    }, q, (fo) -> env.createSession(qdqModel, fo));
                } else {
                    qo.addQnn(q);
                    npuSession = env.createSession(modelBytes, qo);
                }
                // Reached only when session creation did not throw, so onNpu and accel describe
                // the session actually held.
                onNpu = true;
                accel = be.contains("Htp") ? "NPU" : "GPU";
                break;
            } catch (Throwable t) { android.util.Log.w("Quavevo", be + " no disponible", t); }
        }
        // Fallback when QNN is off or every backend failed; it uses the thread, NNAPI and XNNPACK
        // options built above.
        if (npuSession == null) npuSession = env.createSession(modelBytes, o);
        o.close();
        session = npuSession;
        // Takes the first input name, so the model is expected to have one input.
        inputName = session.getInputNames().iterator().next();
    }

    /**
     * Must return new options on each call, because each attempt in npuSession() closes its own
     * set.
     */
    interface Opts { OrtSession.SessionOptions fresh() throws Exception; }
    interface Creator { OrtSession create(OrtSession.SessionOptions o) throws Exception; }

    /** Creates a QNN session, keeping the compiled context graph in the code cache dir, one file per app update. */
    static OrtSession npuSession(Context ctx, OrtEnvironment env, String tag,
                Opts opts, Map<String, String> q, Creator create) throws Exception {
        java.io.File dir = ctx.getCodeCacheDir();
        long ver = 0;
        // The last-update time keys the cache file to the installed build; if the lookup fails,
        // ver stays 0 and the name becomes tag.0.ctx.onnx.
        try { ver = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).lastUpdateTime; } catch (Exception ignored) {}
        java.io.File ctxFile = new java.io.File(dir, tag + "." + ver + ".ctx.onnx");
        // The compiled graph is written here first and renamed to ctxFile only once it exceeds
        // 1000 bytes.
        java.io.File tmp = new java.io.File(dir, tag + ".tmp.ctx.onnx");
        boolean cache = CONTEXT_CACHE;
        // Files of 1000 bytes or less are treated as incomplete and skipped; a file that fails to
        // load is deleted and rebuilt below.
        if (cache && ctxFile.exists() && ctxFile.length() > 1000) try (OrtSession.SessionOptions co = opts.fresh()) {
            co.addQnn(q);
            OrtSession s = env.createSession(ctxFile.getAbsolutePath(), co);
            android.util.Log.i("Quavevo", tag + ": grafo de la NPU ya preparado (caché)");
            return s;
        } catch (Throwable t) {
            android.util.Log.w("Quavevo", tag + ": el grafo guardado no sirve, se prepara de nuevo", t);
            ctxFile.delete();
        }
        // Drop context files left by earlier app versions.
        java.io.File[] files = dir.listFiles();
        // The prefix and suffix also match the tmp file, so a leftover partial write is removed
        // before compiling again.
        if (files != null)
            for (java.io.File stale : files) if (stale.getName().startsWith(tag + ".")
                    && stale.getName().endsWith(".ctx.onnx") && !stale.equals(ctxFile)) stale.delete();
        if (cache) try (OrtSession.SessionOptions co = opts.fresh()) {
            // With context export on and embed mode 1, ONNX Runtime writes the compiled QNN graph
            // inside a single ONNX file at tmp's path.
            co.addConfigEntry("ep.context_enable", "1");
            co.addConfigEntry("ep.context_file_path", tmp.getAbsolutePath());
            co.addConfigEntry("ep.context_embed_mode", "1");
            co.addQnn(q);
            OrtSession s = create.create(co);
            if (tmp.exists() && tmp.length() > 1000) tmp.renameTo(ctxFile);
            return s;
        } catch (Throwable t) {
            android.util.Log.w("Quavevo", tag + ": no se pudo guardar el grafo de la NPU; sin caché", t);
            // A failed export deletes any partial tmp file before the uncached attempt.
            tmp.delete();
        }
        // Last attempt, with no context cache; an exception here propagates to the constructor,
        // which then tries the next backend.
        try (OrtSession.SessionOptions co = opts.fresh()) {
            co.addQnn(q);
            return create.create(co);
        }
    }

    /**
     * Only the session is closed; env comes from OrtEnvironment.getEnvironment(), which returns a
     * shared environment.
     */
    public void close() { try { session.close(); } catch (Exception ignored) {} }

    private static byte[] readAsset(Context context, String name) throws Exception {
        try (java.io.InputStream in = context.getAssets().open(name);
             java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
            // Copies the asset into memory in 64 KiB chunks until read() returns no more bytes.
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    // Exponential average of ms per 320 px pass.
    private void pass(long inferMs, int n, int side) {
        // Skips empty batches and non-SIZE sides. The first sample seeds the average; after that
        // each new per-pass time weighs 10%, e.g. 120 ms over 4 tiles is 30 ms, and a prior 40
        // becomes 36 + 3 = 39.
        if (n <= 0 || side != SIZE) return;
        float ms = (float) inferMs / n;
        passEma = passN == 0 ? ms : passEma * 0.9f + ms * 0.1f;
        passN++;
    }

    public List<Det> detect(Bitmap view, Set<String> enabled, float minScore) throws Exception {
        // Without an exclude rectangle, every cell counts toward the frame-change test.
        return detect(view, enabled, minScore, null);
    }

    // Luma sampled once per 8 px cell.
    private float[] lumaMap(Bitmap view) {
        int w = view.getWidth(), h = view.getHeight();
        // One sample per 8 x 8 cell, taken at its top-left pixel; partial cells at the right and
        // bottom edges are dropped, e.g. 1080 x 1920 gives 135 x 240 cells.
        int gw = w / 8, gh = h / 8;
        float[] y = new float[gw * gh];
        // Shares skinRow with skinMap(), growing it to the widest bitmap seen.
        if (skinRow.length < w) skinRow = new int[w];
        for (int gy = 0; gy < gh; gy++) {
            view.getPixels(skinRow, 0, w, 0, gy * 8, w, 1);
            for (int gx = 0; gx < gw; gx++) {
                int px = skinRow[gx * 8];
                // Luma uses Rec. 601 weights on 0..255 channels.
                y[gy * gw + gx] = ((px >> 16) & 0xFF) * 0.299f + ((px >> 8) & 0xFF) * 0.587f + (px & 0xFF) * 0.114f;
            }
        }
        return y;
    }

    private float[] lastLuma;
    private Set<String> lastWanted;
    private List<Det> lastDets = new ArrayList<>();

    // Mean absolute luma difference, ignoring the cells inside exclude.
    private static float meanDiff(float[] a, float[] b, int gw, Rect exclude) {
        double sum = 0; int n = 0;
        if (exclude == null) {
            for (int i = 0; i < a.length; i++) sum += Math.abs(a[i] - b[i]);
            return (float) (sum / a.length);
        }
        // Pixel edges become cell indices with right and bottom exclusive, e.g. exclude
        // (16,16,40,40) skips cells 2 to 4 on each axis.
        int x0 = exclude.left / 8, x1 = exclude.right / 8, y0 = exclude.top / 8, y1 = exclude.bottom / 8;
        for (int i = 0; i < a.length; i++) {
            int gx = i % gw, gy = i / gw;
            if (gx < x0 || gx >= x1 || gy < y0 || gy >= y1) { sum += Math.abs(a[i] - b[i]); n++; }
        }
        // Returns 0 when every cell is excluded, which always counts as unchanged.
        return n == 0 ? 0 : (float) (sum / n);
    }

    /** Reuses the last result when the frame barely changed outside exclude; otherwise scans full tiles
     *  plus the half-size tiles with the most skin. */
    public List<Det> detect(Bitmap view, Set<String> enabled, float minScore, Rect exclude) throws Exception {
        // Full tiles use the shorter edge, e.g. 1080 x 1920 gives two 1080 tiles at y 0 and 840,
        // plus fifteen 540 px half tiles in a 3 x 5 grid.
        int side = Math.min(view.getWidth(), view.getHeight());
        float[] luma = lumaMap(view);
        // Reuse needs the same grid size, an equal label set and a mean luma change below 1.5
        // levels.
        boolean reuse = lastLuma != null && lastLuma.length == luma.length
                && enabled.equals(lastWanted)
                && meanDiff(luma, lastLuma, view.getWidth() / 8, exclude) < 1.5f;
        lastReused = reuse;
        // Returns the same list object as the previous call.
        if (reuse) return lastDets;
        List<Rect> ts = tiles(view.getWidth(), view.getHeight(), side);
        float[] g = skinMap(view);
        List<Rect> fs = tiles(view.getWidth(), view.getHeight(), side / 2);
        List<float[]> order = new ArrayList<>();
        for (int fi = 0; fi < fs.size(); fi++) {
            float skin = skinShare(g, fs.get(fi), view.getWidth(), view.getHeight());
            // Keeps half tiles with at least 4% skin cells, storing the index as a float next to
            // its share.
            if (skin >= SKIN_TH) order.add(new float[]{ skin, fi });
        }
        order.sort((a, b) -> Float.compare(b[0], a[0]));
        // Appends the FINE_MAX tiles with the most skin after the full tiles.
        for (int k = 0; k < Math.min(FINE_MAX, order.size()); k++) ts.add(fs.get((int) order.get(k)[1]));
        lastPasses = ts.size();
        // A single NMS over all crops merges overlapping boxes of the same label from full and
        // fine tiles.
        lastDets = nms(runBatch(view, ts, enabled, minScore), 0.45f);
        // The luma map and label set are stored only after a real scan, so reuse compares against
        // the last scanned frame, and slow drift adds up until it passes 1.5 and forces a rescan.
        lastWanted = enabled;
        lastLuma = luma;
        return lastDets;
    }

    /** Scans each pose region with its own tiles plus half-size skin tiles, and returns the detections
     *  per region. Wide crops of flipped poses are also run mirrored. */
    public List<List<Det>> detectRegions(Bitmap view, List<Rect> poseBoxes, boolean[] poseFlip,
                                         Set<String> enabled, float minScore) throws Exception {
        // Passing null for inFrame means flipped poses never get the round-robin fine pass.
        return detectRegions(view, poseBoxes, poseFlip, null, enabled, minScore);
    }

    public List<List<Det>> detectRegions(Bitmap view, List<Rect> poseBoxes, boolean[] poseFlip,
                                         boolean[] inFrame,
                                         Set<String> enabled, float minScore) throws Exception {
        // crops and cropPose run in parallel, so the pose of each crop can be recovered after
        // inference.
        List<Rect> crops = new ArrayList<>();
        List<Integer> cropPose = new ArrayList<>();   // to which pose each crop belongs
        float[] g = null;
        // Spent in pose order, so earlier poses take fine tiles first; a first pose with 3
        // qualifying tiles leaves 1 for the rest.
        int fineBudget = 4;   // fine tiles shared by the non-flipped poses
        for (int pi = 0; pi < poseBoxes.size(); pi++) {
            Rect pb = poseBoxes.get(pi);
            int pw = pb.width(), ph = pb.height();
            for (Rect sub : tiles(pw, ph, Math.min(pw, ph))) {
                // offset() moves the fresh Rect from tiles() from pose-local to image coordinates.
                sub.offset(pb.left, pb.top); crops.add(sub); cropPose.add(pi);
            }
            if (poseFlip[pi] && inFrame != null && inFrame[pi] && FINE_VIDEO > 0
                    && Math.min(pw, ph) >= 640) {
                // The skin map is built lazily, at most once per call.
                if (g == null) g = skinMap(view);
                List<Rect> fs = new ArrayList<>();
                for (Rect f : tiles(pw, ph, Math.min(pw, ph) / 2)) {
                    f.offset(pb.left, pb.top);
                    if (skinShare(g, f, view.getWidth(), view.getHeight()) >= SKIN_TH) fs.add(f);
                }
                for (int k = 0; k < Math.min(FINE_VIDEO, fs.size()); k++) {
                    // Picks tiles round robin rather than by skin rank, e.g. with 5 qualifying
                    // tiles, FINE_VIDEO 2 and fineTurn 4, indices 4 and 0; the next frame
                    // continues from 1 and 2.
                    crops.add(fs.get((fineTurn + k) % fs.size())); cropPose.add(pi);
                }
                fineTurn += FINE_VIDEO;
            }
            // Flipped poses never draw on the shared budget, even when they got no round-robin
            // tiles.
            if (Math.min(pw, ph) < 640 || poseFlip[pi] || fineBudget <= 0) continue;
            if (g == null) g = skinMap(view);
            List<float[]> order = new ArrayList<>();
            List<Rect> fs = tiles(pw, ph, Math.min(pw, ph) / 2);
            for (int k = 0; k < fs.size(); k++) {
                fs.get(k).offset(pb.left, pb.top);                           // to image coordinates
                float sh = skinShare(g, fs.get(k), view.getWidth(), view.getHeight());
                if (sh >= SKIN_TH) order.add(new float[]{ sh, k });
            }
            order.sort((a, b) -> Float.compare(b[0], a[0]));
            for (int k = 0; k < Math.min(fineBudget, order.size()); k++) {
                crops.add(fs.get((int) order.get(k)[1])); cropPose.add(pi);
            }
            fineBudget -= Math.min(fineBudget, order.size());
        }
        List<List<Det>> result = new ArrayList<>();
        for (int i = 0; i < poseBoxes.size(); i++) result.add(new ArrayList<>());
        // Counted before the mirrored duplicates, which are added further down.
        lastPasses = crops.size();
        lastReused = false;
        // Still returns one empty list per pose.
        if (crops.isEmpty()) return result;
        List<List<Det>> raw = new ArrayList<>();
        for (int i = 0; i < poseBoxes.size(); i++) raw.add(new ArrayList<>());
        // Crops of flipped poses wider than 416 px are run mirrored; all other crops run once,
        // plain.
        final int wideMin = 416;
        List<Rect> simple = new ArrayList<>();
        List<Rect> wide = new ArrayList<>();
        List<Integer> simplePose = new ArrayList<>();
        List<Integer> widePose = new ArrayList<>();
        for (int ci = 0; ci < crops.size(); ci++) {
            int pi = cropPose.get(ci);
            if (poseFlip[pi] && crops.get(ci).width() > wideMin) {
                wide.add(crops.get(ci)); widePose.add(pi);
            } else {
                simple.add(crops.get(ci)); simplePose.add(pi);
            }
        }
        // d.crop indexes the simple list, and simplePose maps it back to its pose.
        if (!simple.isEmpty())
            for (Det d : runBatch(view, simple, enabled, minScore, SIZE))
                raw.get(simplePose.get(d.crop)).add(d);
        if (!wide.isEmpty()) {
            if (alternateFlips) {
                boolean[] fl = new boolean[wide.size()];
                // The first call runs plain and the next mirrored; all wide crops in one call
                // share the same choice.
                Arrays.fill(fl, (flipTurn++ & 1) == 1);   // mirror every other call
                for (Det d : runBatch(view, wide, fl, enabled, Math.min(minScore, VIDEO_THRESHOLD), SIZE))
                    raw.get(widePose.get(d.crop)).add(d);
            } else {
                List<Rect> big = new ArrayList<>();
                // Each wide crop appears twice, plain at an even index and mirrored at the next
                // odd one, so d.crop / 2 recovers it, e.g. crop 5 is wide crop 2, mirrored.
                boolean[] fl = new boolean[wide.size() * 2];
                for (int w = 0; w < wide.size(); w++) {
                    big.add(wide.get(w));                                   // plain
                    big.add(wide.get(w)); fl[w * 2 + 1] = true;             // mirrored
                }
                for (Det d : runBatch(view, big, fl, enabled, Math.min(minScore, VIDEO_THRESHOLD), SIZE))
                    raw.get(widePose.get(d.crop / 2)).add(d);
                lastPasses += wide.size();   // the mirrored runs
            }
        }
        // NMS per pose merges plain and mirrored boxes of one label, while boxes from different
        // poses never suppress each other.
        for (int i = 0; i < poseBoxes.size(); i++) result.set(i, nms(raw.get(i), 0.45f));
        return result;
    }

    // 8x8 grid of 4-bit luma samples as 64 hex digits.
    public static String regionHash(Bitmap view, Rect r) {
        StringBuilder hash = new StringBuilder(64);
        for (int gy = 0; gy < 8; gy++) for (int gx = 0; gx < 8; gx++) {
            // (gx * 2 + 1) / 16 of the size picks the centre of each of the 8 x 8 cells, clamped
            // to the bitmap.
            int px = view.getPixel(Math.min(view.getWidth() - 1, Math.max(0, r.left + (gx * 2 + 1) * r.width() / 16)),
                    Math.min(view.getHeight() - 1, Math.max(0, r.top + (gy * 2 + 1) * r.height() / 16)));
            // Integer luma is shifted right by 4 into 0..15, one hex digit per cell, e.g. a white
            // pixel gives 255 >> 4 = 15, "f".
            hash.append(Character.forDigit(
                    (((px >> 16) & 0xFF) * 299 + ((px >> 8) & 0xFF) * 587 + (px & 0xFF) * 114) / 1000 >> 4, 16));
        }
        return hash.toString();
    }

    public float[] skinShares(Bitmap view, List<Rect> boxes) {
        // Builds one skin map and measures every box against it.
        float[] g = skinMap(view);
        float[] out = new float[boxes.size()];
        for (int i = 0; i < boxes.size(); i++)
            out[i] = skinShare(g, boxes.get(i), view.getWidth(), view.getHeight());
        return out;
    }

    /**
     * Cell size for skinMap() and skinShare(), matching the 8 px cells of lumaMap().
     */
    static final int SKIN_STEP = 8;
    private int[] skinRow = new int[0];
    /**
     * One scratch bitmap per model side, keyed by that side; every call here uses SIZE.
     */
    private final SparseArray<Bitmap> tiles = new SparseArray<>();
    private int[] px = new int[SIZE * SIZE];
    /**
     * Grows to hold a whole batch, e.g. 17 tiles need 3 x 102400 x 17 = 5,222,400 floats, about 20
     * MB.
     */
    private float[] input = new float[3 * SIZE * SIZE];

    private Bitmap tileOf(int side) {
        // Each draw covers the whole bitmap, so a reused tile keeps no content from the last crop.
        if (tiles.get(side) == null)
            tiles.put(side, Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888));
        return tiles.get(side);
    }

    // One sample per 8 px cell: 1 where the YCbCr colour falls in the skin range.
    private float[] skinMap(Bitmap view) {
        int w = view.getWidth(), h = view.getHeight(), gw = w / SKIN_STEP, gh = h / SKIN_STEP;
        float[] cellMask = new float[gw * gh];
        if (skinRow.length < w) skinRow = new int[w];
        for (int gy = 0; gy < gh; gy++) {
            view.getPixels(skinRow, 0, w, 0, gy * SKIN_STEP, w, 1);
            for (int gx = 0; gx < gw; gx++) {
                int px = skinRow[gx * SKIN_STEP];
                // Converts to full-range BT.601 YCbCr with red kept as an int for the brightness
                // test.
                int red = (px >> 16) & 0xFF; float r = red, g = (px >> 8) & 0xFF, b = px & 0xFF;
                float cb = 128 - 0.168736f * r - 0.331264f * g + 0.5f * b;
                float cr = 128 + 0.5f * r - 0.418688f * g - 0.081312f * b;
                // e.g. pixel (200,150,120) gives Cb about 104.6 and Cr about 155.4 with red above
                // 60, so it counts as skin.
                cellMask[gy * gw + gx] = (cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173 && red > 60) ? 1f : 0f;
            }
        }
        return cellMask;
    }

    private static float skinShare(float[] cellMask, Rect tile, int w, int h) {
        int gw = w / SKIN_STEP, gh = h / SKIN_STEP;
        // Pixel edges become cell indices, and right and bottom are clamped to the grid, so
        // partial edge cells are left out.
        int x0 = tile.left / SKIN_STEP, x1 = Math.min(gw, tile.right / SKIN_STEP);
        int y0 = tile.top / SKIN_STEP, y1 = Math.min(gh, tile.bottom / SKIN_STEP);
        int total = 0, skin = 0;
        for (int gy = y0; gy < y1; gy++) for (int gx = x0; gx < x1; gx++) { total++; skin += cellMask[gy * gw + gx]; }
        // Returns 0 when the tile covers no whole cell.
        return total == 0 ? 0f : (float) skin / total;
    }

    private List<Det> runBatch(Bitmap view, List<Rect> tiles, Set<String> enabled, float minScore) throws Exception {
        // Defaults the side to SIZE.
        return runBatch(view, tiles, enabled, minScore, SIZE);
    }

    private List<Det> runBatch(Bitmap view, List<Rect> tiles, Set<String> enabled, float minScore, int side)
            throws Exception {
        // Passing null for flipPerTile runs every crop plain.
        return runBatch(view, tiles, null, enabled, minScore, side);
    }

    private List<Det> runBatch(Bitmap view, List<Rect> tiles, boolean[] flipPerTile, Set<String> enabled,
                               float minScore, int side) throws Exception {
        int n = tiles.size(), plane = side * side;
        // Only grows; entries beyond the current batch are left stale and never read.
        if (input.length < 3 * plane * n) input = new float[3 * plane * n];
        Bitmap t = tileOf(side);
        android.graphics.Canvas tc = new android.graphics.Canvas(t);
        int[] px = this.px;
        if (px.length < plane) { px = new int[plane]; this.px = px; }
        for (int i = 0; i < n; i++) {
            // save() and restore() keep a mirror transform from carrying over to the next tile.
            tc.save();
            // Scaling by -1 about the tile centre mirrors the crop horizontally inside the tile.
            if (flipPerTile != null && flipPerTile[i]) tc.scale(-1f, 1f, side / 2f, side / 2f);
            tc.drawBitmap(view, tiles.get(i), new Rect(0, 0, side, side), paint);
            tc.restore();
            t.getPixels(px, 0, side, 0, 0, side, side);
            // Planar CHW layout: red plane, then green, then blue, scaled to 0..1, with alpha
            // dropped.
            int base = i * 3 * plane;
            for (int p = 0; p < plane; p++) {
                int px0 = px[p];
                input[base + p]                = ((px0 >> 16) & 0xFF) / 255f;
                input[base + plane + p]        = ((px0 >> 8) & 0xFF) / 255f;
                input[base + 2 * plane + p]    = (px0 & 0xFF) / 255f;
            }
        }

        List<Det> out = new ArrayList<>();
        long t0 = android.os.SystemClock.uptimeMillis();
        if (onNpu && side == SIZE) {
            // The NPU session has a fixed batch of 1: one run per tile.
            for (int b = 0; b < n; b++) {
                // The stop flag is checked before each run, so an abort throws away every
                // detection gathered so far.
                checkStop();
                // slice() makes the tensor start at this tile's floats and have the fixed 1 x 3 x
                // side x side shape.
                try (OnnxTensor x = OnnxTensor.createTensor(env,
                            FloatBuffer.wrap(input, b * 3 * plane, 3 * plane).slice(),
                            new long[]{1, 3, side, side});
                     OrtSession.Result res = session.run(java.util.Collections.singletonMap(inputName, x))) {
                    decode((OnnxTensor) res.get(0), 0, tiles.get(b),
                            flipPerTile != null && flipPerTile[b], b, side, enabled, minScore, out);
                }
            }
            // Timed after decoding, unlike the batched path, which stops the clock before
            // decode().
            lastInferMs = android.os.SystemClock.uptimeMillis() - t0;
            pass(lastInferMs, n, side);
            return out;
        }

        // One run over the whole batch; this path needs a session that accepts a batch of n.
        try (OnnxTensor x = OnnxTensor.createTensor(env, FloatBuffer.wrap(input, 0, 3 * plane * n),
                    new long[]{n, 3, side, side});
             OrtSession.Result res = session.run(java.util.Collections.singletonMap(inputName, x))) {
            lastInferMs = android.os.SystemClock.uptimeMillis() - t0;
            pass(lastInferMs, n, side);
            OnnxTensor raw = (OnnxTensor) res.get(0);
            for (int b = 0; b < n; b++)
                decode(raw, b, tiles.get(b), flipPerTile != null && flipPerTile[b], b, side, enabled, minScore, out);
        }
        return out;
    }

    // Output layout per batch item: [cx, cy, w, h, class scores...] x anchors.
    private static void decode(OnnxTensor raw, int b, Rect tile, boolean flip, int crop, int side,
                               Set<String> enabled, float minScore, List<Det> out) {
        long[] shp = raw.getInfo().getShape();
        // Output shape is [batch, attrs, anchors], where attrs is 4 box values plus one score per
        // label.
        int attrs = (int) shp[1], anchors = (int) shp[2];
        FloatBuffer fb = raw.getFloatBuffer();
        // Maps model pixels to view pixels, e.g. a 1080 px tile gives 3.375, so cx 160 with width
        // 32 puts the left edge 486 px into the tile.
        float scale = (float) tile.width() / side;
        int off = b * attrs * anchors;

        for (int a = 0; a < anchors; a++) {
            // bestScore starts at 0, so an anchor with no positive class score keeps best at -1
            // and is skipped.
            int best = -1; float bestScore = 0f;
            for (int c = 4; c < attrs; c++) {
                float s = fb.get(c * anchors + off + a);
                if (s > bestScore) { bestScore = s; best = c - 4; }
            }
            // Each anchor yields at most one box, for its best label only, and only if that label
            // is enabled and scores at least minScore.
            if (bestScore < minScore || best < 0 || !enabled.contains(LABELS[best])) continue;

            float cx = fb.get(off + a), cy = fb.get(off + anchors + a);
            float bw = fb.get(off + 2 * anchors + a), bh = fb.get(off + 3 * anchors + a);
            // Undoes the mirroring of the input, e.g. cx 100 in a mirrored 320 tile becomes 220.
            if (flip) cx = side - cx;
            Det d = new Det(new RectF(
                    tile.left + (cx - bw / 2) * scale, tile.top + (cy - bh / 2) * scale,
                    tile.left + (cx + bw / 2) * scale, tile.top + (cy + bh / 2) * scale),
                    bestScore, LABELS[best]);
            d.crop = crop;
            out.add(d);
        }
    }

    /** Returns copies of the detections in which female-breast boxes (not from poses) without a
     *  neighbouring breast of similar size are widened sideways. */
    public static List<Det> widenLoneBreasts(List<Det> dets) {
        List<Det> boxes = new ArrayList<>();
        for (Det d : dets) {
            // Works on copies, so the caller's boxes are not widened.
            Det w = new Det(new RectF(d.box), d.score, d.label);   // the input boxes stay untouched
            w.pose = d.pose; w.crop = d.crop; boxes.add(w);
        }
        List<Det> breasts = new ArrayList<>();
        for (Det d : boxes)
            if (d.label.startsWith("FEMALE_BREAST") && !d.pose) breasts.add(d);
        for (Det b : breasts) {
            boolean twin = false;
            // A twin is another such box within 2.5 widths horizontally and half a height
            // vertically, with a width between 0.6x and 1.6x; boxes widened earlier in the loop
            // are compared at their new width.
            for (Det o : breasts)
                if (o != b && Math.abs(o.box.centerX() - b.box.centerX()) < 2.5f * b.box.width()
                        && Math.abs(o.box.centerY() - b.box.centerY()) < 0.5f * b.box.height()
                        && o.box.width() > 0.6f * b.box.width() && o.box.width() < 1.6f * b.box.width()) {
                    twin = true; break;
                }
            float w = b.box.width(), h = b.box.height();
            if (twin || w >= 1.2f * h) continue;
            // Widens each side by the smaller of 0.6 w and what brings the width to 2.2 h, e.g. w
            // 40 and h 50 give min(24, 35) = 24 and a width of 88.
            float by = Math.min(0.6f * w, (2.2f * h - w) / 2f);
            if (by > 0) { b.box.left -= by; b.box.right += by; }
        }
        return boxes;
    }

    static List<Det> nms(List<Det> runs, float iou) {
        Map<String, List<Det>> byClass = new HashMap<>();
        // Groups by label, so boxes of different labels never suppress each other.
        for (Det d : runs) byClass.computeIfAbsent(d.label, k -> new ArrayList<>()).add(d);
        List<Det> out = new ArrayList<>();
        for (List<Det> group : byClass.values()) {
            group.sort((a, b) -> Float.compare(b.score, a.score));
            List<Det> kept = new ArrayList<>();
            pick:
            for (Det d : group) {
                // Drops a box whose IoU with any kept, higher-scoring box of its label exceeds the
                // threshold.
                for (Det k : kept) if (iou(d.box, k.box) > iou) continue pick;
                kept.add(d);
            }
            // The output order follows the HashMap's label order, so it is not sorted by score
            // overall.
            out.addAll(kept);
        }
        return out;
    }

    static float iou(RectF a, RectF b) {
        float w = Math.min(a.right, b.right) - Math.max(a.left, b.left);
        float h = Math.min(a.bottom, b.bottom) - Math.max(a.top, b.top);
        // Boxes that do not overlap or only touch at an edge give 0.
        if (w <= 0 || h <= 0) return 0f;
        float inter = w * h;
        // e.g. two 10 x 10 boxes offset 5 px give 50 / (100 + 100 - 50), about 0.33.
        return inter / (a.width() * a.height() + b.width() * b.height() - inter);
    }

    // Square tiles of the given side covering w x h with about 15% overlap; a single tile is centred.
    static List<Rect> tiles(int w, int h, int side) {
        List<Rect> out = new ArrayList<>();
        double overlap = 0.15 * side;
        double stride = side * 0.85;
        // The -0.001 keeps an exact fit from adding a tile, e.g. w 1080 and side 1080 give (1080 -
        // 162) / 918 = 1, so one tile.
        int nx = Math.max(1, (int) Math.ceil((w - overlap) / stride - 0.001));
        int ny = Math.max(1, (int) Math.ceil((h - overlap) / stride - 0.001));
        for (int ty = 0; ty < ny; ty++) {
            // Several tiles are spread evenly with the first and last flush to the edges, so their
            // overlap is at least 15%; a single tile is centred, or starts at 0 when it is larger
            // than the area.
            int y = ny == 1 ? Math.max(0, (h - side) / 2) : Math.round((float) ((h - side) * ty) / (ny - 1));
            for (int tx = 0; tx < nx; tx++) {
                int x = nx == 1 ? Math.max(0, (w - side) / 2) : Math.round((float) ((w - side) * tx) / (nx - 1));
                // The right and bottom edges are clamped to w and h.
                out.add(new Rect(x, y, Math.min(w, x + side), Math.min(h, y + side)));
            }
        }
        return out;
    }
}
