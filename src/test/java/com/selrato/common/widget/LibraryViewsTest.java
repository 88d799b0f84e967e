/*
 * Robolectric tests that drive the library's dialogs, adapters, swipeable list, layouts and custom
 * views inside a FragmentActivity host that is rebuilt before each test. Host records every
 * slide-dialog callback as an action plus the page bundle's "name", and PageFragment shows that
 * name, so an assertion can check both the order of calls and which page they came from. Each UI
 * action is followed by idling the main looper, because dismissals, fragment transactions and
 * animations run as posted work and only run then. Tests that change process-wide static state
 * reach it by reflection and restore it in a finally block.
 */
package com.selrato.common.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrato.common.R;
import com.selrato.common.data.FontListAdapter;
import com.selrato.common.util.DialogUtil;
import com.selrato.common.preference.MultiPreferences;
import com.selrato.common.view.ConfigurableImageView;
import com.selrato.common.view.DatePickerDialogFragment;
import com.selrato.common.widget.swipeablelistview.SwipeableListView;
import com.selrato.common.widget.util.DrawableCrossfader;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The library's dialogs and views build and work with the resources they read. */
@RunWith(RobolectricTestRunner.class)
public class LibraryViewsTest {

	/**
	 * Receives SlideFragmentDialog's button callbacks; each one appends "ok:", "cancel:", "next:"
	 * or "previous:" plus the bundle's "name", so one list shows both the order of calls and the
	 * page they were made for.
	 */
	public static class Host extends FragmentActivity implements SlideFragmentDialog.OkCancelListener {
		/**
		 * Callback records in arrival order; a new Host, and so an empty list, is built for every
		 * test by setUp.
		 */
		final List<String> calls = new ArrayList<String>();

		@Override
		public void onDialogPositiveClick(final Bundle arguments) {
			calls.add("ok:" + arguments.getString("name"));
		}

		@Override
		public void onDialogNegativeClick(final Bundle arguments) {
			calls.add("cancel:" + arguments.getString("name"));
		}

		@Override
		public void onDialogNextClick(final Bundle arguments) {
			calls.add("next:" + arguments.getString("name"));
		}

		@Override
		public void onDialogPreviousClick(final Bundle arguments) {
			calls.add("previous:" + arguments.getString("name"));
		}
	}

	/**
	 * A page whose whole view is a TextView showing its "name" argument; it needs an arguments
	 * bundle, because getArguments() is read without a null check.
	 */
	public static class PageFragment extends Fragment {
		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
			final TextView tv = new TextView(getActivity());
			tv.setText(getArguments().getString("name"));
			return tv;
		}
	}

	/**
	 * Same view as PageFragment, but a distinct class, so the removal test can tell which class
	 * each remaining page was built from.
	 */
	public static class OtherPageFragment extends PageFragment {
	}

	/**
	 * Kept so that tests can drive the host through pause, stop, restart and recreate after setup.
	 */
	private ActivityController<Host> controller;
	private Host host;

	@Before
	public void setUp() {
		// setup() takes the activity through create, start and resume and makes it visible, so
		// dialogs shown on it have a window to attach to.
		controller = Robolectric.buildActivity(Host.class).setup();
		host = controller.get();
	}

	/**
	 * Runs every task queued on the main looper that is due now; without it, posted dismissals and
	 * fragment transactions would not have happened yet when a test asserts.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The third constructor argument is the neutral button's listener; the dialog labels that
	 * button "Help", as asserted below, and the test never clicks it.
	 */
	@Test
	public void okCancelDialogTellsButtonsFromOtherDismissals() {
		final List<String> calls = new ArrayList<String>();
		final OkCancelDialog dlg = new OkCancelDialog(host, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				calls.add("help");
			}
		}).setOnClickListener(new OkCancelDialog.OkCancelClickListener() {
			@Override
			public boolean onOkClicked(final DialogInterface d) {
				// the first OK asks the dialog to stay open
				final boolean dismiss = calls.contains("ok");
				calls.add("ok");
				return dismiss;
			}

			@Override
			public boolean onCancelClicked(final DialogInterface d) {
				calls.add("cancel");
				return true;
			}

			@Override
			public void onDismiss(final DialogInterface d) {
				calls.add("dismiss");
			}
		});
		dlg.show();
		idle();
		final AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Help", shown.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The first OK returned false, so the dialog stays open; the second OK finds "ok" already
		// recorded, returns true and closes it.
		assertTrue(shown.isShowing());
		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(shown.isShowing());

		// The later steps keep using the buttons of `shown`, so they rely on show() reopening the
		// same AlertDialog.
		dlg.show();
		shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		dlg.show();
		shown.cancel();
		idle();
		// Neither OK nor the negative button adds "dismiss": only cancel(), a close made without a
		// button, reaches onDismiss, and "help" is absent because the neutral button was never
		// pressed.
		assertEquals(Arrays.asList("ok", "ok", "cancel", "dismiss"), calls);
	}

	@Test
	public void slideDialogPagesThroughItsFragments() {
		final Bundle first = new Bundle();
		first.putString("name", "first");
		final Bundle second = new Bundle();
		second.putString("name", "second");
		final ArrayList<Class<? extends Fragment>> classes = new ArrayList<Class<? extends Fragment>>();
		classes.add(PageFragment.class);
		// One page class for two bundles still gives two pages, as the "1/2" counter below shows.
		final SlideFragmentDialog dialog = SlideFragmentDialog.newInstance(classes, new ArrayList<Bundle>(Arrays.asList(first, second)));
		dialog.show(host.getSupportFragmentManager(), SlideFragmentDialog.TAG);
		host.getSupportFragmentManager().executePendingTransactions();
		idle();

		final View root = dialog.getView();
		final Button prev = root.findViewById(R.id.dialog_button_prev);
		final Button next = root.findViewById(R.id.dialog_button_next);
		// At the ends the buttons change meaning: on the first page prev reads the platform's
		// Cancel string, and on the last page next reads the platform's OK string.
		assertEquals(host.getString(android.R.string.cancel), prev.getText().toString());
		assertEquals("Next", next.getText().toString());
		assertEquals("1/2", ((TextView) root.findViewById(R.id.bottomText)).getText().toString());

		// Moving from page 1 to page 2 reports "next:second": the Next callback carries the bundle
		// of the page it moved to.
		next.performClick();
		idle();
		assertEquals("Previous", prev.getText().toString());
		assertEquals(host.getString(android.R.string.ok), next.getText().toString());
		next.performClick();
		idle();
		// The second Next, on the last page, acts as OK and reports the bundle of the page then
		// shown; no "previous" or "cancel" call is made.
		assertEquals(Arrays.asList("next:second", "ok:second"), host.calls);
		// Any of three states counts as closed: the fragment is being removed, it has no dialog,
		// or its dialog is hidden.
		assertTrue(dialog.isRemoving() || (dialog.getDialog() == null) || !dialog.getDialog().isShowing());
	}

	@Test
	public void utilDialogsHandTheirCallbacksOnAndGoWithTheirActivity() {
		final List<String> calls = new ArrayList<String>();
		// back cancels a custom dialog that has a cancel listener
		DialogUtil.showCustumDialog(host, "custom", null, new View(host), null, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface d) {
				calls.add("cancel");
			}
		});
		idle();
		// Back on a cancelable dialog cancels it, which is what reaches the OnCancelListener given
		// to showCustumDialog.
		ShadowDialog.getLatestDialog().onBackPressed();
		idle();
		// a list dialog that an item closes tells its dismiss listener
		DialogUtil.showListDialog(host, "list", new String[] { "a" }, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface d, final int which) {
				calls.add("item");
			}
		}, 0, null, null, new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface d) {
				calls.add("dismiss");
			}
		});
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		idle();
		assertEquals(Arrays.asList("cancel", "item", "dismiss"), calls);

		// a dialog still open when the activity is recreated goes with the old one
		DialogUtil.showDialog(host, "title", "message", null);
		idle();
		// recreate() destroys the old activity and builds a new one from its saved state; get()
		// returns the new instance.
		final Host recreated = controller.recreate().get();
		idle();
		// DialogUtil hosts its dialogs in DialogHostFragment instances; none of them may be
		// carried over into the recreated activity's fragment manager.
		for (final Fragment f : recreated.getSupportFragmentManager().getFragments()) {
			assertFalse(f instanceof DialogUtil.DialogHostFragment);
		}
	}

	/**
	 * Counts the AdIconView instances in a view tree depth-first: a view counts 1 if it is one,
	 * plus the counts of all its children when it is a ViewGroup; a plain View never enters the
	 * loop, because the instanceof test is part of the loop condition.
	 */
	private static int iconRows(final View v) {
		int count = v instanceof jp.co.imobile.android.AdIconView ? 1 : 0;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			count += iconRows(((ViewGroup) v).getChildAt(i));
		}
		return count;
	}

	@Test
	public void aDialogsIconAdRowIsAddedOnceThoughTheAppComesBack() throws Exception {
		// With these ids set, DialogUtil adds an icon ad row to the dialogs it shows.
		DialogUtil.setImobileAdsInfo(1, 2);
		try {
			DialogUtil.showDialog(host, "title", "message", null);
			idle();
			// A full background and foreground round trip; the dialog's decor view must still hold
			// exactly one ad row, not one added per resume.
			controller.pause().stop().restart().start().resume();
			idle();
			assertEquals(1, iconRows(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
		} finally {
			// the ids are kept for the process; no other dialog of the tests shows ads
			for (final String name : new String[] { "mediaId", "spotId" }) {
				// mediaId and spotId are private static fields of DialogUtil; passing null as the
				// instance is how Field.set writes a static field, and null clears the ids again.
				final java.lang.reflect.Field field = DialogUtil.class.getDeclaredField(name);
				field.setAccessible(true);
				field.set(null, null);
			}
		}
	}

	@Test
	public void removingTheCurrentFirstRowMovesTheSelectionToTheNextRow() {
		// The current path "/f/a.ttf" is also row 0 of the two-row list.
		final FontListAdapter fonts = new FontListAdapter(host, "/f/a.ttf", new ArrayList<String>(Arrays.asList("/f/a.ttf", "/f/b.ttf")));
		fonts.remove("/f/a.ttf");
		// After the current row is removed, the row that followed it, "/f/b.ttf", becomes current
		// rather than the selection being left empty.
		assertEquals("/f/b.ttf", fonts.getCurrentPath());
	}

	@Test
	public void slideDialogRemovesPagesAndKeepsTheOthersInPlace() {
		final ArrayList<Bundle> args = new ArrayList<Bundle>();
		for (final String name : new String[] { "a", "b", "c", "d" }) {
			final Bundle arg = new Bundle();
			arg.putString("name", name);
			args.add(arg);
		}
		final ArrayList<Class<? extends Fragment>> classes = new ArrayList<Class<? extends Fragment>>();
		classes.add(PageFragment.class);
		classes.add(OtherPageFragment.class);
		// Four pages a to d, built with the two classes; after the first removal, page b turns out
		// to be an OtherPageFragment.
		final SlideFragmentDialog dialog = SlideFragmentDialog.newInstance(classes, args);
		dialog.show(host.getSupportFragmentManager(), SlideFragmentDialog.TAG);
		host.getSupportFragmentManager().executePendingTransactions();
		idle();

		// the pages after the first move down with their own classes and arguments
		dialog.removeView(0);
		idle();
		// dialog.adapter is read directly because this test shares the dialog's package.
		assertTrue(dialog.adapter.getItem(0) instanceof OtherPageFragment);
		// Page c, formerly at index 2, is now at index 1 with its own bundle, so the arguments
		// moved with the pages.
		assertEquals("c", dialog.adapter.getItem(1).getArguments().getString("name"));
		// a page that was never shown goes too
		dialog.removeView(2);
		idle();
		// Of the three pages left, index 2 held d, which the pager had not built yet; removing it
		// leaves 2.
		assertEquals(2, dialog.adapter.getCount());
	}

	@Test
	public void datePickerFragmentOpensAtTheOffsetDate() {
		final DatePickerDialogFragment fragment = new DatePickerDialogFragment();
		// 10 days in seconds: 10 × 24 × 3600 = 864000.
		fragment.setDateOffsetSec(10L * 24 * 3600);
		// This fragment is shown through the framework FragmentManager, not the support one used
		// by the other dialogs.
		fragment.show(host.getFragmentManager(), "date");
		host.getFragmentManager().executePendingTransactions();
		idle();
		final DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
		final Calendar expected = Calendar.getInstance();
		expected.add(Calendar.DAY_OF_MONTH, 10);
		assertTrue(dialog.isShowing());
		// Only the day of the month is compared, against a Calendar moved forward by the same 10
		// days from now.
		assertEquals(expected.get(Calendar.DAY_OF_MONTH), dialog.getDatePicker().getDayOfMonth());
	}

	@Test
	public void swipedRowIsReportedOnceItSlidesOut() {
		final SwipeableListView list = new SwipeableListView(host);
		list.setAdapter(new ArrayAdapter<String>(host, android.R.layout.simple_list_item_1, Arrays.asList("a", "b", "c")));
		host.setContentView(list);
		final List<View> swiped = new ArrayList<View>();
		list.setOnItemSwipeListener(new SwipeableListView.OnItemSwipeListener() {
			@Override
			public void onSwipe(final View view) {
				swiped.add(view);
			}
		});
		// Swiping is enabled only after the listener is set, and idle() then lets the list lay out
		// its rows before they are read.
		list.enableSwipe(true);
		idle();
		// The second visible row ("b"); y is its vertical middle, so every event stays inside that
		// row.
		final View row = list.getChildAt(1);
		final float y = row.getTop() + row.getHeight() / 2f;
		final float w = list.getWidth();
		final long t = SystemClock.uptimeMillis();
		// Down at x=10, a 50 px move, then a move carrying the row a further 0.7 of the list's
		// width, all within 150 ms.
		touch(list, t, MotionEvent.ACTION_DOWN, 10, y);
		touch(list, t + 50, MotionEvent.ACTION_MOVE, 60, y);
		touch(list, t + 100, MotionEvent.ACTION_MOVE, 60 + 0.7f * w, y);
		touch(list, t + 150, MotionEvent.ACTION_UP, 60 + 0.7f * w, y);
		// Lifting the finger alone does not report the swipe; the row must first finish sliding
		// out.
		assertTrue(swiped.isEmpty());
		// Advances the looper's clock by one second, so the slide-out animation runs to its end
		// and the listener fires, once and with the dragged row.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Arrays.asList(row), swiped);

		// a short drag snaps back
		touch(list, t + 200, MotionEvent.ACTION_DOWN, 10, y);
		touch(list, t + 400, MotionEvent.ACTION_MOVE, 60, y);
		touch(list, t + 600, MotionEvent.ACTION_MOVE, 70, y);
		touch(list, t + 800, MotionEvent.ACTION_UP, 70, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, swiped.size());
		assertEquals(0f, row.getTranslationX(), 0f);
	}

	/**
	 * Sends one synthetic event with the same value as down time and event time and meta state 0,
	 * then recycles it back to the MotionEvent pool once dispatch has returned.
	 */
	private static void touch(final View v, final long time, final int action, final float x, final float y) {
		final MotionEvent ev = MotionEvent.obtain(time, time, action, x, y, 0);
		v.dispatchTouchEvent(ev);
		ev.recycle();
	}

	@Test
	public void layoutsBuildWithTheirResources() {
		// CenteredLinearLayout keeps to max_width
		final CenteredLinearLayout centered = new CenteredLinearLayout(host,
				Robolectric.buildAttributeSet().addAttribute(R.attr.max_width, "100px").build());
		centered.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
		assertEquals(100, centered.getMeasuredWidth());

		// EllipsizeLayout narrows its ellipsizing text so that the row fits
		final EllipsizeLayout ellipsize = new EllipsizeLayout(host);
		final TextView text = new TextView(host);
		text.setSingleLine();
		text.setEllipsize(TextUtils.TruncateAt.END);
		text.setText("a rather long text that does not fit into the row at all");
		ellipsize.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// A fixed 100 px sibling in a 200 px row leaves at most 100 px for the text, which is what
		// the assertion checks.
		ellipsize.addView(new View(host), new LinearLayout.LayoutParams(100, 10));
		ellipsize.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(50, MeasureSpec.AT_MOST));
		assertTrue(text.getMeasuredWidth() <= 100);

		// AnalogClock takes its size from the shipped dial
		final AnalogClock clock = new AnalogClock(host);
		clock.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// The dial's size is 160 dp in pixels: 160 at density 1.0, 320 at density 2.0.
		assertEquals((int) (160 * host.getResources().getDisplayMetrics().density), clock.getMeasuredWidth());

		// ConfigurableImageView recolours its bordered frame
		final ConfigurableImageView image = new ConfigurableImageView(host);
		image.setColor(Color.GREEN);
		// setColor paints the fill colour of the GradientDrawable that serves as the view's
		// background.
		assertEquals(Color.GREEN, ((GradientDrawable) image.getBackground()).getColor().getDefaultColor());

		// DrawableCrossfader fades to the new colour and the new image
		final ImageView faded = new ImageView(host);
		faded.setBackgroundColor(Color.RED);
		faded.setImageResource(R.drawable.clock_dial);
		final DrawableCrossfader fader = new DrawableCrossfader(faded);
		// The background becomes a TransitionDrawable whose second layer, index 1, is the new
		// colour.
		fader.changeBackgroundColor(Color.RED, Color.BLUE);
		assertEquals(Color.BLUE, ((ColorDrawable) ((TransitionDrawable) faded.getBackground()).getDrawable(1)).getColor());
		fader.changeImage(R.drawable.clock_hand_hour);
		assertTrue(((TransitionDrawable) faded.getDrawable()).getDrawable(1) instanceof BitmapDrawable);
		final ImageView empty = new ImageView(host);
		// An ImageView with no drawable still gets a TransitionDrawable, and that drawable can be
		// drawn onto a canvas.
		new DrawableCrossfader(empty).changeImage(R.drawable.clock_hand_hour);
		empty.getDrawable().draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		assertTrue(empty.getDrawable() instanceof TransitionDrawable);

		// CustomLinearLayout rotates and reports its layout
		final CustomLinearLayout custom = new CustomLinearLayout(host);
		final List<Boolean> laidOut = new ArrayList<Boolean>();
		custom.setOnLayoutListener(new RotateLayoutableWidget.OnLayoutListener() {
			@Override
			public void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
				laidOut.add(changed);
			}
		});
		custom.setRotate(30f);
		// The first layout from zero size to 40 × 20 reports changed=true, and only one call is
		// made.
		custom.layout(0, 0, 40, 20);
		assertEquals(30f, custom.getRotation(), 0f);
		assertEquals(Arrays.asList(true), laidOut);
	}

	/** The clock at 05:30, laid out at the given size (0: its own) and drawn. */
	private Bitmap drawClock(final AnalogClock clock, final int size) {
		final Time time = new Time();
		// Time.set takes second, minute, hour, day of month, month and year, so the clock shows
		// 05:30:00.
		time.set(0, 30, 5, 1, 0, 2026);
		// Both colours given are opaque, which the opacity check in the test that follows relies
		// on.
		clock.setColor(Color.RED, 0xFF336699);
		clock.updateTime(time);
		// 0 lets the clock choose its own size; any other value forces a square of that many
		// pixels.
		final int spec = size == 0 ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED) : MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
		clock.measure(spec, spec);
		clock.layout(0, 0, clock.getMeasuredWidth(), clock.getMeasuredHeight());
		// The clock must be laid out before this, since a zero width or height would make
		// createBitmap throw.
		final Bitmap bitmap = Bitmap.createBitmap(clock.getWidth(), clock.getHeight(), Bitmap.Config.ARGB_8888);
		clock.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * NATIVE graphics mode makes draw() fill real pixels, which getPixel then reads back.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void analogClockDrawsAnOpaqueDialAndItsDotsOnOneCircle() {
		// an opaque dial colour gives an opaque dial
		final Bitmap dial = drawClock(new AnalogClock(host), 0);
		// Samples the vertical centreline at one eighth of the height, a point inside the dial
		// above its centre, and requires full alpha there.
		assertEquals(0xFF, Color.alpha(dial.getPixel(dial.getWidth() / 2, dial.getHeight() / 8)));

		// the drawn dots of 3 and of 9 o'clock, one on each side of the centre with the hours of 5
		// and 6 emphasised between them
		final AnalogClock dots = new AnalogClock(host);
		dots.setDialDraw(true);
		dots.setShowDial(false);
		dots.setEffectHour(true);
		dots.setDialType(0);
		// Forced to 400 × 400 px, so the centre is at (200, 200) and row 200 passes through the 3
		// and 9 o'clock dots.
		final Bitmap drawn = drawClock(dots, 400);
		int left = 0;
		// Scans inward from the left edge to the first drawn pixel; the scan needs something drawn
		// in row 200, or it would run past the bitmap's edge.
		while (Color.alpha(drawn.getPixel(left, 200)) == 0) {
			left++;
		}
		int right = 399;
		while (Color.alpha(drawn.getPixel(right, 200)) == 0) {
			right--;
		}
		// Distances from the centre must agree within 2 px: for example left=20 and right=381 give
		// 180 and 181.
		assertEquals(200 - left, right - 200, 2);
	}

	@Test
	public void storableCheckboxRestoresAndStoresItsState() throws Exception {
		// The stored value is true, while init is given false below, so a checked box can only
		// have come from the stored value.
		MultiPreferences.getSharedPreference(host).edit().putBoolean("remember", true).commit();
		// the checkbox's own attributes reach it, as from a layout
		final StorableCheckbox box = new StorableCheckbox(host,
				Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "Remember").build());
		assertEquals("Remember", box.getText().toString());
		// pref_key is set before init, which reads the stored value under that key.
		box.pref_key = "remember";
		box.init(false);
		assertTrue(box.isChecked());
		// The listener is an inner class of the checkbox and so is created through the box
		// instance.
		box.setOnCheckedChangeListener(box.new OnCheckedChangeListener());
		box.performClick();
		// The default passed here is true, so a false result can only be the value the click
		// wrote.
		assertFalse(MultiPreferences.getSharedPreference(host).getBoolean("remember", true));
		assertSame(MultiPreferences.getSharedPreference(host), box.prefs);
	}
}
