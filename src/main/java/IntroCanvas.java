/*
 * Runs the title menu, five intro pages, a hero choice and a body choice as one state machine on
 * its own thread, with menuState going from 0 up to 9. Each pass of run's loop first reads the
 * latched keys and may change menuState or a selection, then draws the screen for the resulting
 * state, then sleeps 500 ms. The curtain animations in slideIntro and in the hero-confirm branch
 * block that same thread for their whole length. When the body choice is confirmed, the canvas
 * hands control to Main.showStory, releases its images and lets run return, which ends the thread.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class IntroCanvas extends GameCanvas implements Runnable {

    public Main app;
    /**
     * Set by hideNotify and cleared by showNotify. While it is set, run neither reads keys nor
     * draws but keeps sleeping, so the state machine stalls until the canvas is shown again.
     */
    public boolean paused = false;
    public Image coverImage;
    public Image clothImage;
    public Image clothFlipped;
    public Image selectBgA;
    public Image selectBgB;
    public Image panelImage;
    public Image panelFlipped;
    public Image[] introImages = new Image[5];
    /**
     * Screen state: 0 is the title menu, 2 to 6 the intro pages, 7 the hero choice and 9 the body
     * choice. States 1 and 8 exist only within a single loop pass, set and left again by
     * slideIntro and by the hero-confirm branch.
     */
    public int menuState = 0;
    /**
     * Highlighted menu row, 1 or 2. Up and down wrap between the two rows; fire on 1 starts the
     * intro and fire on 2 exits the application.
     */
    public int menuSelection = 1;
    /**
     * Each label needs at least two characters, because the selection panels are placed from the
     * measured width of the first two.
     */
    private final String[] menuLabels = {"開始", "離開"};
    public Graphics graphics = null;
    public Image[] headImages = new Image[3];
    public Image[] bodyImages = new Image[3];
    public Image[] headBackImages = new Image[3];
    /**
     * Chosen column in the body lineup, 1 to 3 from left to right; left and right wrap around at
     * both ends.
     */
    public int bodySelection = 1;
    /**
     * Hero choice, 1 or 2, wrapping with left and right. Main.showStory copies it into
     * characterType, so it must still hold the final choice when fire is pressed in state 9.
     */
    public int heroSelection = 1;
    public Image heroImageA;
    public Image heroImageB;
    public Image chooseImage;
    /**
     * Frame toggle for state 9. At 0 a frame draws the first background and the plain lineup; at 1
     * it draws the second background and the highlighted choice. Every drawn frame flips it.
     */
    public int selectionDrawn = 0;

    /**
     * Passing true suppresses the normal key events, so input reaches this canvas only through
     * getKeyStates polling in run.
     */
    public IntroCanvas(Main parent) {
        super(true);

        app = parent;
    }

    public final void hideNotify() {
        paused = true;
    }

    public final void showNotify() {
        paused = false;
    }

    /**
     * Loads every image the canvas uses except the title cover. An IOException from any
     * createImage ends the method there and leaves the later fields null; run only prints the
     * trace. The mirrored cloth and panel copies are built from the loaded originals with
     * TRANS_MIRROR, so each must follow its source.
     */
    private final void loadImages() throws IOException {
        clothImage = Image.createImage("/images/cloth.png");
        clothFlipped = Image.createImage(clothImage, 0, 0, clothImage.getWidth(), clothImage.getHeight(), Sprite.TRANS_MIRROR);
        introImages[0] = Image.createImage("/images/intro0.png");
        introImages[1] = Image.createImage("/images/intro1.png");
        introImages[2] = Image.createImage("/images/intro2.png");
        introImages[3] = Image.createImage("/images/intro3.png");
        introImages[4] = Image.createImage("/images/intro4.png");
        chooseImage = Image.createImage("/images/choose.png");
        selectBgA = Image.createImage("/images/g2.png");
        selectBgB = Image.createImage("/images/g3.png");
        headImages[0] = Image.createImage("/images/head1.png");
        headImages[1] = Image.createImage("/images/head2.png");
        headImages[2] = Image.createImage("/images/head3.png");
        bodyImages[0] = Image.createImage("/images/body1.png");
        bodyImages[1] = Image.createImage("/images/body2.png");
        bodyImages[2] = Image.createImage("/images/body3.png");
        headBackImages[0] = Image.createImage("/images/headb1.png");
        headBackImages[1] = Image.createImage("/images/headb2.png");
        headBackImages[2] = Image.createImage("/images/headb3.png");
        heroImageA = Image.createImage("/images/hero0.png");
        heroImageB = Image.createImage("/images/hero1.png");
        panelImage = Image.createImage("/images/p.png");
        panelFlipped = Image.createImage(panelImage, 0, 0, panelImage.getWidth(), panelImage.getHeight(), Sprite.TRANS_MIRROR);
    }

    /**
     * Plays the curtain-opening animation over the first intro page, then moves menuState from 1
     * to 2. The mirrored cloth starts at the horizontal centre and the other cloth 120 pixels left
     * of it, and each of the five frames moves them 22 pixels further apart; on a 240-wide screen
     * their left edges go from 120 and 0 to 208 and -88. With a 250 ms wait per frame the call
     * blocks run for about 1.25 s. It leaves the drawing colour black, which the intro pages rely
     * on when they clear their column.
     */
    private final void slideIntro() {
        graphics.setColor(0x000000);
        int offset1 = getWidth() / 2;
        int offset2 = (getWidth() / 2) - 120;

        for (int i = 0; i < 5; i++) {
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.drawImage(introImages[0], getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(clothImage, offset2, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(clothFlipped, offset1, 0, Graphics.TOP | Graphics.LEFT);
            flushGraphics();

            try {
                Thread.sleep(250);
            } catch (Exception iex) {
            }

            offset1 += 22;
            offset2 -= 22;
        }

        menuState++;
    }

    public final void run() {
        // One Graphics serves the whole thread. Pages 2 to 9 repaint only part of the screen and
        // rely on the off-screen buffer keeping the rest from earlier frames.
        graphics = getGraphics();

        try {
            loadImages();
        } catch (IOException exp) {
            exp.printStackTrace();
        }

        // Discards keys latched while the images loaded, so they cannot act on the title menu at
        // once.
        getKeyStates();

        while (true) {
            if (paused == false) {
                // getKeyStates reports keys pressed since the previous call, so a short press
                // between two 500 ms polls is still seen. Only one action is taken per poll; when
                // several keys are latched, the earlier branch in each chain takes effect.
                int keysPressed = getKeyStates();

                switch (menuState) {
                    case 0:
                        if ((keysPressed & GameCanvas.UP_PRESSED) != 0) {
                            if (menuSelection > 1) {
                                menuSelection--;
                            } else {
                                menuSelection = 2;
                            }
                        } else if ((keysPressed & GameCanvas.DOWN_PRESSED) != 0) {
                            if (menuSelection < 2) {
                                menuSelection++;
                            } else {
                                menuSelection = 1;
                            }
                        } else if ((keysPressed & GameCanvas.FIRE_PRESSED) != 0) {
                            switch (menuSelection) {
                                // menuState becomes 1 here and slideIntro raises it to 2 before
                                // this pass draws, so the drawing switch shows the first intro
                                // page straight after the animation.
                                case 1:
                                    menuState++;
                                    slideIntro();
                                break;

                                case 2:
                                    app.exitApp();
                                break;
                            }
                        }
                    break;

                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        // Any key turns the page. From page 6 the next press leads to the hero
                        // choice at state 7.
                        if (keysPressed != 0) {
                            menuState++;
                        }
                    break;

                    case 7:
                        if ((keysPressed & GameCanvas.RIGHT_PRESSED) != 0) {
                            if (heroSelection < 2) {
                                heroSelection++;
                            } else {
                                heroSelection = 1;
                            }
                        } else if ((keysPressed & GameCanvas.LEFT_PRESSED) != 0) {
                            if (heroSelection > 1) {
                                heroSelection--;
                            } else {
                                heroSelection = 2;
                            }
                        } else if ((keysPressed & GameCanvas.FIRE_PRESSED) != 0) {
                            menuState++;

                            // Closing the curtains starts from where slideIntro last drew them,
                            // centre plus 88 and centre minus 208, and each of five frames moves
                            // them 22 pixels back together. After a further 1 s pause menuState
                            // goes from 8 to 9 within this same pass, so no frame is ever drawn
                            // for 8.
                            int offset1 = (getWidth() / 2) + 88;
                            int offset2 = (getWidth() / 2) - 208;

                            for (int i = 0; i < 5; i++) {
                                graphics.drawImage(clothImage, offset2, 0, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(clothFlipped, offset1, 0, Graphics.TOP | Graphics.LEFT);
                                flushGraphics();

                                try {
                                    Thread.sleep(250);
                                } catch (Exception iex) {
                                }

                                offset1 -= 22;
                                offset2 += 22;
                            }

                            try {
                                Thread.sleep(1000);
                            } catch (Exception iex) {
                            }

                            menuState++;
                        }
                    break;

                    case 9:
                        if ((keysPressed & GameCanvas.RIGHT_PRESSED) != 0) {
                            if (bodySelection < 3) {
                                bodySelection++;
                            } else {
                                bodySelection = 1;
                            }
                        } else if ((keysPressed & GameCanvas.LEFT_PRESSED) != 0) {
                            if (bodySelection > 1) {
                                bodySelection--;
                            } else {
                                bodySelection = 3;
                            }
                        } else if ((keysPressed & GameCanvas.FIRE_PRESSED) != 0) {
                            // showStory runs on this thread. It reads heroSelection before
                            // dropping Main's reference to this canvas, then starts the next
                            // screen's thread. The images are released afterwards, and this return
                            // is the only way out of the loop, which ends the intro thread.
                            app.showStory(true);
                            clothImage = null;
                            clothFlipped = null;
                            introImages[0] = null;
                            introImages[1] = null;
                            introImages[2] = null;
                            introImages[3] = null;
                            introImages[4] = null;
                            chooseImage = null;
                            selectBgA = null;
                            selectBgB = null;
                            headImages[0] = null;
                            headImages[1] = null;
                            headImages[2] = null;
                            bodyImages[0] = null;
                            bodyImages[1] = null;
                            bodyImages[2] = null;
                            headBackImages[0] = null;
                            headBackImages[1] = null;
                            headBackImages[2] = null;
                            heroImageA = null;
                            heroImageB = null;
                            panelImage = null;
                            panelFlipped = null;
                            return;
                        }
                    break;
                }

                switch (menuState) {
                    case 0:
                        // The cover loads lazily on the first title frame. A failure is ignored,
                        // and since the field stays null the load is tried again on the next
                        // frame.
                        if (coverImage == null) {
                            try {
                                coverImage = Image.createImage("/images/cover.png");
                            } catch (Exception iex) {
                            }
                        }

                        graphics.setColor(0x000000);
                        graphics.fillRect(0, 0, getWidth(), getHeight());
                        graphics.drawImage(coverImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);

                        // The bold large system font is used to measure the label width for the
                        // panels and the font height for placing the text.
                        Font selFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
                        int rowY = getHeight() / 2;

                        for (int i = 0; i < menuLabels.length; i++) {
                            // Rows are 23 pixels apart, starting 23 below the centre, so the two
                            // labels sit at height/2+23 and height/2+46.
                            rowY += 23;

                            if (menuSelection == i + 1) {
                                 // The panel ends, and its mirror begins, half the label's width
                                 // either side of the centre, so the pair frames the highlighted
                                 // text. For a label 32 pixels wide on a 240-wide screen they
                                 // touch it at x 104 and x 136.
                                 graphics.drawImage(panelImage, (getWidth() / 2) - (selFont.charsWidth(menuLabels[i].toCharArray(), 0, 2) / 2), rowY, Graphics.RIGHT | Graphics.VCENTER);
                                 graphics.drawImage(panelFlipped, (getWidth() / 2) + (selFont.charsWidth(menuLabels[i].toCharArray(), 0, 2) / 2), rowY, Graphics.LEFT | Graphics.VCENTER);
                             
                                graphics.setColor(0xFFFFFF);
                            } else {
                                graphics.setColor(0xCCCCCC);
                            }

                            // The text's top is raised by half the font height, so the text is
                            // vertically centred on rowY like the VCENTER panels.
                            graphics.drawString(menuLabels[i], getWidth() / 2, rowY - (selFont.getHeight() / 2), Graphics.TOP | Graphics.HCENTER);
                        }

                        flushGraphics();
                    break;

                    case 1:
                        coverImage = null;
                    break;

                    case 2:
                        // Only a 180-pixel column around the centre is cleared, in the black left
                        // by slideIntro, so the opened curtains outside it stay on screen.
                        graphics.fillRect((getWidth() / 2) - 90, 0, 180, getHeight());
                        graphics.drawImage(introImages[0], getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        flushGraphics();
                    break;

                    case 3:
                        graphics.fillRect((getWidth() / 2) - 90, 0, 180, getHeight());
                        graphics.drawImage(introImages[1], getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        flushGraphics();
                    break;

                    case 4:
                        graphics.fillRect((getWidth() / 2) - 90, 0, 180, getHeight());
                        graphics.drawImage(introImages[2], getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        flushGraphics();
                    break;

                    case 5:
                        graphics.fillRect((getWidth() / 2) - 90, 0, 180, getHeight());
                        graphics.drawImage(introImages[3], getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        flushGraphics();
                    break;

                    case 6:
                        graphics.fillRect((getWidth() / 2) - 90, 0, 180, getHeight());
                        graphics.drawImage(introImages[4], getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        flushGraphics();
                    break;

                    case 7:
                        graphics.fillRect((getWidth() / 2) - 90, 0, 180, getHeight());
                        // heroSelection 1 shows heroImageB and 2 shows heroImageA.
                        if (heroSelection == 1) {
                            graphics.drawImage(heroImageB, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        } else {
                            graphics.drawImage(heroImageA, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        flushGraphics();
                    break;

                    case 9:
                        // State 9 never clears the screen. Each frame stacks the choose image, one
                        // of two backgrounds and the lineup, all anchored to the bottom edge.
                        graphics.drawImage(chooseImage, getWidth() / 2, getHeight(), Graphics.HCENTER | Graphics.BOTTOM);

                        if (selectionDrawn == 0) {
                            graphics.drawImage(selectBgA, getWidth() / 2, getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
                        } else {
                            graphics.drawImage(selectBgB, getWidth() / 2, getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
                        }

                        // Alternates each frame between the plain lineup and the highlighted choice
                        if (selectionDrawn == 0) {
                            graphics.drawImage(headImages[0], (getWidth() / 2) - 58, getHeight() - 40, Graphics.HCENTER | Graphics.BOTTOM);
                            graphics.drawImage(headImages[1], getWidth() / 2, getHeight() - 40, Graphics.HCENTER | Graphics.BOTTOM);
                            graphics.drawImage(headImages[2], (getWidth() / 2) + 58, getHeight() - 40, Graphics.HCENTER | Graphics.BOTTOM);
                            graphics.drawImage(bodyImages[0], (getWidth() / 2) - 58, getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
                            graphics.drawImage(bodyImages[1], getWidth() / 2, getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
                            graphics.drawImage(bodyImages[2], (getWidth() / 2) + 58, getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
                            selectionDrawn = 1;
                        } else {
                            // The chosen column swaps its head for the back-of-head image at
                            // height minus 22 instead of minus 40 and drops its body by 2 pixels;
                            // the body is painted first, so the back-head lies over it. Columns
                            // sit 58 pixels apart. With the 500 ms sleep the highlight shows every
                            // other frame, a one-second cycle.
                            if (bodySelection == 1) {
                                graphics.drawImage(bodyImages[0], (getWidth() / 2) - 58, getHeight() + 2, Graphics.HCENTER | Graphics.BOTTOM);
                                graphics.drawImage(headBackImages[0], (getWidth() / 2) - 58, getHeight() - 22, Graphics.HCENTER | Graphics.BOTTOM);
                            } else {
                                graphics.drawImage(headImages[0], (getWidth() / 2) - 58, getHeight() - 40, Graphics.HCENTER | Graphics.BOTTOM);
                                graphics.drawImage(bodyImages[0], (getWidth() / 2) - 58, getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
                            }

                            if (bodySelection == 2) {
                                graphics.drawImage(bodyImages[1], getWidth() / 2, getHeight() + 2, Graphics.HCENTER | Graphics.BOTTOM);
                                graphics.drawImage(headBackImages[1], getWidth() / 2, getHeight() - 22, Graphics.HCENTER | Graphics.BOTTOM);
                            } else {
                                graphics.drawImage(headImages[1], getWidth() / 2, getHeight() - 40, Graphics.HCENTER | Graphics.BOTTOM);
                                graphics.drawImage(bodyImages[1], getWidth() / 2, getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
                            }

                            if (bodySelection == 3) {
                                graphics.drawImage(bodyImages[2], (getWidth() / 2) + 58, getHeight() + 2, Graphics.HCENTER | Graphics.BOTTOM);
                                graphics.drawImage(headBackImages[2], (getWidth() / 2) + 58, getHeight() - 22, Graphics.HCENTER | Graphics.BOTTOM);
                            } else {
                                graphics.drawImage(headImages[2], (getWidth() / 2) + 58, getHeight() - 40, Graphics.HCENTER | Graphics.BOTTOM);
                                graphics.drawImage(bodyImages[2], (getWidth() / 2) + 58, getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
                            }
                            selectionDrawn = 0;
                        }
                        flushGraphics();
                    break;
                }
            }

            try {
                // Polling and redrawing happen at most every 500 ms, plus any time spent in a
                // blocking animation. The sleep also runs while paused.
                Thread.sleep(500);
            } catch (Exception iex) {
            }
        }
    }
}
