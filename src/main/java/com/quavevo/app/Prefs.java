/*
 * Keeps the app's user settings in one private SharedPreferences file and holds the fixed tables
 * those settings index: monitored apps with their package names, body zones with their detector
 * labels, and censor effects with their stored names. Every getter reads with a default, so an
 * unset key still yields a usable value, and every setter writes with apply(). Some values are
 * clamped on write (effect, inverse level) and one on read (the automatic performance level). The
 * helpers watches, wantedLabels and look combine several settings with the tables into what
 * detection and drawing need.
 */
package com.quavevo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Stored preferences and shared lookups. */
public final class Prefs {

    /**
     * All members are static, and the private constructor prevents instances.
     */
    private Prefs() {}

    /**
     * Every accessor opens this same file in private mode, so all keys below share one namespace.
     * apply() updates the in-memory values at once and writes to disk in the background, so a read
     * right after a setter already sees the new value.
     */
    static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("quavevo", Context.MODE_PRIVATE);
    }

    // ---- Global switches ----
    public static boolean enabled(Context c) { return sp(c).getBoolean("enabled", true); }
    public static void setEnabled(Context c, boolean v) { sp(c).edit().putBoolean("enabled", v).apply(); }

    // ---- Monitored apps ----
    public static boolean appOn(Context c, App app) {
        // The key is "app." plus App.key, and an app that has never been toggled counts as
        // monitored.
        return sp(c).getBoolean("app." + app.key, true);
    }
    public static void setAppOn(Context c, App app, boolean v) {
        sp(c).edit().putBoolean("app." + app.key, v).apply();
    }

    // ---- Censored zones ----
    public static boolean zoneOn(Context c, Zone z) {
        // Genitals zones fall back to the shared "zone.genitals" setting.
        SharedPreferences p = sp(c);
        // With "zone.genitals" stored as false and nothing stored under "zone.genitalsM", this
        // returns false even though that zone's byDefault is true.
        boolean def = z.key.startsWith("genitals") ? p.getBoolean("zone.genitals", z.byDefault) : z.byDefault;
        // A value stored under the zone's own key always wins over either default. ZONES has two
        // entries keyed "buttocks" and two keyed "feet", so each pair reads and writes one shared
        // setting.
        return p.getBoolean("zone." + z.key, def);
    }
    public static void setZoneOn(Context c, Zone z, boolean v) {
        sp(c).edit().putBoolean("zone." + z.key, v).apply();
    }

    // ---- Censor appearance ----
    public static int effect(Context c) {     // 0..EFFECT_COUNT-1 (EFFECT_* in Prefs)
        // The effect is stored by name, not index. An unset value or a name missing from
        // EFFECT_KEYS falls back to EFFECT_PIXEL, and each name's position in EFFECT_KEYS must
        // match its EFFECT_* constant.
        String key = sp(c).getString("effect", "pixel");
        for (int i = 0; i < EFFECT_KEYS.length; i++)
            if (EFFECT_KEYS[i].equals(key)) return i;
        return EFFECT_PIXEL;
    }
    public static void setEffect(Context c, int effect) {
        // Out-of-range indices are clamped instead of throwing: -3 stores "black" (index 0) and 99
        // stores "words" (index 24).
        sp(c).edit().putString("effect", EFFECT_KEYS[
                Math.max(0, Math.min(EFFECT_KEYS.length - 1, effect))]).apply();
    }

    // ---- App lock ----
    public static boolean appLock(Context c) { return sp(c).getBoolean("appLock", false); }
    public static void setAppLock(Context c, boolean v) { sp(c).edit().putBoolean("appLock", v).apply(); }

    // ---- Discreet mode ----
    public static boolean discreet(Context c) { return sp(c).getBoolean("discreet", false); }
    public static void setDiscreet(Context c, boolean v) { sp(c).edit().putBoolean("discreet", v).apply(); }

    // ---- Performance ----
    public static final int PERF_LOW = 0, PERF_MEDIUM = 1, PERF_HIGH = 2;
    public static final int PERF_ULTRA = 3;
    /**
     * PERF_AUTO is a choice stored through setPerf. perfAuto clamps its result to
     * PERF_LOW..PERF_ULTRA, so it never returns PERF_AUTO.
     */
    public static final int PERF_AUTO = 4;

    /** Default level until one has been stored: high with an NPU, medium otherwise. */
    public static int perfBase() {
        if (usesNpu()) {
            return PERF_HIGH;
        }
        return PERF_MEDIUM;
    }

    /** Whether the device's SoC is made by Qualcomm. */
    public static boolean qualcomm() {
        // The two spellings are compared case-insensitively. equalsIgnoreCase returns false for a
        // null argument, so an unknown manufacturer counts as not Qualcomm.
        String m = Build.SOC_MANUFACTURER;
        return "QTI".equalsIgnoreCase(m) || "Qualcomm".equalsIgnoreCase(m);
    }

    /** True for the snapdragon build, or the universal build on a Qualcomm SoC. */
    public static boolean usesNpu() {
        // In the universal flavor this returns the same as qualcomm().
        return "snapdragon".equals(BuildConfig.FLAVOR)
                || ("universal".equals(BuildConfig.FLAVOR) && qualcomm());
    }

    public static int perfAuto(Context c) {
        // The value is clamped on read, so a stored 4 reads as 3 (ULTRA) and a stored -1 as 0
        // (LOW). Until a value is stored, perfBase() supplies HIGH or MEDIUM depending on
        // usesNpu().
        return Math.max(PERF_LOW, Math.min(PERF_ULTRA, sp(c).getInt("perf.auto", perfBase())));
    }
    public static void setPerfAuto(Context c, int v) {
        // The value is stored unchecked; perfAuto bounds it when read.
        sp(c).edit().putInt("perf.auto", v).apply();
    }

    public static int perf(Context c) {
        // Unlike perfAuto, this returns the stored value unclamped, and it defaults to PERF_AUTO
        // (4).
        return sp(c).getInt("perf", PERF_AUTO);
    }
    public static void setPerf(Context c, int v) {
        sp(c).edit().putInt("perf", v).apply();
    }

    // ---- Custom text ----
    public static String censorText(Context c) { return sp(c).getString("censorText", ""); }
    public static void setCensorText(Context c, String v) {
        sp(c).edit().putString("censorText", v).apply();
    }

    /** Private copy of the chosen censor image. */
    public static File censorImageFile(Context c) {
        // The path is always the same file in the app's internal files directory, and that file
        // may not exist yet.
        return new File(c.getFilesDir(), "censor_image.png");
    }

    /** Time the censor image was last set; 0 = none chosen. */
    public static long censorImageAt(Context c) { return sp(c).getLong("censorImage", 0); }
    public static void touchCensorImage(Context c) {
        // Stores the current wall-clock time in milliseconds, so a nonzero value marks a chosen
        // image. It does not write the image file itself.
        sp(c).edit().putLong("censorImage", System.currentTimeMillis()).apply();
    }

    public static Bitmap censorImage(Context c) {
        File f = censorImageFile(c);
        // Returns null when the file is missing. BitmapFactory.decodeFile also returns null for a
        // file it cannot decode, so callers get null in both cases.
        return f.exists() ? BitmapFactory.decodeFile(f.getPath()) : null;
    }

    /** Selectable box colors. */
    public static final int[] BOX_COLORS = {
            0xFF000000, 0xFFF2F2F2, 0xFFFF7AA8, 0xFF2AD4C4, 0xFF8E6CFF, 0xFFFFD34D,
    };

    public static int boxColor(Context c) {
        // Colors are opaque ARGB ints, and the first entry of BOX_COLORS is the default.
        return sp(c).getInt("boxColor", BOX_COLORS[0]);
    }

    public static void setBoxColor(Context c, int color) {
        // Any int is stored; nothing limits it to BOX_COLORS.
        sp(c).edit().putInt("boxColor", color).apply();
    }

    /** Current censor appearance settings. */
    static Censor.Look look(Context c) {
        // A fresh Look is filled on each call, so later preference changes are picked up only by
        // calling look again.
        Censor.Look s = new Censor.Look();
        s.effect = effect(c);
        s.color = boxColor(c);
        s.emoji = emoji(c);
        s.text = censorText(c);
        // The bitmap is decoded only when the image effect is selected, which avoids reading a
        // file for every other effect. Otherwise s.image keeps whatever Censor.Look starts it
        // with.
        if (s.effect == EFFECT_IMAGE) {
            s.image = censorImage(c);
        }
        return s;
    }

    // ---- Inverse mode ----
    public static boolean inverse(Context c) { return sp(c).getBoolean("inverse", false); }
    public static void setInverse(Context c, boolean v) { sp(c).edit().putBoolean("inverse", v).apply(); }
    /**
     * The default of 85 lies inside the 30..100 range that the setter enforces.
     */
    public static int inverseLevel(Context c) { return sp(c).getInt("inverseLevel", 85); }
    public static void setInverseLevel(Context c, int v) {
        // Values are clamped on write: 10 stores 30, 150 stores 100, and 60 stays 60.
        sp(c).edit().putInt("inverseLevel", Math.max(30, Math.min(100, v))).apply();
    }

    /**
     * The first entry of EMOJIS is the default, but setEmoji accepts any string, not only entries
     * of EMOJIS.
     */
    public static String emoji(Context c) { return sp(c).getString("emoji", EMOJIS[0]); }
    public static void setEmoji(Context c, String v) {
        sp(c).edit().putString("emoji", v).apply();
    }

    /** Emoji choices for the emoji effect. */
    public static final String[] EMOJIS = {"\ud83d\udd25", "\u2764\ufe0f", "\u2b50", "\ud83c\udf51", "\ud83d\ude07",
            "\ud83d\udeab"};

    // ---- Box shape: rectangle or oval. ----
    public static boolean oval(Context c) {
        // The shape is stored as a string, and anything other than "oval", including an unset
        // value, reads as a rectangle.
        return "oval".equals(sp(c).getString("shape", "rect"));
    }
    public static void setOval(Context c, boolean v) {
        sp(c).edit().putString("shape", v ? "oval" : "rect").apply();
    }

    /** Scale applied to detection boxes. */
    public static float boxScale(Context c) { return sp(c).getFloat("boxScale", 1f); }
    /**
     * The scale is stored unvalidated; unless it is set, 1 is returned.
     */
    public static void setBoxScale(Context c, float v) {
        sp(c).edit().putFloat("boxScale", v).apply();
    }

    public static boolean fluidWanted(Context c) { return sp(c).getBoolean("fluidWanted", false); }
    public static void setFluidWanted(Context c, boolean v) {
        sp(c).edit().putBoolean("fluidWanted", v).apply();
    }

    /** Effects drawn using the chosen box color. */
    public static boolean usesColor(int effect) {
        // This set and the one in usesPatch share no effect. Several effects, such as static,
        // glitch, image and words, are in neither.
        return effect == EFFECT_BLACK || effect == EFFECT_EMOJI || effect == EFFECT_HEARTS ||
                effect == EFFECT_TEXT || effect == EFFECT_BUBBLES || effect == EFFECT_SCRIBBLE;
    }

    /** Effects drawn from the underlying screen patch. */
    public static boolean usesPatch(int effect) {
        // These effects are built from the screen area under the box rather than from the chosen
        // box color.
        return effect == EFFECT_PIXEL || effect == EFFECT_BLUR || effect == EFFECT_FROSTED
                || effect == EFFECT_NEGATIVE || effect == EFFECT_BIGPIXEL;
    }

    /** True if this package is one we should be classifying right now. */
    public static boolean watches(Context c, String pkg) {
        // A null package, or the global switch being off, returns false before any scan.
        if (pkg == null || !enabled(c)) return false;
        // APPS is scanned in order, and the first app listing pkg decides through appOn. For
        // example, either TikTok package maps to the single "tiktok" switch, and a package listed
        // by no App returns false.
        for (App a : APPS)
            for (String p : a.packages)
                if (p.equals(pkg)) return appOn(c, a);
        return false;
    }

    /** Detector labels the user wants censored. */
    public static Set<String> wantedLabels(Context c) {
        // A new set is built on each call, and it is empty when no zone is on. A label covered by
        // several zones, such as BUTTOCKS_EXPOSED from both "buttocks" entries, appears once.
        Set<String> out = new HashSet<>();
        for (Zone z : ZONES)
            if (zoneOn(c, z)) out.addAll(Arrays.asList(z.labels));
        return out;
    }

    /** Apps that can be monitored. */
    public static final List<App> APPS = Arrays.asList(
            new App("instagram", "Instagram", "com.instagram.android"),
            new App("tiktok", "TikTok", "com.zhiliaoapp.musically", "com.ss.android.ugc.trill"),
            new App("youtube", "YouTube", "com.google.android.youtube"),
            new App("chrome", "Google Chrome", "com.android.chrome"),
            new App("x", "X (Twitter)", "com.twitter.android"),
            new App("reddit", "Reddit", "com.reddit.frontpage")
    );

    /** Censorable zones, each mapped to the detector labels it covers. */
    public static final List<Zone> ZONES = Arrays.asList(
            new Zone("faceFemale", "Cara", "Face", false, true, R.drawable.zona_mujer_cara, "FACE_FEMALE"),
            new Zone("breasts", "Pecho", "Breasts", true, true, R.drawable.zona_mujer_tetas, "FEMALE_BREAST_EXPOSED"),
            new Zone("bra", "Sujetador", "Bra", true, true, R.drawable.zona_mujer_sujetador, "FEMALE_BREAST_COVERED"),
            new Zone("genitalsF", "Genitales", "Genitals", true, true, R.drawable.zona_mujer_cono,
                    "FEMALE_GENITALIA_EXPOSED", "ANUS_EXPOSED"),
            new Zone("panties", "Bragas", "Panties", true, true, R.drawable.zona_mujer_ropa_interior,
                    "FEMALE_GENITALIA_COVERED"),
            new Zone("buttocksCovered", "Culo con ropa", "Clothed butt", true, true,
                    R.drawable.zona_mujer_culo_ropa,
                    "BUTTOCKS_COVERED", "ANUS_COVERED"),
            new Zone("buttocks", "Culo", "Butt", true, true, R.drawable.zona_mujer_culo, "BUTTOCKS_EXPOSED"),
            new Zone("feet", "Pies", "Feet", false, true, R.drawable.zona_mujer_pies, "FEET_EXPOSED"),
            new Zone("faceMale", "Cara", "Face", false, false, R.drawable.zona_hombre_cara, "FACE_MALE"),
            new Zone("genitalsM", "Pene", "Penis", true, false, R.drawable.zona_hombre_pene,
                    "MALE_GENITALIA_EXPOSED"),
            new Zone("maleChest", "Torso", "Chest", false, false, R.drawable.zona_hombre_abdomen,
                    "MALE_BREAST_EXPOSED", "BELLY_EXPOSED"),
            new Zone("buttocks", "Culo", "Butt", true, false, R.drawable.zona_hombre_culo, "BUTTOCKS_EXPOSED"),
            new Zone("feet", "Pies", "Feet", false, false, R.drawable.zona_hombre_pies, "FEET_EXPOSED")
    );

    /** Stored key of each effect, indexed by the EFFECT_* constants. */
    private static final String[] EFFECT_KEYS = {
            "black", "pixel", "blur", "emoji", "static", "glitch",
            "terminal", "tape", "hazard", "error", "hearts", "text", "stamp",
            "rainbow", "checker", "nosignal", "stars", "bubbles", "frosted",
            "negative", "loading", "image", "bigpixel", "scribble", "words"
    };

    // Canonical effect indices into EFFECT_KEYS
    public static final int EFFECT_BLACK      = 0,
            EFFECT_PIXEL      = 1,
            EFFECT_BLUR       = 2,
            EFFECT_EMOJI      = 3,
            EFFECT_STATIC     = 4,
            EFFECT_GLITCH     = 5,
            EFFECT_TERMINAL   = 6,
            EFFECT_TAPE       = 7,
            EFFECT_HAZARD     = 8,
            EFFECT_ERROR      = 9,
            EFFECT_HEARTS     = 10,
            EFFECT_TEXT       = 11,
            EFFECT_STAMP      = 12,
            EFFECT_RAINBOW    = 13,
            EFFECT_CHECKER    = 14,
            EFFECT_NOSIGNAL   = 15,
            EFFECT_STARS      = 16,
            EFFECT_BUBBLES    = 17,
            EFFECT_FROSTED    = 18,
            EFFECT_NEGATIVE   = 19,
            EFFECT_LOADING    = 20,
            EFFECT_IMAGE      = 21,
            EFFECT_BIGPIXEL   = 22,
            EFFECT_SCRIBBLE   = 23,
            EFFECT_WORDS      = 24,
            EFFECT_COUNT      = 25; // total effects

    /**
     * A monitored app: key forms the "app." preference name, name is its display name, and
     * packages holds every package id that watches treats as this app.
     */
    public static final class App {
        public final String key, name;
        public final String[] packages;
        App(String key, String name, String... packages) {
            this.key = key;
            this.name = name;
            this.packages = packages;
        }
    }

    /**
     * A censorable area: key forms the "zone." preference name, byDefault applies until the user
     * stores a choice, female tells the two ZONES groups apart, icon is a drawable resource id,
     * and labels are what wantedLabels adds when the zone is on.
     */
    public static final class Zone {
        public final String key;
        private final String es, en;
        public final boolean byDefault, female;
        public final int icon;
        public final String[] labels;
        Zone(String key, String es, String en, boolean byDefault, boolean female,
             int icon, String... labels) {
            this.key = key;
            this.es = es;
            this.en = en;
            this.byDefault = byDefault;
            this.female = female;
            this.icon = icon;
            this.labels = labels;
        }
        /**
         * Passes the Spanish and English names given in ZONES to L.s.
         */
        public String name() { return L.s(es, en); }
    }
}
