package vjik;

import robocode.ScannedRobotEvent;
import robocode.util.Utils;

/**
 * Snapshot of one opponent from its last scan, advanced between scans by updateTgt. Angles are
 * radians in robocode style: 0 points to positive y and grows clockwise. hdg is the absolute
 * bearing from us to the target; crs is the target's own heading.
 */
public class EnemyData {
    private String name;
    private double energy;
    private double x;
    private double y;
    private double vel;
    private double crs;
    private double hdg;
    private double brg;
    private double dist;
    private double closure;
    private long scanTime;

    public String getName() {
        return name;
    }

    public double getEnergy() {
        return energy;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getVel() {
        return vel;
    }

    public double getHdg() {
        return hdg;
    }

    public double getBrg() {
        return brg;
    }

    public double getCrs() {
        return crs;
    }

    public double getDist() {
        return dist;
    }

    public double getClosure() {
        return closure;
    }

    public long getScanTime() {
        return scanTime;
    }

    /*
     * Делаем проверку только по имени.
     * Зато в коллекции никогда не будет несколько записей об одном противнике
    */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        final EnemyData other = (EnemyData) o;
        // Пишем свой вариант проверки
        if ((name == null) ? (other.name != null) : !name.equals(other.name)) {
            return false;
        }
        return true;
    }

    /**
     * Must agree with equals, which compares names only, so one opponent maps to one set entry.
     */
    @Override
    public int hashCode() {
        // Воспользовались уже существующим хэш-кодом строки
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name + " energy: " + energy + " dist: " + dist;
    }

    /**
     * Unscanned record: x, y and scanTime of -1 mark it, and name stays null.
     */
    public EnemyData() {
        x = -1;
        y = -1;
        vel = 0;
        hdg = 0;
        brg = 0;
        crs = 0;
        dist = 0;
        scanTime = -1;
    }

    public EnemyData(ScannedRobotEvent data, double x0, double y0, double myHeading) {
        name = data.getName();
        energy = data.getEnergy();
        vel = data.getVelocity();
        crs = data.getHeadingRadians();
        dist = data.getDistance();
        brg = data.getBearingRadians();
        /*
         * Сохраняем курс цели на момент сканирования. Соответственно, бездоказательно полагаем,
         * что цель не корректировала свое движение до очередного сканирования.
         */
        hdg = Utils.normalAbsoluteAngle(myHeading + brg);
        // Closure is the part of the target's velocity along the line toward us. Example: vel 8
        // heading straight at us (crs - hdg = pi) gives +8, and heading straight away gives -8.
        closure = -1 * vel * Math.cos(Utils.normalRelativeAngle(crs - hdg));
        // x uses sin and y uses cos because headings count clockwise from north.
        x = x0 + dist * Math.sin(hdg);
        y = y0 + dist * Math.cos(hdg);
        scanTime = data.getTime();
    }

    /**
     * Same computation as the scan constructor, done on the object the set already holds, so
     * references such as lockEnemy keep pointing at live data.
     */
    public void importTgt(ScannedRobotEvent data, double x0, double y0, double myHeading) {
        name = data.getName();
        energy = data.getEnergy();
        vel = data.getVelocity();
        crs = data.getHeadingRadians();
        dist = data.getDistance();
        brg = data.getBearingRadians();
        /*
         * Сохраняем курс цели на момент сканирования. Соответственно, бездоказательно полагаем,
         * что цель не корректировала свое движение до очередного сканирования.
         */
        hdg = Utils.normalAbsoluteAngle(myHeading + brg);
        closure = -1 * vel * Math.cos(Utils.normalRelativeAngle(crs - hdg));
        x = x0 + dist * Math.sin(hdg);
        y = y0 + dist * Math.cos(hdg);
        scanTime = data.getTime();
    }

    /**
     * Each call moves the estimate by one turn of travel whatever the gap since the scan, so it
     * stays in step only when called once per turn.
     */
    public void updateTgt(double x0, double y0, double myHeading, long time) {
        if ((time - scanTime) == 0) {
            // Данные получены в этот же ход, пересчитывать нечего
            return;
        }
        // Продвигаем цель на один ход по ее последнему известному курсу
        x = x + vel * Math.sin(crs);
        y = y + vel * Math.cos(crs);
        // atan only covers -pi/2..pi/2, so adding pi when the target is below us covers the other
        // half-plane. Example: a target straight below gives atan(0) = 0, then pi.
        hdg = Math.atan((x - x0) / (y - y0));
        if (y0 > y) {
            hdg += Math.PI;
        }
        brg = Utils.normalRelativeAngle(hdg - myHeading);
        dist = Math.hypot(x - x0, y - y0);
    }
}
