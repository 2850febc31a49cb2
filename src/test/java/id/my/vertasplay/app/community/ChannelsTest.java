/*
 * Walks the community tab. It covers an unread badge that clears when its channel is opened,
 * muting a channel by long press, the get-started page, the owner-written Panel guide, and the
 * player list with search and live status. Data is put on the server after launch, and the tests
 * wait for the screen to reflect it.
 */
package id.my.vertasplay.app.community;

import static org.junit.Assert.*;

import id.my.vertasplay.app.ui.Navigator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ChannelsTest extends CommunityTest {

    @Test public void channelsMuteHomeAndPanelGuide() throws Exception {
        launchAs("budi");
        waitForText("Pengumuman Server");
        assertEquals("community", current().route);
        // A new announcement counts on its channel until the channel is opened.
        server.community.announce("announcement", "Event akhir pekan", "Sabtu jam 8 malam.", null);
        // A channel's unread count is the line right after its name in the screen text.
        waitUntil(() -> screen().contains("Pengumuman Server\n1\n"));
        tap("Pengumuman Server");
        waitForText("Event akhir pekan");
        back();
        waitUntil(() -> "community".equals(current().route) && !screen().contains("Pengumuman Server\n1\n"));

        // Mute and unmute a channel (long press).
        longPress("Chat Publik");
        choose("Bisukan sampai dinyalakan lagi");
        waitForText("Notifikasi channel dibisukan.");
        assertNotNull(described("Dibisukan"));
        // Chat Publik is kept under the key 'chat'.
        assertTrue(ChannelState.muted("chat"));
        longPress("Chat Publik");
        choose("Nyalakan notifikasi");
        waitForText("Notifikasi channel dinyalakan lagi.");
        assertFalse(ChannelState.muted("chat"));

        // Get started: greeting, latest news, the next step.
        tap("Mulai di sini");
        waitForText("Halo, budi.");
        waitForText("Event akhir pekan");
        tap("Buka Join Server");
        waitForRoute("community/join");
        back();
        // Two backs: one out of Join Server, then one out of the get-started page.
        back();

        // The Panel & Tab list guide from the owner's content.
        JSONObject content = server.site.getJSONObject("content");
        // The content changes before the guide is opened and the guide still shows it, so it is
        // read when the guide opens.
        content.put("phone_intro", "Tekan tombol Panel di layar.");
        content.put("phone_menus", new JSONArray().put(new JSONObject().put("label", "Teleport").put("body", "Pindah ke rumah.")));
        tap("Informasi Panel & Tab list");
        waitForText("Tekan tombol Panel di layar.");
        assertTrue(screen().contains("Penjelasan informasi yang tampil pada Tab list"));
        // A menu's body stays hidden until its label is tapped.
        assertNull(find("Pindah ke rumah."));
        tap("Teleport");
        waitForText("Pindah ke rumah.");
        tap("Tanya owner");
        waitUntil(() -> Navigator.tab() == 2);
    }

    @Test public void seePlayersAndOpenAProfile() throws Exception {
        launchAs("budi");
        server.game.addPlayer("Sari Main", null, null, true).put("user_id", server.addUser("sari", "rahasia-sekali", null, null).id);
        server.game.addPlayer("Griefer 9", null, null, false);
        server.game.addPlayer("Diam", null, null, null);
        tap("Player On-Of");
        waitForText("Sari Main");
        // online true, false and null show as Online, Offline and Belum diketahui; a player linked
        // to a user adds 'name · @username'.
        assertTrue(screen().contains("Sari Main\nsari · @sari\nOnline\nGriefer 9\nOffline\nDiam\nBelum diketahui"));
        type(0, "zzz");
        waitForText("Tidak ada pemain yang cocok dengan pencarian.");
        type(0, "sari");
        assertNull(find("Griefer 9"));
        tap("Sari Main");
        waitForRoute("messages/profile");
        back();
        server.game.live = false;
        // The search is cleared and 12 s pass before the notice for missing live status is
        // expected.
        type(0, "");
        later(12_000);
        waitForText("Status langsung belum tersedia.");
    }
}
