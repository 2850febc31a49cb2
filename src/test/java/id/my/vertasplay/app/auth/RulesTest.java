package id.my.vertasplay.app.auth;

import id.my.vertasplay.app.AppTest;

import org.junit.Test;

public class RulesTest extends AppTest {

    @Test public void readTheRulesBeforeSigningUp() {
        launch();
        tap("Buat akun baru");
        tap("Peraturan Server");
        waitForRoute("rules");
        waitForText("Hormati semua pemain.");
        waitForText("Versi 3");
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
