/*
 * Declares static JNI entry points for a native 3D audio player. new_native returns a long that
 * the other methods take as this_native, along with the NativeAudio3DPlayer being served. The
 * class holds no state, so the caller owns that long and must keep it until delete_native.
 */
package com.gn.intelligentheadset.gninternal.impl.jni;

import com.gn.intelligentheadset.gninternal.impl.audio.NativeAudio3DPlayer;

public class IHSAudio3DPlayerNative {

	public static final native long new_native(byte[] IV, Object conText);
	public static final native void delete_native(long this_native);
    
    public static final native  boolean Init(long this_native, NativeAudio3DPlayer player);
    public static final native void DeInit(long this_native, NativeAudio3DPlayer player);
        
    /**
     * Start, Pause and Stop each return a boolean result, which the caller has to check.
     */
    public static final native boolean Start(long this_native, NativeAudio3DPlayer player);
    public static final native boolean Pause(long this_native, NativeAudio3DPlayer player);
    public static final native boolean Stop(long this_native, NativeAudio3DPlayer player);
    
    public static final native double GetDuration(long this_native, NativeAudio3DPlayer player);

    public static final native double GetCurrentTime(long this_native, NativeAudio3DPlayer player);
    public static final native void SetCurrentTime(long this_native, NativeAudio3DPlayer player, double currentTime);

    public static final native boolean IsPlaying(long this_native, NativeAudio3DPlayer player);
    
    /**
     * Renderers cross only as long handles, so no Java renderer object reaches this side.
     */
    public static final native boolean AddRenderer(long this_native, NativeAudio3DPlayer player, long renderer);
    public static final native boolean RemoveRenderer(long this_native, NativeAudio3DPlayer player, long renderer);
    
    public static final native void SetHeading(long this_native, NativeAudio3DPlayer player, float heading);
    public static final native float GetHeading(long this_native, NativeAudio3DPlayer player);
    
    public static final native void SetAltitude(long this_native, NativeAudio3DPlayer player, int altitude);
    public static final native int GetAltitude(long this_native, NativeAudio3DPlayer player);

    public static final native void SetReverbLevel(long this_native, NativeAudio3DPlayer player, int reverbLevel);
    public static final native int GetReverbLevel(long this_native, NativeAudio3DPlayer player);

    static {
	// Runs once when the class is initialized, before any native method here can be called. If the
	// library cannot be found, System.loadLibrary throws UnsatisfiedLinkError and the class fails
	// to initialize.
	System.loadLibrary("gna");
    }
    
}
