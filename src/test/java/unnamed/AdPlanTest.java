/*
 * Checks how a multi-slot planner and a single-ad processor choose between the house and normal
 * ads that AdFixtures serves. Randomness comes from the static AdLog.random field. draw replaces
 * it with a Random that always returns one fixed value, and resetRandom restores it after each
 * test. Plans are reduced to lists of advertisement ids, where 11 and up are house ads and 1 and
 * up are normal ads.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.imobile.android.AdRequestResultType;

/** F3: the slots typed by house-ad rate (AdDeliveryPlanner) and the single pick (AdRequestProcessor). */
@RunWith(RobolectricTestRunner.class)
public class AdPlanTest {
    @After
    public void resetRandom() {
        // The field is static, so without this a fixed draw would carry into later tests.
        AdLog.random = new Random();
    }

    /** The next draws of the RANDOM slot give these numbers (1..100). */
    private static void draw(final int value) {
        AdLog.random = new Random() {
            @Override
            public int nextInt(int bound) {
                // nextInt yields 0-based values, so returning value - 1 makes the draw read as
                // value on a 1 to 100 scale, whatever the bound.
                return value - 1;
            }
        };
    }

    private static AdDeliveryPlanner planner(int slots, int houseAdRate, int houseAds, int normalAds) {
        AdDeliveryPlanner planner = (AdDeliveryPlanner) AdRequest2.create(RuntimeEnvironment.getApplication(), 0, 1, 2, slots);
        AdFixtures.serve(planner, houseAdRate, houseAds, normalAds);
        return planner;
    }

    /** The advertisement id of each planned slot, 0 for an empty one. */
    private static List<Integer> plan(AdRequest2 request) {
        List<Integer> ids = new ArrayList<Integer>();
        // createAdList plans afresh on every call, so one planner can be planned again after a new
        // draw.
        for (Object o : request.createAdList()) {
            ids.add(((AdDelivery) o).content.advertisementId);
        }
        return ids;
    }

    @Test
    public void houseShareOfTheSlotsComesFirst() {
        // 5 slots at a rate of 40 make 2.0 house slots, so ids 11 and 12 lead and the normal ads
        // follow.
        AdDeliveryPlanner planner = planner(5, 40, 3, 5); // 2.0 house slots
        assertEquals(List.of(11, 12, 1, 2, 3), plan(planner));
        AdDelivery first = (AdDelivery) planner.createAdList().get(0);
        assertTrue(first.content.houseAd);
        assertEquals(AdRequestResultType.SUCCEED_HOUSE_AD, first.result.getResult());
        AdDelivery third = (AdDelivery) planner.createAdList().get(2);
        assertFalse(third.content.houseAd);
        assertEquals(AdRequestResultType.SUCCEED_DELIVER, third.result.getResult());
    }

    @Test
    public void theFractionIsARandomSlotDrawnAgainstTheRate() {
        AdDeliveryPlanner planner = planner(5, 30, 3, 5); // 1.5: HOUSE, RANDOM, NORMAL...
        // 1.5 house slots make one HOUSE slot and one RANDOM slot. A draw of 30 is within the rate
        // and takes house ad 12; a draw of 31 exceeds it, so that slot takes normal ad 1.
        draw(30);
        assertEquals(List.of(11, 12, 1, 2, 3), plan(planner));
        draw(31);
        assertEquals(List.of(11, 1, 2, 3, 4), plan(planner));
    }

    @Test
    public void fewHouseAdsDropTheFraction() {
        draw(1); // a RANDOM slot would take a house ad
        // With a single house ad, the RANDOM slot has no house ad left, so it takes a normal ad
        // even on a winning draw.
        assertEquals(List.of(11, 1, 2, 3, 4), plan(planner(5, 30, 1, 5)));
        // A rate of 0 turns house ads off, so all three slots are normal ads even though two house
        // ads exist.
        assertEquals(List.of(1, 2, 3), plan(planner(3, 0, 2, 5))); // house ads off
    }

    @Test
    public void missingNormalAdsAreReplacedByHouseAdsWhileThereAreAny() {
        // 5 slots at a rate of 20 make one house slot. Only two normal ads exist, so the last two
        // slots fall back to house ads 12 and 13.
        assertEquals(List.of(11, 1, 2, 12, 13), plan(planner(5, 20, 3, 2)));
        AdDeliveryPlanner noHouse = planner(3, 0, 0, 1);
        List list = noHouse.createAdList();
        assertEquals(1, ((AdDelivery) list.get(0)).content.advertisementId);
        // With nothing left to place, a slot is still returned but has empty content, its
        // imageType null.
        assertNull(((AdDelivery) list.get(1)).content.imageType); // an empty slot
    }

    @Test
    public void singleAdIsAHouseAdByRateElseTheFirstNormalAd() {
        // buildResults yields one delivery, chosen by the same rule of draw against house-ad rate.
        AdRequestProcessor processor = new AdRequestProcessor(RuntimeEnvironment.getApplication(), 2, 48, 48);
        AdFixtures.serve(processor, 30, 1, 2);
        draw(30);
        AdDelivery house = (AdDelivery) processor.buildResults().get(0);
        assertEquals(11, house.content.advertisementId);
        assertTrue(((AdDeliveryResult) house.content).isHouseAd);
        assertEquals(AdRequestResultType.SUCCEED_HOUSE_AD, house.result.getResult());
        draw(31);
        AdDelivery normal = (AdDelivery) processor.buildResults().get(0);
        assertEquals(1, normal.content.advertisementId);
        assertEquals(AdRequestResultType.SUCCEED_DELIVER, normal.result.getResult());

        // With house ads disabled, even a draw of 1 gives the first normal ad.
        processor.getRequestState().houseAdEnabled = false;
        draw(1);
        assertEquals(1, ((AdDelivery) processor.buildResults().get(0)).content.advertisementId);
    }
}
