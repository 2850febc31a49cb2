/*
 * Static fields hold the app's navigation state: one back stack of Screens for sign-in and one per
 * tab, with mode choosing which stack is active. Navigation calls change the active stack, set
 * nextAnim, then call render. render swaps the top screen's view into the content frame with a
 * slide or fade, updates the tab bar and fires onShow/onHide. attach must supply the activity's
 * containers first, because render returns early while act or content is null. Redraw requests
 * wait until touches settle, and snack shows short messages in the overlay frame.
 */
package id.my.vertasplay.app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import id.my.vertasplay.app.MainActivity;
import id.my.vertasplay.app.Routes;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class Navigator {

    public static final int AUTH = 0;
    public static final int MAIN = 1;

    private static MainActivity act;
    private static FrameLayout content;
    private static FrameLayout overlay;
    private static TabBar tabBar;
    private static TextView snackView;

    /**
     * -1 means neither showAuth nor showMain has run yet; started() and open() treat that as
     * "nothing to navigate".
     */
    private static int mode = -1;
    private static int tab = 0;
    private static final List<Screen> auth = new ArrayList<>();
    /**
     * One stack per entry in Routes.TABS, indexed by tab number.
     */
    private static final List<Screen>[] stacks = new List[Routes.TABS.length];

    static {
        for (int i = 0; i < stacks.length; i++)
            stacks[i] = new ArrayList<>();
    }

    private Navigator() {}

    /**
     * Every screen is invalidated so its view is rebuilt for the new activity. shown is cleared so
     * render treats the top screen as newly switched. Rendering happens only if a mode was already
     * chosen. snackView is dropped because it belonged to the previous overlay.
     */
    public static void attach(MainActivity a, FrameLayout c, FrameLayout o, TabBar t) {
        act = a;
        content = c;
        overlay = o;
        tabBar = t;
        snackView = null;
        if (shown != null) {
            shown.visible = false;
            shown.invalidate();
        }
        for (Screen s : all()) {
            s.invalidate();
        }
        shown = null;
        if (mode >= 0)
            render();
    }

    /**
     * Only the activity that last attached clears state, so a stale activity tearing down after a
     * newer attach leaves the newer one alone. The stacks survive for the next attach.
     */
    public static void detach(MainActivity who) {
        if (act == who) {
            if (shown != null) {
                shown.onHide();
                shown.visible = false;
            }
            shown = null;
            act = null;
        }
    }

    public static Context ctx() {
        return act;
    }

    public static MainActivity activity() {
        return act;
    }

    public static int mode() {
        return mode;
    }

    public static int tab() {
        return tab;
    }

    public static boolean started() {
        return mode >= 0;
    }


    /**
     * A fresh list of the auth stack plus every tab stack, used to invalidate or rebuild
     * everything.
     */
    private static List<Screen> all() {
        List<Screen> l = new ArrayList<>(auth);
        for (List<Screen> s : stacks)
            l.addAll(s);
        return l;
    }

    /**
     * In AUTH mode the selected tab is ignored.
     */
    private static List<Screen> stack() {
        return mode == AUTH ? auth : stacks[tab];
    }

    public static Screen current() {
        List<Screen> s = stack();
        return s.isEmpty() ? null : s.get(s.size() - 1);
    }

    /**
     * Destroys screens in all stacks and restarts with a single login screen. The snack is shown
     * after render so it appears over the new screen.
     */
    public static void showAuth(String snack) {
        for (List<Screen> s : stacks) {
            for (Screen x : s) x.destroy();
            s.clear();
        }
        for (Screen s : auth)
            s.destroy();
        auth.clear();
        auth.add(Routes.create("auth/login", null));
        mode = AUTH;
        render();
        if (snack != null)
            snack(snack);
    }

    /**
     * Tab stacks are kept, so returning to MAIN restores them. With 4 tabs, toTab 7 clamps to 3
     * and -2 clamps to 0.
     */
    public static void showMain(int toTab) {
        for (Screen s : auth) s.destroy();
        auth.clear();
        mode = MAIN;
        tab = Math.max(0, Math.min(toTab, stacks.length - 1));
        ensureRoot(tab);
        render();
    }

    private static void ensureRoot(int t) {
        if (stacks[t].isEmpty())
            stacks[t].add(Routes.create(Routes.TABS[t], null));
    }

    /**
     * Tapping the current tab again unwinds it to its root without animation, and renders only if
     * something was removed. Switching away leaves the old tab's stack intact.
     */
    public static void switchTab(int t) {
        if (mode != MAIN) return;
        if (t == tab) {
            List<Screen> s = stacks[t];
            if (s.size() > 1) {
                while (s.size() > 1)
                    s.remove(s.size() - 1).destroy();
                render();
            }
            return;
        }
        tab = t;
        ensureRoot(t);
        render();
    }

    /**
     * Returns null before a mode is chosen. Screens that slide up get transition 3, others the
     * push transition 1.
     */
    public static Screen open(String route, JSONObject args) {
        if (mode < 0) return null;
        Screen s = Routes.create(route, args);
        stack().add(s);
        nextAnim = s.slideUp() ? 3 : 1;
        render();
        return s;
    }

    /**
     * Unwinds the tab to its root. A null route or the tab's own root route hands args to the root
     * instead of pushing a duplicate.
     */
    public static void openInTab(int t, String route, JSONObject args) {
        if (mode != MAIN) return;
        tab = t;
        ensureRoot(t);
        List<Screen> s = stacks[t];
        while (s.size() > 1)
            s.remove(s.size() - 1).destroy();
        if (route != null && !route.equals(Routes.TABS[t]))
            s.add(Routes.create(route, args));
        else if (args != null) s.get(0).args = args;   // the root takes them (notifications {open:id})
        render();
    }

    /**
     * Uses the push transition whether or not the new screen slides up; on an empty stack it
     * simply adds.
     */
    public static void replace(String route, JSONObject args) {
        List<Screen> s = stack();
        if (!s.isEmpty()) s.remove(s.size() - 1).destroy();
        s.add(Routes.create(route, args));
        nextAnim = 1;
        render();
    }

    /**
     * Searches from the top for the nearest match. With stack [A,B,C,D], popTo("B") finds index 1
     * and destroys D then C. A missing route acts like pop; a match already on top does nothing.
     */
    public static void popTo(String route) {
        List<Screen> s = stack();
        int idx = -1;
        for (int i = s.size() - 1; i >= 0; i--)
            if (route != null && route.equals(s.get(i).route)) { idx = i; break; }
        if (idx < 0) { pop(); return; }
        if (idx == s.size() - 1) return;
        while (s.size() > idx + 1)
            s.remove(s.size() - 1).destroy();
        nextAnim = 2;
        render();
    }

    /**
     * The root is never removed; a slid-up screen leaves with transition 4, the reverse of 3.
     */
    public static void pop() {
        List<Screen> s = stack();
        if (s.size() <= 1) return;
        Screen top = s.remove(s.size() - 1);
        top.destroy();
        nextAnim = top.slideUp() ? 4 : 2;
        render();
    }

    /**
     * A top screen above the root is popped with its reverse animation. A buried non-root screen
     * is removed silently and render runs without a transition. Screens not in the active stack,
     * or at its root, are left alone.
     */
    public static void popScreen(Screen s) {
        List<Screen> st = stack();
        if (!st.isEmpty() && st.get(st.size() - 1) == s && st.size() > 1) {
            st.remove(st.size() - 1).destroy();
            nextAnim = s.slideUp() ? 4 : 2;
            render();
        } else if (st.contains(s) && st.indexOf(s) > 0) {
            st.remove(s);
            s.destroy();
            render();
        }
    }

    public static View tabItem(int i) {
        return tabBar == null ? null : tabBar.item(i);
    }

    /**
     * Handles back in order: end the tour, let the screen consume it, pop, return to tab 0. false
     * means nothing here handled it.
     */
    public static boolean back() {
        if (Tour.active()) { Tour.finish(); return true; }
        Screen s = current();
        if (s != null && s.onBack()) return true;
        if (stack().size() > 1) { pop(); return true; }
        if (mode == MAIN && tab != 0) { switchTab(0); return true; }
        return false;
    }


    // Transition for the next render: 0 none, 1 push, 2 pop, 3 slide up, 4 slide down.
    private static int nextAnim = 0;

    private static Screen shown;

    /**
     * Clearing shown makes render rebuild the top view and fire onShow again after all views are
     * invalidated and chrome reapplied.
     */
    public static void rebuildAll() {
        for (Screen s : all()) s.invalidate();
        if (act != null) act.applyChrome();
        if (shown != null) { shown.visible = false; shown = null; }
        render();
    }

    /**
     * Only the shown screen can be redrawn.
     */
    static void redraw(Screen s) {
        if (s != shown) return;
        // Rebuilding during a touch gesture would break it, so retry shortly after.
        if (touchBusy()) {
            pendingRedraw = s;
            // Removing before posting keeps a single pending retry, every 120 ms until touches
            // settle.
            H.removeCallbacks(flushRedraw);
            H.postDelayed(flushRedraw, 120);
            return;
        }
        pendingRedraw = null;
        // Clearing shown forces render to rebuild the view; quiet stops that from firing onShow a
        // second time.
        shown = null;
        s.visible = false;
        quiet = true;
        try { render(); } finally { quiet = false; }
    }

    private static Screen pendingRedraw;
    /**
     * Skips screens hidden or dead since the request; redraw re-checks touchBusy and may post
     * again.
     */
    private static final Runnable flushRedraw = () -> {
        Screen s = pendingRedraw;
        pendingRedraw = null;
        if (s != null && s.visible && s.alive()) redraw(s);
    };

    private static boolean touching;
    private static long touchDown, touchUp;
    private static final Handler H = new Handler(Looper.getMainLooper());

    /**
     * Records when a finger went down and when it lifted or was cancelled; other actions are
     * ignored.
     */
    public static void touch(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                touchDown = SystemClock.uptimeMillis();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                touchUp = SystemClock.uptimeMillis();
                break;
        }
    }

    /**
     * A press over 8000 ms stops counting as busy, so a lost up event cannot block redraws
     * forever. A lift 100 ms ago is still busy; one 300 ms ago is not.
     */
    private static boolean touchBusy() {
        long now = SystemClock.uptimeMillis();
        return (touching && now - touchDown < 8000)
                || now - touchUp < 260;
    }

    private static void render() {
        if (act == null || content == null) return;
        Screen target = current();
        if (target == null) return;

        // onHide fires only when the top screen actually changes.
        if (shown != null && shown != target) {
            shown.visible = false;
            shown.onHide();
        }
        View v = target.view(act);
        int anim = nextAnim;
        nextAnim = 0;

        // The topmost child stays as the outgoing view. Older children left by interrupted
        // animations are removed, and every child's animation and transforms are reset.
        View leaving = content.getChildCount() > 0 ? content.getChildAt(content.getChildCount() - 1) : null;
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            View c = content.getChildAt(i);
            c.animate().cancel();
            c.setTranslationX(0);
            c.setTranslationY(0);
            c.setAlpha(1f);
            if (c != leaving) content.removeViewAt(i);
        }
        // A reused view may still sit in another parent, and addView throws IllegalStateException
        // for a view that has one.
        if (v.getParent() instanceof ViewGroup && v.getParent() != content)
            ((ViewGroup) v.getParent()).removeView(v);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        float w = content.getWidth(), h = content.getHeight();

        // Falls back to an instant swap with no transition, nothing leaving, the same view, or
        // content not laid out yet (width 0).
        if (anim == 0 || leaving == null || leaving == v || w <= 0) {
            content.removeAllViews();
            v.setTranslationX(0); v.setTranslationY(0); v.setAlpha(1f);
            content.addView(v, lp);
        } else if (anim == 3) {
            v.setTranslationY(h); v.setAlpha(1f);
            content.addView(v, lp);
            final View old = leaving;
            v.animate().translationY(0).setDuration(300)
                    .setInterpolator(new DecelerateInterpolator(2.2f))
                    .withEndAction(() -> { content.removeView(old); old.setAlpha(1f); }).start();
            old.animate().alpha(0.7f).setDuration(300).start();
        } else if (anim == 4) {
            v.setTranslationX(0); v.setAlpha(0.7f);
            content.addView(v, 0, lp);
            v.animate().alpha(1f).setDuration(260).start();
            final View old = leaving;
            old.animate().translationY(h).setDuration(260)
                    .setInterpolator(new AccelerateInterpolator(1.4f))
                    .withEndAction(() -> { content.removeView(old); old.setTranslationY(0); old.setAlpha(1f); }).start();
        } else if (anim == 1) {
            v.setTranslationX(w); v.setAlpha(1f);
            content.addView(v, lp);
            v.animate().translationX(0).setDuration(280).setInterpolator(new DecelerateInterpolator(2.2f)).start();
            final View old = leaving;
            old.animate().translationX(-w * 0.28f).alpha(0.55f).setDuration(280)
                    .setInterpolator(new DecelerateInterpolator(2.2f))
                    .withEndAction(() -> { content.removeView(old); old.setTranslationX(0); old.setAlpha(1f); }).start();
        } else {
            v.setTranslationX(-w * 0.28f); v.setAlpha(0.55f);
            content.addView(v, 0, lp);
            v.animate().translationX(0).alpha(1f).setDuration(260).setInterpolator(new DecelerateInterpolator(2f)).start();
            final View old = leaving;
            old.animate().translationX(w).setDuration(260)
                    .setInterpolator(new DecelerateInterpolator(2f))
                    .withEndAction(() -> { content.removeView(old); old.setTranslationX(0); old.setAlpha(1f); }).start();
        }

        // Must be computed before shown is overwritten.
        boolean switched = shown != target;
        shown = target;
        target.visible = true;

        if (tabBar != null) {
            // The tab bar shows only in MAIN mode and only for screens whose tabs() is true.
            tabBar.setVisibility(mode == MAIN && target.tabs() ? View.VISIBLE : View.GONE);
            tabBar.select(tab);
        }
        Ui.hideKeyboard(content);
        if (switched && !quiet) target.onShow();
    }

    private static boolean paused;
    /**
     * paused guards repeated calls; with nothing shown the call is ignored and resume later does
     * nothing.
     */
    public static void pause() {
        if (paused || shown == null) return;
        paused = true;
        shown.visible = false;
        shown.onHide();
    }

    /**
     * Clearing shown lets render rebuild the view and fire onShow again.
     */
    public static void resume() {
        if (!paused) return;
        paused = false;
        if (shown != null) {
            shown = null;
            render();
        }
    }

    /**
     * True only while redraw runs render.
     */
    private static boolean quiet;

    /**
     * snackView is checked again at fade end because attach may have dropped it meanwhile.
     */
    private static final Runnable hideSnack = () -> {
        if (snackView != null)
            snackView.animate().alpha(0).setDuration(180).withEndAction(() -> {
                if (snackView != null) snackView.setVisibility(View.GONE);
            });
    };

    /**
     * One TextView is created lazily and reused. Each call cancels the pending hide, so the new
     * message gets its full time: 2600 ms plus 35 ms per character, capped at 7000. A 40-character
     * message stays 4000 ms; a 200-character one would need 9600 and gets 7000.
     */
    public static void snack(String msg) {
        if (msg == null || msg.isEmpty() || act == null || overlay == null) return;
        H.removeCallbacks(hideSnack);
        if (snackView == null) {
            snackView = Ui.text(act, "", 14, Theme.SNACK_TEXT, false);
            snackView.setPadding(Ui.dp(16), Ui.dp(12), Ui.dp(16), Ui.dp(12));
            snackView.setBackground(Ui.shape(Theme.SNACK_BG, 10, 0, 0));
            snackView.setElevation(Ui.dp(6));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);
            lp.setMargins(Ui.dp(14), 0, Ui.dp(14), Ui.dp(14));
            overlay.addView(snackView, lp);
            snackView.setOnClickListener(v -> H.post(hideSnack));
        }
        snackView.setText(msg);
        snackView.setAlpha(0);
        snackView.setVisibility(View.VISIBLE);
        snackView.animate().alpha(1f).setDuration(160);
        H.postDelayed(hideSnack, Math.min(7000, 2600 + msg.length() * 35L));
    }

    /**
     * Moves the snack up by offset pixels above its default 14 dp margin; does nothing before the
     * first snack.
     */
    public static void snackOffset(int offset) {
        if (snackView == null) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) snackView.getLayoutParams();
        lp.bottomMargin = offset + Ui.dp(14);
        snackView.setLayoutParams(lp);
    }
}
