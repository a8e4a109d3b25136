import javax.microedition.lcdui.Graphics;

/**
 * One cell of the board. x is 0..150 in 30 px columns; y is 0 for the bottom row, 30 less per row
 * up, and above 0 once skill 1 has pushed the cell below the board. index is its slot in the
 * board array. matched and stuck are set when the stick picks it.
 */
public final class SkewerCell {
    public int kind;
    public int x;
    public int y;
    public int index;
    public boolean matched;
    public boolean stuck;

    public SkewerCell(int kind) {
        this.kind = kind;
    }

    /**
     * Draws the cell at (x, y) of the board, whose origin the caller has translated. A cell on
     * the stick is drawn there instead.
     */
    public void draw(Graphics graphics) {
        if (!stuck) {
            graphics.drawImage(GameResources.cellImages[kind], x, y, 20);
        }
    }

    /**
     * Draws the cell on the stick, slot 0 nearest the tip, 8 px per slot, so that eight cells fit
     * between the tip and the bottom of the stick area, and they rise with the stick.
     */
    public void draw(Graphics graphics, int slot) {
        graphics.drawImage(GameResources.cellImagesSel[kind], GameCanvas.cursorX + 50,
                GameCanvas.cursorY - 60 + GameResources.boardOffset + 43 + slot * 8, 20);
    }
}
