package com.quavevo.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.Display;
import android.view.View;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Vista superpuesta que tapa las cajas indicadas con el efecto de {@link Censor} (rectángulos
 * redondeados u óvalos), o en modo inverso cubre todo con un velo dejando las cajas visibles.
 * Extrapola el movimiento con la velocidad del scroll y con la velocidad de cada caja.
 */
public final class Overlay extends View {

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<RectF> boxes = new ArrayList<>();   // cajas a tapar (coordenadas de pantalla)
    private final List<RectF> veils = new ArrayList<>();   // velos (coordenadas de pantalla)
    private final Paint veil = new Paint();
    private final List<float[]> vel = new ArrayList<>(); // por caja {vx, vy} en px/ms y, opcional, un adelanto extra en ms
    /** Techo del avance predictivo por eje, como fracción del tamaño de la propia caja. */
    float limit = 0.5f;
    private final int[] origin = new int[2]; // esquina del overlay en pantalla
    // 1.0 = justo la caja; >1 = algo más grande
    private float scale = 1f;
    private int effect = 0;
    private final List<Bitmap> patches = new ArrayList<>(); // bitmap por caja para los efectos que lo usan
    private final Paint pixel = new Paint();
    private final Paint blur = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Path clip = new Path();
    private Censor.Look look = new Censor.Look();
    private final Censor censor = new Censor();
    private boolean inverse;        // censura inversa: velo opaco con huecos en las cajas
    private boolean armed;          // el velo inverso solo se pinta armado
    private final Paint dim = new Paint();              // velo del modo inverso
    private final Path hole = new Path();               // huecos de las cajas en el velo inverso
    /** -1 = adelanto según el refresco de la pantalla; ≥ 0 = adelanto fijo en ms. */
    private int leadFixed = -1;
    /** Adelanto calculado a partir del refresco de la pantalla (0 = aún sin calcular). */
    private float leadAuto = 0f;
    /** Color de la marca de la esquina superior izquierda de la pantalla (0 = sin marca). */
    private int markColor;
    private final Paint markPaint = new Paint();
    /** Modo prueba: contorno de cada caja y franja con lo pintado codificado. */
    private boolean strip;
    /** Posición en pantalla, lado de celda en px y columnas de la franja de prueba. */
    static final int STRIP_X = 40, STRIP_Y = 130;
    static final int STRIP_B = 8;
    static final int STRIP_COLS = 148;
    /** Lado en px de la marca de color. */
    static final int MARK = 6;
    /** Tope en ms de la extrapolación por caja. */
    static final long EXTRAPOLATE_MAX_MS = 450L;
    /** Tiempo en ms tras el último desplazamiento durante el que se extrapola el scroll. */
    static final long PREDICT_MAX_MS = 150L;
    /** Rectángulos pintados en modo prueba (coordenadas de pantalla), para la franja. */
    private final List<float[]> painted = new ArrayList<>();

    public Overlay(Context c) {
        super(c);
        fill.setColor(Color.BLACK);
        veil.setColor(0xF0101010); // negro casi opaco
    }

    /** Look de las cajas; su efecto pasa a ser el actual. */
    public void setLook(Censor.Look l) {
        look = l;
        effect = l.effect;
        invalidate();
    }

    /** Censura inversa: un velo cubre el frame y deja las cajas transparentes. {@code dimPct} es la
     *  opacidad del velo en %. */
    public void setInverse(boolean on, int dimPct) {
        inverse = on;
        // Only alpha is set and the colour stays black. 50% gives round(127.5) = 128, that is
        // 0x80000000.
        dim.setColor(Math.round(dimPct * 2.55f) << 24);
        invalidate();
    }

    /** Arma o desarma el velo del modo inverso. */
    public void setArmed(boolean on) {
        if (armed != on) {
            armed = on;
            // en modo inverso el velo depende de esto: repintar
            if (inverse) invalidate();
        }
    }

    /** Forma de las cajas (óvalo o rectángulo redondeado), escala respecto a la caja detectada y
     *  efecto. */
    public void setStyle(boolean round, float boxScale, int effect) {
        oval = round;
        scale = boxScale;
        this.effect = effect;
        // look is changed in place, so the object passed to setLook sees the new effect too.
        look.effect = effect;
        invalidate();
    }

    /** Modo prueba: dibuja el contorno de cada caja y la franja con lo pintado. */
    public void setStrip(boolean on) {
        strip = on;
        // The outline paint is set up here because only strip mode draws with it.
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(3f);
        invalidate();
    }

    /** Codifica en una franja de celdas (blanco = 1): cabecera 0xAC, número de cajas (4 bits), de
     *  velos (2 bits), reloj mod 2^24, cada coordenada pintada en 12 bits y una suma de control de
     *  8 bits. */
    private void drawStrip(Canvas canvas, int n, int veils) {
        BitSet bits = new BitSet();
        int[] pos = {0};
        // Writes the low w bits of value, most significant first, advancing the shared position.
        BiConsumer<Long, Integer> enc = (value, w) -> {
            for (int b = w - 1; b >= 0; b--) {
                if ((value >> b & 1L) != 0) bits.set(pos[0]);
                pos[0]++;
            }
        };
        enc.accept(0xACL, 8);
        enc.accept((long) n, 4);
        enc.accept((long) veils, 2);
        enc.accept(SystemClock.uptimeMillis() & 0xFFFFFF, 24); // reloj mod 2^24
        // The count fields fit because onDraw records at most 10 boxes (4 bits) and 2 veils (2
        // bits).
        long checksum = n * 7L + veils * 3L;
        for (float[] c : painted) {
            for (float v : c) {
                // Values are clamped to 0-4095 before both encoding and checksum, so the two
                // always agree.
                long val = Math.max(0, Math.min(4095, Math.round(v))); // 12 bits
                enc.accept(val, 12);
                checksum += val;
            }
        }
        enc.accept(checksum & 0xFF, 8);
        // fondo negro con margen de una celda; la franja crece hacia abajo
        int rows = (pos[0] + STRIP_COLS - 1) / STRIP_COLS;
        // The strip has a fixed screen position. Subtracting the view origin places it on the
        // canvas.
        float x = STRIP_X - origin[0];
        float y = STRIP_Y - origin[1];
        stripPaint.setColor(Color.BLACK);
        canvas.drawRect(x - STRIP_B, y - STRIP_B, x + (STRIP_COLS + 1) * STRIP_B, y + (rows + 1F) * STRIP_B, stripPaint);
        stripPaint.setColor(Color.WHITE);
        for (int i = 0; i < pos[0]; i++) {
            if (bits.get(i)) {
                int col = i % STRIP_COLS, row = i / STRIP_COLS;
                canvas.drawRect(x + col * STRIP_B, y + row * STRIP_B,
                        x + (col + 1) * STRIP_B, y + (row + 1) * STRIP_B, stripPaint);
            }
        }
    }
    private boolean oval;
    private final Paint stripPaint = new Paint();
    private final Paint outline = new Paint();

    public void setLead(int ms) {
        leadFixed = ms;
    }

    /** Adelanto de pintado en ms: el fijo, o dos frames según el refresco de la pantalla. */
    private long paintLead() {
        if (leadFixed >= 0) return leadFixed;
        if (leadAuto == 0f) {
            Display display = getDisplay();
            // Two frames: 60 Hz gives 33 ms and 120 Hz about 17 ms. Rates under 30 Hz count as 30,
            // so the lead is at most 67 ms. The first result is cached, even the 60 Hz guess made
            // while no display is attached.
            leadAuto = 2000f / Math.max(30f, display == null ? 60f : display.getRefreshRate());
        }
        return Math.round(leadAuto);
    }

    /** Color de la marca de la esquina superior izquierda de la pantalla; 0 = sin marca. */
    public void setMark(int color) {
        if (markColor == color) return;
        markColor = color;
        invalidate();
    }

    public void setBoxes(List<RectF> newBoxes) {
        setBoxes(newBoxes, null, null, 0);
    }

    public void setBoxes(List<RectF> newBoxes, List<Bitmap> newPatches) {
        setBoxes(newBoxes, newPatches, null, 0);
    }

    /** Velos a pintar con el color del velo. No repinta si no había ni hay ninguno. */
    public void setVeils(List<RectF> newVeils) {
        // A copy of the list is kept, so later changes to the caller's list do not alter drawing.
        // The RectF objects themselves are shared.
        if (veils.isEmpty() && newVeils.isEmpty()) return;
        veils.clear();
        veils.addAll(newVeils);
        invalidate();
    }

    /**
     * Sustituye las cajas. {@code newPatches} y {@code newVel} son listas paralelas opcionales
     * (bitmap del efecto y velocidad de cada caja); {@code at} es el instante base de esas velocidades.
     */
    public void setBoxes(List<RectF> newBoxes, List<Bitmap> newPatches,
                         List<float[]> newVel, long at) {
        boxes.clear();
        boxes.addAll(newBoxes);
        patches.clear();
        // Patches and velocities pair with boxes by index. A box without an entry gets no patch or
        // no motion of its own.
        if (newPatches != null) patches.addAll(newPatches);
        vel.clear();
        if (newVel != null) vel.addAll(newVel);            // opcional: sin él, caja fija
        // An at of 0 turns off per-box extrapolation in onDraw.
        baseAt = at;
        invalidate();
    }

    private float vx, vy;            // velocidad del scroll en px/ms
    private long lastShiftAt;
    private long baseAt;             // instante (uptime) base de las velocidades por caja

    /**
     * Mueve las cajas con el scroll y estima su velocidad con el tiempo desde el desplazamiento
     * anterior. Sin movimiento, o si el anterior queda fuera de 0-300 ms, la velocidad es cero.
     */
    public void shift(float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        // Example: dy = -40 px arriving 20 ms after the previous shift gives vy = -2 px/ms.
        long dt = now - lastShiftAt;
        if (dx == 0 && dy == 0) {
            vx = 0;
            vy = 0;
        } else if (dt > 0 && dt < 300) {
            vx = dx / dt;
            vy = dy / dt;
        } else {
            vx = 0;
            vy = 0;
        }
        // The time is stamped even when velocity is reset, so the next shift measures from this
        // one.
        lastShiftAt = now;
        // Moved in place: these are the same RectF objects handed to setBoxes.
        for (RectF r : boxes) r.offset(dx, dy);
        invalidate();
    }

    private static float clamp(float v, float limit) {
        return Math.max(-limit, Math.min(limit, v));
    }

    /** Quita todas las cajas. */
    public void clear() {
        // Patches and velocities are kept. The next setBoxes replaces them.
        if (boxes.isEmpty()) return;
        boxes.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Posición real del lienzo en pantalla: las cajas vienen en coordenadas de pantalla.
        getLocationOnScreen(origin);
        float maxRound = 12f * getResources().getDisplayMetrics().density;
        long sinceShift = SystemClock.uptimeMillis() - lastShiftAt;
        boolean scrolling = (vx != 0 || vy != 0) && sinceShift < PREDICT_MAX_MS; // solo un instante tras el último paso
        // Extrapolación del scroll, y paso de coordenadas de pantalla a las del overlay.
        float sx = (scrolling ? vx * sinceShift : 0) - origin[0];
        float sy = (scrolling ? vy * sinceShift : 0) - origin[1];
        // Edad de las velocidades por caja, con el adelanto de pintado.
        long age = Math.min(EXTRAPOLATE_MAX_MS, SystemClock.uptimeMillis() - baseAt + paintLead());
        // Marca de color en la esquina superior izquierda de la pantalla.
        if (markColor != 0) {
            markPaint.setColor(markColor);
            canvas.drawRect(-origin[0], -origin[1], MARK - origin[0], MARK - origin[1], markPaint);
        }
        if (strip) painted.clear();
        if (!inverse && !strip) {
            // Veils are drawn before the boxes so the box effects lie on top.
            for (RectF v : veils) {
                canvas.drawRect(v.left - origin[0], v.top - origin[1],
                        v.right - origin[0], v.bottom - origin[1], veil);
            }
        }
        long t = SystemClock.uptimeMillis();
        if (inverse) hole.reset();
        // Cajas con velocidad propia: mientras las haya, se sigue animando.
        int roaming = 0;
        for (int i = 0; i < boxes.size(); i++) {
            RectF box = boxes.get(i);
            // Avance por caja según su velocidad, acotado por limit.
            float ex = 0, ey = 0;
            if (i < vel.size() && baseAt > 0) {
                float[] velxy = vel.get(i);
                long ageB = velxy.length > 2
                        ? Math.min(EXTRAPOLATE_MAX_MS, age + (long) velxy[2]) : age;
                // Example: with limit 0.5, a 200 px wide box advances at most 100 px horizontally.
                ex = clamp(velxy[0] * ageB, box.width() * limit);
                ey = clamp(velxy[1] * ageB, box.height() * limit);
                if (velxy[0] != 0 || velxy[1] != 0) roaming++;
            }

            // The corner radius is 18% of the smaller side, capped at 12 dp.
            float rr = Math.min(maxRound, Math.min(box.width(), box.height()) * 0.18f);
            // Escala: agranda la caja por ambos lados; el avance la estira hacia donde se mueve.
            float padH = box.width() * (scale - 1f) / 2f, padV = box.height() * (scale - 1f) / 2f;
            // The advance extends only the side the box moves toward. The other side stays, so the
            // box grows rather than shifts.
            float left = box.left - padH + sx + Math.min(0, ex), right = box.right + padH  + sx + Math.max(0, ex);
            float top = box.top - padV + sy + Math.min(0, ey), bottom = box.bottom + padV + sy + Math.max(0, ey);
            Bitmap patch = Prefs.usesPatch(effect) && i < patches.size() ? patches.get(i) : null;

            if (strip) {
                // Modo prueba: contorno magenta y, para las 10 primeras, registro para la franja.
                if (painted.size() < 10) {
                    painted.add(new float[]{left + origin[0], top + origin[1], right + origin[0], bottom + origin[1]});
                }
                outline.setColor(0xFFFF00FF);
                canvas.drawRect(left, top, right, bottom, outline);
                // Strip mode draws outlines only. No effect or hole is made for the box.
                continue;
            }
            // Censura inversa: la caja se recorta en el velo (un clipOutPath al final).
            if (inverse) {
                if (oval) hole.addOval(left, top, right, bottom, Path.Direction.CW);
                else hole.addRoundRect(left, top, right, bottom, rr, rr, Path.Direction.CW);
            } else {
                // El óvalo es la elipse de semiejes ×√2 que abraza la caja entera.
                if (oval) {
                    // Multiplying the semi-axes by √2 makes the ellipse pass through the box
                    // corners: (1/√2)² + (1/√2)² = 1.
                    float cx = (left + right) / 2f, rx = (right - left) / 2f * 1.414f, cy = (top + bottom) / 2f, ry = (bottom - top) / 2f * 1.414f;
                    censor.draw(canvas, patch, cx - rx, cy - ry, cx + rx, cy + ry, -1f, look, t);
                } else censor.draw(canvas, patch, left, top, right, bottom, rr, look, t);
            }
        }
        if (strip) {
            // Hasta dos velos, con contorno cian, también van a la franja.
            int n = painted.size();
            int veilCount = 0;
            outline.setColor(0xFF00FFFF);
            for (RectF v : veils) {
                if (veilCount >= 2) break;
                painted.add(new float[]{v.left, v.top, v.right, v.bottom});
                canvas.drawRect(v.left - origin[0], v.top - origin[1],
                        v.right - origin[0], v.bottom - origin[1], outline);
                veilCount++;
            }
            drawStrip(canvas, n, veilCount);
        }
        if (inverse && armed && !strip) {
            canvas.save();
            // Holes are gathered in the loop and cut out in one pass here, so the veil covers
            // everything except the boxes.
            canvas.clipOutPath(hole);
            canvas.drawPaint(dim);
            canvas.restore();
        }
        // Sigue repintando mientras algo se mueva: el scroll, el avance por caja o un efecto animado.
        if ((scrolling || roaming != 0 && age < EXTRAPOLATE_MAX_MS || !inverse && Censor.animated(effect)) && !boxes.isEmpty()) {
            postInvalidateOnAnimation();
        }
    }
}
