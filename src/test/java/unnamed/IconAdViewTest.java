/*
 * Checks the icon ad view's refresh cycle, where the main looper runs only when a test idles it.
 * tick() runs the due refresh tick, waits on the worker future that the tick left in the request's
 * taskFuture, then idles again to run the delivery the worker posted. Other tests call the
 * deliverer (AdIconView.l) directly with hand-built AdDelivery batches, and read scheduling
 * through nextTick. The listener records every completed and failed result in two lists that the
 * assertions read. AdLog's debug flag and random source are static, so @After resets them between
 * tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import jp.co.imobile.android.AdIconView;
import jp.co.imobile.android.AdIconViewParams;
import jp.co.imobile.android.AdRequestResult;
import jp.co.imobile.android.AdRequestResultType;
import jp.co.imobile.android.AdViewRequestListener;
import jp.co.imobile.android.AdViewRunMode;

/** F1, F2: refresh ticks, delivery into the slots, scheduling by run mode, touch and screen forwarding. */
@RunWith(RobolectricTestRunner.class)
public class IconAdViewTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The listener set in create fills these in call order; types() turns them into result types
     * for list comparison.
     */
    private final List<AdRequestResult> completed = new ArrayList<AdRequestResult>();
    private final List<AdRequestResult> failed = new ArrayList<AdRequestResult>();
    /**
     * Some tests replace this view; each create queues its own first tick at once, so old and new
     * ticks can both run on the next idle.
     */
    private AdIconView view;

    @Before
    public void createView() {
        // Three slots and media id 1; media id 0 is the setting-error case tested further down.
        view = create(3, 1);
    }

    @After
    public void leaveTestMode() {
        // setTest(true) and a fixed Random would otherwise carry over into later tests, because
        // both live in AdLog statics.
        AdLog.setDebug(false);
        AdLog.random = new Random();
    }

    /**
     * Spot id 2 and default params; listener results go to completed and failed. The first tick is
     * already queued by create, but it cannot run before the looper is idled, so the listener set
     * here is in place for it.
     */
    private AdIconView create(int slots, int mediaId) {
        AdIconView v = AdIconView.create(context, mediaId, 2, slots, new AdIconViewParams(context));
        v.setAdViewRequestListener(new AdViewRequestListener() {
            @Override
            public void onCompleted(AdRequestResult result, View view) {
                completed.add(result);
            }

            @Override
            public void onFailed(AdRequestResult result, View view) {
                failed.add(result);
            }
        });
        return v;
    }

    /** Runs the due tick, waits for the worker and runs what it posted. */
    private void tick() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the tick started no request, as for a stopped view or a failed network check;
        // the second idle still runs whatever the tick posted.
        Future<?> future = AdIconView.h(view).taskFuture.get();
        if (future != null) {
            future.get();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Milliseconds to the next refresh tick, -1 when none is scheduled. */
    private long nextTick() {
        Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
        // The looper reports zero when nothing is queued, hence -1; otherwise the gap from now to
        // the next queued main-thread task, e.g. 350 right after an AUTO delivery.
        return next.isZero() ? -1 : next.toMillis() - SystemClock.uptimeMillis();
    }

    private AdIconImageView icon(int slot) {
        return (AdIconImageView) AdIconView.e(view).findViewById(slot);
    }

    private String title(int slot) {
        // Slot 3's title, for example, is view 103.
        return ((TextView) AdIconView.e(view).findViewById(100 + slot)).getText().toString();
    }

    /**
     * A delivery that can be placed: the given image type, a non-null drawable, the title "Ad id",
     * no animation, refreshable, with result SUCCEEDED_DELIVER. Tests vary the type to probe the
     * deliverer's icon-only rule.
     */
    private static AdDelivery delivery(int id, AdImageType type) {
        AdSlot slot = new AdSlot();
        slot.advertisementId = id;
        slot.imageType = type;
        slot.drawable = new ColorDrawable();
        slot.title = "Ad " + id;
        slot.layout = AdAnimation.NONE;
        slot.refreshable = true;
        return new AdDelivery(new AdContent(slot), AdRequestResult.SUCCEEDED_DELIVER);
    }

    @Test
    public void refreshTickFillsTheSlotsReportsAndRefreshesAgain() throws Exception {
        AdFixtures.serve(AdIconView.h(view), 34, 2, 3); // 3 slots at 34 %: 1.02 house slots
        AdLog.random = new Random() {
            @Override
            public int nextInt(int bound) {
                return 50; // the RANDOM slot draws 51 > 34: a normal ad
            }
        };
        tick();
        // Slot 1 holds the house ad (id 11, title "House 1") and slots 2 and 3 the normal ads 1
        // and 2, so exactly one slot went to the house ad.
        assertEquals(11, icon(1).content.advertisementId);
        assertEquals(1, icon(2).content.advertisementId);
        assertEquals(2, icon(3).content.advertisementId);
        assertEquals("House 1", title(1));
        assertEquals("Ad 2", title(3));
        assertTrue(icon(1).getDrawable() != null);
        // One completed result for the whole tick, typed as a house-ad success, and no failure.
        assertEquals(Arrays.asList(AdRequestResultType.SUCCEED_HOUSE_AD), types(completed));
        assertTrue(failed.isEmpty());
        assertTrue(AdIconView.f(view).getInAnimation() != null); // AUTO animates with the server's FADE
        // In AUTO the delivery queues the next tick, here 350 ms out.
        assertEquals(350, nextTick());
    }

    private static List<AdRequestResultType> types(List<AdRequestResult> results) {
        List<AdRequestResultType> types = new ArrayList<AdRequestResultType>();
        for (AdRequestResult result : results) {
            types.add(result.getResult());
        }
        return types;
    }

    @Test
    public void refreshAfterDeliveryFollowsRunModeAndServerSetting() {
        // No tick and no worker are involved, so only the scheduling done by deliverAds itself is
        // seen.
        AdDeliverCallback deliverer = AdIconView.l(view);
        view.setRunMode(AdViewRunMode.EASY_MANUAL);
        // EASY_MANUAL delivers but queues no tick, as AdIconView.g only removes the tick, and it
        // leaves the flipper without an in-animation.
        assertEquals(DeliverResult.SUCCEED, deliverer.deliverAds(Arrays.asList(delivery(1, AdImageType.ICON))));
        assertEquals(-1, nextTick());
        assertNull(AdIconView.f(view).getInAnimation());
        // MANUAL also leaves the timer off.
        view.setRunMode(AdViewRunMode.MANUAL);
        deliverer.deliverAds(Arrays.asList(delivery(1, AdImageType.ICON)));
        assertEquals(-1, nextTick());

        view.setRunMode(AdViewRunMode.AUTO);
        // The second slot leaves refreshable unset while delivery() sets it true; with that slot
        // last, even AUTO queues no tick.
        AdDelivery once = delivery(1, AdImageType.ICON);
        AdSlot slot = new AdSlot();
        slot.imageType = AdImageType.ICON;
        slot.drawable = new ColorDrawable();
        slot.layout = AdAnimation.NONE;
        deliverer.deliverAds(Arrays.asList(once, new AdDelivery(new AdContent(slot), null))); // the last one decides
        assertEquals(-1, nextTick());
    }

    @Test
    public void iconsGoIntoTheFirstEmptySlotsAndExtraOnesAreDropped() {
        // Four deliveries for three slots; the house-ad icon type is placed like an icon.
        List<AdDelivery> batch = Arrays.asList(delivery(1, AdImageType.ICON), delivery(2, AdImageType.HOUSE_AD_ICON_IMAGE),
                delivery(3, AdImageType.ICON), delivery(4, AdImageType.ICON));
        assertEquals(DeliverResult.SUCCEED, AdIconView.l(view).deliverAds(batch));
        // Ad 3 lands in slot 3 and the house-ad icon's title in slot 2, so slots fill in batch
        // order and ad 4 finds no room.
        assertEquals(3, icon(3).content.advertisementId);
        assertEquals("Ad 2", title(2));

        // a new batch clears every slot first
        assertEquals(DeliverResult.SUCCEED, AdIconView.l(view).deliverAds(Arrays.asList(delivery(5, AdImageType.ICON))));
        assertEquals(5, icon(1).content.advertisementId);
        // Slots the one-ad batch does not reach lose their drawable and title: slot 2 has no
        // drawable and slot 3 an empty title.
        assertNull(icon(2).getDrawable());
        assertEquals("", title(3));
    }

    @Test
    public void aNonIconAdCancelsTheBatch() {
        // Content is set first, so the test can show that a cancelled batch resets it to
        // AdContent.EMPTY.
        AdIconView.c(view).set(delivery(9, AdImageType.ICON).content);
        List<AdDelivery> batch = Arrays.asList(delivery(1, AdImageType.ICON), delivery(2, AdImageType.IMAGE),
                delivery(3, AdImageType.ICON));
        // The IMAGE ad in second place cancels the batch: ad 1 stays in slot 1, slot 2 stays empty
        // and ad 3 is never placed.
        assertEquals(DeliverResult.CANCEL, AdIconView.l(view).deliverAds(batch));
        assertEquals(1, icon(1).content.advertisementId); // placed before the image ad stays
        assertNull(icon(2).content);
        assertSame(AdContent.EMPTY, AdIconView.c(view).get());

        AdIconView.c(view).set(delivery(9, AdImageType.ICON).content);
        // An empty batch is cancelled too and also resets the content.
        assertEquals(DeliverResult.CANCEL, AdIconView.l(view).deliverAds(new ArrayList()));
        assertSame(AdContent.EMPTY, AdIconView.c(view).get());
        AdIconView.a(view).set(true);
        assertEquals(DeliverResult.CANCEL, AdIconView.l(view).deliverAds(batch));
    }

    @Test
    public void anAdWithoutImageIsAnUnknownError() {
        // This slot has no drawable and comes first, and the batch gives UNKNOWN_ERROR even though
        // the second delivery is complete.
        AdDelivery noImage = delivery(1, AdImageType.ICON);
        AdSlot slot = new AdSlot();
        slot.imageType = AdImageType.ICON;
        assertEquals(DeliverResult.UNKNOWN_ERROR,
                AdIconView.l(view).deliverAds(Arrays.asList(new AdDelivery(new AdContent(slot), null), noImage)));
    }

    @Test
    public void anSdkErrorBlocksAndRetriesAfterAMinuteInAutoModeOnly() throws Exception {
        // With debug on, errors also show as toasts prefixed "(IM)", as the toast assertion below
        // expects.
        view.setTest(true);
        view.setRunMode(AdViewRunMode.MANUAL);
        tick(); // no ad data was handed in: the load fails
        assertEquals(Arrays.asList(AdRequestResultType.LOAD_ERROR), types(failed));
        // The failure leaves refreshBlocked set; AdIconView.b clears it when the next request
        // starts.
        assertTrue(AdIconView.h(view).refreshBlocked.get());
        assertEquals("(IM)no ad data handed in", ShadowToast.getTextOfLatestToast());
        // In MANUAL no retry tick is queued.
        assertEquals(-1, nextTick());

        view.setRunMode(AdViewRunMode.AUTO);
        // The same kind of error reported in AUTO queues a retry tick 60000 ms (one minute) out.
        AdIconView.l(view).onSdkError(AdRequestResult.f);
        assertEquals(60000, nextTick());
    }

    @Test
    public void tickStopsTheViewWithoutNetwork() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the tick fails before any request is started.
        shadowOf(manager).setActiveNetworkInfo(null);
        AdFixtures.serve(AdIconView.h(view), 0, 0, 3);
        tick();
        // The failure is the shared AdRequestResult.f instance, hence assertSame. The view is then
        // stopped, has no future and no queued tick, which matches what AdIconView.a(view, result)
        // does.
        assertSame(AdRequestResult.f, failed.get(0));
        assertTrue(AdIconView.a(view).get());
        assertNull(AdIconView.h(view).taskFuture.get());
        assertEquals(-1, nextTick());
    }

    @Test
    public void tickWithBadIdsReportsTheSettingError() throws Exception {
        // Stops the view from createView, so its queued tick starts nothing; the new view with
        // media id 0 carries the tick under test.
        AdIconView.a(view).set(true);
        view = create(3, 0);
        view.setTest(true);
        tick();
        // Media id 0 fails as a setting error (AdRequestResult.a), is toasted in debug mode and
        // leaves the view stopped.
        assertSame(AdRequestResult.a, failed.get(0));
        assertEquals("(IM)It is an initialization error. Please review setting.", ShadowToast.getTextOfLatestToast());
        assertTrue(AdIconView.a(view).get());
    }

    @Test
    public void tickWaitsForARunningRequestAndSkipsAStoppedView() throws Exception {
        // This task is never run, so it never completes and the tick sees a request still in
        // progress.
        FutureTask<Void> running = new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
            }
        }, null);
        AdIconView.h(view).taskFuture.set(running);
        shadowOf(Looper.getMainLooper()).idle();
        // The tick leaves the pending future in place and queues no further tick.
        assertSame(running, AdIconView.h(view).taskFuture.get());
        assertEquals(-1, nextTick());

        // Second case: no request is running but the view is stopped; a(view, 0L) queues a tick by
        // hand because the first one has already run.
        AdIconView.h(view).taskFuture.set(null);
        AdIconView.a(view).set(true);
        AdIconView.a(view, 0L);
        shadowOf(Looper.getMainLooper()).idle();
        // A stopped view's tick starts no request and reports nothing to either list.
        assertNull(AdIconView.h(view).taskFuture.get());
        assertTrue(failed.isEmpty() && completed.isEmpty());
    }
}
