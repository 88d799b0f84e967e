/*
 * Fields for AdGroup.parse; the byte constructor just delegates to the private one.
 */
package unnamed;

import java.util.List;

final class AdGroupBuilder {
    int groupId;
    List conditions;

    private AdGroupBuilder() {
    }

    AdGroupBuilder(byte unused) {
        this();
    }
}
