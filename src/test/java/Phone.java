import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts CCS in MicroEmulator's headless mode, presses keys and touches through GameCanvas's own
 * methods on the emulator's event thread, and reads what the game keeps.
 */
final class Phone {
    static GameCanvas canvas;

    private Phone() {
    }

    static void start(int width, int height) {
        Headless.main(new String[]{"--resizableDevice", "" + width, "" + height, "--rms", "memory",
                "--appclassloader", "system", "CCS"});
        waitFor(() -> CCS.instance != null && Display.getDisplay(CCS.instance).getCurrent() instanceof GameCanvas, "CCS shows the game");
        canvas = (GameCanvas) Display.getDisplay(CCS.instance).getCurrent();
    }

    /** Starts on a 240 x 320 screen and answers the sound question with music on. */
    static void toMenu() {
        start(240, 320);
        waitFor(() -> state() == -1 && !(Boolean) get("logoShowing"), "the sound question");
        press(-6);
        waitState(2);
    }

    /** Runs r on the emulator's event thread, between two paints, and waits for it. */
    static void run(Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] error = new Throwable[1];
        Display.getDisplay(CCS.instance).callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                error[0] = t;
            }
            done.countDown();
        });
        try {
            assertTrue("event thread answers", done.await(20, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (error[0] != null) {
            throw new RuntimeException(error[0]);
        }
    }

    /** Presses and releases each key, with a frame drawn after each. */
    static void press(int... keys) {
        for (int key : keys) {
            run(() -> {
                canvas.keyPressed(key);
                canvas.keyReleased(key);
            });
            sleep(100);
        }
    }

    static void hold(int key) {
        run(() -> canvas.keyPressed(key));
    }

    static void release(int key) {
        run(() -> canvas.keyReleased(key));
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Moves the main-menu cursor to entry and confirms it with 5. */
    static void menu(int entry) {
        waitState(2);
        while (getInt("menuIndex") != entry) {
            press(-4);
        }
        press(53);
    }

    /** From the main menu through the tutorial's skip to mode select, then starts mode. */
    static void startMode(int mode) {
        menu(0);
        waitState(15);
        press(-7);
        waitState(3);
        while (getInt("modeIndex") != mode) {
            press(-4);
        }
        press(-5);
    }

    /** From play or pause through the pause menu's last entry and its confirm screen to the menu. */
    static void quitToMenu() {
        if (state() != 12) {
            press(-6);
        }
        waitState(12);
        press(-1, -5);
        waitState(38);
        press(-6);
        waitState(2);
    }

    /** Sets the kinds of the cells in column x, bottom first, repeating kinds up the column. */
    static void column(int x, int... kinds) {
        run(() -> {
            SkewerCell[] cells = (SkewerCell[]) get("cells");
            int n = 0;
            for (int y = 60; y >= -150; y -= 30) {
                for (SkewerCell cell : cells) {
                    if (cell != null && cell.x == x && cell.y == y) {
                        cell.kind = kinds[n++ % kinds.length];
                    }
                }
            }
        });
    }

    /** Holds 5 until the stick is up or the game is over, releases it and waits for the runs. */
    static void skewer(int top) {
        hold(53);
        waitFor(() -> getInt("cursorY") <= top || (Boolean) get("gameOver"), "the stick to rise");
        release(53);
        waitFor(() -> !(Boolean) get("dropPending") && !(Boolean) get("comboPending"), "runs to clear");
        sleep(100);
    }

    static int cellCount() {
        int n = 0;
        for (SkewerCell cell : (SkewerCell[]) get("cells")) {
            if (cell != null) {
                n++;
            }
        }
        return n;
    }

    static void touch(int x, int y) {
        run(() -> {
            canvas.pointerPressed(x, y);
            canvas.pointerReleased(x, y);
        });
    }

    static Object get(String name) {
        try {
            return field(name).get(canvas);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(String name, Object value) {
        run(() -> put(name, value));
    }

    /** Sets a field from the thread that calls it. */
    static void put(String name, Object value) {
        try {
            field(name).set(canvas, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a GameCanvas method on the event thread. */
    static Object call(String name, Object... args) {
        Object[] result = new Object[1];
        run(() -> {
            try {
                for (Method m : GameCanvas.class.getDeclaredMethods()) {
                    if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                        m.setAccessible(true);
                        result[0] = m.invoke(canvas, args);
                        return;
                    }
                }
                throw new NoSuchMethodException(name);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
        return result[0];
    }

    private static Field field(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    static int[] ints(String name) {
        return (int[]) get(name);
    }

    static int state() {
        return (Byte) get("gameState");
    }

    static int getInt(String name) {
        return (Integer) get(name);
    }

    static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void waitState(int state) {
        waitFor(() -> state() == state, "gameState " + state + " (now " + state() + ")");
    }

    /** Waits until a round is under way: countdown over, clock running. */
    static void waitPlay() {
        waitFor(() -> state() == 7 && (Boolean) get("playing"), "play");
    }
}
