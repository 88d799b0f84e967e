/*
 * Stateless static helpers. join, JSON filtering and the power-of-two rounding stand alone.
 * splitOnce builds on indexOf, decompress undoes compress, and getTemporaryDir picks a writable
 * cache folder.
 */
package com.selrato.common;

import android.content.Context;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Small helpers for strings, JSON arrays, byte arrays and files.
 */
public class Utils {

	public static String join(final String separator, final Iterable<?> items) {
		final StringBuilder sb = new StringBuilder();
		for (final Object item : items) {
			// The separator is decided by builder length, so leading empty items add none:
			// join(",", ["", "a"]) gives "a". A null item is appended as "null".
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(item);
		}
		return sb.toString();
	}

	public static String join(final String separator, final Object[] items) {
		return join(separator, Arrays.asList(items));
	}

	public static boolean hasElementinJSONArray(final JSONArray array, final int value) {
		for (int i = 0; i < array.length(); i++) {
			// The fallback value + 1 never equals value, even when it wraps, so entries that are
			// not numbers never match.
			if (array.optInt(i, value + 1) == value) {
				return true;
			}
		}
		return false;
	}

	/** A new array holding every element of array but those equal to value. */
	public static JSONArray removeAllElementsFromJSONArray(final JSONArray array, final int value) {
		final JSONArray result = new JSONArray();
		for (int i = 0; i < array.length(); i++) {
			// Entries that are not numbers get the fallback, which differs from value, so they are
			// kept.
			if (array.optInt(i, value + 1) != value) {
				result.put(array.opt(i));
			}
		}
		return result;
	}

	/** The smallest power of 2 that is n or more (n above 0). */
	public static int nextPowerOf2(final int n) {
		// For example, 5 gives highestOneBit(4) = 4, shifted to 8; 8 gives highestOneBit(7) = 4,
		// also 8.
		return n <= 1 ? 1 : Integer.highestOneBit(n - 1) << 1;
	}

	/** The largest power of 2 that is n or less (n above 0). */
	public static int prevPowerOf2(final int n) {
		// For example, 5 gives 4 and 8 gives 8; 0 gives 0.
		return Integer.highestOneBit(n);
	}

	public static void closeSilently(final Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (final Exception e) {
			// nothing to do
		}
	}

	/** The index of the first pattern in data at from or after, or -1. */
	public static int indexOf(final byte[] data, final byte[] pattern, final int from) {
		// The labelled continue jumps to the next start on the first mismatch. Starts stop at
		// data.length - pattern.length, so a match never reads past the end.
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** The arrays one after another; a null array is skipped. */
	public static byte[] joinArrays(final byte[]... arrays) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (final byte[] array : arrays) {
			if (array != null) {
				out.write(array, 0, array.length);
			}
		}
		return out.toByteArray();
	}

	/**
	 * The part of data before (after == false) or after (after == true) the first separator,
	 * or null when data holds no separator.
	 */
	public static byte[] splitOnce(final byte[] data, final byte[] separator, final boolean after) {
		final int index = indexOf(data, separator, 0);
		if (index < 0) {
			return null;
		}
		// For example, data "ab|cd" with separator "|" gives "ab" before and "cd" after.
		return after ? Arrays.copyOfRange(data, index + separator.length, data.length)
				: Arrays.copyOf(data, index);
	}

	public static byte[] compress(final byte[] data) {
		final Deflater deflater = new Deflater();
		deflater.setInput(data);
		// finish() marks the input as complete, so deflate keeps draining until finished() instead
		// of waiting for more input; end() frees the native state.
		deflater.finish();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		while (!deflater.finished()) {
			out.write(buffer, 0, deflater.deflate(buffer));
		}
		deflater.end();
		return out.toByteArray();
	}

	/** The data that compress was given, or null when data is not deflated. */
	public static byte[] decompress(final byte[] data) {
		final Inflater inflater = new Inflater();
		inflater.setInput(data);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		try {
			while (!inflater.finished()) {
				final int n = inflater.inflate(buffer);
				// A zero result while the inflater wants more input or a dictionary means the
				// stream stops short. Returning null here stops the loop from spinning forever.
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					return null;
				}
				out.write(buffer, 0, n);
			}
		} catch (final DataFormatException e) {
			return null;
		} finally {
			inflater.end();
		}
		return out.toByteArray();
	}

	/** A folder for files that other apps may read, such as a shared image. */
	public static File getTemporaryDir(final Context context) {
		final File dir = context.getExternalCacheDir();
		// The external cache can be null or read-only, so the internal cache folder is the
		// fallback.
		return (dir != null && dir.canWrite()) ? dir : context.getCacheDir();
	}
}
