/*
 * Covers the owner panel's home screen and its request, player and action-history tabs. Members
 * submit world applications over HTTP through apply. The panel is then opened as the owner, and
 * decisions made in the UI are checked against the stub's applications, players, notifications and
 * command records. Some changes are made directly on the stub and are picked up through the
 * refresh button or a poll tick, which shows that the panel reloads from the server.
 */
package id.my.vertasplay.app.owner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import id.my.vertasplay.app.notifications.Links;
import id.my.vertasplay.stub.Backend.User;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

public class OwnerPanelTest extends OwnerBase {

    /**
     * Submits an accepted, confirmed application as the given member and asserts HTTP 200. It
     * returns the id at index 0 of the stub's application list, where the new application is
     * expected.
     */
    private long apply(User u, String gamertag) {
        assertEquals(200, as(u, "/api/world/apply", "gamertag", gamertag, "accepted", true, "confirmed", true,
                "rules_version", "3").optInt("http"));
        return server.community.applications.get(0).optLong("id");
    }

    /** Only the owner gets the dashboard; tabs count what waits; a focus link shows a settled card. */
    @Test public void dashboard() {
        User budi = member("budi");
        long id = apply(budi, "Steve 01");
        // A plain member gets 403 from the owner endpoint.
        assertEquals(403, as(budi, "/api/owner").optInt("http"));
        openPanel();
        // The tab label carries the number of waiting applications, here 1.
        waitForText("Pendaftaran World  1");
        assertNotNull(find("Data terkini"));
        assertNotNull(find("Steve 01"));
        // The rejection is made on the stub, not through the UI, so only a refresh shows it.
        server.community.decide(server.community.applications.get(0), false, "Gamertag salah");
        tapDesc("Segarkan");
        waitForText("Semua pengajuan sudah ditangani.");
        // A focus link to an application that is already settled still opens its card, shown as
        // rejected.
        Links.go("#owner?tab=requests&focus=world-" + id);
        idle();
        waitForText("Steve 01");
        assertNotNull(find("Ditolak"));
    }

    /** Accept one application (confirm), reject another with a reason. */
    @Test public void decideApplications() {
        User budi = member("budi"), sari = member("sari");
        apply(budi, "Steve 01");
        apply(sari, "Alex Kid");
        openPanel();
        waitForText("Alex Kid");
        // With two applications pending, the accept button tapped belongs to the later applicant,
        // whose card disappears once decided.
        tap("✓ Terima");
        waitForText("Terima anggota baru?");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForText("Keputusan sedang diproses.");
        JSONObject boot = as(sari, "/api/bootstrap");
        assertEquals("approved", boot.optJSONObject("membership").optString("status"));
        assertEquals("Pendaftaran world diterima", server.notes(sari.id).get(0).optString("title"));
        waitUntil(() -> find("Alex Kid") == null);
        tap("Tolak");
        waitForText("Tolak pengajuan?");
        type(0, "Gamertag tidak ditemukan");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForText("Semua pengajuan sudah ditangani.");
        // The rejected application sits at index 1 because the other one is newer.
        assertEquals("rejected/Gamertag tidak ditemukan", budi.status + "/" + server.community.applications.get(1).optString("reason"));
    }

    /** Search players, see the website accounts, remove one player's access. */
    @Test public void playersAndAllowlist() {
        server.game.addPlayer("Steve 01", null, null, true);
        server.game.addPlayer("Alex Kid", "alex#1", "42", false);
        member("budi");
        openPanel();
        tap("Pemain & Allowlist");
        waitForText("2 pemain tercatat");
        // Typing "ste" filters out the player whose name does not match.
        type(0, "ste");
        waitUntil(() -> find("Alex Kid") == null);
        tap("Hapus akses");
        waitForText("Hapus akses world?");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForText("Penghapusan akses sedang diproses.");
        waitForText("Akses dicabut");
        assertNull(server.game.player("Steve 01"));
        tap("+ Akun website (1)");
        waitForText("@budi");
        EditText search = fields().get(0);
        server.game.addPlayer("Zed Stem", null, null, true);
        // Advancing the main looper by 12 seconds lets the panel's poll run and reload the player
        // list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        waitForText("Zed Stem");                     // a poll tick refills the list,
        assertSame(search, fields().get(0));         // keeps the search field being typed in
        assertNotNull(find("@budi"));                // and the open accounts panel
    }

    /** A command the game server failed shows in the history and runs again on retry. */
    @Test public void retryFailedAction() {
        // Makes the stub fail remove_player so the first run is recorded as failed; clearing it
        // before the retry lets the second run finish.
        server.game.failing = "remove_player";
        server.game.run("remove_player", "player:steve 01", null);
        openPanel();
        tap("Riwayat Tindakan");
        waitForText("Penghapusan allowlist");
        assertNotNull(find("Belum berhasil"));
        assertNotNull(find("Brine belum dapat dihubungi"));
        server.game.failing = null;
        tap("Coba kembali");
        waitForText("Tindakan masuk antrean untuk dicoba kembali.");
        waitForText("Selesai");
        assertEquals("done", server.game.commands.get(0).optString("status"));
    }
}
