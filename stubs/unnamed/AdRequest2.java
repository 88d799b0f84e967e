// Stand-in for the icon-ad SDK (no ad server): the request of an icon ad view. checkRequestStatus
// says whether a request may start; startRequest plans the slots on a worker thread and hands
// the plan to the view's AdDeliverCallback.
package unnamed;

import android.content.Context;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public abstract class AdRequest2 extends AdController {
    final Context context;
    AdRequestConfig requestConfig;
    final AtomicReference<Future<?>> taskFuture = new AtomicReference<Future<?>>();
    /** Set by the view after an error, cleared when its next request starts. */
    public final AtomicBoolean refreshBlocked = new AtomicBoolean();

    AdRequest2(Context context, int publisherId, int mediaId, int spotId) {
        super(context, spotId, 0, 0);
        this.context = context.getApplicationContext();
        factory = new AdDrawableFactory(spotId, 0, 0, contextRef);
    }

    /** The planner for valid ids, else the request that only reports the setting error. */
    public static AdRequest2 create(Context context, int publisherId, int mediaId, int spotId, int adCount) {
        if (mediaId > 0 && spotId > 0) {
            return new AdDeliveryPlanner(context, publisherId, mediaId, spotId, adCount);
        }
        return new SettingErrorAdRequest(context);
    }

    abstract List createAdList();

    protected abstract RequestStatus requestAd(AdDeliverCallback callback);

    @Override
    final List buildResults() {
        return createAdList();
    }

    RequestStatus checkRequestStatus() {
        Future<?> future = taskFuture.get();
        if (future != null && !future.isDone()) {
            return RequestStatus.ASYNC_EXECUTING;
        }
        if (!requestConfig.isNetworkReady()) {
            return RequestStatus.NETWORK_NOT_READY;
        }
        return RequestStatus.ALL_READY;
    }

    RequestStatus startRequest(AdDeliverCallback callback) {
        return requestAd(callback);
    }

    void prepareSlot(AdSlot slot) {
        populate(slot);
    }

    List getAdList() {
        return getCandidates();
    }

    AdCandidate findAdCandidate(AdSlot slot, List ads) {
        return pickAd(slot, ads);
    }

    AdCandidate findHouseAdCandidate(AdSlot slot, AdRequestState state) {
        return pickAd(slot, state);
    }
}
