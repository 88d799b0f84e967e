/*
 * Runs one icon-ad view end to end under Robolectric and prints what it sees. AdIconView.create
 * only posts the first refresh tick, so the served answer can be handed to the view's request
 * before the main looper runs. The looper is idled, the worker's future awaited and the looper
 * idled again, so the tick, the planning and the posted delivery run in that order. The slots are
 * then read back by id, 1..4 for icons and 101..104 for titles. Last, a targeting group is parsed
 * from JSON and each of its conditions becomes an INSTALLED entry in a report printed as JSON.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.imobile.android.AdIconView;
import jp.co.imobile.android.AdIconViewParams;

/**
 * The host's part of the icon ads, on the SDK stand-in: a view of 4 slots gets a server answer
 * (house-ad rate 50 %), one refresh tick plans and fills the slots; then a targeting group is read
 * and a result report written. Run: mvn -B test -Dtest=IconAdExample
 */
@RunWith(RobolectricTestRunner.class)
public class IconAdExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AdIconView view = AdIconView.create(context, 1, 2, 4, new AdIconViewParams(context));
        // This must come after create and before the first idle, because create only queues the
        // tick; the answer is in place by the time the tick fires.
        AdFixtures.serve(AdIconView.h(view), 50, 3, 3);

        shadowOf(Looper.getMainLooper()).idle(); // the refresh tick starts the request
        // The outer get reads the future that the tick stored; the inner get blocks until the
        // worker ends, so the next idle finds the delivery it posted.
        AdIconView.h(view).taskFuture.get().get(); // AdDeliveryPlanner plans the slots on a worker
        shadowOf(Looper.getMainLooper()).idle(); // IconAdDeliverer places icons and titles
        // d(view) is the slot count given to create (4), and the ids follow the layout AdIconView
        // builds: icon i has id i and its title has id 100 + i.
        for (int i = 1; i <= AdIconView.d(view); i++) {
            AdIconImageView icon = (AdIconImageView) AdIconView.e(view).findViewById(i);
            TextView title = (TextView) AdIconView.e(view).findViewById(100 + i);
            // A slot that got no ad prints a null content and "none" for its image.
            System.out.println("slot " + i + ": ad " + icon.content + ", image " + (icon.getDrawable() != null ? "shown" : "none")
                    + ", title " + title.getText());
        }

        AdGroup group = AdGroup.parse(new JSONObject("{\"id\":7,\"cns\":["
                + "{\"oat\":3,\"ct\":1,\"nm\":\"com.example.clock\"},{\"oat\":9,\"ct\":1,\"nm\":\"unknown type\"}]}"));
        for (Object o : group.conditions) {
            AdTargetCondition condition = (AdTargetCondition) o;
            System.out.println("group " + group.groupId + ": " + condition.adType + " " + condition.campaignType + " " + condition.name);
        }

        // One entry per parsed condition, each with ad id 11 and INSTALLED; only the campaign type
        // is taken from the condition.
        List results = new ArrayList();
        for (Object o : group.conditions) {
            AdResultEntryBuilder entry = new AdResultEntryBuilder();
            entry.advertisementId = 11;
            entry.installStatus = InstallStatus.INSTALLED;
            entry.campaignType = ((AdTargetCondition) o).campaignType;
            results.add(new AdResultEntry(entry));
        }
        // The report joins a key with the entry list, and toJson renders both for the printout.
        AdResultReportBuilder report = new AdResultReportBuilder();
        report.key = "report-1";
        report.results = results;
        System.out.println("report " + new AdResultReport(report).toJson());
    }
}
