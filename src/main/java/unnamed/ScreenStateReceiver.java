/*
 * Reacts to broadcasts for an AdIconView by logging the action and calling AdIconView.i.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.imobile.android.AdIconView;

public final class ScreenStateReceiver extends BroadcastReceiver {

    final AdIconView iconView;

    public ScreenStateReceiver(AdIconView iconView) {
        this.iconView = iconView;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Exceptions are caught and logged so none escapes onReceive. The action is not checked,
        // so the receiver acts on any broadcast it is registered for.
        try {
            AdLog.debug("adview stop screen on or off", iconView, ",action:", intent.getAction());
            AdIconView.i(iconView);
        } catch(Exception ex) {
            AdLog.warn("(IM)AdIconView:", ex);
        }
    }
}
