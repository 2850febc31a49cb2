/*
 * Inbox tests on ChatTest. Other players act over HTTP as themselves while the app, signed in as
 * budi, is driven through the UI. The tests cover starting a chat whose contacts are fetched late,
 * live delivery, read marks and unread counters, and pinning, muting and deleting conversations.
 * Each UI step is confirmed against the server.
 */
package id.my.vertasplay.app.messages;

import static org.junit.Assert.*;

import android.app.AlertDialog;

import id.my.vertasplay.stub.Backend.User;

import org.json.JSONArray;
import org.junit.Test;

/** Messages jobs. */
public class InboxTest extends ChatTest {

    @Test public void startAChatSendAndRead() {
        User sari = user("sari");
        // tono has no conversation; he is used later to show that the inbox lists only chats and
        // that "Semua pemain" lists every player.
        user("tono");
        launchAs("budi");
        User budi = me();
        online(false);                                      // Pesan opens without the contacts
        tap("Pesan");
        waitForText("Belum ada percakapan. Tekan + untuk memulai.");
        online(true);
        tapDesc("Tambah kontak");                           // the picker fetches them while it shows
        tap("@sari");
        waitForRoute("messages/thread");
        waitForText("Belum ada pesan. Mulai dengan menyapa.");
        tapDesc("Kirim");                                   // empty: nothing is sent
        type(0, "Halo sari");
        tapDesc("Kirim");
        // chat is read from sari's side, so a length of 1 means the message reached the server.
        waitUntil(() -> chat(sari, budi).length() == 1);
        assertEquals("Halo sari", chat(sari, budi).optJSONObject(0).optString("body"));
        send(sari, budi, "Halo juga, budi");
        waitForText("Halo juga, budi");                     // Live brings it at once
        // Showing sari's reply in the open thread marks it read on the server.
        waitUntil(() -> chat(sari, budi).optJSONObject(0).optBoolean("is_read"));
        back();
        waitForRoute("messages");
        waitForText("sari");
        send(sari, budi, "Main yuk");
        waitForText("Main yuk");
        waitUntil(() -> count("1") == 2);                   // the chat's counter and the tab badge
        // tono has no chat, so he is missing from the inbox until the all-players tab is opened.
        assertNull(find("tono"));
        tap("Semua pemain");
        waitForText("@tono");
    }

    @Test public void pinMuteAndDeleteConversations() {
        User budi = user("budi"), sari = user("sari"), tono = user("tono");
        send(sari, budi, "Pesan dari sari");
        send(tono, budi, "Pesan dari tono");
        signIn(budi);
        tap("Pesan");
        waitForText("Pesan dari sari");
        // A long press starts selection with this one conversation.
        longPress("sari");
        waitForText("1 dipilih");
        tapDesc("Sematkan");
        waitForText("Chat disematkan.");
        longPress("tono");
        tapDesc("Bisukan");
        waitForText("Notifikasi chat dibisukan.");
        String prefs = as(budi, "/api/dm/state").optJSONArray("prefs").toString();
        // The prefs text is also the failure message. The match relies on other_id coming just
        // before pinned in the serialised object.
        assertTrue(prefs, prefs.contains("{\"other_id\":" + sari.id + ",\"pinned\":true"));
        JSONArray unread = as(budi, "/api/messages/unread").optJSONArray("items");   // tono's is muted
        assertEquals(1, unread.length());
        assertEquals(sari.id, unread.optJSONObject(0).optLong("sender_id"));
        longPress("sari");
        tapDesc("Hapus chat");
        waitForText("Hapus 1 chat?");
        // Confirms through the dialog's positive button.
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForText("Chat dihapus.");
        waitUntil(() -> find("Pesan dari sari") == null);
        assertEquals(0, chat(budi, sari).length());
        assertEquals(1, chat(sari, budi).length());          // cleared for me only
    }
}
