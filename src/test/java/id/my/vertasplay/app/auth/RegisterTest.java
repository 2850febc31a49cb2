/*
 * Drives the three-step sign-up against the test server. Step 1 takes an email or phone, a
 * password and the rules tick. Step 2 checks a six-digit code, and step 3 takes a name and
 * username and signs the new account in. The tests share stepOne and stepThree, differ in how the
 * code is got or skipped, and then check the server's user record.
 */
package id.my.vertasplay.app.auth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import id.my.vertasplay.app.AppTest;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.stub.Backend;

import java.time.Duration;

import org.junit.Test;

public class RegisterTest extends AppTest {

    /** Step 1 of "Buat akun baru": identity and password, the rules box ticked. */
    private void stepOne(String who) {
        launch();
        tap("Buat akun baru");
        waitForText("Langkah 1 dari 3");
        type(0, who);
        type(1, "rahasia-sekali");
        tick();
        tap("Lanjut");
    }

    /** Step 3: name and username, then the account opens on the community tab. */
    private Backend.User stepThree(String name, String username) {
        waitForText("Langkah 3 dari 3");
        type(0, name);
        type(1, username);
        tap("Buat akun");
        waitUntil(() -> AppState.userId() != 0);
        waitForText("Akun berhasil dibuat. Selamat bergabung!");
        return server.user(username);
    }

    @Test public void byEmailWithTheFieldChecks() {
        launch();
        tap("Buat akun baru");
        type(0, "bukan-email@");
        tap("Lanjut");
        waitForText("Isi email atau nomor telepon yang valid.");
        type(0, "Baru@Mail.example");
        type(1, "pendek");
        tap("Lanjut");
        waitForText("Kata sandi minimal 10 karakter.");
        type(1, "rahasia-sekali");
        tap("Lanjut");
        waitForText("Centang persetujuan peraturan dulu.");
        tick();
        tap("Lanjut");
        waitForText("Kami mengirim kode 6 digit ke email baru@mail.example.");
        String code = server.codes.last("baru@mail.example");
        // This picks a code that is sure to be wrong: 111111 if the real one is 000000, otherwise
        // 000000. No tap follows, because six typed digits are expected to submit on their own.
        type(0, code.equals("000000") ? "111111" : "000000");
        waitForText("Kode salah. Periksa lagi kodenya.");
        type(0, code);
        waitForText("Langkah 3 dari 3");
        tap("Buat akun");
        waitForText("Isi nama (1–60 karakter).");
        type(0, "Budi Baru");
        type(1, "bu");
        // Runs the main-looper tasks due within 500 ms so the check after typing the username can
        // report; 'bu' is under the 3-character minimum.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitForText("Username 3–24 karakter: huruf, angka, atau _ (tanpa spasi).");
        type(1, "budi_baru");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitForText("Username tersedia.");
        Backend.User u = stepThree("Budi Baru", "budi_baru");
        assertEquals("baru@mail.example", u.email);
        assertEquals(u.id, AppState.userId());
        // The tour opens after sign-up, greeting the new member by first name.
        waitForText("Selamat datang, Budi! 🎉");
        tap("Lewati");
    }

    @Test public void byPhoneAfterTheTicketRanOut() {
        stepOne("0812 3456 7890");
        // '0812 3456 7890' is expected as +6281234567890: the leading 0 becomes +62 and the spaces
        // are dropped.
        waitForText("Kami mengirim kode 6 digit lewat WhatsApp ke +6281234567890.");
        waitForText("Kirim ulang dalam 45 dtk");
        type(0, server.codes.last("+6281234567890"));
        waitForText("Langkah 3 dari 3");
        // 31 × 60 000 ms moves the server 31 minutes on while step 3 is open, so creating the
        // account finds the ticket expired.
        server.later(31 * 60_000L);
        type(0, "Tono");
        type(1, "tono_01");
        tap("Buat akun");
        waitForText("Waktu pendaftaran habis. Ulangi dari awal.");
        waitForText("Langkah 1 dari 3");
        // Step 1 still holds the phone and password, so one tap sends a new code, and codes.last
        // returns the newest one.
        tap("Lanjut");
        waitForText("Langkah 2 dari 3");
        type(0, server.codes.last("+6281234567890"));
        Backend.User u = stepThree("Tono", "tono_01");
        assertEquals("+6281234567890", u.phone);
        tap("Lewati");
    }

    @Test public void aPhoneThatGetsNoCodeSkipsStepTwo() {
        // With phoneOtp off, no code is sent and step 2 is skipped.
        server.phoneOtp = false;
        stepOne("0812 3456 7890");
        stepThree("Tono", "tono_01");
        tap("Lewati");
    }
}
