/*
 * Thread tests on ChatTest cover reply, edit, and both kinds of delete. They also cover pinning,
 * the typing indicator and its lapse, the disappearing timer, mute, being blocked and clearing,
 * and search and chat theme. Each UI step is checked against what sari or budi sees on the server,
 * through chat() or direct API calls, and the server clock is moved for time-based rules.
 */
package id.my.vertasplay.app.messages;

import static org.junit.Assert.*;

import android.app.AlertDialog;

import id.my.vertasplay.stub.Backend.User;

import org.json.JSONArray;
import org.junit.Test;

/** Messages jobs. */
public class ThreadTest extends ChatTest {

    @Test public void replyEditAndDelete() {
        User budi = user("budi"), sari = user("sari");
        // budi's own message is there so that one can be deleted for everyone later.
        send(budi, sari, "Aku ikut");
        send(sari, budi, "Besok main?");
        openChat(budi, sari);
        waitForText("Besok main?");
        longPress("Besok main?");
        waitForText("1 dipilih");
        tapDesc("Balas");
        waitForText("Membalas sari");
        type(0, "Jam berapa?");
        tapDesc("Kirim");
        // Three in sari's view: budi's "Aku ikut", sari's question and the reply.
        waitUntil(() -> chat(sari, budi).length() == 3);
        // A reply is stored as one body: a quote line "↪ name: text", a newline, then the typed
        // text.
        assertEquals("↪ sari: Besok main?\nJam berapa?", chat(sari, budi).optJSONObject(0).optString("body"));
        waitUntil(() -> find("Jam berapa?") != null && find("Mengirim…") == null);   // the server's copy
        longPress("Jam berapa?");
        waitForText("1 dipilih");
        tapDesc("Lainnya");
        choose("Edit pesan");
        type(0, "Jam berapa besok?");
        tapDesc("Kirim");
        // The edit keeps the quote line and replaces only the typed part in the server's copy.
        waitForText("Diedit");
        assertEquals("↪ sari: Besok main?\nJam berapa besok?", chat(sari, budi).optJSONObject(0).optString("body"));
        longPress("Aku ikut");                              // mine: for everyone
        tapDesc("Hapus");
        choose("Hapus untuk semua orang");
        // The warning appears only for a message of one's own that is deleted for everyone.
        waitForText("Pesan ini akan dihapus untukmu dan penerima.");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        // Deleting for everyone also removes it from sari's side, taking her count from 3 to 2.
        waitUntil(() -> chat(sari, budi).length() == 2 && find("Aku ikut") == null);
        longPress("Besok main?");                           // theirs: only for me
        tapDesc("Hapus");
        assertEquals(2, count("Besok main?"));              // the message and its quote
        choose("Hapus untuk saya");
        waitUntil(() -> count("Besok main?") == 1);
        // Deleting for me hides sari's message only for budi, so her count stays at 2.
        assertEquals(2, chat(sari, budi).length());
    }

    @Test public void pinAMessage() {
        User budi = user("budi"), sari = user("sari");
        send(sari, budi, "Kumpul jam 8");
        openChat(budi, sari);
        waitForText("Kumpul jam 8");
        longPress("Kumpul jam 8");
        tapDesc("Lainnya");
        choose("Sematkan");
        waitForText("Pesan disematkan.");
        // The pinned bar shows the sender and the text as "sari: Kumpul jam 8".
        waitForText("sari: Kumpul jam 8");
        // The pin is shared: sari's own thread request returns the message under "pinned".
        assertEquals("Kumpul jam 8", as(sari, "/api/messages?with=" + budi.id).optJSONObject("pinned").optString("body"));
        tapDesc("Lepas sematan");
        waitForText("Sematan pesan dilepas.");
        waitUntil(() -> find("sari: Kumpul jam 8") == null);
    }

    @Test public void typingShowsAndLapses() {
        User budi = user("budi"), sari = user("sari");
        send(sari, budi, "Hai");
        signIn(budi);
        tap("Pesan");
        waitForText("Hai");
        // sari reports typing to budi; the indicator shows first in the inbox row and then in the
        // thread.
        as(sari, "/api/messages/typing", "to", budi.id);
        waitForText("sedang mengetik…");                    // in the inbox
        tap("sari");
        waitForRoute("messages/thread");
        waitForText("sedang mengetik…");                    // under the name
        // 6.1 seconds later the indicator is expected to have lapsed without a new typing call.
        later(6_100);
        waitUntil(() -> find("sedang mengetik…") == null);
        // The cursor is taken before budi types, so only events after it are searched.
        long since = as(sari, "/api/live?since=0").optLong("cursor");
        type(0, "Halo");
        // A change (the chat read) may come first; the typing event follows.
        waitUntil(() -> as(sari, "/api/live?since=" + since).optJSONArray("events").toString().contains("\"from\":" + budi.id));
    }

    @Test public void disappearingTimer() {
        User budi = user("budi"), sari = user("sari");
        send(sari, budi, "Sebelum timer");
        openChat(budi, sari);
        tapDesc("Lainnya");
        choose("Timer chat · Mati");
        choose("24 jam");
        // The notice says that only messages sent after the timer starts expire; "Sebelum timer"
        // stays.
        waitForText("Timer chat: 24 jam. Pesan yang dikirim setelah timer aktif akan terhapus otomatis untuk kalian berdua.");
        waitForText("Timer chat 24 jam aktif");
        type(0, "Rahasia");
        tapDesc("Kirim");
        // Two in sari's view: the earlier message and "Rahasia".
        waitUntil(() -> chat(sari, budi).length() == 2);
        // Moving the server clock 25 hours ahead passes the 24-hour timer: "Rahasia" has gone and
        // the older message is now newest.
        server.later(25 * 3600_000L);
        assertEquals("Sebelum timer", chat(sari, budi).optJSONObject(0).optString("body"));
        // The clock goes back so that the remaining steps run at the real time.
        server.later(-25 * 3600_000L);
        tapDesc("Lainnya");
        choose("Timer chat · 24 jam");
        choose("Mati");
        waitForText("Timer chat dimatikan.");
        waitUntil(() -> find("Timer chat 24 jam aktif") == null);
    }

    @Test public void muteBlockAndClear() {
        User budi = user("budi"), sari = user("sari");
        send(sari, budi, "Halo budi");
        openChat(budi, sari);
        tapDesc("Lainnya");
        choose("Bisukan notifikasi");
        waitForText("Notifikasi chat dibisukan.");
        send(sari, budi, "Masih di sana?");
        // Though sari sent a new message, the muted chat adds nothing to budi's unread list.
        assertEquals(0, as(budi, "/api/messages/unread").optJSONArray("items").length());
        as(sari, "/api/dm/block", "with", budi.id, "blocked", true);   // sari blocks budi
        type(0, "Kenapa?");
        tapDesc("Kirim");
        waitForText("Pesan tidak terkirim. Pemain ini tidak menerima pesan darimu.");
        // The refused message stays in the thread marked as failed, and tapping it offers to
        // delete it.
        waitForText("Gagal terkirim");
        tap("Kenapa?");
        choose("Hapus pesan");
        waitUntil(() -> find("Kenapa?") == null);
        tapDesc("Lainnya");
        choose("Blokir");
        waitForText("Blokir sari?");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForText("sari diblokir.");
        // A banner in the thread names whom budi has blocked, separate from the toast.
        waitForText("Kamu memblokir sari.");
        tap("Buka blokir");
        waitForText("Blokir dibuka.");
        tapDesc("Lainnya");
        choose("Bersihkan chat");
        waitForText("Bersihkan chat ini?");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForText("Chat dibersihkan.");
        waitForText("Belum ada pesan. Mulai dengan menyapa.");
        // Clearing affects only budi: sari still has both of her messages, while budi's "Kenapa?"
        // was never delivered.
        assertEquals(2, chat(sari, budi).length());
    }

    @Test public void searchAndTheme() {
        User budi = user("budi"), sari = user("sari");
        send(sari, budi, "Main minecraft yuk");
        send(budi, sari, "Ayo main");
        send(sari, budi, "Sip");
        openChat(budi, sari);
        waitForText("Sip");
        tapDesc("Lainnya");
        choose("Cari");
        type(0, "main");
        // "main" matches "Main minecraft yuk" and "Ayo main" but not "Sip"; the search starts at
        // the newest match, 2/2, and "Sebelumnya" moves to 1/2.
        waitForText("2/2");
        tapDesc("Sebelumnya");
        waitForText("1/2");
        type(0, "zzz");
        waitForText("0 hasil");
        tapDesc("Tutup");
        tapDesc("Lainnya");
        choose("Tema chat");
        tap("Senja");
        waitForText("Tema chat diganti.");
        // The theme is kept locally in Prefs under "ct_dm_" plus the peer's id, as a lower-case
        // name.
        assertEquals("senja", id.my.vertasplay.app.core.Prefs.str("ct_dm_" + sari.id, ""));
    }
}
