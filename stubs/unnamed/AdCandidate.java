// Stand-in for the icon-ad SDK (no ad server): one ad as the server would send it; the caller hands it in.
package unnamed;

import android.graphics.drawable.Drawable;

abstract class AdCandidate {
    final AdImageType imageType;
    final int advertisementId;
    final AdStyle style;
    /** The server had no ad for this place; needsHouseAd is the same flag. */
    final boolean notFound;
    final boolean needsHouseAd;
    /** The title shown under the icon. */
    CharSequence title;

    AdCandidate(AdImageType imageType, int advertisementId, AdStyle style, boolean notFound) {
        this.imageType = imageType;
        this.advertisementId = advertisementId;
        this.style = style;
        this.notFound = notFound;
        this.needsHouseAd = notFound;
    }

    abstract Drawable createDrawable(AdDrawableFactory factory);

    public void populateResult(AdSlot slot) {
        slot.advertisementId = advertisementId;
        slot.imageType = imageType;
        slot.style = style;
        slot.title = title;
    }
}
