package com.quavevo.app;

import android.util.Log;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Traducción de la app: cada texto se da en español y en inglés. En español
 * (y ca/gl/eu) sale el español; en los idiomas de {@link #OTHER} sale la
 * traducción de `/i18n/<lang>.json`, buscada por el texto inglés; si no hay,
 * sale el inglés.
 */
final class L {

    /** Idiomas con tabla en /i18n/<lang>.json. */
    static final String[] OTHER = { "de", "fr", "it", "pt", "ru", "pl", "tr", "ja" };

    /**
     * Cache keyed by language. It is rechecked on every call, so a locale change reloads it.
     */
    private static String tableLang;
    private static Map<String, String> table;

    private L() {}

    /** ¿El idioma del sistema es español (o una de sus cooficiales)? */
    static boolean es() {
        String lang = Locale.getDefault().getLanguage();
        return lang.equals("es") || lang.equals("ca") || lang.equals("gl") || lang.equals("eu");
    }

    /** Devuelve {@code es} en español; en otro idioma, su traducción si la
     *  tabla la trae; si no, {@code en}. */
    static String s(String es, String en) {
        // Spanish returns straight away, without loading any table.
        if (es()) return es;
        Map<String, String> t = table();
        // The English text is the lookup key.
        String translated = t == null ? null : t.get(en);
        return translated != null ? translated : en;
    }

    /**
     * Synchronized because s() is also called from the export worker thread.
     */
    private static synchronized Map<String, String> table() {
        String lang = Locale.getDefault().getLanguage();
        if (lang.equals(tableLang)) return table;
        tableLang = lang;
        // Unlisted languages and failed loads cache null, and are not retried until the language
        // changes.
        table = null;
        for (String known : OTHER) {
            if (!known.equals(lang)) continue;
            try (InputStream in = L.class.getResourceAsStream("/i18n/" + lang + ".json")) {
                // A missing resource leaves the table null.
                if (in == null) break;
                JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                Map<String, String> map = new HashMap<>();
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    // A non-string value throws, so the whole table is dropped.
                    map.put(k, json.getString(k));
                }
                table = map;
            } catch (Exception e) {
                Log.w("Quavevo", "sin traducción " + lang, e);
            }
            break;
        }
        return table;                       // null en inglés o si falla: usa el base
    }
}
