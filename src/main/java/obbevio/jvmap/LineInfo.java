/*
 * Plain field holder for a line, with an id and a title but no behavior.
 */
package obbevio.jvmap;

class LineInfo {
    int x0, y0, x1, y1, id, t;
    String c, title;
}
