import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The canvas that runs stage 3 of the game.
 */
public final class Stage3Canvas extends GameCanvas implements Runnable
{
	/** Random generator used to shake the images. */
	public Random random = new Random();
	
	/** The background image. */
	private Image bgImage;
	
	/** The life image. */
	private Image lifeImage;
	
	/** The choose image. */
	private Image chooseImage;
	
	/** The "g1" image, shown when the timer is nearly over. */
	private Image g1Image;
	
	/** The "g2" image, shown while the timer is high. */
	private Image g2Image;
	
	/** The "g4" image, shown while the timer is in the middle range. */
	private Image g4Image;
	
	/** The first player image, shown while the progress is low. */
	private Image playerImage1;
	
	/** The second player image. */
	private Image playerImage2;
	
	/** The third player image, shown when the progress is high. */
	private Image playerImage3;
	
	/** The props image. */
	private Image propsImage;
	
	/** The head image. */
	private Image headImage;
	
	/** The "game over" image. */
	private Image gameOverImage;
	
	/** The graphics of this "GameCanvas" into which all frames are drawn. */
	private Graphics graphics = null;
	
	/** True while the canvas is hidden. */
	private boolean paused = false;
	
	/** The "Main" instance that owns this canvas. */
	private Main main;
	
	/** Frames counted since the current state began. */
	private int frameCount = 0;
	
	/**
	 * State equals to 0: Stage title, then the background image.
	 * <BR/>State equals to 1: Playing.
	 * <BR/>State equals to 2: Game over.
	 */
	public int state;
	
	/** Counts down from 20; reaching 0 costs a life. */
	public int timer;
	
	/** The scope is from 0 to 200. If it is equal to 200, then the user will win this match. */
	public int progress;
	
	/** The changed key states of the previous frame. */
	public int lastKeys = 0;
	
	/** The key states that changed in this frame, or 0. */
	public int keyPressed = 0;
	
	/**
	 * Creates the canvas.
	 * @param main The relative "Main" class instance 
	 */
	public Stage3Canvas(Main main)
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
    	bgImage = Image.createImage("/images/game3.png");
    	lifeImage = Image.createImage("/images/life.png");
		chooseImage = Image.createImage("/images/choose.png");
		g1Image = Image.createImage("/images/g1.png");
		g2Image = Image.createImage("/images/g2.png");
		g4Image = Image.createImage("/images/g4.png");
		playerImage1 = Image.createImage("/images/p1.png");
		playerImage2 = Image.createImage("/images/p2.png");
		playerImage3 = Image.createImage("/images/p3.png");
		propsImage = Image.createImage("/images/props.png");
		headImage = Image.createImage("/images/head.png");
		gameOverImage = Image.createImage("/images/gameover.png");
    }
	
    /**
     * The game loop: loads the images, then updates and draws the current state every frame
     * until the stage is won or the game over screen is left.
     */
    public final void run() 
    {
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
				
				//Keep only the key states that changed since the last frame.
				int previousKeys = tmpKeys;
				// keyPressed carries the full new key state on a frame where it changed and 0 on
				// every other frame, so a held key registers only once.
				tmpKeys = getKeyStates();
				if (previousKeys != tmpKeys)
					keyPressed = tmpKeys;
				else
					keyPressed = 0;
				
				//The game processing control.
				//Each state is used to connect with one processing part.
				switch (state)
				{
					//Start the game.
					case 0:
						// With the 100 ms sleep per frame, the stage title stays for at least
						// about 4 seconds before a key is accepted.
						if (frameCount >= 40)
						{
							//Any key starts the play.
							if (keyPressed != 0) 
							{
								// Timer and progress start fresh every time play begins, including
								// after a lost life.
								state++; frameCount = 0;
								timer = 20;
								progress = 0;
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
							graphics.drawString("Stage 3", 	getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.TOP);
							flushGraphics();
						}
						
						break;
						
					//Main playing control.
					case 1:
						
						//Draw the choose image.
						graphics.drawImage(chooseImage,    getWidth()/2+random.nextInt()%5, getHeight()+Math.abs(random.nextInt())%10, Graphics.HCENTER | Graphics.BOTTOM);
						
						//Draw the image matching the timer.
						if (timer <= 3)
							graphics.drawImage(g1Image,     getWidth()/2+random.nextInt()%5, getHeight()+Math.abs(random.nextInt()%10), Graphics.HCENTER | Graphics.BOTTOM);
						else if (timer <= 12 )
							graphics.drawImage(g4Image,    getWidth()/2+random.nextInt()%5, getHeight()+Math.abs(random.nextInt()%10), Graphics.HCENTER | Graphics.BOTTOM);
						else
							graphics.drawImage(g2Image,    getWidth()/2+random.nextInt()%5, getHeight()+Math.abs(random.nextInt()%10), Graphics.HCENTER | Graphics.BOTTOM);
						
						//Draw the player matching the progress.
						if (progress >= 160)
							graphics.drawImage(playerImage3,   10+random.nextInt()%5, getHeight()+Math.abs(random.nextInt()%10)-40, Graphics.LEFT | Graphics.BOTTOM);
						else if (progress >= 100)
							graphics.drawImage(playerImage2,   10+random.nextInt()%5, getHeight()+Math.abs(random.nextInt()%10)-40, Graphics.LEFT | Graphics.BOTTOM);
						else
							graphics.drawImage(playerImage1,   10+random.nextInt()%5, getHeight()+Math.abs(random.nextInt()%10)-40, Graphics.LEFT | Graphics.BOTTOM);
						
						//Draw the lives.
						int xPos = getWidth();
						// main.nextScreen serves as the life count here; one icon per life is
						// drawn from the right edge leftwards, 20 pixels apart.
						for (int i = main.nextScreen; i > 0; i--)
						{
							graphics.drawImage(lifeImage, xPos, 0, Graphics.TOP | Graphics.RIGHT);
							xPos-=20;
						}
						
						//Each change of the pressed keys advances the progress.
						if (keyPressed != lastKeys)
						{
							// keyPressed drops back to 0 on the frame after a change, so one press
							// followed by a quiet frame differs from lastKeys twice and adds 4
							// each time.
							progress = progress + 4;
						}
						lastKeys = keyPressed;
						// 20 ticks of 5 frames give about 10 seconds of play at 100 ms per frame.
						if (frameCount%5 == 0)
						{
							//Count the timer down every 5 frames.
							timer--;
						}

						//Draw props.
						graphics.drawImage(propsImage, 10, getHeight()-10, Graphics.BOTTOM | Graphics.LEFT);
						graphics.drawImage(headImage,  getWidth()-10, getHeight()-10, Graphics.BOTTOM  | Graphics.RIGHT);
						//Draw progress bar.
						graphics.setColor(0xFFCC00);
						graphics.fillRect(30, 			getHeight()-30, 		getWidth()-60, 		 20);
						graphics.setColor(0xFF0000);
						graphics.fillRect(getWidth()/2-1, getHeight()-35, 2, 30);
						graphics.setColor(0x00CC00);
						// Each green bar fills at most half the track. With a width of 240 the
						// half is 90 pixels, so progress 100 draws 45 pixels from the left and
						// timer 10 draws 45 pixels from the right. Full progress and an expired
						// timer both reach the red marker at the center.
						graphics.fillRect(30, 			getHeight()-30, 		progress*((getWidth()-60)/2)/200, 			 20);
						graphics.fillRect(getWidth()-30-Math.abs(timer-20)*((getWidth()-60)/2)/20, 			getHeight()-30, 		Math.abs(timer-20)*((getWidth()-60)/2)/20, 			 20);
						//Draw prompt "start" at the center.
						graphics.setColor(0xFFFFFF);
						//Shown during the first frames only.
						if (frameCount < 10)
						{
							graphics.drawString("START", getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.TOP);
						}
						flushGraphics();
							
						//The stage is won.
						if (progress == 200)
						{
							// Progress moves in steps of 4 from 0, with at most one step per
							// frame, so it lands exactly on 200 and the equality test catches it.
							try
							{
								// The pause keeps the last frame on screen before Main takes over;
								// the loop is then left and the images released.
								Thread.sleep(1500);
							}
							catch (Exception e){}
							main.showStageThree(true);
							break gameLoop;
						}
						else
						{
							// The timer only drops by one and is set back to 20 on every restart,
							// so it reaches 0 exactly.
							if (timer == 0)
							{
								//Play the negative sound and vibrate.
								main.audioManager.playNegative();
								// The vibration length is given in milliseconds.
								main.display.vibrate(1000);
								try
								{
									Thread.sleep(1500);
								}
								catch (Exception e){}
								//Lose a life; without lives left the game is over.
								main.nextScreen--;
								if (main.nextScreen == 0)
								{
									// Lives are refilled to 3 so the next game starts full.
									main.nextScreen = 3;
									state++;
									frameCount = 0;
									
									//Play the sound of "lose".
									try
									{
										main.audioManager.playLose();
									}
									catch (Exception e){}									
								}else
								{
									// With lives left the stage goes back to the title with a
									// fresh timer and progress.
									timer = 20;
									state = 0;
									frameCount = 0;
									progress = 0;										
								}							
							}
						}

						break;
						
					//Game over: any key restarts the game.
					case 2:
						
						// Because keyPressed is change-based, a key still held from play does not
						// skip the game over screen.
						if (keyPressed != 0)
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
						
					// Case 2 falls through to here, which only breaks.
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
		lifeImage = null;
		chooseImage = null;
		g1Image = null;
		g2Image = null;
		g4Image = null;
		playerImage1 = null;
		playerImage2 = null;
		playerImage3 = null;
		propsImage = null;
		headImage = null;
		gameOverImage = null;
    }
}
