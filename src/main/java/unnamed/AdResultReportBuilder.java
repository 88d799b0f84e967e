/*
 * Mutable key and entry list read by AdResultReport's constructor, which copies the list.
 */
package unnamed;

import java.util.List;

final class AdResultReportBuilder {
    String key;
    List results;
}
