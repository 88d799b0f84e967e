/*
 * Plans a batch of adCount ad deliveries. createAdList gives each position a type (house, random
 * or normal) from the house-ad rate and from how many house ads are available. It then fills one
 * slot per position according to that type and wraps each slot with its request result. requestAd
 * copies adCount into the config, checks readiness and submits the asynchronous task.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import jp.co.imobile.android.AdRequestResult;
import jp.co.imobile.android.AdRequestResultType;

public final class AdDeliveryPlanner extends AdRequest2 {

    public int adCount;

    @Override
    final List createAdList() {
        List adList = new ArrayList();

        AdRequestState requestState = getRequestState();
        requestState.candidates.clear();

        Double houseShare;
        AdType[] adsType = new AdType[adCount];
        int index = 0;

        if(requestState.houseAdEnabled) {
            // The house share is adCount times the rate as a fraction, so 5 ads at rate 30 gives
            // 1.5. With at least two house ads available, position 0 becomes HOUSE and the .5
            // remainder makes position 1 RANDOM, which leaves positions 2 to 4 NORMAL.
            houseShare = adCount * (requestState.houseAdRate / 100.0);
            if (requestState.getAvailableHouseAdCount() > houseShare) {
                for (; index < houseShare.intValue(); index++) {
                    adsType[index] = AdType.HOUSE;
                }
            } else {
                // When availability limits the share, the share is floored so no RANDOM position
                // follows. For example, 1.5 with one house ad available yields one HOUSE position
                // and the rest NORMAL.
                houseShare = Math.floor(houseShare);
                for (; index < requestState.getAvailableHouseAdCount(); index++) {
                    adsType[index] = AdType.HOUSE;
                }
            }

            if (houseShare % 1.0 != 0.0D) {
                adsType[index] = AdType.RANDOM;
                ++index;
            }
        }

        for (; index < adCount; ++index) {
            adsType[index] = AdType.NORMAL;
        }

        Context context = getContext();
        // With no context, package info is not refreshed, but the slots are still built.
        if (context == null) {
            AdLog.debug("removed week ref", this, "type:", "buildAdv");
        } else {
            requestState.updatePackageInfo(context.getPackageManager());
        }

        for (index = 0; index < adCount; ++index) {
            AdSlot slot = new AdSlot();
            AdDeliveryInfo delivery = requestState.deliveryInfo;
            prepareSlot(slot);
            delivery.applyTo(slot);

            AdType type = adsType[index];
            AdRequestState state = getRequestState();

            // The table maps NORMAL to case 1, RANDOM to case 2 and HOUSE to case 3. A type with
            // no entry reads 0 and matches no case.
            switch (houseTypeOrdinals()[type.ordinal()]) {
                case 1:
                    // A normal position takes a regular candidate. It falls back to a house ad
                    // only when none fits or the candidate is flagged as needing one.
                    AdCandidate ad = findAdCandidate(slot, getAdList());
                    replaceWithHouseAd(slot, ad, state);
                    break;

                case 2:
                    // probability lies in 1..100, and a house ad wins when it is <= houseAdRate. A rate of 30
                    // picks a house ad for 30 of 100 draws, but only if one is available.
                    int probability = AdLog.random.nextInt(100) + 1;
                    int houseAdRate = state.houseAdRate;
                    AdLog.debug("house ad probability ", this, ", houseAd deliverRage:", String.valueOf(houseAdRate), ", probability:",
                            String.valueOf(probability));
                    // A RANDOM position takes the normal path when the draw exceeds the rate or no
                    // house ad is available.
                    if (houseAdRate < probability || !state.isHouseAdAvailable()) {
                        ad = findAdCandidate(slot, getAdList());
                        replaceWithHouseAd(slot, ad, state);
                    } else {
                        AdCandidate houseAdCandidate = findHouseAdCandidate(slot, state);
                        AdLog.info("select house ad", this, ", advertisementId:", String.valueOf(houseAdCandidate.advertisementId));
                    }
                    break;

                case 3:
                    // A HOUSE position uses a regular candidate only when no house candidate is
                    // found.
                    if (findHouseAdCandidate(slot, state) == null) {
                        findAdCandidate(slot, getAdList());
                    }
                    break;
            }

            AdContent content = new AdContent(slot);
            AdRequestResult requestResult = AdRequestResult.a(getRequestState(), getAdList(), content.houseAd ? AdRequestResultType.SUCCEED_HOUSE_AD : AdRequestResultType.SUCCEED_DELIVER);

            AdDelivery adDelivery = new AdDelivery(content, requestResult);
            adList.add(adDelivery);
        }

        return adList;
    }

    private void replaceWithHouseAd(AdSlot slot, AdCandidate ad, AdRequestState requestState) {
        // Replacement needs both a missing or flagged candidate and an available house ad;
        // otherwise the slot keeps what findAdCandidate left.
        if ((ad == null || ad.needsHouseAd)
                && requestState.isHouseAdAvailable()) {
            AdCandidate houseAdCandidate = findHouseAdCandidate(slot, requestState);
            AdLog.info("changed it into house ad from not found ad", this, ", sourceAdvertisementId:", "0",
                    ", houseAdvertisementId:", String.valueOf(houseAdCandidate.advertisementId));
        }
    }

    AdDeliveryPlanner(Context context, int publisherId, int mediaId, int spotId, int adCount) {
        super(context, publisherId, mediaId, spotId);

        // The config is built with the context field set by the superclass, not with the
        // constructor argument.
        requestConfig = new AdRequestConfig(publisherId, mediaId, spotId, this.context, adCount);
        this.adCount = adCount;

    }

    private static int[] houseTypeOrdinals() {
        // Lazily builds and caches the type-to-case table; concurrent first calls may each build
        // an identical table.
        int[] ords = houseTypeOrdinals;
        if (ords == null) {
            ords = new int[AdType.values().length];

            try {
                ords[AdType.HOUSE.ordinal()] = 3;
            } catch (NoSuchFieldError ignore) { }

            try {
                ords[AdType.NORMAL.ordinal()] = 1;
            } catch (NoSuchFieldError ignore) { }

            try {
                ords[AdType.RANDOM.ordinal()] = 2;
            } catch (NoSuchFieldError ignore) { }

            houseTypeOrdinals = ords;
        }

        return ords;
    }
    private static int[] houseTypeOrdinals;

    @Override
    protected final RequestStatus requestAd(AdDeliverCallback deliverer) {
        RequestStatus status;

        try {
            // Copying adCount first keeps the config in step with changes made after construction;
            // a non-ready status returns before anything is submitted.
            requestConfig.adCount = adCount;

            AdRequestTask task = new AdRequestTask(this, deliverer);
            status = checkRequestStatus();
            if (status != RequestStatus.ALL_READY) {
                return status;
            }

            AdLog.info("beginRequestAd -> start execute async", this);
            Future future = AdLog.executor.submit(new AsyncAdTask(this, task));
            taskFuture.set(future);
        } catch (RejectedExecutionException e) {
            // a rejected task is ignored and the request still reports success
        }
        return RequestStatus.SUCCEED;
    }
}
