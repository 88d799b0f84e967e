/*
 * Runs with Robolectric's native graphics so views draw into real bitmaps. Each test feeds a small
 * input to one helper and checks the visible result: data cut out after a marker line, a search
 * through nested fields, a file-name title, memory log labels, a view snapshot and an alarm's
 * trigger time.
 */
package com.selrato.common.util;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.LinearLayout;

import com.selrato.common.data.MyArrayList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** The library's file, memory, view and alarm helpers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryUtilsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void implantedDataIsTakenOutWhole() throws Exception {
		// a stream that gives the data in two reads, split inside the marker line
		final File dst = new File(context.getCacheDir(), "stream.data");
		// The marker line is split across the two streams, so deimplantData must find it across
		// read boundaries and write only the bytes after its line ending.
		BitmapUtils.deimplantData(new SequenceInputStream(new ByteArrayInputStream("head\n--&&DA".getBytes(US_ASCII)),
				new ByteArrayInputStream("TA&&--\npayload".getBytes(US_ASCII))), dst);
		assertEquals("payload", new String(Files.readAllBytes(dst.toPath()), US_ASCII));

		// a file shorter than one read
		final File outer = new File(context.getCacheDir(), "small.png");
		Files.write(outer.toPath(), "thumb\n--&&DATA&&--\npayload".getBytes(US_ASCII));
		// deimplantDataOld takes the file and returns the extracted file, which must hold just the
		// payload.
		assertEquals("payload", new String(Files.readAllBytes(BitmapUtils.deimplantDataOld(outer).toPath()), US_ASCII));
	}

	@Test
	public void listFindsByAChainOfFields() throws Exception {
		final ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "a.b";
		final MyArrayList<ResolveInfo> apps = new MyArrayList<ResolveInfo>();
		apps.add(new ResolveInfo());
		apps.add(app);
		// find follows the named fields in order, activityInfo then packageName. The first entry,
		// whose activityInfo is null, must not stop the search before it reaches app.
		assertSame(app, apps.find(new String[] { "activityInfo", "packageName" }, "a.b"));
	}

	@Test
	public void fileNameStandsInForAMissingTitle() {
		// The path names no existing file, so the title comes from the file name without its
		// folder or extension.
		assertEquals("song", AudioUtils.getFileMetadata("/music/song.mp3", AudioUtils.TYPE_TITLE));
	}

	@Test
	public void memoryStatusIsLogged() {
		final int level = LogUtil.sLogLevel;
		// The log level is static shared state, so it is raised to DEBUG for the helpers and
		// restored in finally even if one throws.
		LogUtil.sLogLevel = Log.DEBUG;
		try {
			MemoryUtils.printNativeHeapMemoryStatus();
			MemoryUtils.printDalvikHeapMemoryStatus();
			MemoryUtils.printMemoryStatus();
		} finally {
			LogUtil.sLogLevel = level;
		}
		final List<String> logged = new ArrayList<String>();
		for (final ShadowLog.LogItem item : ShadowLog.getLogsForTag("MemoryUtils")) {
			// Keeps each message's text before the first colon, so the check covers labels and
			// their order, not the changing numbers.
			logged.add(item.msg.substring(0, item.msg.indexOf(':')));
		}
		assertEquals(List.of("native mem usage", "java mem usage", "free memory"), logged);
	}

	@Test
	public void viewBitmapShowsTheScrolledPart() {
		// a 20 px high column of a red and a blue row, scrolled down to the blue one
		final LinearLayout column = new LinearLayout(context);
		column.setOrientation(LinearLayout.VERTICAL);
		for (final int color : new int[] { Color.RED, Color.BLUE }) {
			final View row = new View(context);
			row.setBackgroundColor(color);
			column.addView(row, new LinearLayout.LayoutParams(20, 20));
		}
		// Measured and laid out at 20 by 20 pixels so only one row fits, and scrolling by 20
		// brings the blue row into view.
		column.measure(MeasureSpec.makeMeasureSpec(20, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(20, MeasureSpec.EXACTLY));
		column.layout(0, 0, 20, 20);
		column.scrollTo(0, 20);
		final Bitmap bitmap = Widget.createViewBitmap(column, 0);
		// A blue centre pixel shows createViewBitmap draws the view at its scroll position.
		assertEquals(Color.BLUE, bitmap.getPixel(10, 10));
	}

	@Test
	public void alarmClockTakesAnElapsedTimeOnTheWallClock() {
		final PendingIntent operation = PendingIntent.getBroadcast(context, 0, new Intent("tick"), PendingIntent.FLAG_IMMUTABLE);
		// The alarm is given on the elapsed-realtime clock; the scheduled trigger must be about
		// one minute after the current wall-clock time, within one second.
		new AlarmManagerWrapper(context).setAlarmClock(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60000, operation);
		final AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		assertEquals(System.currentTimeMillis() + 60000, shadowOf(manager).getNextScheduledAlarm().getTriggerAtMs(), 1000);
	}
}
