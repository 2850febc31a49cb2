/*
 * Collects a new email address and the current password, then asks the server to start an email
 * change and hands the returned ticket to the shared "verify/code" screen. build lays out the
 * form, onHide keeps the typed email so a rebuild does not lose it, and send validates locally
 * before posting. Errors come back through the Api.Cb callbacks, which stop the button's loading
 * state and attach the message to one of the two fields. The password is never kept between
 * rebuilds and is cleared once the request succeeds.
 */
package id.my.vertasplay.app.account;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.ApiException;
import id.my.vertasplay.app.core.Cache;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.Navigator;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

import org.json.JSONObject;

/** Minta kode untuk mengganti email dengan kata sandi saat ini; email lama tetap dipakai sampai kodenya benar. */
public class EmailChangeScreen extends Screen {

    private Ui.Field email;
    private Ui.Field pw;
    private Ui.Btn go;
    /**
     * Trimmed email text saved by onHide and put back into the field by build; the password has no
     * such copy, so it starts empty after a rebuild.
     */
    private String typed = "";

    @Override protected View build(Context c) {
        JSONObject sec = Cache.obj("security");
        // The title depends on the cached "security" object: a non-empty "email" there means the
        // account already has an address, so the screen reads as a change rather than an add.
        boolean had = sec != null && !Json.str(sec, "email").isEmpty();
        LinearLayout root = root(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(Ui.header(this, t(had ? "em.title.change" : "em.title.add"), true), Ui.lpw(Ui.WRAP));

        LinearLayout wrap = Ui.col(c);
        wrap.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout content = Ui.pad(Ui.col(c), 24, 8, 24, 32);
        // Content width is the smaller of 460dp and the screen width in pixels, e.g. a 1080px
        // screen where 460dp is 1380px gives 1080.
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                Math.min(Ui.dp(460), c.getResources().getDisplayMetrics().widthPixels), Ui.WRAP);
        wrap.addView(content, cp);
        root.addView(Ui.scroll(c, wrap), new LinearLayout.LayoutParams(Ui.MATCH, 0, 1));

        TextView sub = Ui.text(c, t("emc.sub"), 15, Theme.MUTED, false);
        sub.setLineSpacing(0, 1.15f);
        content.addView(sub);

        email = Ui.email(c, "", t("Email baru")).boxed().max(254);
        email.value(typed);
        Ui.add(content, email, 22);
        pw = Ui.password(c, "", t("Kata sandi saat ini")).boxed().max(128);
        // Pressing done on the password keyboard submits the same way as the button.
        pw.onDone(this::send);
        Ui.add(content, pw, 14);

        go = Ui.primary(c, t("em.send"), this::send);
        Ui.add(content, go, 22);
        return root;
    }

    @Override public void onHide() { if (email != null) typed = email.trimmed(); }

    private void send() {
        // Trimmed and lowercased before both the pattern check and the request, so the server
        // receives the same text that was checked.
        String e = email.trimmed().toLowerCase();
        email.clearError(); pw.clearError();
        if (!e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]{2,}")) { email.error(t("reg.need_email")); return; }
        if (pw.text().isEmpty()) { pw.error(t("auth.need_pw")); return; }
        if (!Net.guard("mengubah email")) return;
        Ui.hideKeyboard(pw);
        go.loading(true);
        Api.post("/api/account/email/change/start", Json.of("email", e, "password", pw.text()),
            new Api.Cb(this) {
                @Override public void ok(JSONObject j) {
                    go.loading(false);
                    // The password is cleared once the server accepts it, so it does not stay in
                    // the field after moving on.
                    pw.value("");
                    // The verify screen receives the server's ticket, destination and resend
                    // delay, plus "back" pointing to the email screen and the "change" label.
                    Navigator.open("verify/code", Json.of(
                        "mode", "verify", "ticket", Json.str(j, "ticket"),
                        "method", "email", "channel", "email", "dest", Json.str(j, "dest"),
                        "resend_in", Json.num(j, "resend_in"),
                        "purpose", "email-change", "back", "account/email", "change", t("emc.change")));
                }
                @Override public void fail(Exception ex) {
                    go.loading(false);
                    // A 404 from the API is shown as the "email not enabled on the server" text;
                    // any other failure uses Api.message.
                    String msg = ex instanceof ApiException && ((ApiException) ex).status == 404
                        ? t("em.server") : Api.message(ex);
                    (msg.toLowerCase().contains("sandi") ? pw : email).error(msg);
                }
            });
    }

    @Override public boolean tabs() { return false; }

    static {
        // Entries come in groups of three: a key, then its Indonesian and English text.
        Strings.addAll(
            "emc.sub", "Kami akan mengirim kode 6 digit ke email baru. Email lama tetap dipakai sampai kodenya benar.",
            "We'll send a 6-digit code to the new email. Your old email stays until the code is correct.",
            "emc.change", "Ganti email", "Change email"
        );
    }
}
