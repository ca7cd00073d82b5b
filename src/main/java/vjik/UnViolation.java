package vjik;

import java.awt.Color;
import java.awt.Graphics2D;

import robocode.Rules;
import robocode.util.Utils;

/**
 * Full robot: adds target choice, firepower and firing on top of the base radar and movement loop.
 */
public class UnViolation
        extends UnViolationBase {

    private static final Color COLOR = Color.lightGray;
    /**
     * Ring of five aim points stored as x,y pairs. lastBullet is the next x slot and is always
     * even: 0, 2, 4, 6 or 8.
     */
    private Double[] paintBullets;
    private int lastBullet;

    public UnViolation() {
        paintBullets = new Double[10];
        lastBullet = 0;
    }

    @Override
    public void run() {
        double firePower = 1;
        long fireTime = 0;
        super.init();
        setAllColors(COLOR);

        // Slots start as null, and zeroing them keeps intValue in onPaint from hitting null.
        for (int i = 0; i < 10; i++) {
            paintBullets[i] = 0.0;
        }

        while (true) {
            firing = false;

            /*
             * Если кол-во противников изменилось и с нами дерется всего один бот,
             * переводим методы класса в дуэль-режим
             */
            if ((combatMode != CombatMode.DUEL) && (getOthers() == 1)) {
                combatMode = CombatMode.DUEL;
            }

            // Работаем радаром
            super.doRadar(lockEnemy);

            // Красим пушку в красный, если радар держит цель
            if (tgtLock) {
                setGunColor(Color.red);
            }

            // Работаем двигателем
            super.doMove();

            // Если с нами никто не поддерживает связь, на прицеле держим ближайшую цель
            if ((lockEnemy == null) && (nearEnemy != null) && (getGunHeat() < 0.5)) {
                lockEnemy = nearEnemy;
            }

            // Собственно, производим поворот и стрельбу
            if ((lockEnemy != null) && (tgtLock)) {
                long curTime = getTime();
                // Если настал запланированный ход выстрела и пушка уже наведена, стреляем
                if (((fireTime) == curTime) && (getGunTurnRemaining() == 0.0)) {
                    setFire(firePower);
                    firing = true;
                    setGunColor(COLOR);
                }

                // Выбираем мощность следующего выстрела
                firePower = 1;
                // Heavier shots are used when the estimated flight time, distance over (closure +
                // bullet speed), is short. Example: dist 200, closure 0 and power-2 speed 14 give
                // about 14.3 turns, under 15, so power is 2. 200 / 11 ≈ 18.2 is not under 10, so
                // it is not 3.
                if ((lockEnemy.getDist() / (lockEnemy.getClosure() + Rules.getBulletSpeed(2))) < 15) {
                    firePower = 2;

                    if ((lockEnemy.getDist() / (lockEnemy.getClosure() + Rules.getBulletSpeed(3))) < 10) {
                        firePower = 3;
                    }
                }

                double aimGunHeading = aimGun(lockEnemy, Rules.getBulletSpeed(firePower));
                // Gun heading minus aim, applied as a left turn, so a positive value means the aim
                // lies counter-clockwise of the gun.
                double gunTurn = Utils.normalRelativeAngle(getGunHeadingRadians() - aimGunHeading);

                if (insideField(impactX0, impactY0, 20)) {
                    // Если точка попадания в пределах поля, наводим пушку и планируем выстрел на следующий ход
                    setTurnGunLeftRadians(gunTurn);
                    if ((firing == false) && (getGunHeat() < 0.1)) {
                        // Scheduling the shot for the next turn lets this turn's gun rotation
                        // complete first.
                        fireTime = curTime + 1;
                    }
                }
            }

            // В потасовке после выстрела сбрасываем цель
            if ((firing == true) && (combatMode != CombatMode.DUEL)) {
                lockEnemy = null;
                tgtLock = false;
            }

            execute();
        }
    }

    @Override  /** Отображаем все, что происходит в бою */
    public void onPaint(Graphics2D g) {
        g.setColor(Color.blue);
        g.drawOval((int) impactX0 - 10, (int) impactY0 - 10, 20, 20);
        // Clearing firing here records each shot in the ring only once.
        if (firing == true) {
            paintBullets[lastBullet] = impactX0;
            paintBullets[lastBullet + 1] = impactY0;
            lastBullet += 2;
            if (lastBullet > 9) {
                lastBullet = 0;
            }
            firing = false;
        }
        g.setColor(Color.red);
        // Steps by two: the ++i inside the call reads the y of each pair.
        for (int i = 0; i < 10; i++) {
            g.drawLine((int) this.getX(), (int) this.getY(),
                    paintBullets[i].intValue(), paintBullets[++i].intValue());
        }
    }
}
