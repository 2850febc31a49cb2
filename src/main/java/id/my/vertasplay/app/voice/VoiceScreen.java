/*
 * Builds and keeps current the voice page. It shows the room the user is in at the top, then a
 * Minecraft pairing card, a list of community rooms, and a bar pinned to the bottom while in a
 * room. Two inputs feed it: VoiceService pushes VoiceState snapshots into onVoice, and
 * refreshRooms, driven by the poller, fetches the room model as JSON, which setModel caches. Every
 * render method rebuilds its own container from the shared fields vs, model and busy, so build
 * must create the containers before any of them draw. User actions go through perform. For create
 * and join, perform first runs connectForRoom, which connects voice and waits for a pairing code.
 * finish then clears busy and redraws.
 */
package id.my.vertasplay.app.voice;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import id.my.vertasplay.app.VoiceService;
import id.my.vertasplay.app.VoiceState;
import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Cache;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Poller;
import id.my.vertasplay.app.core.Prefs;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.messages.Contacts;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.SignalBars;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Layar Voice: koneksi voice Minecraft, ruang, mic, dan pengaturan. */
public class VoiceScreen extends Screen implements VoiceService.Listener {
    /**
     * The two gradient stops for the Minecraft card and the create button; SAND_B also tints the
     * mic icon and step numbers drawn on white.
     */
    private static final int SAND_A = 0xFFA39A8F;
    private static final int SAND_B = 0xFF645C53;
    /**
     * A room id that another part of the app can request a join for. onShow reads it and resets it
     * to 0, so each request is handled once; 0 or less means no request.
     */
    public static volatile long pendingJoin = 0;

    static {
        // Each entry is a triple of key, Indonesian text and English text. Some keys are the
        // Indonesian text itself, so t("Terhubung") works directly. The block runs once when the
        // class loads, before any build.
        Strings.addAll(
                "vc.ping.title", "Koneksi Voice", "Voice connection",
                "vc.rooms.head", "RUANG VOICE KOMUNITAS", "COMMUNITY VOICE ROOMS",
                "vc.create2", "Buat ruang", "Create room",
                "vc.empty2", "Belum ada ruang voice. Buat ruang dan ajak temanmu ngobrol.",
                "No voice rooms yet. Create one and invite your friends.",
                "vc.connect.mc", "Hubungkan ke Minecraft", "Connect to Minecraft",
                "vc.mc.info.title", "Apa itu Voice Minecraft?", "What is Minecraft Voice?",
                "vc.mc.info.body", "Voice Minecraft membuatmu bisa ngobrol langsung dengan "
                        + "pemain lain DI DALAM game. Suara pemain terdengar makin kecil saat "
                        + "kalian berjauhan, seperti di dunia nyata. Ini berbeda dengan Ruang "
                        + "Voice Komunitas di bawah, yang bisa dipakai tanpa masuk Minecraft.",
                "Minecraft Voice lets you talk with other players INSIDE the game. Voices "
                        + "get quieter the farther apart you are, like real life. This is "
                        + "different from the Community Voice Rooms below, which work without "
                        + "joining Minecraft.",
                "vc.mc.step1", "Tekan Hubungkan ke Minecraft. Aplikasi akan menampilkan kode "
                        + "pairing 4 angka.",
                "Tap Connect to Minecraft. The app shows a 4-digit pairing code.",
                "vc.mc.step2", "Masuk ke server Lumacraft di Minecraft.",
                "Join the Lumacraft server in Minecraft.",
                "vc.mc.step3", "Di dalam game buka Panel → Voice Chat → Hubungkan, ketik "
                        + "4 angka tadi, lalu pilih Bind.",
                "In game open Panel → Voice Chat → Connect, type the 4 digits, then select Bind.",
                "vc.mc.step4", "Selesai! Status berubah jadi Terhubung. Biarkan aplikasi "
                        + "tetap tersambung selama bermain (boleh pindah ke aplikasi lain).",
                "Done! The status changes to Connected. Keep the app connected while "
                        + "playing (you can switch to other apps).",
                "vc.mc.info.note", "Kode pairing hanya berlaku sebentar. Bila kedaluwarsa, "
                        + "tekan Putuskan Voice lalu Hubungkan ke Minecraft lagi.",
                "The pairing code is only valid briefly. If it expires, tap Disconnect "
                        + "Voice, then Connect to Minecraft again.",
                "vc.ping.great", "Sangat lancar", "Excellent",
                "vc.ping.good", "Lancar", "Good",
                "vc.ping.slow", "Agak lambat", "A bit slow",
                "vc.ping.bad", "Lambat", "Slow",
                "vc.ping.lost", "Sinyal hilang", "Signal lost",
                "vc.ping.measuring", "Mengukur ping…", "Measuring ping…",
                "vc.ping.unsupported", "Server voice ini belum mendukung pengukuran ping.",
                "This voice server can't measure ping yet.",
                "vc.ping.server", "Server: %s", "Server: %s",
                "vc.ping.room", "Ruang: %s", "Room: %s",

                "Voice Chat", "Voice Chat", "Voice Chat",
                "vc.sub", "Voice Minecraft dan ruang obrolan komunitas.",
                "Minecraft Voice and community chat rooms.",
                "Pengaturan Voice", "Pengaturan Voice", "Voice settings",
                "Voice belum siap", "Voice belum siap", "Voice is not ready",
                "Terhubung", "Terhubung", "Connected",
                "Gagal terhubung", "Gagal terhubung", "Connection failed",
                "Menghubungkan", "Menghubungkan", "Connecting",
                "Belum terhubung", "Belum terhubung", "Not connected",
                "Suaramu, bersama komunitas.", "Suaramu, bersama komunitas.",
                "Your voice, with the community.",
                "Voice belum tersambung.", "Voice belum tersambung.",
                "Voice is not connected yet.",
                "Menghubungkan ke server…", "Menghubungkan ke server…",
                "Connecting to the server…",
                "Siap menemani permainanmu.", "Siap menemani permainanmu.",
                "Ready to join your game.",
                "Hubungkan Voice", "Hubungkan Voice", "Connect Voice",
                "Putuskan Voice", "Putuskan Voice", "Disconnect Voice",
                "Kode pairing Minecraft", "Kode pairing Minecraft", "Minecraft pairing code",
                "Kode pairing", "Kode pairing", "Pairing code",
                "vc.pair.hint", "Buka Panel → Voice Chat → Hubungkan di Minecraft. "
                        + "Masukkan kode ini lengkap, lalu pilih Bind.",
                "Open Panel → Voice Chat → Connect in Minecraft. Enter the complete "
                        + "code, then select Bind.",
                "Salin kode pairing", "Salin kode pairing", "Copy pairing code",
                "Ruang voice aplikasi", "Ruang voice aplikasi", "App voice room",
                "Ruang komunitas", "Ruang komunitas", "Community room",
                "vc.inroom", "Mikrofon terhubung ke ruang ini. Kamu bisa berbicara tanpa masuk Minecraft.",
                "Your microphone is connected to this room. You can talk without entering Minecraft.",
                "Hubungkan dalam tiga langkah", "Hubungkan dalam tiga langkah", "Connect in three steps",
                "vc.step1", "Tekan tombol Hubungkan ke Minecraft untuk menghubungkan aplikasi ke server audio.",
                "Select Connect to Minecraft to connect the app to the audio server.",
                "Masukkan kode di Minecraft", "Masukkan kode di Minecraft", "Enter the code in Minecraft",
                "vc.step2", "Buka Panel → Voice Chat → Hubungkan. Masukkan empat angka dari aplikasi, lalu pilih Bind.",
                "Open Panel → Voice Chat → Connect. Enter the four digits from the app, then select Bind.",
                "Kembali bermain bersama", "Kembali bermain bersama", "Get back to playing together",
                "vc.step3", "Periksa status Voice di Minecraft. Kamu bisa membuka tab lain sambil tetap berada di sesi Voice.",
                "Check Voice status in Minecraft. You can open other tabs while staying in the Voice session.",
                "Gunakan kode pairing milikmu sendiri.", "Gunakan kode pairing milikmu sendiri.", "Use your own pairing code.",
                "vc.rooms.eyebrow", "Voice di aplikasi", "Voice in the app",
                "vc.rooms.title", "Ruang komunitas", "Community rooms",
                "vc.rooms.sub", "Ngobrol bersama anggota, tanpa harus masuk Minecraft. Opus · 128 kbps",
                "Talk with members without entering Minecraft. Opus · 128 kbps",
                "Batas peserta", "Batas peserta", "Member limit",
                "vc.people", "%d orang", "%d people",
                "vc.create", "＋ Buat Voice", "＋ Create Voice",
                "Muat ulang", "Muat ulang", "Refresh",
                "vc.switch.note", "Saat bergabung ke ruang, suara beralih dari Voice Minecraft ke ruang aplikasi.",
                "Joining a room switches your audio from Minecraft Voice to the app room.",
                "Memuat ruang voice…", "Memuat ruang voice…", "Loading voice rooms…",
                "vc.empty", "Belum ada ruang voice. Tekan + untuk membuat ruangmu sendiri.",
                "No voice rooms yet. Tap + to create your own.",
                "vc.creator", "Pembuat ruang: %s", "Room creator: %s",
                "Anggota", "Anggota", "Member",
                "vc.m.muted", " · Mic mati", " · Mic off",
                "vc.m.deaf", " · Suara mati", " · Sound off",
                "Nyalakan suara", "Nyalakan suara", "Undeafen",
                "Matikan suara", "Matikan suara", "Deafen",
                "Keluar ruang", "Keluar ruang", "Leave room",
                "Gabung", "Gabung", "Join",
                "Ruang penuh", "Ruang penuh", "Room full",
                "Keluarkan", "Keluarkan", "Remove",
                "vc.kick.q", "Keluarkan %s dari ruang?", "Remove %s from the room?",
                "Tutup ruang", "Tutup ruang", "Close room",
                "vc.close.q", "Tutup ruang ini untuk semua anggota?", "Close this room for all members?",
                "Memproses ruang voice…", "Memproses ruang voice…", "Processing voice room…",
                "vc.ok.leave", "Kamu sudah keluar dari ruang.", "You left the room.",
                "vc.ok.create", "Ruang voice dibuat. Mikrofon siap dipakai.", "Voice room created. Your microphone is ready.",
                "vc.ok.join", "Kamu bergabung ke ruang voice.", "You joined the voice room.",
                "vc.ok.saved", "Pengaturan ruang disimpan.", "Room settings saved.",
                "vc.st.inroom", "Terhubung ke %s · Opus 128 kbps", "Connected to %s · Opus 128 kbps",
                "vc.st.choose", "Pilih ruang yang tersedia atau buat ruangmu sendiri.", "Choose a room or create your own.",
                "Data ruang belum tersedia.", "Data ruang belum tersedia.", "Room data is not available yet.",
                "vc.nocode", "Voice belum menerima kode pairing. Periksa koneksi Voice di atas, lalu coba lagi.",
                "Voice has not received a pairing code. Check the Voice connection above, then try again.",
                "Mesin Voice sedang disiapkan. Tunggu sebentar.", "Mesin Voice sedang disiapkan. Tunggu sebentar.",
                "The Voice engine is starting. Please wait.",
                "vc.full", "Kapasitas Voice server sedang penuh. Coba setelah peserta lain keluar.",
                "The Voice server is full. Try again after another participant leaves.",
                "Voice sedang disiapkan.", "Voice sedang disiapkan.", "Voice is starting.",
                "RUANG VOICE", "RUANG VOICE", "VOICE ROOMS",
                "Voice Minecraft", "Voice Minecraft", "Minecraft Voice",
                "vc.mc.busy", "Sedang dipakai ruang voice. Keluar ruang untuk memakai Voice Minecraft.",
                "In use by a voice room. Leave the room to use Minecraft Voice.",
                "vc.joining", "Menghubungkan ke ruang voice…", "Connecting to the voice room…",
                "vc.members", "%d/%d anggota", "%d/%d members",
                "Voice Terhubung", "Voice Terhubung", "Voice Connected",
                "Menyambung ulang…", "Menyambung ulang…", "Reconnecting…",
                "Pengaturan ruang", "Pengaturan ruang", "Room settings",
                "Nama ruang", "Nama ruang", "Room name",
                "Batas anggota", "Batas anggota", "Member limit",
                "vc.limit.hint", "Berapa orang yang boleh bergabung (2–20).", "How many people can join (2–20).",
                "vc.name.bad", "Nama ruang 1–32 karakter.", "Room name must be 1–32 characters.",
                "vc.limit.low", "Batas tidak boleh lebih kecil dari jumlah anggota saat ini.",
                "The limit can't be lower than the current member count.",
                "vc.pair.short", "Masukkan kode ini di Minecraft: Panel → Voice Chat → "
                        + "Hubungkan, lalu Bind.",
                "Enter this code in Minecraft: Panel → Voice Chat → Connect, then Bind.",
                "Penuh", "Penuh", "Full",
                "vc.longpress", "Ketuk ruang untuk bergabung.", "Tap a room to join.");
    }

    /**
     * The page containers: stage, Minecraft card, room list and bottom bar. Each render method
     * checks its container for null, so nothing draws before build has created them.
     */
    private LinearLayout mcBox, roomsBox, bar;
    private LinearLayout stageBox;
    private TextView noteView;
    /**
     * Starts from the service's current snapshot and is replaced by every onVoice call. Every
     * inRoom and ready check reads this copy.
     */
    private VoiceState vs = VoiceService.state();
    /**
     * Seeded from the cache so the room list can draw before the first fetch answers. Null makes
     * renderRooms show the loading line.
     */
    private JSONObject model = Cache.obj("voice_rooms");
    /**
     * note holds the text shown in noteView, so a rebuilt view gets its error back. lastError
     * keeps the last action failure, and while it is set a successful poll does not clear the
     * note.
     */
    private String note = "", lastError = "";
    /**
     * -1 means no roster revision has been seen yet, so the first snapshot only records a
     * baseline.
     */
    private int seenRoster = -1;
    // Sidik jari panggung terakhir yang dirender (nama+bahasa+tema+anggota),
    // supaya panggung tidak dibangun ulang bila tidak ada yang berubah.
    private String stageSig = "";
    /**
     * True from the start of a room action until finish or a waitFor abort. While true, refreshes
     * do not fetch, poll results are dropped, new actions are refused and the Minecraft card shows
     * the joining status.
     */
    private boolean busy;
    /**
     * The appRoom value from the previous onVoice call. onVoice compares it with the new value to
     * notice that a room has ended.
     */
    private long prevRoom;

    /**
     * A main-looper handler, so the delayed re-enable, the reconnect pause and the waitFor polls
     * all touch views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Given 2500 and refreshRooms. It is started in onShow and stopped in onHide and onDestroy, so
     * the list refreshes only while the page is visible.
     */
    private final Poller poller = new Poller(2500, this::refreshRooms);

    @Override
    protected View build(Context context) {
        LinearLayout root = root(context);
        // The header's settings icon opens the voice/settings route.
        root.addView(Ui.header(this, t("Voice"), false, Ui.iconButton(context, "settings",
                t("Pengaturan Voice"), () -> open("voice/settings"))), Ui.lpw(Ui.WRAP));

        LinearLayout page = Ui.page(context);
        // Width MATCH and height 0 with weight 1 let the scroll area fill whatever space the header
        // and bottom bar leave.
        root.addView(Ui.scroll(context, page), new LinearLayout.LayoutParams(Ui.MATCH, 0, 1));

        // Ruangan yang sedang disambungi tampil paling atas.
        stageBox = Ui.col(context);
        // The new stageBox starts empty, so the signature is reset. renderStage then rebuilds into
        // this box even when the room data has not changed since the old view.
        stageSig = "";
        page.addView(stageBox);
        mcBox = Ui.col(context);
        page.addView(mcBox);

        // Padding is left, top, right, bottom; the 28 on top separates the rooms heading from the
        // Minecraft card above it.
        LinearLayout head = Ui.pad(Ui.row(context), 0, 28, 0, 8);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(Ui.text(context, t("vc.rooms.head"), 12f, Theme.MUTED, true),
                Ui.weight(1));
        head.addView(createButton(context, false));
        page.addView(head);

        // Built from the saved note and hidden when it is empty, so an error survives a view
        // rebuild.
        noteView = Ui.text(context, note, 13f, Theme.DANGER, false);
        noteView.setVisibility(note.isEmpty() ? View.GONE : View.VISIBLE);
        page.addView(noteView);
        roomsBox = Ui.col(context);
        Ui.add(page, roomsBox, 4);

        // Added to root rather than to the scrolled page, so the in-room bar stays below the
        // scroll area and does not scroll away.
        bar = Ui.col(context);
        root.addView(bar, Ui.lpw(Ui.WRAP));
        // Runs only after every container exists, because each render method returns early on a
        // null container.
        renderAll();
        return root;
    }

    @Override
    public void onShow() {
        // Registers for VoiceState updates and fetches once right away, rather than waiting for
        // the poller's first run.
        VoiceService.listen(this);
        refreshRooms();
        poller.start();
        // Ada permintaan gabung ke ruang tertentu: sudah di ruang itu > buka
        // halaman ruang, selain itu gabung.
        long target = pendingJoin;
        // Cleared before acting, so a later onShow does not repeat the same join.
        pendingJoin = 0;
        if (target > 0) {
            // Already connected to the requested room, so the room page opens instead of joining
            // again.
            if (inRoom() && vs.appRoom == target) {
                open("voice/room");
            } else {
                // The join runs after a 150 delay instead of straight away inside onShow.
                Ui.later(150, () -> perform("join",
                        Json.of("room_id", target)));
            }
        }
        // Ambil daftar kontak bila belum ada.
        if (Contacts.all().length() == 0 && Net.online())
            Api.get("/api/contacts", new Api.Cb(this) {
                @Override
                public void ok(JSONObject data) {
                    Contacts.setAll(Json.arr(data, "items"));
                    renderAll();
                }

                @Override
                public void fail(Exception error) {
                }
            });
    }

    @Override
    public void onHide() {
        // Stops updates and polling while hidden; onShow registers and starts them again.
        VoiceService.unlisten(this);
        poller.stop();
    }

    @Override
    public void onDestroy() {
        VoiceService.unlisten(this);
        poller.stop();
    }

    // ── Voice service updates ───────────────────────────────────────────

    @Override
    public void onVoice(VoiceState state) {
        // Ends a voice connection that was opened only for a room once that room is gone. For
        // example, prevRoom 12, then a snapshot with appRoom 0, active true and not reconnecting,
        // with roomConnection set and no action in flight, disconnects. Without this, audio would
        // stay live on the Minecraft side after leaving a room.
        if (prevRoom > 0 && state.appRoom == 0 && state.active
                && !state.reconnecting && VoiceHub.roomConnection && !busy)
            VoiceHub.disconnect();
        // An inactive voice session can no longer belong to a room, so the room-connection flag is
        // dropped.
        if (!state.active) VoiceHub.roomConnection = false;
        prevRoom = state.appRoom;
        vs = state;
        renderAll();
        // Roster berubah > daftar ruang diambil ulang. Snapshot pertama cuma
        // menyetel acuan.
        if (state.rosterRev != seenRoster) {
            boolean first = seenRoster < 0;
            seenRoster = state.rosterRev;
            if (!first && state.appRoom > 0) refreshRooms();
        }
    }

    /**
     * Stage, Minecraft card, room list and bar are all redrawn from the same vs and model
     * snapshot.
     */
    private void renderAll() { renderStage(); renderMinecraft(); renderRooms(); renderBar(); }
    // Panggung ruang: nama ruang + avatar peserta.
    // Dibangun ulang cuma saat sidik jarinya berubah.
    private void renderStage() {
        // Called through renderAll, which can run before build creates the box.
        if (stageBox == null) return;
        JSONObject room = inRoom() ? currentRoom() : null;
        List<JSONObject> members = room == null ? new ArrayList<>()
                : Json.list(room.optJSONArray("members"));
        // Sidik jari: ruang, bahasa, tema, dan tiap anggota (id, mic, suara, nama).
        StringBuilder sig = new StringBuilder(room == null ? ""
                : Json.str(room, "name") + "|" + Strings.lang() + "|" + Theme.dark
                        + "|" + room.optInt("limit", 8));
        for (JSONObject m : members) {
            sig.append(';').append(m.optLong("id")).append(Json.bool(m, "muted"))
                    .append(Json.bool(m, "deafened")).append(Json.str(m, "name"));
        }
        // Skipped only when the signature matches and the box's content agrees with whether a room
        // exists. The second test forces a build into an empty new box and a clear of a stale one.
        if (sig.toString().equals(stageSig)
                && (stageBox.getChildCount() > 0) == (room != null)) return;
        stageSig = sig.toString();
        stageBox.removeAllViews();
        // Not in a room, or the model has no matching room: the box stays empty and takes no
        // space.
        if (room == null) return;
        Context context = ctx();
        LinearLayout head = Ui.pad(Ui.row(context), 0, 4, 0, 12);
        head.addView(Ui.icon(context, "volume", 20, Theme.SUCCESS));
        TextView title = Ui.text(context, Json.str(room, "name"),
                20f, Theme.TEXT, true);
        title.setPadding(Ui.dp(8), 0, 0, 0);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        head.addView(title, Ui.weight(1));
        head.addView(Ui.small(context, t("vc.members",
                members.size(), room.optInt("limit", 8))));
        stageBox.addView(head);
        // Only the room owner or an app owner gets a kick handler; others get null. Tapping one's
        // own avatar does nothing.
        boolean managed = canManage(room);
        long roomId = room.optLong("id");
        stageBox.addView(RoomStage.grid(context, members, me(), managed
                ? member -> {
                    if (member.optLong("id") == me()) return;
                    Ui.confirm(context, t("Keluarkan"),
                            t("vc.kick.q", Json.str(member, "name")), t("Keluarkan"), true,
                            () -> perform("kick", Json.of("room_id", roomId,
                                    "user_id", member.optLong("id"))));
                } : null));
        stageBox.addView(Ui.space(context, 8));
    }

    /**
     * Reconnecting counts as being in a room even while appRoom is 0, so the page keeps the room
     * layout during a reconnect instead of falling back to the Minecraft card.
     */
    private boolean inRoom() {
        return vs.active && (vs.appRoom > 0 || vs.reconnecting);
    }

    /**
     * Hidden while in a room, because the app room then owns the voice connection.
     */
    private void renderMinecraft() {
        if (mcBox == null) return;
        Context context = ctx();
        mcBox.removeAllViews();
        mcBox.setVisibility(inRoom() ? View.GONE : View.VISIBLE);
        if (inRoom()) return;

        LinearLayout card = Ui.pad(Ui.col(context), 18, 16, 14, 18);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{SAND_A, SAND_B});
        bg.setCornerRadius(Ui.dp(20));
        card.setBackground(bg);
        card.setElevation(Ui.dp(2));

        // inRoom() is already false at this point, so transition means a room connection is being
        // set up or an action is running.
        boolean transition = inRoom() || VoiceHub.roomConnection || busy;
        // ready needs the engine ready and connected, with no room transition. failed needs the
        // engine ready, voice not active and the failed flag set.
        boolean ready = vs.ready && vs.connected && !transition;
        boolean failed = vs.ready && !vs.active && vs.failed;
        LinearLayout row = Ui.row(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout micBadge = new FrameLayout(context);
        micBadge.setBackground(Ui.shape(ready ? 0xFFFFFFFF : 0x33FFFFFF, 24, 0, 0));
        micBadge.addView(Ui.icon(context, ready && vs.muted ? "mic_off" : "mic", 24,
                ready ? SAND_B : 0xFFFFFFFF), new FrameLayout.LayoutParams(
                        Ui.dp(24), Ui.dp(24), Gravity.CENTER));
        row.addView(micBadge, Ui.lp(Ui.dp(48), Ui.dp(48)));

        LinearLayout info = Ui.col(context);
        info.setPadding(Ui.dp(14), 0, Ui.dp(4), 0);
        info.addView(Ui.text(context, t("Voice Minecraft"), 17f, 0xFFFFFFFF, true));
        // The status is picked in order. During a transition it is joining when busy, otherwise
        // the busy-with-a-room text. Next comes not ready. When ready, it is "Connected" once a
        // pairing code exists. Every other case uses the service's own status text.
        String status = transition
                ? t(busy ? "vc.joining" : "vc.mc.busy")
                : !vs.ready ? t("Voice belum siap")
                : ready ? (vs.hasCode() ? t("Terhubung") : VoiceService.statusText(vs))
                : VoiceService.statusText(vs);
        info.addView(Ui.text(context, status, 13f,
                failed && !transition ? 0xFFFFCDD2 : 0xD9FFFFFF, false));
        row.addView(info, Ui.weight(1));
        FrameLayout info_btn = new FrameLayout(context);
        info_btn.addView(Ui.icon(context, "info", 22, 0xFFFFFFFF),
                new FrameLayout.LayoutParams(Ui.dp(22), Ui.dp(22), Gravity.CENTER));
        info_btn.setContentDescription(t("vc.mc.info.title"));
        Ui.clickable(info_btn, () -> mcInfo(context));
        row.addView(info_btn, Ui.lp(Ui.dp(40), Ui.dp(40)));
        card.addView(row);

        // During a room transition, the code and both buttons are left out, so the user cannot
        // start or stop Minecraft voice halfway through a join.
        if (!transition) {
            if (ready && vs.hasCode()) {
                LinearLayout code = Ui.pad(Ui.row(context), 0, 14, 0, 0);
                LinearLayout codeText = Ui.col(context);
                codeText.addView(Ui.text(context, t("Kode pairing Minecraft"),
                        12.5f, 0xCCFFFFFF, false));
                TextView codeNumber = Ui.text(context, vs.code, 30f,
                        0xFFFFFFFF, true);
                codeNumber.setLetterSpacing(0.3f);
                codeNumber.setContentDescription(t("Kode pairing"));
                codeText.addView(codeNumber);
                code.addView(codeText, Ui.weight(1));
                FrameLayout copy = new FrameLayout(context);
                copy.addView(Ui.icon(context, "copy", 20, 0xFFFFFFFF),
                        new FrameLayout.LayoutParams(Ui.dp(20), Ui.dp(20), Gravity.CENTER));
                copy.setContentDescription(t("Salin kode pairing"));
                Ui.clickable(copy, () -> Ui.copy(context, "Lumacraft pairing", vs.code));
                code.addView(copy, Ui.lp(Ui.dp(44), Ui.dp(44)));
                card.addView(code);
                card.addView(Ui.text(context, t("vc.pair.short"), 12.5f, 0xD9FFFFFF, false));
            }

            LinearLayout action = Ui.pad(Ui.row(context), 0, 16, 0, 0);
            action.setGravity(Gravity.CENTER_VERTICAL);
            // One button toggles the session: a translucent Disconnect while active, or a white
            // Connect to Minecraft with sand text otherwise.
            Ui.Btn connect = vs.active
                    ? Ui.primary(context, t("Putuskan Voice"), null).tint(0x33FFFFFF, 0xFFFFFFFF)
                    : Ui.primary(context, t("vc.connect.mc"), null).tint(0xFFFFFFFF, SAND_B);
            // Disabled while the engine is not ready or a request is pending.
            connect.setEnabled(vs.ready && !vs.pending);
            // Disabled at once to stop double taps, then re-enabled after 1500 from the vs current
            // at that moment. roomConnection is cleared before connecting, so onVoice treats this
            // as a Minecraft session and does not drop it when no room is joined.
            connect.onClick(() -> {
                connect.setEnabled(false);
                if (vs.active) VoiceHub.disconnect();
                else { VoiceHub.roomConnection = false; VoiceHub.connect(null); }
                handler.postDelayed(() -> connect.setEnabled(vs.ready && !vs.pending),
                        1500);
            });
            action.addView(connect, Ui.weight(1));
            // The mic toggle shows only once connected, and it reads localMuted, not the
            // server-side muted flag that the badge above uses.
            if (ready) {
                FrameLayout micButton = new FrameLayout(context);
                micButton.addView(Ui.icon(context, vs.localMuted ? "mic_off" : "mic", 22,
                        vs.localMuted ? 0xFFDC2626 : 0xFFFFFFFF),
                        new FrameLayout.LayoutParams(Ui.dp(22), Ui.dp(22), Gravity.CENTER));
                micButton.setBackground(Ui.shape(vs.localMuted ? 0xFFFFFFFF : 0x33FFFFFF,
                        24, 0, 0));
                micButton.setContentDescription(t(vs.localMuted ? "Nyalakan mic" : "Matikan mic"));
                Ui.clickable(micButton, VoiceHub::toggleMute);
                LinearLayout.LayoutParams buttonParams = Ui.lp(Ui.dp(48), Ui.dp(48));
                buttonParams.leftMargin = Ui.dp(10);
                action.addView(micButton, buttonParams);
            }
            card.addView(action);
        }
        mcBox.addView(card);
    }

    /**
     * The danger background keeps DANGER's RGB and replaces its alpha with 0x22. For example,
     * 0xFFDC2626 becomes 0x22DC2626, a faint tint of the same red.
     */
    private View roundButton(Context context, String icon, String label,
            boolean danger, Runnable action) {
        FrameLayout button = new FrameLayout(context);
        button.addView(Ui.icon(context, icon, 22, danger ? Theme.DANGER : Theme.TEXT),
                new FrameLayout.LayoutParams(Ui.dp(22), Ui.dp(22), Gravity.CENTER));
        button.setBackground(Ui.shape(danger ? 0x22000000 | (Theme.DANGER & 0xFFFFFF)
                : Theme.SURFACE, 24, 0, 0));
        button.setContentDescription(label);
        LinearLayout.LayoutParams params = Ui.lp(Ui.dp(48), Ui.dp(48));
        params.rightMargin = Ui.dp(8);
        button.setLayoutParams(params);
        Ui.clickable(button, action);
        return button;
    }

    // ── Rooms ───────────────────────────────────────────────────────────

    private JSONObject currentRoom() {
        // Looks up the room whose id equals current_room_id. An id of 0, or a missing one, matches
        // nothing and gives null.
        if (model == null) return null;
        long current = model.optLong("current_room_id", 0);
        for (JSONObject room : Json.list(model.optJSONArray("rooms")))
            if (room.optLong("id") == current && current > 0) return room;
        return null;
    }

    private long me() {
        // Prefers the user id the server reported with the room list and falls back to the app's
        // id when the list has no such field or no model exists.
        return model == null ? AppState.userId() : model.optLong("self_user_id", AppState.userId());
    }

    private JSONObject myMember() {
        JSONObject room = currentRoom();
        if (room == null) return null;
        for (JSONObject member : Json.list(room.optJSONArray("members")))
            if (member.optLong("id") == me()) return member;
        return null;
    }

    /**
     * Allowed for the room's owner and for app owners; null rooms are never manageable.
     */
    private boolean canManage(JSONObject room) {
        return room != null && (room.optLong("owner_id") == me() || AppState.isOwner());
    }

    /**
     * Redrawn from scratch on every call. Each room row is followed by one line per member, with
     * an equalizer on the current room's members and a remove link for managers.
     */
    private void renderRooms() {
        if (roomsBox == null) return;
        Context context = ctx();
        roomsBox.removeAllViews();
        if (model == null) {
            roomsBox.addView(Ui.small(context, t("Memuat ruang voice…")));
            return;
        }
        List<JSONObject> rooms = Json.list(model.optJSONArray("rooms"));
        // An empty rooms array draws nothing here, unlike a null model, which draws the loading
        // line.
        if (rooms.isEmpty()) return;
        // The current room is highlighted only while inRoom is true, so a stale current_room_id in
        // the cache does not mark a room.
        long currentId = inRoom() ? model.optLong("current_room_id", 0) : 0;
        for (JSONObject room : rooms) {
            long id = room.optLong("id");
            JSONArray members = Json.arr(room, "members");
            int limit = room.optInt("limit", 8);
            boolean here = id == currentId;
            boolean listed = false;
            for (JSONObject member : Json.list(members)) if (member.optLong("id") == me()) listed = true;
            // A room counts as full only for outsiders. For example, 8 members with limit 8 is
            // full unless the user is one of the 8.
            boolean full = members.length() >= limit && !listed;

            LinearLayout entry = Ui.pad(Ui.row(context), 10, 10, 10, 10);
            entry.setBackground(Ui.shape(here ? Theme.SURFACE : Theme.BG, 8, 0, 0));
            entry.addView(Ui.icon(context, "volume", 20, here ? Theme.TEXT : Theme.MUTED));
            TextView name = Ui.text(context, Json.str(room, "name"), 16f,
                    here ? Theme.TEXT : Theme.MUTED, here);
            name.setPadding(Ui.dp(10), 0, 0, 0);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            entry.addView(name, Ui.weight(1));
            // Shows "Full" for outsiders, otherwise a count such as "3/8".
            entry.addView(Ui.small(context, full ? t("Penuh") : members.length() + "/" + limit));
            // Tapping one's own room opens its page. Any other room joins, unless it is full or an
            // action is already running.
            Ui.clickable(entry, () -> {
                if (here) open("voice/room");
                else if (!full && !busy) perform("join", Json.of("room_id", id));
            });
            roomsBox.addView(entry);

            for (JSONObject member : Json.list(members)) {
                LinearLayout line = Ui.pad(Ui.row(context), 40, 5, 10, 5);
                line.addView(RoomStage.avatar(context, member, me(), 26));
                TextView label = Ui.text(context, Json.str(member, "name"), 14f,
                        Theme.TEXT, member.optLong("id") == me());
                label.setPadding(Ui.dp(10), 0, Ui.dp(6), 0);
                line.addView(label, Ui.weight(1));
                // Equalizers are drawn only for members of the current room; the last argument
                // marks the user's own line.
                if (here) {
                    LinearLayout.LayoutParams bar = EqualizerView.small();
                    bar.rightMargin = Ui.dp(8);
                    line.addView(new EqualizerView(
                            context, member.optLong("id"),
                            member.optLong("id") == me()), bar);
                }
                if (Json.bool(member, "muted")) line.addView(Ui.icon(context, "mic_off", 16, Theme.DANGER));
                if (Json.bool(member, "deafened")) {
                    line.addView(new View(context), Ui.lp(Ui.dp(6), 1));
                    line.addView(Ui.icon(context, "headphones_off", 16, Theme.DANGER));
                }
                // The remove link asks for confirmation and then sends a kick with both room and
                // user ids. It is never shown on the user's own line.
                if (canManage(room) && member.optLong("id") != me()) {
                    TextView remove = Ui.text(context, t("Keluarkan"),
                            13f, Theme.DANGER, true);
                    remove.setPadding(Ui.dp(10), Ui.dp(4), 0, Ui.dp(4));
                    remove.setOnClickListener(view -> Ui.confirm(context, t("Keluarkan"),
                            t("vc.kick.q", Json.str(member, "name")), t("Keluarkan"), true,
                            () -> perform("kick", Json.of("room_id", id,
                                    "user_id", member.optLong("id")))));
                    line.addView(remove);
                }
                // Anggota ruang sendiri: tap > buka halaman ruang.
                if (here) Ui.clickable(line, () -> open("voice/room"));
                roomsBox.addView(line);
            }
        }
    }

    /**
     * The bar is cleared on every call and filled only while inRoom is true. room can still be
     * null during a reconnect or before the model catches up, so the name falls back to
     * vs.roomName and then to "Voice".
     */
    private void renderBar() {
        if (bar == null) return;
        Context context = ctx();
        bar.removeAllViews();
        JSONObject room = currentRoom();
        if (!inRoom()) return;

        LinearLayout panel = Ui.row(context);
        panel.setPadding(Ui.dp(12), Ui.dp(10), Ui.dp(10), Ui.dp(10));
        GradientDrawable frame = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF1E3A8A, 0xFF4338CA, 0xFF7C3AED});
        frame.setCornerRadius(Ui.dp(20));
        frame.setStroke(Ui.dp(1), 0x44FFFFFF);
        panel.setBackground(frame);
        panel.setElevation(Ui.dp(4));

        List<JSONObject> members = room == null ? new ArrayList<>()
                : Json.list(room.optJSONArray("members"));
        if (!members.isEmpty()) {
            FrameLayout avatars = new FrameLayout(context);
            // At most three avatars overlap, each shifted 18dp further right. They are added from
            // last to first, so the first member is added last and drawn on top. Width is 34 +
            // (shown-1)*18, so three avatars take 70dp.
            int shown = Math.min(3, members.size());
            for (int i = shown - 1; i >= 0; i--) {
                FrameLayout ring = new FrameLayout(context);
                ring.setPadding(Ui.dp(2), Ui.dp(2), Ui.dp(2), Ui.dp(2));
                // Lingkaran biru tua di belakang avatar
                GradientDrawable ringBg = new GradientDrawable();
                ringBg.setShape(GradientDrawable.OVAL);
                ringBg.setColor(0xFF3730A3);
                ring.setBackground(ringBg);
                ring.addView(RoomStage.avatar(context, members.get(i), me(), 30),
                        new FrameLayout.LayoutParams(Ui.dp(30), Ui.dp(30)));
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        Ui.dp(34), Ui.dp(34), Gravity.CENTER_VERTICAL);
                params.leftMargin = Ui.dp(18 * i);
                avatars.addView(ring, params);
            }
            LinearLayout.LayoutParams params = Ui.lp(Ui.dp(34 + (shown - 1) * 18), Ui.dp(34));
            params.rightMargin = Ui.dp(10);
            panel.addView(avatars, params);
        }

        LinearLayout details = Ui.col(context);
        LinearLayout title = Ui.row(context);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(0, Ui.dp(4), Ui.dp(10), Ui.dp(4));
        // The status text follows the signal colour. The indicator's onChange callback recolours
        // it from the latest ping, with no rebuild of the bar.
        SignalBars indicator = new SignalBars(context).reconnecting(vs.reconnecting);
        title.addView(indicator, Ui.lp(Ui.dp(19), Ui.dp(16)));
        TextView status = Ui.text(context,
                t(vs.reconnecting ? "Menyambung ulang…" : "Voice Terhubung"),
                12.5f, SignalBars.color(VoiceService.ping(), vs.reconnecting), true);
        status.setPadding(Ui.dp(6), 0, 0, 0);
        title.addView(status);
        indicator.onChange(() -> status.setTextColor(
                SignalBars.color(VoiceService.ping(), vs.reconnecting)));
        title.setContentDescription(t("vc.ping.title"));
        // Tapping the status row opens the ping dialog for this room's title.
        Ui.clickable(title, () -> showPing(context, roomTitle(room)));
        details.addView(title, Ui.lp(Ui.WRAP, Ui.WRAP));
        LinearLayout nameRow = Ui.row(context);
        TextView name = Ui.text(context, room != null ? Json.str(room, "name")
                : vs.roomName.isEmpty() ? "Voice" : vs.roomName, 15f, 0xFFFFFFFF, true);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        details.addView(nameRow);
        nameRow.addView(name, new LinearLayout.LayoutParams(0, Ui.WRAP, 1));
        panel.addView(details, Ui.weight(1));

        // Mute and deafen state come from the user's own member entry in the model. Without one,
        // mute falls back to the voice state and deafen to false. Each button sends the opposite
        // of what it shows.
        JSONObject mine = myMember();
        boolean muted = mine != null ? Json.bool(mine, "muted") : vs.muted;
        boolean deafened = mine != null && Json.bool(mine, "deafened");
        // Tombol mic, suara, lalu keluar ruang.
        panel.addView(barButton(context, muted ? "mic_off" : "mic",
                t(muted ? "Nyalakan mic" : "Matikan mic"), muted,
                () -> perform("mute", Json.of("enabled", !muted))));
        panel.addView(barButton(context, deafened ? "headphones_off" : "headphones",
                t(deafened ? "Nyalakan suara" : "Matikan suara"), deafened,
                () -> perform("deafen", Json.of("enabled", !deafened))));
        FrameLayout leave = new FrameLayout(context);
        leave.addView(Ui.icon(context, "phone_off", 20, 0xFFFFFFFF),
                new FrameLayout.LayoutParams(Ui.dp(20), Ui.dp(20), Gravity.CENTER));
        leave.setBackground(Ui.shape(0xFFEF4444, 22, 0, 0));
        leave.setContentDescription(t("Keluar ruang"));
        // Leave sends an empty body. perform's success path also drops a voice connection that was
        // opened for the room.
        Ui.clickable(leave, () -> perform("leave", new JSONObject()));
        panel.addView(leave, Ui.lp(Ui.dp(42), Ui.dp(42)));

        // Tapping anywhere else on the panel opens the room page.
        Ui.clickable(panel, () -> open("voice/room"));
        LinearLayout.LayoutParams params = Ui.lpw(Ui.WRAP);
        params.setMargins(Ui.dp(10), Ui.dp(6), Ui.dp(10), Ui.dp(10));
        bar.addView(panel, params);
    }

    /**
     * Builds a scrollable info dialog: the explanation, four numbered steps on sand circles, and
     * the note about the pairing code expiring.
     */
    private void mcInfo(Context context) {
        LinearLayout content = Ui.pad(Ui.col(context), 22, 4, 22, 4);
        TextView body = Ui.text(context, t("vc.mc.info.body"), 15f,
                Theme.TEXT, false);
        body.setLineSpacing(0, 1.25f);
        content.addView(body);
        String[] steps = {t("vc.mc.step1"), t("vc.mc.step2"),
                t("vc.mc.step3"), t("vc.mc.step4")};
        for (int i = 0; i < steps.length; i++) {
            LinearLayout line = Ui.pad(Ui.row(context), 0, 14, 0, 0);
            TextView num = Ui.text(context, String.valueOf(i + 1), 13f,
                    0xFFFFFFFF, true);
            num.setGravity(Gravity.CENTER);
            num.setBackground(Ui.shape(SAND_B, 13, 0, 0));
            line.addView(num, Ui.lp(Ui.dp(26), Ui.dp(26)));
            TextView step = Ui.text(context, steps[i], 14.5f, Theme.TEXT, false);
            step.setLineSpacing(0, 1.2f);
            step.setPadding(Ui.dp(12), Ui.dp(2), 0, 0);
            line.addView(step, Ui.weight(1));
            content.addView(line);
        }
        TextView note = Ui.small(context, t("vc.mc.info.note"));
        note.setPadding(0, Ui.dp(16), 0, 0);
        content.addView(note);
        Ui.info(context, t("vc.mc.info.title"), Ui.scroll(context, content));
    }

    /**
     * compact picks larger padding, icon and text. Both sizes send a create action with a limit of
     * 8.
     */
    private View createButton(Context context, boolean compact) {
        LinearLayout row = Ui.pad(Ui.row(context), compact ? 18 : 12,
                compact ? 12 : 7, compact ? 18 : 14, compact ? 12 : 7);
        row.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{SAND_A, SAND_B});
        bg.setCornerRadius(Ui.dp(compact ? 12 : 18));
        row.setBackground(Ui.ripple(bg));
        row.addView(Ui.icon(context, "plus", compact ? 20 : 17, 0xFFFFFFFF),
                Ui.lp(Ui.dp(compact ? 20 : 17), Ui.dp(compact ? 20 : 17)));
        TextView label = Ui.text(context, t("vc.create2"),
                compact ? 16f : 14f, 0xFFFFFFFF, true);
        label.setPadding(Ui.dp(6), 0, 0, 0);
        row.addView(label);
        row.setContentDescription(t("vc.create2"));
        Ui.clickable(row, () -> perform("create", Json.of("limit", 8)));
        return row;
    }

    /**
     * Uses the same fallback as the bar: the model's room name, then the service's room name, then
     * "Voice".
     */
    private String roomTitle(JSONObject room) {
        if (room != null) return Json.str(room, "name");
        return vs.roomName.isEmpty() ? "Voice" : vs.roomName;
    }

    // Info sinyal: ping terakhir, kualitas, dan grafik riwayat ping.
    private void showPing(Context context, String room) {
        LinearLayout content = Ui.pad(Ui.col(context), 22, 6, 22, 4);
        LinearLayout head = Ui.row(context);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(new SignalBars(context)
                .reconnecting(vs.reconnecting), Ui.lp(Ui.dp(34), Ui.dp(28)));
        LinearLayout readout = Ui.pad(Ui.col(context), 14, 0, 0, 0);
        // Left empty here; the draw runnable fills it.
        TextView ms = Ui.text(context, "", 30f, Theme.TEXT, true);
        TextView quality = Ui.text(context, "", 14f, Theme.MUTED, true);
        readout.addView(ms);
        readout.addView(quality);
        head.addView(readout, Ui.weight(1));
        content.addView(head);
        SignalBars.Graph graph = new SignalBars.Graph(context);
        LinearLayout.LayoutParams graphParams = Ui.lpw(Ui.dp(64));
        graphParams.topMargin = Ui.dp(14);
        content.addView(graph, graphParams);
        VoiceServers.Server server = VoiceServers.active();
        TextView detail = Ui.small(context,
                t("vc.ping.server", server == null ? "Lumacraft" : server.name) + "\n"
                        + t("vc.ping.room", room));
        detail.setLineSpacing(0, 1.3f);
        Ui.add(content, detail, 12);

        // For a ping of 0 or more the text is "<value> ms" in the signal colour. -2 gives "— ms",
        // also in colour. Any other negative gives "… ms" in muted grey when pinging is supported,
        // or "—" when it is not. The quality line shows the unsupported notice only when not
        // reconnecting.
        Runnable draw = () -> {
            int value = VoiceService.ping();
            int color = SignalBars.color(value, vs.reconnecting);
            ms.setText(value >= 0 ? value + " ms"
                    : value == -2 ? "— ms"
                    : VoiceService.pingSupported()
                            ? "… ms" : "—");
            ms.setTextColor(value >= 0 || value == -2 ? color : Theme.MUTED);
            quality.setText(!VoiceService.pingSupported()
                    && !vs.reconnecting ? t("vc.ping.unsupported")
                    : SignalBars.quality(value, vs.reconnecting));
            quality.setTextColor(value >= 0 || value == -2 ? color : Theme.MUTED);
            graph.setData(VoiceService.pingHistory());
        };
        draw.run();
        // A one-slot array lets the lambda post itself again.
        Runnable[] tick = new Runnable[1];
        // Redraws once a second only while the dialog content is attached. Once the dialog closes
        // and detaches it, the loop stops posting.
        tick[0] = () -> {
            if (content.isAttachedToWindow()) {
                draw.run();
                content.postDelayed(tick[0], 1000);
            }
        };
        content.postDelayed(tick[0], 1000);

        Ui.info(context, t("vc.ping.title"), content);
    }

    /**
     * An active button, meaning muted or deafened, gets a white background with a red icon, so the
     * off state stands out on the dark bar.
     */
    private View barButton(Context context, String icon, String label, boolean active,
            Runnable action) {
        FrameLayout button = new FrameLayout(context);
        button.addView(Ui.icon(context, icon, 20, active ? 0xFFDC2626 : 0xFFFFFFFF),
                new FrameLayout.LayoutParams(Ui.dp(20), Ui.dp(20), Gravity.CENTER));
        button.setBackground(Ui.shape(active ? 0xFFFFFFFF : 0x2EFFFFFF, 22, 0, 0));
        button.setContentDescription(label);
        LinearLayout.LayoutParams params = Ui.lp(Ui.dp(42), Ui.dp(42));
        params.rightMargin = Ui.dp(8);
        button.setLayoutParams(params);
        Ui.clickable(button, action);
        return button;
    }

    /**
     * Reads whether renaming is allowed from the current model, which defaults to false, and
     * routes the dialog's actions into this screen's perform.
     */
    private void roomSettings(JSONObject room) {
        Context context = ctx();
        JSONObject m = model;
        roomSettings(context, room, m != null && m.optBoolean("renamable", false),
                this::perform);
    }

    // Dialog pengaturan ruang: nama (kalau server mengizinkan), batas anggota,
    // dan aksi "Tutup ruang".
    static void roomSettings(Context context, JSONObject room, boolean renamable,
            Perform perform) {
        if (room == null) return;
        long id = room.optLong("id");
        int members = Json.arr(room, "members").length();
        LinearLayout body = Ui.pad(Ui.col(context), 22, 8, 22, 0);
        Ui.Field nameField = null;
        if (renamable) {
            nameField = Ui.field(context, Strings.t("Nama ruang"), "").max(32);
            nameField.value(Json.str(room, "name"));
            body.addView(nameField);
        }
        Ui.add(body, Ui.h3(context, Strings.t("Batas anggota")),
                renamable ? 18 : 0);
        body.addView(Ui.small(context, Strings.t("vc.limit.hint")));
        NumberPicker limit = new NumberPicker(context);
        limit.setMinValue(2);
        limit.setMaxValue(20);
        limit.setValue(Math.max(2, Math.min(20, room.optInt("limit", 8))));
        limit.setWrapSelectorWheel(false);
        LinearLayout.LayoutParams limitParams = Ui.lp(Ui.WRAP, Ui.WRAP);
        limitParams.gravity = Gravity.CENTER_HORIZONTAL;
        body.addView(limit, limitParams);
        TextView closeRoom = Ui.link(context, Strings.t("Tutup ruang"), null);
        closeRoom.setTextColor(Theme.DANGER);
        body.addView(closeRoom);
        // The dialog is created only after the close link's listener is set, so the listener
        // reaches it through this array.
        AlertDialog[] box = new AlertDialog[1];
        closeRoom.setOnClickListener(view -> {
            // The settings dialog closes before the close confirmation opens, so the two dialogs
            // never stack.
            box[0].dismiss();
            Ui.confirm(context, Strings.t("Tutup ruang"),
                    Strings.t("vc.close.q"),
                    Strings.t("Tutup ruang"), true,
                    () -> perform.run("close", Json.of("room_id", id)));
        });
        final Ui.Field finalName = nameField;
        box[0] = Ui.custom(context,
                Strings.t("Pengaturan ruang"), body,
                Strings.t("Simpan"), () -> {
                    int next = limit.getValue();
                    if (next < members) {
                        Ui.snack(Strings.t("vc.limit.low"));
                        return;
                    }
                    JSONObject values = Json.of("room_id", id, "limit", next);
                    if (finalName != null) {
                        String fresh = finalName.trimmed();
                        if (fresh.isEmpty() || fresh.length() > 32) {
                            finalName.error(Strings.t("vc.name.bad"));
                            return;
                        }
                        try { values.put("name", fresh); } catch (Exception ignored) {}
                    }
                    box[0].dismiss();
                    perform.run("update", values);
                });
    }

    /**
     * Passes an action name and its JSON body; VoiceScreen satisfies it with perform.
     */
    interface Perform { void run(String action, JSONObject data); }

    // ── Server actions ──────────────────────────────────────────────────

    private void refreshRooms() {
        if (busy || !Net.online()) {
            renderRooms();
            return;
        }
        VoiceService service = VoiceService.get();
        Api.Cb callback = new Api.Cb(this) {
            @Override
            public void ok(JSONObject data) {
                if (busy) return;
                setModel(data);
                // The note clears only when no action failure is pending, so a failed create stays
                // visible through later polls.
                if (lastError.isEmpty()) setError("");
            }

            @Override
            public void fail(Exception error) {
                if (busy) return;
                setError(Api.message(error));
            }
        };
        if (service != null) service.room("list", new JSONObject(), callback);
        else Api.post("/api/voice-rooms/list", Json.of("device", Prefs.device()), callback);
    }

    private void setModel(JSONObject next) {
        // A reply without a rooms array is shown as an error, and the existing model is kept.
        if (next.optJSONArray("rooms") == null) {
            setError(t("Data ruang belum tersedia."));
            return;
        }
        // Saat menyambung ulang, snapshot tanpa ruang tidak menimpa model
        // yang sudah ada.
        if (vs.reconnecting && model != null
                && next.optLong("current_room_id", 0) == 0) return;
        // Cached under the same key the field was seeded from, so the next screen starts from this
        // snapshot.
        model = next;
        Cache.put("voice_rooms", next);
        renderAll();
    }

    /**
     * Stores the text even when no view exists yet, so build can show it later.
     */
    private void setError(String next) {
        note = next;
        if (noteView != null) {
            noteView.setText(next);
            noteView.setVisibility(next.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * A condition that waitFor polls on the main thread.
     */
    interface Cond {
        boolean ok();
    }

    interface IntPick {
        void pick(int value);
    }

    /**
     * Refused while another action is running or the network guard fails. Setting busy and
     * redrawing first shows the joining state and disables room taps. create and join connect
     * voice first; every other action runs at once.
     */
    private void perform(String action, JSONObject values) {
        if (busy || !Net.guard("menghubungkan Voice")) return;
        busy = true;
        setError("");
        renderAll();
        Runnable call = () -> {
            VoiceService service = VoiceService.get();
            Api.Cb callback = new Api.Cb(this) {
                @Override
                public void ok(JSONObject data) {
                    busy = false;
                    lastError = "";
                    setModel(data);
                    // Leaving a room also drops a voice connection that was opened only for that
                    // room.
                    if (action.equals("leave") && VoiceHub.roomConnection)
                        VoiceHub.disconnect();
                    // Actions other than leave, create and join, such as mute, deafen, kick,
                    // update and close, all report the settings-saved text.
                    finish(t(action.equals("leave") ? "vc.ok.leave"
                            : action.equals("create") ? "vc.ok.create"
                            : action.equals("join") ? "vc.ok.join" : "vc.ok.saved"), false);
                }

                @Override
                public void fail(Exception error) {
                    lastError = Api.message(error);
                    // Bikin/gabung ruang gagal sesudah voice disambung sementara ➝
                    // lepas lagi (kecuali memang lagi di ruang).
                    if ((action.equals("create") || action.equals("join"))
                            && VoiceHub.roomConnection && currentRoom() == null)
                        VoiceHub.disconnect();
                    finish(lastError, true);
                }
            };
            // Without a running service, only kick, update and close can go over HTTP, with the
            // device id added. Any other action ends with the voice-starting message.
            if (service != null) service.room(action, values, callback);
            else if (action.equals("kick") || action.equals("update") || action.equals("close")) {
                try { values.put("device", Prefs.device()); } catch (Exception ignored) {}
                Api.post("/api/voice-rooms/" + action, values, callback);
            }
            else finish(t("Voice sedang disiapkan."), true);
        };
        if (action.equals("create") || action.equals("join")) connectForRoom(call);
        else call.run();
    }

    /**
     * Always clears busy. An error message is stored and shown in the note; on success the text
     * shows as a snack.
     */
    private void finish(String message, boolean error) {
        // busy is cleared first, so the redraw below re-enables room taps and the Minecraft
        // buttons.
        busy = false;
        if (error) { lastError = message; setError(message); }
        else Ui.snack(message);
        renderAll();
    }

    // Bikin/gabung ruang: sambungkan voice dulu, tunggu kode pairing, baru
    // jalankan aksinya. Voice aktif tapi tanpa kode > putus dulu, tunggu mati,
    // lalu sambung ulang setelah jeda 0,6 dtk.
    private void connectForRoom(Runnable call) {
        // Already in a room, so voice is connected and the action runs directly.
        if (inRoom()) { call.run(); return; }
        if (!vs.ready) { finish(t("Mesin Voice sedang disiapkan. Tunggu sebentar."), true); return; }
        // Server voice penuh > batalkan sebelum menyambung.
        if (!vs.active && model != null
                && model.optInt("connected_clients", 0)
                        >= model.optInt("server_capacity", 22)) {
            finish(t("vc.full"), true);
            return;
        }
        // Catet dulu supaya onVoice ngerti siapa yang nyalain voice-nya.
        if (!vs.active) VoiceHub.roomConnection = true;
        // Active without a pairing code: disconnect, wait up to 15000 for the session to end,
        // pause 600, then mark the connection as a room one again and start fresh.
        if (vs.active && !vs.hasCode()) {
            VoiceHub.disconnect();
            waitFor(() -> !VoiceService.state().active, 15000, () ->
                    handler.postDelayed(() -> {
                        VoiceHub.roomConnection = true;
                        startAndWait(call);
                    }, 600));
            return;
        }
        startAndWait(call);
    }

    private void startAndWait(Runnable call) {
        // Connects only when inactive, then waits up to 15000 for a pairing code before running
        // the action.
        if (!VoiceService.state().active) VoiceHub.connect(null);
        waitFor(() -> VoiceService.state().hasCode(), 15000, call);
    }

    /**
     * Checks done every 100 on the main handler, with the first check posted at once, until it
     * holds, the screen dies or the deadline passes. For 15000 that is about 150 checks. A dead
     * screen just clears busy. A timeout drops a room-only connection and reports vc.nocode
     * through finish.
     */
    private void waitFor(Cond done, long limitMs, Runnable call) {
        long deadline = System.currentTimeMillis() + limitMs;
        Runnable poll = new Runnable() {
            @Override
            public void run() {
                if (!alive()) { busy = false; return; }
                if (done.ok()) { call.run(); return; }
                if (System.currentTimeMillis() > deadline) {
                    // Waktu habis > lepas sambungan voice untuk ruang.
                    if (VoiceHub.roomConnection) VoiceHub.disconnect();
                    finish(t("vc.nocode"), true);
                    return;
                }
                handler.postDelayed(this, 100);
            }
        };
        handler.post(poll);
    }
}
