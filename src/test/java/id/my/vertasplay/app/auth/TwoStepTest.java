/*
 * Tests the second login step for a user with email codes on and a PIN set. It covers a wrong then
 * right email code with a resend, a switch to a code sent to the phone, and the PIN with a ticket
 * that expires. toCodeScreen creates the user and signs in with the password, leaving u for the
 * tests to compare with AppState.userId().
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

public class TwoStepTest extends AppTest {

    private Backend.User u;

    /** A user with two-step login by email (phone and PIN as other ways) gets past the password. */
    private void toCodeScreen() {
        u = server.addUser("sari", "rahasia-sekali", "sari@mail.example", "0812 3456 7890");
        u.twofa = "email";
        u.pin = "246810";
        launch();
        type(0, "sari");
        type(1, "rahasia-sekali");
        tap("Masuk");
        waitForRoute("verify/code");
        // The email is shown masked to its first letter before the @.
        waitForText("Kami mengirim kode 6 digit ke email s***@mail.example.");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));   // the login screen slides away
    }

    private void toPin() {
        tap("Coba cara lain");
        tap("PIN 6 digit yang kamu buat sendiri");
        waitForText("Masukkan PIN 6 digit yang kamu buat untuk verifikasi dua langkah.");
    }

    @Test public void codeFromEmail() {
        toCodeScreen();
        // Three digits with a tap are refused; the six digits typed later submit without one.
        type(0, "123");
        tap("Lanjut");
        waitForText("Masukkan 6 digit.");
        String code = server.codes.last("sari@mail.example");
        type(0, code.equals("000000") ? "111111" : "000000");
        waitForText("Kode salah. Periksa lagi kodenya.");
        waitForText("Kirim ulang kode dalam 0:");
        // Both clocks move 31 s, the server's and the main looper's, so the resend countdown has
        // ended on each side.
        server.later(31_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        tap("Kirim ulang kode");
        waitForText("Kode baru sudah dikirim.");
        type(0, server.codes.last("sari@mail.example"));
        waitUntil(() -> AppState.userId() == u.id);
        waitForText("Berhasil masuk.");
    }

    @Test public void codeByWhatsAppInstead() {
        toCodeScreen();
        tap("Coba cara lain");
        tap("Kirim kode lewat WhatsApp");
        waitForText("Kami mengirim kode 6 digit lewat WhatsApp ke +62812****890.");
        type(0, server.codes.last("+6281234567890"));
        waitUntil(() -> AppState.userId() == u.id);
    }

    @Test public void pinAndAnExpiredTicket() {
        toCodeScreen();
        toPin();
        type(0, "135790");
        waitForText("PIN salah. Coba lagi.");
        server.later(31 * 60_000L);
        type(0, "246810");
        waitForText("Sesi verifikasi kedaluwarsa. Masuk ulang.");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitForRoute("auth/login");
        // Puts the server clock back 31 minutes so the new login gets a fresh ticket.
        server.later(-31 * 60_000L);
        // Only the password is retyped; the username is expected to still be filled in.
        type(1, "rahasia-sekali");
        tap("Masuk");
        toPin();
        type(0, "246810");
        waitUntil(() -> AppState.userId() == u.id);
    }
}
