/*
 * A HashMap subclass whose constructor takes alternating keys and values.
 */
package com.selrato.common.data;

import java.util.HashMap;

/**
 * HashMap filled from alternating keys and values, e.g. new MyMap("a", 1, "b", null). Null values
 * are kept.
 */
public class MyMap<K, V> extends HashMap<K, V> {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unchecked")
	public MyMap(final Object... keyValuePairs) {
		super();
		if ((keyValuePairs.length % 2) != 0) {
			throw new IllegalArgumentException("odd number of arguments: " + keyValuePairs.length);
		}
		for (int i = 0; i < keyValuePairs.length; i += 2) {
			// The casts are unchecked, so a value of the wrong type fails only where it is later
			// read. A repeated key keeps its last value.
			put((K) keyValuePairs[i], (V) keyValuePairs[i + 1]);
		}
	}
}
