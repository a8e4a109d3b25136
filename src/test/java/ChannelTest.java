/*
 * Goes through the main menu's channel entry twice: first backing out of its confirm screen, then
 * confirming it. Confirming must end the MIDlet, open the channel page and leave the leaderboard
 * store written.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import static org.junit.Assert.assertEquals;

public class ChannelTest {
    @Test
    public void channelConfirmOpensThePageSavesTheBoardsAndQuits() throws Exception {
        Vector messages = new Vector();
        // The emulator reports the page request as a message, so each title and text is kept to be
        // searched below.
        Message.addListener((level, title, text, error) -> messages.addElement(title + text));
        Phone.toMenu();
        Phone.menu(2);
        assertEquals(35, Phone.state());
        Phone.press(-7);
        assertEquals(2, Phone.state());
        Phone.menu(2);
        Phone.press(-6);
        // The MIDlet has ended once the emulator's current MIDlet is no longer this game.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != CCS.instance, "the MIDlet to end");
        Phone.waitFor(() -> messages.toString().contains("http://portal.example/go"), "the channel page");
        assertEquals(1, RecordStore.openRecordStore("CCS_TOP", false).getNumRecords());
    }
}
