/*
 * Shows the account security page from a JSON snapshot of the user's security data, held in sec
 * and mirrored in Cache under "security". onShow first adopts a differing cached snapshot, then
 * load() fetches a fresh one when online. Either path calls rebuild() only when the JSON text
 * differs from the current sec. build() draws every row from sec, falling back to defaults or the
 * AppState user while sec is null, and the notification toggle posts its new value and reloads
 * after success.
 */
package id.my.vertasplay.app.settings;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Cache;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.Rows;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Ui;

import org.json.JSONObject;

/** Settings → Security: accounts → authentication → protection. */
public class SecurityScreen extends Screen {
    /**
     * Starts from whatever snapshot the cache holds when the screen is created, so rows can draw
     * before any network reply; it may be null on a first visit.
     */
    private JSONObject sec = Cache.obj("security");

    static { Strings.addAll(
            "sec.title", "Keamanan & Login", "Security & login",
            "sec.username", "Username", "Username",
            "sec.email", "Alamat email", "Email address",
            "sec.noemail", "Belum ada email", "No email yet",
            "sec.phone", "Nomor telepon", "Phone number",
            "sec.nophone", "Belum ditambahkan", "Not added",
            "sec.phone.hint", "Contoh: 0812 3456 7890", "Example: +62 812 3456 7890",
            "sec.phone.note", "Hanya terlihat olehmu. Kosongkan untuk menghapus.",
            "Only visible to you. Leave empty to remove.",
            "sec.phone.saved", "Nomor telepon disimpan.", "Phone number saved.",
            "sec.password", "Kata sandi", "Password",
            "sec.password.sub", "Ganti kata sandi", "Change password",
            "sec.passkey", "Passkey", "Passkeys",
            "sec.passkey.sub", "Masuk dengan sidik jari, wajah, atau kunci layar",
            "Sign in with fingerprint, face or screen lock",
            "sec.passkey.n", "%d passkey", "%d passkey(s)",
            "sec.2fa", "Verifikasi dua langkah", "Two-step verification",
            "sec.2fa.on", "Aktif · kode lewat email", "On · codes by email",
            "sec.2fa.on.phone", "Aktif · kode lewat WhatsApp/SMS", "On · codes via WhatsApp/SMS",
            "sec.2fa.on.pin", "Aktif · PIN 6 digit", "On · 6-digit PIN",
            "sec.2fa.off", "Mati · minta kode setiap kali masuk dengan kata sandi",
            "Off · ask for a code whenever you log in with a password",
            "sec.unverified", "belum diverifikasi", "not verified",
            "sec.2fa.pw", "Masukkan kata sandi akunmu untuk mengatur verifikasi dua langkah.",
            "Enter your account password to manage two-step verification.",
            "sec.2fa.need", "Tambahkan email dulu — kode login dikirim ke email.",
            "Add an email first — the login code is sent there.",
            "sec.notify", "Notifikasi keamanan", "Security notifications",
            "sec.notify.sub", "Email & notifikasi saat ada login baru atau kata sandi diganti",
            "Email & notification for new logins or password changes",
            "mengubah keamanan akun", "mengubah keamanan akun", "change account security"); }

    /**
     * Texts are registered in groups of three: key, Indonesian text, English text; the last key is
     * the Indonesian phrase itself, which setNotify passes to Net.guard.
     */
    @Override public void onShow() {
        JSONObject c = Cache.obj("security");
        // Comparing the serialized JSON avoids a redraw when another screen cached an identical
        // snapshot; a null cache entry leaves the current sec untouched.
        if (c != null && (sec == null || !c.toString().equals(sec.toString()))) { sec = c; rebuild(); }
        load();
    }

    private void load() {
        // Offline, nothing is fetched and the cached snapshot stays on screen.
        if (!Net.online()) return;
        Api.get("/api/account/security", new Api.Cb(this) { @Override public void ok(JSONObject r) {
            // Same test as in onShow: an unchanged reply is still cached but causes no rebuild.
            // Failures are ignored, leaving the previous data shown.
            boolean same = sec != null && r.toString().equals(sec.toString());
            sec = r; Cache.put("security", r); if (!same) rebuild();
        } @Override public void fail(Exception e) {} });
    }

    @Override protected View build(Context ctx) {
        LinearLayout root = root(ctx);
        LinearLayout body = Ui.scaffold(this, root, t("sec.title"), true);
        body.setPadding(0, Ui.dp(4), 0, Ui.dp(28));
        JSONObject user = AppState.user();

        String email = sec != null && !Json.str(sec, "email").isEmpty()
                ? Json.str(sec, "email") : Json.str(user, "email");
        String phone = sec == null ? "" : Json.str(sec, "phone");
        int passkeys = sec == null ? 0 : Json.arr(sec, "passkeys").length();
        boolean twofa = sec != null && Json.bool(sec, "twofa");
        // With no snapshot yet, notifications read as on and email as verified, so the page does
        // not flash warnings before data arrives.
        boolean notify = sec == null || Json.bool(sec, "security_notify");
        boolean emailVerified = sec == null || Json.bool(sec, "email_verified")
                || !sec.has("email_verified"); // a missing flag counts as verified
        boolean phoneVerified = sec != null && Json.bool(sec, "phone_verified");
        String twofaMethod = sec == null ? "" : Json.str(sec, "twofa_method");

        // Accounts
        body.addView(Rows.row(ctx, "user", t("sec.username"), "@" + Json.str(user, "username"),
                () -> open("account/profile")));
        body.addView(Rows.row(ctx, "mail", t("sec.email"),
                email.isEmpty() ? t("sec.noemail")
                        : email + (emailVerified ? "" : " · " + t("sec.unverified")),
                () -> open("account/email")));
        body.addView(Rows.row(ctx, "phone", t("sec.phone"),
                phone.isEmpty() ? t("sec.nophone")
                        : phone + (phoneVerified ? "" : " · " + t("sec.unverified")),
                () -> open("settings/phone")));

        // Authentication
        body.addView(Rows.row(ctx, "lock", t("sec.password"), t("sec.password.sub"),
                () -> open("account/password")));
        // With two passkeys the subtitle becomes the counted text ("2 passkey(s)"); with none it
        // shows the sign-in hint.
        body.addView(Rows.row(ctx, "key", t("sec.passkey"),
                passkeys > 0 ? t("sec.passkey.n", passkeys) : t("sec.passkey.sub"),
                () -> open("settings/passkeys")));
        String twofaSub;
        // Any method other than "pin" or "phone" shows the email-code text, e.g. twofa true with
        // an empty method gives "On · codes by email".
        if (!twofa) twofaSub = t("sec.2fa.off");
        else if ("pin".equals(twofaMethod)) twofaSub = t("sec.2fa.on.pin");
        else if ("phone".equals(twofaMethod)) twofaSub = t("sec.2fa.on.phone");
        else twofaSub = t("sec.2fa.on");
        // The two-step row opens the password confirmation screen first, passing title, reason and
        // the route to open afterwards.
        body.addView(Rows.row(ctx, "shield_check", t("sec.2fa"), twofaSub, () ->
                open("settings/confirm-pw", Json.of(
                        "title", t("sec.2fa"), "why", t("sec.2fa.pw"), "next", "settings/twofa"))));

        // Protection
        body.addView(Rows.toggle(ctx, "bell", t("sec.notify"), t("sec.notify.sub"),
                notify, sec != null, this::setNotify));
        return root;
    }

    private void setNotify(boolean on) {
        // When the guard refuses, rebuild redraws the toggle from the unchanged sec, undoing the
        // user's flip.
        if (!Net.guard("mengubah keamanan akun")) { rebuild(); return; }
        Api.post("/api/account/security_notify", Json.of("enabled", on), new Api.Cb(this) {
            // Success refetches the snapshot rather than editing sec locally, so the toggle shows
            // the server's stored value.
            @Override public void ok(JSONObject r) { load(); }
            // On failure the base callback handles the error, then the page redraws from the old
            // sec.
            @Override public void fail(Exception e) { super.fail(e); rebuild(); }
        });
    }
}
