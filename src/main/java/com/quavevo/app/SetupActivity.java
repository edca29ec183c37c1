/*
 * Builds a three-step setup screen in code, with one card each for turning on the accessibility
 * service, starting screen capture ("smooth mode") and exempting the app from battery
 * optimisation, all inside a scroll view. onCreate builds the views once, wires each button to a
 * system settings screen or consent request, and keeps the step badges and buttons in fields.
 * onResume re-reads the live system state each time the screen returns to the front, so changes
 * made in settings show up as ticked badges and new labels. The capture consent result comes back
 * through onActivityResult into projectionResult, which starts ProjectionService. The static
 * checks take a Context or Activity rather than this screen, so they work from other screens too.
 */
package com.quavevo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Guided setup: the steps a person has to complete before Quavevo can censor.
 *
 * Each step is a card that carries its own state (done or not) and a plain
 * explanation of what the step is for.
 */
public final class SetupActivity extends Activity {

  /**
   * These views are created in onCreate and repainted in onResume, which the activity lifecycle
   * always runs after onCreate, so they are never null when read there.
   */
  private TextView accessibilityButton;
  private TextView smoothButton;
  private TextView accessibilityBadge;
  private TextView smoothBadge;
  private TextView batteryBadge;
  private TextView batteryButton;
  private LinearLayout hint;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setStatusBarColor(MainActivity.BG);
    getWindow().setNavigationBarColor(MainActivity.BG);

    LinearLayout page = new LinearLayout(this);
    page.setOrientation(LinearLayout.VERTICAL);
    page.setPadding(dp(18), dp(18), dp(18), dp(24));
    page.setBackgroundColor(MainActivity.BG);

    TextView title = text(
        L.s("Configura Quavevo", "Set up Quavevo"), 24, MainActivity.TEXT);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    page.addView(title);

    TextView lead = text(
        L.s("Dos pasos y listo.", "A couple of steps and you\u2019re done."),
        14, MainActivity.MUTED);
    lead.setPadding(0, dp(4), 0, dp(8));
    page.addView(lead);

    // ---- step 1: accessibility --------------------------------------------------
    LinearLayout stepAccess = step(page,
        "1",
        L.s("Activa Quavevo en Accesibilidad",
            "Turn Quavevo on in Accessibility"),
        L.s(
            "Quavevo necesita ver la pantalla para saber qu\u00e9 tapar, y Android solo se lo permite a los servicios de accesibilidad. Solo mira mientras usas las apps que elijas, y nada sale del m\u00f3vil.",
            "Quavevo needs to see the screen to know what to cover, and Android only allows that for accessibility services. It only looks while you use the apps you choose, and nothing leaves the phone."));
    // step() stores the card's number badge as the card's tag, so this cast gets it back for
    // onResume to repaint through mark().
    accessibilityBadge = (TextView) stepAccess.getTag();

    // howTo() numbers these three lines "1.", "2." and "3." in the order they are passed.
    stepAccess.addView(howTo(
        L.s("Pulsa \u00abAbrir Accesibilidad\u00bb.",
            "Tap \u201cOpen Accessibility\u201d."),
        L.s("Busca \u00abQuavevo\u00bb. En muchos m\u00f3viles est\u00e1 dentro de \u00abAplicaciones descargadas\u00bb o \u00abServicios instalados\u00bb.",
            "Find \u201cQuavevo\u201d. On many phones it\u2019s under \u201cDownloaded apps\u201d or \u201cInstalled services\u201d."),
        L.s("Act\u00edvalo y pulsa \u00abPermitir\u00bb.",
            "Turn it on and tap \u201cAllow\u201d.")));

    TextView consent = text(L.s(
        "Android avisar\u00e1 de que Quavevo tendr\u00eda \u00abcontrol total\u00bb. Es el aviso gen\u00e9rico de todos los servicios de accesibilidad: Quavevo solo mira la pantalla para tapar, no toca nada ni env\u00eda nada.",
        "Android will warn that Quavevo would have \u201cfull control\u201d. That\u2019s the generic warning for every accessibility service: Quavevo only looks at the screen to cover things, it doesn\u2019t tap or send anything."),
        12, MainActivity.MUTED);
    consent.setPadding(0, dp(8), 0, 0);
    stepAccess.addView(consent);

    accessibilityButton = pill(L.s("Abrir Accesibilidad", "Open Accessibility"), true);
    accessibilityButton.setOnClickListener(v -> {
      if (accessibilityOn(this)) {
        startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        return;
      }
      new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
          .setTitle(L.s("Uso del servicio de accesibilidad", "Use of the Accessibility Service"))
          .setMessage(L.s(
              "Quavevo usa la API de servicios de accesibilidad de Android para: saber qu\u00e9 app tienes delante, seguir el desplazamiento de la pantalla y capturar la ventana de las apps que t\u00fa elijas, y as\u00ed tapar en pantalla las zonas del cuerpo que has seleccionado.\n\nLas capturas se analizan en el propio m\u00f3vil y se descartan al momento. Quavevo no recoge, guarda ni comparte lo que hay en tu pantalla, no lee lo que escribes y no pulsa nada por ti.\n\n\u00bfAceptas que Quavevo use el servicio de accesibilidad para esto?",
              "Quavevo uses Android\u2019s Accessibility Service API to: know which app is in front, follow screen scrolling and capture the window of the apps you choose, so it can cover on screen the body areas you selected.\n\nCaptures are analysed on the phone itself and discarded right away. Quavevo does not collect, store or share what is on your screen, does not read what you type and does not tap anything for you.\n\nDo you agree to Quavevo using the Accessibility Service for this?"))
          .setPositiveButton(L.s("Acepto", "I agree"),
              (d, w) -> startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)))
          .setNegativeButton(L.s("Ahora no", "Not now"), null)
          .show();
    });
    // wrap() keeps the button at its text width instead of stretching across the card, with a 12dp
    // gap above it.
    stepAccess.addView(accessibilityButton, wrap(dp(12)));

    // The restricted-settings help box is built once here; onResume shows it or hides it.
    hint = box();
    TextView restrictedTitle = text(L.s(
        "\u00bfSale en gris o pone \u00abAjuste restringido\u00bb?",
        "Greyed out or says \u201cRestricted setting\u201d?"), 13, MainActivity.TEXT);
    restrictedTitle.setTypeface(Typeface.DEFAULT_BOLD);
    hint.addView(restrictedTitle);
    hint.addView(text(L.s(
        "Android lo bloquea en las apps instaladas fuera de Google Play. Abre la informaci\u00f3n de la app, pulsa \u22ee (arriba a la derecha) y elige \u00abPermitir ajustes restringidos\u00bb. Despu\u00e9s vuelve a Accesibilidad.",
        "Android blocks it for apps installed outside Google Play. Open the app info, tap \u22ee (top right) and choose \u201cAllow restricted settings\u201d. Then go back to Accessibility."),
        12, MainActivity.MUTED));
    TextView appInfo = pill(L.s("Abrir informaci\u00f3n de la app", "Open app info"), false);
    // The "package:" URI points the app details screen at this app's own package.
    appInfo.setOnClickListener(v -> startActivity(new Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))));
    hint.addView(appInfo, wrap(dp(10)));
    // Full width, so the help box lines up with the card's edges rather than shrinking to its
    // text.
    LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    hp.topMargin = dp(14);
    stepAccess.addView(hint, hp);

    // ---- step 2: projection -----------------------------------------------------
    LinearLayout stepSmooth = step(page,
        "2",
        L.s("Enciende el modo fluido", "Turn on smooth mode"),
        L.s(
            "Necesario en esta beta: sin \u00e9l, la censura llega tarde. Android te preguntar\u00e1 qu\u00e9 compartir: deja \u00abUna sola aplicaci\u00f3n\u00bb y elige la app que vas a usar (por ejemplo Instagram). Si luego abres otra, Quavevo te avisar\u00e1 para cambiarla con un toque.",
            "Needed in this beta: without it, censoring arrives late. Android will ask what to share: keep \u201cA single app\u201d and pick the app you\u2019ll use (for example Instagram). If you then open another one, Quavevo will offer to switch with one tap."));
    smoothBadge = (TextView) stepSmooth.getTag();

    smoothButton = pill(L.s("Activar modo fluido", "Turn on smooth mode"), true);
    // A tap while ProjectionService.active is true does nothing. Otherwise ProjectionService.ask
    // starts the capture request, whose answer arrives in onActivityResult.
    smoothButton.setOnClickListener(v -> {
      if (ProjectionService.active) return;
      ProjectionService.ask(this);
    });
    stepSmooth.addView(smoothButton, wrap(dp(12)));

    // ---- step 3: battery --------------------------------------------------------
    // Without this, many phones close Quavevo in the background and censoring
    // stops without warning.
    LinearLayout stepBattery = step(page,
        "3",
        L.s("Que Android no la cierre", "Keep Android from closing it"),
        L.s(
            "Muchos m\u00f3viles cierran las apps en segundo plano para ahorrar bater\u00eda, y la censura se parar\u00eda sin avisar. Quita el ahorro de bater\u00eda a Quavevo; en Xiaomi, OPPO, realme y otras marcas, activa tambi\u00e9n su \u00abinicio autom\u00e1tico\u00bb.",
            "Many phones close background apps to save battery, and censoring would stop without warning. Remove battery optimisation for Quavevo; on Xiaomi, OPPO, realme and other brands, also turn on their \u201cautostart\u201d."));
    batteryBadge = (TextView) stepBattery.getTag();

    batteryButton = pill(L.s("Quitar ahorro de bater\u00eda", "Remove battery optimisation"), true);
    // A tap does nothing once the app is already exempt. The direct request names this package, so
    // the system asks about this app alone.
    batteryButton.setOnClickListener(v -> {
      if (batteryOk(this)) return;
      try {
        startActivity(new Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:" + getPackageName())));
      } catch (Exception e) {
        // Fall back to the battery optimisation list when the direct request can't be opened.
        startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
      }
    });
    stepBattery.addView(batteryButton, wrap(dp(12)));

    TextView autostart = pill(
        L.s("Inicio autom\u00e1tico (seg\u00fan la marca)", "Autostart (depends on brand)"),
        false);
    // The autostart button has no done state; openAutostart opens whatever screen it can find each
    // time.
    autostart.setOnClickListener(v -> openAutostart());
    stepBattery.addView(autostart, wrap(dp(10)));

    TextView done = pill(L.s("Listo", "Done"), false);
    // Finishing only closes this screen; steps already done stay done in the system settings.
    done.setOnClickListener(v -> finish());
    LinearLayout.LayoutParams dp2 = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    dp2.topMargin = dp(22);
    page.addView(done, dp2);

    // The cards are taller than many screens, so the page sits in a ScrollView.
    ScrollView scroll = new ScrollView(this);
    scroll.setBackgroundColor(MainActivity.BG);
    scroll.addView(page);
    // Padding the scroll view by the status and navigation bar heights keeps the title and the
    // Done button out from under the system bars.
    scroll.setOnApplyWindowInsetsListener((v, insets) -> {
      Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
      v.setPadding(0, bars.top, 0, bars.bottom);
      return insets;
    });
    setContentView(scroll);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // This runs again after the user comes back from any settings screen, so every badge and label
    // reflects what was changed there.
    boolean access = accessibilityOn(this);
    mark(accessibilityBadge, "1", access);
    accessibilityButton.setText(access
        ? L.s("Activado \u2713  (abrir Accesibilidad)", "On \u2713  (open Accessibility)")
        : L.s("Abrir Accesibilidad", "Open Accessibility"));
    // The "greyed out" hint is only shown while accessibility is still off.
    hint.setVisibility(access ? View.GONE : View.VISIBLE);

    // The smooth-mode step reads only the static ProjectionService.active flag; there is no system
    // setting to query for it.
    mark(smoothBadge, "2", ProjectionService.active);

    // batteryOk is called twice here, and each call queries PowerManager again.
    mark(batteryBadge, "3", batteryOk(this));
    batteryButton.setText(batteryOk(this)
        ? L.s("Ahorro de bater\u00eda quitado \u2713", "Battery optimisation removed \u2713")
        : L.s("Quitar ahorro de bater\u00eda", "Remove battery optimisation"));
    smoothButton.setText(ProjectionService.active
        ? L.s("Modo fluido activo \u2713", "Smooth mode on \u2713")
        : L.s("Activar modo fluido", "Turn on smooth mode"));
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The request-code and result checks all happen in projectionResult.
    projectionResult(this, requestCode, resultCode, data);
  }

  /**
   * The capture consent's result, for this screen and MainActivity. True when the service was
   * started.
   */
  static boolean projectionResult(Activity a, int requestCode, int resultCode, Intent data) {
    // Only a successful result for request code 77 with a non-null Intent goes on. For example,
    // requestCode 77 with RESULT_CANCELED returns false and starts nothing.
    if (requestCode != 77 || resultCode != RESULT_OK || data == null) return false;
    // The result code and the consent Intent go to the foreground service as the "code" and "data"
    // extras.
    a.startForegroundService(new Intent(a, ProjectionService.class)
        .putExtra("code", resultCode)
        .putExtra("data", data));
    // The notification request runs only after the service has been started.
    ProjectionService.askNotifications(a);
    return true;
  }

  /**
   * Reads the system list of enabled accessibility services, a colon-separated string of flattened
   * component names, and compares each entry with this app's CensorService component. A null
   * setting means no services are enabled, so the result is false. A malformed entry unflattens to
   * null, and equals(null) is false, so it is skipped instead of throwing. For example,
   * "a.b/.X:com.quavevo.app/.CensorService" matches on its second entry.
   */
  static boolean accessibilityOn(Context c) {
    String enabled = Settings.Secure.getString(
        c.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
    if (enabled == null) return false;
    ComponentName me = new ComponentName(c, CensorService.class);
    TextUtils.SimpleStringSplitter split = new TextUtils.SimpleStringSplitter(':');
    split.setString(enabled);
    for (String entry : split) {
      if (me.equals(ComponentName.unflattenFromString(entry))) return true;
    }
    return false;
  }

  /**
   * True only when this package is on the system's battery optimisation exemption list.
   */
  static boolean batteryOk(Context c) {
    return c.getSystemService(PowerManager.class)
        .isIgnoringBatteryOptimizations(c.getPackageName());
  }

  /**
   * Tries each vendor autostart activity in list order and stops at the first that opens. A
   * component that isn't installed or can't be launched makes startActivity throw, and that is
   * caught so the next entry is tried. The system app details page opens only when every entry has
   * failed.
   */
  private void openAutostart() {
    // Each brand hides its autostart screen in a different place. Try the known
    // ones; if none opens, fall back to the system app info page.
    String[][] known = {
        {"com.miui.securitycenter",
            "com.miui.permcenter.autostart.AutoStartManagementActivity"},
        {"com.coloros.safecenter",
            "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
        {"com.coloros.safecenter",
            "com.coloros.safecenter.startupapp.StartupAppListActivity"},
        {"com.oplus.safecenter",
            "com.oplus.safecenter.permission.startup.StartupAppListActivity"},
        {"com.vivo.permissionmanager",
            "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
        {"com.huawei.systemmanager",
            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
        {"com.samsung.android.lool",
            "com.samsung.android.sm.battery.ui.BatteryActivity"},
    };
    for (String[] target : known) {
      try {
        startActivity(new Intent().setComponent(new ComponentName(target[0], target[1])));
        return;
      } catch (Exception ignored) {
      }
    }
    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + getPackageName())));
  }

  /**
   * Repaints a step badge. When the step is done it becomes a filled accent oval with a tick;
   * otherwise it becomes a tile-coloured oval with a 2dp accent ring showing the step number. A
   * new drawable is made on each call, so nothing from the previous state carries over.
   */
  private void mark(TextView badge, String number, boolean done) {
    GradientDrawable bg = new GradientDrawable();
    bg.setShape(GradientDrawable.OVAL);
    bg.setColor(done ? MainActivity.ACCENT : MainActivity.TILE);
    if (!done) bg.setStroke(dp(2), MainActivity.ACCENT);
    badge.setBackground(bg);
    badge.setText(done ? "\u2713" : number);
    badge.setTextColor(done ? MainActivity.ACCENT_INK : MainActivity.ACCENT);
  }

  /**
   * Builds a rounded card with a number badge, a bold title and muted body text, adds it to the
   * page with a 14dp top margin, and returns it so the caller can append buttons and help. The
   * badge has no background until mark() runs in onResume.
   */
  private LinearLayout step(LinearLayout page, String number, String title, String body) {
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(16), dp(14), dp(16), dp(16));
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(MainActivity.CARD);
    bg.setCornerRadius(dp(14));
    bg.setStroke(1, MainActivity.LINE);
    card.setBackground(bg);

    LinearLayout row = new LinearLayout(this);
    row.setGravity(Gravity.CENTER_VERTICAL);
    TextView badge = text(number, 14, MainActivity.ACCENT_INK);
    badge.setTypeface(Typeface.DEFAULT_BOLD);
    badge.setGravity(Gravity.CENTER);
    row.addView(badge, new LinearLayout.LayoutParams(dp(28), dp(28)));
    TextView t = text(title, 16, MainActivity.TEXT);
    t.setTypeface(Typeface.DEFAULT_BOLD);
    t.setPadding(dp(10), 0, 0, 0);
    // Zero width with weight 1 gives the title all the row width left beside the 28dp badge, so
    // long titles wrap instead of pushing the badge out.
    row.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
    card.addView(row);

    TextView b = text(body, 13, MainActivity.MUTED);
    b.setPadding(0, dp(8), 0, 0);
    card.addView(b);
    // The tag is the only link from a card back to its badge; the callers read it right after this
    // returns.
    card.setTag(badge);

    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    cp.topMargin = dp(14);
    page.addView(card, cp);
    return card;
  }

  /**
   * Turns each string into a numbered line, counting from 1; for example two strings give "1.  …"
   * and "2.  …". With no arguments it returns an empty box that still has its top padding.
   */
  private LinearLayout howTo(String... lines) {
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(0, dp(10), 0, 0);
    for (int i = 0; i < lines.length; i++) {
      TextView t = text((i + 1) + ".  " + lines[i], 13, MainActivity.TEXT);
      t.setPadding(0, dp(3), 0, dp(3));
      box.addView(t);
    }
    return box;
  }

  /**
   * Creates an empty vertical panel with a translucent tinted fill and border; the caller adds its
   * contents.
   */
  private LinearLayout box() {
    LinearLayout l = new LinearLayout(this);
    l.setOrientation(LinearLayout.VERTICAL);
    l.setPadding(dp(12), dp(10), dp(12), dp(12));
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(Color.argb(16, 42, 212, 196));
    bg.setCornerRadius(dp(10));
    bg.setStroke(1, Color.argb(90, 42, 212, 196));
    l.setBackground(bg);
    return l;
  }

  /**
   * Makes a rounded button-like label. Strong pills get the accent fill with ACCENT_INK text;
   * others get the tile fill with normal text. Callers attach the click listener afterwards.
   */
  private TextView pill(String s, boolean strong) {
    TextView b = text(s, 14, strong ? MainActivity.ACCENT_INK : MainActivity.TEXT);
    b.setTypeface(Typeface.DEFAULT_BOLD);
    b.setGravity(Gravity.CENTER);
    b.setPadding(dp(18), dp(11), dp(18), dp(11));
    GradientDrawable bg = new GradientDrawable();
    bg.setCornerRadius(dp(22));
    bg.setColor(strong ? MainActivity.ACCENT : MainActivity.TILE);
    b.setBackground(bg);
    b.setClickable(true);
    return b;
  }

  /**
   * Width and height wrap the content, and only the top margin is set; for example, wrap(dp(12))
   * leaves a 12dp gap above the view.
   */
  private LinearLayout.LayoutParams wrap(int top) {
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    p.topMargin = top;
    return p;
  }

  /**
   * The size is in sp, so text grows with the user's system font scale.
   */
  private TextView text(String s, int sp, int color) {
    TextView t = new TextView(this);
    t.setText(s);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    t.setTextColor(color);
    return t;
  }

  /**
   * Converts density-independent pixels to pixels, rounding to the nearest whole pixel; at density
   * 2.75, dp(18) is 49.5, which rounds to 50.
   */
  private int dp(int v) {
    return Math.round(v * getResources().getDisplayMetrics().density);
  }
}
