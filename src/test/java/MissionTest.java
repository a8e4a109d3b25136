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
        Phone.waitState(5);
        assertEquals(mission, Phone.getInt("missionIndex"));
        String text = ((String[]) Phone.get("missionTexts"))[mission];
        assertTrue(text.startsWith(((String[]) Phone.get("wrappedText"))[0]));
    }

    /** Enters mission mode at this mission, checks its brief and starts play. */
    private static void playMission(int mission) {
        Phone.set("missionIndex", mission);
        Phone.startMode(1);
        assertBrief(mission);
        Phone.press(-5);
        Phone.waitPlay();
    }

    @Test
    public void clearedMissionShowsItsResultThenTheNextBrief() {
        playMission(0);
        int target = counters()[0][0];
        counters()[0][1] = 14;
        Phone.column(90, target, target, target, (target + 1) % 5, (target + 2) % 5);
        Phone.skewer(-180);
        assertTrue((Boolean) Phone.get("levelCleared"));
        Phone.press(-7);
        assertEquals(14, Phone.state());
        assertTrue((Boolean) Phone.get("levelPassed"));
        assertEquals(600, Phone.getInt("lastScore"));
        Phone.press(-7);
        assertBrief(1);
        Phone.press(-7);
        assertEquals(3, Phone.state());
        Phone.press(-7);
    }

    @Test
    public void failedMissionOffersARetryOfFiveKinds() {
        playMission(0);
        Phone.set("timerStart", System.currentTimeMillis() - 150000);
        Phone.waitFor(() -> (Boolean) Phone.get("gameOver"), "time to run out");
        Phone.press(-7);
        assertEquals(111, Phone.state());
        Phone.press(-6);
        assertBrief(0);
        assertEquals(4, Phone.getInt("attemptsLeft"));
        assertEquals(5, Phone.getInt("cellKinds"));
        Phone.press(-7);
        Phone.press(-7);
    }

    @Test
    public void fifthMissionWinEndsOnTheWinScreenAndNamesTheMissionBoard() {
        playMission(4);
        counters()[4][0] = 9;
        Phone.column(90, 1);
        Phone.skewer(-180);
        Phone.waitState(9);
        Phone.press(53);
        assertEquals(13, Phone.state());
        assertEquals(1, Phone.getInt("boardIndex"));
        int score = ((int[]) Phone.get("topScores2"))[0];
        assertTrue(score >= 660);
        Phone.press(-2, 53);
        assertEquals("BAA", ((String[]) Phone.get("topNames2"))[0]);
        assertEquals(score, ((int[]) Phone.get("topScores2"))[0]);
        assertEquals(100, ((int[]) Phone.get("topScores1"))[0]);
        Phone.press(-7);
    }
}
