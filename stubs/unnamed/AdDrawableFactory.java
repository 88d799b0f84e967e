// Stand-in for the icon-ad SDK (no ad server): loads an ad image from a local URI
// (file:, content: or android.resource:), never from the network.
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

final class AdDrawableFactory {
    private final int slotId;
    private final int width;
    private final int height;
    private final WeakReference<Context> contextRef;

    AdDrawableFactory(int slotId, int width, int height, WeakReference<Context> contextRef) {
        this.slotId = slotId;
        this.width = width;
        this.height = height;
        this.contextRef = contextRef;
    }

    /** Null when the context is gone or the image cannot be read; scaled to the slot size when asked and known. */
    Drawable loadDrawable(int advertisementId, String url, boolean scale) {
        Context context = contextRef.get();
        if (context == null || url == null) {
            return null;
        }
        Bitmap bitmap;
        try {
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(url));
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            AdLog.warn("image not loaded", this, ", slot:", String.valueOf(slotId), ", advertisementId:",
                    String.valueOf(advertisementId), ", ex:", e.toString());
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        if (scale && width > 0 && height > 0) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
