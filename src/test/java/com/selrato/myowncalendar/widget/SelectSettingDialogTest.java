/*
 * Tests the dialog behind the copy-settings preference: a ViewPager with one page per saved
 * setting and one per other widget. pageTo moves the pager to the page with a given label and
 * returns that page's view. Saved settings come first and carry a delete button, while widget
 * pages hide it.
 */
package com.selrato.myowncalendar.widget;

import static com.selrato.myowncalendar.SettingsPages.*;
import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.selrato.common.preference.PreferenceListFragment;
import com.selrato.myowncalendar.R;
import com.selrato.myowncalendar.SettingFragmentActivity;
import com.selrato.myowncalendar.preference.PreferenceControl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** B12: the dialog behind the general page's "copy settings from". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectSettingDialogTest {
	private static final String TAG = "select_setting_dialog";

	@Before
	public void setUp() {
		newProcess();
	}

	@Test
	public void deletesASavedSetting() {
		putWidget(401);
		SettingFragmentActivity activity = tapWidget(401);
		PreferenceListFragment page = openPage(activity, "subcategory_general");
		// The two saves take ids -2 for A and -3 for B.
		saveAs(page, "A");
		saveAs(page, "B");
		click(page, "pref_key_shared_from_id");

		View saved = pageTo(activity, TAG, "Saved: A");
		ViewPager pager = (ViewPager) saved.getRootView().findViewById(R.id.view_pager);
		// The page count is read before deleting so the test can check that the pager shrinks by
		// exactly one.
		int count = pager.getAdapter().getCount();
		saved.findViewById(R.id.deleteButton).performClick();
		idle();

		// After deleting A, only B remains in the name map and keeps its id -3 instead of being
		// renumbered; A's file -2 is emptied.
		assertEquals("{\"-3\":\"B\"}", PreferenceControl.getCommonPreferences().getString("pref_key_save_id_names", ""));
		assertEquals(count - 1, pager.getAdapter().getCount());
		assertTrue(prefs(-2).getAll().isEmpty());
		assertTrue(shows(activity.getWindow().getDecorView(), "Removed Saved: A"));
	}

	@Test
	public void offersSavedSettingsFirstThenTheOtherWidgetsAndCancelCopiesNothing() {
		putWidget(402);
		putWidget(403);
		prefs(402).edit().putInt("pref_key_time_string_color", 0xff00ff00).commit();
		SettingFragmentActivity activity = tapWidget(403);
		PreferenceListFragment page = openPage(activity, "subcategory_general");
		saveAs(page, "C");
		click(page, "pref_key_shared_from_id");

		View first = pageTo(activity, TAG, "Saved: C");
		View root = first.getRootView();
		// The first page has nothing before it, so the left arrow is invisible; after paging on it
		// becomes visible.
		assertEquals(View.INVISIBLE, root.findViewById(R.id.imageLeftArrow).getVisibility());
		assertEquals(View.VISIBLE, first.findViewById(R.id.deleteButton).getVisibility());
		View widget = pageTo(activity, TAG, "Widget id: 402");
		assertEquals(View.GONE, widget.findViewById(R.id.deleteButton).getVisibility());
		assertEquals(View.VISIBLE, root.findViewById(R.id.imageLeftArrow).getVisibility());
		// The widget whose settings are open is not expected among the pages.
		try {
			pageTo(activity, TAG, "Widget id: 403");
			fail("the widget itself is offered");
		} catch (AssertionError expected) {
		}

		pageTo(activity, TAG, "Widget id: 402");
		// Cancel removes the dialog fragment and copies nothing, even while a widget page is
		// showing.
		root.findViewById(R.id.dialog_button_cancel).performClick();
		idle();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag(TAG));
		assertFalse(prefs(403).contains("pref_key_time_string_color"));
	}
}
