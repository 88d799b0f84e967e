// Stand-in for the i-mobile icon ad SDK (no ad server): the app's listener for request results.
package jp.co.imobile.android;

import android.view.View;

public interface AdViewRequestListener {
    void onCompleted(AdRequestResult result, View view);

    void onFailed(AdRequestResult result, View view);
}
