/*
 * Exercises MultiPreferences, which gives each numeric widget id its own SharedPreferences file.
 * It also lets one id be mapped to read another id's file, and copies or serializes a file's
 * values under another id. All tests share the Robolectric application context, and each uses ids
 * no other test touches.
 */
package com.selrato.common.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultiPreferencesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void eachWidgetHasItsOwnFileUntilMapped() {
		MultiPreferences.getSharedPreference(context, 1).edit().putString("k", "one").commit();
		MultiPreferences.getSharedPreference(context, 2).edit().putString("k", "two").commit();
		assertEquals("one", MultiPreferences.getSharedPreference(context, 1).getString("k", null));
		assertEquals("two", MultiPreferences.getSharedPreference(context, 2).getString("k", null));

		// widget 2 now reads widget 1's file; releasing the map gives it its own file again
		MultiPreferences.setSharedPreferenceMapId(context, 2, 1);
		assertEquals("one", MultiPreferences.getSharedPreference(context, 2).getString("k", null));
		MultiPreferences.releaseMapReference(context, 2, true, false);
		assertEquals("two", MultiPreferences.getSharedPreference(context, 2).getString("k", null));
	}

	@Test
	public void releasingOneOfTwoMappedWidgetsKeepsTheOthersMapping() {
		MultiPreferences.setSharedPreferenceMapId(context, 12, 11);
		MultiPreferences.setSharedPreferenceMapId(context, 13, 11);
		// Two ids map to 11; releasing 12 must drop only 12's mapping and leave 13's in place.
		MultiPreferences.releaseMapReference(context, 12, false);
		assertFalse(MultiPreferences.hasMappedTo(context, 12));
		assertTrue(MultiPreferences.hasMappedTo(context, 13));
		// releasing the shared file frees the widget still mapped to it
		MultiPreferences.releaseMapReference(context, 11, true);
		assertFalse(MultiPreferences.hasMappedTo(context, 13));
	}

	@Test
	public void copyAndSerializeCarryTheValues() {
		SharedPreferences from = MultiPreferences.getSharedPreference(context, 3);
		from.edit().putInt("size", 7).putBoolean("flag", true).commit();
		MultiPreferences.copySharedPreference(context, 3, 4);
		assertEquals(7, MultiPreferences.getSharedPreference(context, 4).getInt("size", 0));

		// getSerializeData turns id 3's values into bytes, and copyFromSerializeData writes them
		// under id 5 and returns the new preferences. Id 6 is never written and must stay empty,
		// so copies reach only the ids named.
		byte[] data = MultiPreferences.getSerializeData(context, 3);
		SharedPreferences restored = MultiPreferences.copyFromSerializeData(context, 5, data, null);
		assertEquals(7, restored.getInt("size", 0));
		assertFalse(MultiPreferences.getSharedPreference(context, 6).contains("size"));
	}
}
