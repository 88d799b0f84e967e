// Stand-in for the i-mobile icon ad SDK (no ad server): a row of icon slots (AdIconImageView ids
// 1..n, titles 101..100+n) that the `unnamed` internals fill. A refresh tick (IconRefreshRunnable)
// starts a request; the ad data a server would send is handed in through h(view).getRequestState().
// The short statics are the accessors the internals call.
package jp.co.imobile.android;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.AdContent;
import unnamed.AdDeliverCallback;
import unnamed.AdIconImageView;
import unnamed.AdLog;
import unnamed.AdRequest2;
import unnamed.IconAdDeliverer;
import unnamed.IconRefreshRunnable;
import unnamed.IconRequestListener;
import unnamed.ScreenStateReceiver;

public class AdIconView extends FrameLayout {
    private static final String TAG = "AdIconView";

    private final AtomicBoolean stopped = new AtomicBoolean();
    private final AtomicReference<AdContent> content = new AtomicReference<AdContent>(AdContent.EMPTY);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new IconRefreshRunnable(this);
    private final ScreenStateReceiver screenReceiver = new ScreenStateReceiver(this);
    private final IconAdDeliverer deliverer = new IconAdDeliverer(this);
    private final int iconNum;
    private final AdRequest2 request;
    private final LinearLayout icons;
    private final ViewFlipper flipper;
    private IconRequestListener requestListener;
    private AdViewRunMode runMode = AdViewRunMode.AUTO;

    private AdIconView(Context context, int mediaId, int spotId, int iconNum, AdIconViewParams params) {
        super(context);
        this.iconNum = iconNum;
        // the legacy view has no publisher id
        request = AdRequest2.create(context, 0, mediaId, spotId, iconNum);
        int size = (int) (params.iconSize * getResources().getDisplayMetrics().density);
        icons = new LinearLayout(context);
        icons.setGravity(params.iconGravity);
        for (int i = 1; i <= iconNum; i++) {
            LinearLayout cell = new LinearLayout(context);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            AdIconImageView image = new AdIconImageView(context);
            image.setId(i);
            cell.addView(image, new LinearLayout.LayoutParams(size, size));
            TextView title = new TextView(context);
            title.setId(100 + i);
            title.setSingleLine();
            title.setVisibility(params.titleEnable ? VISIBLE : GONE);
            cell.addView(title, new LinearLayout.LayoutParams(size, ViewGroup.LayoutParams.WRAP_CONTENT));
            icons.addView(cell);
        }
        flipper = new ViewFlipper(context);
        flipper.addView(icons, new LayoutParams(params.layoutWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(flipper, new LayoutParams(params.layoutWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** A view of iconNum slots; its first refresh tick is posted at once. */
    public static AdIconView create(Context context, int mediaId, int spotId, int iconNum, AdIconViewParams params) {
        AdIconView view = new AdIconView(context, mediaId, spotId, iconNum, params);
        a(view, 0L);
        return view;
    }

    public void setTest(boolean test) {
        AdLog.setDebug(test);
    }

    public void setRunMode(AdViewRunMode mode) {
        runMode = mode;
    }

    public void setAdViewRequestListener(AdViewRequestListener listener) {
        requestListener = new IconRequestListener(this, listener);
        request.setCallback(requestListener);
    }

    /** A request starts: the block set after an error is lifted. */
    public void b() {
        request.refreshBlocked.set(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        getContext().registerReceiver(screenReceiver, filter);
    }

    @Override
    protected void onDetachedFromWindow() {
        getContext().unregisterReceiver(screenReceiver);
        stopped.set(true);
        handler.removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    /** Stopped: after a failure, while the screen is off, or once detached. */
    public static AtomicBoolean a(AdIconView view) {
        return view.stopped;
    }

    /** The next refresh tick, after ms. */
    public static void a(AdIconView view, long ms) {
        view.handler.removeCallbacks(view.tick);
        view.handler.postDelayed(view.tick, ms);
    }

    public static void a(AdIconView view, String message) {
        Toast.makeText(view.getContext(), message, Toast.LENGTH_LONG).show();
    }

    /** Stops the view and reports the failure to the app's listener. */
    public static void a(AdIconView view, AdRequestResult result) {
        view.stopped.set(true);
        view.handler.removeCallbacks(view.tick);
        if (view.requestListener != null) {
            view.requestListener.onRequestFailed(result);
        }
    }

    /** A tap (ACTION_UP) on an icon opens the touched ad's target. */
    public static boolean a(AdIconView view, MotionEvent event, View icon) {
        AdContent touched = view.content.get();
        if (event.getAction() == MotionEvent.ACTION_UP && touched != null && touched.targetUrl != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(touched.targetUrl));
            view.getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        return true;
    }

    public static AdViewRunMode b(AdIconView view) {
        return view.runMode;
    }

    /** The touched or cleared content. */
    public static AtomicReference<AdContent> c(AdIconView view) {
        return view.content;
    }

    public static int d(AdIconView view) {
        return view.iconNum;
    }

    public static ViewGroup e(AdIconView view) {
        return view.icons;
    }

    public static ViewFlipper f(AdIconView view) {
        return view.flipper;
    }

    /** EASY_MANUAL: no timer; the next request comes with the next screen on. */
    public static void g(AdIconView view) {
        view.handler.removeCallbacks(view.tick);
        Log.i(TAG, "next refresh on screen on");
    }

    public static AdRequest2 h(AdIconView view) {
        return view.request;
    }

    /** Screen on restarts the ticks, screen off stops them. */
    @SuppressWarnings("deprecation")
    public static void i(AdIconView view) {
        PowerManager power = (PowerManager) view.getContext().getSystemService(Context.POWER_SERVICE);
        if (power.isScreenOn()) {
            view.stopped.set(false);
            a(view, 0L);
        } else {
            view.stopped.set(true);
            view.handler.removeCallbacks(view.tick);
        }
    }

    public static AdDeliverCallback l(AdIconView view) {
        return view.deliverer;
    }
}
