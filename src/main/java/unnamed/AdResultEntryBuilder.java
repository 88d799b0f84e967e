/*
 * Mutable fields copied by AdResultEntry's constructor.
 */
package unnamed;

final class AdResultEntryBuilder {
    int advertisementId;
    InstallStatus installStatus;
    CampaignType campaignType;
}
