// Stand-in for the i-mobile icon ad SDK (no ad server): the look of an AdIconView.
package jp.co.imobile.android;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;

public class AdIconViewParams {
    int iconGravity = Gravity.CENTER;
    int layoutWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    boolean titleEnable = true;
    /** dp */
    int iconSize = 48;

    public AdIconViewParams(Context context) {
    }

    public void setIconGravity(int gravity) {
        iconGravity = gravity;
    }

    public void setAdIconViewLayoutWidth(int width) {
        layoutWidth = width;
    }

    public void setIconTitleEnable(boolean enable) {
        titleEnable = enable;
    }

    public void setIconSize(int dp) {
        iconSize = dp;
    }
}
