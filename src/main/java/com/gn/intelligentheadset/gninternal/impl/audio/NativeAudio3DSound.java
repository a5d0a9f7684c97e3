/*
 * Wraps a native 3D sound created over an AudioSource parent. Heading, distance, altitude, timing,
 * repeat and volume calls are forwarded to it by handle, and setters return the sound itself so
 * calls can be chained. Distances and altitudes cross the native boundary as whole thousandths of
 * a meter. A static list holds each live sound's parent, keeping that parent reachable until
 * release; release also frees the native sound if this instance owns it.
 */
package com.gn.intelligentheadset.gninternal.impl.audio;

import com.gn.intelligentheadset.gninternal.impl.jni.IHSAudio3DSoundNative;
import com.gn.intelligentheadset.gninternal.impl.jni.NativeHandle;
import com.gn.intelligentheadset.subsys.IHSAudio3DSound;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NativeAudio3DSound implements NativeHandle, IHSAudio3DSound {
    static final class SoundConstants
    {
        static final String tag = NativeAudio3DSound.class.getName();
        static final boolean trackProgress = false;
        private static final int priority = 3;
        static final boolean looping = false;
        static final boolean seekable = false;
        static final boolean muted = false;
        static final boolean fadeOut = false;
    }
    // Synchronized: sounds are made and released on app threads and released by the finalizer.
    private static List<AudioSource> activeSounds = Collections.synchronizedList(new ArrayList<AudioSource>());

    /**
     * When true, release destroys the native sound; it is cleared first so Destroy runs at most
     * once.
     */
    protected boolean ownsNative;
    /**
     * The AudioSource whose handle was used to build the native sound; release sets it to null.
     */
    protected AudioSource parent;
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
     * A second call finds the handle zero and skips Destroy; in both cases the parent is taken out
     * of activeSounds and cleared.
     */
    public synchronized void release() {
        if (nativeHandle != 0) {
            if (ownsNative) {
                ownsNative = false;
                IHSAudio3DSoundNative.Destroy(nativeHandle);
            }
            nativeHandle = 0;
        }
        activeSounds.remove(parent);
        parent = null;
    }
    protected NativeAudio3DSound(long aNativeHandle, boolean transferOwnership) {
        ownsNative = transferOwnership;
        nativeHandle = aNativeHandle;
    }
    public NativeAudio3DSound(AudioSource parent) {
        // A null parent creates the native sound over handle 0. The parent, null included, is
        // added to activeSounds once per sound, so a parent shared by two sounds stays listed
        // until both are released.
        this(IHSAudio3DSoundNative.Create(parent == null ? 0 : parent.getHandle()), true);
        activeSounds.add(parent);
        this.parent = parent;
    }

    @Override
    public IHSAudio3DSound setHeading(float deg) {
        IHSAudio3DSoundNative.SetHeading(nativeHandle, this, deg);
        return this;
    }

    @Override
    public float getHeading() {
        return IHSAudio3DSoundNative.GetHeading(nativeHandle, this);
    }

    @Override
    public IHSAudio3DSound setDistance(float meters) {
        // Meters become whole thousandths, truncated toward zero: 2.5 m is sent as 2500 and 0.0004
        // m as 0.
        IHSAudio3DSoundNative.SetDistance(nativeHandle, this, (long) (meters * 1000.0f));
        return this;
    }

    @Override
    public float getDistance() {
        // Converts thousandths back to meters, so 2500 reads as 2.5.
        return IHSAudio3DSoundNative.GetDistance(nativeHandle, this) / 1000.0f;
    }

    @Override
    public IHSAudio3DSound setAltitude(float meters) {
        IHSAudio3DSoundNative.SetAltitude(nativeHandle, this, (long) (meters * 1000.0f));
        return this;
    }

    @Override
    public float getAltitude() {
        return IHSAudio3DSoundNative.GetAltitude(nativeHandle, this) / 1000.0f;
    }

    @Override
    public IHSAudio3DSound setCurrentTime(float value) {
        IHSAudio3DSoundNative.SetCurrentTime(nativeHandle, this, value);
        return this;
    }

    @Override
    public float getCurrentTime() {
        // The native double is narrowed to float here, and in the duration and offset getters as
        // well.
        return (float) IHSAudio3DSoundNative.GetCurrentTime(nativeHandle, this);
    }

    @Override
    public float getDuration() {
        return (float) IHSAudio3DSoundNative.GetDuration(nativeHandle, this);
    }

    @Override
    public float getOffset() {
        return (float) IHSAudio3DSoundNative.GetOffset(nativeHandle, this);
    }

    @Override
    public IHSAudio3DSound setOffset(float value) {
        IHSAudio3DSoundNative.SetOffset(nativeHandle, this, value);
        return this;
    }

    @Override
    public IHSAudio3DSound setRepeating(boolean repeat) {
        IHSAudio3DSoundNative.SetRepeats(nativeHandle, this, repeat);
        return this;
    }

    @Override
    public boolean isRepeating() {
        return IHSAudio3DSoundNative.GetRepeats(nativeHandle, this);
    }

    @Override
    public IHSAudio3DSound setVolume(float v) {
        IHSAudio3DSoundNative.SetVolume(nativeHandle, this, v);
        return this;
    }

    @Override
    public float getVolume() {
        return IHSAudio3DSoundNative.GetVolume(nativeHandle, this);
    }

    @Override
    public IHSAudio3DSound setDistanceAttenuationModel(IHSAudio3DSound.IHSAudio3DDistanceAttenuationModel model) {
        // Ignores model and returns this; the getter still reports INVERSE.
        return this;
    }

    @Override
    public IHSAudio3DSound.IHSAudio3DDistanceAttenuationModel getDistanceAttenuationModel() {
        // The native result is discarded, and INVERSE is returned in every case.
        IHSAudio3DSoundNative.GetDistanceAttenuationModel(nativeHandle, this);
        return IHSAudio3DSound.IHSAudio3DDistanceAttenuationModel.INVERSE;
    }

    @Override
    public IHSAudio3DSound setAttenuationMinDistance(float min) {
        // The value is not forwarded, so getAttenuationMinDistance keeps returning the native
        // value.
        return this;
    }

    @Override
    public float getAttenuationMinDistance() {
        return IHSAudio3DSoundNative.GetMinimumDistance(nativeHandle, this);
    }

    @Override
    public IHSAudio3DSound setAttenuationMaxDistance(float max) {
        // The value is not forwarded, so getAttenuationMaxDistance keeps returning the native
        // value.
        return this;
    }

    @Override
    public float getAttenuationMaxDistance() {
        return IHSAudio3DSoundNative.GetMaximumDistance(nativeHandle, this);
    }

    @Override
    public IHSAudio3DSound setAttenuationRollOff(float factor) {
        // The value is not forwarded, so getAttenuationRollOff keeps returning the native value.
        return this;
    }

    @Override
    public float getAttenuationRollOff() {
        return IHSAudio3DSoundNative.GetRollOffFactor(nativeHandle, this);
    }

    @Override
    public IHSAudio3DSound setMutingAtMaxDistance(boolean mute) {
        // The value is not forwarded, and getMutingAtMaxDistance returns false whatever is passed.
        return this;
    }

    @Override
    public boolean getMutingAtMaxDistance() {
        return false;
    }
}
