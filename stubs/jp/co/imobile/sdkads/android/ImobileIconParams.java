// Stand-in for the i-mobile SDK (no ad server): the look of an icon ad spot.
package jp.co.imobile.sdkads.android;

import android.view.ViewGroup;

public class ImobileIconParams {
    int iconViewLayoutWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    boolean iconTitleEnable = true;
    int iconSize = 48;
    int iconNumber = 4;

    public void setIconViewLayoutWidth(int width) {
        iconViewLayoutWidth = width;
    }

    public void setIconTitleEnable(boolean enable) {
        iconTitleEnable = enable;
    }

    public void setIconSize(int dp) {
        iconSize = dp;
    }

    public void setIconNumber(int number) {
        iconNumber = number;
    }
}
