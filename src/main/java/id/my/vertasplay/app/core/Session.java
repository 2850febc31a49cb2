package id.my.vertasplay.app.core;

import android.content.Context;

/**
 * Sesi login yang tersimpan. Server memberi token lewat header {@code X-Session};
 * {@link Api} menyimpannya di sini dan mengirim {@code Authorization: Bearer <token>}.
 * Dibaca dari thread mana pun.
 */
public final class Session {

    private static final String KEY = "session";
    private static volatile String token;

    private Session() {}

    /** Muat sesi tersimpan (sesudah Prefs.init). */
    public static void init(Context c) {
        String t = Prefs.str(KEY, "");
        token = t.isEmpty() ? null : t;
    }

    public static boolean loggedIn() { return token != null; }

    /** Token sesi, atau null bila belum masuk. */
    public static String token() { return token; }

    /** Simpan sesi baru (dari header X-Session). Null/"" sama dengan {@link #clear()}. */
    public static synchronized void set(String t) {
        if (t == null || t.isEmpty()) { clear(); return; }
        token = t;
        Prefs.putStr(KEY, t);
    }

    public static synchronized void clear() {
        token = null;
        Prefs.raw().edit().remove(KEY).apply();
    }

    /** Hapus sesi hanya bila masih token {@code t}; true bila memang terhapus. */
    static synchronized boolean end(String t) {
        if (t == null || !t.equals(token)) return false;
        clear();
        return true;
    }
}
