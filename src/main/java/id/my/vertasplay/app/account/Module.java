/*
 * Wires the account module into the app by mapping route paths to screen constructors and
 * registering shared translated strings. Each route is given a constructor reference rather than
 * an instance, so a screen is created only when its route is opened. register has to run before
 * these paths are opened or these string keys are looked up.
 */
package id.my.vertasplay.app.account;

import id.my.vertasplay.app.Routes;
import id.my.vertasplay.app.core.Strings;

/** Modul akun: profil, pengaturan, ban, plus layar keamanan. */
public final class Module {
    /**
     * Static-only holder, so it cannot be instantiated.
     */
    private Module() {}

    /**
     * Binds ten route paths. Other screens navigate by these exact strings, e.g. EmailScreen opens
     * "account/email-change" and sends verify results back to "account/email", so renaming a path
     * here breaks those links.
     */
    public static void register() {
        Routes.add("account", AccountScreen::new);
        Routes.add("account/profile", ProfileScreen::new);
        Routes.add("account/settings", SettingsScreen::new);
        Routes.add("account/email", EmailScreen::new);
        Routes.add("account/email-change", EmailChangeScreen::new);
        Routes.add("account/password", PasswordScreen::new);
        Routes.add("account/appeals", AppealsScreen::new);
        // "account/appeal" (the form) is a different route from the plural "account/appeals" list.
        Routes.add("account/appeal", AppealFormScreen::new);
        Routes.add("account/licenses", LicensesScreen::new);
        Routes.add("account/notifications", NotificationSettingsScreen::new);

        // Entries come in triples of key, Indonesian and English text. Many keys are the
        // Indonesian text itself, and "acc.gt" carries a %s placeholder for the gamertag. The word
        // "HAPUS" appears in both the typing prompt and the error text, so changing the required
        // word means editing both strings in each language.
        Strings.addAll(
            "Profil", "Profil", "Profile",
            "Pengaturan", "Pengaturan", "Settings",
            "Ban & Banding", "Ban & Banding", "Bans & Appeals",
            "Panel Owner", "Panel Owner", "Owner Panel",
            "Keanggotaan World", "Keanggotaan World", "World membership",
            "acc.gt", "Gamertag terhubung: %s", "Linked gamertag: %s",
            "acc.nogt", "Kamu belum mengajukan gamertag untuk world.", "You haven't submitted a gamertag yet.",
            "Status saat ini", "Status saat ini", "Current status",
            "acc.go.appeals", "Lihat ban & banding", "View bans & appeals",
            "acc.go.join", "Buka Join Server", "Open Join Server",
            "Keluar dari akun", "Keluar dari akun", "Log out",
            "acc.logout.body", "Keluar dari perangkat ini? Kamu bisa masuk kembali memakai username atau email dan kata sandi.",
                "Log out of this device? You can sign in again with your username or email and password.",
            "acc.logout.done", "Kamu sudah keluar dari akun.", "You've been logged out.",
            "Hapus akun", "Hapus akun", "Delete account",
            "acc.del.owner", "Akun owner dilindungi agar panel pengelola tetap dapat diakses.",
                "The owner account is protected so the admin panel stays accessible.",
            "acc.del.hint", "Hapus profil dan akun ini secara permanen. Konfirmasi dan kata sandi diperlukan.",
                "Permanently delete this profile and account. Confirmation and password required.",
            "Hapus akun ini?", "Hapus akun ini?", "Delete this account?",
            "acc.del.body", "Akun, profil, pesan, dan sesi login akan dihapus. Tindakan ini tidak bisa dibatalkan. Menghapus akun tidak mencabut akses Minecraft dan tidak menghapus ban yang masih berlaku.",
                "Your account, profile, messages and sessions will be deleted. This can't be undone. Deleting the account doesn't remove Minecraft access or active bans.",
            "Kata sandi akun", "Kata sandi akun", "Account password",
            "acc.del.type", "Ketik HAPUS untuk melanjutkan", "Type HAPUS to continue",
            "Hapus akun permanen", "Hapus akun permanen", "Delete permanently",
            "acc.del.bad", "Ketik HAPUS untuk mengonfirmasi penghapusan akun.", "Type HAPUS to confirm deleting the account.",
            "acc.del.done", "Akun berhasil dihapus.", "Account deleted.",
            "menghapus akun", "menghapus akun", "delete the account",
            "Email", "Email", "Email",
            "Belum ada email", "Belum ada email", "No email yet",
            "Kata sandi", "Kata sandi", "Password",
            "Ganti kata sandi", "Ganti kata sandi", "Change password",
            "Username", "Username", "Username"
        );
    }
}
