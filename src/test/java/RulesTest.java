/*
 * Checks the game's rules by reading, writing and calling its members by name through Phone, with
 * the game sent to the main menu once before all tests. clearPlay runs after each test and puts
 * mode, mission, cleared flag and scores back before resetLevel, because the game stays up for the
 * whole class. stick loads a row of kinds onto the board and the stick alike, and dropRun takes
 * off the first run, so tests can drop a stick's runs one at a time.
 */
import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules under the jobs, run on the game's own methods while it waits in the main menu. */
public class RulesTest {
    @BeforeClass
    public static void start() {
        Phone.toMenu();
    }

    @After
    public void clearPlay() {
        Phone.set("gameMode", 0);
        Phone.set("missionIndex", 0);
        Phone.set("levelCleared", false);
        Phone.set("score", 0);
        Phone.set("roundScore", 0);
        Phone.call("resetLevel");
    }

    /** Puts cells of these kinds on the board, picked, and on the stick in that order. */
    private static void stick(int... kinds) {
        Phone.run(() -> {
            SkewerCell[] cells = (SkewerCell[]) Phone.get("cells");
            Vector stuck = (Vector) Phone.get("stuckCells");
            // Cell i takes board slot i and is marked matched and stuck, so the board and the
            // stick hold the same objects in the same order, and pickedCount is set to the stick
            // length.
            for (int i = 0; i < kinds.length; i++) {
                cells[i] = new SkewerCell(kinds[i]);
                cells[i].index = i;
                cells[i].matched = true;
                cells[i].stuck = true;
                stuck.addElement(cells[i]);
            }
            Phone.put("pickedCount", kinds.length);
        });
    }

    /** Finds the first run on the stick and lets updateGame take it off. */
    private static void dropRun() {
        // findRun has to come first: it sets runStart, runEnd and dropPending, which updateGame
        // then uses to take the run off.
        Phone.call("findRun");
        Phone.call("updateGame");
    }

    @Test
    public void findRunMarksOneRunAtATime() {
        // With kinds 2,1,1,1,1,0 the four 1s at slots 1 to 4 are the run, and runEnd 5 is one past
        // its last cell.
        stick(2, 1, 1, 1, 1, 0);
        Phone.call("findRun");
        assertEquals(1, Phone.getInt("runStart"));
        assertEquals(5, Phone.getInt("runEnd"));
        assertTrue((Boolean) Phone.get("dropPending"));
        Phone.call("resetLevel");
        // In 1,2,1,1,2,2 no kind repeats more than twice in a row, so no drop is pending and
        // runEnd stays 0.
        stick(1, 2, 1, 1, 2, 2);
        Phone.call("findRun");
        assertFalse((Boolean) Phone.get("dropPending"));
        assertEquals(0, Phone.getInt("runEnd"));
    }

    @Test
    public void runLeavesStickAndBoardForScoreTimeAndGauges() {
        Phone.set("gameMode", 2);
        Phone.set("gauges", new int[]{0, 50, 100});
        // The four 0s at slots 1 to 4 drop, so the 3 and the 4 stay on the stick with the 4
        // keeping board index 5, slots 1 to 4 empty, and two picks remain.
        stick(3, 0, 0, 0, 0, 4);
        dropRun();
        Vector stuck = (Vector) Phone.get("stuckCells");
        assertEquals(2, stuck.size());
        assertEquals(5, ((SkewerCell) stuck.elementAt(1)).index);
        SkewerCell[] cells = (SkewerCell[]) Phone.get("cells");
        assertNull(cells[1]);
        assertNull(cells[4]);
        assertEquals(3, cells[0].kind);
        assertEquals(2, Phone.getInt("pickedCount"));
        assertEquals(20, Phone.getInt("score"));
        assertArrayEquals(new int[]{4, 54, 100}, Phone.ints("gauges"));
    }

    @Test
    public void fullRowsAreCountedThenRefilledFromTheTop() {
        Phone.call("fillCells", 2);
        SkewerCell[] cells = (SkewerCell[]) Phone.get("cells");
        for (int i = 0; i < 12; i++) {
            cells[i] = null;
        }
        // Rows 0 and 1 are marked full and row 2 holds 2. Key -5 with a select pending is expected
        // to count both full rows as a chain of 2 and move row 2's count down to row 0.
        Phone.set("rowCounts", new int[]{6, 6, 2, 0, 0, 0});
        Phone.set("pendingSelect", true);
        Phone.run(() -> Phone.canvas.keyReleased(-5));
        assertEquals(2, Phone.getInt("chainCount"));
        assertArrayEquals(new int[]{2, 0, 0, 0, 0, 0}, Phone.ints("rowCounts"));
        Phone.call("spawnCells");
        // Cells land on a 30-pixel grid with y running from 0 to -120, so -y/30 gives rows 0 to 4,
        // and each row is expected to hold six cells.
        int[] perRow = new int[5];
        for (SkewerCell cell : cells) {
            if (cell != null) {
                assertEquals(0, cell.x % 30);
                perRow[-cell.y / 30]++;
            }
        }
        assertArrayEquals(new int[]{6, 6, 6, 6, 6}, perRow);
        assertFalse((Boolean) Phone.get("needsRefill"));
    }

    @Test
    public void leaderboardRanksOnlyStrictlyBetterScores() {
        Phone.set("gameMode", 2);
        Phone.set("score", 400);
        // A score of 400 ties the stored 400 and is expected to go below it at index 2, pushing
        // the lower entries down one place.
        Phone.call("recordScore");
        assertEquals(2, Phone.getInt("newEntryIndex"));
        assertArrayEquals(new int[]{500, 400, 400, 300, 200, 100}, Phone.ints("topScores3"));
        assertEquals("CCD", ((String[]) Phone.get("topNames3"))[3]);
        Phone.set("enteringName", false);
        Phone.set("newEntryIndex", -1);
        Phone.set("score", 100);
        Phone.call("recordScore");
        assertFalse((Boolean) Phone.get("enteringName"));
        assertEquals(100, Phone.ints("topScores3")[5]);
    }

    @Test
    public void missionScoreFollowsTheTimeUsed() {
        // Each pair is play time in ms and its expected score. The end time adds 5000 ms that
        // pausedTotal takes back out, so the time counted is exactly pair[0].
        long[][] usedAndScore = {{40000, 600}, {60000, 390}, {200000, 60}};
        Phone.set("levelCleared", true);
        for (long[] pair : usedAndScore) {
            Phone.set("score", 0);
            Phone.set("levelStartTime", 1000L);
            Phone.set("levelEndTime", 1000L + pair[0] + 5000L);
            Phone.set("pausedTotal", 5000L);
            Phone.call("computeMissionScore");
            assertEquals(pair[1], Phone.getInt("lastScore"));
            assertEquals(pair[1], Phone.getInt("score"));
        }
        Phone.set("levelCleared", false);
        // A game over without a clear is expected to score 60, the same as the 200000 ms clear.
        Phone.set("gameOver", true);
        Phone.call("computeMissionScore");
        assertEquals(60, Phone.getInt("lastScore"));
        Phone.set("gameOver", false);
    }

    @Test
    public void missionGoalsCountOnlyTheirOwnRuns() {
        Phone.set("gameMode", 1);
        int[][] counters = (int[][]) Phone.get("missionCounters");
        Phone.set("missionIndex", 2);
        // The first drop takes the 1s and leaves mission 2's counter at 0. The second takes the 2s
        // and raises it to 1.
        stick(1, 1, 1, 2, 2, 2, 2);
        dropRun();
        assertEquals(0, counters[2][0]);
        dropRun();
        assertEquals(1, counters[2][0]);
        Phone.set("missionIndex", 0);
        Phone.call("resetLevel");
        counters = (int[][]) Phone.get("missionCounters");
        counters[0][0] = 3;
        stick(1, 1, 1, 3, 3, 3);
        dropRun();
        assertEquals(0, counters[0][1]);
        dropRun();
        assertEquals(1, counters[0][1]);
        Phone.call("resetLevel");
        ((int[][]) Phone.get("missionCounters"))[0] = new int[]{3, 14, 15};
        // With mission 0's counters at 3, 14 and 15, one more run of 3s is expected to clear the
        // level.
        stick(3, 3, 3);
        dropRun();
        assertTrue((Boolean) Phone.get("levelCleared"));
    }

    @Test
    public void missionSaveComesBackWithItsProgress() {
        Phone.call("fillCells", 2);
        Phone.set("missionIndex", 3);
        ((int[][]) Phone.get("missionCounters"))[3][0] = 7;
        Phone.set("pausedTotal", 4000L);
        Phone.call("saveGame", 1);
        Phone.call("resetLevel");
        Phone.set("missionIndex", 0);
        Phone.set("pausedTotal", 0L);
        assertTrue((Boolean) Phone.call("loadGame", 1));
        assertEquals(1, Phone.getInt("gameMode"));
        assertEquals(3, Phone.getInt("missionIndex"));
        assertEquals(7, ((int[][]) Phone.get("missionCounters"))[3][0]);
        assertEquals(4000L, Phone.get("pausedTotal"));
        assertEquals(30, Phone.cellCount());
        Phone.waitFor(() -> !(Boolean) Phone.get("showMessage"), "the message to close");
    }

    @Test
    public void textWrapsWithinItsWidthAndPagesRoundUp() {
        String about = (String) Phone.get("aboutText");
        String[] lines = (String[]) Phone.call("wrapText", about, 210, 30, GameResources.font);
        assertEquals("开发商: ", lines[1]);
        String help = (String) Phone.get("helpText");
        lines = (String[]) Phone.call("wrapText", help, 210, 30, GameResources.font);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // The first line gets 210 - 30 = 180 pixels and each later line the full 210. Joining
            // the lines must give back the text with its newlines as spaces, so no characters are
            // lost.
            assertTrue(GameResources.font.stringWidth(lines[i]) <= (i == 0 ? 180 : 210));
            joined.append(lines[i]);
        }
        assertEquals(help.replace('\n', ' '), joined.toString());
        Phone.menu(4);
        // Pages round up: with, say, 11 lines at 5 per page, (11 + 4) / 5 = 3.
        int pages = (lines.length + GameResources.pageLineCount - 1) / GameResources.pageLineCount;
        assertEquals(pages, Phone.getInt("pageCount"));
        Phone.press(-7);
    }
}
