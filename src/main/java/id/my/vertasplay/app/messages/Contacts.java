package id.my.vertasplay.app.messages;

import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Cache;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Prefs;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cached contact list, plus the ids of people a chat was opened
 * with.
 *
 * Layout in Prefs (per logged-in user):
 *   contacts_<ownId> -> JSON array of user ids
 *
 * Keyed by own id so two accounts on one device don't see each
 * other's people.
 */
public final class Contacts {
    private Contacts() {}

    /**
     * Read on every call, so an account switch changes which list is used.
     */
    private static String key() {
        return "contacts_" + AppState.userId();
    }

    /** Cached contact list, empty if nothing is cached. */
    public static JSONArray all() {
        JSONArray a = Cache.arr("contacts");
        return a == null ? new JSONArray() : a;
    }

    public static void setAll(JSONArray a) {
        Cache.put("contacts", a);
    }

    /** Find a cached contact by id. */
    public static JSONObject find(long uid) {
        for (JSONObject f : Json.list(all()))
            if (Json.num(f, "id") == uid) return f;
        return null;
    }

    /** Display name, falling back to the username. */
    public static String name(JSONObject friend) {
        String n = Json.str(friend, "display_name");
        return n.isEmpty() ? Json.str(friend, "username") : n;
    }

    /** The ids saved for the logged-in user, in insertion order. */
    static Set<Long> saved() {
        Set<Long> out = new LinkedHashSet<>();
        try {
            JSONArray arr = new JSONArray(Prefs.str(key(), "[]"));
            // Non-numeric entries read as 0 through optLong. An unparsable value leaves the set
            // empty.
            for (int i = 0; i < arr.length(); i++) out.add(arr.optLong(i));
        } catch (Exception ignored) {}
        return out;
    }

    static void save(long uid) {
        Set<Long> s = saved();
        // An id already present keeps its old position, so the order is by first save, not last.
        s.add(uid);
        write(s);
    }

    static void unsave(Collection<Long> uids) {
        Set<Long> s = saved();
        // Prefs is rewritten only if something was actually removed.
        if (s.removeAll(uids)) write(s);
    }

    private static void write(Set<Long> s) {
        JSONArray arr = new JSONArray();
        // Keeps only the newest 2000 ids.
        int skip = Math.max(0, s.size() - 2000), i = 0;
        // The oldest entries are dropped first. With 2005 ids, skip is 5 and ids 6 to 2005 are
        // kept.
        for (long id : s) {
            if (i++ < skip) continue;
            arr.put(id);
        }
        Prefs.putStr(key(), arr.toString());
    }
}
