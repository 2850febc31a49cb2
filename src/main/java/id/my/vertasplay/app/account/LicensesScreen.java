/*
 * Shows third-party license text: the Opus license read from the app's assets, with a short
 * built-in line used if reading fails, followed by the Noto Color Emoji font attribution. Both
 * texts are selectable.
 */
package id.my.vertasplay.app.account;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class LicensesScreen extends Screen {

    @Override protected View build(Context c) {
        LinearLayout root = root(c);
        LinearLayout body = Ui.scaffold(this, root, t("Lisensi sumber terbuka"), true);
        String opus;
        try (InputStream is = c.getAssets().open("OPUS-LICENSE.txt")) {
            // The buffer is sized from available() and filled with a single read. Only the n bytes
            // actually read are decoded, and Math.max(0, n) turns an end-of-stream result of -1
            // into an empty string.
            byte[] b = new byte[is.available()];
            int n = is.read(b);
            opus = new String(b, 0, Math.max(0, n), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure to open or read the asset falls back to this one-line notice, so the
            // screen still builds.
            opus = "Opus — BSD license";
        }
        body.addView(Ui.h3(c, "Opus Interactive Audio Codec"));
        TextView lic = Ui.text(c, opus, 12, Theme.MUTED, false);
        lic.setTypeface(Typeface.MONOSPACE);
        lic.setTextIsSelectable(true);
        Ui.add(body, lic, 12);
        Ui.add(body, Ui.h3(c, "Noto Color Emoji"), 24);
        TextView font = Ui.text(c, "Copyright 2021 Google Inc. — SIL Open Font License, Version 1.1 " +
            "(https://openfontlicense.org). Sebagian ikon channel Komunitas (ponsel, pengeras suara, " +
            "sirene, gelembung chat, kartu, koran, lemari arsip) dibuat dari gambar font ini.", 12, Theme.MUTED, false);
        font.setTextIsSelectable(true);
        Ui.add(body, font, 8);
        return root;
    }
}
