/*
 * Parses a JSON group object into an id and an unmodifiable list of target conditions.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AdGroup {
    final int groupId;
    final List conditions;

    private AdGroup(AdGroupBuilder builder) {
        groupId = builder.groupId;
        if (builder.conditions == null) {
            conditions = Collections.unmodifiableList(Collections.emptyList());
        } else {
            conditions = Collections.unmodifiableList(new CopyOnWriteArrayList(builder.conditions));
        }
    }

    static final AdGroup parse(JSONObject json)
            throws JSONException {
        AdGroupBuilder builder = new AdGroupBuilder((byte) 0);
        // "id" is required: getInt throws JSONException when it is missing or not a number. "cns"
        // may be absent, and then the group has no conditions.
        builder.groupId = json.getInt("id");
        JSONArray conditionsArray = json.optJSONArray("cns");
        List conditions = new ArrayList();
        if (conditionsArray != null) {
            int count = conditionsArray.length();
            for (int i = 0; i < count; i++) {
                AdTargetCondition condition = AdTargetCondition.parse(conditionsArray.getJSONObject(i));
                // AdTargetCondition.parse returns null for unknown ad or campaign types, so those
                // entries are skipped and the rest keep their JSON order; for example, three
                // entries with one unknown give a two-element list.
                if (condition != null) {
                    conditions.add(condition);
                }
            }
        }
        builder.conditions = conditions;
        return new AdGroup(builder);
    }
}
