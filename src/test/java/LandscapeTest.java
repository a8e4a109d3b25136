/*
 * A 580 x 320 canvas, wider than tall, really gets that width but ends in state -2 instead of the
 * game.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LandscapeTest {
    @Test
    public void canvas580WideIsRefused() {
        Phone.start(580, 320);
        Phone.sleep(1000);
        assertEquals(580, Phone.canvas.getWidth());
        assertEquals(-2, Phone.state());
    }
}
