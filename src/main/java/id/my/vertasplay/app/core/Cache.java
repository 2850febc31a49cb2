package id.my.vertasplay.app.core;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Jawaban server terakhir per kunci, di memori dan di disk (filesDir/cache_json), supaya layar
 * bisa tampil offline ("Data terakhir (offline)"). Disimpan sebagai teks: tiap baca memberi salinan
 * baru. Tulis ke disk berjalan di satu thread latar, berurutan.
 */
public final class Cache {

    /** Teks JSON per kunci; "" = sudah dicek, tidak ada di disk. */
    private static final Map<String, String> MEM = new ConcurrentHashMap<>();
    private static final ExecutorService DISK = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "cache-disk");
        t.setDaemon(true);
        return t;
    });
    private static volatile File dir;

    private Cache() {}

    /** Tentukan folder; tulisan yang masih antre diselesaikan dulu, lalu memori dibaca ulang dari disk. */
    public static void init(Context c) {
        File d = new File(c.getApplicationContext().getFilesDir(), "cache_json");
        try { DISK.submit(() -> {}).get(); } catch (Exception ignored) {}
        MEM.clear();
        dir = d;
    }

    /** Objek tersimpan (salinan), atau null bila tidak ada. */
    public static JSONObject obj(String key) {
        String s = text(key);
        if (!s.startsWith("{")) return null;
        try { return new JSONObject(s); } catch (Exception e) { return null; }
    }

    /** Array tersimpan (salinan), atau null bila tidak ada. */
    public static JSONArray arr(String key) {
        String s = text(key);
        if (!s.startsWith("[")) return null;
        try { return new JSONArray(s); } catch (Exception e) { return null; }
    }

    public static void put(String key, JSONObject v) { store(key, v == null ? null : v.toString()); }

    public static void put(String key, JSONArray v) { store(key, v == null ? null : v.toString()); }

    /** Hapus semua (keluar akun): kunci cache tidak memuat id pengguna. Menunggu antrean tulis. */
    public static void clear() {
        final File d = dir;
        if (d != null) {
            try {
                DISK.submit(() -> {
                    File[] all = d.listFiles();
                    if (all != null) for (File f : all) f.delete();
                }).get();
            } catch (Exception ignored) {}
        }
        MEM.clear();
    }

    private static String text(String key) {
        String s = MEM.get(key);
        if (s != null) return s;
        File f = file(key);
        s = "";
        if (f != null && f.exists()) {
            try { s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8); }
            catch (Exception ignored) {}
        }
        String prev = MEM.putIfAbsent(key, s);
        return prev != null ? prev : s;
    }

    private static void store(String key, String text) {
        MEM.put(key, text == null ? "" : text);
        final File f = file(key);
        if (f == null) return;
        DISK.execute(() -> {
            if (text == null) { f.delete(); return; }
            File tmp = new File(f.getPath() + ".tmp");
            try {
                f.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(tmp)) {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                }
                if (!tmp.renameTo(f)) tmp.delete();
            } catch (Exception e) {
                tmp.delete();
            }
        });
    }

    private static File file(String key) {
        File d = dir;
        if (d == null || key == null) return null;
        try { return new File(d, URLEncoder.encode(key, "UTF-8") + ".json"); }
        catch (Exception e) { return null; }
    }
}
