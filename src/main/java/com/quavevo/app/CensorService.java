package com.quavevo.app;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.HardwareBuffer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Servicio de accesibilidad que tapa en directo: en las apps vigiladas toma la pantalla (captura
 * continua o captura de accesibilidad), busca las zonas y las pinta en un {@link Overlay}.
 */
public final class CensorService extends AccessibilityService {

    private static final String TAG = "Quavevo";
    /** Umbral de NudeNet, el mismo que la exportación. */
    private static final float MIN_SCORE = .3f;
    /** Per level, LOW..ULTRA: pause between scans in ms, Detector.FINE_MAX, Detector.FINE_VIDEO. */
    private static final int[][] LEVELS = {{1500, 2, 0}, {800, 4, 1}, {400, 6, 2}, {150, 8, 3}};

    private final Handler main = new Handler(Looper.getMainLooper());
    private HandlerThread thread;
    private Handler worker;
    private Overlay overlay;
    // Models: built, used and closed on the worker only. A part that failed to load stays null.
    private Detector detector;
    private Verifier verifier;
    private Pose pose;
    /** Package being covered, or null outside the watched apps. */
    private volatile String watched;
    /** Bumped by every event that makes a running scan stale. */
    private final AtomicInteger gen = new AtomicInteger();
    private volatile int scanGen;
    /** Smooth-mode frame change last analysed; -1 asks for the next frame whatever it is. */
    private volatile long seenChange = -1;
    private final Set<String> scanned = new HashSet<>();      // media keys already scanned
    private final Set<String> offered = new HashSet<>();      // packages offered smooth mode
    private final Runnable scanner = this::scan;
    private long lastScanMs;
    private volatile int snapLeft, snapMs;
    private long snapAt;
    private Tracker.Small lastSmall;
    private int smallSession, offeredSession;

    // Kept in a field: SharedPreferences holds its listeners weakly.
    private final SharedPreferences.OnSharedPreferenceChangeListener prefs = (sp, key) -> {
        // A removed dbg.* key (DebugReceiver's clear) asks for nothing.
        if (key != null && key.startsWith("dbg.") && !sp.contains(key)) return;
        switch (String.valueOf(key)) {
            case "effect": case "boxColor": case "emoji": case "censorText": case "censorImage":
            case "shape": case "boxScale": case "inverse": case "inverseLevel":
                applyLook();
                break;
            case "dbg.reload":
                worker.post(this::build);
                break;
            case "dbg.snap":
                snapMs = sp.getInt("dbg.snapms", 0);
                snapLeft = sp.getInt("dbg.snapn", 3);
                break;
            case "dbg.dump":
                worker.post(this::dump);
                break;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("censura");
        thread.start();
        worker = new Handler(thread.getLooper());
    }

    @Override
    protected void onServiceConnected() {
        overlay = new Overlay(this);
        getSystemService(WindowManager.class).addView(overlay, new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT));
        applyLook();
        Prefs.sp(this).registerOnSharedPreferenceChangeListener(prefs);
        worker.post(this::build);
        // Between scans, smooth mode's small frames move the boxes with the page.
        ProjectionService.onSmall = s -> {
            // A new capture session starts over.
            if (smallSession != ProjectionService.session) { smallSession = ProjectionService.session; lastSmall = null; }
            Tracker.Small prev = lastSmall;
            lastSmall = s;
            if (prev == null) return;
            float[] d = Tracker.global(prev, s);
            if (d[0] != 0 || d[1] != 0) main.post(() -> overlay.shift(d[0], d[1]));
        };
    }

    private void applyLook() {
        Censor.Look look = Prefs.look(this);
        overlay.setLook(look);
        overlay.setStyle(Prefs.oval(this), Prefs.boxScale(this), look.effect);
        overlay.setInverse(Prefs.inverse(this), Prefs.inverseLevel(this));
    }

    /** Builds (or rebuilds) the models with the debug settings; on the worker. */
    private void build() {
        SharedPreferences sp = Prefs.sp(this);
        Detector.threads = sp.getInt("dbg.threads", 4);
        Detector.qnnBackend = sp.getString("dbg.backend", "libQnnHtp.so");
        Detector.useClipGpu = sp.getBoolean("dbg.clipgpu", true);
        Detector.qnn = Prefs.usesNpu() && sp.getBoolean("dbg.qnn", true);
        Detector.nnapi = sp.getBoolean("dbg.nnapi", false);
        Detector.xnn = sp.getBoolean("dbg.xnn", true);
        if (detector != null) detector.close();
        detector = null; verifier = null; pose = null;
        try {
            detector = new Detector(this);
            detector.stop = () -> gen.get() != scanGen;
        } catch (Throwable t) { Log.e(TAG, "sin detector", t); }
        try { verifier = new Verifier(new Clip(this)); } catch (Throwable t) { Log.e(TAG, "sin CLIP", t); }
        try { pose = new Pose(this); } catch (Throwable t) { Log.e(TAG, "sin postura", t); }
    }

    private static boolean smooth() {
        return ProjectionService.active && ProjectionService.capturedVisible;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent e) {
        if (e.getPackageName() == null) return;
        String pkg = e.getPackageName().toString();
        if (!Prefs.watches(this, pkg) || Plan.blockedReason(this) != null) {
            watched = null;
            gen.incrementAndGet();
            seenChange = -1;
            overlay.setArmed(false);
            overlay.clear();
            overlay.setVeils(new ArrayList<>());
            ProjectionService.overlayBoxes = new ArrayList<>();
            ProjectionService.overlayVeils = new ArrayList<>();
            return;
        }
        // A scroll or another window makes the running scan stale; content changes do not.
        if (!pkg.equals(watched) || e.getEventType() != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
            gen.incrementAndGet();
        watched = pkg;
        // In smooth mode the small frames already follow the scroll.
        if (e.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED && !smooth())
            overlay.shift(-e.getScrollDeltaX(), -e.getScrollDeltaY());
        // Each capture session may offer each app once.
        if (offeredSession != ProjectionService.session) { offeredSession = ProjectionService.session; offered.clear(); }
        if (ProjectionService.active && !ProjectionService.capturedVisible && Prefs.fluidWanted(this)
                && offered.add(pkg))
            offerFluid();
        // The scan loop reschedules itself; an event only starts it when it is idle.
        if (!worker.hasCallbacks(scanner)) worker.post(scanner);
    }

    /** Notification whose tap opens MainActivity to ask for smooth mode in the app in front. */
    private void offerFluid() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("fluid", L.s("Modo fluido", "Smooth mode"),
                NotificationManager.IMPORTANCE_DEFAULT));
        Intent open = new Intent(this, MainActivity.class).putExtra("askFluid", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        nm.notify(8, new Notification.Builder(this, "fluid")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(L.s("¿Pasas el modo fluido a esta app?", "Move smooth mode to this app?"))
                .setContentText(L.s("Toca para que aquí también tape sin retraso.",
                        "Tap so it covers without delay here too."))
                .setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .build());
    }

    private int level() {
        int p = Prefs.perf(this);
        return p == Prefs.PERF_AUTO ? Prefs.perfAuto(this) : p;
    }

    /** Runs r on the main thread unless a newer event made scan g stale. */
    private void post(int g, Runnable r) {
        main.post(() -> { if (gen.get() == g) r.run(); });
    }

    /** One scan of the screen; on the worker, then again after the level's pause while watched. */
    private void scan() {
        String pkg = watched;
        if (pkg == null) return;
        int g = gen.get();
        scanGen = g;
        int lvl = level();
        Detector.FINE_MAX = LEVELS[lvl][1];
        Detector.FINE_VIDEO = LEVELS[lvl][2];
        long t0 = SystemClock.uptimeMillis();
        Rect screen = getSystemService(WindowManager.class).getMaximumWindowMetrics().getBounds();
        Bitmap frame = null;
        try {
            if (smooth()) {
                long[] meta = new long[2];
                frame = ProjectionService.grab(0, null, true, seenChange, screen, meta);
                if (frame != null) seenChange = meta[1];
            } else {
                CompletableFuture<ScreenshotResult> shot = new CompletableFuture<>();
                takeScreenshot(Display.DEFAULT_DISPLAY, Runnable::run, new TakeScreenshotCallback() {
                    @Override public void onSuccess(ScreenshotResult r) { shot.complete(r); }
                    @Override public void onFailure(int code) { shot.complete(null); }
                });
                ScreenshotResult r = shot.get(1, TimeUnit.SECONDS);
                if (r != null) try (HardwareBuffer hb = r.getHardwareBuffer()) {
                    Bitmap hw = Bitmap.wrapHardwareBuffer(hb, r.getColorSpace());
                    if (hw != null) frame = hw.copy(Bitmap.Config.ARGB_8888, true);
                }
            }
            if (frame == null || detector == null) return;
            if (snapLeft > 0 && t0 - snapAt >= snapMs) {
                snapLeft--;
                snapAt = t0;
                try (FileOutputStream out = new FileOutputStream(new File(getExternalFilesDir("snap"), t0 + ".jpg"))) {
                    frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
            }
            Set<String> wanted = Prefs.wantedLabels(this);
            // Media on the page: the new ones are veiled until scanned, the vanished ones forgotten.
            List<MediaFinder.Media> media = MediaFinder.find(getRootInActiveWindow(), screen, pkg.hashCode());
            Set<String> keys = new HashSet<>();
            List<RectF> veils = new ArrayList<>();
            for (MediaFinder.Media m : media) {
                keys.add(m.key);
                if (!scanned.contains(m.key)) veils.add(new RectF(m.rect));
            }
            for (String k : scanned) if (!keys.contains(k) && verifier != null) verifier.forget(k);
            scanned.retainAll(keys);
            post(g, () -> { overlay.setVeils(veils); ProjectionService.overlayVeils = veils; });
            // Without media, the cells of a grid; without either, the whole page. Both under one key.
            if (media.isEmpty())
                for (Rect cell : GridFinder.find(frame)) media.add(new MediaFinder.Media(cell, pkg, false, false, false));
            boolean page = media.isEmpty();
            if (page) media.add(new MediaFinder.Media(new Rect(0, 0, frame.getWidth(), frame.getHeight()), pkg,
                    false, false, false));
            List<Rect> regions = new ArrayList<>();
            boolean[] flip = new boolean[media.size()], inFrame = new boolean[media.size()];
            for (int i = 0; i < media.size(); i++) {
                MediaFinder.Media m = media.get(i);
                regions.add(m.rect);
                flip[i] = m.video;
                inFrame[i] = !(m.clipTop || m.clipBottom);
            }
            List<List<Detector.Det>> found = page
                    ? List.of(detector.detect(frame, wanted, MIN_SCORE))
                    : detector.detectRegions(frame, regions, flip, inFrame, wanted, MIN_SCORE);
            boolean posed = pose != null && (wanted.contains("FEMALE_BREAST_COVERED")
                    || wanted.contains("BUTTOCKS_COVERED") || wanted.contains("FEMALE_GENITALIA_COVERED"));
            List<Detector.Det> dets = new ArrayList<>();
            List<String> sids = new ArrayList<>();
            for (int i = 0; i < regions.size(); i++) {
                List<Detector.Det> in = new ArrayList<>(found.get(i));
                if (posed)
                    for (Detector.Det z : pose.zones(frame, regions.get(i))) if (wanted.contains(z.label)) in.add(z);
                for (Detector.Det d : in) { dets.add(d); sids.add(media.get(i).key); }
            }
            if (verifier != null) dets = verifier.filter(frame, dets, sids, wanted);
            int effect = Prefs.effect(this);
            List<RectF> boxes = new ArrayList<>();
            List<Bitmap> patches = new ArrayList<>();
            for (Detector.Det d : Detector.widenLoneBreasts(dets)) {
                boxes.add(d.box);
                patches.add(Prefs.usesPatch(effect)
                        ? Exporter.patch(frame, new float[]{d.box.left, d.box.top, d.box.right, d.box.bottom}, effect)
                        : null);
            }
            detector.checkStop();
            scanned.addAll(keys);
            post(g, () -> {
                overlay.setBoxes(boxes, patches);
                overlay.setVeils(new ArrayList<>());
                overlay.setArmed(true);
                ProjectionService.overlayBoxes = boxes;
                ProjectionService.overlayVeils = new ArrayList<>();
            });
            lastScanMs = SystemClock.uptimeMillis() - t0;
            // Auto level: down when a scan overruns its pause, up when it takes under half.
            if (Prefs.perf(this) == Prefs.PERF_AUTO) {
                if (lastScanMs > LEVELS[lvl][0] && lvl > Prefs.PERF_LOW) Prefs.setPerfAuto(this, lvl - 1);
                else if (lastScanMs < LEVELS[lvl][0] / 2 && lvl < Prefs.PERF_ULTRA) Prefs.setPerfAuto(this, lvl + 1);
            }
        } catch (Detector.Aborted a) {
            Log.d(TAG, "escaneo abandonado");
        } catch (Exception e) {
            Log.w(TAG, "escaneo", e);
        } finally {
            ProjectionService.release(frame);
            worker.removeCallbacks(scanner);
            if (watched != null) worker.postDelayed(scanner, LEVELS[lvl][0]);
        }
    }

    /** Writes the service's state and the verifier's last log; on the worker. */
    private void dump() {
        String s = "paquete " + watched + "\nnivel " + level() + "\ncajas " + ProjectionService.overlayBoxes
                + "\ndetector " + (detector == null ? "-" : detector.accel)
                + "\nclip " + (verifier == null ? "-" : verifier.clipAccel())
                + "\npostura " + (pose == null ? "-" : pose.accel)
                + "\nultimo escaneo " + lastScanMs + " ms\n" + (verifier == null ? "" : verifier.lastLog);
        try {
            Files.writeString(new File(getExternalFilesDir(null), "dump.txt").toPath(), s);
        } catch (Exception e) { Log.w(TAG, "dump", e); }
    }

    @Override
    public void onInterrupt() {}

    @Override
    public void onDestroy() {
        gen.incrementAndGet();
        watched = null;
        Prefs.sp(this).unregisterOnSharedPreferenceChangeListener(prefs);
        if (overlay != null) getSystemService(WindowManager.class).removeView(overlay);
        ProjectionService.onSmall = null;
        worker.post(() -> { if (detector != null) detector.close(); });
        thread.quitSafely();
        super.onDestroy();
    }
}
