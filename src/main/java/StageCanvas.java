/*
 * Runs one stage of a number-ordering game on a GameCanvas, with a single loop that ticks about
 * every 100 ms and switches on state: 0 shows a "Stage 4" title and then waits for a key, 1
 * reveals the digits 0 to 9 in a grid and shuffles them, 2 has the player pick the digits in order
 * against a timer, and 3 shows game over. run() must execute on its own thread, because it loads
 * the images, takes the buffer from getGraphics() and only returns after showSplash or showIntro
 * has been called on the midlet. A miss or a timeout decrements midlet.nextScreen, which is drawn
 * as life icons.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// STAGE CANVAS CLASS
public final class StageCanvas extends GameCanvas implements Runnable
{
	//CUSTOM VARIABLES
    
	//IMAGES
	private Image backgroundImage;
	private Image lifeImage;
	private Image emptyImage;
	private Image chooseImage;
	/**
	 * Indexed by digit value; loadImages fills all 10 slots from font0.png to font9.png.
	 */
	private Image[] fontImages;//10
	private Image gameOverImage;
	private Graphics graphics;
	
	//OTHERS
	private boolean paused;
	private Main midlet;
	
	//CUSTOM VARIABLES
	private int frameCounter;
	/**
	 * Never set in the constructor, so it starts at 0 (intro).
	 */
	public int state;
	public int timer;
	public int cursor;
	/**
	 * Highest digit placed so far: -1 means none, and 9 completes the stage.
	 */
	public int matched;
	private int[] sequence;
	/**
	 * Set once 5 has been accepted in place of 3, or 3 in place of 5; after that the two tiles
	 * trade roles.
	 */
	public boolean bonusFound;
	public int keyInput;
	
    //CONSTRUCTOR
	public StageCanvas(Main midlet)
	{
		// Passing true suppresses key events, so getKeyStates() is the only input path.
		super(true);
		
		this.fontImages = new Image[10];
		this.graphics = null;
		this.paused = false;
		
		this.frameCounter = 0;
		this.bonusFound = false;
		this.keyInput = 0;
		
		this.midlet = midlet;
	}
	
	//LOAD IMAGES
    private final void loadImages() throws IOException
    {
    	//BACKGROUND IMAGE
    	backgroundImage = Image.createImage("/images/game4.png");
    	
    	//LIFE IMAGE
    	lifeImage = Image.createImage("/images/life.png");
    	
    	//EMPTY IMAGE
    	emptyImage = Image.createImage("/images/empty.png");
    	
    	//CHOOSE IMAGE
    	chooseImage = Image.createImage("/images/choose.png");
    	
    	//FONT IMAGES
    	for(int i=0;i<fontImages.length;i++)
    		fontImages[i] = Image.createImage("/images/font" + i + ".png");
    	
    	//GAME OVER IMAGE
    	gameOverImage = Image.createImage("/images/gameover.png");
    }
    
    //HIDE NOTIFY
    public final void hideNotify()
    {
        // While paused, run() skips both update and drawing but keeps sleeping.
        paused = true;
    }
    
    //SHOW NOTIFY
    public final void showNotify()
    {
        paused = false;
    }
	
	//RUN
	public final void run()
	{
		int keys;
		
		//LOAD RESOURCES
		try
		{
			// A failed load is only printed, and the loop still starts with the missing images
			// left null.
			loadImages();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		//GET GRAPHICS
		graphics = getGraphics();
		
		//GAME INIT
		keys = 0;
		// Holds the previous frame's key bits, so that state 2 reacts to changes only.
		int tempKeys;
		
		//GAME LOOP
		gameLoop:
	    while (true)
	    {
	    	//SKIP UPDATE WHILE HIDDEN
	    	if(!paused)
	    	{
	    	//UPDATE DELTA VARIABLES
	    	frameCounter++;
	    	
	    	//UPDATE
	    	switch(state)
	    	{
	    		//INTRO
	    		case 0:
	    			
	    			// For the first 40 frames (about 4 s) only the title is drawn. Because
	    			// getKeyStates() latches presses, a key pressed during the title still
	    			// advances the state at frame 40.
	    			if(frameCounter >= 40){
	    				
	    				//CHECK KEYS
	    				if(this.getKeyStates() != 0){
	    					state++;
	    					frameCounter = 0;
	    				}
	    				
			    		//DRAW BACKGROUND
	    	    		graphics.setColor(0x000000);
			    		graphics.fillRect(0,0,getWidth(),getHeight());
			    		graphics.drawImage(backgroundImage,getWidth()/2,getHeight()/2,Graphics.HCENTER | Graphics.VCENTER);
			    		
			    		//DRAW RESOURCES
			    		this.flushGraphics();
	    			}else{
		    			//DRAW BACKGROUND
			    		graphics.setColor(0x000000);
			    		graphics.fillRect(0,0,getWidth(),getHeight());
			    		
			    		//DRAW MESSAGE
			    		graphics.setColor(0xFFFFFF);
			    		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
			    		graphics.drawString("Stage 4",getWidth()/2,getHeight()/2,Graphics.HCENTER | Graphics.TOP);
			    		
			    		//DRAW RESOURCES
			    		this.flushGraphics();
	    			}
					
					break;
					
	    		//CHOOSE INIT
	    		case 1:
	    			
		    		//DRAW BACKGROUND
		    		graphics.setColor(0x000000);
		    		graphics.fillRect(0,0,getWidth(),getHeight());
		    		graphics.drawImage(chooseImage,getWidth()/2,getHeight(),Graphics.HCENTER | Graphics.BOTTOM);
		    		
		    		//EMPTY FONTS
		    		int counter = 0;
		    		// The grid is 5 columns 26 px apart, centred on the screen (x from centre-52
		    		// to centre+52), with rows at y 35 and 61. This loop keeps the empty slots
		    		// fixed in place.
		    		int counterX = getWidth()/2-52;
		    		int counterY = 35;
		    		
		    		for(counter=0;counter<fontImages.length;counter++)
		    		{
		    			graphics.drawImage(emptyImage,counterX,counterY,Graphics.HCENTER | Graphics.VCENTER);
		    			if(counter == 4){
		    				counterX = getWidth()/2-52;
		    				counterY += 26;
		    			}else
		    				counterX += 26;
		    		}
		    		
		    		counter = 0;
		    		counterX = getWidth()/2-52;
		    		counterY = 35;
		    		
		    		// Before frame 99 the digit grid sits at y 35. After that, the assignment
		    		// moves it down by height/16 per frame. For height 320 the step is 20 and the
		    		// limit is 200: frame 107 gives y 195, and frame 108 gives y 215, so the else
		    		// branch runs.
		    		if(frameCounter < 99 || (counterY = 35+(frameCounter-99)*(getHeight()/16)) <= getHeight()-120){
		    			for (counter=0;counter<fontImages.length;counter++)
		    			{
		    				graphics.drawImage(emptyImage,counterX,counterY,Graphics.HCENTER | Graphics.VCENTER);
		    				// Digit n appears once frameCounter passes n*9, so 0 shows at frame 1
		    				// and 9 shows at frame 82.
		    				if(frameCounter > counter*9)
		    					graphics.drawImage(fontImages[counter],counterX,counterY,Graphics.HCENTER | Graphics.VCENTER);
		    				if(counter == 4){
		    					counterX = getWidth()/2-52;
		    					counterY += 26;
		    				}else
		    					counterX += 26;
		    			}		
		    			
			    		//DRAW RESOURCES
			    		this.flushGraphics();
			    		break;
		    		}else{
		    			// Reading the key states here discards presses latched during the reveal,
		    			// so they don't act as moves.
		    			state++;
		    			frameCounter = 0;
		    			
		    			//CLEAR KEY BUFFERS
		    			this.getKeyStates();
		    			
			    		//SET TIMER
			    		timer = 200;//20 SECS * 10 LOOPS PER SEC
		    			
		    			//SET MATCHED
		    			matched = -1;
		    			
		    			//BONUS FOUND FLAG
		    			bonusFound = false;
		    			
			    		//SHUFFLE
			    		sequence = new int[10];
			    		sequence[0] = 0;sequence[1] = 1;sequence[2] = 2;sequence[3] = 3;sequence[4] = 4;sequence[5] = 5;sequence[6] = 6;sequence[7] = 7;sequence[8] = 8;sequence[9] = 9;
			    		sequence = ShuffleUtil.shuffle(sequence);
			    		
			    		//SET CURSOR
			    		cursor = 9;
		    			
		    		}
		    		
		    		break;
	    			
	    		//GAME
	    		case 2:
	    			
	    			// keyInput is nonzero only on frames where the key bits changed, so a held key
	    			// acts once.
	    			tempKeys = keys;
    				
    				//CHECK KEYS
	    			keys = this.getKeyStates();
	    			if(tempKeys != keys){
	    				//KEY-DOWN ACTION
	    				keyInput = keys;
	    			}else
	    				keyInput = 0;

	    			// The picker draws index 9 at top left: the top row holds 9..5 and the bottom
	    			// row 4..0. So UP adds 5, LEFT increments and RIGHT decrements. The else-if
	    			// chain applies at most one action per frame.
	    			if((keyInput & GameCanvas.UP_PRESSED) != 0){
    					//GO UP
    					if(cursor < 5)
    						cursor +=5;
    					
    				}else if((keyInput & GameCanvas.DOWN_PRESSED) != 0) {
    					//GO DOWN
    					if(cursor > 4)
    						cursor -=5;
    						
    				}else if((keyInput & GameCanvas.RIGHT_PRESSED) != 0){
    					//GO RIGHT
    					if(cursor > 0)
    						cursor--;
    						
    				}else if((keyInput & GameCanvas.LEFT_PRESSED) != 0){
    					//GO LEFT
    					if(cursor < 9)
    						cursor++;	
    						
    				}else if((keyInput & GameCanvas.FIRE_PRESSED) != 0){
    					//CHECK CORRECT NUMBER; once 5 is taken for 3, only 3 is left for 5, and the other way round
    					if(sequence[cursor] == (matched+1==5 && bonusFound ? 3 : matched+1) || (matched+1==3 && sequence[cursor]==5)){
    						//CHECK BONUS
    						if((matched+1==3 && sequence[cursor]==5) || (matched+1==5 && sequence[cursor]==3))
    							bonusFound = true;
    						
    						//CORRECT
    						midlet.audioManager.playPositive();    						
    						// The sleep stalls the whole loop, so the timer does not tick during
    						// it.
    						try{Thread.sleep(500);}catch(Exception e){}
    						matched++;	
    						
    					}else{
    						//WRONG
    						midlet.audioManager.playNegative();
    						
    						//VIBRATE 1 SEC
    						midlet.display.vibrate(1000);
    						
    						//WAIT 1.5 SECS
    						try{Thread.sleep(1500);}catch(Exception e){}
    						
    						// Losing the last life restores 3 and goes to game over. Otherwise
    						// state 0 replays the intro and the reveal, which draws a new shuffle.
    						midlet.nextScreen--;
							if(midlet.nextScreen==0){
								midlet.nextScreen = 3;
								state++;
								frameCounter = 0;
								//LOSE STAGE
								midlet.audioManager.playLose();
							}else{
								state = 0;
								frameCounter = 0;
							}

    					}
    					
    				}
	    			
		    		//DRAW BACKGROUND
		    		graphics.setColor(0x000000);
		    		graphics.fillRect(0,0,getWidth(),getHeight());
		    		graphics.drawImage(chooseImage,getWidth()/2,getHeight(),Graphics.HCENTER | Graphics.BOTTOM);
		    		
		    		//EMPTY FONTS
		    		counter = 0;
		    		counterX = getWidth()/2-52;
		    		counterY = 35;
		    		
		    		for(counter=0;counter<fontImages.length;counter++)
		    		{
		    			graphics.drawImage(emptyImage,counterX,counterY,Graphics.HCENTER | Graphics.VCENTER);
		    			// Slots 0..matched show their digit. Under the bonus, slot 3 still shows
		    			// the 3 image even though tile 5 was picked.
		    			if(counter <= matched)
		    				graphics.drawImage(fontImages[counter],counterX,counterY,Graphics.HCENTER | Graphics.VCENTER);
		    			if(counter == 4){
		    				counterX = getWidth()/2-52;
		    				counterY += 26;
		    			}else
		    				counterX += 26;
		    		}
		    		
		    		//CURSOR SELECTOR
		    		counter = sequence.length - 1;
		    		counterX = getWidth()/2-52;
		    		counterY = getHeight()-90;
		    		
		    		for(;counter>=0;counter--)
		    		{
		    			if(counter == cursor){
		    				graphics.setColor(0x00FF00);
		    				graphics.fillRect(counterX-14,counterY-14,28,28);
		    			}
		    			
		    			//EMPTY BOXES
		    			graphics.drawImage(emptyImage,counterX,counterY,Graphics.HCENTER | Graphics.VCENTER);
		    			
		    			//NUMBER FONT IMAGES
		    			if(bonusFound){
		    				// Under the bonus, the 3 tile is used for position 5, so it stays
		    				// visible until matched reaches 5, while the 5 tile hides once matched
		    				// reaches 3.
		    				if(sequence[counter] == 3){
		    					if(matched < 5)
		    						graphics.drawImage(fontImages[sequence[counter]],counterX,counterY,Graphics.HCENTER | Graphics.VCENTER);
		    				}else if(sequence[counter] == 5){
		    					if(matched < 3)
		    						graphics.drawImage(fontImages[sequence[counter]],counterX,counterY,Graphics.HCENTER | Graphics.VCENTER);
		    				}else{
		    					if(sequence[counter] > matched)
		    						graphics.drawImage(fontImages[sequence[counter]],counterX,counterY,Graphics.HCENTER | Graphics.VCENTER);
		    				}
		    			}else{
		    				if(sequence[counter] > matched)
		    					graphics.drawImage(fontImages[sequence[counter]],counterX,counterY,Graphics.HCENTER | Graphics.VCENTER);
		    			}
		    			
		    			// After index 5 the drawing wraps to the second row, which holds indices
		    			// 4..0.
		    			if(counter == 5){
		    				counterX = getWidth()/2-52;
		    				counterY += 26;
		    			}else
		    				counterX += 26;
		    		}
		    		
		    		// The timer is drawn as timer/10, so 200 shows as 20, roughly seconds at 10
		    		// frames per second.
		    		graphics.setColor(0xFFFFFF);
	    	    	graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
	    	    	
	    	    	//DRAW TIMER REMAINING
	    	    	graphics.drawString(timer/10+"",10,getHeight()-10,Graphics.LEFT | Graphics.BOTTOM);
	    	    	
	    	    	// One life icon per remaining life, laid out from the right edge and stepping
	    	    	// 20 px left.
	    	    	counterX = getWidth() - 10;
	    	    	//DRAW LIVES REMAINING
		    		for(counter=midlet.nextScreen;counter>0;counter--){
		    			graphics.drawImage(lifeImage,counterX,getHeight()-10,Graphics.RIGHT | Graphics.BOTTOM);
		    			counterX -= 20;	
		    		}
		    		
		    		//DRAW START MESSAGE
		    		if(frameCounter < 10){
		    			// The START label shows only during the first 10 frames of play.
		    			graphics.drawString("START",getWidth()/2,getHeight()/2,Graphics.HCENTER | Graphics.TOP);
		    		}
			    		
		    		//DRAW RESOURCES
			    	this.flushGraphics();
					
					//CHECK ALL MATCHED
					if(matched == 9){
						//WAIT 1.5 SECS
						try{Thread.sleep(1500);}catch(Exception e){}
						
						// break gameLoop ends run(), so the image release below happens only on
						// this exit or on the one from game over.
						midlet.showSplash(true);
						break gameLoop;
					}else{
						//UPDATE TIMER
						timer--;
						
						//IF TIME FINISHED
						if(timer==0){
    						//WRONG
    						midlet.audioManager.playNegative();
    						
    						//VIBRATE 1 SEC
    						midlet.display.vibrate(1000);
    						
    						//WAIT 1.5 SECS
    						try{Thread.sleep(1500);}catch(Exception e){}
							
							// Same life handling as a wrong pick: reaching 0 resets to 3 and
							// enters game over, and otherwise play restarts at the intro.
							midlet.nextScreen--;
    						if(midlet.nextScreen==0){
    							midlet.nextScreen = 3;
    							state++;
    							frameCounter = 0;
    							//LOSE STAGE
    							midlet.audioManager.playLose();
    						}else{
    							state = 0;
    							frameCounter = 0;
    						}
						}
					}
		    		
					break;
					
					//GAME OVER
	    		case 3:
					
					//CHECK KEYS
					keyInput = this.getKeyStates();
					if(keyInput != 0){
						//KEY-DOWN ACTION
						midlet.nextScreen = 3;
						// Any key restores 3 lives and leaves this canvas through the midlet's
						// intro.
						midlet.showIntro(true);
						break gameLoop;
					}else{
					
						//DRAW BACKGROUND
						graphics.setColor(0x000000);
						graphics.fillRect(0,0,getWidth(),getHeight());
						graphics.drawImage(gameOverImage,getWidth()/2,getHeight()/2,Graphics.HCENTER | Graphics.VCENTER);
						
						//DRAW RESOURCES
						this.flushGraphics();
					}
					
					break;
	    	}
	    	}

	        //SLEEP
	        try {Thread.sleep(100);}
	        catch (Exception ex){}
	    }//WHILE END
	    
	    //RELEASE RESOURCES
	    this.backgroundImage = null;
	    // The images are dropped only after the loop exits.
	    this.lifeImage = null;
	    this.emptyImage = null;
	    this.chooseImage = null;
	    this.fontImages = null;
	    this.gameOverImage = null;
	}
}
