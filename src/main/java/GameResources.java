import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Images, the font and the board sizes that GameCanvas shares between its screens. Images stay
 * null until GameCanvas loads them, and it drops them again to free memory.
 */
public final class GameResources {
    public static Image digitImage;
    public static Image arrowImage;
    public static Image buttonImage;
    public static Image titleImage;
    public static Image titleTextImage;
    public static Image loadImage;
    public static Image loadTextImage;
    public static Image backImage;
    public static Image heroImage;
    public static Image continueImage;
    public static Image handImage;
    public static Image boardImage;
    public static Image barImage;
    public static Image stickImage;
    public static Image skillImage;
    public static Image slideImage;
    public static Image enterImage;
    /**
     * One image per cell kind, 7 kinds: on the board, on the stick, and broken.
     */
    public static Image[] cellImages = new Image[7];
    public static Image[] cellImagesSel = new Image[7];
    public static Image[] cellImagesBroken = new Image[7];
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int lineHeight = font.getHeight();
    /**
     * Width of one letter of a leaderboard name.
     */
    public static int glyphWidth = font.charWidth('W');
    /**
     * Lines of a help or about page: drawn from y 55, lineHeight apart, above the labels at the
     * bottom edge y 302.
     */
    public static int pageLineCount = (302 - lineHeight - 57) / lineHeight;
    /**
     * Board slots: 5 rows of 6, and the two rows that skill 1 can push below the board.
     */
    public static final int cellCount = 42;
    /**
     * The 5 board rows plus the slot that counts cells below the board.
     */
    public static int rowCount = 6;
    /**
     * Added to the board's y so that its top row is at screen y 0 and its bottom row at 120.
     */
    public static final int boardOffset = 180;

    private GameResources() {
    }

    /**
     * The width x height region at (x, y) of the image at path; an empty path gives a blank image
     * of that size.
     */
    public static Image cropImage(String path, int x, int width, int height, int y) throws IOException {
        if (path.length() == 0) {
            return Image.createImage(width, height);
        }
        return Image.createImage(Image.createImage(path), x, y, width, height, 0);
    }
}
