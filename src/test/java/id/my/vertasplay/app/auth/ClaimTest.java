/*
 * Links a Discord account by claim code. The backend issues a code for a Discord name and
 * gamertag. The claim form checks the code, username and password; the server then accepts the
 * code, creates budi_mc with that gamertag and signs the user in.
 */
package id.my.vertasplay.app.auth;

import static org.junit.Assert.*;

import id.my.vertasplay.app.AppTest;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.stub.Backend;

import org.junit.Test;

public class ClaimTest extends AppTest {

    @Test public void claimADiscordAccount() {
        String code = server.game.claimCode("Budi Discord", "BudiMC");
        launch();
        tap("Punya kode klaim dari Discord?");
        waitForRoute("auth/claim");
        type(0, "PENDEK");
        tap("Hubungkan akun");
        waitForText("Periksa kode, username (3–24 huruf/angka/_)");
        type(0, code);
        type(1, "budi mc");
        tap("Hubungkan akun");
        // The hint under the field shows once more, as the field's error.
        waitUntil(() -> screen().split("3–24 karakter: huruf, angka, atau underscore.").length == 3);
        type(1, "budi_mc");
        type(2, "pendek");
        tap("Hubungkan akun");
        waitForText("Kata sandi minimal 10 karakter.");
        // A well-formed but unknown 20-letter code passes the form checks, so the server is the
        // one that refuses it.
        type(0, "ABCDEFGHIJKLMNOPQRST");
        type(2, "rahasia-sekali");
        tap("Hubungkan akun");
        waitForText("Kode klaim tidak valid atau sudah dipakai. Minta kode baru ke Brine.");
        type(0, code);
        tap("Hubungkan akun");
        waitUntil(() -> AppState.userId() != 0);
        waitForText("Berhasil masuk.");
        // The claim opens the Account tab, with the member's Discord name and gamertag.
        waitForRoute("account");
        waitForText("Budi Discord");
        Backend.User u = server.user("budi_mc");
        assertEquals("BudiMC", u.gamertag);
        assertEquals(u.id, AppState.userId());
    }
}
