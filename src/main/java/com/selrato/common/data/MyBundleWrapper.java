/*
 * Turns a flat list of keys and values into a Bundle in one call.
 */
package com.selrato.common.data;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;

public class MyBundleWrapper {
    /**
     * Builds a Bundle from alternating keys and values, e.g. getBundle("id", 3, "name", "a").
     * Each value is put with the method of its type.
     */
    public static Bundle getBundle(Object... keyValuePairs) {
        // An odd count throws before anything is built.
        if (keyValuePairs.length % 2 != 0) {
            throw new IllegalArgumentException("keys and values must come in pairs");
        }
        Bundle bundle = new Bundle();
        for (int i = 0; i < keyValuePairs.length; i += 2) {
            // A key that is not a String throws ClassCastException.
            String key = (String) keyValuePairs[i];
            Object value = keyValuePairs[i + 1];
            // A null value is stored as a null String. The order of the tests matters: String is
            // checked before Serializable, and Parcelable before Serializable. Other boxed types
            // such as Double fall through to putSerializable, so getBundle("n", 2.5) stores a
            // Serializable.
            if (value == null || value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Parcelable) {
                bundle.putParcelable(key, (Parcelable) value);
            } else if (value instanceof Serializable) {
                bundle.putSerializable(key, (Serializable) value);
            } else {
                throw new IllegalArgumentException("unsupported value for " + key + ": " + value);
            }
        }
        return bundle;
    }
}
