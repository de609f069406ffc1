/*
 * Plays a fresh MIDlet into Stage 1, waits for the music, then calls the host's pauseApp and
 * startApp. The test expects the pause to stop the background player and the resume to create a
 * new player that starts. The same MemoryGame object must come back on screen with its state,
 * counter and three lives kept and the title screen released, and a key must still bring the deal.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** Job 12: the host pauses and resumes the MIDlet in a stage. */
class PauseResumeTest {

    @Test
    void resumeInAStageBringsBackTheSameStageAsItWasLeftWithTheMusicAndPlayGoesOn() {
        Main game = Emu.start();
        MemoryGame stage = Emu.toStageOne(game);
        Emu.waitFor("the stage picture", () -> Emu.intField(stage, "frame") >= 40, 10);
        // The player from before the pause is kept so that the one created on resume can be told
        // apart.
        Player music = game.audioManager.bgPlayer;
        Emu.waitFor("the music", () -> music.getState() == Player.STARTED, 10);

        MIDletBridge.getMIDletAccess().pauseApp();
        // Any state other than STARTED counts as stopped.
        assertNotEquals(Player.STARTED, music.getState());

        Emu.sleep(500);
        try {
            MIDletBridge.getMIDletAccess().startApp();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        assertNotSame(music, game.audioManager.bgPlayer);
        Emu.waitFor("the music again", () -> game.audioManager.bgPlayer.getState() == Player.STARTED, 10);
        assertSame(stage, Emu.current());
        assertSame(stage, game.storyScreen);
        assertNull(game.introScreen);
        assertEquals(0, stage.state);
        // State 0 and counter 10 are the values the stage had when paused.
        assertEquals(10, stage.counter);
        assertEquals(3, game.nextScreen);

        // Play goes on: a key on the stage picture brings the deal.
        Emu.press(Canvas.FIRE, "the deal after the resume", () -> stage.state == 1);
    }
}
