package id.my.vertasplay.app.core;

import android.os.Handler;
import android.os.Looper;

import id.my.vertasplay.app.MainActivity;
import id.my.vertasplay.app.notifications.InstantService;
import id.my.vertasplay.app.notifications.Notifier;
import id.my.vertasplay.app.ui.Navigator;
import id.my.vertasplay.app.ui.Ui;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Keadaan komunitas dan pengguna yang sedang masuk, dari {@code GET /api/bootstrap}.
 *
 * <p>Kunci publik (rules, announcements, stats, …) selalu ada; dengan sesi juga {@code user},
 * {@code membership {status, …}}, {@code unread_messages}, {@code unread_notifications}.
 * Pendengar dipanggil di main thread, hanya bila datanya memang berubah. Salinan terakhir
 * disimpan di {@link Cache} supaya pekerjaan latar (Notifier) tahu siapa penggunanya.
 */
public final class AppState {

    public interface Listener { void onState(); }

    private static final String KEY = "boot";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Objek bootstrap terakhir; tak pernah null. Diganti utuh, tak pernah diubah di tempat. */
    private static volatile JSONObject boot = new JSONObject();
    /** Pengguna yang masuk; null sebelum ada data. */
    private static volatile JSONObject user;
    private static volatile boolean live;
    /** Teks bootstrap terakhir, untuk tahu apakah ada yang berubah. */
    private static String sig = "";

    private static final List<Listener> LISTENERS = new ArrayList<>();
    private static final List<Runnable> LOGOUT = new ArrayList<>();

    // Satu permintaan sekaligus; permintaan yang datang selagi berjalan digabung jadi satu putaran lagi.
    private static boolean busy, again;
    private static List<Runnable> waiting = new ArrayList<>();
    private static List<Runnable> nextWaiting = new ArrayList<>();
    /** Naik tiap clearLocal: jawaban yang datang sesudah keluar dibuang. */
    private static int gen;

    private AppState() {}

    // ---------------------------------------------------------------- pendengar

    public static void listen(Listener l) {
        if (l != null && !LISTENERS.contains(l)) LISTENERS.add(l);
    }

    public static void unlisten(Listener l) { LISTENERS.remove(l); }

    private static void changed() {
        // A copy, because a listener may unlisten (or a redraw may listen) while this loops.
        for (Listener l : new ArrayList<>(LISTENERS)) {
            try { l.onState(); } catch (Exception ignored) {}
        }
    }

    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else MAIN.post(r);
    }

    // ---------------------------------------------------------------- muat ulang

    public static void refresh() { refresh(null); }

    /** Ambil bootstrap lagi; {@code then} jalan di main thread sesudah putaran ini selesai. */
    public static void refresh(Runnable then) {
        onMain(() -> {
            // Logged out or offline there is nothing to fetch; then still runs, a moment later.
            if (!Session.loggedIn() || !Net.online()) {
                if (then != null) MAIN.post(then);
                return;
            }
            if (busy) {
                // The running request may predate the caller's change: ask for one more round.
                again = true;
                if (then != null) nextWaiting.add(then);
                return;
            }
            List<Runnable> first = new ArrayList<>();
            if (then != null) first.add(then);
            start(first);
        });
    }

    private static void start(List<Runnable> thens) {
        busy = true;
        waiting = thens;
        final int my = gen;
        Api.get("/api/bootstrap", new Api.Cb() {
            @Override public void ok(JSONObject body) {
                if (my == gen && Session.loggedIn()) apply(body, true);
            }
            // Called every few seconds: a failure stays silent.
            @Override public void fail(Exception e) {}
            @Override public void done() {
                if (my != gen) return;
                busy = false;
                List<Runnable> ran = waiting;
                waiting = new ArrayList<>();
                for (Runnable r : ran) {
                    try { r.run(); } catch (Exception ignored) {}
                }
                if (again) {
                    again = false;
                    List<Runnable> n = nextWaiting;
                    nextWaiting = new ArrayList<>();
                    if (Session.loggedIn() && Net.online()) start(n);
                    else for (Runnable r : n) MAIN.post(r);
                }
            }
        });
    }

    private static void apply(JSONObject b, boolean fromServer) {
        String s = b.toString();
        boolean same = s.equals(sig);
        boot = b;
        user = b.optJSONObject("user");
        sig = s;
        boolean wasLive = live;
        if (fromServer) live = true;
        if (!same) Cache.put(KEY, b);
        if (!same || live != wasLive) changed();
    }

    /** Ganti satu kunci teratas bootstrap (juga saat keluar: data publik). */
    public static void patch(String key, Object value) {
        onMain(() -> {
            JSONObject copy;
            try { copy = new JSONObject(boot.toString()); } catch (Exception e) { copy = new JSONObject(); }
            Json.put(copy, key, value == null ? JSONObject.NULL : value);
            apply(copy, false);
        });
    }

    /** Muat bootstrap tersimpan saat proses mulai (belum "live"). */
    public static void loadCache() {
        JSONObject b = Cache.obj(KEY);
        if (b == null) return;
        boot = b;
        user = Session.loggedIn() ? b.optJSONObject("user") : null;
        sig = b.toString();
    }

    // ---------------------------------------------------------------- pembaca

    public static JSONObject boot() { return boot; }

    public static JSONObject user() { return user; }

    public static JSONObject membership() { return Json.obj(boot, "membership"); }

    public static String status() { return Json.str(membership(), "status"); }

    public static long userId() { return Json.num(user, "id"); }

    public static String displayName() {
        String n = Json.str(user, "display_name");
        return n.isEmpty() ? Json.str(user, "username") : n;
    }

    public static boolean isOwner() { return "owner".equals(Json.str(user, "role")); }

    /** Data sudah datang dari server di proses ini (bukan hanya dari cache). */
    public static boolean live() { return live; }

    public static int unreadMessages() { return (int) Json.num(boot, "unread_messages"); }

    public static int unreadNotifications() { return (int) Json.num(boot, "unread_notifications"); }

    // ---------------------------------------------------------------- masuk / keluar

    /**
     * Sesudah masuk berhasil (sesi sudah disimpan Api): tampilkan aplikasi, muat data, dan
     * nyalakan yang biasanya dinyalakan MainActivity.onResume untuk pengguna yang masuk.
     */
    public static void enterApp(int tab, String snack) {
        Navigator.showMain(tab);
        if (snack != null && !snack.isEmpty()) Ui.snack(snack);
        refresh();
        MainActivity a = Navigator.activity();
        // The activity is already resumed, so its onResume will not run again for this sign-in.
        if (a != null && MainActivity.visible && Session.loggedIn()) {
            Live.setForeground(true);
            InstantService.sync(a);
            Notifier.schedule(a);
        }
    }

    /** Selaraskan navigasi dengan sesi tersimpan: sesi ada tapi layar masuk → aplikasi; sesi hilang → masuk. */
    public static void recoverSession() {
        if (!Navigator.started()) return;
        boolean in = Session.loggedIn();
        if (in && Navigator.mode() == Navigator.AUTH) {
            Navigator.showMain(0);
            refresh();
        } else if (!in && Navigator.mode() == Navigator.MAIN) {
            clearLocal();
            Navigator.showAuth(Strings.t("err.session"));
        }
    }

    /** Hapus semua data lokal pengguna lalu jalankan kait onLogout berurutan. Tidak bernavigasi. */
    public static void clearLocal() {
        gen++;
        busy = false;
        again = false;
        waiting = new ArrayList<>();
        nextWaiting = new ArrayList<>();
        Session.clear();
        boot = new JSONObject();
        user = null;
        live = false;
        sig = "";
        Cache.clear();
        Drafts.clear();
        for (Runnable r : new ArrayList<>(LOGOUT)) {
            try { r.run(); } catch (Exception ignored) {}
        }
        // After the caller's navigation, so the tab badges clear without redrawing dying screens.
        MAIN.post(AppState::changed);
    }

    public static void onLogout(Runnable r) { if (r != null) LOGOUT.add(r); }
}
