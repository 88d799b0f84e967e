// Stand-in for the icon-ad SDK (no ad server): one icon slot of an AdIconView and the ad it shows.
package unnamed;

import android.content.Context;
import android.widget.ImageView;

public class AdIconImageView extends ImageView {
    public AdContent content;

    public AdIconImageView(Context context) {
        super(context);
    }
}
