/*
 * Lets the signed-in user change their password by entering the current one and the new one twice.
 * The form is validated in order on the device, stopping at the first failing field, and only then
 * are the current and new passwords posted. A success shows a snack and closes the screen, while a
 * failure puts the server's message under one of the fields.
 */
package id.my.vertasplay.app.account;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Ui;

import org.json.JSONObject;

/**
 * POST /api/account/password: change the signed-in account's password, given the current one.
 */
public class PasswordScreen extends Screen {

    static {
        // The last entry is keyed by its own Indonesian text, which submit passes to Net.guard as
        // the action name.
        Strings.addAll("pw.intro", "Setelah diganti, perangkat lain yang memakai akun ini akan keluar otomatis.", "After changing it, other devices using this account are signed out.",
            "pw.done", "Kata sandi berhasil diganti.", "Password changed.",
            "mengganti kata sandi", "mengganti kata sandi", "change your password");
    }

    /**
     * The fields are kept as members so that submit and the API callback can read and mark them.
     */
    private Ui.Field cur, newPw, confirm;
    private Ui.Btn go;

    @Override protected View build(Context c) {
        LinearLayout root = root(c);
        LinearLayout body = Ui.scaffold(this, root, t("Ganti kata sandi"), true);
        body.addView(Ui.muted(c, t("pw.intro")));

        // Every field is capped at 128 characters, the same upper bound the length check in submit
        // enforces.
        cur = Ui.password(c, t("Kata sandi saat ini"), "").max(128);
        Ui.add(body, cur, 22);
        newPw = Ui.password(c, t("Kata sandi baru"), t("reg.pw_hint")).max(128);
        Ui.add(body, newPw, 18);
        confirm = Ui.password(c, t("Ulangi kata sandi baru"), "").max(128);
        // Pressing the keyboard's done action on the last field submits the form, just like the
        // button.
        confirm.onDone(this::submit);
        Ui.add(body, confirm, 18);
        go = Ui.primary(c, t("Simpan"), this::submit);
        Ui.add(body, go, 24);
        return root;
    }

    private void submit() {
        // Old errors are cleared first, so only the field that fails this attempt is marked.
        cur.clearError(); newPw.clearError(); confirm.clearError();
        if (cur.text().isEmpty()) { cur.error(t("auth.need_pw")); return; }
        // The allowed length is 10 to 128 characters inclusive. For example, a 9-character
        // password is rejected here and nothing is sent.
        if (newPw.text().length() < 10 || newPw.text().length() > 128) { newPw.error(t("reg.need_pw")); return; }
        if (!newPw.text().equals(confirm.text())) { confirm.error(t("forgot.mismatch")); return; }
        // If the guard refuses, submit returns before the button enters its loading state.
        if (!Net.guard("mengganti kata sandi")) return;
        // Loading is turned off only on failure; on success the screen closes instead.
        go.loading(true);
        Api.post("/api/account/password",
            Json.of("current_password", cur.text(), "new_password", newPw.text()), new Api.Cb(this) {
                @Override public void ok(JSONObject r) {
                    Ui.snack(PasswordScreen.this.t("pw.done"));
                    PasswordScreen.this.close();
                }
                @Override public void fail(Exception e) {
                    go.loading(false);
                    // Routing by whether the message contains "saat ini" depends on the server's
                    // wording. Any other message goes to the new-password field.
                    String m = Api.message(e);
                    // Errors about the current password go to that field, the rest to the new one.
                    (m.contains("saat ini") ? cur : newPw).error(m);
                }
            });
    }
}
