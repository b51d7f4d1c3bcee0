/*
 * Plays MIDI tracks that the constructor reads fully into memory, numbered by their place in
 * trackPaths. Each play call closes the current player, builds a new Player from the stored bytes,
 * realizes and prefetches it, then sets the volume and starts it. stop halts a started player and
 * then closes it. enabled gates play but does not stop a track already playing.
 */
package game2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer 
{
    /**
     * Position in this array is the track number passed to play.
     */
    private static final String[] trackPaths = new String[] { "/Music2_Scrubble_2.mid","/lose.mid","/level_complete.mid" ,"/BombExplode.mid","/Match.mid","/crate.mid","/drop.mid","/dangerbar.mid"};
    
    private VolumeControl volume;
    private byte[][] trackData;
    private Player player;
    
    public boolean enabled = true;
    /**
     * Passed to VolumeControl.setLevel, whose scale runs from 0 to 100.
     */
    private int volumeLevel = 100;
    /**
     * True only from a successful start until stop or closePlayer.
     */
    private boolean playing = false;
    
    /**
     * Drops the VolumeControl so the next player fetches its own, deallocates and closes the
     * player ignoring IllegalStateException, then collects garbage and sleeps 50 ms.
     */
    private void closePlayer() 
    {
    	volume = null;   	
    	
        // Close the player.
        playing = false;
        if  (player != null)
        {
	        try
	        {
	        	player.deallocate();
	        	player.close();
	        }
	        catch (IllegalStateException el)
	        {
	        }
	        player = null;
	        System.gc();
	        try
	        {
				Thread.sleep(50);
			}
	        catch (Exception e)
	        {
			}
        }
    	
    }
    
    public MusicPlayer() 
    {
        // A track that fails to load stays null, and play skips it.
        trackData = new byte[trackPaths.length][];

        for(int i = 0; i < trackPaths.length; i++) 
        {
        	String trackPath = trackPaths[i];
        	int idx = i;
        	
            if(idx < trackData.length) 
            {
            	trackData[idx] = readResource( trackPath);
            }
        }
    }

    public void enable()
    {
    	enabled = true;
    }
    
    public void disable()
    {
    	enabled = false;
    }
    
    /** Hiding the game stops the playing track. */
    public void setVisible(boolean visible)
    {
        if (!visible)
        {
            stop(false);
        }
    }

    /**
     * track must be below trackPaths.length; a disabled player, a negative track or a null track
     * returns at once.
     */
    public void play(final int track, final boolean sound) 
    {
    	System.out.println("play"+track);
        if (enabled == false || track < 0 || trackData[track] == null)
        {
            return;
        }
        System.out.println("retrun");
        // MUST CLEAR FIRST
        stop(false);
        System.out.println("stop");
        
        
        int currVolume = volumeLevel;
            
        final int level = currVolume;
        final int currentSong = track;
        
        if (enabled && this.trackData[currentSong] != null)
        {
            // Close any open player to ensure resources are deallocated.
            closePlayer();

            try
            {
                // Create a Player that plays the sound held in the stream.
            	ByteArrayInputStream iStream = new ByteArrayInputStream(this.trackData[currentSong]);
            	System.out.println("stream");
                // Realize, then prefetch, so the VolumeControl is available and start can begin at
                // once.
                player = Manager.createPlayer(iStream, "audio/midi");
                System.out.println("create");

                // Ensure the sound data is loaded and ready.
                player.realize();
                System.out.println("realized");
                player.prefetch();
                if (player != null)
                {
                    if (volume == null)
                    {
                        volume = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
                    }

                    if (volume != null)
                    {
                    	volume.setLevel(level);
                    }
                }
                System.out.println("prefetched");
            }
            catch (IOException ex)
            {
                closePlayer();
            } 
            catch (MediaException ex)
            {
                closePlayer();
            }
            catch (IllegalStateException e)
            {
            	closePlayer();
            }
        }
       
        System.out.println("prepared");
        // Start the player playing.
        try
        {
            // If preparation failed, player is null here, so these calls throw and the catch below
            // runs closePlayer.
            if (this.player.getState() != Player.STARTED && this.player.getState() != Player.CLOSED)
            {
            	if (sound)
            	{
            		player.setLoopCount(-1);  // loop indefinitely for music.
            	}
            	else
            	{
            		player.setLoopCount(+1); // play once for sfx.
            	}
            }

            // If the player holds a valid media then play it.
            if (this.player.getState() == Player.PREFETCHED && this.player.getState() != Player.CLOSED)
            {
                player.start();
                playing = true;
            }
        }
        catch (Exception e)
        {
            closePlayer();
        }
    }

    public void stop(boolean sound)
    {
        // Nothing is stopped unless a start succeeded, but the player is closed either way.
        if (playing)
        {
        	try
	    	{
	            if (player != null && player.getState() == Player.STARTED)
		        {                
	            	// If the player is not closed then try and stop it.
                    if (player.getState() != Player.CLOSED)
                    {
                    	// stop is repeated until the state reads PREFETCHED, the state a stopped
                    	// player returns to.
                    	while  (player.getState() != Player.PREFETCHED)
	                    {
		                    player.stop();    
	                    }
                    }
	
	                playing = false;
		        }
	    	}
	    	catch (Exception e)
	    	{
	            closePlayer();
	    	}
        }

        // Close any open player to ensure resources are deallocated.
        closePlayer();
    }

    

    /**
     * Reads the resource one byte at a time until -1. Any exception, including a missing resource,
     * returns null, and both streams are closed in finally.
     */
    private byte[] readResource(String resourceName) 
    {
        InputStream iStream = null;
        ByteArrayOutputStream bos = null;
        byte[] arrImage = null;
        try
        {
            iStream = getClass().getResourceAsStream(resourceName);
            bos = new ByteArrayOutputStream();
            
            int data = iStream.read();
            while(data >= 0)
            {
                bos.write(data);
                data = iStream.read();
            }
            arrImage = bos.toByteArray();
            
        }
        catch (Exception exception)
        {
           
        }
        finally
        {
            // Attempt to tidy up.
            try
            {
                if(iStream != null)
                {
                    iStream.close();
                }
                if(bos != null)
                {
                    bos.close();
                }
                System.gc();
            }
            catch (IOException e)
            {
            }
        }

        return arrImage;
    }
}
