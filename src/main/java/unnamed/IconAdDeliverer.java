/*
 * Delivers a list of icon ads into an AdIconView and schedules what happens next. deliverAds
 * cancels early on the view's state checks or on an empty list, clears every icon slot, places
 * each icon and title into the first empty slot, and then picks the switch animation. Its finally
 * block leads to scheduleNextRefresh, and onSdkError leads to scheduleRetryAfterError.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

import jp.co.imobile.android.AdIconView;
import jp.co.imobile.android.AdRequestResult;
import jp.co.imobile.android.AdViewRunMode;

public final class IconAdDeliverer implements AdDeliverCallback {

    final AdIconView iconView;

    public IconAdDeliverer(AdIconView iconView) {
        this.iconView = iconView;
    }

    @Override
    public final DeliverResult deliverAds(List deliveryList) {
        DeliverResult result = DeliverResult.SUCCEED;

        AdDelivery delivery = null;
        try {
            // Early returns still pass through the finally block while delivery is null, so they
            // only log and never schedule a refresh.
            if (AdIconView.a(iconView).get()) {
                result = DeliverResult.CANCEL;
                return result;
            }

            if (!AdIconView.b(iconView).a().c(iconView)) {
                result = DeliverResult.CANCEL;
                return result;
            }

            // An empty list stores AdContent.EMPTY in the view's holder and cancels.
            if (deliveryList.size() == 0) {
                AdIconView.c(iconView).set(AdContent.EMPTY);
                result = DeliverResult.CANCEL;
                return result;
            }

            /* clear every icon slot */
            for (int i = 1; i <= AdIconView.d(iconView); ++i) {
                // Slot ids run from 1 to the count from AdIconView.d, and each slot's title
                // TextView has that id plus 100; for example, slot 2 pairs with view 102.
                AdIconImageView iconImageView = (AdIconImageView) AdIconView.e(iconView).findViewById(i);
                iconImageView.setImageDrawable(null);
                iconImageView.content = null;
                iconImageView.setOnTouchListener(null);
                ((TextView) AdIconView.e(iconView).findViewById(i + 100)).setText("");
            }

            /* select advertisement and display */
            for (Iterator it = deliveryList.iterator(); it.hasNext();) {
                delivery = (AdDelivery) it.next();

                // A delivery that is not an icon type cancels the whole batch and stores EMPTY,
                // though slots filled by earlier entries in this loop remain.
                if (delivery.content.imageType != AdImageType.ICON && delivery.content.imageType != AdImageType.HOUSE_AD_ICON_IMAGE) {
                    result = DeliverResult.CANCEL;
                    AdIconView.c(iconView).set(AdContent.EMPTY);
                    return result;
                }

                AdContent advertisement = delivery.content;
                Drawable drawable = advertisement.drawable;

                // place the icon into the first empty slot
                for (int i = 1; i <= AdIconView.d(iconView); ++i) {
                    // When every slot is already taken, for example four deliveries for three
                    // slots, the fourth is not shown, but the steps after this loop still run for
                    // it.
                    AdIconImageView iconImageView = (AdIconImageView) AdIconView.e(iconView).findViewById(i);
                    if (iconImageView.getDrawable() == null) {
                        setAdIcon(advertisement, drawable, i);
                        break;
                    }
                }
                drawable.setCallback(null);

                // The displayed child is set for each delivery, so the last delivery's image type
                // decides it.
                AdIconView.f(iconView).setDisplayedChild(advertisement.imageType.viewIndex);
            }

            /* handle animation */
            if(AdIconView.b(iconView).a().d()) {
                // delivery holds the last entry here, so its animation is used for the switch.
                AdIconView.f(iconView).setOutAnimation(delivery.content.animation.outAnimation());
                AdIconView.f(iconView).setInAnimation(delivery.content.animation.inAnimation());
            } else {
                AdIconView.f(iconView).setOutAnimation(AdAnimation.NONE.outAnimation());
                AdIconView.f(iconView).setInAnimation(AdAnimation.NONE.inAnimation());
            }

            if (AdLog.isDebug()) {
                AdLog.debug("DisplayAdvertisementInfo", iconView, ",advertisementId:", delivery.content.toString());
            }

        } catch(Exception exception) {
            AdLog.warn("(IM)AdIconView:", exception);
            result = DeliverResult.UNKNOWN_ERROR;
        } finally {
            // Refresh scheduling depends only on the last processed delivery being refreshable,
            // even when that delivery caused the cancel.
            if (delivery != null && delivery.content.isRefreshable()) {
                scheduleNextRefresh();
            } else {
                AdLog.info("end of deliver for server setting", iconView);
            }
        }
        return result;
    }

    private void setAdIcon(AdContent content, Drawable drawable, int index) {
        AdIconImageView iconImageView = (AdIconImageView) AdIconView.e(this.iconView).findViewById(index);
        iconImageView.setImageDrawable(drawable);
        iconImageView.content = content;
        iconImageView.setOnTouchListener(new IconTouchListener(this));
        ((TextView) AdIconView.e(this.iconView).findViewById(index + 100)).setText(content.title);
    }

    private void scheduleNextRefresh() {
        try {
            if (AdIconView.a(iconView).get()) {
                return;
            } else if (AdIconView.b(iconView).a().b()) {
                // When AdIconView.b returns EASY_MANUAL, AdIconView.g is called; otherwise
                // AdIconView.a is called with 350.
                if (AdIconView.b(iconView) == AdViewRunMode.EASY_MANUAL) {
                    AdIconView.g(iconView);
                } else {
                    AdIconView.a(iconView, 350L);
                }
            } else {
                AdLog.info("end of deliver for once", iconView);
            }
        } catch (Exception ex) {
            AdLog.warn("(IM)AdIconView:", ex);
        }
    }

    private void scheduleRetryAfterError() {
        try {
            // compareAndSet only flips refreshBlocked from false to true, so an already blocked
            // request is left as is.
            AdIconView.h(iconView).refreshBlocked.compareAndSet(false, true);

            if (AdIconView.a(iconView).get()) {
                return;
            } else if (AdIconView.b(iconView).a().c()) {
                // A retry passes 60000 where a normal refresh passes 350.
                AdIconView.a(iconView, 60000L);
            } else {
                AdLog.info("end of deliver for not found ad or error", iconView);
            }
        } catch (Exception ex) {
            AdLog.warn("(IM)AdIconView:", ex);
        }
    }

    @Override
    public final void onSdkError(AdRequestResult result) {
        try {
            AdLog.warn("view callbacked sdk error wait 60m", iconView, ", result:", result.getResult().toString(), ", message:", result
                    .getErrorMessage());
            if (AdLog.isDebug()) {
                AdIconView.a(iconView, "(IM)" + result.getErrorMessage());
            }
        } catch (Exception ex) {
            AdLog.warn("(IM)AdIconView:", ex);
        } finally {
            // Running in finally guarantees the retry is scheduled even if logging the error
            // throws.
            scheduleRetryAfterError();
        }
    }
}
