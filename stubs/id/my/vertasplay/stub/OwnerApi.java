/*
 * Stand-in for the community backend's owner panel endpoints (/api/owner*, /api/announcements/*) and the
 * member's ban appeals (/api/appeals, /api/appeals/create). Only the owner passes /api/owner* and
 * /api/announcements/* (403 for anyone else). Decisions act on the community data (CommunityApi's public
 * lists, GameServer.players/commands); what Brine or the game server would run is recorded by GameServer.
 */
package id.my.vertasplay.stub;

import static id.my.vertasplay.stub.Backend.o;
import static id.my.vertasplay.stub.Backend.put;

import id.my.vertasplay.stub.Backend.Fail;
import id.my.vertasplay.stub.Backend.Req;
import id.my.vertasplay.stub.Backend.User;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OwnerApi {

    static final String REASON = "Isi alasan keputusan 5–1200 karakter.";
    static final List<String> IMAGES = List.of("image/jpeg", "image/png", "image/webp", "image/gif");
    /** The give catalog Brine offers: {id, name}. */
    static final String[][] CATALOG = {
            {"minecraft:oak_log", "Oak Log"}, {"minecraft:spruce_log", "Spruce Log"}, {"minecraft:cobblestone", "Cobblestone"},
            {"minecraft:torch", "Torch"}, {"minecraft:bread", "Bread"}, {"minecraft:cooked_beef", "Steak"},
            {"minecraft:iron_ingot", "Iron Ingot"}, {"minecraft:gold_ingot", "Gold Ingot"}, {"minecraft:diamond", "Diamond"},
            {"minecraft:emerald", "Emerald"}, {"minecraft:diamond_sword", "Diamond Sword"},
            {"minecraft:diamond_pickaxe", "Diamond Pickaxe"}, {"minecraft:iron_sword", "Iron Sword"},
            {"minecraft:bow", "Bow"}, {"minecraft:arrow", "Arrow"}, {"minecraft:ender_pearl", "Ender Pearl"},
            {"minecraft:golden_apple", "Golden Apple"}, {"minecraft:shulker_box", "Shulker Box"}};

    final Backend b;
    /**
     * Ban appeals, newest first: {id, ban_id, user_id, gamertag, status (pending|accepted|rejected), ban_reason,
     * appeal_reason, evidence[], admin_reason?, decision_evidence[], canonical, created_at}.
     */
    public final List<JSONObject> appeals = new ArrayList<>();
    /** Give batches, newest first: {gamertag, status, lines[{item, amount}], created_at}. */
    public final List<JSONObject> batches = new ArrayList<>();
    /** Whether Brine's give connector runs (false: carts are saved as drafts). */
    public boolean giveLive = true;

    private OwnerApi(Backend b) {
        this.b = b;
    }

    static void register(Backend b) {
        OwnerApi o = new OwnerApi(b);
        b.owner = o;
        o.routes();
    }

    /** A member's appeal of one of their bans (what the app's appeal form sends). */
    public JSONObject appeal(User u, JSONObject ban, String reason, JSONArray evidence) {
        synchronized (b) {
            long id = b.nextId();
            JSONObject a = o("id", id, "ban_id", ban.optLong("id"), "user_id", u.id, "gamertag", ban.optString("gamertag"),
                    "status", "pending", "ban_reason", ban.optString("reason"), "appeal_reason", reason,
                    "evidence", evidence, "decision_evidence", new JSONArray(), "canonical", true, "created_at", Backend.now());
            appeals.add(0, a);
            b.game.run("create_appeal", "brine-appeal:" + id, o("ban_id", ban.optLong("id")));
            for (User w : new ArrayList<>(b.users.values()))
                if (w.owner()) b.notify(w.id, o("title", "Banding baru", "body", u.display_name + " mengajukan banding.",
                        "target_kind", "appeal", "target_id", id, "href", "#owner?tab=appeals&focus=ban-" + ban.optLong("id")));
            b.change();
            return a;
        }
    }

    // ---------------------------------------------------------------- endpoints

    private void routes() {
        b.boot.add(this::boot);

        b.route("GET", "/api/appeals", r -> {
            User u = r.me();
            JSONArray items = new JSONArray();
            for (JSONObject a : appeals)
                if (a.optLong("user_id") == u.id) items.put(CommunityApi.copy(a, "id", "ban_id", "status", "ban_reason",
                        "appeal_reason", "evidence", "admin_reason", "decision_evidence", "created_at"));
            return o("items", items);
        });

        b.route("POST", "/api/appeals/create", r -> {
            User u = r.me();
            JSONObject ban = CommunityApi.find(b.community.bans, r.num("ban_id"));
            if (ban == null || !mine(u, ban)) throw new Fail(404, "Ban tidak ditemukan.");
            if (!ban.optBoolean("active")) throw new Fail(400, "Ban ini sudah tidak berlaku.");
            if (pending(ban.optLong("id")) != null) throw new Fail(409, "Bandingmu untuk ban ini masih diperiksa owner.");
            String why = r.str("reason").trim();
            if (why.length() < 10 || why.length() > 1500) throw new Fail(400, "Isi alasan banding 10–1500 karakter.");
            JSONArray ids = r.body.optJSONArray("attachments");
            if (ids == null || ids.length() == 0) throw new Fail(400, "Lampirkan bukti banding.");
            appeal(u, ban, why, AccountApi.attach(b, u, ids));
            return o("ok", true);
        });

        b.route("GET", "/api/owner", r -> {
            r.owner();
            JSONArray reqs = new JSONArray(), reps = new JSONArray(), aps = new JSONArray(), bans = new JSONArray(),
                    players = new JSONArray(), accounts = new JSONArray(), cmds = new JSONArray();
            for (JSONObject a : b.community.applications)
                reqs.put(put(CommunityApi.copy(a, "id", "gamertag", "status", "discord_username", "requested_at"),
                        "portal_user_id", a.opt("user_id")));
            for (JSONObject p : b.community.reports)
                reps.put(CommunityApi.copy(p, "id", "gamertag", "status", "reporter", "reason", "evidence",
                        "admin_reason", "created_at", "canonical"));
            for (JSONObject a : appeals)
                aps.put(CommunityApi.copy(a, "id", "ban_id", "gamertag", "status", "ban_reason", "appeal_reason",
                        "evidence", "admin_reason", "decision_evidence", "created_at", "canonical"));
            for (JSONObject x : b.community.bans)
                bans.put(CommunityApi.copy(x, "id", "active", "gamertag", "discord_username", "reason", "unban_reason",
                        "duration_label", "expires_at", "banned_at"));
            for (JSONObject p : b.game.players)
                players.put(o("gamertag", p.optString("gamertag"), "allowlisted", p.optBoolean("allowlisted"),
                        "portal_user_id", p.optLong("user_id") == 0 ? null : p.optLong("user_id"), "discord_id", p.opt("discord_id")));
            for (User u : b.users.values())
                if (!u.owner()) accounts.put(o("username", u.username, "display_name", u.display_name,
                        "gamertag", u.gamertag, "status", u.status));
            for (JSONObject c : b.game.commands)
                cmds.put(CommunityApi.copy(c, "id", "kind", "status", "resource", "error", "created_at"));
            return o("cases", o("requests", reqs, "reports", reps, "appeals", aps, "bans", bans), "players", players,
                    "accounts", accounts, "commands", cmds, "give_live", giveLive, "give_batches", new JSONArray(batches));
        });

        // ---------------------------------------------------------------- world and players

        b.route("POST", "/api/owner/decision", r -> {
            r.owner();
            String id = r.str("request_id").replace("web-", "");
            JSONObject app = CommunityApi.find(b.community.applications, id.matches("\\d+") ? Long.parseLong(id) : 0);
            if (app == null) throw new Fail(404, "Pengajuan tidak ditemukan.");
            if (!"pending".equals(app.optString("status"))) throw new Fail(409, "Pengajuan ini sudah diputuskan.");
            String d = r.str("decision");
            if (!d.equals("approve") && !d.equals("reject")) throw new Fail(400, "Keputusan tidak valid.");
            String why = r.str("reason").trim();
            if (why.length() > 1200) throw new Fail(400, "Alasan maksimal 1200 karakter.");
            b.community.decide(app, d.equals("approve"), why);
            b.change();
            return o("ok", true);
        });

        b.route("POST", "/api/owner/remove-player", r -> {
            r.owner();
            if (!r.body.optBoolean("confirmed")) throw new Fail(400, "Konfirmasi penghapusan akses dulu.");
            JSONObject p = b.game.player(r.str("gamertag"));
            if (p == null) throw new Fail(404, "Pemain tidak ada di allowlist.");
            String gt = p.optString("gamertag");
            put(p, "allowlisted", false, "online", null);
            b.game.run("remove_player", "player:" + gt.toLowerCase(Locale.ROOT), o("gamertag", gt));
            User u = b.users.get(p.optLong("user_id"));
            if (u != null && !"banned".equals(u.status)) {
                u.status = "removed";
                b.notify(u.id, o("title", "Akses world dicabut", "body", "Gamertag " + gt
                        + " dikeluarkan dari allowlist. Kamu dapat mengajukan akses kembali melalui Join World.",
                        "target_kind", "world", "href", "#join"));
            }
            b.change();
            return o("ok", true);
        });

        b.route("POST", "/api/owner/retry", r -> {
            r.owner();
            JSONObject c = CommunityApi.find(b.game.commands, r.num("command_id"));
            if (c == null) throw new Fail(404, "Tindakan tidak ditemukan.");
            if (!"failed".equals(c.optString("status"))) throw new Fail(409, "Tindakan ini tidak perlu dicoba kembali.");
            boolean down = c.optString("kind").equals(b.game.failing);
            put(c, "status", down ? "failed" : "done", "error", down ? GameServer.DOWN : null);
            b.change();
            return o("ok", true);
        });

        // ---------------------------------------------------------------- reports, bans, appeals

        b.route("POST", "/api/owner/report", r -> {
            r.owner();
            JSONObject rep = CommunityApi.find(b.community.reports, r.num("report_id"));
            if (rep == null) throw new Fail(404, "Laporan tidak ditemukan.");
            if (!"pending".equals(rep.optString("status"))) throw new Fail(409, "Laporan ini sudah diputuskan.");
            String d = r.str("decision"), why = reason(r);
            if (!d.equals("ban") && !d.equals("reject")) throw new Fail(400, "Keputusan tidak valid.");
            String gt = rep.optString("gamertag");
            if (d.equals("ban")) {
                String dur = r.str("duration").trim().toLowerCase(Locale.ROOT);
                if (!dur.matches("perm|[1-9][0-9]{0,3}[hdw]"))
                    throw new Fail(400, "Isi durasi seperti 3d, 2w, atau pilih durasi yang tersedia.");
                long n = dur.equals("perm") ? 0 : Long.parseLong(dur.substring(0, dur.length() - 1));
                char unit = dur.charAt(dur.length() - 1);
                long ms = n * (unit == 'h' ? 3600_000L : unit == 'd' ? 86_400_000L : 7 * 86_400_000L);
                String label = n == 0 ? null : n + (unit == 'h' ? " jam" : unit == 'd' ? " hari" : " minggu");
                b.community.ban(holder(gt), gt, why, label, n == 0 ? 0 : Backend.ms() + ms);
                b.game.run("ban_report", "brine-report:" + rep.optLong("id"), o("gamertag", gt, "duration", dur));
            } else {
                b.game.run("reject_report", "brine-report:" + rep.optLong("id"), o("gamertag", gt));
            }
            put(rep, "status", d.equals("ban") ? "resolved" : "rejected", "admin_reason", why);
            b.notify(rep.optLong("reporter_id"), o("title", d.equals("ban") ? "Laporan diterima" : "Laporan ditolak",
                    "body", why, "target_kind", "report", "target_id", rep.optLong("id"), "href", "#report"));
            b.change();
            return o("ok", true);
        });

        b.route("POST", "/api/owner/appeal", r -> decideBan(r, true));
        b.route("POST", "/api/owner/ban", r -> decideBan(r, false));

        // ---------------------------------------------------------------- announcements and polls

        b.route("POST", "/api/announcements/upload", r -> {
            r.owner();
            Backend.Part p = r.file();
            if (!IMAGES.contains(p.mime)) throw new Fail(400, "Pilih gambar JPG, PNG, WebP atau GIF.");
            if (p.data.length > 5 * 1024 * 1024) throw new Fail(400, "Gambar melebihi 5 MB.");
            JSONObject f = b.storeFile(p.data, p.name, p.mime);
            put(f, "announcement", true);
            return o("id", f.optString("id"), "url", f.optString("url"));
        });

        b.route("POST", "/api/announcements/remove", r -> {
            r.owner();
            JSONObject f = image(r.str("id"));
            if (f != null && !f.optBoolean("used")) b.files.remove(r.str("id"));
            return o("ok", true);
        });

        b.route("POST", "/api/owner/announcement", r -> {
            r.owner();
            String title = r.str("title").trim(), body = r.str("body").trim(), kind = r.str("kind");
            if (title.isEmpty() || title.length() > 120 || body.isEmpty() || body.length() > 3000
                    || !kind.equals("announcement") && !kind.equals("maintenance"))
                throw new Fail(400, "Isi judul, kategori dan pengumuman yang valid.");
            String url = null;
            if (!r.str("image_id").isEmpty()) {
                JSONObject f = image(r.str("image_id"));
                if (f == null) throw new Fail(400, "Gambar tidak ditemukan. Unggah ulang.");
                put(f, "used", true);
                url = f.optString("url");
            }
            JSONObject a = b.community.announce(kind, title, body, url);
            b.game.run("announce", "announcement:" + a.optLong("id"), o("title", title));
            return o("ok", true, "id", a.optLong("id"));
        });

        b.route("POST", "/api/owner/poll", r -> {
            r.owner();
            String q = r.str("question").trim();
            JSONArray opts = r.body.optJSONArray("options");
            List<String> list = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (int i = 0; opts != null && i < opts.length(); i++) {
                String s = opts.optString(i).trim();
                if (s.isEmpty() || s.length() > 100 || !seen.add(s.toLowerCase(Locale.ROOT)))
                    throw new Fail(400, "Pilihan voting harus berbeda dan tidak kosong.");
                list.add(s);
            }
            Object h = r.body.opt("hours");
            if (q.length() < 8 || q.length() > 200 || list.size() < 2 || list.size() > 6 || !(h instanceof Integer)
                    || (Integer) h < 1 || (Integer) h > 720)
                throw new Fail(400, "Isi pertanyaan (min 8 karakter), 2–6 pilihan, dan durasi 1–720 jam.");
            return o("ok", true, "id", b.community.poll(q, list, (Integer) h).optLong("id"));
        });

        // ---------------------------------------------------------------- give items

        b.route("GET", "/api/owner/give-catalog", r -> {
            r.owner();
            JSONArray items = new JSONArray();
            for (String[] c : CATALOG) items.put(o("id", c[0], "name", c[1]));
            return o("items", items);
        });

        b.route("POST", "/api/owner/give-batch", r -> {
            r.owner();
            JSONArray gts = r.body.optJSONArray("gamertags"), items = r.body.optJSONArray("items");
            Set<String> seen = new HashSet<>();
            for (int i = 0; gts != null && i < gts.length(); i++)
                if (!gts.optString(i).matches(CommunityApi.GT) || !seen.add(gts.optString(i).toLowerCase(Locale.ROOT)))
                    gts = null;
            if (gts == null || gts.length() < 1 || gts.length() > 10)
                throw new Fail(400, "Isi 1–10 gamertag unik, dipisahkan koma.");
            if (items == null || items.length() == 0) throw new Fail(400, "Keranjang masih kosong.");
            if (items.length() > 48) throw new Fail(400, "Maksimal 48 jenis item.");
            JSONArray lines = new JSONArray();
            Set<String> kinds = new HashSet<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                String id = it == null ? "" : it.optString("item");
                int n = it == null ? 0 : it.optInt("amount");
                if (!catalog(id) || !kinds.add(id)) throw new Fail(400, "Item tidak ada di katalog: " + id);
                if (n < 1 || n > 64) throw new Fail(400, "Maksimal 64 per jenis item.");
                lines.put(o("item", id, "amount", n));
            }
            String status = giveLive ? "queued" : "awaiting_give_connector";
            for (int i = 0; i < gts.length(); i++) {
                String gt = gts.optString(i);
                batches.add(0, o("gamertag", gt, "status", status, "lines", lines, "created_at", Backend.now()));
                if (giveLive) b.game.run("give_items", "player:" + gt.toLowerCase(Locale.ROOT), o("lines", lines));
            }
            b.change();
            return o("ok", true, "status", status);
        });

        // ---------------------------------------------------------------- content settings

        b.route("POST", "/api/owner/settings", r -> {
            r.owner();
            JSONArray menus = r.body.optJSONArray("phone_menus"), clean = new JSONArray();
            if (menus != null && menus.length() > 50) throw new Fail(400, "Maksimal 50 menu Panel.");
            for (int i = 0; menus != null && i < menus.length(); i++) {
                JSONObject m = menus.optJSONObject(i);
                if (m == null || m.optString("label").trim().isEmpty())
                    throw new Fail(400, "Tulis setiap menu dengan format Nama menu | Penjelasan.");
                clean.put(o("label", m.optString("label").trim(), "body", m.optString("body").trim()));
            }
            for (String k : new String[] {"discord_url", "voice_windows_url", "voice_android_url", "donation_url"}) {
                String u = r.str(k).trim();
                if (!u.isEmpty() && !u.matches("https?://\\S+")) throw new Fail(400, "Tautan harus diawali https://");
            }
            JSONObject c = b.site.getJSONObject("content");
            for (String k : new String[] {"phone_intro", "claim_guide", "tablist_guide", "voice_windows_url",
                    "voice_android_url", "voice_note", "donation_url", "donation_note"}) {
                String v = k.endsWith("_url") ? r.str(k).trim() : r.str(k);
                if (v.length() > 12_000) throw new Fail(400, "Isian terlalu panjang (maks. 12000 karakter).");
                put(c, k, v);
            }
            put(c, "phone_menus", clean);
            put(b.site, "discord_url", r.str("discord_url").trim());
            b.change();
            return o("ok", true);
        });
    }

    /** The owner's decision on a ban: an appeal accepted or rejected, or a direct unban. */
    private JSONObject decideBan(Req r, boolean viaAppeal) {
        User me = r.owner();
        JSONObject ban = CommunityApi.find(b.community.bans, r.num("ban_id")), a = null;
        if (ban == null) throw new Fail(404, "Ban tidak ditemukan.");
        if (viaAppeal) {
            a = CommunityApi.find(appeals, r.num("appeal_id"));
            if (a == null || a.optLong("ban_id") != ban.optLong("id")) throw new Fail(404, "Banding tidak ditemukan.");
            if (!"pending".equals(a.optString("status"))) throw new Fail(409, "Banding ini sudah diputuskan.");
        }
        String d = r.str("decision"), why = reason(r);
        if (!d.equals("accept") && !(viaAppeal && d.equals("reject"))) throw new Fail(400, "Keputusan tidak valid.");
        boolean accept = d.equals("accept");
        JSONArray ev = new JSONArray();
        if (accept) {
            if (!ban.optBoolean("active")) throw new Fail(409, "Ban ini sudah dicabut.");
            JSONArray ids = r.body.optJSONArray("attachments");
            if (ids == null || ids.length() == 0) throw new Fail(400, "Lampirkan bukti alasan unban.");
            ev = AccountApi.attach(b, me, ids);
            b.community.unban(ban, why);
            b.game.run("unban", "brine-ban:" + ban.optLong("id"), o("gamertag", ban.optString("gamertag")));
        } else {
            b.game.run("reject_appeal", "brine-appeal:" + a.optLong("id"), o("ban_id", ban.optLong("id")));
        }
        for (JSONObject x : appeals)
            if (x == a || accept && x.optLong("ban_id") == ban.optLong("id") && "pending".equals(x.optString("status"))) {
                put(x, "status", accept ? "accepted" : "rejected", "admin_reason", why, "decision_evidence", ev);
                if (b.users.containsKey(x.optLong("user_id")))
                    b.notify(x.optLong("user_id"), o("title", accept ? "Banding diterima" : "Banding ditolak", "body", why,
                            "target_kind", "appeal", "target_id", x.optLong("id"), "href", "#appeals?focus=ban-" + ban.optLong("id")));
            }
        b.change();
        return o("ok", true);
    }

    /** Adds the member's own appeals to the bootstrap membership (AppealsScreen reads them per ban). */
    private void boot(Req r, JSONObject j) {
        JSONObject m = j.optJSONObject("membership");
        if (r.user == null || m == null) return;
        JSONArray mine = new JSONArray();
        for (JSONObject a : appeals)
            if (a.optLong("user_id") == r.user.id) mine.put(CommunityApi.copy(a, "id", "ban_id", "status", "created_at"));
        put(m, "appeals", mine);
    }

    private JSONObject pending(long banId) {
        for (JSONObject a : appeals)
            if (a.optLong("ban_id") == banId && "pending".equals(a.optString("status"))) return a;
        return null;
    }

    private static boolean mine(User u, JSONObject ban) {
        return ban.optLong("user_id") == u.id || !u.gamertag.isEmpty() && u.gamertag.equalsIgnoreCase(ban.optString("gamertag"));
    }

    /** The app user playing as that gamertag, or null. */
    private User holder(String gamertag) {
        JSONObject p = b.game.player(gamertag);
        User u = p == null ? null : b.users.get(p.optLong("user_id"));
        if (u != null) return u;
        for (User x : b.users.values()) if (!x.gamertag.isEmpty() && x.gamertag.equalsIgnoreCase(gamertag)) return x;
        return null;
    }

    private static String reason(Req r) {
        String s = r.str("reason").trim();
        if (s.length() < 5 || s.length() > 1200) throw new Fail(400, REASON);
        return s;
    }

    private static boolean catalog(String id) {
        for (String[] c : CATALOG) if (c[0].equals(id)) return true;
        return false;
    }

    /** An uploaded announcement image's file entry, or null. */
    private JSONObject image(String id) {
        Object[] f = b.files.get(id);
        return f == null || !((JSONObject) f[0]).optBoolean("announcement") ? null : (JSONObject) f[0];
    }
}
