/*
 * A contract for an activity that stores one Fragment as current and returns it.
 */
package com.selrato.common.app;

import android.support.v4.app.Fragment;

/**
 * An activity that knows which of its fragments is current.
 */
public interface HasFragment {
	void setFragment(Fragment fragment);

	Fragment getFragment();
}
