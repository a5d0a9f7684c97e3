/*
 * Declares static JNI accessors for a native 3D sound. Create returns a long built from a renderer
 * handle, Destroy takes that long back, and the rest each read or write one property given that
 * long and its IHSAudio3DSound. The class keeps no state, so every call relies on the caller
 * passing a live handle. exerciseAccessors runs every accessor in turn and leaves the sound with
 * fixed settings.
 */
package com.gn.intelligentheadset.gninternal.impl.jni;

import com.gn.intelligentheadset.subsys.IHSAudio3DSound;

public class IHSAudio3DSoundNative {

    /**
     * The renderer is passed as a long, the same type that AddRenderer and RemoveRenderer in
     * IHSAudio3DPlayerNative take.
     */
    public static final native long Create(long renderer);
    public static final native void Destroy(long this_ptr);
    
    public static final native boolean IsValid(long this_ptr, IHSAudio3DSound sound);
    public static final native boolean IsEof(long this_ptr, IHSAudio3DSound sound);
    
    public static final native float GetVolume(long this_ptr, IHSAudio3DSound sound);
    public static final native void SetVolume(long this_ptr, IHSAudio3DSound sound, float volume);
    
    /**
     * The attenuation model crosses as an int, not as IHSAudio3DDistanceAttenuationModel, so
     * callers map between the enum and the int.
     */
    public static final native int GetDistanceAttenuationModel(long this_ptr, IHSAudio3DSound sound);
    public static final native int GetMinimumDistance(long this_ptr, IHSAudio3DSound sound);
    public static final native int GetMaximumDistance(long this_ptr, IHSAudio3DSound sound);
    public static final native int GetRollOffFactor(long this_ptr, IHSAudio3DSound sound);
    public static final native boolean GetMuteAtMaximum(long this_ptr, IHSAudio3DSound sound);
    
    /**
     * All five distance settings are written together in one call, although each has its own
     * getter above.
     */
    public static final native void SetDistanceParameters(long this_ptr, IHSAudio3DSound sound, int attenuationModel, int minDistance, int maxDistance, int rollOff, boolean muteAtMax);
    
    public static final native boolean GetPause(long this_ptr, IHSAudio3DSound sound);
    public static final native void SetPause(long this_ptr, IHSAudio3DSound sound, boolean pause);
    
    public static final native double GetOffset(long this_ptr, IHSAudio3DSound sound);
    public static final native void SetOffset(long this_ptr, IHSAudio3DSound sound, double offset);
    
    /**
     * The offset-changed flag has its own read and a separate clear call.
     */
    public static final native boolean GetOffsetChanged(long this_ptr, IHSAudio3DSound sound);
    public static final native void ClearOffsetChanged(long this_ptr, IHSAudio3DSound sound);
        
    public static final native double GetDuration(long this_ptr, IHSAudio3DSound sound);

    public static final native double GetCurrentTime(long this_ptr, IHSAudio3DSound sound);
    public static final native void SetCurrentTime(long this_ptr, IHSAudio3DSound sound, double currentTime);

    public static final native boolean GetRepeats(long this_ptr, IHSAudio3DSound sound);
    public static final native void SetRepeats(long this_ptr, IHSAudio3DSound sound, boolean repeats);
    
    public static final native float GetHeading(long this_ptr, IHSAudio3DSound sound);
    public static final native void SetHeading(long this_ptr, IHSAudio3DSound sound, float heading);

    /**
     * Distance and altitude cross as long while IHSAudio3DSound uses float, so a float must be
     * cast explicitly first and its fraction is truncated toward zero, e.g. 2.7f becomes 2.
     */
    public static final native long GetDistance(long this_ptr, IHSAudio3DSound sound);
    public static final native void SetDistance(long this_ptr, IHSAudio3DSound sound, long distance);

    public static final native long GetAltitude(long this_ptr, IHSAudio3DSound sound);
    public static final native void SetAltitude(long this_ptr, IHSAudio3DSound sound, long altitude);

    // Calls every native accessor once with placeholder arguments
    public static void exerciseAccessors(long this_ptr, IHSAudio3DSound sound) {
	// Every return value in this method is discarded; only what the setters write remains.
	IHSAudio3DSoundNative.IsValid(this_ptr, sound);
	IHSAudio3DSoundNative.IsEof(this_ptr, sound);

	IHSAudio3DSoundNative.GetVolume(this_ptr, sound);
	// The setters below write fixed values: volume 0.5, pause off, offset and current time 0,
	// repeats off, and heading, distance and altitude 0.
	IHSAudio3DSoundNative.SetVolume(this_ptr, sound, 0.5f);
    
	IHSAudio3DSoundNative.GetDistanceAttenuationModel(this_ptr, sound);
	IHSAudio3DSoundNative.GetMinimumDistance(this_ptr, sound);
	IHSAudio3DSoundNative.GetMaximumDistance(this_ptr, sound);
	IHSAudio3DSoundNative.GetRollOffFactor(this_ptr, sound);
	IHSAudio3DSoundNative.GetMuteAtMaximum(this_ptr, sound);

	// Model, minimum, maximum and roll-off all become 0, and mute at maximum becomes true.
	IHSAudio3DSoundNative.SetDistanceParameters(this_ptr, sound, 0, 0, 0, 0, true);
	
	IHSAudio3DSoundNative.GetPause(this_ptr, sound);
	IHSAudio3DSoundNative.SetPause(this_ptr, sound, false);
	
	IHSAudio3DSoundNative.GetOffset(this_ptr, sound);
	IHSAudio3DSoundNative.SetOffset(this_ptr, sound, 0.0);
	// The flag is read after SetOffset and cleared immediately after that read.
	IHSAudio3DSoundNative.GetOffsetChanged(this_ptr, sound);
	IHSAudio3DSoundNative.ClearOffsetChanged(this_ptr, sound);
	
	IHSAudio3DSoundNative.GetDuration(this_ptr, sound);
	IHSAudio3DSoundNative.GetCurrentTime(this_ptr, sound);
	// The int literal 0 widens to double here, as it does to float for SetHeading and to long for
	// SetDistance and SetAltitude.
	IHSAudio3DSoundNative.SetCurrentTime(this_ptr, sound, 0);
	IHSAudio3DSoundNative.GetRepeats(this_ptr, sound);
	IHSAudio3DSoundNative.SetRepeats(this_ptr, sound, false);
	
	IHSAudio3DSoundNative.GetHeading(this_ptr, sound);
	IHSAudio3DSoundNative.SetHeading(this_ptr, sound, 0);

	IHSAudio3DSoundNative.GetDistance(this_ptr, sound);
	IHSAudio3DSoundNative.SetDistance(this_ptr, sound, 0);

	IHSAudio3DSoundNative.GetAltitude(this_ptr, sound);
	IHSAudio3DSoundNative.SetAltitude(this_ptr, sound, 0);
    }
        
    static {
	// Loads the library once at class initialization; a missing library makes initialization fail
	// with UnsatisfiedLinkError.
	System.loadLibrary("gna");
    }
    
}
