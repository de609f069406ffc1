/*
 * Runs a fresh MIDlet into Stage 1 and makes wrong picks there until the lives run out. Both tests
 * share the static game and stage set in @BeforeAll and run in @Order, so the second starts from
 * the deal the first left. Each call to pickAWrongPair is expected to cost one life: 3 to 2, then
 * 1, then game over at state 3, where a key leads back to the title.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Stage 1's wrong pick, then job 11: lives running out, in one run of the MIDlet. */
@TestMethodOrder(OrderAnnotation.class)
class GameOverTest {

    private static Main game;
    private static MemoryGame stage;

    @BeforeAll
    static void startTheGameInStageOne() {
        game = Emu.start();
        stage = Emu.toStageOne(game);
    }

    @Test
    @Order(1)
    void aWrongPickInStageOneCostsOneLifeAndDealsAgain() {
        // Copies the dealt array so the old Tile objects can be compared with the new deal;
        // assertNotSame then shows that every cup is a new object, and all of them are covered.
        Tile[] dealt = Emu.cups(stage).clone();
        pickAWrongPair();
        Emu.waitFor("a life lost", () -> game.nextScreen == 2, 5);
        assertEquals(0, stage.state);
        assertEquals(0, stage.matched);
        assertEquals(-1, stage.selectedType);
        Tile[] cups = Emu.cups(stage);
        for (int i = 0; i < cups.length; i++) {
            assertNotSame(dealt[i], cups[i]);
            assertEquals(1, cups[i].active);
        }
    }

    @Test
    @Order(2)
    void theLastLifeLostShowsGameOverAndAKeyGoesBackToTheTitleWithThreeLives() {
        pickAWrongPair();
        Emu.waitFor("a life lost", () -> game.nextScreen == 1, 5);
        pickAWrongPair();
        Emu.waitFor("game over", () -> stage.state == 3, 5);
        // A short pause after game over, then LEFT must bring back the title at menu state 0 with
        // three lives.
        Emu.sleep(300);
        Emu.tap(Canvas.LEFT);
        Emu.waitFor("the title menu", () -> Emu.current() instanceof IntroCanvas, 5);
        assertEquals(0, game.introScreen.menuState);
        assertEquals(3, game.nextScreen);
    }

    /** Plays into the board, lifts the first cup, then a cup of another kind. */
    private static void pickAWrongPair() {
        // After a lost life the stage is back at its picture, so each call waits for state 0 and
        // 40 frames before FIRE.
        Emu.waitFor("the stage picture", () -> stage.state == 0 && Emu.intField(stage, "frame") >= 40, 15);
        Emu.tap(Canvas.FIRE);
        Emu.waitFor("the cups down", () -> stage.state == 2, 10);
        Tile[] cups = Emu.cups(stage);
        // Stops at the first cup whose type differs from cup 0's; the deal has four kinds, so such
        // a cup exists.
        int other = 1;
        while (cups[other].type == cups[0].type) {
            other++;
        }
        Emu.lift(stage);
        Emu.moveTo(stage, other);
        // A plain tap; the callers then wait on the life count rather than on the cup.
        Emu.tap(Canvas.FIRE);
    }
}
