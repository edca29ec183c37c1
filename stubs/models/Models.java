// Stand-ins for the model files, which cannot be had here (nothing is downloaded at build or run time), so
// that the app's real loading and scoring code (Detector, Clip, Verifier, VerifierModel, Pose) runs on them.
// Run by the build: java stubs/models/Models.java <assetsDir> <classPathDir>. It writes:
// - nudenet-320n.onnx, for NudeNet's 320 px detector: its interface, input [batch, 3, 320, 320] (RGB planes
//   in 0..1), output [batch, 22, anchors] (cx, cy, w, h in 320 px, then 18 class scores in Detector.LABELS
//   order). One anchor per 32 px cell, boxed as the cell, scoring the cell's mean colour c as a marker:
//   red -> FEMALE_BREAST_EXPOSED, green -> BUTTOCKS_EXPOSED, blue -> FACE_FEMALE, score max(0, c - o1 - o2).
// - clip-vision-int8.onnx, for CLIP's quantised vision encoder: input [batch, 3, 224, 224] (CLIP-normalised),
//   output [batch, 4]: the crop's pooled colour as (r - (g+b)/2, g - (r+b)/2, b - (r+g)/2, 0.5).
// - clip-classes.json, for CLIP's text embeddings of the prompt sets Clip reads: vectors in that colour space,
//   so that red reads as bare, female, intimate breasts, green as an object or clothes, blue as clothes, and
//   white or grey as nothing in particular.
// - pose_landmarker_lite.task, for MediaPipe's pose model bundle: a placeholder, opened by the PoseLandmarker
//   stand-in (stubs/mediapipe) as the real one opens its bundle.
// - <classPathDir>/verifier-model.txt, for VerifierModel's trained weights: a logistic model over that
//   embedding and Verifier.features (whitespace-separated floats, the bias last).
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class Models {

    public static void main(String[] a) throws Exception {
        Path assets = Files.createDirectories(Path.of(a[0])), classes = Files.createDirectories(Path.of(a[1]));
        Files.write(assets.resolve("nudenet-320n.onnx"), nudenet());
        Files.write(assets.resolve("clip-vision-int8.onnx"), clip());
        Files.writeString(assets.resolve("clip-classes.json"), classes());
        Files.writeString(assets.resolve("pose_landmarker_lite.task"), "stand-in for pose_landmarker_lite.task\n");
        // Weights of the embedding (red, green, blue, constant), then of Verifier.features' 13 scores (NudeNet
        // score +2, intimate +2, object -3, the rest 0) and 5 label flags; the bias last.
        Files.writeString(classes.resolve("verifier-model.txt"),
            "6 -3 -3 0  2 2 0 -3 0 0 0 0 0 0 0 0 0  0 0 0 0 0  -3\n");
    }

    /** AveragePool 32 -> Conv 1x1 (colour -> class scores) -> Add (cell boxes) -> Relu -> Reshape [n, 22, 100]. */
    static byte[] nudenet() {
        float[] w = new float[22 * 3];
        int[] label = {3, 2, 1};   // Detector.LABELS: FEMALE_BREAST_EXPOSED, BUTTOCKS_EXPOSED, FACE_FEMALE
        for (int c = 0; c < 3; c++)
            for (int k = 0; k < 3; k++) w[(4 + label[c]) * 3 + k] = k == c ? 1 : -1;
        float[] boxes = new float[22 * 100];
        for (int y = 0; y < 10; y++) for (int x = 0; x < 10; x++) {
            boxes[y * 10 + x] = 16 + 32 * x;
            boxes[100 + y * 10 + x] = 16 + 32 * y;
            boxes[200 + y * 10 + x] = boxes[300 + y * 10 + x] = 32;
        }
        return model(List.of(
                node("AveragePool", "images", "cells", ints("kernel_shape", 32, 32), ints("strides", 32, 32)),
                node("Conv", "cells,w", "scores"),
                node("Add", "scores,boxes", "raw"),
                node("Relu", "raw", "pos"),
                node("Reshape", "pos,shape", "output0")),
            List.of(tensor("w", w, 22, 3, 1, 1), tensor("boxes", boxes, 1, 22, 10, 10), longs("shape", 0, 22, -1)),
            value("images", "batch", 3, 320, 320), value("output0", "batch", 22, 100));
    }

    /** GlobalAveragePool -> Flatten -> Gemm: CLIP normalisation undone, then the colour axes above. */
    static byte[] clip() {
        float[] mean = {0.48145467f, 0.4578275f, 0.40821072f}, std = {0.26862955f, 0.2613026f, 0.2757771f}; // Clip
        float[] b = new float[3 * 4], c = {0, 0, 0, 0.5f};
        for (int j = 0; j < 3; j++) for (int k = 0; k < 3; k++) {
            float axis = j == k ? 1 : -0.5f;
            b[k * 4 + j] = axis * std[k];
            c[j] += axis * mean[k];
        }
        return model(List.of(
                node("GlobalAveragePool", "pixel_values", "pooled"),
                node("Flatten", "pooled", "colour", int1("axis", 1)),
                node("Gemm", "colour,b,c", "image_embeds")),
            List.of(tensor("b", b, 3, 4), tensor("c", c, 4)),
            value("pixel_values", "batch_size", 3, 224, 224), value("image_embeds", "batch_size", 4));
    }

    /** Class vectors over (red, green, blue, constant); a class's logit is logitScale times its cosine-like dot. */
    static String classes() {
        String[][] sets = {
            {"classes", "woman 1 0 .6 .8", "man 0 0 0 .5", "animal 0 0 0 -.5"},
            {"garments", "nude 1.2 0 0 .3", "intimate .6 0 0 .3", "clothes 0 0 .8 .9", "object 0 1.6 0 .2", "limb 0 0 0 .6"},
            {"cleavage", "cleavage .8 0 0 .3", "none 0 0 0 .6"},
            {"fit", "tight .6 0 0 .3", "loose 0 0 0 .6"},
            {"chest", "male 0 0 0 .5", "female 1 0 .5 .6"},
            {"cover", "covered 0 1 .5 .4", "bare 1 0 0 .4"},
            {"part", "breasts 1.2 0 0 .3", "buttocks .8 0 0 .4", "other 0 .5 .5 .6"}};
        StringBuilder j = new StringBuilder("{\"logitScale\": 10");
        for (String[] set : sets) {
            j.append(",\n \"").append(set[0]).append("\": [");
            for (int i = 1; i < set.length; i++) {
                String[] t = set[i].split(" ");
                j.append(i > 1 ? ", " : "").append("{\"id\": \"").append(t[0]).append("\", \"e\": [[");
                for (int k = 1; k < t.length; k++) j.append(k > 1 ? ", " : "").append(Double.parseDouble(t[k]));
                j.append("]]}");
            }
            j.append("]");
        }
        return j.append("}\n").toString();
    }

    // ---- A tiny protobuf writer, with just the ONNX messages used above (field numbers from onnx.proto) ----

    static final class Pb {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        Pb varint(long v) {
            for (; (v & ~0x7FL) != 0; v >>>= 7) out.write((int) (v & 0x7F) | 0x80);
            out.write((int) v);
            return this;
        }
        Pb i(int field, long v) { return varint(field << 3).varint(v); }
        Pb b(int field, byte[] v) { varint(field << 3 | 2).varint(v.length); out.writeBytes(v); return this; }
        Pb s(int field, String v) { return b(field, v.getBytes(StandardCharsets.UTF_8)); }
        Pb m(int field, Pb v) { return b(field, v.out.toByteArray()); }
    }

    /** ModelProto: IR version 8, opset 13. */
    static byte[] model(List<Pb> nodes, List<Pb> inits, Pb in, Pb out) {
        Pb g = new Pb().s(2, "stand-in");
        for (Pb n : nodes) g.m(1, n);
        for (Pb t : inits) g.m(5, t);
        g.m(11, in).m(12, out);
        return new Pb().i(1, 8).s(2, "stubs/models").m(7, g).m(8, new Pb().i(2, 13)).out.toByteArray();
    }

    static Pb node(String op, String inputs, String output, Pb... attrs) {
        Pb n = new Pb();
        for (String s : inputs.split(",")) n.s(1, s);
        n.s(2, output).s(4, op);
        for (Pb at : attrs) n.m(5, at);
        return n;
    }

    static Pb ints(String name, long... v) {
        Pb at = new Pb().s(1, name).i(20, 7);
        for (long x : v) at.i(8, x);
        return at;
    }

    static Pb int1(String name, long v) { return new Pb().s(1, name).i(20, 2).i(3, v); }

    /** TensorProto with raw little-endian data: FLOAT (1) or INT64 (7). */
    static Pb tensor(String name, float[] data, long... dims) {
        ByteBuffer bb = ByteBuffer.allocate(data.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float f : data) bb.putFloat(f);
        Pb t = new Pb();
        for (long d : dims) t.i(1, d);
        return t.i(2, 1).s(8, name).b(9, bb.array());
    }

    static Pb longs(String name, long... data) {
        ByteBuffer bb = ByteBuffer.allocate(data.length * 8).order(ByteOrder.LITTLE_ENDIAN);
        for (long v : data) bb.putLong(v);
        return new Pb().i(1, data.length).i(2, 7).s(8, name).b(9, bb.array());
    }

    /** ValueInfoProto of a float tensor; a String dimension is symbolic. */
    static Pb value(String name, Object... dims) {
        Pb shape = new Pb();
        for (Object d : dims)
            shape.m(1, d instanceof String ? new Pb().s(2, (String) d) : new Pb().i(1, (Integer) d));
        return new Pb().s(1, name).m(2, new Pb().m(1, new Pb().i(1, 1).m(2, shape)));
    }
}
