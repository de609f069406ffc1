/*
 * Drives one headless run of the MIDlet through the title, the intro slides, the hero and body
 * choices, the four stages and the ending. The tests are ordered with @Order, and each one starts
 * on the screen the previous one left, so running a test alone or out of order finds the wrong
 * screen and times out. All shared state lives in the static game set once in @BeforeAll. Helpers
 * tap keys through Emu and poll the game's fields until the expected state appears, and private
 * fields are read by reflection. The test reads nextScreen as the life count: 3 at the start, one
 * less after each wrong answer, and 3 again at a new title.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.IntSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Jobs 3 to 10 and the rules they rest on, in one run of the MIDlet: each test goes on from the
 * screen the one before it left, as a player goes through the game. The girl is chosen.
 */
@TestMethodOrder(OrderAnnotation.class)
class GameFlowTest {

    /**
     * Set once and never reset, so each test inherits the screen and lives left by the one before.
     */
    private static Main game;

    @BeforeAll
    static void startTheGame() {
        // Emu.start blocks for up to 30 seconds, until the title menu object exists.
        game = Emu.start();
    }

    @Test
    @Order(1)
    void fireOnStartOpensTheCurtainAndFiveSlidesLeadToTheHeroChoice() {
        IntroCanvas intro = game.introScreen;
        // Also waits for the cover image, so the first tap is not sent before the title is on
        // screen.
        Emu.waitFor("the title menu", () -> Emu.current() == intro && intro.coverImage != null, 10);
        Emu.tap(Canvas.FIRE);
        Emu.waitFor("the first slide", () -> intro.menuState == 2, 10);
        // A different key for each slide checks that any of these keys advances a slide, not only
        // FIRE.
        int[] anyKeys = {Canvas.UP, Canvas.FIRE, Canvas.DOWN, Canvas.RIGHT, Canvas.LEFT};
        for (int slide = 0; slide < 5; slide++) {
            // Slide states run from 2 to 7: the fifth tap (slide 4) must give 3 + 4 = 7, the hero
            // choice.
            int next = 3 + slide;
            Emu.tap(anyKeys[slide]);
            Emu.waitFor("slide state " + next, () -> intro.menuState == next, 5);
        }
        // The pause gives a late frame time to move the state, and the asserts then check that it
        // stayed at 7 with hero 1 selected.
        Emu.sleep(600);
        assertEquals(7, intro.menuState);
        assertEquals(1, intro.heroSelection);
    }

    @Test
    @Order(2)
    void heroAndBodyChoicesWrapAndFireOpensStageOneWithTheHero() {
        IntroCanvas intro = game.introScreen;
        // From hero 1, LEFT gives 2 and RIGHT from 2 gives 1, so the choice wraps over two heroes;
        // the final RIGHT leaves 2, the girl.
        choose(Canvas.LEFT, () -> intro.heroSelection, 2);
        choose(Canvas.RIGHT, () -> intro.heroSelection, 1);
        choose(Canvas.RIGHT, () -> intro.heroSelection, 2);
        Emu.tap(Canvas.FIRE);
        Emu.waitFor("the body choice", () -> intro.menuState == 9, 10);
        // The body choice wraps over three: LEFT from the first gives 3, RIGHT from 3 gives 1,
        // then RIGHT gives 2.
        choose(Canvas.LEFT, () -> intro.bodySelection, 3);
        choose(Canvas.RIGHT, () -> intro.bodySelection, 1);
        choose(Canvas.RIGHT, () -> intro.bodySelection, 2);
        Emu.tap(Canvas.FIRE);
        Emu.waitFor("Stage 1", () -> Emu.current() instanceof MemoryGame, 10);
        // characterType holds the hero chosen (2 here), not the body.
        assertEquals(2, game.characterType);
    }

    @Test
    @Order(3)
    void stageOneDealsEachKindTwiceAndItsCursorSkipsLiftedCups() {
        MemoryGame stage = game.storyScreen;
        // frame is private to MemoryGame, so it is read by reflection, and FIRE waits for 40
        // frames of the stage picture.
        Emu.waitFor("the stage picture", () -> Emu.intField(stage, "frame") >= 40, 10);
        Emu.tap(Canvas.FIRE);
        Emu.waitFor("the preview", () -> stage.state == 1, 5);
        Tile[] cups = Emu.cups(stage);
        // Counts cups by type: a type outside 0 to 3 would throw here, and the assert needs
        // exactly eight cups, two of each of the four kinds.
        int[] kinds = new int[4];
        for (Tile cup : cups) {
            kinds[cup.type]++;
        }
        assertArrayEquals(new int[] {2, 2, 2, 2}, kinds);
        Emu.waitFor("the cups down", () -> stage.state == 2, 10);

        // The partner is found from the dealt types before anything is lifted.
        int partner = Emu.partnerOf(cups, 0);
        Emu.lift(stage);
        // The cursor starts on cup 0; after it is lifted, the test expects the cursor to have
        // stepped to cup 1, the next covered cup.
        assertEquals(1, stage.cursor);
        Emu.moveTo(stage, partner);
        Emu.lift(stage);
        // After the pair is lifted, the cursor must again rest on a covered cup.
        assertEquals(1, cups[stage.cursor].active);
        // Cups 0 and the partner are lifted, so the lowest covered cup is 1, or 2 when the partner
        // was 1. LEFT from there must not move the cursor, because every cup to its left is
        // lifted.
        int lowest = partner == 1 ? 2 : 1;
        Emu.moveTo(stage, lowest);
        Emu.tap(Canvas.LEFT);
        Emu.sleep(300);
        assertEquals(lowest, stage.cursor);
        // Finding a pair costs no life, so nextScreen stays at 3.
        assertEquals(3, game.nextScreen);
    }

    @Test
    @Order(4)
    void stageOneWonByLiftingEachPairOpensStageTwo() {
        MemoryGame stage = game.storyScreen;
        Tile[] cups = Emu.cups(stage);
        // Each remaining pair is lifted lower index first; the partner then has active 0, so the
        // loop skips it when it gets there.
        for (int i = 0; i < cups.length; i++) {
            if (cups[i].active == 1) {
                int partner = Emu.partnerOf(cups, i);
                Emu.moveTo(stage, i);
                Emu.lift(stage);
                Emu.moveTo(stage, partner);
                Emu.lift(stage);
            }
        }
        // The screen after Stage 1 is a Stage2Canvas, held in game.stageOneScreen.
        Emu.waitFor("Stage 2", () -> Emu.current() instanceof Stage2Canvas, 5);
        assertEquals(3, game.nextScreen);
    }

    @Test
    @Order(5)
    void stageTwoTakesUpDownRightLeftForArrows2031AndAWrongKeyCostsALife() {
        Stage2Canvas stage = game.stageOneScreen;
        // Waits until the stage has begun drawing before its sequence is overwritten.
        Emu.waitFor("the Stage 2 title", () -> stage.frameCount > 0, 10);
        // The arrows to be shown are set so that each direction comes once.
        System.arraycopy(new int[] {2, 0, 3, 1, 0, 0}, 0, stage.sequence, 0, 6);
        showArrows(stage);
        // With arrows 2, 0, 3, 1, the keys UP, DOWN, RIGHT, LEFT answer them, so arrow 0 is DOWN,
        // 1 is LEFT, 2 is UP and 3 is RIGHT; the next test uses the same table.
        int[] keys = {Canvas.UP, Canvas.DOWN, Canvas.RIGHT, Canvas.LEFT};
        for (int i = 0; i < keys.length; i++) {
            press(stage, keys[i], i);
        }
        Emu.sleep(1000);
        // Only four of the six arrows are answered, so the stage stays at state 2 and no life is
        // lost.
        assertEquals(2, stage.state);
        assertEquals(3, game.nextScreen);

        // Arrow 4 is 0, which wants DOWN, so UP is wrong: lives drop from 3 to 2, and the stage
        // returns to state 0 with index 0.
        Emu.tap(Canvas.UP);
        Emu.waitFor("a life lost", () -> game.nextScreen == 2, 5);
        assertEquals(0, stage.state);
        assertEquals(0, stage.index);
    }

    @Test
    @Order(6)
    void stageTwoWonByRepeatingTheArrowsOpensStageThree() {
        Stage2Canvas stage = game.stageOneScreen;
        // Compares the first person image with the girl's picture pixel by pixel, since the girl
        // was chosen.
        Emu.assertImage("/images/girl_01.png", stage.personImages[0]);
        showArrows(stage);
        int[] keyForArrow = {Canvas.DOWN, Canvas.LEFT, Canvas.UP, Canvas.RIGHT};
        for (int i = 0; i < 6; i++) {
            // Reads each arrow from sequence after the new run is shown, so the answers match
            // whatever was dealt this time.
            press(stage, keyForArrow[stage.sequence[i]], i);
        }
        Emu.waitFor("Stage 3", () -> Emu.current() instanceof Stage3Canvas, 5);
        // Stage 2 is won with no further loss, so the lives stay at 2.
        assertEquals(2, game.nextScreen);
    }

    @Test
    @Order(7)
    void stageThreeWonByPushingTheBarTo200OpensStageFour() {
        Stage3Canvas stage = game.stageTwoScreen;
        // Stage3Canvas keeps frameCount private, so it is read by reflection here.
        Emu.waitFor("the Stage 3 picture", () -> Emu.intField(stage, "frameCount") >= 40, 10);
        Emu.tap(Canvas.FIRE);
        Emu.waitFor("the push", () -> stage.state == 1, 5);
        // Alternates LEFT and RIGHT, one tap every 120 ms, until progress reaches 200.
        for (int i = 0; stage.progress < 200; i++) {
            Emu.tap(i % 2 == 0 ? Canvas.LEFT : Canvas.RIGHT);
            Emu.sleep(120);
        }
        // Stage 4 is a StageCanvas, held in game.stageThreeScreen.
        Emu.waitFor("Stage 4", () -> Emu.current() instanceof StageCanvas, 5);
        assertEquals(2, game.nextScreen);
    }

    @Test
    @Order(8)
    void stageFourRefusesADigitOutOfOrder() {
        StageCanvas stage = game.stageThreeScreen;
        showDigits(stage);
        // Digits 0, 1 and 2 are taken in order, then 4 is picked while 3 is due. This costs a life
        // (2 to 1) and sends the stage back to state 0.
        pick(stage, 0);
        pick(stage, 1);
        pick(stage, 2);
        moveToDigit(stage, 4);
        Emu.tap(Canvas.FIRE);
        Emu.waitFor("a life lost", () -> game.nextScreen == 1, 5);
        assertEquals(0, stage.state);
        // matched reads 2 after three digits, and 8 after nine in the next test; the wrong pick
        // leaves it at 2.
        assertEquals(2, stage.matched);
    }

    @Test
    @Order(9)
    void stageFourTakesFiveForThreeAndThreeForFiveAndAllTenOpenTheEnding() {
        StageCanvas stage = game.stageThreeScreen;
        showDigits(stage);
        // 5 is taken where 3 is due and 3 where 5 is due, with 4 between them, and the test
        // expects this swap to set bonusFound.
        for (int digit : new int[] {0, 1, 2, 5, 4, 3, 6, 7, 8}) {
            pick(stage, digit);
        }
        assertEquals(8, stage.matched);
        assertTrue(stage.bonusFound);
        // 9 is the tenth digit, and taking it opens the ending, a SplashCanvas.
        pick(stage, 9);
        Emu.waitFor("the ending", () -> Emu.current() instanceof SplashCanvas, 5);
    }

    @Test
    @Order(10)
    void endingWavesTheChosenHeroAndAKeyOnTheTextGivesANewTitleWithThreeLives() {
        SplashCanvas ending = game.splashScreen;
        // A non-null lastImage is the sign that the ending's pictures are loaded and can be
        // compared.
        Emu.waitFor("the ending's pictures", () -> ending.lastImage != null, 5);
        Emu.assertImage("/images/girl.png", ending.characterImage);
        Emu.assertImage("/images/girl_hand.png", ending.handImage);
        // Phase 2 is the closing text; the 100 ms pause comes before DOWN, which must lead to a
        // new title.
        Emu.waitFor("the closing text", () -> ending.phase == 2, 15);
        Emu.sleep(100);
        Emu.tap(Canvas.DOWN);
        Emu.waitFor("a new title menu", () -> Emu.current() instanceof IntroCanvas, 5);
        // The new title restores three lives and opens on menu state 0.
        assertEquals(3, game.nextScreen);
        assertEquals(0, game.introScreen.menuState);
    }

    /**
     * Taps once, then polls the selection until it equals expected, failing after 5 seconds.
     */
    private static void choose(int key, IntSupplier selection, int expected) {
        Emu.tap(key);
        Emu.waitFor("choice " + expected, () -> selection.getAsInt() == expected, 5);
    }

    /** Leaves Stage 2's title and waits while the six arrows are shown. */
    private static void showArrows(Stage2Canvas stage) {
        // Needs both state 0 and 40 frames, so a run after a lost life also waits for the picture
        // again; the arrows can take up to 20 seconds before state 2.
        Emu.waitFor("the Stage 2 picture", () -> stage.state == 0 && stage.frameCount >= 40, 15);
        Emu.tap(Canvas.FIRE);
        Emu.waitFor("the arrows", () -> stage.state == 2, 20);
    }

    private static void press(Stage2Canvas stage, int key, int index) {
        // Emu.press taps again if the key is not taken within a second; the test treats an answer
        // as taken once stage.index equals this arrow's position.
        Emu.press(key, "arrow " + index + " answered", () -> stage.index == index);
        Emu.sleep(800);
    }

    /** Leaves Stage 4's title and waits while the digits fill the boxes and drop away. */
    private static void showDigits(StageCanvas stage) {
        // frameCounter is private and read by reflection; state 2 is the lower grid, where digits
        // are picked.
        Emu.waitFor("the Stage 4 picture", () -> stage.state == 0 && Emu.intField(stage, "frameCounter") >= 40, 15);
        Emu.tap(Canvas.FIRE);
        Emu.waitFor("the lower grid", () -> stage.state == 2, 20);
    }

    private static void pick(StageCanvas stage, int digit) {
        moveToDigit(stage, digit);
        // Keeps the count from before FIRE, so the press counts as taken when matched changes in
        // either direction.
        int matched = stage.matched;
        Emu.press(Canvas.FIRE, "digit " + digit + " taken", () -> stage.matched != matched);
        Emu.sleep(700);
    }

    /** Moves Stage 4's cursor to the box of the lower grid that holds the digit. */
    private static void moveToDigit(StageCanvas stage, int digit) {
        // sequence holds the digit in each box of the lower grid; the loop finds the box holding
        // the digit and would run off the end if the digit were missing.
        int[] grid = (int[]) Emu.field(stage, "sequence");
        int box = 0;
        while (grid[box] != digit) {
            box++;
        }
        // LEFT raises the box index and RIGHT lowers it. UP is used for a forward jump of at least
        // 3 from boxes 0 to 4, and DOWN for a backward jump of at least 3 from box 5 on. Example:
        // from box 1 to box 7 the step is 6, so UP goes first, then LEFT or RIGHT close the rest
        // of the distance.
        while (stage.cursor != box) {
            int from = stage.cursor;
            int step = box - from;
            int key = step > 0 ? Canvas.LEFT : Canvas.RIGHT;
            if (step >= 3 && from < 5) {
                key = Canvas.UP;
            } else if (step <= -3 && from > 4) {
                key = Canvas.DOWN;
            }
            // Each move waits for the cursor to leave its box, then pauses 200 ms before the next
            // step is worked out.
            Emu.press(key, "the cursor to move", () -> stage.cursor != from);
            Emu.sleep(200);
        }
    }
}
