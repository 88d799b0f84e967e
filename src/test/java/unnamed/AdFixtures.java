/*
 * Builds ad data shaped like a server response, so tests can exercise ad planning without a
 * network. ad assembles one AdDrawableContent from an AdContentBuilder, with a single image
 * snapshot used for both image and icon ads. serve fills a request's own AdRequestState in place
 * with the house-ad rate, delivery info and numbered lists of house and normal ads.
 */
package unnamed;

import java.util.Collections;

/** Ad data as the ad server would send it, for the example and the tests. */
final class AdFixtures {
    /** A local image (a framework drawable); the stand-in reads no network. */
    static final String IMAGE = "android.resource://com.selrato.myowncalendar/" + android.R.drawable.star_big_on;

    private AdFixtures() {
    }

    static AdDrawableContent ad(int id, AdImageType type, String title) {
        AdSnapshot snapshot = new AdSnapshot();
        snapshot.imageUrl = IMAGE;
        AdContentBuilder builder = new AdContentBuilder();
        builder.advertisementId = id;
        builder.displayType = type;
        // The target URL embeds the id, so every ad is distinct.
        builder.targetUrl = "market://details?id=app" + id;
        builder.imageAds = Collections.singletonList(snapshot);
        // Icon ads share the very list used for image ads.
        builder.iconAds = builder.imageAds;
        AdDrawableContent ad = new AdDrawableContent(builder);
        ad.title = title;
        return ad;
    }

    /** Hands a request the server's answer: house-ad rate, house ads 11.., normal ads 1... */
    static AdRequestState serve(AdController request, int houseAdRate, int houseAds, int normalAds) {
        AdRequestState state = request.getRequestState();
        // A rate of 0 turns house ads off entirely, and any positive rate turns them on.
        state.houseAdEnabled = houseAdRate > 0;
        state.houseAdRate = houseAdRate;
        state.refreshable = true;
        AdDeliveryInfoBuilder info = new AdDeliveryInfoBuilder();
        info.animation = AdAnimation.FADE;
        state.deliveryInfo = new AdDeliveryInfo(info);
        for (int i = 1; i <= houseAds; i++) {
            // House ads get ids 11, 12 and up, and normal ads get 1, 2 and up, so a planned id
            // shows which kind filled a slot.
            state.houseAds.add(ad(10 + i, AdImageType.HOUSE_AD_ICON_IMAGE, "House " + i));
        }
        for (int i = 1; i <= normalAds; i++) {
            state.ads.add(ad(i, AdImageType.ICON, "Ad " + i));
        }
        // Returns the request's own state, already changed, so a caller may adjust it further.
        return state;
    }
}
