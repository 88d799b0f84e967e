// Stand-in for the icon-ad SDK (no ad server): the ad data could not be had.
package unnamed;

final class AdLoadException extends Exception {
    AdLoadException(String message) {
        super(message);
    }
}
