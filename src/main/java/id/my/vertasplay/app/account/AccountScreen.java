/*
 * Builds the account hub from the signed-in user's data. The layout runs top to bottom: a header
 * with avatar, name, handle, optional email and status badge; navigation rows; a World membership
 * section; then sign-out and account-deletion controls. Every value is read from AppState getters
 * while fill runs, so the view shows the state as it was at build time. Sign-out and deletion each
 * confirm through a Ui dialog before calling the API, and both end by clearing local state and
 * showing the auth screen through Navigator.
 */
package id.my.vertasplay.app.account;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Session;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.BootScreen;
import id.my.vertasplay.app.ui.Navigator;
import id.my.vertasplay.app.ui.Parts;
import id.my.vertasplay.app.ui.PresenceDot;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Tour;
import id.my.vertasplay.app.ui.Ui;

import org.json.JSONObject;

public class AccountScreen extends BootScreen {
    static {
        // Each entry is a triple of key, Indonesian text and English text, so the argument count
        // must stay a multiple of three.
        Strings.addAll(
            "prof.row", "Foto, nama, bio, biodata & media sosial", "Photo, name, bio, details & social media",
            "prof.view", "Lihat profilku", "View my profile",
            "prof.view.sub", "Seperti yang dilihat anggota lain", "As other members see it",
            "set.row", "Tema, bahasa, email, kata sandi, audio", "Theme, language, email, password, audio",
            "own.row", "Kelola pendaftaran, pemain, laporan, pengumuman", "Manage applications, players, reports, announcements");
    }
    @Override protected String title() { return t("Akun"); }

    @Override protected void fill(Context c, LinearLayout body) {
        JSONObject u = AppState.user();
        body.setPadding(0, Ui.dp(8), 0, Ui.dp(28));

        // hero
        LinearLayout hero = Ui.pad(Ui.row(c), 20, 8, 20, 16);
        ImageView av = Ui.avatar(c, Json.str(u, "avatar"), Json.str(u, "updated_at"), AppState.displayName(), 64);
        // Captured once at build time, so the click handler keeps using this URL even if the user
        // object changes later.
        String avUrl = Json.str(u, "avatar");
        // With no avatar set, a tap opens the profile editor so the user can add one. Otherwise it
        // opens the image viewer with the URL, the updated_at value as version, the display name
        // as title and the photo flag.
        av.setOnClickListener(v -> {
            if (avUrl.isEmpty()){ open("account/profile"); return; }
            open("image", Json.of("url", avUrl, "version", Json.str(u, "updated_at"),
                "title", AppState.displayName(), "photo", true));
        });
        hero.addView(PresenceDot.wrap(c, av, 64, AppState.userId()),
            Ui.lp(Ui.dp(64), Ui.dp(64)));
        LinearLayout info = Ui.col(c);
        info.setPadding(Ui.dp(16), 0, 0, 0);
        info.addView(Ui.text(c, AppState.displayName(), 20, Theme.TEXT, true));
        info.addView(Ui.muted(c, "@" + Json.str(u, "username")));
        // The email line is added only when the user object has an email key. Users without one
        // get no empty row.
        if (Json.has(u, "email")) info.addView(Ui.small(c, Json.str(u, "email")));
        LinearLayout.LayoutParams lp = Ui.lp(Ui.WRAP, Ui.WRAP); lp.topMargin = Ui.dp(6);
        info.addView(Parts.statusBadge(c, AppState.status()), lp);
        hero.addView(info, Ui.weight(1));
        body.addView(hero);
        body.addView(Ui.divider(c));

        // hub
        body.addView(Ui.listRow(c, "user", t("Profil"), t("prof.row"), null, () -> open("account/profile")));
        body.addView(Ui.listRow(c, "users", t("prof.view"), t("prof.view.sub"), null,
            () -> open("messages/profile", Json.of("id", AppState.userId()))));
        body.addView(Ui.listRow(c, "settings", t("Pengaturan"), t("set.row"), null,
            () -> open("account/settings")));
        body.addView(Ui.listRow(c, "shield", t("Ban & Banding"), null, null,
            () -> open("account/appeals")));
        // Replays the welcome tour on demand.
        body.addView(Ui.listRow(c, "info", t("tour.replay"), t("tour.replay.sub"), null, Tour::start));
        if (AppState.isOwner())
            body.addView(Ui.listRow(c, "shield", t("Panel Owner"), t("own.row"), null,
                () -> open("owner")));

        body.addView(Ui.divider(c));
        LinearLayout member = Ui.pad(Ui.col(c), 20, 18, 20, 6);
        member.addView(Parts.section(c, t("Keanggotaan World"), "globe"));
        String gt = Json.str(u, "gamertag");
        // An empty gamertag shows the "no gamertag" text instead of a blank formatted line.
        Ui.add(member, Ui.muted(c, gt.isEmpty() ? t("acc.nogt") : t("acc.gt", gt)), 6);
        LinearLayout statusRow = Ui.pad(Ui.row(c), 0, 10, 0, 10);
        statusRow.addView(Ui.body(c, t("Status saat ini")), Ui.weight(1));
        statusRow.addView(Parts.statusBadge(c, AppState.status()));
        member.addView(statusRow);
        // The banned status decides the button. A banned user is sent to the appeals screen, and
        // anyone else gets community/join opened in tab 0.
        boolean banned = "banned".equals(AppState.status());
        member.addView(Ui.outline(c, t(banned ? "acc.go.appeals" : "acc.go.join"),
            () -> { if (banned) open("account/appeals"); else Navigator.openInTab(0, "community/join", null); }), Ui.lpw(Ui.WRAP));
        body.addView(member);

        LinearLayout danger = Ui.pad(Ui.col(c), 20, 22, 20, 0);
        danger.addView(Ui.small(c, t("acc.logout.body")));
        Ui.add(danger, Ui.outline(c, t("Keluar dari akun"), this::logout), 10);
        // destructive zone
        danger.addView(Ui.space(c, 22));
        danger.addView(Ui.small(c, t(AppState.isOwner() ? "acc.del.owner" : "acc.del.hint")));
        // Owners see a disabled button here, and deleteAccount refuses owners again, so an owner
        // account cannot be deleted from either path. The label is recolored through the button's
        // first child, which is cast to TextView.
        Ui.Btn del = Ui.flat(c, t("Hapus akun"), this::deleteAccount);
        del.setEnabled(!AppState.isOwner());
        ((TextView) del.getChildAt(0)).setTextColor(Theme.DANGER);
        Ui.add(danger, del, 4);
        body.addView(danger);
    }

    /**
     * After the confirmation dialog, a server logout is attempted only when online and a session
     * exists. finishLogout is called only from the callback's done() hook, and ok and fail do
     * nothing themselves.
     */
    private void logout() {
        Ui.confirm(ctx(), t("Keluar dari akun"), t("acc.logout.body"), t("Keluar dari akun"), false, () -> {
            // Sign out on the server only when there is a live session; otherwise just clear the device.
            if (Net.online() && Session.loggedIn()) {
                Api.post("/api/logout", new JSONObject(), new Api.Cb() {
                    @Override public void done() { finishLogout(); }
                    @Override public void fail(Exception e) { }
                    @Override public void ok(JSONObject d) { }
                });
            } else finishLogout();
        });
    }
    /**
     * Static, and uses Strings.t instead of the instance t, so it can be called without a live
     * AccountScreen.
     */
    static void finishLogout(){ AppState.clearLocal(); Navigator.showAuth(Strings.t("acc.logout.done")); }

    /**
     * The dialog asks for the account password and a typed confirmation word. Checks run in order:
     * the word must equal HAPUS after trimming, then the password must be non-empty, then
     * Net.guard must pass. Only then is the delete request posted.
     */
    private void deleteAccount() {
        if (AppState.isOwner()){ Ui.snack(t("acc.del.owner")); return; }
        Context c = ctx();
        LinearLayout b = Ui.pad(Ui.col(c), 22, 6, 22, 0);
        b.addView(Ui.body(c, t("acc.del.body")));
        Ui.Field pw = Ui.password(c, t("Kata sandi akun"), "");
        Ui.add(b, pw, 16);
        Ui.Field conf = Ui.plain(c, t("acc.del.type"), "HAPUS");
        Ui.add(b, conf, 14);

        // A one-element array lets the success callback dismiss the dialog. The lambda is built
        // before Ui.custom returns, and a plain local would not be effectively final.
        final AlertDialog[] holder = new AlertDialog[1];
        holder[0] = Ui.custom(c, t("Hapus akun ini?"), Ui.scroll(c, b), t("Hapus akun permanen"), () -> {
            if (!"HAPUS".equals(conf.trimmed())){ conf.error(t("acc.del.bad")); return; }
            if (pw.text().isEmpty()){ pw.error(t("auth.need_pw")); return; }
            if (!Net.guard("menghapus akun")) return;
            Api.post("/api/account/delete", Json.of("password", pw.text(),
                "confirmation", "HAPUS", "confirmed", true), new Api.Cb() {
                @Override public void ok(JSONObject d) {
                    holder[0].dismiss(); AppState.clearLocal();
                    Navigator.showAuth(t("acc.del.done"));
                }
                // On failure the server's message is shown on the password field. The dialog is
                // not dismissed here, so the user can correct the input and retry.
                @Override public void fail(Exception e) { pw.error(Api.message(e)); }
            });
        });
    }
    @Override protected boolean back() { return false; }
}
