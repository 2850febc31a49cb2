/*
 * Shows the account's email with its verification state and offers adding, changing or verifying
 * it. The view is built from the cached "security" object, and onShow refreshes that cache from
 * the server, rebuilding only when the JSON text differs from what the current view was built
 * from. Adding and changing both open the email-change screen. Verifying posts a start request and
 * either reports that the address is already verified or opens the shared code screen.
 */
package id.my.vertasplay.app.account;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Cache;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.Navigator;
import id.my.vertasplay.app.ui.Rows;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

import org.json.JSONObject;

/** Alamat email profil: lihat status, tambahkan lewat ganti email, atau verifikasi — satu layar untuk ketiganya. */
public class EmailScreen extends Screen {

    /**
     * Set while a verify request is pending so repeated taps send only one request; it is reset in
     * both ok and fail.
     */
    private boolean busy;
    /**
     * JSON text of the security object the current view was built from; comparing against it skips
     * rebuilds when nothing changed.
     */
    private String built = "";

    /**
     * Returns an empty object when nothing is cached, so callers never handle null and a missing
     * cache shows the no-email state.
     */
    private static JSONObject sec() {
        JSONObject o = Cache.obj("security");
        return o != null ? o : new JSONObject();
    }

    @Override public void onShow() {
        // The cache may have changed while the screen was hidden, e.g. after a completed
        // verification, so the view is first brought up to date without waiting for the network.
        if (!sec().toString().equals(built)) rebuild();
        if (!Net.online()) return;
        Api.get("/api/account/security", new Api.Cb(this) {
            @Override public void ok(JSONObject j) {
                Cache.put("security", j);
                if (!j.toString().equals(built)) rebuild();
            }
            // Failures are ignored, leaving the view built from the cache.
            @Override public void fail(Exception e) { }
        });
    }

    @Override protected View build(Context c) {
        LinearLayout root = root(c);
        LinearLayout body = Ui.scaffold(this, root, t("em.title"), true);
        body.setPadding(0, Ui.dp(8), 0, Ui.dp(28));

        JSONObject s = sec();
        // Recorded before any fallback, so it matches what sec() returns and what onShow compares
        // against.
        built = s.toString();
        String email = Json.str(s, "email");
        if (email.isEmpty()) email = Json.str(AppState.user(), "email"); // cadangan dari data user
        boolean verified = Json.bool(s, "email_verified")
            || !s.has("email_verified") && !email.isEmpty(); // tanpa field email_verified: anggap terverifikasi

        LinearLayout hero = Ui.pad(Ui.col(c), 24, 8, 24, 8);
        hero.setGravity(Gravity.CENTER_HORIZONTAL);
        hero.addView(Ui.icon(c, "mail", 40, Theme.MUTED));
        // With no address from either source, only the explanation and an add row are shown, and
        // the method returns early.
        if (email.isEmpty()) {
            TextView none = Ui.text(c, t("em.none"), 15, Theme.MUTED, false);
            none.setGravity(Gravity.CENTER); Ui.add(hero, none, 12);
            body.addView(hero);
            body.addView(Rows.row(c, "plus", t("em.title.add"), null,
                () -> open("account/email-change")));
            return root;
        }

        TextView val = Ui.text(c, email, 20, Theme.TEXT, true);
        val.setGravity(Gravity.CENTER); Ui.add(hero, val, 12);
        LinearLayout badges = Ui.row(c);
        badges.setGravity(Gravity.CENTER);
        badges.addView(Ui.badge(c, t(verified ? "em.verified" : "em.unverified"),
            verified ? Theme.SUCCESS : Theme.WARNING));
        Ui.add(hero, badges, 10);
        TextView note = Ui.small(c, t("em.private"));
        note.setGravity(Gravity.CENTER); Ui.add(hero, note, 10);
        body.addView(hero);

        body.addView(Ui.space(c, 8));
        // The verify row appears only for an unverified address; the change row is always shown.
        if (!verified) body.addView(Rows.row(c, "shield_check", t("em.verify"), t("em.verify.sub"), this::verify));
        body.addView(Rows.row(c, "edit", t("em.title.change"), t("em.change.sub"),
            () -> open("account/email-change")));
        return root;
    }

    private void verify() {
        if (busy || !Net.guard("mengubah email")) return;
        busy = true;
        Api.post("/api/account/email/verify/start", new JSONObject(), new Api.Cb(this) {
            @Override public void ok(JSONObject j) {
                busy = false;
                // The server can report the address as already verified; onShow then refreshes the
                // security data so the badge updates.
                if (Json.bool(j, "verified")) {
                    Ui.snack(t("em.already"));
                    onShow();
                    return;
                }
                Navigator.open("verify/code", Json.of(
                    "mode", "verify", "ticket", Json.str(j, "ticket"),
                    "method", "email", "channel", "email", "dest", Json.str(j, "dest"),
                    "resend_in", Json.num(j, "resend_in"),
                    "purpose", "email-verify", "back", "account/email"));
            }
            // Clears busy before the default failure handling, so the user can retry.
            @Override public void fail(Exception e) { busy = false; super.fail(e); }
        });
    }

    @Override public boolean tabs() { return false; }

    static {
        // Also registers keys used only by EmailChangeScreen, such as "Email baru", "em.send" and
        // "em.server", so they exist once this class is loaded.
        Strings.addAll(
            "em.title", "Alamat email", "Email address",
            "em.title.add", "Tambah email", "Add email",
            "em.title.change", "Ganti email", "Change email",
            "em.none", "Akunmu belum punya email. Tambahkan supaya bisa mengatur ulang kata sandi kalau lupa.",
            "Your account has no email. Add one so you can reset your password if you forget it.",
            "em.verified", "Terverifikasi", "Verified",
            "em.unverified", "Belum diverifikasi", "Not verified",
            "em.verify", "Verifikasi email", "Verify email",
            "em.verify.sub", "Kirim kode 6 digit ke email ini", "Send a 6-digit code to this email",
            "em.change.sub", "Pakai email lain; email baru dipakai setelah kodenya benar",
            "Use another email; it's applied after the code is correct",
            "em.private", "Hanya terlihat olehmu. Dipakai untuk masuk, kode verifikasi, dan atur ulang kata sandi.",
            "Only visible to you. Used to log in, for verification codes and password resets.",
            "em.already", "Email ini sudah terverifikasi.", "This email is already verified.",
            "Email baru", "Email baru", "New email",
            "Kata sandi saat ini", "Kata sandi saat ini", "Current password",
            "em.send", "Kirim kode verifikasi", "Send verification code",
            "em.done", "Email berhasil disimpan.", "Email saved.",
            "mengubah email", "mengubah email", "change your email",
            "em.server", "Fitur email belum aktif di server. Coba lagi nanti.",
            "Email isn't enabled on the server yet. Try again later."
        );
    }
}
