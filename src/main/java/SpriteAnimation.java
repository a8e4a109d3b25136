import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame animation over regions of one image. The table file holds a byte count of sequences; each
 * sequence a byte count of frames, each frame four shorts: x, y, width and height of its region.
 */
public final class SpriteAnimation {
    private Image image;
    /**
     * frames[sequence][frame] = {x, y, width, height}
     */
    private short[][][] frames;
    private int sequence = 0;
    private int frame = 0;
    private int speed = 100;
    private boolean running = true;
    private long lastStep = 0L;

    public SpriteAnimation(String path, Image image) throws IOException {
        this.image = image;
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
        frames = new short[dis.readByte()][][];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new short[dis.readByte()][4];
            for (int j = 0; j < frames[i].length; j++) {
                for (int k = 0; k < 4; k++) {
                    frames[i][j][k] = dis.readShort();
                }
            }
        }
        dis.close();
    }

    /**
     * Plays sequence n from its first frame; the current sequence goes on unchanged.
     */
    public void setSequence(int n) {
        if (n != sequence) {
            sequence = n;
            frame = 0;
            lastStep = System.currentTimeMillis();
        }
    }

    public void setSpeed(int ms) {
        speed = ms;
    }

    /**
     * 0 stops the animation and winds it back to its first frame; any other value runs it.
     */
    public void setRunning(int run) {
        running = run != 0;
        if (!running) {
            frame = 0;
        }
    }

    /**
     * Sets a stopped animation running again; a running one goes on.
     */
    public void reset() {
        if (!running) {
            running = true;
            lastStep = System.currentTimeMillis();
        }
    }

    /**
     * Draws the current frame centred on (x, y); while running, steps one frame once speed ms
     * have passed, wrapping after the last.
     */
    public void draw(Graphics graphics, int x, int y) {
        short[] region = frames[sequence][frame];
        graphics.drawRegion(image, region[0], region[1], region[2], region[3], 0, x, y,
                Graphics.HCENTER | Graphics.VCENTER);
        long now = System.currentTimeMillis();
        if (running && now - lastStep >= speed) {
            frame = (frame + 1) % frames[sequence].length;
            lastStep = now;
        }
    }

    public int getFrame() {
        return frame;
    }

    public int getFrameCount() {
        return frames[sequence].length;
    }

    public boolean isAtFrame(int n) {
        return frame == n;
    }
}
