/*
 * Signs in three ways against users added on the test server: by username, by email after the
 * empty-field checks, and by phone number. Each sign-in ends with the user signed in, either on
 * the community tab or with the success message.
 */
package id.my.vertasplay.app.auth;

import static org.junit.Assert.*;

import id.my.vertasplay.app.AppTest;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.ui.Navigator;
import id.my.vertasplay.stub.Backend;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test public void logInWithUsernameAndPassword() {
        server.addUser("budi", "rahasia-sekali", "budi@mail.example", null);
        launch();
        waitForRoute("auth/login");
        type(0, "budi");
        type(1, "rahasia-sekali");
        tap("Masuk");
        // Both the main navigation mode and a non-zero user id must hold before the message is
        // checked.
        waitUntil(() -> Navigator.mode() == Navigator.MAIN && AppState.userId() != 0);
        waitForText("Berhasil masuk.");
        assertEquals("community", current().route);
    }

    @Test public void logInWithEmailAfterTheFieldChecks() {
        Backend.User u = server.addUser("sari", "rahasia-sekali", "sari@mail.example", null);
        launch();
        tap("Masuk");
        waitForText("Isi email, nomor telepon, atau username.");
        // Spaces and capitals around the email must not stop the account from matching.
        type(0, "  Sari@Mail.example ");
        tap("Masuk");
        waitForText("Isi kata sandi.");
        type(1, "salah-sandinya");
        tap("Masuk");
        waitForText("Akun atau kata sandi salah.");
        type(1, "rahasia-sekali");
        tap("Masuk");
        waitUntil(() -> AppState.userId() == u.id);
        assertEquals("community", current().route);
    }

    @Test public void logInWithPhone() {
        Backend.User u = server.addUser("tono", "rahasia-sekali", null, "+6281234567890");
        launch();
        // A local number with dashes must match the stored +62 form.
        type(0, "0812-3456-7890");
        type(1, "rahasia-sekali");
        tap("Masuk");
        waitUntil(() -> AppState.userId() == u.id);
        waitForText("Berhasil masuk.");
    }
}
