package unnamed;

public final class AdDeliveryInfo {
    final int displayOrder;
    public final long timestamp;
    private final AdAnimation layout;

    /**
     * Copies order, timestamp and layout onto the slot; the slot then shares this layout object.
     */
    public final void applyTo(AdSlot slot) {
        slot.displayOrder = displayOrder;
        slot.timestamp = timestamp;
        slot.layout = layout;
    }

    AdDeliveryInfo(AdDeliveryInfoBuilder builder) {
        timestamp = builder.timestamp;
        displayOrder = builder.displayOrder;
        layout = builder.layout;
    }
}
