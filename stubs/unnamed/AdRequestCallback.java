// Stand-in for the icon-ad SDK (no ad server): receives the result of each request.
package unnamed;

import jp.co.imobile.android.AdRequestResult;

public interface AdRequestCallback {
    void onRequestFailed(AdRequestResult result);

    void onRequestCompleted(AdRequestResult result);

    boolean isDeliveryBlocked();

    boolean isRefreshBlocked();
}
