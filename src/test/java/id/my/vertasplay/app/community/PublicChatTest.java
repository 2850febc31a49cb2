/*
 * Exercises the public chat against the server's chat list. It covers sending, seen-by, reply,
 * edit, both kinds of delete, and an owner pinning. last() returns the newest server message, and
 * send() types into the first field and taps the send button by its description.
 */
package id.my.vertasplay.app.community;

import static org.junit.Assert.*;

import android.app.AlertDialog;

import id.my.vertasplay.stub.Backend;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class PublicChatTest extends CommunityTest {

    /**
     * Needs at least one message in the list.
     */
    private JSONObject last() {
        List<JSONObject> c = server.community.chat;
        return c.get(c.size() - 1);
    }

    private void send(String text) {
        type(0, text);
        tapDesc("Kirim");
    }

    /** Read and send, who has seen it, reply, edit, delete. */
    @Test public void chatReplyEditDeleteAndSeen() {
        Backend.User sari = server.addUser("sari", "rahasia-sekali", null, null);
        server.community.say(sari, "Halo semua");
        launchAs("budi");
        tap("Chat Publik");
        waitForText("Halo semua");
        tapDesc("Kirim");                       // nothing typed: nothing sent
        send("Halo juga");
        waitUntil(() -> last().optString("body").equals("Halo juga"));
        waitForText("Halo juga");
        JSONObject mine = last();

        // sari marks budi's message seen, so its seen count becomes 1.
        server.community.seen(sari, mine.optLong("id"));
        tapDesc("Dilihat oleh 1");
        waitForText("Terakhir melihat");
        assertTrue(screen().contains("sari"));
        dialogButton(AlertDialog.BUTTON_POSITIVE);

        longPress("Halo semua");
        waitForText("1 dipilih");
        tapDesc("Balas");
        send("siap");
        // A reply is stored as one body: '↪ author: quoted text', a newline, then the new text.
        waitUntil(() -> last().optString("body").equals("↪ sari: Halo semua\nsiap"));

        longPress("Halo juga");
        tapDesc("Lainnya");
        choose("Edit pesan");
        send("Halo juga, semua");
        // mine is the object the server holds, so its body and edited_at change in place.
        waitUntil(() -> mine.optString("body").equals("Halo juga, semua") && mine.has("edited_at"));
        waitForText("Halo juga, semua");

        longPress("Halo juga, semua");
        tapDesc("Hapus");
        choose("Hapus untuk semua orang");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> mine.optBoolean("deleted") && find("Halo juga, semua") == null);

        longPress("Halo semua");              // someone else's: only for me
        tapDesc("Hapus");
        // On someone else's message, only the local delete is offered.
        assertEquals(List.of("Hapus untuk saya"), items());
        choose("Hapus untuk saya");
        // Splitting with limit -1 gives one more part than there are matches, so 2 parts means
        // exactly one 'Halo semua' is left.
        waitUntil(() -> screen().split("Halo semua", -1).length == 2);   // only the quote in the reply is left
        // The local delete leaves the server's copy as it was.
        assertFalse(server.community.chat.get(0).optBoolean("deleted"));
    }

    /** The owner pins and unpins a message. */
    @Test public void ownerPinsAMessage() {
        JSONObject m = server.community.say(server.addUser("sari", "rahasia-sekali", null, null), "Jangan lupa event");
        server.makeOwner("rani");
        launchAs("rani");
        tap("Chat Publik");
        longPress("Jangan lupa event");
        tapDesc("Hapus");
        // As owner, deleting for everyone is offered on sari's message too.
        assertTrue(items().contains("Hapus untuk semua orang"));
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        tapDesc("Lainnya");
        choose("Sematkan");
        waitForText("Pesan disematkan.");
        waitForText("sari: Jangan lupa event");
        assertEquals(m.optLong("id"), server.community.pinned);
        tapDesc("Lepas sematan");
        waitForText("Sematan pesan dilepas.");
        waitUntil(() -> find("sari: Jangan lupa event") == null);
        // pinned is 0 when nothing is pinned.
        assertEquals(0, server.community.pinned);
    }
}
