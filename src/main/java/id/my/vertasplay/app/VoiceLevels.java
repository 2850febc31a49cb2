/*
 * Keeps level meters for a call: one for the local user, one per remote source slot, and a band
 * array per user for display. roster installs a copy of a user-id-to-slot map and a fallback user
 * id. forUser resolves a user through that map or, for the fallback id, to the remote meter
 * updated most recently. fresh counts a meter as live for 180 ms of elapsedRealtime after its last
 * update.
 */
package id.my.vertasplay.app;

import android.os.SystemClock;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class VoiceLevels {
    private VoiceLevels() {}

    public static final Meter SELF = new Meter();
    private static final ConcurrentHashMap<Integer, Meter> REMOTE = new ConcurrentHashMap<>();
    private static volatile Map<Long, Integer> sources = Collections.emptyMap();
    private static volatile long soloOther;

    static Meter remote(int slot) {
        Meter meter = REMOTE.get(slot);
        if (meter == null) {
            // Once more than 64 slots exist, the whole map is emptied before the new meter is
            // added. putIfAbsent makes racing callers share a single meter.
            if (REMOTE.size() > 64) REMOTE.clear();
            Meter created = new Meter();
            Meter old = REMOTE.putIfAbsent(slot, created);
            meter = old == null ? created : old;
        }
        return meter;
    }

    static void roster(Map<Long, Integer> map, long other) {
        // The map is copied so that later changes by the caller do not affect lookups; null
        // becomes empty.
        sources = map == null ? Collections.emptyMap() : new HashMap<>(map);
        soloOther = other;
    }

    static void clear() { REMOTE.clear(); SELF.at = 0; SHOWN.clear(); sources = Collections.emptyMap(); soloOther = 0; }

    public static Meter forUser(long uid, boolean me) {
        if (me) return SELF;
        Integer slot = sources.get(uid);
        // Returns null if the slot is mapped but no meter has been created for it.
        if (slot != null) return REMOTE.get(slot);
        // The fallback applies only to a non-zero uid equal to soloOther.
        if (uid == 0 || uid != soloOther) return null;
        Meter newest = null;
        for (Meter meter : REMOTE.values()) if (newest == null || meter.at > newest.at) newest = meter;
        return newest;
    }

    private static final ConcurrentHashMap<Long, float[]> SHOWN = new ConcurrentHashMap<>();

    /** Per-user display state, created on first request. */
    public static float[] shown(long uid) {
        // putIfAbsent gives concurrent first calls the same array; entries live until clear.
        float[] value = SHOWN.get(uid);
        if (value == null) {
            value = new float[Spectrum.BANDS];
            float[] old = SHOWN.putIfAbsent(uid, value);
            if (old != null) value = old;
        }
        return value;
    }

    public static boolean fresh(Meter meter) {
        // at == 0 means never updated or cleared.
        return meter != null && meter.at > 0 && SystemClock.elapsedRealtime() - meter.at <= 180;
    }

    public static final class Meter {
        public final float[] bands = new float[Spectrum.BANDS];
        /**
         * Compared against elapsedRealtime by fresh, so writers must stamp it with that clock.
         */
        public volatile long at;
    }
}
