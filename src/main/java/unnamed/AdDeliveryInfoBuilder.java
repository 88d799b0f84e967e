/*
 * Mutable fields that AdDeliveryInfo's constructor copies into its final fields.
 */
package unnamed;

final class AdDeliveryInfoBuilder {
    int displayOrder;
    long timestamp;
    AdAnimation animation;
}
