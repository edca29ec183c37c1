/*
 * Checks that broadcasts with the app's debug action change stored preferences only after the
 * application info is marked debuggable. Extras named "pref.*" write the ordinary preference of
 * that name, other extras write "dbg."-prefixed keys, and "clear" with "dbg" drops those keys
 * only. send idles the main looper after each broadcast so the receiver has run before the shared
 * preferences are read.
 */
package com.quavevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DebugReceiverTest {

    private final Context c = RuntimeEnvironment.getApplication();

    @Test
    public void onlyADebuggableBuildTakesPrefsAndDebugValues() {
        SharedPreferences sp = Prefs.sp(c);
        Intent prefs = debug().putExtra("pref.effect", "blur").putExtra("pref.perf", 2).putExtra("threads", 2);
        send(prefs);
        assertFalse(sp.contains("effect"));

        // Setting the flag on the shared ApplicationInfo makes the build count as debuggable for
        // the rest of this test.
        c.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        send(prefs);
        assertEquals("blur", sp.getString("effect", null));
        assertEquals(2, sp.getInt("perf", 0));
        // A pref.* broadcast carries nothing else.
        assertFalse(sp.contains("dbg.threads"));

        send(debug().putExtra("threads", 3).putExtra("backend", "cpu").putExtra("snap", true).putExtra("snapn", 5));
        assertEquals(3, sp.getInt("dbg.threads", 0));
        assertEquals("cpu", sp.getString("dbg.backend", null));
        assertEquals(5, sp.getInt("dbg.snapn", 0));
        // snap=true stores a positive long rather than the boolean, and none of these extras
        // writes dbg.reload.
        assertTrue(sp.getLong("dbg.snap", 0) > 0);
        assertFalse(sp.contains("dbg.reload"));

        send(debug().putExtra("xnn", false));
        assertFalse(sp.getBoolean("dbg.xnn", true));
        // Unlike threads, backend or snap, an xnn value also writes a positive dbg.reload.
        assertTrue(sp.getLong("dbg.reload", 0) > 0);

        send(debug().putExtra("clear", "dbg"));
        assertFalse(sp.contains("dbg.threads"));
        assertEquals("blur", sp.getString("effect", null));
    }

    private Intent debug() {
        return new Intent("com.quavevo.app.DEBUG").setPackage(c.getPackageName());
    }

    private void send(Intent i) {
        c.sendBroadcast(i);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
