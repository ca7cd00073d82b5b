/*
 * Runs battles through `Battle` and judges UnViolation and UnViolationBase from the ranked results
 * and the per-turn snapshots. The checks cover winning a duel and a melee, hit rate and radar
 * tracking, driving away from walls without firing, and painting when the paint switch is on.
 */
package vjik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import net.sf.robocode.battle.snapshot.RobotSnapshot;
import net.sf.robocode.robotpaint.Graphics2DSerialized;
import org.junit.Test;
import robocode.control.snapshot.BulletState;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;
import robocode.control.snapshot.RobotState;
import robocode.util.Utils;

public class UnViolationTest {

    @Test
    public void winsDuelByLeadAimedFire() throws Exception {
        Battle battle = Battle.run(3, false, "vjik.UnViolation*,sample.Walls");
        // Results are ranked, so the first entry must be the robot's.
        assertEquals("vjik.UnViolation*", battle.results[0].getTeamLeaderName());
        assertTrue(battle.results[0].getBulletDamage() > 0);
        // Each bullet appears in many turn snapshots, so ids are collected in sets to count each
        // shot once. A bullet counts as a hit if any snapshot shows it hitting.
        Set<Integer> shots = new HashSet<Integer>();
        Set<Integer> hits = new HashSet<Integer>();
        int duel = 0;
        int locked = 0;
        for (ITurnSnapshot turn : battle.turns) {
            for (IBulletSnapshot bullet : turn.getBullets()) {
                // Owner index 0 is the robot named first; explosion snapshots are not shots.
                if (bullet.getOwnerIndex() == 0 && !bullet.isExplosion()) {
                    shots.add(bullet.getBulletId());
                    if (bullet.getState() == BulletState.HIT_VICTIM) {
                        hits.add(bullet.getBulletId());
                    }
                }
            }
            IRobotSnapshot robot = turn.getRobots()[0];
            IRobotSnapshot enemy = turn.getRobots()[1];
            if (robot.getState() != RobotState.DEAD && enemy.getState() != RobotState.DEAD) {
                duel++;
                // `atan2(dx, dy)` measures clockwise from north, as Robocode headings do. An enemy
                // 100 due east gives atan2(100, 0) = π/2.
                double bearing = Math.atan2(enemy.getX() - robot.getX(), enemy.getY() - robot.getY());
                // Normalising keeps the difference in [-π, π). Bearing 0.1 against radar heading
                // 6.2 gives about 0.18, not -6.1.
                double radarOff = Utils.normalRelativeAngle(bearing - robot.getRadarHeading());
                // The radar counts as locked within 45° either side of the enemy.
                locked += (Math.abs(radarOff) < Math.PI / 4) ? 1 : 0;
            }
        }
        // More than 40% must hit: 50 shots need at least 21 hits.
        assertTrue(hits.size() + " of " + shots.size() + " shots hit", hits.size() > shots.size() * 0.4);
        assertTrue("radar on the enemy " + locked + " of " + duel + " turns", locked > duel * 0.8);
    }

    @Test
    public void winsMelee() throws Exception {
        Battle battle = Battle.run(3, false,
                "vjik.UnViolation*,sample.SpinBot,sample.Walls,sample.Crazy,sample.Fire,sample.RamFire");
        assertEquals("vjik.UnViolation*", battle.results[0].getTeamLeaderName());
    }

    @Test
    public void baseDrivesAwayFromWallsAndNeverFires() throws Exception {
        Battle battle = Battle.run(3, false, "vjik.UnViolationBase*,sample.SpinBot");
        int alive = 0;
        int moving = 0;
        int atWall = 0;
        for (ITurnSnapshot turn : battle.turns) {
            for (IBulletSnapshot bullet : turn.getBullets()) {
                // Any real bullet owned by index 0 fails the test at once.
                assertTrue("UnViolationBase fired", bullet.getOwnerIndex() != 0 || bullet.isExplosion());
            }
            IRobotSnapshot base = turn.getRobots()[0];
            if (base.getState() != RobotState.DEAD) {
                alive++;
                moving += (base.getVelocity() != 0) ? 1 : 0;
                double x = base.getX();
                double y = base.getY();
                // The distance to the nearest wall is under 19, within a pixel of a 36-pixel
                // robot's centre resting against that wall.
                atWall += (Math.min(Math.min(x, Battle.WIDTH - x), Math.min(y, Battle.HEIGHT - y)) < 19) ? 1 : 0;
            }
        }
        assertTrue(moving + " of " + alive + " turns moving", moving > alive * 0.8);
        assertTrue(atWall + " of " + alive + " turns at a wall", atWall < alive * 0.1);
    }

    @Test
    public void paintsImpactPointAndLinesToShotsWhenPaintIsOn() throws Exception {
        Battle battle = Battle.run(1, true, "vjik.UnViolation*,sample.Walls");
        // The field with a margin around it, as the impact point may be predicted beyond a wall
        int width = 3 * Battle.WIDTH;
        int height = 3 * Battle.HEIGHT;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2DSerialized painting = new Graphics2DSerialized(); // as Robocode's battle view replays it
        painting.setPaintingEnabled(true);
        int painted = 0;
        int seen = 0;
        // Every tenth turn is sampled; `seen` counts the samples alongside `i`.
        for (int i = 0; i < battle.turns.size(); i += 10, seen++) {
            ITurnSnapshot turn = battle.turns.get(i);
            Graphics2D g = image.createGraphics();
            g.translate(Battle.WIDTH, Battle.HEIGHT);
            painting.processTo(g, ((RobotSnapshot) turn.getRobots()[0]).getGraphicsCalls());
            // The predicted impact point in blue, the lines to the last shots in red
            boolean blue = false;
            boolean red = false;
            // Only exact colour matches count, and only which colours are present is checked, so
            // the image's orientation does not matter.
            for (int pixel : image.getRGB(0, 0, width, height, null, 0, width)) {
                blue |= pixel == Color.blue.getRGB();
                red |= pixel == Color.red.getRGB();
            }
            painted += (blue && red) ? 1 : 0;
            // Clearing in translated coordinates wipes the whole image, so the next sample shows
            // only its own turn's painting.
            g.clearRect(-Battle.WIDTH, -Battle.HEIGHT, width, height);
        }
        // Integer division makes this "more than half": with 7 samples, `seen / 2` is 3, so at
        // least 4 must be painted.
        assertTrue(painted + " of " + seen + " turns painted", painted > seen / 2);
    }
}
