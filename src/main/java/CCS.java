import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It shows the one GameCanvas, which runs the whole game; the canvas
 * reaches the MIDlet through instance to open the game channel and to quit.
 */
public final class CCS extends MIDlet {
    public static CCS instance;
    private GameCanvas canvas;

    public CCS() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
