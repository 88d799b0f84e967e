// Stand-in for the icon-ad SDK (no ad server): the ad data a server would send (house-ad setting,
// delivery setting, house and normal candidates), handed in by the caller, and the record of the
// candidates picked in the current round.
package unnamed;

import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public final class AdRequestState {
    boolean houseAdEnabled;
    /** Percent of the slots that get house ads, 0 to 100. */
    int houseAdRate;
    /** Keep refreshing after a delivery. */
    boolean refreshable;
    AdDeliveryInfo deliveryInfo;
    /** AdCandidate lists. */
    final List houseAds = new ArrayList();
    final List ads = new ArrayList();
    /** The candidates picked in this round; a candidate is picked once per round. */
    final List candidates = new ArrayList();

    /** The stand-in has no targeting by installed apps, so there is nothing to refresh. */
    void updatePackageInfo(PackageManager packageManager) {
    }

    void checkPackage(PackageManager packageManager) {
        updatePackageInfo(packageManager);
    }

    /** House ads not yet picked in this round. */
    int getAvailableHouseAdCount() {
        int count = 0;
        for (Object ad : houseAds) {
            if (!candidates.contains(ad)) {
                count++;
            }
        }
        return count;
    }

    boolean isHouseAdAvailable() {
        return getAvailableHouseAdCount() > 0;
    }

    boolean hasHouseAd() {
        return isHouseAdAvailable();
    }
}
