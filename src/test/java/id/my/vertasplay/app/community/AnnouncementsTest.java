/*
 * Checks the announcements channel as an approved member. Two announcements and a poll made on the
 * server are listed, a vote is saved and shown, and announcement images open in a viewer or report
 * that they could not load. A second test posts a ban and its unban and follows the link to the
 * member's own appeals. images() finds image views across all window roots.
 */
package id.my.vertasplay.app.community;

import static org.junit.Assert.*;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import id.my.vertasplay.app.ui.Navigator;

import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class AnnouncementsTest extends CommunityTest {

    /** A 1×1 PNG. */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    @Test public void readAnnouncementsVoteAndViewTheImage() {
        launchAs("budi");
        server.user("budi").status = "approved";
        String img = server.storeFile(PNG, "event.png", "image/png").optString("url");
        server.community.announce("maintenance", "Server mati sebentar", "Pukul 02.00 WIB.", "/files/0");
        server.community.announce("announcement", "Event akhir pekan", "Sabtu jam 8 malam.", img);
        JSONObject poll = server.community.poll("Mode apa berikutnya?", List.of("Skyblock", "Bedwars"), 24);
        tap("Pengumuman Server");
        waitForText("Mode apa berikutnya?");
        // Each announcement shows its label, title and body on separate lines; the type
        // 'maintenance' has the label 'Maintenance Server'.
        assertTrue(screen().contains("Maintenance Server\nServer mati sebentar\nPukul 02.00 WIB."));

        // Vote once: the choice comes back from the server.
        tap("Pilih");
        waitForText("Suaramu sudah tersimpan.");
        waitForText("Pilihanmu");
        assertTrue(screen().contains("Skyblock · 1 suara"));
        assertFalse(screen().contains("\nPilih\n"));
        // votes maps the user id, as a string, to the chosen option index: 0 is Skyblock, and the
        // -1 default would mean no vote was stored.
        assertEquals(0, poll.optJSONObject("votes").optInt(String.valueOf(server.user("budi").id), -1));

        // Tap the announcement image: the viewer shows it; a broken one says so.
        images(true).get(0).performClick();
        later(400);
        waitForRoute("image");
        // The viewer's image is not tappable, so all images are searched for the bitmap that is 1
        // px wide.
        waitUntil(() -> images(false).stream().anyMatch(v -> v.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == 1));
        back();
        images(true).get(1).performClick();
        waitForText("Gambar tidak bisa dimuat.");
    }

    @Test public void seeBanAndUnbanAnnouncements() {
        launchAs("budi");
        JSONObject ban = server.community.ban(null, "Griefer 9", "Merusak rumah pemain.", "1 hari", 0);
        server.community.unban(ban, "Sudah mengganti kerugian.");
        // The unread badge counts 2: the ban and the unban.
        waitUntil(() -> screen().contains("Pengumuman Ban/Unban\n2\n"));
        tap("Pengumuman Ban/Unban");
        waitForText("Sudah mengganti kerugian.");
        assertTrue(screen().contains("UNBAN\nGriefer 9\nSudah mengganti kerugian."));
        assertTrue(screen().contains("BAN\nGriefer 9\nMerusak rumah pemain."));
        tap("Ban & banding milik saya");
        waitUntil(() -> Navigator.tab() == 4 && "account/appeals".equals(current().route));
    }

    /** Images shown (tappable ones only, or all), in screen order. */
    private List<ImageView> images(boolean tappable) {
        List<ImageView> out = new java.util.ArrayList<>();
        // tappable means the view has click listeners; with false, every ImageView is kept.
        for (View r : roots()) collect(r, v -> { if (v instanceof ImageView && (!tappable || v.hasOnClickListeners())) out.add((ImageView) v); });
        return out;
    }
}
