/*
 * Shows the privacy policy as fixed text with no state and no interaction. The static block
 * registers a heading and body for each section key. build shows a small notice line, then goes
 * through PARTS in order and adds each section's heading and body under it.
 */
package id.my.vertasplay.app.help;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

/** Privacy policy. */
public class PrivacyScreen extends Screen {

    /**
     * Sets the section order. Each key is looked up as "pv." + key + ".t" and ".b", so a new
     * section needs both entries in the static block.
     */
    static final String[] PARTS = {"data","use","see","keep","delete","contact"};

    static {
        // Triples of key and two translations. "pv.updated" is the notice line shown above all the
        // sections.
        Strings.addAll(
            "pv.updated", "Berlaku sejak 6 Desember 2026", "Effective December 6, 2026",
            "pv.data.t", "Data yang kami simpan", "Data we keep",
            "pv.data.b",
                "Nama tampilan, username, email, kata sandi (tersandi), foto profil, nomor telepon "
                + "(bila kamu menambahkannya), Gamertag Minecraft, pesan pribadi, Chat Publik, "
                + "laporan beserta bukti, masukan, serta data teknis seperlunya (versi aplikasi dan "
                + "jenis perangkat saat kamu mengirim masukan).",
                "Display name, username, email, password (hashed), profile photo, phone number (if "
                + "you add it), Minecraft Gamertag, private messages, Public Chat, reports and their "
                + "evidence, feedback, and minimal technical data (app version and device model when "
                + "you send feedback).",
            "pv.use.t", "Untuk apa", "Why",
            "pv.use.b",
                "Untuk menjalankan akun dan fitur komunitas: masuk, pesan, voice, notifikasi, "
                + "keanggotaan server Minecraft, moderasi laporan, keamanan akun (kode login, "
                + "notifikasi keamanan), dan memperbaiki bug.",
                "To run your account and community features: sign-in, messages, voice, notifications, "
                + "Minecraft server membership, report moderation, account security (login codes, "
                + "security notifications) and fixing bugs.",
            "pv.see.t", "Siapa yang bisa melihat", "Who can see it",
            "pv.see.b",
                "Profil publik (nama, username, foto, gamertag) terlihat oleh anggota. Email dan "
                + "nomor telepon hanya untukmu. Pesan pribadi hanya untukmu dan lawan bicara. "
                + "Laporan dan masukan hanya untukmu dan owner. Kami tidak menjual data kepada siapa pun.",
                "Your public profile (name, username, photo, gamertag) is visible to members. Email "
                + "and phone number are only for you. Private messages are only for you and the other "
                + "person. Reports and feedback are only for you and the owner. We never sell data.",
            "pv.keep.t", "Penyimpanan", "Storage",
            "pv.keep.b",
                "Data disimpan di server Vertasplay dan dikirim lewat koneksi terenkripsi (HTTPS). "
                + "Pengaturan tampilan dan draf ketikan disimpan di perangkatmu.",
                "Data is stored on Vertasplay servers and sent over encrypted connections (HTTPS). "
                + "Display settings and typing drafts are stored on your device.",
            "pv.delete.t", "Menghapus data", "Deleting data",
            "pv.delete.b",
                "Kamu bisa menghapus akun kapan saja di Akun → Hapus akun. Akun, profil, pesan, "
                + "dan sesi login akan dihapus permanen.",
                "You can delete your account anytime in Account → Delete account. Your account, "
                + "profile, messages and sessions are permanently deleted.",
            "pv.contact.t", "Pertanyaan", "Questions",
            "pv.contact.b", "Hubungi kami lewat Pengaturan → Bantuan dan masukan → Hubungi kami.",
                "Contact us via Settings → Help and feedback → Contact us."
        );
    }

    @Override protected View build(Context ctx) {
        LinearLayout page = root(ctx);
        // The title reuses "hp.privacy", which HelpScreen's static block registers.
        LinearLayout body = Ui.scaffold(this, page, t("hp.privacy"), true);
        LinearLayout p = Ui.pad(Ui.col(ctx), 22, 4, 22, 28);
        p.addView(Ui.small(ctx, t("pv.updated")));
        for (String k : PARTS) {
            // The heading is added with spacing value 18, larger than the 6 used for its body, so
            // headings stand apart from the text above them.
            Ui.add(p, Ui.text(ctx, t("pv." + k + ".t"), 16, Theme.TEXT, true), 18);
            TextView b = Ui.text(ctx, t("pv." + k + ".b"), 15, Theme.MUTED, false);
            // Uses the same 1.15 line-spacing multiplier as the FAQ answers, since both are long
            // paragraphs.
            b.setLineSpacing(0, 1.15f);
            Ui.add(p, b, 6);
        }
        body.addView(p);
        return page;
    }
}
