/*
 * Opens chat attachments and saves image bytes to the device gallery. Images go straight to the
 * in-app "image" screen through Navigator; other attachments are downloaded on the Api.IO executor
 * into the cache "shared" folder, turned into a URI by SharedFiles, and handed to a view intent
 * back on the main thread through Ui.post. saveImage writes into MediaStore under
 * Pictures/Vertasplay on Android 10 and later; older versions write into the same cache folder and
 * open a share chooser instead. Every failure ends as a snackbar message looked up from the
 * strings registered in the static block.
 */
package id.my.vertasplay.app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import id.my.vertasplay.app.App;
import id.my.vertasplay.app.Compat;
import id.my.vertasplay.app.SharedFiles;
import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** Buka lampiran chat / simpan gambar ke galeri. */
public final class Files {
    static {
        // Each entry is a key followed by its Indonesian and English text, so Strings.t resolves
        // these keys; the first key doubles as the label passed to Net.guard.
        Strings.addAll(
            "membuka lampiran", "membuka lampiran", "open the attachment",
            "file.open_fail", "Lampiran tidak bisa dibuka.", "The attachment can't be opened.",
            "file.no_app", "Tidak ada aplikasi untuk membuka berkas ini.",
                "No app can open this file.",
            "file.saved", "Tersimpan di Galeri (Pictures/Vertasplay).",
                "Saved to Gallery (Pictures/Vertasplay).",
            "file.save_fail", "Gambar gagal disimpan.", "Couldn't save the image.");
    }

    private Files() {}

    /**
     * Takes the lowercased text after the last dot, e.g. "Photo.JPG" gives "jpg"; a dot at index 0
     * (".png") is ignored because dot must be > 0. With no extension it asks MimeTypeMap for one
     * from the mime type. It never returns null, only an empty string.
     */
    private static String ext(String name, String mime) {
        String e = "";
        int dot = name == null ? -1 : name.lastIndexOf('.');
        if (dot > 0) e = name.substring(dot + 1).toLowerCase();
        if (e.isEmpty() && mime != null) {
            String fromMime = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
            if (fromMime != null) e = fromMime;
        }
        return e;
    }

    /**
     * A mime type starting with "image/" wins outright; otherwise the extension decides, e.g. name
     * "a.GIF" with a null mime gives "gif" and returns true.
     */
    public static boolean isImage(String name, String mime) {
        if (mime != null && mime.startsWith("image/")) return true;
        String e = ext(name, mime);
        return e.equals("jpg") || e.equals("jpeg") || e.equals("png")
            || e.equals("webp") || e.equals("gif");
    }

    /** Unduh lampiran ke cache lalu buka dengan aplikasi yang sesuai (atau viewer internal). */
    public static void open(Context ctx, String url, String name, String mime) {
        // Images are not downloaded here; the image screen loads the url itself.
        if (isImage(name, mime)) {
            Navigator.open("image", Json.of("url", url, "title", name));
            return;
        }
        if (!Net.guard("membuka lampiran")) return;
        Api.IO.execute(() -> {
            try {
                // The whole attachment is held in memory before being written out.
                byte[] data = Api.bytes(url);
                File dir = new File(App.I.getCacheDir(), "shared");
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
                // Every character other than letters, digits, dot, underscore, space and hyphen
                // becomes '_', e.g. "a/b:c.pdf" becomes "a_b_c.pdf", so the name cannot point
                // outside the folder; a later file with the same name overwrites the earlier one.
                String safe = (name == null || name.isEmpty() ? "lampiran" : name)
                    .replaceAll("[^A-Za-z0-9._ -]", "_");
                File f = new File(dir, safe);
                try (FileOutputStream w = new FileOutputStream(f)) { w.write(data); }
                String type = mime != null && !mime.isEmpty() ? mime
                    : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext(safe, null));
                Uri uri = SharedFiles.uri(f);
                // The read-grant flag lets the receiving app open the URI, and NEW_TASK allows
                // starting it from a non-Activity context.
                Ui.post(() -> {
                    Intent view = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, type != null ? type : "*/*")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        // A failure to start the activity, such as when no installed app handles
                        // the type, is reported as "no app" rather than as an open failure.
                        ctx.startActivity(view);
                    } catch (Exception e) { Ui.snack(Strings.t("file.no_app")); }
                });
            } catch (Exception e) {
                // Download, folder or write errors all land here.
                Ui.post(() -> Ui.snack(Strings.t("file.open_fail")));
            }
        });
    }

    /** Simpan bytes ke galeri perangkat. */
    public static void saveImage(Context ctx, byte[] data, String name) {
        Api.IO.execute(() -> {
            try {
                // Q is API 29 (Android 10), where the image is inserted into MediaStore instead of
                // being written as a plain file.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    ContentValues cv = Compat.imageValues(name, "Pictures/Vertasplay");
                    Uri uri = ctx.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                    // A null URI or null stream is thrown so the outer catch reports the save
                    // failure.
                    if (uri == null) throw new Exception("insert");
                    try (OutputStream out = ctx.getContentResolver().openOutputStream(uri)) {
                        if (out == null) throw new Exception("stream");
                        out.write(data);
                    }
                    // Runs after try-with-resources has closed the output stream.
                    Compat.imageDone(ctx, uri);
                    Ui.post(() -> Ui.snack(Strings.t("file.saved")));
                } else {
                    // Sebelum Android 10: tulis ke cache, lalu bagikan lewat pemilih sistem.
                    File dir = new File(App.I.getCacheDir(), "shared");
                    //noinspection ResultOfMethodCallIgnored
                    dir.mkdirs();
                    // A null name throws here and is reported through the same save-failure
                    // message.
                    File f = new File(dir, name.replaceAll("[^A-Za-z0-9._ -]", "_"));
                    try (FileOutputStream w = new FileOutputStream(f)) { w.write(data); }
                    Uri uri = SharedFiles.uri(f);
                    // The share intent always declares "image/png", and the chooser is titled with
                    // the file name.
                    Ui.post(() -> ctx.startActivity(Intent.createChooser(
                        new Intent(Intent.ACTION_SEND).setType("image/png")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                        name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
                }
            } catch (Exception e) {
                Ui.post(() -> Ui.snack(Strings.t("file.save_fail")));
            }
        });
    }
}
