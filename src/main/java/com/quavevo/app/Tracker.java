package com.quavevo.app;

import android.graphics.Rect;
import android.graphics.RectF;

import java.util.List;

/** Image diffing helpers on downscaled grayscale frames. */
final class Tracker {

  static final int MAX_SAMPLES = 400;

  /** Thumbnail scale: 1 / SMALL of the analysis frame in each axis. */
  static final int SMALL = 5;
  /** Local motion search radius, in thumbnail pixels. */
  static final int R = 6;
  /** Per-sample matching cost above which motion() falls back to the wide search. */
  static final float WIDE_ERR = 9f;
  /** Radius of the coarse stride-2 wide search, in thumbnail pixels. */
  static final int WIDE_R = 24;
  /** Per-sample measurement error of the last successful motion() call (gray levels). */
  static float lastErr;
  /** Search radius of global(), in thumbnail pixels. */
  static final int GLOBAL_R = 80;
  static final int FLAT = 3;

  private Tracker() { }

  /** A downscaled grayscale copy of a frame. */
  static final class Small {
    final byte[] g;
    final int w, h;
    final long seq, at;
    boolean scroll;
    float gdx, gdy;

    Small(byte[] g, int w, int h, long seq, long at) {
      this.g = g;
      this.w = w;
      this.h = h;
      this.seq = seq;
      this.at = at;
    }
  }

  /**
   * Sub-pixel motion estimate of the win rect between two small frames, searched
   * around one hint (full-res deltas) and around zero. null if the window is
   * untrackable (too small, flat) or unmatched; {0,0} if the content is unchanged.
   */
  static float[] motion(Small a, Small b, RectF win, float hintDx, float hintDy) {
    return motion(a, b, win, hintDx, hintDy, 0f, 0f);
  }

  /**
   * motion() with two hints (full-res deltas) as search centers besides zero,
   * and a coarse wide search when no local match is good enough.
   */
  static float[] motion(Small a, Small b, RectF win, float hint1dx, float hint1dy,
      float hint2dx, float hint2dy) {
    float cx = win.centerX() / SMALL, cy = win.centerY() / SMALL;
    // Central 70% of the window.
    float hx = win.width() * 0.35f / SMALL, hy = win.height() * 0.35f / SMALL;
    int x0 = Math.max(0, Math.round(cx - hx)), x1 = Math.min(a.w, Math.round(cx + hx));
    int y0 = Math.max(0, Math.round(cy - hy)), y1 = Math.min(a.h, Math.round(cy + hy));
    if (x1 - x0 < 4 || y1 - y0 < 4) return null;
    int target = MAX_SAMPLES;
    // Picks a grid stride giving about target samples: a 40x30 region gives sqrt(1200 / 400) ≈
    // 1.73, so step 2 and 20x15 = 300 samples.
    int step = Math.max(1, (int) Math.ceil(Math.sqrt((double) (x1 - x0) * (y1 - y0) / target)));
    // Flatness check: a (sub-pixel) translation on flat content is unobservable.
    long sum = 0;
    int count = 0;
    for (int y = y0; y < y1; y += step) {
      for (int x = x0; x < x1; x += step) {
        sum += a.g[y * a.w + x] & 0xff;
        count++;
      }
    }
    // count is at least 1 because the region is at least 4x4 samples.
    int mean = (int) (sum / count);
    long dev = 0;
    for (int y = y0; y < y1; y += step) {
      for (int x = x0; x < x1; x += step) {
        dev += Math.abs((a.g[y * a.w + x] & 0xff) - mean);
      }
    }
    // Integer division: the mean absolute deviation must reach FLAT gray levels.
    if (dev / count < FLAT) return null;
    long total = sumAbsDiff(a, b, x0, y0, x1, y1, step, 0, 0);
    // Nearly identical content: no motion.
    if (4 * total < count) {
      lastErr = (float) total / count;
      return new float[] {0f, 0f};
    }
    // Local search around each distinct base: the two hints and zero.
    int[][] bases = {
      {Math.round(hint1dx / SMALL), Math.round(hint1dy / SMALL)},
      {Math.round(hint2dx / SMALL), Math.round(hint2dy / SMALL)},
      {0, 0}
    };
    // Cost table of the local search, for parabolic refinement of its minimum.
    final int W = 2 * R + 1;
    // The table is rewritten for each base, so the parabolic refinement below must read it before
    // the next base's search.
    long[] c = new long[W * W];
    long best = Long.MAX_VALUE;
    float bdx = 0f, bdy = 0f;
    for (int bi = 0; bi < bases.length; bi++) {
      int bx = bases[bi][0], by = bases[bi][1];
      boolean dup = false;
      for (int j = 0; j < bi; j++) if (bases[j][0] == bx && bases[j][1] == by) dup = true;
      if (dup) continue;
      long lb = Long.MAX_VALUE;
      int lbdx = 0, lbdy = 0;
      for (int dy = -R; dy <= R; dy++) {
        for (int dx = -R; dx <= R; dx++) {
          long s;
          // A base plus this offset equals a zero shift, so the cost computed before the search is
          // reused.
          if (dx == -bx && dy == -by) {
            s = total;
          } else {
            s = sumAbsDiff(a, b, x0, y0, x1, y1, step, bx + dx, by + dy);
          }
          c[(dy + R) * W + (dx + R)] = s;
          if (s < lb) {
            lb = s;
            lbdx = dx;
            lbdy = dy;
          }
        }
      }
      if (lb < best) {
        best = lb;
        bdx = bx + lbdx;
        bdy = by + lbdy;
        // Sub-pixel refinement needs both neighbors in the table; a minimum on the search edge
        // stays an integer offset.
        if (lbdx > -R && lbdx < R) bdx += sub(c[(lbdy + R) * W + lbdx + R - 1], lb,
            c[(lbdy + R) * W + lbdx + R + 1]);
        if (lbdy > -R && lbdy < R) bdy += sub(c[(lbdy + R - 1) * W + lbdx + R], lb,
            c[(lbdy + R + 1) * W + lbdx + R]);
      }
    }
    // Still Long.MAX_VALUE only if every offset around every base left frame b.
    if (best == Long.MAX_VALUE) return null;
    // Poor local match: coarse wide search, then refine its 3x3 neighborhood.
    if (best > WIDE_ERR * count) {
      long wb = Long.MAX_VALUE;
      int wdx = 0, wdy = 0;
      // A stride-2 grid over ±24 costs 25x25 = 625 evaluations instead of 2401.
      for (int dy = -WIDE_R; dy <= WIDE_R; dy += 2) {
        for (int dx = -WIDE_R; dx <= WIDE_R; dx += 2) {
          long s = sumAbsDiff(a, b, x0, y0, x1, y1, step, dx, dy);
          if (s < wb) {
            wb = s;
            wdx = dx;
            wdy = dy;
          }
        }
      }
      // The wide result replaces the local one only if it is strictly cheaper.
      if (wb < best) {
        long[] wc = new long[9];
        long q2 = Long.MAX_VALUE;
        int qdx = 0, qdy = 0;
        for (int dy = -1; dy <= 1; dy++) {
          for (int dx = -1; dx <= 1; dx++) {
            long s = (dx == 0 && dy == 0) ? wb : sumAbsDiff(a, b, x0, y0, x1, y1, step,
                wdx + dx, wdy + dy);
            wc[(dy + 1) * 3 + (dx + 1)] = s;
            if (s < q2) {
              q2 = s;
              qdx = dx;
              qdy = dy;
            }
          }
        }
        if (q2 < best) {
          best = q2;
          bdx = wdx + qdx;
          bdy = wdy + qdy;
          // The 3x3 table only has both neighbors on an axis when the minimum sits in its middle,
          // so the other cases stay integer.
          if (qdx == 0) bdx += sub(wc[(qdy + 1) * 3], q2, wc[(qdy + 1) * 3 + 2]);
          if (qdy == 0) bdy += sub(wc[qdx + 1], q2, wc[2 * 3 + qdx + 1]);
        }
      }
    }
    // Mean absolute gray difference per sample; returns of null leave the previous value.
    lastErr = (float) best / count;
    return new float[] {bdx * SMALL, bdy * SMALL};
  }

  /** Sum of abs differences on the sample grid with b shifted by (dx, dy);
   *  Long.MAX_VALUE if the shifted region leaves b. */
  private static long sumAbsDiff(Small a, Small b, int x0, int y0, int x1, int y1, int step,
      int dx, int dy) {
    // Shifts that would read outside b give Long.MAX_VALUE; sub() then skips refinement on that
    // side.
    if (x0 + dx < 0 || y0 + dy < 0 || x1 + dx > b.w || y1 + dy > b.h) {
      return Long.MAX_VALUE;
    }
    long s = 0;
    for (int y = y0; y < y1; y += step) {
      int ai = y * a.w, bi = (y + dy) * b.w + dx;
      for (int x = x0; x < x1; x += step) {
        s += Math.abs((a.g[ai + x] & 0xff) - (b.g[bi + x] & 0xff));
      }
    }
    return s;
  }

  /** Like motion() but over the region around {@code win} widened by 60% per side,
   *  skipping samples within 4 px of the {@code avoid} rects; integer thumbnail
   *  pixel accuracy around the hint. */
  static float[] motionRing(Small a, Small b, RectF win, float hint1dx, float hint1dy,
      List<RectF> avoid) {
    float bx = win.width() * 0.60f, by = win.height() * 0.60f;
    int xa = Math.max(0, Math.round((win.left - bx) / SMALL));
    int xb = Math.min(a.w, Math.round((win.right + bx) / SMALL));
    int ya = Math.max(0, Math.round((win.top - by) / SMALL));
    int yb = Math.min(a.h, Math.round((win.bottom + by) / SMALL));
    if (xb - xa < 6 || yb - ya < 6) return null;
    int target = 800;
    int step = Math.max(1, (int) Math.ceil(Math.sqrt((double) (xb - xa) * (yb - ya) / target)));
    // Sized for every pixel of the region, an upper bound for any step of 1 or more.
    int[] idx = new int[(xb - xa) * (yb - ya) * 2];
    int ix = 0;
    for (int y = ya; y < yb; y += step) {
      for (int x = xa; x < xb; x += step) {
        // Sample positions go back to full-res so they compare with the avoid rects.
        float px = x * SMALL, py = y * SMALL;
        boolean blocked = false;
        for (RectF r : avoid) {
          if (px >= r.left - 4 && px <= r.right + 4 && py >= r.top - 4 && py <= r.bottom + 4) {
            blocked = true;
            break;
          }
        }
        if (blocked) continue;
        idx[ix++] = x;
        idx[ix++] = y;
      }
    }
    int pn = ix / 2;
    if (pn < 60) return null;
    // Reject flat regions (nothing to lock on).
    long sum = 0;
    for (int i = 0; i < ix; i += 2) sum += a.g[idx[i + 1] * a.w + idx[i]] & 0xff;
    int mean = (int) (sum / pn);
    long dev = 0;
    for (int i = 0; i < ix; i += 2) dev += Math.abs((a.g[idx[i + 1] * a.w + idx[i]] & 0xff) - mean);
    if (dev / pn < FLAT) return null;
    int cx = Math.round(hint1dx / SMALL), cy = Math.round(hint1dy / SMALL);
    long best = Long.MAX_VALUE;
    int bestDx = 0, bestDy = 0;
    for (int dy = -R; dy <= R; dy++) for (int dx = -R; dx <= R; dx++) {
      long s = 0;
      int n = 0;
      int tx = cx + dx, ty = cy + dy;
      for (int i = 0; i < ix; i += 2) {
        int sx = idx[i] + tx, sy = idx[i + 1] + ty;
        if (sx < 0 || sy < 0 || sx >= b.w || sy >= b.h) continue;
        s += Math.abs((a.g[idx[i + 1] * a.w + idx[i]] & 0xff) - (b.g[sy * b.w + sx] & 0xff));
        n++;
      }
      // Offsets where fewer than half the samples land inside b are skipped.
      if (n < pn / 2) continue;
      // Scale to the full sample count so partly clipped offsets compare fairly.
      s = s * pn / n;
      if (s < best) {
        best = s;
        bestDx = dx;
        bestDy = dy;
      }
    }
    if (best == Long.MAX_VALUE) return null;
    // No parabolic refinement here: the result is a whole number of thumbnail pixels, times SMALL.
    return new float[] {(cx + bestDx) * SMALL, (cy + bestDy) * SMALL};
  }

  /** Parabolic sub-step offset in [-0.5, 0.5] around a minimum's neighbors. */
  private static float sub(long l, long m, long r) {
    // A neighbor that left the frame gives no curvature, so the offset stays integer.
    if (l == Long.MAX_VALUE || r == Long.MAX_VALUE) return 0f;
    float curv = l - 2f * m + r;
    if (curv <= 0) return 0f;
    // Example: l = 10, m = 4, r = 6 gives curvature 8 and (10 - 6) / 16 = 0.25, a shift toward the
    // cheaper right neighbor.
    return Math.max(-0.5f, Math.min(0.5f, (l - r) / (2f * curv)));
  }

  /** diff() without offset. */
  static int diff(Small a, Small b, Rect ref) {
    return diff(a, b, ref, 0f, 0f);
  }

  /** Mean abs grayscale difference between {@code ref} in a and the same rect in b
   *  moved by (offX, offY), sampled on a coarse grid; 0 if too few samples. */
  static int diff(Small a, Small b, Rect ref, float offX, float offY) {
    return diff(a, b, ref, offX, offY, null);
  }

  /** Like diff with the {@code avoid} rects, widened by 15%, excluded from the
   *  comparison in both frames. */
  static int diff(Small a, Small b, Rect ref, float offX, float offY, List<RectF> avoid) {
    boolean[] masked = null;
    if (avoid != null && !avoid.isEmpty()) {
      // Thumbnail mask of the avoid rects, each widened by 15%; a sample is skipped
      // if its position in a or its displaced position is masked.
      masked = new boolean[a.w * a.h];
      for (RectF r : avoid) {
        float ax = r.width() * 0.15f, ay = r.height() * 0.15f;
        int xx0 = Math.max(0, (int) ((r.left - ax) / SMALL));
        int xx1 = Math.min(a.w, (int) Math.ceil((r.right + ax) / SMALL));
        int yy0 = Math.max(0, (int) ((r.top - ay) / SMALL));
        int yy1 = Math.min(a.h, (int) Math.ceil((r.bottom + ay) / SMALL));
        for (int y = yy0; y < yy1; y++) {
          for (int x = xx0; x < xx1; x++) masked[y * a.w + x] = true;
        }
      }
    }
    int dx = Math.round(offX / SMALL), dy = Math.round(offY / SMALL);
    // These clamps keep both x and x + dx inside the frames; ref is in full-res and its division
    // by SMALL truncates.
    int x0 = Math.max(Math.max(0, -dx), ref.left / SMALL);
    int x1 = Math.min(Math.min(a.w, b.w - dx), ref.right / SMALL);
    int y0 = Math.max(Math.max(0, -dy), ref.top / SMALL);
    int y1 = Math.min(Math.min(a.h, b.h - dy), ref.bottom / SMALL);
    if (x1 - x0 < 4 || y1 - y0 < 4) return 0;
    int target = 4000;  // ~4000 samples
    // The stride is at least 2 even on small rects.
    int step = Math.max(2, (int) Math.ceil(Math.sqrt((double) (x1 - x0) * (y1 - y0) / target)));
    long s = 0;
    int n = 0;
    for (int y = y0; y < y1; y += step) {
      for (int x = x0; x < x1; x += step) {
        if (masked != null && (masked[y * a.w + x]
            || (y + dy < a.h && x + dx < a.w && masked[(y + dy) * a.w + x + dx]))) continue;
        s += Math.abs((a.g[y * a.w + x] & 0xff) - (b.g[(y + dy) * b.w + x + dx] & 0xff));
        n++;
      }
    }
    // Too few samples: unverifiable, reported as 0.
    if (n < 12) return 0;
    return (int) (s / n);
  }

  /**
   * Global content shift between two small frames, as {dx, dy} in full-res
   * pixels, from row and column profiles of the 15%..85% band. {0,0} = no
   * detected shift.
   */
  static float[] global(Small a, Small b) {
    int contentTop = a.h * 15 / 100, contentBot = a.h * 85 / 100;
    // Row profile over x, column profile over y: each axis becomes a cheap 1-D
    // mean-abs-difference search.
    float fy = shift(rows(a, contentTop - GLOBAL_R, contentBot + GLOBAL_R),
        rows(b, contentTop - GLOBAL_R, contentBot + GLOBAL_R), GLOBAL_R,
        contentBot - contentTop + GLOBAL_R);
    // Horizontal radius is capped at a quarter of the width: w = 72 gives radius 18 and search
    // range [18, 54).
    float fx = shift(cols(a, contentTop, contentBot), cols(b, contentTop, contentBot),
        Math.min(GLOBAL_R, a.w / 4), a.w - Math.min(GLOBAL_R, a.w / 4));
    // Profile offsets are thumbnail pixels; SMALL scales them to full-res.
    return new float[] {fx * SMALL, fy * SMALL};
  }

  private static float[] rows(Small s, int y0, int y1) {
    // Index 0 is row y0, which may lie above the frame: rows outside the frame stay 0.
    float[] p = new float[y1 - y0];  // row means over x
    for (int y = Math.max(0, y0); y < Math.min(s.h, y1); y++) {
      int base = y * s.w;
      long sum = 0;
      for (int x = 0; x < s.w; x += 2) sum += s.g[base + x] & 0xff;  // stride 2
      // Divides by the number of stride-2 samples: w = 9 samples x = 0, 2, 4, 6, 8, five values,
      // equal to (9 + 1) / 2.
      p[y - y0] = (float) sum / ((s.w + 1) / 2);
    }
    return p;
  }

  private static float[] cols(Small s, int y0, int y1) {
    // Sums rather than means; both frames sum the same rows, so the profiles stay comparable.
    float[] p = new float[s.w];  // column sums over every other content row
    for (int y = y0; y < y1; y += 2) {
      int base = y * s.w;
      for (int x = 0; x < s.w; x++) p[x] += s.g[base + x] & 0xff;
    }
    return p;
  }

  /** Offset s minimizing the mean |a[y] - b[y + s]| over [radius, safety), with
   *  sub-pixel refinement. Returns 0 if no offset is clearly better than zero. */
  private static float shift(float[] a, float[] b, int radius, int safety) {
    // lo = radius and hi ≤ length - radius keep y + s inside b for every tried shift.
    int lo = radius, hi = Math.min(safety, a.length - radius);
    int n = hi - lo;
    if (n < 8) return 0f;
    float[] err = new float[2 * radius + 1];
    float best = Float.MAX_VALUE, atZero = 0f;
    int bestS = 0;
    for (int s = -radius; s <= radius; s++) {
      float sum = 0f;
      for (int y = lo; y < hi; y++) sum += Math.abs(a[y] - b[y + s]);
      float avg = sum / n;
      err[s + radius] = avg;
      if (s == 0) atZero = avg;
      if (avg < best) {
        best = avg;
        bestS = s;
      }
    }
    // A shift counts only if its error is at least 20% below the zero-shift error.
    if (bestS == 0 || best > 0.8f * atZero) return 0f;
    // Parabolic sub-pixel refinement around the integer minimum.
    float d = bestS;
    if (bestS > -radius && bestS < radius) {
      float l = err[bestS + radius - 1], r = err[bestS + radius + 1];
      float curv = l - 2f * best + r;
      if (curv > 0) d += Math.max(-0.5f, Math.min(0.5f, (l - r) / (2f * curv)));
    }
    return d;
  }

}
