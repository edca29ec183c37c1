package com.quavevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import com.quavevo.host.Screen;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CensorServiceTest {

    private static final String WATCHED = "com.instagram.android";
    private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00;
    private final Context app = RuntimeEnvironment.getApplication();
    private ServiceController<ProjectionService> capture;
    private ServiceController<CensorService> controller;
    private CensorService service;

    @Before
    public void connect() {
        ProjectionService.overlayBoxes = new ArrayList<>();
        // Smooth mode, started as the granted screen-capture request starts it.
        capture = Robolectric.buildService(ProjectionService.class, new Intent()
                .putExtra("code", Activity.RESULT_OK).putExtra("data", new Intent())).create().startCommand(0, 1);
        controller = Robolectric.buildService(CensorService.class).create();
        service = controller.get();
        service.onServiceConnected();
    }

    @After
    public void disconnect() {
        controller.destroy();
        capture.destroy();
    }

    /** A white page, with a checker marker of the given colour (0: none) at 60,100 - 220,260. */
    private static Bitmap page(int color) {
        Bitmap b = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        Paint p = new Paint();
        for (int x = 0; x < 160 && color != 0; x += 8)
            for (int y = 0; y < 160; y += 8) {
                p.setColor((x + y) % 16 == 0 ? color : color & 0xFF969696);
                new Canvas(b).drawRect(60 + x, 100 + y, 68 + x, 108 + y, p);
            }
        return b;
    }

    private void event(String pkg, int type, int scrollY) {
        AccessibilityEvent e = AccessibilityEvent.obtain(type);
        e.setPackageName(pkg);
        e.setScrollDeltaY(scrollY);
        service.onAccessibilityEvent(e);
    }

    /** Waits for the worker's scans, within ms, moving the main looper and its clock on. */
    private static boolean poll(long ms, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return true;
        }
        return false;
    }

    /** Whether the overlay's boxes cover the marker (all but its outer 16 px, half a detector cell). */
    private static boolean covered() {
        for (int x = 76; x <= 204; x += 8)
            for (int y = 116; y <= 244; y += 8) {
                boolean in = false;
                for (RectF r : ProjectionService.overlayBoxes) in |= r.contains(x, y);
                if (!in) return false;
            }
        return true;
    }

    private static boolean clear() {
        return ProjectionService.overlayBoxes.isEmpty();
    }

    @Test
    public void coversAMarkedZoneOnlyInAWatchedAppWhileCensoringIsAllowed() throws Exception {
        Screen.show(page(RED));
        event(WATCHED, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, 0);
        assertTrue(poll(20_000, CensorServiceTest::covered));
        // An unmarked page is left clear.
        Screen.show(page(0));
        assertTrue(poll(20_000, CensorServiceTest::clear));
        assertFalse(poll(1_500, () -> !clear()));

        // Elsewhere the overlay is emptied at once and stays empty.
        Screen.show(page(RED));
        assertTrue(poll(20_000, CensorServiceTest::covered));
        event("com.example.notes", AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, 0);
        assertTrue(clear());
        assertFalse(poll(1_500, () -> !clear()));

        // Back in the watched app: covered again; then censoring off, then a blocked plan.
        event(WATCHED, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, 0);
        assertTrue(poll(20_000, CensorServiceTest::covered));
        Prefs.setEnabled(app, false);
        event(WATCHED, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, 0);
        assertTrue(clear());
        assertFalse(poll(1_500, () -> !clear()));
        Prefs.setEnabled(app, true);
        event(WATCHED, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, 0);
        assertTrue(poll(20_000, CensorServiceTest::covered));
        Prefs.sp(app).edit().putLong("plan.minVersion", 99).apply();
        event(WATCHED, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, 0);
        assertTrue(clear());
        assertFalse(poll(1_500, () -> !clear()));
    }

    @Test
    public void clothesAreLeftUncoveredAndTheDebugBroadcastsLeaveTheirFiles() throws Exception {
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        new DebugReceiver().onReceive(app, new Intent().putExtra("snap", true).putExtra("snapn", 2));
        shadowOf(Looper.getMainLooper()).idle();
        Screen.show(page(RED));
        event(WATCHED, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, 0);
        assertTrue(poll(20_000, CensorServiceTest::covered));
        // The detector finds the green marker, CLIP reads it as clothes: nothing is covered.
        Screen.show(page(GREEN));
        assertTrue(poll(20_000, CensorServiceTest::clear));
        File dump = new File(app.getExternalFilesDir(null), "dump.txt");
        new DebugReceiver().onReceive(app, new Intent().putExtra("dump", true));
        assertTrue(poll(20_000, () -> dump.length() > 0));
        String state = Files.readString(dump.toPath());
        assertTrue(state, state.contains(WATCHED) && state.contains("BUTTOCKS_EXPOSED") && !state.contains("TAPA"));
        // The two analysed frames, as JPEGs.
        File[] snaps = app.getExternalFilesDir("snap").listFiles();
        assertEquals(2, snaps.length);
        assertTrue(snaps[0].getName().endsWith(".jpg") && snaps[0].length() > 0);
        // Clearing the dbg.* keys asks for no further snap nor dump.
        dump.delete();
        new DebugReceiver().onReceive(app, new Intent().putExtra("clear", "dbg"));
        Screen.show(page(RED));
        assertTrue(poll(20_000, CensorServiceTest::covered));
        assertFalse(poll(1_500, dump::exists));
        assertEquals(2, app.getExternalFilesDir("snap").listFiles().length);
    }

    @Test
    public void aScrollShiftsTheBoxesAndAnotherAppIsOfferedSmoothMode() throws Exception {
        Screen.show(page(RED));
        event(WATCHED, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, 0);
        assertTrue(poll(20_000, CensorServiceTest::covered));
        // The shared app is no longer in front: scroll events move the boxes.
        ProjectionService.capturedVisible = false;
        List<RectF> before = new ArrayList<>();
        for (RectF r : ProjectionService.overlayBoxes) before.add(new RectF(r));
        event(WATCHED, AccessibilityEvent.TYPE_VIEW_SCROLLED, 40);
        for (int i = 0; i < before.size(); i++)
            assertEquals(before.get(i).top - 40, ProjectionService.overlayBoxes.get(i).top, 0.01f);

        // Besides smooth mode's own notification, one offers to move it here with a tap.
        List<Notification> offers = new ArrayList<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            if (n.contentIntent != null) offers.add(n);
        assertEquals(1, offers.size());
        Intent tap = shadowOf(offers.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("askFluid", false));

        // Once per app and capture session: a new session (the tap's) may offer it again.
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        nm.cancel(8);
        event(WATCHED, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, 0);
        assertEquals(null, shadowOf(nm).getNotification(8));
        capture.withIntent(new Intent().putExtra("code", Activity.RESULT_OK).putExtra("data", new Intent()))
                .startCommand(0, 2);
        ProjectionService.capturedVisible = false;
        event(WATCHED, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, 0);
        assertTrue(shadowOf(nm).getNotification(8) != null);
    }

    @Test
    public void aStoppedScanIsNotReusedAndAPoseScanKeepsTheWholePage() throws Exception {
        // A scan for other labels stopped halfway: the same frame is scanned again for them. Stops
        // are polled on the NPU's tile-by-tile path, which the CPU model here also runs.
        Detector detector = new Detector(app);
        detector.onNpu = true;
        Bitmap red = page(RED);
        assertFalse(detector.detect(red, Set.of("FEMALE_BREAST_EXPOSED"), .3f).isEmpty());
        detector.stop = () -> true;
        assertThrows(Detector.Aborted.class, () -> detector.detect(red, Set.of("FACE_FEMALE"), .3f));
        detector.stop = null;
        assertTrue(detector.detect(red, Set.of("FACE_FEMALE"), .3f).isEmpty());
        detector.close();
        // A pose scan of a whole immutable page leaves the page to its caller.
        Bitmap still = red.copy(Bitmap.Config.ARGB_8888, false);
        new Pose(app).zones(still, new Rect(0, 0, still.getWidth(), still.getHeight()));
        assertFalse(still.isRecycled());
    }
}
