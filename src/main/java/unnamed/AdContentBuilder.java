/*
 * Mutable fields that AdDrawableContent's constructor reads to build itself.
 */
package unnamed;

import java.util.List;

final class AdContentBuilder {
    int advertisementId;
    AdImageType displayType;
    String targetUrl;
    String resourceUrl;
    List imageAds;
    List iconAds;
    AdStyle style;
}
