// Stand-in for the i-mobile SDK (no ad server): a registered and started spot shows an AdIconView
// stand-in in the ViewGroup it is given; activityDestory forgets the spots.
package jp.co.imobile.sdkads.android;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.imobile.android.AdIconView;
import jp.co.imobile.android.AdIconViewParams;

public final class ImobileSdkAd {
    private static final Map<String, Integer> mediaIds = new HashMap<String, Integer>();
    private static final Set<String> started = new HashSet<String>();

    private ImobileSdkAd() {
    }

    public static void registerSpotInline(Activity activity, String publisherId, String mediaId, String spotId) {
        mediaIds.put(spotId, Integer.valueOf(mediaId));
    }

    public static void start(String spotId) {
        started.add(spotId);
    }

    /** The activity may be null; without a ViewGroup or a started spot nothing is shown. */
    public static void showAd(Activity activity, String spotId, ViewGroup parent, ImobileIconParams params) {
        Integer mediaId = mediaIds.get(spotId);
        if (parent == null || mediaId == null || !started.contains(spotId)) {
            return;
        }
        AdIconViewParams viewParams = new AdIconViewParams(parent.getContext());
        viewParams.setAdIconViewLayoutWidth(params.iconViewLayoutWidth);
        viewParams.setIconTitleEnable(params.iconTitleEnable);
        viewParams.setIconSize(params.iconSize);
        parent.addView(AdIconView.create(parent.getContext(), mediaId, Integer.parseInt(spotId), params.iconNumber, viewParams));
    }

    public static void activityDestory() {
        mediaIds.clear();
        started.clear();
    }
}
