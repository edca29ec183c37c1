package com.quavevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CensorTest {

    /** A 4x4 patch of distinct colours, like the small copy Exporter.patch makes. */
    private static Bitmap patch() {
        Bitmap p = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 16; i++) p.setPixel(i % 4, i / 4, Color.rgb(i * 16, 255 - i * 16, i % 2 * 255));
        return p;
    }

    /** Draws the effect over 10..90 of a white 100 px bitmap, as Exporter.paint calls Censor. */
    private static Bitmap paint(int effect, Bitmap patch, float radius, long timeMs) {
        Bitmap bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        Censor.Look look = new Censor.Look();
        look.effect = effect;
        look.color = 0xFF2AD4C4;
        look.emoji = Prefs.EMOJIS[0];
        look.text = "";
        new Censor().draw(new Canvas(bmp), patch, 10, 10, 90, 90, radius, look, timeMs);
        return bmp;
    }

    /** The overlay, driven as the service drives it, covers its box with every effect, each its own way. */
    @Test
    public void overlayCoversItsBoxWithEachEffect() {
        Overlay overlay = new Overlay(RuntimeEnvironment.getApplication());
        Censor.Look look = new Censor.Look();
        look.color = 0xFFFF7AA8;
        look.emoji = Prefs.EMOJIS[0];
        look.text = "";
        overlay.setLook(look);
        overlay.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        overlay.layout(0, 0, 100, 100);
        List<Bitmap> drawn = new ArrayList<>();
        for (int e = 0; e < Prefs.EFFECT_COUNT; e++) {
            overlay.setStyle(false, 1f, e);
            overlay.setBoxes(List.of(new RectF(20, 20, 60, 60)), List.of(patch()));
            Bitmap bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            overlay.draw(new Canvas(bmp));
            // Inside (away from the rounded corners) every pixel is covered; outside none is.
            for (int y = 24; y < 56; y++)
                for (int x = 24; x < 56; x++) assertEquals("effect " + e, 0xFF, Color.alpha(bmp.getPixel(x, y)));
            for (int x : new int[]{10, 19, 61, 90}) {
                assertEquals("effect " + e, 0, bmp.getPixel(x, 40));
                assertEquals("effect " + e, 0, bmp.getPixel(40, x));
            }
            for (int i = 0; i < drawn.size(); i++)
                assertFalse("effects " + i + " and " + e + " look alike", drawn.get(i).sameAs(bmp));
            drawn.add(bmp);
        }
        // The colour effects take the look's colour.
        overlay.setStyle(false, 1f, Prefs.EFFECT_BLACK);
        Bitmap bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(bmp));
        assertEquals(0xFFFF7AA8, bmp.getPixel(40, 40));
    }

    /** The patch effects draw the patch (pixel unfiltered, negative inverted), or grey without one. */
    @Test
    public void patchEffects() {
        Bitmap p = patch();
        // Patch cells are 20 px here: unfiltered, a pixel by a cell's inner edge keeps that cell's colour.
        Bitmap pixel = paint(Prefs.EFFECT_PIXEL, p, 0, 0);
        assertEquals(p.getPixel(0, 1), pixel.getPixel(29, 35));
        assertEquals(p.getPixel(2, 1), pixel.getPixel(50, 35));
        Bitmap one = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        one.eraseColor(0xFF3366CC);
        assertEquals(0xFFCC9933, paint(Prefs.EFFECT_NEGATIVE, one, 0, 0).getPixel(50, 50));
        for (int e = 0; e < Prefs.EFFECT_COUNT; e++) {
            if (!Prefs.usesPatch(e)) continue;
            Bitmap bmp = paint(e, null, 0, 0);
            assertEquals("effect " + e, 0xFF808080, bmp.getPixel(50, 50));
            assertEquals("effect " + e, 0xFF808080, bmp.getPixel(12, 88));
            assertEquals("effect " + e, Color.WHITE, bmp.getPixel(5, 50));
        }
    }

    /** radius >= 0 is a round rect with that corner radius; below 0 the ellipse. */
    @Test
    public void shapes() {
        Bitmap rect = paint(Prefs.EFFECT_BLACK, null, 0, 0);
        Bitmap round = paint(Prefs.EFFECT_BLACK, null, 20, 0);
        Bitmap ellipse = paint(Prefs.EFFECT_BLACK, null, -1, 0);
        assertEquals(0xFF2AD4C4, rect.getPixel(11, 11));
        assertEquals(Color.WHITE, round.getPixel(11, 11));
        assertEquals(0xFF2AD4C4, round.getPixel(11, 50));
        assertEquals(0xFF2AD4C4, round.getPixel(20, 20));
        // (20,20) lies inside the 20 px corner arc but outside the ellipse.
        assertEquals(Color.WHITE, ellipse.getPixel(20, 20));
        assertEquals(0xFF2AD4C4, ellipse.getPixel(11, 50));
        assertEquals(0xFF2AD4C4, ellipse.getPixel(50, 50));
    }

    /** Exactly the animated effects draw differently at two times. */
    @Test
    public void animatedEffectsMoveWithTime() {
        Bitmap p = patch();
        int moving = 0;
        for (int e = 0; e < Prefs.EFFECT_COUNT; e++) {
            boolean differs = !paint(e, p, 0, 0).sameAs(paint(e, p, 0, 900));
            assertEquals("effect " + e, Censor.animated(e), differs);
            if (differs) moving++;
        }
        assertNotEquals(0, moving);
    }
}
