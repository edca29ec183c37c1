/*
 * Builds a single code-made screen that runs one censored export at a time. A photo or video URI
 * comes from the picker, a shared ACTION_SEND intent or a debug extra, and goes to start().
 * start() spawns a worker thread that builds an Exporter, posts progress through the main-thread
 * Handler, and finally posts the outcome to finished(). The running, stopAsked and worker fields
 * are shared between the UI thread and the worker. stopAsked covers the time before an Exporter
 * exists, so Cancel or destroy during detector loading still cancels it. On success, finished()
 * keeps the output URI for the View and Share buttons.
 */
package com.quavevo.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

/**
 * Exporta una copia censurada de una foto o un vídeo; también recibe archivos
 * por ACTION_SEND. El trabajo lo hace {@link Exporter} en un hilo aparte.
 */
public final class ExportActivity extends Activity {

    /**
     * Request codes for the pickers; onActivityResult treats every code except PICK_VIDEO as a
     * photo pick.
     */
    private static final int PICK_IMAGE = 1, PICK_VIDEO = 2;

    /**
     * Progress and completion callbacks are posted here from the worker, so every view update runs
     * on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Written by the worker and read by Cancel and onDestroy on the UI thread, hence volatile. It
     * stays non-null from the Exporter's construction until finished() clears it.
     */
    private volatile Exporter running;
    /** Set by Cancel or destroy; an Exporter built after it is cancelled at once. */
    private volatile boolean stopAsked;
    /**
     * Read and written only on the UI thread. start() checks it so a second export cannot begin
     * while the detector is still loading and running is still null.
     */
    private Thread worker;

    private TextView status, cancel, pickPhoto, pickVideo, view, share;
    private ProgressBar bar;
    private ImageView preview;
    /**
     * Set only on success in finished(). start() nulls it, so View and Share do nothing while a
     * new export runs.
     */
    private Uri result;
    private String resultType;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(MainActivity.BG);
        getWindow().setNavigationBarColor(MainActivity.BG);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(18), dp(16), dp(20));
        root.setBackgroundColor(MainActivity.BG);

        TextView title = text(L.s("Exportar censurado", "Export censored"), 22, MainActivity.TEXT);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(title);
        TextView sub = text(L.s("Elige una foto o un vídeo: se guarda una copia tapada con tu estilo y tus zonas, en la galería (carpeta Quavevo). Todo se hace en tu móvil.",
                "Pick a photo or a video: a covered copy is saved with your style and zones, in your gallery (Quavevo folder). Everything happens on your phone."), 13, MainActivity.MUTED);
        sub.setPadding(0, dp(6), 0, dp(12));
        root.addView(sub);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(14), dp(14), dp(14), dp(14));
        GradientDrawable c = new GradientDrawable();
        c.setColor(MainActivity.CARD); c.setCornerRadius(dp(14));
        c.setStroke(1, MainActivity.LINE);
        box.setBackground(c);
        root.addView(box);

        LinearLayout row = new LinearLayout(this);
        pickPhoto = button(L.s("🖼  Foto", "🖼  Photo"), true);
        pickVideo = button(L.s("🎬  Vídeo", "🎬  Video"), true);
        pickPhoto.setOnClickListener(v -> pick(true));
        pickVideo.setOnClickListener(v -> pick(false));
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        half.rightMargin = dp(8);
        row.addView(pickPhoto, half);
        row.addView(pickVideo, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        box.addView(row);

        status = text("", 14, MainActivity.TEXT);
        status.setPadding(0, dp(14), 0, dp(6));
        box.addView(status);

        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 lets the progress fraction map to per-mille, for example f = 0.4235
        // gives Math.round(423.5) = 424.
        bar.setMax(1000);
        bar.setProgressTintList(ColorStateList.valueOf(MainActivity.ACCENT));
        bar.setVisibility(View.GONE);
        box.addView(bar);

        cancel = button(L.s("Cancelar", "Cancel"), false);
        cancel.setVisibility(View.GONE);
        // The flag is set before reading running. If the worker has not yet published its
        // Exporter, it sees stopAsked right after publishing and cancels itself.
        cancel.setOnClickListener(v -> { stopAsked = true; Exporter e = running; if (e != null) e.cancel(); });
        LinearLayout.LayoutParams bcp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bcp.topMargin = dp(8);
        box.addView(cancel, bcp);

        preview = new ImageView(this);
        preview.setAdjustViewBounds(true);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setVisibility(View.GONE);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(320));
        pp.topMargin = dp(10);
        box.addView(preview, pp);

        LinearLayout res = new LinearLayout(this);
        res.setPadding(0, dp(10), 0, 0);
        view = button(L.s("Ver", "View"), false);
        share = button(L.s("Compartir", "Share"), false);
        // The read grant lets the receiving app open the MediaStore URI.
        view.setOnClickListener(v -> { if (result != null)
            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(result, resultType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)); });
        share.setOnClickListener(v -> { if (result != null)
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType(resultType)
                    .putExtra(Intent.EXTRA_STREAM, result).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), L.s("Compartir", "Share"))); });
        LinearLayout.LayoutParams hp1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        hp1.rightMargin = dp(8);
        res.addView(view, hp1);
        res.addView(share, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        res.setVisibility(View.GONE);
        // The tag lets findResultRow() locate this row later without keeping it in a field.
        res.setTag("res");
        box.addView(res);

        TextView note = text(L.s("Los vídeos se guardan a 720p como mucho, hasta 5 minutos. Con la censura inversa, se oscurece todo menos lo elegido.",
                "Videos are saved at up to 720p, up to 5 minutes long. With reverse censoring, everything but your chosen zones is darkened."), 12, MainActivity.MUTED);
        note.setPadding(0, dp(12), 0, 0);
        root.addView(note);

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(MainActivity.BG);
        sv.setFillViewport(true);
        sv.addView(root);
        // Pads the whole scroll view top and bottom by the system bar insets, so no content sits
        // under the status or navigation bar.
        sv.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            view.setPadding(0, bars.top, 0, bars.bottom);
            return insets;
        });
        setContentView(sv);

        // The intent that launched the activity may already carry a shared file.
        handleIncoming(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes getIntent() return the newest one rather than the
        // launch intent.
        setIntent(intent);
        handleIncoming(intent);
    }

    /** ACTION_SEND: archivo compartido desde otra app. */
    private void handleIncoming(Intent intent) {
        if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
                && intent.getStringExtra("dbgFile") != null) { // compuerta de pruebas, solo en builds depurables
            // The file name extra is resolved inside the app's private files directory; dbgVideo
            // defaults to false, which means the photo path.
            start(Uri.fromFile(new File(getFilesDir(), intent.getStringExtra("dbgFile"))),
                    intent.getBooleanExtra("dbgVideo", false));
            return;
        }
        if (!Intent.ACTION_SEND.equals(intent.getAction())) return;
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        String type = intent.getType();
        if (uri == null || type == null) return;
        // The MIME type alone picks the pipeline: "video/mp4" goes to video, while "image/png" or
        // any other type goes to image.
        start(uri, type.startsWith("video/"));
    }

    private void pick(boolean photo) {
        // Picks are ignored while an Exporter runs; the pick buttons are also disabled then.
        if (running != null) return;
        // Selector de fotos del sistema; si no está disponible, GET_CONTENT.
        Intent pick = new Intent(MediaStore.ACTION_PICK_IMAGES).setType(photo ? "image/*" : "video/*");
        try {
            // If no app handles the system photo picker, the call throws and the generic
            // GET_CONTENT chooser is used with the same request code.
            startActivityForResult(pick, photo ? PICK_IMAGE : PICK_VIDEO);
        } catch (Exception e) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType(photo ? "image/*" : "video/*"),
                    photo ? PICK_IMAGE : PICK_VIDEO);
        }
    }

    @Override protected void onActivityResult(int req, int res, Intent intent) {
        super.onActivityResult(req, res, intent);
        // A cancelled picker or an empty result leaves the screen untouched.
        if (res != RESULT_OK || intent == null || intent.getData() == null) return;
        start(intent.getData(), req == PICK_VIDEO);
    }

    private void start(Uri uri, boolean video) {
        // A worker still loading its detector has no Exporter yet.
        if (running != null || worker != null && worker.isAlive()) return;
        stopAsked = false;
        result = null;
        preview.setVisibility(View.GONE);
        findResultRow().setVisibility(View.GONE);
        bar.setVisibility(View.VISIBLE);
        bar.setProgress(0);
        cancel.setVisibility(View.VISIBLE);
        pickPhoto.setEnabled(false);
        pickVideo.setEnabled(false);
        status.setText(L.s("Cargando el detector…", "Loading the detector…"));
        // Keeps the screen awake for the whole export; finished() clears the flag on every
        // outcome.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        worker = new Thread(() -> {
            Uri out = null;
            String error = null;
            Exporter exporter = null;
            try {
                // The Exporter is built on the worker because construction loads the detector,
                // which the status text announces as a wait.
                exporter = new Exporter(this);
                running = exporter;
                // Covers a Cancel pressed between thread start and this point, when the click
                // handler found running still null.
                if (stopAsked) exporter.cancel();
                // Each callback posts to the main thread. The stage name is shown only while f <
                // 1, so a final report leaves the label alone before finished() writes the
                // outcome.
                Exporter.Progress progress = (f, name) -> main.post(() -> {
                    bar.setProgress(Math.round(f * 1000));
                    if (!name.isEmpty() && f < 1f) status.setText(name);
                });
                out = video ? exporter.video(uri, progress) : exporter.image(uri, progress);
            } catch (InterruptedException e) {
                error = L.s("Cancelado.", "Cancelled.");
            } catch (IllegalArgumentException e) {
                error = e.getMessage();       // el mensaje se muestra tal cual
            } catch (Throwable e) {
                Log.e("Quavevo", "exportar", e);
                error = L.s("No se pudo exportar: ", "Couldn't export: ") + e.getClass().getSimpleName();
            } finally {
                // The Exporter is closed on every path, including cancellation and failure, before
                // the result is posted.
                if (exporter != null) exporter.close();
            }
            Uri finalOut = out;
            String finalError = error;
            // Posted after all of this thread's progress posts, so the Handler runs finished()
            // after them.
            main.post(() -> finished(finalOut, video, finalError));
        }, "quavevo-export");
        worker.start();
    }

    private void finished(Uri out, boolean video, String error) {
        // Clearing running re-enables start() and makes later Cancel or destroy calls no-ops.
        running = null;
        Log.i("Quavevo", "exportar: " + (out != null ? "ok " + out : "error " + error));
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        bar.setVisibility(View.GONE);
        cancel.setVisibility(View.GONE);
        pickPhoto.setEnabled(true);
        pickVideo.setEnabled(true);
        if (out == null) { status.setText(error); return; }
        this.result = out;
        // The MIME type here must match what View and Share send with the URI.
        this.resultType = video ? "video/mp4" : "image/jpeg";
        status.setText(L.s("✅ Guardado en la galería (carpeta Quavevo).",
                "✅ Saved to your gallery (Quavevo folder)."));
        try {
            // The thumbnail is bounded to 1024×1024. If loading fails, the preview stays hidden
            // but the result row is still shown.
            Bitmap bm = getContentResolver().loadThumbnail(out, new Size(1024, 1024), null);
            preview.setImageBitmap(bm);
            preview.setVisibility(View.VISIBLE);
        } catch (Exception ignored) { /* sin miniatura: da igual */ }
        findResultRow().setVisibility(View.VISIBLE);
    }

    private View findResultRow() {
        return getWindow().getDecorView().findViewWithTag("res");
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Setting stopAsked also stops an Exporter that is still being constructed. The worker
        // still posts finished() to the main thread afterwards.
        stopAsked = true;
        Exporter e = running;
        if (e != null) e.cancel();
    }

    private TextView button(String label, boolean primary) {
        // Primary buttons use accent ink on an accent fill; the others use normal text on a tile
        // fill.
        TextView t = text(label, 15, primary ? MainActivity.ACCENT_INK : MainActivity.TEXT);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(12), dp(12), dp(12), dp(12));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(22));
        bg.setColor(primary ? MainActivity.ACCENT : MainActivity.TILE);
        t.setBackground(bg);
        t.setClickable(true);
        return t;
    }

    private TextView text(String s, int sp, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        return t;
    }

    private int dp(int x) {
        // Converts dp to pixels with the screen density, rounded; at density 2.75, dp(16) =
        // Math.round(44.0) = 44.
        return Math.round(x * getResources().getDisplayMetrics().density);
    }
}
