/*
 * Stand-in for the community backend's account endpoints: profile and the profile others see, security
 * overview, password step-up, two-step verification (email, phone, PIN), phone number, email verify and
 * change, password change, account deletion, passkeys (WebAuthn, checked against the device stand-in's
 * keys), feedback and evidence uploads. Codes go out through Codes, as mail or WhatsApp/SMS would.
 */
package id.my.vertasplay.stub;

import static id.my.vertasplay.stub.Backend.o;
import static id.my.vertasplay.stub.Backend.put;

import id.my.vertasplay.stub.Backend.Fail;
import id.my.vertasplay.stub.Backend.Req;
import id.my.vertasplay.stub.Backend.User;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountApi {
    private AccountApi() {}

    /** Relying party of the passkeys (the device stand-in signs for it). */
    static final String RP = "vertasplay.example";
    static final String STEPUP = "Masukkan kata sandi lagi untuk melanjutkan.";
    static final String WRONG_PW = "Kata sandi salah.";
    static final long STEPUP_MS = 10 * 60_000L, CHALLENGE_MS = 5 * 60_000L;
    static final List<String> PLATFORMS =
            List.of("tiktok", "instagram", "youtube", "facebook", "x", "whatsapp", "discord", "twitch");
    static final List<String> EVIDENCE = List.of("image/png", "image/jpeg", "image/webp", "image/gif",
            "video/mp4", "video/quicktime", "video/webm", "video/3gpp", "video/x-matroska", "application/pdf");

    /** A code sent to prove an address: applied by /api/verify/confirm. */
    private static final class Ticket {
        long user;
        String purpose, dest;
    }

    static void register(Backend b) {
        Map<String, Object[]> stepups = new HashMap<>();   // token → {userId, until}
        Map<String, Ticket> tickets = new HashMap<>();
        Map<String, Object[]> challenges = new HashMap<>(); // id → {challenge, userId (0 = login), until}

        // ---------------------------------------------------------------- security overview

        b.route("GET", "/api/account/security", r -> security(b, r.me()));

        b.route("POST", "/api/account/security_notify", r -> {
            r.me().security_notify = r.body.optBoolean("enabled");
            return o("ok", true, "security", security(b, r.me()));
        });

        b.route("POST", "/api/account/stepup", r -> {
            User u = r.me();
            if (r.str("password").isEmpty()) throw new Fail(400, "Masukkan kata sandimu.");
            if (!u.password.equals(r.str("password"))) throw new Fail(400, WRONG_PW);
            String t = Backend.token();
            stepups.put(t, new Object[] {u.id, Backend.ms() + STEPUP_MS});
            return o("token", t, "expires_in", STEPUP_MS / 1000);
        });

        // ---------------------------------------------------------------- two-step verification

        b.route("POST", "/api/account/twofa/start", r -> {
            User u = stepped(stepups, r);
            if (r.str("method").equals("email")) {
                if (u.email.isEmpty()) throw new Fail(400, "Tambahkan email dulu di Alamat email.");
                return send(b, tickets, u, "twofa-email", u.email);
            }
            if (!r.str("method").equals("phone")) throw new Fail(400, "Cara verifikasi ini tidak tersedia.");
            return send(b, tickets, u, "twofa-phone", newPhone(b, u, r.str("phone"), false));
        });

        b.route("POST", "/api/account/twofa/pin", r -> {
            User u = stepped(stepups, r);
            if (!r.str("pin").matches("\\d{6}")) throw new Fail(400, "PIN harus 6 angka.");
            u.pin = r.str("pin");
            u.twofa = "pin";
            return o("ok", true, "security", security(b, u));
        });

        b.route("POST", "/api/account/twofa/off", r -> {
            User u = stepped(stepups, r);
            u.twofa = "";
            u.pin = "";
            return o("ok", true, "security", security(b, u));
        });

        // ---------------------------------------------------------------- phone

        b.route("POST", "/api/account/phone/start", r -> {
            User u = stepped(stepups, r);
            return send(b, tickets, u, "phone-add", newPhone(b, u, r.str("phone"), true));
        });

        b.route("POST", "/api/account/phone/remove", r -> {
            User u = stepped(stepups, r);
            if (u.phone.isEmpty()) throw new Fail(400, "Belum ada nomor telepon.");
            if (u.twofa.equals("phone"))
                throw new Fail(400, "Nomor ini dipakai untuk verifikasi dua langkah. Ganti cara verifikasi dulu.");
            u.phone = "";
            u.phone_verified = false;
            return o("ok", true, "security", security(b, u));
        });

        // ---------------------------------------------------------------- email

        b.route("POST", "/api/account/email/verify/start", r -> {
            User u = r.me();
            if (u.email.isEmpty()) throw new Fail(400, "Akunmu belum punya email. Tambahkan dulu.");
            if (u.email_verified) return o("verified", true);
            return send(b, tickets, u, "email-verify", u.email);
        });

        b.route("POST", "/api/account/email/change/start", r -> {
            User u = r.me();
            String e = r.str("email").trim().toLowerCase(Locale.ROOT);
            if (!Backend.validEmail(e)) throw new Fail(400, "Alamat email tidak valid.");
            if (!u.password.equals(r.str("password"))) throw new Fail(400, WRONG_PW);
            if (e.equals(u.email)) throw new Fail(400, "Ini sudah alamat email akunmu.");
            if (b.byEmail(e) != null) throw new Fail(409, "Email ini sudah dipakai akun lain.");
            return send(b, tickets, u, "email-change", e);
        });

        // ---------------------------------------------------------------- codes

        b.route("POST", "/api/verify/confirm", r -> {
            User u = r.me();
            Ticket t = tickets.get(r.str("ticket"));
            if (t == null || t.user != u.id) throw new Fail(400, "Kode tidak berlaku lagi. Mulai ulang.");
            if (!r.str("code").matches("\\d{6}")) throw new Fail(400, "Masukkan 6 digit.");
            String err = b.codes.check(t.purpose, t.dest, r.str("code"));
            if (err != null) throw new Fail(400, err);
            tickets.remove(r.str("ticket"));
            boolean phone = t.dest.startsWith("+");
            User other = phone ? b.byPhone(t.dest) : b.byEmail(t.dest);
            if (other != null && other != u)
                throw new Fail(409, (phone ? "Nomor telepon" : "Email") + " ini sudah dipakai akun lain.");
            if (phone) {
                u.phone = t.dest;
                u.phone_verified = true;
            } else {
                u.email = t.dest;
                u.email_verified = true;
            }
            if (t.purpose.startsWith("twofa-")) u.twofa = phone ? "phone" : "email";
            u.updated_at = Backend.now();
            b.change();
            return o("ok", true, "purpose", t.purpose, "security", security(b, u));
        });

        b.route("POST", "/api/verify/resend", r -> {
            User u = r.me();
            Ticket t = tickets.get(r.str("ticket"));
            if (t == null || t.user != u.id) throw new Fail(400, "Kode tidak berlaku lagi. Mulai ulang.");
            b.codes.send(t.purpose, t.dest);
            return o("resend_in", Codes.RESEND, "dest", Backend.mask(t.dest));
        });

        // ---------------------------------------------------------------- password, delete

        b.route("POST", "/api/account/password", r -> {
            User u = r.me();
            String cur = r.str("current_password"), pw = r.str("new_password");
            if (!u.password.equals(cur)) throw new Fail(400, "Kata sandi saat ini salah.");
            Backend.checkPassword(pw);
            if (pw.equals(cur)) throw new Fail(400, "Kata sandi baru harus berbeda dari yang lama.");
            u.password = pw;
            b.endSessions(u.id, r.session);
            if (u.security_notify) b.notify(u.id, o("title", "Kata sandi diganti",
                    "body", "Kata sandi akunmu baru saja diganti. Perangkat lain sudah dikeluarkan.",
                    "target_kind", "account"));
            return o("ok", true);
        });

        b.route("POST", "/api/account/delete", r -> {
            User u = r.me();
            if (u.owner()) throw new Fail(403, "Akun owner tidak bisa dihapus.");
            if (!"HAPUS".equals(r.str("confirmation")) || !r.body.optBoolean("confirmed"))
                throw new Fail(400, "Ketik HAPUS untuk mengonfirmasi penghapusan akun.");
            if (!u.password.equals(r.str("password"))) throw new Fail(400, WRONG_PW);
            b.users.remove(u.id);
            b.endSessions(u.id, null);
            return o("ok", true);
        });

        // ---------------------------------------------------------------- profile

        b.route("GET", "/api/profile/me", r -> {
            User u = r.me();
            JSONObject j = new JSONObject(about(u).toString());
            JSONObject links = u.extra.optJSONObject("links");
            return put(j, "links", links == null ? new JSONObject() : links);
        });

        b.route("POST", "/api/profile", r -> {
            User u = r.me();
            String name = r.str("display_name").trim(), un = r.str("username").trim();
            if (name.isEmpty() || name.length() > 60) throw new Fail(400, "Nama tampilan harus 1–60 karakter.");
            b.checkUsername(un, u);
            String av = r.str("avatar");
            if (!av.isEmpty()) {
                String[] p = av.split(",", 2);
                if (p.length < 2 || !p[0].matches("data:image/(jpeg|png|webp);base64"))
                    throw new Fail(400, "Pilih foto JPG, PNG, atau WebP.");
                byte[] img;
                try {
                    img = Base64.getDecoder().decode(p[1]);
                } catch (IllegalArgumentException e) {
                    throw new Fail(400, "Foto tidak dapat dibaca.");
                }
                if (img.length > 1_000_000) throw new Fail(400, "Foto maksimal 1 MB.");
                if (!Backend.mime(img, "").startsWith("image/")) throw new Fail(400, "Foto tidak dapat dibaca.");
                u.avatar = b.storeFile(img, "avatar-" + u.id + ".jpg", null).optString("url");
            }
            u.display_name = name;
            u.username = un;
            u.updated_at = Backend.now();
            b.change();
            return o("ok", true, "user", u.full());
        });

        b.route("POST", "/api/profile/update", r -> {
            User u = r.me();
            JSONObject a = new JSONObject();
            String bio = r.str("bio").trim();
            if (bio.length() > 150) throw new Fail(400, "Bio maksimal 150 karakter.");
            put(a, "bio", bio);
            choice(r, a, "gender", "laki", "perempuan");
            choice(r, a, "religion", "islam", "kristen", "katolik", "hindu", "buddha", "konghucu", "lainnya");
            choice(r, a, "relationship", "lajang", "pacaran", "tunangan", "menikah", "rumit");
            put(a, "birthday", birthday(r.str("birthday")));
            for (String k : new String[] {"city", "hometown", "work", "school"}) {
                if (r.str(k).trim().length() > 60) throw new Fail(400, "Isian maksimal 60 karakter.");
                put(a, k, r.str(k).trim());
            }
            JSONObject in = r.body.optJSONObject("links"), links = new JSONObject();
            for (String p : PLATFORMS) {
                String v = in == null ? "" : in.optString(p).trim();
                if (v.length() > 200) throw new Fail(400, "Tautan maksimal 200 karakter.");
                if (p.equals("whatsapp") && !v.isEmpty()) {
                    if (!Backend.looksPhone(v)) throw new Fail(400, "Nomor WhatsApp tidak valid. Contoh: 0812 3456 7890");
                    v = Backend.phone(v).substring(1);
                }
                put(links, p, v);
            }
            put(u.extra, "about", a, "links", links);
            u.updated_at = Backend.now();
            b.change();
            return o("ok", true);
        });

        b.route("GET", "/api/users/profile", r -> {
            User me = r.me();
            User u = r.query("id").matches("\\d+") ? b.users.get(Long.parseLong(r.query("id"))) : null;
            if (u == null) throw new Fail(404, "Pengguna tidak ditemukan.");
            JSONArray blocked = me.extra.optJSONArray("blocked");   // user ids I blocked (MessagesApi)
            boolean bl = false;
            for (int i = 0; blocked != null && i < blocked.length(); i++) bl |= blocked.optLong(i) == u.id;
            return put(u.json(), "member", "approved".equals(u.status), "gamertag", u.gamertag,
                    "created_at", u.created_at, "self", u == me,
                    "blocked", bl,
                    "about", about(u), "links", links(u));
        });

        // ---------------------------------------------------------------- passkeys

        b.route("POST", "/api/passkey/register/start", r -> {
            User u = r.me();
            JSONArray exclude = new JSONArray();
            for (JSONObject k : keys(u)) exclude.put(o("type", "public-key", "id", k.optString("credential_id")));
            String id = Backend.token(), ch = challenge();
            challenges.put(id, new Object[] {ch, u.id, Backend.ms() + CHALLENGE_MS});
            return o("challenge_id", id, "options", o("challenge", ch, "rp", o("id", RP, "name", "Vertas Play"),
                    "user", o("id", b64(String.valueOf(u.id).getBytes(StandardCharsets.UTF_8)),
                            "name", u.username, "displayName", u.display_name),
                    "pubKeyCredParams", new JSONArray().put(o("type", "public-key", "alg", -7)),
                    "timeout", CHALLENGE_MS, "attestation", "none", "excludeCredentials", exclude,
                    "authenticatorSelection", o("residentKey", "required", "userVerification", "preferred")));
        });

        b.route("POST", "/api/passkey/register/finish", r -> {
            User u = r.me();
            JSONObject res = r.body.optJSONObject("response");
            JSONObject data = res == null ? null : res.optJSONObject("response");
            client(challenges, r.str("challenge_id"), u.id, res, "webauthn.create");
            String cred = res.optString("id"), key = data == null ? "" : data.optString("publicKey");
            if (cred.isEmpty() || key.isEmpty()) throw new Fail(400, "Jawaban passkey tidak lengkap.");
            if (owner(b, cred) != null) throw new Fail(409, "Passkey ini sudah terdaftar.");
            String name = r.str("name").trim();
            JSONArray ks = u.extra.optJSONArray("passkeys");
            if (ks == null) put(u.extra, "passkeys", ks = new JSONArray());
            ks.put(o("id", "pk" + b.nextId(), "name", name.isEmpty() ? "Passkey" : name.substring(0, Math.min(60, name.length())),
                    "credential_id", cred, "public_key", key, "created_at", Backend.now()));
            return o("ok", true, "passkeys", security(b, u).getJSONArray("passkeys"));
        });

        b.route("POST", "/api/passkey/remove", r -> {
            User u = r.me();
            JSONArray ks = u.extra.optJSONArray("passkeys");
            for (int i = 0; ks != null && i < ks.length(); i++)
                if (ks.getJSONObject(i).optString("id").equals(r.str("id"))) {
                    ks.remove(i);
                    return o("ok", true);
                }
            throw new Fail(404, "Passkey tidak ditemukan.");
        });

        b.route("POST", "/api/passkey/login/start", r -> {
            String id = Backend.token(), ch = challenge();
            challenges.put(id, new Object[] {ch, 0L, Backend.ms() + CHALLENGE_MS});
            return o("challenge_id", id, "options", o("challenge", ch, "rpId", RP, "timeout", CHALLENGE_MS,
                    "userVerification", "preferred", "allowCredentials", new JSONArray()));
        });

        b.route("POST", "/api/passkey/login/finish", r -> {
            JSONObject res = r.body.optJSONObject("response");
            JSONObject data = res == null ? null : res.optJSONObject("response");
            String client = client(challenges, r.str("challenge_id"), 0, res, "webauthn.get");
            User u = owner(b, res.optString("id"));
            if (u == null || data == null)
                throw new Fail(400, "Passkey ini tidak dikenal. Masuk dengan kata sandi, lalu buat passkey baru.");
            JSONObject k = null;
            for (JSONObject x : keys(u)) if (x.optString("credential_id").equals(res.optString("id"))) k = x;
            byte[] auth = unb64(data.optString("authenticatorData"));
            boolean ok;
            try {
                PublicKey pub = KeyFactory.getInstance("EC")
                        .generatePublic(new X509EncodedKeySpec(unb64(k.optString("public_key"))));
                Signature s = Signature.getInstance("SHA256withECDSA");
                s.initVerify(pub);
                s.update(auth);
                s.update(sha256(client.getBytes(StandardCharsets.UTF_8)));
                ok = auth.length >= 37 && Arrays.equals(Arrays.copyOf(auth, 32), sha256(RP.getBytes(StandardCharsets.UTF_8)))
                        && s.verify(unb64(data.optString("signature")));
            } catch (Exception e) {
                ok = false;
            }
            if (!ok) throw new Fail(400, "Passkey tidak dapat diverifikasi. Coba lagi.");
            put(k, "last_used", Backend.now());
            r.login(u);
            return o("ok", true, "user", u.full());
        });

        // ---------------------------------------------------------------- feedback, evidence

        b.route("POST", "/api/evidence/upload", r -> {
            User u = r.me();
            Backend.Part p = r.file();
            if (p.data.length > 10 * 1024 * 1024) throw new Fail(400, "File maksimal 10 MB.");
            if (!EVIDENCE.contains(p.mime)) throw new Fail(400, "Jenis file tidak didukung. Pakai foto, video, atau PDF.");
            JSONObject f = b.storeFile(p.data, p.name, p.mime);
            put(f, "evidence", u.id);
            return o("id", f.optString("id"), "name", p.name, "url", f.optString("url"), "content_type", f.optString("mime"));
        });

        b.route("POST", "/api/evidence/remove", r -> {
            User u = r.me();
            Object[] f = b.files.get(r.str("id"));
            if (f == null || ((JSONObject) f[0]).optLong("evidence") != u.id) throw new Fail(404, "Bukti tidak ditemukan.");
            if (!((JSONObject) f[0]).optBoolean("used")) b.files.remove(r.str("id"));
            return o("ok", true);
        });

        b.route("POST", "/api/feedback", r -> {
            User u = r.me();
            String kind = r.str("kind"), text = r.str("text").trim();
            if (!List.of("bug", "saran", "lainnya").contains(kind)) throw new Fail(400, "Pilih jenis masukan.");
            if (text.length() < 5) throw new Fail(400, "Tulis masukan minimal 5 karakter.");
            if (text.length() > 3000) throw new Fail(400, "Masukan maksimal 3000 karakter.");
            JSONArray files = attach(b, u, r.body.optJSONArray("files"));
            JSONArray all = u.extra.optJSONArray("feedback");
            if (all == null) put(u.extra, "feedback", all = new JSONArray());
            JSONObject ctx = r.body.optJSONObject("context");
            all.put(o("id", b.nextId(), "kind", kind, "text", text, "files", files,
                    "context", ctx == null ? new JSONObject() : ctx, "created_at", Backend.now()));
            System.out.println("FEEDBACK " + kind + " @" + u.username + " " + text.replace('\n', ' '));
            return o("ok", true);
        });
    }

    /**
     * The caller's own uploads named by these evidence ids, as {name,url,content_type} (at most 3);
     * marks them used so /api/evidence/remove keeps them. For every form that sends evidence ids.
     */
    static JSONArray attach(Backend b, User u, JSONArray ids) {
        JSONArray out = new JSONArray();
        if (ids == null) return out;
        if (ids.length() > 3) throw new Fail(400, "Maksimal 3 bukti.");
        for (int i = 0; i < ids.length(); i++) {
            Object[] f = b.files.get(ids.optString(i));
            JSONObject m = f == null ? null : (JSONObject) f[0];
            if (m == null || m.optLong("evidence") != u.id) throw new Fail(400, "Bukti tidak ditemukan. Unggah ulang.");
            put(m, "used", true);
            out.put(o("id", m.optString("id"), "name", m.optString("name"), "url", m.optString("url"),
                    "content_type", m.optString("mime")));
        }
        return out;
    }

    // ---------------------------------------------------------------- helpers

    static JSONObject security(Backend b, User u) {
        JSONArray pks = new JSONArray();
        for (JSONObject k : keys(u))
            pks.put(o("id", k.optString("id"), "name", k.optString("name"), "created_at", k.optString("created_at"),
                    "last_used", k.optString("last_used", null)));
        String dest = u.twofa.equals("email") ? u.email : u.twofa.equals("phone") ? u.phone : "";
        return o("email", u.email.isEmpty() ? null : u.email, "email_verified", u.email_verified,
                "phone", u.phone.isEmpty() ? null : u.phone, "phone_verified", u.phone_verified,
                "phone_otp", b.phoneOtp, "twofa", !u.twofa.isEmpty(), "twofa_method", u.twofa,
                "twofa_dest", dest, "security_notify", u.security_notify, "passkeys", pks);
    }

    /** The session's user, when the request carries a live step-up token of theirs; else 403 "sandi". */
    private static User stepped(Map<String, Object[]> stepups, Req r) {
        User u = r.me();
        Object[] s = stepups.get(r.str("token"));
        if (s == null || (long) s[0] != u.id || (long) s[1] < Backend.ms()) throw new Fail(403, STEPUP);
        return u;
    }

    /** A phone number the user may verify, in E.164. */
    private static String newPhone(Backend b, User u, String raw, boolean adding) {
        if (!b.phoneOtp) throw new Fail(400, "Pengiriman kode WhatsApp/SMS belum aktif.");
        String p = Backend.looksPhone(raw) ? Backend.phone(raw) : "";
        if (!p.matches("\\+[1-9]\\d{7,14}")) throw new Fail(400, "Nomor telepon tidak valid. Contoh: 0812 3456 7890");
        User o = b.byPhone(p);
        if (o != null && o != u) throw new Fail(409, "Nomor telepon ini sudah dipakai akun lain.");
        if (adding && p.equals(u.phone) && u.phone_verified) throw new Fail(400, "Nomor ini sudah tersimpan di akunmu.");
        return p;
    }

    /** Sends a code for the purpose and answers with the ticket the code screen needs. */
    private static JSONObject send(Backend b, Map<String, Ticket> tickets, User u, String purpose, String dest) {
        b.codes.send(purpose, dest);
        Ticket t = new Ticket();
        t.user = u.id;
        t.purpose = purpose;
        t.dest = dest;
        String id = Backend.token();
        tickets.put(id, t);
        boolean ph = dest.startsWith("+");
        return o("ticket", id, "method", ph ? "phone" : "email", "channel", ph ? b.phoneChannel : "email",
                "dest", Backend.mask(dest), "resend_in", Codes.RESEND);
    }

    private static JSONObject about(User u) {
        JSONObject a = u.extra.optJSONObject("about");
        if (a != null) return a;
        a = new JSONObject();
        for (String k : new String[] {"bio", "gender", "birthday", "religion", "relationship", "city", "hometown",
                "work", "school"}) put(a, k, "");
        return a;
    }

    private static void choice(Req r, JSONObject a, String k, String... allowed) {
        String v = r.str(k);
        if (!v.isEmpty() && !Arrays.asList(allowed).contains(v)) throw new Fail(400, "Pilihan tidak valid.");
        put(a, k, v);
    }

    /** "YYYY-MM-DD", "MM-DD" (year hidden) or "": a real date, not in the future. */
    private static String birthday(String v) {
        if (v.isEmpty()) return v;
        try {
            LocalDate d = LocalDate.parse(v.length() == 5 ? "2000-" + v : v);
            if (v.length() == 10 && d.isAfter(LocalDate.now())) throw new IllegalArgumentException();
            if (v.length() != 5 && v.length() != 10) throw new IllegalArgumentException();
            return v;
        } catch (RuntimeException e) {
            throw new Fail(400, "Tanggal lahir tidak valid.");
        }
    }

    /** The profile's social links as others see them: a link to open, or a handle to copy (Discord). */
    private static JSONArray links(User u) {
        JSONObject in = u.extra.optJSONObject("links");
        JSONArray out = new JSONArray();
        String[] labels = {"TikTok", "Instagram", "YouTube", "Facebook", "X", "WhatsApp", "Discord", "Twitch"};
        String[] base = {"https://www.tiktok.com/@", "https://instagram.com/", "https://youtube.com/@",
                "https://facebook.com/", "https://x.com/", "https://wa.me/", "", "https://twitch.tv/"};
        for (int i = 0; in != null && i < PLATFORMS.size(); i++) {
            String p = PLATFORMS.get(i), v = in.optString(p);
            if (v.isEmpty()) continue;
            String h = v.replaceAll("/+$", "");
            h = h.substring(h.lastIndexOf('/') + 1).replaceFirst("^@", "");
            String url = p.equals("discord") ? "" : v.startsWith("https://") ? v : base[i] + h;
            String name = p.equals("whatsapp") ? "+" + h : p.equals("discord") || p.equals("facebook") ? h : "@" + h;
            out.put(o("platform", p, "url", url, "label", labels[i], "name", name, "handle", h));
        }
        return out;
    }

    private static List<JSONObject> keys(User u) {
        JSONArray ks = u.extra.optJSONArray("passkeys");
        java.util.ArrayList<JSONObject> l = new java.util.ArrayList<>();
        for (int i = 0; ks != null && i < ks.length(); i++) l.add(ks.optJSONObject(i));
        return l;
    }

    /** The user holding this credential id, or null. */
    private static User owner(Backend b, String cred) {
        for (User u : b.users.values())
            for (JSONObject k : keys(u)) if (k.optString("credential_id").equals(cred)) return u;
        return null;
    }

    /**
     * Checks a WebAuthn answer against its challenge (used once, in time, of this user) and returns the
     * client data JSON text.
     */
    private static String client(Map<String, Object[]> challenges, String id, long user, JSONObject res, String type) {
        Object[] c = challenges.remove(id);
        if (c == null || (long) c[1] != user || (long) c[2] < Backend.ms())
            throw new Fail(400, "Permintaan passkey kedaluwarsa. Coba lagi.");
        JSONObject data = res == null ? null : res.optJSONObject("response");
        String text;
        JSONObject cd;
        try {
            text = new String(unb64(data.optString("clientDataJSON")), StandardCharsets.UTF_8);
            cd = new JSONObject(text);
        } catch (Exception e) {
            throw new Fail(400, "Jawaban passkey tidak lengkap.");
        }
        if (!type.equals(cd.optString("type")) || !c[0].equals(cd.optString("challenge")))
            throw new Fail(400, "Passkey tidak dapat diverifikasi. Coba lagi.");
        return text;
    }

    private static String challenge() {
        byte[] c = new byte[32];
        new java.security.SecureRandom().nextBytes(c);
        return b64(c);
    }

    static String b64(byte[] d) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(d);
    }

    static byte[] unb64(String s) {
        return Base64.getUrlDecoder().decode(s);
    }

    static byte[] sha256(byte[] d) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
