/*
 * Drives the export screen the way a share from another app does and checks what it writes into a
 * MediaStore collection. A 320x240 light grey bitmap with a red checker marker is the input. A
 * shared photo must come out as JPEG and a shared video as six raw YUV frames, and in each the
 * marker's middle must change while pixels well away from it stay the same. saved registers a
 * capture stream before share launches the activity, share waits by polling the status text, and
 * assertCovered scores changes through a per-pixel predicate. Cancelling while the detector loads
 * must write nothing, and a clip over five minutes gets a refusal status.
 */
package com.quavevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import ai.onnxruntime.OrtEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BiPredicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {

    private static final String SAVED = "\u2705 Saved to your gallery (Quavevo folder).";
    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * Built once per instance; the video test also hands this same bitmap to the retriever as
     * every frame.
     */
    private final Bitmap photo = marked();

    @Test
    public void sharedPhotoIsSavedAsJpegWithTheMarkerCovered() throws Exception {
        File in = new File(c.getCacheDir(), "in.png");
        try (FileOutputStream out = new FileOutputStream(in)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registered before sharing, so the stream is in place when the export writes its entry.
        ByteArrayOutputStream written = saved(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY));
        share("image/png", Uri.fromFile(in), false, SAVED);

        byte[] jpeg = written.toByteArray();
        // A JPEG stream begins with the start-of-image marker bytes 0xFF, 0xD8.
        assertEquals(0xFFD8, ((jpeg[0] & 255) << 8) | (jpeg[1] & 255));
        Bitmap out = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertCovered((x, y) -> {
            int a = out.getPixel(x, y), b = photo.getPixel(x, y);
            // A pixel counts as changed when its summed RGB difference exceeds 40, which leaves
            // room for JPEG compression error outside the marker, where no pixel may change.
            return Math.abs((a >> 16 & 255) - (b >> 16 & 255)) + Math.abs((a >> 8 & 255) - (b >> 8 & 255))
                    + Math.abs((a & 255) - (b & 255)) > 40;
        });
    }

    @Test
    public void sharedVideoIsSavedWithCoveredFramesUnlessOverFiveMinutes() throws Exception {
        Uri video = Uri.parse("content://com.other.app/clip.mp4");
        DataSource source = DataSource.toDataSource(c, video);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, "6");
        // Frame i sits at i/6 of the 1 s clip in microseconds, e.g. frame 3 at 500000.
        for (int i = 0; i < 6; i++) ShadowMediaMetadataRetriever.addFrame(c, video, i * 1_000_000L / 6, photo);
        ByteArrayOutputStream written = saved(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY));
        // Cancelled at once, while the detector is still loading: nothing is saved.
        share("video/mp4", video, true, "Cancelled.");
        assertEquals(0, written.size());
        share("video/mp4", video, false, SAVED);

        // The stand-in encoder passes each frame through raw: 6 frames of YUV 4:2:0, luma first.
        byte[] yuv = written.toByteArray();
        // 320*240 luma bytes plus half that again for chroma: 76800 + 38400 = 115200 bytes per
        // frame.
        int frame = 320 * 240 * 3 / 2;
        assertEquals(6 * frame, yuv.length);
        for (int f = 0; f < 6; f++) {
            int base = f * frame;
            assertCovered((x, y) -> {
                int p = photo.getPixel(x, y);
                // Integer RGB-to-luma mapping; for the 0xF0 grey background, 220*240+128 = 52928,
                // >>8 gives 206, +16 gives 222.
                int luma = ((66 * (p >> 16 & 255) + 129 * (p >> 8 & 255) + 25 * (p & 255) + 128) >> 8) + 16;
                return Math.abs((yuv[base + y * 320 + x] & 255) - luma) > 10;
            });
        }

        // Overwrites the same source's duration with 360000 ms, six minutes, so the next share is
        // refused.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "360000");
        share("video/mp4", video, false, "The video is too long: 5 minutes at most.");
    }

    /** Most of the marker's middle changed, nothing well away from it. */
    private static void assertCovered(BiPredicate<Integer, Integer> changed) {
        // The inside band, x 120..199 and y 100..139, is 3200 px in the marker's middle; outside
        // starts at least 10 px beyond the marker, and the ring between is not checked, so spill
        // at the edges cannot fail the test.
        int inside = 0, outside = 0;
        for (int y = 0; y < 240; y++)
            for (int x = 0; x < 320; x++) {
                if (x >= 120 && x < 200 && y >= 100 && y < 140) inside += changed.test(x, y) ? 1 : 0;
                else if (x < 100 || x >= 220 || y < 70 || y >= 170) outside += changed.test(x, y) ? 1 : 0;
            }
        // More than 1000 of the 3200, about a third, must change.
        assertTrue("marker changed in " + inside + " of 3200 px", inside > 1000);
        assertEquals(0, outside);
    }

    /** What the export writes to the next new entry of that MediaStore collection. */
    private ByteArrayOutputStream saved(Uri collection) {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Binds the stream to the collection's URI with id 1, so whatever the export writes to
        // that entry lands in written.
        shadowOf(c.getContentResolver()).registerOutputStream(Uri.withAppendedPath(collection, "1"), written);
        return written;
    }

    /** Shares uri to the export screen as another app would, taps Cancel if asked, and waits for its status. */
    private void share(String type, Uri uri, boolean cancel, String status) throws InterruptedException {
        ExportActivity a;
        // The model runtime's lock is held meanwhile, so the tap lands while the detector is loading.
        synchronized (OrtEnvironment.class) {
            a = Robolectric.buildActivity(ExportActivity.class,
                    new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)).setup().get();
            if (cancel) SetupActivityTest.button(a.getWindow().getDecorView(), "Cancel").performClick();
        }
        // Polls up to 1200 times at 50 ms, about 60 s, idling the main looper each time so status
        // updates posted to it are shown.
        for (int i = 0; !SetupActivityTest.texts(a.getWindow().getDecorView()).contains(status); i++) {
            assertTrue("no status " + status, i < 1200);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** 320 x 240, light grey with a red checker marker of 100 x 80 px at 110, 80. */
    private static Bitmap marked() {
        Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFFF0F0F0);
        Canvas cv = new Canvas(b);
        Paint p = new Paint();
        for (int y = 80; y < 160; y += 8)
            for (int x = 110; x < 210; x += 8) {
                // Adjacent 8 px cells alternate between bright red 0xFF and dark red 0x96 as
                // (x+y)/8 flips parity.
                p.setColor((x + y) / 8 % 2 == 0 ? 0xFFFF0000 : 0xFF960000);
                cv.drawRect(x, y, x + 8, y + 8, p);
            }
        return b;
    }
}
