/*
 * Lets the user attach media or files. sheet() shows a bottom dialog whose options dismiss it,
 * then call gallery(), camera() or document(). Each of these launches a system picker through the
 * current MainActivity and hands the chosen URIs to onPicked. uris() turns picker results into a
 * list, and thumb() loads a preview bitmap off the main thread. Every picker returns quietly when
 * no activity is available. gallery() and camera() call onPicked only with a non-empty list.
 */
package id.my.vertasplay.app.ui;

import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.MainActivity;
import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** The attach sheet and the pickers behind it. */
public final class Attach {

    static { Strings.addAll("att.gallery", "Galeri", "Gallery", "att.camera", "Kamera", "Camera",
            "att.doc", "Dokumen", "Document", "att.title", "Lampirkan", "Attach");}

    private Attach() {}

    /** The attach sheet: gallery, camera and, when docs is set, document. */
    public static void sheet(Context ctx, int max, boolean docs, Consumer<List<Uri>> onPicked) {
        // max limits the gallery and document pickers, and docs adds the third option.
        Dialog d = new Dialog(ctx);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = Ui.pad(Ui.col(ctx), 16, 10, 16, 26);
        android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.
                GradientDrawable();
        gd.setColor(Theme.BG);
        float r = Ui.dp(22);
        // The radii are x/y pairs for top-left, top-right, bottom-right and bottom-left. Only the
        // top corners are rounded, because the sheet sits on the bottom edge.
        gd.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        box.setBackground(gd);
        // A 38x5dp centred bar drawn above the options as a grab handle.
        android.view.View handle = new android.view.View(ctx);
        handle.setBackground(Ui.shape(Theme.LINE, 3f, 0, 0));
        LinearLayout.LayoutParams hp = Ui.lp(Ui.dp(38), Ui.dp(5));
        hp.gravity = Gravity.CENTER_HORIZONTAL;
        hp.bottomMargin = Ui.dp(18);
        box.addView(handle, hp);
        LinearLayout grid = Ui.row(ctx);
        grid.setGravity(Gravity.CENTER_HORIZONTAL);
        // Each option dismisses the dialog before starting its picker, so the sheet is gone when
        // the picker opens.
        grid.addView(option(ctx, "gallery", Strings.t("att.gallery"), 0xFF7C3AED,
                () -> { d.dismiss(); gallery(max, onPicked); }), Ui.weight(1));
        grid.addView(option(ctx, "camera", Strings.t("att.camera"), 0xFFE11D48,
                () -> { d.dismiss(); camera(onPicked); }), Ui.weight(1));
        // Without docs the grid holds two equal-weight options, each taking half the width.
        if (docs) grid.addView(option(ctx, "file", Strings.t("att.doc"), 0xFF2563EB,
                () -> { d.dismiss(); document(max, onPicked); }), Ui.weight(1));
        box.addView(grid);
        d.setContentView(box);
        Window window = d.getWindow();
        if (window != null) {
            // The transparent window background lets the rounded corners of box show through
            // instead of the default dialog frame.
            window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(
                    android.graphics.Color.TRANSPARENT));
            // The sheet takes the full width and wraps its height, is pinned to the bottom, and
            // slides in with the input-method animation.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(android.R.style.Animation_InputMethod);
        }
        d.show();
    }

    private static LinearLayout option(Context ctx, String icon, String label, int color,
                                       Runnable action) {
        LinearLayout col = Ui.pad(Ui.col(ctx), 4, 4, 4, 4);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        android.widget.FrameLayout disc = new android.widget.FrameLayout(ctx);
        android.graphics.drawable.GradientDrawable dd = new android.graphics.drawable.
                GradientDrawable();
        dd.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        dd.setColor(color);
        disc.setBackground(dd);
        disc.addView(Ui.icon(ctx, icon, 26, 0xFFFFFFFF),
                new android.widget.FrameLayout.LayoutParams(Ui.dp(26), Ui.dp(26),
                        Gravity.CENTER));
        // The option is a 58dp coloured disc with a white 26dp icon centred in it.
        col.addView(disc, Ui.lp(Ui.dp(58), Ui.dp(58)));
        TextView cap = Ui.text(ctx, label, 13, Theme.TEXT, false);
        cap.setPadding(0, Ui.dp(8), 0, 0);
        col.addView(cap);
        // The content description lets accessibility services read the label for the whole column,
        // which is the tap target.
        col.setContentDescription(label);
        Ui.clickable(col, action);
        return col;
    }
    /** Every URI a picker returned, whether it came as clip data or a single data extra. */
    private static List<Uri> uris(Intent data) {
        List<Uri> out = new ArrayList<>();
        // Null data, such as a cancelled picker, gives an empty list.
        if (data == null) return out;
        // Multi-select results arrive as clip data. When clip data is present, the single data URI
        // is not added, so a URI reported both ways is not listed twice.
        if (data.getClipData() != null)
            for (int i = 0; i < data.getClipData().getItemCount(); i++)
                out.add(data.getClipData().getItemAt(i).getUri());
        else if (data.getData() != null) out.add(data.getData());
        return out;
    }

    /** Images and videos from the gallery, up to max at once. */
    public static void gallery(int max, Consumer<List<Uri>> onPicked) {
        // Without an activity the method returns and onPicked is never called.
        MainActivity a = Navigator.activity();
        if (a == null) return;
        Intent i;
        // Android 13 and later use the system photo picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            i = new Intent(MediaStore.ACTION_PICK_IMAGES);
            // The limit is set only when more than one item may be picked, and is capped at the
            // platform's photo-picker maximum. With max 1 the picker stays single-select.
            if (max > 1) i.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX,
                    Math.min(max, MediaStore.getPickImagesMaxLimit()));
        } else {
            // Older versions use GET_CONTENT for any type, narrowed by EXTRA_MIME_TYPES to images
            // and videos, and limited to openable content.
            i = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            if (max > 1) i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        a.result(i, data -> {
            List<Uri> got = uris(data);
            // An empty result, as after cancelling, skips the callback.
            if (!got.isEmpty()) onPicked.accept(got);
        });
    }

    /** The camera writes into a file in the shared cache folder, exposed through SharedFiles. */
    public static void camera(Consumer<List<Uri>> onPicked) {
        MainActivity a = Navigator.activity();
        if (a == null) return;
        // The timestamp gives each capture its own file name.
        File file = new File(new File(a.getCacheDir(), "shared"), "kamera-"
                + System.currentTimeMillis() + ".jpg");
        // mkdirs makes sure the output file's folder exists before the camera writes to it.
        file.getParentFile().mkdirs();
        Uri uri = id.my.vertasplay.app.SharedFiles.uri(file);
        Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Grant flags apply to URIs in the intent's data and clip data, not to EXTRA_OUTPUT.
        // Setting the output URI as clip data is what gives the camera app write access to it.
        cam.setClipData(ClipData.newRawUri("", uri));
        a.result(cam, r -> {
            // Success is judged by the file having content, not by the result code. A cancelled
            // capture leaves the file missing or empty, and File.length() gives 0 for a missing
            // file.
            if (file.length() > 0) {
                List<Uri> got = new ArrayList<>();
                got.add(uri);
                onPicked.accept(got);
            }
        });
    }

    /** A document of any type. */
    public static void document(int max, Consumer<List<Uri>> onPicked) {
        MainActivity a = Navigator.activity();
        // Multiple selection is requested only when max is above 1.
        if (a != null) a.pick("*/*", max > 1, onPicked);
    }

    /** A small preview bitmap for a picked uri, delivered on the main thread (null if none). */
    public static void thumb(Context ctx, Uri uri, int px,
                             java.util.function.Consumer<android.graphics.Bitmap> onLoaded) {
        // Both loading attempts run on the Api.IO executor, and only the result is posted back.
        Api.IO.execute(() -> {
            android.graphics.Bitmap bm = null;
            // loadThumbnail exists from API 29, so on older devices bm stays null and the decoding
            // path below runs.
            try {
                // Content without a system thumbnail throws and falls through to decoding.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    bm = ctx.getContentResolver().loadThumbnail(uri, new android.util.Size(px, px),
                            null);
            } catch (Exception ignored) {}
            if (bm == null) try {
                // Fallback: read the bounds, then decode subsampled by a power of two.
                android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory
                        .Options();
                // inJustDecodeBounds fills outWidth and outHeight without allocating any pixels.
                bounds.inJustDecodeBounds = true;
                try (java.io.InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                    android.graphics.BitmapFactory.decodeStream(in, null, bounds);
                }
                // If the bounds could not be read, the width is not positive, no decode is tried
                // and bm stays null.
                if (bounds.outWidth > 0) {
                    int sample = 1;
                    // The sample doubles while both halved sides stay at or above px, so the
                    // result is never smaller than px. For example 4000x3000 with px 200 gives
                    // sample 8, decoding at 500x375.
                    while (bounds.outWidth / (sample * 2) >= px
                            && bounds.outHeight / (sample * 2) >= px) sample *= 2;
                    // The first stream is consumed, so the decode opens a new one.
                    android.graphics.BitmapFactory.Options options = new android.graphics.
                            BitmapFactory.Options();
                    // sample only doubles from 1, so it is always a power of two.
                    options.inSampleSize = sample;
                    try (java.io.InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                        bm = android.graphics.BitmapFactory.decodeStream(in, null, options);
                    }
                }
            } catch (Exception ignored) {}
            // bm is reassigned above, so it is not effectively final; this copy is what the lambda
            // can capture.
            android.graphics.Bitmap result = bm;
            // onLoaded runs on the main thread and receives null when both attempts fail.
            Ui.post(() -> onLoaded.accept(result));
        });
    }

}
