// Stand-in for the icon-ad SDK (no ad server): the outcome of placing a batch of ads.
package unnamed;

enum DeliverResult {
    SUCCEED,
    CANCEL,
    UNKNOWN_ERROR
}
