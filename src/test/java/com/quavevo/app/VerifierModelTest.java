/*
 * Builds a checkerboard page, scores one box on it with Clip, and passes a confident detection to
 * Verifier. Verifier.reject leaves it unrejected, while secondOpinion answers "modeloNo". The test
 * then shows that a missing weights file gives a NaN probability, and that an embedding one
 * element longer than the weights makes secondOpinion return null.
 */
package com.quavevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VerifierModelTest {

    @Test
    public void secondOpinionOverrulesClipOnlyWithWeights() throws Exception {
        // A blue checker marker under a sure NudeNet breast box: CLIP has no objection, the model has.
        Bitmap page = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(page);
        Paint paint = new Paint();
        for (int y = 340; y < 740; y += 8) for (int x = 340; x < 740; x += 8) {
            // 8-pixel squares alternate between two blues by the parity of (x+y)/8; at x=340,
            // y=340 the value is 85, which is odd, so the square is 0xFF000096.
            paint.setColor((x + y) / 8 % 2 == 0 ? 0xFF0000FF : 0xFF000096);
            canvas.drawRect(x, y, x + 8, y + 8, paint);
        }
        // The box lies wholly inside the 340 to 740 checker area.
        RectF box = new RectF(440, 440, 640, 640);
        Clip.Scores c = new Clip(RuntimeEnvironment.getApplication()).score(page, List.of(box), 1.6f).get(0);
        Detector.Det d = new Detector.Det(box, 0.9f, "FEMALE_BREAST_EXPOSED");
        Set<String> intimate = Set.of("FEMALE_BREAST_EXPOSED");
        String clip = Verifier.reject(d, c, 0.5f, 0, intimate);
        assertNull(clip);
        assertEquals("modeloNo", Verifier.secondOpinion(d, c, clip, intimate));

        // No weights file, or weights that do not fit the embedding: no probability, CLIP's decision stays.
        assertTrue(Float.isNaN(VerifierModel.prob(VerifierModel.load("/missing.txt"), c.emb, Verifier.features(d, c))));
        // One extra element means the embedding no longer matches the size of the loaded weights.
        c.emb = Arrays.copyOf(c.emb, c.emb.length + 1);
        assertNull(Verifier.secondOpinion(d, c, clip, intimate));
    }
}
