/*
 * Runs a modal walkthrough over the live app screens. start switches to tab 0, covers the window's
 * decor view with an Overlay, and shows step 0. Each STEPS row gives a target tag, a title key and
 * a body key. show resolves the target, skips it if it is missing, and scrolls channel rows into
 * view before Overlay.show cuts a hole around the target and places a card. The card's buttons
 * call next or finish. All state is static, and a non-null overlay is what active() reports.
 */
package id.my.vertasplay.app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Strings;

/**
 * First-run guided tour — a spotlight walkthrough of the app.
 *
 * <p>It switches to a real tab (the community screen on the first step), picks
 * its target by the {@code android:tag} the matching real view carries, and
 * floats a dim overlay with a cut-out around it and a step card near it.
 */
public final class Tour {

    /**
     * volatile, so a write on one thread is seen by reads on other threads.
     */
    public static volatile boolean pending;

    private Tour() {}

    // ---------------------------------------------------------------- steps
    // target: "tab:N" for the bottom bar, "ch:<cid>" for a channel row, or ""
    // for a step with no cut-out (the intro / outro card).

    static {
        // Arguments run in triples of key, Indonesian text and English text. The %s in "tour.hi"
        // is filled with the user's first name at step 0.
        Strings.addAll("tour.hi", "Selamat datang, %s! \ud83c\udf89", "Welcome, %s! \ud83c\udf89", "tour.hi.body",
                "Akunmu sudah aktif dan kamu resmi bergabung di komunitas Pixelgrove. Mau lihat fungsi tiap menu sebentar?",
                "Your account is active and you've officially joined the Pixelgrove community. Want a quick look at what each menu does?",
                "tour.start", "Mulai panduan", "Start the tour", "tour.skip", "Lewati", "Skip", "tour.next", "Lanjut",
                "Next", "tour.done", "Selesai", "Done", "tour.s1.t", "Komunitas", "Community", "tour.s1.b",
                "Semua channel server ada di sini: pengumuman, peraturan, Join Server, Chat Publik, sampai donasi.",
                "All server channels live here: announcements, rules, Join Server, Public Chat and donations.",
                "tour.s2.t", "Pengumuman Server", "Server announcements", "tour.s2.b",
                "Kabar resmi dari owner. Angka biru = kabar yang belum kamu lihat. Tahan channel untuk membisukan notifikasinya.",
                "Official news from the owner. A blue number = news you haven't seen. Press and hold a channel to mute it.",
                "tour.s3.t", "Join Server", "Join Server", "tour.s3.b",
                "Daftarkan gamertag Minecraft-mu di sini supaya bisa bermain di server Pixelgrove.",
                "Register your Minecraft gamertag here so you can play on the Pixelgrove server.", "tour.s4.t",
                "Chat Publik", "Public Chat", "tour.s4.b",
                "Ngobrol dengan semua pemain. Tahan pesan untuk membalas, mengedit, menyematkan, atau menerjemahkan.",
                "Talk with every player. Press and hold a message to reply, edit, pin or translate it.", "tour.s5.t",
                "Voice", "Voice", "tour.s5.b",
                "Ruang ngobrol suara komunitas, dan Voice di dalam Minecraft (suara terdengar sesuai jarak di game).",
                "Community voice rooms, plus in-game Minecraft Voice (voices follow distance in game).", "tour.s6.t",
                "Pesan", "Messages", "tour.s6.b",
                "Chat pribadi dengan pemain lain \u2014 lengkap dengan balas, edit, sematkan, dan simpan pesan.",
                "Private chats with other players \u2014 with reply, edit, pin and saved messages.", "tour.s7.t",
                "Notifikasi", "Notifications", "tour.s7.b",
                "Kabar penting untukmu: hasil pendaftaran, laporan, banding, dan lainnya.",
                "Important news for you: registration results, reports, appeals and more.", "tour.s8.t", "Akun",
                "Account", "tour.s8.b",
                "Profil, gamertag, tema, bahasa, dan pengaturan. Panduan ini bisa dibuka lagi dari sini.",
                "Profile, gamertag, theme, language and settings. You can reopen this tour from here.", "tour.end",
                "Siap bermain! \ud83c\udfae", "Ready to play! \ud83c\udfae", "tour.end.body",
                "Selamat bergabung. Sampai jumpa di server Pixelgrove!",
                "Welcome aboard. See you on the Pixelgrove server!", "tour.replay", "Panduan aplikasi", "App tour",
                "tour.replay.sub", "Lihat lagi fungsi tiap menu", "See what each menu does again");
    }

    /**
     * Ten steps. The first and last have an empty target, so they get a centred card with no hole.
     * The other eight point at a tab or a channel row.
     */
    private static final String[][] STEPS = {
        {"",                    "tour.hi",      "tour.hi.body"},
        {"tab:0",               "tour.s1.t",    "tour.s1.b"},
        {"ch:announcements",    "tour.s2.t",    "tour.s2.b"},
        {"ch:community/join",   "tour.s3.t",    "tour.s3.b"},
        {"ch:chat",             "tour.s4.t",    "tour.s4.b"},
        {"tab:1",               "tour.s5.t",    "tour.s5.b"},
        {"tab:2",               "tour.s6.t",    "tour.s6.b"},
        {"tab:3",               "tour.s7.t",    "tour.s7.b"},
        {"tab:4",               "tour.s8.t",    "tour.s8.b"},
        {"",                    "tour.end",     "tour.end.body"},
    };

    // --------------------------------------------------------------- state

    private static Overlay overlay;
    /**
     * Index into STEPS; it is meaningful only while overlay is non-null.
     */
    private static int step;

    public static boolean active() {
        return overlay != null;
    }

    /** Begin the walkthrough on the community screen. */
    public static void start() {
        Activity activity = Navigator.activity();
        // Without an activity there is no window to cover. A non-null overlay means a tour is
        // already running, so a second call doesn't stack another one.
        if (activity == null || overlay != null) return;
        // Switching to tab 0 first puts the community screen up, so the channel tags looked up in
        // steps 2 to 4 can be found in the view tree.
        Navigator.switchTab(0);
        // Added to the decor view at full size, so the overlay covers the whole window, including
        // the tab bar it spotlights.
        overlay = new Overlay(activity);
        ((ViewGroup) activity.getWindow().getDecorView())
            .addView(overlay, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));
        // Reset on every start, so a replay begins at the intro again.
        step = 0;
        show();
    }

    public static void finish() {
        View tour = overlay;
        if (tour == null) return;
        // Nulled before the fade starts, so active() turns false at once. Any later finish call,
        // or any delayed overlay() callback, then returns early. The view itself is removed only
        // after the 180 ms fade.
        overlay = null;
        tour.animate().alpha(0f).setDuration(180)
            .withEndAction(() -> {
                // Removal happens only if the view still has a parent when the fade ends.
                if (tour.getParent() != null)
                    ((ViewGroup) tour.getParent()).removeView(tour);
            }).start();
    }

    private static void next() {
        // Pre-increment: after the last index, 9, step becomes 10, which equals STEPS.length, so
        // the tour finishes. This is how the Done button ends it.
        if (++step >= STEPS.length) {
            finish();
            return;
        }
        show();
    }

    // ------------------------------------------------------------ helpers

    /** Find the real view carrying a tag, so the spotlight hugs the genuine item. */
    private static View find(String tag) {
        if (tag.startsWith("tab:")) {
            // "tab:3" gives substring "3", which becomes Navigator.tabItem(3). A non-numeric
            // suffix would throw NumberFormatException.
            return Navigator.tabItem(Integer.parseInt(tag.substring(4)));
        }
        Activity a = Navigator.activity();
        if (a == null) return null;
        // Other tags are matched with findViewWithTag across the whole decor view. The result is
        // null when no view carries the tag.
        return a.getWindow().getDecorView().findViewWithTag(tag);
    }

    private static void show() {
        if (overlay == null) return;
        String[] s = STEPS[step];
        View target = s[0].isEmpty() ? null : find(s[0]);
        // Steps with an empty target are never skipped. A missing target recurses into next, so
        // several missing targets in a row are all passed over. Running past the end calls finish.
        if (!s[0].isEmpty() && target == null) {
            next();   // a target we can't find is skipped
            return;
        }
        // Scroll a channel row into view before spotlighting it.
        if (target != null && !s[0].startsWith("tab:")) {
            // The requested rectangle reaches 40dp above and 220dp below the row, which leaves
            // room for the card beneath it. Passing true asks for an immediate scroll.
            target.requestRectangleOnScreen(new Rect(
                0, -Ui.dp(40), target.getWidth(), target.getHeight() + Ui.dp(220)), true);
            // The 260 ms delay lets the scroll settle before the target's window position is read.
            // The callback goes through overlay(), which returns if the tour was finished in the
            // meantime.
            overlay.postDelayed(() -> overlay(target, s), 260);
            return;
        }
        overlay(target, s);
    }

    private static void overlay(View target, String[] s) {
        if (overlay == null) return;
        // Only step 0's title is formatted, filling its %s with the first name.
        String title = step == 0
            ? Strings.t(s[1], firstName()) : Strings.t(s[1]);
        overlay.show(target, title, Strings.t(s[2]), step, STEPS.length);
    }

    private static String firstName() {
        String name = AppState.displayName();
        if (name == null || name.trim().isEmpty()) return "";
        // Example: "  alpha beta " is trimmed to "alpha beta", split on runs of whitespace, and
        // returns "alpha". A null or blank name gives "".
        return name.trim().split("\\s+")[0];
    }

    // ----------------------------------------------------------- overlay

    /** The dim layer with a round cut-out and the step card. */
    private static final class Overlay extends FrameLayout {

        /**
         * dim shades the whole overlay, clear erases the hole through it, and ring outlines the
         * hole.
         */
        private final Paint dim = new Paint();
        private final Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF hole = new RectF();
        private boolean hasHole;
        private LinearLayout card;

        Overlay(Context context) {
            super(context);
            // A FrameLayout skips onDraw by default. Without this flag the dim and the hole would
            // never paint.
            setWillNotDraw(false);
            // CLEAR xfermode needs an offscreen layer to cut into
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
            dim.setColor(0xB8000000);
            clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(Ui.dp(2.5f));
            ring.setColor(0xFF64B5F6);
            // Clickable, so touches on the dim area land on the overlay rather than on the screen
            // beneath.
            setClickable(true);   // swallow touches behind the card — the tour is modal
            // Starts transparent and fades in over 200 ms.
            setAlpha(0f);
            animate().alpha(1f).setDuration(200).start();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Order matters. CLEAR on the second call zeroes pixels of the dim already in the
            // layer, and the ring is drawn last so that clear doesn't erase it.
            canvas.drawRect(0, 0, getWidth(), getHeight(), dim);
            if (!hasHole) return;
            float r = Ui.dp(16);
            canvas.drawRoundRect(hole, r, r, clear);
            canvas.drawRoundRect(hole, r, r, ring);
        }

        /** Point the hole at {@code target} (null = no cut-out) and build the card. */
        void show(View target, String title, String body, int index, int total) {
            // Reset on each step, so an intro or outro step doesn't keep the previous step's hole.
            hasHole = false;
            if (target != null) {
                int[] loc = new int[2], root = new int[2];
                target.getLocationInWindow(loc);
                getLocationInWindow(root);
                float pad = Ui.dp(6);
                // Window coordinates become overlay-local by subtracting the overlay's own window
                // position, then the hole is padded 6dp on each side. Example: overlay at (0,0)
                // and a 200x60 target at (100,500) give a hole from (100-pad, 500-pad) to
                // (300+pad, 560+pad).
                hole.set(loc[0] - root[0] - pad, loc[1] - root[1] - pad,
                    loc[0] - root[0] + target.getWidth() + pad,
                    loc[1] - root[1] + target.getHeight() + pad);
                hasHole = true;
            }
            // Repaint so onDraw uses the new hole, or the lack of one.
            invalidate();

            // Only one card exists at a time; the previous step's card is dropped.
            if (card != null) removeView(card);
            Context c = getContext();
            card = Ui.pad(Ui.col(c), 20, 18, 14, 12);
            card.setBackground(Ui.shape(Theme.dark ? 0xFF2B2D31 : 0xFFFFFFFF, 18, 0, 0));
            card.setElevation(Ui.dp(10));

            // first and last decide the emoji line, the larger title, the button label, and
            // whether the counter and Skip appear.
            boolean first = index == 0;
            boolean last = index == total - 1;
            if (first || last) {
                card.addView(Ui.text(c, first ? "\uD83D\uDC4B" : "\uD83C\uDFAE",
                    40, Theme.TEXT, false));
            }
            TextView t = Ui.text(c, title, first || last ? 22 : 18, Theme.TEXT, true);
            t.setPadding(0, Ui.dp(first || last ? 6 : 0), Ui.dp(6), Ui.dp(6));
            card.addView(t);

            TextView b = Ui.text(c, body, 15, Theme.MUTED, false);
            b.setLineSpacing(0, 1.25f);
            b.setPadding(0, 0, Ui.dp(6), 0);
            card.addView(b);

            LinearLayout actions = Ui.pad(Ui.row(c), 0, 16, 0, 0);
            actions.setGravity(Gravity.CENTER_VERTICAL);
            if (!first && !last) {
                // With 10 steps, total-2 is 8, so step 1 shows "1/8" and step 8 shows "8/8". The
                // intro and outro are left out of the count.
                actions.addView(Ui.text(c, index + "/" + (total - 2), 13, Theme.MUTED, true));
            }
            View stretch = new View(c);
            // A zero-width weighted spacer pushes Skip and the main button to the end of the row.
            actions.addView(stretch, new LinearLayout.LayoutParams(0, 0, 1f));
            if (!last) {
                actions.addView(Ui.flat(c, Strings.t("tour.skip"), Tour::finish));
            }
            // The main button on every step calls next. On the last step that runs past STEPS and
            // finishes the tour.
            Ui.Btn go = Ui.primary(c, Strings.t(first ? "tour.start"
                : last ? "tour.done" : "tour.next"), Tour::next).tint(0xFF1E88E5, 0xFFFFFFFF);
            LinearLayout.LayoutParams gp = Ui.lp(Ui.WRAP, Ui.WRAP);
            gp.leftMargin = Ui.dp(8);
            actions.addView(go, gp);
            card.addView(actions, Ui.lpw(Ui.WRAP));

            // Place the card: centred for the intro/outro, below a target — or
            // above it when there isn't enough room below.
            int sw = Math.min(getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().widthPixels);
            // The card is at most 400dp wide and keeps a 16dp margin on each side. On a 360dp-wide
            // window that gives 328dp. Before layout, getWidth() is 0, so the display width is
            // used instead.
            int maxW = Math.min(sw - Ui.dp(32), Ui.dp(400));
            LayoutParams cp = new LayoutParams(maxW, Ui.WRAP);
            if (!hasHole) {
                cp.gravity = Gravity.CENTER;
            } else {
                cp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                int screen = getHeight() > 0 ? getHeight()
                    : getResources().getDisplayMetrics().heightPixels;
                // The card goes below only when at least 240dp is left under the hole. Example: an
                // 800dp screen with the hole bottom at 600dp gives 840, which is not less than
                // 800, so the card goes above.
                boolean below = hole.bottom + Ui.dp(240) < screen;
                // Measure the card so it can be placed fully above the target.
                card.measure(MeasureSpec.makeMeasureSpec(maxW, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                // Above the target, the top margin is the hole's top minus 14dp minus the card
                // height. The card is measured first because it is not laid out yet. The result is
                // clamped to at least 24dp, so a tall card may overlap the hole rather than leave
                // the screen.
                cp.topMargin = below
                    ? (int) hole.bottom + Ui.dp(14)
                    : Math.max(Ui.dp(24), (int) hole.top - Ui.dp(14) - card.getMeasuredHeight());
            }
            // Starts transparent and 8dp lower, then slides up while fading in over 200 ms.
            card.setAlpha(0f);
            card.setTranslationY(Ui.dp(8));
            addView(card, cp);
            card.animate().alpha(1f).translationY(0).setDuration(200).start();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Touches the card's buttons do not take end here. Returning true consumes them, so
            // nothing reaches the app beneath the tour.
            return true;   // never leak a tap through the dim layer
        }
    }
}
