package com.gn.intelligentheadset.gninternal.impl.jni;

/**
 * JNI methods implemented in the gnihs shared library, which this class loads
 */
public class NativeWrapper {

	public static native int a(int value);

	/**
	 * Takes a raw license as bytes along with a client hash string and returns a boolean result.
	 */
	public static native boolean b(byte[] rawLicense, String clientHash);

    static {
        // This class loads a different library from the other native classes in this package.
        System.loadLibrary("gnihs");
    }
}
