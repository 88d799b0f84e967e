/*
 * Hosts a PreferenceListFragment page in a Robolectric FragmentActivity and adds the library's
 * preferences to it one at a time. It then drives them as a user would: tapping list rows, ending
 * seek-bar drags, touching the colour wheel, picking files and pressing dialog buttons. Page
 * points its PreferenceManager at widget 7's mapped preferences file in onActivityCreated, so
 * assertions read widgetPrefs rather than the default file. The main looper is idled after each
 * add or click so the adapter rebuilds and posted work runs before the checks.
 */
package com.selrato.common.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.text.Html;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selrato.common.R;
import com.selrato.common.net.SntpTestServer;
import com.selrato.common.view.ColorPickerDialog;
import com.selrato.common.view.TableRadioGroup;

import java.io.File;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The library's preferences on a PreferenceListFragment page that, like the app's settings pages,
 * names the widget's own preference file after super.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencePagesTest {
	/**
	 * The widget id whose preferences file the page binds and every test reads and writes.
	 */
	static final int WIDGET = 7;

	public static class Host extends FragmentActivity implements PreferenceListFragment.OnPreferenceAttachedListener {
		/**
		 * Set by the fragment's attach callback; the first test checks it is the page's own
		 * screen.
		 */
		PreferenceScreen attached;

		@Override
		public void onPreferenceAttached(final PreferenceScreen root, final int xmlId) {
			attached = root;
		}
	}

	public static class Page extends PreferenceListFragment {
		@Override
		public void onActivityCreated(final Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Preferences added after this point load and save through the widget's mapped file
			// instead of the default one, as the first test confirms.
			getPreferenceManager().setSharedPreferencesName(MultiPreferences.getMappedSharedPreferenceName(getActivity(), WIDGET));
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private SharedPreferences widgetPrefs;
	private Host host;
	private Page page;

	@Before
	public void setUp() {
		// Values committed here before a preference is added are what that preference loads, since
		// Page binds this widget's file.
		widgetPrefs = MultiPreferences.getSharedPreference(context, WIDGET);
		host = Robolectric.buildActivity(Host.class).setup().get();
		page = new Page();
		// commitNow attaches the fragment synchronously, so getPreferenceScreen and getView are
		// ready when a test body starts.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
	}

	/**
	 * The key doubles as the title, which is why the colour row's title reads "color". Idling lets
	 * the screen's adapter pick up the new row before a test looks it up.
	 */
	private <P extends Preference> P add(final P pref, final String key) {
		pref.setKey(key);
		pref.setTitle(key);
		page.getPreferenceScreen().addPreference(pref);
		shadowOf(Looper.getMainLooper()).idle();
		return pref;
	}

	/** Clicks the preference's row in the page's list, as a tap does. */
	private View click(final Preference pref) {
		final ListView list = (ListView) page.getView();
		final ListAdapter adapter = list.getAdapter();
		// Rows are matched by identity against the adapter's items; a preference missing from the
		// adapter fails the test instead of being skipped.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == pref) {
				// Builds a fresh row view and passes it to performItemClick, the path a tap takes.
				// The same view is returned so callers can read its title and summary.
				final View row = adapter.getView(i, null, list);
				list.performItemClick(row, i, adapter.getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return row;
			}
		}
		throw new AssertionError("no row for " + pref.getKey());
	}

	@Test
	public void pageBindsTheWidgetsFileAndClicksReachThePreferences() {
		// Committed before the checkbox exists so it loads true from the widget file.
		widgetPrefs.edit().putBoolean("flag", true).commit();
		final CheckBoxPreference flag = add(new CheckBoxPreference(host), "flag");

		assertSame(page.getPreferenceScreen(), host.attached);
		assertTrue(flag.isChecked());
		assertTrue(page.hasKeyInPreferences("flag"));
		assertFalse(page.hasKeyInPreferences("other"));
		// The list shows the screen's root adapter, so item clicks on the list reach the
		// preferences themselves.
		assertSame(page.getPreferenceScreen().getRootAdapter(), ((ListView) page.getView()).getAdapter());

		click(flag);
		// The click toggles the checkbox to false in the widget's file and writes nothing to the
		// default preferences, proving the page's file binding.
		assertFalse(widgetPrefs.getBoolean("flag", true));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("flag"));
	}

	@Test
	public void seekBarGravityAndDividerRowsStoreTheirValues() {
		final SeekBarPreference seek = add(new SeekBarPreference(host, Robolectric.buildAttributeSet().build()), "seek");
		final AtomicInteger changes = new AtomicInteger();
		seek.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				changes.incrementAndGet();
				return true;
			}
		});
		// getView inflates the row that holds the seek bar. onStopTrackingTouch stands in for the
		// end of a drag; after it, 42 is stored and the change listener has run exactly once.
		final SeekBar bar = seek.getView(null, (ViewGroup) page.getView()).findViewById(R.id.pref_seekbar);
		bar.setProgress(42);
		seek.onStopTrackingTouch(bar);
		assertEquals(42, widgetPrefs.getInt("seek", 0));
		assertEquals(1, changes.get());

		final View divider = add(new DividerPreference(host), "divider").getView(null, (ViewGroup) page.getView());
		// The divider row's widget frame must hold exactly one child view.
		assertEquals(1, ((ViewGroup) divider.findViewById(android.R.id.widget_frame)).getChildCount());

		// Stored before adding so the dialog opens with the bottom-right radio button checked.
		widgetPrefs.edit().putInt("gravity", Gravity.BOTTOM | Gravity.RIGHT).commit();
		final GravityDialogPreference gravity = add(new GravityDialogPreference(host, Robolectric.buildAttributeSet().build()), "gravity");
		click(gravity);
		final AlertDialog dialog = (AlertDialog) gravity.getDialog();
		// The radio buttons sit two levels below the TableRadioGroup, so the group is reached
		// through two getParent calls.
		final TableRadioGroup group = (TableRadioGroup) dialog.findViewById(R.id.radio_br).getParent().getParent();
		assertEquals(R.id.radio_br, group.getCheckedRadioButtonId());
		((RadioButton) dialog.findViewById(R.id.radio_tl)).performClick();
		// Checking top-left must uncheck bottom-right even though they are in different table
		// rows, as in one radio group.
		assertFalse(((RadioButton) dialog.findViewById(R.id.radio_br)).isChecked());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button saves the new choice, TOP | LEFT, into the widget file once posted
		// work has run.
		assertEquals(Gravity.TOP | Gravity.LEFT, widgetPrefs.getInt("gravity", 0));
	}

	/** A colour preference on the page whose changes go to changed. */
	private ColorPickerPreference colorPreference(final AtomicInteger changed) {
		// The listener copies each new colour into changed, so tests see the value passed to
		// listeners as well as what was stored.
		final ColorPickerPreference color = new ColorPickerPreference(host);
		color.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				changed.set((Integer) newValue);
				return true;
			}
		});
		return add(color, "color");
	}

	/** A tap at (x, y) dp from the colour wheel's centre. */
	private void tapWheel(final View wheel, final float x, final float y) {
		final float d = context.getResources().getDisplayMetrics().density;
		// Offsets are added to the wheel's centre at (124, 120) dp and multiplied by the density,
		// so the same dp tap lands in place on any screen. A DOWN then an UP at one point makes a
		// tap.
		touch(wheel, MotionEvent.ACTION_DOWN, (124 + x) * d, (120 + y) * d);
		touch(wheel, MotionEvent.ACTION_UP, (124 + x) * d, (120 + y) * d);
	}

	@Test
	public void colorPickerStoresThePickedColour() {
		final AtomicInteger changed = new AtomicInteger();
		final ColorPickerPreference color = colorPreference(changed);
		// a styled summary, as a styled string resource gives
		color.setSummary(Html.fromHtml("<b>picked</b>"));
		final View row = click(color);
		assertEquals("color", ((TextView) row.findViewById(R.id.common_preference_colorPickerTitle)).getText().toString());
		assertEquals("picked", ((TextView) row.findViewById(R.id.common_preference_colorPickerSummary)).getText().toString());

		// The row click opens a ColorPickerDialog, which becomes Robolectric's latest dialog.
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ColorPickerDialog);
		// The picker's drawing view is the first child of the dialog's content frame.
		final View wheel = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		// a tap on the right of the hue ring picks red, a tap on the preview panel below confirms it
		tapWheel(wheel, 120, 0);
		tapWheel(wheel, 0, 150);

		// Red reaches the change listener, the widget file and getSetting, and the confirming tap
		// closes the dialog.
		assertEquals(Color.RED, changed.get());
		assertEquals(Color.RED, widgetPrefs.getInt("color", 0));
		assertEquals(Color.RED, color.getSetting());
		assertFalse(dialog.isShowing());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void colorPickerAlphaBarEndsWhereItIsDrawnOnDenseScreens() {
		final AtomicInteger changed = new AtomicInteger();
		click(colorPreference(changed));
		final View wheel = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		tapWheel(wheel, 120, 0);
		// right of the 25 dp alpha bar, which starts 140 dp right of the wheel's centre
		tapWheel(wheel, 175, 0);
		tapWheel(wheel, 0, 150);
		assertEquals(Color.RED, changed.get());
	}

	/** One touch event at (x, y), dispatched to v. */
	public static void touch(final View v, final int action, final float x, final float y) {
		final long now = SystemClock.uptimeMillis();
		// Down time and event time both come from the uptime clock, which MotionEvent uses.
		// recycle hands the event back after dispatch.
		final MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(ev);
		ev.recycle();
	}

	@Test
	public void triggerListenersRunOnClick() {
		final AtomicInteger calls = new AtomicInteger();
		final Preference.OnPreferenceClickListener count = new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				calls.incrementAndGet();
				return true;
			}
		};
		final PreferenceWithTrigger trigger = new PreferenceWithTrigger(host) {
		};
		// One counter serves as both the click listener and the after-click listener, so a count
		// of 2 shows both ran on a single tap.
		trigger.setOnPreferenceClickListener(count);
		trigger.setAfterPreferenceClickListener(count);
		add(trigger, "trigger");
		click(trigger);
		assertEquals(2, calls.get());
	}

	@Test
	public void selectFileStoresThePickedFile() throws Exception {
		final File dir = new File(context.getCacheDir(), "pick");
		new File(dir, "sub").mkdirs();
		new File(dir, "sub/a.txt").createNewFile();
		// old.txt is never created; only its folder matters. dir holds only sub, so the first pick
		// at position 2 opens sub, and the second, at position 2 inside sub, picks a.txt. That
		// holds only if the picker opens in the stored path's folder.
		widgetPrefs.edit().putString("file", new File(dir, "old.txt").getPath()).commit();
		final SelectFilePreference file = add(new SelectFilePreference(host, Robolectric.buildAttributeSet().build()), "file");
		click(file);

		// two unlabeled rows (keep this folder, go up) come before the folder's entries
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		assertEquals(dir.getPath() + "/sub/a.txt", widgetPrefs.getString("file", null));
	}

	@Test
	public void ntpSyncHandsTheOffsetToItsListener() throws Exception {
		// The server's clock runs one hour ahead of this machine's.
		final SntpTestServer server = new SntpTestServer(3600_000L);
		widgetPrefs.edit().putString("ntp", "127.0.0.1:" + server.port()).commit();
		final SntpPreference ntp = add(new SntpPreference(host), "ntp");
		final AtomicLong offset = new AtomicLong();
		ntp.setOnObtainOffsetListener(new SntpPreference.OnObtainOffset() {
			@Override
			public void onObtainOffset(final boolean success, final Long obtained) {
				offset.set(obtained);
			}
		});
		try {
			final ViewGroup list = (ViewGroup) page.getView();
			// The sync starts from the row's button. The loop waits in real time, idling the main
			// looper between 50 ms sleeps, until the listener stores a non-zero offset or 100
			// rounds, about five seconds, pass.
			ntp.getView(null, list).findViewById(R.id.preferenceButton).performClick();
			for (int i = 0; i < 100 && offset.get() == 0; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
		} finally {
			server.close();
		}
		// The reported offset must be within two seconds of one hour.
		assertEquals(3600_000L, offset.get(), 2000);
	}

	@Test
	public void secondsTickerRunsBetweenStartAndStop() {
		widgetPrefs.edit().putLong("time_offset_sec", 3600).commit();
		final TimePickerWithSecondForOffsetPreference time = add(new TimePickerWithSecondForOffsetPreference(host), "time_offset_sec");
		time.setSettings(true, Locale.US);
		// start makes the summary show a HH:MM:SS time once the looper runs. Overwriting it with
		// "-" and advancing one second shows the ticker writes it again.
		time.start();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(time.getSummary().toString().matches("\\d\\d:\\d\\d:\\d\\d"));

		time.setSummary("-");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNotEquals("-", time.getSummary().toString());

		// stop is called on the class, not the instance. Three more seconds of looper time then
		// leave "-" untouched, so no tick ran after it.
		TimePickerWithSecondForOffsetPreference.stop();
		time.setSummary("-");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("-", time.getSummary().toString());
		TimePickerWithSecondForOffsetPreference.clear();
	}
}
