package com.quavevo.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Plan de la versión Android. Se consulta al servidor como mucho cada seis horas; la respuesta
 * trae el mensaje del plan, la página de actualización y la versión mínima que sigue funcionando.
 * Se bloquea si la versión queda por debajo de esa mínima, o si pasan más de 30 días sin una
 * comprobación correcta (contados desde la primera apertura si nunca la hubo).
 */
final class Plan {

    private Plan() {}

    // Máximo sin una comprobación correcta: 30 días.
    static final long OFFLINE_MAX_MS = 30L * 86_400_000;

    private static SharedPreferences sp(Context c) {
        return Prefs.sp(c);
    }

    // Textos de respaldo hasta que el servidor envíe los suyos.
    static final String DEFAULT_ES = "De momento, Quavevo para Android es gratis.";
    static final String DEFAULT_EN = "For now, Quavevo for Android is free.";

    /** Mensaje a mostrar: el del servidor, o el de respaldo si nunca llegó. */
    static String message(Context c) {
        if (L.es()) {
            return sp(c).getString("plan.msg.es", DEFAULT_ES);
        }
        return L.s(DEFAULT_ES, sp(c).getString("plan.msg.en", DEFAULT_EN));
    }

    /**
     * Motivo por el que no se debe tapar ahora, o null: versión por debajo de la mínima, o demasiado
     * tiempo sin comprobar el plan.
     */
    static String blockedReason(Context c) {
        long code = versionCode(c);
        // An unreadable version (0) or a missing minimum (0) never blocks.
        if (code > 0 && code < sp(c).getLong("plan.minVersion", 0)) {
            return L.s(
                    "Esta versión ya no funciona: actualiza Quavevo para seguir tapando.",
                    "This version no longer works: update Quavevo to keep covering.");
        }
        long now = System.currentTimeMillis();
        long okAt = sp(c).getLong("plan.okAt", 0);
        // Without a successful check, the window starts at the first recorded open. firstRun
        // stores that time here if it is still unset.
        long reference = okAt > 0 ? okAt : firstRun(c);
        // This is a wall-clock difference, so changing the phone's clock moves this deadline.
        if (now - reference > OFFLINE_MAX_MS) {
            return L.s(
                    "Conéctate a internet un momento: Quavevo necesita comprobar su plan (una vez al mes).",
                    "Connect to the internet for a moment: Quavevo needs to check its plan (once a month).");
        }
        return null;
    }

    /** Página de actualización: la que envió el servidor o la de por defecto. */
    static String updatePage(Context c) {
        return sp(c).getString("plan.page", "https://quietshade.example/android");
    }

    /** Instante de la primera apertura; se guarda la primera vez que se pide. */
    private static long firstRun(Context c) {
        long stored = sp(c).getLong("plan.firstRun", 0);
        if (stored != 0) return stored;
        long now = System.currentTimeMillis();
        sp(c).edit().putLong("plan.firstRun", now).apply();
        return now;
    }

    private static long versionCode(Context c) {
        try {
            return c.getPackageManager()
                    .getPackageInfo(c.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            return 0; // sin versión legible, nunca bloquea por esto
        }
    }

    // Como mucho una comprobación cada seis horas.
    static final long CHECK_EVERY_MS = 6L * 3_600_000;

    /**
     * Guarda la primera apertura y, si toca, lanza la comprobación en otro hilo. El intento se anota
     * antes de lanzarla, así un fallo no provoca reintentos hasta el siguiente plazo.
     */
    static void maybeRefresh(Context c) {
        // Recorded on every call, so the 30-day window has a start even if no check ever succeeds.
        firstRun(c);
        long now = System.currentTimeMillis();
        if (now - sp(c).getLong("plan.triedAt", 0) < CHECK_EVERY_MS) return;
        sp(c).edit().putLong("plan.triedAt", now).apply();
        Context app = c.getApplicationContext(); // sin retener la actividad
        // Android does not allow network access on the main thread. The result is read later from
        // preferences.
        new Thread(() -> refresh(app)).start();
    }

    /**
     * Consulta el plan. Devuelve el JSON de la respuesta, o null si no hay red o viene ilegible. Si va
     * bien guarda la hora, la versión mínima, la página, el mensaje y si es gratis.
     */
    static JSONObject refresh(Context c) {
        try {
            URL url = new URL("https://api.quietshade.example/android");
            // A non-2xx response makes getInputStream throw, which ends in the catch below.
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            String body;
            try (InputStream in = con.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }

            // Parsing happens before any edit, so an unreadable body leaves okAt and every stored
            // value unchanged.
            JSONObject resp = new JSONObject(body);
            SharedPreferences.Editor ed = sp(c).edit()
                    .putLong("plan.okAt", System.currentTimeMillis())
                    .putLong("plan.minVersion", resp.optLong("minVersionCode", 0))
                    .putString("plan.page", resp.optString("page", "https://quietshade.example/android"));

            JSONObject plan = resp.optJSONObject("plan");
            JSONObject msg = plan == null ? null : plan.optJSONObject("message");
            if (msg != null) {
                ed.putString("plan.msg.es",
                        msg.optString("es", DEFAULT_ES));
                ed.putString("plan.msg.en",
                        msg.optString("en", DEFAULT_EN));
            }
            // Stored only when a plan object arrives. A missing flag counts as free.
            if (plan != null) ed.putBoolean("plan.free", plan.optBoolean("free", true));

            // All fields are written in a single apply, after parsing has succeeded.
            ed.apply();
            return resp;
        } catch (Exception e) {
            return null; // sin red o respuesta ilegible: se queda el último estado guardado
        }
    }
}
