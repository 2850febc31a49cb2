/*
 * Follows a banned member's appeal from the Account tab through to the owner's decision. The test
 * server bans budi for a day, and the app shows the ban. The app refuses an appeal with too short
 * a reason or no evidence, then sends it. rani, made owner, rejects the appeal through the API,
 * and the screen's timed reload shows the decision and offers a new appeal.
 */
package id.my.vertasplay.app.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import id.my.vertasplay.app.owner.OwnerBase;
import id.my.vertasplay.stub.Backend;
import id.my.vertasplay.stub.Backend.User;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AppealsTest extends OwnerBase {

    /** A banned member sees the ban, appeals it with evidence, and later reads the owner's decision. */
    @Test public void appealABan() throws Exception {
        launchAs("budi");
        User budi = server.user("budi"), rani = member("rani");
        server.makeOwner("rani");
        // The ban ends 86 400 000 ms, one day, after now.
        JSONObject ban = server.community.ban(budi, "Budi 77", "Grief rumah orang", "1 hari", Backend.ms() + 86_400_000L);
        tap("Akun");
        tap("Ban & Banding");
        waitForText("Grief rumah orang");
        waitForText("Belum ada pengajuan banding.");
        assertNotNull(find("Durasi: 1 hari · Berakhir"));

        tap("Ajukan banding");
        waitForRoute("account/appeal");
        type(0, "Bukan aku");
        tap("Kirim banding");
        waitForText("Isi alasan banding 10–1500 karakter.");
        type(0, "Rumah itu milikku sendiri, ini buktinya.");
        tap("Kirim banding");
        waitForText("Lampirkan bukti banding.");
        evidence("tangkapan.pdf");
        tap("Kirim banding");
        waitForText("Banding terkirim.");
        waitForRoute("account/appeals");
        waitForText("Bandingmu sedang diperiksa owner.");
        waitForText("Menunggu owner");
        // While an appeal is pending, the appeal button is hidden.
        assertNull(find("Ajukan banding"));

        // The appeal id comes from the server's stored list, for use in the owner's request.
        long appeal = server.owner.appeals.get(0).optLong("id");
        assertEquals(200, as(rani, "/api/owner/appeal", "ban_id", ban.optLong("id"), "appeal_id", appeal,
                "decision", "reject", "reason", "Bukti tidak cukup", "attachments", new JSONArray()).optInt("http"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));   // the screen's 12 s reload
        waitForText("Penjelasan owner: Bukti tidak cukup");
        assertNotNull(find("Ditolak"));
        waitForText("Ajukan banding");
    }
}
