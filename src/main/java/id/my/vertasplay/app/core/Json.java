package id.my.vertasplay.app.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Pembaca org.json yang aman terhadap null: objek/array null, kunci hilang dan JSON
 * {@code null} memberi nilai kosong, bukan exception. JSONException (checked di Android)
 * ditelan di sini.
 */
public final class Json {

    private Json() {}

    /** Nilai mentah, atau null untuk objek null, kunci hilang, dan JSON null. */
    private static Object raw(JSONObject o, String key) {
        if (o == null || key == null) return null;
        Object v = o.opt(key);
        return v == JSONObject.NULL ? null : v;
    }

    /** Teks; tidak pernah null. Bilangan bulat tanpa ".0" (id dibaca sebagai teks). */
    public static String str(JSONObject o, String key) {
        return text(raw(o, key));
    }

    private static String text(Object v) {
        if (v == null || v == JSONObject.NULL) return "";
        if (v instanceof String) return (String) v;
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 9.0e15) return Long.toString((long) d);
        }
        return String.valueOf(v);
    }

    /** Angka (long); 0 bila kosong atau bukan angka. Teks angka ikut dibaca. */
    public static long num(JSONObject o, String key) {
        Object v = raw(o, key);
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof String) {
            String s = ((String) v).trim();
            try { return Long.parseLong(s); }
            catch (NumberFormatException e) {
                try { return (long) Double.parseDouble(s); } catch (NumberFormatException e2) { return 0; }
            }
        }
        return 0;
    }

    /** true untuk {@code true}, {@code "true"}, atau angka bukan nol; selain itu false. */
    public static boolean bool(JSONObject o, String key) {
        Object v = raw(o, key);
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        if (v instanceof String) {
            String s = ((String) v).trim();
            if ("true".equalsIgnoreCase(s)) return true;
            try { return Double.parseDouble(s) != 0; } catch (NumberFormatException e) { return false; }
        }
        return false;
    }

    /** Punya nilai yang bisa dipakai: ada, bukan JSON null, dan bukan "". */
    public static boolean has(JSONObject o, String key) {
        Object v = raw(o, key);
        return v != null && !(v instanceof String && ((String) v).isEmpty());
    }

    /** Objek anak; objek kosong baru bila tidak ada. */
    public static JSONObject obj(JSONObject o, String key) {
        Object v = raw(o, key);
        return v instanceof JSONObject ? (JSONObject) v : new JSONObject();
    }

    /** Array anak; array kosong baru bila tidak ada. */
    public static JSONArray arr(JSONObject o, String key) {
        Object v = raw(o, key);
        return v instanceof JSONArray ? (JSONArray) v : new JSONArray();
    }

    /** Elemen objek berurutan (bukan objek dilewati); array null → list kosong. */
    public static List<JSONObject> list(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            Object v = a.opt(i);
            if (v instanceof JSONObject) out.add((JSONObject) v);
        }
        return out;
    }

    /** Elemen teks berurutan (angka/boolean ditulis sebagai teks; null, objek, array dilewati). */
    public static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            Object v = a.opt(i);
            if (v == null || v == JSONObject.NULL || v instanceof JSONObject || v instanceof JSONArray) continue;
            out.add(text(v));
        }
        return out;
    }

    /** Objek dari pasangan kunci/nilai: {@code of("a", 1, "b", "x")}. Nilai null = kunci tidak ditulis. */
    public static JSONObject of(Object... keyValues) {
        JSONObject o = new JSONObject();
        if (keyValues == null) return o;
        for (int i = 0; i + 1 < keyValues.length; i += 2)
            put(o, String.valueOf(keyValues[i]), keyValues[i + 1]);
        return o;
    }

    /** {@code o.put(key, value)} tanpa JSONException. */
    public static void put(JSONObject o, String key, Object value) {
        if (o == null || key == null) return;
        try { o.put(key, value); } catch (JSONException ignored) {}
    }
}
