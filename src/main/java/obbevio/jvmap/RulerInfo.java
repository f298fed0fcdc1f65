/*
 * Plain field holder for a ruler with an id and a units string, without behavior.
 */
package obbevio.jvmap;

class RulerInfo {
    int x,y,id;
    String units;
}
