/*
 * Checks publishing from the owner panel: an announcement with a category and an image, and a poll
 * that members can vote on. Each test first submits an invalid form to see its validation message
 * and then a valid one. The result is verified in the stub's announcement and poll lists and in
 * the app's own view.
 */
package id.my.vertasplay.app.owner;

import static org.junit.Assert.*;

import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.stub.Backend.User;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

public class OwnerPublishTest extends OwnerBase {

    /** A maintenance notice with an image (a wrong file, a removed image and an empty form first). */
    @Test public void publishAnnouncement() throws Exception {
        openPanel();
        tap("Pengumuman");
        tap("Terbitkan");
        waitForText("Isi judul, kategori dan pengumuman yang valid.");
        type(0, "Server maintenance");
        tap("Maintenance");
        type(1, "Server mati pukul 22.00 sampai 23.00 WIB.");
        // A text file is picked where an image is expected, so the type check refuses it.
        File txt = new File(act.getCacheDir(), "catatan.txt");
        Files.write(txt.toPath(), "bukan gambar".getBytes());
        tap("Pilih gambar");
        pick(txt);
        waitForText("Pilih gambar JPG, PNG, WebP atau GIF.");
        tap("Pilih gambar");
        pick(photo("banner.png"));
        // The first image is removed and a second one picked, so only banner2 is uploaded.
        tap("Hapus gambar");
        tap("Pilih gambar");
        pick(photo("banner2.png"));
        waitForText("Hapus gambar");
        tap("Terbitkan");
        waitForText("Pengumuman diterbitkan untuk 48 jam.");
        waitForText("Server mati pukul 22.00");
        JSONObject a = server.community.announcements.get(0);
        assertEquals("maintenance Server maintenance", a.optString("kind") + " " + a.optString("title"));
        // The stored image URL resolves to uploaded file data.
        assertNotNull(server.fileData(a.optString("image_url")));
        // A successful publish clears the title field.
        assertEquals("", fields().get(0).getText().toString());
    }

    /** A poll with one option is refused; a good one is published and its results show. */
    @Test public void publishPoll() {
        User budi = member("budi");
        // The voter is marked approved so that the vote below is accepted.
        budi.status = "approved";
        openPanel();
        tap("Voting");
        type(0, "Event minggu ini apa?");
        type(1, "PvP");
        tap("Terbitkan voting");
        waitForText("Isi pertanyaan (min 8 karakter), 2–6 pilihan, dan durasi 1–720 jam.");
        // Two lines give two options, and 48 hours is inside the 1–720 range.
        type(1, "PvP\nParkour\n");
        type(2, "48");
        tap("Terbitkan voting");
        waitForText("Voting baru sudah diterbitkan.");
        waitForText("Parkour · 0 suara");
        long id = server.community.polls.get(0).optLong("id");
        // option_index 1 is the second option, Parkour, which then shows 1 vote.
        assertEquals(200, as(budi, "/api/vote", "poll_id", id, "option_index", 1).optInt("http"));
        tapDesc("Segarkan");
        waitUntil(() -> AppState.boot().optJSONArray("polls").optJSONObject(0).optInt("total") == 1);
        tap("Voting");
        waitForText("Parkour · 1 suara");
    }
}
