/*
 * Request built with -1 ids. Its status check and its request both report SETTING_ERROR and its ad
 * list is null, so IconRefreshRunnable takes its setting-error branch.
 */
package unnamed;

import android.content.Context;

import java.util.List;

final class SettingErrorAdRequest extends AdRequest2 {

    SettingErrorAdRequest(Context context) {
        super(context, -1, -1, -1);
    }

    @Override
    final RequestStatus checkRequestStatus() {
        return RequestStatus.SETTING_ERROR;
    }

    @Override
    protected final RequestStatus requestAd(AdDeliverCallback callback) {
        return RequestStatus.SETTING_ERROR;
    }

    @Override
    final List createAdList() {
        return null;
    }
}
