/*
 * Covers detected regions in a photo or video and saves the result to the shared media store. Both
 * paths turn the source into mutable ARGB_8888 bitmaps and pass them to find for enlarged detector
 * boxes. Each bitmap then goes to paint, which hands every region to the Censor with the look
 * chosen in preferences, or in inverse mode dims everything else. Photos are compressed straight
 * into a pending MediaStore entry. Videos are read in batches, detected every stride frames,
 * converted to YUV and fed to an AVC encoder; encode and drain share a MuxState for the muxer,
 * which writes the video and the copied audio into a cache file that is then copied to the
 * gallery. Only the video path reads the volatile cancel flag.
 */
package com.quavevo.app;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Motor de exportación: tapa fotos y vídeos y guarda el resultado en la galería.
 *
 * <p>En vídeo la detección se hace unas {@link #SAMPLES_PER_S} veces por segundo;
 * los fotogramas entre dos muestras se tapan con la unión de las cajas de ambas.
 * La pista de audio se copia tal cual (extractor → muxer).
 */
final class Exporter {
    /**
     * At 30 fps this gives a stride of round(30 / 6) = 5, so frames 0, 5, 10 and so on go through
     * the detector.
     */
    static final float SAMPLES_PER_S = 6f;

    /** Duración máxima del vídeo. */
    static final long MAX_VIDEO_MS = 5L * 60_000L;

    /** Lado mayor al que se baja la foto al decodificar. */
    static final int MAX_SIDE_IMAGE = 4096;

    /** Lado mayor del vídeo exportado. */
    static final int MAX_SIDE_VIDEO = 1280;

    /**
     * The fraction runs from 0 to 1. The last photo call carries the number of covered boxes as
     * its status, and the last video call carries an empty string.
     */
    interface Progress { void on(float fraction, String status); }

    private final Context appContext;
    private final Detector detector;
    /**
     * A single Censor is reused for every region of every frame.
     */
    private final Censor censor = new Censor();
    /**
     * These settings are read once, in the constructor, so preference changes made during an
     * export don't affect it.
     */
    private final Censor.Look look;
    private final boolean oval;
    private final float scale;
    private final boolean inverse;
    private final int inverseAlpha;
    /**
     * The fill used by drawPaint in inverse mode: black, with inverseAlpha in the alpha byte.
     */
    private final Paint dim = new Paint();
    private final Set<String> wanted;
    /**
     * Volatile so that a cancel from another thread is seen by the export loop. Nothing ever
     * clears it, so after a cancel every later video call on this instance also stops.
     */
    private volatile boolean cancelled;

    Exporter(Context context) throws Exception {
        this.appContext = context.getApplicationContext();
        // Detector.qnn is a static field, so this setting affects every Detector. It is assigned
        // before this one is constructed. The debug flag defaults to true, so the NPU choice alone
        // decides unless that flag has been turned off.
        Detector.qnn = Prefs.usesNpu()
                && Prefs.sp(context).getBoolean("dbg.qnn", true);
        this.detector = new Detector(appContext);
        look = Prefs.look(context);
        oval = Prefs.oval(context);
        scale = Prefs.boxScale(context);
        inverse = Prefs.inverse(context);
        // Scales the level by 2.55 and rounds it, so a level of 50 gives round(127.5) = 128.
        inverseAlpha = Math.round(Prefs.inverseLevel(context) * 2.55f);
        // Shifting the alpha into the top byte with zero RGB gives translucent black, so 128
        // becomes 0x80000000.
        dim.setColor(inverseAlpha << 24);
        wanted = Prefs.wantedLabels(context);
    }

    /**
     * Only sets the flag. video checks it before each batch of up to eight frames and again after
     * cleanup, and throws InterruptedException.
     */
    void cancel() { cancelled = true; }

    /**
     * Neither image nor video closes the detector, so the owner calls this after the last export.
     */
    void close() { detector.close(); }

    /**
     * Cajas a tapar (umbral 0,3), ampliadas un 12 % de su tamaño por cada lado.
     */
    private List<RectF> find(Bitmap bitmap) throws Exception {
        // 0.3 is the threshold passed to detect, and the result goes through
        // Detector.widenLoneBreasts before any margin is added.
        List<Detector.Det> raw = Detector.widenLoneBreasts(detector.detect(bitmap, wanted, .3f));
        List<RectF> out = new ArrayList<>();
        for (Detector.Det det : raw) {
            // A 100×50 box gets 12 and 6 px on each side and becomes 124×62. The result can reach
            // past the bitmap edges; patch clamps it later.
            float mx = .12f * det.box.width(), my = .12f * det.box.height();
            out.add(new RectF(det.box.left - mx, det.box.top - my,
                    det.box.right + mx, det.box.bottom + my));
        }
        return out;
    }

    /** Tapa las regiones (o, en modo inverso, oscurece todo lo demás) sobre el propio bitmap. */
    private void paint(Bitmap bitmap, List<RectF> boxes, long timeMs) {
        Canvas canvas = new Canvas(bitmap);
        // The corner radius is capped at 1.8% of the shorter bitmap side, which is 18 px for a
        // 1000-px side.
        float round = Math.min(bitmap.getWidth(), bitmap.getHeight()) * .018f;
        // [l, t, r, b, radio]; radio < 0 = elipse
        List<float[]> regions = new ArrayList<>();
        for (RectF box : boxes) {
            // The scale preference grows each box around its centre. With scale 1.2, a 100-px-wide
            // box gains 10 px per side and ends up 120 px wide; a scale below 1 shrinks it.
            float dx = (scale - 1f) * box.width() / 2, dy = (scale - 1f) * box.height() / 2;
            float l = box.left - dx, t = box.top - dy, r = box.right + dx, b = box.bottom + dy;
            if (oval && !inverse) {
                // Elipse que circunscribe la caja.
                float s2 = 1.414f;
                float cx = (l + r) / 2, cy = (t + b) / 2;
                float w = (r - l) / 2 * s2, h = (b - t) / 2 * s2;
                regions.add(new float[]{cx - w, cy - h, cx + w, cy + h, -1f});
            } else {
                // In inverse mode with oval set, the kept ellipse is the one inscribed in the box,
                // not the enlarged one. Otherwise the radius is 18% of the box's shorter side,
                // capped at round; a 40-px box gets 7.2 px.
                float rr = oval ? -1f : Math.min(round, Math.min(r - l, b - t) * .18f);
                regions.add(new float[]{l, t, r, b, rr});
            }
        }
        if (inverse) {
            // Modo inverso: se oscurece todo salvo las regiones.
            Path keep = new Path();
            // Every region is added as its own clockwise contour, and clipOutPath then keeps the
            // dim fill off all of them.
            for (float[] r : regions) {
                if (r[4] < 0) keep.addOval(r[0], r[1], r[2], r[3], Path.Direction.CW);
                else keep.addRoundRect(r[0], r[1], r[2], r[3], r[4], r[4], Path.Direction.CW);
            }
            // save and restore limit the clip to this single fill.
            canvas.save();
            canvas.clipOutPath(keep);
            canvas.drawPaint(dim);
            canvas.restore();
            return;
        }
        // Los efectos que lo necesitan parten de una copia reducida de cada región,
        // tomada antes de dibujar nada.
        List<Bitmap> patches = new ArrayList<>();
        // Because every patch is copied before anything is drawn, overlapping regions sample the
        // original pixels rather than a cover drawn for an earlier region. A patch is null when
        // the effect needs none or the region is too small, and Censor.draw receives that null.
        for (float[] r : regions)
            patches.add(Prefs.usesPatch(look.effect) ? patch(bitmap, r, look.effect) : null);
        for (int i = 0; i < regions.size(); i++) {
            float[] r = regions.get(i);
            censor.draw(canvas, patches.get(i), r[0], r[1], r[2], r[3], r[4], look, timeMs);
        }
        // Patches are freed only after every region has been drawn.
        for (Bitmap patch : patches) if (patch != null) patch.recycle();
    }

    /** Copia reducida de la región (de 3 a 24 celdas por lado); null si es demasiado pequeña. */
    static Bitmap patch(Bitmap bitmap, float[] r, int effect) {
        // Region edges are rounded and clamped to the bitmap, so a box that reaches past an edge
        // is cut at it.
        int l = Math.max(0, Math.round(r[0])), t = Math.max(0, Math.round(r[1]));
        int rr = Math.min(bitmap.getWidth(), Math.round(r[2]));
        int bb = Math.min(bitmap.getHeight(), Math.round(r[3]));
        // Less than 4 px on either side after clamping gives null. This includes a region wholly
        // outside the bitmap, whose width becomes negative.
        if (rr - l < 4 || bb - t < 4) return null;
        // The cell is 1/40 of the shorter side, at least 6 px. On 1920×1080 a cell is 27 px, so a
        // 270-px-wide region gives 10 cells, or 5 with blur.
        float cell = Math.max(6f, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 40f);
        int tx = Math.max(3, Math.min(24, Math.round((rr - l) / cell)));
        int ty = Math.max(3, Math.min(24, Math.round((bb - t) / cell)));
        // Con el desenfoque la rejilla es aún más gruesa.
        if (effect == Prefs.EFFECT_BLUR) { tx = Math.max(4, tx / 2); ty = Math.max(4, ty / 2); }
        Bitmap src = Bitmap.createBitmap(bitmap, l, t, rr - l, bb - t);
        Bitmap low = Bitmap.createScaledBitmap(src, tx, ty, true);
        // createScaledBitmap can return its own source when the size already matches. Recycling
        // only when the two differ avoids freeing the bitmap being returned.
        if (src != low) src.recycle();
        return low;
    }

    // ── Imagen ──────────────────────────────────────────────────────────────

    Uri image(Uri uri, Progress progress) throws Exception {
        progress.on(.05f, L.s("Abriendo la foto…", "Opening the photo…"));
        Bitmap bitmap = ImageDecoder.decodeBitmap(
                ImageDecoder.createSource(appContext.getContentResolver(), uri),
                (decoder, info, source) -> {
                    // Software allocation and a mutable result are needed because paint draws into
                    // this bitmap through a Canvas.
                    decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                    decoder.setMutableRequired(true);
                    int width = info.getSize().getWidth(), height = info.getSize().getHeight();
                    // This only ever shrinks the image. A 6000×4000 photo gets r ≈ 0.683 and a
                    // target of 4096×2731; smaller photos keep r = 1.
                    float r = Math.min(1f, (float) MAX_SIDE_IMAGE / Math.max(width, height));
                    if (r < 1f) decoder.setTargetSize(Math.round(width * r), Math.round(height * r));
                });
        // Any other pixel config is converted, so find and paint always receive ARGB_8888.
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            bitmap.recycle();
            bitmap = copy;
        }
        progress.on(.3f, L.s("Buscando qué tapar…", "Finding what to cover…"));
        List<RectF> boxes = find(bitmap);
        progress.on(.8f, L.s("Guardando…", "Saving…"));
        // A photo has no timeline, so effects get time 0.
        paint(bitmap, boxes, 0);

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "quavevo_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Quavevo");
        // IS_PENDING = 1 keeps the new entry hidden until the JPEG is fully written and the flag
        // is cleared below.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        Uri out = appContext.getContentResolver().insert(MediaStore.Images.Media.getContentUri(
                MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        // insert returns null when the provider refuses the row; nothing has been written at that
        // point.
        if (out == null) throw new IllegalStateException("MediaStore");
        try (OutputStream os = appContext.getContentResolver().openOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 92, os);
        }
        values.clear();
        values.put(MediaStore.Images.Media.IS_PENDING, 0);
        appContext.getContentResolver().update(out, values, null, null);
        bitmap.recycle();
        progress.on(1f, String.valueOf(boxes.size()));
        return out;
    }

    // ── Vídeo ───────────────────────────────────────────────────────────────

    Uri video(Uri uri, Progress progress) throws Exception {
        progress.on(0f, L.s("Abriendo el vídeo…", "Opening the video…"));
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(appContext, uri);
        // Missing metadata parses as 0 and is rejected just below. This matters because fps
        // divides by the duration.
        long durationMs = Long.parseLong(nonNullOr(retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_DURATION), "0"));
        int frameCount = Integer.parseInt(nonNullOr(retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT), "0"));
        if (durationMs <= 0 || frameCount <= 0) {
            retriever.release();
            throw new IllegalArgumentException(L.s("No se puede leer este vídeo.", "This video can't be read."));
        }
        if (durationMs > MAX_VIDEO_MS) {
            retriever.release();
            throw new IllegalArgumentException(L.s("El vídeo es muy largo: como mucho 5 minutos.", "The video is too long: 5 minutes at most."));
        }
        // 900 frames over 30 000 ms gives 30 fps. This single average rate times every frame, so
        // frames are spaced evenly in the output.
        double fps = frameCount * 1000.0 / durationMs;
        // Tamaño de salida: lado mayor como mucho MAX_SIDE_VIDEO y dimensiones pares.
        Bitmap first = retriever.getFrameAtIndex(0);
        if (first == null) { retriever.release(); throw new IllegalArgumentException(L.s("No se puede leer este vídeo.", "This video can't be read.")); }
        float ratio = Math.min(1f, (float) MAX_SIDE_VIDEO / Math.max(first.getWidth(), first.getHeight()));
        // & ~1 clears the low bit so both sides are even, as 4:2:0 chroma needs. A 1920×1080
        // source gives 1280×720, and a computed 721 would become 720.
        int width = Math.round(first.getWidth() * ratio) & ~1;
        int height = Math.round(first.getHeight() * ratio) & ~1;
        first.recycle();
        // Se detecta una vez cada `stride` fotogramas (unas SAMPLES_PER_S veces por segundo).
        int stride = Math.max(1, (int) Math.round(fps / SAMPLES_PER_S));

        // MediaMuxer writes to a file path, so output goes to a fixed cache file first and is
        // copied into MediaStore afterwards.
        File out = new File(appContext.getCacheDir(), "export.mp4");
        MediaMuxer muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // The flexible YUV format lets toYuv write through whatever planes and strides
        // getInputImage reports.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        // Bitrate proporcional a los píxeles, acotado.
        format.setInteger(MediaFormat.KEY_BIT_RATE,
                (int) Math.min(12_000_000L, Math.max(1_500_000L, (long) width * height * 5)));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, Math.max(1, (int) Math.round(fps)));
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();

        // Primera pista de audio, que se copia sin recodificar.
        MediaExtractor audioIn = new MediaExtractor();
        audioIn.setDataSource(appContext, uri, null);
        int audioTrack = -1; MediaFormat audioFormat = null;
        for (int i = 0; i < audioIn.getTrackCount(); i++) {
            MediaFormat f = audioIn.getTrackFormat(i);
            String mime = f.getString(MediaFormat.KEY_MIME);
            // Only the first audio track is kept. Its format is passed to MuxState so drain can
            // add it when the muxer starts.
            if (mime != null && mime.startsWith("audio/")) { audioTrack = i; audioFormat = f; break; }
        }

        String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

        MuxState mux = new MuxState(muxer, audioFormat);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        List<Frame> batch = new ArrayList<>();
        // One ARGB buffer, sized for the output, is reused for every frame.
        int[] argb = new int[width * height];
        // Boxes from the most recent detection sample; null until the first sample is taken.
        List<RectF> previous = null;
        Throwable failure = null;
        try {
            for (int base = 0; base < frameCount; ) {
                if (cancelled) throw new InterruptedException();
                // Requesting at most eight frames at a time bounds how many decoded bitmaps exist
                // at once.
                int span = Math.min(8, frameCount - base);
                List<Bitmap> fs;
                try { fs = retriever.getFramesAtIndex(base, span); }
                catch (Exception e) {
                    // Si falla la lectura en lote, se leen uno a uno.
                    fs = new ArrayList<>();
                    for (int i = 0; i < span; i++) fs.add(retriever.getFrameAtIndex(base + i));
                }
                for (int i = 0; i < fs.size(); i++) {
                    Bitmap frame = fs.get(i);
                    // A frame the retriever could not return is skipped and never encoded. If it
                    // fell on a sample index, no detection happens at that point.
                    if (frame == null) continue;
                    Bitmap scaled = Bitmap.createScaledBitmap(frame, width, height, true);
                    if (scaled != frame) frame.recycle();
                    // Canvas needs a mutable bitmap, so the scaled one is copied when it is
                    // immutable or not ARGB_8888.
                    if (!scaled.isMutable() || scaled.getConfig() != Bitmap.Config.ARGB_8888) {
                        frame = scaled.copy(Bitmap.Config.ARGB_8888, true);
                        scaled.recycle();
                        scaled = frame;
                    }
                    int index = base + i;
                    batch.add(new Frame(index, scaled));
                    // Frame 0 always matches, so previous is set after the first sample. With
                    // stride 5, frame 0 is encoded with its own boxes, and frames 1–5 wait in the
                    // batch and are encoded with the boxes of frames 0 and 5 together. The batch
                    // never holds more than stride frames.
                    if (index % stride == 0) {
                        List<RectF> next = find(scaled);
                        // Los fotogramas pendientes se tapan con las cajas de la
                        // muestra anterior y de esta.
                        for (Frame f : batch) encode(encoder, mux, bufferInfo, f, union(previous, next), fps, argb);
                        batch.clear();
                        previous = next;
                    }
                    // Frames fill 0–97% of the bar, saving reports 98% and the end reports 100%.
                    float done = .97f * (index + 1) / frameCount;
                    progress.on(done, L.s("Fotograma ", "Frame ") + (index + 1) + " / " + frameCount);
                }
                base += span;
            }
            // Los fotogramas tras la última muestra usan sus cajas.
            for (Frame f : batch) encode(encoder, mux, bufferInfo, f, previous != null ? previous : new ArrayList<>(), fps, argb);
            batch.clear();
            // Fin de la entrada y vaciado del codificador.
            int fin;
            while ((fin = encoder.dequeueInputBuffer(10_000)) < 0) drain(encoder, mux, bufferInfo, false);
            // The end-of-stream time falls just after the last frame: frameCount / fps seconds,
            // which is 30 s for 900 frames at 30 fps.
            encoder.queueInputBuffer(fin, 0, 0,
                    (long) (frameCount * 1_000_000L / fps),
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            // With eos true, drain waits in 10 ms steps until the end-of-stream buffer comes out,
            // so all video is written before the audio copy starts.
            drain(encoder, mux, bufferInfo, true);
            // mux.audio stays -1 when the source has no audio track, when adding it failed, or
            // when the muxer never started.
            if (audioTrack >= 0 && mux.audio >= 0) {
                audioIn.selectTrack(audioTrack);
                // A 1 MiB direct buffer holds one sample at a time; readSampleData returns a
                // negative size at the end of the track.
                ByteBuffer buf = ByteBuffer.allocateDirect(1 << 20);
                MediaCodec.BufferInfo ai = new MediaCodec.BufferInfo();
                while (true) {
                    int size = audioIn.readSampleData(buf, 0);
                    if (size < 0) break;
                    // Sample times and sync flags are copied unchanged, so the audio keeps the
                    // source's timeline.
                    ai.set(0, size, audioIn.getSampleTime(),
                            (audioIn.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                                    ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                    muxer.writeSampleData(mux.audio, buf, ai);
                    audioIn.advance();
                }
            }
        } catch (Throwable t) {
            // Any failure is held so that the cleanup below runs first; it is then rethrown as it
            // is.
            failure = t;
        } finally {
            // Se libera todo, haya ido bien o no.
            for (Frame f : batch) f.bitmap.recycle();
            try { encoder.stop(); } catch (Exception ignored) {}
            encoder.release();
            audioIn.release();
            retriever.release();
            // stop runs only after start has run, and its exceptions are ignored so that release
            // still runs.
            if (mux.started) try { muxer.stop(); } catch (Exception ignored) {}
            muxer.release();
        }
        if (failure != null) throw rethrow(failure);
        // A cancel that arrives during cleanup still stops the export before anything reaches the
        // gallery.
        if (cancelled) throw new InterruptedException();
        progress.on(.98f, L.s("Guardando…", "Saving…"));

        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, "quavevo_" + System.currentTimeMillis() + ".mp4");
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/Quavevo");
        values.put(MediaStore.Video.Media.IS_PENDING, 1);
        Uri dest = appContext.getContentResolver().insert(MediaStore.Video.Media.getContentUri(
                MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        if (dest == null) throw new IllegalStateException("MediaStore");
        try (InputStream is = new java.io.FileInputStream(out);
             OutputStream os = appContext.getContentResolver().openOutputStream(dest)) {
            byte[] buf = new byte[65536];
            for (int n; (n = is.read(buf)) > 0; ) os.write(buf, 0, n);
        }
        values.clear();
        values.put(MediaStore.Video.Media.IS_PENDING, 0);
        appContext.getContentResolver().update(dest, values, null, null);
        // The cache file is deleted only after a successful copy.
        out.delete();
        android.util.Log.i("Quavevo", "exportado " + frameCount + " fotogramas "
                + width + "x" + height + " rot " + rotation);
        progress.on(1f, "");
        return dest;
    }

    /** Estado del muxer que comparten {@link #encode} y {@link #drain}. */
    private static final class MuxState {
        final MediaMuxer muxer;
        final MediaFormat audioFormat;
        /**
         * Track indices are -1 until drain sees the encoder's output format, and audio stays -1
         * when no audio track is added.
         */
        int video = -1, audio = -1;
        /**
         * Set once muxer.start has run. Video buffers that come out before then are dropped.
         */
        boolean started;
        MuxState(MediaMuxer muxer, MediaFormat audioFormat) {
            this.muxer = muxer;
            this.audioFormat = audioFormat;
        }
    }

    /** Fotograma a la espera de codificarse, con su índice en el vídeo. */
    private static final class Frame {
        /**
         * The index, not arrival order, gives the frame's presentation time in encode.
         */
        final int index;
        final Bitmap bitmap;
        Frame(int index, Bitmap bitmap) { this.index = index; this.bitmap = bitmap; }
    }

    /** Todas las cajas de las dos muestras vecinas. */
    private static List<RectF> union(List<RectF> previous, List<RectF> next) {
        // Either list may be null; on the first sample, previous is. The result is always a new
        // list.
        List<RectF> both = new ArrayList<>();
        if (previous != null) both.addAll(previous);
        if (next != null) both.addAll(next);
        return both;
    }

    /**
     * Paints one frame, converts it to YUV in a codec input image, queues it and drains whatever
     * output is ready. It also frees the frame's bitmap.
     */
    private void encode(MediaCodec encoder, MuxState mux, MediaCodec.BufferInfo info,
                        Frame frame, List<RectF> boxes, double fps, int[] argb) {
        // Frame 45 at 30 fps gets 1 500 000 µs, and 1500 ms is passed on to censor.draw through
        // paint.
        long ptsUs = (long) (frame.index * 1_000_000L / fps);
        paint(frame.bitmap, boxes, ptsUs / 1000);
        int input;
        while ((input = encoder.dequeueInputBuffer(10_000)) < 0) drain(encoder, mux, info, false);
        Image image = encoder.getInputImage(input);
        int width = frame.bitmap.getWidth(), height = frame.bitmap.getHeight();
        // argb holds exactly width × height pixels, which is the output size every frame was
        // scaled to.
        frame.bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        // Los píxeles ya están copiados: el bitmap se libera en cuanto se puede.
        frame.bitmap.recycle();
        toYuv(argb, width, height, image);
        // width × height × 3 / 2 is the 4:2:0 byte count, which is 1 382 400 for 1280×720.
        encoder.queueInputBuffer(input, 0, width * height * 3 / 2,
                ptsUs, 0);
        // Se vacía la salida tras cada fotograma.
        drain(encoder, mux, info, false);
    }

    /**
     * Moves ready encoder output into the muxer. Without eos it returns as soon as nothing is
     * ready; with eos it loops until the end-of-stream buffer has been released.
     */
    private void drain(MediaCodec encoder, MuxState mux, MediaCodec.BufferInfo info, boolean eos) {
        while (true) {
            int index = encoder.dequeueOutputBuffer(info, eos ? 10_000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // With eos set, an empty poll simply waits another 10 ms.
                if (!eos) return;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The format change comes before the first encoded buffer. Every track must be
                // added before the muxer starts, so the audio track is added here too.
                mux.video = mux.muxer.addTrack(encoder.getOutputFormat());
                if (mux.audioFormat != null) {
                    try { mux.audio = mux.muxer.addTrack(mux.audioFormat); }
                    catch (Exception e) { mux.audio = -1; }
                }
                mux.muxer.start();
                mux.started = true;
            } else if (index >= 0) {
                ByteBuffer buffer = encoder.getOutputBuffer(index);
                // Codec config data (SPS/PPS) already travels in the output format, so it is not
                // written as a sample.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) info.size = 0;
                if (info.size > 0 && mux.started && buffer != null) {
                    buffer.position(info.offset);
                    buffer.limit(info.offset + info.size);
                    mux.muxer.writeSampleData(mux.video, buffer, info);
                }
                boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                // Every buffer goes back to the codec, including ones that were dropped.
                encoder.releaseOutputBuffer(index, false);
                if (end) return;
            }
        }
    }

    /**
     * Writes ARGB pixels into the codec's Y, U and V planes, using each plane's row and pixel
     * stride, so packed, semi-planar and padded layouts all work.
     */
    private static void toYuv(int[] argb, int width, int height, Image image) {
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer y = planes[0].getBuffer(), u = planes[1].getBuffer(), v = planes[2].getBuffer();
        int yRow = planes[0].getRowStride(), yPix = planes[0].getPixelStride();
        int uRow = planes[1].getRowStride(), uPix = planes[1].getPixelStride();
        int vRow = planes[2].getRowStride(), vPix = planes[2].getPixelStride();
        byte[] yLine = new byte[width];
        // ARGB → YUV 4:2:0 con coeficientes BT.601 de rango limitado; la
        // crominancia se toma del primer píxel de cada bloque 2×2.
        for (int row = 0; row < height; ++row) {
            int base = row * width;
            for (int col = 0; col < width; ++col) {
                int rgb = argb[base + col];
                int red = (rgb >> 16) & 0xFF, green = (rgb >> 8) & 0xFF, blue = rgb & 0xFF;
                // White (255, 255, 255) gives (56 100 + 128) >> 8 = 219, plus 16 = 235; black
                // gives 16.
                yLine[col] = (byte) (((66 * red + 129 * green + 25 * blue + 128) >> 8) + 16);
            }
            // When Y pixels are contiguous, a whole row is written in one bulk put at the row's
            // offset.
            if (yPix == 1) {
                y.position(row * yRow);
                y.put(yLine, 0, width);
            } else {
                for (int col = 0; col < width; ++col) y.put(row * yRow + col * yPix, yLine[col]);
            }
            // Chroma is written only on even rows, into chroma row row / 2, at half the horizontal
            // resolution.
            if ((row & 1) == 0) {
                int chr = row >> 1;
                for (int col = 0; col < width; col += 2) {
                    int rgb = argb[base + col];
                    int red = (rgb >> 16) & 0xFF, green = (rgb >> 8) & 0xFF, blue = rgb & 0xFF;
                    // A gray pixel has no chroma: the coefficients in each row sum to 0, so U and
                    // V come out as 128.
                    u.put(chr * uRow + (col >> 1) * uPix, (byte) (((-38 * red - 74 * green + 112 * blue + 128) >> 8) + 128));
                    v.put(chr * vRow + (col >> 1) * vPix, (byte) (((112 * red - 94 * green - 18 * blue + 128) >> 8) + 128));
                }
            }
        }
    }

    private static String nonNullOr(String value, String dflt) {
        return value != null ? value : dflt;
    }

    /**
     * The unchecked cast lets any Throwable, checked ones included, propagate without wrapping.
     * Returning RuntimeException lets the caller write throw, so the compiler sees that path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
