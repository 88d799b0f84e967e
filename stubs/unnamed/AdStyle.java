// Stand-in for the icon-ad SDK (no ad server): the display style of an ad, passed through.
package unnamed;

enum AdStyle {
    PLAIN
}
