import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Loads and plays the background music and the sound effects of this game.
 */
public final class MusicManager 
{
	/** The looping background music. */
	public Player bgPlayer;
	
	/** The effect player that MidiPlayerThread makes when the effects failed to load. */
	public Player idlePlayer;
	
	/** The positive sound. */
	public Player positivePlayer;
	
	/** The negative sound. */
	public Player negativePlayer;
	
	/** The win sound. */
	public Player winPlayer;
	
	/** The lose sound. */
	public Player losePlayer;

	/**
	 * Set to "1" when the sound effects fail to load.
	 * <BR/>The sounds are then played through "MidiPlayerThread" instead.
	 */
	public int audioFailed = 0;
	
	/**
	 * Loads the background music and the sound effects.
	 */
	public MusicManager()
	{
		//---------------Initialize background music---------------
		try
		{
			// A failure here leaves bgPlayer unusable but does not set audioFailed; every later
			// bgPlayer call sits in a try block that swallows errors.
			bgPlayer 		= Manager.createPlayer(getClass().getResourceAsStream("bg.mid"), 			"audio/midi");
			// A loop count of -1 repeats the music without end.
			bgPlayer.setLoopCount(-1);
			bgPlayer.realize();
			// Controls are available only once the player is realized, so this follows realize().
			// The level uses a 0 to 100 scale.
			VolumeControl vc = (VolumeControl)bgPlayer.getControl("VolumeControl");
			vc.setLevel(70);
			bgPlayer.prefetch();			
	
		} catch (Exception e){} 
		
		//---------------Initialize sound effect processing part---------------
		try
		{
			positivePlayer 		= Manager.createPlayer(getClass().getResourceAsStream("positive.mid"), 		"audio/midi");
			// A loop count of 1 plays each effect once.
			positivePlayer.setLoopCount(1);
            positivePlayer.prefetch();
            positivePlayer.realize();
			
			negativePlayer 		= Manager.createPlayer(getClass().getResourceAsStream("negative.mid"), 		"audio/midi");
			negativePlayer.setLoopCount(1);
            negativePlayer.prefetch();
            negativePlayer.realize();	
            
			winPlayer 		= Manager.createPlayer(getClass().getResourceAsStream("win.mid"), 		"audio/midi");
			winPlayer.setLoopCount(1);
            winPlayer.prefetch();
            winPlayer.realize();	
            
			losePlayer 		= Manager.createPlayer(getClass().getResourceAsStream("lose.mid"), 		"audio/midi");
			losePlayer.setLoopCount(1);
            losePlayer.prefetch();
            losePlayer.realize();
		}catch (Exception e)
		{
			// One failure marks all effects as failed, even those that loaded before it.
			audioFailed = 1;
		}
		
		//Clear.
		//Deallocate the resources used by this Player object.
		if (audioFailed == 1)
		{
			// Each player is released in its own try block, so one null or failing player does not
			// keep the others from being freed.
			try
			{
				positivePlayer.stop();
				positivePlayer.deallocate();
				positivePlayer = null;
			}
			catch (Exception e){}
			try
			{
				negativePlayer.stop();
				negativePlayer.deallocate();
				negativePlayer = null;
			}
			catch (Exception e){}			
			try
			{
				winPlayer.stop();
				winPlayer.deallocate();
				winPlayer = null;
			}
			catch (Exception e){}		
			try
			{
				losePlayer.stop();
				losePlayer.deallocate();
				losePlayer = null;
			}
			catch (Exception e){}
			System.gc();
		}
	}

	/** Start music. */
	public final void startMusic()
	{
		// Errors, including a bgPlayer that never loaded, are ignored.
		try
		{
			bgPlayer.start();
		}
		catch (Exception e){}
	}
	
	/** Stop music. */
	public final void stopMusic()
	{
		try
		{
			bgPlayer.stop();
		}
		catch (Exception e){}
	}
	
	/**
	 * Play positive. 
	 */
	public final void playPositive()
	{
		// When the effects failed to load, only the file name is handed to MidiPlayerThread.
		if (audioFailed == 1)
		{
			MidiPlayerThread mpt = new MidiPlayerThread(this, "positive.mid");
			mpt.start();
		}
		else
		{
			//Play the sound in its own thread, then resume the background music.
		new Thread()
		{
			public final void run()
			{				
				//Stop.
				try
				{
					// Stopping both short effects first keeps them from overlapping the new one.
					positivePlayer.stop();
				}
				catch (Exception e){}	
				try
				{
					negativePlayer.stop();
				}
				catch (Exception e){}				
				long tmpMedia = 0;
				try
				{
					// The saved media time lets the background music resume where it stopped
					// instead of from the start.
					tmpMedia = bgPlayer.getMediaTime();
					bgPlayer.stop();
				}
				catch (Exception e){}
				try
				{
					//Play.
					positivePlayer.start();
					// Waits in this thread until the effect is no longer STARTED, so the caller's
					// game loop is not held up.
					while(positivePlayer.getState() == Player.STARTED){Thread.yield();}	
					positivePlayer.stop();
					
					bgPlayer.setMediaTime(tmpMedia);
					bgPlayer.start();
				}
				catch (Exception e){}							
			}
		}.start();
		}
	}	
	
	/**
	 * Play negative.
	 */
	public final void playNegative()
	{
		if (audioFailed == 1)
		{
			MidiPlayerThread mpt = new MidiPlayerThread(this, "negative.mid");
			mpt.start();
		}
		else
		{
			//Play the sound in its own thread, then resume the background music.
		new Thread()
		{
			public final void run()
			{				
				//Stop.
				try
				{
					positivePlayer.stop();
				}
				catch (Exception e){}	
				try
				{
					negativePlayer.stop();
				}
				catch (Exception e){}				
				long tmpMedia = 0;
				try
				{
					tmpMedia = bgPlayer.getMediaTime();
					bgPlayer.stop();
				}
				catch (Exception e){}
				try
				{
					//Play.
					negativePlayer.start();
					while(negativePlayer.getState() == Player.STARTED){Thread.yield();}
					negativePlayer.stop();
					
					bgPlayer.setMediaTime(tmpMedia);
					bgPlayer.start();
				}
				catch (Exception e){}				
			}
		}.start();
		}
	}	
	
	/** Play win. */
	public final void playWin()
	{
		if (audioFailed == 1)
		{
			MidiPlayerThread mpt = new MidiPlayerThread(this, "win.mid");
			mpt.start();
		}
		else
		{
			//Play the sound in its own thread, then resume the background music.
		new Thread()
		{
			public final void run()
			{				
				//Stop.
				try
				{
					positivePlayer.stop();
				}
				catch (Exception e){}
				try
				{
					negativePlayer.stop();
				}
				catch (Exception e){}
				long tmpMedia = 0;
				try
				{
					tmpMedia = bgPlayer.getMediaTime();
					bgPlayer.stop();
				}
				catch (Exception e){}
				try
				{
					//Play.
					winPlayer.start();
					while(winPlayer.getState() == Player.STARTED){Thread.yield();}	
					winPlayer.stop();
					
					bgPlayer.setMediaTime(tmpMedia);
					bgPlayer.start();
				}
				catch (Exception e){}								
			}
		}.start();
		}
	}	
	
	/** Play lose. */
	public final void playLose()
	{
		if (audioFailed == 1)
		{
			MidiPlayerThread mpt = new MidiPlayerThread(this, "lose.mid");
			mpt.start();
		}
		else
		{
			//Play the sound in its own thread, then resume the background music.
		new Thread()
		{
			public final void run()
			{				
				//Stop.
				try
				{
					positivePlayer.stop();
				}
				catch (Exception e){}
				try
				{
					negativePlayer.stop();
				}
				catch (Exception e){}
				long tmpMedia = 0;
				try
				{
					tmpMedia = bgPlayer.getMediaTime();
					bgPlayer.stop();
				}
				catch (Exception e){}
				try
				{
					//Play.
					losePlayer.start();
					while(losePlayer.getState() == Player.STARTED){Thread.yield();}	
					losePlayer.stop();
					
					bgPlayer.setMediaTime(tmpMedia);
					bgPlayer.start();
				}
				catch (Exception e){}								
			}
		}.start();
		}
	}		
}
