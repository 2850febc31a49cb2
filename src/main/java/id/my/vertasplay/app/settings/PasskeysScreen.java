/*
 * Manages the account's passkeys using the "security" data, which starts from Cache and is
 * refreshed from the server each time the screen is shown. build lists each passkey with a delete
 * button and adds a create button when Passkeys.supported() is true. Creating runs start on the
 * server, then the on-device Passkeys.create on the current Activity, then finish on the server.
 * The busy flag and the current create button share the loading state. Because build reapplies
 * busy, a rebuild in the middle of that chain keeps the spinner showing.
 */
package id.my.vertasplay.app.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.Cache;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Passkeys;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.Navigator;
import id.my.vertasplay.app.ui.Rows;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

import java.util.List;

import org.json.JSONObject;

/**
 * Passkey management: lists the account's passkeys, creates new ones and
 * removes existing ones.
 */
public class PasskeysScreen extends Screen {
    static { Strings.addAll(
        "pks.intro", "Masuk tanpa kata sandi memakai sidik jari, wajah, atau kunci layar HP. Passkey tersimpan aman di HP / akun Google-mu.",
                     "Sign in without a password using your fingerprint, face or screen lock. Passkeys are stored securely on your phone / Google account.",
        "pks.create", "Buat passkey", "Create a passkey",
        "pks.none", "Belum ada passkey.", "No passkeys yet.",
        "pks.made", "Dibuat %s", "Created %s",
        "pks.used", "Terakhir dipakai %s", "Last used %s",
        "pks.del", "Hapus passkey?", "Delete passkey?",
        "pks.del.body", "Passkey \"%s\" tidak bisa dipakai lagi untuk masuk. Hapus juga dari pengelola sandi HP-mu bila perlu.", "Passkey \"%s\" can no longer be used to sign in. Also remove it from your phone's password manager if needed.",
        "pks.added", "Passkey dibuat. Lain kali pilih \"Masuk dengan passkey\".", "Passkey created. Next time choose \"Sign in with a passkey\".",
        "pks.removed", "Passkey dihapus.", "Passkey deleted.",
        "pks.exists", "Passkey Vertas Play untuk akun ini sudah tersimpan di HP ini. Pakai \"Masuk dengan passkey\" saat login.",
                      "A Vertas Play passkey for this account is already saved on this phone. Use \"Sign in with a passkey\" when logging in.",
        "pks.test", "Lain kali di layar masuk, pilih \"Masuk dengan passkey\" untuk mencobanya. \"Terakhir dipakai\" muncul di sini setelah passkey berhasil dipakai.",
                    "Next time on the sign-in screen, choose \"Sign in with a passkey\" to try it. \"Last used\" appears here once it has worked.",
        "membuat passkey", "membuat passkey", "create a passkey");
    }

    /**
     * This is taken from the cache when the screen is constructed. It can be null, in which case
     * build skips the passkey list entirely.
     */
    private JSONObject sec = Cache.obj("security");
    /**
     * The field is replaced on every build, so setBusy always drives the button that is currently
     * on screen.
     */
    private Ui.Btn create;
    private boolean busy;

    /**
     * A null object maps to the empty string, so two missing values compare equal. Any difference
     * in the serialized text counts as a change.
     */
    private static String sig(JSONObject o) { return o == null ? "" : o.toString(); }

    @Override public void onShow() { load(); }

    private void load() {
        // When offline, the screen keeps showing the cached data and makes no request.
        if (!Net.online()) return;
        Api.get("/api/account/security", new Api.Cb(this) {
            @Override public void ok(JSONObject r) {
                // The comparison is made before sec is overwritten. The cache is always updated,
                // but the screen rebuilds only when the data actually changed.
                boolean same = sig(r).equals(sig(sec));
                sec = r; Cache.put("security", r);
                if (!same) rebuild();
            }
            // A failed refresh is ignored and the current view stays as it is.
            @Override public void fail(Exception e) {}
        });
    }

    @Override protected View build(Context ctx) {
        LinearLayout root = root(ctx);
        LinearLayout p = Ui.scaffold(this, root, t("sec.passkey"), true);

        LinearLayout head = Ui.pad(Ui.col(ctx), 22, 8, 22, 8);
        head.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout ring = new FrameLayout(ctx);
        ring.setBackground(Ui.shape(Theme.SURFACE, 36, 0, 0));
        ring.addView(Ui.icon(ctx, "key", 34, Theme.TEXT),
                new FrameLayout.LayoutParams(Ui.dp(34), Ui.dp(34), Gravity.CENTER));
        head.addView(ring, Ui.lp(Ui.dp(72), Ui.dp(72)));
        TextView sub = Ui.muted(ctx, t("pks.intro"));
        sub.setGravity(Gravity.CENTER);
        Ui.add(head, sub, 12);
        p.addView(head);

        if (sec != null) {
            List<JSONObject> keys = Json.list(Json.arr(sec, "passkeys"));
            if (keys.isEmpty()) p.addView(Rows.note(ctx, t("pks.none")));
            for (final JSONObject k : keys) {
                String s = t("pks.made", Strings.when(k.opt("created_at")));
                // A "last used" part is appended only when the field is a non-empty string.
                // Otherwise the line shows just the creation time.
                if (!Json.str(k, "last_used").isEmpty())
                    s += " · " + t("pks.used", Strings.when(k.opt("last_used")));
                // The row is built without a tap action; deletion is reached only through the
                // trash button appended next.
                LinearLayout row = Rows.row(ctx, "key", Json.str(k, "name"), s, null);
                row.addView(Ui.iconButton(ctx, "trash", t("Hapus"), () -> remove(k)));
                p.addView(row);
            }
            // The hint about testing the passkey appears only when at least one passkey exists.
            if (!keys.isEmpty()) p.addView(Rows.note(ctx, t("pks.test")));
        }

        LinearLayout action = Ui.pad(Ui.col(ctx), 22, 16, 22, 24);
        if (Passkeys.supported()) {
            create = Ui.primary(ctx, t("pks.create"), this::create);
            // This restores the loading state after a rebuild that happens while a creation is
            // still running.
            if (busy) create.loading(true);
            action.addView(create);
        } else {
            // On unsupported devices the "pk.old" text replaces the button, so create stays null
            // and setBusy skips it.
            action.addView(Ui.text(ctx, t("pk.old"), 14, Theme.MUTED, false));
        }
        p.addView(action);
        return root;
    }

    private void setBusy(boolean b) {
        busy = b;
        if (create != null) create.loading(b);
    }

    private int count() {
        // Returns zero when there is no security data, so a first passkey created after that still
        // counts as new.
        return sec == null ? 0 : Json.arr(sec, "passkeys").length();
    }

    // ---- Create a passkey ------------------------------------------------------

    private void create() {
        // The busy flag blocks a second tap while a creation is already running.
        if (busy || !Net.guard("membuat passkey")) return;
        final Activity act = Navigator.activity();
        // This returns before setBusy, so with no Activity the button never enters a loading state
        // it could not leave.
        if (act == null) return;
        setBusy(true);
        // This snapshot is what the failure path compares against. For example, with 1 passkey
        // before and 2 on the server afterwards, the attempt counts as successful.
        final int before = count();

        Api.post("/api/passkey/register/start", new JSONObject(), new Api.Cb(this) {
            @Override public void ok(JSONObject start) {
                // The challenge id from start must be sent back to finish, to pair the two
                // requests.
                final String cid = Json.str(start, "challenge_id");
                Passkeys.create(act, Json.obj(start, "options"), new Passkeys.Cb() {
                    @Override public void ok(String responseJson) {
                        JSONObject cred;
                        // An authenticator response that isn't valid JSON only clears busy, with
                        // no message shown.
                        try { cred = new JSONObject(responseJson); } catch (Exception e) { setBusy(false); return; }
                        Api.post("/api/passkey/register/finish",
                                Json.of("challenge_id", cid, "response", cred,
                                        "name", Build.MANUFACTURER + " " + Build.MODEL),
                                new Api.Cb(PasskeysScreen.this) {
                            @Override public void ok(JSONObject r) {
                                // Merge the returned passkey list into the cached security data.
                                JSONObject updated = new JSONObject();
                                try {
                                    // The round-trip through toString copies sec, so all its other
                                    // fields are kept and only the passkeys list is replaced. With
                                    // no sec, the copy starts from an empty object.
                                    updated = new JSONObject(sec == null ? "{}" : sec.toString());
                                    updated.put("passkeys", Json.arr(r, "passkeys"));
                                } catch (Exception ignored) {}
                                sec = updated;
                                // busy is cleared directly so the rebuilt button appears idle.
                                // load() then fetches the full security data and rebuilds again
                                // only if it differs.
                                busy = false; rebuild();
                                Ui.snack(t("pks.added"));
                                load();
                            }
                            // done() also clears busy through setBusy.
                            @Override public void done() { setBusy(false); }
                        });
                    }
                    @Override public void fail(String message, boolean cancelled) {
                        // Re-check with the server: the passkey may have been saved
                        // even though the authenticator reported an error.
                        Api.get("/api/account/security", new Api.Cb(PasskeysScreen.this) {
                            @Override public void ok(JSONObject r) {
                                sec = r; Cache.put("security", r);
                                busy = false; rebuild();
                                // The screen is rebuilt with the fresh data before the count
                                // check, so a passkey saved despite the reported error shows up in
                                // the list along with the success snack.
                                if (count() > before) { Ui.snack(t("pks.added")); return; }
                                // A message equal to the "\0exists" marker is replaced by the
                                // localized pks.exists text. Other messages are shown as given,
                                // and cancelled attempts show nothing.
                                if ("\0exists".equals(message)) {
                                    Ui.alert(ctx(), t("sec.passkey"), t("pks.exists"));
                                } else if (!cancelled) {
                                    Ui.alert(ctx(), t("sec.passkey"), message);
                                }
                            }
                            // If the re-check fails there is no count to compare, so only the
                            // error is reported, with the same marker and cancellation handling as
                            // above.
                            @Override public void fail(Exception e) {
                                setBusy(false);
                                if (!cancelled) Ui.alert(ctx(), t("sec.passkey"),
                                        "\0exists".equals(message) ? t("pks.exists") : message);
                            }
                        });
                    }
                });
            }
            // When start fails, busy is cleared first and the rest is left to Api.Cb's default
            // failure handling.
            @Override public void fail(Exception e) { setBusy(false); super.fail(e); }
        });
    }

    /**
     * After confirmation, the passkey's id is posted to the remove endpoint. On success, load()
     * fetches the updated list, and its rebuild removes the deleted row.
     */
    private void remove(final JSONObject k) {
        Ui.confirm(ctx(), t("pks.del"),
                t("pks.del.body", Json.str(k, "name")),
                t("Hapus"), true, () -> {
            if (!Net.guard("mengubah keamanan akun")) return;
            Api.post("/api/passkey/remove", Json.of("id", Json.str(k, "id")), new Api.Cb(this) {
                @Override public void ok(JSONObject r) {
                    Ui.snack(t("pks.removed"));
                    load();
                }
            });
        });
    }
}
