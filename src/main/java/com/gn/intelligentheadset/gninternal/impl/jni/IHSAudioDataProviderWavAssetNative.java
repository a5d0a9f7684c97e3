/*
 * Declares JNI calls that build a native object from a context and audio file name, returning a
 * long handle, and destroy it by that handle.
 */
package com.gn.intelligentheadset.gninternal.impl.jni;

public class IHSAudioDataProviderWavAssetNative {

    public static final native long Create(Object context, String audioFileName);
    public static final native void Destroy(long this_native);
       
    static {
	System.loadLibrary("gna");
    }
    
}
