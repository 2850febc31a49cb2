/*
 * Builds a scrollable notification-settings page from the saved preferences and from Android's
 * current notification state. Each switch or checkbox writes its value back through NotifSettings
 * as soon as it changes. The message and community sections each have a master switch, and while
 * that switch is off the popup, tone, vibrate and preview rows below it are drawn dimmed and
 * disabled. Section switches and tone changes save the value, may re-align the channels on the IO
 * executor, and then schedule a rebuild after 60 ms. builtSig holds the Android-side state from
 * the last build, and onShow compares it on return so the page rebuilds only after a change made
 * in system settings.
 */
package id.my.vertasplay.app.account;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Switch;

import id.my.vertasplay.app.App;
import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.notifications.InstantService;
import id.my.vertasplay.app.notifications.NotifSettings;
import id.my.vertasplay.app.ui.Navigator;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Notification preferences: instant delivery, private messages, community/server info and the
 * per-type filters, plus a row that opens the app's Android notification settings.
 */
public class NotificationSettingsScreen extends Screen {

    static {
        // Each key is followed by two texts, Indonesian then English, and t(key) resolves them at
        // build time.
        Strings.addAll("ns.title", "Notifikasi", "Notifications",
            "ns.intro", "Atur apa saja yang boleh muncul di bar atas dan sebagai pop-up di HP-mu.", "Choose what may appear in your phone's status bar and as pop-ups.",
            "ns.off", "Notifikasi Vertas Play sedang dimatikan di Android.", "Vertas Play notifications are turned off in Android.",
            "ns.allow", "Izinkan notifikasi", "Allow notifications",
            "ns.blocked", "Kategori ini dimatikan di pengaturan Android.", "This category is turned off in Android settings.",
            "ns.msg", "Pesan pribadi", "Private messages",
            "ns.msg.bar", "Tampilkan notifikasi pesan", "Show message notifications", "ns.msg.bar.sub", "Di bar atas HP saat ada pesan pribadi baru.", "In the status bar when a new private message arrives.",
            "ns.pop", "Pop-up di layar", "Pop-up on screen", "ns.pop.sub", "Muncul sebentar di atas layar (prioritas tinggi).", "Briefly appears at the top of the screen (high priority).",
            "ns.sound", "Suara & getar", "Sound & vibration",
            "ns.tone", "Nada notifikasi", "Notification tone", "ns.tone.pick", "Pilih nada dari HP…", "Choose a tone from the phone…",
            "ns.vib", "Getar", "Vibrate",
            "ns.chat", "Nada dalam percakapan", "Conversation tones", "ns.chat2", "Nada percakapan", "Conversation tones",
            "ns.rem", "Pengingat", "Reminders", "ns.rem.sub", "Sesekali mengingatkan pesan yang belum kamu baca.", "Occasional reminders about messages you haven't read.",
            "ns.instant.sub2", "Pesan langsung masuk walau aplikasi ditutup.", "Messages arrive right away even when the app is closed.",
            "ns.msg.bar2", "Tampilan notifikasi pesan", "Message notifications",
            "ns.chat.sub", "Bunyi singkat saat pesan terkirim dan saat pesan baru masuk ketika chat sedang terbuka.", "A short sound when your message is sent and when a new message arrives while the chat is open.",
            "ns.live", "PENGIRIMAN", "DELIVERY",
            "ns.instant", "Notifikasi instan", "Instant notifications",
            "ns.instant.sub", "Pesan langsung masuk walau aplikasi ditutup, seperti WA. Android menampilkan ikon kecil \"Notifikasi instan aktif\" (bisa disembunyikan).", "Messages arrive right away even when the app is closed, like WhatsApp. Android shows a small \"Instant notifications on\" notice (can be hidden).",
            "ns.hide", "Sembunyikan tanda \"Notifikasi instan aktif\"", "Hide the \"Instant notifications on\" notice",
            "ns.hide.sub", "Matikan kategori \"Tanda notifikasi instan\" di halaman yang terbuka. Pesan tetap langsung masuk.", "Turn off the \"Instant notifications notice\" category on the page that opens. Messages still arrive right away.",
            "ns.battery.free", "Baterai Vertas Play sedang \"Tak terbatas\". Ketuk untuk mengembalikan ke \"Dioptimalkan\" (Baterai → Dioptimalkan) — notifikasi instan tetap berjalan.", "Vertas Play battery use is \"Unrestricted\". Tap to set it back to \"Optimized\" (Battery → Optimized) — instant notifications keep working.",
            "ns.battery.ok2", "Baterai tetap \"Dioptimalkan\" — aplikasi tidak mengubah pengaturan baterai HP.", "Battery stays \"Optimized\" — the app never changes your battery setting.",
            "ns.instant.on", "Pesan & info langsung masuk saat ada perubahan.", "Messages & updates arrive as soon as they change.",
            "ns.preview", "Tampilkan isi pesan", "Show message preview", "ns.preview.sub", "Matikan untuk hanya menampilkan nama pengirim. Layar kunci selalu tanpa isi.", "Turn off to show only the sender's name. The lock screen never shows content.",
            "ns.msg.note", "Pesan tidak masuk ke menu Notifikasi — lihat titik merah dan angka di menu Pesan.", "Messages don't appear in the Notifications menu — see the red dot and count on the Messages tab.",
            "ns.info", "INFO SERVER", "SERVER UPDATES",
            "ns.info.bar", "Tampilkan notifikasi Komunitas", "Show community notifications",
            "ns.info.bar.sub", "Pengumuman, ban/unban, chat publik, pemain masuk, dan kabar akun — juga saat aplikasi terbuka.", "Announcements, bans/unbans, public chat, players joining and account news — also while the app is open.",
            "ns.types", "Channel yang boleh muncul", "Channels allowed", "ns.info2", "Komunitas dan info server", "Community and server updates",
            "ns.t.panel", "📱  Informasi Panel & Tab list", "📱  Panel & Tab list info",
            "ns.t.ann2", "📢  Pengumuman Server & voting", "📢  Server announcements & polls",
            "ns.t.mod", "🚨  Pengumuman Ban/Unban", "🚨  Ban/Unban announcements",
            "ns.t.rules", "🧾  Peraturan Server", "🧾  Server rules",
            "ns.t.join", "📥  Join Server & akun", "📥  Join Server & account",
            "ns.t.players", "📄  Player On-Of (pemain masuk server)", "📄  Players On/Off (players joining)",
            "ns.t.chat", "💬  Chat Publik", "💬  Public Chat",
            "ns.t.rep2", "🖲  Laporkan User (laporanmu)", "🖲  Report a User (your reports)",
            "ns.t.don", "💳  Donasi For Server", "💳  Donate to the Server",
            "ns.t.own2", "🛡  Tugas owner (pendaftaran, laporan masuk, Give Item)", "🛡  Owner tasks (sign-ups, incoming reports, Give Item)",
            "ns.t.ann", "Pengumuman, maintenance & voting", "Announcements, maintenance & polls",
            "ns.t.acc", "Akun & keanggotaan (pendaftaran, ban/unban, gamertag)", "Account & membership (sign-up, bans, gamertag)",
            "ns.t.rep", "Laporan & banding milikmu", "Your reports & appeals",
            "ns.t.own", "Tugas owner (pendaftaran baru, laporan masuk, Give Item)", "Owner tasks (new sign-ups, incoming reports, Give Item)",
            "ns.more", "Lainnya", "More",
            "ns.system", "Pengaturan notifikasi Android", "Android notification settings", "ns.system.sub", "Nada dering, layar kunci, dan izin sistem.", "Ringtone, lock screen and system permission.",
            "ns.delay", "Tanpa layanan Google, notifikasi diperiksa berkala: cepat saat aplikasi terbuka atau Voice aktif, dan sekitar tiap 15 menit saat aplikasi ditutup (batas Android).", "Without Google services, notifications are checked periodically: quickly while the app is open or Voice is active, and about every 15 minutes when the app is closed (Android limit).");
    }

    // The system state the page was built with, so onShow can tell whether anything changed outside it.
    private String builtSig = "";

    // The tone currently playing for a preview, if any.
    private Ringtone playing;

    /**
     * The Android-side settings this page reflects, folded into one signature: system permission,
     * the two channels' blocked state and the battery-optimization exemption. onShow rebuilds only
     * when it changes.
     */
    private static String sig(Context c) {
        // getSystemService can return null, and in that case the battery part of the signature
        // reads false instead of throwing.
        PowerManager pm = c.getSystemService(PowerManager.class);
        // Four booleans are joined with colons, for example "true:false:false:true". Flipping any
        // one of them, such as blocking the message channel, gives a different string, so onShow
        // rebuilds the page.
        return NotifSettings.systemAllowed(c) + ":"
            + NotifSettings.channelBlocked(c, NotifSettings.MSG) + ":"
            + NotifSettings.channelBlocked(c, NotifSettings.INFO) + ":"
            + (pm != null && pm.isIgnoringBatteryOptimizations(c.getPackageName()));
    }

    // The tone choices offered for a section; "pick" opens the system ringtone picker.
    private static final String[] TONES = { "default", "ting", "tetes", "pick", "none" };

    // The "Nada notifikasi" row shown in each section, dimmed and without a click action when
    // that section is off.
    private View toneRow(Context c, String channel, boolean active) {
        // The subtitle is the display name of the section's stored tone. When the section is
        // inactive, a null action is passed, so tapping does nothing.
        View r = Ui.listRow(c, "bell", t("ns.tone"), NotifSettings.toneName(c, NotifSettings.tone(channel)), null,
            active ? () -> chooseTone(c, channel) : null);
        r.setAlpha(active ? 1f : 0.55f);  // same dimming as a disabled toggle
        return r;
    }

    // Play a tone so you can hear what you chose. Stops any ongoing preview first.
    private void preview(Context c, String tone) {
        // Any earlier preview is stopped before the field is replaced, so two tones never overlap
        // and the old Ringtone is not left playing without a reference.
        try {
            if (playing != null) playing.stop();
            android.net.Uri uri = NotifSettings.toneUri(c, tone);
            // When toneUri gives null, playing is cleared, so nothing plays and the next preview
            // or onHide finds nothing to stop.
            playing = uri == null ? null : RingtoneManager.getRingtone(c, uri);
            if (playing != null) playing.play();
        } catch (Exception e) { /* a missing tone must never break the page */ }
    }

    // Stop a preview when the page goes away, so it doesn't play on into the next screen.
    @Override public void onHide() {
        // The field is also cleared so that a later preview does not try to stop the same Ringtone
        // again.
        if (playing != null) { try { playing.stop(); } catch (Exception e) { /* ignore */ } playing = null; }
    }

    // Choose this section's notification tone from the built-in set (previewing the chosen one) or
    // from the phone's own ringtones.
    private void chooseTone(Context c, String channel) {
        // Labels are built in TONES order, so the index the chooser returns maps straight back to
        // TONES[which].
        List<String> labels = new ArrayList<>();
        String cur = NotifSettings.tone(channel);
        for (String t : TONES) {
            String label = t.equals("pick") ? t("ns.tone.pick") : NotifSettings.toneName(c, t);
            // && binds tighter than ||. A built-in tone is marked when it equals the stored value,
            // and a custom "uri:" value marks the picker entry instead. For example, a stored
            // "uri:…" value puts the check on "Choose a tone from the phone…".
            if (t.equals(cur) || t.equals("pick") && cur.startsWith("uri:")) label = "✓  " + label;
            labels.add(label);
        }
        Ui.choose(c, t("ns.tone"), labels, which -> {
            String chosen = TONES[which];
            // The picker entry is not saved or previewed here; the system picker's result decides
            // what is stored.
            if (chosen.equals("pick")) { pickSystemTone(c, channel); return; }
            setTone(channel, chosen);
            // The tone is saved first and then previewed, so what the user hears is the value now
            // stored.
            preview(c, chosen);
        });
    }

    // The system ringtone picker for notification sounds.
    private void pickSystemTone(Context c, String channel) {
        // The result comes back through the hosting activity, so without one the picker is not
        // opened at all.
        if (Navigator.activity() == null) return;
        String cur = NotifSettings.tone(channel);
        // The picker offers notification sounds only, hides the Silent entry and shows the Default
        // entry.
        Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, t("ns.tone"));
        // The 4-character "uri:" prefix is stripped so the picker preselects the sound saved
        // earlier. Built-in names such as "ting" are not passed in.
        if (cur.startsWith("uri:")) i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(cur.substring(4)));
        Navigator.activity().result(i, data -> {
            // If the user cancels, data is null or carries no picked URI, and the stored tone
            // stays unchanged.
            Uri uri = data == null ? null : (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri == null) return;
            // Picking the system default is stored as "default", the same value as the built-in
            // default choice, so it gets that entry's checkmark. Any other sound is stored as
            // "uri:" followed by the URI string.
            String value = Settings.System.DEFAULT_NOTIFICATION_URI.equals(uri) ? "default" : "uri:" + uri;
            setTone(channel, value);
        });
    }

    /**
     * Shared by the built-in chooser and the system picker: save the value, tidy the channels in
     * the background, then redraw.
     */
    private void setTone(String channel, String value) {
        NotifSettings.setTone(channel, value);
        // Bring the notification channels in line with the new tone.
        Api.IO.execute(() -> NotifSettings.tidy(App.I));
        // The rebuild refreshes the tone row's subtitle with the newly chosen name.
        Ui.later(60, this::rebuild);
    }

    // Open one notification channel's system settings page. Falls back to the app's notification
    // page if the channel screen is unavailable on this device.
    private static void openChannel(Context c, String channelId) {
        // FLAG_ACTIVITY_NEW_TASK lets the page start even when c is not an Activity context.
        Intent i = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, c.getPackageName())
            .putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Any failure to start, such as no activity handling the action, falls back to the
        // app-wide notification page.
        try { c.startActivity(i); } catch (Exception e) { openSystem(c); }
    }

    // The app's system details page.
    private static void openAppInfo(Context c) {
        try {
            // The app is addressed with a "package:" data URI. If the page cannot be opened, only
            // a generic error snack is shown.
            c.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:" + c.getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) { Ui.snack(Strings.t("err.generic")); }
    }

    @Override protected View build(Context c) {
        // The signature is taken before any row is built, so it matches the state these rows show
        // and onShow can detect later changes.
        builtSig = sig(c);
        LinearLayout root = root(c);
        LinearLayout body = Ui.scaffold(this, root, t("ns.title"), true);
        body.setPadding(0, Ui.dp(8), 0, Ui.dp(28));

        // Android has notifications for the whole app turned off: offer to allow them.
        if (!NotifSettings.systemAllowed(c)) {
            // This banner appears only when notifications are blocked for the whole app, and its
            // button runs the same permission flow as change().
            LinearLayout box = Ui.soft(c);
            box.addView(Ui.text(c, t("ns.off"), 14, Theme.DANGER, true));
            Ui.add(box, Ui.primary(c, t("ns.allow"), this::askSystem), 10);
            LinearLayout.LayoutParams lp = Ui.lpw(Ui.WRAP);
            Ui.margins(lp, 20, 14, 20, 0);
            body.addView(box, lp);
        }

        // --- Delivery -------------------------------------------------------------
        boolean live = InstantService.enabled();

        // Turning instant delivery on or off saves the flag, lets InstantService.sync bring the
        // service in line, and rebuilds. The rebuild adds or removes the hide-notice row and swaps
        // the bottom note.
        body.addView(toggle(c, t("ns.instant"), t("ns.instant.sub2"), live, true, on -> {
            NotifSettings.set("nt_instant", on);
            InstantService.sync(c);
            Ui.later(60, this::rebuild);
        }));
        // Hiding the instant-notifications notice is done in that channel's system page.
        if (live) body.addView(Ui.listRow(c, "bell_off", t("ns.hide"), t("ns.hide.sub"), null,
            () -> openChannel(c, "vp_layanan")));
        // The conversation-tone and reminder switches only save their flag, with no channel tidy
        // and no rebuild, because nothing else on the page depends on them.
        body.addView(toggle(c, t("ns.chat2"), t("ns.chat.sub"),
            NotifSettings.chatTone(), true, on -> NotifSettings.set("nt_chat_tone", on)));
        body.addView(toggle(c, t("ns.rem"), t("ns.rem.sub"),
            NotifSettings.reminders(), true, on -> NotifSettings.set("nt_reminder", on)));

        // --- Private messages -----------------------------------------------------
        section(c, body, t("ns.msg"));
        // This value is read once per build and used as the enabled flag of every row below it.
        // change() rebuilds, so the rows pick up a new value after the switch is flipped.
        boolean pesanOn = NotifSettings.bar(NotifSettings.MSG);
        // The master switch itself is always enabled, so it can be turned back on after being
        // switched off.
        body.addView(toggle(c, t("ns.msg.bar2"), t("ns.msg.bar.sub"),
            pesanOn, true, on -> change("nt_pesan_bar", on, true)));

        body.addView(toggle(c, t("ns.pop"), t("ns.pop.sub"),
            NotifSettings.popup(NotifSettings.MSG), pesanOn, on -> change("nt_pesan_pop", on, true)));
        // These rows are disabled while message notifications are off.
        body.addView(toneRow(c, "pesan", pesanOn));
        body.addView(toggle(c, t("ns.vib"), null,
            NotifSettings.vibrate(NotifSettings.MSG), pesanOn, on -> change("nt_pesan_vib", on, true)));
        // The preview key passes false, so the channels are not re-tidied when only this flag
        // changes.
        body.addView(toggle(c, t("ns.preview"), t("ns.preview.sub"),
            NotifSettings.preview(), pesanOn, on -> change("nt_pesan_preview", on, false)));
        // The switch is on but the channel is blocked in Android's settings: say so.
        if (pesanOn && NotifSettings.channelBlocked(c, NotifSettings.MSG))
            body.addView(note(c, t("ns.blocked"), Theme.DANGER));
        // This note is shown whether or not message notifications are on.
        body.addView(note(c, t("ns.msg.note"), Theme.MUTED));

        // --- Community & server info ----------------------------------------------
        section(c, body, t("ns.info2"));
        // This plays the same gating role for the community section that pesanOn plays for
        // messages.
        boolean barOn = NotifSettings.bar(NotifSettings.INFO);
        // The options below are disabled while this switch is off.
        body.addView(toggle(c, t("ns.info.bar"), t("ns.info.bar.sub"),
            barOn, true, on -> change("nt_info_bar", on, true)));
        body.addView(toggle(c, t("ns.pop"), t("ns.pop.sub"),
            NotifSettings.popup(NotifSettings.INFO), barOn, on -> change("nt_info_pop", on, true)));
        body.addView(toneRow(c, "info", barOn));
        body.addView(toggle(c, t("ns.vib"), null,
            NotifSettings.vibrate(NotifSettings.INFO), barOn, on -> change("nt_info_vib", on, true)));
        // The switch is on but the channel is blocked in Android's settings: say so.
        if (barOn && NotifSettings.channelBlocked(c, NotifSettings.INFO))
            body.addView(note(c, t("ns.blocked"), Theme.DANGER));

        // Per-type filters for community notifications.
        LinearLayout kat = Ui.pad(Ui.col(c), 20, 14, 20, 0);
        // The header is muted together with the checkboxes when the community switch is off.
        kat.addView(Ui.text(c, t("ns.types"), 14, barOn ? Theme.TEXT : Theme.MUTED, true));
        // Each checkbox saves "nt_type_" plus its type immediately and does not rebuild the page.
        kat.addView(check(c, t("ns.t.panel"), NotifSettings.T_PANEL, barOn));
        kat.addView(check(c, t("ns.t.ann2"), NotifSettings.T_ANN, barOn));
        kat.addView(check(c, t("ns.t.mod"), NotifSettings.T_MOD, barOn));
        kat.addView(check(c, t("ns.t.rules"), NotifSettings.T_RULES, barOn));
        kat.addView(check(c, t("ns.t.join"), NotifSettings.T_ACC, barOn));
        kat.addView(check(c, t("ns.t.players"), NotifSettings.T_PLAYERS, barOn));
        kat.addView(check(c, t("ns.t.chat"), NotifSettings.T_CHAT, barOn));
        kat.addView(check(c, t("ns.t.rep2"), NotifSettings.T_REP, barOn));
        kat.addView(check(c, t("ns.t.don"), NotifSettings.T_DON, barOn));
        // The owner-tasks filter is added only for owners; for everyone else the row is absent.
        if (AppState.isOwner()) kat.addView(check(c, t("ns.t.own2"), NotifSettings.T_OWN, barOn));
        body.addView(kat);

        // --- Other ----------------------------------------------------------------
        section(c, body, t("ns.more"));

        body.addView(Ui.listRow(c, "settings", t("ns.system"), t("ns.system.sub"), null,
            () -> openSystem(c)));

        // With instant delivery on, the note says updates arrive at once; otherwise it explains
        // the periodic checking.
        body.addView(note(c, t(live ? "ns.instant.on" : "ns.delay"), Theme.MUTED));

        return root;
    }

    /** Rebuilds on return only when the Android-side settings changed. */
    @Override public void onShow() {
        // ctx() can be null once the screen is detached, and then nothing is done. Otherwise, for
        // example, blocking the community channel in Android flips the third part of the
        // signature, and the rebuild shows the "blocked" note.
        if (ctx() != null && !sig(ctx()).equals(builtSig)) rebuild();
    }

    /**
     * Persist a preference, optionally bring the notification channels in line with it, and ask
     * for the system permission when something is switched on while notifications are blocked.
     */
    private void change(String key, boolean on, boolean tidyChannels) {
        // The preference is saved before anything else, so the scheduled rebuild reads the new
        // value.
        NotifSettings.set(key, on);
        if (tidyChannels) Api.IO.execute(() -> NotifSettings.tidy(App.I));
        // Permission is requested only when something is turned on. Turning something off never
        // prompts, even while notifications are blocked.
        if (on && !NotifSettings.systemAllowed(ctx())) askSystem();
        // The 60 ms delay lets the switch finish its own state change before the whole page is
        // replaced.
        Ui.later(60, this::rebuild);
    }

    private void askSystem() {
        // The POST_NOTIFICATIONS runtime permission exists only from API 33. On older versions, or
        // without an activity to ask through, the user is sent to the system page.
        if (Build.VERSION.SDK_INT >= 33 && Navigator.activity() != null) {
            // A grant is re-checked with systemAllowed before rebuilding, which removes the "off"
            // banner. A refusal, or a grant that still leaves notifications blocked, opens the
            // system page.
            Navigator.activity().permission("android.permission.POST_NOTIFICATIONS", granted -> {
                // Not granted: take the user to the system page instead.
                if (granted && NotifSettings.systemAllowed(ctx())) rebuild(); else openSystem(ctx());
            });
        } else openSystem(ctx());
    }

    private static void openSystem(Context c) {
        // This is the app-wide notification page. openChannel also uses it as a fallback, and the
        // "Android notification settings" row opens it directly.
        Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, c.getPackageName())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { c.startActivity(i); } catch (Exception e) { Ui.snack(Strings.t("err.generic")); }
    }

    private void section(Context c, LinearLayout body, String label) {
        // Section headers are padded with more space above than below, which separates each group
        // from the rows before it.
        LinearLayout head = Ui.pad(Ui.col(c), 20, 26, 20, 6);
        head.addView(Ui.text(c, label, 13, Theme.MUTED, true));
        body.addView(head);
    }

    private View note(Context c, String text, int color) {
        // Notes use 12-sp text in the given colour, aligned with the rows' 20 dp side padding.
        LinearLayout box = Ui.pad(Ui.col(c), 20, 6, 20, 0);
        box.addView(Ui.text(c, text, 12, color, false));
        return box;
    }

    /** A Switch row: label + optional sub-text. When {@code enabled} is false it is dimmed and
     *  untappable, keeping its checked state. */
    private View toggle(Context c, String label, String sub, boolean checked, boolean enabled, Toggle onChange) {
        // The 56 dp minimum height keeps rows without sub-text the same height as rows with it.
        LinearLayout row = Ui.pad(Ui.row(c), 20, 10, 16, 10);
        row.setMinimumHeight(Ui.dp(56));

        LinearLayout text = Ui.col(c);
        text.addView(Ui.text(c, label, 16, enabled ? Theme.TEXT : Theme.MUTED, false));
        if (sub != null) text.addView(Ui.muted(c, sub));
        row.addView(text, Ui.weight(1));

        // The checked state is set before the listener is attached, so building the row does not
        // call onChange or save anything.
        Switch sw = Ui.toggle(c);
        sw.setChecked(checked);
        sw.setEnabled(enabled);
        // Both the switch and a tap on the row reach onChange through this single listener.
        sw.setOnCheckedChangeListener((b, on) -> onChange.on(on));
        row.addView(sw);

        // Tapping anywhere on an enabled row flips the switch, which then fires the listener.
        // Disabled rows get no click handler.
        if (enabled) Ui.clickable(row, () -> sw.setChecked(!sw.isChecked()));
        row.setAlpha(enabled ? 1f : 0.55f);
        return row;
    }

    /** A checkbox filtering one category of notifications. */
    private View check(Context c, String label, String type, boolean enabled) {
        CheckBox cb = new CheckBox(c);
        cb.setText(label);
        cb.setTextColor(enabled ? Theme.TEXT : Theme.MUTED);
        cb.setButtonTintList(ColorStateList.valueOf(Theme.TEXT));
        // The saved value is applied before the listener is set, so drawing the box does not write
        // the preference back.
        cb.setChecked(NotifSettings.type(type));
        // A disabled box keeps its saved tick, so turning the section back on restores the earlier
        // filter choices.
        cb.setEnabled(enabled);
        cb.setOnCheckedChangeListener((b, on) -> NotifSettings.set("nt_type_" + type, on));
        LinearLayout.LayoutParams lp = Ui.lpw(Ui.WRAP);
        lp.topMargin = Ui.dp(6);
        cb.setLayoutParams(lp);
        return cb;
    }

    /**
     * The callback the toggle rows use to receive the new checked state.
     */
    interface Toggle { void on(boolean v); }
}
