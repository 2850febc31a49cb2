package id.my.vertasplay.app.voice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import id.my.vertasplay.app.AppTest;
import id.my.vertasplay.app.OpusCodec;
import id.my.vertasplay.app.PinnedTls;
import id.my.vertasplay.app.VoiceBridge;
import id.my.vertasplay.app.VoiceService;
import id.my.vertasplay.app.VoiceState;
import id.my.vertasplay.app.Wire;
import id.my.vertasplay.app.core.Prefs;
import id.my.vertasplay.app.ui.Navigator;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.net.ssl.SSLSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Voice jobs against the in-process stand-ins: the app's voice server is a user-added entry at
 * 127.0.0.1 (TOFU pin), the mic hears a paced tone, the main looper's clock follows the real one,
 * and services the app starts are run as Android would run them.
 */
public abstract class VoiceTest extends AppTest {
    private ServiceController<VoiceService> service;
    private final List<Peer> peers = new ArrayList<>();

    @Before public void voiceStandIn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS);
        Prefs.putStr("voice_servers", "[{\"id\":\"s1\",\"name\":\"Lokal\",\"host\":\"127.0.0.1\",\"port\":"
                + server.voice().port() + ",\"pin\":\"\"}]");
        Prefs.putStr("voice_server", "s1");
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            final Random noise = new Random(7);
            long n;
            @Override public int readInShortArray(short[] a, int off, int size, boolean blocking) {
                for (int i = 0; i < size; i++, n++)
                    a[off + i] = (short) (5000 * Math.sin(n * 0.0576) + noise.nextGaussian() * 800);
                try { Thread.sleep(size / 48); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                return size;
            }
        });
    }

    @After public void stopVoice() {
        for (Peer p : peers) p.close();
        if (service != null) service.destroy();
        // Stops the screens' polls and lets replies in flight land while the activity lives.
        Navigator.pause();
        pause(300);
        VoiceHub.roomConnection = false;
        VoiceBridge.external("idle", false);
    }

    /** As AppTest's, but the looper clock keeps pace with real time and started services run. */
    @Override protected void waitUntil(BooleanSupplier c) {
        long start = System.currentTimeMillis(), last = start;
        while (true) {
            runServices();
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (c.getAsBoolean()) return;
            if (now - start > 20_000) fail("timed out; voice " + VoiceService.state().statusKey + "; the screen shows:\n" + screen());
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Lets that much time pass, on the looper clock too. */
    protected void pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        waitUntil(() -> System.currentTimeMillis() >= end);
    }

    protected void waitVoice(Predicate<VoiceState> p) { waitUntil(() -> p.test(VoiceService.state())); }

    /** A service stopped by itself is destroyed, and each startService reaches a (new) VoiceService. */
    private void runServices() {
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) { service.destroy(); service = null; }
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!i.getComponent().getClassName().equals(VoiceService.class.getName())) continue;
            if (service == null) service = Robolectric.buildService(VoiceService.class, i).create();
            service.withIntent(i).startCommand(0, 1);
        }
    }

    protected VoiceService service() { return service == null ? null : service.get(); }

    /** Shown views of that class that pass the test, dialog first. */
    protected <T extends View> List<T> shown(Class<T> type, Predicate<T> p) {
        List<T> out = new ArrayList<>();
        for (View r : roots()) collect(r, type, p, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, Predicate<T> p, List<T> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(v) && p.test(type.cast(v))) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, p, out);
    }

    /** Connects from the voice tab, creates a room and waits until the app is in it. */
    protected long createRoom() {
        tap("Voice");
        tap("Buat ruang");
        waitVoice(s -> s.appRoom > 0 && s.statusKey.equals("room"));
        return VoiceService.state().appRoom;
    }

    /** Opens my room's page from its line in the room list ("2/8"), once the room has loaded. */
    protected void openRoom(String count) {
        tap(count);
        waitForRoute("voice/room");
        waitUntil(() -> find("Memuat ruang…") == null);
    }

    protected Peer peer(String name) throws Exception {
        Peer p = new Peer(name);
        peers.add(p);
        return p;
    }

    /**
     * Another member: its own account and a raw Wire client on the stand-in voice server. It joins
     * rooms over HTTP with its pairing code, decodes what it hears and can talk (a paced tone).
     */
    protected final class Peer {
        final long id;
        final String token;
        final SSLSocket socket;
        final AtomicInteger heard = new AtomicInteger();
        volatile JSONObject state = new JSONObject();
        private volatile boolean talking;

        Peer(String name) throws Exception {
            id = server.addUser(name, "rahasia-sekali", name + "@mail.example", null).id;
            token = server.session(server.users.get(id));
            socket = PinnedTls.connect("127.0.0.1", server.voice().port(), server.voice().pin());
            send(Wire.HELLO, "{\"protocol\":2,\"codec\":\"opus\",\"platform\":\"test\"}".getBytes(StandardCharsets.UTF_8));
            Thread reader = new Thread(() -> {
                long dec = OpusCodec.decoderCreate();
                short[] pcm = new short[Wire.SAMPLES];
                try {
                    while (true) {
                        Wire.Frame f = Wire.read(socket.getInputStream());
                        if (f.kind == Wire.WELCOME || f.kind == Wire.STATE)
                            state = new JSONObject(new String(f.payload, StandardCharsets.UTF_8));
                        if (f.kind == Wire.AUDIO
                                && OpusCodec.decode(dec, new Wire.AudioPacket(f.payload).codec, pcm) == Wire.SAMPLES)
                            heard.incrementAndGet();
                    }
                } catch (Exception ended) {
                    OpusCodec.decoderDestroy(dec);
                }
            });
            reader.setDaemon(true);
            reader.start();
            waitUntil(() -> state.optString("code").length() == 4);
        }

        synchronized void send(int kind, byte[] payload) throws Exception {
            OutputStream out = socket.getOutputStream();
            out.write(Wire.frame(kind, payload));
            out.flush();
        }

        int members() {
            return state.has("room_members") ? state.optJSONArray("room_members").length() : 0;
        }

        /** POST /api/voice-rooms/<action> as this member, with its current pairing code. */
        JSONObject room(String action, Object... kv) throws Exception {
            JSONObject body = new JSONObject().put("device", "peer").put("pairing_code", state.optString("code"));
            for (int i = 0; i < kv.length; i += 2) body.put((String) kv[i], kv[i + 1]);
            return post("/api/voice-rooms/" + action, body);
        }

        void chat(long room, String text) throws Exception {
            post("/api/voice-chat/send", new JSONObject().put("room_id", room).put("body", text));
        }

        /** A call to the backend as this member: POST with a body, else GET. */
        JSONObject post(String path, JSONObject body) throws Exception {
            HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
            c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(200, c.getResponseCode());
            return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        }

        /** Talks a paced tone (50 frames a second) until close(). */
        void talk() {
            talking = true;
            Thread t = new Thread(() -> {
                long enc = OpusCodec.encoderCreate();
                short[] pcm = new short[Wire.SAMPLES];
                try {
                    for (long seq = 0; talking; seq++) {
                        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (6000 * Math.sin((seq * 960 + i) * 0.07));
                        send(Wire.AUDIO, Wire.audio(seq, 6000, OpusCodec.encode(enc, pcm)));
                        Thread.sleep(20);
                    }
                } catch (Exception ended) {
                    // closed
                } finally {
                    OpusCodec.encoderDestroy(enc);
                }
            });
            t.setDaemon(true);
            t.start();
        }

        void close() {
            talking = false;
            try { socket.close(); } catch (Exception ignored) {}
        }
    }

    /** Frames the app has decoded from what it heard (AudioSession.decodedPackets). */
    protected long appHeard() {
        try {
            java.lang.reflect.Field f = VoiceService.class.getDeclaredField("audio");
            f.setAccessible(true);
            Object session = f.get(service());
            if (session == null) return 0;
            java.lang.reflect.Field d = session.getClass().getDeclaredField("decodedPackets");
            d.setAccessible(true);
            return d.getLong(session);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
