// Stand-in for the i-mobile icon ad SDK (no ad server): the kind of a request result.
package jp.co.imobile.android;

public enum AdRequestResultType {
    SUCCEED_DELIVER,
    SUCCEED_HOUSE_AD,
    SETTING_ERROR,
    NETWORK_NOT_READY,
    LOAD_ERROR
}
