/*
 * Holds a native WAV data provider built from a named asset and exposes its handle as an
 * AudioSource, so NativeAudio3DSound can render it. The public constructor takes ownership of the
 * new native object. release, which the finalizer also runs, destroys that object once and zeroes
 * the handle.
 */
package com.gn.intelligentheadset.gninternal.impl.audio;

import android.content.res.AssetManager;

import com.gn.intelligentheadset.gninternal.impl.jni.IHSAudioDataProviderWavAssetNative;

public class WavAssetDataProvider implements AudioSource {
    static final class WavAssetConstants
    {
        static final String tag = WavAssetDataProvider.class.getName();
        static final boolean trackProgress = false;
        private static final int priority = 3;
        static final boolean looping = false;
        static final boolean seekable = false;
        static final boolean muted = false;
        static final boolean fadeOut = false;
    }
    protected boolean ownsNative;

    private long nativeHandle;
    @Override
    public long getHandle() {
        return nativeHandle;
    }

    @Override
    protected void finalize() {
        release();
    }
    /**
     * After the first call the handle is zero, so later calls, including the finalizer's, do
     * nothing.
     */
    public synchronized void release() {
        if (nativeHandle != 0) {
            if (ownsNative) {
                ownsNative = false;
                IHSAudioDataProviderWavAssetNative.Destroy(nativeHandle);
            }
            nativeHandle = 0;
        }
    }
    protected WavAssetDataProvider(long aNativeHandle, boolean transferOwnership) {
        ownsNative = transferOwnership;
        nativeHandle = aNativeHandle;
    }
    public WavAssetDataProvider(AssetManager assets, String assetName) {
        this(IHSAudioDataProviderWavAssetNative.Create(assets, assetName), true);
    }

}
