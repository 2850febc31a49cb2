/*
 * Stand-in for the community backend's sign-in endpoints: bootstrap, sign-up, login with two-step codes or
 * PIN, password reset, Discord claim, logout, presence, app update, live events and translation.
 */
package id.my.vertasplay.stub;

import static id.my.vertasplay.stub.Backend.o;
import static id.my.vertasplay.stub.Backend.put;

import id.my.vertasplay.stub.Backend.Fail;
import id.my.vertasplay.stub.Backend.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers the sign-in, sign-up, password-reset, claim, logout, presence, update, live and
 * translate routes on a Backend as lambdas that share two maps created in register. The signups
 * map is keyed by destination and holds a pending sign-up from /signup/request until /signup/code
 * checks its code. That step moves the sign-up into the tickets map under a fresh token and
 * restarts its 30-minute expiry, and /signup/finish then consumes it; a phone sign-up skips the
 * code step when phoneOtp is off. /api/login puts a two-step login ticket into the same tickets
 * map when the user has any method. The code, resend and method routes read that ticket through
 * login(), which drops expired or orphaned tickets. /api/live waits on the Backend for up to 20 s
 * for new events, and /api/translate only prefixes the text with the target language.
 */
final class AuthApi {
    private AuthApi() {}

    static final String EXPIRED = "Sesi verifikasi kedaluwarsa. Masuk ulang.";
    static final String SIGNUP_GONE = "Waktu pendaftaran habis. Ulangi dari awal.";
    static final long TICKET_MS = 30 * 60_000L;

    /** A sign-up in progress (kind, dest, pw) or a two-step login (u, method, tries). */
    private static final class Ticket {
        String kind, dest, pw, method;
        User u;
        long until = Backend.ms() + TICKET_MS;
        int tries;
    }

    static void register(Backend b) {
        Map<String, Ticket> signups = new HashMap<>(); // by destination, between /request and /code
        Map<String, Ticket> tickets = new HashMap<>(); // sign-up tickets and login tickets

        b.route("GET", "/api/bootstrap", r -> {
            if (r.stale) throw new Fail(401, Backend.SESSION);
            JSONObject j = new JSONObject(b.site.toString());
            User u = r.user;
            if (u != null) put(j, "user", u.full(), "is_owner", u.owner(),
                    "membership", o("status", u.status, "bans", new JSONArray(), "appeals", new JSONArray()),
                    "unread_messages", 0, "unread_notifications", b.unread(u.id));
            for (Backend.Hook h : b.boot) h.fill(r, j);
            return j;
        });

        // ---------------------------------------------------------------- sign-up

        b.route("GET", "/api/app/signup/username", r -> {
            try {
                b.checkUsername(r.query("name").trim(), null);
                return o("available", true);
            } catch (Fail f) {
                return o("available", false, "message", f.getMessage());
            }
        });

        b.route("POST", "/api/app/signup/request", r -> {
            String pw = r.str("password"), phone = r.str("phone").trim();
            if (!r.body.optBoolean("accepted")) throw new Fail(400, "Centang persetujuan peraturan server dulu.");
            if (!r.str("rules_version").equals(b.site.optString("rules_version")))
                throw new Fail(400, "Peraturan server sudah berubah. Buka Peraturan Server, lalu coba lagi.");
            Ticket t = new Ticket();
            if (!phone.isEmpty()) {
                if (!Backend.looksPhone(phone))
                    throw new Fail(400, "Nomor telepon tidak valid. Contoh: 0812 3456 7890");
                t.kind = "phone";
                t.dest = Backend.phone(phone);
                if (b.byPhone(t.dest) != null) throw new Fail(409, "Nomor telepon ini sudah terdaftar. Silakan masuk.");
            } else {
                t.kind = "email";
                t.dest = r.str("email").trim().toLowerCase(Locale.ROOT);
                if (!Backend.validEmail(t.dest)) throw new Fail(400, "Alamat email tidak valid.");
                if (b.byEmail(t.dest) != null) throw new Fail(409, "Email ini sudah terdaftar. Silakan masuk.");
            }
            Backend.checkPassword(pw);
            t.pw = pw;
            if (t.kind.equals("email"))
                return o("method", "email", "email", t.dest, "resend_in", send(b, "signup", t.dest, signups, t));
            // Phone codes that can't be delivered: the reply's ticket skips the code step.
            String ticket = "";
            int wait = 0;
            if (b.phoneOtp) wait = send(b, "signup", t.dest, signups, t);
            else tickets.put(ticket = Backend.token(), t);
            return o("method", "phone", "phone", t.dest, "channel", b.phoneChannel, "ticket", ticket,
                    "resend_in", wait);
        });

        b.route("POST", "/api/app/signup/code", r -> {
            boolean ph = !r.str("phone").isEmpty();
            String dest = ph ? Backend.phone(r.str("phone")) : r.str("email").trim().toLowerCase(Locale.ROOT);
            Ticket t = signups.get(dest);
            if (t == null || t.until < Backend.ms()) throw new Fail(400, SIGNUP_GONE);
            if (!r.str("code").matches("\\d{6}")) throw new Fail(400, "Masukkan 6 digit kode.");
            String e = b.codes.check("signup", dest, r.str("code"));
            if (e != null) throw new Fail(400, e);
            signups.remove(dest);
            t.until = Backend.ms() + TICKET_MS;
            String ticket = Backend.token();
            tickets.put(ticket, t);
            return o("ticket", ticket);
        });

        b.route("POST", "/api/app/signup/finish", r -> {
            Ticket t = tickets.get(r.str("ticket"));
            if (t == null || t.kind == null || t.until < Backend.ms()) throw new Fail(400, SIGNUP_GONE);
            String name = r.str("display_name").trim(), un = r.str("username").trim();
            if (name.isEmpty() || name.length() > 60) throw new Fail(400, "Nama harus 1–60 karakter.");
            b.checkUsername(un, null);
            boolean ph = t.kind.equals("phone");
            if ((ph ? b.byPhone(t.dest) : b.byEmail(t.dest)) != null) {
                tickets.remove(r.str("ticket"));
                throw new Fail(409, (ph ? "Nomor telepon" : "Email") + " ini sudah terdaftar. Silakan masuk.");
            }
            tickets.remove(r.str("ticket"));
            User u = b.addUser(un, t.pw, ph ? null : t.dest, ph ? t.dest : null);
            u.display_name = name;
            u.phone_verified = !ph || b.phoneOtp;
            r.login(u);
            return o("ok", true, "user", u.full());
        });

        // ---------------------------------------------------------------- login

        b.route("POST", "/api/login", r -> {
            String id = r.str("username").trim(), pw = r.str("password");
            if (id.isEmpty() || pw.isEmpty()) throw new Fail(400, "Isi akun dan kata sandi.");
            User u = id.contains("@") ? b.byEmail(id) : b.user(id);
            if (u == null && Backend.looksPhone(id)) u = b.byPhone(id);
            if (u == null || !u.password.equals(pw)) throw new Fail(400, "Akun atau kata sandi salah.");
            List<String> ways = ways(u);
            if (ways.isEmpty()) {
                r.login(u);
                return o("ok", true, "user", u.full());
            }
            Ticket t = new Ticket();
            t.u = u;
            String ticket = Backend.token();
            tickets.put(ticket, t);
            return put(via(b, t, ways.contains(u.twofa) ? u.twofa : ways.get(0)), "need_code", true, "ticket", ticket);
        });

        b.route("POST", "/api/login/code", r -> {
            Ticket t = login(b, tickets, r.str("ticket"));
            String c = r.str("code");
            String e = !c.matches("\\d{6}") ? "Masukkan 6 digit."
                    : t.method.equals("pin") ? (c.equals(t.u.pin) ? null : "PIN salah. Coba lagi.")
                    : b.codes.check("login", dest(t), c);
            if (e != null) {
                if (++t.tries >= Codes.TRIES) {
                    tickets.remove(r.str("ticket"));
                    throw new Fail(400, "Terlalu banyak percobaan. Masuk ulang.");
                }
                throw new Fail(400, e);
            }
            tickets.remove(r.str("ticket"));
            r.login(t.u);
            return o("ok", true, "user", t.u.full());
        });

        b.route("POST", "/api/login/code/resend", r -> {
            Ticket t = login(b, tickets, r.str("ticket"));
            if (dest(t).isEmpty()) throw new Fail(400, "PIN tidak dikirim. Masukkan PIN yang kamu buat.");
            b.codes.send("login", dest(t));
            return o("resend_in", Codes.RESEND, "dest", Backend.mask(dest(t)));
        });

        b.route("POST", "/api/login/method", r -> {
            Ticket t = login(b, tickets, r.str("ticket"));
            if (!ways(t.u).contains(r.str("method"))) throw new Fail(400, "Cara verifikasi ini tidak tersedia.");
            return via(b, t, r.str("method"));
        });

        // ---------------------------------------------------------------- password reset, claim, logout

        b.route("POST", "/api/password/forgot", r -> {
            String e = r.str("email").trim().toLowerCase(Locale.ROOT);
            if (!Backend.validEmail(e)) throw new Fail(400, "Alamat email tidak valid.");
            if (b.byEmail(e) != null) b.codes.send("reset", e);
            return o("ok", true);
        });

        b.route("POST", "/api/password/reset", r -> {
            String e = r.str("email").trim().toLowerCase(Locale.ROOT), c = r.str("code"), pw = r.str("password");
            if (!c.matches("\\d{6}")) throw new Fail(400, "Isi 6 digit kode dari email.");
            Backend.checkPassword(pw);
            User u = b.byEmail(e);
            String err = u == null ? "Kode salah. Periksa lagi kodenya." : b.codes.check("reset", e, c);
            if (err != null) throw new Fail(400, err);
            u.password = pw;
            u.email_verified = true;
            b.endSessions(u.id, null);
            r.login(u);
            return o("ok", true, "user", u.full());
        });

        b.route("POST", "/api/claim", r -> {
            String c = r.str("code").trim(), un = r.str("username").trim(), pw = r.str("password");
            JSONObject cl = b.game.claims.get(c);
            if (cl == null) throw new Fail(400, "Kode klaim tidak valid atau sudah dipakai. Minta kode baru ke Brine.");
            if (cl.optLong("until") < Backend.ms()) {
                b.game.claims.remove(c);
                throw new Fail(400, "Kode klaim sudah kedaluwarsa. Minta kode baru ke Brine.");
            }
            b.checkUsername(un, null);
            Backend.checkPassword(pw);
            b.game.claims.remove(c);
            User u = b.addUser(un, pw, null, null);
            String name = cl.optString("discord");
            u.display_name = name.length() > 60 ? name.substring(0, 60) : name.isEmpty() ? un : name;
            u.gamertag = cl.optString("gamertag");
            if (!u.gamertag.isEmpty()) u.status = "approved";
            put(u.extra, "discord", name);
            r.login(u);
            return o("ok", true, "user", u.full());
        });

        b.route("POST", "/api/logout", r -> {
            if (r.session != null) b.sessions.remove(r.session);
            if (r.user != null) r.user.presence = "";
            return o("ok", true);
        });

        // ---------------------------------------------------------------- presence, update, live, translate

        b.route("POST", "/api/presence", r -> {
            r.me().presence = "idle".equals(r.str("state")) ? "idle" : "active";
            return o("ok", true);
        });

        b.route("GET", "/api/presence", r -> {
            r.me();
            JSONObject st = new JSONObject();
            for (String id : r.query("ids").split(",")) {
                User u = id.trim().matches("\\d+") ? b.users.get(Long.parseLong(id.trim())) : null;
                // Offline once the app has made no call for 90 s (it polls every 25–45 s while open).
                if (u != null && !u.presence.isEmpty() && Backend.ms() - u.seen < 90_000)
                    put(st, id.trim(), u.presence);
            }
            return o("states", st);
        });

        b.route("GET", "/api/app/update", r -> b.release);

        b.route("GET", "/api/live", r -> {
            User u = r.me();
            long since = r.query("since").matches("\\d+") ? Long.parseLong(r.query("since")) : 0;
            long end = System.currentTimeMillis() + 20_000;
            while (true) {
                JSONArray ev = new JSONArray();
                // A first call (since 0) or a cursor from another run only learns the cursor.
                if (since <= 0 || since > b.cursor) return o("cursor", b.cursor, "events", ev);
                if (!b.events.isEmpty() && since < (long) b.events.peek()[0] - 1) ev.put(o("type", "change"));
                for (Object[] e : b.events)
                    if ((long) e[0] > since && ((long) e[1] == 0 || (long) e[1] == u.id)) ev.put(e[2]);
                long left = end - System.currentTimeMillis();
                if (ev.length() > 0 || left <= 0 || b.stopped()) return o("cursor", b.cursor, "events", ev);
                b.wait(left);
            }
        });

        b.route("POST", "/api/translate", r -> {
            r.me();
            String text = r.str("text"), to = r.str("to").isEmpty() ? "id" : r.str("to");
            if (text.isBlank()) throw new Fail(400, "Tidak ada teks untuk diterjemahkan.");
            return o("text", "[" + to + "] " + text);
        });
    }

    /** Sends a sign-up code and keeps the pending sign-up; the answer's resend_in. */
    private static int send(Backend b, String purpose, String dest, Map<String, Ticket> signups, Ticket t) {
        b.codes.send(purpose, dest);
        signups.put(dest, t);
        return Codes.RESEND;
    }

    /** The user's two-step methods: email and phone when verified, pin when set. Empty = no two-step. */
    private static List<String> ways(User u) {
        List<String> w = new ArrayList<>();
        if (u.twofa.isEmpty()) return w;
        if (!u.email.isEmpty() && u.email_verified) w.add("email");
        if (!u.phone.isEmpty() && u.phone_verified) w.add("phone");
        if (!u.pin.isEmpty()) w.add("pin");
        return w;
    }

    private static String dest(Ticket t) {
        return t.method.equals("email") ? t.u.email : t.method.equals("phone") ? t.u.phone : "";
    }

    private static String channel(Backend b, String method) {
        return method.equals("phone") ? b.phoneChannel : method.equals("pin") ? "" : "email";
    }

    /** A live login ticket, else the "Masuk ulang" error that sends the app back to login. */
    private static Ticket login(Backend b, Map<String, Ticket> tickets, String ticket) {
        Ticket t = tickets.get(ticket);
        if (t == null || t.u == null || t.until < Backend.ms() || !b.users.containsKey(t.u.id)) {
            tickets.remove(ticket);
            throw new Fail(400, EXPIRED);
        }
        return t;
    }

    /** Switches the login to a method, sending a code unless one went out under 30 s ago. */
    private static JSONObject via(Backend b, Ticket t, String m) {
        t.method = m;
        String d = dest(t);
        int wait = d.isEmpty() ? 0 : b.codes.wait("login", d);
        if (!d.isEmpty() && wait == 0) {
            b.codes.send("login", d);
            wait = Codes.RESEND;
        }
        JSONArray others = new JSONArray();
        for (String w : ways(t.u)) {
            if (w.equals(m)) continue;
            String wd = w.equals("email") ? t.u.email : w.equals("phone") ? t.u.phone : "";
            others.put(o("method", w, "channel", channel(b, w), "dest", Backend.mask(wd)));
        }
        return o("method", m, "channel", channel(b, m), "dest", Backend.mask(d), "others", others, "resend_in", wait);
    }
}
