/*
 * Checks Poller timing on the main looper. The first tick comes one interval after start, not at
 * once, and later ticks repeat each interval. Repeated start or stop calls neither double the
 * ticks nor break the schedule.
 */
package id.my.vertasplay.app.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PollerTest {
    @Test public void ticksEachIntervalAfterStartUntilStopped() {
        AtomicInteger n = new AtomicInteger();
        Poller p = new Poller(1000, n::incrementAndGet);
        // If the second start scheduled a second task, n would already be 2 at 1000 ms.
        p.start(); p.start();
        idleFor(999);
        assertEquals(0, n.get());
        idleFor(1);
        assertEquals(1, n.get());
        idleFor(2000);
        // 1000 + 2000 ms gives ticks at 1000, 2000 and 3000, so three in all.
        assertEquals(3, n.get());
        p.stop(); p.stop();
        idleFor(5000);
        assertEquals(3, n.get());
    }

    private static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
}
