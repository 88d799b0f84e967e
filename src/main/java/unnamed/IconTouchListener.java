/*
 * Handles a touch on an icon slot by storing that slot's content in the view and handing the event
 * to AdIconView.a.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import jp.co.imobile.android.AdIconView;

final class IconTouchListener implements View.OnTouchListener {

    final IconAdDeliverer iconDeliverer;

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        AdIconImageView imageView = (AdIconImageView) view;
        AdIconView.c(iconDeliverer.iconView).set(imageView.content);

        if(AdIconView.c(iconDeliverer.iconView) != null) {
            return AdIconView.a(iconDeliverer.iconView, motionEvent, view);
        }

        // Returning true consumes the touch when it is not handed on.
        return true;
    }

    IconTouchListener(IconAdDeliverer iconDeliverer) {
        this.iconDeliverer = iconDeliverer;
    }
}
