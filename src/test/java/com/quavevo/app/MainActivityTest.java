package com.quavevo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private final Context ctx = RuntimeEnvironment.getApplication();

  @Before
  public void planCheckedJustNow() {
    // A plan check was just tried, so Plan.maybeRefresh starts no network check.
    Prefs.sp(ctx).edit().putLong("plan.triedAt", System.currentTimeMillis()).commit();
  }

  private static MainActivity open() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** The first view of the screen that matches, or null. */
  private static View find(View v, Predicate<View> p) {
    if (p.test(v)) return v;
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View f = find(((ViewGroup) v).getChildAt(i), p);
        if (f != null) return f;
      }
    return null;
  }

  /** The view whose text or content description is exactly s, or null. */
  private static View find(Activity a, String s) {
    return find(a.getWindow().getDecorView(), v -> v instanceof TextView
        && s.contentEquals(((TextView) v).getText()) || s.equals(String.valueOf(v.getContentDescription())));
  }

  private static EditText field(Activity a) {
    return (EditText) find(a.getWindow().getDecorView(), v -> v instanceof EditText);
  }

  private static void tap(Activity a, String s) {
    find(a, s).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static boolean on(Activity a, String s) {
    return ((CompoundButton) find(a, s)).isChecked();
  }

  /** Types into the latest dialog's field and presses its positive button. */
  private static void answer(String text) {
    AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) shadowOf(d).getView()).setText(text);
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void switchesOnTheScreenAreWhatTheServiceReads() {
    MainActivity a = open();
    assertTrue(Prefs.watches(ctx, "com.instagram.android"));
    tap(a, "Instagram");
    assertFalse(Prefs.watches(ctx, "com.instagram.android"));
    assertTrue(Prefs.watches(ctx, "com.reddit.frontpage"));

    // Zones: breasts (on by default) off, the female face (the first "Face") on.
    assertTrue(Prefs.wantedLabels(ctx).contains("FEMALE_BREAST_EXPOSED"));
    tap(a, "Breasts");
    tap(a, "Face");
    assertFalse(Prefs.wantedLabels(ctx).contains("FEMALE_BREAST_EXPOSED"));
    assertTrue(Prefs.wantedLabels(ctx).contains("FACE_FEMALE"));
    assertFalse(Prefs.wantedLabels(ctx).contains("FACE_MALE"));
    // The female and male "Butt" share one stored value: switching one shows both off.
    tap(a, "Butt");
    assertFalse(Prefs.wantedLabels(ctx).contains("BUTTOCKS_EXPOSED"));
    assertNull(find(a.getWindow().getDecorView(), v -> v instanceof CompoundButton
        && "Butt".contentEquals(((TextView) v).getText()) && ((CompoundButton) v).isChecked()));

    tap(a, "Censoring on");
    assertFalse(Prefs.enabled(ctx));
    assertFalse(Prefs.watches(ctx, "com.reddit.frontpage"));

    tap(a, "Reverse censoring (darkens everything but your choice)");
    assertTrue(Prefs.inverse(ctx));
    tap(a, "Low");
    assertEquals(Prefs.PERF_LOW, Prefs.perf(ctx));

    // The discreet icon swaps the two launcher aliases.
    tap(a, "Discreet icon (Notes)");
    assertTrue(Prefs.discreet(ctx));
    PackageManager pm = ctx.getPackageManager();
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        pm.getComponentEnabledSetting(new ComponentName(ctx, "com.quavevo.app.Launcher")));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        pm.getComponentEnabledSetting(new ComponentName(ctx, "com.quavevo.app.Discreet")));
  }

  @Test
  public void theLookChosenOnTheScreenIsWhatPrefsGive() throws Exception {
    MainActivity a = open();
    tap(a, "Emoji");
    tap(a, "#FF7AA8");
    tap(a, Prefs.EMOJIS[2]);
    tap(a, "Oval");
    tap(a, "Large");
    Censor.Look look = Prefs.look(ctx);
    assertEquals(Prefs.EFFECT_EMOJI, look.effect);
    assertEquals(0xFFFF7AA8, look.color);
    assertEquals(Prefs.EMOJIS[2], look.emoji);
    assertTrue(Prefs.oval(ctx));
    assertEquals(1.2f, Prefs.boxScale(ctx), 0f);

    // Colours only for the effects that use one; the text field only for text and words.
    tap(a, "Blur");
    assertNull(find(a, "#FF7AA8"));
    assertNull(field(a));
    tap(a, "Words");
    field(a).setText("no");
    assertEquals(Prefs.EFFECT_WORDS, Prefs.look(ctx).effect);
    assertEquals("no", Prefs.look(ctx).text);

    // Own image: the picked photo is copied to the file the look reads.
    tap(a, "Your image");
    tap(a, "Choose photo");
    Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
    File photo = new File(ctx.getCacheDir(), "photo.jpg");
    try (FileOutputStream out = new FileOutputStream(photo)) {
      Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    assertTrue(Prefs.censorImageAt(ctx) > 0);
    assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(Prefs.censorImageFile(ctx).toPath()));
  }

  @Test
  public void theTimeLockHoldsTheSwitchesUntilTheRightPassword() {
    MainActivity a = open();
    tap(a, "Lock");
    shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    shadowOf(Looper.getMainLooper()).idle();
    answer("secret");
    assertTrue(Lock.locked(ctx));
    // The end date follows the wall clock, which may pass a minute between drawing and reading.
    assertNotNull(find(a.getWindow().getDecorView(), v -> v instanceof TextView
        && ((TextView) v).getText().toString().startsWith("Censoring locked until ")));
    // After a restart on a phone without a boot counter, whose last boot ran an hour longer, the
    // week still ends when chosen.
    Prefs.sp(ctx).edit().putLong("lock.elapsed", SystemClock.elapsedRealtime() + 3_600_000).apply();
    assertTrue(Lock.remaining(ctx) <= 7 * 86_400_000L);

    // Turning off is refused and the switch goes back; turning on still works.
    tap(a, "Censoring on");
    tap(a, "Instagram");
    tap(a, "Breasts");
    assertTrue(on(a, "Censoring on") && on(a, "Instagram") && on(a, "Breasts"));
    assertTrue(Prefs.watches(ctx, "com.instagram.android"));
    assertTrue(Prefs.wantedLabels(ctx).contains("FEMALE_BREAST_EXPOSED"));
    tap(a, "Face");
    assertTrue(Prefs.wantedLabels(ctx).contains("FACE_FEMALE"));

    tap(a, "Unlock");
    answer("wrong");
    assertTrue(Lock.locked(ctx));
    tap(a, "Unlock");
    answer("secret");
    assertFalse(Lock.locked(ctx));
    tap(a, "Instagram");
    assertFalse(Prefs.watches(ctx, "com.instagram.android"));
  }

  @Test
  public void aBlockedPlanShowsItsReasonAndTheUpdatePage() {
    // The stored minimum version is above the manifest's versionCode 35.
    Prefs.sp(ctx).edit().putLong("plan.minVersion", 36).commit();
    MainActivity a = open();
    assertNotNull(find(a, Plan.blockedReason(ctx)));
    tap(a, "Update");
    Intent view = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Plan.updatePage(ctx), view.getDataString());
  }

  @Test
  public void smoothModeAsksAndACancelResetsTheSwitch() {
    MainActivity a = open();
    tap(a, "Smooth mode");
    assertTrue(on(a, "Smooth mode"));
    AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(on(a, "Smooth mode"));
    assertFalse(Prefs.fluidWanted(ctx));

    // A granted capture starts the service with the consent.
    a.onActivityResult(77, Activity.RESULT_OK, new Intent());
    Intent started = shadowOf(a).getNextStartedService();
    assertEquals(ProjectionService.class.getName(), started.getComponent().getClassName());
    assertTrue(started.hasExtra("data"));

    // The service's notification opens the screen with "askFluid": it asks straight away.
    Robolectric.buildActivity(MainActivity.class,
        new Intent(ctx, MainActivity.class).putExtra("askFluid", true)).setup();
    AlertDialog asked = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(asked.isShowing());
    assertEquals("Before you continue", shadowOf(asked).getTitle().toString());
  }
}
