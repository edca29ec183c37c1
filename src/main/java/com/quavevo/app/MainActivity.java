package com.quavevo.app;

import android.app.Activity;

// TEMPORARY SKELETON: replaced in full by the MainActivity work.
public final class MainActivity extends Activity {
    static final int BG = 0xFF0E1116, TEXT = 0xFFEDEFF3, MUTED = 0xFF9AA3AF, ACCENT = 0xFF2AD4C4,
            ACCENT_INK = 0xFF04201D, TILE = 0xFF1C222B, CARD = 0xFF151A21, LINE = 0xFF262D38;
    void fluidCancelled() {}
}
