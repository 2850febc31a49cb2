package id.my.vertasplay.app.auth;

import static org.junit.Assert.*;

import id.my.vertasplay.app.AppTest;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.ui.Navigator;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test public void logInWithUsernameAndPassword() {
        server.addUser("budi", "rahasia-sekali", "budi@mail.example", null);
        launch();
        waitForRoute("auth/login");
        type(0, "budi");
        type(1, "rahasia-sekali");
        tap("Masuk");
        waitUntil(() -> Navigator.mode() == Navigator.MAIN && AppState.userId() != 0);
        waitForText("Berhasil masuk.");
        assertEquals("community", current().route);
    }
}
