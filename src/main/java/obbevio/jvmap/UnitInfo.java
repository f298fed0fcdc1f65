/*
 * Plain field holder for a unit's ordinal, top and left, map, index, facing, owner number and
 * comment.
 */
package obbevio.jvmap;

class UnitInfo {
    int ordinal;
    int top, left;
    int map, index;
    float facing;
    int owner;
    String comment;
}
