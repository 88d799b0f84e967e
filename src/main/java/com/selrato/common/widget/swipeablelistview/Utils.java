/*
 * Logs a warning when a view asks for layout while it is itself being laid out. The class only
 * holds that static check and cannot be instantiated.
 */
package com.selrato.common.widget.swipeablelistview;

import android.os.Build;
import android.view.View;

import com.selrato.common.ApiHelper;
import com.selrato.common.util.LogUtil;

/**
 * Checks for the swipeable list.
 */
public class Utils {
    private static final String TAG = "SwipeableListView";

    private Utils() {
    }

    /**
     * Logs a layout request made while the view is being laid out, which would only be dropped.
     */
    public static void checkRequestLayout(View v) {
        // View.isInLayout exists only from API 18, so older devices skip the check instead of
        // calling it.
        if (ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.JELLY_BEAN_MR2) && v.isInLayout()) {
            LogUtil.w(TAG, "requestLayout during layout: " + v);
        }
    }
}
