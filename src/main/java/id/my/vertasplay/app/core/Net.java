package id.my.vertasplay.app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import id.my.vertasplay.app.ui.Ui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Status koneksi internet dari jaringan default; pendengar diberi tahu di main thread. */
public final class Net {

    public interface Listener { void onNet(boolean online); }

    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final Handler H = new Handler(Looper.getMainLooper());
    private static volatile ConnectivityManager cm;
    /** Online sampai terbukti sebaliknya (sebelum init tidak ada yang tahu). */
    private static volatile boolean online = true;

    private Net() {}

    public static void init(Context c) {
        cm = c.getApplicationContext().getSystemService(ConnectivityManager.class);
        if (cm == null) return;
        online = read();
        try {
            cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network n) { set(true); }
                @Override public void onLost(Network n) { set(false); }
                @Override public void onCapabilitiesChanged(Network n, NetworkCapabilities caps) {
                    set(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
                }
            });
        } catch (RuntimeException ignored) {
            // Without the callback, recheck() on each resume still keeps the state fresh.
        }
    }

    /** Status terakhir; aman dibaca dari thread mana pun. */
    public static boolean online() { return online; }

    /** Online → true. Offline → snack "offline, tidak bisa <tindakan>" dan false. */
    public static boolean guard(String action) {
        if (online) return true;
        Ui.snack(Strings.offline(action));
        return false;
    }

    public static void listen(Listener l) { if (l != null && !LISTENERS.contains(l)) LISTENERS.add(l); }

    public static void unlisten(Listener l) { LISTENERS.remove(l); }

    /** Baca ulang jaringan aktif sekarang; beri tahu bila berubah. */
    public static void recheck() {
        if (cm != null) set(read());
    }

    private static boolean read() {
        try {
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (RuntimeException e) {
            return online;
        }
    }

    private static synchronized void set(boolean now) {
        if (online == now) return;
        online = now;
        H.post(() -> {
            // A later change may already be queued; each post reports the state it was made for.
            for (Listener l : LISTENERS) l.onNet(now);
        });
    }
}
