/*
 * Tests the selection's actions in a chat that budi, signed in, has opened with sari: copy,
 * translate, forward to a contact, forward to the public chat, share to other apps, and save. It
 * then tests the saved messages screen and sari's profile, shown first offline from the saved
 * contact and then online, with block and unblock.
 */
package id.my.vertasplay.app.messages;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;

import id.my.vertasplay.stub.Backend.User;

import org.junit.Test;

/** Messages jobs: the selection's actions, saved messages, a player's profile. */
public class SelectTest extends ChatTest {

    /**
     * Each action ends the selection, so the message is selected again before every one; waiting
     * for "1 dipilih" means selection mode is on.
     */
    private void select(String text) {
        settle();                       // a reload the last action set off would clear the selection
        longPress(text);
        waitForText("1 dipilih");
    }

    @Test public void copyForwardShareSaveAndTranslate() {
        User budi = user("budi"), sari = user("sari"), tono = user("tono");
        send(sari, budi, "Besok main?");
        openChat(budi, sari);
        select("Besok main?");
        tapDesc("Salin");
        waitForText("Disalin.");
        // Reads the system clipboard through the activity to confirm that the text itself was
        // copied.
        assertEquals("Besok main?", act.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        select("Besok main?");
        tapDesc("Lainnya");
        choose("Terjemahkan");
        // The translated text is shown with an "[id]" prefix before the original.
        waitForText("[id] Besok main?");
        select("Besok main?");
        tapDesc("Lainnya");
        choose("Teruskan ke…");
        choose("Teruskan ke kontak lain");
        tap("@tono");
        waitForText("Pesan diteruskan.");
        // A forwarded body has a header line naming the original sender, followed by the text; it
        // is checked from tono's side as the newest message.
        assertEquals("↷ Diteruskan dari sari\nBesok main?", chat(tono, budi).optJSONObject(0).optString("body"));
        select("Besok main?");
        tapDesc("Lainnya");
        choose("Teruskan ke…");
        choose("Teruskan ke Chat Publik");
        // The public chat is read as tono and matched on the forward header alone.
        waitUntil(() -> as(tono, "/api/community/messages").toString().contains("Diteruskan dari sari"));
        select("Besok main?");
        tapDesc("Lainnya");
        choose("Teruskan ke…");
        choose("Bagikan ke aplikasi lain");
        // Sharing goes through a chooser, so the text sits in the inner intent under EXTRA_INTENT.
        Intent share = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Besok main?", share.getStringExtra(Intent.EXTRA_TEXT));
        select("Besok main?");
        tapDesc("Simpan pesan");
        waitForText("Pesan disimpan.");
    }

    @Test public void savedMessages() {
        User budi = user("budi"), sari = user("sari");
        send(sari, budi, "Alamat server: play.example");
        send(sari, budi, "Sampai nanti");
        openChat(budi, sari);
        // The first of the two messages is saved, so the saved list holds just that one.
        select("Alamat server: play.example");
        tapDesc("Simpan pesan");
        waitForText("Pesan disimpan.");
        tapDesc("Lainnya");
        choose("Pesan disimpan");
        waitForRoute("messages/saved");
        tap("Alamat server: play.example");                   // back to it in the chat
        waitForRoute("messages/thread");
        back();
        waitForRoute("messages/saved");
        // Unsaving from the list leaves it empty, so the empty text follows.
        tapDesc("Batal simpan");
        waitForText("Pesan batal disimpan.");
        waitForText("Belum ada pesan yang disimpan.");
    }

    @Test public void aPlayersProfile() {
        User budi = user("budi"), sari = user("sari");
        sari.gamertag = "SariMC";
        send(sari, budi, "Cek profilku");
        openChat(budi, sari);
        online(false);                                        // the profile can show the saved contact only
        tap("@sari");                                         // the chat's header
        waitForRoute("messages/profile");
        online(true);
        // Blocking runs once the device is back online, on the profile that was opened offline.
        tap("Blokir");
        waitForText("Blokir sari?");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForText("sari diblokir.");
        // After unblocking, the profile stays open, so back returns to the thread.
        tap("Buka blokir");
        waitForText("Blokir dibuka.");
        back();
        tap("@sari");                                         // online: the whole profile
        waitForText("SariMC");
        tapDesc("Salin");
        waitForText("Disalin.");
        tap("Kirim pesan");                                   // from the chat: back to it
        waitForRoute("messages/thread");
        waitForText("Cek profilku");
    }
}
