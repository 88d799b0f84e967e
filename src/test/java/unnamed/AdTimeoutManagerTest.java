/*
 * Tests the ad timeout manager, a shared singleton that holds a current and a pending
 * TimeoutEntry, each pairing a duration with a callback. Timeouts run on the main looper, so the
 * tests advance its clock with idleFor and record callback events as strings. A timeout shows up
 * as onResult(2). Both fields are cleared before each test because the singleton outlives a single
 * test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** F5: the current and the pending request, and the timeout result 2. */
@RunWith(RobolectricTestRunner.class)
public class AdTimeoutManagerTest {
    private final AdTimeoutManager manager = AdTimeoutManager.getInstance();
    private final List<String> events = new ArrayList<String>();

    @Before
    public void clear() {
        manager.currentRequest = null;
        manager.pendingRequest = null;
    }

    private AdTimeoutManager.Callback callback(final String name) {
        return new AdTimeoutManager.Callback() {
            @Override
            public void onShow() {
                events.add(name + " shown");
            }

            @Override
            public void onResult(int result) {
                events.add(name + " " + result);
            }
        };
    }

    private void after(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The ms after which a current request of this duration times out, -1 for never (within a minute). */
    private long timeout(int duration) {
        // Installs an entry of the given duration as current, then schedules its timeout only if
        // it is still current.
        AdTimeoutManager.Callback callback = callback("a");
        manager.currentRequest = new AdTimeoutManager.TimeoutEntry(duration, callback);
        events.clear();
        manager.scheduleTimeoutIfCurrent(callback);
        // Advances in 50 ms steps and returns the first step at which the result appears, so times
        // are exact to 50 ms, and the timeout result 2 is the only event allowed.
        for (long ms = 0; ms <= 60000; ms += 50) {
            if (!events.isEmpty()) {
                assertEquals("[a 2]", events.toString());
                return ms;
            }
            after(50);
        }
        return -1;
    }

    @Test
    public void durationSetsTheTimeout() {
        // A duration of 0 gives 2750 ms and -1 gives 1500 ms. A positive duration is used as is,
        // and -2 never times out within a minute.
        assertEquals(2750, timeout(0));
        assertEquals(1500, timeout(-1));
        assertEquals(400, timeout(400));
        assertEquals(-1, timeout(-2));
    }

    @Test
    public void onlyACurrentOrPendingEntryTimesOut() {
        AdTimeoutManager.Callback a = callback("a");
        AdTimeoutManager.TimeoutEntry entry = new AdTimeoutManager.TimeoutEntry(100, a);
        manager.currentRequest = entry;
        manager.scheduleTimeout(entry);
        // Replacing the current request before the delay ends makes the old entry's timeout do
        // nothing.
        manager.currentRequest = new AdTimeoutManager.TimeoutEntry(100, callback("b"));
        after(200);
        assertTrue(events.isEmpty());

        // Put back as pending, the same entry may time out again; isActive holds only for the
        // current request.
        manager.pendingRequest = entry;
        manager.scheduleTimeout(entry);
        assertTrue(manager.isActiveOrPending(a));
        assertFalse(manager.isActive(a));
        after(200);
        assertEquals("[a 2]", events.toString());
    }

    @Test
    public void cancelDropsTheCurrentTimeout() {
        AdTimeoutManager.Callback a = callback("a");
        manager.currentRequest = new AdTimeoutManager.TimeoutEntry(100, a);
        manager.scheduleTimeoutIfCurrent(a);
        // Cancelling before the delay ends removes the timeout, so no result arrives.
        manager.cancel(a);
        after(200);
        assertTrue(events.isEmpty());
    }

    @Test
    public void advancePromotesThePendingRequest() {
        AdTimeoutManager.Callback b = callback("b");
        manager.currentRequest = new AdTimeoutManager.TimeoutEntry(100, callback("a"));
        manager.pendingRequest = new AdTimeoutManager.TimeoutEntry(100, b);
        // advance makes the pending entry current, clears pending and calls onShow on the promoted
        // callback.
        manager.advance();
        assertTrue(manager.isActive(b));
        assertEquals(null, manager.pendingRequest);
        assertEquals("[b shown]", events.toString());
    }
}
