/*
 * Shows the sign-in form and runs two sign-in paths. The password path checks both fields and
 * posts them to /api/login. It then either enters the app or, when the reply sets need_code, opens
 * verify/code with a route built from the reply. The passkey path posts /api/passkey/login/start,
 * hands the returned options to Passkeys.get, and posts the result to /api/passkey/login/finish.
 * The busy flags and savedWho outlive a rebuilt view: keep() copies the identifier before
 * navigating or hiding, build refills it, and onShow puts the loading state back on the buttons.
 */
package id.my.vertasplay.app.auth;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Passkeys;
import id.my.vertasplay.app.ui.Navigator;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Ui;

import org.json.JSONObject;

/**
 * Masuk: email / nomor HP / username + password, atau passkey bila didukung.
 */
public class LoginScreen extends Screen {

    private Ui.Field who;
    private Ui.Field pw;
    private Ui.Btn go;
    /**
     * Stays null when Passkeys.supported() is false at build time.
     */
    private Ui.Btn pk;
    /**
     * True while the passkey request chain is running, so onShow can restore the spinner on a
     * newly built button.
     */
    private boolean pkBusy;
    /**
     * True while /api/login is pending; reset on failure and on the need_code branch.
     */
    private boolean pwBusy;
    /**
     * Identifier copied by keep(); it starts empty, so the first build shows an empty field.
     */
    private String savedWho = "";

    @Override
    protected View build(Context ctx) {
        final LinearLayout root = root(ctx);
        final LinearLayout col = AuthUi.frame(this, root, false);
        col.addView(AuthUi.brand(ctx));
        col.addView(Ui.space(ctx, 36));

        who = Ui.plain(ctx, "", t("Username atau email"));
        who.edit.setAutofillHints(View.AUTOFILL_HINT_USERNAME);
        who.edit.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Refills the identifier after a rebuild, for example on coming back from the forgot or
        // register screen.
        who.value(savedWho);
        col.addView(who);

        col.addView(Ui.space(ctx, 18));
        pw = Ui.password(ctx, "", t("Kata sandi"));
        // The keyboard's done action on the password field submits the same way the button does.
        pw.onDone(this::submit);
        col.addView(pw);

        col.addView(Ui.link(ctx, t("Lupa kata sandi?"), () -> {
            keep();
            open("auth/forgot", Json.of("email",
                    who.trimmed().contains("@") ? who.trimmed() : ""));
        }));

        col.addView(Ui.space(ctx, 14));
        go = Ui.primary(ctx, t("Masuk"), this::submit);
        col.addView(go, Ui.lpw(LinearLayout.LayoutParams.WRAP_CONTENT));

        col.addView(Ui.space(ctx, 22));
        LinearLayout or = Ui.row(ctx);
        or.addView(Ui.divider(ctx), new LinearLayout.LayoutParams(0, Ui.dp(1), 1f));
        TextView orTxt = Ui.small(ctx, t("atau"));
        orTxt.setPadding(Ui.dp(12), 0, Ui.dp(12), 0);
        or.addView(orTxt);
        or.addView(Ui.divider(ctx), new LinearLayout.LayoutParams(0, Ui.dp(1), 1f));
        col.addView(or, Ui.lpw(LinearLayout.LayoutParams.WRAP_CONTENT));

        col.addView(Ui.space(ctx, 22));
        col.addView(Ui.outline(ctx, t("Buat akun baru"),
                        () -> { keep(); open("auth/register"); }),
                Ui.lpw(LinearLayout.LayoutParams.WRAP_CONTENT));
        col.addView(Ui.link(ctx, t("Punya kode klaim dari Discord?"), () -> { keep(); open("auth/claim"); }));

        // The passkey button is added only when passkeys are supported; otherwise pk stays null.
        if (Passkeys.supported()) {
            col.addView(Ui.space(ctx, 12));
            pk = Ui.flat(ctx, "🔑  " + t("lg.passkey"), this::passkey);
            col.addView(pk, Ui.lpw(LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        return root;
    }

    /** Salin isian ke field, supaya tidak hilang saat navigasi / lifecycle. */
    private void keep() {
        if (who != null) savedWho = who.trimmed();
    }

    // ── masuk dengan kata sandi ──────────────────────────────────────

    private void submit() {
        final String id = who.trimmed();
        // The password is read untrimmed, unlike the identifier, so leading or trailing spaces are
        // sent as typed.
        final String secret = pw.text();
        who.clearError();
        pw.clearError();
        // The identifier is checked first, so at most one field shows an error per attempt.
        if (id.isEmpty()) { who.error(t("auth.need_id")); return; }
        if (secret.isEmpty()) { pw.error(t("auth.need_pw")); return; }
        // Net.guard can stop the attempt before any button state changes, so nothing has to be
        // undone.
        if (!Net.guard("masuk")) return;
        Ui.hideKeyboard(pw);
        go.loading(true);
        pwBusy = true;
        // Saves the identifier now, so it survives leaving this screen after the reply arrives.
        keep();

        final JSONObject body = Json.of("username", id, "password", secret);
        Api.post("/api/login", body, new Api.Cb() {
            @Override public void ok(JSONObject d) {
                if (Json.bool(d, "need_code")) {
                    // kredensial valid tapi akun dilindungi sandi kedua: lanjut
                    // ke verifikasi kode — masuk benar-benar terjadi setelah kode
                    pwBusy = false;
                    if (go != null) go.loading(false);
                    // Clears the password so it is not left in the form if the user comes back.
                    if (pw != null) pw.value("");
                    // Busy state is reset before this check, so the button is correct even when
                    // the screen is gone and no navigation follows.
                    if (!alive()) return;
                    JSONObject route = Json.of("mode", "login",
                            "ticket", Json.str(d, "ticket"),
                            "method", Json.str(d, "method").isEmpty()
                                    ? "email" : Json.str(d, "method"),
                            "channel", Json.str(d, "channel"),
                            "dest", Json.str(d, "dest").isEmpty()
                                    ? Json.str(d, "email") : Json.str(d, "dest"),
                            "resend_in", d.has("resend_in") ? Json.num(d, "resend_in") : 30L,
                            "others", Json.arr(d, "others"));
                    open("verify/code", route);
                    return;
                }
                LoginScreen.this.done();
            }
            @Override public void fail(Exception e) {
                pwBusy = false;
                if (go != null) go.loading(false);
                // While the screen is alive the error appears under the password field; otherwise
                // it goes to a snackbar.
                if (alive() && pw != null) pw.error(Api.message(e));
                else Ui.snack(Api.message(e));
            }
        });
    }

    private void done() {
        AppState.enterApp(0, t("Berhasil masuk."));
    }

    // ── masuk dengan passkey ─────────────────────────────────────────

    private void passkey() {
        if (!Net.guard("masuk")) return;
        final Activity act = Navigator.activity();
        // Returns before any loading state is set, so the button is not left spinning when there
        // is no activity.
        if (act == null) return;
        pk.loading(true);
        pkBusy = true;
        Api.post("/api/passkey/login/start", new JSONObject(), new Api.Cb(this) {
            @Override public void ok(JSONObject d) {
                // The challenge id is kept so the finish request can send it back together with
                // the passkey response.
                final String cid = Json.str(d, "challenge_id");
                Passkeys.get(act, Json.obj(d, "options"), new Passkeys.Cb() {
                    @Override public void ok(String response) {
                        JSONObject resp;
                        // A response that is not valid JSON only clears the busy state; no message
                        // is shown.
                        try {
                            resp = new JSONObject(response);
                        } catch (Exception e) {
                            pkBusy = false;
                            if (pk != null) pk.loading(false);
                            return;
                        }
                        Api.post("/api/passkey/login/finish", Json.of(
                                "challenge_id", cid, "response", resp),
                                new Api.Cb() {
                                    @Override public void ok(JSONObject done) { LoginScreen.this.done(); }
                                    @Override public void fail(Exception e) {
                                        pkBusy = false;
                                        if (pk != null) pk.loading(false);
                                        Ui.snack(Api.message(e));
                                    }
                                });
                    }
                    @Override public void fail(String msg, boolean cancelled) {
                        pkBusy = false;
                        if (pk != null) pk.loading(false);
                        // A cancellation, an empty message or a screen that is no longer alive
                        // produces no alert.
                        if (!cancelled && !msg.isEmpty() && alive())
                            Ui.alert(ctx(), t("lg.passkey"), msg);
                    }
                });
            }
            @Override public void fail(Exception e) {
                pkBusy = false;
                pk.loading(false);
                // Busy state is reset before the base callback's own failure handling runs.
                super.fail(e);
            }
        });
    }

    @Override public boolean tabs() { return false; }

    /**
     * build can create new buttons, so their spinners are set from the flags rather than kept from
     * the old views.
     */
    @Override public void onShow() {
        // pulihkan status memuat tombol sesuai permintaan yang masih berjalan
        if (go != null) go.loading(pwBusy);
        if (pk != null) pk.loading(pkBusy);
        AppState.recoverSession();
    }

    /**
     * Hiding also saves the identifier, which covers leaving the screen without using one of the
     * links.
     */
    @Override public void onHide() { keep(); }
}
