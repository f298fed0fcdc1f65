/*
 * Holds row and column counts and a file name, which starts as a non-null string rather than null.
 */
package obbevio.jvmap;

public class TilesInfo {
    int rows, columns;

    TilesInfo() {}

    String filename = new String( "" );
}
