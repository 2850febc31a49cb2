/*
 * Stand-in for the Vertas Play voice server: TLS 1.2 on a second loopback port with a self-signed
 * certificate (stubs/voice.p12), speaking the app's own Wire protocol. Each unbound connection gets a
 * 4-digit pairing code; /api/voice-rooms/create|join (VoiceApi) binds it into an app room, and the game
 * server stand-in's call binds it to Minecraft. Every STATE is a full snapshot. AUDIO goes to the other
 * members of one room under the speaker's own source slot, re-sequenced; 8-byte pings are echoed.
 */
package id.my.vertasplay.stub;

import id.my.vertasplay.app.Wire;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONObject;

/** All state is guarded by the backend's lock, the same one HTTP handlers run under. */
public final class VoiceServer {

    /** Password of the stand-in keystore (a throwaway certificate). */
    private static final char[] PASS = "vertasvoice".toCharArray();
    /** Seconds a pairing code is announced as valid (the app only checks > 0). */
    static final int EXPIRES = 300;

    static final class Conn {
        final SSLSocket socket;
        OutputStream out;
        String code = "", device = "";
        long user;
        boolean game;
        Room room;
        int slot;
        long seq;

        Conn(SSLSocket socket) {
            this.socket = socket;
        }

        boolean bound() {
            return game || room != null;
        }
    }

    static final class Member {
        final long id;
        final String name, avatar;
        boolean muted, deafened;
        Conn conn;

        Member(Backend.User u) {
            id = u.id;
            name = u.display_name;
            avatar = u.avatar;
        }
    }

    static final class Room {
        final long id;
        long owner;
        String name;
        int limit;
        final Map<Long, Member> members = new LinkedHashMap<>();

        Room(long id) {
            this.id = id;
        }
    }

    private final Backend b;
    private final Random rnd = new Random();
    private SSLServerSocket server;
    private String pin = "";
    private int slots;
    final List<Conn> conns = new ArrayList<>();
    final Map<Long, Room> rooms = new LinkedHashMap<>();
    /** server_capacity in the room model. */
    public int capacity = 22;

    VoiceServer(Backend b) {
        this.b = b;
    }

    void start() throws IOException {
        try {
            listen();
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private void listen() throws IOException, java.security.GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = VoiceServer.class.getResourceAsStream("/voice.p12")) {
            ks.load(in, PASS);
        }
        String alias = ks.aliases().nextElement();
        byte[] der = ks.getCertificate(alias).getEncoded();
        StringBuilder hex = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(der)) hex.append(String.format("%02x", x & 0xff));
        pin = hex.toString();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        server.setEnabledProtocols(new String[] {"TLSv1.2"});
        server.setNeedClientAuth(false);
        System.out.println("VOICE 127.0.0.1:" + port() + " pin " + pin);
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    SSLSocket s = (SSLSocket) server.accept();
                    daemon(() -> serve(s));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stub-voice");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** SHA-256 of the certificate, as the app pins it (64 lowercase hex). */
    public String pin() {
        return pin;
    }

    void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        synchronized (b) {
            for (Conn c : new ArrayList<>(conns)) close(c);
        }
    }

    /** Open connections (connected_clients in the room model). */
    public int clients() {
        synchronized (b) {
            return conns.size();
        }
    }

    /** The game server binds the connection showing this code to the player typing it (Panel → Voice Chat → Bind). */
    public boolean bindGame(String code) {
        synchronized (b) {
            Conn c = pairing(code);
            if (c == null) return false;
            c.game = true;
            c.code = "";
            send(c, Wire.STATE, state(c));
            System.out.println("VOICE game-bind " + code);
            return true;
        }
    }

    /** A network blip: closes every connection the user's app has open. */
    public void drop(long user) {
        synchronized (b) {
            for (Conn c : new ArrayList<>(conns)) if (c.user == user) close(c);
        }
    }

    // ---------------------------------------------------------------- connections

    private void serve(SSLSocket s) {
        Conn c = new Conn(s);
        try {
            s.setSoTimeout(60_000);
            s.startHandshake();
            c.out = s.getOutputStream();
            InputStream in = new BufferedInputStream(s.getInputStream());
            Wire.Frame hello = Wire.read(in);
            JSONObject h = new JSONObject(new String(hello.payload, StandardCharsets.UTF_8));
            if (hello.kind != Wire.HELLO || h.optInt("protocol") != 2 || !"opus".equals(h.optString("codec"))) return;
            synchronized (b) {
                c.code = newCode();
                c.slot = slots = slots % 65535 + 1;
                conns.add(c);
                send(c, Wire.WELCOME, state(c));
            }
            while (true) {
                Wire.Frame f = Wire.read(in);
                if (f.kind == Wire.GOODBYE) return;
                if (f.kind == Wire.PING) send(c, Wire.PING, f.payload);
                else if (f.kind == Wire.AUDIO) relay(c, f.payload);
            }
        } catch (Exception ignored) {
            // A closed or broken connection ends like a goodbye.
        } finally {
            synchronized (b) {
                close(c);
            }
        }
    }

    private void close(Conn c) {
        conns.remove(c);
        if (c.room != null) {
            Member m = c.room.members.get(c.user);
            if (m != null && m.conn == c) leave(c.room, m);
        }
        try {
            c.socket.close();
        } catch (IOException ignored) {
        }
    }

    private void relay(Conn from, byte[] p) {
        List<Conn> to = new ArrayList<>();
        byte[] out;
        synchronized (b) {
            Member me = from.room == null ? null : from.room.members.get(from.user);
            if (p.length != 330 || me == null || me.muted) return;
            for (Member m : from.room.members.values())
                if (m.conn != null && m.conn != from && !m.deafened) to.add(m.conn);
            out = p.clone();
            ByteBuffer.wrap(out).putShort(0, (short) from.slot).putInt(2, (int) from.seq++);
        }
        for (Conn c : to) send(c, Wire.AUDIO, out);
    }

    private static void send(Conn c, int kind, Object payload) {
        byte[] p = payload instanceof JSONObject
                ? payload.toString().getBytes(StandardCharsets.UTF_8) : (byte[]) payload;
        synchronized (c) {
            try {
                if (c.out != null) {
                    c.out.write(Wire.frame(kind, p));
                    c.out.flush();
                }
            } catch (IOException e) {
                try {
                    c.socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private String newCode() {
        while (true) {
            String code = String.format(Locale.ROOT, "%04d", rnd.nextInt(10_000));
            if (pairing(code) == null) return code;
        }
    }

    /** A full snapshot: every key the app's readState checks. */
    private JSONObject state(Conn c) {
        Member me = c.room == null ? null : c.room.members.get(c.user);
        JSONObject j = Backend.o("protocol", 2, "codec", "opus", "rate", 48000, "bitrate", 128000, "echo", true,
                "bound", c.bound(), "muted", me != null && me.muted, "deafened", me != null && me.deafened,
                "app_room", c.room == null ? 0 : c.room.id,
                "code", c.bound() ? "" : c.code, "expiresIn", c.bound() ? 0 : EXPIRES);
        if (c.room != null) {
            JSONArray ms = new JSONArray();
            for (Member m : c.room.members.values())
                ms.put(Backend.o("id", m.id, "name", m.name, "source", m.conn == null ? null : m.conn.slot));
            Backend.put(j, "app_room_name", c.room.name, "room_members", ms);
        }
        return j;
    }

    // ---------------------------------------------------------------- rooms (VoiceApi calls these under b's lock)

    /** The unbound connection showing this code, or null. */
    Conn pairing(String code) {
        for (Conn c : conns) if (!c.bound() && !c.code.isEmpty() && c.code.equals(code)) return c;
        return null;
    }

    /** The connection this user's device has in a room, or null. */
    Conn roomConn(long user, String device) {
        for (Conn c : conns) if (c.room != null && c.user == user && c.device.equals(device)) return c;
        return null;
    }

    Room room(long user) {
        for (Room r : rooms.values()) if (r.members.containsKey(user)) return r;
        return null;
    }

    /** Puts the user, on that connection, into the room (leaving any other room first). */
    void join(Room r, Backend.User u, Conn c, String device) {
        Room old = room(u.id);
        if (old != null && old != r) leave(old, old.members.get(u.id), c);
        if (c.room != null && c.room != r) leave(c.room, c.room.members.get(c.user), c);
        Member m = r.members.computeIfAbsent(u.id, k -> new Member(u));
        if (m.conn != null && m.conn != c) release(m.conn);
        m.conn = c;
        c.room = r;
        c.user = u.id;
        c.device = device;
        c.game = false;
        c.code = "";
        push(r);
    }

    /** Takes the member out; its connection stays open, unbound, with a fresh code. An empty room goes. */
    void leave(Room r, Member m) {
        leave(r, m, null);
    }

    /** As leave, but the connection {@code moving} (about to join another room) is left as it is. */
    private void leave(Room r, Member m, Conn moving) {
        if (m == null) return;
        r.members.remove(m.id);
        if (m.conn != null && m.conn.room == r && m.conn != moving) release(m.conn);
        if (r.members.isEmpty()) rooms.remove(r.id);
        else push(r);
        b.change();
    }

    private void release(Conn c) {
        c.room = null;
        c.code = newCode();
        if (conns.contains(c)) send(c, Wire.STATE, state(c));
    }

    /** Sends every member of the room its new snapshot. */
    void push(Room r) {
        for (Member m : r.members.values()) if (m.conn != null) send(m.conn, Wire.STATE, state(m.conn));
    }

    int source(Member m) {
        return m.conn == null ? 0 : m.conn.slot;
    }
}
