package com.gn.intelligentheadset.gninternal.impl.jni;

/**
 * Implemented by classes backed by a native object; exposes the native pointer
 */
public interface NativeHandle {
    /**
     * Returns the native pointer as a long, which is passed straight to native methods.
     */
    public long getHandle();
}
