/*
 * Parses one targeting condition from JSON and keeps it only when both its ad type and its
 * campaign type are known.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

final class AdTargetCondition {
    final AdType adType;
    final CampaignType campaignType;
    final String name;

    private AdTargetCondition(AdTargetConditionBuilder builder) {
        name = builder.name;
        adType = builder.adType;
        campaignType = builder.campaignType;
    }

    static final AdTargetCondition parse(JSONObject json)
            throws JSONException {
        AdTargetConditionBuilder builder = new AdTargetConditionBuilder((byte) 0);
        // An unknown "oat" code maps to AdType.NONE and makes parse return null; "ct" and "nm" are
        // then never read, so their absence cannot throw.
        AdType adType = (AdType) ValueLookup.find(AdType.all(), Integer.valueOf(json.getInt("oat")), AdType.NONE);
        AdTargetCondition condition = null;
        if ( adType != AdType.NONE) {
            builder.adType = adType;
            CampaignType campaignType = (CampaignType) ValueLookup.find(CampaignType.all(), Integer.valueOf(json.getInt("ct")), CampaignType.NONE);
            if (campaignType != CampaignType.NONE) {
                builder.campaignType = campaignType;
                // "nm" is required once both types are known; getString throws JSONException if it
                // is missing.
                builder.name = json.getString("nm");
                condition = new AdTargetCondition(builder);
            }
        }
        return condition;
    }
}
