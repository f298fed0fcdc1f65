/*
 * Declares an empty class with no fields or methods, so it holds no state.
 */
package obbevio.jvmap;

class JVFrame$1 {
}
