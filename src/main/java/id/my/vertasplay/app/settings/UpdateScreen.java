/*
 * Shows the app's update status and its update preferences. While the screen is visible it
 * registers changed with Updater, so each Updater notification redraws the whole page through
 * rebuild(), and build() reads state, latest info, progress and error afresh every time. A status
 * card chooses its content from the Updater state code, and three toggles below write preferences
 * to Prefs.
 */
package id.my.vertasplay.app.settings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import id.my.vertasplay.app.R;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Prefs;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.core.Updater;
import id.my.vertasplay.app.ui.Rows;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

import org.json.JSONObject;

/** The dedicated update-preferences screen: software update status & actions, plus the
 *  app-update preferences (auto-update, metered networks, notifications). */
public class UpdateScreen extends Screen {
    /**
     * Held in a field so the same Runnable instance is passed to both listen and unlisten.
     */
    private final Runnable changed = this::rebuild;

    static { Strings.addAll(
            "ups.title", "Pengaturan pembaruan aplikasi", "App update settings",
            "ups.update", "Update aplikasi", "App updates",
            "ups.auto", "Perbarui otomatis Vertas Play", "Auto-update Vertas Play",
            "ups.auto.sub", "Otomatis mengunduh pembaruan aplikasi.", "Automatically download app updates.",
            "ups.any", "Izinkan update melalui jaringan mana pun", "Allow updates over any network",
            "ups.any.sub", "Unduh pembaruan memakai data seluler saat Wi-Fi tidak tersedia. Tagihan data mungkin berlaku.",
            "Download updates using mobile data when Wi-Fi isn't available. Data charges may apply.",
            "ups.notif", "Notifikasi", "Notifications",
            "ups.notify", "Pembaruan Vertas Play tersedia", "Vertas Play update available",
            "ups.notify.sub", "Dapatkan notifikasi saat pembaruan tersedia.", "Get notified when an update is available.",
            "ups.current", "Versi terpasang %s", "Installed version %s",
            "ups.latest", "Kamu memakai versi terbaru.", "You're on the latest version.",
            "ups.new", "Versi %s tersedia", "Version %s available",
            "ups.check", "Periksa pembaruan", "Check for updates",
            "ups.checking", "Memeriksa…", "Checking…",
            "ups.now", "Perbarui sekarang", "Update now",
            "ups.install", "Pasang pembaruan", "Install update",
            "ups.dl", "Mengunduh… %d%%", "Downloading… %d%%",
            "ups.installing", "Memasang…", "Installing…",
            "ups.checked", "Terakhir diperiksa %s", "Last checked %s",
            "ups.perm", "Saat pertama memperbarui, Android meminta izin \"Instal aplikasi tak dikenal\" untuk Vertas Play. Izinkan sekali, lalu kembali ke sini.",
            "The first time you update, Android asks to allow \"Install unknown apps\" for Vertas Play. Allow it once, then come back."); }

    // Updater states: 0 idle, 1 checking, 2 downloading, 4 installing, 5 error.
    @Override public void onShow() { Updater.listen(changed);
        // Checks automatically only when idle and the last check is over a minute old; a lastCheck
        // of 0 (never checked) always qualifies, while reopening within 60 000 ms reuses the
        // previous result.
        if (Updater.state() == 0 && System.currentTimeMillis() - Updater.lastCheck() > 60_000)
            Updater.check(ctx(), true); }
    /**
     * Stops redraws once the screen is hidden.
     */
    @Override public void onHide() { Updater.unlisten(changed); }

    /** The versionName of the installed package, or an empty string if it cannot be read. */
    private static String installedVersion(Context ctx) {
        try {
            // Flag 0 asks for no extra package details; a null versionName is turned into an empty
            // string like the missing-package case.
            String v = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            return v == null ? "" : v;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    @Override protected View build(Context ctx) {
        LinearLayout root = root(ctx);
        LinearLayout body = Ui.scaffold(this, root, t("ups.title"), true);
        body.setPadding(0, Ui.dp(4), 0, Ui.dp(28));

        // Status card.
        LinearLayout card = Ui.pad(Ui.col(ctx), 18, 16, 18, 16);
        card.setBackground(Ui.shape(Theme.SURFACE, 16, 0, 0));
        LinearLayout head = Ui.row(ctx); head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(ctx); logo.setImageResource(R.drawable.ic_logo_full);
        head.addView(logo, Ui.lp(Ui.dp(44), Ui.dp(44)));
        LinearLayout words = Ui.col(ctx); words.setPadding(Ui.dp(12), 0, 0, 0);
        // avail and info decide the headline, the size, the release notes and the main button.
        boolean avail = Updater.available(ctx);
        JSONObject info = Updater.latest();
        words.addView(Ui.text(ctx,
                avail ? t("ups.new", Json.str(info, "version")) : t("ups.latest"), 16, Theme.TEXT, true));
        String sub = t("ups.current", installedVersion(ctx));
        // The download size is appended only when an update exists and reports a positive size.
        if (avail && info.optLong("size") > 0) sub += " · " + Updater.size(info.optLong("size"));
        words.addView(Ui.small(ctx, sub));
        head.addView(words, Ui.weight(1));
        card.addView(head);

        // Release notes are listed as bullets only while an update is available.
        if (avail) for (String note : Updater.notes()) {
            TextView b = Ui.text(ctx, "•  " + note, 14, Theme.TEXT, false);
            b.setPadding(0, Ui.dp(6), 0, 0); card.addView(b);
        }
        int s = Updater.state();
        // State 2 shows a 0–100 bar and the same percent as text, e.g. progress 37 gives
        // "Downloading… 37%".
        if (s == 2) {
            ProgressBar bar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(100); bar.setProgress(Updater.progress());
            Ui.add(card, bar, 14);
            Ui.add(card, Ui.small(ctx, t("ups.dl", Updater.progress())), 4);
        } else if (s == 4) {
            Ui.add(card, Ui.small(ctx, t("ups.installing")), 12);
        } else {
            // Idle, checking and error states get a button: with an update it installs a
            // downloaded file or starts the download, otherwise it runs a manual check.
            Ui.Btn action = avail
                    ? Ui.primary(ctx, t(Updater.downloaded(ctx) ? "ups.install" : "ups.now"), () -> {
                        // downloaded is asked again at tap time because the label was chosen at
                        // build time and the file may have arrived since.
                        if (Updater.downloaded(ctx)) Updater.install(ctx);
                        else Updater.download(ctx, true); })
                    : Ui.outline(ctx, t(s == 1 ? "ups.checking" : "ups.check"),
                        () -> Updater.check(ctx, true));
            // During a check the button shows its loading state while keeping the "Checking…"
            // label.
            if (s == 1) action.loading(true);
            Ui.add(card, action, 14);
        }
        // The error text appears only in the idle or error states, so it is hidden while checking,
        // downloading or installing.
        if (!Updater.error().isEmpty() && (s == 5 || s == 0))
            Ui.add(card, Ui.text(ctx, Updater.error(), 13, Theme.DANGER, false), 8);
        if (Updater.lastCheck() > 0)
            Ui.add(card, Ui.small(ctx, t("ups.checked", Strings.when(Updater.lastCheck()))), 8);
        LinearLayout.LayoutParams lp = Ui.lpw(Ui.WRAP); Ui.margins(lp, 16, 8, 16, 4);
        body.addView(card, lp);

        // The permission note appears only when an update exists and the app may not yet request
        // package installs.
        boolean needsPerm = avail && !ctx.getPackageManager().canRequestPackageInstalls();
        if (needsPerm) body.addView(Rows.note(ctx, t("ups.perm")));

        body.addView(Rows.section(ctx, t("ups.update")));
        // Each toggle shows the current Updater value and writes its own Prefs key: up_auto,
        // up_any or up_notify.
        body.addView(Rows.toggle(ctx, null, t("ups.auto"), t("ups.auto.sub"),
                Updater.auto(), true, on -> Prefs.putBool("up_auto", on)));
        body.addView(Rows.toggle(ctx, null, t("ups.any"), t("ups.any.sub"),
                Updater.anyNetwork(), true, on -> Prefs.putBool("up_any", on)));
        body.addView(Ui.divider(ctx));
        body.addView(Rows.section(ctx, t("ups.notif")));
        body.addView(Rows.toggle(ctx, null, t("ups.notify"), t("ups.notify.sub"),
                Updater.notifyAvailable(), true, on -> Prefs.putBool("up_notify", on)));
        return root;
    }
}
