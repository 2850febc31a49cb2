/*
 * Tests system notifications. With POST_NOTIFICATIONS granted, Notifier rounds poll the stub
 * backend and post notifications, which the tests look up in the shadow NotificationManager by tag
 * and id. Covered are message cards with inline reply and mark-read actions, grouped info cards
 * with a summary, the community notice, the daily unread reminder, and InstantService posting
 * while the activity is stopped.
 */
package id.my.vertasplay.app.notifications;

import static id.my.vertasplay.stub.Backend.o;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;

import id.my.vertasplay.app.core.Prefs;
import id.my.vertasplay.app.messages.ChatTest;
import id.my.vertasplay.stub.Backend.User;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** System notifications. */
public class ShadeTest extends ChatTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Notifications are looked up by tag and an int id; a long user or note id is cast to int.
     */
    private Notification shown(String tag, long id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(tag, (int) id);
    }

    /**
     * String.valueOf turns a missing extra into the text "null" rather than failing.
     */
    private static String text(Notification n, String key) {
        return String.valueOf(n.extras.getCharSequence(key));
    }

    /** Signs in with notifications allowed; the notifier's first round only records where it starts. */
    private void start(User u) {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        signIn(u);
        Notifier.pollAsync(act);
        // Waits for both markers the first round writes, a positive dm_notified_ and a non-empty
        // com_init_ for the user; only after them do new events produce cards.
        waitUntil(() -> Prefs.lng("dm_notified_" + u.id, 0) > 0 && !Prefs.str("com_init_" + u.id, "").isEmpty());
    }

    /**
     * Puts the text into the RemoteInput results under NotifAction.KEY_TEXT and fires the first
     * action with it, as the shade would after typing.
     */
    private void reply(Notification n, String text) throws Exception {
        Notification.Action a = n.actions[0];
        Intent fill = new Intent();
        Bundle typed = new Bundle();
        typed.putCharSequence(NotifAction.KEY_TEXT, text);
        RemoteInput.addResultsToIntent(a.getRemoteInputs(), fill, typed);
        a.actionIntent.send(app, 0, fill);
    }

    @Test public void privateMessagesReplyAndReadFromTheShade() throws Exception {
        User budi = user("budi"), sari = user("sari");
        start(budi);
        send(sari, budi, "Halo budi");
        // A message card is tagged "pesan" with the sender's id.
        waitUntil(() -> shown("pesan", sari.id) != null);
        Notification n = shown("pesan", sari.id);
        assertEquals("sari", text(n, Notification.EXTRA_TITLE));
        assertEquals("Halo budi", text(n, Notification.EXTRA_TEXT));
        reply(n, "   ");                                     // blank: ignored
        reply(n, "Oke, sebentar");
        // After a reply the card is removed; the chat then holds budi's reply first and sari's
        // message, now read.
        waitUntil(() -> shown("pesan", sari.id) == null);
        JSONArray c = chat(sari, budi);
        assertEquals(2, c.length());
        assertEquals("Oke, sebentar", c.optJSONObject(0).optString("body"));
        assertTrue(c.optJSONObject(1).optBoolean("is_read"));
        send(sari, budi, "Jadi main?");
        waitUntil(() -> shown("pesan", sari.id) != null);
        shown("pesan", sari.id).actions[1].actionIntent.send();   // "Tandai dibaca"
        waitUntil(() -> shown("pesan", sari.id) == null && chat(sari, budi).optJSONObject(0).optBoolean("is_read"));
        tap("Pesan");
        tap("sari");
        waitForRoute("messages/thread");
        send(sari, budi, "Aku tunggu");                       // that chat is open: no card
        waitForText("Aku tunggu");
        waitUntil(() -> chat(sari, budi).optJSONObject(0).optBoolean("is_read"));
        assertNull(shown("pesan", sari.id));
    }

    @Test public void communityAndPersonalInfo() throws Exception {
        User budi = user("budi");
        server.notify(budi.id, o("title", "Selamat datang", "body", "Akunmu siap.", "target_kind", "account"));
        start(budi);
        waitUntil(() -> Prefs.lng("notif_last_" + budi.id, 0) > 0);
        long first;
        synchronized (server) {                              // four at once
            first = server.notify(budi.id, o("title", "Kabar 1", "body", "satu", "target_kind", "account")).getLong("id");
            for (int i = 2; i <= 4; i++)
                server.notify(budi.id, o("title", "Kabar " + i, "body", "isi " + i, "target_kind", "account", "href", "#messages"));
        }
        // Several new notices give a summary under tag "info" and id 0.
        waitUntil(() -> shown("info", 0) != null);
        assertEquals("4 notifikasi baru di Vertasplay", text(shown("info", 0), Notification.EXTRA_TEXT));
        // The four notices have consecutive ids, first to first + 3, so only the three newest get
        // cards.
        assertNull(shown("info", first));                    // three cards at most
        Notification k4 = shown("info", first + 3);
        assertEquals("Kabar 4", text(k4, Notification.EXTRA_TITLE));
        // Hands the card's saved content intent to the activity as a new intent, as a tap would.
        controller.newIntent(shadowOf(k4.contentIntent).getSavedIntent());
        waitForRoute("messages");
        // The list is newest first, so index 0 is "Kabar 4", read after it was opened.
        assertTrue(server.notes(budi.id).get(0).getBoolean("is_read"));
        // Raising rules_version and signalling a change makes the app post the community card
        // tagged "komunitas" with id 2.
        server.site.put("rules_version", "4");
        server.change();
        waitUntil(() -> shown("komunitas", 2) != null);
        assertEquals("Peraturan server diperbarui. Baca sebelum bermain lagi.", text(shown("komunitas", 2), Notification.EXTRA_TEXT));
    }

    @Test public void dailyReminder() throws Exception {
        User budi = user("budi"), sari = user("sari"), tono = user("tono");
        // sari's message is sent seven hours earlier in server time, and then the clock is put
        // back.
        server.later(-7 * 3600_000L);
        send(sari, budi, "Sudah lama");
        server.later(7 * 3600_000L);
        start(budi);                                          // the first round only looks
        send(tono, budi, "Baru saja");                        // the newest unread is fresh: no reminder
        waitUntil(() -> shown("pesan", tono.id) != null);
        settle();
        // No reminder yet, though sari's old message is still unread.
        assertNull(shown("vp_reminder", 1));
        // Once tono's message is read, only sari's old one is unread, which gives "1 pesan" from
        // "1 orang".
        as(budi, "/api/messages/read", "sender_id", tono.id);
        waitUntil(() -> shown("vp_reminder", 1) != null);
        Notification r = shown("vp_reminder", 1);
        assertEquals("Pesan belum dibaca", text(r, Notification.EXTRA_TITLE));
        assertEquals("Kamu punya 1 pesan belum dibaca dari 1 orang.", text(r, Notification.EXTRA_TEXT));
        controller.newIntent(shadowOf(r.contentIntent).getSavedIntent());
        waitForRoute("messages");
    }

    @Test public void instantWhileTheAppIsClosed() {
        User budi = user("budi"), sari = user("sari");
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        signIn(budi);
        // Signing in starts InstantService; the test builds the service from that same intent and
        // runs its start command.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(InstantService.class.getName(), started.getComponent().getClassName());
        ServiceController<InstantService> svc = Robolectric.buildService(InstantService.class, started).create().startCommand(0, 1);
        try {
            // The service runs in the foreground with this notice.
            Notification notice = shadowOf(svc.get()).getLastForegroundNotification();
            assertEquals("Notifikasi instan aktif", text(notice, Notification.EXTRA_TITLE));
            waitUntil(() -> Prefs.lng("dm_notified_" + budi.id, 0) > 0);
            controller.pause().stop();                        // the app leaves the screen
            send(sari, budi, "Kamu di mana?");
            waitUntil(() -> shown("pesan", sari.id) != null);
            assertEquals("Kamu di mana?", text(shown("pesan", sari.id), Notification.EXTRA_TEXT));
        } finally {
            // Activity and service are both torn down in finally, so the test ends with neither
            // running even when an assertion fails.
            controller.destroy();
            controller = null;
            svc.destroy();
        }
    }
}
