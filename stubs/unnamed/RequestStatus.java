// Stand-in for the icon-ad SDK (no ad server): whether a request may start.
package unnamed;

enum RequestStatus {
    ALL_READY,
    NETWORK_NOT_READY,
    ASYNC_EXECUTING,
    SETTING_ERROR,
    SUCCEED
}
