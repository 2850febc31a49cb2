/*
 * Drives Net through the Robolectric shadow of ConnectivityManager. The test swaps the active
 * network to disconnected and then to connected, and calls recheck so Net reads it again. After
 * each step it checks online, guard and the listener.
 */
package id.my.vertasplay.app.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetTest {
    @Test public void guardFollowsTheActiveNetwork() {
        Context c = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = c.getSystemService(ConnectivityManager.class);
        List<Boolean> seen = new ArrayList<>();
        // The listener is registered before either change, and the final assertion expects exactly
        // one call for each change: false, then true.
        Net.listen(seen::add);

        shadowOf(cm).setActiveNetworkInfo(info(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED));
        Net.recheck();
        assertFalse(Net.online());
        // guard gives false while offline.
        assertFalse(Net.guard("memuat data"));

        shadowOf(cm).setActiveNetworkInfo(info(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED));
        Net.recheck();
        assertTrue(Net.guard("memuat data"));
        // Idling the main looper runs whatever Net posted there before seen is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(false, true), seen);
    }

    /**
     * Builds a Wi-Fi NetworkInfo in the given states, marked available, with subtype 0.
     */
    private static NetworkInfo info(NetworkInfo.DetailedState d, NetworkInfo.State s) {
        return ShadowNetworkInfo.newInstance(d, ConnectivityManager.TYPE_WIFI, 0, true, s);
    }
}
