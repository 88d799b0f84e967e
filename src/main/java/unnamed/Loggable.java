/*
 * Lets an object supply a log tag and its log contents.
 */
package unnamed;

public interface Loggable {
    String getLogTag();
    String getLogContents();
}
