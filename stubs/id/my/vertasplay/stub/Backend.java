/*
 * Stand-in for the Vertas Play community backend (the app's HTTP API, ../shared/specs/api-contract.md):
 * a JDK HTTP server on 127.0.0.1 with its state in memory. This file holds the router, sessions, users,
 * the file store, the live-event bus and notifications; each area's endpoints live in its XxxApi file.
 * Run on its own: java -cp <test classpath> id.my.vertasplay.stub.Backend [--port N] [--owner NAME]
 */
package id.my.vertasplay.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import id.my.vertasplay.app.BuildInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in server. Handlers run one at a time under this object's lock, so areas need no locking
 * of their own; a handler may {@code b.wait(ms)} (the live long-poll does) to let others run.
 */
public final class Backend {

    public static final String SESSION = "Sesi berakhir. Silakan masuk lagi.";
    static final String USERNAME = "[A-Za-z0-9_]{3,24}";

    /** An endpoint: returns a JSONObject (200), a {@link Raw}, or throws {@link Fail}. */
    public interface Handler { Object handle(Req r) throws Exception; }

    /** Adds keys to the bootstrap answer (logged in or not: check {@code r.user}). */
    public interface Hook { void fill(Req r, JSONObject boot) throws Exception; }

    /** A non-2xx answer: {@code {"ok":false,"error":text,"message":text}}. */
    public static final class Fail extends RuntimeException {
        public final int status;

        public Fail(int status, String text) {
            super(text);
            this.status = status;
        }
    }

    /** Raw bytes with their content type (files, stand-in pages). */
    public static final class Raw {
        final byte[] data;
        final String mime;

        public Raw(byte[] data, String mime) {
            this.data = data;
            this.mime = mime;
        }
    }

    /** The uploaded part named {@code file} of a multipart request. */
    public static final class Part {
        public final byte[] data;
        public final String name, mime;

        Part(byte[] data, String name, String mime) {
            this.data = data;
            this.name = name;
            this.mime = mime;
        }
    }

    public static final class User {
        public final long id;
        public String username, display_name, password, email = "", phone = "", role = "member",
                gamertag = "", avatar = "", status = "unregistered", twofa = "", pin = "", presence = "",
                created_at = now(), updated_at = created_at;
        public boolean email_verified = true, phone_verified = true, security_notify = true;
        /** Free room for any area's per-user data (profile about/links, prefs, ...). */
        public final JSONObject extra = new JSONObject();
        /** Time of the last call with this user's session (presence). */
        long seen;

        User(long id) {
            this.id = id;
        }

        public boolean owner() {
            return "owner".equals(role);
        }

        /** The short form other users see (contacts, chat senders). */
        public JSONObject json() {
            return o("id", id, "username", username, "display_name", display_name, "avatar", avatar,
                    "updated_at", updated_at, "role", role);
        }

        /** The signed-in user's own form (bootstrap {@code user}). */
        public JSONObject full() {
            return put(json(), "email", email.isEmpty() ? null : email, "gamertag", gamertag,
                    "created_at", created_at);
        }
    }

    /** One request as a handler sees it. */
    public static final class Req {
        final Backend b;
        public final String method, path;
        /** JSON body, or the plain fields of a multipart body; empty for GET. */
        public JSONObject body = new JSONObject();
        final Map<String, String> q = new HashMap<>();
        /** The session's user, or null. */
        public User user;
        /** The session token sent (or just made by {@link #login}), or null. */
        public String session;
        /** A token was sent but names no session (ended or unknown). */
        public boolean stale;
        Part part;
        final Headers out;

        Req(Backend b, String method, String path, String query, Headers out) {
            this.b = b;
            this.method = method;
            this.path = path;
            this.out = out;
            if (query != null) for (String kv : query.split("&")) {
                int e = kv.indexOf('=');
                q.put(dec(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : dec(kv.substring(e + 1)));
            }
        }

        public String query(String k) {
            String v = q.get(k);
            return v == null ? "" : v;
        }

        /** A body field as text, "" when absent or null. */
        public String str(String k) {
            Object v = body.opt(k);
            return v == null || v == JSONObject.NULL ? "" : v.toString();
        }

        public long num(String k) {
            return body.optLong(k);
        }

        public User me() {
            if (user == null) throw new Fail(401, SESSION);
            return user;
        }

        public User owner() {
            User u = me();
            if (!u.owner()) throw new Fail(403, "Hanya owner yang boleh melakukan ini.");
            return u;
        }

        public Part file() {
            if (part == null) throw new Fail(400, "Pilih file dulu.");
            return part;
        }

        /** Starts a session for u; the answer carries {@code X-Session}. */
        public void login(User u) {
            session = b.session(u);
            user = u;
            stale = false;
            out.set("X-Session", session);
        }
    }

    // ---------------------------------------------------------------- state

    private static final SecureRandom RND = new SecureRandom();
    /** Added to the real clock by {@link #later}, so tests can reach expiry. */
    static volatile long skew;

    private HttpServer server;
    private ExecutorService pool;
    private final Map<String, Handler> routes = new HashMap<>();
    private long ids;
    private boolean stopped;

    public final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Long> sessions = new HashMap<>();
    final Map<String, Object[]> files = new HashMap<>();
    final Map<Long, List<JSONObject>> notes = new HashMap<>();
    /** Hooks adding to the bootstrap answer, run in order after the keys made here. */
    public final List<Hook> boot = new ArrayList<>();
    /** Public bootstrap keys; areas change them in place (owner settings, announcements, ...). */
    public final JSONObject site;
    /** {@code GET /api/app/update}: the newest build. */
    JSONObject release;
    /** Username that becomes the owner when created ({@code --owner}). */
    String ownerName;

    /** Channel phone codes go out by: "whatsapp" or "sms". */
    public String phoneChannel = "whatsapp";
    /** Whether phone codes can be delivered; when false, phone sign-up skips the code step. */
    public boolean phoneOtp = true;

    public final Codes codes = new Codes();
    public final GameServer game = new GameServer(this);
    public final Billing billing = new Billing(this);
    /** Community data (announcements, applications, bans, reports, chat, ...), set by CommunityApi.register. */
    public CommunityApi community;
    /** Owner panel data (appeals, give batches), set by OwnerApi.register. */
    public OwnerApi owner;
    /** The voice server stand-in (TLS on its own loopback port), started with the backend. */
    final VoiceServer voice = new VoiceServer(this);

    /** Live bus: cursor of the newest event, events kept as {cursor, toUserId (0 = all), event}. */
    long cursor = 1;
    final ArrayDeque<Object[]> events = new ArrayDeque<>();

    Backend() {
        skew = 0;
        site = o("rules", new JSONArray(List.of(
                        "Hormati semua pemain. Dilarang menghina, SARA, atau mengganggu orang lain.",
                        "Dilarang memakai cheat, hack, x-ray, atau bug untuk keuntungan sendiri.",
                        "Dilarang merusak (grief) atau mencuri bangunan dan barang pemain lain.",
                        "Dilarang spam, iklan, dan berbagi tautan berbahaya di chat.",
                        "Keputusan owner bersifat final. Banding lewat menu Banding di aplikasi.")),
                "rules_version", "3", "discord_url", "https://discord.example/vertasplay",
                "announcements", new JSONArray(), "polls", new JSONArray(), "moderation", new JSONArray(),
                "content", o("donation_note", "Donasi membantu biaya server. Terima kasih!",
                        "donation_url", "", "phone_intro", "", "phone_menus", new JSONArray(),
                        "tablist_guide", "", "claim_guide", "", "voice_windows_url", "",
                        "voice_android_url", "", "voice_note", ""),
                "donation_options", o("available", true, "environment", "sandbox", "minimum", 1000,
                        "maximum", 10_000_000, "presets", new JSONArray(List.of(5000, 10000, 25000, 50000)),
                        "expiry_minutes", 15),
                "stats", o("available", true, "online", 0, "offline", 0, "total", 0),
                "online", o("survival", o("players", new JSONArray()), "minigame", o("players", new JSONArray())),
                "connected", true);
        route("GET", "/files/*", r -> {
            Object[] f = files.get(r.path.substring("/files/".length()));
            if (f == null) throw new Fail(404, "File tidak ditemukan.");
            return new Raw((byte[]) f[1], ((JSONObject) f[0]).optString("mime"));
        });
        publishUpdate(BuildInfo.VERSION, BuildInfo.CODE);
        AuthApi.register(this);
        AccountApi.register(this);
        CommunityApi.register(this);
        MessagesApi.register(this);
        OwnerApi.register(this);
        VoiceApi.register(this);
    }

    /** Starts a stand-in on 127.0.0.1 (port 0 = any free port). */
    public static Backend start(int port) throws IOException {
        Backend b = new Backend();
        b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        b.pool = Executors.newCachedThreadPool(run -> {
            Thread t = new Thread(run, "stub-http");
            t.setDaemon(true);
            return t;
        });
        b.server.setExecutor(b.pool);
        b.server.createContext("/", b::serve);
        b.server.start();
        b.voice.start();
        return b;
    }

    public VoiceServer voice() {
        return voice;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        synchronized (this) {
            stopped = true;
            notifyAll();
        }
        server.stop(0);
        pool.shutdownNow();
        voice.stop();
    }

    public static void main(String[] a) throws Exception {
        int port = 0;
        String owner = null;
        for (int i = 0; i + 1 < a.length; i += 2) {
            if (a[i].equals("--port")) port = Integer.parseInt(a[i + 1]);
            if (a[i].equals("--owner")) owner = a[i + 1];
        }
        Backend b = start(port);
        if (owner != null) b.makeOwner(owner);
        System.out.println("Backend " + b.url());
    }

    /** Adds an endpoint; a path ending in {@code *} matches every path with that prefix. */
    public void route(String method, String path, Handler h) {
        routes.put(method + " " + path, h);
    }

    // ---------------------------------------------------------------- serving

    private void serve(HttpExchange x) throws IOException {
        int status = 200;
        byte[] data;
        String type = "application/json; charset=utf-8";
        try {
            String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
            Handler h = routes.get(method + " " + path);
            if (h == null) for (Map.Entry<String, Handler> e : routes.entrySet()) {
                String k = e.getKey();
                if (k.endsWith("*") && (method + " " + path).startsWith(k.substring(0, k.length() - 1)))
                    h = e.getValue();
            }
            if (h == null) throw new Fail(404, "API tidak ditemukan");
            Req r = new Req(this, method, path, x.getRequestURI().getRawQuery(), x.getResponseHeaders());
            byte[] in = x.getRequestBody().readAllBytes();
            String ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
            if (ct.startsWith("multipart/form-data")) multipart(r, in, ct);
            else if (in.length > 0) {
                try {
                    r.body = new JSONObject(new String(in, StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    throw new Fail(400, "Permintaan tidak valid.");
                }
            }
            String auth = x.getRequestHeaders().getFirst("Authorization");
            Object res;
            synchronized (this) {
                if (auth != null && auth.startsWith("Bearer ")) {
                    r.session = auth.substring(7).trim();
                    Long id = sessions.get(r.session);
                    r.user = id == null ? null : users.get(id);
                    r.stale = r.user == null;
                    if (r.user != null) r.user.seen = ms();
                }
                res = h.handle(r);
            }
            if (res instanceof Raw) {
                data = ((Raw) res).data;
                type = ((Raw) res).mime;
            } else {
                data = (res == null ? new JSONObject() : res).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            status = f.status;
            data = o("ok", false, "error", f.getMessage(), "message", f.getMessage()).toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            String m = "Kesalahan server: " + e;
            data = o("ok", false, "error", m, "message", m).toString().getBytes(StandardCharsets.UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        x.getResponseBody().write(data);
        x.close();
    }

    /** Splits a multipart body: the part with a filename becomes {@code r.part}, others go to body. */
    private static void multipart(Req r, byte[] d, String ct) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
        if (!bm.find()) throw new Fail(400, "Permintaan tidak valid.");
        byte[] bnd = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        for (int i = find(d, bnd, 0); i >= 0; ) {
            int s = i + bnd.length + 2, he = find(d, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), s);
            int n = he < 0 ? -1 : find(d, bnd, he + 4);
            if (n < 0) break;
            String head = new String(d, s, he - s, StandardCharsets.UTF_8);
            byte[] part = Arrays.copyOfRange(d, he + 4, Math.max(he + 4, n - 2));
            String name = group(head, "[; ]name=\"([^\"]*)\""), file = group(head, "filename=\"([^\"]*)\"");
            if (file != null) {
                String m = group(head, "(?i)content-type:\\s*([^\\s;]+)");
                r.part = new Part(part, file, m == null || m.equals("application/octet-stream") ? mime(part, file) : m);
            } else if (name != null) {
                put(r.body, name, new String(part, StandardCharsets.UTF_8));
            }
            i = n;
        }
    }

    private static int find(byte[] d, byte[] p, int from) {
        outer:
        for (int i = Math.max(0, from); i <= d.length - p.length; i++) {
            for (int k = 0; k < p.length; k++) if (d[i + k] != p[k]) continue outer;
            return i;
        }
        return -1;
    }

    private static String group(String s, String re) {
        Matcher m = Pattern.compile(re).matcher(s);
        return m.find() ? m.group(1) : null;
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- users and sessions

    public synchronized long nextId() {
        return ++ids;
    }

    /** Makes a user (email/phone may be null; both count as verified). The {@code --owner} name becomes owner. */
    public synchronized User addUser(String username, String password, String email, String phone) {
        User u = new User(nextId());
        u.username = username;
        u.display_name = username;
        u.password = password;
        u.email = email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
        u.phone = phone == null || phone.isEmpty() ? "" : phone(phone);
        if (ownerName != null && ownerName.equalsIgnoreCase(username)) {
            u.role = "owner";
            ownerName = null;
        }
        users.put(u.id, u);
        return u;
    }

    /** Makes that user the owner, or the first user later made with that name. */
    public synchronized User makeOwner(String username) {
        User u = user(username);
        if (u != null) u.role = "owner";
        else ownerName = username;
        return u;
    }

    /** By username, case-insensitive. */
    public synchronized User user(String username) {
        for (User u : users.values()) if (u.username.equalsIgnoreCase(username)) return u;
        return null;
    }

    public synchronized User byEmail(String email) {
        for (User u : users.values()) if (!u.email.isEmpty() && u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    public synchronized User byPhone(String phone) {
        String p = phone(phone);
        for (User u : users.values()) if (u.phone.equals(p)) return u;
        return null;
    }

    /** A new session token for u (tests may hand it to the app's Session). */
    public synchronized String session(User u) {
        String t = token();
        sessions.put(t, u.id);
        return t;
    }

    /** Ends the user's sessions, all but {@code keep} (may be null). */
    public synchronized void endSessions(long userId, String keep) {
        sessions.entrySet().removeIf(e -> e.getValue() == userId && !e.getKey().equals(keep));
    }

    /** Throws the username rule's text; {@code self} may keep its own name. */
    synchronized void checkUsername(String name, User self) {
        if (!name.matches(USERNAME))
            throw new Fail(400, "Username harus 3–24 karakter: huruf, angka, atau _ (tanpa spasi).");
        User o = user(name);
        if (o != null && o != self) throw new Fail(409, "Username sudah dipakai. Pilih yang lain.");
    }

    static void checkPassword(String pw) {
        if (pw.length() < 10) throw new Fail(400, "Kata sandi minimal 10 karakter.");
        if (pw.length() > 128) throw new Fail(400, "Kata sandi maksimal 128 karakter.");
    }

    static boolean validEmail(String e) {
        return e.length() <= 254 && e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]{2,}");
    }

    static boolean looksPhone(String raw) {
        return raw.replaceAll("[\\s\\-().]", "").matches("\\+?\\d{8,16}");
    }

    /** Phone in E.164: "0812 3456 7890" → "+6281234567890". */
    public static String phone(String raw) {
        String s = raw.replaceAll("[\\s\\-().]", "");
        return s.startsWith("+") ? s : s.startsWith("0") ? "+62" + s.substring(1)
                : s.startsWith("62") ? "+" + s : "+62" + s;
    }

    /** "budi@mail.com" → "b***@mail.com"; "+6281234567890" → "+62812****890". */
    static String mask(String d) {
        int at = d.indexOf('@');
        if (at > 0) return d.charAt(0) + "***" + d.substring(at);
        return d.length() > 9 ? d.substring(0, 6) + "****" + d.substring(d.length() - 3) : d;
    }

    static String token() {
        byte[] b = new byte[16];
        RND.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    // ---------------------------------------------------------------- time

    public static long ms() {
        return System.currentTimeMillis() + skew;
    }

    /** ISO-8601 UTC, e.g. "2025-12-25T08:45:00Z". */
    public static String iso(long ms) {
        return Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    public static String now() {
        return iso(ms());
    }

    /** Moves the stand-in's clock forward (codes, tickets and other expiries). */
    public void later(long ms) {
        skew += ms;
    }

    // ---------------------------------------------------------------- files

    /** Keeps a file, served at {@code GET /files/<id>}; mime sniffed when missing or generic. */
    public synchronized JSONObject storeFile(byte[] data, String name, String mime) {
        long id = nextId();
        if (mime == null || mime.isEmpty() || mime.equals("application/octet-stream")) mime = mime(data, name);
        JSONObject f = o("id", id, "url", "/files/" + id, "name", name, "mime", mime, "content_type", mime,
                "size", data.length);
        files.put(String.valueOf(id), new Object[] {f, data});
        return f;
    }

    /** The stored bytes of a file id or {@code /files/<id>} url, or null. */
    public synchronized byte[] fileData(String idOrUrl) {
        Object[] f = files.get(idOrUrl.substring(idOrUrl.lastIndexOf('/') + 1));
        return f == null ? null : (byte[]) f[1];
    }

    /** Content type from the bytes, else from the name. */
    static String mime(byte[] d, String name) {
        String h = new String(d, 0, Math.min(12, d.length), StandardCharsets.ISO_8859_1);
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (h.startsWith("\u0089PNG")) return "image/png";
        if (h.startsWith("\u00ff\u00d8")) return "image/jpeg";
        if (h.startsWith("GIF8")) return "image/gif";
        if (h.startsWith("RIFF") && h.startsWith("WEBP", 8)) return "image/webp";
        if (h.startsWith("%PDF")) return "application/pdf";
        if (h.startsWith("ftyp", 4))
            return n.endsWith(".mov") ? "video/quicktime" : n.endsWith(".3gp") ? "video/3gpp" : "video/mp4";
        if (h.startsWith("\u001aE\u00df\u00a3")) return n.endsWith(".mkv") ? "video/x-matroska" : "video/webm";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        String g = URLConnection.guessContentTypeFromName(n);
        return g != null ? g : "application/octet-stream";
    }

    /** Publishes a build at {@code GET /api/app/update} with a small APK-like file to download. */
    public synchronized JSONObject publishUpdate(String version, int code, String... notes) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            z.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            z.write(("Vertas Play stand-in build " + version + " (" + code + ")").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        JSONObject f = storeFile(bo.toByteArray(), "vertasplay-" + version + ".apk", null);
        release = o("version", version, "code", code, "size", f.optLong("size"), "url", f.optString("url"),
                "notes", new JSONArray(Arrays.asList(notes)));
        return release;
    }

    // ---------------------------------------------------------------- live bus and notifications

    private synchronized void event(long to, JSONObject e) {
        events.add(new Object[] {++cursor, to, e});
        if (events.size() > 1000) events.poll();
        notifyAll();
    }

    /** "Something changed": every live listener reloads. */
    public void change() {
        event(0, o("type", "change"));
    }

    /** A typing event for {@code to}, from {@code from}. */
    public void typing(long from, long to, boolean stop) {
        event(to, o("type", "typing", "from", from, "stop", stop));
    }

    synchronized boolean stopped() {
        return stopped;
    }

    /** The user's notifications, newest first (areas add, read and mark them). */
    public synchronized List<JSONObject> notes(long userId) {
        return notes.computeIfAbsent(userId, k -> new ArrayList<>());
    }

    /** Adds a notification ({title, body, target_kind, target_id?, href?}) for a user and signals a change. */
    public synchronized JSONObject notify(long userId, JSONObject n) {
        put(n, "id", nextId(), "is_read", false, "created_at", now());
        if (!n.has("target_kind")) put(n, "target_kind", "account");
        notes(userId).add(0, n);
        change();
        return n;
    }

    /** Unread notifications, DM ones left out (the list hides them). */
    synchronized int unread(long userId) {
        int c = 0;
        for (JSONObject n : notes(userId))
            if (!n.optBoolean("is_read") && !"message".equals(n.optString("target_kind"))
                    && !"Pesan baru".equals(n.optString("title"))) c++;
        return c;
    }

    // ---------------------------------------------------------------- json

    /** {@code o("k", v, ...)}: a JSONObject; a null value leaves its key out. */
    public static JSONObject o(Object... kv) {
        return put(new JSONObject(), kv);
    }

    public static JSONObject put(JSONObject j, Object... kv) {
        try {
            for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return j;
    }
}
