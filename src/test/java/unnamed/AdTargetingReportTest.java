/*
 * Checks that ad targeting groups are read from compact JSON and that install-result reports are
 * written back as JSON. A group holds an id and a condition list under cns, each condition with
 * the keys oat, ct and nm. A report holds a key and one entry per ad with id, st and ct.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** F4: targeting groups read from JSON, the result report written as JSON. */
public class AdTargetingReportTest {
    @Test
    public void groupKeepsOnlyConditionsWithKnownCodes() throws Exception {
        // Of four conditions, two are kept in their order. Judging by the asserts, oat 3 maps to
        // HOUSE, oat 1 to NORMAL and ct 1 to INSTALL. The unknown oat 9 and the ct 0 entry are
        // dropped, and the unknown one is dropped without needing an nm.
        AdGroup group = AdGroup.parse(new JSONObject("{\"id\":7,\"cns\":["
                + "{\"oat\":3,\"ct\":1,\"nm\":\"com.example.clock\"},"
                + "{\"oat\":9,\"ct\":1},"           // unknown ad type, no name needed
                + "{\"oat\":1,\"ct\":0,\"nm\":\"x\"}," // campaign NONE
                + "{\"oat\":1,\"ct\":2,\"nm\":\"com.example.game\"}]}"));
        assertEquals(7, group.groupId);
        assertEquals(2, group.conditions.size());
        AdTargetCondition first = (AdTargetCondition) group.conditions.get(0);
        assertEquals(AdType.HOUSE, first.adType);
        assertEquals(CampaignType.INSTALL, first.campaignType);
        assertEquals("com.example.clock", first.name);
        assertEquals(AdType.NORMAL, ((AdTargetCondition) group.conditions.get(1)).adType);

        // A group without cns has no conditions. A missing id throws, and so does a kept condition
        // that lacks nm.
        assertEquals(0, AdGroup.parse(new JSONObject("{\"id\":8}")).conditions.size());
        assertThrows(JSONException.class, () -> AdGroup.parse(new JSONObject("{\"cns\":[]}")));
        assertThrows(JSONException.class, () -> AdGroup.parse(new JSONObject("{\"id\":9,\"cns\":[{\"oat\":2,\"ct\":1}]}")));
    }

    private static AdResultEntry entry(int id, InstallStatus status, CampaignType type) {
        AdResultEntryBuilder builder = new AdResultEntryBuilder();
        builder.advertisementId = id;
        builder.installStatus = status;
        builder.campaignType = type;
        return new AdResultEntry(builder);
    }

    @Test
    public void reportWritesKeyAndOneResultPerAd() {
        AdResultReportBuilder builder = new AdResultReportBuilder();
        builder.key = "k1";
        builder.results = Arrays.asList(entry(11, InstallStatus.INSTALLED, CampaignType.INSTALL),
                entry(3, InstallStatus.NOT_INSTALLED, CampaignType.CLICK));
        // Enums are written as codes: INSTALLED 1, NOT_INSTALLED 0, INSTALL 1 and CLICK 2.
        assertEquals("{\"key\":\"k1\",\"results\":[{\"id\":11,\"st\":1,\"ct\":1},{\"id\":3,\"st\":0,\"ct\":2}]}",
                new AdResultReport(builder).toJson().toString());

        // A null result list is written as an empty array, but an entry with a null status makes
        // toJson throw.
        builder.results = null;
        assertEquals("{\"key\":\"k1\",\"results\":[]}", new AdResultReport(builder).toJson().toString());
        builder.results = Arrays.asList(entry(1, null, CampaignType.CLICK));
        assertThrows(NullPointerException.class, () -> new AdResultReport(builder).toJson());
    }
}
