/*
 * Reads direct-message settings for other users from one JSON object that is held in memory and
 * mirrored in Cache under "dm_state". Every lookup goes through data(), which loads that object
 * lazily. Lookups scan its "prefs", "timers" and "blocked" arrays for the other user's id, and a
 * missing entry reads as false or 0. load replaces the object with the server's copy and then runs
 * the caller's follow-up.
 */
package id.my.vertasplay.app.messages;

import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.Cache;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.Screen;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DM preferences — blocks, per-conversation pin/mute/timer — kept in
 * one cached JSON blob.
 */
final class DmState {
    private DmState() {}

    private static JSONObject cache;
    /**
     * The cached copy is read once; if Cache has nothing, an empty object is used, so every lookup
     * returns its default until load succeeds.
     */
    private static JSONObject data() {
        if (cache == null) cache = Cache.obj("dm_state");
        if (cache == null) cache = new JSONObject();
        return cache;
    }

    /**
     * Returns the first prefs entry whose other_id matches, or null; pinned and muted both read
     * from it.
     */
    private static JSONObject pref(long otherId) {
        for (JSONObject p : Json.list(Json.arr(data(), "prefs")))
            if (Json.num(p, "other_id") == otherId) return p;
        return null;
    }

    static boolean pinned(long otherId) {
        JSONObject p = pref(otherId);
        return p != null && Json.bool(p, "pinned");
    }

    static boolean muted(long otherId) {
        JSONObject p = pref(otherId);
        return p != null && Json.bool(p, "muted");
    }

    static boolean blocked(long otherId) {
        JSONArray a = Json.arr(data(), "blocked");
        for (int i = 0; i < a.length(); i++)
            if (a.optLong(i) == otherId) return true;
        return false;
    }

    private static JSONObject timerRow(long otherId) {
        for (JSONObject t : Json.list(Json.arr(data(), "timers")))
            if (Json.num(t, "other_id") == otherId) return t;
        return null;
    }

    /** Seconds, 0 = off. */
    static long timer(long otherId) {
        JSONObject t = timerRow(otherId);
        // A missing timer row yields 0, the same value as off.
        return t == null ? 0 : Json.num(t, "seconds");
    }

    /** Who set the timer. */
    static long timerBy(long otherId) {
        JSONObject t = timerRow(otherId);
        return t == null ? 0 : Json.num(t, "set_by");
    }

    /** Timer options in seconds: off / 24h / 7d / 90d. */
    static final long[] TIMER_CHOICES = { 0, 86400, 604800, 7776000 };

    static String timerLabel(long seconds) {
        if (seconds <= 0)        return Strings.t("Mati");
        if (seconds == 86400)    return Strings.t("24 jam");
        if (seconds == 604800)   return Strings.t("7 hari");
        if (seconds == 7776000)  return Strings.t("90 hari");
        // Any other positive value is shown in whole hours, rounded down: 172800 becomes 48 and
        // 5400 becomes 1.
        return Strings.t("dm.timer.custom", seconds / 3600);
    }

    /** Refresh from the server, then call back. */
    static void load(Screen scr, Runnable then) {
        // When offline, neither the request nor then runs; fail also does nothing, so then runs
        // only after a successful response.
        if (!Net.online()) return;
        Api.get("/api/dm/state", new Api.Cb(scr) {
            public void ok(JSONObject data) {
                cache = data;
                Cache.put("dm_state", data);
                if (then != null) then.run();
            }

            @Override
            public void fail(Exception e) {}
        });
    }

    /**
     * Copies the ids into a JSONArray in the collection's iteration order.
     */
    static JSONArray ids(Collection<Long> ids) {
        JSONArray a = new JSONArray();
        for (Long id : ids) a.put(id);
        return a;
    }
}
