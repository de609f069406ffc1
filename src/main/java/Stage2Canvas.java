import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * The canvas that runs stage 2 of the game.
 */
public final class Stage2Canvas extends GameCanvas implements Runnable
{
	/** Random generator used for the arrow sequence. */
	public Random random = new Random();
	
	/** The cloth image. */
	public Image clothImage;
	
	/** The mirrored cloth image. */
	public Image flippedClothImage;
	
	/** The background image. */
	public Image bgImage;
	
	/** The ball image. */
	public Image ballImage;
	
	/** The life image. */
	public Image lifeImage;
	
	/** The stage image. */
	public Image stageImage;
	
	/** The "game over" image. */
	public Image gameOverImage;
	
	/** The arrow images, each one rotated by 90 degrees from the previous one. */
	public Image[] arrowImages = new Image[4];
	
	/** The person images, one for each chosen direction. */
	public Image[] personImages = new Image[4];
	

	/** The expression images, shown with the arrows. */
	public Image[] expressionImages = new Image[4];
	
	/** The graphics of this "GameCanvas" into which all frames are drawn. */
	public Graphics graphics = null;
	
	/** True while the canvas is hidden. */
	public boolean paused = false;
	
	/** The "Main" instance that owns this canvas. */
	public Main main;
	
	/** Frames counted since the current state began. */
	public int frameCount = 0;
	
	/**
	 * State equals to 0: Stage title, then the background image.
	 * <BR/>State equals to 1: The arrow sequence is shown.
	 * <BR/>State equals to 2: The player repeats the sequence.
	 * <BR/>State equals to 3: Game over.
	 */
	public int state;
	
	/** Counts down from 20; reaching 0 costs a life. */
	public int countdown;
	
	/** The arrow sequence to repeat. */
	public int[] sequence = new int[6];
	
	/** The current position in the arrow sequence. */
	public int index = 0;
	
	/** The direction last chosen by the player, or -1 for none. */
	public int choice = -1;
	
	/** Key states of this frame; in state 2 only those that changed since the last frame. */
	public int keys = 0;
	
	/**
	 * Creates the canvas.
	 * @param main The relative "Main" class instance 
	 */
	public Stage2Canvas(Main main)
	{
		// Key events are suppressed, so input is read only by polling getKeyStates in the game
		// loop.
		super(true); this.main = main;
	}
	
	/** Pauses the game loop while the canvas is hidden. */
	public final void hideNotify() 
	{
		paused = true;
	}
    
	/** Resumes the game loop when the canvas is shown. */
    public final void showNotify() 
    {
		paused = false;	
    }
    
    /** This method is used to load the images used in this game. */
    private final void loadImages() throws IOException
    {
    	bgImage = Image.createImage("/images/game2.png");
    	
    	//The cloth image and its mirrored copy.
    	clothImage = Image.createImage("/images/cloth.png");
    	// The mirrored copy is drawn right of the center, so the two halves form a symmetric scene
    	// from one file.
    	flippedClothImage = Image.createImage(clothImage, 0, 0, clothImage.getWidth(), clothImage.getHeight(), Sprite.TRANS_MIRROR);
    	
    	//The person images depend on the chosen character.
    	if (main.characterType == 1)
    	{
			for (int i = 0; i < personImages.length; i++)
			{
				// characterType 1 loads boy_01 to boy_04; any other value loads the girl set.
				personImages[i] = Image.createImage("/images/boy_0" + (i+1) + ".png");
			}
    	}
    	else
    	{
			for (int i = 0; i < personImages.length; i++)
			{
				personImages[i] = Image.createImage("/images/girl_0" + (i+1) + ".png");
			}    		
    	}
    	
		for (int i = 0; i < expressionImages.length; i++)
		{
			expressionImages[i] = Image.createImage("/images/E_0" + (i+1) + ".png");
		}
		
    	lifeImage = Image.createImage("/images/life.png");
    	stageImage = Image.createImage("/images/stage.png");
    	ballImage = Image.createImage("/images/ball.png");
    	
    	//Each arrow is the previous one rotated by 90 degrees.
    	arrowImages[0] = Image.createImage("/images/arrow.png");
    	// Index 0 is the base arrow and each next one adds a quarter turn, so indexes 0 to 3 are
    	// 0, 90, 180 and 270 degrees. The key checks in state 2 depend on this order.
    	for (int i = 1; i < arrowImages.length; i++)
    	{
        	arrowImages[i] = Image.createImage(arrowImages[i-1], 0, 0, arrowImages[i-1].getWidth(), arrowImages[i-1].getHeight(), Sprite.TRANS_ROT90);
    	}
    	
		gameOverImage = Image.createImage("/images/gameover.png");
    }
	
    /**
     * The game loop: builds the arrow sequence, loads the images, then updates and draws
     * the current state every frame until the stage is won or the game over screen is left.
     */
    public final void run() 
    {
		//Build a random arrow sequence.
    	for (int i = 0; i< sequence.length; i++)
    	{
    		// Values run from 0 to 3 and index both arrowImages and expressionImages.
    		sequence[i] = Math.abs(random.nextInt()%4);
    	}
    	
		//Load game resources.
    	try
		{
			loadImages();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
				
		//Get Graphics into which we will draw.
		graphics = getGraphics();
		
		//The game processing control.
		int tmpKeys = 0;
		gameLoop:
		while(true)
		{
			if (!paused)
			{
				//Count frames.
				frameCount++;
				
				//The game processing control.
				//Each state is used to connect with one processing part.
				switch (state)
				{
					//Start the game.
					case 0:
						if (frameCount >= 40)
						{
							//Any key starts the play.
							if (getKeyStates() != 0) 
							{
								state++; frameCount = 0;
							}
							
							//Draw.
							graphics.setColor(0x000000);
							graphics.fillRect(0, 0, getWidth(), getHeight());
							graphics.drawImage(bgImage,			getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
							flushGraphics();
						}
						else
						{
							//Draw.
							graphics.setColor(0x000000);
							graphics.fillRect(0, 0, getWidth(), getHeight());
							graphics.setColor(0xFFFFFF);
							graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
							graphics.drawString("Stage 2", 	getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.TOP);
							flushGraphics();
						}
						
						break;
						
					//Show the arrow sequence, one arrow every 20 frames.
					case 1:
						//Draw the scene.
						graphics.drawImage(clothImage,    getWidth()/2-120, 0, Graphics.TOP | Graphics.LEFT);
						graphics.drawImage(flippedClothImage,    getWidth()/2, 0, Graphics.TOP | Graphics.LEFT);
						graphics.drawImage(ballImage,    getWidth()/2, 0, Graphics.HCENTER | Graphics.TOP);
						
						graphics.drawImage(stageImage, 	getWidth()/2, getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
						// The sound plays on the first frame of each 20-frame slot, as the new
						// arrow appears.
						if (frameCount%20 == 1)
						{
							main.audioManager.playPositive();
						}
						// The last frame of each slot draws no arrow, so two equal arrows in a row
						// still show as two.
						if (frameCount%20 == 0)
						{
							index++;
							// After the sixth arrow the switch is left before the expression is
							// drawn, since sequence[6] would be out of range.
							if (index == 6)
							{
								// -1 makes the first press advance index to 0 before it is checked
								// against sequence[0].
								index = -1;
								state++; 
								frameCount = 0;
								countdown = 20;		
								choice = -1;
								// Reading the key states once discards presses latched while the
								// sequence was shown.
								getKeyStates();
								break;
							}
						}
						else
						{
							graphics.drawImage(arrowImages[sequence[index]],    	getWidth()-1, 		getHeight()-80,  		Graphics.BOTTOM | Graphics.RIGHT);
						}

						//Draw the expression.
						graphics.drawImage(expressionImages[sequence[index]],    (getWidth()-50)/2, getHeight()-20,  		Graphics.HCENTER | Graphics.BOTTOM);
						flushGraphics();
						break;
						
					//The player repeats the sequence with the direction keys.
					case 2:
						
						// 20 ticks of 10 frames give about 20 seconds at 100 ms per frame.
						if (frameCount % 10 == 0){
							countdown--;
						}
						
						// index reaches 5 only after six matching presses, since a wrong press
						// resets it; the win is taken at the start of the following frame.
						if (index == 5){
							try
							{
								Thread.sleep(1500);
							}
							catch (Exception e){}
							main.showStageTwo(true);
							break gameLoop;
						}
						else{
							graphics.drawImage(clothImage,    getWidth()/2-120, 0, Graphics.TOP | Graphics.LEFT);
							graphics.drawImage(flippedClothImage,    getWidth()/2, 0, Graphics.TOP | Graphics.LEFT);
							graphics.drawImage(ballImage,    getWidth()/2, 0, Graphics.HCENTER | Graphics.TOP);
							
							graphics.drawImage(stageImage, 	getWidth()/2, getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
							//Draw the countdown.
							graphics.setColor(0xFFFFFF);
							graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
							graphics.drawString(countdown+"", 	10, getHeight()-10, Graphics.LEFT | Graphics.BOTTOM);							
							
							//Draw the lives.
							int xPos = getWidth()-10;
							for (int i = main.nextScreen; i > 0; i--)
							{
								graphics.drawImage(lifeImage, xPos, getHeight()-10, Graphics.BOTTOM | Graphics.RIGHT);
								xPos-=20;
							}
							
							//Show "START" during the first frames.
							if (frameCount < 10){
								graphics.drawString("START", getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.TOP);
							}
							
							//Set when the pressed direction does not match the arrow.
							int wrong = 0;
							int isPressed = 0;

							//Keep only the key states that changed since the last frame.
							int previousKeys = tmpKeys;
							tmpKeys = getKeyStates();
							if (previousKeys != tmpKeys)
								keys = tmpKeys;
							else
								keys = 0;

							//Judge which direction the player has pressed.
							if ((keys & GameCanvas.UP_PRESSED) != 0)
							{
								// Up is tested first, then down, right and left, so only one
								// direction counts per frame.
								isPressed = 1;
								index++;
								choice = 0;
								// Up matches arrow 2, down 0, right 3 and left 1, following the
								// rotation order of arrowImages.
								if (sequence[index] != 2){
									wrong = 1;
								}
							}else
							if ((keys & GameCanvas.DOWN_PRESSED) != 0)
							{
								isPressed = 1;
								index++;
								choice = 2;
								if (sequence[index] != 0){
									wrong = 1;
								}
							}else
								if ((keys & GameCanvas.RIGHT_PRESSED) != 0)
								{
									isPressed = 1;
									index++;
									choice = 1;
									if (sequence[index] != 3){
										wrong = 1;
									}
								}else
									if ((keys & GameCanvas.LEFT_PRESSED) != 0)
									{
										isPressed = 1;
										index++;
										choice = 3;
										if (sequence[index] != 1){
											wrong = 1;
										}
									}							
							
							//Draw the person in the chosen pose.
							if (choice != -1)
							{
								graphics.drawImage(personImages[choice],    getWidth()/2, getHeight()-20, Graphics.HCENTER | Graphics.BOTTOM);
							}
							
							if (isPressed != 0)
							{
								if (wrong != 0)
								{
									//Play wrong sound.
									main.audioManager.playNegative();	
								}else
								{
									//Play correct sound.
									main.audioManager.playPositive();
									// The short pause after a correct press keeps the pose on
									// screen.
									try{Thread.sleep(500);}catch (Exception e){}	
								}
							}
							// A wrong press or an expired countdown costs a life.
							if (wrong != 0 || countdown == 0)
							{
								main.display.vibrate(1000);
								try
								{
									Thread.sleep(1500);
								}
								catch (Exception e){}
								//Lose a life; without lives left the game is over.
								main.nextScreen--;
								if (main.nextScreen != 0)
								{
									// A retry starts again from the title with index 0 and a new
									// random sequence.
									index = 0;
									state = 0;
									frameCount = 0;
									for (int i = 0; i< sequence.length; i++)
									{
										sequence[i] = Math.abs(random.nextInt()%4);
									}
								}else
								{
									//Reset the lives, show the game over state and play the sound of "lose".
									main.nextScreen = 3;
									state++;
									frameCount = 0;
									main.audioManager.playLose();
								}
							}
						}
						flushGraphics();
						break;
						
					//Game over: any key restarts the game.
					case 3:
						
						// Unlike state 2 this reads the raw key state, so any key down or latched
						// since the last call restarts.
						keys = getKeyStates();
						if (keys != 0)
						{
							//Restart.
							main.nextScreen = 3;
							main.showIntro(true);
							break gameLoop;
						}
						else
						{
							graphics.setColor(0x000000);
							graphics.fillRect(0, 0, getWidth(), getHeight());
							graphics.drawImage(gameOverImage,  getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
							flushGraphics();
						}
						
					// Case 3 falls through to here, which only breaks.
					default:
						break;
				}
			}
			
			//Wait a fixed while between frames.
			try
			{
				// The sleep also runs while paused, so a hidden canvas idles in 100 ms steps.
				Thread.sleep(100);
			}
			catch (Exception e){}
		}
		
		//Release the images.
		bgImage = null;
		// Clearing the references lets the images be collected once the stage has ended.
		clothImage = null;
		flippedClothImage = null;
		personImages = null;
		expressionImages = null;
		lifeImage = null;
		stageImage = null;
		ballImage = null;
		arrowImages = null;
		gameOverImage = null;
    }
}
