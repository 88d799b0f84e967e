/*
 * Runs AdController.loadAd for its owner and logs JSON and load failures instead of letting them
 * escape run; other exceptions still propagate.
 */
package unnamed;

import org.json.JSONException;

final class AdLoadRunnable implements Runnable {
    final AdController owner;

    AdLoadRunnable(AdController controller) {
        owner = controller;
    }

    @Override
    public final void run() {
        try {
            AdController.loadAd(owner);
        } catch (JSONException ex) {
            AdLog.warn("Unknown error", owner, "ex:", ex.toString());
        } catch (AdLoadException ex) {
            AdLog.warn("Unknown error", owner, "ex:", ex.toString());
        }
    }
}
