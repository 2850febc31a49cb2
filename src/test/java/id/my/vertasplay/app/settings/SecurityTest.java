/*
 * Exercises the account security screens: the settings hub with an update notice, and security
 * notifications, including the refusal while offline. It also covers two-step verification by
 * email, by phone or by a 6-digit PIN, and adding, changing and removing a phone number. Sensitive
 * changes go through stepUp, and each verification is finished with the code read back from
 * server.codes. Results are checked on the stub's User fields and on the cached security data.
 */
package id.my.vertasplay.app.settings;

import static org.junit.Assert.*;

import id.my.vertasplay.app.account.AccountBase;
import id.my.vertasplay.app.core.Cache;
import id.my.vertasplay.stub.Backend.User;

import org.junit.Test;

/** Settings and security jobs, from the app's start. */
public class SecurityTest extends AccountBase {

    @Test public void settingsHubAndSecurityNotifications() {
        // A newer release published before launch makes the hub show the update row.
        server.publishUpdate("1.0.31", 41);
        launchAs("budi");
        openSettings();
        waitForText("Versi 1.0.31 tersedia");
        for (String row : new String[] {"Tampilan", "Bahasa Indonesia", "Pesan, komunitas & nada", "Audio & Voice",
                "Bantuan dan masukan", "Undang teman", "Vertas Play 1.0.30"}) assertNotNull(row, find(row));
        tap("Keamanan & login, nomor telepon, passkey");
        // The security screen is ready once its data has been cached.
        waitUntil(() -> Cache.obj("security") != null);
        assertNotNull(find("@budi"));
        tap("Notifikasi keamanan");
        User u = server.user("budi");
        // Turning the switch off must update both the server and the cached copy.
        waitUntil(() -> !u.security_notify && !Cache.obj("security").optBoolean("security_notify"));
        // While offline the toggle is refused with a message; once online again, the next tap
        // turns notifications back on.
        online(false);
        tap("Notifikasi keamanan");
        waitForText("Kamu sedang offline. Sambungkan ke internet untuk mengubah keamanan akun.");
        online(true);
        tap("Notifikasi keamanan");
        waitUntil(() -> u.security_notify);
    }

    @Test public void turnTwoStepOnChangeItAndTurnItOff() {
        launchAs("budi");
        openSecurity();
        tap("Mati · minta kode setiap kali masuk dengan kata sandi");
        waitForRoute("settings/confirm-pw");
        tap("Lanjut");
        // Lanjut with an empty field asks for the password, and a wrong password is refused before
        // stepUp confirms the right one.
        waitForText("Masukkan kata sandimu.");
        type(0, "salah-sekali");
        tap("Lanjut");
        waitForText("Kata sandi salah.");
        stepUp();
        tap("Kode dikirim ke budi@mail.example");
        waitForRoute("verify/code");
        // The code last sent to the email address completes turning two-step on.
        type(0, server.codes.last("budi@mail.example"));
        waitForText("Verifikasi dua langkah aktif. Kode login dikirim ke email.");
        tap("Aktif · kode lewat email");
        stepUp();
        waitForText("Verifikasi dua langkah AKTIF");
        tap("Nomor telepon (WhatsApp/SMS)");
        waitForRoute("settings/phone-entry");
        // "0812" is too short to be a valid number.
        type(0, "0812");
        tap("Kirim kode");
        waitForText("Nomor telepon tidak valid. Contoh: 0812 3456 7890");
        type(0, "0812 3456 7890");
        tap("Kirim kode");
        waitForRoute("verify/code");
        // The number is stored in international form, so 0812 3456 7890 becomes +6281234567890,
        // which is where the code was sent.
        type(0, server.codes.last("+6281234567890"));
        waitForText("Verifikasi dua langkah aktif. Kode login dikirim ke nomor teleponmu.");
        assertEquals("phone", server.user("budi").twofa);
        tap("Aktif · kode lewat WhatsApp/SMS");
        stepUp();
        waitForText("Kode login dikirim lewat WhatsApp/SMS ke +6281234567890.");
        server.later(11 * 60_000);                       // the password confirmation lapses
        tap("Matikan verifikasi dua langkah");
        // After the lapse, the first tap asks for the password again, and the action has to be
        // repeated once it is confirmed.
        stepUp();
        tap("Matikan verifikasi dua langkah");
        waitForText("Verifikasi dua langkah dimatikan.");
        waitForText("Mati · minta kode setiap kali masuk dengan kata sandi");
        assertEquals("", server.user("budi").twofa);
    }

    @Test public void createATwoStepPin() {
        launchAs("budi");
        openSecurity();
        tap("Verifikasi dua langkah");
        stepUp();
        tap("PIN buatan sendiri");
        waitForText("Buat PIN 6 digit");
        type(0, "135790");
        waitForText("Ketik ulang PIN");
        // A mismatched repeat restarts PIN creation, so the PIN is entered twice more.
        type(0, "135791");
        waitForText("PIN tidak sama. Buat ulang PIN.");
        type(0, "135790");
        waitForText("Ketik ulang PIN");
        type(0, "135790");
        waitForText("Verifikasi dua langkah aktif dengan PIN.");
        waitForText("Aktif · PIN 6 digit");
        assertEquals("135790", server.user("budi").pin);
    }

    @Test public void addChangeAndRemoveMyPhone() {
        launchAs("budi");
        openSecurity();
        tap("Belum ditambahkan");
        tap("Masukkan nomor teleponmu");
        type(0, "0812 3456 7890");
        tap("Kirim kode");
        stepUp();                                        // adding a number asks for the password first
        waitForRoute("settings/phone-entry");
        tap("Kirim kode");
        waitForRoute("verify/code");
        type(0, server.codes.last("+6281234567890"));
        waitForText("Nomor telepon terverifikasi dan disimpan.");
        tap("+6281234567890");
        waitForText("+62 812-3456-7890");
        tap("Ganti nomor");
        stepUp();
        waitForRoute("settings/phone-entry");
        type(0, "0813 1111 2222");
        tap("Kirim kode");
        waitForRoute("verify/code");
        type(0, server.codes.last("+6281311112222"));
        User u = server.user("budi");
        waitUntil(() -> u.phone.equals("+6281311112222"));
        // Two-step is switched to phone on the stub so that removing this number is blocked.
        u.twofa = "phone";
        tap("+6281311112222");
        waitForText("Dipakai sekarang · Verifikasi dua langkah");
        tap("Hapus nomor");
        waitForText("Nomor ini dipakai untuk verifikasi dua langkah. Ganti cara verifikasi dulu.");
        u.twofa = "";
        // With two-step off and phone codes disabled, reopening the number's screen shows the
        // unavailable notice, and removal goes ahead after stepUp.
        server.phoneOtp = false;
        id.my.vertasplay.app.ui.Navigator.pop();
        tap("+6281311112222");
        waitForText("Belum tersedia — pengiriman kode WhatsApp/SMS belum aktif");
        tap("Hapus nomor");
        stepUp();
        waitForText("Nomor telepon dihapus.");
        waitForText("Belum ditambahkan");
        assertEquals("", u.phone);
    }
}
