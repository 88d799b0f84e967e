// Stand-in for the icon-ad SDK (no ad server): the ids and size of a request; checks the network state.
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class AdRequestConfig {
    final int publisherId;
    final int mediaId;
    final int spotId;
    final Context context;
    int adCount;

    AdRequestConfig(int publisherId, int mediaId, int spotId, Context context, int adCount) {
        this.publisherId = publisherId;
        this.mediaId = mediaId;
        this.spotId = spotId;
        this.context = context;
        this.adCount = adCount;
    }

    boolean isNetworkReady() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
