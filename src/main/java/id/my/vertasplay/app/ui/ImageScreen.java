/*
 * Full-screen image viewer driven by the screen args title, url, version and photo. Photo mode
 * paints a black background with a custom bar holding a white back icon and a one-line ellipsized
 * title; otherwise a standard header shows the title or "Gambar". Below it, a stage stacks a
 * loading indicator under an ImageView, and ImageLoader fills it at up to 2048 px. Its callback
 * removes the loading indicator and shows either the bitmap or an empty-state message.
 */
package id.my.vertasplay.app.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Strings;

/** Melihat gambar layar penuh. */
public class ImageScreen extends Screen {
    static {
        // Here the keys are the Indonesian text itself, each followed by its Indonesian and
        // English forms.
        Strings.addAll(
            "Gambar", "Gambar", "Image",
            "Gambar tidak bisa dimuat.", "Gambar tidak bisa dimuat.", "The image couldn't be loaded.");
    }
    @Override public boolean tabs() { return false; }

    @Override protected View build(Context c) {
        LinearLayout root = root(c);
        String title = Json.str(args, "title");

        // Mode foto: latar hitam dengan batang atas berikon dan teks putih.
        if (Json.bool(args, "photo")) {
            root.setBackgroundColor(Color.BLACK);
            LinearLayout bar = Ui.pad(Ui.row(c), 4, 8, 16, 8);
            bar.setMinimumHeight(Ui.dp(56));
            FrameLayout back = Ui.iconButton(c, "back", t("Kembali"), this::close);
            ((ImageView) back.getChildAt(0)).setImageDrawable(Icons.get(c, "back", Color.WHITE));
            bar.addView(back);
            TextView tt = Ui.text(c, title, 18, Color.WHITE, true);
            tt.setPadding(Ui.dp(8), 0, 0, 0);
            tt.setSingleLine(true);
            tt.setEllipsize(TextUtils.TruncateAt.END);
            // Weight 1 gives the title the remaining row width, which is what lets the end
            // ellipsis take effect.
            bar.addView(tt, Ui.weight(1));
            root.addView(bar, Ui.lpw(LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            root.addView(Ui.header(this, title.isEmpty() ? t("Gambar") : title, true),
                         Ui.lpw(LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        // The loading view is added first and so sits at index 0, below the ImageView at index 1.
        FrameLayout stage = new FrameLayout(c);
        stage.addView(Ui.loading(c), new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ImageView iv = new ImageView(c);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        stage.addView(iv, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Zero height with weight 1 lets the stage fill whatever height the bar or header leaves.
        root.addView(stage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        ImageLoader.load(Json.str(args, "url"), Json.str(args, "version"), 2048, bmp -> {
            // With both children present, removing index 0 drops the loading indicator and keeps
            // the ImageView.
            if (stage.getChildCount() > 1) stage.removeViewAt(0);
            // On failure the empty-state view is stacked over the still-empty ImageView.
            if (bmp == null) { stage.addView(Ui.empty(c, "image", t("Gambar tidak bisa dimuat."))); return; }
            iv.setImageBitmap(bmp);
        });
        return root;
    }
}
