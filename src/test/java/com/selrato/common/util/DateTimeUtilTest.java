/*
 * Checks DateTimeUtil's conversions between local wall-clock times, dates and second counts. The
 * default zone is pinned where results depend on it and restored after each test.
 */
package com.selrato.common.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

public class DateTimeUtilTest {
	private final TimeZone saved = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(saved);
	}

	@Test
	public void timeOfDayRoundTripsThroughUtcSeconds() {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		// Tokyo is UTC+9, so 9:30 local is 0:30 UTC, 1800 seconds. 5:00 local is 20:00 UTC the day
		// before, giving -14400 rather than 72000.
		assertEquals(1800, DateTimeUtil.getTimeSec(9, 30));
		assertEquals(-14400, DateTimeUtil.getTimeSec(5, 0));
		Calendar back = DateTimeUtil.getTimeFromSec(-14400);
		assertEquals(5, back.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, back.get(Calendar.MINUTE));
	}

	@Test
	public void dateAndTimeOffsetsAreSecondsFromNow() {
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		long sec = DateTimeUtil.getDateDifferenceSec(tomorrow.get(Calendar.YEAR),
				tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		assertEquals(86400, sec, 3600); // a daylight-saving change moves it by an hour at most
		assertEquals(tomorrow.get(Calendar.DAY_OF_MONTH),
				DateTimeUtil.getDateFromDifferenceSec(sec).get(Calendar.DAY_OF_MONTH));

		Calendar now = Calendar.getInstance();
		// Two hours ahead, wrapped past midnight by % 24. The round trip through
		// getTimeDifferenceSec and getTimeFromDifferenceSec must give back the same hour and
		// minute.
		int hour = (now.get(Calendar.HOUR_OF_DAY) + 2) % 24;
		long diff = DateTimeUtil.getTimeDifferenceSec(hour, 15, true);
		Calendar shown = DateTimeUtil.getTimeFromDifferenceSec(diff);
		assertEquals(hour, shown.get(Calendar.HOUR_OF_DAY));
		assertEquals(15, shown.get(Calendar.MINUTE));
	}
}
