// Stand-in for the icon-ad SDK (no ad server): the base of a request. It holds the handed-in ad
// data, fills slots from it and reports results to its AdRequestCallback.
package unnamed;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;

import jp.co.imobile.android.AdRequestResult;
import jp.co.imobile.android.AdRequestResultType;

abstract class AdController {
    final WeakReference<Context> contextRef;
    final int slotId;
    AdDrawableFactory factory;
    private final AdRequestState requestState = new AdRequestState();
    private volatile AdRequestCallback callback;

    AdController(Context context, int slotId, int width, int height) {
        contextRef = new WeakReference<Context>(context);
        this.slotId = slotId;
    }

    /** Plans the slots of one request: a List of AdDelivery. */
    abstract List buildResults();

    /** Stands for the server call: without handed-in ad data there is nothing to load. */
    static void loadAd(AdController controller) throws JSONException, AdLoadException {
        if (controller.getRequestState().deliveryInfo == null) {
            throw new AdLoadException("no ad data handed in");
        }
    }

    AdRequestState getRequestState() {
        return requestState;
    }

    Context getContext() {
        return contextRef.get();
    }

    public void setCallback(AdRequestCallback callback) {
        this.callback = callback;
    }

    /** Copies the request-wide settings into a new slot. */
    void populate(AdSlot slot) {
        slot.spotId = slotId;
        slot.refreshable = requestState.refreshable;
    }

    /** The normal candidates. */
    List getCandidates() {
        return requestState.ads;
    }

    /** Fills the slot with the first candidate of the list not picked yet in this round; null when none is left. */
    AdCandidate pickAd(AdSlot slot, List ads) {
        for (Object o : ads) {
            AdCandidate ad = (AdCandidate) o;
            if (!requestState.candidates.contains(ad)) {
                requestState.candidates.add(ad);
                slot.houseAd = false;
                ad.populateResult(slot);
                slot.drawable = ad.createDrawable(factory);
                return ad;
            }
        }
        return null;
    }

    /** The same with the house ads; null when none is left. */
    AdCandidate pickAd(AdSlot slot, AdRequestState state) {
        AdCandidate ad = pickAd(slot, state.houseAds);
        if (ad != null) {
            slot.houseAd = true;
        }
        return ad;
    }

    void notifyResult(AdRequestResult result) {
        AdRequestCallback target = callback;
        if (target == null) {
            return;
        }
        AdRequestResultType type = result.getResult();
        if (type == AdRequestResultType.SUCCEED_DELIVER || type == AdRequestResultType.SUCCEED_HOUSE_AD) {
            target.onRequestCompleted(result);
        } else {
            target.onRequestFailed(result);
        }
    }
}
