/*
 * Starts on a 128 by 160 screen, waits for state 2 and expects the small-screen flag set.
 */
import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class ShortIntroTest {
    @Test
    public void narrowScreenGoesFromTheLogoToTheMenuUnasked() {
        Phone.start(128, 160);
        Phone.waitState(2);
        assertTrue((Boolean) Phone.get("smallScreen"));
    }
}
