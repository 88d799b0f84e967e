/*
 * Starts AdsWrapper on an activity that supplies ad keys and checks which banner it adds for the
 * default locale. It also checks that the banner is shown, has height, and sits flush with the
 * bottom of the content frame. The locale is restored after each test.
 */
package com.selrato.common.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsWrapperTest {
	/** Supplies the same placeholder keys as the settings activity. */
	public static class KeysActivity extends Activity implements AdsWrapper.hasAdKeys {
		@Override
		public Pair<String, Integer> getNendProperty() {
			return new Pair<>("YOUR_NEND_API_KEY", 0);
		}

		@Override
		public String getAdmobSpotId() {
			return "YOUR_ADMOB_SPOT_ID";
		}
	}

	private final Locale saved = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(saved);
	}

	/** Starts the wrapper on a fresh activity and returns the banner it laid out at the bottom. */
	private View footerBanner(final Locale locale) {
		Locale.setDefault(locale);
		final Activity activity = Robolectric.buildActivity(KeysActivity.class).setup().get();
		new AdsWrapper(activity).start();
		shadowOf(Looper.getMainLooper()).idle();
		final ViewGroup content = activity.findViewById(android.R.id.content);
		// The wrapper is the last child added to the content frame, and the banner is its first
		// child.
		final ViewGroup wrapper = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
		final View banner = wrapper.getChildAt(0);
		assertTrue(banner.isShown());
		assertTrue(banner.getHeight() > 0);
		// The wrapper's top plus the banner's bottom equals the content height, so the banner's
		// lower edge lies on the frame's bottom.
		assertEquals(content.getHeight(), wrapper.getTop() + banner.getBottom());
		return banner;
	}

	@Test
	public void japaneseGetsNendOtherLocalesAdMob() {
		// Each call builds a new activity, so the Japan locale gets the nend view and the US
		// locale the AdMob view independently.
		assertTrue(footerBanner(Locale.JAPAN) instanceof net.nend.android.NendAdView);
		assertTrue(footerBanner(Locale.US) instanceof com.google.android.gms.ads.AdView);
	}
}
