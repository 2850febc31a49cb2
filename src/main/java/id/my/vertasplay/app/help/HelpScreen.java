/*
 * Help menu with three rows that open the "help/faq", "help/feedback" and "help/privacy" routes
 * registered in Module. Its static block registers the "hp.*" strings, which FaqScreen and
 * PrivacyScreen also use as titles and rows.
 */
package id.my.vertasplay.app.help;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.Rows;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Ui;

/** Help hub: FAQ, contact form, privacy policy. */
public class HelpScreen extends Screen {

    static {
        // Triples of key and two translations. "hp.contact" and "hp.contact.sub" are reused by
        // FaqScreen's contact row, and "hp.privacy" by PrivacyScreen's title.
        Strings.addAll(
            "hp.center", "Pusat bantuan", "Help center",
            "hp.center.sub", "Jawaban untuk pertanyaan yang sering ditanyakan",
                "Answers to frequently asked questions",
            "hp.contact", "Hubungi kami", "Contact us",
            "hp.contact.sub", "Laporkan bug atau kirim saran", "Report a bug or send an idea",
            "hp.privacy", "Kebijakan privasi", "Privacy policy",
            "hp.privacy.sub", "Data apa yang kami simpan dan untuk apa",
                "What data we keep and why"
        );
    }

    @Override protected View build(Context ctx) {
        LinearLayout page = root(ctx);
        // The title key "st.help" is not registered in this class.
        LinearLayout body = Ui.scaffold(this, page, t("st.help"), true);
        body.setPadding(0, Ui.dp(4), 0, Ui.dp(28));
        // Each route string must match a name added in Module.register, or the row has nowhere to
        // go.
        body.addView(Rows.row(ctx, "help", t("hp.center"), t("hp.center.sub"),
                () -> open("help/faq")));
        body.addView(Rows.row(ctx, "feedback", t("hp.contact"), t("hp.contact.sub"),
                () -> open("help/feedback")));
        body.addView(Rows.row(ctx, "shield", t("hp.privacy"), t("hp.privacy.sub"),
                () -> open("help/privacy")));
        return page;
    }
}
