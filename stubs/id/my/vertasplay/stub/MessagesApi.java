/*
 * Stand-in for the community backend's messages endpoints: private messages (DMs), contacts, typing,
 * per-chat prefs, blocks, timers and pins (api-contract.md §4), and the notification list (§5).
 */
package id.my.vertasplay.stub;

import static id.my.vertasplay.stub.Backend.o;
import static id.my.vertasplay.stub.Backend.put;

import id.my.vertasplay.stub.Backend.Fail;
import id.my.vertasplay.stub.Backend.Req;
import id.my.vertasplay.stub.Backend.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class MessagesApi {
    private MessagesApi() {}

    static final String BLOCKED_BY_ME = "Kamu memblokir pemain ini. Buka blokir untuk mengirim pesan.";
    static final String BLOCKED_ME = "Pesan tidak terkirim. Pemain ini tidak menerima pesan darimu.";
    static final String GONE = "Pesan tidak ditemukan.";
    static final long EDIT_MS = 24 * 3600_000L;
    /** Timer choices in seconds: off, 24 hours, 7 days, 90 days. */
    static final List<Long> TIMERS = List.of(0L, 86400L, 604800L, 7776000L);

    /** One private message; "delete for everyone" drops it from the list. */
    private static final class Dm {
        long id, from, to, atMs, expires;
        String body, at = Backend.now(), editedAt = "", readAt = "";
        boolean read;

        JSONObject json(Backend b) {
            User s = b.users.get(from);
            return o("id", id, "sender_id", from, "recipient_id", to, "sender", s == null ? "" : s.display_name,
                    "body", body, "is_read", read, "read_at", readAt.isEmpty() ? null : readAt, "created_at", at,
                    "edited_at", editedAt.isEmpty() ? null : editedAt);
        }
    }

    static void register(Backend b) {
        List<Dm> dms = new ArrayList<>();
        Map<String, Long> cleared = new HashMap<>();      // "me:other" → newest id cleared for me
        Map<String, JSONObject> prefs = new HashMap<>();  // "me:other" → {other_id, pinned, muted}
        Map<String, JSONObject> timers = new HashMap<>(); // pair → {seconds, set_by}
        Map<String, Long> pins = new HashMap<>();         // pair → pinned message id

        // Seen by u: not cleared by u, not past its timer.
        class Chats {
            boolean sees(long u, Dm m) {
                if (m.from != u && m.to != u) return false;
                long other = m.from == u ? m.to : m.from;
                return (m.expires == 0 || m.expires > Backend.ms()) && m.id > cleared.getOrDefault(u + ":" + other, 0L);
            }

            Dm find(long u, long id) {
                for (Dm m : dms) if (m.id == id && sees(u, m)) return m;
                throw new Fail(404, GONE);
            }

            User peer(Req r, String key) {
                User u = b.users.get(r.num(key));
                if (u == null) throw new Fail(404, "Pemain tidak ditemukan.");
                if (u == r.me()) throw new Fail(400, "Itu akunmu sendiri.");
                return u;
            }

            void open(User me, User other, String what) {
                if (blocked(me, other.id) >= 0) throw new Fail(403, BLOCKED_BY_ME);
                if (blocked(other, me.id) >= 0) throw new Fail(403, what);
            }

            JSONObject pref(long me, long other) {
                return prefs.computeIfAbsent(me + ":" + other, k -> o("other_id", other, "pinned", false, "muted", false));
            }
        }
        Chats v = new Chats();

        b.boot.add((r, boot) -> {
            if (r.user == null) return;
            int n = 0;
            for (Dm m : dms) if (m.to == r.user.id && !m.read && v.sees(r.user.id, m)) n++;
            put(boot, "unread_messages", n);
        });

        b.route("GET", "/api/contacts", r -> {
            User me = r.me();
            JSONArray a = new JSONArray();
            for (User u : b.users.values()) if (u != me) a.put(u.json());
            return o("items", a);
        });

        b.route("GET", "/api/messages", r -> {
            long me = r.me().id, with = r.query("with").matches("\\d+") ? Long.parseLong(r.query("with")) : 0;
            if (with > 0 && !b.users.containsKey(with)) throw new Fail(404, "Pemain tidak ditemukan.");
            String focus = r.query("focus").replace("message-", "");
            long oldest = focus.matches("\\d+") ? Long.parseLong(focus) : Long.MAX_VALUE;
            JSONArray a = new JSONArray();
            for (int i = dms.size() - 1; i >= 0; i--) {
                Dm m = dms.get(i);
                if (!v.sees(me, m) || with > 0 && m.from != with && m.to != with) continue;
                // The newest 100, older ones only down to a focused message.
                if (with > 0 && a.length() >= 100 && m.id < oldest) break;
                a.put(m.json(b));
            }
            JSONObject res = o("items", a);
            if (with > 0) {
                Long pin = pins.get(pair(me, with));
                Dm p = null;
                for (Dm m : dms) if (pin != null && m.id == pin && v.sees(me, m)) p = m;
                put(res, "pinned", p == null ? JSONObject.NULL : o("id", p.id, "sender_id", p.from, "body", p.body));
            }
            return res;
        });

        b.route("GET", "/api/messages/unread", r -> {
            long me = r.me().id;
            JSONArray a = new JSONArray();
            // Muted chats stay out of the phone's notifications.
            for (int i = dms.size() - 1; i >= 0; i--) {
                Dm m = dms.get(i);
                JSONObject pref = prefs.get(me + ":" + m.from);
                if (m.to == me && !m.read && v.sees(me, m) && (pref == null || !pref.optBoolean("muted")))
                    a.put(m.json(b));
            }
            return o("items", a);
        });

        b.route("POST", "/api/messages/send", r -> {
            User me = r.me(), to = v.peer(r, "recipient_id");
            String body = r.str("body");
            check(body);
            v.open(me, to, BLOCKED_ME);
            Dm m = new Dm();
            m.id = b.nextId();
            m.from = me.id;
            m.to = to.id;
            m.body = body;
            m.atMs = Backend.ms();
            JSONObject t = timers.get(pair(me.id, to.id));
            if (t != null) m.expires = m.atMs + t.optLong("seconds") * 1000;
            dms.add(m);
            b.typing(me.id, to.id, true);
            b.change();
            return o("ok", true, "id", m.id);
        });

        b.route("POST", "/api/messages/read", r -> {
            User me = r.me();
            boolean any = false;
            for (Dm m : dms)
                if (m.to == me.id && m.from == r.num("sender_id") && !m.read) {
                    m.read = any = true;
                    m.readAt = Backend.now();
                }
            if (any) b.change();
            return o("ok", true);
        });

        b.route("POST", "/api/messages/edit", r -> {
            User me = r.me();
            Dm m = v.find(me.id, r.num("id"));
            if (m.from != me.id) throw new Fail(403, "Hanya pesanmu sendiri yang bisa diubah.");
            if (Backend.ms() - m.atMs > EDIT_MS) throw new Fail(400, "Pesan lebih dari 24 jam tidak bisa diubah.");
            if (m.body.startsWith("↷ ")) throw new Fail(400, "Pesan terusan tidak bisa diubah.");
            check(r.str("body"));
            m.body = r.str("body");
            m.editedAt = Backend.now();
            b.change();
            return o("ok", true);
        });

        b.route("POST", "/api/messages/delete", r -> {
            User me = r.me();
            Dm m = v.find(me.id, r.num("id"));
            if (m.from != me.id) throw new Fail(403, "Hanya pesanmu sendiri yang bisa dihapus untuk semua orang.");
            dms.remove(m);
            pins.values().remove(m.id);
            b.change();
            return o("ok", true);
        });

        b.route("POST", "/api/messages/pin", r -> {
            User me = r.me(), with = v.peer(r, "with");
            v.open(me, with, "Chat ini tidak bisa diubah.");
            long id = r.num("id");
            if (id == 0) pins.remove(pair(me.id, with.id));
            else {
                Dm m = v.find(me.id, id);
                if (m.from != with.id && m.to != with.id) throw new Fail(404, GONE);
                pins.put(pair(me.id, with.id), id);
            }
            b.change();
            return o("ok", true);
        });

        b.route("POST", "/api/messages/typing", r -> {
            User me = r.me(), to = b.users.get(r.num("to"));
            if (to != null && to != me && blocked(me, to.id) < 0 && blocked(to, me.id) < 0)
                b.typing(me.id, to.id, r.body.optBoolean("stop"));
            return o("ok", true);
        });

        // ---------------------------------------------------------------- per-chat state

        b.route("GET", "/api/dm/state", r -> {
            long me = r.me().id;
            JSONArray pa = new JSONArray(), ba = r.me().extra.optJSONArray("blocked"), ta = new JSONArray();
            for (Map.Entry<String, JSONObject> e : prefs.entrySet())
                if (e.getKey().startsWith(me + ":")) pa.put(e.getValue());
            for (Map.Entry<String, JSONObject> e : timers.entrySet()) {
                String[] p = e.getKey().split(":");
                long other = Long.parseLong(p[0]) == me ? Long.parseLong(p[1]) : Long.parseLong(p[1]) == me ? Long.parseLong(p[0]) : 0;
                if (other > 0) ta.put(put(new JSONObject(e.getValue().toString()), "other_id", other));
            }
            return o("prefs", pa, "blocked", ba == null ? new JSONArray() : ba, "timers", ta);
        });

        b.route("POST", "/api/dm/prefs", r -> {
            long me = r.me().id;
            String key = r.body.has("pinned") ? "pinned" : r.body.has("muted") ? "muted" : null;
            if (key == null) throw new Fail(400, "Permintaan tidak valid.");
            for (long id : ids(r)) put(v.pref(me, id), key, r.body.optBoolean(key));
            return o("ok", true);
        });

        b.route("POST", "/api/dm/clear", r -> {
            long me = r.me().id, newest = dms.isEmpty() ? 0 : dms.get(dms.size() - 1).id;
            for (long id : ids(r)) {
                cleared.put(me + ":" + id, newest);
                if (r.body.optBoolean("unpin")) put(v.pref(me, id), "pinned", false);
            }
            b.change();
            return o("ok", true);
        });

        b.route("POST", "/api/dm/block", r -> {
            User me = r.me(), with = v.peer(r, "with");
            // Kept in the user's extra, where the profile reads it too.
            JSONArray a = me.extra.optJSONArray("blocked");
            if (a == null) put(me.extra, "blocked", a = new JSONArray());
            int at = blocked(me, with.id);
            if (r.body.optBoolean("blocked") && at < 0) a.put(with.id);
            if (!r.body.optBoolean("blocked") && at >= 0) a.remove(at);
            b.typing(me.id, with.id, true);
            b.change();
            return o("ok", true);
        });

        b.route("POST", "/api/dm/timer", r -> {
            User me = r.me(), with = v.peer(r, "with");
            long s = r.num("seconds");
            if (!TIMERS.contains(s)) throw new Fail(400, "Pilihan timer tidak valid.");
            v.open(me, with, "Chat ini tidak bisa diubah.");
            if (s == 0) timers.remove(pair(me.id, with.id));
            else timers.put(pair(me.id, with.id), o("seconds", s, "set_by", me.id));
            b.change();
            return o("ok", true);
        });

        // ---------------------------------------------------------------- notifications (§5)

        b.route("GET", "/api/notifications", r -> o("items", new JSONArray(b.notes(r.me().id))));

        b.route("POST", "/api/notifications/open", r -> {
            JSONObject n = note(b, r, r.num("id"));
            put(n, "is_read", true);
            return o("ok", true, "href", n.has("href") ? n.optString("href") : href(n), "message", n.optString("message"));
        });

        b.route("POST", "/api/notifications/read", r -> {
            for (JSONObject n : b.notes(r.me().id)) put(n, "is_read", true);
            return o("ok", true);
        });

        b.route("POST", "/api/notifications/mark", r -> {
            for (long id : ids(r)) put(note(b, r, id), "is_read", true);
            return o("ok", true);
        });

        b.route("POST", "/api/notifications/delete", r -> {
            for (long id : ids(r)) b.notes(r.me().id).remove(note(b, r, id));
            return o("ok", true);
        });
    }

    /** Where u's block list holds that user id, or -1. */
    static int blocked(User u, long id) {
        JSONArray a = u.extra.optJSONArray("blocked");
        for (int i = 0; a != null && i < a.length(); i++) if (a.optLong(i) == id) return i;
        return -1;
    }

    static String pair(long a, long c) {
        return Math.min(a, c) + ":" + Math.max(a, c);
    }

    /** Text rules of a message body; a reply's quote line or a forward's header line don't count. */
    static void check(String body) {
        String text = body.replaceFirst("^↷ [^\n]*\n", "").replaceFirst("^↪ [^\n]*\n", "");
        if (text.trim().isEmpty()) throw new Fail(400, "Pesan tidak boleh kosong.");
        if (text.length() > 2000) throw new Fail(400, "Pesan maksimal 2000 karakter.");
    }

    static List<Long> ids(Req r) {
        JSONArray a = r.body.optJSONArray("ids");
        if (a == null || a.length() == 0) throw new Fail(400, "Pilih dulu.");
        List<Long> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.optLong(i));
        return out;
    }

    static JSONObject note(Backend b, Req r, long id) {
        for (JSONObject n : b.notes(r.me().id)) if (n.optLong("id") == id) return n;
        throw new Fail(404, "Notifikasi tidak ditemukan.");
    }

    /** Where a notification without its own href points, by kind. */
    static String href(JSONObject n) {
        String kind = n.optString("target_kind"), title = n.optString("title"), id = n.optString("target_id");
        boolean owner = title.startsWith("Laporan baru") || title.startsWith("Banding baru")
                || title.startsWith("Pendaftaran world baru");
        switch (kind) {
            case "announcement": case "poll": return "#announcements" + (id.isEmpty() ? "" : "?focus=" + kind + "-" + id);
            case "report": return owner ? "#owner?tab=reports" : "#report";
            case "appeal": return owner ? "#owner?tab=appeals" : "#appeals";
            case "world": return owner ? "#owner?tab=requests" : "#join";
            case "give": return "#owner?tab=give";
            case "command": return "#owner?tab=activity";
            case "donation": return "#donations" + (id.isEmpty() ? "" : "?focus=donation-" + id);
            case "message": return "#messages?with=" + id;
            default: return "#profile";
        }
    }
}
