// Stand-in for the icon-ad SDK (no ad server): what an ad shows; viewIndex is its child of the view's flipper.
package unnamed;

enum AdImageType {
    ICON(0),
    HOUSE_AD_ICON_IMAGE(0),
    IMAGE(1),
    HOUSE_AD_IMAGE(1);

    final int viewIndex;

    AdImageType(int viewIndex) {
        this.viewIndex = viewIndex;
    }
}
