// Stand-in for the icon-ad SDK (no ad server): the URLs of one creative of an ad.
package unnamed;

final class AdSnapshot {
    String textUrl;
    String bannerUrl;
    String iconUrl;
    String imageUrl;
    String extraUrl;
}
