/*
 * Registers the Community module's navigation paths and its bilingual text table. register() maps
 * each path under "community" to a screen constructor, then calls Texts.register() so the keys
 * those screens pass to t() can be resolved. The entries share no state with each other, so adding
 * a screen takes one Routes.add line plus whatever text keys it reads.
 */
package id.my.vertasplay.app.community;

import id.my.vertasplay.app.Routes;
import id.my.vertasplay.app.core.Strings;

/**
 * Pendaftaran navigasi modul Komunitas: setiap screen berdiri sendiri
 * sehingga cukup mendaftarkan jalurnya.
 */
public final class Module {
    /**
     * The private constructor keeps this a static-only holder that is never instantiated.
     */
    private Module() {}

    /**
     * Must run before any of these paths is opened, because both the route entries and the
     * module's texts are added only here. Calling it twice repeats every Routes.add and
     * Strings.addAll call, and the result of that depends on those methods.
     */
    public static void register() {
        // The bare "community" path leads to DirectoryScreen. Each line hands Routes a constructor
        // reference rather than a built screen.
        Routes.add("community", DirectoryScreen::new);
        Routes.add("community/home", HomeScreen::new);
        // The part after "community/" is only a lookup key; the visible labels come from text keys
        // such as "ch.phone", so renaming a path changes no label.
        Routes.add("community/phone", PhoneScreen::new);
        Routes.add("community/announcements", AnnouncementsScreen::new);
        Routes.add("community/moderation", ModerationScreen::new);
        Routes.add("community/join", JoinScreen::new);
        Routes.add("community/players", PlayersScreen::new);
        Routes.add("community/chat", PublicChatScreen::new);
        Routes.add("community/report", ReportScreen::new);
        Routes.add("community/donations", DonationsScreen::new);
        Routes.add("community/gamertag", GamertagScreen::new);
        // Texts are added after the routes but in the same call, so both are in place once
        // register() returns.
        Texts.register();
    }

    /** Teks modul komunitas. */
    static final class Texts {
        /**
         * Package-private, and called only from Module.register() in this file.
         */
        static void register() {
            // Arguments come in triples of key, Indonesian text and English text, so the count
            // must stay a multiple of three or every later entry shifts. Some keys are the
            // Indonesian phrase itself, as in "Online", "Online", "Online", and screens look these
            // up by that phrase, as PhoneScreen does with t("Informasi server"). Entries such as
            // "home.hello" ("Halo, %s.") and "poll.open" ("Berakhir %s · %d suara") hold format
            // placeholders, and both translations must keep the same placeholders in the same
            // order. For example, "Ends %s · %d votes" takes a string and then a count.
            Strings.addAll(
                "dir.sub", "Pilih channel untuk masuk", "Choose a channel",
                "Mulai di sini", "Mulai di sini", "Start here",
                "grp.info", "\uD83D\uDCF0 | Informasi Server", "\uD83D\uDCF0 | Server Info",
                "grp.community", "\uD83D\uDDC3 | Community", "\uD83D\uDDC3 | Community",
                "ch.phone", "Informasi Panel & Tab list", "Panel & Tab list info",
                "ch.announcements", "Pengumuman Server", "Server Announcements",
                "ch.moderation", "Pengumuman Ban/Unban", "Ban/Unban Announcements",
                "ch.rules", "Peraturan Server", "Server Rules",
                "ch.join", "Join Server", "Join Server",
                "ch.players", "Player On-Of", "Players On/Off",
                "ch.chat", "Chat Publik", "Public Chat",
                "ch.report", "Laporkan User", "Report a User",
                "ch.donations", "Donasi For Server", "Donate to the Server",
                "dir.foot", "Bermain baik. Saling menjaga.", "Play nice. Look out for each other.",
                "email.prompt.title", "Tambahkan email ke akunmu", "Add an email to your account",
                "email.prompt.body", "Supaya kamu bisa mengatur ulang kata sandi kalau lupa.", "So you can reset your password if you forget it.",
                "email.prompt.go", "Tambah email", "Add email",
                "Nanti", "Nanti", "Later",
                "home.eyebrow", "Selamat datang", "Welcome",
                "home.hello", "Halo, %s.", "Hi, %s.",
                "home.intro", "Pilih channel untuk mengikuti kabar dan aktivitas komunitas.", "Pick a channel to follow community news and activity.",
                "step1", "Buat akun", "Create an account",
                "step1.sub", "Nama, email & kata sandi", "Name, email & password",
                "step2", "Ajukan gamertag", "Submit your gamertag",
                "step2.sub", "Baca dan setujui peraturan", "Read and accept the rules",
                "step3", "Persetujuan owner", "Owner approval",
                "step3.sub", "Hasil masuk ke loncengmu", "The result arrives in your notifications",
                "home.btn.approved", "Lihat keanggotaan", "View membership",
                "home.btn.pending", "Lihat pengajuan", "View application",
                "home.btn.join", "Buka Join Server", "Open Join Server",
                "Sapa komunitas", "Sapa komunitas", "Say hi to the community",
                "Kabar terbaru", "Kabar terbaru", "Latest news",
                "Semua pengumuman", "Semua pengumuman", "All announcements",
                "Komunitas kita", "Komunitas kita", "Our community",
                "Lihat pemain", "Lihat pemain", "See players",
                "Anggota", "Anggota", "Members",
                "Online", "Online", "Online",
                "Offline", "Offline", "Offline",
                "Terdaftar di server", "Terdaftar di server", "Registered on the server",
                "Sedang bermain", "Sedang bermain", "Playing now",
                "Sampai jumpa lagi", "Sampai jumpa lagi", "See you later",
                "Survival & MiniGame", "Survival & MiniGame", "Survival & MiniGame",
                "Status dari server", "Status dari server", "Status from the server",
                "Informasi server", "Informasi server", "Server info",
                // --- phonescreen ---
                "phone.intro", "Panduan panel dalam game dan informasi Tab list server.", "Guide to the in-game panel and the server Tab list.",
                "phone.owner", "Isi penjelasan menu Panel dan panduan Tab list melalui Pengaturan konten di Panel Owner.", "Fill in the Panel menu and Tab list guide in Content settings (Owner Panel).",
                "Panel dalam game", "Panel dalam game", "In-game panel",
                "phone.empty", "Panduan Panel sedang disiapkan. Hubungi owner jika membutuhkan petunjuk sebelum panduannya tersedia.", "The Panel guide is being prepared. Contact the owner if you need help before it's ready.",
                "Tab list", "Tab list", "Tab list",
                "tab.empty", "Penjelasan informasi yang tampil pada Tab list akan dilengkapi sesuai tampilan server.", "An explanation of the Tab list will be added to match the server.",
                "Klaim wilayah", "Klaim wilayah", "Land claims",
                "Tanya owner", "Tanya owner", "Ask the owner",
                "ann.intro", "Kabar terbaru, pembaruan, dan informasi langsung dari owner.", "Latest news, updates and information straight from the owner.",
                "ann.empty", "Belum ada pengumuman baru. Kabar dari owner akan muncul di sini.", "No new announcements. News from the owner will appear here.",
                "Maintenance", "Maintenance", "Maintenance",
                "ann.expires", "Terhapus %s", "Removed %s",
                "Voting komunitas", "Voting komunitas", "Community votes",
                "poll.open", "Berakhir %s · %d suara", "Ends %s · %d votes",
                "poll.closed", "Ditutup %s · %d suara", "Closed %s · %d votes",
                "poll.option", "%s · %d suara", "%s · %d votes",
                "Pilih", "Pilih", "Vote",
                "Pilihanmu", "Pilihanmu", "Your vote",
                "memberi suara", "memberi suara", "vote",
                "poll.saved", "Suaramu sudah tersimpan.", "Your vote has been saved.",
                "Moderasi komunitas", "Moderasi komunitas", "Community moderation",
                "mod.intro", "Keputusan moderasi dan pemulihan akses pemain.", "Moderation decisions and restored player access.",
                "mod.notice", "Setiap keputusan dilengkapi alasan. Pemain yang terkena ban dapat mengajukan banding melalui akun masing-masing.", "Every decision includes a reason. Banned players can appeal from their own account.",
                "mod.ban", "%s · akses diban", "%s · access banned",
                "mod.unban", "%s · akses dipulihkan", "%s · access restored",
                "mod.empty", "Belum ada informasi moderasi yang diumumkan.", "No moderation news yet.",
                "mod.mine", "Ban & banding milik saya", "My bans & appeals",
                "rules.intro", "Baca sampai selesai. Aturan ini berlaku untuk seluruh anggota komunitas.", "Read it all. These rules apply to every community member.",
                "rules.next", "Sudah memahami peraturannya? Lanjutkan ke Join Server untuk menyetujui dan mengajukan gamertag.", "Understood the rules? Continue to Join Server to accept them and submit your gamertag.");
        }
    }
}
