/*
 * Shows and edits the voice settings: microphone gain, noise reduction and its strength,
 * join/leave cues, and a link to the active voice server. Gain, noise and strength are held in
 * fields and written to Prefs only when Save is tapped, and `dirty()` compares them with the
 * stored values to enable or dim the Save button. `build` creates the controls from those fields,
 * so `rebuild()` after Restore defaults shows the new values. `onShow` checks whether the active
 * server changed while this screen was hidden and redraws if so.
 */
package id.my.vertasplay.app.voice;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import id.my.vertasplay.app.VoiceCues;
import id.my.vertasplay.app.VoiceService;
import id.my.vertasplay.app.core.Prefs;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

/**
 * Voice settings: microphone gain, noise reduction, join/leave cues and the active voice server,
 * each control with an info button that explains it.
 */
public class VoiceSettingsScreen extends Screen {
  static {
    // Entries come in threes: a key followed by two texts, and `t(...)` looks them up by that key.
    Strings.addAll(
        "vset.eyebrow", "Vertas Play / Pengaturan",         "Vertas Play / Settings",
        "Atur suaramu.", "Atur suaramu.",                   "Make your voice sound right.",
        "vset.sub",     "Sesuaikan mikrofon agar obrolan tetap nyaman.",
                        "Adjust your microphone for clear, comfortable conversations.",
        "Volume mikrofon", "Volume mikrofon",               "Microphone volume",
        "vset.gain",    "Atur penguatan suara dari mikrofonmu.",
                        "Adjust your microphone gain.",
        "Aktifkan reduksi noise", "Aktifkan reduksi noise", "Enable noise reduction",
        "vset.noise",   "Mengurangi suara latar saat mikrofon digunakan.",
                        "Reduce background sound while using your microphone.",
        "Sensitivitas noise", "Sensitivitas noise",         "Noise sensitivity",
        "vset.strength","Sesuaikan penyaringan dengan kondisi ruanganmu.",
                        "Adjust filtering to match your surroundings.",
        "Simpan pengaturan", "Simpan pengaturan",           "Save settings",
        "Kembalikan default", "Kembalikan default",         "Restore defaults",
        "vset.saved",   "Pengaturan suara tersimpan.",      "Voice settings saved.",
        "Suara masuk & keluar ruang", "Suara masuk & keluar ruang", "Join & leave sounds",
        "vset.cues",    "Nada singkat saat kamu atau anggota lain masuk/keluar ruang voice.",
                        "A short tone when you or another member joins or leaves a voice room.",
        "Dengarkan contoh", "Dengarkan contoh",             "Play a sample",
        "vsv.title",    "Server voice",                     "Voice server",
        "Reduksi noise", "Reduksi noise",                   "Noise reduction",
        "Penjelasan",   "Penjelasan",                       "Explanation",
        "vset.gain.i",  "Seberapa keras suaramu terdengar oleh orang lain. 100% = normal. Perubahan berlaku setelah kamu menekan Simpan.",
                        "How loud others hear you. 100% = normal. Changes apply after you tap Save.",
        "vset.noise.i", "Meredam suara latar (kipas, motor, keramaian) saat kamu berbicara.",
                        "Reduces background noise (fans, traffic, crowds) while you talk.",
        "vset.strength.i", "Makin tinggi, makin banyak suara latar yang disaring. Terlalu tinggi bisa membuat suaramu terpotong-potong.",
                        "Higher filters more background noise. Too high can make your voice choppy.",
        "vset.cues.i",  "Nada singkat saat kamu atau anggota lain masuk/keluar ruang voice. Tekan ikon speaker untuk mendengar contohnya.",
                        "A short tone when you or others join or leave a voice room. Tap the speaker icon to hear it.");

  }

  /**
   * Read from Prefs once, when the screen is created. Rebuilds keep the edited values instead of
   * rereading the stored ones.
   */
  private int gain = Prefs.gain();
  private boolean noise = Prefs.noise();
  private int strength = Prefs.strength();
  private Ui.Btn saveBtn;
  /**
   * Set by Restore defaults so Save stays enabled even when the defaults equal the stored values.
   */
  private boolean keepDirty;

  /**
   * The Save button is created after every control, so `dirty()` calls from listeners return early
   * until `saveBtn` exists.
   */
  @Override protected View build(Context ctx) {
    LinearLayout page = root(ctx);
    LinearLayout c = Ui.scaffold(this, page, t("Pengaturan Voice"), true);

    // Active voice server → picker.
    VoiceServers.Server sv = VoiceServers.active();
    // Kept for `onShow`, which compares it with the current active server.
    srvSig = sv.id + sv.host + sv.port;
    LinearLayout srvRow = Ui.listRow(ctx, "globe", t("vsv.title"),
        sv.name + " \u00b7 " + sv.host + ":" + sv.port, null,
        () -> open("voice/servers"));
    srvRow.setPadding(0, Ui.dp(4), 0, Ui.dp(4));
    c.addView(srvRow);
    c.addView(Ui.space(ctx, 10));

    // Gain slider.
    slider(ctx, c, t("Volume mikrofon"), t("vset.gain.i"), 200, gain, v -> { gain = v; dirty(); });
    c.addView(Ui.space(ctx, 18));

    // Noise reduction toggle; dims the strength slider when off.
    final LinearLayout[] strengthBox = new LinearLayout[1];
    // The strength box is created after this toggle, so the lambda reaches it through a
    // one-element array and checks it for null.
    toggle(ctx, c, t("Reduksi noise"), t("vset.noise.i"), noise, on -> {
      noise = on;
      if (strengthBox[0] != null) strengthBox[0].setAlpha(on ? 1f : 0.4f);
      dirty();
    });
    c.addView(Ui.space(ctx, 18));

    // Strength slider.
    strengthBox[0] = Ui.col(ctx);
    // Range 0..100; the gain slider above uses 0..200, where 100 means normal.
    slider(ctx, strengthBox[0], t("Sensitivitas noise"), t("vset.strength.i"), 100, strength, v -> {
      strength = v;
      dirty();
    });
    // Also applied here, because the toggle's listener does not run for the initial value.
    strengthBox[0].setAlpha(noise ? 1f : 0.4f);
    c.addView(strengthBox[0]);
    c.addView(Ui.space(ctx, 18));

    // Join/leave cues; turning them on plays the join tone.
    toggle(ctx, c, t("Suara masuk & keluar ruang"), t("vset.cues.i"),
        VoiceCues.enabled(), on -> {
          // The cue setting is stored immediately rather than waiting for Save, so it never
          // affects the Save button.
          Prefs.putBool("voice_cues", on);
          if (on) VoiceCues.preview(1);
        })
      // Sample button placed after the info button: plays the join tone, then the leave tone.
      .addView(Ui.iconButton(ctx, "volume", t("Dengarkan contoh"), () -> {
        // Index 2 places the button after the label (0) and info button (1), ahead of the spacer
        // and the switch.
        VoiceCues.preview(1);
        // The 900 ms delay spaces the leave tone after the join tone.
        Ui.later(900L, () -> VoiceCues.preview(2));
      }), 2);

    saveBtn = Ui.primary(ctx, t("Simpan pengaturan"), () -> {
      save(gain, noise, strength);
      Ui.snack(t("vset.saved"));
      close();
    });
    Ui.add(c, saveBtn, 30);

    Ui.add(c, Ui.flat(ctx, t("Kembalikan default"), () -> {
      // Only the fields change here. Nothing is saved until the user taps Save.
      gain = 100; noise = true; strength = 35;
      keepDirty = true;
      rebuild();
    }), 6);

    // Sets the button's starting state now that `saveBtn` exists. With unchanged values it starts
    // disabled at 0.45 alpha.
    dirty();
    String diag = VoiceService.state().problem;
    // The diagnostic line appears only when the service reports a non-empty problem.
    if (diag != null && !diag.isEmpty()) Ui.add(c, Ui.small(ctx, "Diagnostik: " + diag), 18);
    return page;
  }

  private void dirty() {
    if (saveBtn == null) return;
    // Any difference from the stored values enables Save. For example, gain 120 against a stored
    // 100 gives true.
    boolean d = keepDirty || gain != Prefs.gain() || noise != Prefs.noise()
        || strength != Prefs.strength();
    saveBtn.setEnabled(d);
    saveBtn.setAlpha(d ? 1f : 0.45f);
  }

  // id+host+port of the server shown — when the active one changes under us, redraw.
  private String srvSig = "";

  /** A labelled switch row with an info button. */
  private LinearLayout toggle(Context ctx, LinearLayout parent, String label, String info,
      boolean value, BoolSet set) {
    LinearLayout row = Ui.row(ctx);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.addView(Ui.h3(ctx, label));
    row.addView(infoButton(ctx, label, info), Ui.lp(Ui.dp(36), Ui.dp(36)));
    // The weight-1 spacer takes the free width and pushes the switch to the right edge.
    row.addView(new android.view.View(ctx),
        new LinearLayout.LayoutParams(0, 0, 1));
    Switch sw = new Switch(ctx);
    sw.setChecked(value);
    // The listener is attached after `setChecked`, so setting the initial value does not call
    // `set`.
    sw.setOnCheckedChangeListener((b, on) -> set.set(on));
    row.addView(sw);
    parent.addView(row, Ui.lpw(LinearLayout.LayoutParams.WRAP_CONTENT));
    return row;
  }

  /** An (i) button that opens a dialog explaining the control it sits next to. */
  private View infoButton(Context ctx, String title, String text) {
    FrameLayout b = new FrameLayout(ctx);
    b.addView(Ui.icon(ctx, "info", 17, Theme.MUTED),
        new FrameLayout.LayoutParams(Ui.dp(17), Ui.dp(17), Gravity.CENTER));
    b.setContentDescription(t("Penjelasan"));
    // The dialog title reuses the control's label.
    Ui.clickable(b, () -> Ui.alert(ctx, title, text));
    return b;
  }

  @Override public void onShow() {
    VoiceServers.Server sv = VoiceServers.active();
    // An empty signature means `build` has not run yet, so there is nothing to redraw. Otherwise,
    // any change in id, host or port rebuilds the screen.
    if (!srvSig.isEmpty() && !srvSig.equals(sv.id + sv.host + sv.port)) rebuild();
  }

  /** A labelled slider, value suffixed with %. */
  private void slider(Context ctx, LinearLayout parent, String title, String info,
      int max, int value, IntSet set) {
    LinearLayout row = Ui.row(ctx);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.addView(Ui.h3(ctx, title));
    row.addView(infoButton(ctx, title, info), Ui.lp(Ui.dp(36), Ui.dp(36)));
    row.addView(new android.view.View(ctx),
        new LinearLayout.LayoutParams(0, 0, 1));
    // The readout shows the raw progress value with a % sign. For gain, 150 shows "150%".
    TextView readout = Ui.text(ctx, value + "%", 14, Theme.TEXT, true);
    row.addView(readout);
    parent.addView(row);

    SeekBar bar = new SeekBar(ctx);
    bar.setMax(max);
    // Progress is set before the listener is attached, so the initial value does not mark the
    // screen dirty.
    bar.setProgress(value);
    bar.setProgressTintList(ColorStateList.valueOf(Theme.TEXT));
    bar.setThumbTintList(ColorStateList.valueOf(Theme.TEXT));
    bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      // The `user` flag is ignored, so programmatic progress changes also update the field.
      @Override public void onProgressChanged(SeekBar b, int v, boolean user) {
        readout.setText(v + "%");
        set.set(v);
      }
      @Override public void onStartTrackingTouch(SeekBar b) { }
      @Override public void onStopTrackingTouch(SeekBar b) { }
    });
    Ui.add(parent, bar, 4);
  }

  private static void save(int gain, boolean noise, int strength) {
    // Values are clamped to the slider ranges before storing. For example, gain 250 is stored as
    // 200 and -5 as 0.
    Prefs.putNum("gain", Math.max(0, Math.min(200, gain)));
    Prefs.putBool("noise", noise);
    Prefs.putNum("strength", Math.max(0, Math.min(100, strength)));
    // Called after all three values have been written.
    VoiceHub.settingsChanged();
  }

  /**
   * Callbacks that let the row builders write back into this screen's fields.
   */
  interface BoolSet { void set(boolean v); }
  interface IntSet  { void set(int v); }
}
