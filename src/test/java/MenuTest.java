/*
 * Drives the main menu's eight wrapping entries by keys and touch, and the screens behind several
 * of them: music, help and about pages, the three leaderboards and mode select.
 */
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MenuTest {
    @BeforeClass
    public static void start() {
        Phone.toMenu();
    }

    @Test
    public void menuWrapsAndConfirmsByKeysAndTouch() {
        Phone.set("menuIndex", 0);
        // From entry 0 one step back reaches 7 and one step forward returns to 0, so the entries
        // wrap both ways.
        Phone.press(-3);
        assertEquals(7, Phone.getInt("menuIndex"));
        Phone.press(-4);
        assertEquals(0, Phone.getInt("menuIndex"));
        Phone.touch(200, 280);
        assertEquals(1, Phone.getInt("menuIndex"));
        Phone.touch(50, 280);
        // Key 6 steps forward, and five presses end on entry 5, whose confirm opens the
        // leaderboard, state 13.
        Phone.press(54, 54, 54, 54, 54);
        assertEquals(5, Phone.getInt("menuIndex"));
        Phone.press(-6);
        assertEquals(13, Phone.state());
        Phone.press(-7);
        // A touch in the middle of the menu row confirms the current entry, opening the
        // leaderboard again.
        Phone.touch(100, 280);
        assertEquals(13, Phone.state());
        Phone.press(-7);
        assertEquals(2, Phone.state());
    }

    @Test
    public void musicSwitchesOffAndOnFromTheMenu() {
        Phone.menu(3);
        // A stopped MMAPI Player falls back to PREFETCHED and a started one is STARTED, so each
        // confirm of entry 3 flips the music.
        Phone.waitFor(() -> ((Player) Phone.get("music")).getState() == Player.PREFETCHED, "music to stop");
        Phone.menu(3);
        Phone.waitFor(() -> ((Player) Phone.get("music")).getState() == Player.STARTED, "music to start");
    }

    @Test
    public void helpAndAboutPageAndGoBack() {
        Phone.menu(4);
        assertEquals(10, Phone.state());
        int pages = Phone.getInt("pageCount");
        assertTrue(pages > 1);
        Phone.press(-4);
        assertEquals(1, Phone.getInt("pageIndex"));
        // From page 1, two steps back wrap past page 0 to the last page.
        Phone.press(-3, -3);
        assertEquals(pages - 1, Phone.getInt("pageIndex"));
        Phone.press(-7);
        assertEquals(2, Phone.state());
        // Leaving help winds the page back to 0.
        assertEquals(0, Phone.getInt("pageIndex"));
        Phone.menu(6);
        assertEquals(11, Phone.state());
        Phone.touch(220, 300);
        assertEquals(2, Phone.state());
    }

    @Test
    public void leaderboardTurnsBetweenItsThreeBoards() {
        Phone.menu(5);
        Phone.press(-4);
        assertEquals(1, Phone.getInt("boardIndex"));
        Phone.touch(60, 30);
        // The three boards wrap, so one step back from where the top-left touch leaves the index
        // reaches board 2.
        Phone.press(-3);
        assertEquals(2, Phone.getInt("boardIndex"));
        Phone.touch(220, 300);
        assertEquals(2, Phone.state());
        // Going back resets the board to 0 for the next visit.
        assertEquals(0, Phone.getInt("boardIndex"));
    }

    @Test
    public void modeSelectTurnsAndGoesBack() {
        Phone.menu(0);
        Phone.waitState(15);
        Phone.press(-7);
        Phone.waitState(3);
        Phone.set("modeIndex", 0);
        Phone.press(-4, -4);
        assertEquals(2, Phone.getInt("modeIndex"));
        Phone.touch(90, 90);
        assertEquals(0, Phone.getInt("modeIndex"));
        Phone.press(-7);
        assertEquals(2, Phone.state());
    }
}
