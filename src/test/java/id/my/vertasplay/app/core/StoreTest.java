/*
 * Calls init again on the same context to play a restart, and shows that what Cache and Drafts
 * hold is read back afterwards, while clear or an empty value removes it.
 */
package id.my.vertasplay.app.core;

import static org.junit.Assert.*;

import android.content.Context;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Cache and Drafts keep their data across a restart of their store. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private final Context c = RuntimeEnvironment.getApplication();

    @Test public void cacheSurvivesRestartUntilCleared() {
        Cache.init(c);
        assertNull(Cache.obj("players"));
        Cache.put("players", Json.of("count", 3));
        Cache.put("public_chat", new JSONArray().put("hai"));
        // This second init plays the restart; the values below must have come from storage.
        Cache.init(c);
        assertEquals(3, Json.num(Cache.obj("players"), "count"));
        assertEquals("hai", Cache.arr("public_chat").optString(0));
        // arr on a key that holds an object gives null, so each read is typed.
        assertNull(Cache.arr("players"));
        Cache.clear();
        Cache.init(c);
        assertNull(Cache.obj("players"));
    }

    @Test public void draftsSurviveRestartAndEmptyRemoves() {
        // These drafts are put before Prefs.init is called here; the init afterwards plays the
        // restart.
        Drafts.put("dm_7", "halo");
        Drafts.put("pub_chat", "x");
        Prefs.init(c);
        assertEquals("halo", Drafts.get("dm_7"));
        Drafts.put("dm_7", "");
        // Putting an empty string removes the draft, and get gives "" for a key it doesn't have.
        assertEquals("", Drafts.get("dm_7"));
        Drafts.clear();
        assertEquals("", Drafts.get("pub_chat"));
    }
}
