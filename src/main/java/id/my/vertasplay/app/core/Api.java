package id.my.vertasplay.app.core;

import android.os.Handler;
import android.os.Looper;

import id.my.vertasplay.app.ui.Navigator;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Ui;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Klien HTTP JSON ke server komunitas. Alamat dasar dari pref {@code api_base} (dibaca tiap
 * panggilan). Sesi: server memberi header {@code X-Session}, lalu tiap panggilan membawa
 * {@code Authorization: Bearer <token>}. Jawaban bukan 2xx → {@link ApiException} dengan teks
 * {@code error} dari server. Callback {@link Cb} selalu di main thread.
 */
public final class Api {

    /** Alamat dasar bawaan; run dan test mengganti lewat pref {@code api_base}. */
    public static final String DEFAULT = "https://api.example";

    /** Pool latar bersama untuk kerja yang memblokir (boleh memanggil getSync dari dalamnya). */
    public static final ExecutorService IO = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "api-io");
        t.setDaemon(true);
        return t;
    });

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Api() {}

    /**
     * Callback di main thread: {@code ok} atau {@code fail}, lalu selalu {@code done}. Dengan
     * pemilik (Screen), semua dilewati begitu layar itu sudah mati.
     */
    public abstract static class Cb {
        private final Screen owner;

        public Cb() { this.owner = null; }

        public Cb(Screen owner) { this.owner = owner; }

        public abstract void ok(JSONObject body);

        /** Bawaan: tampilkan pesan kesalahan. */
        public void fail(Exception e) { Ui.snack(message(e)); }

        public void done() {}

        boolean dead() { return owner != null && !owner.alive(); }
    }

    public static void get(String path, Cb cb) {
        async(() -> getSync(path), cb);
    }

    public static void post(String path, JSONObject body, Cb cb) {
        async(() -> postSync(path, body), cb);
    }

    /** Unggah satu berkas sebagai multipart/form-data, bagian bernama {@code file}. */
    public static void upload(String path, byte[] data, String name, String mime, Cb cb) {
        async(() -> {
            String b = "vp" + UUID.randomUUID().toString().replace("-", "");
            String file = name == null ? "file" : name.replaceAll("[\"\\r\\n]", "_");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file
                    + "\"\r\nContent-Type: " + (mime == null ? "application/octet-stream" : mime) + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            if (data != null) out.write(data);
            out.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
            return json(call("POST", url(path), out.toByteArray(), "multipart/form-data; boundary=" + b));
        }, cb);
    }

    public static JSONObject getSync(String path) throws Exception {
        return json(call("GET", url(path), null, null));
    }

    public static JSONObject postSync(String path, JSONObject body) throws Exception {
        byte[] b = (body == null ? new JSONObject() : body).toString().getBytes(StandardCharsets.UTF_8);
        return json(call("POST", url(path), b, "application/json; charset=utf-8"));
    }

    /** Unduh URL dari server (absolut, atau relatif terhadap alamat dasar). */
    public static byte[] bytes(String url) throws Exception {
        return call("GET", url(url), null, null);
    }

    /** Encode satu nilai query (UTF-8). */
    public static String q(String value) {
        if (value == null) return "";
        try { return URLEncoder.encode(value, "UTF-8"); } catch (Exception e) { return value; }
    }

    /** Pesan untuk pengguna; tidak pernah null. */
    public static String message(Exception e) {
        if (e instanceof ApiException) {
            ApiException a = (ApiException) e;
            String m = a.getMessage();
            if (m != null && !m.trim().isEmpty()) return m;
            if (a.status == 401) return Strings.t("err.session");
            if (a.status >= 500) return Strings.t("err.server");
            return Strings.t("err.generic");
        }
        if (e instanceof IOException) return Strings.t("err.network");
        return Strings.t("err.generic");
    }

    // ------------------------------------------------------------------

    private static void async(Callable<JSONObject> work, Cb cb) {
        IO.execute(() -> {
            JSONObject body = null;
            Exception err = null;
            try { body = work.call(); } catch (Exception e) { err = e; }
            final JSONObject res = body;
            final Exception fail = err;
            MAIN.post(() -> {
                if (cb == null || cb.dead()) return;
                try {
                    if (fail == null) cb.ok(res); else cb.fail(fail);
                } finally {
                    if (!cb.dead()) cb.done();
                }
            });
        });
    }

    private static String base() {
        String b = Prefs.str("api_base", DEFAULT);
        if (b == null || b.isEmpty()) b = DEFAULT;
        return b.endsWith("/") ? b.substring(0, b.length() - 1) : b;
    }

    private static String url(String path) {
        if (path.startsWith("http://") || path.startsWith("https://")) return path;
        return base() + (path.startsWith("/") ? "" : "/") + path;
    }

    /** Token sesi hanya dikirim ke server API sendiri, bukan ke host lain. */
    private static boolean ours(URL u) {
        try {
            URL b = new URL(base());
            return b.getProtocol().equalsIgnoreCase(u.getProtocol()) && b.getHost().equalsIgnoreCase(u.getHost())
                    && (b.getPort() < 0 ? b.getDefaultPort() : b.getPort()) == (u.getPort() < 0 ? u.getDefaultPort() : u.getPort());
        } catch (Exception e) {
            return false;
        }
    }

    private static JSONObject json(byte[] data) throws Exception {
        String s = new String(data, StandardCharsets.UTF_8).trim();
        return s.isEmpty() ? new JSONObject() : new JSONObject(s);
    }

    private static byte[] call(String method, String url, byte[] body, String type) throws Exception {
        URL u = new URL(url);
        String sent = ours(u) ? Session.token() : null;
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        try {
            c.setConnectTimeout(15_000);
            // Longer than the 25 s a long-poll may hold the answer.
            c.setReadTimeout(40_000);
            c.setRequestMethod(method);
            c.setRequestProperty("Accept", "application/json");
            if (sent != null) c.setRequestProperty("Authorization", "Bearer " + sent);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", type);
                c.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = c.getOutputStream()) { out.write(body); }
            }
            int status = c.getResponseCode();
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            byte[] data = in == null ? new byte[0] : readAll(in);
            if (status < 200 || status >= 300) {
                // A 401 on a call that carried the current session ends it, once; a user who has
                // signed out meanwhile keeps the sign-in screen and its own message.
                if (status == 401 && Session.end(sent))
                    MAIN.post(() -> {
                        if (Navigator.mode() == Navigator.AUTH) return;
                        AppState.clearLocal();
                        Navigator.showAuth(Strings.t("err.session"));
                    });
                throw new ApiException(status, errorText(data));
            }
            String fresh = c.getHeaderField("X-Session");
            if (fresh != null && !fresh.isEmpty() && ours(u)) Session.set(fresh);
            return data;
        } catch (IOException | RuntimeException e) {
            // Only a broken exchange drops the connection; a finished one stays for keep-alive.
            c.disconnect();
            throw e;
        }
    }

    private static String errorText(byte[] data) {
        try { return Json.str(new JSONObject(new String(data, StandardCharsets.UTF_8)), "error"); }
        catch (Exception e) { return ""; }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16 * 1024];
            for (int n; (n = i.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }
}
