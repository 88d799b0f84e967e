/*
 * Logs native and Java heap usage at debug level through LogUtil. It also gives a usage ratio that
 * adds native allocations to the used Java heap and divides by the Java maximum heap size;
 * printMemoryStatus simply logs the free-memory figures.
 */
package com.selrato.common.util;

import android.os.Debug;

public class MemoryUtils {
	private MemoryUtils() {}

	private static Runtime runtime = Runtime.getRuntime();

	/**
	 * Nativeヒープの使用状況を出力
	 */
	public static void printNativeHeapMemoryStatus() {
		final long nativeAllocSize = Debug.getNativeHeapAllocatedSize();
		final long nativeHeapSize = Debug.getNativeHeapSize();
		final long nativeFree = Debug.getNativeHeapFreeSize();
		LogUtil.d("MemoryUtils", String.format("native mem usage: %d kB/%d kB (%d kB free)",
			nativeAllocSize / 1024,
			nativeHeapSize / 1024,
			nativeFree / 1024));
	}

	/**
	 * Dalvikヒープの使用状況を出力
	 */
	public static void printDalvikHeapMemoryStatus() {
		// Used Java memory is the reserved heap minus its free part; maxMemory is the ceiling the
		// heap may grow to.
		final long javaAllocSize = runtime.totalMemory() - runtime.freeMemory();
		final long javaHeapSize = runtime.maxMemory();
		final long javaReserved = runtime.totalMemory();
		LogUtil.d("MemoryUtils", String.format("java mem usage: %d kB/%d kB (%d kB reserved, %d kB free)",
			javaAllocSize / 1024,
			javaHeapSize / 1024,
			javaReserved / 1024,
			runtime.freeMemory() / 1024));
	}

	/**
	 * メモリの使用率
	 * @return
	 */
	public static float getUsageMemoryRatio() {
		// Native memory is not bounded by maxMemory, so the ratio can exceed 1. Example: 50 MB
		// native plus 30 MB Java over a 256 MB maximum gives 0.3125.
		final long javaHeapSize = runtime.maxMemory();
		final long usedSize = Debug.getNativeHeapAllocatedSize() + (runtime.totalMemory() - runtime.freeMemory());
		return (float)usedSize / javaHeapSize;
	}

	/**
	 * メモリの空きサイズを出力
	 */
	public static void printFreeMemoryStatus() {
		final long javaHeapSize = runtime.maxMemory();
		// The free figure is maxMemory minus the combined use, and it goes negative once that use
		// passes the Java maximum.
		final long usedSize = Debug.getNativeHeapAllocatedSize() + (runtime.totalMemory() - runtime.freeMemory());
		LogUtil.d("MemoryUtils", String.format("free memory: %d kB/%d kB (%f%% usage)",
			((javaHeapSize - usedSize) / 1024),
			javaHeapSize / 1024,
			(float)usedSize / javaHeapSize * 100.0f));
	}

	/**
	 * メモリの空きサイズを出力
	 */
	public static void printMemoryStatus() {
		printFreeMemoryStatus();
	}
}
