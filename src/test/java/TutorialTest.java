/*
 * Walks the tutorial from menu item 0. Once state 15 is reached, read presses key 53 until that
 * step's flag in tutorialStep turns 1, and between steps the test presses the skill keys and
 * checks each effect. The tutorial ends in state 3 with inTutorial cleared. A second test expects
 * a touch at 220, 270 to skip straight to state 3 with an empty board.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TutorialTest {
    @BeforeClass
    public static void start() {
        Phone.toMenu();
    }

    /** Pages text step until it is done. */
    private static void read(int step) {
        // Ten presses bound the loop, so a step that never finishes fails the assert below instead
        // of hanging.
        for (int i = 0; i < 10 && ((byte[]) Phone.get("tutorialStep"))[step] == 0; i++) {
            Phone.press(53);
        }
        assertEquals("tutorial step " + step, 1, ((byte[]) Phone.get("tutorialStep"))[step]);
    }

    @Test
    public void tutorialTeachesAPickAndTheSkillsThenOpensModeSelect() {
        Phone.menu(0);
        Phone.waitState(15);
        for (int step = 0; step < 4; step++) {
            read(step);
        }
        // The bottom row holds kind 2 in the columns at 30, 60 and 90: one pick from each.
        for (int i = 0; i < 3; i++) {
            Phone.skewer(-20);
            Phone.press(52);
        }
        assertEquals(30, Phone.getInt("cursorX"));
        assertEquals(10, Phone.getInt("score"));
        read(5);
        read(6);
        // Counting before the press lets the check below see exactly the six cells key 49 adds,
        // whatever the board held.
        int cells = Phone.cellCount();
        Phone.press(49);
        assertEquals(cells + 6, Phone.cellCount());
        read(13);
        read(8);
        Phone.press(50);
        assertTrue(((java.util.Vector) Phone.get("stuckCells")).isEmpty());
        read(14);
        read(10);
        Phone.press(51);
        assertEquals(0, Phone.ints("gauges")[2]);
        read(15);
        read(12);
        assertEquals(3, Phone.state());
        assertFalse((Boolean) Phone.get("inTutorial"));
        Phone.press(-7);
    }

    @Test
    public void rightSoftKeySkipsTheTutorial() {
        Phone.menu(0);
        Phone.waitState(15);
        Phone.touch(220, 270);
        assertEquals(3, Phone.state());
        assertNull(((SkewerCell[]) Phone.get("cells"))[0]);
        Phone.press(-7);
    }
}
