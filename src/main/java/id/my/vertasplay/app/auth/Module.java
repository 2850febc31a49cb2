/*
 * Registers the authentication screens under route names and adds their text, in Indonesian and
 * English, to the string dictionary. The route names are the strings LoginScreen passes to open(),
 * including auth/forgot, auth/register, auth/claim and verify/code. The keys match what it passes
 * to t() and Net.guard. Renaming a route or key therefore has to be done here and at every use.
 * register() holds no state of its own: all of its effect is in Routes and Strings.
 */
package id.my.vertasplay.app.auth;

import id.my.vertasplay.app.Routes;
import id.my.vertasplay.app.core.Strings;

/** Routing + kamus modul autentikasi. */
public final class Module {

    /**
     * Private constructor: the class exists only to hold the static register().
     */
    private Module() {}

    /**
     * Adds every auth route first and then the whole dictionary block in one call, so one call
     * prepares both the screens and the text they look up.
     */
    public static void register() {
        // Each path is paired with a constructor reference rather than a screen instance, and the
        // login screen is registered here alongside the screens it links to.
        Routes.add("auth/login", LoginScreen::new);
        Routes.add("auth/register", RegisterScreen::new);
        Routes.add("auth/forgot", ForgotScreen::new);
        Routes.add("auth/claim", ClaimScreen::new);
        // The rules route has no auth/ prefix, so code that opens it uses the bare name.
        Routes.add("rules", RulesScreen::new);
        // This is the target LoginScreen opens, with a route object carrying mode, ticket, method,
        // channel, dest, resend_in and others, when a password login answers with need_code.
        Routes.add("verify/code", CodeScreen::new);

        // Arguments are laid out in threes: key, Indonesian text, English text, so dropping one
        // string would shift every later group. Many keys are the Indonesian text itself. Username
        // atau email, however, maps to a different Indonesian label, so the login field shows the
        // dictionary text rather than its key. Lowercase entries such as masuk and daftar match
        // the action names given to Net.guard. Placeholders %s and %d appear in both language
        // versions and have to stay in step.
        Strings.addAll(
                "lg.passkey", "Masuk dengan passkey", "Sign in with a passkey",
                "lg.code.title", "Verifikasi dua langkah", "Two-step verification",
                "lg.code.sent", "Masukkan kode 6 digit yang dikirim ke %s.",
                "Enter the 6-digit code sent to %s.",
                "lg.code.hint", "Kode 6 digit", "6-digit code",
                "lg.code.six", "Kode harus 6 digit.", "The code must be 6 digits.",
                "lg.code.resend", "Kirim ulang kode", "Resend code",
                "lg.code.again", "Kode baru sudah dikirim.", "A new code was sent.",
                "Lanjut", "Lanjut", "Continue",
                "auth.tagline", "Ruang komunitas server Minecraft",
                "Minecraft server community",
                "Username atau email",
                "Email, nomor telepon, atau username", "Email, phone number or username",
                "Kata sandi", "Kata sandi", "Password",
                "Lupa kata sandi?", "Lupa kata sandi?", "Forgot password?",
                "Masuk", "Masuk", "Log in",
                "atau", "atau", "or",
                "Buat akun baru", "Buat akun baru", "Create new account",
                "Punya kode klaim dari Discord?", "Punya kode klaim dari Discord?",
                "Have a claim code from Discord?",
                "auth.need_id", "Isi email, nomor telepon, atau username.",
                "Enter your email, phone number or username.",
                "auth.need_pw", "Isi kata sandi.", "Enter your password.",
                "masuk", "masuk", "log in",
                "daftar", "daftar", "sign up",
                "mengirim kode", "mengirim kode", "send the code",
                "mengatur ulang kata sandi", "mengatur ulang kata sandi", "reset your password",
                "menghubungkan akun", "menghubungkan akun", "link your account",
                "Berhasil masuk.", "Berhasil masuk.", "Signed in.",
                "Buat akun", "Buat akun", "Create account",
                "reg.intro",
                "Cepat dan mudah. Username dibuat otomatis dan bisa diganti nanti di Pengaturan.",
                "Quick and easy. A username is created for you and can be changed later in Settings.",
                "Nama", "Nama", "Name",
                "Email", "Email", "Email",
                "reg.pw_hint", "Minimal 10 karakter", "At least 10 characters",
                "reg.agree", "Saya sudah membaca dan menyetujui", "I have read and agree to the",
                "Peraturan Server", "Peraturan Server", "Server Rules",
                "Daftar", "Daftar", "Sign up",
                "Sudah punya akun? Masuk", "Sudah punya akun? Masuk",
                "Already have an account? Log in",
                "reg.need_name", "Isi nama (1–60 karakter).", "Enter your name (1–60 characters).",
                "reg.need_email", "Isi alamat email yang valid.", "Enter a valid email address.",
                "reg.need_pw", "Kata sandi minimal 10 karakter.",
                "Password must be at least 10 characters.",
                "reg.need_agree", "Centang persetujuan peraturan dulu.",
                "Please agree to the rules first.",
                "reg.done", "Akun berhasil dibuat. Selamat bergabung!",
                "Account created. Welcome!",
                "reg.code.title", "Verifikasi email", "Verify your email",
                "reg.code.sent",
                "Kami mengirim kode 6 digit ke %s. Masukkan kodenya untuk menyelesaikan pembuatan akun.",
                "We sent a 6-digit code to %s. Enter it to finish creating your account.",
                "reg.code.go", "Verifikasi & masuk", "Verify & sign in",
                "reg.code.resent", "Kode baru sudah dikirim.", "A new code has been sent.",
                "reg.resend.wait", "Kirim ulang dalam %d dtk", "Resend in %ds",
                "Mengirim…", "Mengirim…", "Sending…",
                "reg.code.spam",
                "Kode berlaku 15 menit. Tidak menemukan emailnya? Periksa folder Spam atau Promosi.",
                "The code is valid for 15 minutes. Can't find the email? Check your Spam or Promotions folder.",
                "Lupa kata sandi", "Lupa kata sandi", "Forgot password",
                "forgot.intro",
                "Masukkan email akunmu. Kami akan mengirim kode 6 digit untuk membuat kata sandi baru.",
                "Enter your account email. We'll send a 6-digit code to create a new password.",
                "Kirim kode", "Kirim kode", "Send code",
                "forgot.sent",
                "Jika email terdaftar, kode sudah dikirim. Periksa juga folder Spam.",
                "If the email is registered, a code has been sent. Check your Spam folder too.",
                "Kode 6 digit", "Kode 6 digit", "6-digit code",
                "Kata sandi baru", "Kata sandi baru", "New password",
                "Ulangi kata sandi baru", "Ulangi kata sandi baru", "Repeat new password",
                "Atur kata sandi", "Atur kata sandi", "Set password",
                "Kirim ulang kode", "Kirim ulang kode", "Resend code",
                "Ganti email", "Ganti email", "Change email",
                "forgot.need_code", "Isi 6 digit kode dari email.",
                "Enter the 6-digit code from the email.",
                "forgot.mismatch", "Kata sandi baru tidak sama.",
                "The new passwords don't match.",
                "forgot.done", "Kata sandi berhasil diganti. Kamu sudah masuk.",
                "Password changed. You're signed in.",
                "forgot.noemail",
                "Akun lama tanpa email belum bisa memakai fitur ini. Hubungi owner lewat Discord.",
                "Older accounts without an email can't use this yet. Contact the owner on Discord.",
                "Klaim akun Discord", "Klaim akun Discord", "Claim Discord account",
                "claim.intro",
                "Gunakan kode klaim dari Brine untuk menghubungkan keanggotaan Discord dengan akun aplikasi.",
                "Use the claim code from Brine to link your Discord membership with an app account.",
                "Kode klaim dari Brine", "Kode klaim dari Brine", "Claim code from Brine",
                "Username untuk login", "Username untuk login", "Login username",
                "claim.user_hint", "3–24 karakter: huruf, angka, atau underscore.",
                "3–24 characters: letters, numbers or underscore.",
                "Hubungkan akun", "Hubungkan akun", "Link account",
                "claim.bad",
                "Periksa kode, username (3–24 huruf/angka/_), dan kata sandi minimal 10 karakter.",
                "Check the code, username (3–24 letters/numbers/_) and a password of at least 10 characters.",
                "rules.empty", "Peraturan belum dimuat. Sambungkan ke internet lalu buka lagi.",
                "Rules aren't loaded yet. Connect to the internet and open again.");
    }
}
