/*
 * Holds the image and icon variants of one ad candidate and picks one of them, according to the
 * display type, to copy its URLs into a slot. The constructor snapshots both lists. selectAd reads
 * the first entry of the list that matches the type. populateResult copies that entry's five URLs
 * after the base class has filled its own fields.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

abstract class AdContentBase extends AdCandidate {
    private final List imageAds;
    private final List iconAds;
    private AdImageType displayType;

    @Override
    public void populateResult(AdSlot slot) {
        super.populateResult(slot);
        AdSnapshot snapshot = selectAd();
        slot.textUrl = snapshot.textUrl;
        slot.bannerUrl = snapshot.bannerUrl;
        slot.iconUrl = snapshot.iconUrl;
        slot.imageUrl = snapshot.imageUrl;
        slot.extraUrl = snapshot.extraUrl;
    }

    AdContentBase(AdImageType adImageType, int advertisementId, AdStyle adStyle, List imageList, List iconList, boolean notFound) {
        super(adImageType, advertisementId, adStyle, notFound);
        displayType = adImageType;
        // A null list becomes empty; otherwise the list is copied, so later changes to the
        // caller's list do not reach this object.
        if (imageList == null)
            imageAds = Collections.unmodifiableList(Collections.emptyList());
        else
            imageAds = Collections.unmodifiableList(new CopyOnWriteArrayList(imageList));
        if (iconList == null)
            iconAds = Collections.unmodifiableList(Collections.emptyList());
        else
            iconAds = Collections.unmodifiableList(new CopyOnWriteArrayList(iconList));
    }

    abstract Drawable createDrawable(AdDrawableFactory factory);

    final AdSnapshot selectAd() {
        AdSnapshot selected = null;
        // Image types read imageAds and icon types read iconAds, always at index 0; the chosen
        // list must not be empty, or get throws IndexOutOfBoundsException.
        switch (displayType) {
            case HOUSE_AD_IMAGE:
            case IMAGE:
                selected = (AdSnapshot) imageAds.get(0);
                break;
            case HOUSE_AD_ICON_IMAGE:
                selected = (AdSnapshot) iconAds.get(0);
                break;
            case ICON:
                selected = (AdSnapshot) iconAds.get(0);
                break;
        }
        return selected;
    }
}
