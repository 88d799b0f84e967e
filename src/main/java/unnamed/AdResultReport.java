/*
 * Holds a key and a snapshot of result entries and turns them into JSON of the form {"key",
 * "results": [{"id", "st", "ct"}]}.
 */
package unnamed;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdResultReport {
    private final String key;
    private final List results;

    final JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("key", key);
            JSONArray array = new JSONArray();
            Iterator iter = results.iterator();
            // Loops until the iterator is exhausted; an empty list yields an empty results array.
            do {
                if (!iter.hasNext()) {
                    break;
                }
                AdResultEntry entry = (AdResultEntry) iter.next();
                JSONObject entryJson = new JSONObject();
                entryJson.put("id", entry.advertisementId);
                // st and ct take the enums' numeric values; for example, INSTALLED becomes 1.
                entryJson.put("st", entry.installStatus.value);
                entryJson.put("ct", entry.campaignType.value);
                array.put(entryJson);
            } while (true);
            json.put("results", array);
            return json;
        } catch (Throwable thrown) {
            // sneakyThrow rethrows any caught throwable, including the checked JSONException,
            // unchanged and unwrapped, so toJson needs no throws clause.
            throw sneakyThrow(thrown);
        }
    }

    AdResultReport(AdResultReportBuilder builder) {
        key = builder.key;
        if (builder.results == null) {
            results = Collections.unmodifiableList(Collections.emptyList());
        } else {
            results = Collections.unmodifiableList(new CopyOnWriteArrayList(builder.results));
        }
    }

    /**
     * The unchecked cast to T lets a checked exception leave a method that declares only the type
     * variable.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable)
            throws T {
        throw (T) throwable;
    }
}
