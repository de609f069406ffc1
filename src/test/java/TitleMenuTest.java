/*
 * Starts a fresh MIDlet and checks the title menu. It must open on state 0 with item 1 selected
 * and the music playing, and DOWN and UP must wrap between its two items. FIRE on item 2 must end
 * the MIDlet, which makes the emulator's launcher current.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** Jobs 1 and 2: the start, and the title menu up to its exit. */
class TitleMenuTest {

    @Test
    void startShowsTheMenuWithMusicAndDownWrapsToExitWhichEndsTheMidlet() {
        Main game = Emu.start();
        IntroCanvas title = game.introScreen;
        Emu.waitFor("the title on screen", () -> Emu.current() == title && title.coverImage != null, 10);
        assertEquals(0, title.menuState);
        assertEquals(1, title.menuSelection);
        Emu.waitFor("the music", () -> game.audioManager.bgPlayer.getState() == Player.STARTED, 10);

        // play waits 550 ms after the tap so that a frame has read the key before the assert.
        Emu.play(Canvas.DOWN, 500);
        assertEquals(2, title.menuSelection);
        Emu.play(Canvas.DOWN, 500);
        assertEquals(1, title.menuSelection);
        Emu.play(Canvas.UP, 500);
        assertEquals(2, title.menuSelection);

        // FIRE on item 2 is the exit; the game object keeps the same title screen afterwards.
        Emu.tap(Canvas.FIRE);
        Emu.waitFor("the host's launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher, 5);
        assertSame(title, game.introScreen);
    }
}
