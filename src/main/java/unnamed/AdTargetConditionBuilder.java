/*
 * Fields for AdTargetCondition.parse; the byte constructor delegates to the private one.
 */
package unnamed;

final class AdTargetConditionBuilder {
    String name;
    AdType adType;
    CampaignType campaignType;

    private AdTargetConditionBuilder() {
    }

    AdTargetConditionBuilder(byte unused) {
        this();
    }
}
