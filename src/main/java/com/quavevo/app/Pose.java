package com.quavevo.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;

import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.Delegate;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker;
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarkerResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Body pose -> coverage zones.
 *
 * Runs pose landmark detection on a person crop and derives boxes for the
 * chest, buttocks and genital regions from the torso geometry (shoulder and
 * hip landmarks, torso length as a ruler).
 */
public final class Pose {

    static final int MAX_SIDE = 512;

    static final int NOSE = 0, L_EYE = 2, R_EYE = 5;
    static final int L_SHOULDER = 11, R_SHOULDER = 12, L_HIP = 23, R_HIP = 24;
    static final int L_WRIST = 15, R_WRIST = 16, L_KNEE = 25, R_KNEE = 26;
    static final int L_ANKLE = 27, R_ANKLE = 28;

    private final PoseLandmarker landmarker;
    public String accel = "GPU";
    public long lastMs;

    public Pose(Context ctx) {
        PoseLandmarker lm;
        // If creating the landmarker on the GPU throws anything, it is rebuilt on the CPU and
        // accel records that. A failure on the CPU as well propagates out of the constructor.
        try { lm = create(ctx, Delegate.GPU); } catch (Throwable t) {
            lm = create(ctx, Delegate.CPU); accel = "CPU";
        }
        landmarker = lm;
    }

    private static PoseLandmarker create(Context ctx, Delegate d) {
        // IMAGE mode treats every detect call independently. Up to three people are reported per
        // crop.
        PoseLandmarker.PoseLandmarkerOptions.Builder b =
            PoseLandmarker.PoseLandmarkerOptions.builder()
                .setBaseOptions(BaseOptions.builder()
                    .setModelAssetPath("pose_landmarker_lite.task")
                    .setDelegate(d).build())
                .setRunningMode(RunningMode.IMAGE)
                .setNumPoses(3)
                .setMinPoseDetectionConfidence(0.4f)
                .setMinPosePresenceConfidence(0.4f);
        return PoseLandmarker.createFromOptions(ctx, b.build());
    }

    /** Detect in a person crop, return pose zones translated to page coords. */
    public List<Detector.Det> zones(Bitmap pageBmp, Rect personRegion) {
        long t0 = SystemClock.uptimeMillis();
        List<Detector.Det> out = new ArrayList<>();

        // Downscale only, never upscale, so the longest side is at most MAX_SIDE. For example, a
        // 1024x768 region gives s=0.5 and a 512x384 input.
        float s = Math.min(1f, (float) MAX_SIDE / Math.max(personRegion.width(), personRegion.height()));
        int cw = Math.max(1, Math.round(personRegion.width()  * s));
        int ch = Math.max(1, Math.round(personRegion.height() * s));
        Bitmap crop = Bitmap.createBitmap(pageBmp,
            personRegion.left, personRegion.top, personRegion.width(), personRegion.height());
        Bitmap scaled = Bitmap.createScaledBitmap(crop, cw, ch, true);
        // createBitmap can return the page itself for a whole immutable page, and createScaledBitmap
        // the source itself when the size is unchanged, so only separate bitmaps are recycled.
        if (crop != scaled && crop != pageBmp) crop.recycle();

        MPImage mp = new BitmapImageBuilder(scaled).build();
        PoseLandmarkerResult res = landmarker.detect(mp);
        if (scaled != pageBmp) scaled.recycle();

        for (List<NormalizedLandmark> lms : res.landmarks()) {
            Point[] p = new Point[lms.size()];
            for (int i = 0; i < lms.size(); i++) {
                NormalizedLandmark lm = lms.get(i);
                // Landmarks are normalized to the input image, so scaling by the unscaled region
                // size maps them straight to page coordinates. A missing visibility becomes 0, and
                // such a point never passes seen().
                p[i] = new Point(
                    personRegion.left + lm.x() * personRegion.width(),
                    personRegion.top  + lm.y() * personRegion.height(),
                    lm.visibility().orElse(0f));
            }
            Frame f = frame(p);
            if (f == null) continue;

            String posture = posture(p, f);

            boolean opaque = posture.equals("all_fours") || posture.equals("leaning")
                          || posture.equals("lying_front");
            boolean frontFacing = f.facing.equals("front");
            // Chest zone below the shoulders, or the hanging-breast zone for
            // non-front all-fours / leaning / face-down postures.
            RectF breast = !opaque || frontFacing
                ? zone(f, f.shoulder, f.torso * 0.15f, f.torso * 0.48f,
                       Math.max(f.shoulderWidth * 0.85f, f.torso * 0.5f))
                : hangingBreasts(f);
            add(out, breast, "FEMALE_BREAST_COVERED", personRegion);

            // Without a hip there is no anchor for the lower zones, so only the chest zone is
            // emitted.
            if (f.hip == null) continue;
            // Measured hips much narrower than the shoulders.
            boolean hipWidthNarrowForDepth = f.hipWidth > 0 && f.shoulderWidth > 0
                && f.hipWidth < f.shoulderWidth * 0.5f;
            // Buttocks zone for everything except a front view with normal hip width.
            boolean frontFacingActual = f.facing.equals("front") && !hipWidthNarrowForDepth;
            if (!frontFacingActual) {
                add(out, zone(f, f.hip, 0f,
                              Math.max(f.thigh * 0.6f, f.torso * 0.50f),
                              Math.max(f.hipWidth * 1.7f, f.torso * 0.60f)),
                    "BUTTOCKS_COVERED", personRegion);
            }

            // Front or side: flag likely-genitalia region just below hips.
            if (f.facing.equals("front") || f.facing.equals("side")) {
                add(out, zone(f, f.hip, 0f,
                              Math.max(f.thigh * 0.3f, f.torso * 0.25f),
                              Math.max(f.hipWidth * 0.9f, f.torso * 0.32f)),
                    "FEMALE_GENITALIA_COVERED", personRegion);
            }
        }
        // Covers the crop, scale, detection and zone building.
        lastMs = SystemClock.uptimeMillis() - t0;
        return out;
    }

    private static void add(List<Detector.Det> out, RectF box, String label, Rect page) {
        RectF c = new RectF(box);
        if (!c.intersect(page.left, page.top, page.right, page.bottom)) return;
        // Drop zones that are mostly outside the region.
        if (c.width() * c.height() < box.width() * 0.5f * box.height()) return;
        // Pose zones carry a fixed score of 0.5 and are marked as pose-derived.
        Detector.Det det = new Detector.Det(c, 0.5f, label);
        det.pose = true;
        out.add(det);
    }

    // ----- Frame: torso coordinate system, robust to partial landmarks -----

    static Frame frame(Point[] p) {
        Point lh = p[L_HIP], rh = p[R_HIP];
        Point ls = p[L_SHOULDER], rs = p[R_SHOULDER];

        // Need at least one shoulder
        List<Point> shoulders = new ArrayList<>();
        if (seen(ls, 0.3f)) shoulders.add(ls);
        if (seen(rs, 0.3f)) shoulders.add(rs);
        if (shoulders.isEmpty()) return null;

        Frame f = new Frame();
        // Anchor shoulder: midpoint when both, otherwise the visible one
        f.shoulder = shoulders.size() == 2 ? mid(ls, rs) : shoulders.get(0);
        // With a single shoulder the width is 0, so the zone sizes further down fall back to their
        // torso-based terms.
        f.shoulderWidth = shoulders.size() == 2 ? dist(ls, rs) : 0f;

        // Prefer hip-based torso axis; fall back to shoulder-derived estimate
        boolean hipsSeen = seen(lh, 0.3f) && seen(rh, 0.3f);
        if (seen(lh, 0.3f) || seen(rh, 0.3f)) {
            f.hip = hipsSeen ? mid(lh, rh) : (seen(lh, 0.3f) ? lh : rh);
            f.torso = dist(f.shoulder, f.hip);
            // A torso under 10 px is too short to give a usable direction, and it would also make
            // the division below unstable.
            if (f.torso < 10) return null;
            f.downX = (f.hip.x - f.shoulder.x) / f.torso;
            f.downY = (f.hip.y - f.shoulder.y) / f.torso;
            // A width of 0 here leaves hipWidthNarrowForDepth false.
            f.hipWidth = hipsSeen ? dist(lh, rh) : 0f;
        } else {
            // No hips: needs both shoulders; estimate the torso length as
            // 1.4x the shoulder width and assume the torso points straight down.
            if (shoulders.size() < 2 || f.shoulderWidth < 8) return null;
            // For example, a shoulder width of 100 gives an estimated torso of 140.
            f.torso = f.shoulderWidth * 1.4f;
            f.downX = 0f; f.downY = 1f;
        }

        // The across axis is the down axis rotated 90 degrees. A down axis of (0,1) gives an
        // across axis of (-1,0).
        f.acrossX = -f.downY;
        f.acrossY =  f.downX;

        // Thigh length from visible hip/knee pairs; otherwise fall back to ~0.9*torso.
        float thigh = 0f;
        if (seen(lh, 0.3f) && seen(p[L_KNEE], 0.3f))
            thigh = Math.max(0, dist(lh, p[L_KNEE]));
        if (seen(rh, 0.3f) && seen(p[R_KNEE], 0.3f))
            thigh = Math.max(thigh, dist(rh, p[R_KNEE]));
        // The longer of the two visible thighs is used. With no hip/knee pair visible, the thigh
        // becomes 0.9x torso, e.g. 180 for a torso of 200.
        f.thigh = thigh > 0 ? thigh : f.torso * 0.9f;

        f.facing = facing(p, f.torso);
        return f;
    }

    /** Classify camera angle from shoulder-line direction
     *  + eye/nose visibility (front/back resolver). */
    static String facing(Point[] p, float torso) {
        Point ls = p[L_SHOULDER], rs = p[R_SHOULDER];
        Point nose = p[NOSE];
        boolean eyesVis = seen(p[L_EYE], 0.7f) && seen(p[R_EYE], 0.7f);

        if (!seen(ls, 0.3f) || !seen(rs, 0.3f)) {
            // Without shoulders we can't tell front/back; eyes and nose presence = front
            if (eyesVis && seen(nose, 0.7f)) return "front";
            return "unknown";
        }

        Point lh = p[L_HIP], rh = p[R_HIP];
        boolean hipsVis = seen(lh, 0.3f) && seen(rh, 0.3f);

        // Project the shoulder line onto the axis perpendicular to the torso
        // (straight down when hips are not visible). A short projection means
        // a profile; its sign separates front from back.
        float torsoGX, torsoGY;
        if (hipsVis) {
            Point shoulderMid = mid(ls, rs);
            Point hipMid = mid(lh, rh);
            torsoGX = hipMid.x - shoulderMid.x;
            torsoGY = hipMid.y - shoulderMid.y;
        } else {
            torsoGX = 0f;
            torsoGY = 1f;
        }
        float torsoLen = (float) Math.hypot(torsoGX, torsoGY);
        // Guards the division when the shoulder and hip midpoints coincide.
        if (torsoLen == 0) torsoLen = 1;
        float torsoNX = torsoGX / torsoLen, torsoNY = torsoGY / torsoLen;
        float perpX =  torsoNY, perpY = -torsoNX;
        // Signed offset of the left shoulder from the right, measured across the torso. Its
        // magnitude is the apparent shoulder width, and its sign separates front from back.
        float d = ls.x * perpX + ls.y * perpY - (rs.x * perpX + rs.y * perpY);
        if (Math.abs(d) < torso * 0.20f) return "side";
        if (d < 0) return "back";

        // Shoulders say "front" - confirm by the nose lying between the
        // shoulders along the same axis (ratio in (0.2, 0.8)).
        if (eyesVis && seen(nose, 0.7f)) {
            // Nose position across the torso as a fraction, where 0 is the right shoulder and 1 is
            // the left.
            float t = (nose.x * perpX + nose.y * perpY - (rs.x * perpX + rs.y * perpY)) / d;
            if (t > 0.2f && t < 0.8f) return "front";
        }
        // Otherwise treat as side.
        return "side";
    }

    /** Classify body posture from the torso angle. */
    static String posture(Point[] p, Frame f) {
        if (f.hip == null) return "unknown";
        // Angle of the shoulder-to-hip line from straight down, in 0..180. The y axis grows
        // downward, so 0 means the hips are directly below the shoulders, 90 is horizontal and 180
        // is upside down.
        double ang = Math.toDegrees(Math.atan2(
            Math.abs(f.hip.x - f.shoulder.x), f.hip.y - f.shoulder.y));
        if (ang > 145) return "inverted";
        if (ang < 35)  return "standing";
        // Angles from 35 to 55 inclusive fall through to "leaning".
        if (ang > 55) {
            Point wrists = pair(p, L_WRIST, R_WRIST);
            Point knees  = pair(p, L_KNEE,  R_KNEE);
            // Larger y is lower in the image, so wrists and knees must hang below the shoulders
            // and hips by a fraction of the torso.
            if (wrists != null && wrists.y > f.shoulder.y + f.torso * 0.4f
                && knees  != null && knees.y  > f.hip.y      + f.torso * 0.3f)
                return "all_fours";
            return f.facing.equals("back") ? "lying_front" : "lying";
        }
        return "leaning";
    }

    private static Point pair(Point[] p, int a, int b) {
        boolean va = seen(p[a], 0.4f), vb = seen(p[b], 0.4f);
        if (va && vb) return mid(p[a], p[b]);
        if (va) return p[a];
        if (vb) return p[b];
        return null;
    }

    /** Rotated rectangle in torso coords: from `origin` go DOWN by [h0..h1]
     *  and ACROSS by ±width/2. Returns axis-aligned bbox around all 4 corners. */
    static RectF zone(Frame f, Point origin, float h0, float h1, float width) {
        float wa = width / 2f;
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (float a : new float[]{-wa, wa})
            for (float h : new float[]{h0, h1}) {
                float x = origin.x + f.acrossX * a + f.downX * h;
                float y = origin.y + f.acrossY * a + f.downY * h;
                minX = Math.min(minX, x); minY = Math.min(minY, y);
                maxX = Math.max(maxX, x); maxY = Math.max(maxY, y);
            }
        return new RectF(minX, minY, maxX, maxY);
    }

    /** Breast region for all-fours / leaning / face-down views, estimated
     *  from the shoulders and torso length only. */
    static RectF hangingBreasts(Frame f) {
        // Shift from the shoulders along the across axis, toward the side
        // that lies lower in the image (y grows downward).
        boolean acrossDown = f.acrossY >= 0;
        float ax0 = acrossDown ? f.acrossX : -f.acrossX;
        float ay0 = acrossDown ? f.acrossY : -f.acrossY;
        Point breast = new Point(
            f.shoulder.x + ax0 * f.torso * 0.22f,
            f.shoulder.y + ay0 * f.torso * 0.22f, 1f);
        // The zone is offset 0.22 torso to the side, starts 0.05 torso below that point and spans
        // 0.45 torso across.
        return zone(f, breast, f.torso * 0.05f, f.torso * 0.50f, f.torso * 0.45f);
    }

    // ----- Geometry -----------------------------------------------------

    static boolean seen(Point p, float minVis) { return p != null && p.visibility >= minVis; }
    static Point mid(Point a, Point b) { return new Point((a.x+b.x)/2, (a.y+b.y)/2, Math.min(a.visibility, b.visibility)); }
    static float dist(Point a, Point b) { return (float) Math.hypot(a.x - b.x, a.y - b.y); }

    static final class Point {
        final float x, y, visibility;
        Point(float x, float y, float v) { this.x = x; this.y = y; visibility = v; }
    }

    static final class Frame {
        Point shoulder, hip;
        float downX, downY, acrossX, acrossY;
        float shoulderWidth, hipWidth, torso, thigh;
        String facing;
    }
}
