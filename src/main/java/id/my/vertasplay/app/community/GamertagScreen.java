/*
 * Lets a user change their gamertag in two steps, confirmed by a code sent to the account email.
 * build draws one of two forms, chosen by the step field. request sends the new gamertag and the
 * current password, and on success sets step to 2 and rebuilds the screen. verify sends the
 * six-digit code, and on success refreshes AppState and closes the screen. A user with no email on
 * the account only sees a prompt that opens the email settings. The gt, pw, code and go fields are
 * replaced on every build, so request and verify act on the views of the step now shown.
 */
package id.my.vertasplay.app.community;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.ApiException;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.Navigator;
import id.my.vertasplay.app.ui.Parts;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Ui;

import org.json.JSONObject;

/** Ganti gamertag (sekali dalam 7 hari) dengan verifikasi kode lewat email. */
public class GamertagScreen extends Screen {

    static {
        // Each entry is a key followed by its Indonesian and then its English text. For plain
        // phrases the key is the Indonesian phrase itself, so t() can be called with that phrase
        // directly.
        Strings.addAll(
            "gtc.intro",       "Ganti gamertag kalau kamu mengubah nama di akun Xbox. Gamertag baru otomatis masuk allow-list server dan daftar pemain.",
                               "Change your gamertag if you renamed your Xbox account. The new gamertag is added to the server allow-list and player list automatically.",
            "gtc.current",     "Gamertag sekarang: %s",
                               "Current gamertag: %s",
            "gtc.noemail",     "Tambahkan email dulu. Kode verifikasi ganti gamertag dikirim ke email akunmu.",
                               "Add an email first. The verification code is sent to your account email.",
            "Tambah email",    "Tambah email", "Add email",
            "Gamertag baru",   "Gamertag baru", "New gamertag",
            "gtc.sent",        "Kode verifikasi dikirim ke %s.",
                               "A verification code was sent to %s.",
            "gtc.done",        "Permintaan dikirim. Kamu akan dapat notifikasi setelah gamertag diganti.",
                               "Request sent. You'll get a notification once the gamertag is changed.",
            "gtc.server",      "Ganti gamertag aktif setelah pembaruan server dipasang.",
                               "Changing gamertag works after the server update is installed.",
            "gtc.note",        "Hanya bisa sekali dalam 7 hari. Gamertag harus sama persis dengan akun Minecraft/Xbox-mu.",
                               "Only once every 7 days. The gamertag must exactly match your Minecraft/Xbox account.",
            "mengganti gamertag", "mengganti gamertag", "change your gamertag"
        );
    }

    /**
     * request sets this to 2 and the resend link sets it back to 1. Each change is followed by
     * rebuild, so the form always matches the value.
     */
    private int step = 1;           // 1 = isi gamertag baru, 2 = masukkan kode
    private Ui.Field gt, pw, code;
    private Ui.Btn go;
    /**
     * Holds the last gamertag that passed local checks, so returning to step 1 fills the field
     * again instead of leaving it blank.
     */
    private String newGt = "";

    @Override public boolean tabs() { return false; }

    @Override protected View build(Context ctx) {
        JSONObject user = AppState.user();
        LinearLayout root = root(ctx);
        LinearLayout body = Ui.scaffold(this, root, t("Ganti gamertag"), true);

        body.addView(Ui.muted(ctx, t("gtc.intro")));
        Ui.add(body, Ui.h3(ctx, t("gtc.current", Json.str(user, "gamertag"))), 14);

        // Tanpa email, kode tidak bisa dikirim. Arahkan dulu ke pengaturan akun.
        String email = Json.str(user, "email");
        // The email check comes before the step switch, so a user without an email never sees
        // either form, even when step is 2.
        if (email.isEmpty()) {
            Ui.add(body, Parts.notice(ctx, "mail", t("gtc.noemail"), 1), 18);
            Ui.add(body, Ui.primary(ctx, t("Tambah email"),
                () -> Navigator.openInTab(4, "account/email", null)), 12);
            return root;
        }

        if (step == 1) {
            // The 32-character limit matches the upper bound of the pattern checked in request.
            gt = Ui.plain(ctx, t("Gamertag baru"), t("gt.hint")).max(32).boxed();
            gt.value(newGt);
            Ui.add(body, gt, 22);
            pw = Ui.password(ctx, t("Kata sandi saat ini"), "").max(128);
            Ui.add(body, pw, 18);
            Ui.add(body, Ui.small(ctx, t("gtc.note")), 10);
            go = Ui.primary(ctx, t("Kirim kode"), this::request);
            Ui.add(body, go, 20);
        } else {
            Ui.add(body, Ui.muted(ctx, t("gtc.sent", email)), 18);
            code = Ui.number(ctx, t("Kode 6 digit"), "").max(6);
            code.onDone(this::verify);
            Ui.add(body, code, 14);
            go = Ui.primary(ctx, t("Ganti gamertag"), this::verify);
            Ui.add(body, go, 20);
            // Resending does not call the server. It goes back to step 1, where the gamertag is
            // filled in again from newGt, but the password field is rebuilt empty and must be
            // entered again.
            body.addView(Ui.link(ctx, t("Kirim ulang kode"), () -> { step = 1; rebuild(); }));
        }
        return root;
    }

    /** Server belum dipasang pembaruan ini. */
    private static boolean missing(Exception e) {
        // Only a 404 whose message contains this exact server text counts as the server lacking
        // the feature. Other 404s fall through to the plain error message.
        return e instanceof ApiException
            && ((ApiException) e).status == 404
            && Api.message(e).contains("API tidak ditemukan");
    }

    private void request() {
        // text() is used rather than trimmed(), so leading or trailing spaces are rejected below
        // instead of being silently removed.
        String g = gt.text();
        gt.clearError(); pw.clearError();
        // Allows 3 to 32 letters, digits, spaces, underscores, hashes or hyphens, with no double
        // space and no outer spaces. For example, "Ab" is too short, "Steve  X" has a double
        // space, and " Steve" fails the trim check.
        if (!g.matches("[A-Za-z0-9 _#-]{3,32}") || g.contains("  ") || !g.trim().equals(g)) {
            gt.error(t("gt.bad")); return;
        }
        // Locally the password only has to be non-empty. Whether it is correct is decided by the
        // server's reply.
        if (pw.text().isEmpty()) { pw.error(t("auth.need_pw")); return; }
        if (!Net.guard("mengganti gamertag")) return;
        // Stored before posting, so the attempted gamertag survives a later rebuild, whether the
        // request succeeds or fails.
        newGt = g;
        go.loading(true);
        JSONObject body = Json.of("gamertag", g, "password", pw.text());
        Api.post("/api/account/gamertag/request", body, new Api.Cb(this) {
            // Loading is not reset here, because rebuild creates a new button for step 2.
            @Override public void ok(JSONObject out) { step = 2; rebuild(); }
            @Override public void fail(Exception e) {
                go.loading(false);
                String m = missing(e) ? t("gtc.server") : Api.message(e);
                // sandi salah jelas milik kolom password, sisanya milik gamertag
                (m.contains("sandi") ? pw : gt).error(m);
            }
        });
    }

    private void verify() {
        String c = code.trimmed();
        code.clearError();
        // Requires exactly six digits, so "12345" or "12a456" is rejected before any network call.
        if (!c.matches("\\d{6}")) { code.error(t("forgot.need_code")); return; }
        if (!Net.guard("mengganti gamertag")) return;
        go.loading(true);
        Api.post("/api/account/gamertag/verify", Json.of("code", c), new Api.Cb(this) {
            @Override public void ok(JSONObject out) {
                Ui.snack(t("gtc.done"));
                AppState.refresh();   // muat ulang data pengguna
                // Closing comes after the refresh call, so this screen is dismissed once the user
                // data reload has been started.
                close();
            }
            @Override public void fail(Exception e) {
                go.loading(false);
                // Every verify failure is shown on the code field, because it is the only input on
                // this step.
                code.error(missing(e) ? t("gtc.server") : Api.message(e));
            }
        });
    }
}
