import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the game's MIDlet in MicroEmulator's headless mode and plays it through the host's keys. */
final class Emu {

    private Emu() {
    }

    /** Starts the MIDlet as the host does and returns it once the title menu is built. */
    static Main start() {
        Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--device", "org/microemu/device/large/device.xml", "Main"}));
        host.setDaemon(true);
        host.start();
        waitFor("the title menu", () -> MIDletBridge.getCurrentMIDlet() instanceof Main
                && ((Main) MIDletBridge.getCurrentMIDlet()).introScreen != null, 30);
        return (Main) MIDletBridge.getCurrentMIDlet();
    }

    /** Walks the intro as a player does, keeping the first hero and body, into Stage 1. */
    static MemoryGame toStageOne(Main game) {
        IntroCanvas intro = game.introScreen;
        waitFor("the title menu", () -> current() == intro && intro.coverImage != null, 10);
        tap(Canvas.FIRE);
        waitFor("the first slide", () -> intro.menuState == 2, 10);
        while (intro.menuState < 7) {
            int slide = intro.menuState;
            tap(Canvas.DOWN);
            waitFor("the next slide", () -> intro.menuState > slide, 5);
        }
        tap(Canvas.FIRE);
        waitFor("the body choice", () -> intro.menuState == 9, 10);
        tap(Canvas.FIRE);
        waitFor("Stage 1", () -> current() instanceof MemoryGame, 10);
        return game.storyScreen;
    }

    /** The cups of Stage 1 as dealt, which the screen keeps private. */
    static Tile[] cups(MemoryGame stage) {
        return (Tile[]) field(stage, "tiles");
    }

    static int partnerOf(Tile[] cups, int cup) {
        for (int i = 0; i < cups.length; i++) {
            if (i != cup && cups[i].type == cups[cup].type) {
                return i;
            }
        }
        throw new AssertionError("cup " + cup + " has no partner");
    }

    /** Moves Stage 1's cursor with left and right; each step must land on a covered cup. */
    static void moveTo(MemoryGame stage, int cup) {
        while (stage.cursor != cup) {
            int from = stage.cursor;
            press(cup > from ? Canvas.RIGHT : Canvas.LEFT, "the cursor to move", () -> stage.cursor != from);
            assertEquals(1, cups(stage)[stage.cursor].active, "the cursor rests on a covered cup");
            sleep(200);
        }
    }

    /** Lifts the cup under Stage 1's cursor and waits out the pause that follows a pick. */
    static void lift(MemoryGame stage) {
        Tile cup = cups(stage)[stage.cursor];
        press(Canvas.FIRE, "the cup lifted", () -> cup.active == 0);
        sleep(700);
    }

    static void assertImage(String resource, Image shown) {
        BufferedImage expected;
        try {
            expected = ImageIO.read(Emu.class.getResource(resource));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        int w = expected.getWidth();
        int h = expected.getHeight();
        assertEquals(w * h, shown.getWidth() * shown.getHeight(), resource);
        int[] pixels = new int[w * h];
        shown.getRGB(pixels, 0, w, 0, 0, w, h);
        assertArrayEquals(expected.getRGB(0, 0, w, h, null, 0, w), pixels, resource);
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Presses and at once releases the key of a game action, as a quick tap on the phone. */
    static void tap(int gameAction) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        int code = ((Canvas) display.getCurrent()).getKeyCode(gameAction);
        display.keyPressed(code);
        display.keyReleased(code);
    }

    /** Taps, then waits long enough for the screen's next frame to read it. */
    static void play(int gameAction, long frameMillis) {
        tap(gameAction);
        sleep(frameMillis + 50);
    }

    /**
     * Taps until the screen takes the key. A stage keeps the last key state it read before a
     * retry, so the same key is not taken at first after it: the player taps again.
     */
    static void press(int gameAction, String what, BooleanSupplier taken) {
        tap(gameAction);
        long end = System.currentTimeMillis() + 1000;
        while (!taken.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                tap(gameAction);
                waitFor(what, taken, 3);
                return;
            }
            sleep(20);
        }
    }

    static void waitFor(String what, BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static int intField(Object owner, String name) {
        return (Integer) field(owner, name);
    }

    /** Reads a field that the screen keeps private, such as the dealt cups. */
    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
