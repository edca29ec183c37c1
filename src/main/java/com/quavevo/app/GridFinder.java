package com.quavevo.app;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Busca en un bitmap una cuadrícula de tres columnas separadas por dos franjas
 * verticales de luminosidad uniforme, y devuelve sus celdas.
 *
 * Estrategia:
 *  1. Los separadores verticales son columnas donde casi todas las filas
 *     muestreadas tienen la misma luminosidad (la mediana), en franjas estrechas.
 *  2. El tramo vertical de la cuadrícula es el más largo en el que las dos
 *     columnas separadoras conservan la luminosidad del fondo.
 *  3. Dentro de ese tramo, las filas enteras lisas y del color del fondo parten
 *     las bandas horizontales.
 */
final class GridFinder {

    static final float LINE_VAR = 30f;
    static final int MAX_LINE = 12;
    static final float SAME_MIN = 0.6f;   // fracción mínima de filas con la mediana en una columna separadora
    static final float SIDE_MAX = 0.35f;  // fracción máxima a los lados de un separador

    private GridFinder() {}

    private static int luma(int rgb) {
        // Integer weights of 0.3/0.6/0.1, e.g. pure red (255,0,0) gives 76 and white gives 255.
        return ((rgb >> 16 & 0xff) * 3 + (rgb >> 8 & 0xff) * 6 + (rgb & 0xff)) / 10;
    }

    static List<Rect> find(Bitmap bmp) {
        List<Rect> cells = new ArrayList<>();
        final int w = bmp.getWidth(), h = bmp.getHeight();
        // Bitmaps under 300 px on either side return an empty list.
        if (w < 300 || h < 300) return cells;

        int[] px = new int[w];

        // ---- 1. Fronteras verticales: filas muestreadas en las bandas de los separadores ----
        List<int[]> rows = new ArrayList<>();
        // Two bands around w/4..5w/12 and 7w/12..3w/4, each widened by 20 px and clamped, e.g. w =
        // 1080 gives 250..470 and 610..830.
        int x0 = Math.max(0, w / 4 - 20), x1 = Math.min(w, w * 5 / 12 + 20),
                x2 = Math.max(0, w * 7 / 12 - 20), x3 = Math.min(w, w * 3 / 4 + 20);
        // Samples every 8th row from 10% to 95% of the height.
        for (int y = h * 10 / 100; y < h * 95 / 100; y += 8) {
            bmp.getPixels(px, 0, w, 0, y, w, 1);
            // Each sampled row gets its own array. Columns outside the bands stay 0.
            int[] row = new int[w];
            for (int x = x0; x < x1; x++) row[x] = luma(px[x]);
            for (int x = x2; x < x3; x++) row[x] = luma(px[x]);
            rows.add(row);
        }
        int rn = rows.size();
        float[] medLuma = new float[w], coverage = new float[w];
        int[] hist = new int[256];
        for (int x = 0; x < w; x++) {
            // Columns outside both bands keep coverage 0, so they never pass SAME_MIN.
            if (!(x >= x0 && (x < x1 || x >= x2) && x < x3)) continue;
            Arrays.fill(hist, 0);
            for (int[] row : rows) hist[row[x]]++;
            int acc = 0, med = 0;
            // The median is the first luma whose cumulative count exceeds half the rows.
            for (int v = 0; v < 256; v++) { acc += hist[v]; if (acc > rn / 2) { med = v; break; } }
            medLuma[x] = med;
            int tot = 0;
            // Coverage is the fraction of sampled rows within ±11 of that median.
            for (int v = Math.max(0, med - 11); v <= Math.min(255, med + 11); v++) tot += hist[v];
            coverage[x] = tot / (float) rn;
        }
        // Separators are searched only in the unwidened ranges.
        int sepA = separator(coverage, medLuma, w / 4, w * 5 / 12), sepB = separator(coverage, medLuma, w * 7 / 12, w * 3 / 4);
        if (sepA < 0 || sepB < 0) return cells;
        float background = (medLuma[sepA] + medLuma[sepB]) / 2;
        // Both separators must agree within 20 luma; background is their average.
        if (Math.abs(medLuma[sepA] - medLuma[sepB]) > 20) return cells;
        int[] colA = edges(coverage, medLuma, sepA), colB = edges(coverage, medLuma, sepB);

        // ---- 2. Horizontales: mejor tramo vertical continuo ----
        // Fila "señal": los dos separadores con la luminosidad del fondo.
        // Fila "lisa": poca varianza y media cercana al fondo.
        boolean[] sig = new boolean[h], near = new boolean[h];
        // Only every second row is measured, and its result is copied to the next row.
        for (int y = 0; y < h; y += 2) {
            bmp.getPixels(px, 0, w, 0, y, w, 1);
            boolean okSep = Math.abs(luma(px[sepA]) - background) < 25
                    && Math.abs(luma(px[sepB]) - background) < 25;
            double s = 0, s2 = 0; int n = 0;
            for (int x = 2; x < w - 2; x += 7) { int v = luma(px[x]); s += v; s2 += (long) v * v; n++; }
            float m = (float) (s / n), var = (float) (s2 / n - m * m);
            boolean whole = var < LINE_VAR && Math.abs(m - background) < 25;
            sig[y] = okSep; near[y] = whole;
            if (y + 1 < h) { sig[y + 1] = okSep; near[y + 1] = whole; }
        }
        int bestL = -1, rowIni = -1, rowFin = -1;
        for (int y = 0; y < h; ) {
            if (!sig[y]) { y++; continue; }
            int last = y, bad = 0; int k = y;
            // A run tolerates up to 3 consecutive rows without signal. last is the final row that
            // still had it.
            while (k < h && bad <= 3) { if (sig[k]) { last = k; bad = 0; } else bad++; k++; }
            if (last - y > bestL) { bestL = last - y; rowIni = y; rowFin = last; }
            y = k;
        }
        // The tallest run must be at least a third of the width.
        if (bestL < w / 3) return cells;   // no hay cuadrícula

        // ---- 3. Bandas: dentro del tramo, fronteras = filas enteras lisas ----
        List<int[]> gaps = new ArrayList<>();
        int y = rowIni;
        while (y <= rowFin) {
            if (!near[y]) { y++; continue; }
            int g;
            for (g = y; g <= rowFin && near[g]; g++) ;
            // Smooth runs up to MAX_LINE rows tall count as horizontal separators; taller ones
            // stay inside a band.
            if (g - y <= MAX_LINE) gaps.add(new int[]{y, g});
            y = g;
        }
        // The left column width (colA[0]) is the size scale: bands shorter than a third of it are
        // dropped.
        int colWidth = colA[0], bandTop = rowIni;
        List<int[]> bands = new ArrayList<>();
        for (int[] gp : gaps) { if (gp[0] - bandTop >= colWidth / 3) bands.add(new int[]{bandTop, gp[0]}); bandTop = gp[1]; }
        if (rowFin + 1 - bandTop >= colWidth / 3) bands.add(new int[]{bandTop, rowFin + 1});
        // Compared by identity, so only the first and last bands may exceed twice the column
        // width.
        for (int[] bd : bands)   // una banda intermedia demasiado alta: no es una cuadrícula
            if (bd[1] - bd[0] > colWidth * 2f && bd != bands.get(0) && bd != bands.get(bands.size() - 1)) return cells;

        // tres columnas delimitadas por los dos separadores
        int[][] cols = { {0, colA[0]}, {colA[1], colB[0]}, {colB[1], w} };
        // Columns 40 px wide or less produce no cells.
        for (int[] bd : bands)
            for (int[] cl : cols)
                if (cl[1] - cl[0] > 40) cells.add(new Rect(cl[0], bd[0], cl[1], bd[1]));
        return cells;
    }

    /** Columna de mayor cobertura en [lo, hi) si forma una franja estrecha con lados no uniformes; si no, -1. */
    private static int separator(float[] coverage, float[] medLuma, int lo, int hi) {
        int col = -1;
        // On equal coverage the leftmost column wins.
        for (int x = lo; x < hi; x++) if (col < 0 || coverage[x] > coverage[col]) col = x;
        if (col < 0 || coverage[col] < SAME_MIN) return -1;
        int[] e = edges(coverage, medLuma, col);
        // A strip wider than MAX_LINE px is not a separator.
        if (e[1] - e[0] > MAX_LINE) return -1;
        // Checks one column 6 px beyond each side of the strip, since e[1] is exclusive. Clamped
        // at the bitmap edges.
        if (coverage[Math.max(0, e[0] - 6)] >= SIDE_MAX
                || coverage[Math.min(coverage.length - 1, e[1] + 5)] >= SIDE_MAX) return -1;
        return col;
    }

    /** Expande una columna a la franja contigua de cobertura alta y luminosidad parecida; fin exclusivo. */
    private static int[] edges(float[] coverage, float[] medLuma, int col) {
        // Grows while neighbours keep coverage ≥ SAME_MIN and a median within 12 luma of the start
        // column.
        int a = col, b = col;
        while (a > 0 && coverage[a - 1] >= SAME_MIN && Math.abs(medLuma[a - 1] - medLuma[col]) < 12) a--;
        while (b + 1 < coverage.length && coverage[b + 1] >= SAME_MIN && Math.abs(medLuma[b + 1] - medLuma[col]) < 12) b++;
        return new int[]{a, b + 1};
    }
}
