/*
 * Tests the notification list. The stub backend creates notices for a user through server.notify,
 * wrapped by note(). The app opens the targets they point to, marks them read one at a time, all
 * at once or by selection, and deletes them. Notification settings are kept locally.
 */
package id.my.vertasplay.app.notifications;

import static id.my.vertasplay.stub.Backend.o;
import static org.junit.Assert.*;

import android.app.AlertDialog;

import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Prefs;
import id.my.vertasplay.app.messages.ChatTest;
import id.my.vertasplay.stub.Backend;
import id.my.vertasplay.stub.Backend.User;

import org.json.JSONObject;
import org.junit.Test;

/** Notification jobs. */
public class NotificationsTest extends ChatTest {

    /**
     * Every note gets a title, a body made from it and a target_kind of account; the pairs in more
     * add fields such as href, or another target_kind.
     */
    private JSONObject note(User u, String title, Object... more) {
        return server.notify(u.id, Backend.put(o("title", title, "body", "Isi " + title, "target_kind", "account"), more));
    }

    @Test public void openWhatACardPointsTo() throws Exception {
        User budi = user("budi"), owner = user("owner");
        signIn(budi);
        tap("Notifikasi");
        waitForText("Belum ada pemberitahuan personal.");
        // The owner's message id goes into the href, so the link focuses that message in the
        // thread with owner.
        long mid = as(owner, "/api/messages/send", "recipient_id", budi.id, "body", "Laporanmu sudah kami cek.").getLong("id");
        note(budi, "Laporan ditanggapi", "target_kind", "report", "message", "Dibuka dari notifikasi.",
                "href", "#messages?with=" + owner.id + "&focus=message-" + mid);
        // An href to a route the app doesn't know, which leads to the invalid-target error.
        note(budi, "Tautan aneh", "href", "#toko");
        // Leaving the tab and opening it again reloads the list with both new notes.
        tap("Komunitas");
        tap("Notifikasi");
        tap("Laporan ditanggapi");
        waitForRoute("messages/thread");
        waitForText("Laporanmu sudah kami cek.");
        waitForText("Dibuka dari notifikasi.");
        // The list is newest first, so index 1 is the report note, marked read once opened.
        assertTrue(server.notes(budi.id).get(1).getBoolean("is_read"));
        back();
        tap("Tautan aneh");
        waitForText("Tujuan notifikasi tidak valid.");
    }

    @Test public void markAllRead() {
        User budi = user("budi");
        note(budi, "Pengumuman baru");
        note(budi, "Pendaftaran world disetujui", "target_kind", "world");
        signIn(budi);
        // The unread count arrives from the server after sign-in, with both notes unread.
        waitUntil(() -> AppState.unreadNotifications() == 2);
        tap("Notifikasi");
        tapDesc("Tandai semua dibaca");
        waitForText("Semua pemberitahuan sudah ditandai dibaca.");
        waitUntil(() -> AppState.unreadNotifications() == 0);
    }

    @Test public void selectToMarkReadOrDelete() {
        User budi = user("budi");
        note(budi, "Status laporan: diterima", "target_kind", "report");
        note(budi, "Gamertag diganti");
        signIn(budi);
        tap("Notifikasi");
        longPress("Gamertag diganti");
        waitForText("1 dipilih");
        // "Pilih semua" extends the one-item selection to both notes.
        tap("Pilih semua");
        waitForText("2 dipilih");
        tapDesc("Lainnya");
        choose("Tandai sudah dibaca");
        waitForText("Ditandai sudah dibaca.");
        waitUntil(() -> AppState.unreadNotifications() == 0);
        longPress("Gamertag diganti");
        tapDesc("Lainnya");
        choose("Hapus notifikasi");
        waitForText("Hapus 1 notifikasi?");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForText("Notifikasi dihapus.");
        waitUntil(() -> find("Gamertag diganti") == null);
        // One of the two notes is deleted on the server.
        assertEquals(1, server.notes(budi.id).size());
    }

    @Test public void preferences() {
        launchAs("budi");
        tap("Notifikasi");
        tapDesc("Pengaturan notifikasi");
        waitForRoute("account/notifications");
        assertNull(find("Tugas owner"));                   // owners only
        tap("Tampilan notifikasi pesan");
        // Each switch is checked through the store that holds it, not through the UI.
        waitUntil(() -> !NotifSettings.bar("pesan"));
        tap("Pengingat");
        waitUntil(() -> !NotifSettings.reminders());
        tap("Notifikasi instan");
        // The instant switch is the Prefs key nt_instant, which defaults to true.
        waitUntil(() -> !Prefs.bool("nt_instant", true));
        // With instant off, the "Sembunyikan tanda" option is no longer shown.
        waitUntil(() -> find("Sembunyikan tanda") == null);
    }
}
