/*
 * Plays the closing sequence on its own thread: the chosen character with a bobbing hand, then a
 * final picture, then a text screen that waits for a key. The phase advances every ten passes of a
 * 500 ms loop, so each of the first two pictures stays about 5 s. A key on the text screen starts
 * a fresh intro through Main.showIntro and ends this thread.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SplashCanvas extends GameCanvas implements Runnable {

    public Main app;
    public boolean paused = false;
    public Image characterImage;
    public Image handImage;
    public Image lastImage;
    /**
     * 0 shows the character, 1 the final picture, and 2 the text screen waiting for a key.
     */
    public int phase = 0;
    public Graphics graphics = null;
    /**
     * Counts loop passes within a phase. Reaching 10 resets it and moves to the next phase in that
     * same pass.
     */
    public int frameCounter = 0;

    public SplashCanvas(Main parent) {
        super(true);

        app = parent;
    }

    public final void hideNotify() {
        paused = true;
    }

    public final void showNotify() {
        paused = false;
    }

    private final void loadImages() throws IOException {
        // characterType 1 and 2 each choose an image pair; any other value leaves characterImage
        // and handImage null.
        if (app.characterType == 1) {
            characterImage = Image.createImage("/images/boy.png");
            handImage = Image.createImage("/images/boy_hand.png");
        } else if (app.characterType == 2) {
            characterImage = Image.createImage("/images/girl.png");
            handImage = Image.createImage("/images/girl_hand.png");
        }
        lastImage = Image.createImage("/images/last.png");
    }

    public final void run() {
        graphics = getGraphics();

        try {
            loadImages();
        } catch (IOException exp) {
            exp.printStackTrace();
        }

        // The win sound starts once, before the first frame.
        app.audioManager.playWin();

        while (true) {
            if (paused == false) {
                frameCounter++;
                switch (phase) {
                    case 0:
                        // The counter is raised before this check, so counts 1 to 9 and then the
                        // reset 0 each draw a frame, giving ten frames per phase.
                        if (frameCounter == 10) {
                            frameCounter = 0;
                            phase++;
                        }

                        graphics.drawImage(characterImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);

                        // The hand moves up and down on alternate frames
                        if (frameCounter % 2 == 0) {
                            // Even counts, including 0 after the reset, draw the hand 6 pixels
                            // above its odd-frame position.
                            graphics.drawImage(handImage, (getWidth() / 2) - 96, (getHeight() / 2) - 6, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawImage(handImage, (getWidth() / 2) - 96, getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                        }

                        flushGraphics();
                    break;
                    
                    case 1:
                        if (frameCounter == 10) {
                            frameCounter = 0;
                            phase++;
                            // Clears keys latched during the first two phases, so only a press
                            // made after this point can leave the text screen.
                            getKeyStates();
                        }

                        graphics.drawImage(lastImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        flushGraphics();
                    break;

                    case 2:
                        graphics.setColor(0x000000);
                        graphics.fillRect(0, 0, getWidth(), getHeight());
                        graphics.setColor(0xFFFFFF);
                        graphics.drawString("www.campaign.example", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
                        flushGraphics();

                        // Sets nextScreen to 3, and showIntro(true) builds a new intro canvas with
                        // its own thread. This canvas then drops its images and returns, ending
                        // its loop.
                        if (getKeyStates() != 0) {
                            app.nextScreen = 3;
                            app.showIntro(true);
                            characterImage = null;
                            handImage = null;
                            lastImage = null;
                            return;
                        }
                    break;
                }
            }

            try {
                Thread.sleep(500);
            } catch (Exception iex) {
            }
        }
    }
}
