/*
 * After reaching the menu, expects the logo images to be released and waits until the music player
 * reports STARTED.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertNull;

public class StartTest {
    @Test
    public void musicOnLeadsThroughTheStoryToTheMenuMusic() {
        Phone.toMenu();
        assertNull(Phone.get("logoImages"));
        Phone.waitFor(() -> ((Player) Phone.get("music")).getState() == Player.STARTED, "the menu music");
    }
}
