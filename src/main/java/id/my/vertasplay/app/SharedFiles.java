/*
 * Serves files in the app cache's "shared" directory through content URIs that carry only the file
 * name. Reads, type lookups and metadata queries resolve the last path segment through file(),
 * which rejects names with a slash or a leading dot and names of absent files. Writes are accepted
 * only for names shaped like kamera-<digits>.jpg and create the file if needed; insert, delete and
 * update change nothing.
 */
package id.my.vertasplay.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

// Shares and opens files from cache/shared/ via content:// URIs.
public final class SharedFiles extends ContentProvider {
    /**
     * Authority part of every URI that uri() builds.
     */
    public static final String AUTH = "id.my.vertasplay.app.files";

    public static Uri uri(File f) {
        // Uri.encode keeps the name one path segment, e.g. "a b.jpg" becomes "a%20b.jpg", and
        // getLastPathSegment decodes it back.
        return Uri.parse("content://" + AUTH + "/" + Uri.encode(f.getName()));
    }

    // Only simple names inside the shared folder; no paths, no traversal.
    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // A leading dot also rules out "." and "..", besides hidden names.
        if (name == null || name.contains("/") || name.startsWith(".")) {
            throw new FileNotFoundException();
        }
        File f = new File(new File(getContext().getCacheDir(), "shared"), name);
        if (!f.exists()) throw new FileNotFoundException();
        return f;
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The camera may only write back into the shared folder
        if (mode != null && mode.contains("w")) {
            String name = uri.getLastPathSegment();
            // matches needs the whole name to fit, e.g. "kamera-1700.jpg" passes but "kamera-.jpg"
            // fails; any mode containing "w", such as "rw" or "wt", takes this branch.
            if (name == null || !name.matches("kamera-\\d+\\.jpg")) {
                throw new FileNotFoundException();
            }
            File shared = new File(getContext().getCacheDir(), "shared");
            // The write may arrive before anything else has created the directory.
            shared.mkdirs();
            // Truncation keeps a shorter new image from retaining the tail of an older one.
            return ParcelFileDescriptor.open(new File(shared, name),
                    ParcelFileDescriptor.MODE_CREATE
                            | ParcelFileDescriptor.MODE_READ_WRITE
                            | ParcelFileDescriptor.MODE_TRUNCATE);
        }
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        // dot > 0 skips names without an extension or starting with a dot, e.g. "photo.JPG" maps
        // via "jpg" while "README" falls back to octet-stream.
        int dot = name == null ? -1 : name.lastIndexOf('.');
        String t = dot > 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(dot + 1).toLowerCase()) : null;
        return t == null ? "application/octet-stream" : t;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
        try {
            File f = file(uri);
            MatrixCursor c = new MatrixCursor(new String[]{
                    OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[]{f.getName(), f.length()});
            return c;
        } catch (Exception e) {
            // A rejected or absent file yields null rather than an empty cursor.
            return null;
        }
    }

    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
