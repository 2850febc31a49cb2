package id.my.vertasplay.app.core;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Kabar perubahan dari server secara langsung: long-poll {@code GET /api/live?since=<cursor>}
 * (server menjawab paling lama 25 detik) →
 * {@code {"cursor":N,"events":[{"type":"change"},{"type":"typing","from":7,"stop":false}]}}.
 *
 * <p>Berjalan selama aplikasi di depan atau selama InstantService hidup, dan hanya saat masuk.
 * Tiap "change" memanggil pendengar (main thread) dan {@link AppState#refresh()}; status
 * mengetik per pengguna hilang sendiri 6 detik sesudah kabar terakhirnya.
 */
public final class Live {

    private static final long TYPING_MS = 6_000;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final List<Runnable> LISTENERS = new ArrayList<>();
    private static final List<Runnable> TYPING_LISTENERS = new ArrayList<>();
    /** userId → uptime saat status mengetiknya habis. */
    private static final Map<Long, Long> TYPING = new ConcurrentHashMap<>();

    private static volatile boolean foreground, service;
    private static volatile Runnable background;
    private static volatile long cursor;
    /** Naik tiap kali koneksi harus berhenti; thread lama keluar begitu melihatnya. */
    private static volatile int epoch;
    private static Thread thread;

    private Live() {}

    // ---------------------------------------------------------------- pendengar (main thread)

    public static void listen(Runnable r) { if (r != null && !LISTENERS.contains(r)) LISTENERS.add(r); }

    public static void unlisten(Runnable r) { LISTENERS.remove(r); }

    public static void listenTyping(Runnable r) {
        if (r != null && !TYPING_LISTENERS.contains(r)) TYPING_LISTENERS.add(r);
    }

    public static void unlistenTyping(Runnable r) { TYPING_LISTENERS.remove(r); }

    /** Apakah pengguna ini sedang mengetik kepadaku. */
    public static boolean isTyping(long userId) {
        Long until = TYPING.get(userId);
        return until != null && until > SystemClock.uptimeMillis();
    }

    /** Satu slot: dijalankan tiap ada perubahan selagi aplikasi tidak di depan. */
    public static void onBackgroundChange(Runnable r) { background = r; }

    // ---------------------------------------------------------------- nyala / mati

    public static void setForeground(boolean on) { foreground = on; update(); }

    public static void setService(boolean on) { service = on; update(); }

    /** Putus, lupakan cursor dan status mengetik (mis. saat keluar akun). */
    public static void reset() {
        synchronized (Live.class) {
            epoch++;
            thread = null;
            cursor = 0;
        }
        boolean had = !TYPING.isEmpty();
        TYPING.clear();
        if (had) MAIN.post(() -> fire(TYPING_LISTENERS));
        update();
    }

    private static boolean wanted() { return (foreground || service) && Session.loggedIn(); }

    private static synchronized void update() {
        if (!wanted()) {
            if (thread != null) { epoch++; thread = null; }
            return;
        }
        if (thread != null && thread.isAlive()) return;
        final int my = ++epoch;
        thread = new Thread(() -> loop(my), "vp-live");
        thread.setDaemon(true);
        thread.start();
    }

    private static synchronized boolean current(int my) {
        if (my == epoch && wanted()) return true;
        if (my == epoch) thread = null;
        return false;
    }

    // ---------------------------------------------------------------- koneksi

    private static void loop(int my) {
        int fails = 0;
        while (current(my)) {
            if (!Net.online()) { pause(my, 5_000); continue; }
            try {
                JSONObject d = Api.getSync("/api/live?since=" + cursor);
                if (my != epoch) return;
                fails = 0;
                cursor = Json.num(d, "cursor");
                handle(d);
            } catch (Exception e) {
                if (my != epoch) return;
                // No live feed on this server: the screens' own polling still works, retry rarely.
                boolean absent = e instanceof ApiException && ((ApiException) e).status == 404;
                fails = Math.min(fails + 1, 5);
                pause(my, absent ? 60_000 : 1_000L << fails);
            }
        }
    }

    /** Tidur sebentar, berhenti lebih awal bila koneksi ini sudah tak dipakai. */
    private static void pause(int my, long ms) {
        // Real time, not SystemClock: this thread must not wait on the UI clock.
        long end = System.nanoTime() / 1_000_000 + ms;
        while (my == epoch && System.nanoTime() / 1_000_000 < end) {
            try { Thread.sleep(Math.min(250, ms)); } catch (InterruptedException e) { return; }
        }
    }

    private static void handle(JSONObject d) {
        boolean change = false, typing = false;
        long now = SystemClock.uptimeMillis();
        for (JSONObject ev : Json.list(Json.arr(d, "events"))) {
            String type = Json.str(ev, "type");
            if ("typing".equals(type)) {
                long from = Json.num(ev, "from");
                if (from == 0) continue;
                if (Json.bool(ev, "stop")) TYPING.remove(from);
                else TYPING.put(from, now + TYPING_MS);
                typing = true;
            } else if (!type.isEmpty()) {
                change = true;
            }
        }
        if (typing) {
            MAIN.post(() -> fire(TYPING_LISTENERS));
            MAIN.postDelayed(Live::lapse, TYPING_MS + 50);
        }
        if (change) MAIN.post(() -> {
            fire(LISTENERS);
            AppState.refresh();
            Runnable bg = background;
            if (!foreground && bg != null) {
                try { bg.run(); } catch (Exception ignored) {}
            }
        });
    }

    /** Buang status mengetik yang sudah habis; kabari bila ada yang hilang. */
    private static void lapse() {
        long now = SystemClock.uptimeMillis();
        boolean gone = TYPING.values().removeIf(until -> until <= now);
        if (gone) fire(TYPING_LISTENERS);
    }

    private static void fire(List<Runnable> list) {
        for (Runnable r : new ArrayList<>(list)) {
            try { r.run(); } catch (Exception ignored) {}
        }
    }
}
