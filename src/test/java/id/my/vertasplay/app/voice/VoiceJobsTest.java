/*
 * Drives the app end to end through its voice features. Each test launches as a user, taps views
 * by their shown text or content description, and waits on screen text, routes or
 * VoiceService.state(). Timing comes from VoiceTest: its waitUntil moves the main looper forward
 * with real time and runs any VoiceService the app starts, so polls and reconnects happen as they
 * would on a device. Other members are Peer objects. Each has its own account and a Wire
 * connection to the local voice server, counts the audio frames it decodes and keeps the latest
 * state the server sent it.
 */
package id.my.vertasplay.app.voice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import id.my.vertasplay.app.VoiceService;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Prefs;
import id.my.vertasplay.app.ui.ChatKit;
import id.my.vertasplay.app.ui.Navigator;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Voice jobs, from the app's start. */
public class VoiceJobsTest extends VoiceTest {

    /**
     * The same button is pressed three times, and each press fails differently. With no network it
     * shows an error message. With the microphone permission denied it ends in statusKey
     * "permission". Only the third press, with the permission granted, produces a pairing code.
     */
    @Test public void connectAndPairWithMinecraft() {
        launchAs("budi");
        tap("Voice");
        online(false);
        tap("Hubungkan ke Minecraft");
        waitForText("Tidak ada koneksi internet. Voice memerlukan jaringan.");
        online(true);
        // The permission was granted in VoiceTest's @Before, so it is denied here to make the tap
        // request it. The shadow only records the request, so the next line delivers the denial
        // itself, reusing the recorded requestCode so the activity recognises its own request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        tap("Hubungkan ke Minecraft");
        act.onRequestPermissionsResult(shadowOf(act).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        waitVoice(s -> s.statusKey.equals("permission"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tap("Hubungkan ke Minecraft");
        // hasCode() turns true once the service has reached the voice server and been given a
        // pairing code. The code is then read from the same state.
        waitVoice(s -> s.hasCode());
        String code = VoiceService.state().code;
        waitForText(code);
        assertNotNull(find("Kode pairing Minecraft"));
        // Binding the code on the game side is what moves the app from showing the code to the
        // connected message below. It must return true for a code the server has issued.
        assertTrue(server.game.bindVoice(code));
        waitForText("Terhubung ke Voice Minecraft.");
        tapDesc("Matikan mic");
        waitVoice(s -> s.localMuted);
        tap("Putuskan Voice");
        waitForText("Siap menghubungkan Voice.");
    }

    @Test public void browseCreateAndJoinRooms() throws Exception {
        Peer sari = peer("sari");
        // Sari creates the room before the app launches, so the first load of the list already
        // shows her room as 1/8.
        long room = sari.room("create", "limit", 8).getLong("current_room_id");
        launchAs("budi");
        // With capacity 1, sari already holds the only slot, so the first tap on her room must
        // fail with the capacity message rather than join.
        server.voice().capacity = 1;                    // only sari fits
        tap("Voice");
        waitForText("Ruang sari");
        tap("1/8");
        waitForText("Kapasitas Voice server sedang penuh.");
        server.voice().capacity = 22;
        pause(2600);                                    // the list is polled again
        tap("1/8");
        // The join counts only when the app's room equals sari's room id and the status has
        // reached "room".
        waitVoice(s -> s.appRoom == room && s.statusKey.equals("room"));
        waitForText("Kamu bergabung ke ruang voice.");
        waitForText("2/8 anggota");                     // the room stage
        sari.talk();
        // Audio is checked in both directions. Sari must decode more than 25 frames of the app's
        // microphone tone, and the app more than 25 of sari's. At sari's 50 frames a second, 25
        // frames is about half a second of speech.
        waitUntil(() -> sari.heard.get() > 25 && appHeard() > 25);
        tap("Buat ruang");                              // from this room into my own
        waitForText("Ruang voice dibuat. Mikrofon siap dipakai.");
        waitForText("Ruang budi");
        // The new room holds only budi, since moving into it took him out of sari's room.
        waitForText("1/8 anggota");
        waitUntil(() -> sari.members() == 1);           // sari's next snapshot
        tapDesc("Keluar ruang");                        // from the room bar
        waitForText("Kamu sudah keluar dari ruang.");
    }

    @Test public void aDroppedConnectionRejoinsItsRoom() throws Exception {
        launchAs("budi");
        long room = createRoom();
        Peer sari = peer("sari");
        sari.room("join", "room_id", room);
        waitForText("2/8 anggota");
        // The server cuts the app's voice connection. The service must report a network problem
        // and then return to the same room on its own. The check that sari sees two members again
        // shows the server counts budi back in.
        server.voice().drop(AppState.userId());
        // The problem text must start with "#", one digit, a space and "network".
        waitVoice(s -> s.problem.matches("#\\d network.*"));
        waitVoice(s -> s.appRoom == room && s.statusKey.equals("room"));
        waitUntil(() -> sari.members() == 2);
    }

    @Test public void muteDeafenAndLeave() throws Exception {
        launchAs("budi");
        long room = createRoom();
        Peer sari = peer("sari");
        sari.room("join", "room_id", room);
        // Waiting for sari to hear the app first means the mute check below compares against a
        // stream that was flowing.
        waitUntil(() -> sari.heard.get() > 10);
        tapDesc("Matikan mic");
        waitVoice(s -> s.muted);
        // The 200 ms pause lets frames already in flight arrive before the count is taken. Over
        // the next 400 ms the count must not move at all.
        pause(200);
        int heard = sari.heard.get();
        pause(400);
        assertEquals(heard, sari.heard.get());
        tapDesc("Matikan suara");
        waitVoice(s -> s.deafened);
        // Sari has not talked before this point, so appHeard() can only stay at 0 if deafening
        // drops everything she now sends.
        sari.talk();
        pause(400);
        assertEquals(0, appHeard());
        openRoom("2/8");
        // The toggle's label flips to the earpiece, and the choice is stored as Prefs.speaker() ==
        // false.
        tapDesc("Speaker HP");
        waitForText("Speaker telinga");
        assertFalse(Prefs.speaker());
        tapDesc("Keluar ruang");
        // Leaving the room ends the whole voice session (active false) and returns to the "voice"
        // route, not to the room list of a live session.
        waitVoice(s -> !s.active);
        waitForRoute("voice");
    }

    @Test public void checkConnectionQuality() {
        launchAs("budi");
        createRoom();
        // The sheet is opened only once the service has a non-negative ping, so it has a measured
        // value to show.
        waitUntil(() -> VoiceService.ping() >= 0);
        tap("Voice Terhubung");
        waitForText("Koneksi Voice");
        // The text must be digits followed by " ms", such as "12 ms". The first condition guards
        // the second find against a missing view.
        waitUntil(() -> find(" ms") != null && find(" ms").getText().toString().matches("\\d+ ms"));
        // "Lokal" is the server entry VoiceTest's @Before stores, and "Ruang budi" is the name
        // createRoom's room gets.
        assertNotNull(find("Server: Lokal"));
        assertNotNull(find("Ruang: Ruang budi"));
    }

    @Test public void manageMyRoom() throws Exception {
        launchAs("budi");
        long room = createRoom();
        Peer sari = peer("sari"), tono = peer("tono");
        sari.room("join", "room_id", room);
        tono.room("join", "room_id", room);
        // 3/8 counts budi, sari and tono.
        waitForText("3/8 anggota");
        openRoom("3/8");
        tapDesc("Pengaturan");
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);   // Pengaturan ruang
        waitForText("Batas anggota");
        NumberPicker limit = shown(NumberPicker.class, v -> true).get(0);
        // A limit of 2 is below the 3 current members, so saving must be refused with the message
        // below. The limit of 6 set later is accepted.
        limit.setValue(2);
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForText("Batas tidak boleh lebih kecil dari jumlah anggota saat ini.");
        type(0, "Mabar malam");
        limit.setValue(6);
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForText("Mabar malam");
        // The new name must also reach sari, through the state frames the voice server sends her,
        // not only the app's own screen.
        waitUntil(() -> "Mabar malam".equals(sari.state.optString("app_room_name")));
        tap("tono");
        waitForText("Keluarkan tono dari ruang?");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        // Kicking tono shows up on his side as a state frame whose "bound" flag is false.
        waitUntil(() -> !tono.state.optBoolean("bound"));
        tapDesc("Pengaturan");
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        tap("Tutup ruang");
        waitForText("Tutup ruang ini untuk semua anggota?");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        // Closing the room unbinds the remaining member and ends the app's own voice session.
        waitUntil(() -> !sari.state.optBoolean("bound"));
        waitVoice(s -> !s.active);
        waitForRoute("voice");
    }

    @Test public void invitePlayersAndJoinFromAnInvite() throws Exception {
        launchAs("budi");
        long me = AppState.userId();
        Peer sari = peer("sari"), tono = peer("tono");
        long room = sari.room("create", "limit", 8).getLong("current_room_id");
        // The invite body is built by ChatKit.voiceInvite, so the chat screen renders it with the
        // "Gabung Voice" button tapped below.
        sari.post("/api/messages/send", new JSONObject().put("recipient_id", me)
                .put("body", ChatKit.voiceInvite("Ruang sari", room)));
        tap("Pesan");
        tap("sari");
        tap("Gabung Voice");
        waitVoice(s -> s.appRoom == room && s.statusKey.equals("room"));
        openRoom("2/8");
        tapDesc("Undang pemain");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first candidate must be tono, written as his name, two spaces and @username.
        assertEquals("tono  @tono", shadowOf(pick).getItems()[0].toString());
        shadowOf(pick).clickOnItem(0);
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForText("Undangan terkirim ke 1 pemain.");
        waitUntil(() -> {
            try { return tono.post("/api/messages?with=" + me, null).toString().replace("\\/", "/").contains("vertasplay://voice/" + room); }
            catch (Exception e) { throw new AssertionError(e); }
        });
    }

    @Test public void roomChat() throws Exception {
        launchAs("budi");
        long room = createRoom();
        Peer sari = peer("sari");
        sari.room("join", "room_id", room);
        openRoom("2/8");
        tapDesc("Chat ruang");
        waitForRoute("voice/chat");
        waitForText("Belum ada pesan.");
        tapDesc("Kirim");                               // empty: nothing is sent
        type(0, "Halo semua");
        tapDesc("Kirim");
        waitForText("Halo semua");
        sari.chat(room, "Halo budi");
        waitForText("Halo budi");
        type(0, "draf untuk ruang ini");
        // Opening the chat of a different room id must show a single empty field, so the draft
        // typed above stays with its own room.
        Navigator.open("voice/chat", new JSONObject().put("room_id", room + 100).put("name", "Lain"));
        waitUntil(() -> fields().size() == 1 && fields().get(0).getText().length() == 0);
    }

    @Test public void tuneVoiceSettings() {
        launchAs("budi");
        tap("Voice");
        tapDesc("Pengaturan Voice");
        waitForRoute("voice/settings");
        waitForText("Simpan pengaturan");
        // The enabled state is checked on the label's parent, the view that is tapped. Before any
        // change the save button must be disabled.
        assertFalse(((android.view.View) find("Simpan pengaturan").getParent()).isEnabled());
        // The gain slider is the shown SeekBar with max 200. A progress of 150 must read "150%"
        // and be saved as Prefs.gain() == 150.
        shown(SeekBar.class, v -> v.getMax() == 200).get(0).setProgress(150);
        waitForText("150%");
        tap("Simpan pengaturan");
        waitForText("Pengaturan suara tersimpan.");
        assertEquals(150, Prefs.gain());
        tapDesc("Pengaturan Voice");
        tap("Kembalikan default");
        waitForText("100%");
        tap("Simpan pengaturan");
        waitUntil(() -> Prefs.gain() == 100);
    }

    @Test public void addTestAndChooseVoiceServers() {
        launchAs("budi");
        // VoiceTest's server list is replaced with an empty one and the choice set to "resmi", so
        // the server added below is the only user entry.
        Prefs.putStr("voice_servers", "[]");
        Prefs.putStr("voice_server", "resmi");
        tap("Voice");
        tapDesc("Pengaturan Voice");
        tap("Server voice");
        tap("Tambah server");
        type(0, "Mabar");
        // Fields are name (0), host (1), port (2) and fingerprint (3). A URL with a scheme is
        // refused as a host, and port 70000 is above the 1–65535 range.
        type(1, "http://127.0.0.1/");
        tap("Simpan");
        waitForText("Tulis alamat IP atau nama host");
        type(1, "127.0.0.1");
        type(2, "70000");
        tap("Simpan");
        waitForText("Port 1–65535.");
        type(2, String.valueOf(server.voice().port()));
        type(3, "abc");
        tap("Simpan");
        waitForText("Sidik harus 64 karakter");
        // An empty fingerprint is accepted. It is filled in on the first real connection, as the
        // check further down shows.
        type(3, "");
        tap("Simpan");
        waitForText("Server voice disimpan.");
        waitForText("Mabar");
        shown(TextView.class, v -> v.getText().toString().equals("Tes koneksi")).get(1).performClick();  // not the official one
        waitUntil(() -> find("Tersambung · ") != null);
        assertEquals("", VoiceServers.active().pin);         // a test learns nothing
        tap("Vertas Play");                                  // choosing only; never connected here
        waitUntil(() -> VoiceServers.active().official);
        pause(400);
        tap("Mabar");
        waitUntil(() -> !VoiceServers.active().official);
        // Goes back to the voice tab, so the connect button below uses the chosen "Mabar" entry.
        Navigator.openInTab(1, "voice", null);
        tap("Hubungkan ke Minecraft");
        waitVoice(s -> s.hasCode());
        assertEquals(server.voice().pin(), VoiceServers.active().pin);  // learned on first connect
        tap("Putuskan Voice");
        waitVoice(s -> !s.active);
        // Stores a 64-character pin, "ab" repeated 32 times, that the test expects not to match
        // the server's. The next connect must then stop with the identity-mismatch message.
        VoiceServers.save(VoiceServers.active().id, "Mabar", "127.0.0.1", server.voice().port(), "ab".repeat(32));
        tap("Hubungkan ke Minecraft");
        waitForText("Identitas server Voice tidak cocok. Koneksi dibatalkan.");
    }

    @Test public void controlVoiceFromItsNotification() throws Exception {
        launchAs("budi");
        tap("Voice");
        tap("Hubungkan ke Minecraft");
        waitVoice(s -> s.hasCode());
        Notification n = shadowOf(service()).getLastForegroundNotification();
        // Action 0 mutes the mic, and action 1, sent at the end, stops voice.
        assertEquals("Matikan mic", n.actions[0].title.toString());
        n.actions[0].actionIntent.send();
        waitVoice(s -> s.localMuted);
        // Switching to the Akun tab first proves that the notification's contentIntent is what
        // brings the "voice" route back.
        tap("Akun");
        n.contentIntent.send();
        // The shadow only records the started activity, so the test hands the intent to the
        // running activity through its controller.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        controller.newIntent(open);
        waitForRoute("voice");
        n.actions[1].actionIntent.send();
        // !failed separates a clean stop from the notification from a stop caused by an error.
        waitVoice(s -> !s.active && !s.failed);
    }
}
