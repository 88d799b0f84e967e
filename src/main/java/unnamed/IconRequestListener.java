/*
 * Forwards request callbacks to an AdViewRequestListener for one icon view and answers blocking
 * queries by negating the view's a() checks.
 */
package unnamed;

import jp.co.imobile.android.AdIconView;
import jp.co.imobile.android.AdRequestResult;
import jp.co.imobile.android.AdViewRequestListener;

public final class IconRequestListener implements AdRequestCallback {

    final AdIconView iconView;
    private final AdViewRequestListener listener;

    public IconRequestListener(AdIconView iconView, AdViewRequestListener listener) {
        this.iconView = iconView;
        this.listener = listener;
    }

    @Override
    public final void onRequestFailed(AdRequestResult result) {
        listener.onFailed(result, iconView);
    }

    @Override
    public final boolean isDeliveryBlocked() {
        // Delivery is blocked when a().b() is false, the same check whose true result lets
        // IconAdDeliverer schedule its next refresh.
        return !AdIconView.b(iconView).a().b();
    }

    @Override
    public final void onRequestCompleted(AdRequestResult result) {
        listener.onCompleted(result, iconView);
    }

    @Override
    public final boolean isRefreshBlocked() {
        return !AdIconView.b(iconView).a().c();
    }
}
