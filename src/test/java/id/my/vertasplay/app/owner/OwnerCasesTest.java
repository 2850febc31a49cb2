/*
 * Drives the owner panel's moderation flows end to end against the stub backend: reports are
 * decided with a ban or a rejection, and ban appeals are rejected, accepted or bypassed by a
 * direct unban. Each test seeds reports, bans or appeals straight into the stub's state and opens
 * the panel through the UI. It walks the form's validation errors before a valid submit. It then
 * checks the outcome by re-reading the same stub JSON objects, or a member's bootstrap fetched
 * over HTTP, since the assertions expect the backend to write decisions into those objects.
 */
package id.my.vertasplay.app.owner;

import static org.junit.Assert.*;

import android.app.AlertDialog;

import id.my.vertasplay.stub.Backend;
import id.my.vertasplay.stub.Backend.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class OwnerCasesTest extends OwnerBase {

    /**
     * Builds a pending canonical report with no evidence and inserts it at the front of the stub's
     * report list. It returns that same object, so later assertions can read the status the
     * backend writes into it.
     */
    private JSONObject report(User by, String gamertag) {
        JSONObject r = Backend.o("id", server.nextId(), "reporter_id", by.id, "reporter", by.username, "gamertag", gamertag,
                "status", "pending", "reason", "Membongkar rumahku di survival.", "evidence", new JSONArray(),
                "canonical", true, "created_at", Backend.now());
        server.community.reports.add(0, r);
        return r;
    }

    /** Ban a reported player for a custom time (bad duration, short reason first); reject another report. */
    @Test public void decideReports() {
        // The reported member's gamertag has to match the report's, so the ban lands on this
        // account, as the bootstrap assertions below check.
        User budi = member("budi"), griefer = member("griefer");
        griefer.gamertag = "Griefer 9";
        JSONObject first = report(budi, "Griefer 9");
        openPanel();
        tap("Laporan Player");
        tap("Setujui & ban");
        waitForRoute("owner/report");
        tap("Durasi lain");
        // "0d" is a zero-length ban and is refused even though the reason is valid, so the
        // duration error shows first.
        type(0, "0d");
        type(1, "Merusak rumah pemain lain");
        tap("Tinjau keputusan");
        waitForText("Isi durasi seperti 3d, 2w");
        // An upper-case unit is accepted, but the 3-character reason "abc" is below the 5–1200
        // range.
        type(0, "3D");
        type(1, "abc");
        tap("Tinjau keputusan");
        waitForText("Isi alasan keputusan 5–1200 karakter.");
        type(1, "Merusak rumah pemain lain");
        tap("Tinjau keputusan");
        waitForText("Konfirmasi penerapan ban");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForText("Penerapan ban sedang diproses melalui Brine.");
        waitForRoute("owner");
        // Reads the banned member's own bootstrap; its first ban and first moderation entry come
        // from this decision, with "3D" labelled "3 hari".
        JSONObject boot = as(griefer, "/api/bootstrap"), ban = boot.optJSONObject("membership").optJSONArray("bans").optJSONObject(0);
        assertEquals("banned 3 hari true", boot.optJSONObject("membership").optString("status") + " "
                + ban.optString("duration_label") + " " + ban.optBoolean("active"));
        assertEquals("ban Griefer 9", boot.optJSONArray("moderation").optJSONObject(0).optString("action") + " "
                + boot.optJSONArray("moderation").optJSONObject(0).optString("gamertag"));
        assertEquals("resolved", first.optString("status"));

        // This report is added while the panel is open, so it only appears after the manual
        // refresh.
        JSONObject second = report(budi, "Alex Kid");
        tapDesc("Segarkan");
        waitUntil(() -> find("Alex Kid") != null && find("Selesai") != null);   // Griefer 9's report is settled
        tap("Tolak laporan");
        waitForRoute("owner/report");
        type(0, "Tidak ada bukti yang cukup");
        tap("Tolak laporan");
        waitForText("Keputusan laporan sedang diproses.");
        assertEquals("rejected Tidak ada bukti yang cukup", second.optString("status") + " " + second.optString("admin_reason"));
    }

    /** Reject one appeal; accept another with evidence (short reason, no evidence first); unban directly. */
    @Test public void decideAppealsAndUnban() throws Exception {
        User a = member("anto"), b = member("bima");
        // The first ban has no label and expiry 0; the second lasts one week, since 604_800_000 ms
        // is 7 × 24 × 3600 × 1000.
        JSONObject banA = server.community.ban(a, "Anto", "Spam di chat", null, 0),
                banB = server.community.ban(b, "Bima", "Griefing", "1 minggu", Backend.ms() + 604_800_000L);
        server.owner.appeal(a, banA, "Saya tidak spam, itu teman saya.", new JSONArray());
        JSONObject appealB = server.owner.appeal(b, banB, "Bangunan itu milik saya sendiri.", new JSONArray());
        openPanel();
        tap("Ban & Banding");
        waitForText("Bangunan itu milik saya sendiri.");
        tap("Tolak banding");      // bima's appeal, the newest
        waitForRoute("owner/appeal");
        type(0, "Bukti tidak cukup");
        tap("Tolak banding ✓");
        waitForText("Keputusan banding sedang diproses.");
        assertEquals("rejected", appealB.optString("status"));
        waitForText("Ditolak");

        tap("Terima & unban");
        waitForRoute("owner/appeal");
        // "ok" has 2 characters, under the 5-character minimum; the next attempt passes the reason
        // check but stops for lack of evidence.
        type(0, "ok");
        tap("Konfirmasi unban ✓");
        waitForText("Isi alasan keputusan 5–1200 karakter.");
        type(0, "Terbukti bukan dia");
        tap("Konfirmasi unban ✓");
        waitForText("Lampirkan bukti alasan unban.");
        evidence("log.pdf");
        tap("Konfirmasi unban ✓");
        waitForText("Pemulihan akses sedang diproses melalui Brine.");
        // Accepting the appeal deactivates the ban and sets the member's status to approved.
        assertFalse(banA.optBoolean("active"));
        assertEquals("approved", a.status);
        waitForText("Diterima");

        // The remaining ban, whose appeal was rejected, is lifted directly; this path has the
        // evidence attached before the first confirm.
        tap("✓ Unban pemain");
        waitForRoute("owner/appeal");
        waitForText("Pulihkan akses pemain");
        type(0, "Masa hukuman dipersingkat");
        evidence("izin.pdf");
        tap("Konfirmasi unban ✓");
        // Waits on the stub's ban object rather than on a confirmation text.
        waitUntil(() -> !banB.optBoolean("active"));
        assertEquals("false Masa hukuman dipersingkat", banB.optBoolean("active") + " " + banB.optString("unban_reason"));
        waitForText("Tidak ada ban aktif.");
        // Both unbans, through the appeal and directly, are counted in the history, giving 2.
        tap("+ Riwayat unban (2)");
        waitForText("Masa hukuman dipersingkat");
        assertNotNull(find("Terbukti bukan dia"));
    }
}
