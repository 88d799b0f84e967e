/*
 * Builds the single delivery result for an ad request. It fills a fresh slot from the request
 * state, picks a regular or house ad into it, and wraps the slot with a result type that says
 * whether a house ad was chosen. A house ad comes in either through a random draw against the
 * house-ad rate or as a replacement when the regular pick is marked not found.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.imobile.android.AdRequestResult;
import jp.co.imobile.android.AdRequestResultType;

final class AdRequestProcessor extends AdController {
    AdRequestProcessor(Context context, int slotId, int width, int height) {
        super(context, slotId, width, height);
        factory = new AdDrawableFactory(slotId, width, height, contextRef);
    }

    @Override
    final List buildResults() {
        getRequestState().candidates.clear();
        AdSlot slot = new AdSlot();
        AdDeliveryInfo info = getRequestState().deliveryInfo;
        populate(slot);
        info.applyTo(slot);
        AdCandidate lastAd;
        Context context = getContext();
        AdRequestState state = getRequestState();
        // The context may be null; the package check is then skipped with a warning and building
        // goes on.
        if (context == null) {
            AdLog.warn("removed week ref", this, "type:", "buildAdv");
        } else {
            state.checkPackage(context.getPackageManager());
        }
        if (!state.houseAdEnabled) {
            pickAd(slot, getCandidates());
        } else {
            if (state.houseAdRate > 0) {
                // prob is uniform in 1..100, so rate >= prob happens with a chance of rate
                // percent; for example, rate 30 wins for prob 1 to 30.
                int prob = AdLog.random.nextInt(100) + 1;
                int rate = state.houseAdRate;
                AdLog.warn("house ad probability ", this, ", houseAd deliverRage:", String.valueOf(rate), ", probability:", String.valueOf(prob));
                // A house ad is returned at once only if one exists; otherwise control falls
                // through to the regular pick below.
                if (rate >= prob && state.hasHouseAd()) {
                    lastAd = pickAd(slot, state);
                    AdLog.info("select house ad", this, ", advertisementId:", String.valueOf(lastAd.advertisementId));
                    AdDeliveryResult ad = new AdDeliveryResult(slot);
                    List advs = new ArrayList();
                    AdRequestResultType resultType;
                    if (ad.isHouseAd) {
                        resultType = AdRequestResultType.SUCCEED_HOUSE_AD;
                    } else {
                        resultType = AdRequestResultType.SUCCEED_DELIVER;
                    }
                    AdRequestResult result = AdRequestResult.create(getRequestState(), getCandidates(), resultType);
                    advs.add(new AdDelivery(ad, result));
                    return advs;
                }
            }
            lastAd = pickAd(slot, getCandidates());
            // When one is available, a house ad is picked into the same slot in place of a
            // not-found regular ad.
            if (lastAd.notFound) {
                if (state.hasHouseAd()) {
                    AdCandidate houseAd = pickAd(slot, state);
                    AdLog.info("changed it into house ad from not found ad", this, ", sourceAdvertisementId:", String.valueOf(lastAd.advertisementId), ", houseAdvertisementId:", String.valueOf(houseAd.advertisementId));
                }
            }
        }
        AdDeliveryResult ad = new AdDeliveryResult(slot);
        List advs = new ArrayList();
        AdRequestResultType resultType;
        // The result type follows AdDeliveryResult.isHouseAd rather than which branch ran.
        if (ad.isHouseAd) {
            resultType = AdRequestResultType.SUCCEED_HOUSE_AD;
        } else {
            resultType = AdRequestResultType.SUCCEED_DELIVER;
        }
        AdRequestResult result = AdRequestResult.create(getRequestState(), getCandidates(), resultType);
        advs.add(new AdDelivery(ad, result));
        return advs;
    }
}
