package id.my.vertasplay.app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Settings-style rows: a leading icon, a label, an optional muted sub-line, and
 * an optional trailing control.
 */
public final class Rows {
    private Rows() {}

    /** A plain row: icon + label + sub-line, clickable when {@code click} is given. */
    public static LinearLayout row(Context ctx, String iconName, String label, CharSequence sub, Runnable click) {
        // The padding order is left, top, right, bottom, judging by the symmetric values used in
        // note().
        LinearLayout row = Ui.pad(Ui.row(ctx), 22, 14, 20, 14);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(Ui.dp(64));

        if (iconName != null) {
            ImageView ico = Ui.icon(ctx, iconName, 24, Theme.MUTED);
            LinearLayout.LayoutParams il = Ui.lp(Ui.dp(24), Ui.dp(24));
            il.rightMargin = Ui.dp(22);
            row.addView(ico, il);
        }

        LinearLayout text = Ui.col(ctx);
        text.addView(Ui.text(ctx, label, 16.5f, Theme.TEXT, false));
        if (sub != null && sub.length() > 0) {
            TextView s = Ui.muted(ctx, sub);
            s.setMaxLines(2);
            s.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(s);
        }
        row.addView(text, Ui.weight(1));

        if (click != null) Ui.clickable(row, click);
        return row;
    }

    /** A row with a trailing switch. The whole row toggles it. */
    public static LinearLayout toggle(Context ctx, String iconName, String label, CharSequence sub,
                                      boolean on, boolean enabled, Toggle onToggle) {
        // Built with no click handler; the row's click is set below only when enabled.
        LinearLayout row = row(ctx, iconName, label, sub, null);
        Switch sw = Ui.toggle(ctx);
        // Set before the listener is added, so the initial state does not call onToggle.
        sw.setChecked(on);
        sw.setEnabled(enabled);
        // A tap on the row flips the switch, so both reach the same handler.
        sw.setOnCheckedChangeListener((b, checked) -> onToggle.on(checked));
        LinearLayout.LayoutParams sl = Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        sl.leftMargin = Ui.dp(12);
        row.addView(sw, sl);
        // A disabled row gets no click handler and is dimmed to 55% opacity.
        if (enabled) Ui.clickable(row, () -> sw.setChecked(!sw.isChecked()));
        row.setAlpha(enabled ? 1f : 0.55f);
        return row;
    }

    public interface Toggle { void on(boolean value); }

    /** A row with a leading radio button, for mutually-exclusive choices.
     *  Tapping an unselected row selects it; tapping the chosen one does nothing. */
    public static LinearLayout choice(Context ctx, String label, CharSequence sub, boolean on, Runnable select) {
        LinearLayout row = row(ctx, null, label, sub, null);
        RadioButton dot = new RadioButton(ctx);
        dot.setChecked(on);
        // The radio ignores taps, so it can only change when the row is rebuilt.
        dot.setClickable(false);
        dot.setButtonTintList(ColorStateList.valueOf(
                on ? (Theme.dark ? 0xFF8AB4F8 : 0xFF0B57D0) : Theme.MUTED));
        // Index 0 puts the radio before the text. No icon is passed for these rows.
        row.addView(dot, 0);
        // addView has already given the radio LinearLayout params, so this cast holds.
        LinearLayout.LayoutParams rl = (LinearLayout.LayoutParams) dot.getLayoutParams();
        rl.rightMargin = Ui.dp(14);
        // `on` is fixed when the row is built; the row must be rebuilt for a new choice to show.
        Ui.clickable(row, () -> { if (!on) select.run(); });
        return row;
    }

    /** A group label above a set of rows. */
    public static View section(Context ctx, String title) {
        LinearLayout wrap = Ui.pad(Ui.col(ctx), 22, 22, 20, 4);
        wrap.addView(Ui.text(ctx, title, 14, Theme.MUTED, true));
        return wrap;
    }

    /** Muted explanatory text under a control. */
    public static View note(Context ctx, CharSequence text) {
        LinearLayout wrap = Ui.pad(Ui.col(ctx), 22, 6, 22, 6);
        wrap.addView(Ui.text(ctx, text, 13, Theme.MUTED, false));
        return wrap;
    }
}
