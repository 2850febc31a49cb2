/*
 * Logs out from the Account tab through the confirmation dialog. It checks that the app returns to
 * login with the session cleared and that the server drops budi's presence.
 */
package id.my.vertasplay.app.auth;

import static org.junit.Assert.*;

import android.app.AlertDialog;

import id.my.vertasplay.app.AppTest;
import id.my.vertasplay.app.core.Session;
import id.my.vertasplay.app.ui.Navigator;

import org.junit.Test;

public class LogoutTest extends AppTest {

    @Test public void logOutFromAccount() {
        launchAs("budi");
        // Clicks tab 4, the account tab, directly on the navigator.
        Navigator.tabItem(4).performClick();
        waitForRoute("account");
        tap("Keluar dari akun");
        waitForText("Keluar dari perangkat ini?");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForRoute("auth/login");
        waitForText("Kamu sudah keluar dari akun.");
        assertFalse(Session.loggedIn());
        // The server heard it: budi no longer shows as present.
        waitUntil(() -> server.user("budi").presence.isEmpty());
    }
}
