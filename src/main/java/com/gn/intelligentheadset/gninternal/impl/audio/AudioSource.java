/*
 * Native-handle type that NativeAudio3DSound accepts as its parent audio data.
 */
package com.gn.intelligentheadset.gninternal.impl.audio;

import com.gn.intelligentheadset.gninternal.impl.jni.NativeHandle;

public interface AudioSource extends NativeHandle
{
}
