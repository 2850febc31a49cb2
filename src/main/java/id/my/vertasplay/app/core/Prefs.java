package id.my.vertasplay.app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** Satu file SharedPreferences untuk seluruh aplikasi, plus pengaturan yang sering dibaca. */
public final class Prefs {

    private static final String FILE = "vertasplay";
    private static volatile SharedPreferences sp;

    private Prefs() {}

    /** Dipanggil pertama di App.onCreate (Strings dan Theme langsung membacanya). */
    public static void init(Context c) {
        sp = c.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static SharedPreferences raw() { return sp; }

    public static String str(String k, String d) { return sp.getString(k, d); }
    public static void putStr(String k, String v) { sp.edit().putString(k, v).apply(); }

    public static long lng(String k, long d) { return sp.getLong(k, d); }
    public static void putLng(String k, long v) { sp.edit().putLong(k, v).apply(); }

    public static int num(String k, int d) { return sp.getInt(k, d); }
    public static void putNum(String k, int v) { sp.edit().putInt(k, v).apply(); }

    public static boolean bool(String k, boolean d) { return sp.getBoolean(k, d); }
    public static void putBool(String k, boolean v) { sp.edit().putBoolean(k, v).apply(); }

    /** "light" / "dark" / "system" (default: ikut sistem). */
    public static String theme() { return str("theme", "system"); }
    public static void theme(String mode) { putStr("theme", mode); }

    /** "id" (default) atau "en". */
    public static String lang() { return str("lang", "id"); }
    public static void lang(String code) { putStr("lang", code); }

    // Voice: default sama dengan AudioSession.
    public static boolean speaker() { return bool("speaker", true); }
    public static boolean noise() { return bool("noise", true); }
    /** Kekuatan peredam bising 0..100. */
    public static int strength() { return num("strength", 35); }
    /** Penguatan mikrofon dalam persen 0..200. */
    public static int gain() { return num("gain", 100); }

    /** Id perangkat yang stabil per instalasi: dibuat sekali (UUID), lalu disimpan. */
    public static synchronized String device() {
        String id = str("device", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("device", id).apply();
        }
        return id;
    }
}
