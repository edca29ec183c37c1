package com.quavevo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;

// Servicio en primer plano que captura la pantalla con MediaProjection y
// guarda en memoria el último fotograma recibido.
public final class ProjectionService extends Service {

    private static final String TAG = "Quavevo";
    public static volatile boolean active; // hay captura en curso
    private static final Object LOCK = new Object();
    private static long seq;            // contador de fotogramas (para detectar nuevo)
    private static long changeSeq;      // sube solo al cambiar la imagen (saltar idénticas)
    private static byte[] lastSmallG;   // último fotograma pequeño (para comparar)
    private static Image held;        // último fotograma recibido (válido hasta el siguiente)
    private static long heldAt;        // su instante de captura (uptime ms)
    // Media del retraso (ms) con el que llega cada fotograma respecto a cuando
    // se captura.
    static volatile float arriveLag;
    // Callback con el fotograma pequeño, llamado en el hilo del ImageReader.
    // Puede ser null.
    static volatile java.util.function.Consumer<Tracker.Small> onSmall;
    // Bitmaps returned by grab() are recycled through this pool (at most two).
    // The consumer must call release() when done.
    private static final java.util.concurrent.ConcurrentLinkedQueue<Bitmap> pool =
            new java.util.concurrent.ConcurrentLinkedQueue<>();

    public static void release(Bitmap b) {
        // At most two Bitmaps are kept, and only mutable ones. Any other Bitmap is recycled here,
        // so the caller must not use it afterwards.
        if (b != null && !b.isRecycled() && pool.size() < 2 && b.isMutable()) pool.add(b);
        else if (b != null && !b.isRecycled()) b.recycle();
    }

    // Reduces the frame to a small single-channel image straight from the
    // ByteBuffer: one byte per pixel at a 5-px stride, no Bitmap.
    private static byte[] rowBuf; // reused row buffer (sized to rowStride)

    /**
     * rowBuf is static and shared. Both callers hold LOCK while calling this.
     */
    private static Tracker.Small small(Image img, long s, long t) {
        Image.Plane p = img.getPlanes()[0];
        java.nio.ByteBuffer buf = p.getBuffer();
        int rs = p.getRowStride(), ps = p.getPixelStride();
        final int step = Tracker.SMALL;
        // For example, a 1080x2400 frame gives 216x480, so 103,680 bytes.
        int w = width / step, h = height / step;
        byte[] g = new byte[w * h];
        // Se lee solo la fila que toca; cada fila empieza en un múltiplo de
        // rowStride.
        if (rowBuf == null || rowBuf.length < rs) rowBuf = new byte[rs];
        for (int y = 0; y < h; y++) {
            // Only every fifth row is read. Row y of the small image starts at byte y * 5 *
            // rowStride.
            buf.position(y * step * rs);
            buf.get(rowBuf, 0, Math.min(rs, buf.remaining()));
            // Index 1 is the second byte of each RGBA_8888 pixel, the green channel. Each step
            // moves 5 pixels, or 5 * pixelStride bytes.
            int idx = 1, row = y * w;
            for (int x = 0; x < w; x++, idx += step * ps) g[row + x] = rowBuf[idx];
        }
        // The buffer is shared with grab() and record(), so its position is reset for the next
        // reader.
        buf.rewind();
        return new Tracker.Small(g, w, h, s, t);
    }

    // Directory where the recorded frames are saved as JPEG files named by
    // their uptime in ms.
    private static File recDir;
    private static volatile long recordUntil; // uptimeMillis hasta cuando grabo

    private static long lastRecAt;
    static void recordFor(Context c, int seconds) {
        recDir = new File(c.getExternalFilesDir(null), "vid");
        File[] old = recDir.listFiles();
        // Files from an earlier recording are removed, so the directory only holds the current
        // one.
        if (old != null) for (File f : old) f.delete();
        recDir.mkdirs();
        // 1000L keeps the multiplication in long, so large second counts cannot overflow int.
        recordUntil = SystemClock.uptimeMillis() + seconds * 1000L;
        Log.i(TAG, "grabando la continua " + seconds + " s");
    }

    private static void record(Image img) {
        long now = SystemClock.uptimeMillis();
        if (now > recordUntil) return;                  // fuera del plazo de grabación
        // A 60 ms gap caps recording at about 16 frames per second.
        if (now - lastRecAt < 60) return;               // como mucho un fotograma cada 60 ms
        lastRecAt = now;
        try {
            // Quarter-size JPEG.
            Image.Plane p = img.getPlanes()[0];
            // The width includes the row padding (rowStride / pixelStride), so
            // copyPixelsFromBuffer sees exactly as many bytes as the buffer holds.
            Bitmap full = Bitmap.createBitmap(p.getRowStride() / p.getPixelStride(),
                    height, Bitmap.Config.ARGB_8888);
            full.copyPixelsFromBuffer(p.getBuffer());
            p.getBuffer().rewind();
            // copy(…, true) gives a mutable Bitmap so the Canvas below can draw on it.
            // Only the first width columns are the screen; the rest is row padding.
            Bitmap small = Bitmap.createScaledBitmap(Bitmap.createBitmap(full, 0, 0, width, height), width / 4, height / 4, true)
                    .copy(Bitmap.Config.ARGB_8888, true);
            full.recycle();
            // If the overlay does not appear in the capture, its veils and
            // boxes are drawn onto the recorded frame.
            if (!overlayInCapture) {
                Canvas cv = new Canvas(small);
                Paint bp = new Paint(); bp.setColor(0xC0FF00FF);
                Paint vp = new Paint(); vp.setColor(0xE0202020);
                // The overlay rectangles are in full-frame pixels. Dividing by 4 matches the
                // quarter-size frame.
                for (RectF v : overlayVeils) cv.drawRect(v.left / 4, v.top / 4, v.right / 4, v.bottom / 4, vp);
                for (RectF r : overlayBoxes) cv.drawRect(r.left / 4, r.top / 4, r.right / 4, r.bottom / 4, bp);
            }
            try (FileOutputStream out = new FileOutputStream(new File(recDir, now + ".jpg"))) {
                small.compress(Bitmap.CompressFormat.JPEG, 70, out);
            }
            small.recycle();
        } catch (Exception e) {
            Log.e(TAG, "grabación", e);
        }
    }

    // Whether the overlay already appears in the capture; if not, the
    // recorder draws it.
    static volatile boolean overlayInCapture;
    // ¿Sigue la app compartida visible?
    static volatile boolean capturedVisible = true;
    // Rectángulos del overlay (cajas y velos) para dibujarlos en la grabación.
    static volatile java.util.List<RectF> overlayBoxes = new java.util.ArrayList<>();
    static volatile java.util.List<RectF> overlayVeils = new java.util.ArrayList<>();

    // Returns the last frame, cropped to cropRect, if it changed since
    // seenFull; otherwise null. If asked, also fills outSmall with the small
    // frame when the frame is newer than seen.
    public static Bitmap grab(long seen, Tracker.Small[] outSmall, boolean wantFull,
                              long seenFull, android.graphics.Rect cropRect, long[] outMeta) {
        synchronized (LOCK) {
            if (held == null) return null;
            try {
                Image.Plane p = held.getPlanes()[0];
                java.nio.ByteBuffer buf = p.getBuffer();
                int rowStride = p.getRowStride(), pixelStride = p.getPixelStride();
                // When onSmall is set, small frames go through that callback instead. Here they
                // are built only if seq moved past the caller's seen value.
                if (outSmall != null && onSmall == null && seq != seen)
                    outSmall[0] = small(held, seq, heldAt);
                // Full frame only when asked for and when the image changed.
                if (!wantFull) return null;
                // Nothing is copied unless the image content changed since the caller's last full
                // frame.
                if (changeSeq == seenFull) return null;
                if (outMeta.length > 1) outMeta[1] = changeSeq;
                // Reuses a pooled Bitmap of the same size when there is one.
                Bitmap b = pool.poll();
                // A pooled Bitmap is reused only if it matches the padded frame size: rowStride /
                // pixelStride wide and height tall.
                if (b == null || b.isRecycled()
                        || b.getWidth() != rowStride / pixelStride
                        || b.getHeight() != height)
                    b = Bitmap.createBitmap(rowStride / pixelStride, height,
                            Bitmap.Config.ARGB_8888);
                buf.rewind();
                b.copyPixelsFromBuffer(buf);
                // The crop is clamped to the frame. Math.max(1, …) keeps the size at least 1x1,
                // since createBitmap rejects zero sizes.
                int l = Math.max(0, cropRect.left), t = Math.max(0, cropRect.top);
                int r = Math.min(width, cropRect.right), bot = Math.min(height, cropRect.bottom);
                if (l != 0 || t != 0 || r != width || bot != height) {
                    Bitmap c = Bitmap.createBitmap(b, l, t, Math.max(1, r - l), Math.max(1, bot - t));
                    // createBitmap can return the source itself for a full-size region, so the
                    // source is recycled only when a new Bitmap came back.
                    if (c != b) b.recycle();
                    outMeta[0] = seq;
                    return c; // crop mode: only the cropped part
                }
                outMeta[0] = seq;
                return b;
            } catch (Exception e) {
                Log.e(TAG, "Fallo al leer el fotograma", e);
                return null;
            }
        }
    }

    private static int width, height;
    public static volatile int session;
    private MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader reader;
    private HandlerThread thread;

    @Override
    public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without the consent result in "data" there is nothing to start.
        if (intent == null || !intent.hasExtra("data")) { stopSelf(); return START_NOT_STICKY; }

        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("proj", L.s("Captura continua", "Continuous capture"),
                NotificationManager.IMPORTANCE_LOW));
        Notification n = new Notification.Builder(this, "proj")
                .setContentTitle(L.s("Quavevo: captura continua", "Quavevo: continuous capture"))
                .setContentText(L.s("Censurando en tiempo real", "Censoring in real time"))
                .setSmallIcon(R.mipmap.ic_launcher).build();
        // The projection can only be obtained from a running foreground service of
        // media-projection type, so this has to happen before getMediaProjection.
        startForeground(7, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);

        // Por si vuelve a pedir captura estando ya una viva: se suelta la
        // anterior antes de abrir la nueva.
        if (projection != null) {
            // active drops first so readers stop treating the old capture as live while it is torn
            // down.
            active = false;
            if (display != null) display.release();
            if (reader != null) reader.close();
            MediaProjection old = projection;
            projection = null;
            // The field is cleared before the old projection is stopped, so that projection's
            // onStop callback sees it is no longer current and neither stops the service nor turns
            // the preference off.
            old.stop();
            if (thread != null) thread.quitSafely();
            synchronized (LOCK) {
                if (held != null) { held.close(); held = null; }
            }
        }

        try {
            MediaProjectionManager mpm = getSystemService(MediaProjectionManager.class);
            projection = mpm.getMediaProjection(intent.getIntExtra("code", 0),
                    intent.getParcelableExtra("data", Intent.class));
            final MediaProjection[] mine = {projection}; // identidad de esta sesión
            projection.registerCallback(new MediaProjection.Callback() {
                @Override public void onStop() {
                    // Callback de una sesión que ya fue reemplazada.
                    if (projection != mine[0]) return;
                    // El usuario cortó el compartir pantalla: se apaga la
                    // preferencia.
                    if (active) Prefs.setFluidWanted(ProjectionService.this, false);
                    stopSelf();
                }
                @Override public void onCapturedContentVisibilityChanged(boolean visible) {
                    if (projection != mine[0]) return;
                    capturedVisible = visible;
                    Log.i(TAG, "captura continua: la app compartida "
                            + (visible ? "se ve" : "ya no se ve"));
                }
            }, null);

            android.graphics.Rect bounds = getSystemService(WindowManager.class)
                    .getMaximumWindowMetrics().getBounds();
            // Un solo tamaño durante toda la sesión.
            width = bounds.width();
            height = bounds.height();

            thread = new HandlerThread("proyeccion");
            thread.start();
            Handler h = new Handler(thread.getLooper());
            // maxImages 3; solo se conserva el más reciente (se cierran los viejos).
            reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3);
            reader.setOnImageAvailableListener(r -> {
                Image img = r.acquireLatestImage();
                if (img == null) return;
                // Recording runs outside LOCK. Outside the recording window, record() returns at
                // once.
                if (recordUntil > 0) record(img);
                Tracker.Small thumb = null;
                java.util.function.Consumer<Tracker.Small> callback = onSmall;
                synchronized (LOCK) {
                    // The previous image is closed so that at most one image is held out of the
                    // reader's three slots.
                    if (held != null) held.close(); // conserva SOLO el último
                    held = img;
                    seq++;
                    long nowUp = SystemClock.uptimeMillis();
                    // El instante de captura según el timestamp del fotograma;
                    // si tiene más de 100 ms o es futuro, se usa el de llegada.
                    long ts = img.getTimestamp() / 1_000_000L;
                    // The frame timestamp is kept only if it lies within the last 100 ms of uptime
                    // and is not in the future.
                    heldAt = (ts > nowUp - 100 && ts <= nowUp) ? ts : nowUp;
                    // Exponential average with weight 0.05. For example, with an average of 20 and
                    // a new lag of 40, the result is 21.
                    arriveLag = arriveLag * 0.95f + (nowUp - heldAt) * 0.05f;
                    if (callback != null) {
                        try { thumb = small(img, seq, heldAt); } catch (Exception e) { Log.e(TAG, "fotograma pequeño", e); }
                    }
                    // ¿Cambió la imagen respecto al fotograma anterior? Se
                    // compara el fotograma pequeño.
                    if (thumb == null || lastSmallG == null
                            || !java.util.Arrays.equals(thumb.g, lastSmallG))
                        changeSeq++;
                    lastSmallG = thumb != null ? thumb.g : null;
                }
                // El callback se llama FUERA del candado.
                if (thumb != null) callback.accept(thumb);
            }, h);

            display = projection.createVirtualDisplay("quavevo", width, height,
                    getResources().getDisplayMetrics().densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    reader.getSurface(), null, h);
            // Readers can compare session to notice that a new capture started.
            session++; // una sesión más
            capturedVisible = true; // la app compartida recién se abrió
            active = true;
            Prefs.setFluidWanted(this, true);
            Log.i(TAG, "Captura continua iniciada " + width + "x" + height);
        } catch (Exception e) {
            Log.e(TAG, "No se pudo iniciar la captura continua", e);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Se bajan los indicadores de pasada falle o no el apagado.
        active = false;
        if (display != null) display.release();
        if (projection != null) projection.stop();
        if (reader != null) reader.close();
        if (thread != null) thread.quitSafely();
        synchronized (LOCK) {
            if (held != null) { held.close(); held = null; } // suelta el último fotograma
        }
        Log.i(TAG, "Captura continua detenida");
    }

    // Diálogo ANTES de pedir el compartir pantalla de Android; la petición
    // sale al pulsar Entendido.
    static void ask(Activity a) {
        new AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(L.s("Antes de continuar", "Before you continue"))
                .setMessage(
                        L.s(
                                "En la siguiente pantalla de Android:\n\n"
                                        + "1. Deja «Una sola aplicación» y pulsa «Siguiente».\n",
                                "On the next Android screen:\n\n"
                                        + "1. Keep “A single app” and tap “Next”.\n")
                        + L.s(
                                "2. Elige la app que vas a usar (por ejemplo Instagram).\n\n",
                                "2. Pick the app you’ll use (for example Instagram).\n\n")
                        + L.s(
                                "Así tapa sin retraso. Si luego abres otra app, Quavevo te avisará para cambiarla con un toque.",
                                "That way it covers without delay. If you then open another app, Quavevo will offer to switch with one tap."))
                .setPositiveButton(L.s("Entendido", "Got it"),
                        (d, w) -> a.startActivityForResult(
                                a.getSystemService(MediaProjectionManager.class)
                                        .createScreenCaptureIntent(), 77))
                .setNegativeButton(L.s("Cancelar", "Cancel"),
                        (d, w) -> { if (a instanceof MainActivity) ((MainActivity) a).fluidCancelled(); })
                .setOnCancelListener(d -> { if (a instanceof MainActivity) ((MainActivity) a).fluidCancelled(); })
                .show();
    }

    // Pide el permiso de notificaciones una vez, con una explicación previa.
    // El botón "Ahora no" cierra el diálogo sin pedir nada; no se reintenta
    // en futuros usos.
    static void askNotifications(Activity a) {
        if (a.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        if (Prefs.sp(a).getBoolean("notifAsked", false)) return;
        // The flag is set before the dialog is shown, so the explanation appears at most once even
        // if the user dismisses it.
        Prefs.sp(a).edit().putBoolean("notifAsked", true).apply();
        new AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(L.s("Un último paso (opcional)", "One last step (optional)"))
                .setMessage(
                        L.s(
                                "Cuando abras otra app, Quavevo te avisará con una notificación para pasar el modo fluido a esa app con un toque.\n\n"
                                        + "Sin notificaciones también funciona, pero tendrás que cambiarlo desde aquí.",
                                "When you open another app, Quavevo will show a notification so you can move smooth mode to that app with one tap.\n\n"
                                        + "It also works without notifications, but you’ll have to switch it from here."))
                .setPositiveButton(L.s("Permitir avisos", "Allow notices"),
                        (d, w) -> a.requestPermissions(new String[]{ android.Manifest.permission.POST_NOTIFICATIONS }, 1))
                .setNegativeButton(L.s("Ahora no", "Not now"), null)
                .show();
    }
}
