/*
 * Takes a passkey through its whole life for one member: it is created, and a second creation on
 * the same device is refused. The member then signs out and signs in with it, and finally removes
 * it. After removal, the same device's sign-in attempt is rejected and no user is signed in, as
 * AppState.userId returning 0 shows.
 */
package id.my.vertasplay.app.settings;

import static org.junit.Assert.*;

import android.app.AlertDialog;

import id.my.vertasplay.app.account.AccountBase;
import id.my.vertasplay.app.core.AppState;

import org.junit.Test;

/** Passkeys made by the device stand-in, listed, used to sign in, removed. */
public class PasskeysTest extends AccountBase {

    @Test public void createUseAndRemoveAPasskey() {
        launchAs("budi");
        openSecurity();
        tap("Passkey");
        waitForText("Belum ada passkey.");
        tap("Buat passkey");
        waitForText("Passkey dibuat. Lain kali pilih \"Masuk dengan passkey\".");
        // The newly created passkey now appears in the list.
        waitForText("robolectric robolectric");
        tap("Buat passkey");                             // this phone already holds one
        waitForText("Passkey Vertas Play untuk akun ini sudah tersimpan di HP ini.");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        tap("Akun");
        tap("Keluar dari akun");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForRoute("auth/login");
        tap("Masuk dengan passkey");
        // Sign-in succeeded once the signed-in id matches the member's id on the stub.
        waitUntil(() -> AppState.userId() == server.user("budi").id);
        openSecurity();
        tap("1 passkey");
        waitForText("Terakhir dipakai");
        tapDesc("Hapus");
        waitForText("Hapus passkey?");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForText("Passkey dihapus.");
        waitForText("Belum ada passkey.");
        tap("Akun");
        tap("Keluar dari akun");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        tap("Masuk dengan passkey");                     // the phone's key no longer opens the account
        waitForText("Passkey ini tidak dikenal.");
        assertEquals(0, AppState.userId());
    }
}
