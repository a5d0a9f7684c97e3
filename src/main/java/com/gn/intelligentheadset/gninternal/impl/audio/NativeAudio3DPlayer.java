/*
 * Java side of a native 3D audio player. It creates and initializes the native object, forwards
 * playback, heading, altitude and reverb calls to it by handle, and keeps its own list of sounds
 * whose native renderers it adds and removes. Native code reports back through audioStateChanged
 * and audioProgressChanged, which post listener callbacks to the supplied Handler. Sounds can be
 * laid out one after another by shifting their offsets. Playback is allowed only while ready is
 * set; attach sets it and reset clears it.
 */
package com.gn.intelligentheadset.gninternal.impl.audio;

import android.os.Handler;

import com.gn.intelligentheadset.gninternal.impl.DeviceComponent;
import com.gn.intelligentheadset.gninternal.impl.ble.GattChannel;
import com.gn.intelligentheadset.gninternal.impl.jni.IHSAudio3DPlayerNative;
import com.gn.intelligentheadset.gninternal.impl.jni.NativeHandle;
import com.gn.intelligentheadset.subsys.IHSAudio3DPlayer;
import com.gn.intelligentheadset.subsys.IHSAudio3DSound;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NativeAudio3DPlayer implements DeviceComponent, NativeHandle, IHSAudio3DPlayer {
    private static final class PlayerConstants {
        final static String tag = NativeAudio3DPlayer.class.getSimpleName();
        static final boolean trackProgress = false;
        private static final int maxRetries = 2;
        static final boolean looping = false;
        static final boolean seekable = false;
        static final boolean muted = false;
        static final boolean fadeOut = false;
    }
    /**
     * When true, destroy calls DeInit and delete_native on the handle; it is cleared before those
     * calls so they run at most once.
     */
    protected boolean ownsNative;
    protected Set<IHS3DAudioListener> listeners;
    protected ArrayList<IHSAudio3DSound> sounds;
    /**
     * Read only when sounds are added or removed; toggling it does not re-lay offsets that already
     * exist.
     */
    protected boolean sequentialSounds;
    /**
     * Last state code received from native code; reset pauses only if this is STATE_STARTED.
     */
    protected int lastState;
    protected Handler handler;
    /**
     * Holds the result of native Init; until it is true, audioStateChanged drops every state
     * report.
     */
    protected boolean initialized = false;
    /**
     * Zero once destroyed or when no native object is held.
     */
    private long nativeHandle;
    /**
     * Set by pause and cleared by play and stop. While it is set, isPlaying reports false and a
     * STOPPED report reaches listeners as a pause.
     */
    protected boolean paused = false;
    protected boolean ready = true;

    /**
     * State codes passed in by native audioStateChanged. Only STARTED, STOPPED and ERROR notify
     * listeners; the others only update lastState.
     */
    protected static final int STATE_NONE = 0,
            STATE_LOADING = 1,
            STATE_READY = 2,
            STATE_STARTED = 3,
            STATE_ERROR = 4,
            STATE_STOPPED = 5;

    protected NativeAudio3DPlayer(long aNativeHandle, boolean transferOwnership) {
        ownsNative = transferOwnership;
        nativeHandle = aNativeHandle;
        lastState = STATE_NONE;
    }

    @Override
    protected void finalize() {
        destroy();
    }

    @Override
    public long getHandle() {
        return nativeHandle;
    }

    /**
     * Sounds are removed before the native player is freed, so each RemoveRenderer still gets a
     * live handle. The handle is zeroed even when it is not owned, so a second destroy skips the
     * native calls.
     */
    public synchronized void destroy() {
        stop();
        clearSounds();
        listeners.clear();
        if (nativeHandle != 0) {
            if (ownsNative) {
                ownsNative = false;
                IHSAudio3DPlayerNative.DeInit(nativeHandle, this);
                IHSAudio3DPlayerNative.delete_native(nativeHandle);
            }
            nativeHandle = 0;
        }
    }

    /**
     * Creates the native player from modelConfig and assetManager and takes ownership of it.
     * initialized holds Init's result, so state reports that arrive before Init returns are
     * dropped.
     */
    public NativeAudio3DPlayer(Handler handler, byte[] modelConfig, Object assetManager) {
        this(IHSAudio3DPlayerNative.new_native(modelConfig, assetManager), true);
        this.handler = handler;
        listeners = new HashSet<IHS3DAudioListener>();
        sounds = new ArrayList<IHSAudio3DSound>();
        initialized = IHSAudio3DPlayerNative.Init(nativeHandle, this);
    }

    @Override
    public synchronized void addListener(IHS3DAudioListener listener) {
        listeners.add(listener);
    }

    @Override
    public synchronized void removeListener(IHS3DAudioListener listener) {
        listeners.remove(listener);
    }

    @Override
    public synchronized List<IHSAudio3DSound> getSounds() {
        // Shallow copy taken under the lock, so callers can iterate over it while sounds are added
        // or removed.
        return (List<IHSAudio3DSound>)sounds.clone();
    }

    @Override
    public void setSequentialSounds(boolean sequential) {
        sequentialSounds = sequential;
    }

    @Override
    public boolean isSequentialSounds() {
        return sequentialSounds;
    }

    @Override
    public double getDuration() {
        return IHSAudio3DPlayerNative.GetDuration(nativeHandle, this);
    }

    @Override
    public void setCurrentTime(double time) {
        IHSAudio3DPlayerNative.SetCurrentTime(nativeHandle, this, time);
    }

    @Override
    public double getCurrentTime() {
        return IHSAudio3DPlayerNative.GetCurrentTime(nativeHandle, this);
    }

    @Override
    public void setHeading(float deg) {
        IHSAudio3DPlayerNative.SetHeading(nativeHandle, this, deg);
    }

    @Override
    public float getHeading() {
        return IHSAudio3DPlayerNative.GetHeading(nativeHandle, this);
    }

    @Override
    public void setAltitude(int ft) {
        IHSAudio3DPlayerNative.SetAltitude(nativeHandle, this, ft);
    }

    @Override
    public int getAltitude() {
        return IHSAudio3DPlayerNative.GetAltitude(nativeHandle, this);
    }

    @Override
    public void setReverbLevel(int selectedReverbLevel) {
        IHSAudio3DPlayerNative.SetReverbLevel(nativeHandle, this, selectedReverbLevel);
    }

    @Override
    public int getReverbLevel() {
        return IHSAudio3DPlayerNative.GetReverbLevel(nativeHandle, this);
    }

    @Override
    public boolean isPlaying() {
        // A paused player reports false even if native code still reports playing.
        return !paused && IHSAudio3DPlayerNative.IsPlaying(nativeHandle, this);
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public boolean canPlay() {
        return (ready && sounds.size() > 0);
    }

    @Override
    public synchronized void addSound(IHSAudio3DSound sound) {
        // Sounds without a native handle, and sounds already in the list, are ignored without
        // notice.
        if (sound instanceof NativeHandle && !sounds.contains(sound)) {
            float delta = 0;
            // In sequential mode the new sound is shifted to start where the last sound ends. A
            // previous offset of 2 and duration of 3 give a delta of 5, so a new sound at offset
            // 0.5 starts at 5.5.
            if (sequentialSounds && sounds.size() > 0) {
                IHSAudio3DSound prev = sounds.get(sounds.size() - 1);
                delta = prev.getOffset() + prev.getDuration();
            }

            sound.setOffset(sound.getOffset() + delta);

            sounds.add(sound);
            IHSAudio3DPlayerNative.AddRenderer(nativeHandle, this, ((NativeHandle) sound).getHandle());

            // Listeners get the current time and duration on the handler thread, since adding a
            // sound can change the total duration.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (IHS3DAudioListener l : listeners) {
                        l.playerCurrentTime(NativeAudio3DPlayer.this, getCurrentTime(), getDuration());
                    }
                }
            });
        }
    }

    @Override
    public synchronized void removeSound(IHSAudio3DSound sound) {
        if (sound instanceof NativeHandle) {
            int index = sounds.indexOf(sound);
            if (index >= 0) {
                sounds.remove(index);
                IHSAudio3DPlayerNative.RemoveRenderer(nativeHandle, this, ((NativeHandle) sound).getHandle());
            }

            // Emptying the list stops playback. This also runs when the sound was not in the list
            // but the list is already empty.
            if (sounds.size() == 0) {
                stop();
            } else if (sequentialSounds && index >= 0 && index < sounds.size()) {
                float currentStart = 0;
                float delta = 0;
                if (index > 0) {
                    IHSAudio3DSound prev = sounds.get(index - 1);
                    currentStart = prev.getOffset() + prev.getDuration();
                }

                delta = sound.getOffset() - currentStart + sound.getDuration();
                // apply delta to all subsequent sounds
                while (index < sounds.size()) {
                    IHSAudio3DSound next = sounds.get(index);
                    next.setOffset(next.getOffset() - delta);
                    ++index;
                }
            }
        }
    }

    @Override
    public synchronized void clearSounds() {
        // Removes from the end, so after each removal the index equals the size and no offsets are
        // shifted.
        while (sounds.size() > 0) {
            removeSound(sounds.get(sounds.size() - 1));
        }
    }

    @Override
    public void play() {
        // When not ready, listeners get a failed start with error -2 and native Start is not
        // called.
        if (ready) {
            if (paused) {
                paused = false;
            } else if (getDuration() > 0 && getCurrentTime() >= getDuration()) {
                stop();
            }
            if (canPlay()) {
                IHSAudio3DPlayerNative.Start(nativeHandle, this);
            } else {
                // With no sounds, listeners get playerDidStartSuccessfully with false, through
                // error -1.
                audioStateChanged(STATE_STARTED, -1);
            }
        } else {
            audioStateChanged(STATE_STARTED, -2);
        }
    }

    @Override
    public void pause() {
        // Set before the native call so that any STOPPED report the call triggers is delivered as
        // a pause.
        paused = true;
        IHSAudio3DPlayerNative.Pause(nativeHandle, this);
    }

    @Override
    public void stop() {
        boolean wasPaused = paused;
        paused = false;

        // The non-short-circuit & calls native Stop every time. A STOPPED event is synthesized
        // only when the player was paused and Stop returned false.
        if (wasPaused & !IHSAudio3DPlayerNative.Stop(nativeHandle, this)) {
            audioStateChanged(STATE_STOPPED, 0);
        }
    }

    // AudioState callback
    public void audioStateChanged(final int state, final int error) {
        if (!initialized) return;
        lastState = state;
        switch (state) {
            case STATE_STOPPED:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (IHS3DAudioListener l : listeners) {
                            // paused is read when the posted task runs, not when the report
                            // arrives.
                            if (paused) {
                                l.playerDidPauseSuccessfully(NativeAudio3DPlayer.this, error == 0);
                            } else {
                                l.playerDidStopSuccessfully(NativeAudio3DPlayer.this, error == 0);
                                if (initialized) {
                                    l.playerCurrentTime(NativeAudio3DPlayer.this, getCurrentTime(), getDuration());
                                }
                            }
                        }
                    }
                });
                break;
            case STATE_STARTED:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (IHS3DAudioListener l : listeners) {
                            // Any nonzero error, including -1 and -2 from play, is reported as
                            // unsuccessful.
                            l.playerDidStartSuccessfully(NativeAudio3DPlayer.this, error == 0);
                        }
                    }
                });
                break;
            case STATE_ERROR:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (IHS3DAudioListener l : listeners) {
                            l.playerRenderError(NativeAudio3DPlayer.this, error);
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Forwards native progress unchanged to listeners on the handler thread.
     */
    public void audioProgressChanged(final double time, final double duration) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (IHS3DAudioListener l : listeners) {
                    l.playerCurrentTime(NativeAudio3DPlayer.this, time, duration);
                }
            }
        });
    }

    @Override
    public void setListening(boolean listening) {
        // NOOP
    }

    @Override
    public void poll() {
        // NOOP
    }

    @Override
    public void attach(GattChannel gattChannel) {
        // Only restores ready; the channel itself is not used.
        ready = true;
    }

    @Override
    public void release() {
        // Drops the listeners but keeps the sounds and the native player.
        listeners.clear();
    }

    @Override
    public void reset() {
        // Blocks play until attach runs again; playback last reported as started is paused.
        ready = false;
        if (lastState == STATE_STARTED) {
            pause();
        }
    }
}
