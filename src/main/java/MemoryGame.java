/*
 * Runs one stage of a memory game on a GameCanvas: eight tiles in four picture types, two of each,
 * are shown, covered by cups, then uncovered one at a time from the keypad. run() is the only
 * loop. It loads the images and lays out the tiles, then every 100 ms advances a state machine (0
 * caption and logo, 1 preview countdown, 2 play with a 30-step timer, 3 game over) and repaints.
 * The move helpers and the fire handler share cursor, selectedType and matched. Each failure
 * spends one try counted in main.nextScreen.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class MemoryGame extends GameCanvas implements Runnable {
	private Random random;
	private Image bgImage;
	private Image logoImage;
	private Image cupImage;
	private Image cardFaceA;
	private Image cardFaceB;
	private Image cardFaceAMirror;
	private Image cardFaceBMirror;
	private Image headImage;
	private Image handImage;
	private Image headMirror;
	private Image lifeImage;
	private Image cupBgImage;
	private Image gameOverImage;
	private Graphics graphics;
	private boolean paused;
	private Main main;
	/**
	 * Counts loop iterations while not paused. With the 100 ms sleep, ten frames take roughly a
	 * second, and frame % 10 drives the two-phase animations.
	 */
	private int frame;
	/**
	 * Indexes 0..3 form the upper row and 4..7 the lower row, as layoutTiles places them.
	 */
	private Tile[] tiles;
	/**
	 * 0 caption and logo, 1 preview countdown, 2 play, 3 game over.
	 */
	public int state;
	/**
	 * Decremented every tenth frame in states 1 and 2; it is set to 5 for the preview and 30 for
	 * play.
	 */
	public int counter;
	public int cursor;
	/**
	 * Number of tiles uncovered so far; reaching 8 wins the stage.
	 */
	public int matched;
	/**
	 * Type of the first tile of an open pair, or -1 when no pair is open.
	 */
	public int selectedType;
	/**
	 * Key bits that changed since the previous play frame, or 0 when nothing changed, so a held
	 * key acts only once.
	 */
	public int keys;

	/**
	 * Deals two tiles of each of four types into random slots, in two rows of four spaced 42 px
	 * apart and centred on the screen. On a 240x320 screen the first row sits at y 220 with x 58,
	 * 100, 142, 184, and the second row at y 262. Types are 0 cardFaceA, 1 its mirror, 2 cardFaceB
	 * and 3 its mirror; only equal types form a pair.
	 */
	private final void layoutTiles() {
		int sideA = 0;
		int sideB = 0;
		int sideAMirror = 0;
		int sideBMirror = 0;
		int x = 58 + getWidth() / 2 - 120;
		int y = 220 + getHeight() / 2 - 160;

		int placed = 0;
		int index = 0;
		// Ends after exactly eight tiles because each type is capped at two. Math.abs keeps the
		// remainder in 0..3, since nextInt may be negative.
		while (placed < 8) {
			// a type already used twice is rolled again for the same slot
			switch (Math.abs(random.nextInt() % 4)) {
			case 0:
				if (sideA == 2) {
					continue;
				}
				tiles[index] = new Tile(this, x, y, cupImage, cardFaceA, 0);
				++sideA;
				break;
			case 1:
				if (sideAMirror == 2) {
					continue;
				}
				tiles[index] = new Tile(this, x, y, cupImage, cardFaceAMirror, 1);
				++sideAMirror;
				break;
			case 2:
				if (sideB == 2) {
					continue;
				}
				tiles[index] = new Tile(this, x, y, cupImage, cardFaceB, 2);
				++sideB;
				break;
			case 3:
				if (sideBMirror == 2) {
					continue;
				}
				tiles[index] = new Tile(this, x, y, cupImage, cardFaceBMirror,3);
				++sideBMirror;
			}

			// After the fourth tile, x returns to the left column and y drops one row.
			if (index == 3) {
				x = 58 + getWidth() / 2 - 120;
				y += 42;
			} else {
				x += 42;
			}

			++index;
			++placed;
		}
	}

	/**
	 * The mirrored faces and head are flipped copies of already loaded images, so each must be
	 * created after its source.
	 */
	private final void loadImages() throws IOException {
		logoImage = Image.createImage("/images/game1.png");
		bgImage = Image.createImage("/images/bg1.png");
		cardFaceB = Image.createImage("/images/e.png");
		cardFaceA = Image.createImage("/images/k.png");
		cupImage = Image.createImage("/images/cup.png");
		cupBgImage = Image.createImage("/images/cup_bg.png");
		cardFaceBMirror = Image.createImage(cardFaceB, 0, 0,
				cardFaceB.getWidth(), cardFaceB.getHeight(), Sprite.TRANS_MIRROR);
		cardFaceAMirror = Image
				.createImage(cardFaceA, 0, 0,
						cardFaceA.getWidth(), cardFaceA.getHeight(),
						Sprite.TRANS_MIRROR);
		handImage = Image.createImage("/images/k_hand.png");
		headImage = Image.createImage("/images/k_head.png");
		headMirror = Image.createImage(headImage, 0, 0,
				headImage.getWidth(), headImage.getHeight(),
				Sprite.TRANS_MIRROR);
		lifeImage = Image.createImage("/images/life.png");
		gameOverImage = Image.createImage("/images/gameover.png");
	}

	/**
	 * super(true) suppresses key events for game keys, so run reads input only by polling
	 * getKeyStates.
	 */
	public MemoryGame(Main main) {
		super(true);
		random = new Random();
		graphics = null;
		paused = false;
		tiles = new Tile[8];
		keys = 0;
		this.main = main;
	}

	/**
	 * Freezes the loop's updates while the canvas is hidden; showNotify resumes them.
	 */
	public final void hideNotify() {
		paused = true;
	}

	public final void showNotify() {
		paused = false;
	}

	/**
	 * Works only from the lower row (4..7). It tries upper tiles nearest first: straight above,
	 * then above-left and above-right at growing distance, and lands on the first one still
	 * covered. Example: from 5 with tile 1 uncovered, it checks 0 next, then 2. It returns false
	 * and leaves cursor unchanged from the upper row or when no upper tile is covered.
	 */
	private final boolean moveUp() {
		if (cursor > 3) {
			if (tiles[cursor - 4].active == 1) {
				cursor -= 4;
				return true;
			}
			if ((cursor - 5 >= 0) && (tiles[cursor - 5].active == 1)) {
				cursor -= 5;
				return true;
			}
			// cursor - 3 < 4 keeps the target in the upper row; from 7 it would be 4.
			if ((cursor - 3 < 4) && (tiles[cursor - 3].active == 1)) {
				cursor -= 3;
				return true;
			}
			if ((cursor - 6 >= 0) && (tiles[cursor - 6].active == 1)) {
				cursor -= 6;
				return true;
			}
			if ((cursor - 2 < 4) && (tiles[cursor - 2].active == 1)) {
				cursor -= 2;
				return true;
			}
			if ((cursor - 7 >= 0) && (tiles[cursor - 7].active == 1)) {
				cursor -= 7;
				return true;
			}
			if ((cursor - 1 < 4) && (tiles[cursor - 1].active == 1)) {
				--cursor;
				return true;
			}
		}
		return false;
	}

	/**
	 * Mirror of moveUp for the upper row (0..3): straight below, then below-right and below-left
	 * outward, with bounds checks keeping targets within 4..7.
	 */
	private final boolean moveDown() {
		if (cursor < 4) {
			if (tiles[cursor + 4].active == 1) {
				cursor += 4;
				return true;
			}
			if ((cursor + 5 <= 7) && (tiles[cursor + 5].active == 1)) {
				cursor += 5;
				return true;
			}
			if ((cursor + 3 > 3) && (tiles[cursor + 3].active == 1)) {
				cursor += 3;
				return true;
			}
			if ((cursor + 6 <= 7) && (tiles[cursor + 6].active == 1)) {
				cursor += 6;
				return true;
			}
			if ((cursor + 2 > 3) && (tiles[cursor + 2].active == 1)) {
				cursor += 2;
				return true;
			}
			if ((cursor + 7 <= 7) && (tiles[cursor + 7].active == 1)) {
				cursor += 7;
				return true;
			}
			if ((cursor + 1 > 3) && (tiles[cursor + 1].active == 1)) {
				++cursor;
				return true;
			}
		}
		return false;
	}

	/**
	 * Scans higher indexes for the next covered tile, so moving right past index 3 continues at 4
	 * on the lower row. A false result leaves cursor unchanged.
	 */
	private final boolean moveRight() {
		int c = cursor;
		while (c < 7) {
			if (tiles[++c].active == 1) {
				cursor = c;
				return true;
			}
		}
		return false;
	}

	/**
	 * Scans lower indexes for the previous covered tile, wrapping from 4 back to 3 in the upper
	 * row.
	 */
	private final boolean moveLeft() {
		int c = cursor;
		while (c > 0) {
			if (tiles[--c].active == 1) {
				cursor = c;
				return true;
			}
		}
		return false;
	}

	public final void run() {
		try {
			// A load failure is only printed, and the loop still starts.
			loadImages();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		graphics = this.getGraphics();
		layoutTiles();
		frame = 0;
		state = 0;
		counter = 10;
		selectedType = -1;
		matched = 0;
		cursor = 0;

		// Last polled key bits, used to turn polled states into single presses.
		int oldKeys = 0;
		gameLoop:
		for (;;) {
			// While paused nothing is advanced or drawn, but the 100 ms sleep below still runs.
			if (!paused) {
				++frame;
				int k;

				switch (state) {
				case 0:
					// For the first 40 frames a Stage 1 caption shows. Polling getKeyStates here
					// discards presses latched during the caption, so they cannot skip the logo
					// screen.
					if (frame < 40) {
						getKeyStates();
						graphics.setColor(0);
						graphics.fillRect(0, 0, this.getWidth(),
								this.getHeight());
						graphics.setColor(0xffffff);
						graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
						graphics.drawString("Stage 1", this.getWidth() / 2,
								this.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
						flushGraphics();
							break;
					}

					// Any key after the caption starts a five-step preview.
					if (getKeyStates() != 0) {
						++state;
						counter = 5;
						frame = 0;
					}
					graphics.setColor(0);
					graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
					graphics.drawImage(logoImage, this.getWidth() / 2,
							this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
					flushGraphics();
						break;
				case 1:
					// During the preview the faces are visible. When the countdown reaches 0, play
					// begins with a 30-step timer, and a key poll clears any latched presses.
					if (frame % 10 == 0) {
						--counter;
					}

					if (counter == 0) {
						++state;
						getKeyStates();
						counter = 30;
					}
					// falls through to draw the board
				case 2:
					// States 1 and 2 share this background, the animated head and hand, and the
					// row of try icons.
					graphics.drawImage(bgImage, this.getWidth() / 2,
							(this.getHeight() / 2) - 61, Graphics.HCENTER | Graphics.VCENTER);
					graphics.setColor(0x996600);
					graphics.fillRect(0, (this.getHeight() / 2) + 30, 240, 130);

					// Every five frames the head alternates with its mirror and the hand shifts by
					// 2 px.
					if (frame % 10 >= 5) {
						graphics.drawImage(headImage, (this.getWidth() / 2) - 6, (this
								.getHeight() / 2) - 139, Graphics.HCENTER | Graphics.TOP);
					} else {
						graphics.drawImage(headMirror, (this.getWidth() / 2) - 6, (this
								.getHeight() / 2) - 139, Graphics.HCENTER | Graphics.TOP);
					}

					if (frame % 10 >= 5) {
						graphics.drawImage(handImage, (this.getWidth() / 2) + 7, (this
								.getHeight() / 2) - 91, Graphics.TOP | Graphics.LEFT);
					} else {
						graphics.drawImage(handImage, (this.getWidth() / 2) + 7, (this
								.getHeight() / 2) - 93, Graphics.TOP | Graphics.LEFT);
					}

					// Draws one lifeImage per unit of main.nextScreen, right to left and 20 px
					// apart from the bottom-right corner. The break skips the do-while body when
					// the count is 0 or less.
					int j = this.getWidth() - 10;
					k = main.nextScreen;

					do {
						if (k <= 0) {
							break;
						}
						graphics.drawImage(lifeImage, j,
								this.getHeight() - 10, Graphics.BOTTOM | Graphics.RIGHT);
						j -= 20;
					} while (--k != 0);

					if (state == 1) {
						for (int i = 0; i < tiles.length; ++i) {
							// Adding i to frame staggers the two-pixel bob, so neighbouring faces
							// move out of step.
							if ((i + frame) % 10 >= 5) {
								graphics.drawImage(tiles[i].faceImage,
										tiles[i].posX,
										tiles[i].posY - 2, Graphics.HCENTER | Graphics.BOTTOM);
							} else {
								graphics.drawImage(tiles[i].faceImage,
										tiles[i].posX,
										tiles[i].posY, Graphics.HCENTER | Graphics.BOTTOM);
							}
						}
						if (counter == 0) {
							for (int i = 0; i < tiles.length; ++i) {
								graphics.drawImage(cupImage, tiles[i].posX,
										tiles[i].posY, Graphics.HCENTER | Graphics.BOTTOM);
							}
						} else if (counter <= 2) {
							// In the last two preview steps, the cups are drawn 100 px above their
							// tiles.
							for (int i = 0; i < tiles.length; ++i) {
								graphics.drawImage(
										cupImage,
										tiles[i].posX,
										tiles[i].posY - 100, Graphics.HCENTER | Graphics.BOTTOM);
							}
						}
					} else if (state == 2) {
						// The play timer drops one step every tenth frame; running out costs a
						// try, just as a wrong pick does.
						if (frame % 10 == 0) {
							--counter;
							if (counter == 0) {
								main.audioManager.playNegative();
								main.display.vibrate(1000);
								try {
									Thread.sleep(1500);
								} catch (Exception ex) {
								}
								// When the tries run out, they are refilled to 3 and state 3 shows
								// game over. Otherwise the tiles are dealt again and the stage
								// restarts from the caption.
								--main.nextScreen;
								if (main.nextScreen == 0) {
									main.nextScreen = 3;
									frame = 0;
									++state;
									main.audioManager.playLose();
								} else {
									layoutTiles();
									frame = 0;
									state = 0;
									counter = 10;
									selectedType = -1;
									matched = 0;
									cursor = 0;
								}
							}
						}

						// only newly changed key states count as a press
						k = oldKeys;
						oldKeys = getKeyStates();
						// Example: holding FIRE gives FIRE_PRESSED on the first frame and 0
						// afterwards. Releasing it yields the new, empty state, which also acts as
						// 0.
						if (k != oldKeys) {
							keys = oldKeys;
						} else {
							keys = 0;
						}

						if ((keys & FIRE_PRESSED) != 0) {
							// Firing on an uncovered tile does nothing. Otherwise the tile is
							// uncovered and counted before the pick is judged.
							if (tiles[cursor].active != 0) {
								tiles[cursor].active = 0;
								matched++;
								
								// A pick is good when it opens a pair or matches the open pair's
								// type.
								if ((selectedType == -1) || (tiles[cursor].type == selectedType)) {
									main.audioManager.playPositive();
									try {
										Thread.sleep(500);
									} catch (Exception ex) {
									}

									// A matching second pick closes the pair; a first pick opens
									// one.
									if (tiles[cursor].type == selectedType) {
										selectedType = -1;
									} else {
										selectedType = tiles[cursor].type;
									}

									// Moves the cursor off the uncovered tile, trying right, down,
									// up and then left. If no covered tile remains, the cursor
									// stays put.
									if (!moveRight() && !moveDown() && !moveUp()) {
										moveLeft();
									}
								} else {
									// A wrong second pick gets the same penalty as the timer
									// running out.
									main.audioManager.playNegative();
									main.display.vibrate(1000);
									try {
										Thread.sleep(1500);
									} catch (Exception ex) {
									}
									--main.nextScreen;
									if (main.nextScreen == 0) {
										main.nextScreen = 3;
										++state;
										frame = 0;
										main.audioManager.playLose();
									} else {
										layoutTiles();
										frame = 0;
										state = 0;
										counter = 10;
										selectedType = -1;
										matched = 0;
										cursor = 0;
									}
								}

								// Eight uncovered tiles win the stage: after a pause,
								// main.showStageOne(true) takes over and the loop ends.
								if (matched == 8) {
									try {
										Thread.sleep(1500);
									} catch (Exception ex) {
									}
									main.showStageOne(true);
									break gameLoop;
								}
							}
						} else if ((keys & UP_PRESSED) != 0) {
							moveUp();
						} else if ((keys & DOWN_PRESSED) != 0) {
							moveDown();
						} else if ((keys & RIGHT_PRESSED) != 0) {
							moveRight();
						} else if ((keys & LEFT_PRESSED) != 0) {
							moveLeft();
						}

						graphics.setColor(0xffffff);
						graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
						graphics.drawString(String.valueOf(counter), 10,
								getHeight() - 10, Graphics.LEFT | Graphics.BOTTOM);

						// The cursor tile gets a highlight under its cup, uncovered tiles show
						// bobbing faces, and other covered tiles show plain cups.
						for (int i = 0; i < tiles.length; ++i) {
							Tile t = tiles[i];
							if (i == cursor && t.active == 1) {
								graphics.drawImage(cupBgImage, tiles[i].posX, tiles[i].posY+2, Graphics.HCENTER | Graphics.BOTTOM);
								graphics.drawImage(cupImage, tiles[i].posX, tiles[i].posY, Graphics.HCENTER | Graphics.BOTTOM);
							} else if (t.active == 0) {
								if ((i + frame) % 10 >= 5) {
									graphics.drawImage(tiles[i].faceImage,
											tiles[i].posX,
											tiles[i].posY - 2, Graphics.HCENTER | Graphics.BOTTOM);
								} else {
									graphics.drawImage(tiles[i].faceImage,
											tiles[i].posX,
											tiles[i].posY, Graphics.HCENTER | Graphics.BOTTOM);
								}
							} else if (t.active == 1) {
								graphics.drawImage(cupImage, tiles[i].posX,
										tiles[i].posY, Graphics.HCENTER | Graphics.BOTTOM);
							}
						}
					}

					flushGraphics();
					break;
				case 3:
					// Any key leaves game over: tries are set to 3 and main.showIntro(true) takes
					// over.
					if (getKeyStates() != 0) {
						main.nextScreen = 3;
						main.showIntro(true);
						break gameLoop;
					}

					graphics.setColor(0);
					graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
					graphics.drawImage(gameOverImage, this.getWidth() / 2,
							this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
					flushGraphics();
					break;
				default:
					break;
				}
			}

			// Gives about ten updates a second; an interrupted sleep just continues the loop.
			try {
				Thread.sleep(100);
			} catch (Exception ex) {
				continue;
			}
		}

		// Drops the references so the images and tiles can be garbage-collected after the stage
		// ends.
		logoImage = null;
		bgImage = null;
		cardFaceB = null;
		cardFaceA = null;
		cupImage = null;
		cupBgImage = null;
		cardFaceBMirror = null;
		cardFaceAMirror = null;
		handImage = null;
		headImage = null;
		headMirror = null;
		lifeImage = null;
		gameOverImage = null;
		tiles = null;
	}
}
