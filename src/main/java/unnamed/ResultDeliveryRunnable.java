/*
 * Passes a fixed request result to its controller's notifyResult when run, on whatever thread
 * executes it.
 */
package unnamed;

import jp.co.imobile.android.AdRequestResult;

final class ResultDeliveryRunnable implements Runnable {
    private final AdRequestResult result;
    final AdController owner;

    @Override
    public final void run() {
        owner.notifyResult(result);
    }

    ResultDeliveryRunnable(AdController controller, AdRequestResult result) {
        owner = controller;
        this.result = result;

    }
}
