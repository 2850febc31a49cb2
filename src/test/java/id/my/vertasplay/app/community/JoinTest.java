/*
 * Tests the Join Server flow for member budi. It applies with a new gamertag through each owner
 * decision and a ban, then links a gamertag already registered to someone else. It also proves an
 * allow-listed gamertag by an in-game code or an outside sign-in page, and changes the gamertag
 * with a password and email code. lookUp types the gamertag and taps the lookup button, leaving
 * the rules box to each test, while get() fetches a page over HTTP.
 */
package id.my.vertasplay.app.community;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;

import id.my.vertasplay.app.ui.Navigator;
import id.my.vertasplay.stub.Backend;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;

public class JoinTest extends CommunityTest {

    private void lookUp(String gamertag) {
        type(0, gamertag);
        tap("JOIN SERVER");
    }

    /** Apply with a new gamertag, then each membership state and its next step. */
    @Test public void applyWithANewGamertagAndFollowTheDecision() {
        launchAs("budi");
        tap("Join Server");
        lookUp("Steve 01");
        waitForText("Centang persetujuan peraturan dulu.");
        tick();
        // ' Steve' is refused for its leading space, not its length, which is within 3–32.
        lookUp(" Steve");
        waitForText("Periksa ejaan gamertag, 3–32 karakter.");
        lookUp("Steve 01");
        waitForText("Gamertag sudah benar?");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForText("Pengajuan terkirim. Menunggu persetujuan owner.");
        waitForText("Menunggu persetujuan owner");
        JSONObject app = server.community.applications.get(0);
        // Joining gamertag, kind and status with / checks all three in one assertion.
        assertEquals("Steve 01/new/pending", app.optString("gamertag") + "/" + app.optString("kind") + "/" + app.optString("status"));

        // A rejection shows the owner's reason, and the rules box must be ticked again before
        // reapplying.
        server.community.decide(app, false, "Gamertag tidak ditemukan di Xbox.");
        waitForText("Gamertag tidak ditemukan di Xbox.");
        tick();
        lookUp("Steve 01");
        waitForText("Gamertag sudah benar?");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForText("Menunggu persetujuan owner");
        tap("Akun");
        // The Account tab shows the pending state too.
        waitForText("Menunggu owner");
        tap("Komunitas");
        server.community.decide(server.community.applications.get(0), true, "");
        waitForText("Kamu sudah anggota");
        waitForText("Gamertag: Steve 01");
        assertNotNull(find("Ganti gamertag"));

        // The ban ends one week from now: 7 × 86 400 000 ms.
        server.community.ban(server.user("budi"), "Steve 01", "Grief di spawn.", "1 minggu", Backend.ms() + 7 * 86_400_000L);
        waitForText("Akses world sedang dibatasi");
        assertTrue(screen().contains("Grief di spawn."));
        tap("Akun");                                    // drawn again with what the other tab applied
        waitForText("Diban");
        assertNotNull(find("Lihat ban & banding"));
        tap("Komunitas");
        tap("Ajukan banding");
        waitUntil(() -> Navigator.tab() == 4 && "account/appeals".equals(current().route));
    }

    /** A gamertag registered to a Discord member is linked through Brine's DM. */
    @Test public void linkARegisteredGamertag() {
        // The player is already registered to the member 'sari'.
        server.game.addPlayer("Sari Main", "sari", "4411", true);
        launchAs("budi");
        tap("Join Server");
        tick();
        // Lowercase 'sari main' still finds 'Sari Main'.
        lookUp("sari main");
        waitForText("Gamertag ini sudah terdaftar");
        assertTrue(screen().contains("Sari Main\nDiscord: sari"));
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForText("Buka DM Brine di Discord untuk menyelesaikan penautan.");
        waitForText("Konfirmasi penautan di Discord");
        // The first game command queued is link_account.
        assertEquals("link_account", server.game.commands.get(0).optString("kind"));

        tap("Ajukan melalui owner");
        waitForText("Ajukan penautan melalui owner");
        dialogButton(AlertDialog.BUTTON_POSITIVE);   // box not ticked: nothing is sent
        assertTrue(server.community.applications.isEmpty());
        dialogButton(AlertDialog.BUTTON_NEGATIVE);

        // Once the link is confirmed on the game side, budi becomes a member under the registered
        // spelling 'Sari Main'.
        assertTrue(server.game.confirmLink("Sari Main"));
        waitForText("Kamu sudah anggota");
        assertEquals("Sari Main", server.user("budi").gamertag);
    }

    /** An allow-listed gamertag is proved with the game server's code, or by Xbox sign-in. */
    @Test public void proveAnAllowListedGamertag() throws Exception {
        server.game.addPlayer("Steve 01", null, null, false);
        launchAs("budi");
        tap("Join Server");
        tick();
        // The message shows the stored spelling 'Steve 01' for a lowercase lookup.
        lookUp("steve 01");
        waitForText("Steve 01 sudah ada di allowlist server.");
        tap("Kirim kode ke Minecraft");
        waitForText("Sekarang masuk ke server Vertasplay di Minecraft");
        // The in-game code is filed under the gamertag.
        String code = server.codes.last("Steve 01");
        type(0, "12");
        tap("Verifikasi");
        waitForText("Isi 6 digit kode dari email.");
        type(0, code.equals("000000") ? "111111" : "000000");
        tap("Verifikasi");
        waitForText("Kode salah. Periksa lagi kodenya.");

        tap("Masuk dengan akun Xbox");
        // The sign-in button opens a page in another app; started skips other intents and takes
        // the first ACTION_VIEW.
        Intent view = started(Intent.ACTION_VIEW);
        String page = get(view.getDataString());
        // Fetched over HTTP, the page already holds the gamertag in a field.
        assertTrue(page.contains("value=\"Steve 01\""));
        String state = view.getData().getQueryParameter("state");
        // The state from the opened link ties the finishing request to this attempt, and '+'
        // encodes the space in 'Steve 01'.
        assertTrue(get(server.url() + "/xbox/signin/done?state=" + state + "&gamertag=Steve+01").contains("Berhasil"));
        waitForText("Kamu sudah anggota");
        assertEquals("approved", server.user("budi").status);
    }

    /** Change my gamertag with the password and the mail code. */
    @Test public void changeMyGamertag() throws Exception {
        Backend.User u = server.addUser("budi", "rahasia-sekali", null, null);
        u.status = "approved";
        u.gamertag = "Steve 01";
        server.game.addPlayer("Steve 01", null, null, true).put("user_id", u.id);
        // The user is set up on the server with a session stored before launch, so the test starts
        // signed in as an approved member.
        id.my.vertasplay.app.core.Session.set(server.session(u));
        launch();
        tap("Join Server");
        tap("Ganti gamertag");
        // With no email on the account, the change is refused.
        waitForText("Tambahkan email dulu.");
        u.email = "budi@mail.example";
        back();
        settle();                               // the account's new email has come
        tap("Ganti gamertag");
        // 'ab' is under 3 characters.
        type(0, "ab");
        tap("Kirim kode");
        waitForText("Periksa ejaan gamertag, 3–32 karakter.");
        type(0, "Steve Baru");
        tap("Kirim kode");
        waitForText("Isi kata sandi.");
        type(1, "salah-sandi");
        tap("Kirim kode");
        waitForText("Kata sandi salah.");
        type(1, "rahasia-sekali");
        tap("Kirim kode");
        waitForText("Kode verifikasi dikirim ke budi@mail.example.");
        type(0, server.codes.last("budi@mail.example"));
        tap("Ganti gamertag");
        waitForText("Permintaan dikirim.");
        waitForText("Gamertag: Steve Baru");
        // The player record, looked up by the lowercase name, now holds 'Steve Baru'.
        assertEquals("Steve Baru", server.game.player("steve baru").optString("gamertag"));
    }

    /**
     * A plain GET that reads the whole body as UTF-8; an error status makes getInputStream throw,
     * which fails the test.
     */
    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }
}
