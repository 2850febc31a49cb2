/*
 * Resets a forgotten password by emailed code. The login field's value carries into the forgot
 * form. The form checks email format, code length, password length and match, then the server
 * checks the code and signs the user in with the new password.
 */
package id.my.vertasplay.app.auth;

import static org.junit.Assert.*;

import id.my.vertasplay.app.AppTest;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.stub.Backend;

import org.junit.Test;

public class ForgotTest extends AppTest {

    @Test public void resetAForgottenPassword() {
        Backend.User u = server.addUser("lupa", "sandi-yang-lama", "lupa@mail.example", null);
        launch();
        type(0, "lupa@mail.example");
        tap("Lupa kata sandi?");
        waitForRoute("auth/forgot");
        waitForText("Akun lama tanpa email belum bisa memakai fitur ini.");
        assertEquals("lupa@mail.example", fields().get(0).getText().toString());
        type(0, "lupa@mail");
        tap("Kirim kode");
        waitForText("Isi alamat email yang valid.");
        // Mixed case is accepted, and the code is filed under the lower-case address.
        type(0, "Lupa@Mail.example");
        tap("Kirim kode");
        waitForText("Jika email terdaftar, kode sudah dikirim.");
        String code = server.codes.last("lupa@mail.example");
        type(0, "12345");
        tap("Atur kata sandi");
        waitForText("Isi 6 digit kode dari email.");
        // Picks a six-digit code that surely differs from the real one, so the request reaches the
        // server's wrong-code answer.
        type(0, code.equals("000000") ? "111111" : "000000");
        type(1, "pendek");
        tap("Atur kata sandi");
        waitForText("Kata sandi minimal 10 karakter.");
        type(1, "sandi-yang-baru");
        type(2, "sandi-yang-beda");
        tap("Atur kata sandi");
        waitForText("Kata sandi baru tidak sama.");
        type(2, "sandi-yang-baru");
        tap("Atur kata sandi");
        waitForText("Kode salah. Periksa lagi kodenya.");
        type(0, code);
        tap("Atur kata sandi");
        waitUntil(() -> AppState.userId() == u.id);
        waitForText("Kata sandi berhasil diganti. Kamu sudah masuk.");
        assertEquals("sandi-yang-baru", u.password);
    }
}
