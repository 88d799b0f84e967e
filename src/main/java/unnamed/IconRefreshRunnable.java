/*
 * Runs one refresh step for an AdIconView. Unless the view's flag is set, it checks the request
 * status and either starts a request or reports why it cannot.
 */
package unnamed;

import jp.co.imobile.android.AdIconView;
import jp.co.imobile.android.AdRequestResult;

public final class IconRefreshRunnable implements Runnable {

    final AdIconView iconView;

    public IconRefreshRunnable(AdIconView iconView) {
        this.iconView = iconView;
    }

    @Override
    public final void run() {
        try {
            if (AdIconView.a(iconView).get()) {
                return;
            }

            RequestStatus status = AdIconView.h(iconView).checkRequestStatus();
            // Only ALL_READY starts a request. ASYNC_EXECUTING only logs, so a request already in
            // flight is not duplicated, and any unlisted status does nothing.
            if (status == RequestStatus.ALL_READY) {
                iconView.b();
                AdIconView.h(iconView).startRequest(AdIconView.l(iconView));
            } else if (status == RequestStatus.NETWORK_NOT_READY) {
                AdLog.info("stop view for disable network", iconView);
                AdIconView.a(iconView, AdRequestResult.f);
            } else if (status == RequestStatus.ASYNC_EXECUTING) {
                AdLog.debug("wait for async executing", iconView);
            } else if (status == RequestStatus.SETTING_ERROR && AdLog.isDebug()) {
                AdLog.warn("It is an initialization error. Please review setting.", iconView);
                AdIconView.a(iconView, "(IM)It is an initialization error. Please review setting.");
                AdIconView.a(iconView, AdRequestResult.a);
            } else if (status == RequestStatus.SETTING_ERROR && !AdLog.isDebug()) {
                AdLog.warn("It is an initialization error. Please review setting.", iconView);
                AdIconView.a(iconView, AdRequestResult.a);
            }
        } catch (Exception ex) {
            AdLog.warn("(IM)AdIconView:", ex);
        }
    }
}
