/*
 * Stand-in for the community backend's voice room endpoints (/api/voice-rooms/*, /api/voice-chat).
 * Rooms live in the voice server stand-in (VoiceServer), so a create/join here binds the voice
 * connection that shows the posted pairing code. Every /api/voice-rooms/* answer is the room model.
 */
package id.my.vertasplay.stub;

import id.my.vertasplay.stub.Backend.Fail;
import id.my.vertasplay.stub.Backend.Req;
import id.my.vertasplay.stub.Backend.User;
import id.my.vertasplay.stub.VoiceServer.Conn;
import id.my.vertasplay.stub.VoiceServer.Member;
import id.my.vertasplay.stub.VoiceServer.Room;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class VoiceApi {
    private static final long DAY = 24 * 3600_000L;

    private final Backend b;
    private final VoiceServer v;
    /** Room chat: room id → messages, oldest first (each with its time in ms under "at"). */
    private final Map<Long, List<JSONObject>> chat = new HashMap<>();

    private VoiceApi(Backend b) {
        this.b = b;
        this.v = b.voice();
    }

    static void register(Backend b) {
        VoiceApi a = new VoiceApi(b);
        b.route("POST", "/api/voice-rooms/*", a::rooms);
        b.route("GET", "/api/voice-chat", a::chat);
        b.route("POST", "/api/voice-chat/send", a::send);
    }

    private Object rooms(Req r) {
        User me = r.me();
        String action = r.path.substring("/api/voice-rooms/".length());
        Room mine = v.room(me.id);
        switch (action) {
            case "list":
                break;
            case "create": {
                int limit = limit(r.body.optInt("limit", 8));
                Conn c = conn(r, me);
                Room room = new Room(b.nextId());
                room.owner = me.id;
                room.name = "Ruang " + me.display_name;
                room.limit = limit;
                v.rooms.put(room.id, room);
                v.join(room, me, c, r.str("device"));
                b.change();
                break;
            }
            case "join": {
                Room room = find(r);
                if (room != mine && room.members.size() >= room.limit) throw new Fail(409, "Ruang penuh.");
                v.join(room, me, conn(r, me), r.str("device"));
                b.change();
                break;
            }
            case "leave":
                v.leave(inRoom(mine), mine.members.get(me.id));
                break;
            case "mute":
            case "deafen": {
                Member m = inRoom(mine).members.get(me.id);
                if (action.equals("mute")) m.muted = r.body.optBoolean("enabled");
                else m.deafened = r.body.optBoolean("enabled");
                v.push(mine);
                break;
            }
            case "kick": {
                Room room = managed(r, me);
                Member m = room.members.get(r.num("user_id"));
                if (m == null) throw new Fail(404, "Anggota itu tidak ada di ruang ini.");
                if (m.id == me.id) throw new Fail(400, "Kamu tidak bisa mengeluarkan diri sendiri.");
                v.leave(room, m);
                break;
            }
            case "update": {
                Room room = managed(r, me);
                int limit = limit(r.body.optInt("limit", room.limit));
                if (limit < room.members.size())
                    throw new Fail(400, "Batas tidak boleh lebih kecil dari jumlah anggota saat ini.");
                String name = r.body.has("name") ? r.str("name").trim() : room.name;
                if (name.isEmpty() || name.length() > 32) throw new Fail(400, "Nama ruang 1–32 karakter.");
                room.limit = limit;
                room.name = name;
                v.push(room);
                b.change();
                break;
            }
            case "close": {
                Room room = managed(r, me);
                for (Member m : new ArrayList<>(room.members.values())) v.leave(room, m);
                v.rooms.remove(room.id);
                break;
            }
            default:
                throw new Fail(404, "API tidak ditemukan");
        }
        return model(me);
    }

    private static int limit(int n) {
        if (n < 2 || n > 20) throw new Fail(400, "Batas anggota 2–20 orang.");
        return n;
    }

    /** The connection to bind: the one showing the posted code, else this device's connection in a room. */
    private Conn conn(Req r, User me) {
        String code = r.str("pairing_code");
        Conn c = code.isEmpty() ? v.roomConn(me.id, r.str("device")) : v.pairing(code);
        if (c == null && !code.isEmpty()) throw new Fail(400, "Kode pairing tidak berlaku. Hubungkan ulang Voice.");
        if (c == null) throw new Fail(409, "Voice belum tersambung. Hubungkan Voice dulu.");
        return c;
    }

    private Room find(Req r) {
        Room room = v.rooms.get(r.num("room_id"));
        if (room == null) throw new Fail(404, "Ruang voice tidak ditemukan atau sudah ditutup.");
        return room;
    }

    private static Room inRoom(Room mine) {
        if (mine == null) throw new Fail(409, "Kamu tidak sedang di ruang voice.");
        return mine;
    }

    private Room managed(Req r, User me) {
        Room room = find(r);
        if (room.owner != me.id && !me.owner())
            throw new Fail(403, "Hanya pembuat ruang atau owner yang bisa mengatur ruang ini.");
        return room;
    }

    private JSONObject model(User me) {
        JSONArray rooms = new JSONArray();
        for (Room room : v.rooms.values()) {
            JSONArray ms = new JSONArray();
            for (Member m : room.members.values())
                ms.put(Backend.o("id", m.id, "name", m.name, "avatar", m.avatar, "muted", m.muted,
                        "deafened", m.deafened, "source", v.source(m)));
            rooms.put(Backend.o("id", room.id, "name", room.name, "limit", room.limit, "owner_id", room.owner,
                    "members", ms));
        }
        Room mine = v.room(me.id);
        return Backend.o("rooms", rooms, "current_room_id", mine == null ? 0 : mine.id, "self_user_id", me.id,
                "renamable", true, "connected_clients", v.conns.size(), "server_capacity", v.capacity);
    }

    // ---------------------------------------------------------------- room chat

    /** Room chat is for the room's members; messages vanish after 24 hours. */
    private List<JSONObject> items(Req r, long room) {
        Room mine = v.room(r.me().id);
        if (mine == null || mine.id != room) throw new Fail(403, "Gabung ke ruang ini dulu untuk membuka obrolannya.");
        List<JSONObject> items = chat.computeIfAbsent(room, k -> new ArrayList<>());
        items.removeIf(it -> it.optLong("at") < Backend.ms() - DAY);
        return items;
    }

    private Object chat(Req r) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject it : items(r, parse(r.query("room")))) {
            JSONObject copy = new JSONObject(it.toString());
            copy.remove("at");
            out.put(copy);
        }
        return Backend.o("items", out);
    }

    private Object send(Req r) {
        List<JSONObject> items = items(r, r.num("room_id"));
        String body = r.str("body").trim();
        if (body.isEmpty()) throw new Fail(400, "Pesan tidak boleh kosong.");
        if (body.length() > 500) throw new Fail(400, "Pesan maksimal 500 karakter.");
        User me = r.me();
        items.add(Backend.o("id", b.nextId(), "user_id", me.id, "username", me.username,
                "display_name", me.display_name, "avatar", me.avatar, "role", me.role, "body", body,
                "created_at", Backend.now(), "at", Backend.ms()));
        b.change();
        return new JSONObject();
    }

    private static long parse(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new Fail(400, "Ruang tidak valid.");
        }
    }
}
