/*
 * Ad content that can be shown as a drawable: it adds a target URL to the base URLs and loads the
 * selected variant's image through a factory.
 */
package unnamed;

import android.graphics.drawable.Drawable;

final class AdDrawableContent extends AdContentBase {
    private final String targetUrl;
    final String resourceUrl;
    boolean animationEnabled = false;

    @Override
    public final void populateResult(AdSlot slot) {
        // Runs after the base copy, so these three fields are set last; clickable is always false
        // for this type.
        super.populateResult(slot);
        slot.hasDrawable = true;
        slot.targetUrl = targetUrl;
        slot.clickable = false;
    }

    @Override
    final Drawable createDrawable(AdDrawableFactory factory) {
        return factory.loadDrawable(advertisementId, selectAd().imageUrl, true);
    }

    AdDrawableContent(AdContentBuilder builder) {
        super(builder.displayType, builder.advertisementId, builder.style, builder.imageAds, builder.iconAds, false);
        targetUrl = builder.targetUrl;
        resourceUrl = builder.resourceUrl;
    }
}
