// Stand-in for the icon-ad SDK (no ad server): the filled slot of a single-ad request.
package unnamed;

final class AdDeliveryResult extends AdContent {
    final boolean isHouseAd;

    AdDeliveryResult(AdSlot slot) {
        super(slot);
        isHouseAd = houseAd;
    }
}
