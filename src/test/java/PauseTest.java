/*
 * Reaches every pause entry with the game's own key and touch handlers and checks after each break
 * how far timerStart has moved. It also compares a board saved from play with the one that
 * Continue loads, cell by cell, together with the round and the stick's count.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The pause menu, continuing a saved game, and the resume screen after an interruption. */
public class PauseTest {
    @BeforeClass
    public static void start() {
        Phone.toMenu();
    }

    private static void waitMessage(String message) {
        // The message must already match when checked; the test then waits for showMessage to
        // clear before sending more keys.
        assertEquals(message, Phone.get("message"));
        Phone.waitFor(() -> !(Boolean) Phone.get("showMessage"), "the message to close");
    }

    @Test
    public void pauseResumesSwitchesMusicSavesAndGoesBackToTheMenu() throws Exception {
        Phone.startMode(0);
        Phone.waitState(4);
        Phone.press(-5);
        Phone.waitPlay();
        long timerStart = (Long) Phone.get("timerStart");
        Phone.press(-6);
        assertEquals(12, Phone.state());
        // Entry 4 is drawn on the band that the touch at y 185 selects.
        Phone.touch(120, 185);
        assertEquals(4, Phone.getInt("optionIndex"));
        // The pink text found in rows 181..195 shows that the selected entry is drawn at the
        // height the touch picked.
        assertTrue(inkBetween(181, 195));
        Phone.touch(120, 65);
        assertEquals(0, Phone.getInt("optionIndex"));
        // The half second spent paused must be added to timerStart on resume, so the round's clock
        // loses none of it.
        Phone.sleep(500);
        Phone.press(-5);
        assertEquals(7, Phone.state());
        assertTrue((Long) Phone.get("timerStart") >= timerStart + 500);
        // Help from the pause menu: its time counts once.
        timerStart = (Long) Phone.get("timerStart");
        long before = System.currentTimeMillis();
        // Pause, one step down to help and confirm: state 18 is help opened from the pause menu.
        Phone.press(-6, -2, -5);
        assertEquals(18, Phone.state());
        Phone.sleep(500);
        Phone.press(-7, -5);
        assertEquals(7, Phone.state());
        long shift = (Long) Phone.get("timerStart") - timerStart;
        // The shift is at least the 500 ms spent in help and at most the whole time since the keys
        // were sent. Adding the help time a second time would go past that upper bound.
        assertTrue(shift >= 500 && shift <= System.currentTimeMillis() - before);
        // Two steps down reach the sound entry, which switches sound off and stops the music.
        Phone.press(-6, -2, -2, -5);
        assertFalse((Boolean) Phone.get("soundOn"));
        Phone.waitFor(() -> ((Player) Phone.get("music")).getState() == Player.PREFETCHED, "music to stop");
        Phone.press(-2, -2, -5);
        Phone.waitFor(() -> ((Player) Phone.get("music")).getState() == Player.STARTED, "music to start");
        Phone.press(-2, -2, -2, -5);
        waitMessage("保存成功");
        // Saving writes one record into each of the gate and CCS0 stores.
        assertEquals(1, RecordStore.openRecordStore("gate", false).getNumRecords());
        assertEquals(1, RecordStore.openRecordStore("CCS0", false).getNumRecords());
        // Up from the first entry wraps to the last one, quit, and the back key on its confirm
        // screen, state 38, returns to the pause menu.
        Phone.press(-1, -5);
        assertEquals(38, Phone.state());
        Phone.press(-7);
        assertEquals(12, Phone.state());
        Phone.quitToMenu();
    }

    @Test
    public void continueBringsBackTheSavedBoard() {
        Phone.startMode(0);
        Phone.waitState(4);
        Phone.press(-5);
        Phone.waitPlay();
        Phone.column(90, 1, 1, 1, 2, 3);
        Phone.skewer(-180);
        Phone.press(-7);
        Phone.waitPlay();
        Phone.press(54);
        // In the second round the stick starts at x 90 and moves right to x 120. The alternating
        // kinds there form no run, so five cells stay on the stick for the save.
        Phone.column(120, 0, 1);
        Phone.skewer(-180);
        // Captured before saving, so that it can be compared with what Continue loads.
        String board = board();
        Phone.press(-6, -2, -2, -2, -5);
        waitMessage("保存成功");
        Phone.quitToMenu();
        Phone.menu(1);
        // On the continue screen, two steps down reach a slot with no save, and one step more the
        // saved game.
        Phone.press(-2, -2, -5);
        waitMessage("无记录");
        Phone.press(-2, -5);
        Phone.waitPlay();
        assertEquals(board, board());
        assertEquals(1, Phone.getInt("roundIndex"));
        assertEquals(5, Phone.getInt("pickedCount"));
        Phone.quitToMenu();
    }

    @Test
    public void interruptionShowsTheResumeScreenAndLeavesTheBreakOut() throws Exception {
        Phone.startMode(2);
        Phone.waitPlay();
        long timerStart = (Long) Phone.get("timerStart");
        long before = System.currentTimeMillis();
        // The emulator's window, minimized and restored, pauses the MIDlet and starts it again.
        MIDletAccess access = MIDletBridge.getMIDletAccess(CCS.instance);
        access.pauseApp();
        Phone.sleep(1000);
        access.startApp();
        Phone.waitState(17);
        Phone.press(-5);
        assertEquals(17, Phone.state());
        // The confirm key leaves the resume screen in place; only this bottom-left touch returns
        // to play.
        Phone.touch(20, 300);
        assertEquals(7, Phone.state());
        long shift = (Long) Phone.get("timerStart") - timerStart;
        // timerStart moves by at least the 1 s that the MIDlet was paused, and by no more than the
        // time since.
        assertTrue(shift >= 1000 && shift <= System.currentTimeMillis() - before);
        Phone.sleep(300);
        // With the break left out of the clock, endless mode's time has not run out.
        assertFalse((Boolean) Phone.get("gameOver"));
        Phone.quitToMenu();
    }

    /** Whether the screen, painted now, has the entries' pink text in rows from..to of x 60..180. */
    private static boolean inkBetween(int from, int to) {
        Image screen = Image.createImage(240, 320);
        int[] rgb = new int[120 * (to - from + 1)];
        // Painting on the event thread keeps this paint apart from the game's own frames.
        Phone.run(() -> {
            Phone.put("lastPaintTime", 0L);
            Phone.canvas.paint(screen.getGraphics());
        });
        // Reads a strip 120 px wide from x 60, one packed ARGB int per pixel, with a scan length
        // equal to the width.
        screen.getRGB(rgb, 0, 120, 60, from, 120, to - from + 1);
        for (int pixel : rgb) {
            // Pink here means red above 200 and green below 100.
            if ((pixel >> 16 & 0xff) > 200 && (pixel >> 8 & 0xff) < 100) {
                return true;
            }
        }
        return false;
    }

    /** Kind, place and stick marks of every board cell, and the stick's cells. */
    private static String board() {
        StringBuilder text = new StringBuilder();
        for (SkewerCell cell : (SkewerCell[]) Phone.get("cells")) {
            // Empty slots print as "-", so the comparison also catches cells that were removed or
            // added.
            text.append(cell == null ? "-" : cell.kind + "@" + cell.x + "," + cell.y + "#" + cell.index + cell.matched + cell.stuck).append(' ');
        }
        // Stick cells are listed by board slot, in stick order.
        for (Object cell : (java.util.Vector) Phone.get("stuckCells")) {
            text.append(((SkewerCell) cell).index).append(' ');
        }
        return text.toString();
    }
}
