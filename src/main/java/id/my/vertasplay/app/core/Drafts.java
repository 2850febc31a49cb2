package id.my.vertasplay.app.core;

import android.content.SharedPreferences;

/**
 * Teks ketikan yang belum terkirim per obrolan ({@code pub_chat}, {@code room_chat_<id>}, {@code dm_<id>}),
 * disimpan di perangkat lewat Prefs (memori + tulis latar). Dihapus saat keluar akun.
 */
public final class Drafts {

    private static final String PREFIX = "draft_";

    private Drafts() {}

    /** Draf tersimpan; "" bila tidak ada. */
    public static String get(String key) {
        return Prefs.str(PREFIX + key, "");
    }

    /** Simpan draf; "" (atau null) menghapusnya. */
    public static void put(String key, String text) {
        if (text == null || text.isEmpty()) {
            if (Prefs.raw().contains(PREFIX + key)) Prefs.raw().edit().remove(PREFIX + key).apply();
        } else if (!text.equals(get(key))) {
            Prefs.putStr(PREFIX + key, text);
        }
    }

    /** Hapus semua draf (keluar akun). */
    public static void clear() {
        SharedPreferences.Editor e = Prefs.raw().edit();
        for (String k : Prefs.raw().getAll().keySet())
            if (k.startsWith(PREFIX)) e.remove(k);
        e.apply();
    }
}
