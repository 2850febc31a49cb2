/*
 * Finds a newer build on the server, downloads its APK into the app cache with progress, and opens
 * the system installer. Status lives in static fields (state, progress, error, latest), and each
 * set() call notifies every listener, so screens refresh from listener callbacks. The usual path
 * is maybeCheck on resume, then check, then afterBackgroundCheck, which may start a silent
 * download and post a notification. A manual download runs fetch on Api.IO, and the result is
 * posted back to MAIN before install. The release info and the check times persist in Prefs, so
 * throttling and notifications survive restarts.
 */
package id.my.vertasplay.app.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import id.my.vertasplay.app.BuildInfo;
import id.my.vertasplay.app.MainActivity;
import id.my.vertasplay.app.R;
import id.my.vertasplay.app.SharedFiles;
import id.my.vertasplay.app.notifications.NotifSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Pembaruan aplikasi di luar toko: {@code GET /api/app/update} →
 * {@code {"version","code","size","url","notes":[…]}}; lebih baru bila {@code code} >
 * {@link BuildInfo#CODE}. APK diunduh ke {@code cache/shared/} lalu diserahkan ke pemasang
 * sistem lewat {@link SharedFiles}.
 *
 * <p>Keadaan: 0 diam, 1 memeriksa, 2 mengunduh, 4 memasang, 5 gagal.
 */
public final class Updater {

    static {
        // Strings for the notification and errors; up.nt.body takes the version through %s.
        Strings.addAll(
            "up.nt.title", "Pembaruan Vertas Play tersedia", "Vertas Play update available",
            "up.nt.body", "Versi %s siap. Ketuk untuk memperbarui.", "Version %s is ready. Tap to update.",
            "up.err.file", "Berkas pembaruan tidak tersedia.", "The update file isn't available.",
            "up.err.install", "Pemasang aplikasi tidak dapat dibuka.", "Couldn't open the app installer.");
    }

    /**
     * These are the raw ints returned by state(). Checks and downloads reach ERROR only when
     * manual; a failed installer launch also reaches it.
     */
    private static final int IDLE = 0, CHECKING = 1, DOWNLOADING = 2, INSTALLING = 4, ERROR = 5;

    /** Pemeriksaan latar paling sering sekali per 6 jam. */
    private static final long EVERY = 6 * 3_600_000L;
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final List<Runnable> LISTENERS = new ArrayList<>();

    private static int state = IDLE;
    private static int progress;
    private static String error = "";
    private static JSONObject latest;

    private Updater() {}

    // ---------------------------------------------------------------- pendengar

    public static void listen(Runnable r) { if (r != null && !LISTENERS.contains(r)) LISTENERS.add(r); }

    public static void unlisten(Runnable r) { LISTENERS.remove(r); }

    /**
     * Iterates over a copy, so a listener can unlisten itself, and a throwing listener does not
     * stop the others. Progress updates re-enter DOWNLOADING and so fire every listener again.
     */
    private static void set(int s) {
        state = s;
        for (Runnable r : new ArrayList<>(LISTENERS)) {
            try { r.run(); } catch (Exception ignored) {}
        }
    }

    // ---------------------------------------------------------------- pembaca

    public static int state() { return state; }

    public static int progress() { return progress; }

    public static String error() { return error; }

    /** Waktu pemeriksaan terakhir yang berhasil (epoch ms), 0 = belum pernah. */
    public static long lastCheck() { return Prefs.lng("up_last", 0); }

    /** Info rilis terakhir; tak pernah null. */
    public static JSONObject latest() {
        // Lazily parses the persisted up_latest text. Corrupt text yields an empty object, whose
        // code reads as 0.
        if (latest == null) {
            try { latest = new JSONObject(Prefs.str("up_latest", "{}")); }
            catch (Exception e) { latest = new JSONObject(); }
        }
        return latest;
    }

    public static boolean available(Context c) { return Json.num(latest(), "code") > BuildInfo.CODE; }

    public static List<String> notes() { return Json.strings(Json.arr(latest(), "notes")); }

    /** Ukuran yang enak dibaca, mis. "12,3 MB". */
    public static String size(long bytes) {
        // Examples: 512 gives "512 B"; 12_900 gives "13 KB"; 12_900_000 gives 12.3 MB, shown as
        // "12,3 MB" under the Indonesian locale.
        Locale loc = Strings.en() ? Locale.ENGLISH : new Locale("id", "ID");
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(loc, "%.0f KB", bytes / 1024.0);
        return String.format(loc, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * The automatic download setting is off by default.
     */
    public static boolean auto() { return Prefs.bool("up_auto", false); }

    /**
     * By default, an automatic download needs an unmetered network.
     */
    public static boolean anyNetwork() { return Prefs.bool("up_any", false); }

    public static boolean notifyAvailable() { return Prefs.bool("up_notify", true); }

    // ---------------------------------------------------------------- periksa

    /** Periksa sekarang; {@code manual} = pengguna sedang melihat (kesalahan ditampilkan). */
    public static void check(Context c, boolean manual) {
        // A call during a check, download or install is dropped; IDLE and ERROR allow a new check,
        // and old error text is cleared first.
        if (state == CHECKING || state == DOWNLOADING || state == INSTALLING) return;
        Context app = c.getApplicationContext();
        error = "";
        // up_tried records every attempt, failures included, so retries after a failure are
        // throttled too; up_last moves only on success.
        Prefs.putLng("up_tried", System.currentTimeMillis());
        set(CHECKING);
        Api.get("/api/app/update", new Api.Cb() {
            @Override public void ok(JSONObject d) {
                latest = d;
                Prefs.putStr("up_latest", d.toString());
                Prefs.putLng("up_last", System.currentTimeMillis());
                set(IDLE);
                // Only background checks go on to auto-download and to notify.
                if (!manual) afterBackgroundCheck(app);
            }
            @Override public void fail(Exception e) {
                // Background failures are silent: the state goes back to IDLE with no error text.
                if (manual) { error = Api.message(e); set(ERROR); }
                else set(IDLE);
            }
        });
    }

    /** Tiap aplikasi kembali ke depan: periksa di latar, paling sering sekali per 6 jam. */
    public static void maybeCheck(Context c) {
        // Back from the system installer (the app was not replaced): the install is over.
        if (state == INSTALLING) set(IDLE);
        if (state != IDLE && state != ERROR) return;
        // Uses the later of the last success and the last attempt. For example, tried 2 h ago and
        // last succeeded 10 h ago gives 2 h < 6 h, so no check is made.
        long last = Math.max(lastCheck(), Prefs.lng("up_tried", 0));
        if (System.currentTimeMillis() - last < EVERY) return;
        check(c, false);
    }

    private static void afterBackgroundCheck(Context c) {
        if (!available(c)) return;
        long code = Json.num(latest(), "code");
        // An automatic download needs the auto setting on, no complete APK yet, and either
        // anyNetwork or an unmetered network. It runs as a background download and never opens the
        // installer.
        if (auto() && !downloaded(c) && (anyNetwork() || !metered(c))) download(c, false);
        // up_notified keeps the last announced code, so each release is announced at most once
        // across repeated checks.
        if (notifyAvailable() && Prefs.lng("up_notified", 0) != code) {
            Prefs.putLng("up_notified", code);
            notifyUpdate(c);
        }
    }

    private static boolean metered(Context c) {
        ConnectivityManager cm = c.getSystemService(ConnectivityManager.class);
        // A missing connectivity service counts as metered, which blocks auto-download unless
        // anyNetwork is set.
        return cm == null || cm.isActiveNetworkMetered();
    }

    private static void notifyUpdate(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null || !NotifSettings.systemAllowed(c)) return;
        // The tap opens MainActivity with extras tab 4 and route settings/update.
        Intent open = new Intent(c, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("tab", 4).putExtra("route", "settings/update");
        // The fixed request code with FLAG_UPDATE_CURRENT makes a later notification refresh the
        // extras of the same PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(c, 70001, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Tag vp_update with id 1, so a newer announcement replaces the older one.
        nm.notify("vp_update", 1, new Notification.Builder(c, NotifSettings.channel(c, "info"))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(Strings.t("up.nt.title"))
            .setContentText(Strings.t("up.nt.body", Json.str(latest(), "version")))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build());
    }

    // ---------------------------------------------------------------- unduh & pasang

    private static File file(Context c, long code) {
        // One path per version code; for example, code 42 maps to cache/shared/vertasplay-42.apk.
        return new File(new File(c.getCacheDir(), "shared"), "vertasplay-" + code + ".apk");
    }

    /** APK untuk rilis terbaru sudah lengkap di perangkat. */
    public static boolean downloaded(Context c) {
        long code = Json.num(latest(), "code");
        if (code <= 0) return false;
        File f = file(c, code);
        long size = Json.num(latest(), "size");
        // The file must be non-empty and, when the server gave a size, exactly that length; a size
        // of 0 or none accepts any non-empty file.
        return f.isFile() && f.length() > 0 && (size <= 0 || f.length() == size);
    }

    /** Unduh APK dengan kemajuan; unduhan manual lanjut ke pemasangan. */
    public static void download(Context c, boolean manual) {
        // Unlike check(), an ERROR state does not block a download.
        if (!available(c) || state == DOWNLOADING || state == INSTALLING) return;
        Context app = c.getApplicationContext();
        // A complete file skips the network; only a manual call goes straight on to install.
        if (downloaded(app)) { if (manual) install(c); return; }
        // Captured once, so the worker uses the same release even if latest is replaced during the
        // download.
        final JSONObject info = latest();
        final String url = Json.str(info, "url");
        if (url.isEmpty()) { fail(manual, Strings.t("up.err.file")); return; }
        error = "";
        progress = 0;
        set(DOWNLOADING);
        // The transfer runs on Api.IO; results are posted back to MAIN before state changes.
        Api.IO.execute(() -> {
            try {
                fetch(url, file(app, Json.num(info, "code")), Json.num(info, "size"));
                MAIN.post(() -> {
                    set(IDLE);
                    if (manual) install(c);
                });
            } catch (Exception e) {
                MAIN.post(() -> fail(manual, Api.message(e)));
            }
        });
    }

    /**
     * Manual failures become ERROR with the message; background failures quietly return to IDLE.
     */
    private static void fail(boolean manual, String message) {
        if (manual) { error = message; set(ERROR); }
        else set(IDLE);
    }

    /** Unduh bertahap ke berkas sementara, dengan sesi yang sama seperti Api bila alamatnya server sendiri. */
    private static void fetch(String url, File dest, long size) throws Exception {
        String base = Prefs.str("api_base", Api.DEFAULT);
        if (base == null || base.isEmpty()) base = Api.DEFAULT;
        // The trailing slash is dropped so the joins below never produce a double slash.
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        boolean relative = !url.startsWith("http://") && !url.startsWith("https://");
        // A relative url like "files/a.apk" or "/files/a.apk" becomes base + "/files/a.apk";
        // absolute http(s) URLs are used as they are.
        String full = relative ? base + (url.startsWith("/") ? "" : "/") + url : url;
        File dir = dest.getParentFile();
        if (dir != null) dir.mkdirs();
        // Data is written to a ".part" file, so a half-written download never passes downloaded();
        // dest appears only through the rename.
        File part = new File(dir, dest.getName() + ".part");
        HttpURLConnection conn = (HttpURLConnection) new URL(full).openConnection();
        try {
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(40_000);
            String token = Session.token();
            // The session token is sent only to relative URLs or URLs under the API base.
            if (token != null && (relative || full.startsWith(base + "/")))
                conn.setRequestProperty("Authorization", "Bearer " + token);
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) throw new ApiException(status, Strings.t("up.err.file"));
            // The total prefers Content-Length and falls back to the advertised size; with
            // neither, progress stays at 0.
            long total = conn.getContentLengthLong() > 0 ? conn.getContentLengthLong() : size;
            long got = 0;
            int shown = -1;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[32 * 1024];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    got += n;
                    if (total > 0) {
                        int p = (int) Math.min(100, got * 100 / total);
                        // Posts only when the whole percent changes, so there are at most 101
                        // posts; for example, 5 MB of 20 MB gives 25.
                        if (p != shown) {
                            shown = p;
                            MAIN.post(() -> { progress = p; set(DOWNLOADING); });
                        }
                    }
                }
            }
            // got counts the bytes actually read, so a short body fails against the advertised
            // size.
            if (size > 0 && got != size) throw new java.io.IOException("incomplete");
            // The old dest is removed first because File.renameTo can fail when the target exists.
            dest.delete();
            if (!part.renameTo(dest)) throw new java.io.IOException("rename");
        } finally {
            conn.disconnect();
            // Runs on every path; after a successful rename part no longer exists, so this only
            // removes leftovers of a failure.
            part.delete();
        }
    }

    /** Serahkan APK ke pemasang sistem (izin "Instal aplikasi tak dikenal" diminta sistem). */
    public static void install(Context c) {
        // Without a complete APK, starts a manual download, which calls install again when it
        // finishes.
        if (!downloaded(c)) { download(c, true); return; }
        File f = file(c, Json.num(latest(), "code"));
        set(INSTALLING);
        Intent i = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(SharedFiles.uri(f), APK_TYPE)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            c.startActivity(i);
        } catch (Exception e) {
            // A failed installer launch shows as ERROR even for a background caller.
            error = Strings.t("up.err.install");
            set(ERROR);
        }
    }
}
