/*
 * Pools reusable bitmaps up to maxSize entries, in a mode fixed by the constructor: fixed-size
 * mode keeps only bitmaps of the given width and height, and mixed mode lets callers ask for an
 * exact size. getBitmap returns null when nothing fits, so callers must then create their own
 * bitmap. recycle adds to the pool and drops the oldest entry when it is full.
 */
package com.selrato.common.data;

import android.graphics.Bitmap;

import com.selrato.common.util.MyDebugUtils;

import java.util.ArrayList;

public class BitmapPool {
	private final ArrayList<Bitmap> pool;
	private final int maxSize;
	private final int width;
	private final int height;
	private final boolean oneSize;

	public BitmapPool(final int width, final int height, final int maxSize) {
		this.width = width;
		this.height = height;
		this.maxSize = maxSize;
		pool = new ArrayList<Bitmap>(maxSize);
		oneSize = true;
	}

	public BitmapPool(final int maxSize) {
		this.width = this.height = -1;
		this.maxSize = maxSize;
		pool = new ArrayList<Bitmap>(maxSize);
		oneSize = false;
	}

	public synchronized Bitmap getBitmap() {
		// Each getBitmap form asserts that the pool is in its matching mode.
		MyDebugUtils.assertTrue(oneSize);
		Bitmap b = null;
		final int npool = pool.size();
		if (npool > 0) {
			b = pool.remove(npool - 1);
		}
		return b;
	}

	public synchronized Bitmap getBitmap(final int width, final int height) {
		MyDebugUtils.assertTrue(!oneSize);
		Bitmap b = null;
		// Searches from the newest entry back and takes the first with exactly matching
		// dimensions.
		for (int i = pool.size() - 1; i >= 0; i--) {
			b = pool.get(i);
			if ((b.getWidth() == width) && (b.getHeight() == height)) {
				b = pool.remove(i);
				break;
			}
			b = null;
		}
		return b;
	}


	public void recycle(final Bitmap b) {
		if (b != null) {
			// In fixed-size mode a bitmap of any other size is recycled at once instead of pooled.
			if (oneSize && ((b.getWidth() != width) || (b.getHeight() != height))) {
				b.recycle();
			} else {
				synchronized (this) {
					if (pool.size() >= maxSize) {
						// Gets take from the end, so index 0 holds the oldest entry, e.g. maxSize
						// 2 holding [x, y] becomes [y, z] when z is recycled.
						pool.remove(0);
					}
					pool.add(b);
				}
			}
		}
	}

	synchronized public void clear() {
		pool.clear();
	}

	public boolean isOneSize() {
		return oneSize;
	}
}
