package id.my.vertasplay.app.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.core.Json;

import java.util.List;

/**
 * Floating avatar card with a row of actions. The photo is clipped into a
 * rounded card, and the actions sit at its foot inside the same card.
 */
public final class PhotoPopup {

    /** One action. `run` fires after the popup has been dismissed. */
    public static final class Action {
        final String icon, label;
        final Runnable run;
        public Action(String icon, String label, Runnable run) {
            this.icon = icon;
            this.label = label;
            this.run = run;
        }
    }

    private PhotoPopup() {}

    /** Show the popup. `url`/`version` identify the avatar; the first letter of
     *  `title` stands in when there is none. Tapping the photo opens the
     *  full-size viewer. */
    public static void show(Context ctx, String url, String version,
                            String title, List<Action> actions) {
        // The dialog is created first so the photo and action click handlers below can dismiss it.
        Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Square photo; the actions row matches its width so the two halves of
        // the card line up as one column.
        int side = Math.min(Ui.dp(290), ctx.getResources().getDisplayMetrics().widthPixels - Ui.dp(64));

        // One rounded card holding both halves; `clipToOutline` rounds the
        // photo's corners along with the card.
        LinearLayout card = Ui.col(ctx);
        card.setBackground(Ui.shape(Theme.BG, 14, 0, 0f));
        card.setClipToOutline(true);

        // Photo on top with its name pinned over it, actions along the bottom.
        FrameLayout photoFrame = new FrameLayout(ctx);
        photoFrame.setBackgroundColor(Theme.SURFACE);
        // A null or empty url both fall back to the letter card.
        boolean hasPhoto = url != null && !url.isEmpty();
        if (hasPhoto) {
            ImageView photo = new ImageView(ctx);
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photoFrame.addView(photo, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // The frame's surface colour shows until the bitmap arrives, and stays if the load
            // gives back null.
            ImageLoader.load(url, version, 1024, bm -> {
                if (bm != null) photo.setImageBitmap(bm);
            });
            // The popup is dismissed before navigating so it does not sit over the full-size
            // viewer. A null version is sent as "".
            photoFrame.setOnClickListener(v -> {
                dialog.dismiss();
                Navigator.open("image", Json.of(
                        "url", url, "version", version == null ? "" : version,
                        "title", title, "photo", true));
            });
        } else {
            // No photo: a letter on the same surface.
            String letter = title == null ? "" : title.trim();
            // A null or blank title shows "?"; otherwise the first character of the trimmed title,
            // upper-cased.
            TextView mark = Ui.text(ctx, letter.isEmpty() ? "?" : letter.substring(0, 1).toUpperCase(),
                    96, Theme.MUTED, true);
            mark.setGravity(Gravity.CENTER);
            photoFrame.addView(mark, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        // White text on a translucent dark strip along the photo's top.
        TextView header = Ui.text(ctx, title, 17, 0xFFFFFFFF, false);
        header.setSingleLine(true);
        header.setEllipsize(TextUtils.TruncateAt.END);
        header.setPadding(Ui.dp(14), Ui.dp(10), Ui.dp(14), Ui.dp(10));
        header.setBackgroundColor(0x66000000);
        photoFrame.addView(header, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        card.addView(photoFrame, Ui.lp(side, side));

        // Actions along the bottom of the card.
        LinearLayout row = Ui.row(ctx);
        row.setMinimumHeight(Ui.dp(54));
        // `actions` must not be null. An empty list still leaves a bare 54dp strip at the foot of
        // the card.
        for (Action action : actions) {
            FrameLayout cell = new FrameLayout(ctx);
            ImageView ico = Ui.icon(ctx, action.icon, 24, Theme.TAB_PILL_ICON);
            cell.addView(ico, new FrameLayout.LayoutParams(Ui.dp(24), Ui.dp(24), Gravity.CENTER));
            cell.setContentDescription(action.label);
            Ui.clickable(cell, () -> {
                // The popup is dismissed before the action runs, as the Action doc promises.
                dialog.dismiss();
                action.run.run();
            });
            // Zero width with weight 1 shares the row equally. Three actions each get a third of
            // `side`.
            row.addView(cell, new LinearLayout.LayoutParams(0, Ui.dp(54), 1f));
        }
        card.addView(row, Ui.lp(side, LinearLayout.LayoutParams.WRAP_CONTENT));

        dialog.setContentView(card);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background, so only the rounded card shows and not the default
            // dialog frame around its corners.
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
        dialog.show();
    }
}
