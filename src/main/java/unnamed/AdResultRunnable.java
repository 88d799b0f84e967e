/*
 * Reports a finished delivery to its controller, choosing the house-ad or regular success result
 * from the delivery's isHouseAd flag.
 */
package unnamed;

import jp.co.imobile.android.AdRequestResult;

final class AdResultRunnable implements Runnable {
    private final AdDeliveryResult adResult;
    final AdController owner;

    @Override
    public final void run() {
        owner.notifyResult(adResult.isHouseAd ? AdRequestResult.SUCCEEDED_HOUSE_AD : AdRequestResult.SUCCEEDED_DELIVER);
    }

    AdResultRunnable(AdController controller, AdDeliveryResult ad) {
        owner = controller;
        adResult = ad;
    }
}
