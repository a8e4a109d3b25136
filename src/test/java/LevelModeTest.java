/*
 * Plays level mode through a stage of three rounds and on to the final round of stage 3. It checks
 * the round, stage and unlock counters, and that the win screen leads to the first leaderboard.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LevelModeTest {
    @BeforeClass
    public static void start() {
        Phone.toMenu();
    }

    /** Clears the round with one run in the stick's column. */
    private static void clearRound(int... kinds) {
        Phone.waitPlay();
        // x 90 is the stick's column when a round starts; the kinds fill from the lowest cell up
        // and repeat.
        Phone.column(90, kinds);
        Phone.skewer(-180);
        assertTrue((Boolean) Phone.get("levelCleared"));
        Phone.press(-7);
        Phone.waitState(8);
    }

    @Test
    public void threeRoundsAStageUnlockTheNextGateAndTheLastEndsOnTheWinScreen() {
        Phone.startMode(0);
        Phone.waitState(4);
        Phone.press(-2);
        assertEquals(0, Phone.getInt("gateIndex"));
        Phone.touch(120, 40);
        // A round is won at 10, 20 and 30 points: runs of three, four and five.
        clearRound(1, 1, 1, 2, 3);
        clearRound(1, 1, 1, 1, 2);
        Phone.waitPlay();
        assertEquals(2, Phone.getInt("roundIndex"));
        // One kind fills the whole column, which makes a run of five.
        clearRound(1);
        Phone.waitPlay();
        assertEquals(1, Phone.getInt("stage"));
        assertEquals(0, Phone.getInt("roundIndex"));
        assertEquals(1, Phone.getInt("unlockedLevel"));
        // Jumping to stage 3, round 2, with 50 round points, one more run of three ends the game
        // on the win screen, state 9.
        Phone.set("stage", 3);
        Phone.set("roundIndex", 2);
        Phone.set("roundScore", 50);
        Phone.column(90, 1, 1, 1, 2, 3);
        Phone.skewer(-180);
        Phone.waitState(9);
        Phone.press(53);
        assertEquals(13, Phone.state());
        assertEquals(0, Phone.getInt("boardIndex"));
    }
}
