/*
 * Runs smooth mode end to end: the setup screen's button and confirmation, a granted capture
 * consent, then the service built from the intent the activity starts. The picture passed to
 * Screen.show is what captured frames must show, scaled to the window's maximum bounds, and grab
 * polls ProjectionService.grab until a frame arrives. With boxes in ProjectionService.overlayBoxes
 * and recordFor active, the service writes one quarter-size frame file with those boxes drawn in.
 * The static fields active and overlayBoxes are shared with the service, so the test resets the
 * boxes and recording and checks that active drops after destroy.
 */
package com.quavevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.view.WindowManager;

import com.quavevo.host.Screen;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProjectionServiceTest {

    @Test
    public void grantedCaptureStartsSmoothModeThatServesTheScreen() throws Exception {
        Screen.show(halves(0xFFFF0000, 0xFF0000FF));
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        SetupActivityTest.button(a.getWindow().getDecorView(), "Turn on smooth mode").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The consent request the activity started is answered with RESULT_OK and an empty data
        // intent.
        Intent consent = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(consent, Activity.RESULT_OK, new Intent());

        Intent start = shadowOf(a).getNextStartedService();
        assertEquals(ProjectionService.class.getName(), start.getComponent().getClassName());
        // Created and started with the intent the activity produced.
        ServiceController<ProjectionService> service = Robolectric.buildService(ProjectionService.class, start)
                .create().startCommand(0, 1);
        assertTrue(ProjectionService.active);
        assertTrue(Prefs.fluidWanted(a));

        // The frame is the screen's size; the shown picture is scaled to it.
        Rect screen = a.getSystemService(WindowManager.class).getMaximumWindowMetrics().getBounds();
        // grab both reads and fills meta, and the helper feeds its two values back on each call,
        // which is how the second grab returns the green frame rather than the first one again.
        long[] meta = new long[2];
        Bitmap frame = grab(meta);
        // A quarter of the width lands in the left half once the 200x300 picture is scaled.
        assertEquals(0xFFFF0000, frame.getPixel(screen.width() / 4, screen.height() / 2));
        assertEquals(0xFF0000FF, frame.getPixel(screen.width() * 3 / 4, screen.height() / 2));

        // A recording (the debug broadcast's vid) keeps quarter-size frames with the overlay's boxes drawn in.
        ProjectionService.overlayBoxes = List.of(new RectF(0, 0, screen.width() / 2f, screen.height()));
        // overlayBoxes is static, so the box over the left half is seen by the running service;
        // both settings are reset below.
        ProjectionService.recordFor(a, 5);
        Screen.show(halves(0xFF00FF00, 0xFF00FF00));
        Bitmap next = grab(meta);
        assertEquals(0xFF00FF00, next.getPixel(screen.width() / 4, screen.height() / 2));
        File[] recorded = new File(a.getExternalFilesDir(null), "vid").listFiles();
        assertEquals(1, recorded.length);
        Bitmap quarter = BitmapFactory.decodeFile(recorded[0].getPath());
        // Under the box the recorded pixel carries strong blue even though the screen is now all
        // green; the uncovered right half keeps almost none.
        assertTrue(Color.blue(quarter.getPixel(quarter.getWidth() / 4, quarter.getHeight() / 2)) > 150);
        assertTrue(Color.blue(quarter.getPixel(quarter.getWidth() * 3 / 4, quarter.getHeight() / 2)) < 50);
        ProjectionService.overlayBoxes = new ArrayList<>();
        ProjectionService.recordFor(a, 0);

        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ProjectionService.active);
    }

    /** The next changed frame from the service's reader thread, polled for up to 5 s. */
    private static Bitmap grab(long[] meta) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            // The 65536-px square rect is larger than any screen frame; 250 tries at 20 ms give
            // the 5 s.
            Bitmap b = ProjectionService.grab(meta[0], null, true, meta[1], new Rect(0, 0, 1 << 16, 1 << 16), meta);
            if (b != null) return b;
            Thread.sleep(20);
        }
        throw new AssertionError("no frame");
    }

    private static Bitmap halves(int left, int right) {
        Bitmap b = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        p.setColor(left);
        c.drawRect(0, 0, 100, 300, p);
        p.setColor(right);
        c.drawRect(100, 0, 200, 300, p);
        return b;
    }
}
