/*
 * Immutable record of one ad's id, install status and campaign type, which AdResultReport
 * serializes.
 */
package unnamed;

final class AdResultEntry {
    final int advertisementId;
    final InstallStatus installStatus;
    final CampaignType campaignType;

    AdResultEntry(AdResultEntryBuilder builder) {
        advertisementId = builder.advertisementId;
        installStatus = builder.installStatus;
        campaignType = builder.campaignType;
    }
}
