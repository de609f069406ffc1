import javax.microedition.media.Manager;
import javax.microedition.media.Player;

	//MIDI PLAYER THREAD CLASS
	public final class MidiPlayerThread extends Thread
	{
		//CUSTOM VARIABLES
		public MusicManager manager;
		public String resourcePath;
		
		public MidiPlayerThread(MusicManager manager, String resourcePath)
		{
			this.manager = manager;
			this.resourcePath = resourcePath;
		}
		
		public final void run()
		{			
			//DEALLOCATE IDLE
			try
			{
				// This runs in its own try because there is no idle player the first time. The
				// failure is ignored so the new tune still plays.
				manager.idlePlayer.stop();
				manager.idlePlayer.deallocate();
				manager.idlePlayer = null;
				System.gc();
			}
			catch(Exception e){}
			
			try
			{
				//STOP BACKGROUND
				manager.bgPlayer.stop();
			}
			catch (Exception e){}
			
			try
			{
				//CREATE IDLE FROM RESOURCE
				manager.idlePlayer = Manager.createPlayer(getClass().getResourceAsStream(resourcePath), "audio/midi");
				
				//SET LOOP COUNT
				manager.idlePlayer.setLoopCount(1);
				
				//REALIZE
				manager.idlePlayer.realize();
				
				//PREFETCH IT
				manager.idlePlayer.prefetch();
				
				//START MIDI
				manager.idlePlayer.start();
				
				//WAIT UNTIL THE MIDI ENDS
				while(manager.idlePlayer.getState() == Player.STARTED)
				{Thread.yield();}
				
				//START BACKGROUND
				manager.bgPlayer.start();
			}
			catch (Exception e){}
		}
	}
