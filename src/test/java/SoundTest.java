/*
 * Starts the game only to get its MusicManager, then calls the sound methods directly with no
 * screens involved. The two ordered tests share that manager. Each starts the background music,
 * plays an effect, and checks that the background player is no longer STARTED. The second sets
 * audioFailed to 1 so the effect is watched through idlePlayer, and expects the music to start
 * again afterwards.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import javax.microedition.media.Player;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Job 13: the effects against the background music, with the game's own MusicManager. */
@TestMethodOrder(OrderAnnotation.class)
class SoundTest {

    private static MusicManager sound;

    @BeforeAll
    static void startTheGame() {
        sound = Emu.start().audioManager;
    }

    @Test
    @Order(1)
    void anEffectStopsTheMusicAndPlays() {
        playMusic();
        // Zero here means the effects loaded in this run, so the second test must set the failure
        // flag by hand.
        assertEquals(0, sound.audioFailed);
        sound.playNegative();
        Emu.waitFor("the effect", () -> sound.negativePlayer.getState() == Player.STARTED, 5);
        assertNotEquals(Player.STARTED, sound.bgPlayer.getState());
    }

    @Test
    @Order(2)
    void whenTheEffectsFailedToLoadMidiPlayerThreadPlaysThemAndTheMusicGoesOn() {
        playMusic();
        sound.audioFailed = 1;
        sound.playWin();
        // idlePlayer can still be null just after playWin, hence the null check before its state
        // is read.
        Emu.waitFor("the effect", () -> sound.idlePlayer != null && sound.idlePlayer.getState() == Player.STARTED, 5);
        assertNotEquals(Player.STARTED, sound.bgPlayer.getState());
        Emu.waitFor("the music again", () -> sound.bgPlayer.getState() == Player.STARTED, 5);
    }

    private static void playMusic() {
        sound.startMusic();
        // Waits up to 10 seconds, so each test starts with the music playing.
        Emu.waitFor("the music", () -> sound.bgPlayer.getState() == Player.STARTED, 10);
    }
}
