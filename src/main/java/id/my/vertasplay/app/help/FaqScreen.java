/*
 * Shows a list of questions that expand and collapse. Each key in KEYS becomes a row with its
 * question and a chevron. Tapping a row toggles its key in the `open` set and calls rebuild(),
 * which runs build again, so only the keys now in the set get an answer view under their question.
 * The static block registers each key's question and answer text as "faq.<key>.q" and
 * "faq.<key>.a" before any lookup. The list ends with a row that opens the feedback route.
 */
package id.my.vertasplay.app.help;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.Rows;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

import java.util.HashSet;
import java.util.Set;

/** FAQ with expand/collapse rows. */
public class FaqScreen extends Screen {

    /**
     * The array order is the display order. Each key is joined into "faq." + key + ".q" and ".a"
     * lookups, so a new key needs both entries added to the static block below.
     */
    static final String[] KEYS = {"join","claim","voice","instant","report","forgot","secure","update","ban"};

    /**
     * Holds the keys of the questions that are open. It is an instance field, so it outlives each
     * rebuild while this screen object lives. Several questions can be open at once because
     * opening one never removes another.
     */
    private final Set<String> open = new HashSet<>();

    static {
        // Arguments come in threes: a key followed by two translations. The static block runs once
        // when the class loads, so the text exists before build first calls t().
        Strings.addAll(
            "faq.join.q", "Bagaimana cara bergabung ke server Minecraft?", "How do I join the Minecraft server?",
            "faq.join.a",
                "Buka Komunitas → Join Server, ketik Gamertag Minecraft Bedrock-mu, centang setuju peraturan, lalu tekan JOIN SERVER. Setelah owner menyetujui, kabarnya masuk ke Notifikasi dan kamu bisa langsung bermain.",
                "Open Community → Join Server, type your Minecraft Bedrock Gamertag, accept the rules and tap JOIN SERVER. Once the owner approves, you'll get a notification and can play right away.",
            "faq.claim.q", "Gamertag-ku sudah terdaftar. Bagaimana menghubungkannya ke akun?",
                "My Gamertag is already registered. How do I link it?",
            "faq.claim.a",
                "Di Join Server, ketik Gamertag yang sudah terdaftar. Masuk ke server Minecraft — kode 6 digit muncul di layar game. Ketik kode itu di aplikasi. Setelah terhubung, foto profilmu tampil di Player On-Of.",
                "In Join Server, type your registered Gamertag. Join the Minecraft server — a 6-digit code appears on screen. Type it in the app. Once linked, your profile photo shows in Players On/Off.",
            "faq.voice.q", "Bagaimana memakai Voice?", "How do I use Voice?",
            "faq.voice.a",
                "Buka menu Voice untuk masuk atau membuat ruang. Tekan \"Hubungkan ke Minecraft\" agar suara mengikuti posisi pemain di game (suara jarak dekat).",
                "Open Voice to join or create a room. Tap \"Connect to Minecraft\" so voices follow player positions in the game (proximity chat).",
            "faq.instant.q", "Pesan tidak masuk saat aplikasi ditutup?",
                "Messages don't arrive when the app is closed?",
            "faq.instant.a",
                "Aktifkan Pengaturan → Notifikasi → Notifikasi instan. Pastikan juga notifikasi Vertas Play diizinkan di pengaturan Android.",
                "Turn on Settings → Notifications → Instant notifications. Also make sure Vertas Play notifications are allowed in Android settings.",
            "faq.report.q", "Bagaimana melaporkan pemain yang melanggar?", "How do I report a player?",
            "faq.report.a",
                "Buka Komunitas → Laporkan User. Ketik gamertag (saran nama muncul otomatis), lampirkan foto/video bukti, tulis keterangan, lalu kirim. Hasilnya masuk ke Notifikasi.",
                "Open Community → Report a User. Type the gamertag (suggestions appear), attach photo/video evidence, describe what happened and send. You'll get the result in Notifications.",
            "faq.forgot.q", "Lupa kata sandi?", "Forgot your password?",
            "faq.forgot.a",
                "Di layar Masuk, tekan \"Lupa kata sandi?\". Kode dikirim ke email akunmu untuk membuat kata sandi baru.",
                "On the sign-in screen tap \"Forgot password?\". A code is sent to your account email to set a new password.",
            "faq.secure.q", "Bagaimana mengamankan akun?", "How do I secure my account?",
            "faq.secure.a",
                "Buka Pengaturan → Akun. Aktifkan Verifikasi dua langkah (kode dari email setiap masuk), Notifikasi keamanan, dan buat Passkey agar bisa masuk dengan sidik jari atau wajah.",
                "Open Settings → Account. Turn on Two-step verification (an email code at every sign-in), Security notifications, and create a Passkey to sign in with your fingerprint or face.",
            "faq.update.q", "Bagaimana memperbarui aplikasi?", "How do I update the app?",
            "faq.update.a",
                "Buka Pengaturan → Pembaruan aplikasi. Pembaruan bisa diunduh dan dipasang langsung dari aplikasi — tanpa mencari tautan baru.",
                "Open Settings → App updates. Updates download and install right inside the app — no new link needed.",
            "faq.ban.q", "Akunku diban. Apa yang bisa kulakukan?", "My account was banned. What can I do?",
            "faq.ban.a",
                "Buka Akun → Ban & Banding untuk melihat alasannya dan mengajukan banding kepada owner.",
                "Open Account → Bans & Appeals to see the reason and send an appeal to the owner."
        );
    }

    /**
     * Reads `open` on every call. The tap handler's rebuild() runs this method again, which is how
     * the chevrons and answers change to match the set.
     */
    @Override protected View build(Context ctx) {
        LinearLayout page = root(ctx);
        // The title and the contact row further down use "hp.*" keys that are registered in
        // HelpScreen's static block, not in this class.
        LinearLayout body = Ui.scaffold(this, page, t("hp.center"), true);
        body.setPadding(0, Ui.dp(4), 0, Ui.dp(28));

        for (String k : KEYS) {
            // Decides three things for this row: the question's styling flag, which chevron is
            // shown and whether an answer view is added.
            boolean show = open.contains(k);
            LinearLayout item = Ui.pad(Ui.col(ctx), 22, 14, 18, 14);
            LinearLayout head = Ui.row(ctx); head.setGravity(Gravity.CENTER_VERTICAL);
            head.addView(Ui.text(ctx, t("faq." + k + ".q"), 16, Theme.TEXT, show),
                    Ui.weight(1));
            head.addView(Ui.icon(ctx, show ? "chevron_up" : "chevron_down", 20, Theme.MUTED),
                    Ui.lp(Ui.dp(20), Ui.dp(20)));
            item.addView(head);
            // A closed question gets no answer view at all. Collapsing means the next rebuild
            // leaves the answer out, not that an existing view is hidden.
            if (show) {
                TextView a = Ui.text(ctx, t("faq." + k + ".a"), 15, Theme.MUTED, false);
                a.setPadding(0, Ui.dp(8), Ui.dp(8), 0);
                a.setLineSpacing(0, 1.15f);
                item.addView(a);
            }
            // Set.remove returns false when the key is absent, so one call toggles the row. For
            // example, "voice" closed: remove gives false, so it is added. Tapped again: remove
            // gives true, so it stays removed. Each lambda captures its own loop value k. The
            // whole item, answer included, is the tap target.
            Ui.clickable(item, () -> { if (!open.remove(k)) open.add(k); rebuild(); });
            body.addView(item);
            // A divider follows every item, including the last one, which separates the list from
            // the contact row.
            body.addView(Ui.divider(ctx));
        }
        // The last row opens the same "help/feedback" route that HelpScreen uses.
        body.addView(Rows.row(ctx, "feedback", t("hp.contact"), t("hp.contact.sub"),
                () -> open("help/feedback")));
        return page;
    }
}
