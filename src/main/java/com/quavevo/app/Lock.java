package com.quavevo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.Date;

/**
 * Bloqueo del cifrado durante un periodo elegido entre varios predefinidos. Al bloquear se puede
 * dar una contraseña (opcional), que se guarda como hash SHA-256 con sal. Sin contraseña no se
 * puede deshacer hasta que acabe el periodo.
 *
 * Mientras no se reinicie el teléfono, el tiempo restante se cuenta con el tiempo real desde el
 * bloqueo (SystemClock), así que cambiar la hora no lo acorta. Tras un reinicio se cuenta con el
 * reloj del sistema. Al vencer se borran sus datos.
 */
final class Lock {

    private Lock() {}

    static final long DAY = 86_400_000L;
    // 1 día, 1 semana, 1 mes, 6 meses, 1 año
    static final long[] PERIODS = {DAY, 7 * DAY, 30 * DAY, 182 * DAY, 365 * DAY};

    /** Nombres de los periodos, para el diálogo de selección. */
    static String[] names() {
        return new String[]{L.s("1 día", "1 day"), L.s("1 semana", "1 week"), L.s("1 mes", "1 month"),
                L.s("6 meses", "6 months"), L.s("1 año", "1 year")};
    }

    /**
     * Tiempo restante del candado. En el mismo arranque se mide con el tiempo real transcurrido desde
     * el bloqueo; tras un reinicio, con el reloj de pared. Si ya venció, borra el bloqueo. 0 = sin
     * bloqueo.
     */
    static long remaining(Context ctx) {
        SharedPreferences p = Prefs.sp(ctx);
        // A zero end time means no lock. clear removes the key, so an expired lock also reads as 0
        // here.
        long until = p.getLong("lock.until", 0);
        if (until == 0) return 0;
        long left;
        // The -2 default never matches the -1 fallback of bootCount, so state without a stored
        // boot takes the wall-clock path, as does a device without a boot counter. Example in the
        // same boot: a one-day lock made at elapsed 1,000 ms and read at 3,601,000 ms leaves
        // 86,400,000 - 3,600,000 = 82,800,000 ms.
        long boot = bootCount(ctx);
        if (boot != -1 && boot == p.getLong("lock.boot", -2)) {
            // mismo arranque: tiempo real transcurrido desde el bloqueo
            left = p.getLong("lock.duration", 0)
                    - (SystemClock.elapsedRealtime() - p.getLong("lock.elapsed", 0));
        } else {
            // elapsedRealtime restarts from zero after a reboot, so only the wall-clock end time
            // keeps its meaning.
            left = until - System.currentTimeMillis();
        }
        // Expiry is applied when read: the first call after the end wipes all stored lock state,
        // salt and hash included.
        if (left <= 0) {
            clear(ctx);
            return 0;
        }
        return left;
    }

    /** true si el cifrado está bloqueado ahora mismo. */
    static boolean locked(Context ctx) {
        return remaining(ctx) > 0;
    }

    /** true si el bloqueo actual se puede deshacer con contraseña (tiene una guardada). */
    static boolean hasPassword(Context ctx) {
        return !Prefs.sp(ctx).getString("lock.hash", "").isEmpty();
    }

    /** Fecha exacta (local, larga) hasta la que está bloqueado, para mostrarla en el diálogo. */
    static String untilText(Context ctx) {
        // The date is built from the remaining time, so within the same boot it follows real
        // elapsed time, not the stored wall-clock end.
        long end = System.currentTimeMillis() + remaining(ctx);
        return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(new Date(end));
    }

    /** Bloquea durante {@code durationMs}. {@code password} puede ser null o vacía (sin contraseña). */
    static void lock(Context ctx, long durationMs, String password) {
        String salt = "", hash = "";
        if (password != null && !password.isEmpty()) {
            // 16 random bytes give a 32-character hex salt, new for every lock.
            byte[] s = new byte[16];
            new SecureRandom().nextBytes(s);
            salt = hex(s);
            hash = sha256(salt + password);
        }
        // All keys go in one edit so the end time, elapsed anchor and boot count always describe
        // the same lock.
        Prefs.sp(ctx).edit()
                .putLong("lock.until", System.currentTimeMillis() + durationMs)
                // también el tiempo real, para medir el restante dentro del mismo arranque
                .putLong("lock.duration", durationMs)
                .putLong("lock.elapsed", SystemClock.elapsedRealtime())
                .putLong("lock.boot", bootCount(ctx))
                .putString("lock.salt", salt)
                .putString("lock.hash", hash)
                .putBoolean("enabled", true) // bloquear también enciende el cifrado
                .apply();
    }

    /** Deshace el bloqueo si la contraseña coincide. Sin contraseña guardada nunca se deshace. */
    static boolean unlock(Context ctx, String password) {
        SharedPreferences p = Prefs.sp(ctx);
        String hash = p.getString("lock.hash", "");
        // An empty stored hash marks a lock made without a password. Such a lock ends only through
        // expiry in remaining.
        if (hash.isEmpty() || password == null) return false; // sin contraseña: no se deshace
        if (sha256(p.getString("lock.salt", "") + password).equals(hash)) {
            clear(ctx);
            return true;
        }
        return false;
    }

    /** Borra el estado del bloqueo (sal y hash incluidos). */
    private static void clear(Context ctx) {
        Prefs.sp(ctx).edit().remove("lock.until").remove("lock.duration")
                .remove("lock.elapsed").remove("lock.boot")
                .remove("lock.salt").remove("lock.hash").apply();
    }

    /** Contador de arranques del sistema (cambia al reiniciar); -1 si no está disponible. */
    private static long bootCount(Context ctx) {
        return Settings.Global.getInt(ctx.getContentResolver(), "boot_count", -1);
    }

    private static String sha256(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            return hex(d);
        } catch (Exception e) {
            // Every Java platform must provide SHA-256. This only turns the checked exception into
            // an unchecked one.
            throw new RuntimeException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // %02x prints a byte as its unsigned value, so each byte always becomes exactly two
        // lowercase digits.
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
