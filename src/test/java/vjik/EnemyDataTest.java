/*
 * Checks `EnemyData` on hand-built `ScannedRobotEvent`s. One test covers placing a scanned enemy
 * from our position, heading and its bearing, then projecting it one turn along its course. The
 * other checks that entries with the same name count as equal.
 */
package vjik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import robocode.ScannedRobotEvent;

public class EnemyDataTest {

    private static final double EPS = 1e-9;

    @Test
    public void placesScannedEnemyAndAdvancesItOneTurnAlongItsCourse() {
        // We stand at (100, 100) heading east; the enemy is 200 away on our left, heading east at 8
        EnemyData enemy = new EnemyData(new ScannedRobotEvent("a", 100, -Math.PI / 2, 200, Math.PI / 2, 8, false),
                100, 100, Math.PI / 2);
        assertEquals(100, enemy.getX(), EPS);
        assertEquals(300, enemy.getY(), EPS);
        assertEquals(0, enemy.getHdg(), EPS);

        // Scanned this turn: nothing to advance
        enemy.updateTgt(100, 100, Math.PI / 2, enemy.getScanTime());
        assertEquals(100, enemy.getX(), EPS);

        // One turn after the scan at velocity 8 eastward, x goes from 100 to 108 while y stays
        // 300.
        enemy.updateTgt(100, 100, Math.PI / 2, enemy.getScanTime() + 1);
        assertEquals(108, enemy.getX(), EPS);
        assertEquals(300, enemy.getY(), EPS);
        // From (100, 100) the enemy is now 8 east and 200 north, so its distance is hypot(8, 200)
        // ≈ 200.16.
        assertEquals(Math.hypot(8, 200), enemy.getDist(), EPS);
        // The absolute bearing atan(8/200) from north, minus our heading of π/2, gives a relative
        // bearing of about -1.53.
        assertEquals(Math.atan(8.0 / 200) - Math.PI / 2, enemy.getBrg(), EPS);
    }

    @Test
    public void isOneEntryPerName() {
        EnemyData first = new EnemyData(new ScannedRobotEvent("a", 100, 0, 200, 0, 8, false), 100, 100, 0);
        EnemyData again = new EnemyData(new ScannedRobotEvent("a", 50, 1, 300, 2, -8, false), 400, 300, 1);
        Set<EnemyData> enemies = new HashSet<EnemyData>();
        enemies.add(first);
        // Every value except the name differs, yet the set rejects the second entry, so equality
        // and hash code go by name.
        assertFalse(enemies.add(again));
        assertNotEquals(first, new EnemyData(new ScannedRobotEvent("b", 100, 0, 200, 0, 8, false), 100, 100, 0));
    }
}
