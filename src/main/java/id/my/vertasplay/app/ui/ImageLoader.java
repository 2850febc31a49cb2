/*
 * Loads remote bitmaps through two caches: a memory LRU keyed by url, version and maximum size,
 * and one disk file per key under the cache "img" folder, named by the key's SHA-1 hex. load
 * checks memory on the calling thread, then on Api.IO reads the disk file or downloads it when
 * Net.online() is true, decodes with power-of-two downsampling, and stores non-null results in
 * memory. Results from the background path reach the callback through a main-looper handler. into
 * binds this to an ImageView, using the url tag so a recycled view ignores stale results.
 */
package id.my.vertasplay.app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import id.my.vertasplay.app.App;
import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.Net;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;

/**
 * Pemuat gambar sederhana — cache memori berukuran tetap + cache disk berbasis berkas (tanpa
 * dependensi). Kunci memasukkan versi dan ukuran maksimum.
 */
public final class ImageLoader {
    private ImageLoader() {}

    // Cache memori LRU sekitar 12 MB.
    private static final LruCache<String, Bitmap> MEM =
        new LruCache<String, Bitmap>(12 * 1024 * 1024) {
            @Override protected int sizeOf(String k, Bitmap v) { return v.getByteCount(); }
        };

    /**
     * The 20-byte SHA-1 digest becomes a 40-character hex name; if hashing fails, every such key
     * shares the single "img-x" file.
     */
    private static File disk(String key) {
        try {
            // SHA-1 deterministik untuk nama berkas.
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest(key.getBytes("UTF-8")))
                sb.append(String.format("%02x", b & 0xff));
            File dir = new File(App.I.getCacheDir(), "img");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            return new File(dir, sb.toString());
        } catch (Exception e) {
            return new File(App.I.getCacheDir(), "img-x");
        }
    }

    /** Callback hasil pemuatan; bitmap null bila gagal. */
    public interface Done { void done(Bitmap b); }

    public static void load(String url, String version, int maxDim, Done onDone) {
        if (url == null || url.isEmpty()) { onDone.done(null); return; }
        // For example url "u", version null and maxDim 512 give "u##512"; a new version or size
        // therefore misses both caches and fetches again.
        String key = url + "#" + (version == null ? "" : version) + "#" + maxDim;
        Bitmap mem = MEM.get(key);
        // On a memory hit the callback runs synchronously on the caller's thread, not through the
        // handler.
        if (mem != null) { onDone.done(mem); return; }
        Api.IO.execute(() -> {
            File f = disk(key);
            Bitmap out = null;
            try {
                byte[] data = null;
                // A disk hit is used as is, without expiry or network access.
                if (f.exists()) data = java.nio.file.Files.readAllBytes(f.toPath());
                else if (Net.online()) {
                    data = Api.bytes(url);
                    // Writing to a temp file in the same folder and then renaming it keeps a
                    // partial write from ever appearing as the cache file; if the rename fails the
                    // temp file is deleted, but the downloaded bytes are still decoded.
                    File tmp = File.createTempFile(f.getName(), ".tmp", f.getParentFile());
                    try {
                        try (FileOutputStream w = new FileOutputStream(tmp)) { w.write(data); }
                        if (!tmp.renameTo(f)) tmp.delete();
                    } catch (Exception e) {
                        //noinspection ResultOfMethodCallIgnored
                        tmp.delete();
                    }
                }
                // Offline with no disk copy leaves data null, so the callback gets null.
                if (data != null) out = decode(data, maxDim);
            } catch (Exception ignored) {}
            // Null results are not cached, so the next call tries again.
            if (out != null) MEM.put(key, out);
            final Bitmap res = out;
            handler.post(() -> onDone.done(res));
        });
    }

    /** Dekode dengan sampleSize kasar agar tidak memenuhi memori gambar lebar. */
    public static Bitmap decode(byte[] data, int maxDim) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This first pass only fills outWidth and outHeight, without allocating pixels.
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        int sample = 1;
        // Doubles the sample while the larger side divided by twice the sample still reaches
        // maxDim: for 5000 px and maxDim 2048, 5000/2 = 2500 gives sample 2, then 5000/4 = 1250
        // stops, so the bitmap decodes to about 2500 px. maxDim 0 keeps sample 1.
        while (maxDim > 0 && Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxDim)
            sample *= 2;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, o);
    }

    /** Kaitkan gambar jarak jauh ke ImageView; tag mencegah gambar lama tampil di tampilan yang didaur ulang. */
    public static void into(ImageView view, String url, String version, int maxDim) {
        // The tag is set before loading so that only the bitmap for the view's latest url is
        // applied.
        view.setTag(url);
        load(url, version, maxDim, bmp -> {
            // A null result leaves the view's current image in place.
            if (bmp != null && url.equals(view.getTag())) view.setImageBitmap(bmp);
        });
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());
}
