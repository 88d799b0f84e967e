// Stand-in for the icon-ad SDK (no ad server): the worker-thread part of a request: load the ad
// data, plan the slots, hand the outcome to the AdRequestTask.
package unnamed;

import org.json.JSONException;

import jp.co.imobile.android.AdRequestResult;
import jp.co.imobile.android.AdRequestResultType;

final class AsyncAdTask implements Runnable {
    private final AdRequest2 request;
    private final AdRequestTask task;

    AsyncAdTask(AdRequest2 request, AdRequestTask task) {
        this.request = request;
        this.task = task;
    }

    @Override
    public void run() {
        try {
            AdController.loadAd(request);
            task.deliver(request.buildResults());
        } catch (JSONException | AdLoadException e) {
            task.fail(new AdRequestResult(AdRequestResultType.LOAD_ERROR, e.getMessage()));
        }
    }
}
