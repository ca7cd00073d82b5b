/*
 * Two turn sides, chosen when steering away from walls or a nearby enemy.
 */
package vjik;

enum Direction {
    RIGHT, LEFT
}
