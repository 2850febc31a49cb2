/*
 * Runs a voice-chat session as an Android service. An intent starts the service in the foreground,
 * and connect() bumps a revision counter and hands off to run() on the io pool, which opens a
 * pinned TLS socket, exchanges hello and welcome frames, starts an AudioSession and then loops
 * reading state, audio and pong frames. Every asynchronous path carries the revision it started
 * with and does nothing once that number is stale, so disconnect() and reconnects cancel older
 * threads just by incrementing it. A two-second heartbeat sends pings, renews the wake lock and
 * polls rooms and notifications, and each state change ends in publish(), which feeds static
 * listeners and the ongoing notification.
 */
package id.my.vertasplay.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.ApiException;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Prefs;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.notifications.Notifier;
import id.my.vertasplay.app.voice.VoiceServers;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VoiceService extends Service {
    /**
     * Intent actions handled by onStartCommand; DISCONNECT and MUTE are also attached to the
     * notification's action buttons.
     */
    public static final String CONNECT = "id.my.vertasplay.CONNECT";
    public static final String DISCONNECT = "id.my.vertasplay.DISCONNECT";
    public static final String MUTE = "id.my.vertasplay.MUTE";

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this object, so get()
     * returns null when no service is alive.
     */
    private static volatile VoiceService instance;
    private static final CopyOnWriteArrayList<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * Last published state, kept static so state() and newly added listeners see a value even
     * before a service exists; it starts as a non-failed idle state.
     */
    private static volatile VoiceState last = idleState("idle", false);

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * io runs the blocking connect and read loop plus the socket and audio close tasks; heartbeat
     * calls beat() on its own single thread.
     */
    private final ExecutorService io = Executors.newCachedThreadPool();
    private final ScheduledExecutorService heartbeat = Executors.newSingleThreadScheduledExecutor();
    /**
     * Generation counter: each connect, reconnect and disconnect increments it, and socket
     * threads, audio callbacks and posted tasks compare the value they captured with the current
     * one before acting.
     */
    private final AtomicInteger revision = new AtomicInteger();
    /**
     * Serialises frame writes from the audio sender, the heartbeat and the goodbye frame, so one
     * frame is never split by another.
     */
    private final Object writeLock = new Object();
    private PowerManager.WakeLock wake;
    private volatile SSLSocket socket;
    private volatile OutputStream output;
    private volatile AudioSession audio;

    private volatile boolean connecting;
    private volatile boolean connected;
    private volatile String pairing = "";
    private volatile boolean bound;
    private volatile boolean localMuted;
    private volatile boolean serverMuted;
    private volatile boolean deafened;
    private volatile long appRoom;
    private volatile String status = "idle";
    private volatile String roomName = "";
    private volatile boolean failed;
    private volatile int expiresIn;
    /**
     * Room to return to after a silent reconnect; onLost sets it from appRoom, and it is cleared
     * once a state frame reports bound inside a room, or on disconnect.
     */
    private volatile long rejoinRoom;
    private volatile boolean rejoining;
    /**
     * Member limit used when a vanished room is recreated during rejoin; the room list refreshes
     * it, and it falls back to 8.
     */
    private int rejoinLimit = 8;
    /**
     * Silent reconnect attempts so far; onLost gives up at 3, and a confirmed room state resets it
     * to 0.
     */
    private int retries;
    private volatile String lastProblem = "";
    /**
     * Running count of accepted losses, printed as "#n" at the start of lastProblem.
     */
    private int drops;
    private boolean foreground;
    /**
     * Text key of the last notification content, so the notification is only reposted when that
     * content changes.
     */
    private String notifSig = "";
    /**
     * Time of the last room API success or room list poll; beat() measures its polling interval
     * from it.
     */
    private long leaseAt;
    /**
     * Members from the previous roster sync of memRoom, compared with the next sync to decide on
     * join and leave cues.
     */
    private final HashMap<Long, String> memNames = new HashMap<>();
    private long memRoom;
    /**
     * Raw JSON text of the last members array; rosterRev increments whenever it changes so
     * listeners can spot a new roster through VoiceState.
     */
    private String rosterSig = "";
    private volatile int rosterRev;
    private long notifPollAt;
    // Ping lewat frame ping/pong: kalau server mendukung echo, hasilnya rata-rata bergulir dari 3 sampel terakhir.
    private volatile boolean echo;
    /**
     * Ping statistics are static and shared; pingFirstAt marks the first echo ping so ping() can
     * report -2 when no pong ever arrives.
     */
    private static volatile long pingSentAt, pingAt, pingFirstAt;
    private static volatile int pingMs = -1;
    private static volatile boolean pingSupported;
    /**
     * Ring buffer of the last 24 round-trip samples, written at pingCount modulo its length.
     */
    private static final int[] PING_HISTORY = new int[24];
    private static int pingCount;
    private static final int PING_WINDOW = 3;

    /** -1 = belum ada sampel / echo tidak didukung, -2 = tidak ada pong lebih dari 6 dtk, >=0 = rata-rata terakhir (ms). */
    public static int ping() {
        // Without echo support no latency is measured at all.
        if (!pingSupported) return -1;
        long now = System.currentTimeMillis();
        // No pong yet: for example, with the first ping at t=0 and still no pong at t=6001 ms this
        // returns -2, before that -1.
        if (pingAt == 0) return (pingFirstAt > 0 && now - pingFirstAt > 6000) ? -2 : -1;
        // A last pong older than six seconds counts as lost even if earlier samples exist.
        if (now - pingAt > 6000) return -2;
        return pingMs;
    }

    public static boolean pingSupported() { return pingSupported; }

    /** Hingga 24 sampel pong terakhir untuk grafik (indeks rendah = lama). */
    public static synchronized int[] pingHistory() {
        // Returns oldest first: with pingCount 30, n is 24 and i=0 reads slot (30-24)%24=6, the
        // oldest sample still present, because slots 0 to 5 were overwritten by samples 24 to 29.
        int n = Math.min(pingCount, PING_HISTORY.length);
        int[] out = new int[n];
        for (int i = 0; i < n; i++) out[i] = PING_HISTORY[(pingCount - n + i) % PING_HISTORY.length];
        return out;
    }

    private static synchronized void pingSample(int ms) {
        // Writes into the slot of the oldest sample, then advances the count.
        PING_HISTORY[pingCount % PING_HISTORY.length] = ms;
        pingCount++;
        // Averages the newest one to three samples, fewer right after a reset; samples 40, 50 and
        // 90 give 180/3 = 60 ms.
        int n = Math.min(pingCount, PING_WINDOW), sum = 0;
        for (int i = 1; i <= n; i++) sum += PING_HISTORY[(pingCount - i) % PING_HISTORY.length];
        // Float division then rounding, so samples 40 and 41 give 40.5, which rounds to 41.
        pingMs = Math.round((float) sum / n);
        pingAt = System.currentTimeMillis();
    }

    /**
     * Called by onLost and disconnect so the UI never shows latency measured on a previous
     * connection.
     */
    private static synchronized void pingReset() {
        pingMs = -1;
        pingAt = 0;
        pingSentAt = 0;
        pingFirstAt = 0;
        pingCount = 0;
        pingSupported = false;
    }

    public interface Listener {
        void onVoice(VoiceState state);
    }

    static {
        // Registers status texts as triples of a key and its two language variants; statusText()
        // and notification() look them up through Strings.t.
        Strings.addAll(
                "vs.idle", "Siap menghubungkan Voice.", "Ready to connect to Voice.",
                "vs.connecting", "Menghubungkan ke server Voice…", "Connecting to the Voice server…",
                "vs.waiting", "Terhubung. Masukkan kode pairing di Minecraft atau pilih ruang komunitas di bawah.",
                "Connected. Enter the pairing code in Minecraft or choose a community room below.",
                "vs.game", "Terhubung ke Voice Minecraft.", "Connected to Minecraft Voice.",
                "vs.room", "Terhubung ke %s", "Connected to %s",
                "vs.network", "Koneksi Voice belum berhasil atau terputus. Periksa internet, lalu hubungkan ulang.",
                "Voice could not connect or was disconnected. Check your connection and reconnect.",
                "vs.certificate", "Identitas server Voice tidak cocok. Koneksi dibatalkan.",
                "The Voice server identity does not match. Connection cancelled.",
                "vs.permission", "Izin mikrofon diperlukan untuk menggunakan Voice.", "Microphone permission is required to use Voice.",
                "vs.audio", "Perangkat audio belum siap. Periksa izin mikrofon dan coba lagi.",
                "The audio device is unavailable. Check microphone permission and try again.",
                "vs.session", "Sesi akun berakhir. Silakan masuk kembali.", "Your account session ended. Please sign in again.",
                "vs.offline", "Tidak ada koneksi internet. Voice memerlukan jaringan.", "No internet connection. Voice needs a network connection.",
                "vs.reconnecting", "Koneksi terputus sebentar. Menyambung ulang ke ruang…", "Connection dropped briefly. Reconnecting to the room…",
                "vs.noengine", "Mesin audio tidak tersedia pada perangkat ini.", "The audio engine is not available on this device.",
                "Nyalakan mic", "Nyalakan mic", "Unmute",
                "Matikan mic", "Matikan mic", "Mute",
                "Putuskan", "Putuskan", "Disconnect");
    }

    /**
     * Used for the initial state and for publishExternal; ready follows OpusCodec.AVAILABLE, so
     * statusText shows the no-engine text whenever the codec is missing, whatever the status.
     */
    static VoiceState idleState(String status, boolean failed) {
        VoiceState s = new VoiceState();
        s.ready = OpusCodec.AVAILABLE;
        s.statusKey = status;
        s.failed = failed;
        return s;
    }

    /** Terbitkan state idle ke semua listener tanpa melalui layanan yang berjalan. */
    static void publishExternal(String status, boolean failed) {
        // Listeners are called on the caller's thread here, unlike publish(), which posts them to
        // the main thread.
        last = idleState(status, failed);
        for (Listener l : LISTENERS) l.onVoice(last);
    }

    public static VoiceState state() { return last; }

    public static VoiceService get() { return instance; }

    public static void listen(Listener listener) {
        // addIfAbsent keeps a listener from being registered twice, and the immediate callback
        // hands it the current state on the caller's thread.
        LISTENERS.addIfAbsent(listener);
        listener.onVoice(last);
    }

    public static void unlisten(Listener listener) { LISTENERS.remove(listener); }

    public static String statusText(VoiceState s) {
        // Engine availability takes precedence over every status key.
        if (!s.ready) return Strings.t("vs.noengine");
        switch (s.statusKey) {
            case "connecting": return Strings.t("vs.connecting");
            case "waiting": return Strings.t("vs.waiting");
            case "game": return Strings.t("vs.game");
            // An empty room name, for example before the room list has returned, falls back to
            // "Voice".
            case "room": return Strings.t("vs.room", s.roomName.isEmpty() ? "Voice" : s.roomName);
            case "network": return Strings.t("vs.network");
            case "certificate": return Strings.t("vs.certificate");
            case "permission": return Strings.t("vs.permission");
            case "audio": return Strings.t("vs.audio");
            case "session": return Strings.t("vs.session");
            case "offline": return Strings.t("vs.offline");
            case "reconnecting": return Strings.t("vs.reconnecting");
            // Covers "idle" and any unknown key.
            default: return Strings.t("vs.idle");
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        // With reference counting off, the repeated timed acquire in run() and beat() only renews
        // the timeout, and one release frees the lock.
        wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VertasPlay:Voice");
        wake.setReferenceCounted(false);
        // The heartbeat runs for the whole service lifetime; beat() returns at once while not
        // connected.
        heartbeat.scheduleAtFixedRate(this::beat, 2, 2, TimeUnit.SECONDS);
    }

    @Override public IBinder onBind(Intent intent) { return new Binder(); }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as an empty action and ends in the stop branch below when idle.
        String action = intent == null ? "" : intent.getAction();
        if (DISCONNECT.equals(action)) { disconnect("idle", false); return START_NOT_STICKY; }
        if (MUTE.equals(action)) { toggleMute(); return START_NOT_STICKY; }
        // A CONNECT while a session is live or pending is ignored and the service keeps running.
        if (CONNECT.equals(action) && !connected && !connecting) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // Without microphone permission the failure is published and the service stops
                // without ever entering the foreground.
                status = "permission"; failed = true; publish(); stopSelf(); return START_NOT_STICKY;
            }
            try {
                // On API 29 and later the foreground start goes through
                // Compat.startForegroundVoice; any exception in this block is reported as a
                // permission failure through disconnect.
                if (Build.VERSION.SDK_INT >= 29) Compat.startForegroundVoice(this, 1, notification());
                else startForeground(1, notification());
                // This flag gates delayed reconnects and notification updates.
                foreground = true;
                connect();
            } catch (Exception e) { disconnect("permission", true); }
        } else if (!connected && !connecting) stopSelf();
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        // Only a live session is torn down, so a failure published before stopSelf() stays shown.
        // The teardown runs before the executors stop, so its close task is still accepted by io.
        if (connected || connecting) disconnect("idle", false);
        heartbeat.shutdownNow();
        io.shutdown();
        if (instance == this) instance = null;
        super.onDestroy();
    }

    private void connect() {
        // Capturing a new revision invalidates any run loop, sender or callback left from an
        // earlier attempt.
        int rev = revision.incrementAndGet();
        connecting = true; connected = false; failed = false; pushRoster = false;
        // A fresh connect clears mute and room name; a reconnect keeps them and shows
        // "reconnecting".
        if (rejoinRoom == 0) { localMuted = false; status = "connecting"; roomName = ""; }
        else status = "reconnecting";
        // Pairing and room come from the new socket's state frames, so old values are dropped
        // first.
        pairing = ""; appRoom = 0;
        publish();
        io.execute(() -> run(rev));
    }

    // Jenis frame: 1 hello, 2 welcome, 3 state, 4 audio, 5 leave, 6 ping/pong.
    private void run(int rev) {
        try {
            VoiceServers.Server server = VoiceServers.active();
            // PinnedTls.connect receives the server's pin plus a callback that passes a pin to
            // VoiceServers.learnPin for this server id.
            SSLSocket socket = PinnedTls.connect(server.host, server.port, server.pin,
                    pin -> VoiceServers.learnPin(server.id, pin));
            synchronized (this) {
                // Checked after the blocking connect: if a disconnect or newer connect happened
                // meanwhile, this socket is closed and the thread exits.
                if (rev != revision.get()) { socket.close(); return; }
                this.socket = socket;
                output = socket.getOutputStream();
            }
            // The hello offers protocol 2 with opus; readState() rejects any welcome or state that
            // does not echo these values.
            send(rev, Wire.HELLO, Json.of(
                    "protocol", 2,
                    "codec", "opus",
                    "platform", "android").toString().getBytes(StandardCharsets.UTF_8));
            Wire.Frame welcome = Wire.read(socket.getInputStream());
            // The first frame must be a welcome; anything else throws into the catch below and
            // ends as a lost connection.
            if (welcome.kind != Wire.WELCOME) throw new IOException("Voice welcome missing");
            readState(welcome.payload, rev);
            synchronized (this) {
                if (rev != revision.get()) { socket.close(); return; }
                connecting = false; connected = true;
                // The lock is timed at ten minutes and renewed by every beat, so it stays held
                // while connected and runs out on its own if beats stop.
                if (!wake.isHeld()) wake.acquire(10L * 60L * 1000L);
            }
            // Sender callbacks check the revision and connected flag, so audio captured after a
            // disconnect or reconnect is dropped; a failed send becomes a network loss and an
            // engine failure an audio loss.
            AudioSession session = new AudioSession(this, new AudioSession.Sender() {
                @Override public void audio(byte[] payload) {
                    if (rev != revision.get() || !connected) return;
                    try { send(rev, Wire.AUDIO, payload); } catch (Exception error) { lost(rev, "network"); }
                }
                @Override public void failure(String error) { lost(rev, "audio", new IllegalStateException(error)); }
            });
            synchronized (this) {
                // Third revision check, because building the audio session can overlap a
                // disconnect.
                if (rev != revision.get()) { session.close(); socket.close(); return; }
                audio = session;
            }
            // Pushes preferences and the bound and mute state into the new session before the
            // first publish.
            applyAudio();
            publish();
            // The loop ends once the revision changes; a read blocked at that moment fails when
            // the socket is closed, and lost() ignores that stale error.
            while (rev == revision.get()) {
                Wire.Frame frame = Wire.read(socket.getInputStream());
                if (frame.kind == Wire.STATE) readState(frame.payload, rev);
                else if (frame.kind == Wire.AUDIO) {
                    AudioSession current = audio;
                    if (current != null) try { current.incoming(frame.payload); } catch (Exception skipped) {}
                } else if (frame.kind == Wire.PING) {
                    // Pong membawa balik timestamp klien sendiri; nilai rusak atau terlalu lama dilewati.
                    if (frame.payload.length == 8) {
                        long sentNanos = ByteBuffer.wrap(frame.payload).getLong();
                        // Example: a ping stamped at nanoTime 5_000_000_000 whose pong is read at
                        // 5_045_000_000 gives 45 ms.
                        long ms = (System.nanoTime() - sentNanos) / 1_000_000;
                        if (ms >= 0 && ms < 30_000) pingSample((int) ms);
                    }
                }
                else if (frame.kind == Wire.GOODBYE) { lost(rev, "network"); return; }
                else throw new IOException("Unexpected Voice frame");
            }
        } catch (Exception error) {
            // Identitas server yang tidak cocok dilaporkan terpisah dari masalah jaringan atau offline.
            String reason = PinnedTls.isIdentityError(error) ? "certificate"
                    : Net.online() ? "network" : "offline";
            // lost() drops the report if the revision has moved on, for example after a user
            // disconnect closed the socket.
            lost(rev, reason, error);
        }
    }

    /**
     * The compatibility check runs before the revision check, so a mismatched welcome still fails
     * run() even if it is stale.
     */
    private synchronized void readState(byte[] payload, int rev) throws Exception {
        JSONObject body = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        if (body.optInt("protocol") != 2 || !"opus".equals(body.optString("codec"))
                || body.optInt("rate") != 48000 || body.optInt("bitrate") != 128000) {
            throw new IOException("Incompatible Voice protocol");
        }
        if (rev != revision.get()) return;
        bound = body.optBoolean("bound");
        serverMuted = body.optBoolean("muted");
        deafened = body.optBoolean("deafened");
        echo = body.optBoolean("echo");
        pingSupported = echo;
        long oldRoom = appRoom;
        // During a rejoin the join and leave cues below are suppressed.
        boolean rejoinExpected = rejoinRoom > 0 || "reconnecting".equals(status);
        appRoom = body.optLong("app_room", 0);
        if (oldRoom != appRoom) roomName = "";
        if (!rejoinExpected && appRoom > 0 && appRoom != oldRoom) VoiceCues.play(CueSynth.JOIN_SELF);
        else if (!rejoinExpected && appRoom == 0 && oldRoom > 0) VoiceCues.play(CueSynth.LEAVE_SELF);
        // Leaving or switching rooms clears the roster so members of the old room cannot trigger
        // cues in the new one.
        if (appRoom == 0 || appRoom != oldRoom) resetRoster();
        if (appRoom > 0 && body.has("room_members")) {
            // Members in the state frame mean the server pushes rosters; room() then stops taking
            // members from the list and beat() polls every 30 s instead of every 4 s.
            pushRoster = true;
            roster(appRoom, body.optJSONArray("room_members"));
        }
        if (body.has("app_room_name")) roomName = body.optString("app_room_name", "");
        String incomingCode = body.optString("code", "");
        expiresIn = body.optInt("expiresIn", 0);
        // A code is kept only while unbound, unexpired and exactly four digits: "0427" with
        // expiresIn 120 is kept, "12345" or expiresIn 0 gives an empty code.
        pairing = !bound && expiresIn > 0 && incomingCode.matches("[0-9]{4}") ? incomingCode : "";
        // Bound with a room gives "room", bound without one gives "game", unbound during a rejoin
        // gives "reconnecting", otherwise "waiting".
        status = bound ? (appRoom > 0 ? "room" : "game") : (rejoinRoom > 0 ? "reconnecting" : "waiting");
        failed = false;
        // A confirmed room ends the retry cycle.
        if (bound && appRoom > 0) { retries = 0; rejoinRoom = 0; }
        // Server lupa kita di ruang lama → join balik dengan kode yang baru di-state.
        if (!bound && rejoinRoom > 0 && !pairing.isEmpty() && !rejoining) {
            // The flag stops each further state frame from posting another join while this request
            // is in flight.
            rejoining = true;
            final long want = rejoinRoom;
            // room() adds the fresh pairing code to the join body because the action is "join".
            main.post(() -> room("join", Json.of("room_id", want), new Api.Cb() {
                @Override public void ok(JSONObject result) { rejoining = false; }
                @Override public void fail(Exception error) {
                    rejoining = false;
                    if (error instanceof ApiException && ((ApiException) error).status == 404) {
                        // Ruang sudah tidak ada di server — buat ulang; kalau itu juga gagal, putuskan.
                        room("create", Json.of("limit", rejoinLimit), new Api.Cb() {
                            @Override public void ok(JSONObject result) {}
                            @Override public void fail(Exception e2) {
                                rejoinRoom = 0;
                                disconnect("network", true);
                            }
                        });
                        return;
                    }
                    // Any failure other than a 404 abandons the rejoin and ends the session as a
                    // network failure.
                    rejoinRoom = 0;
                    disconnect("network", true);
                }
            }));
        }
        applyAudio();
        publish();
    }

    private void send(int rev, int kind, byte[] payload) throws IOException {
        // The frame is built and output read outside the lock; the revision check inside it means
        // no frame of an old revision is written after the revision has moved on.
        byte[] frame = Wire.frame(kind, payload);
        OutputStream out = output;
        synchronized (writeLock) {
            if (rev != revision.get()) return;
            if (out == null) throw new IOException("Voice disconnected");
            out.write(frame);
            out.flush();
        }
    }

    private void lost(int rev, String status) { lost(rev, status, null); }

    /** Catat sebab putus untuk diagnosis. */
    private void lost(int rev, String status, Throwable error) {
        // Stale reports from superseded connections are ignored.
        if (rev != revision.get()) return;
        drops++;
        String e = error == null ? "" : ": " + error.getClass().getSimpleName() + " " + error.getMessage();
        // Example text: "#2 network: SocketException Connection reset (14:03:22)", exposed to
        // listeners as VoiceState.problem.
        lastProblem = "#" + drops + " " + status + e + " ("
                + new SimpleDateFormat("HH:mm:ss", Locale.ROOT)
                .format(new Date()) + ")";
        // The decision runs on the main thread, and the revision is checked again because a
        // disconnect may have run in between.
        main.post(() -> {
            if (rev != revision.get()) return;
            onLost(status);
        });
    }

    /** Transport/audio putus: di ruang komunitas, coba sambung ulang diam-diam hingga 3 kali.
     *  Sebab lain (sesi/cert/izin) atau di luar ruang = disconnect biasa. */
    private void onLost(String status) {
        // Because && binds tighter than ||, this disconnects when the cause is not network, audio
        // or offline, when there is neither a room nor a pending rejoin, or when three retries are
        // used up.
        if (!(status.equals("network") || status.equals("audio") || status.equals("offline"))
                || appRoom <= 0 && rejoinRoom <= 0 || retries >= 3) {
            rejoinRoom = 0; retries = 0;
            disconnect(status, true);
            return;
        }
        // When appRoom is already 0 from an earlier attempt, the stored rejoinRoom is kept.
        if (appRoom > 0) rejoinRoom = appRoom;
        retries++;
        // Bumping the revision stops the old read loop and audio sender before their transport is
        // closed.
        revision.incrementAndGet();
        closeTransport();
        // rejoinRoom disimpan: pairing lama tidak berlaku pada socket baru, tetapi room_id
        // memungkinkan perintah join membangun ulang sesi suara yang hilang.
        connecting = true; connected = false; bound = false; pairing = ""; appRoom = 0; failed = false; echo = false; pingReset();
        this.status = "reconnecting";
        publish();
        // Retry pertama cepat (300 ms), berikutnya backoff linear 2 dtk lalu 4 dtk.
        main.postDelayed(() -> {
            // The delayed connect runs only if still reconnecting and in the foreground, so a
            // disconnect during the wait cancels it; retries 1, 2 and 3 wait 300, 2000 and 4000
            // ms.
            if (this.status.equals("reconnecting") && foreground) connect();
        }, retries == 1 ? 300 : (retries - 1) * 2000L);
    }

    /**
     * Unlike disconnect(), no goodbye frame is sent; the close runs on io so the main thread never
     * blocks on the socket.
     */
    private synchronized void closeTransport() {
        SSLSocket oldSocket = socket;
        AudioSession oldAudio = audio;
        socket = null; output = null; audio = null;
        io.execute(() -> {
            if (oldSocket != null) try { oldSocket.close(); } catch (Exception skipped) {}
            if (oldAudio != null) oldAudio.close();
        });
    }

    public void disconnect(String status, boolean failed) {
        synchronized (this) {
            // The leave cue plays only for a non-failed disconnect from inside a room.
            if (appRoom > 0 && !failed) VoiceCues.play(CueSynth.LEAVE_SELF);
            resetRoster();
            revision.incrementAndGet();
            rejoinRoom = 0; retries = 0; rejoining = false;
            connected = false; connecting = false;
            pairing = ""; bound = false; appRoom = 0; roomName = ""; serverMuted = false; deafened = false; echo = false; pingReset();
            this.status = status; this.failed = failed;
            SSLSocket oldSocket = socket;
            OutputStream out = output;
            socket = null; output = null;
            AudioSession oldAudio = audio;
            audio = null;
            // The goodbye goes out only for a non-failed disconnect and takes writeLock so it
            // cannot cut into a frame being sent.
            io.execute(() -> {
                if (out != null && !failed) try {
                    synchronized (writeLock) { out.write(Wire.frame(Wire.GOODBYE, new byte[0])); out.flush(); }
                } catch (Exception ignored) {}
                if (oldSocket != null) try { oldSocket.close(); } catch (Exception ignored) {}
                if (oldAudio != null) oldAudio.close();
            });
            // Releases the wake lock and drops the foreground notification before the final
            // publish.
            if (wake != null && wake.isHeld()) wake.release();
            if (foreground) { foreground = false; stopForeground(STOP_FOREGROUND_REMOVE); }
            publish();
            // onDestroy then finds neither connected nor connecting set, so teardown does not run
            // twice.
            stopSelf();
        }
    }

    private volatile boolean pushRoster;

    /**
     * Runs every two seconds on the heartbeat thread.
     */
    private void beat() {
        if (!connected) return;
        int rev = revision.get();
        try {
            // Kalau server mendukung echo, ping membawa timestamp klien 8 byte untuk mengukur latensi;
            // kalau tidak, ping kosong sebagai heartbeat saja.
            if (echo) {
                pingSentAt = System.currentTimeMillis();
                if (pingFirstAt == 0) pingFirstAt = pingSentAt;
                send(rev, Wire.PING, ByteBuffer.allocate(8).putLong(System.nanoTime()).array());
            } else send(rev, Wire.PING, new byte[0]);
            // Renews the ten-minute timeout on each successful beat.
            wake.acquire(10L * 60L * 1000L);
            // Tanpa push roster, daftar ruang di-poll tiap 4 dtk; dengan push cukup tiap 30 dtk.
            if (appRoom > 0 && System.currentTimeMillis() - leaseAt > (pushRoster ? 30_000 : 4_000)) {
                leaseAt = System.currentTimeMillis();
                // Posted to the main thread, where the other room() calls run.
                main.post(() -> room("list", new JSONObject(), null));
            }
            // Poll notifikasi aplikasi tiap 30 dtk.
            if (System.currentTimeMillis() - notifPollAt > 30_000) {
                notifPollAt = System.currentTimeMillis();
                Notifier.pollAsync(getApplicationContext());
            }
        } catch (Exception error) { lost(rev, "network"); }
    }

    /**
     * Reads the preferences on every call, so settingsChanged() just reruns it.
     */
    private void applyAudio() {
        AudioSession session = audio;
        if (session == null) return;
        session.gain = Prefs.gain();
        session.noise = Prefs.noise();
        session.strength = Prefs.strength();
        session.route(Prefs.speaker());
        // Server mute or local mute each silence the microphone.
        session.state(bound, serverMuted || localMuted, deafened);
    }

    public void settingsChanged() { applyAudio(); publish(); }

    /**
     * The local flip takes effect at once; in a room the server is told too, and its success
     * response sets localMuted to the value that was sent.
     */
    public void toggleMute() {
        localMuted = !localMuted;
        applyAudio(); publish();
        if (appRoom > 0) room("mute", Json.of("enabled", localMuted), null);
    }

    public String pairingCode() { return pairing; }
    public boolean isConnected() { return connected; }

    /**
     * Adds the device and, for create and join, the current pairing code; a failure while adding
     * fields is ignored and the request still goes out.
     */
    public void room(final String action, final JSONObject body, final Api.Cb callback) {
        try {
            body.put("device", Prefs.device());
            if (action.equals("create") || action.equals("join")) body.put("pairing_code", pairing);
        } catch (Exception ignored) {}
        Api.post("/api/voice-rooms/" + action, body, new Api.Cb() {
            @Override public void ok(JSONObject result) {
                // Any successful response counts as a lease, pushing back the next poll.
                leaseAt = System.currentTimeMillis();
                long serverRoom = result.optLong("current_room_id", 0);
                // Room details are only taken when the server's current room matches the one the
                // socket reported.
                if (serverRoom > 0 && serverRoom == appRoom) {
                    for (JSONObject room : Json.list(result.optJSONArray("rooms"))) {
                        if (room.optLong("id") == serverRoom) {
                            roomName = room.optString("name", "");
                            rejoinLimit = room.optInt("limit", 8);
                            if (!pushRoster) roster(serverRoom, room.optJSONArray("members"));
                            publish();
                            break;
                        }
                    }
                }
                if (action.equals("mute")) {
                    // Reapplies the sent value, so the final mute state matches what the server
                    // accepted.
                    localMuted = body.optBoolean("enabled");
                    applyAudio(); publish();
                }
                if (callback != null) callback.ok(result);
            }
            @Override public void fail(Exception error) { if (callback != null) callback.fail(error); }
            @Override public void done() { if (callback != null) callback.done(); }
        });
    }

    private synchronized void roster(long room, JSONArray members) {
        // Rosters for another room, a closed room or a missing array are ignored.
        if (room <= 0 || room != appRoom || members == null) return;
        long myId = AppState.userId();
        HashMap<Long, String> names = new HashMap<>();
        HashMap<Long, Integer> sources = new HashMap<>();
        for (int i = 0; i < members.length(); i++) {
            JSONObject m = members.optJSONObject(i);
            if (m != null) {
                long uid = m.optLong("id");
                names.put(uid, m.optString("name", ""));
                // source hanya dicatat kalau dikirim server.
                if (m.has("source")) sources.put(uid, m.optInt("source"));
            }
        }
        // Cue hanya untuk perubahan anggota setelah sinkron pertama di ruang yang sama; diri sendiri diabaikan.
        if (memRoom == room) {
            boolean nambah = false, keluar = false;
            // Example: previous {me, 7} and new {me, 7, 9} set nambah and play JOIN; new {me} sets
            // keluar and plays LEAVE; when both are set JOIN wins.
            for (long uid : names.keySet()) if (uid != myId && !memNames.containsKey(uid)) nambah = true;
            for (long uid : memNames.keySet()) if (uid != myId && !names.containsKey(uid)) keluar = true;
            if ((nambah || keluar) && !deafened) VoiceCues.play(nambah ? CueSynth.JOIN : CueSynth.LEAVE);
        }
        // The first sync in a room only records members, so no cue plays for people already
        // present.
        memRoom = room;
        memNames.clear();
        memNames.putAll(names);
        // Ruang tepat 2 orang → lawan bicara = satu-satunya peer selain diri sendiri.
        long otherPeer = 0;
        if (names.size() == 2) for (long uid : names.keySet()) if (uid != myId) otherPeer = uid;
        // Only members that carried a source field appear in sources.
        VoiceLevels.roster(sources, otherPeer);
        String sig = members.toString();
        // The signature is the raw array text, so a reordered list also counts as a change.
        if (!sig.equals(rosterSig)) { rosterSig = sig; rosterRev++; }
    }

    /** Reset roster ruang. */
    private synchronized void resetRoster() {
        // Also clears the level roster in VoiceLevels.
        memRoom = 0; memNames.clear(); rosterSig = "";
        VoiceLevels.roster(null, 0);
    }

    private VoiceState snapshot() {
        VoiceState s = new VoiceState();
        s.ready = OpusCodec.AVAILABLE;
        s.active = connected || connecting;
        s.connected = connected;
        s.pending = connecting;
        // The pairing code is hidden while the connection is still pending.
        s.code = connected ? pairing : "";
        s.expiresIn = expiresIn;
        s.statusKey = status;
        s.failed = failed;
        s.muted = localMuted || serverMuted;
        s.localMuted = localMuted;
        s.bound = bound;
        s.deafened = deafened;
        s.appRoom = appRoom;
        s.roomName = roomName;
        s.reconnecting = status.equals("reconnecting");
        s.problem = lastProblem;
        s.rosterRev = rosterRev;
        return s;
    }

    private void publish() {
        // last is set synchronously so state() reflects the change at once, while listeners
        // receive it later on the main thread.
        VoiceState state = last = snapshot();
        main.post(() -> { for (Listener l : LISTENERS) l.onVoice(state); });
        if (foreground) {
            // The key covers every field the notification shows plus the language; a mute toggle,
            // for example, changes it and triggers a repost.
            String sig = status + ":" + appRoom + ":" + roomName + ":" + localMuted + ":" + Strings.lang();
            if (!sig.equals(notifSig)) {
                notifSig = sig;
                main.post(() -> {
                    // Checked again because a disconnect may have left the foreground before this
                    // post runs.
                    if (!foreground) return;
                    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    if (manager != null) manager.notify(1, notification());
                });
            }
        }
    }

    /**
     * Request codes 0, 1 and 2 keep the three PendingIntents distinct; the content intent opens
     * MainActivity on tab 1 with route "voice".
     */
    private Notification notification() {
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("tab", 1).putExtra("route", "voice"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent disconnect = PendingIntent.getService(this, 1,
                new Intent(this, VoiceService.class).setAction(DISCONNECT),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent mute = PendingIntent.getService(this, 2,
                new Intent(this, VoiceService.class).setAction(MUTE),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The text comes from statusText(snapshot()) and the mute button label flips with
        // localMuted.
        return new Notification.Builder(this, App.CH_VOICE)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Vertas Play · Voice")
                .setContentText(statusText(snapshot()))
                .setContentIntent(open)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_CALL)
                .setOnlyAlertOnce(true)
                .addAction(new Notification.Action.Builder(null,
                        Strings.t(localMuted ? "Nyalakan mic" : "Matikan mic"), mute).build())
                .addAction(new Notification.Action.Builder(null, Strings.t("Putuskan"), disconnect).build())
                .build();
    }
}
