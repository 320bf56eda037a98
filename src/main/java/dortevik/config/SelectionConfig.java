/*
 * Holds a mutable static upper limit on selections, starting at 10.
 */
package dortevik.config;

public class SelectionConfig {
    public static int maxSelection = 10;

}
