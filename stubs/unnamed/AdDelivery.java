// Stand-in for the icon-ad SDK (no ad server): one planned slot and the result it reports.
package unnamed;

import jp.co.imobile.android.AdRequestResult;

final class AdDelivery {
    final AdContent content;
    final AdRequestResult result;

    AdDelivery(AdContent content, AdRequestResult result) {
        this.content = content;
        this.result = result;
    }
}
