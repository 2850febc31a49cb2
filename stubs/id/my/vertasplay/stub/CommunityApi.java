/*
 * Stand-in for the community backend's community endpoints: the community keys of the bootstrap
 * (announcements, polls, moderation, membership, stats), voting, joining the world (lookup, apply, Discord
 * link through Brine, core claim with the game server's code, the Xbox sign-in stand-in page), gamertag
 * change, players, public chat, reports and donations (with Billing). What the owner panel decides on later
 * stays in the public lists below (and in GameServer.players/commands, Billing.donations).
 */
package id.my.vertasplay.stub;

import static id.my.vertasplay.stub.Backend.o;
import static id.my.vertasplay.stub.Backend.put;

import id.my.vertasplay.stub.Backend.Fail;
import id.my.vertasplay.stub.Backend.Raw;
import id.my.vertasplay.stub.Backend.Req;
import id.my.vertasplay.stub.Backend.User;

import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CommunityApi {

    static final String GT = "[A-Za-z0-9 _#-]{3,32}";
    static final long ANN_MS = 48 * 3600_000L, EDIT_MS = 24 * 3600_000L, RENAME_MS = 7 * 86_400_000L;
    static final String PENDING = "Pengajuanmu masih menunggu keputusan owner.", MEMBER = "Kamu sudah anggota server.",
            BANNED = "Akses world-mu sedang diban. Ajukan banding dari akunmu.";

    final Backend b;
    /** Announcements, newest first: {id, kind (announcement|maintenance), title, body, image_url?, created_at, expires_at, expires_ms}. */
    public final List<JSONObject> announcements = new ArrayList<>();
    /** Polls, newest first: {id, question, options[], closes_at, closes_ms, created_at, votes {"<userId>": optionIndex}}. */
    public final List<JSONObject> polls = new ArrayList<>();
    /** The moderation channel, newest first: {id, action (ban|unban), gamertag, reason?, created_at}. */
    public final List<JSONObject> moderation = new ArrayList<>();
    /**
     * World applications, newest first: {id, user_id, username, gamertag, kind ("new", or "link" for a
     * registered gamertag sent through the owner), status (pending|approved|rejected), reason?,
     * discord_username?, requested_at}. The owner decides with {@link #decide}.
     */
    public final List<JSONObject> applications = new ArrayList<>();
    /** Links asked through Brine's DM, newest first: {id, user_id, gamertag, discord_username, status (awaiting_discord|verified), created_at}. */
    public final List<JSONObject> links = new ArrayList<>();
    /**
     * Bans, newest first: {id, user_id?, gamertag, discord_username?, reason, duration_label?, expires_at?,
     * expires_ms?, active, unban_reason?, banned_at}. Made with {@link #ban}, lifted with {@link #unban}.
     */
    public final List<JSONObject> bans = new ArrayList<>();
    /**
     * Reports, newest first: {id, reporter_id, reporter, gamertag, status (pending), reason, evidence
     * [{id,name,url,content_type}], admin_reason?, canonical, hidden (gone from the reporter's history), created_at}.
     */
    public final List<JSONObject> reports = new ArrayList<>();
    /** Public chat, oldest first: {id, user_id, body, created_at, created_ms, edited_at?, deleted}. */
    public final List<JSONObject> chat = new ArrayList<>();
    /** The pinned public chat message, 0 = none. */
    public long pinned;
    /** Read positions in public chat: user id → {last_id, seen_at}. */
    public final Map<Long, JSONObject> reads = new HashMap<>();
    /** The gamertag each user is proving (core claim code or Xbox): user id → gamertag. */
    final Map<Long, String> claims = new HashMap<>();
    /** Xbox sign-in pages in progress: state → user id. */
    final Map<String, Long> xbox = new HashMap<>();
    /** Gamertag changes waiting for their mail code: user id → new gamertag. */
    final Map<Long, String> renames = new HashMap<>();

    private CommunityApi(Backend b) {
        this.b = b;
    }

    static void register(Backend b) {
        CommunityApi c = new CommunityApi(b);
        b.community = c;
        c.routes();
    }

    // ---------------------------------------------------------------- what the owner (or a test) does

    /** Publishes an announcement (kept 48 hours) and tells every user. */
    public JSONObject announce(String kind, String title, String body, String imageUrl) {
        synchronized (b) {
            long id = b.nextId(), until = Backend.ms() + ANN_MS;
            JSONObject a = o("id", id, "kind", kind, "title", title, "body", body, "image_url", imageUrl,
                    "created_at", Backend.now(), "expires_at", Backend.iso(until), "expires_ms", until);
            announcements.add(0, a);
            everyone("title", "maintenance".equals(kind) ? "Maintenance" : "Pengumuman baru",
                    "body", title + "\n" + body, "target_kind", "announcement", "target_id", id,
                    "href", "#announcements?focus=announcement-" + id);
            return a;
        }
    }

    /** Opens a poll for some hours and tells every user. */
    public JSONObject poll(String question, List<String> options, int hours) {
        synchronized (b) {
            long id = b.nextId(), until = Backend.ms() + hours * 3600_000L;
            JSONObject p = o("id", id, "question", question, "options", new JSONArray(options),
                    "closes_at", Backend.iso(until), "closes_ms", until, "created_at", Backend.now(), "votes", new JSONObject());
            polls.add(0, p);
            everyone("title", "Voting baru", "body", question, "target_kind", "poll", "target_id", id,
                    "href", "#announcements?focus=poll-" + id);
            return p;
        }
    }

    /** Bans a gamertag (its user, when known, too); until 0 = permanent. Logged in the moderation channel. */
    public JSONObject ban(User u, String gamertag, String reason, String durationLabel, long until) {
        synchronized (b) {
            JSONObject p = b.game.player(gamertag);
            JSONObject ban = o("id", b.nextId(), "user_id", u == null ? null : u.id, "gamertag", gamertag,
                    "discord_username", p == null ? null : p.opt("discord_name"), "reason", reason,
                    "duration_label", durationLabel, "expires_at", until > 0 ? Backend.iso(until) : null,
                    "expires_ms", until > 0 ? until : null, "active", true, "banned_at", Backend.now());
            bans.add(0, ban);
            moderation.add(0, o("id", b.nextId(), "action", "ban", "gamertag", gamertag, "reason", reason,
                    "created_at", Backend.now()));
            if (u != null) {
                u.status = "banned";
                b.notify(u.id, o("title", "Akses world diban", "body", reason, "href", "#appeals?focus=ban-" + ban.optLong("id")));
            }
            b.change();
            return ban;
        }
    }

    /** Lifts a ban; its user is a member again once no other ban holds. */
    public void unban(JSONObject ban, String reason) {
        synchronized (b) {
            put(ban, "active", false, "unban_reason", reason);
            moderation.add(0, o("id", b.nextId(), "action", "unban", "gamertag", ban.optString("gamertag"),
                    "reason", reason, "created_at", Backend.now()));
            User u = b.users.get(ban.optLong("user_id"));
            if (u != null && "banned".equals(u.status) && active(u).length() == 0) {
                u.status = "approved";
                b.notify(u.id, o("title", "Ban dicabut", "body", reason, "href", "#join"));
            }
            b.change();
        }
    }

    /** The owner's decision on a world application: approved puts the gamertag on the allow-list. */
    public void decide(JSONObject app, boolean approve, String reason) {
        synchronized (b) {
            String gt = app.optString("gamertag");
            put(app, "status", approve ? "approved" : "rejected", "reason", reason == null || reason.isEmpty() ? null : reason);
            b.game.run(approve ? "approve_world" : "reject_world", "brine-world:" + app.optLong("id"), o("gamertag", gt));
            User u = b.users.get(app.optLong("user_id"));
            if (u == null) return;
            if (approve) {
                JSONObject p = b.game.player(gt);
                member(u, p != null ? p : b.game.addPlayer(gt, null, null, null), "Pendaftaran world diterima",
                        "Gamertag " + gt + " sudah masuk allow-list. Sampai jumpa di world!");
            } else {
                u.status = "rejected";
                b.notify(u.id, o("title", "Pendaftaran world ditolak",
                        "body", reason == null || reason.isEmpty() ? "Pengajuanmu belum diterima." : reason,
                        "target_kind", "world", "href", "#join"));
            }
        }
    }

    /** The user becomes a member playing as that allow-listed player (a former holder loses it). */
    void member(User u, JSONObject p, String title, String body) {
        User old = b.users.get(p.optLong("user_id"));
        if (old != null && old != u && old.gamertag.equalsIgnoreCase(p.optString("gamertag"))) {
            old.gamertag = "";
            old.status = "unregistered";
        }
        for (JSONObject q : b.game.players) if (q.optLong("user_id") == u.id) q.remove("user_id");
        put(p, "user_id", u.id);
        u.gamertag = p.optString("gamertag");
        u.status = "approved";
        claims.remove(u.id);
        b.notify(u.id, o("title", title, "body", body, "target_kind", "world", "href", "#join"));
    }

    /** A public chat message from that user (what another member's app sends). */
    public JSONObject say(User u, String body) {
        synchronized (b) {
            JSONObject m = o("id", b.nextId(), "user_id", u.id, "body", body, "created_at", Backend.now(),
                    "created_ms", Backend.ms(), "deleted", false);
            chat.add(m);
            b.change();
            return m;
        }
    }

    /** That user has read public chat up to this message id. */
    public void seen(User u, long id) {
        synchronized (b) {
            long last = 0;
            for (JSONObject m : chat) last = Math.max(last, m.optLong("id"));
            JSONObject was = reads.get(u.id);
            long at = Math.max(was == null ? 0 : was.optLong("last_id"), Math.min(id, last));
            reads.put(u.id, o("last_id", at, "seen_at", Backend.now()));
            if (was == null || was.optLong("last_id") != at) b.change();
        }
    }

    /** A notification {title, body, target_kind, ...} to every user. */
    private void everyone(Object... n) {
        for (User u : new ArrayList<>(b.users.values())) b.notify(u.id, o(n));
    }

    private void owners(Object... n) {
        for (User u : new ArrayList<>(b.users.values())) if (u.owner()) b.notify(u.id, o(n));
    }

    /** The user's bans still in force (expired ones are lifted first). */
    private JSONArray active(User u) {
        JSONArray out = new JSONArray();
        for (JSONObject ban : bans)
            if (ban.optBoolean("active") && (ban.optLong("user_id") == u.id
                    || !u.gamertag.isEmpty() && u.gamertag.equalsIgnoreCase(ban.optString("gamertag")))) out.put(ban);
        return out;
    }

    private void sweep() {
        for (JSONObject ban : new ArrayList<>(bans))
            if (ban.optBoolean("active") && ban.has("expires_ms") && ban.optLong("expires_ms") < Backend.ms())
                unban(ban, "Masa ban sudah berakhir.");
    }

    // ---------------------------------------------------------------- endpoints

    private void routes() {
        b.boot.add(this::boot);

        b.route("POST", "/api/vote", r -> {
            User u = r.me();
            JSONObject p = find(polls, r.num("poll_id"));
            if (p == null) throw new Fail(404, "Voting tidak ditemukan.");
            if (p.optLong("closes_ms") <= Backend.ms()) throw new Fail(400, "Voting sudah ditutup.");
            if (!"approved".equals(u.status) && !u.owner()) throw new Fail(403, "Hanya anggota server yang bisa memberi suara.");
            JSONObject votes = p.getJSONObject("votes");
            if (votes.has(String.valueOf(u.id))) throw new Fail(409, "Kamu sudah memberi suara di voting ini.");
            int i = r.body.optInt("option_index", -1);
            if (!r.body.has("option_index") || i < 0 || i >= p.getJSONArray("options").length())
                throw new Fail(400, "Pilihan tidak valid.");
            put(votes, String.valueOf(u.id), i);
            b.change();
            return o("ok", true);
        });

        // ---------------------------------------------------------------- join the world

        b.route("POST", "/api/world/lookup", r -> {
            User u = r.me();
            String gt = gamertag(r);
            JSONObject p = b.game.player(gt);
            if (p == null) return o("existing", false, "core_claim", false);
            long holder = p.optLong("user_id");
            if (!p.has("discord_name") && holder == 0) {
                claims.put(u.id, p.optString("gamertag"));
                return o("core_claim", true, "gamertag", p.optString("gamertag"), "xbox", true);
            }
            return o("existing", true, "core_claim", false, "gamertag", p.optString("gamertag"),
                    "discord_name", p.optString("discord_name"), "already_linked", holder != 0 && holder != u.id,
                    "requires_owner", !p.has("discord_id"));
        });

        b.route("POST", "/api/world/apply", r -> {
            User u = joining(r);
            String gt = gamertag(r);
            for (JSONObject a : applications)
                if ("pending".equals(a.optString("status")) && a.optString("gamertag").equalsIgnoreCase(gt))
                    throw new Fail(409, "Gamertag ini sedang diajukan akun lain.");
            JSONObject p = b.game.player(gt);
            if (p != null) gt = p.optString("gamertag");
            long id = b.nextId();
            applications.add(0, o("id", id, "user_id", u.id, "username", u.username, "gamertag", gt,
                    "kind", p == null ? "new" : "link", "status", "pending", "discord_username", u.extra.opt("discord"),
                    "requested_at", Backend.now()));
            u.status = "pending";
            b.game.run("request_world", "brine-world:" + id, o("gamertag", gt));
            owners("title", "Pendaftaran world baru", "body", u.display_name + " mengajukan gamertag " + gt + ".",
                    "target_kind", "world", "target_id", id, "href", "#owner?tab=requests&focus=world-" + id);
            b.change();
            return o("ok", true);
        });

        b.route("POST", "/api/world/link", r -> {
            User u = joining(r);
            JSONObject p = b.game.player(gamertag(r));
            if (p == null || !p.has("discord_id"))
                throw new Fail(400, "Gamertag ini belum tertaut ke akun Discord. Ajukan melalui owner.");
            String gt = p.optString("gamertag");
            links.add(0, o("id", b.nextId(), "user_id", u.id, "gamertag", gt, "discord_username", p.optString("discord_name"),
                    "status", "awaiting_discord", "created_at", Backend.now()));
            b.game.run("link_account", "player:" + gt.toLowerCase(Locale.ROOT), o("discord", p.optString("discord_name")));
            b.change();
            return o("ok", true);
        });

        b.route("POST", "/api/core/claim/start", r -> {
            User u = r.me();
            if ("banned".equals(u.status)) throw new Fail(403, BANNED);
            JSONObject p = b.game.player(r.str("gamertag"));
            if (p != null && p.optLong("user_id") == u.id) {
                if (!"approved".equals(u.status) && !"banned".equals(u.status)) member(u, p, "Gamertag terverifikasi", "Kamu sudah anggota.");
                return o("already", true);
            }
            if (p == null || p.has("discord_name") || p.optLong("user_id") != 0)
                throw new Fail(400, "Gamertag ini tidak bisa diklaim dengan kode. Cari lagi di Join Server.");
            String gt = p.optString("gamertag");
            b.game.coreCode(gt);
            claims.put(u.id, gt);
            return o("already", false, "mode", Boolean.TRUE.equals(p.opt("online")) ? "chat" : "join");
        });

        b.route("POST", "/api/core/claim/verify", r -> {
            User u = r.me();
            String gt = claims.get(u.id), c = r.str("code").trim();
            if (gt == null) throw new Fail(400, "Tekan Kirim kode dulu.");
            if (!c.matches("\\d{6}")) throw new Fail(400, "Masukkan 6 digit kode.");
            String e = b.codes.check("core-claim", gt, c);
            if (e != null) throw new Fail(400, e);
            claimed(u, gt);
            return o("ok", true);
        });

        b.route("POST", "/api/xbox/start", r -> {
            User u = r.me();
            if ("banned".equals(u.status)) throw new Fail(403, BANNED);
            if (claims.get(u.id) == null) throw new Fail(400, "Cari gamertag-mu dulu di Join Server.");
            String state = Backend.token();
            xbox.put(state, u.id);
            // The link goes to this backend's own /xbox/signin page, not to Microsoft's sign-in,
            // so no Microsoft or Xbox account takes part in the claim.
            return o("url", b.url() + "/xbox/signin?state=" + state);
        });

        // The sign-in stand-in page: the user "signs in with Microsoft" as the Xbox account of a gamertag.
        b.route("GET", "/xbox/signin", r -> {
            Long uid = xbox.get(r.query("state"));
            String gt = uid == null ? null : claims.get(uid);
            if (gt == null) return page("Tautan masuk ini sudah tidak berlaku. Ulangi dari aplikasi.");
            return page("<form action=\"/xbox/signin/done\"><input type=\"hidden\" name=\"state\" value=\""
                    + r.query("state") + "\"><p>Gamertag akun Xbox:</p><input name=\"gamertag\" value=\"" + html(gt)
                    + "\"><button>Masuk</button></form>");
        });

        b.route("GET", "/xbox/signin/done", r -> {
            Long uid = xbox.remove(r.query("state"));
            String gt = uid == null ? null : claims.get(uid);
            if (gt == null) return page("Tautan masuk ini sudah tidak berlaku. Ulangi dari aplikasi.");
            // The only check is that the typed gamertag equals the claimed one, ignoring case and
            // surrounding spaces, and the form is pre-filled with it, so sending it unchanged
            // always succeeds. A real Microsoft sign-in instead authenticates the account with its
            // own credentials and returns that account's gamertag rather than taking one from a
            // form.
            if (!gt.equalsIgnoreCase(r.query("gamertag").trim()))
                return page("Akun Xbox ini bukan milik " + html(gt) + ". Masuk dengan akun Microsoft yang dipakai di Minecraft.");
            claimed(b.users.get(uid), gt);
            return page("Berhasil. Gamertag " + html(gt) + " terverifikasi. Kembali ke aplikasi Vertas Play.");
        });

        b.route("POST", "/api/account/gamertag/request", r -> {
            User u = r.me();
            if (u.email.isEmpty()) throw new Fail(400, "Tambahkan email dulu.");
            if (!"approved".equals(u.status)) throw new Fail(403, "Hanya anggota server yang bisa mengganti gamertag.");
            String gt = gamertag(r);
            if (!u.password.equals(r.str("password"))) throw new Fail(400, "Kata sandi salah.");
            if (gt.equals(u.gamertag)) throw new Fail(400, "Gamertag baru sama dengan yang sekarang.");
            JSONObject p = b.game.player(gt);
            if (p != null && p.optLong("user_id") != u.id) throw new Fail(409, "Gamertag ini sudah dipakai pemain lain.");
            if (Backend.ms() - u.extra.optLong("gamertag_changed", -RENAME_MS) < RENAME_MS)
                throw new Fail(429, "Gamertag hanya bisa diganti sekali dalam 7 hari.");
            b.codes.send("gamertag", u.email);
            renames.put(u.id, gt);
            return o("ok", true, "resend_in", Codes.RESEND);
        });

        b.route("POST", "/api/account/gamertag/verify", r -> {
            User u = r.me();
            String gt = renames.get(u.id), c = r.str("code").trim();
            if (gt == null) throw new Fail(400, "Minta kode dulu.");
            if (!c.matches("\\d{6}")) throw new Fail(400, "Masukkan 6 digit kode.");
            String e = b.codes.check("gamertag", u.email, c);
            if (e != null) throw new Fail(400, e);
            renames.remove(u.id);
            JSONObject p = b.game.player(u.gamertag);
            b.game.run("change_gamertag", "player:" + u.gamertag.toLowerCase(Locale.ROOT), o("from", u.gamertag, "to", gt));
            if (p != null) put(p, "gamertag", gt);
            u.gamertag = gt;
            put(u.extra, "gamertag_changed", Backend.ms());
            b.notify(u.id, o("title", "Gamertag diganti", "body", "Gamertag-mu sekarang " + gt + ".", "href", "#join"));
            return o("ok", true);
        });

        // ---------------------------------------------------------------- players

        b.route("GET", "/api/players", r -> {
            r.me();
            List<JSONObject> on = new ArrayList<>(), off = new ArrayList<>();
            for (JSONObject p : b.game.players) {
                if (!p.optBoolean("allowlisted")) continue;
                User u = b.users.get(p.optLong("user_id"));
                JSONObject row = o("gamertag", p.optString("gamertag"), "user", u == null ? new JSONObject() : u.json(),
                        "online", b.game.live ? p.opt("online") : null);
                (Boolean.TRUE.equals(row.opt("online")) ? on : off).add(row);
            }
            on.addAll(off);
            return o("available", b.game.live, "items", new JSONArray(on));
        });

        // ---------------------------------------------------------------- public chat

        b.route("GET", "/api/community/messages", r -> {
            r.me();
            JSONArray items = new JSONArray(), readers = new JSONArray();
            List<JSONObject> live = new ArrayList<>();
            for (JSONObject m : chat) if (!m.optBoolean("deleted")) live.add(m);
            for (JSONObject m : live.subList(Math.max(0, live.size() - 300), live.size())) items.put(message(m));
            for (Map.Entry<Long, JSONObject> e : reads.entrySet()) {
                User u = b.users.get(e.getKey());
                if (u != null) readers.put(o("id", u.id, "name", u.display_name, "avatar", u.avatar,
                        "last_id", e.getValue().optLong("last_id"), "seen_at", e.getValue().optString("seen_at")));
            }
            JSONObject pin = find(chat, pinned);
            Object pj = JSONObject.NULL;
            if (pin != null && !pin.optBoolean("deleted")) {
                User s = b.users.get(pin.optLong("user_id"));
                pj = o("id", pinned, "sender_id", pin.optLong("user_id"), "sender", s == null ? "" : s.display_name,
                        "body", pin.optString("body"));
            }
            return o("items", items, "pinned", pj, "readers", readers);
        });

        b.route("POST", "/api/community/send", r -> {
            User u = r.me();
            if ("banned".equals(u.status)) throw new Fail(403, "Akunmu sedang diban dari chat publik.");
            say(u, text(r));
            return o("ok", true);
        });

        b.route("POST", "/api/community/edit", r -> {
            User u = r.me();
            JSONObject m = live(r.num("id"));
            if (m.optLong("user_id") != u.id) throw new Fail(403, "Hanya pesanmu sendiri yang bisa diedit.");
            if (Backend.ms() - m.optLong("created_ms") > EDIT_MS) throw new Fail(400, "Pesan lebih dari 24 jam tidak bisa diedit lagi.");
            put(m, "body", text(r), "edited_at", Backend.now());
            b.change();
            return o("ok", true);
        });

        b.route("POST", "/api/community/delete", r -> {
            User u = r.me();
            JSONObject m = live(r.num("id"));
            if (m.optLong("user_id") != u.id && !u.owner()) throw new Fail(403, "Kamu hanya bisa menghapus pesanmu sendiri.");
            put(m, "deleted", true);
            if (pinned == m.optLong("id")) pinned = 0;
            b.change();
            return o("ok", true);
        });

        b.route("POST", "/api/community/pin", r -> {
            r.owner();
            long id = r.num("id");
            if (id != 0) live(id);
            pinned = id;
            b.change();
            return o("ok", true);
        });

        b.route("POST", "/api/community/seen", r -> {
            seen(r.me(), r.num("id"));
            return o("ok", true);
        });

        // ---------------------------------------------------------------- reports

        b.route("GET", "/api/reports", r -> {
            User u = r.me();
            JSONArray items = new JSONArray();
            for (JSONObject p : reports)
                if (p.optLong("reporter_id") == u.id && !p.optBoolean("hidden"))
                    items.put(copy(p, "id", "gamertag", "status", "reason", "evidence", "admin_reason", "created_at"));
            return o("items", items);
        });

        b.route("POST", "/api/reports/create", r -> {
            User u = r.me();
            String gt = r.str("gamertag").trim(), why = r.str("reason").trim();
            if (!gt.matches(GT)) throw new Fail(400, "Periksa ejaan gamertag terlapor, 3–32 karakter.");
            if (why.length() < 15 || why.length() > 2000) throw new Fail(400, "Keterangan laporan harus 15–2000 karakter.");
            if (gt.equalsIgnoreCase(u.gamertag)) throw new Fail(400, "Kamu tidak bisa melaporkan dirimu sendiri.");
            JSONArray ids = r.body.optJSONArray("attachments");
            if (ids == null || ids.length() == 0) throw new Fail(400, "Lampirkan minimal satu bukti.");
            if (ids.length() > 3) throw new Fail(400, "Maksimal 3 file bukti.");
            JSONArray ev = AccountApi.attach(b, u, ids);
            JSONObject p = b.game.player(gt);
            long id = b.nextId();
            reports.add(0, o("id", id, "reporter_id", u.id, "reporter", u.username, "gamertag",
                    p == null ? gt : p.optString("gamertag"), "status", "pending", "reason", why, "evidence", ev,
                    "canonical", true, "hidden", false, "created_at", Backend.now()));
            b.game.run("create_report", "brine-report:" + id, o("gamertag", gt));
            owners("title", "Laporan baru", "body", u.display_name + " melaporkan " + gt + ".", "target_kind", "report",
                    "target_id", id, "href", "#owner?tab=reports");
            return o("ok", true);
        });

        b.route("POST", "/api/reports/hide", r -> {
            User u = r.me();
            JSONArray ids = r.body.optJSONArray("ids");
            if (ids == null || ids.length() == 0) throw new Fail(400, "Pilih laporan dulu.");
            for (int i = 0; i < ids.length(); i++)
                for (JSONObject p : reports)
                    if (p.optLong("reporter_id") == u.id && p.optString("id").equals(ids.optString(i))) put(p, "hidden", true);
            return o("ok", true);
        });

        // ---------------------------------------------------------------- donations

        b.route("GET", "/api/donations", r -> {
            User u = r.me();
            b.billing.sweep();
            JSONArray items = new JSONArray();
            for (JSONObject d : b.billing.donations)
                if (d.optLong("user_id") == u.id) items.put(copy(d, "id", "amount", "status", "order_id", "environment",
                        "qr_url", "expires_at", "paid_at", "created_at"));
            return o("items", items, "options", b.site.optJSONObject("donation_options"));
        });

        b.route("POST", "/api/donations/create", r -> {
            User u = r.me();
            JSONObject opt = b.site.optJSONObject("donation_options");
            if (!opt.optBoolean("available")) throw new Fail(503, "Layanan QRIS belum tersedia. Coba lagi nanti.");
            if (!r.body.optBoolean("confirmed")) throw new Fail(400, "Konfirmasi donasi dulu.");
            long min = opt.optLong("minimum"), max = opt.optLong("maximum");
            Object a = r.body.opt("amount");
            if (!(a instanceof Number) || ((Number) a).longValue() < min || ((Number) a).longValue() > max
                    || ((Number) a).doubleValue() != ((Number) a).longValue())
                throw new Fail(400, "Nominal donasi harus " + rupiah(min) + " sampai " + rupiah(max) + ".");
            b.billing.sweep();
            for (JSONObject d : b.billing.donations)
                if (d.optLong("user_id") == u.id && "pending".equals(d.optString("status")))
                    throw new Fail(409, "Masih ada transaksi donasi yang aktif. Bayar atau tunggu sampai kedaluwarsa.");
            JSONObject d = b.billing.create(u, ((Number) a).longValue());
            b.game.run("create_donation", "donation:" + d.optLong("id"), o("amount", d.optLong("amount"), "order_id", d.optString("order_id")));
            return o("ok", true, "id", d.optLong("id"));
        });

        b.route("POST", "/api/donations/check", r -> {
            User u = r.me();
            b.billing.sweep();
            JSONObject d = find(b.billing.donations, r.num("id"));
            if (d == null || d.optLong("user_id") != u.id) throw new Fail(404, "Transaksi donasi tidak ditemukan.");
            b.game.run("check_donation", "donation:" + d.optLong("id"), o("order_id", d.optString("order_id")));
            return o("ok", true, "status", d.optString("status"));
        });
    }

    /** The community keys of {@code GET /api/bootstrap}. */
    private void boot(Req r, JSONObject j) throws Exception {
        sweep();
        long now = Backend.ms();
        JSONArray ann = new JSONArray(), ps = new JSONArray();
        for (JSONObject a : announcements)
            if (a.optLong("expires_ms") > now) ann.put(copy(a, "id", "kind", "title", "body", "image_url", "created_at", "expires_at"));
        for (JSONObject p : polls) {
            int n = p.getJSONArray("options").length(), total = 0;
            int[] counts = new int[n];
            JSONObject votes = p.getJSONObject("votes");
            for (String k : votes.keySet()) {
                counts[votes.getInt(k)]++;
                total++;
            }
            JSONArray cs = new JSONArray();
            for (int c : counts) cs.put(c);
            Object mine = r.user == null ? null : votes.opt(String.valueOf(r.user.id));
            ps.put(o("id", p.optLong("id"), "question", p.optString("question"), "options", p.getJSONArray("options"),
                    "counts", cs, "total", total, "open", p.optLong("closes_ms") > now, "closes_at", p.optString("closes_at"),
                    "my_vote", mine == null ? JSONObject.NULL : mine));
        }
        int on = 0, total = 0;
        JSONArray playing = new JSONArray(), mini = new JSONArray();
        for (JSONObject p : b.game.players) {
            if (!p.optBoolean("allowlisted")) continue;
            total++;
            if (!Boolean.TRUE.equals(p.opt("online"))) continue;
            on++;
            ("minigame".equals(p.optString("server")) ? mini : playing).put(p.optString("gamertag"));
        }
        put(j, "announcements", ann, "polls", ps, "moderation", new JSONArray(moderation),
                "stats", o("available", b.game.live, "online", b.game.live ? on : 0, "offline", b.game.live ? total - on : 0, "total", total),
                "online", o("survival", o("players", playing), "minigame", o("players", mini)));
        User u = r.user;
        if (u == null) return;
        JSONObject m = j.optJSONObject("membership");
        if (m == null) put(j, "membership", m = o("status", u.status));
        put(m, "status", u.status);
        for (JSONObject l : links)
            if (l.optLong("user_id") == u.id) {
                put(m, "account_link", copy(l, "status", "gamertag", "message"));
                break;
            }
        for (JSONObject a : applications)
            if (a.optLong("user_id") == u.id) {
                put(m, "application", copy(a, "status", "gamertag", "reason"));
                break;
            }
        JSONArray mine = new JSONArray();
        for (JSONObject ban : bans)
            if (ban.optLong("user_id") == u.id || !u.gamertag.isEmpty() && u.gamertag.equalsIgnoreCase(ban.optString("gamertag")))
                mine.put(copy(ban, "id", "active", "gamertag", "discord_username", "reason", "unban_reason",
                        "duration_label", "expires_at", "banned_at"));
        put(m, "bans", mine);
    }

    // ---------------------------------------------------------------- helpers

    /** Core claim or Xbox sign-in proved the gamertag: the user plays as that allow-listed player. */
    private void claimed(User u, String gt) {
        JSONObject p = b.game.player(gt);
        if (p == null || p.optLong("user_id") != 0 && p.optLong("user_id") != u.id)
            throw new Fail(409, "Gamertag ini baru saja dipakai akun lain.");
        b.game.run("link_account", "player:" + gt.toLowerCase(Locale.ROOT), o("user", u.username));
        member(u, p, "Gamertag terverifikasi", "Gamertag " + gt + " sekarang milik akunmu.");
    }

    /** The consenting user who may apply or link now. */
    private User joining(Req r) {
        User u = r.me();
        if (!r.body.optBoolean("accepted")) throw new Fail(400, "Centang persetujuan peraturan server dulu.");
        if (!r.body.optBoolean("confirmed")) throw new Fail(400, "Konfirmasi gamertag dulu.");
        if (!r.str("rules_version").equals(b.site.optString("rules_version")))
            throw new Fail(400, "Peraturan server sudah berubah. Buka Peraturan Server, lalu coba lagi.");
        if ("banned".equals(u.status)) throw new Fail(403, BANNED);
        if ("approved".equals(u.status)) throw new Fail(409, MEMBER);
        if ("pending".equals(u.status)) throw new Fail(409, PENDING);
        return u;
    }

    /** The body's gamertag in the form every screen checks. */
    private static String gamertag(Req r) {
        String g = r.str("gamertag");
        if (!g.matches(GT) || g.contains("  ") || !g.trim().equals(g)) throw new Fail(400, "Periksa ejaan gamertag, 3–32 karakter.");
        return g;
    }

    private static String text(Req r) {
        String s = r.str("body").trim();
        if (s.isEmpty()) throw new Fail(400, "Pesan kosong.");
        if (s.length() > 2000) throw new Fail(400, "Pesan terlalu panjang (maks. 2000 karakter).");
        return s;
    }

    private JSONObject live(long id) {
        JSONObject m = find(chat, id);
        if (m == null || m.optBoolean("deleted")) throw new Fail(404, "Pesan tidak ditemukan.");
        return m;
    }

    private JSONObject message(JSONObject m) {
        User s = b.users.get(m.optLong("user_id"));
        JSONObject j = s == null ? o("username", "", "display_name", "Pengguna", "avatar", "", "role", "member") : s.json();
        return put(j, "id", m.optLong("id"), "user_id", m.optLong("user_id"), "body", m.optString("body"),
                "created_at", m.optString("created_at"), "edited_at", m.opt("edited_at"));
    }

    static JSONObject find(List<JSONObject> list, long id) {
        for (JSONObject x : list) if (id != 0 && x.optLong("id") == id) return x;
        return null;
    }

    /** A copy with only those keys (absent ones stay absent). */
    static JSONObject copy(JSONObject src, String... keys) {
        JSONObject j = new JSONObject();
        for (String k : keys) put(j, k, src.isNull(k) ? null : src.opt(k));
        return j;
    }

    static String rupiah(long n) {
        return "Rp" + NumberFormat.getIntegerInstance(new Locale("id", "ID")).format(n);
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static Raw page(String body) {
        return new Raw(("<!doctype html><html><head><meta charset=\"utf-8\"><title>Masuk dengan Xbox</title></head>"
                + "<body><h1>Microsoft (stand-in)</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8),
                "text/html; charset=utf-8");
    }
}
