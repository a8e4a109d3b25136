/*
 * Checks that leaving from the main menu asks twice, that the back key at the first question
 * returns to the menu, and that quitting writes the leaderboard store.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

public class ExitTest {
    @Test
    public void exitAsksTwiceSavesTheBoardsAndEndsTheMIDlet() throws Exception {
        Phone.toMenu();
        Phone.menu(7);
        assertEquals(36, Phone.state());
        Phone.press(-7);
        assertEquals(2, Phone.state());
        Phone.menu(7);
        Phone.press(-6);
        assertEquals(37, Phone.state());
        // At the second question the back key is the one that quits.
        Phone.press(-7);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != CCS.instance, "the MIDlet to end");
        assertEquals(1, RecordStore.openRecordStore("CCS_TOP", false).getNumRecords());
    }
}
