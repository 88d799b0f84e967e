// Stand-in for the icon-ad SDK (no ad server): a filled slot, ready for the view.
package unnamed;

import android.graphics.drawable.Drawable;

public class AdContent {
    public static final AdContent EMPTY = new AdContent(new AdSlot());

    final int advertisementId;
    final boolean houseAd;
    final AdImageType imageType;
    final Drawable drawable;
    final CharSequence title;
    final AdAnimation animation;
    /** Opened when the icon is tapped. */
    public final String targetUrl;
    private final boolean refreshable;

    AdContent(AdSlot slot) {
        advertisementId = slot.advertisementId;
        houseAd = slot.houseAd;
        imageType = slot.imageType;
        drawable = slot.drawable;
        title = slot.title;
        animation = slot.layout;
        targetUrl = slot.targetUrl;
        refreshable = slot.refreshable;
    }

    /** The server setting: keep refreshing after this delivery. */
    boolean isRefreshable() {
        return refreshable;
    }

    @Override
    public String toString() {
        return advertisementId + (houseAd ? " (house)" : "") + " " + imageType + " \"" + title + "\"";
    }
}
