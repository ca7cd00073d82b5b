/*
 * The four battlefield edges, ranked by distance when movement code steers away from walls.
 */
package vjik;

enum Wall {
    TOP, RIGHT, BOTTOM, LEFT
}
