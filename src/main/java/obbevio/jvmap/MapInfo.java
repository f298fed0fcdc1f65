/*
 * Plain field holder for a map's number, width, height, file name and title, without methods.
 */
package obbevio.jvmap;

class MapInfo {
    int number, x0, y0, width, height;
    String filename, title;
}
