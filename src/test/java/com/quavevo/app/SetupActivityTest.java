/*
 * Robolectric tests drive SetupActivity by changing what the system reports and then reading the
 * texts on its screen. The first test grants the accessibility service, the battery optimisation
 * exemption and a running projection, then pauses and resumes the activity and counts one check
 * mark per finished step. The second test checks that the Accessibility settings start only after
 * the positive button of a disclosure dialog. Two static helpers walk the view tree depth first:
 * one finds a clickable text view by its exact label, and the other gathers every text view's
 * text.
 */
package com.quavevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    @Test
    public void stepsAreMarkedDoneOnceTheSystemSaysSo() {
        ActivityController<SetupActivity> c = Robolectric.buildActivity(SetupActivity.class).setup();
        SetupActivity a = c.get();
        View root = a.getWindow().getDecorView();
        // Before anything is granted, no view shows the check mark.
        assertEquals(0, Collections.frequency(texts(root), "\u2713"));

        // The app's service comes after another one in this colon-separated list, so the screen
        // has to find it inside a list rather than as the whole value.
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other.app/.Reader:com.quavevo.app/.CensorService");
        shadowOf(a.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(a.getPackageName(), true);
        // The flag is static and outlives this test, so the finally block resets it even if
        // resuming throws.
        ProjectionService.active = true;
        try {
            // The activity is paused and resumed, and the count of three check marks that follows
            // shows that resuming picks up the three changes above.
            c.pause().resume();
        } finally {
            ProjectionService.active = false;
        }
        assertEquals(3, Collections.frequency(texts(root), "\u2713"));

        // Once the service is on, the button opens Settings straight away.
        button(root, "On \u2713  (open Accessibility)").performClick();
        // getNextStartedActivity returns the next recorded intent and removes it; here no dialog
        // comes before the start.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void accessibilitySettingsOpenOnlyFromTheDisclosure() {
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        View root = a.getWindow().getDecorView();

        button(root, "Open Accessibility").performClick();
        // The latest dialog is the one the click has just opened.
        AlertDialog disclosure = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(disclosure.isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
        disclosure.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs anything the button posted, so a start queued by the
        // negative button would be caught by the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(a).getNextStartedActivity());

        button(root, "Open Accessibility").performClick();
        // Each click opens a new dialog, so the latest one is fetched again instead of reusing the
        // dismissed one.
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    /** The button labelled label. */
    static TextView button(View v, String label) {
        // Only a text view with a click listener and exactly this text matches, so a plain label
        // with the same words is skipped.
        if (v instanceof TextView && v.hasOnClickListeners() && label.contentEquals(((TextView) v).getText()))
            return (TextView) v;
        // Children are searched in order and the first match wins; null means that no clickable
        // view carries the label.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = button(((ViewGroup) v).getChildAt(i), label);
            if (t != null) return t;
        }
        return null;
    }

    /**
     * Hidden views are included and repeated texts stay separate entries, so Collections.frequency
     * counts every check mark.
     */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
