// Stand-in for the icon-ad SDK (no ad server): one slot being filled while a request is planned.
package unnamed;

import android.graphics.drawable.Drawable;

final class AdSlot {
    int spotId;
    boolean refreshable;
    int advertisementId;
    AdImageType imageType;
    AdStyle style;
    boolean houseAd;
    CharSequence title;
    Drawable drawable;
    String textUrl;
    String bannerUrl;
    String iconUrl;
    String imageUrl;
    String extraUrl;
    String targetUrl;
    boolean hasDrawable;
    boolean clickable;
    int displayOrder;
    long timestamp;
    AdAnimation layout;
}
