/*
 * Runs mission mode through its briefs, a cleared mission with its result, a failed one with its
 * retry, and the fifth mission's win. That win adds the run's score to the mission board, board 1,
 * and takes a typed name.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MissionTest {
    @BeforeClass
    public static void start() {
        Phone.toMenu();
    }

    private static int[][] counters() {
        return (int[][]) Phone.get("missionCounters");
    }

    private static void assertBrief(int mission) {
        // State 5 is the brief; its first wrapped line must open this mission's text, so the brief
        // follows missionIndex.
        Phone.waitState(5);
        assertEquals(mission, Phone.getInt("missionIndex"));
        String text = ((String[]) Phone.get("missionTexts"))[mission];
        assertTrue(text.startsWith(((String[]) Phone.get("wrappedText"))[0]));
    }

    /** Enters mission mode at this mission, checks its brief and starts play. */
    private static void playMission(int mission) {
        // Set before entering the mode so that the brief opens at this mission rather than the
        // first.
        Phone.set("missionIndex", mission);
        Phone.startMode(1);
        assertBrief(mission);
        Phone.press(-5);
        Phone.waitPlay();
    }

    @Test
    public void clearedMissionShowsItsResultThenTheNextBrief() {
        playMission(0);
        // A pause in this mission is left out of its time, and out of the next mission's.
        Phone.press(-6);
        Phone.sleep(1000);
        Phone.press(-5);
        int target = counters()[0][0];
        // The first counter gives the target kind; with the second counter at 14, one run of three
        // of that kind clears the mission.
        counters()[0][1] = 14;
        // Taken mod 5, the two other kinds stay among five kinds, both differ from the target, and
        // they stop the run at three.
        Phone.column(90, target, target, target, (target + 1) % 5, (target + 2) % 5);
        Phone.skewer(-180);
        assertTrue((Boolean) Phone.get("levelCleared"));
        Phone.press(-7);
        assertEquals(14, Phone.state());
        assertTrue((Boolean) Phone.get("levelPassed"));
        assertEquals(600, Phone.getInt("lastScore"));
        Phone.press(-7);
        assertBrief(1);
        // Going back from a brief abandons the run: no failure points, the score cleared.
        Phone.press(-7);
        assertEquals(3, Phone.state());
        assertEquals(0, Phone.getInt("score"));
        Phone.press(-7);
        playMission(0);
        // Replaying mission 0 starts with no paused time carried over from the earlier run.
        assertEquals(0L, Phone.get("pausedTotal"));
        Phone.quitToMenu();
    }

    @Test
    public void failedMissionOffersARetryOfItselfWithFiveKinds() {
        playMission(2);
        // A start 150 s in the past makes the time limit pass on the game's next check.
        Phone.set("timerStart", System.currentTimeMillis() - 150000);
        Phone.waitFor(() -> (Boolean) Phone.get("gameOver"), "time to run out");
        Phone.press(-7);
        // Failing shows state 111, and its confirm key replays the same mission with four attempts
        // left and five cell kinds.
        assertEquals(111, Phone.state());
        Phone.press(-6);
        assertBrief(2);
        assertEquals(4, Phone.getInt("attemptsLeft"));
        assertEquals(5, Phone.getInt("cellKinds"));
        Phone.press(-7);
        Phone.press(-7);
    }

    @Test
    public void fifthMissionWinEndsOnTheWinScreenAndNamesTheMissionBoard() {
        playMission(4);
        int before = Phone.getInt("score");
        // 60 s used, 10 s over the limit: 390, less 6 a second more.
        Phone.set("levelStartTime", System.currentTimeMillis() - 60000);
        // With the first counter at 9, one run of the column's single kind finishes the fifth
        // mission.
        counters()[4][0] = 9;
        Phone.column(90, 1);
        Phone.skewer(-180);
        Phone.waitState(9);
        Phone.press(53);
        assertEquals(13, Phone.state());
        assertEquals(1, Phone.getInt("boardIndex"));
        int lastScore = Phone.getInt("lastScore");
        // At 6 points a second, 360 is five more seconds over, so the bounds allow for delay
        // between setting the start and the win.
        assertTrue(lastScore > 360 && lastScore <= 390);
        int score = ((int[]) Phone.get("topScores2"))[0];
        assertEquals(before + lastScore, score);
        // Key down turns the first letter from A to B, and 5 confirms; the level board's top score
        // stays at 100.
        Phone.press(-2, 53);
        assertEquals("BAA", ((String[]) Phone.get("topNames2"))[0]);
        assertEquals(score, ((int[]) Phone.get("topScores2"))[0]);
        assertEquals(100, ((int[]) Phone.get("topScores1"))[0]);
        Phone.press(-7);
        // Mission mode starts again at the first mission.
        Phone.startMode(1);
        assertBrief(0);
        Phone.press(-7, -7);
    }
}
