/*
 * Lets a user claim an account with a claim code, choosing a login username and password. build
 * creates the three fields and the button, and both the button and the password field's Done
 * action call submit. submit validates the fields in order and marks only the first failure. If
 * all checks pass, it posts the three values to /api/claim. Success enters the app, while failure
 * re-enables the button and shows the server message.
 */
package id.my.vertasplay.app.auth;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Ui;

import org.json.JSONObject;

/**
 * Claims a Discord account: the user pastes the claim code and chooses their
 * own username + password. On success we enter the app.
 */
public class ClaimScreen extends Screen {
    /**
     * These fields are assigned in build and read by submit, so submit relies on build having run.
     */
    private Ui.Field code, user, pw;
    private Ui.Btn go;

    @Override
    protected View build(Context c) {
        LinearLayout page = root(c);
        LinearLayout form = AuthUi.frame(this, page, true);

        form.addView(Ui.title(c, t("Klaim akun Discord")));
        TextView intro = Ui.muted(c, t("claim.intro"));
        intro.setPadding(0, Ui.dp(6), 0, Ui.dp(26));
        form.addView(intro);

        code = Ui.plain(c, "", t("Kode klaim dari Brine")).max(200);
        form.addView(code);
        form.addView(Ui.space(c, 18));
        user = Ui.plain(c, "", t("Username untuk login")).max(24);
        form.addView(user);
        form.addView(Ui.small(c, t("claim.user_hint")));
        form.addView(Ui.space(c, 18));
        pw = Ui.password(c, "", t("Kata sandi") + " (" + t("reg.pw_hint").toLowerCase() + ")").max(128);
        pw.onDone(this::submit);
        form.addView(pw);

        form.addView(Ui.space(c, 22));
        go = Ui.primary(c, t("Hubungkan akun"), this::submit);
        form.addView(go, Ui.lpw(ViewGroup.LayoutParams.WRAP_CONTENT));
        return page;
    }

    private void submit() {
        String cd = code.trimmed();
        String u = user.trimmed();
        String p = pw.text();
        // Old errors are cleared first so only the field failing this attempt is marked.
        code.clearError(); user.clearError(); pw.clearError();
        // Each check returns early, so only the first invalid field gets an error.
        if (cd.length() < 16) { code.error(t("claim.bad")); return; }
        // The username must be 3 to 24 ASCII letters, digits or underscores. For example, "ab"
        // fails and "a_b" passes, and the upper bound matches the field's max(24).
        if (!u.matches("[A-Za-z0-9_]{3,24}")) { user.error(t("claim.user_hint")); return; }
        // The password is read untrimmed, so spaces count toward the 10-character minimum.
        if (p.length() < 10) { pw.error(t("reg.need_pw")); return; }
        // If the guard fails, nothing is sent and the button's loading state is left untouched.
        if (!Net.guard("menghubungkan akun")) return;
        // Only fail resets the loading state, since on success the app is entered instead.
        go.loading(true);
        Api.post("/api/claim", Json.of("code", cd, "username", u, "password", p), new Api.Cb(this) {
            @Override public void ok(JSONObject r) {
                // The call is qualified so the screen's t is used from inside the anonymous
                // callback.
                AppState.enterApp(4, ClaimScreen.this.t("Berhasil masuk."));
            }
            @Override public void fail(Exception e) {
                go.loading(false);
                Ui.snack(Api.message(e));
            }
        });
    }

    @Override public boolean tabs() { return false; }
}
