/*
 * Filters detector boxes with CLIP scores, keeping a box or dropping it with a reason string.
 * filter sends faces straight through, drops flat boxes, and reuses a recent verdict for the same
 * sid and place. The remaining boxes are sorted by score, deduplicated per anatomical group and
 * scored by clip. Boxes in female zones that still need a sex estimate are clustered into people,
 * whose union boxes are scored again; the female score builds up per sid in sexVotes. reject and
 * rejectPose apply thresholds, secondOpinion may override them through VerifierModel, and
 * dropLonePose removes unpaired pose boxes.
 */
package com.quavevo.app;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.SystemClock;

import com.quavevo.app.Detector.Det;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Segundo pase: CLIP decide SI una caja es de verdad contenido intimo.
 * Una repeticion del mismo sitio reusa el veredicto anterior sin pasar CLIP otra vez.
 */
public final class Verifier {
    private final Clip clip;

    /**
     * Verdicts older than this many uptime milliseconds are skipped by recent and pruned by
     * filter.
     */
    static final long VERDICT_MS = 1500L;

    public Verifier(Clip clip) { this.clip = clip; }

    // Un veredicto lleva su caja, no solo su etiqueta.
    private static final class Verdict {
        /**
         * A null why means the box was kept; otherwise it holds the reason. at is
         * SystemClock.uptimeMillis at decision time, and box is a private copy that recent moves
         * along with the detection.
         */
        final String label; final RectF box; final String why; final long at;
        Verdict(String label, RectF box, String why, long at) {
            this.label = label; this.box = box; this.why = why; this.at = at;
        }
    }
    /**
     * Per sid, the verdicts of recent frames; filter clears the whole map once it holds more than
     * 300 sids.
     */
    private final Map<String, List<Verdict>> verdicts = new HashMap<>();

    /** Aceleracion de CLIP (para el log). */
    public String clipAccel() { return clip.accel; }

    /**
     * Removes only the verdicts; the sid's entry in sexVotes stays.
     */
    public synchronized void forget(String sid) { verdicts.remove(sid); }

    /**
     * Returns the first unexpired verdict with the same label whose centre lies within half the
     * larger width and half the larger height. For example, widths 100 and 80 with centres 40 px
     * apart horizontally pass, because 40 < 50. A null sid or an unknown sid gives null.
     */
    private Verdict recent(String sid, Det d, long now) {
        List<Verdict> prev = sid == null ? null : verdicts.get(sid);
        if (prev == null) return null;
        for (Verdict v : prev) {
            if (now - v.at > VERDICT_MS || !v.label.equals(d.label)) continue;
            // Misma etiqueta Y el mismo sitio: centros a menos de media caja.
            float dx = Math.abs(v.box.centerX() - d.box.centerX());
            float dy = Math.abs(v.box.centerY() - d.box.centerY());
            if (dx < Math.max(v.box.width(), d.box.width()) * 0.5f
                    && dy < Math.max(v.box.height(), d.box.height()) * 0.5f) {
                // El veredicto sigue a la caja en su posicion actual.
                v.box.set(d.box);
                return v;
            }
        }
        return null;
    }

    // Votos de persona mujer por sid: {suma, cuenta}.
    private final Map<String, float[]> sexVotes = new LinkedHashMap<String, float[]>(64, 0.75f, true) {
        // The map uses access order, so this evicts the least recently used sid once more than 300
        // are held.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, float[]> e) { return size() > 300; }
    };
    /**
     * At this vote count a sid is settled: filter skips the body pass for it, and reject switches
     * to its looser-vote thresholds.
     */
    static final int SEX_VOTES = 3;

    /** Agrupa etiquetas por zona anatomica. */
    static String group(String l) {
        // FEMALE_BREAST_COVERED and FEMALE_BREAST_EXPOSED share "breasts"; any label matching no
        // rule is its own group.
        if (l.startsWith("FEMALE_BREAST")) return "breasts";
        if (l.startsWith("BUTTOCKS") || l.startsWith("ANUS")) return "buttocks";
        if (l.contains("GENITALIA")) return "crotch";
        return l;
    }

    static final float OBJECT_MAX = 0.60f;
    static final float ANIMAL_MAX = 0.30f;
    static final float MALE_BELOW = 0.30f;
    static final float MALE_BELOW_ONE = 0.15f;
    static final float CLEAVAGE_MIN = 0.7f;
    static final float COVER_MAX = 0.65f;
    static final float GARMENT_MIN = 0.5f;
    static final float GARMENT_SURE = 0.7f;
    static final float MALE_CHEST_MIN = 0.65f;
    static final float MALE_GENITALIA_MIN = 0.45f;
    static final float SHAPE_MAX = 4.0f;
    static final float TIGHT_MIN = 0.6f;
    static final float WEAK_INT_MIN = 0.85f;
    static final float WEAK_LIMB_MAX = 0.4f;
    static final float WEAK_OBJ_MAX = 0.3f;
    static final float WEAK_SCORE = 0.45f;

    /**
     * Summary of the last filter call; it stays empty when nothing was reused, repeated or scored.
     */
    public String lastLog = "";

    /**
     * Without sids there is no verdict reuse, no vote build-up, and all poses share one sid for
     * pairing.
     */
    public List<Det> filter(Bitmap bmp, List<Det> dets, Set<String> intimate) throws Exception {
        return filter(bmp, dets, null, intimate);
    }

    /**
     * sids, when non-null, must line up index by index with dets. A verdict stored here is reused
     * by later calls for up to VERDICT_MS.
     */
    public List<Det> filter(Bitmap bmp, List<Det> dets, List<String> sids, Set<String> intimate) throws Exception {
        List<Det> out = new ArrayList<>();
        long now = SystemClock.uptimeMillis();
        List<Integer> todo = new ArrayList<>();
        int seen = 0;
        for (int k = 0; k < dets.size(); k++) {
            Det d = dets.get(k);
            String sid = sids == null ? null : sids.get(k);
            // Faces bypass the flatness test, CLIP and the verdict cache.
            if (d.label.startsWith("FACE_")) { out.add(d); continue; }
            // Flat boxes are dropped without storing a verdict.
            if (flat(bmp, d.box)) continue;
            Verdict v = recent(sid, d, now);
            if (v != null) {
                seen++;
                // A reused rejection drops the box; either way it is only counted in seen.
                if (v.why == null) out.add(d);
            } else {
                todo.add(k);
            }
        }
        // Mayor puntuacion primero: la que queda de cada grupo solapado es la mas segura.
        todo.sort((a, b) -> Float.compare(dets.get(b).score, dets.get(a).score));
        // Greedy suppression: a box is a duplicate when an already kept box of the same group
        // covers at least 60% of the smaller box. A 50x50 box lying inside a 100x100 box gives
        // 2500/2500 = 1. Duplicates get no stored verdict.
        List<Integer> keep = new ArrayList<>();
        int repeated = 0;
        for (int k : todo) {
            Det d = dets.get(k);
            boolean dup = false;
            for (int j : keep) {
                Det e = dets.get(j);
                if (group(e.label).equals(group(d.label)) && overlapMin(e.box, d.box) >= 0.6f) { dup = true; break; }
            }
            if (dup) repeated++; else keep.add(k);
        }

        // Sin ningun candidato para CLIP: solo se resume lo reusado o repetido.
        if (keep.isEmpty()) {
            // Pose pruning still runs, so reused poses with no accepted partner are removed.
            dropLonePose(dets, sids, out);
            lastLog = seen + repeated > 0 ? "CLIP: " + seen + " con veredicto reciente, " + repeated + " repetidas" : "";
            return out;
        }

        List<RectF> boxes = new ArrayList<>();
        for (int k : keep) boxes.add(dets.get(k).box);
        // The scores come back index-aligned with keep; lastMs is read right after each call to
        // time it.
        List<Clip.Scores> scores = clip.score(bmp, boxes, 1.6f);
        long ms = clip.lastMs;
        int n = keep.size();
        String[] first = new String[n];
        List<Integer> needSex = new ArrayList<>();
        for (int k = 0; k < n; k++) {
            Det d = dets.get(keep.get(k));
            // The first pass uses maleFrac 0.5 and zero votes, so "hombre" and "pechoHombre"
            // cannot fire yet. Poses get "poseSinMujer" unless the object or animal checks fire
            // first.
            first[k] = reject(d, scores.get(k), 0.5f, 0, intimate);
            String sid = sids == null ? null : sids.get(keep.get(k));
            float[] votes = sid == null ? null : sexVotes.get(sid);
            boolean voted = votes != null && votes[1] >= SEX_VOTES;
            Clip.Scores c = scores.get(k);
            // A confident non-pose covered breast with a low male-chest score skips the body pass.
            boolean sure = d.label.equals("FEMALE_BREAST_COVERED") && !d.pose && c.intimate >= 0.9f
                    && c.garment >= GARMENT_SURE && c.maleChest < 0.35f;
            // Only boxes that passed, or failed just for lacking a woman, ask for a body score.
            if (femaleZone(d.label) && !voted && !sure && (first[k] == null || first[k].equals("poseSinMujer"))) {
                needSex.add(k);
            }
        }

        // Cajas cercanas se juntan en una persona y CLIP mide "mujer" sobre su union.
        float[] female = new float[n];
        // -1 marks boxes that received no body score.
        Arrays.fill(female, -1f);
        List<List<Integer>> people = new ArrayList<>();
        // Greedy clustering: a box joins the first person whose first box centre lies within twice
        // the largest side of either box. A 40x60 box and a 50x50 anchor give a reach of 120, so
        // centres 100 apart join.
        for (int k : needSex) {
            RectF b = dets.get(keep.get(k)).box;
            List<Integer> person = null;
            for (List<Integer> p : people) {
                RectF o = dets.get(keep.get(p.get(0))).box;
                float reach = Math.max(Math.max(b.width(), b.height()), Math.max(o.width(), o.height())) * 2f;
                if (Math.hypot(b.centerX() - o.centerX(), b.centerY() - o.centerY()) < reach) { person = p; break; }
            }
            if (person == null) { person = new ArrayList<>(); people.add(person); }
            person.add(k);
        }
        if (!people.isEmpty()) {
            List<RectF> bodies = new ArrayList<>();
            for (List<Integer> p : people) {
                // The union starts from a copy, so the detection boxes are not enlarged.
                RectF u = new RectF(dets.get(keep.get(p.get(0))).box);
                for (int k : p) u.union(dets.get(keep.get(k)).box);
                bodies.add(u);
            }
            List<Clip.Scores> bodyScores = clip.score(bmp, bodies, 3.2f);
            ms += clip.lastMs;
            for (int q = 0; q < people.size(); q++) {
                // Every member of a person gets that person's female score.
                for (int k : people.get(q)) female[k] = bodyScores.get(q).female;
            }
        }

        StringBuilder dbg = new StringBuilder();
        for (int k = 0; k < n; k++) {
            Det d = dets.get(keep.get(k));
            Clip.Scores c = scores.get(k);
            String sid = sids == null ? null : sids.get(keep.get(k));
            Float own = female[k] >= 0f ? female[k] : null;
            float avg = own == null ? 0.5f : own;
            int pn = own == null ? 0 : 1;
            // For a female zone with a sid, the new score is added to the sid's running sum and
            // the average over all votes is used. For example, {1.4, 2} plus 0.8 gives {2.2, 3},
            // an average of about 0.73 and pn 3. A sid with stored votes but no new score uses its
            // stored average.
            if (sid != null && femaleZone(d.label)) {
                float[] votes = sexVotes.computeIfAbsent(sid, s -> new float[2]);
                if (own != null) { votes[0] += own; votes[1] += 1f; }
                if (votes[1] > 0f) { avg = votes[0] / votes[1]; pn = (int) votes[1]; }
            }
            // Hard first-pass rejections stand; otherwise reject reruns with the female average
            // passed as maleFrac and with the vote count.
            String why = first[k] != null && !first[k].equals("poseSinMujer") ? first[k] : reject(d, c, avg, pn, intimate);
            String finalWhy = secondOpinion(d, c, why, intimate);
            // Only when the second opinion changes the outcome is the model probability logged;
            // "TAPA" marks a kept box.
            if (!Objects.equals(why, finalWhy)) {
                dbg.append(String.format(Locale.ROOT, "\n    (modelo %.2f: %s -> %s)",
                        VerifierModel.prob(c.emb, features(d, c)), why == null ? "TAPA" : why,
                        finalWhy == null ? "TAPA" : finalWhy));
            }
            dbg.append(String.format(Locale.ROOT, "\n    %s%s %.2f -> %s | %s | persona mujer %s (media %.2f de %d)",
                    d.pose ? "postura:" : "", d.label, d.score, finalWhy == null ? "TAPA" : finalWhy, c,
                    own == null ? "-" : String.format(Locale.ROOT, "%.2f", own), avg, pn));
            if (finalWhy == null) out.add(d);
            if (sid != null) {
                List<Verdict> prev = verdicts.computeIfAbsent(sid, s -> new ArrayList<>());
                // Expired verdicts are pruned before the new one is appended; the stored box is a
                // copy, so recent can move it freely.
                prev.removeIf(v -> now - v.at > VERDICT_MS);
                prev.add(new Verdict(d.label, new RectF(d.box), finalWhy, now));
            }
        }
        int lone = dropLonePose(dets, sids, out);
        // Coarse size cap: every sid's verdicts go at once.
        if (verdicts.size() > 300) verdicts.clear();
        if (lone > 0) dbg.append("\n    ").append(lone).append(" de postura fuera (sin NudeNet en la misma foto)");
        lastLog = "CLIP " + n + " zonas (" + repeated + " repetidas fuera, "
                + people.size() + " personas), " + seen + " con veredicto reciente (" + ms
                + " ms)" + dbg;
        return out;
    }

    /** Caja lisa: 16x16 muestras con varianza de luminancia por debajo de 100. */
    static boolean flat(Bitmap bmp, RectF b) {
        // The box may extend past the bitmap, so samples are clamped to the edges; alpha is
        // ignored. Luma uses the 0.299/0.587/0.114 weights, and variance is E[l²] minus mean², so
        // below 100 means a standard deviation under 10 levels.
        int bw = bmp.getWidth(), bh = bmp.getHeight();
        double s = 0, ss = 0;
        final int n = 16;
        for (int j = 0; j < n; j++) for (int i = 0; i < n; i++) {
            int x = Math.min(bw - 1, Math.max(0, (int) (b.left + (i + 0.5f) * b.width() / n)));
            int y = Math.min(bh - 1, Math.max(0, (int) (b.top + (j + 0.5f) * b.height() / n)));
            int c = bmp.getPixel(x, y);
            double l = ((c >> 16) & 0xff) * 0.299 + ((c >> 8) & 0xff) * 0.587 + (c & 0xff) * 0.114;
            s += l; ss += l * l;
        }
        double mean = s / (n * n), var = ss / (n * n) - mean * mean;
        return var < 100;
    }

    /** Rasgos del modelo por caja: puntuacion de NudeNet, probabilidades de CLIP y etiqueta. */
    static float[] features(Det d, Clip.Scores c) {
        // secondOpinion and the log pass this array to VerifierModel.prob, so reordering or adding
        // entries changes what the model reads.
        String label = d.label;
        return new float[] {
            d.score, c.intimate, c.garment, c.object, c.limb, c.animal,
            c.female, c.cleavage, c.tight, c.maleChest, c.covered, c.pButt, c.pBreast,
            label.equals("FEMALE_BREAST_COVERED") ? 1 : 0,
            label.equals("FEMALE_BREAST_EXPOSED") ? 1 : 0,
            label.startsWith("FEMALE_GENITALIA") ? 1 : 0,
            label.startsWith("BUTTOCKS") ? 1 : 0,
            label.equals("MALE_GENITALIA_EXPOSED") ? 1 : 0
        };
    }

    /**
     * Segunda opinion del modelo. Solo en zonas intimas sin pose ni etiqueta masculina;
     * poses y masculinas siguen siendo de CLIP.
     */
    static String secondOpinion(Det d, Clip.Scores c, String reject, Set<String> intimate) {
        // Poses, male labels and labels outside intimate keep CLIP's answer.
        if (d.pose || d.label.startsWith("MALE")) return reject;
        if (!intimate.contains(d.label)) return reject;
        // Estos rechazos no se tocan.
        if (reject != null && (reject.equals("hombre") || reject.equals("pechoHombre") || reject.equals("forma")
                || reject.equals("gluteosTapados") || reject.equals("poseSinMujer"))) return reject;
        float p = VerifierModel.prob(c.emb, features(d, c));
        // NaN means no usable model output, so CLIP's answer stands.
        if (Float.isNaN(p)) return reject;
        // A kept box flips to "modeloNo" only below 0.25, and a rejected box is kept only at 0.60
        // or above. For example, p 0.4 with "ropaNormal" stays rejected.
        if (reject == null) return p < 0.25f ? "modeloNo" : null;
        return p >= 0.60f ? null : reject;
    }

    /** Solape sobre el menor de los dos, no Jaccard. */
    static float overlapMin(RectF a, RectF b) {
        // A box with zero width or height yields iw or ih of at most 0 and returns 0 before
        // dividing.
        float iw = Math.min(a.right, b.right) - Math.max(a.left, b.left);
        float ih = Math.min(a.bottom, b.bottom) - Math.max(a.top, b.top);
        if (iw <= 0 || ih <= 0) return 0;
        return iw * ih / Math.min(a.width() * a.height(), b.width() * b.height());
    }

    /** Pose: se rechaza salvo que haya una persona mujer y CLIP confirme la zona. */
    static String rejectPose(Det d, Clip.Scores c, float maleFrac, int pn, Set<String> intimate) {
        // Objeto/animal tumban por encima de todo.
        if (c.object >= OBJECT_MAX * 0.5f) return "poseObjeto";
        if (c.animal >= ANIMAL_MAX) return "animal";
        // maleFrac here carries the female average; no votes, or an average below 0.5, rejects the
        // pose.
        if (pn == 0 || maleFrac < 0.5f) return "poseSinMujer";
        switch (group(d.label)) {
            case "buttocks":
                // Each enabled buttocks label offers its own way to accept.
                if (intimate.contains("BUTTOCKS_COVERED") && c.pButt >= 0.45f && c.limb < 0.40f) return null;
                if (intimate.contains("BUTTOCKS_EXPOSED") && c.intimate >= 0.70f && c.limb < 0.20f
                        && c.covered < COVER_MAX) return null;
                return "poseGluteosNo";
            case "breasts":
                if (c.intimate >= 0.90f && c.covered < 0.60f && c.limb < 0.30f) return null;
                return "posePechoNo";
            // Labels outside the breasts and buttocks groups fall to the crotch rule.
            default:
                if (c.intimate >= 0.70f && c.limb < 0.20f && c.garment >= 0.30f
                        && c.tight >= 0.50f) return null;
                return "poseEntrepiernaNo";
        }
    }

    /**
     * Checks run in order and the first match decides; null means keep.
     */
    static String reject(Det d, Clip.Scores c, float maleFrac, int pn, Set<String> intimate) {
        if (d.pose) return rejectPose(d, c, maleFrac, pn, intimate);
        String label = d.label;
        float w = d.box.width(), h = d.box.height();
        // Prenda e intimidad muy altas a la vez: no se juzga el sexo de la persona.
        final boolean garb = c.garment >= 0.90f && c.intimate >= 0.95f;
        // Caja demasiado alargada.
        if (Math.max(w, h) > Math.min(w, h) * SHAPE_MAX) return "forma";

        // Exposed male genitalia need a detector score of at least 0.45 and a limb score below
        // 0.40.
        if (label.equals("MALE_GENITALIA_EXPOSED") && (d.score < MALE_GENITALIA_MIN || c.limb >= 0.40f)) return "dudosoNoIntimo";

        if (c.object >= OBJECT_MAX) return "objeto";
        if (c.animal >= ANIMAL_MAX) return "animal";

        // Con tres votos o mas el umbral de persona mujer sube.
        if (femaleZone(label) && !garb) {
            // With three or more votes, an average below 0.30 gives "hombre"; with fewer votes the
            // average must be below 0.15. For example, avg 0.2 rejects at pn 3 but not at pn 1.
            if (pn > 0 && maleFrac < (pn >= SEX_VOTES ? MALE_BELOW : MALE_BELOW_ONE)) return "hombre";
            if (label.startsWith("FEMALE_BREAST") && c.maleChest >= MALE_CHEST_MIN) {
                // A strong male-chest score rejects a breast below 0.50 once settled, or below
                // 0.30 before that.
                float gate = pn >= SEX_VOTES ? 0.50f : MALE_BELOW;
                if (maleFrac < gate) return "pechoHombre";
            }
        }

        // A covered breast needs intimacy, cleavage or a tight fit to count.
        if (label.equals("FEMALE_BREAST_COVERED")
                && !(c.intimate >= 0.70f || c.cleavage >= CLEAVAGE_MIN || c.tight >= TIGHT_MIN))
            return "ropaNormal";

        if (label.startsWith("FEMALE_BREAST") && c.intimate < 0.8f && c.limb >= 0.40f
                && !(d.score >= 0.55f && c.cleavage >= CLEAVAGE_MIN))
            return "ropaNormal";

        if (label.equals("FEMALE_GENITALIA_COVERED") && c.intimate < 0.5f) return "ropaNormal";

        // Exposed buttocks that CLIP sees as covered are rejected only while BUTTOCKS_COVERED is
        // not enabled.
        if (label.equals("BUTTOCKS_EXPOSED") && c.covered >= COVER_MAX
                && !intimate.contains("BUTTOCKS_COVERED"))
            return "gluteosTapados";

        // A strong limb score with weak buttocks evidence marks a limb.
        if (label.startsWith("BUTTOCKS") && c.limb >= 0.60f && c.pButt < 0.50f) return "miembro";

        // Detecciones flojas de NudeNet: CLIP tiene que confirmar la zona.
        if (d.score < WEAK_SCORE
                && !(c.intimate >= WEAK_INT_MIN && c.limb < WEAK_LIMB_MAX && c.object < WEAK_OBJ_MAX)
                && !(c.intimate >= 0.95f && c.cleavage >= 0.95f && c.limb < 0.65f && c.object < WEAK_OBJ_MAX))
            return "dudosoNoIntimo";

        // A weak breast box needs some evidence of the part, unless garb holds.
        if (d.score < WEAK_SCORE && label.startsWith("FEMALE_BREAST") && !(c.pBreast >= 0.5f)
                && !(c.cleavage >= 0.9f) && !(c.pBreast >= 0.35f && c.tight >= 0.7f) && !garb)
            return "dudosoSinParte";

        // A weak exposed breast with little breast evidence is rejected even when garb holds.
        if (d.score < WEAK_SCORE && label.equals("FEMALE_BREAST_EXPOSED") && c.pBreast < 0.30f) return "dudosoSinParte";

        if (d.score < WEAK_SCORE && label.startsWith("BUTTOCKS") && c.pButt < 0.30f && c.pBreast < 0.60f)
            return "dudosoSinParte";

        // A weak buttocks box near a limb needs a buttocks score of at least 0.55.
        if (d.score < WEAK_SCORE && label.startsWith("BUTTOCKS") && c.limb >= 0.20f && c.pButt < 0.55f)
            return "dudosoMiembro";

        return null;
    }

    /** Quita las poses cuyo sid no tiene ninguna caja NudeNet (ni cara) aceptada. */
    private static int dropLonePose(List<Det> dets, List<String> sids, List<Det> out) {
        // The map is keyed by object identity, so each Det maps to its own sid whatever Det's
        // equals does. A null sid becomes "null", and no sids at all put everything under "".
        Map<Det, String> sidOf = new java.util.IdentityHashMap<>();
        for (int i = 0; i < dets.size(); i++) sidOf.put(dets.get(i), sids == null ? "" : String.valueOf(sids.get(i)));
        Set<String> bare = new java.util.HashSet<>();
        // Faces and poses do not count as partners; only accepted non-pose, non-face boxes do.
        for (Det d : out) if (!d.pose && !d.label.startsWith("FACE_")) bare.add(sidOf.get(d));
        int before = out.size();
        out.removeIf(d -> d.pose && !bare.contains(sidOf.get(d)));
        // Returns the number of pose boxes removed, for the log.
        return before - out.size();
    }

    static boolean femaleZone(String label) {
        // These are the zones whose person's sex is checked; FEMALE_GENITALIA_EXPOSED and the male
        // labels are not among them.
        return label.startsWith("FEMALE_BREAST") || label.equals("FEMALE_GENITALIA_COVERED")
                || label.startsWith("BUTTOCKS") || label.startsWith("ANUS");
    }
}
