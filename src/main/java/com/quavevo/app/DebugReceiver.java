package com.quavevo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Ajustes de desarrollo por broadcast. Solo actúa si la app es depurable.
 *
 * Extras: clear, pref.&lt;clave&gt;, threads, backend, clipgpu, qnn, nnapi, xnn,
 * snap (con snapn y snapms), vid, dump. Sin ninguno de ellos pide recargar.
 */
public final class DebugReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent i) {
        // Solo en builds depurables.
        if ((ctx.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0)
            return;
        // Nothing is saved until apply(). Every branch that returns without calling it drops the
        // edits made so far.
        SharedPreferences.Editor e = Prefs.sp(ctx).edit();

        // clear <prefijo>: borra las preferencias que empiezan por "<prefijo>.".
        if (i.hasExtra("clear")) {
            for (String k : new ArrayList<>(Prefs.sp(ctx).getAll().keySet()))
                if (k.startsWith(i.getStringExtra("clear") + "."))
                    e.remove(k);
            e.apply();
            return;
        }

        // pref.<clave> <valor>: escribe cualquier preferencia con el tipo del extra.
        if (i.getExtras() != null) {
            for (String k : i.getExtras().keySet()) {
                if (!k.startsWith("pref."))
                    continue;
                Object v = i.getExtras().get(k);
                String key = k.substring(5);
                // Extras of other types are skipped without any message.
                if (v instanceof Boolean)
                    e.putBoolean(key, (Boolean) v);
                else if (v instanceof Integer)
                    e.putInt(key, (Integer) v);
                else if (v instanceof Float)
                    e.putFloat(key, (Float) v);
                else if (v instanceof Long)
                    e.putLong(key, (Long) v);
                else if (v instanceof String)
                    e.putString(key, (String) v);
            }
        }
        // Any pref.* extra ends the broadcast here, so threads, backend, snap and the rest are
        // ignored in that case.
        if (i.getExtras() != null
            && i.getExtras().keySet().stream().anyMatch(k -> k.startsWith("pref.")))
            { e.apply(); return; }
        if (i.hasExtra("threads"))
            e.putInt("dbg.threads", i.getIntExtra("threads", 4));
        if (i.hasExtra("backend"))
            e.putString("dbg.backend", i.getStringExtra("backend"));
        if (i.hasExtra("clipgpu"))
            e.putBoolean("dbg.clipgpu", i.getBooleanExtra("clipgpu", true));
        if (i.hasExtra("qnn"))
            e.putBoolean("dbg.qnn", i.getBooleanExtra("qnn", false));
        if (i.hasExtra("nnapi"))
            e.putBoolean("dbg.nnapi", i.getBooleanExtra("nnapi", false));
        if (i.hasExtra("xnn"))
            e.putBoolean("dbg.xnn", i.getBooleanExtra("xnn", true));
        // snap, vid and dump are exclusive, and the first one present wins. The dbg.* values set
        // above are saved with each of them.
        if (i.hasExtra("snap")) {
            e.putInt("dbg.snapn", i.getIntExtra("snapn", 3)).putInt("dbg.snapms", i.getIntExtra("snapms", 0));
            // A fresh timestamp makes the stored value differ on every broadcast, so each one
            // registers as a change.
            e.putLong("dbg.snap", System.currentTimeMillis()).apply();
            return;
        }
        if (i.hasExtra("vid")) {
            ProjectionService.recordFor(ctx, i.getIntExtra("vid", 10));
            e.apply();
            return;
        }
        if (i.hasExtra("dump")) {
            e.putLong("dbg.dump", System.currentTimeMillis()).apply();
            return;
        }
        // Reached only when no action extra was given. It saves any dbg.* settings set above and
        // requests a reload.
        e.putLong("dbg.reload", System.currentTimeMillis()).apply();
    }
}
