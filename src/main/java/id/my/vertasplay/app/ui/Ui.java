/*
 * Builds the app's views: text styles, linear layout params, rounded surfaces with ripple,
 * buttons, input fields, a search box, avatars and platform alert dialogs. Sizes are given in dp
 * and converted through dp, and colours come from Theme. Each factory returns a configured
 * platform view, and pad and margins return their own argument so calls can be chained. Two pieces
 * of state are shared by everything here: a main-looper Handler behind post and later, and one
 * static timestamp that debounces every view wired through clickable. Btn, SearchBox and Field are
 * view subclasses that own their child views, and Field repaints its underline or box from both
 * its focus and its error state.
 */
package id.my.vertasplay.app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import id.my.vertasplay.app.Compat;
import id.my.vertasplay.app.core.Strings;

import java.util.List;

/**
 * The view toolkit. Everything that builds or decorates a view lives here, so
 * the screens themselves contain nothing but structure and wiring. Views are
 * the platform's toolkit: this is a factory for them, not a framework.
 *
 * Sizes are given in dp and converted here. Real colours are always baked in;
 * there are no theme attributes to resolve.
 */
public final class Ui {

    /**
     * Measureable dimensions. Names, not magic numbers, at every call site.
     */
    public static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    public static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Bound to the main looper, so post and later run their Runnable on the UI thread whichever
     * thread calls them.
     */
    private static final Handler H = new Handler(android.os.Looper.getMainLooper());
    static { Strings.add("Disalin.", "Disalin.", "Copied."); }
    private Ui() {}

    // ------------------------------------------------------------------
    // Sizing and threading.
    // ------------------------------------------------------------------

    public static int dp(float v) { return Theme.dp(v); }

    /** Posts to the UI thread's queue. */
    public static void post(Runnable r) { H.post(r); }

    /**
     * Delay is in milliseconds and is passed straight to postDelayed. No token is kept, so a
     * caller that wants to cancel must hold on to the Runnable itself.
     */
    public static void later(long ms, Runnable r) { H.postDelayed(r, ms); }

    /**
     * Thin delegate so every factory here can look up localised text by key; copy relies on the
     * "Disalin." entry registered with Strings when this class loads.
     */
    public static String t(String key) { return Strings.t(key); }

    // ------------------------------------------------------------------
    // Typography.
    // ------------------------------------------------------------------

    public static TextView text(Context c, CharSequence s, float sp, int color, boolean bold) {
        // Base for every text style below. Size is in sp, so it follows the user's font scale, and
        // a line-spacing multiplier of 1.15 gives the default extra leading.
        TextView v = new TextView(c);
        v.setText(s);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        v.setTextColor(color);
        v.setLineSpacing(0, 1.15f);
        if (bold) v.setTypeface(Typeface.DEFAULT_BOLD);
        return v;
    }

    public static TextView title(Context c, CharSequence s) {
        TextView v = text(c, s, 26, Theme.TEXT, true);
        v.setLetterSpacing(-0.01f);
        return v;
    }

    /**
     * h2, h3, body, muted and small differ only in size, colour and weight, all routed through
     * text.
     */
    public static TextView h2(Context c, CharSequence s) { return text(c, s, 18, Theme.TEXT, true); }

    public static TextView h3(Context c, CharSequence s) { return text(c, s, 15, Theme.TEXT, true); }

    public static TextView body(Context c, CharSequence s) { return text(c, s, 15, Theme.TEXT, false); }

    public static TextView muted(Context c, CharSequence s) { return text(c, s, 13, Theme.MUTED, false); }

    public static TextView small(Context c, CharSequence s) { return text(c, s, 12, Theme.MUTED, false); }

    /** Letter-spaced uppercase label. */
    public static TextView eyebrow(Context c, CharSequence s) {
        // toString drops any spans on s before upper-casing, so styled input arrives here as plain
        // text.
        TextView v = text(c, s.toString().toUpperCase(), 11, Theme.MUTED, true);
        v.setLetterSpacing(0.12f);
        return v;
    }

    /** Selectable body text. */
    public static TextView selectable(Context c, CharSequence s) {
        TextView v = body(c, s);
        v.setTextIsSelectable(true);
        return v;
    }

    // ------------------------------------------------------------------
    // Layout helpers.
    // ------------------------------------------------------------------

    public static LinearLayout col(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        // Rows centre their children vertically, so icons and text of different heights line up on
        // one axis.
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /**
     * Each side is converted from dp separately, and the same view comes back with its own type so
     * it can be chained into addView.
     */
    public static <T extends View> T pad(T v, int l, int t, int r, int b) {
        v.setPadding(dp(l), dp(t), dp(r), dp(b));
        return v;
    }

    public static <T extends View> T pad(T v, int d) { return pad(v, d, d, d, d); }

    public static LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    /**
     * Full width with the given height; callers pass WRAP, or pixels they have already converted.
     */
    public static LinearLayout.LayoutParams lpw(int h) {
        return new LinearLayout.LayoutParams(MATCH, h);
    }

    /**
     * Width 0 together with the weight lets a horizontal parent hand this child only its share of
     * the leftover space, so siblings keep their natural widths.
     */
    public static LinearLayout.LayoutParams weight(float w) {
        return new LinearLayout.LayoutParams(0, WRAP, w);
    }

    /**
     * A zero-size view with weight 1 that soaks up leftover space along the parent's orientation.
     */
    public static View spacer(Context c) {
        View v = new View(c);
        v.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 1));
        return v;
    }

    public static LinearLayout.LayoutParams margins(LinearLayout.LayoutParams p, int l, int t, int r, int b) {
        p.setMargins(dp(l), dp(t), dp(r), dp(b));
        return p;
    }

    /** Adds a child with a top margin, for the common stacked layout. */
    public static void add(LinearLayout parent, View v, int topDp) {
        LinearLayout.LayoutParams p = lpw(WRAP);
        p.topMargin = dp(topDp);
        parent.addView(v, p);
    }

    public static View space(Context c, int hDp) {
        View v = new View(c);
        // Height is converted here, while the 1 in width is raw pixels; it is a vertical gap of
        // hDp.
        v.setLayoutParams(lp(1, dp(hDp)));
        return v;
    }

    public static View divider(Context c) {
        View v = new View(c);
        v.setBackgroundColor(Theme.LINE);
        // Math.max keeps the hairline at least one pixel tall even on densities where dp(0.8f)
        // comes out as 0.
        v.setLayoutParams(lpw(Math.max(1, dp(0.8f))));
        return v;
    }

    /** Stretches in either linear orientation, for pushing neighbours apart. */
    public static View grow(Context c) {
        // Same params as spacer: weight 1 on a 0 by 0 view, so it takes whatever room the parent
        // has left.
        View v = new View(c);
        v.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 1));
        return v;
    }

    public static ScrollView scroll(Context c, View child) {
        ScrollView s = new ScrollView(c);
        // fillViewport stretches a short child to the full visible height; clipToPadding false
        // lets content scroll into the padding area instead of being cut at it.
        s.setFillViewport(true);
        s.setClipToPadding(false);
        s.addView(child, new FrameLayout.LayoutParams(MATCH, WRAP));
        return s;
    }

    /** Standard screen body: a padded vertical stack. */
    public static LinearLayout page(Context c) {
        // 20dp sides match the start inset header uses for a title without a back button.
        return pad(col(c), 20, 12, 20, 28);
    }

    // ------------------------------------------------------------------
    // Surfaces, ripple and hit areas.
    // ------------------------------------------------------------------

    public static GradientDrawable shape(int fill, float radiusDp, int strokeColor, float strokeDp) {
        // Radius and stroke are given in dp. A stroke is added only when strokeDp is above 0, and
        // it is at least one pixel wide, so shape(fill, r, 0, 0) is a plain filled rectangle.
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(radiusDp));
        if (strokeDp > 0) d.setStroke(Math.max(1, dp(strokeDp)), strokeColor);
        return d;
    }

    /** A flat colour ripple over any background, bounded to the shape above. */
    public static Drawable ripple(Drawable bg) {
        // Alpha 0x40 on white over dark themes and 0x2E on black over light ones.
        int tint = Theme.dark ? 0x40FFFFFF : 0x2E000000;
        // With a background, the ripple is masked by that content layer; with none, a solid white
        // ColorDrawable becomes the mask so the ripple still stays inside the view's bounds
        // instead of spreading out unbounded.
        return new RippleDrawable(ColorStateList.valueOf(tint), bg,
                bg == null ? new ColorDrawable(0xFFFFFFFF) : null);
    }

    /**
     * One timestamp shared by every view wired through clickable, so the debounce works across the
     * whole app, not per view.
     */
    private static long lastClick;

    /**
     * Make any view clickable with a ripple.
     * Debounced: taps within 350 ms of the last accepted one are ignored.
     */
    public static void clickable(View v, Runnable r) {
        // Wraps whatever background the view already has, so set its surface before calling this.
        // Calling it twice on one view nests a second ripple around the first.
        v.setClickable(true);
        v.setFocusable(true);
        v.setBackground(ripple(v.getBackground()));
        v.setOnClickListener(x -> {
            if (r == null) return;
            long now = android.os.SystemClock.uptimeMillis();
            // Example: a tap accepted at 1000 ms blocks one at 1200 ms (200 < 350) but lets one at
            // 1400 ms through. A tap that is ignored does not move lastClick.
            if (now - lastClick < 350) return;
            lastClick = now;
            // Let the ripple land first: navigation tears the screen down.
            v.postDelayed(r, 110);
        });
    }

    /** Card container: subtle fill, hairline, rounded. */
    public static LinearLayout card(Context c) {
        // Theme.BG fill, 10dp corners and a 1dp Theme.LINE hairline, inside 16dp padding on all
        // sides.
        LinearLayout l = pad(col(c), 16);
        l.setBackground(shape(Theme.BG, 10, Theme.LINE, 1));
        return l;
    }

    /** Card with a surface fill and no border. */
    public static LinearLayout soft(Context c) {
        LinearLayout l = pad(col(c), 14);
        l.setBackground(shape(Theme.SURFACE, 10, 0, 0));
        return l;
    }

    // ------------------------------------------------------------------
    // Icons and avatars.
    // ------------------------------------------------------------------

    public static ImageView icon(Context c, String name, int dp, int color) {
        // The drawable is tinted by Icons with color, and the view is a square dp on each side
        // with the glyph fitted inside without cropping.
        ImageView v = new ImageView(c);
        v.setImageDrawable(Icons.get(c, name, color));
        v.setLayoutParams(lp(dp(dp), dp(dp)));
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return v;
    }

    /** A 44dp icon-only button. */
    public static FrameLayout iconButton(Context c, String ic, String desc, Runnable r) {
        FrameLayout f = new FrameLayout(c);
        f.addView(icon(c, ic, 22, Theme.TEXT),
                new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        f.setLayoutParams(lp(dp(44), dp(44)));
        f.setContentDescription(desc);
        // A transparent oval gives ripple() a non-null background to wrap, so the tap feedback is
        // built on an oval rather than on the default white rectangle mask.
        GradientDrawable oval = new GradientDrawable();
        oval.setShape(GradientDrawable.OVAL);
        oval.setColor(android.graphics.Color.TRANSPARENT);
        f.setBackground(oval);
        clickable(f, r);
        return f;
    }

    // ------------------------------------------------------------------
    // Controls.
    // ------------------------------------------------------------------

    /** Filled accent button. */
    public static Btn primary(Context c, String label, Runnable r) {
        // Kind codes used by Btn: 0 primary, 1 outline, 2 danger, 3 flat.
        return new Btn(c, label, 0, r);
    }

    public static Btn outline(Context c, String label, Runnable r) {
        return new Btn(c, label, 1, r);
    }

    public static Btn danger(Context c, String label, Runnable r) {
        return new Btn(c, label, 2, r);
    }

    public static Btn flat(Context c, String label, Runnable r) {
        return new Btn(c, label, 3, r);
    }

    /** Unbordered text link, for inline secondary actions. */
    public static TextView link(Context c, String s, Runnable r) {
        // Runs its action right away on tap, without the ripple or 350 ms debounce that clickable
        // adds.
        TextView v = text(c, s, 14, Theme.LINK, true);
        v.setPadding(0, dp(8), 0, dp(8));
        v.setOnClickListener(x -> { if (r != null) r.run(); });
        return v;
    }

    /** A themed two-state switch. */
    public static Switch toggle(Context c) {
        Switch s = new Switch(c);
        // The same blue pair as Field's focused box border, switched by Theme.dark.
        int on = Theme.dark ? 0xFF8AB4F8 : 0xFF0B57D0;
        // ColorStateList takes the first state set that matches, so the checked entry must come
        // before the empty set, which matches every state.
        int[][] states = {{android.R.attr.state_checked}, {}};
        s.setThumbTintList(new ColorStateList(states,
                new int[]{on, Theme.dark ? 0xFFF2F2F2 : 0xFF3C3C3C}));
        // The checked track keeps the thumb's RGB and forces alpha to 0x80: for example 0xFF0B57D0
        // becomes 0x800B57D0, a half-transparent track under a solid thumb.
        s.setTrackTintList(new ColorStateList(states,
                new int[]{(on & 0x00FFFFFF) | 0x80000000, Theme.dark ? 0x66FFFFFF : 0x40000000}));
        s.setTrackTintMode(PorterDuff.Mode.SRC_IN);
        return s;
    }

    /** Pill search box with a leading glyph. */
    public static SearchBox search(Context c, String hint) {
        return new SearchBox(c, hint);
    }

    /**
     * Underline field. The line belongs to the field so focus can paint it in
     * place; {@code error} appears under the line and recolours it.
     */
    public static Field field(Context c, String label, String hint) {
        return new Field(c, label, hint,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    }

    /** Plain visible text without suggestions, in the default typeface rather than monospace. */
    public static Field plain(Context c, String label, String hint) {
        // The visible-password variation turns off suggestions and autocorrect while still showing
        // the text. Because it is not TYPE_TEXT_VARIATION_PASSWORD, Field gives it no reveal
        // control.
        Field f = new Field(c, label, hint, InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The platform switches password variations to a monospace face when the input type is
        // set, so the default face is restored afterwards.
        f.edit.setTypeface(Typeface.DEFAULT);
        return f;
    }

    public static Field email(Context c, String label, String hint) {
        return new Field(c, label, hint,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    }

    public static Field password(Context c, String label, String hint) {
        return new Field(c, label, hint,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    public static Field number(Context c, String label, String hint) {
        return new Field(c, label, hint, InputType.TYPE_CLASS_NUMBER);
    }

    public static void hideKeyboard(View v) {
        if (v == null) return;
        // Uses the view's window token, so the view must still be attached for the call to take
        // effect.
        InputMethodManager im = v.getContext().getSystemService(InputMethodManager.class);
        if (im != null) im.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    // ------------------------------------------------------------------
    // Scaffold: top bar, body, and the shared state patterns.
    // ------------------------------------------------------------------

    /**
     * Top bar with an optional back arrow. {@code right} actions sit at the
     * end.
     */
    public static LinearLayout header(Screen s, String title, boolean back, View... right) {
        Context c = s.ctx();
        LinearLayout col = col(c);
        LinearLayout bar = row(c);
        // With a back button the start padding drops to 4dp and the title adds 6dp of its own;
        // without one the title starts 20dp in.
        bar.setPadding(back ? dp(4) : dp(20), 0, dp(8), 0);
        bar.setMinimumHeight(dp(56));

        if (back) bar.addView(iconButton(c, "back", t("Kembali"), Navigator::pop));

        // Titles next to a back arrow are set smaller (18sp against 22sp).
        TextView t = text(c, title, back ? 18 : 22, Theme.TEXT, true);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        t.setPadding(back ? dp(6) : 0, 0, dp(8), 0);
        // Weight 1 lets the title take the leftover width and ellipsize, so trailing actions
        // always keep their full size.
        bar.addView(t, weight(1));

        // Null entries are skipped, so callers can pass an action that only exists in some states.
        for (View v : right) if (v != null) bar.addView(v);

        col.addView(bar, lpw(WRAP));
        return col;
    }

    /**
     * The base layout for a screen: header on top, a scrolling padded stack
     * below. Returns the stack for content to be added to.
     */
    public static LinearLayout scaffold(Screen s, LinearLayout into, String title, boolean back, View... right) {
        Context c = s.ctx();
        // Forces vertical orientation on the caller's container, whatever it was before.
        into.setOrientation(LinearLayout.VERTICAL);
        // The header is added outside the ScrollView, so it stays put while the body scrolls.
        into.addView(header(s, title, back, right), lpw(WRAP));
        LinearLayout body = page(c);
        // Height 0 with weight 1 makes the scroll area fill exactly the space below the header;
        // the caller then adds content to the returned body, not to into.
        into.addView(scroll(c, body), new LinearLayout.LayoutParams(MATCH, 0, 1));
        return body;
    }

    /**
     * A tappable list row: optional leading icon, title and subtitle filling
     * the middle, optional trailing text and chevron. At least 56dp tall.
     */
    public static LinearLayout listRow(Context c, String ic, String title, String sub,
                                       String trailing, Runnable r) {
        // 20dp start padding lines the leading icon up with page's content inset.
        LinearLayout row = pad(row(c), 20, 12, 16, 12);
        row.setMinimumHeight(dp(56));

        if (ic != null) {
            ImageView glyph = icon(c, ic, 22, Theme.TEXT);
            LinearLayout.LayoutParams p = lp(dp(22), dp(22));
            p.rightMargin = dp(16);
            row.addView(glyph, p);
        }

        LinearLayout mid = col(c);
        mid.addView(text(c, title, 16, Theme.TEXT, false));
        // Null and empty subtitles both leave the title alone in the middle column; a subtitle is
        // capped at two lines with an ellipsis.
        if (sub != null && !sub.isEmpty()) {
            TextView s = muted(c, sub);
            s.setMaxLines(2);
            s.setEllipsize(TextUtils.TruncateAt.END);
            mid.addView(s);
        }
        row.addView(mid, weight(1));

        if (trailing != null && !trailing.isEmpty()) {
            TextView tr = small(c, trailing);
            tr.setPadding(dp(8), 0, 0, 0);
            row.addView(tr);
        }
        // Only rows with an action get the chevron and the debounced ripple; rows without one are
        // not made clickable here.
        if (r != null) {
            ImageView chevron = icon(c, "chevron_right", 18, Theme.MUTED);
            LinearLayout.LayoutParams p = lp(dp(18), dp(18));
            p.leftMargin = dp(6);
            row.addView(chevron, p);
            clickable(row, r);
        }
        return row;
    }

    /** Small pill naming a category. */
    public static TextView badge(Context c, String s, int accent) {
        TextView v = text(c, s, 11, accent, true);
        v.setPadding(dp(8), dp(2), dp(8), dp(3));
        // Keeps the accent's RGB at alpha 0x1F as a faint pill behind text in the full accent
        // colour, for example 0xFF0B57D0 gives a 0x1F0B57D0 fill.
        v.setBackground(shape(0x1F000000 | (accent & 0x00FFFFFF), 20, 0, 0));
        return v;
    }

    /** Red unread counter. */
    public static TextView counter(Context c, int n) {
        // Counts above 99 collapse to "99+"; anything else is printed as it is, so 5 shows "5".
        // The 17dp minimum width keeps a single digit round on the 10dp-radius red shape.
        TextView v = text(c, n > 99 ? "99+" : String.valueOf(n), 10, 0xFFFFFFFF, true);
        v.setGravity(Gravity.CENTER);
        v.setMinWidth(dp(17));
        v.setPadding(dp(4), 0, dp(4), dp(1));
        v.setBackground(shape(0xFFE53935, 10, 0, 0));
        return v;
    }

    public static LinearLayout empty(Context c, String icon, String detail) {
        // A padded, horizontally centred column holding only the detail text in muted style.
        LinearLayout l = pad(col(c), 24, 48, 24, 48);
        l.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView t = muted(c, detail);
        t.setGravity(Gravity.CENTER);
        l.addView(t, lpw(WRAP));
        return l;
    }

    /** Centred spinner for a first load. */
    public static FrameLayout loading(Context c) {
        FrameLayout f = new FrameLayout(c);
        ProgressBar p = new ProgressBar(c);
        p.setIndeterminateTintList(ColorStateList.valueOf(Theme.TEXT));
        f.addView(p, new FrameLayout.LayoutParams(dp(30), dp(30), Gravity.CENTER));
        // A 140dp minimum height holds space for the content that replaces the spinner.
        f.setMinimumHeight(dp(140));
        return f;
    }

    /** Banner marking that shown data is the cached copy. */
    public static TextView staleNote(Context c) {
        TextView v = small(c, t("Data terakhir (offline)"));
        v.setPadding(dp(10), dp(6), dp(10), dp(6));
        v.setBackground(shape(Theme.SURFACE, 6, 0, 0));
        return v;
    }

    /**
     * An avatar: the image cropped to a circle, or the initial on a quiet
     * circle when there is none.
     */
    public static ImageView avatar(Context c, String url, String version, String initial, int dp) {
        // Draws the bitmap as a circle once one is set and otherwise falls back to the normal
        // drawing of its drawable; a 1dp ring in Theme.LINE is drawn on top in both cases.
        ImageView v = new ImageView(c) {
            private final android.graphics.Paint ring = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            @Override
            protected void onDraw(android.graphics.Canvas cv) {
                android.graphics.drawable.Drawable d = getDrawable();
                if (d instanceof android.graphics.drawable.BitmapDrawable) {
                    android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) d).getBitmap();
                    android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
                    android.graphics.BitmapShader sh = new android.graphics.BitmapShader(
                            b, android.graphics.Shader.TileMode.CLAMP, android.graphics.Shader.TileMode.CLAMP);
                    // Fill the circle (cover), center-cropped, for any aspect.
                    float s = Math.max(getWidth() / (float) b.getWidth(),
                            getHeight() / (float) b.getHeight());
                    // The shader scale s is the larger of the two axis ratios, so the bitmap
                    // covers the view. Example: a 96x96 px view and a 200x100 bitmap give s =
                    // max(0.48, 0.96) = 0.96, a 192x96 image, shifted -48 px in x and 0 in y, then
                    // clipped to a circle of radius 48.
                    android.graphics.Matrix m = new android.graphics.Matrix();
                    m.setScale(s, s);
                    m.postTranslate((getWidth() - b.getWidth() * s) / 2f,
                            (getHeight() - b.getHeight() * s) / 2f);
                    sh.setLocalMatrix(m);
                    p.setShader(sh);
                    cv.drawCircle(getWidth() / 2f, getHeight() / 2f,
                            Math.min(getWidth(), getHeight()) / 2f, p);
                } else {
                    super.onDraw(cv);   // no bitmap yet: the circular initial background
                }
                // The ring's style, width and colour are set on each draw, so a change in
                // Theme.LINE shows on the next redraw.
                ring.setStyle(android.graphics.Paint.Style.STROKE);
                ring.setStrokeWidth(dp(1));
                ring.setColor(Theme.LINE);
                // The radius is pulled in by half the stroke width because a stroke is centred on
                // its path; without the inset, half of the ring would fall outside the view.
                cv.drawCircle(getWidth() / 2f, getHeight() / 2f,
                        Math.min(getWidth(), getHeight()) / 2f - dp(0.5f), ring);
            }
        };
        v.setLayoutParams(lp(dp(dp), dp(dp)));
        // Set before any loading starts, so the initial shows at once and is simply replaced if
        // the image arrives.
        v.setImageDrawable(new InitialDrawable(initial, dp));   // the fallback initial
        if (url != null && !url.isEmpty()) {
            // Decode at twice the avatar size, not full resolution.
            ImageLoader.into(v, url, version, dp(dp) * 2);
        }
        return v;
    }

    // ------------------------------------------------------------------
    // Feedback: toast, alert dialogs, copy, external links.
    // ------------------------------------------------------------------

    public static void snack(String s) { Navigator.snack(s); }

    private static android.app.AlertDialog.Builder dialog(Context c) {
        // Only two platform alert themes are used, picked by Theme.dark, so every dialog below
        // matches the app's light or dark mode.
        int theme = Theme.dark
                ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
        return new android.app.AlertDialog.Builder(c, theme);
    }

    /** Confirmation dialog; a destructive action gets a danger-coloured confirm. */
    public static void confirm(Context c, String title, String body, String okLabel,
                               boolean destructive, Runnable onOk) {
        // A null click listener on the negative button just dismisses the dialog.
        android.app.AlertDialog d = dialog(c)
                .setTitle(title).setMessage(body)
                .setPositiveButton(okLabel, (x, w) -> onOk.run())
                .setNegativeButton(t("Batal"), null)
                .create();
        d.show();
        // getButton has no button until the dialog is shown, so the danger colour can only be
        // applied after show.
        if (destructive) d.getButton(android.app.AlertDialog.BUTTON_POSITIVE)
                .setTextColor(Theme.DANGER);
    }

    public static void alert(Context c, String title, String body) {
        dialog(c).setTitle(title).setMessage(body)
                .setPositiveButton(t("Tutup"), null).show();
    }

    public interface Choice { void pick(int which); }

    /** Single-choice list. */
    public static void choose(Context c, String title, List<String> items, Choice onPick) {
        // which is the index into items, in list order, passed straight to onPick.
        dialog(c).setTitle(title)
                .setItems(items.toArray(new String[0]), (x, w) -> onPick.pick(w))
                .setNegativeButton(t("Batal"), null).show();
    }

    public interface Input { void done(String value); }

    /** Single free-text value. */
    public static void prompt(Context ctx, String title, String hint,
                              String current, boolean multiline, Input onDone) {
        // The hint becomes the field's label and its placeholder stays empty.
        Field f = field(ctx, hint, "");
        if (multiline) f = f.multiline(3);
        f.value(current);
        LinearLayout body = pad(col(ctx), 22, 8, 22, 0);
        body.addView(f);
        // f may have been reassigned above, so it is not effectively final; this final copy is
        // what the button lambda captures.
        Field input = f;
        // onDone receives the value with leading and trailing whitespace trimmed, and is called
        // only for the save button.
        dialog(ctx).setTitle(title).setView(body)
                .setPositiveButton(t("Simpan"), (x, w) -> onDone.done(input.trimmed()))
                .setNegativeButton(t("Batal"), null)
                .show();
    }

    /** Read-only information sheet. */
    public static android.app.AlertDialog info(Context c, String title, View content) {
        // The dialog is returned so the caller can dismiss it or read its views after it is shown.
        android.app.AlertDialog d = dialog(c)
                .setTitle(title).setView(content)
                .setPositiveButton(t("Tutup"), null)
                .create();
        d.show();
        return d;
    }

    /**
     * Arbitrary content dialog, for layouts {@link #info} cannot express.
     * {@code positive} keeps the dialog open when tapped.
     */
    public static android.app.AlertDialog custom(Context c, String title, View content,
                                                 String positive, Runnable onPositive) {
        // Cancel dismisses as usual; the positive button is created with no listener so it can be
        // replaced after show.
        android.app.AlertDialog.Builder b = dialog(c).setTitle(title).setView(content)
                .setNegativeButton(t("Batal"), null);
        if (positive != null) b.setPositiveButton(positive, null);
        android.app.AlertDialog d = b.create();
        d.show();
        // Wired after show so the button exists and is never dismissed on tap.
        if (positive != null)
            d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(x -> onPositive.run());
        // onPositive is responsible for closing the dialog through this returned reference when it
        // is done.
        return d;
    }

    public static void copy(Context c, String label, String value) {
        // The label is the clip's description as stored by ClipData; value is the text that gets
        // pasted. The snack is shown whether or not a ClipboardManager was found.
        ClipboardManager cm = c.getSystemService(ClipboardManager.class);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText(label, value));
        snack(t("Disalin."));
    }

    /** Opens a URL in an external app. */
    public static void openUrl(Context c, String url) {
        if (url == null || url.isEmpty()) return;
        try {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity.
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            // Covers any Exception, including no app being able to handle the URI, by showing the
            // generic error text rather than crashing.
            snack(t("err.generic"));
        }
    }

    /** Plain paragraph with wider line spacing. */
    public static TextView paragraph(Context c, String s) {
        TextView v = body(c, s);
        // Overrides the 1.15 multiplier that text sets, giving long prose more room between lines.
        v.setLineSpacing(0, 1.3f);
        return v;
    }

    // ------------------------------------------------------------------
    // Buttons.
    // ------------------------------------------------------------------

    /**
     * A button view. The ripple and surface live in the shared helpers. The
     * spinner lets an async action show it is working without changing the
     * label.
     */
    public static final class Btn extends FrameLayout {
        /**
         * label and spin share the centre of the frame; only one of them is visible at a time.
         */
        private final TextView label;
        private final ProgressBar spin;
        private final int kind;
        /**
         * Not final, so onClick can swap the handler after construction.
         */
        private Runnable action;

        public Btn(Context c, String text, int kind, Runnable r) {
            super(c);
            this.kind = kind;
            action = r;

            // fg() reads kind, so kind must be assigned before the label and spinner are built.
            label = text(c, text, 15, fg(), true);
            label.setGravity(Gravity.CENTER);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            addView(label, new LayoutParams(WRAP, WRAP, Gravity.CENTER));

            spin = new ProgressBar(c);
            spin.setIndeterminateTintList(ColorStateList.valueOf(fg()));
            // Starts hidden; loading(true) shows it.
            spin.setVisibility(GONE);
            addView(spin, new LayoutParams(dp(22), dp(22), Gravity.CENTER));

            // Flat buttons are 40dp tall at minimum, every other kind 48dp.
            setMinimumHeight(dp(kind == 3 ? 40 : 48));
            setPadding(dp(16), dp(10), dp(16), dp(10));

            // Filled primary and danger buttons get a solid colour; outline and flat get a
            // transparent fill.
            int fill = kind == 0 ? Theme.PRIMARY
                    : kind == 2 ? Theme.DANGER : 0x00000000;
            // Only the outline kind gets a border, 1.2dp in Theme.TEXT; every kind uses 8dp
            // corners.
            setBackground(ripple(shape(fill, 8,
                    kind == 1 ? Theme.TEXT : 0, kind == 1 ? 1.2f : 0)));
            setClickable(true);
            setFocusable(true);

            setOnClickListener(v -> {
                // Taps are dropped while the button is disabled or its spinner is showing, so an
                // async action cannot start twice while it is still running. There is no
                // time-based debounce here.
                if (!isEnabled() || spin.getVisibility() == VISIBLE) return;
                if (action != null) action.run();
            });
        }

        /** Label colour follows the kind: white on the filled danger red. */
        private int fg() {
            // Outline and flat buttons, kinds 1 and 3, use Theme.TEXT.
            if (kind == 0) return Theme.ON_PRIMARY;
            if (kind == 2) return 0xFFFFFFFF;
            return Theme.TEXT;
        }

        public void setText(String s) {
            label.setText(s);
        }

        /**
         * Replaces the action given to the constructor; null makes taps do nothing.
         */
        public void onClick(Runnable r) {
            action = r;
        }

        /** Recolour label and fill at once. */
        public Btn tint(int fill, int text) {
            label.setTextColor(text);
            spin.setIndeterminateTintList(ColorStateList.valueOf(text));
            // The new shape has no stroke, so an outline button loses its border after tint.
            setBackground(ripple(shape(fill, 8, 0, 0)));
            return this;
        }

        /** Swap the label for a spinner while an async action runs. */
        public void loading(boolean on) {
            spin.setVisibility(on ? VISIBLE : GONE);
            // INVISIBLE rather than GONE keeps the label's measured size, so the button does not
            // shrink around the spinner.
            label.setVisibility(on ? INVISIBLE : VISIBLE);
        }

        @Override
        public void setEnabled(boolean e) {
            super.setEnabled(e);
            // The greying-out is done with alpha only: 0.45 when disabled.
            setAlpha(e ? 1f : 0.45f);
        }
    }

    /**
     * A pill search box with a leading glyph. The caller listens to
     * {@link #edit} to filter or search as the user types.
     */
    public static final class SearchBox extends LinearLayout {
        /**
         * Exposed so callers can attach text watchers and editor-action listeners directly.
         */
        public final EditText edit;

        public SearchBox(Context c, String hint) {
            super(c);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(dp(16), 0, dp(12), 0);
            setMinimumHeight(dp(48));
            setBackground(shape(Theme.SEARCH_BG, 24, 0, 0));

            addView(icon(c, "search", 20, Theme.MUTED), lp(dp(20), dp(20)));

            edit = new EditText(c);
            // A null background removes the platform's underline; the pill drawn on the box is the
            // only border.
            edit.setBackground(null);
            edit.setPadding(dp(12), dp(10), 0, dp(10));
            edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            edit.setTextColor(Theme.TEXT);
            edit.setHintTextColor(Theme.MUTED);
            edit.setHint(hint);
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            edit.setMaxLines(1);
            // Shows a search action key on the soft keyboard; handling that key is left to whoever
            // listens on edit.
            edit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            // The custom caret is applied only on API 29 and up; older releases keep the default
            // cursor.
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                GradientDrawable cur = new GradientDrawable();
                cur.setColor(Theme.TEXT);
                cur.setSize(dp(2), dp(20));
                Compat.cursor(edit, cur);
            }
            addView(edit, weight(1));
        }

        public SearchBox value(String s) {
            edit.setText(s == null ? "" : s);
            return this;
        }

        public String text() {
            return edit.getText().toString();
        }
    }

    /**
     * A labelled input with a quiet bottom line that brightens on focus, a
     * reveal for secrets, and an error mode that recolours just this field.
     * The line is part of the field, so focus can paint it without a global
     * mutation.
     */
    public static final class Field extends LinearLayout {
        /**
         * edit is the one public child, for callers that need listeners the helpers below do not
         * offer.
         */
        public final EditText edit;
        private final TextView error;
        private final View line;
        /**
         * Fixed at construction from the starting input type; reveal() changes the input type
         * later but not this flag.
         */
        private boolean secret;
        /**
         * Chooses between the two looks paintLine can draw: a rounded box on edit or the underline
         * view.
         */
        private boolean boxed;
        private TextView toggle;
        private final TextView label;

        public Field(Context c, String labelText, String hint, int inputType) {
            super(c);
            setOrientation(VERTICAL);

            label = Ui.text(c, labelText, 12, Theme.MUTED, false);
            // A null or empty label is hidden with GONE, so it takes no space above the input.
            if (labelText == null || labelText.isEmpty()) label.setVisibility(GONE);
            addView(label);

            LinearLayout box = row(c);
            edit = new EditText(c);
            // The platform underline is removed so only line, or the boxed shape, marks the field.
            edit.setBackground(null);
            edit.setPadding(0, dp(6), 0, dp(8));
            edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            edit.setTextColor(Theme.TEXT);
            edit.setHintTextColor(Theme.FIELD);
            edit.setHint(hint);
            edit.setInputType(inputType);
            edit.setMaxLines(1);
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                GradientDrawable cur = new GradientDrawable();
                cur.setColor(Theme.TEXT);
                cur.setSize(dp(2), dp(20));
                Compat.cursor(edit, cur);
            }
            box.addView(edit, weight(1));

            // Only genuinely secret fields get a reveal control.
            secret = (inputType & InputType.TYPE_MASK_VARIATION)
                    == InputType.TYPE_TEXT_VARIATION_PASSWORD;
            // secret holds only when the masked variation equals TYPE_TEXT_VARIATION_PASSWORD, so
            // plain() fields with the visible-password variation get no toggle.
            if (secret) {
                toggle = Ui.text(c, t("Lihat"), 13, Theme.MUTED, true);
                toggle.setPadding(dp(10), dp(8), 0, dp(8));
                toggle.setOnClickListener(x -> reveal());
                box.addView(toggle);
            }
            addView(box, lpw(WRAP));

            line = new View(c);
            line.setBackgroundColor(Theme.FIELD);
            // Starts 1dp tall in Theme.FIELD; paintLine changes its colour and height later.
            addView(line, lpw(dp(1)));

            error = Ui.text(c, "", 12, Theme.DANGER, false);
            // Hidden until error() is called with a non-empty message; paintLine reads this
            // visibility to decide whether to paint in error colours.
            error.setVisibility(GONE);
            error.setPadding(0, dp(4), 0, 0);
            addView(error);

            // Every focus change repaints, so the highlight follows the cursor between fields.
            edit.setOnFocusChangeListener((v, has) -> paintLine(has));
        }

        /** Render this field as a rounded box rather than an underline. */
        public Field boxed() {
            // Keeps the underline view but hides it, then paints the box straight away using the
            // current focus state.
            boxed = true;
            line.setVisibility(GONE);
            label.setPadding(dp(4), 0, 0, dp(6));
            edit.setPadding(dp(18), dp(13), dp(18), dp(13));
            paintLine(edit.hasFocus());
            return this;
        }

        /**
         * An error wins over focus. Boxed fields get a white or near-black rounded fill with a 2dp
         * border in danger or focus colour, otherwise 1.3dp grey. Underlined fields get a 2dp line
         * when in error or focused and 1dp otherwise.
         */
        private void paintLine(boolean focused) {
            boolean err = error.getVisibility() == VISIBLE;
            if (boxed) {
                edit.setBackground(shape(Theme.dark ? 0xFF1F1F1F : 0xFFFFFFFF, 24,
                        err ? Theme.DANGER
                                : focused ? (Theme.dark ? 0xFF8AB4F8 : 0xFF0B57D0)
                                : (Theme.dark ? 0xFF5A5A5A : 0xFFB8BCC4),
                        err ? 2f : (focused ? 2f : 1.3f)));
                return;
            }
            line.setBackgroundColor(err ? Theme.DANGER
                    : focused ? Theme.TEXT : Theme.FIELD);
            // Reuses the params given at addView and only changes the height, so width and margins
            // stay as they were.
            ViewGroup.LayoutParams lp = line.getLayoutParams();
            lp.height = dp(err || focused ? 2 : 1);
            line.setLayoutParams(lp);
        }

        private void reveal() {
            // Reads the current variation: when the text is masked it flips to visible-password,
            // and when it is visible it flips back to password.
            boolean masked = (edit.getInputType() & InputType.TYPE_MASK_VARIATION)
                    == InputType.TYPE_TEXT_VARIATION_PASSWORD;
            // Saved first because changing the input type can move the cursor; -1 means there is
            // no selection.
            int sel = edit.getSelectionEnd();
            int type = InputType.TYPE_CLASS_TEXT
                    | (masked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    : InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // The new type is built from TYPE_CLASS_TEXT and one variation, so any other flags set
            // at construction are not carried over.
            edit.setInputType(type);
            // Both password variations make the platform switch to monospace, so the default face
            // is set again after each toggle.
            edit.setTypeface(android.graphics.Typeface.DEFAULT);
            // Clamped to the current length before the cursor is put back.
            if (sel >= 0) edit.setSelection(Math.min(sel, edit.length()));
            toggle.setText(t(masked ? "Sembunyikan" : "Lihat"));
        }

        public String text() {
            return edit.getText().toString();
        }

        public String trimmed() {
            return text().trim();
        }

        /**
         * Null is written as empty text rather than passed to setText.
         */
        public Field value(String s) {
            edit.setText(s == null ? "" : s);
            return this;
        }

        public Field max(int n) {
            // Replaces every existing input filter with a single length limit of n characters.
            edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(n)});
            return this;
        }

        /** Multi-line body. */
        public Field multiline(int minLines) {
            edit.setSingleLine(false);
            edit.setMinLines(minLines);
            // Replaces the whole input type, so a variation chosen by the factory, such as email
            // or number, is dropped in favour of plain capitalised multi-line text.
            edit.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            edit.setGravity(Gravity.TOP | Gravity.START);
            return this;
        }

        /** Run a handler when the keyboard's action key is pressed. */
        public Field onDone(Runnable r) {
            // Switches the keyboard's action key to Done.
            edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // Runs r for any action id and returns true, marking the event handled so the platform
            // skips its own handling of that action.
            edit.setOnEditorActionListener((v, id, e) -> {
                r.run();
                return true;
            });
            return this;
        }

        /** Show an inline message under the line, or clear it. */
        public void error(String message) {
            // Null and empty both count as clearing the message.
            boolean on = message != null && !message.isEmpty();
            error.setText(on ? message : "");
            error.setVisibility(on ? VISIBLE : GONE);
            // Visibility is set first because paintLine reads it to choose the error colours.
            paintLine(edit.hasFocus());
            // Only showing an error moves focus; the focus listener then repaints, and the error
            // colour still wins over focus.
            if (on) edit.requestFocus();
        }

        public void clearError() {
            error(null);
        }

        @Override
        public void setEnabled(boolean e) {
            super.setEnabled(e);
            // Disabling the container does not reach its children, so the EditText is disabled
            // too.
            edit.setEnabled(e);
        }
    }

    /**
     * A circular initial on a quiet surface: the avatar fallback. No image,
     * no network.
     */
    static final class InitialDrawable extends Drawable {
        /**
         * bg paints the surface circle and fg the centred letter.
         */
        private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fg = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String letter;

        InitialDrawable(String name, int dp) {
            String n = name == null ? "" : name.trim();
            // Null or blank names give "?"; otherwise the first character after trimming is
            // upper-cased, so "x" shows "X".
            letter = n.isEmpty() ? "?" : n.substring(0, 1).toUpperCase();
            bg.setColor(Theme.SURFACE);
            fg.setColor(Theme.TEXT);
            fg.setTextAlign(Paint.Align.CENTER);
            fg.setTypeface(Typeface.DEFAULT_BOLD);
            // Letter height is 42% of the avatar's pixel size; if dp(40) came to 80 px, the text
            // size would be 33.6 px.
            fg.setTextSize(dp(dp) * 0.42f);
        }

        @Override
        public void draw(Canvas canvas) {
            float w = getBounds().width(), h = getBounds().height();
            // The circle is centred in the bounds with a radius of half the shorter side, matching
            // the avatar's crop and ring.
            canvas.drawCircle(w / 2, h / 2, Math.min(w, h) / 2, bg);
            // Vertically centre on the glyph, not the line box.
            float y = h / 2 - (fg.descent() + fg.ascent()) / 2;
            // ascent is negative, so the baseline moves down by half the glyph height: with ascent
            // -30 and descent 8, y = h/2 - (-22)/2 = h/2 + 11.
            canvas.drawText(letter, w / 2, y, fg);
        }

        @Override
        public void setAlpha(int a) { }

        @Override
        public void setColorFilter(ColorFilter cf) { }

        @Override
        public int getOpacity() {
            // Translucent because only the circle is painted and the corners stay transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
