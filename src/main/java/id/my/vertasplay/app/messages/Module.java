/*
 * Registers the messages module with the app. Four route names are bound to the constructors of
 * the chat list, conversation, saved-messages and profile screens, and the module's display texts
 * go into the shared string table. Screens in this package open each other by these route names
 * through open(...). They translate labels through t(...) keys registered here, so these calls are
 * what make those names and keys resolvable.
 */
package id.my.vertasplay.app.messages;

import id.my.vertasplay.app.Routes;
import id.my.vertasplay.app.core.Strings;

/** Module glue: punya empat layar (daftar chat, percakapan, saved, profil). */
public final class Module {
    /**
     * Private constructor: the class only holds the static register step and is never
     * instantiated.
     */
    private Module() {}

    /**
     * Takes no arguments and keeps no state of its own. Each call adds the same four routes and
     * the same text table again, so whatever Routes and Strings do with a repeated name decides
     * what a second call does.
     */
    public static void register() {
        // The base name opens the chat list. The slash-suffixed names are reached from inside the
        // module: ProfileScreen and SavedScreen both open "messages/thread" with a "with" user id.
        Routes.add("messages", MessagesScreen::new);
        // The thread route is given a numeric "with" id and, from SavedScreen, a "focus" value of
        // the form "message-<id>".
        Routes.add("messages/thread", ThreadScreen::new);
        // The saved route accepts an optional "chat" argument that narrows the list to one chat
        // id, such as "dm_42" or "public".
        Routes.add("messages/saved", SavedScreen::new);
        // The profile route reads its user from an "id" argument. A "from_thread" flag makes its
        // message button close back to the calling conversation.
        Routes.add("messages/profile", ProfileScreen::new);
        // Arguments are read in threes: key, Indonesian text, English text, so one missing entry
        // shifts every later triple out of line. Plain-text keys repeat themselves as the
        // Indonesian entry ("Hapus chat", "Hapus chat", "Delete chat"). Dotted keys such as
        // "dm.block.title" carry format placeholders, and %s or %d must appear the same number of
        // times in both languages because callers pass the values once; t("dm.block.title", name)
        // fills its single %s. Phrases like "mengubah chat" are passed to Net.guard as action
        // labels rather than shown as titles.
        Strings.addAll(
                "Draf: ", "Draf: ", "Draft: ", "Pesan pribadi", "Pesan pribadi",
                        "Private messages", "Tambah kontak", "Tambah kontak", "Add contact",
                "dm.search", "Cari nama atau username…", "Search name or username…",
                "Percakapan", "Percakapan", "Conversations", "Semua pemain", "Semua pemain",
                        "All players",
                "dm.nomatch", "Pemain tidak ditemukan.", "No players found.",
                "dm.norecent", "Belum ada percakapan. Tekan + untuk memulai.",
                        "No conversations yet. Tap + to start one.",
                "dm.none", "Belum ada pemain lain.", "No other players yet.",
                "dm.pick.empty", "Pemain lain belum tersedia.", "No other players available.",
                "Owner", "Owner", "Owner", "Owner komunitas", "Owner komunitas",
                        "Community owner", "dm.hint", "Tulis pesanmu…", "Write a message…",
                "dm.empty", "Belum ada pesan. Mulai dengan menyapa.", "No messages yet. Start by saying hi.",
                "dm.loading", "Memuat pesan…", "Loading messages…",
                "Kamu: ", "Kamu: ", "You: ", "memuat kontak", "memuat kontak", "load contacts",
                "Teruskan ke Chat Publik", "Teruskan ke Chat Publik", "Forward to Public Chat",
                        "Teruskan ke kontak lain", "Teruskan ke kontak lain",
                        "Forward to another contact",
                "Teruskan ke…", "Teruskan ke…", "Forward to…",
                        "Pesan diteruskan.", "Pesan diteruskan.", "Message forwarded.",
                "Bagikan ke aplikasi lain", "Bagikan ke aplikasi lain", "Share to other apps",
                "Hapus untuk saya", "Hapus untuk saya", "Delete for me",
                "Hapus untuk semua orang", "Hapus untuk semua orang", "Delete for everyone",
                "dm.delall.body", "Pesan ini akan dihapus untukmu dan penerima.",
                        "This message will be deleted for you and the recipient.",
                "dm.del.n", "Hapus %d pesan?", "Delete %d messages?",
                "Hapus pesan?", "Hapus pesan?", "Delete message?",
                "dm.pin.old", "Pesan tersemat ada di riwayat lama.",
                        "The pinned message is further back in the history.",
                "dm.delall.server", "Hapus untuk semua orang aktif setelah pembaruan server dipasang.",
                        "Delete for everyone works after the server update is installed.",
                "menghapus pesan", "menghapus pesan", "delete messages",
                "mengirim pesan", "mengirim pesan", "send messages",
                "dm.selected", "%d dipilih", "%d selected",
                "Sematkan", "Sematkan", "Pin", "Lepas sematan", "Lepas sematan", "Unpin",
                        "Bisukan", "Bisukan", "Mute", "Chat", "Chat", "Chat",
                "Hapus pesan", "Hapus pesan", "Delete message",
                "sedang mengetik…", "sedang mengetik…", "typing…",
                "Nyalakan notifikasi", "Nyalakan notifikasi", "Unmute",
                        "Bunyikan", "Bunyikan", "Unmute",
                "Hapus chat", "Hapus chat", "Delete chat",
                "dm.del.title", "Hapus %d chat?", "Delete %d chat(s)?",
                "dm.del.body", "Pesan di chat ini hilang dari riwayatmu saja. Lawan bicara tetap menyimpannya.",
                        "Messages in this chat disappear from your history only. The other person keeps them.",
                "dm.deleted", "Chat dihapus.", "Chat deleted.",
                "dm.pinned", "Chat disematkan.", "Chat pinned.",
                "dm.unpinned", "Sematan dilepas.", "Chat unpinned.",
                "dm.muted", "Notifikasi chat dibisukan.", "Chat notifications muted.",
                "dm.unmuted", "Notifikasi chat dibunyikan lagi.", "Chat notifications unmuted.",
                "dm.hint.select", "Tekan lama chat untuk menyematkan, membisukan, atau menghapus.",
                        "Long-press a chat to pin, mute or delete it.",
                "mengubah chat", "mengubah chat", "change chats",
                "mengubah pesan", "mengubah pesan", "edit messages",
                "Lihat profil", "Lihat profil", "View profile",
                "Cari", "Cari", "Search",
                "Timer chat", "Timer chat", "Chat timer", "Bisukan notifikasi", "Bisukan notifikasi", "Mute notifications",
                "Bunyikan notifikasi", "Bunyikan notifikasi", "Unmute notifications",
                "Bersihkan chat", "Bersihkan chat", "Clear chat",
                "Bersihkan", "Bersihkan", "Clear", "Blokir", "Blokir", "Block",
                "Buka blokir", "Buka blokir", "Unblock",
                "dm.clear.title", "Bersihkan chat ini?", "Clear this chat?",
                "dm.clear.body", "Semua pesan di chat ini hilang dari riwayatmu saja. %s tetap menyimpannya.",
                        "All messages in this chat disappear from your history only. %s keeps them.",
                "dm.cleared", "Chat dibersihkan.", "Chat cleared.",
                "dm.block.title", "Blokir %s?", "Block %s?",
                "dm.block.body", "Kalian tidak bisa saling mengirim pesan sampai blokir dibuka. %s tidak diberi tahu.",
                        "You won't be able to message each other until you unblock. %s won't be notified.",
                "dm.blocked", "%s diblokir.", "%s blocked.",
                "dm.unblocked", "Blokir dibuka.", "Unblocked.",
                "dm.blockbar", "Kamu memblokir %s.", "You blocked %s.",
                "dm.timer.on", "Timer chat %s aktif: pesan baru terhapus otomatis untuk kalian berdua. Diatur oleh %s.",
                        "Chat timer %s is on: new messages are deleted automatically for both of you. Set by %s.",
                "dm.timer.set", "Timer chat: %s.", "Chat timer: %s.",
                "dm.timer.off", "Timer chat dimatikan.", "Chat timer turned off.",
                "Mati", "Mati", "Off", "24 jam", "24 jam", "24 hours",
                "7 hari", "7 hari", "7 days", "90 hari", "90 hari", "90 days",
                "dm.timer.custom", "%d jam", "%d hours",
                "dm.timer.info", "Pesan yang dikirim setelah timer aktif akan terhapus otomatis untuk kalian berdua.",
                        "Messages sent after the timer is on are deleted automatically for both of you.",
                "Kamu", "Kamu", "You",
                "dm.search.hint", "Cari di chat ini…", "Search this chat…",
                "dm.search.none", "0 hasil", "0 results",
                "Tutup", "Tutup", "Close", "Sebelumnya", "Sebelumnya", "Previous",
                "Berikutnya", "Berikutnya", "Next", "Lainnya", "Lainnya", "More",
                // ProfileScreen
                "Profil", "Profil", "Profile", "Gamertag", "Gamertag", "Gamertag",
                "dm.gt.none", "Belum terdaftar di server Minecraft.", "Not registered on the Minecraft server yet.",
                "Anggota server", "Anggota server", "Server member",
                "Anggota komunitas", "Anggota komunitas", "Community member",
                "Bergabung", "Bergabung", "Joined",
                "Kirim pesan", "Kirim pesan", "Send message",
                "Salin", "Salin", "Copy",
                "dm.profile.offline", "Profil belum bisa dimuat. Periksa koneksi internet.",
                        "Couldn't load the profile. Check your connection.",
                "dm.profile.self", "Ini profilmu.", "This is your profile.");
    }
}
