/*
 * Owns the application's screens and moves the display through a chain: intro, story, three stage
 * canvases, the splash, and then a fresh intro. Each show method records the screen in
 * screenState, drops the reference to the screen before it and requests garbage collection. It
 * then creates its canvas when none exists or a new one is asked for, starts that canvas's thread
 * and makes it current. startApp uses screenState to bring back the same screen after a pause.
 * IntroCanvas and SplashCanvas call the next show method themselves when they finish.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main extends MIDlet {

    public IntroCanvas introScreen;
    public MemoryGame storyScreen;
    public Stage2Canvas stageOneScreen;
    public Stage3Canvas stageTwoScreen;
    public StageCanvas stageThreeScreen;
    public SplashCanvas splashScreen;
    public MusicManager audioManager;
    /**
     * Index of the current screen, from 0 for the intro to 5 for the splash; startApp dispatches
     * on it.
     */
    public int screenState = 0;
    public Display display;
    public int nextScreen = 3;
    /**
     * Hero choice copied from IntroCanvas by showStory. SplashCanvas chooses its images from it,
     * expecting 1 or 2.
     */
    public int characterType = 1;

    /**
     * Runs at launch and again on resume after pauseApp. Each call builds a new MusicManager
     * before starting the music, and passes false so an existing canvas and its running thread are
     * reused rather than recreated.
     */
    public final void startApp() throws MIDletStateChangeException {
        audioManager = new MusicManager();
        display = Display.getDisplay(this);

        switch (screenState) {
            case 0: showIntro(false); break;
            case 1: showStory(false); break;
            case 2: showStageOne(false); break;
            case 3: showStageTwo(false); break;
            case 4: showStageThree(false); break;
            case 5: showSplash(false); break;
        }

        audioManager.startMusic();
    }

    /**
     * With isNew true, as SplashCanvas passes, a new IntroCanvas with reset state and its own
     * thread is always built; with false an existing one is reused, as on resume.
     */
    public final void showIntro(boolean isNew) {
        screenState = 0;
        if (storyScreen != null) {
            storyScreen = null;
            System.gc();
        }
        if (stageOneScreen != null) {
            stageOneScreen = null;
            System.gc();
        }
        if (stageTwoScreen != null) {
            stageTwoScreen = null;
            System.gc();
        }
        if (stageThreeScreen != null) {
            stageThreeScreen = null;
            System.gc();
        }
        if (introScreen == null || isNew == true) {
            introScreen = new IntroCanvas(this);
            introScreen.setFullScreenMode(true);
            new Thread(introScreen).start();
        }

        // Skips setCurrent when this canvas is already showing, as after a resume.
        if (display.getCurrent() != introScreen) {
            display.setCurrent(introScreen);
        }
    }

    public final void showStory(boolean isNew) {
        screenState = 1;
        if (introScreen != null) {
            // heroSelection must be read before the intro canvas is dropped; after this point the
            // choice survives only in characterType.
            characterType = introScreen.heroSelection;
            introScreen = null;
            System.gc();
        }
        if (storyScreen == null || isNew == true) {
            storyScreen = new MemoryGame(this);
            storyScreen.setFullScreenMode(true);
            new Thread(storyScreen).start();
        }

        if (display.getCurrent() != storyScreen) {
            display.setCurrent(storyScreen);
        }
    }

    public final void showStageOne(boolean isNew) {
        screenState = 2;
        if (storyScreen != null) {
            storyScreen = null;
            System.gc();
        }
        if (stageOneScreen == null || isNew == true) {
            stageOneScreen = new Stage2Canvas(this);
            stageOneScreen.setFullScreenMode(true);
            new Thread(stageOneScreen).start();
        }

        if (display.getCurrent() != stageOneScreen) {
            display.setCurrent(stageOneScreen);
        }
    }

    public final void showStageTwo(boolean isNew) {
        screenState = 3;
        if (stageOneScreen != null) {
            stageOneScreen = null;
            System.gc();
        }
        if (stageTwoScreen == null || isNew == true) {
            stageTwoScreen = new Stage3Canvas(this);
            stageTwoScreen.setFullScreenMode(true);
            new Thread(stageTwoScreen).start();
        }

        if (display.getCurrent() != stageTwoScreen) {
            display.setCurrent(stageTwoScreen);
        }
    }

    public final void showStageThree(boolean isNew) {
        screenState = 4;
        if (stageTwoScreen != null) {
            stageTwoScreen = null;
            System.gc();
        }
        if (stageThreeScreen == null || isNew == true) {
            stageThreeScreen = new StageCanvas(this);
            stageThreeScreen.setFullScreenMode(true);
            new Thread(stageThreeScreen).start();
        }

        if (display.getCurrent() != stageThreeScreen) {
            display.setCurrent(stageThreeScreen);
        }
    }

    public final void showSplash(boolean isNew) {
        screenState = 5;
        if (stageThreeScreen != null) {
            stageThreeScreen = null;
            System.gc();
        }
        if (splashScreen == null || isNew == true) {
            splashScreen = new SplashCanvas(this);
            splashScreen.setFullScreenMode(true);
            new Thread(splashScreen).start();
        }

        if (display.getCurrent() != splashScreen) {
            display.setCurrent(splashScreen);
        }
    }

    public final void exitApp() {
        notifyDestroyed();
    }

    /**
     * Pausing only stops the music; startApp starts it again through a new MusicManager.
     */
    public final void pauseApp() {
        audioManager.stopMusic();
    }

    public final void destroyApp(boolean unconditional) {
    }
}
