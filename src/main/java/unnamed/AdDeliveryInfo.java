package unnamed;

public final class AdDeliveryInfo {
    final int displayOrder;
    public final long timestamp;
    private final AdAnimation animation;

    /**
     * Copies order, timestamp and animation onto the slot; the slot then shares this animation object.
     */
    public final void applyTo(AdSlot slot) {
        slot.displayOrder = displayOrder;
        slot.timestamp = timestamp;
        slot.layout = animation;
    }

    AdDeliveryInfo(AdDeliveryInfoBuilder builder) {
        timestamp = builder.timestamp;
        displayOrder = builder.displayOrder;
        animation = builder.animation;
    }
}
