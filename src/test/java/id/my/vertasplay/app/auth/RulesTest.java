/*
 * Checks the server rules page, reached from sign-up and from the community tab. It covers the
 * rules text and version, a version change seen on reopening, the Join Server link for a member
 * not yet approved, and the offline message.
 */
package id.my.vertasplay.app.auth;

import id.my.vertasplay.app.AppTest;

import org.junit.Test;

public class RulesTest extends AppTest {

    @Test public void readTheRulesBeforeSigningUp() throws Exception {
        launch();
        tap("Buat akun baru");
        tap("Peraturan Server");
        waitForRoute("rules");
        waitForText("Hormati semua pemain.");
        waitForText("Versi 3");
        server.site.put("rules_version", "4");               // the owner publishes a new version
        back();
        tap("Peraturan Server");
        // Reopening shows the new version, so the rules are loaded on each visit rather than kept
        // from the first.
        waitForText("Versi 4");
        back();
        // Back on step 1 of sign-up, the form then goes on to send the email code as usual.
        type(0, "baru@mail.example");
        type(1, "rahasia-sekali");
        tick();
        tap("Lanjut");
        waitForText("Kami mengirim kode 6 digit ke email baru@mail.example.");
    }

    @Test public void aMemberNotYetApprovedIsPointedToJoin() {
        launchAs("budi");
        tap("Peraturan Server");
        waitForRoute("rules");
        waitForText("Keputusan owner bersifat final.");
        waitForText("Sudah memahami peraturannya?");
        tap("Join Server");
        waitForRoute("community/join");
    }

    @Test public void nothingLoadedOffline() {
        online(false);
        launch();
        tap("Buat akun baru");
        tap("Peraturan Server");
        waitForText("Peraturan belum dimuat. Sambungkan ke internet lalu buka lagi.");
    }
}
