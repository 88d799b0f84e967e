/*
 * Checks that MyGoogleAnalytics drops views and events while it is opted out and records them only
 * after setOptIn(true). The hits are read from mGaTracker.getHits, which the test can reach from
 * the same package.
 */
package com.selrato.common.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyGoogleAnalyticsTest {

	@Test
	public void hitsReachTheTrackerOnlyAfterOptIn() {
		// The last argument false makes the instance start opted out.
		final MyGoogleAnalytics ga = new MyGoogleAnalytics(RuntimeEnvironment.getApplication(), "YOUR_GA_TRACKING_ID", false);
		ga.sendView("settings/time");
		ga.sendEvent("help", "show-crouton", "notice", 1L);
		assertTrue(ga.mGaTracker.getHits().isEmpty());

		ga.setOptIn(true);
		ga.sendView("settings/date");
		// Only the view sent after opting in is recorded; the two calls made before it are not
		// queued.
		assertEquals(1, ga.mGaTracker.getHits().size());
		final Map<String, String> hit = ga.mGaTracker.getHits().get(0);
		assertEquals("appview", hit.get("type"));
		assertEquals("settings/date", hit.get("screenName"));
	}
}
