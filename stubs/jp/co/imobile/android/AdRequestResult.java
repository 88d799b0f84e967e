// Stand-in for the i-mobile icon ad SDK (no ad server): the result of a request, as the app's
// AdViewRequestListener gets it.
package jp.co.imobile.android;

import java.util.List;

import unnamed.AdRequestState;

public final class AdRequestResult {
    public static final AdRequestResult SUCCEEDED_DELIVER = new AdRequestResult(AdRequestResultType.SUCCEED_DELIVER, null);
    public static final AdRequestResult SUCCEEDED_HOUSE_AD = new AdRequestResult(AdRequestResultType.SUCCEED_HOUSE_AD, null);
    /** The view's ids are not valid. */
    public static final AdRequestResult a = new AdRequestResult(AdRequestResultType.SETTING_ERROR, "setting error");
    /** No network. */
    public static final AdRequestResult f = new AdRequestResult(AdRequestResultType.NETWORK_NOT_READY, "network not ready");

    private final AdRequestResultType result;
    private final String errorMessage;

    public AdRequestResult(AdRequestResultType result, String errorMessage) {
        this.result = result;
        this.errorMessage = errorMessage;
    }

    /** The result of a planned slot; the stand-in keeps only its type. */
    public static AdRequestResult create(AdRequestState state, List candidates, AdRequestResultType type) {
        return new AdRequestResult(type, null);
    }

    public static AdRequestResult a(AdRequestState state, List candidates, AdRequestResultType type) {
        return create(state, candidates, type);
    }

    public AdRequestResultType getResult() {
        return result;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
