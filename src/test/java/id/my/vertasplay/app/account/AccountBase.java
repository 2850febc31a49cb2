package id.my.vertasplay.app.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;


import id.my.vertasplay.app.AppTest;


/** Ways into the account and settings screens that several job tests share. */
public abstract class AccountBase extends AppTest {

    /** Akun → Pengaturan. */
    protected void openSettings() {
        tap("Akun");
        tap("Pengaturan");
        waitForRoute("account/settings");
    }

    /** Akun → Pengaturan → Akun: the security overview. */
    protected void openSecurity() {
        openSettings();
        tap("Keamanan & login, nomor telepon, passkey");
        waitForRoute("settings/security");
    }

    /** Confirms the account password on the step-up page. */
    protected void stepUp() {
        waitForRoute("settings/confirm-pw");
        type(0, "rahasia-sekali");
        tap("Lanjut");
    }
}
