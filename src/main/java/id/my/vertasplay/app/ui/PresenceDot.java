package id.my.vertasplay.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import id.my.vertasplay.app.MainActivity;
import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Session;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * An avatar with an online dot pinned to its corner. The states of all watched
 * users are polled from the server in one request about every 25s, and every
 * dot on screen repaints from the shared result.
 */
public final class PresenceDot extends View {

    private static final long PING_MS = 25_000;

    // Shared state: one poll feeds every dot on screen.
    private static final Map<Long, String> STATES = new HashMap<>();
    /**
     * All of this static state is meant for the main thread: the handler runs on the main looper,
     * and attach and detach happen on the UI thread.
     */
    private static final Set<PresenceDot> DOTS = new HashSet<>();
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static boolean scheduled;

    static {
        // Connectivity changes alter our own dot; repaint them all.
        Net.listen(online -> handler.post(PresenceDot::invalidateAll));
    }

    private final long uid;
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path moon = new Path();
    private final Path cut = new Path();

    private PresenceDot(Context ctx, long uid, int ringColor) {
        super(ctx);
        this.uid = uid;
        ring.setColor(ringColor);
    }

    /**
     * Wrap {@code avatar} in a frame with the dot at its corner. {@code ringColor}
     * is the surface the dot sits on; pass the color of whatever is behind the avatar.
     */
    public static FrameLayout wrap(Context ctx, View avatar, int size, long uid, int ringColor) {
        FrameLayout frame = new FrameLayout(ctx);
        frame.setClipChildren(false);
        // A view can have only one parent, so the avatar is detached first; addView would throw
        // otherwise.
        if (avatar.getParent() instanceof ViewGroup) {
            ((ViewGroup) avatar.getParent()).removeView(avatar);
        }
        frame.addView(avatar, new FrameLayout.LayoutParams(Ui.dp(size), Ui.dp(size)));
        // The dot is 32% of the avatar, but at least 12dp. At density 1 a 40dp avatar gives
        // round(12.8) = 13px.
        int d = Math.max(Ui.dp(12), Math.round(Ui.dp(size) * 0.32f));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(d, d, Gravity.END | Gravity.BOTTOM);
        // Pulled slightly past the corner of the avatar.
        int nudge = Math.round(d * 0.08f);
        lp.rightMargin = -nudge;
        lp.bottomMargin = -nudge;
        frame.addView(new PresenceDot(ctx, uid, ringColor), lp);
        return frame;
    }

    public static FrameLayout wrap(Context ctx, View avatar, int size, long uid) {
        return wrap(ctx, avatar, size, uid, Theme.BG);
    }

    /**
     * Add a dot to a frame that already holds an avatar laid out at {@code size}.
     * The ring should match the surface the avatar stands on.
     */
    public static void attach(FrameLayout frame, int size, long uid, int ringColor) {
        frame.setClipChildren(false);
        // This sizing must match wrap(), so dots look the same either way.
        int d = Math.max(Ui.dp(12), Math.round(Ui.dp(size) * 0.32f));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(d, d, Gravity.END | Gravity.BOTTOM);
        int nudge = Math.round(d * 0.08f);
        lp.rightMargin = -nudge;
        lp.bottomMargin = -nudge;
        frame.addView(new PresenceDot(frame.getContext(), uid, ringColor), lp);
    }

    /** Tell the server whether we are active or idle. Failures are ignored. */
    public static void report(boolean active) {
        // Nothing is sent while logged out or offline.
        if (!Session.loggedIn() || !Net.online()) return;
        Api.post("/api/presence", Json.of("state", active ? "active" : "idle"),
                new Api.Cb() {
                    @Override public void ok(JSONObject d) {}
                    @Override public void fail(Exception e) {}
                });
    }

    private String state() {
        // Your own dot is local: you are either here and awake, or not.
        if (uid == AppState.userId()) {
            if (!Net.online()) return "offline";
            return MainActivity.visible ? "active" : "idle";
        }
        String s = STATES.get(uid);
        // Users not in the last poll read as offline.
        return s == null ? "offline" : s;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        DOTS.add(this);
        // WATCH counts attached dots per user, so several dots for one user share one entry in the
        // poll.
        Integer n = WATCH.get(uid);
        WATCH.put(uid, n == null ? 1 : n + 1);
        // The first dot for a user pulls the next poll forward to 400ms; schedule() replaces any
        // tick already pending.
        if (n == null && uid != AppState.userId()) {
            // A dot for a newly watched user asks for its state soon, not in 25s.
            schedule(400);
        } else if (!scheduled) {
            schedule(PING_MS);
        }
    }

    /** How many on-screen dots watch each user. */
    private static final Map<Long, Integer> WATCH = new HashMap<>();

    @Override protected void onDetachedFromWindow() {
        DOTS.remove(this);
        Integer n = WATCH.get(uid);
        if (n != null) {
            // An entry is removed when its last dot leaves, so WATCH's keys are exactly the users
            // with a dot on screen.
            if (n <= 1) WATCH.remove(uid); else WATCH.put(uid, n - 1);
        }
        super.onDetachedFromWindow();
    }

    private static final Runnable TICK = PresenceDot::refresh;

    private static void schedule(long delay) {
        // Removing first keeps at most one TICK pending.
        handler.removeCallbacks(TICK);
        scheduled = true;
        handler.postDelayed(TICK, delay);
    }

    private static void refresh() {
        // Cleared before anything else so a dot attached later sees no pending tick and restarts
        // the loop.
        scheduled = false;
        // With no dots the loop stops, and the next attach starts it again.
        if (DOTS.isEmpty()) return;

        // The people we need states for; our own is computed locally.
        long mine = AppState.userId();
        StringBuilder ids = new StringBuilder();
        // The ids are joined with commas, e.g. "12,57".
        for (Long uid : WATCH.keySet()) {
            if (uid == mine) continue;
            if (ids.length() > 0) ids.append(',');
            ids.append(uid);
        }
        // No request when only our own dot is shown, one is already in flight, we are offline, or
        // the app is not visible.
        if (ids.length() == 0 || loading || !Net.online() || !MainActivity.visible) {
            // No request now: repaint from what we have and try again later.
            invalidateAll();
            schedule(PING_MS);
            return;
        }
        // `loading` stops overlapping polls. done() clears it and books the next tick.
        loading = true;
        Api.get("/api/presence?ids=" + ids, new Api.Cb() {
            @Override public void ok(JSONObject d) {
                // The map is replaced whole, so users missing from the answer turn offline.
                STATES.clear();
                JSONObject states = Json.obj(d, "states");
                for (Iterator<String> it = states.keys(); it.hasNext();) {
                    String id = it.next();
                    // Keys that are not numbers are skipped.
                    try { STATES.put(Long.parseLong(id), states.optString(id)); }
                    catch (NumberFormatException ignored) {}
                }
                invalidateAll();
            }
            @Override public void done() { loading = false; schedule(PING_MS); }
            @Override public void fail(Exception e) { /* keep the old states */ }
        });
    }

    private static boolean loading;

    private static void invalidateAll() {
        for (PresenceDot d : DOTS) d.invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        String state = state();
        float c = getWidth() / 2f;
        // The filled dot is 72% of the radius. The outer circle in the ring colour leaves a border
        // of the other 28%.
        float r = c * 0.72f;
        canvas.drawCircle(c, c, c, ring);
        if ("offline".equals(state)) {
            // Grey with a ring-coloured centre, so it reads as hollow.
            fill.setColor(0xFF80848E);
            canvas.drawCircle(c, c, r, fill);
            // The hollow centre is 45% of the inner radius.
            canvas.drawCircle(c, c, r * 0.45f, ring);
        } else if ("active".equals(state)) {
            // Here, and awake: a solid green dot.
            fill.setColor(0xFF23A55A);
            canvas.drawCircle(c, c, r, fill);
        } else {
            // Here, but away from the screen: a crescent.
            fill.setColor(0xFFF0B232);
            moon.reset();
            cut.reset();
            moon.addCircle(c, c, r, Path.Direction.CW);
            // A circle of 62% of the radius, offset up-left by 55%, is cut away to leave the
            // crescent. Every state other than "offline" or "active" lands here.
            cut.addCircle(c - r * 0.55f, c - r * 0.55f, r * 0.62f, Path.Direction.CW);
            moon.op(cut, Path.Op.DIFFERENCE);
            canvas.drawPath(moon, fill);
        }
    }
}
