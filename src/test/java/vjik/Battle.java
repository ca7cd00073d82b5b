/*
 * Runs one Robocode battle through the control API and collects what the tests inspect afterwards.
 * `run` prepares the engine home, registers a fresh `Battle` as the engine's listener, runs the
 * battle to its end, closes the engine and checks the collected console output. While the battle
 * runs, the listener callbacks fill `turns` and `output` turn by turn, and `results` at
 * completion. These fields are therefore complete only once `run` has returned.
 */
package vjik;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.sf.robocode.battle.IBattleManager;
import net.sf.robocode.core.Container;
import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.BattleStartedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;

/**
 * One battle in Debian's Robocode, with target/classes as its development path and the sample robots beside,
 * as robocode.sh starts it. Holds the results, ranked, and every turn's snapshot.
 */
class Battle extends BattleAdaptor {

    static final int WIDTH = 800;
    static final int HEIGHT = 600;
    /**
     * Relative to the working directory, and kept between runs, because `prepareHome` only writes
     * the parts that are missing.
     */
    private static final File HOME = new File("target/robocode");

    /**
     * Null until `onBattleCompleted` runs; ranked, so index 0 is the winner.
     */
    BattleResults[] results;
    final List<ITurnSnapshot> turns = new ArrayList<ITurnSnapshot>();
    private final StringBuilder output = new StringBuilder();
    private final boolean paintFirst;

    private Battle(boolean paintFirst) {
        this.paintFirst = paintFirst;
    }

    /** Runs the robots (the first with its painting on, if asked) and checks that vjik's robots raised nothing. */
    static Battle run(int rounds, boolean paintFirst, String robots) throws IOException {
        // The home is filled before the engine is built on it.
        prepareHome();
        Battle battle = new Battle(paintFirst);
        RobocodeEngine engine = new RobocodeEngine(HOME);
        engine.addBattleListener(battle);
        // The `true` makes `runBattle` wait until the battle is over, so every callback has fired
        // before the engine is closed. Names are comma-separated and may end in `*`; the tests
        // read index 0 of each turn's robots as the first name given here.
        engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(WIDTH, HEIGHT),
                engine.getLocalRepository(robots)), true);
        engine.close();
        // `(?s)` lets `.` cross line breaks, so the word is found anywhere in multi-line output,
        // e.g. "java.lang.NullPointerException\n\tat ...". The full output is the failure message.
        assertFalse(battle.output.toString(), battle.output.toString().matches("(?s).*(Exception|Error).*"));
        return battle;
    }

    private static void prepareHome() throws IOException {
        File properties = new File(HOME, "config/robocode.properties");
        // An existing properties file is left untouched.
        if (!properties.exists()) {
            properties.getParentFile().mkdirs();
            Files.writeString(properties.toPath(),
                    "robocode.options.development.path=" + new File("target/classes").getAbsolutePath() + "\n");
        }
        Path samples = Paths.get("/usr/share/games/robocode/robots");
        Path robots = HOME.toPath().resolve("robots");
        // The whole copy is skipped once the directory exists. `Files.walk` yields `samples`
        // itself first, and its relative path "" resolves to `robots`, so copying it creates the
        // target directory. Each directory comes before its contents, so parents exist by the time
        // files are copied.
        if (!Files.exists(robots)) {
            try (Stream<Path> paths = Files.walk(samples)) {
                for (Path path : (Iterable<Path>) paths::iterator) {
                    Files.copy(path, robots.resolve(samples.relativize(path).toString()));
                }
            }
        }
    }

    @Override
    public void onBattleStarted(BattleStartedEvent event) {
        // Index 0 is the first robot named in `run`.
        if (paintFirst) {
            // As the Paint button of Robocode's robot console does it
            Container.getComponent(IBattleManager.class).setPaintEnabled(0, true);
        }
    }

    @Override
    public void onTurnEnded(TurnEndedEvent event) {
        turns.add(event.getTurnSnapshot());
        for (IRobotSnapshot robot : event.getTurnSnapshot().getRobots()) {
            // Only robots under the vjik package feed the output check, so output from the sample
            // robots cannot fail a run.
            if (robot.getName().startsWith("vjik.")) {
                output.append(robot.getOutputStreamSnapshot());
            }
        }
    }

    @Override
    public void onBattleCompleted(BattleCompletedEvent event) {
        results = event.getSortedResults();
    }
}
