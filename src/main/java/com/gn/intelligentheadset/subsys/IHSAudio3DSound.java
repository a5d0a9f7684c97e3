package com.gn.intelligentheadset.subsys;

/**
 * A sound with a location in 3D space
 */
public interface IHSAudio3DSound { 

    /**
     * The attenuation models supported, for decreasing the volume heard over a distance 
     */
    public enum IHSAudio3DDistanceAttenuationModel {
	/**
	 * Inverse distance attenuation
	 */
	INVERSE,
	
	/**
	 * Linear distance attenuation
	 */
	LINEAR,
	
	/**
	 * Exponential distance attenuation
	 */
	EXPONENTIAL
    }

    /**
     * Set the 3D sound angle from the "front" of the user
     * @param heading The heading angle
     * @return The 3D sound object for chaining
     */
    public IHSAudio3DSound setHeading(float heading);
    /**
     * Get the current 3D sound heading angle from the front of the user
     * @return The heading angle
     */
    public float getHeading();
    /**
     * Set the 3D sound distance from the user based on an unspecified scale
     * @param distance Distance in an unspecified scale
     * @return The 3D sound object for chaining
     */
    public IHSAudio3DSound setDistance(float distance);
    /**
     * Get the current 3D sound distance from the user based on an unspecified scale
     * @return Distance in an unspecified scale
     */
    public float getDistance();
    /**
     * Set the 3D sound altitude based on an unspecified scale
     * @param altitude Altitude in an unspecified scale
     * @return The 3D sound object for chaining
     */
    public IHSAudio3DSound setAltitude(float altitude);
    /**
     * Get the 3D sound altitude based on an unspecified scale
     * @return Altitude in an unspecified scale
     */
    public float getAltitude();
    
    /**
     * Set the current play time for the 3D sound rendering within the total duration
     * @param currentTime The play time of data
     * @return The 3D sound object for chaining
     */
    public IHSAudio3DSound setCurrentTime(float currentTime);
    /**
     * Get the current play time for the 3D sound rendering within the total duration
     * @return The play time of data
     */
    public float getCurrentTime();

    /**
     * Get the total duration of the data this 3D sound will render
     * @return The duration of data for the 3D sound
     */
    public float getDuration();

    /**
     * Get the position within the data this sound should start rendering from
     * @return The position within the data to start
     */
    public float getOffset();
    
    /**
     * Set the position within the data this sound should start rendering from
     * @param offsetInSeconds The position within the data
     * @return The 3D sound object for chaining
     */
    public IHSAudio3DSound setOffset(float offsetInSeconds);
   
    /**
     * Set whether the 3D sound data should repeat
     * @param repeat True if repeats, False if not 
     * @return The 3D sound object for chaining
     */
    public IHSAudio3DSound setRepeating(boolean repeat);
    /**
     * Check whether the 3D sound data should repeat
     * @return True if repeats, False if not 
     */
    public boolean isRepeating();

    /**
     * Set the volume for this 3D sound
     * @param volume The volume factor for the sound
     * @return The 3D sound object for chaining
     */
    public IHSAudio3DSound setVolume(float volume);
    /**
     * Get the volume for this 3D sound
     * @return The volume factor for the sound
     */
    public float getVolume();

    /**
     * Set the attenuation model for this 3D sound
     * @param model The attenuation model, one of the IHSAudio3DDistanceAttenuationModel model types
     * @return The 3D sound object for chaining
     */
    public IHSAudio3DSound setDistanceAttenuationModel(IHSAudio3DDistanceAttenuationModel model);
    /**
     * Get the attenuation model for this 3D sound
     * @return The attenuation model, one of the IHSAudio3DDistanceAttenuationModel model types
     */
    public IHSAudio3DDistanceAttenuationModel getDistanceAttenuationModel();
    /**
     * Set the minimum attenuation distance for this 3D sound
     *
     * @param minimumDistance The minimum attenuation distance
     * @return The 3D sound object for chaining
     */
    public IHSAudio3DSound setAttenuationMinDistance(float minimumDistance);
    /**
     * Get the minimum attenuation distance for this 3D sound
     *
     * @return The minimum attenuation distance
     */
    public float getAttenuationMinDistance();
    /**
     * Set the maximum attenuation distance for this 3D sound
     * @param maximumDistance The maximum attenuation distance
     * @return The 3D sound object for chaining
     */
    public IHSAudio3DSound setAttenuationMaxDistance(float maximumDistance);
    /**
     * Get the maximum attenuation distance for this 3D sound
     *
     * @return The maximum attenuation distance
     */
    public float getAttenuationMaxDistance();
    /**
     * Set the roll off factor for this 3D sound, the rate at which its volume is attenuated with distance
     * @param rollOff The relative value of the rate at which sounds are attenuated
     * @return The 3D sound object for chaining
     */
    public IHSAudio3DSound setAttenuationRollOff(float rollOff);
    /**
     * Get the roll off factor for this 3D sound, the rate at which its volume is attenuated with distance
     * @return The relative value of the rate at which sounds are attenuated
     */
    public float getAttenuationRollOff();

    /**
     * Set whether this 3D sound should be muted when its maximum distance is reached
     * @param muteAtMax Whether to mute at max distance or not
     * @return The 3D sound object for chaining
     */
    public IHSAudio3DSound setMutingAtMaxDistance(boolean muteAtMax);
    /**
     * Get whether this 3D sound should be muted when its maximum distance is reached
     * @return Whether to mute at max distance or not
     */
    public boolean getMutingAtMaxDistance();
}
