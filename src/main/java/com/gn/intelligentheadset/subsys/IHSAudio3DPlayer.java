package com.gn.intelligentheadset.subsys;

import java.util.List;

/**
 * A player that renders 3D audio sounds
 */
public interface IHSAudio3DPlayer {
    /**
     * Methods to be called when an event happens for the 3D audio player
     */
    public static abstract class IHS3DAudioListener {
	/**
	 * Method called when the player starts 
	 * 
	 * @param player		The 3D player starting
	 * @param successful	True if the start was successful
	 */
	public void playerDidStartSuccessfully(IHSAudio3DPlayer player, boolean successful) { }
	/**
	 * Method called when the player pauses 
	 * 
	 * @param player		The 3D player pausing
	 * @param successful	True if the pause was successful
	 */
	public void playerDidPauseSuccessfully(IHSAudio3DPlayer player, boolean successful) { }
	/**
	 * Method called when the player stops 
	 * 
	 * @param player		The 3D player stopping
	 * @param successful	True if the stop was successful
	 */
	public void playerDidStopSuccessfully(IHSAudio3DPlayer player, boolean successful) { }

	/**
	 * Method called with the player's current time within the media duration
	 * 
	 * @param player		The 3D player sending the current time
	 * @param currentTime	The time within the total duration where the player currently is
	 * @param duration		The media duration for the current media preset to the player
	 */
	public void playerCurrentTime(IHSAudio3DPlayer player, double currentTime, double duration) { }
	/**
	 * Method called if there is a problem rendering the media
	 * 
	 * @param player 	The 3D player that has encountered a rendering problem
	 * @param errorCode The code for the type of error
	 */
	public void playerRenderError(IHSAudio3DPlayer player, int errorCode) { }
    };
    
    /**
     * Add a listener to be notified about specific events for the player
     * @param listener The listener to add for events
     */
    public void addListener(IHS3DAudioListener listener);
    /**
     * Remove a listener an no longer receive notification about events for the player
     * 
     * @param listener The listener which will no longer receive the events
     */
    public void removeListener(IHS3DAudioListener listener);

    /**
     * Get the list of sounds to be rendered
     * @return The sounds of the player
     */
    public List<IHSAudio3DSound> getSounds();
    /**
     * Set if only 1 sound can be rendered a time
     *
     * @param value True if only 1 sound can be rendered, False if other sounds can render at the same time
     */
    public void setSequentialSounds(boolean value);
    /**
     * Get if sequential sounds is turned on
     *
     * @return True if only one sound can be rendered
     */
    public boolean isSequentialSounds();
    /**
     * Get the total media duration for the media preset to the player
     * @return The duration
     */
    public double getDuration();
    /**
     * Set the current time within the media duration for the media preset to the player
     * @param currentTime The time value
     */
    public void setCurrentTime(double currentTime);
    /**
     * Gets the current time within the total duration for the media preset to the player
     * @return The time within the duration
     */
    public double getCurrentTime();
    /**
     * Set the heading at which the media should be played at in 3D 
     * @param heading The heading
     */
    public void setHeading(float heading);
    /**
     * Gets the heading being used for 3D placement
     * @return The heading
     */
    public float getHeading();
    /**
     * Set the altitude at which the media should be played at in 3D
     * @param altitude The altitude value
     */
    public void setAltitude(int altitude);
    /**
     * Get the altitude being used for 3D placement
     * @return The altitude value
     */
    public int getAltitude();
    /**
     * Set the reverb level to use at the 3D player
     * 
     * @param reverbLevel The reverb level
     */
    public void setReverbLevel(int reverbLevel);
    /**
     * Get the reverb level used at the 3D player
     * @return The reverb level
     */
    public int getReverbLevel();
    /**
     * Method to know if the 3D player is currently playing  
     * @return True if playing, False if not
     */
    public boolean isPlaying();
    /**
     * Method to know if the 3D player is currently paused
     * @return True if paused, False if not
     */
    public boolean isPaused();    
    /**
     * Method to know if the 3D player can be used to play
     * @return True if usable, False if not
     */
    public boolean canPlay();
    /**
     * Add a sound for the 3D player to process and render
     * @param sound	The sound to be added
     */
    public void addSound(IHSAudio3DSound sound);
    /**
     * Remove a sound from the 3D player
     * @param sound	The sound to be removed
     */
    public void removeSound(IHSAudio3DSound sound);
    /**
     * Remove all sounds from the 3D player
     */
    public void clearSounds();
    /**
     * Start the rendering of the sounds 
     */
    public void play();
    /**
     * Pause the rendering of sounds
     */
    public void pause();
    /**
     * Stop the rendering of sounds
     */
    public void stop();

}
