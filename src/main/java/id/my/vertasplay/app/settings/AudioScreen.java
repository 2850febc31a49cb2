/*
 * Shows audio settings: a switch that stores the `speaker` pref and tells `VoiceHub` that settings
 * changed, and a row that opens the voice microphone settings screen.
 */
package id.my.vertasplay.app.settings;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import id.my.vertasplay.app.core.Prefs;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.Rows;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Ui;
import id.my.vertasplay.app.voice.VoiceHub;

public class AudioScreen extends Screen {
    static {
        Strings.addAll(
                            "Gunakan speaker ponsel", "Gunakan speaker ponsel", "Use phone speaker",
                            "au.speaker.sub", "Suara Voice keluar dari speaker, bukan earpiece", "Voice audio plays from the speaker, not the earpiece",
                            "Mikrofon & peredam noise", "Mikrofon & peredam noise", "Microphone & noise reduction",
                            "au.mic.sub", "Volume mikrofon, peredam noise, tes suara", "Mic volume, noise reduction, voice test");
    }

    @Override
    protected View build(Context ctx) {
        LinearLayout root = root(ctx);
        LinearLayout col = Ui.scaffold(this, root, t("st.audio"), true);
        col.setPadding(0, Ui.dp(4), 0, Ui.dp(28));
        // The switch starts from `Prefs.speaker()`, so it shows the stored choice each time the
        // screen is built.
        col.addView(Rows.toggle(ctx, "volume", t("Gunakan speaker ponsel"),
            t("au.speaker.sub"),
            Prefs.speaker(), true, on -> {
                // The pref is written before `VoiceHub.settingsChanged()` is called, so the new
                // value is already stored when the hub is notified.
                Prefs.putBool("speaker", on);
                VoiceHub.settingsChanged();
            }));
        col.addView(Rows.row(ctx, "mic", t("Mikrofon & peredam noise"), t("au.mic.sub"),
            () -> open("voice/settings")));
        return root;
    }
}
