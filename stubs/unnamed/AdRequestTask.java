// Stand-in for the icon-ad SDK (no ad server): hands the outcome of one request to the main
// thread: the plan to the AdDeliverCallback, and the result to the request's AdRequestCallback.
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

import jp.co.imobile.android.AdRequestResult;

final class AdRequestTask {
    final AdRequest2 request;
    private final AdDeliverCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());

    AdRequestTask(AdRequest2 request, AdDeliverCallback callback) {
        this.request = request;
        this.callback = callback;
    }

    /** A delivered batch reports the result of its first slot. */
    void deliver(final List deliveries) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback.deliverAds(deliveries) == DeliverResult.SUCCEED) {
                    new ResultDeliveryRunnable(request, ((AdDelivery) deliveries.get(0)).result).run();
                }
            }
        });
    }

    void fail(final AdRequestResult result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSdkError(result);
                new ResultDeliveryRunnable(request, result).run();
            }
        });
    }
}
