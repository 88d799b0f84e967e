/*
 * Runs under Robolectric and covers three things: BitmapPool in its one-size and mixed-size modes,
 * IntArray growth and toArray, and LocalPersistence round trips of serializable objects through an
 * app file.
 */
package com.selrato.common.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PoolsAndPersistenceTest {
	private static Bitmap bitmap(int w, int h) {
		return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void bitmapPoolsGiveBackMatchingBitmapsLastInFirstOut() {
		// This pool accepts only 10x10 bitmaps and holds at most two.
		BitmapPool oneSize = new BitmapPool(10, 10, 2);
		Bitmap a = bitmap(10, 10), b = bitmap(10, 10), c = bitmap(10, 10), small = bitmap(5, 5);
		// A bitmap of the wrong size is recycled instead of being kept.
		oneSize.recycle(small);
		assertTrue(small.isRecycled());
		oneSize.recycle(a);
		oneSize.recycle(b);
		oneSize.recycle(c); // full: a is dropped
		assertSame(c, oneSize.getBitmap());
		assertSame(b, oneSize.getBitmap());
		assertNull(oneSize.getBitmap());

		// This pool holds up to three bitmaps of any size, and getBitmap(w, h) returns one of
		// exactly that size or null.
		BitmapPool mixed = new BitmapPool(3);
		Bitmap other = bitmap(5, 5);
		mixed.recycle(a);
		mixed.recycle(other);
		assertSame(a, mixed.getBitmap(10, 10));
		assertNull(mixed.getBitmap(10, 10));
		assertSame(other, mixed.getBitmap(5, 5));
	}

	@Test
	public void intArrayGrowsKeepingItsValues() {
		IntArray array = new IntArray();
		int[] expected = new int[20];
		for (int i = 0; i < 20; i++) {
			array.add(i * 3);
			expected[i] = i * 3;
		}
		assertEquals(20, array.size());
		// toArray(null) returns a new array of exactly size() values, while an array with room is
		// filled and returned as it is.
		assertArrayEquals(expected, array.toArray(null));
		int[] room = new int[32];
		assertSame(room, array.toArray(room));
		assertArrayEquals(expected, Arrays.copyOf(room, 20));
		array.clear();
		assertEquals(0, array.size());
		// Although the array grew to hold 20 values, after clear its backing array has length 8.
		assertEquals(8, array.getInternalArray().length);
	}

	@Test
	public void objectsSurviveAFileAndMissingFilesGiveNull() {
		Context context = RuntimeEnvironment.getApplication();
		ArrayList<String> list = new ArrayList<>(Arrays.asList("a", "b"));
		LocalPersistence.writeObjectToFile(context, list, "state");
		assertEquals(list, LocalPersistence.readObjectFromFile(context, "state"));
		// Writing under the same name replaces the earlier object; the 7 is boxed to an Integer,
		// which compares equal on read.
		LocalPersistence.writeObjectToFile(context, 7, "state");
		assertEquals(7, LocalPersistence.readObjectFromFile(context, "state"));
		// An unknown file name gives null instead of throwing.
		assertNull(LocalPersistence.readObjectFromFile(context, "absent"));
	}
}
