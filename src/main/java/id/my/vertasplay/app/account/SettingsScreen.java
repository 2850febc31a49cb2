/*
 * Builds the settings hub page, a profile card followed by a fixed list of rows, each of which
 * opens a sub-page by route name when tapped. The static block registers the screen's label
 * strings when the class loads, before build reads them through t. Between onShow and onHide the
 * screen listens to Updater and rebuilds itself on each notification. That lets the app-update row
 * switch to a highlighted new-version subtitle once Updater.available reports true.
 */
package id.my.vertasplay.app.account;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;

import id.my.vertasplay.app.BuildInfo;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.core.Updater;
import id.my.vertasplay.app.ui.PresenceDot;
import id.my.vertasplay.app.ui.Rows;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

import org.json.JSONObject;

/**
 * Settings hub: a large profile card, then a list of rows with leading icons
 * that open the settings sub-pages.
 */
public class SettingsScreen extends Screen {
    static {
        // Entries come in threes, a key followed by two texts. The keys here must match the t
        // calls in build.
        Strings.addAll(
            "st.account", "Akun", "Account",
            "st.account.sub", "Keamanan & login, nomor telepon, passkey", "Security & login, phone number, passkeys",
            "st.look", "Tampilan", "Appearance",
            "st.look.sub", "Tema aplikasi, tema obrolan, bubble chat", "App theme, chat theme, chat bubbles",
            "st.lang", "Bahasa aplikasi", "App language",
            "st.notif", "Notifikasi", "Notifications",
            "st.notif.sub", "Pesan, komunitas & nada", "Messages, community & tones",
            "st.audio", "Audio & Voice", "Audio & Voice",
            "st.audio.sub", "Speaker, mikrofon & peredam noise", "Speaker, microphone & noise reduction",
            "st.help", "Bantuan dan masukan", "Help and feedback",
            "st.help.sub", "Pusat bantuan, hubungi kami, kebijakan privasi", "Help center, contact us, privacy policy",
            "st.invite", "Undang teman", "Invite a friend",
            "st.update", "Pembaruan aplikasi", "App updates",
            "st.update.new", "Versi %s tersedia", "Version %s available",
            "st.about", "Info aplikasi", "App info");
    }

    /**
     * A single Runnable instance is kept so onHide hands Updater the same object that onShow
     * registered. Each evaluation of this::rebuild may yield a distinct object, which unlisten
     * would not match.
     */
    private final Runnable upd = this::rebuild;

    /**
     * Registration is paired with onHide, so the screen only rebuilds for updates while it is
     * visible.
     */
    @Override public void onShow() { Updater.listen(upd); }
    @Override public void onHide() { Updater.unlisten(upd); }

    @Override
    protected View build(Context c) {
        LinearLayout root = root(c);
        LinearLayout page = Ui.scaffold(this, root, t("Pengaturan"), true);
        page.setPadding(0, Ui.dp(4), 0, Ui.dp(28));

        // Profile card — taps through to the own profile.
        JSONObject u = AppState.user();
        // Falls back to the username when display_name is empty. For example, display_name "" with
        // username "bob" shows "bob" as both the card title and the avatar name.
        String name = Json.str(u, "display_name").isEmpty() ? Json.str(u, "username") : Json.str(u, "display_name");
        LinearLayout prow = Ui.pad(Ui.row(c), 20, 12, 20, 16);
        prow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        // The same size, 60, is passed to both the avatar and the PresenceDot wrapper so the dot
        // is laid out for that avatar size. The current user's id selects whose presence it shows.
        prow.addView(PresenceDot.wrap(c, Ui.avatar(c, Json.str(u, "avatar"), Json.str(u, "updated_at"),
            name, 60), 60, AppState.userId()));
        LinearLayout labels = Ui.col(c);
        labels.setPadding(Ui.dp(16), 0, 0, 0);
        labels.addView(Ui.text(c, name, 19, Theme.TEXT, false));
        labels.addView(Ui.muted(c, "@" + Json.str(u, "username")));
        prow.addView(labels, Ui.weight(1));
        // The whole card row is the tap target, not just the avatar.
        Ui.clickable(prow, () -> open("account/profile"));
        page.addView(prow);
        page.addView(Ui.divider(c));

        page.addView(Rows.row(c, "key", t("st.account"), t("st.account.sub"),
            () -> open("settings/security")));
        page.addView(Rows.row(c, "palette", t("st.look"), t("st.look.sub"),
            () -> open("settings/appearance")));
        // The subtitle names the active language instead of a fixed description. Any lang value
        // other than "en" shows "Bahasa Indonesia".
        page.addView(Rows.row(c, "globe", t("st.lang"),
            "en".equals(Strings.lang()) ? "English" : "Bahasa Indonesia",
            () -> open("settings/language")));
        page.addView(Rows.row(c, "bell", t("st.notif"), t("st.notif.sub"),
            () -> open("account/notifications")));
        page.addView(Rows.row(c, "headphones", t("st.audio"), t("st.audio.sub"),
            () -> open("settings/audio")));
        page.addView(Rows.row(c, "help", t("st.help"), t("st.help.sub"),
            () -> open("help")));
        page.addView(Rows.row(c, "user_plus", t("st.invite"), null,
            () -> open("settings/invite")));

        // Stays null when no update is available, so the row then gets no subtitle, just like the
        // invite row above.
        SpannableString fresh = null;
        if (Updater.available(c)) {
            // The version text comes from the "version" field of Updater.latest() and fills the %s
            // in st.update.new. For example, "2.1.0" becomes "Version 2.1.0 available" in English.
            fresh = new SpannableString(t("st.update.new", Json.str(Updater.latest(), "version")));
            // Green "new version" subtitle, one shade per theme.
            fresh.setSpan(new ForegroundColorSpan(Theme.dark ? 0xFF4ADE80 : 0xFF1E8E3E),
                0, fresh.length(), 0);
        }
        page.addView(Rows.row(c, "update", t("st.update"), fresh,
            () -> open("settings/update")));
        // The subtitle shows the installed build's version from BuildInfo, while the update row
        // above shows the newer one.
        page.addView(Rows.row(c, "info", t("st.about"),
            "Vertas Play " + BuildInfo.VERSION,
            () -> open("settings/about")));
        return root;
    }
}
