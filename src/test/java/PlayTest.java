/*
 * Plays endless mode, mode 2, on boards set by column(). It covers moving the stick and skewering,
 * scoring a run, overfilling the stick, firing the three skills with keys 1 to 3, and typing a
 * high-score name that the leaderboard store keeps.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Play in endless mode: the stick, runs, skills, game over and the leaderboard. */
public class PlayTest {
    @BeforeClass
    public static void start() {
        Phone.toMenu();
    }

    @Test
    public void stickMovesSkewersAndRemovesARunForScoreAndTime() {
        Phone.startMode(2);
        Phone.waitPlay();
        // Keys 6 and 4 move the stick 30 px each, so from x 90 two steps right and one left end at
        // 120.
        Phone.press(54, 54, 52);
        assertEquals(120, Phone.getInt("cursorX"));
        Phone.column(120, 1, 1, 1, 2, 3);
        // Kept so that its board slot can be checked once the run has removed it.
        SkewerCell bottom = cellAt(120, 0);
        long timerStart = (Long) Phone.get("timerStart");
        Phone.skewer(-180);
        assertEquals(10, Phone.getInt("score"));
        // A run of three scores 10 and leaves the other two kinds on the stick; clearing it also
        // moves timerStart later, which adds time.
        assertEquals(2, Phone.getInt("pickedCount"));
        assertEquals(2, ((Vector) Phone.get("stuckCells")).size());
        assertNull(((SkewerCell[]) Phone.get("cells"))[bottom.index]);
        assertTrue((Long) Phone.get("timerStart") > timerStart);
        Phone.quitToMenu();
    }

    @Test
    public void eighthCellOnTheStickEndsTheGameAndOpensTheLeaderboard() {
        Phone.startMode(2);
        Phone.waitPlay();
        // Alternating kinds in both columns form no run, so every skewered cell stays on the
        // stick: five from x 90, then x 120 overfills it.
        Phone.column(90, 0, 1);
        Phone.column(120, 2, 3);
        Phone.skewer(-180);
        assertEquals(5, Phone.getInt("pickedCount"));
        Phone.press(54);
        Phone.skewer(-180);
        assertTrue((Boolean) Phone.get("gameOver"));
        Phone.press(-7);
        assertEquals(13, Phone.state());
        assertEquals(2, Phone.getInt("boardIndex"));
        // No name entry opens for this game's score.
        assertFalse((Boolean) Phone.get("enteringName"));
        Phone.press(-7);
    }

    @Test
    public void fullGaugesFireTheThreeSkills() {
        Phone.startMode(2);
        Phone.waitPlay();
        SkewerCell bottom = cellAt(90, 0);
        // Key 1 leaves 36 cells, the bottom one pushed to y 30 below the board, and empties the
        // first gauge.
        Phone.press(49);
        assertEquals(36, Phone.cellCount());
        assertEquals(30, bottom.y);
        assertEquals(0, Phone.ints("gauges")[0]);
        // The six cells now in column 90 alternate kinds, so all six go on the stick.
        Phone.column(90, 0, 1);
        Phone.skewer(-180);
        assertEquals(6, Phone.getInt("pickedCount"));
        // After key 2 empties the stick, 30 cells are left on the board.
        Phone.press(50);
        assertEquals(0, Phone.getInt("pickedCount"));
        assertTrue(((Vector) Phone.get("stuckCells")).isEmpty());
        assertEquals(30, Phone.cellCount());
        // Key 3 removes five cells, among them the one at (60, 30) below the board.
        Phone.press(51);
        assertEquals(25, Phone.cellCount());
        assertNull(cellAt(60, 30));
        assertEquals(0, Phone.ints("gauges")[2]);
        Phone.quitToMenu();
    }

    @Test
    public void highScoreTakesATypedNameIntoTheStore() throws Exception {
        Phone.startMode(2);
        Phone.waitPlay();
        Phone.set("score", 450);
        // A start 150 s in the past runs the clock out. A score of 450 falls between the board's
        // 500 and 400, so it takes rank 1.
        Phone.set("timerStart", System.currentTimeMillis() - 150000);
        Phone.waitFor(() -> (Boolean) Phone.get("gameOver"), "time to run out");
        Phone.press(-7);
        assertTrue((Boolean) Phone.get("enteringName"));
        assertEquals(1, Phone.getInt("newEntryIndex"));
        // Down raises a letter, right moves to the next one, and up from A wraps to Z, which
        // spells B, Z, C before 5 confirms.
        Phone.press(-2, -4, -1, -4, -2, -2, 53);
        assertFalse((Boolean) Phone.get("enteringName"));
        assertEquals("BZC", ((String[]) Phone.get("topNames3"))[1]);
        assertEquals(400, ((int[]) Phone.get("topScores3"))[2]);
        RecordStore rs = RecordStore.openRecordStore("CCS_TOP", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        // The record is read as one leading int, then for each rank a name and score from each of
        // three boards. The third pair of each rank is checked as this board's entry.
        in.readInt();
        for (int i = 0; i < 2; i++) {
            in.readUTF();
            in.readInt();
            in.readUTF();
            in.readInt();
            assertEquals(i == 1 ? "BZC" : "AAB", in.readUTF());
            assertEquals(i == 1 ? 450 : 500, in.readInt());
        }
        Phone.press(-7);
    }

    /**
     * Returns the board cell at (x, y), or null when no cell is there.
     */
    static SkewerCell cellAt(int x, int y) {
        for (SkewerCell cell : (SkewerCell[]) Phone.get("cells")) {
            if (cell != null && cell.x == x && cell.y == y) {
                return cell;
            }
        }
        return null;
    }
}
