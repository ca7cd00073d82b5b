package vjik;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import robocode.AdvancedRobot;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

/**
 * Base robot: radar control, random wandering with wall and collision avoidance, the enemy list
 * and the aiming math.
 */
public class UnViolationBase extends AdvancedRobot {

    static final double CHANCE_TO_TURN = 0.05;
    static final double TURN_AMOUNT = Math.PI / 5;
    CombatMode combatMode;
    EnemyData nearEnemy;
    EnemyData lockEnemy;
    Set<EnemyData> enemySet;
    boolean turnFlag; // Переменная, указывающая выполняем ли мы сейчас поворот
    boolean tgtLock; // Переменная, указывающая находится ли радар на связи с целью

    /*
     * Переменные, хранящие информацию о производимом выстреле
     * firing - переменная, сигнализиующая о том, производили ли мы выстрел (для связи между методами)
     * impactX0 - координата х предполагаемой точки попадания
     * impactY0 - координата y предполагаемой точки попадания
    */
    boolean firing;
    double impactX0;
    double impactY0;

    void init() {

        // Sized for every opponent plus one with load factor 1, so the set holds all of them
        // without rehashing.
        enemySet = new HashSet<EnemyData>(1 + this.getOthers(), 1.0f);

        lockEnemy = null;
        combatMode = CombatMode.MELEE;
        // Если в живых остался всего один, переводим методы класса в дуэль-режим
        if (this.getOthers() == 1) {
            combatMode = CombatMode.DUEL;
        }

        // The gun turns independently of the body and the radar of the gun, so body turns do not
        // spoil the aim and gun turns do not spoil the radar lock.
        setAdjustGunForRobotTurn(true);
        setAdjustRadarForGunTurn(true);

        // Инициализируем начальные значения переменных
        turnFlag = false;
    }

    // Метод, задающий поведение радара
    protected void doRadar(EnemyData target) {

        double radarHeading = getRadarHeadingRadians(); // текущее направление радара

        // Если нет цели включаем радар на режим поиска
        if ((target == null) || ((getGunHeat() > 1) && (combatMode != CombatMode.DUEL))) {
            // A full circle starts only when the previous sweep has ended, so the sweep is not
            // restarted every turn.
            if (getRadarTurnRemainingRadians() == 0) {
                setTurnRadarRightRadians(2 * Math.PI);
            }
            return;
        }

        // Если цели есть, все же работаем пока что с одной, остальные цели игнорируем
        if (target != null) {
            setTurnRadarRightRadians(0);
            // Метод minRightRadians() вернет угол, на который нужно повернуть вправо
            double delta = minRightRadians(radarHeading, target.getHdg());

            /*
             * Поворачиваем радар на цель с запасом в 22.5 градуса,
             * но не более чем на 45 градусов за ход
            */
            if (delta > 0) {
                // Overshoot the target by pi/8 so the scan arc crosses it even if it moved, capped
                // at pi/4 per turn. Example: delta 0.2 becomes about 0.59, and delta 1.0 becomes
                // 0.785. A delta of exactly 0 takes the negative branch and becomes -pi/8.
                if (delta < Math.PI / 8) {
                    delta += Math.PI / 8;
                } else {
                    delta = Math.PI / 4;
                }
            } else {
                if (delta > -1 * Math.PI / 8) {
                    delta -= Math.PI / 8;
                } else {
                    delta = -1 * Math.PI / 4;
                }
            }

            setTurnRadarRightRadians(delta);
            // tgtLock is set whenever the radar is aimed at a target, without waiting for a new
            // scan.
            tgtLock = true;
        }
    }

    // Метод, задающий движение
    protected void doMove(double ahead) {

        // Если не сдаем назад, продолжаем ехать вперед
        if (getDistanceRemaining() >= 0) {
            setAhead(ahead);
        }

        // Находим двух ближайших стен
        Wall wall1 = closestWall();
        Wall wall2 = secondClosestWall();

        // Находим самого близкого врага
        turnFlag = (Math.abs(getTurnRemainingRadians()) > 0);

        nearEnemy = null;
        if (!enemySet.isEmpty()) {
            for (Iterator<EnemyData> iter = enemySet.iterator(); iter.hasNext();) {
                EnemyData enemy = iter.next();
                enemy.updateTgt(getX(), getY(), getHeadingRadians(), getTime());

                if ((nearEnemy == null) || (enemy.getDist() < nearEnemy.getDist())) {
                    nearEnemy = enemy;
                }
                // Цели, о которых нет свежих данных дольше 16 ходов, удаляем из списка
                if ((getTime() - enemy.getScanTime()) > 16) {
                    // Removing through the iterator keeps the loop from throwing
                    // ConcurrentModificationException. The fields below are then cleared so they
                    // do not point at a dropped record.
                    iter.remove();
                    if (enemy == lockEnemy) {
                        lockEnemy = null;
                        tgtLock = false;
                    }
                    if (enemy == nearEnemy) {
                        nearEnemy = null;
                    }
                }
            }
        }

        // Проверяем, не рискуем ли мы столкнуться с ближайшей целью, начинаем уезжать
        if (this.findCollision(nearEnemy)) {
            Direction direction = this.collisionDir(nearEnemy);
            if (this.getVelocity() == 0.0) {
                // Backing off 100 leaves a negative remaining distance, which keeps the next
                // setAhead(ahead) from cancelling the retreat.
                setAhead(-100);
            }

            if (direction == Direction.RIGHT) {
                // 5 * maxTurn is more than one turn's rate, so the body keeps turning at full rate
                // for several turns.
                setTurnRightRadians(5 * maxTurn());
            } else {
                setTurnLeftRadians(5 * maxTurn());
            }
        }

        // Оцениваем запас расстояния до двух ближайших стен при повороте вправо и влево
        double dw1 = distWall(wall1);
        double dw2 = distWall(wall2);

        // The margin for each turning side is the distance to each of the two nearest walls minus
        // the room that turn needs, and the tighter wall decides. A -1 from distToClearWall (not
        // heading at that wall) adds 1 to the margin.
        double leftSide = Math.min(dw1 - distToClearWall(wall1, Direction.RIGHT),
                dw2 - distToClearWall(wall2, Direction.RIGHT));
        double rightSide = Math.min(dw1 - distToClearWall(wall1, Direction.LEFT),
                dw2 - distToClearWall(wall2, Direction.LEFT));

        // Определяем, грозит ли нам стена
        boolean isWallDangerous = Math.max(leftSide, rightSide) < 10;

        // При опасности от стены поворачиваем в сторону с большим запасом
        if (isWallDangerous) {
            turnFlag = false;

            // Turn in the direction whose margin is larger; rightSide was computed for LEFT. Ties
            // go RIGHT.
            Direction direction = (rightSide > leftSide) ? Direction.LEFT : Direction.RIGHT;

            if (direction == Direction.RIGHT) {
                setTurnRightRadians(5 * maxTurn());
            } else {
                setTurnLeftRadians(5 * maxTurn());
            }
        } else if (!turnFlag && (Math.random() < CHANCE_TO_TURN)) {
            // Если не грозит опасность, уклоняемся

            Direction direction = (Math.random() < 0.5)
                    ? Direction.LEFT : Direction.RIGHT;
            turnFlag = true;

            // Поворачиваем в случайном направлении на случайный угол
            if (direction == Direction.RIGHT) {
                // The random turn is between pi/5 and 2pi/5, that is 36 to 72 degrees.
                setTurnRightRadians(TURN_AMOUNT * (1 + Math.random()));
            } else {
                setTurnLeftRadians(TURN_AMOUNT * (1 + Math.random()));
            }
        }
    }

    // Если аргумент не был указан, считаем ahead = 1000
    protected void doMove() {
        doMove(1000);
    }

    /**
     * Loop with radar and movement only; UnViolation replaces it with one that also aims and
     * fires.
     */
    public void run() {
        this.init();

        while (true) {

            // Работаем радаром
            this.doRadar(lockEnemy);

            // Работаем двигателем
            this.doMove();

            execute();
        }
    }

    @Override
    // При обнаружении врага, обновляем сведения в соответствии с его номером в списке
    // Либо добавляем, либо обновляем запись в коллекции
    public void onScannedRobot(ScannedRobotEvent event) {

        // Built from our position at scan time. If the name is already in the set, add fails and
        // the existing record is refreshed in place, which keeps references to it valid.
        EnemyData enemy = new EnemyData(event, this.getX(), this.getY(), this.getHeadingRadians());
        if (!this.enemySet.add(enemy)) {
            for (Iterator<EnemyData> iter = enemySet.iterator(); iter.hasNext();) {
                EnemyData temp = iter.next();
                if (temp.equals(enemy)) {
                    temp.importTgt(event, this.getX(), this.getY(), this.getHeadingRadians());
                }
            }
        }
    }
    // Вспомогательные методы

    /*
     * Узнаем, угрожает ли нам столкновение впереди с данной целью
     * Идея: сперва отбрасываем все ситуации, когда цель сзади
     * Потом проверяем, близко ли цель и лежит ли она на нашем пути
    */
    private boolean findCollision(EnemyData enemy) {

        // Врага еще нет!
        if (enemy == null) {
            return false;
        }

        // Цель позади, колоться нам не грозит
        if (Math.abs(enemy.getBrg()) > Math.PI / 2) {
            return false;
        }

        // Цель ближе 100 и смещена вбок от нашего курса меньше чем на 80
        if ((enemy.getDist() < 100) && (Math.abs(enemy.getDist()
                * Math.sin(enemy.getBrg())) < 80)) {
            return true;
        }

        return false;
    }

    /**
     * Returns the side away from the target: a positive bearing (target on the right) gives LEFT.
     * Returns null without a target.
     */
    private Direction collisionDir(EnemyData enemy) {

        if (enemy == null) {
            return null;
        }

        if (enemy.getBrg() > 0) {
            return Direction.LEFT;
        } else {
            return Direction.RIGHT;
        }
    }

    /*
     * Считаем, насколько близко столкнемся с воображаемым краем поля в случае сохранения нашего курса
     * Работает на аналитической геометрии для прямой y = kx + b :)
     * Не работает с рассчетом расстояния до ботов :(
    */
    @Deprecated
    private double wallAheadDistance() {
        double x0 = getX();
        double y0 = getY();
        double heading = this.getHeadingRadians();

        // Within 80 of any edge this returns 1 instead of a distance.
        if ((x0 < 80) || (y0 < 80) || (this.getBattleFieldWidth() - x0 < 80)
                || (this.getBattleFieldHeight() - y0 < 80)) {
            return 1;
        }

        // One branch per heading quadrant. Each one tests which edge the course line meets first
        // and returns the path length to it.
        if ((heading) < (Math.PI / 2)) {
            double y1 = this.getBattleFieldHeight() - y0;
            if ((x0 + y1 * Math.tan((heading))) < this.getBattleFieldWidth()) {
                return (y1 / Math.cos((heading)));
            } else {
                return (this.getBattleFieldWidth() - x0)
                        / Math.sin(heading);
            }
        } else if (heading < (Math.PI)) {
            double x1 = this.getBattleFieldWidth() - x0;
            if ((y0 - x1 * Math.tan(heading - (Math.PI / 2))) > 0) {
                return x1 / Math.cos(heading - (Math.PI / 2));
            } else {
                return y0 / Math.sin(heading - (Math.PI / 2));
            }
        } else if (heading < (Math.PI * 3 / 2)) {
            double y1 = y0;
            if ((x0 - y1 * Math.tan(heading - Math.PI)) > 0) {
                return y1 / Math.cos(heading - Math.PI);
            } else {
                return x0 / Math.sin(heading - Math.PI);
            }
        } else {
            double x1 = x0;
            if ((y0 + x1 * Math.tan(heading - (Math.PI * 3 / 2))) < this.getBattleFieldHeight()) {
                return x1 / Math.cos(heading - (Math.PI * 3 / 2));
            } else {
                return (this.getBattleFieldHeight() - y0)
                        / Math.sin(heading - (Math.PI * 3 / 2));
            }
        }
    }

    // Находим две ближайшие к нам стены
    private Wall closestWall() {
        double x0 = this.getX();
        double y0 = this.getY();
        double right = this.getBattleFieldWidth() - x0;
        double top = this.getBattleFieldHeight() - y0;

        // Ties fall through to BOTTOM or LEFT, because TOP and RIGHT need a strict minimum.
        if ((top < y0) && (top < x0) && (top < right)) {
            return Wall.TOP;
        } else if ((right < y0) && (right < x0) && (right < top)) {
            return Wall.RIGHT;
        } else if ((y0 < x0)) {
            return Wall.BOTTOM;
        } else {
            return Wall.LEFT;
        }
    }

    private Wall secondClosestWall() {
        double x0 = this.getX();
        double y0 = this.getY();

        // The second wall is the nearer of the two that run at right angles to the closest one.
        switch (this.closestWall()) {
            case BOTTOM:
            case TOP:
                if (x0 < (this.getBattleFieldWidth() - x0)) {
                    return Wall.LEFT;
                } else {
                    return Wall.RIGHT;
                }
            default:
                if (y0 > (this.getBattleFieldHeight() - y0)) {
                    return Wall.TOP;
                } else {
                    return Wall.BOTTOM;
                }
        }
    }

    // Расстояние до стены (вычисляем без учета угла движения, только по координатам)
    private double distWall(Wall wall) {
        switch (wall) {
            case TOP:
                // 18 is half of the 36-unit robot body, so 0 means the hull touches the wall.
                return this.getBattleFieldHeight() - getY() - 18;
            case BOTTOM:
                return getY() - 18;
            case RIGHT:
                return this.getBattleFieldWidth() - getX() - 18;
            case LEFT:
                return getX() - 18;
        }
        return -1;
    }

    /*
     * Находим минимальное расстояние, на которое можно приблизиться к стене
     * Эта функция учитывает радиус, с которым мы сможем сворачивать
     * Или в право или в лево
    */
    private double distToClearWall(Wall wall, Direction direction) {

        // Сперва находим кратчайший угол между нашим курсом и стеной
        double heading = this.getHeadingRadians();
        double angle;

        // angle is in 0..pi when the course points toward this wall or runs along it. Example for
        // TOP: heading 0 gives pi/2, east gives 0, west gives pi, and south gives 3pi/2, which is
        // rejected.
        switch (wall) {
            case TOP:
                angle = Utils.normalAbsoluteAngle((Math.PI / 2) - heading);
                break;
            case BOTTOM:
                angle = Utils.normalAbsoluteAngle((Math.PI * 3 / 2) - heading);
                break;
            case RIGHT:
                angle = Utils.normalAbsoluteAngle(Math.PI - heading);
                break;
            case LEFT:
                angle = Utils.normalAbsoluteAngle(Math.PI * 2 - heading);
                break;
            default:
                return -1;
        }

        /*
         * Теперь находим наименьшее расстояние до стены воспользовавшись
         * полученным нами углом
        */
        if (angle > Math.PI) {
            return -1; // движемся не к стене
        }

        if ((direction) == Direction.LEFT) {
            angle = Math.PI - angle;
        }
        // r(1 - cos(angle)) is how far the turning circle reaches toward the wall. Heading
        // straight at it gives one full radius; at speed 8 that is about 114.6.
        return (this.turnRadius() * (1 - Math.cos(angle)));
    }

    /*
     * Находим угол, на который нужно повернуть пушку в соответствии с текущей ситуацией на поле
     *      Формула для нахождения координат цели в следующий момент времени:
     * x = x + velocity * time * sin(crs)
     * y = y + velocity * time * cos(crs)
     *      Формула для нахождения координат пули в следующий момент времени:
     * bullet_x = bullet_x + bullet_speed * sin(x1, y1, bullet_x, bullet_y)
     * bullet_y = bullet_y + bullet_speed * cos(x1, y1, bullet_x, bullet_y)
     *      После проведения некоторых тождественных преобразований получаем уравнение
     *      решение которого отвечает на стоящий перед нами вопрос:
     * (power^2 - velocity^2) * time^2 + 2 * time * D * velocity * cos(b) - D^2 = 0, где 
     * time - время полета пули
     * D - дистанция до противника
     * b - угол между направлением на цель и курсом цели
     * power - скорость нашей пули
     * Это и решим
     *
     * @param power Скорость нашей пули
     * @return Угол, на который нам нужно повернуть пушку
     */
    protected double aimGun(EnemyData enemy, double power) {

        // Упреждаем положение нас и цели на один ход вперед
        int i = 1;

        // Просторечие - "A"
        double x001 = this.getX() + i * this.getVelocity() * Math.sin(this.getHeadingRadians());
        double y001 = this.getY() + i * this.getVelocity() * Math.cos(this.getHeadingRadians());

        // Просторечие - "B"
        double x002 = enemy.getX() + i * enemy.getVel() * Math.sin(enemy.getCrs());
        double y002 = enemy.getY() + i * enemy.getVel() * Math.cos(enemy.getCrs());

        /*
         * Нам нужно найти следующие данные: b, D, time
         * Направление на цель считаем через Math.atan с поправкой на полуплоскость
        */
        double b0 = Math.atan((x002 - x001) / (y002 - y001));
        if (y001 > y002) {
            b0 = b0 + Math.PI;
        }

        double D = Math.hypot(x002 - x001, y002 - y001);
        double b1 = Utils.normalRelativeAngle(b0 - enemy.getCrs());

        // Записываем исходные данные для функции
        final double a = (power * power - enemy.getVel() * enemy.getVel());
        final double b = (2 * D * enemy.getVel() * Math.cos(b1));
        // With a > 0 and D > 0, the discriminant b^2 + 4aD^2 is positive and the roots have
        // opposite signs.
        final double c = -1 * D * D;

        // Решаем квадратное уравнения
        Double[] q = this.solveQdr(a, b, b * b - (4 * a * c));

        // Если цель уходит от нас, берем меньший по модулю корень, иначе больший
        double t = 1;
        if (Math.abs(b1) > (Math.PI / 2)) {
            t = t + Math.min(Math.abs(q[0]), Math.abs(q[1]));
        } else {
            t = t + Math.max(Math.abs(q[0]), Math.abs(q[1]));
        }

        // Оцениваем смещение цели относительно нас к моменту попадания
        double dx = D * Math.sin(b0) + t * enemy.getVel() * Math.sin(enemy.getCrs());
        double dy = D * Math.cos(b0) + t * enemy.getVel() * Math.cos(enemy.getCrs());

        // dy < 0 moves the result into the lower half-plane. The value is an absolute gun heading.
        double b2 = Math.atan(dx / dy);
        if (dy < 0) {
            b2 = b2 + Math.PI;
        }

        // Записываем место, куда собираемся выстрелить
        if (firing == false) {
            impactX0 = dx + x001;
            impactY0 = dy + y001;
        }

        return b2;
    }

    // Максимальная скорость поворота корпуса за ход (в радианах)
    protected double maxTurn() {
        // 10 - 0.75 * v degrees per turn, converted to radians. Example: v = 8 gives 4 degrees,
        // about 0.0698.
        return (10 - 0.75 * getVelocity()) / 180 * Math.PI;
    }

    // Наше текущее значения радиуса поворота
    protected double turnRadius() {
        // Radius = speed / turn per turn. Example: 8 / 0.0698 ≈ 114.6. It is 0 at rest and
        // negative when reversing.
        return getVelocity() / this.maxTurn();
    }

    // Минимальное значение на которое нужно повернуть
    protected double minRightRadians(double start, double finish) {
        // Result is in [-pi, pi); positive means turn right.
        return Utils.normalRelativeAngle(finish - start);
    }

    // Проверяем, лежит ли точка в пределах поля с заданным запасом
    protected boolean insideField(double x, double y, double freeSurface) {
        // The bounds are strict, so a point exactly freeSurface outside counts as outside.
        if ((x > (-1) * freeSurface) && (x < this.getBattleFieldWidth() + freeSurface)
                && (y > (-1) * freeSurface) && (y < this.getBattleFieldHeight() + freeSurface)) {
            return true;
        }
        return false;
    }

    // Решение квадратного уравнения
    protected Double[] solveQdr(double a, double b, double dln) {
        Double[] q = new Double[2];
        q[0] = (-1 * b + Math.sqrt(dln)) / (2 * a);
        q[1] = (-1 * b - Math.sqrt(dln)) / (2 * a);
        return q;
    }
}
