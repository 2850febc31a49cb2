/*
 * Provides shared building blocks for the sign-in screens. frame turns a screen's root into a
 * vertical page, with an optional back row and a scrollable, centered, width-capped form column.
 * It returns that column for the caller to fill. brand builds the logo-and-name header, and
 * validEmail is a length plus pattern check on an email string.
 */
package id.my.vertasplay.app.auth;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import id.my.vertasplay.app.R;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.Navigator;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

/**
 * Shared chrome for the identity flows — a scrollable, width‑capped column so
 * forms read well on phones and tablets alike, with an optional back button.
 */
final class AuthUi {
    private AuthUi() {}

    /** Builds the shared frame and returns the form column to fill. */
    static LinearLayout frame(Screen s, LinearLayout page, boolean showBack) {
        Context c = s.ctx();
        page.setOrientation(LinearLayout.VERTICAL);
        if (showBack) {
            LinearLayout top = Ui.pad(Ui.row(c), 4, 4, 4, 0);
            top.addView(Ui.iconButton(c, "back", Strings.t("Kembali"), Navigator::pop));
            page.addView(top);
        }
        LinearLayout column = Ui.col(c);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        // The top padding drops from 40 to 8 when the back row already sits above the form.
        LinearLayout form = Ui.pad(Ui.col(c), 28, showBack ? 8 : 40, 28, 32);
        // The form's width is the smaller of Ui.dp(460) and the display width in pixels, so on
        // narrow screens it never exceeds the screen.
        column.addView(form, new LinearLayout.LayoutParams(Math.min(Ui.dp(460),
            c.getResources().getDisplayMetrics().widthPixels), ViewGroup.LayoutParams.WRAP_CONTENT));
        // A height of 0 with weight 1 lets the scroll area take all height left below the back
        // row.
        page.addView(Ui.scroll(c, column), new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
        return form;
    }

    /** The brand banner (logo + wordmark + tagline). */
    static LinearLayout brand(Context c) {
        LinearLayout row = Ui.row(c);
        android.widget.ImageView logo = new android.widget.ImageView(c);
        logo.setImageResource(R.drawable.ic_logo_full);
        row.addView(logo, Ui.lp(Ui.dp(40), Ui.dp(40)));
        LinearLayout words = Ui.col(c);
        words.setPadding(Ui.dp(10), 0, 0, 0);
        words.addView(Ui.text(c, "Vertas Play", 22, Theme.TEXT, true));
        words.addView(Ui.small(c, Strings.t("auth.tagline")));
        row.addView(words);
        return row;
    }

    static boolean validEmail(String email) {
        return email.length() <= 254 && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]{2,}");
    }
}
