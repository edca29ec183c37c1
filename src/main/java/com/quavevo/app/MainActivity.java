/*
 * Builds the settings screen in code and keeps it in step with the stored preferences. On each
 * resume it refreshes the plan, rebuilds the page through render, and then asks for the device
 * credential if app lock is on and this visit is not yet confirmed. Each control writes its value
 * through Prefs, and pill choices and some switches call render again so the page shows what was
 * stored. onActivityResult handles three kinds of result: a screen-capture grant through
 * SetupActivity.projectionResult, the credential check, and a picked censor photo. The confirmed
 * and starting flags, and the fluid switch from the latest render, carry state between these
 * callbacks.
 */
package com.quavevo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;

/**
 * The main screen: every setting of Quavevo, the time lock and the plan. The page is rebuilt from
 * the stored preferences on each resume and after each choice, so it always shows what is stored.
 */
public final class MainActivity extends Activity {

  /**
   * Opaque ARGB palette colours: the alpha byte is FF in each one.
   */
  static final int BG = 0xFF0E1116, TEXT = 0xFFEDEFF3, MUTED = 0xFF9AA3AF, ACCENT = 0xFF2AD4C4,
      ACCENT_INK = 0xFF04201D, TILE = 0xFF1C222B, CARD = 0xFF151A21, LINE = 0xFF262D38;

  /**
   * Request codes that onActivityResult uses to tell the credential check and the photo pick
   * apart.
   */
  private static final int PICK_IMAGE = 78, CONFIRM = 79;
  /**
   * Stored box scales, indexed by the Size pills: 0 is Normal at 1.0, 1 is Large at 1.2, 2 is
   * Extra large at 1.4. The chosen pill is found by exact float equality, so a stored scale
   * outside this list highlights no pill.
   */
  private static final float[] SCALES = {1f, 1.2f, 1.4f};
  /**
   * Stored performance levels, in the same order as the five Performance labels in render.
   */
  private static final int[] PERFS = {
      Prefs.PERF_AUTO, Prefs.PERF_LOW, Prefs.PERF_MEDIUM, Prefs.PERF_HIGH, Prefs.PERF_ULTRA};

  /**
   * Vertical container created once in onCreate, which render empties and refills.
   */
  private LinearLayout page;
  /**
   * Smooth mode switch from the most recent render. Each render replaces it, and fluidCancelled
   * reads it.
   */
  private Switch fluid;
  // True once the device credential was given (or app lock is off) since the person last left.
  private boolean confirmed;
  // True between a granted capture and the next pause: the service starts after this resume, so
  // the switch stays on until ProjectionService.active can say so.
  private boolean starting;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setStatusBarColor(BG);
    getWindow().setNavigationBarColor(BG);

    page = new LinearLayout(this);
    page.setOrientation(LinearLayout.VERTICAL);
    page.setPadding(dp(18), dp(18), dp(18), dp(24));
    page.setBackgroundColor(BG);

    ScrollView scroll = new ScrollView(this);
    scroll.setBackgroundColor(BG);
    // ScrollView takes a single child, so every card goes into page rather than into the scroll
    // view.
    scroll.addView(page);
    // Same as SetupActivity: the bars' insets become padding and are passed on unchanged.
    scroll.setOnApplyWindowInsetsListener((v, insets) -> {
      Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
      v.setPadding(0, bars.top, 0, bars.bottom);
      return insets;
    });
    setContentView(scroll);
    // The service's notification opens this screen with "askFluid" to move smooth mode to the app
    // now in front.
    if (getIntent().getBooleanExtra("askFluid", false)) ProjectionService.ask(this);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // An intent delivered to this screen while it already exists arrives here instead of onCreate,
    // so the askFluid check is repeated.
    if (intent.getBooleanExtra("askFluid", false)) ProjectionService.ask(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs before render so that the header message and the blocked card read whatever plan state
    // this call leaves.
    Plan.maybeRefresh(this);
    // The page is built before the credential check, so it already stands behind the confirmation
    // screen.
    render();
    // A new instance starts with confirmed false, so it asks on its first resume. After that, only
    // onUserLeaveHint clears the flag.
    if (!confirmed && Prefs.appLock(this)) {
      // Null means the device has no secure lock, so there is nothing to ask.
      Intent ask = getSystemService(KeyguardManager.class).createConfirmDeviceCredentialIntent(
          getString(R.string.app_name), L.s("Desbloquea para ver los ajustes", "Unlock to see the settings"));
      if (ask != null) {
        // Returns without setting confirmed. The result reaches onActivityResult before the next
        // onResume, so a success sets confirmed first and the question is not asked in a loop.
        startActivityForResult(ask, CONFIRM);
        return;
      }
    }
    // Reached when app lock is off, the device has no secure lock, or this visit was already
    // confirmed.
    confirmed = true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Clears starting so that later renders show the switch only from ProjectionService.active.
    starting = false;
  }

  /** Home or recents: the next return asks for the credential again. */
  @Override
  protected void onUserLeaveHint() {
    super.onUserLeaveHint();
    confirmed = false;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Every result goes through projectionResult first, whatever its request code, and starting
    // takes its return value.
    starting = SetupActivity.projectionResult(this, requestCode, resultCode, data);
    if (requestCode == CONFIRM) {
      // Any result other than OK, such as a cancel, closes the screen so the settings stay hidden.
      if (resultCode == RESULT_OK) confirmed = true;
      else finish();
    }
    // Only a successful pick that carries a Uri goes on to the copy.
    if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) return;
    // The picked file is copied as it is; Prefs.censorImage decodes whatever format it holds.
    try (InputStream in = getContentResolver().openInputStream(data.getData());
         OutputStream out = new FileOutputStream(Prefs.censorImageFile(this))) {
      in.transferTo(out);
      // Runs only after the whole stream has been copied. A read or write failure skips it and
      // shows the toast instead.
      Prefs.touchCensorImage(this);
    } catch (Exception e) {
      say(L.s("No se ha podido leer esa foto.", "That photo couldn\u2019t be read."));
    }
  }

  /** Called by ProjectionService.ask when the person cancels: the switch shows the real state. */
  void fluidCancelled() {
    // Sets the switch back to the service's actual state, so a cancelled request does not leave it
    // shown as on.
    fluid.setChecked(ProjectionService.active);
  }

  private void render() {
    // Removes every view so that each control below is rebuilt with its state read fresh from
    // Prefs.
    page.removeAllViews();

    // ---- header: logo, name, plan -----------------------------------------------
    LinearLayout head = new LinearLayout(this);
    head.setGravity(Gravity.CENTER_VERTICAL);
    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.logo);
    head.addView(logo, new LinearLayout.LayoutParams(dp(40), dp(40)));
    TextView name = text(getString(R.string.app_name), 24, TEXT);
    name.setTypeface(Typeface.DEFAULT_BOLD);
    name.setPadding(dp(12), 0, 0, 0);
    head.addView(name);
    page.addView(head);
    TextView plan = text(Plan.message(this), 14, MUTED);
    plan.setPadding(0, dp(6), 0, 0);
    page.addView(plan);
    String reason = Plan.blockedReason(this);
    // The stop card appears only when Plan gives a reason. Its button opens the update page in a
    // viewer.
    if (reason != null) {
      LinearLayout blocked = card(L.s("La censura est\u00e1 parada", "Censoring is stopped"));
      blocked.addView(text(reason, 14, TEXT));
      TextView update = pill(L.s("Actualizar", "Update"), true);
      update.setOnClickListener(v -> startActivity(
          new Intent(Intent.ACTION_VIEW, Uri.parse(Plan.updatePage(this)))));
      blocked.addView(update, wrap(dp(12)));
    }

    // ---- censoring, smooth mode, setup and export -------------------------------
    LinearLayout main = card(L.s("Censura", "Censoring"));
    // Held, so it cannot be switched off while the time lock runs.
    toggle(main, 0, L.s("Censura activada", "Censoring on"), Prefs.enabled(this), true,
        v -> Prefs.setEnabled(this, v));
    // Shown on while the service is active or while a capture grant has just come back and the
    // service has not started yet.
    fluid = toggle(main, 0, L.s("Modo fluido", "Smooth mode"), ProjectionService.active || starting,
        false, v -> {
          if (v) {
            // Nothing is stored here. If the person cancels, ProjectionService.ask calls
            // fluidCancelled to turn the switch back.
            ProjectionService.ask(this);
            return;
          }
          stopService(new Intent(this, ProjectionService.class));
          Prefs.setFluidWanted(this, false);
        });
    // The chosen test is always false, so both buttons are drawn unfilled in one row of two. Index
    // 0 opens setup and 1 opens export.
    choices(main, new String[]{L.s("Configuraci\u00f3n guiada", "Guided setup"),
            L.s("Exportar censurado", "Export censored")}, null, i -> false, 2,
        i -> startActivity(new Intent(this, i == 0 ? SetupActivity.class : ExportActivity.class)));

    // ---- time lock --------------------------------------------------------------
    LinearLayout lock = card(L.s("Candado", "Time lock"));
    // While locked, an unlock pill appears only if a password was set. Without one, the lock has
    // to run out.
    if (Lock.locked(this)) {
      lock.addView(text(until(), 13, MUTED));
      if (Lock.hasPassword(this)) {
        TextView unlock = pill(L.s("Desbloquear", "Unlock"), false);
        unlock.setOnClickListener(v -> password(L.s("Contrase\u00f1a", "Password"),
            L.s("Desbloquear", "Unlock"), pw -> {
              // A correct password redraws the page into its unlocked form. A wrong one only shows
              // a toast.
              if (Lock.unlock(this, pw)) render();
              else say(L.s("Contrase\u00f1a incorrecta: sigue bloqueada.", "Wrong password: it stays locked."));
            }));
        lock.addView(unlock, wrap(dp(12)));
      }
    } else {
      lock.addView(text(L.s(
          "Deja la censura encendida un tiempo: hasta que acabe no podr\u00e1s apagarla ni quitar apps o zonas.",
          "Keep censoring on for a while: until it ends you can\u2019t turn it off or remove apps or zones."),
          13, MUTED));
      TextView start = pill(L.s("Bloquear", "Lock"), true);
      // Dialog item i selects Lock.PERIODS[i], so Lock.names() must list the periods in that same
      // order.
      start.setOnClickListener(v -> new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
          .setTitle(L.s("\u00bfCu\u00e1nto tiempo?", "For how long?"))
          .setItems(Lock.names(), (d, i) -> password(
              L.s("Contrase\u00f1a para poder desbloquear antes (opcional)", "Password to unlock early (optional)"),
              L.s("Bloquear", "Lock"), pw -> {
                // Only the dialog's positive button reaches this point, so cancelling the password
                // dialog leaves censoring unlocked.
                Lock.lock(this, Lock.PERIODS[i], pw);
                render();
              }))
          .show());
      lock.addView(start, wrap(dp(12)));
    }

    // ---- apps and zones ---------------------------------------------------------
    LinearLayout apps = card(L.s("Apps", "Apps"));
    for (Prefs.App a : Prefs.APPS)
      toggle(apps, 0, a.name, Prefs.appOn(this, a), true, v -> Prefs.setAppOn(this, a, v));
    LinearLayout zones = card(L.s("Zonas", "Zones"));
    // Two passes over the zones, women first and then men, so each zone appears once under its own
    // heading.
    for (boolean female : new boolean[]{true, false}) {
      sub(zones, female ? L.s("Mujer", "Women") : L.s("Hombre", "Men"));
      for (Prefs.Zone z : Prefs.ZONES) {
        if (z.female != female) continue;
        // Some zones share a stored value, so the page is redrawn to show both.
        toggle(zones, z.icon, z.name(), Prefs.zoneOn(this, z), true, v -> {
          Prefs.setZoneOn(this, z, v);
          render();
        });
      }
    }

    // ---- look ---------------------------------------------------------------------
    LinearLayout look = card(L.s("Estilo", "Look"));
    // Read once here. The colour, emoji, text and photo sections below depend on it.
    int effect = Prefs.effect(this);
    // Each label's index is its effect constant. At three per row, the 25 names fill eight rows
    // and a ninth row with one pill.
    choices(look, effectNames(), null, i -> i == effect, 3, i -> Prefs.setEffect(this, i));
    if (Prefs.usesColor(effect)) {
      sub(look, L.s("Color", "Colour"));
      int color = Prefs.boxColor(this);
      // Colour swatches with no labels, six to a row. The stored colour gets the check mark.
      choices(look, null, Prefs.BOX_COLORS, i -> Prefs.BOX_COLORS[i] == color, 6,
          i -> Prefs.setBoxColor(this, Prefs.BOX_COLORS[i]));
    }
    if (effect == Prefs.EFFECT_EMOJI) {
      String emoji = Prefs.emoji(this);
      choices(look, Prefs.EMOJIS, null, i -> Prefs.EMOJIS[i].equals(emoji), 6,
          i -> Prefs.setEmoji(this, Prefs.EMOJIS[i]));
    }
    if (effect == Prefs.EFFECT_TEXT || effect == Prefs.EFFECT_WORDS) {
      EditText words = new EditText(this);
      words.setText(Prefs.censorText(this));
      words.setHint(L.s("Tu texto", "Your text"));
      words.setTextColor(TEXT);
      words.setHintTextColor(MUTED);
      words.addTextChangedListener(new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
        @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
        // Stores each edit without a render: a render would replace this field and take the cursor
        // out of it.
        @Override public void afterTextChanged(Editable s) {
          Prefs.setCensorText(MainActivity.this, s.toString());
        }
      });
      look.addView(words, full(dp(8)));
    }
    if (effect == Prefs.EFFECT_IMAGE) {
      TextView photo = pill(L.s("Elegir foto", "Choose photo"), false);
      // Same pickers as ExportActivity: the system photo picker, else GET_CONTENT.
      photo.setOnClickListener(v -> {
        try {
          // Uses the system photo picker. Where no activity handles it, starting it throws and the
          // GET_CONTENT picker is used instead.
          startActivityForResult(new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*"), PICK_IMAGE);
        } catch (Exception e) {
          startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
        }
      });
      look.addView(photo, wrap(dp(10)));
    }
    sub(look, L.s("Forma", "Shape"));
    boolean oval = Prefs.oval(this);
    choices(look, new String[]{L.s("Rect\u00e1ngulo", "Rectangle"), L.s("\u00d3valo", "Oval")}, null,
        i -> (i == 1) == oval, 2, i -> Prefs.setOval(this, i == 1));
    sub(look, L.s("Tama\u00f1o", "Size"));
    float scale = Prefs.boxScale(this);
    choices(look, new String[]{L.s("Normal", "Normal"), L.s("Grande", "Large"), L.s("Muy grande", "Extra large")},
        null, i -> SCALES[i] == scale, 3, i -> Prefs.setBoxScale(this, SCALES[i]));

    // ---- reverse censoring and performance ------------------------------------------
    LinearLayout more = card(L.s("Avanzado", "Advanced"));
    toggle(more, 0, L.s("Censura inversa (oscurece todo menos lo elegido)",
            "Reverse censoring (darkens everything but your choice)"),
        Prefs.inverse(this), false, v -> Prefs.setInverse(this, v));
    sub(more, L.s("Oscuridad de la censura inversa", "Reverse censoring darkness"));
    SeekBar level = new SeekBar(this);
    // Darkness level from 30 to 100. The listener is attached after setProgress, so showing the
    // stored value does not write it back.
    level.setMin(30);
    level.setMax(100);
    level.setProgress(Prefs.inverseLevel(this));
    level.setProgressTintList(ColorStateList.valueOf(ACCENT));
    level.setThumbTintList(ColorStateList.valueOf(ACCENT));
    level.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
        // Stores every step while dragging and does not redraw, so the bar stays under the finger.
        Prefs.setInverseLevel(MainActivity.this, p);
      }
      @Override public void onStartTrackingTouch(SeekBar s) {}
      @Override public void onStopTrackingTouch(SeekBar s) {}
    });
    more.addView(level);
    sub(more, L.s("Rendimiento (m\u00e1s alto tapa antes y gasta m\u00e1s bater\u00eda)",
        "Performance (higher covers sooner and uses more battery)"));
    int perf = Prefs.perf(this);
    // Five levels at three per row give one full row and a second row of two.
    choices(more, new String[]{L.s("Auto", "Auto"), L.s("Bajo", "Low"), L.s("Medio", "Medium"),
            L.s("Alto", "High"), L.s("Ultra", "Ultra")}, null, i -> PERFS[i] == perf, 3,
        i -> Prefs.setPerf(this, PERFS[i]));

    // ---- privacy --------------------------------------------------------------------
    LinearLayout privacy = card(L.s("Privacidad", "Privacy"));
    // Not held, like the other switches in the Advanced and Privacy cards.
    toggle(privacy, 0, L.s("Icono discreto", "Discreet icon") + " (" + getString(R.string.discreet_name) + ")",
        Prefs.discreet(this), false, v -> {
          Prefs.setDiscreet(this, v);
          // The launcher shows whichever alias is enabled.
          PackageManager pm = getPackageManager();
          // The two aliases are set opposite ways, so exactly one of them is enabled.
          // DONT_KILL_APP keeps the running process alive.
          pm.setComponentEnabledSetting(new ComponentName(this, "com.quavevo.app.Launcher"),
              v ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
              PackageManager.DONT_KILL_APP);
          pm.setComponentEnabledSetting(new ComponentName(this, "com.quavevo.app.Discreet"),
              v ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
              PackageManager.DONT_KILL_APP);
        });
    toggle(privacy, 0, L.s("Pedir el desbloqueo del m\u00f3vil al abrir", "Ask for the phone\u2019s unlock when opening"),
        Prefs.appLock(this), false, v -> Prefs.setAppLock(this, v));
  }

  /** Effect names, indexed by the Prefs.EFFECT_* constants. */
  private static String[] effectNames() {
    // The order must match the Prefs.EFFECT_* values, because render uses the effect value as the
    // array index.
    return new String[]{L.s("Negro", "Black"), L.s("P\u00edxeles", "Pixels"), L.s("Desenfoque", "Blur"),
        L.s("Emoji", "Emoji"), L.s("Est\u00e1tica", "Static"), L.s("Glitch", "Glitch"),
        L.s("Terminal", "Terminal"), L.s("Cinta", "Tape"), L.s("Peligro", "Hazard"), L.s("Error", "Error"),
        L.s("Corazones", "Hearts"), L.s("Texto", "Text"), L.s("Sello", "Stamp"), L.s("Arco\u00edris", "Rainbow"),
        L.s("Cuadros", "Checker"), L.s("Sin se\u00f1al", "No signal"), L.s("Estrellas", "Stars"),
        L.s("Burbujas", "Bubbles"), L.s("Esmerilado", "Frosted"), L.s("Negativo", "Negative"),
        L.s("Cargando", "Loading"), L.s("Tu imagen", "Your image"), L.s("P\u00edxeles grandes", "Big pixels"),
        L.s("Garabato", "Scribble"), L.s("Palabras", "Words")};
  }

  private String until() {
    return L.s("Censura bloqueada hasta el ", "Censoring locked until ") + Lock.untilText(this);
  }

  /**
   * A labelled switch. A held switch cannot be turned off while the time lock runs: the attempt
   * is undone and explained.
   */
  private Switch toggle(LinearLayout card, int icon, String label, boolean on, boolean held,
                        Consumer<Boolean> set) {
    Switch s = new Switch(this);
    s.setText(label);
    s.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    s.setTextColor(TEXT);
    s.setChecked(on);
    // An icon of 0 means no icon. Otherwise the drawable is sized to 28 dp and placed at the start
    // of the text.
    if (icon != 0) {
      Drawable d = getDrawable(icon);
      d.setBounds(0, 0, dp(28), dp(28));
      s.setCompoundDrawablesRelative(d, null, null, null);
      s.setCompoundDrawablePadding(dp(10));
    }
    // Attached after setChecked(on), so the switch's initial state does not call set.
    s.setOnCheckedChangeListener((b, v) -> {
      // Only switching off a held switch under the lock is refused. Switching it on always passes.
      if (!v && held && Lock.locked(this)) {
        say(until());
        // This re-enters the listener with v true, which passes the check and calls set with true.
        b.setChecked(true);
        return;
      }
      set.accept(v);
    });
    card.addView(s, full(dp(8)));
    return s;
  }

  /**
   * Rows of equal pills, perRow to a row; the chosen ones are filled with the accent. With colors,
   * each pill is a swatch of its colour and the chosen one carries a check. A tap stores the
   * choice and redraws the page.
   */
  private void choices(LinearLayout card, String[] labels, int[] colors, IntPredicate chosen, int perRow,
                       IntConsumer pick) {
    LinearLayout row = null;
    // The count comes from colors when those are given, otherwise from labels, so at least one of
    // the two must be non-null.
    int n = colors == null ? labels.length : colors.length;
    for (int i = 0; i < n; i++) {
      if (i % perRow == 0) {
        row = new LinearLayout(this);
        // The weight sum stays at perRow even for a short last row, so pills keep the same width.
        // For example, a last row with two of three pills leaves a third of the row empty.
        row.setWeightSum(perRow);
        card.addView(row, full(dp(8)));
      }
      // Swatches carry no label: only the chosen one shows a check mark.
      TextView p = pill(colors == null ? labels[i] : chosen.test(i) ? "\u2713" : "", chosen.test(i));
      p.setPadding(dp(4), dp(10), dp(4), dp(10));
      if (colors != null) {
        ((GradientDrawable) p.getBackground()).setColor(colors[i]);
        // Light swatches, with luminance above 0.5, get the dark background colour for their check
        // mark so it stays readable.
        p.setTextColor(Color.luminance(colors[i]) > 0.5f ? BG : TEXT);
        // The RGB part as hex, so 0xFFFF0000 reads as #FF0000.
        p.setContentDescription(String.format("#%06X", colors[i] & 0xFFFFFF));
      }
      // Copied into a final local because the lambda cannot capture the loop variable.
      int k = i;
      p.setOnClickListener(v -> {
        pick.accept(k);
        // Redraws after the pick so the filled pill moves to the new choice.
        render();
      });
      // Zero width with weight 1, so each pill takes an equal share of the row.
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
      lp.setMargins(dp(3), 0, dp(3), 0);
      row.addView(p, lp);
    }
  }

  /** A dialog with one hidden text field; the button hands its text on. */
  private void password(String title, String button, Consumer<String> then) {
    EditText field = new EditText(this);
    field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
        .setTitle(title)
        .setView(field)
        .setPositiveButton(button, (d, w) -> then.accept(field.getText().toString()))
        .setNegativeButton(L.s("Cancelar", "Cancel"), null)
        .show();
  }

  private void say(String s) {
    Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
  }

  /** A card added to the page, titled; callers append their rows to it. */
  private LinearLayout card(String title) {
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(16), dp(14), dp(16), dp(16));
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(CARD);
    bg.setCornerRadius(dp(14));
    // The stroke width is 1 raw pixel, not converted to dp.
    bg.setStroke(1, LINE);
    card.setBackground(bg);
    TextView t = text(title, 16, TEXT);
    t.setTypeface(Typeface.DEFAULT_BOLD);
    card.addView(t);
    // Each card adds itself to the page, so cards appear in the order render creates them.
    page.addView(card, full(dp(14)));
    return card;
  }

  private void sub(LinearLayout card, String s) {
    TextView t = text(s, 13, MUTED);
    t.setPadding(0, dp(12), 0, 0);
    card.addView(t);
  }

  private TextView pill(String s, boolean strong) {
    TextView b = text(s, 14, strong ? ACCENT_INK : TEXT);
    b.setTypeface(Typeface.DEFAULT_BOLD);
    b.setGravity(Gravity.CENTER);
    b.setPadding(dp(18), dp(11), dp(18), dp(11));
    GradientDrawable bg = new GradientDrawable();
    bg.setCornerRadius(dp(22));
    // Strong pills use the accent fill with dark ink text, and others use the tile colour with
    // light text.
    bg.setColor(strong ? ACCENT : TILE);
    b.setBackground(bg);
    b.setClickable(true);
    return b;
  }

  private LinearLayout.LayoutParams wrap(int top) {
    return params(ViewGroup.LayoutParams.WRAP_CONTENT, top);
  }

  private LinearLayout.LayoutParams full(int top) {
    return params(ViewGroup.LayoutParams.MATCH_PARENT, top);
  }

  private LinearLayout.LayoutParams params(int width, int top) {
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    p.topMargin = top;
    return p;
  }

  private TextView text(String s, int sp, int color) {
    TextView t = new TextView(this);
    t.setText(s);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    t.setTextColor(color);
    return t;
  }

  private int dp(int v) {
    // Converts dp to pixels with rounding. For example, at density 2.75, dp(18) is round(49.5),
    // which gives 50.
    return Math.round(v * getResources().getDisplayMetrics().density);
  }
}
