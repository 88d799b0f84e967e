// Stand-in for the icon-ad SDK (no ad server): the view side that places a planned batch (main thread).
package unnamed;

import java.util.List;

import jp.co.imobile.android.AdRequestResult;

public interface AdDeliverCallback {
    /** list holds AdDelivery. */
    DeliverResult deliverAds(List list);

    void onSdkError(AdRequestResult result);
}
