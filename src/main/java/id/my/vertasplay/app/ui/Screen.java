package id.my.vertasplay.app.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import id.my.vertasplay.app.core.Strings;

import org.json.JSONObject;

/**
 * A full screen in the forward stack. Override {@link #slideUp()} to return
 * true for the slide-up transition; screens are fullscreen by default.
 */
public abstract class Screen {

    /** Arguments this screen was opened with. */
    public JSONObject args = new JSONObject();

    /** The route the screen was opened from. */
    public String route = "";

    private View view;
    /**
     * Becomes false only in destroy() and never goes back.
     */
    private boolean alive = true;
    boolean visible;

    /** Scroll position to restore on the next build of this screen, or -1. */
    private int keepScroll = -1;

    // The root is built once and reused; rebuild() or invalidate() force a fresh build.
    public final View view(Context ctx) {
        // The view is built once; restoreScroll uses up any saved position on this build.
        if (view == null) {
            view = build(ctx);
            restoreScroll(view);
        }
        return view;
    }

    /**
     * Depth-first search, so with several ScrollViews the first in child order wins.
     */
    private static android.widget.ScrollView findScroll(View v) {
        if (v instanceof android.widget.ScrollView) return (android.widget.ScrollView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.widget.ScrollView s = findScroll(g.getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }

    private void restoreScroll(View root) {
        final int y = keepScroll;
        // Reset before the checks, so a saved position applies to one build only. A position of 0
        // or less needs nothing, since a new ScrollView starts at the top.
        keepScroll = -1;
        if (y <= 0) return;
        final android.widget.ScrollView s = findScroll(root);
        if (s == null) return;
        // After the first layout pass, so the content has a height to scroll within.
        s.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                // The listener removes itself, so later layouts do not snap the scroll back.
                s.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                s.scrollTo(0, y);
            }
        });
    }

    /** Build this screen's root view. */
    protected abstract View build(Context ctx);

    /** Activity context, for building views and showing Toasts. */
    public final Context ctx() { return Navigator.ctx(); }

    /** Open a route. */
    protected final void open(String hrefPath) { Navigator.open(hrefPath, null); }

    /** Open a route with arguments. */
    protected final void open(String hrefPath, JSONObject args) { Navigator.open(hrefPath, args); }

    public final boolean alive() { return alive; }

    /** True while alive and on screen. */
    public final boolean isVisible() { return visible && alive; }

    /** Drop the built view so the next {@link #view(Context)} builds it again. */
    public final void invalidate() { view = null; }

    /**
     * Discard the view and, if the screen is showing, redraw it at once,
     * keeping the scroll position.
     */
    public final void rebuild() {
        if (view != null) {
            android.widget.ScrollView s = findScroll(view);
            // The position is read before the view is dropped; without a ScrollView nothing is
            // kept.
            keepScroll = s == null ? -1 : s.getScrollY();
        }
        view = null;
        // A hidden or dead screen is not redrawn now; the next view() builds it and applies the
        // saved scroll then.
        if (visible && alive) Navigator.redraw(this);
    }

    /** Tear the view apart. The Navigator calls this when the screen is popped. */
    final void destroy() {
        // Flags drop before onDestroy, so isVisible() is false inside it. An exception there is
        // swallowed so the view is still released.
        alive = false;
        visible = false;
        try { onDestroy(); } catch (Exception ignored) {}
        view = null;
    }

    /** Pop this screen off the stack. */
    protected final void close() { Navigator.popScreen(this); }

    /** Shortcut for {@link Strings#t(String, Object...)}. */
    protected final String t(String key) { return Strings.t(key); }
    protected final String t(String key, Object... args) { return Strings.t(key, args); }

    /** Helper: a column root in the screen background colour. */
    protected final LinearLayout root(Context ctx) {
        LinearLayout l = Ui.col(ctx);
        l.setBackgroundColor(Theme.BG);
        return l;
    }

    /** Handle Back. Return true to consume it (e.g. close an open sheet). */
    public boolean onBack() { return false; }

    /** Slide-up instead of fullscreen transition. */
    public boolean slideUp() { return false; }

    /** Whether the tab bar stays visible with this screen. */
    public boolean tabs() { return true; }

    /** Called when the screen is destroyed. */
    public void onDestroy() {}

    /** Called when the screen is shown. */
    public void onShow() {}

    /** Called when the screen is hidden. */
    public void onHide() {}
}
