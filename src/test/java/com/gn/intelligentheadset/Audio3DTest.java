/*
 * Checks the 3D audio player of a connected headset. The first play, made before any sound is
 * added, is reported to the listener as a failed start. Sounds created from WAV assets are then
 * placed end to end once sequential placement is on, and removing one pulls the later ones
 * forward. Play, pause and stop must each reach the listener as successes after the main looper is
 * idled.
 */
package com.gn.intelligentheadset;

import static org.junit.Assert.assertEquals;

import com.gn.intelligentheadset.gninternal.impl.discovery.LeScanDescriptor;
import com.gn.intelligentheadset.subsys.IHSAudio3DPlayer;
import com.gn.intelligentheadset.subsys.IHSAudio3DSound;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Job 9: 3D audio, on the native renderer's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Audio3DTest
{
    private final IhsHost host = new IhsHost();
    private final Headset headset = new Headset("00:11:22:33:44:BB", "GN IH Seven");
    private final List<String> heard = new ArrayList<>();

    @Test
    public void wavSoundsArePlacedEndToEndAndPlayPauseStopReachTheListeners()
    {
        IHSAudio3DPlayer player = host.connect(headset, new LeScanDescriptor(headset.address, "GN IH Seven")).getAudio3DPlayer();
        player.addListener(new IHSAudio3DPlayer.IHS3DAudioListener()
        {
            @Override
            public void playerDidStartSuccessfully(IHSAudio3DPlayer p, boolean ok)
            {
                heard.add("start " + ok);
            }

            @Override
            public void playerDidPauseSuccessfully(IHSAudio3DPlayer p, boolean ok)
            {
                heard.add("pause " + ok);
            }

            @Override
            public void playerDidStopSuccessfully(IHSAudio3DPlayer p, boolean ok)
            {
                heard.add("stop " + ok);
            }
        });
        // Play with no sound added yet.
        player.play();
        IhsHost.idle();
        assertEquals(List.of("start false"), heard);

        String[] bell = {"bell.wav"}, tick = {"tick.wav"};
        IHSAudio3DSound first = host.ihs.createSound(IHS.SoundSource.ASSET, IHS.SoundFormat.WAVMONO16PCM, bell);
        IHSAudio3DSound second = host.ihs.createSound(IHS.SoundSource.ASSET, IHS.SoundFormat.WAVMONO16PCM, tick);
        // bell.wav lasts 1.25 s; tick.wav's 0.5 s follows from third's offset, 1.75 − 1.25.
        assertEquals(1.25f, first.getDuration(), 0);
        // Turned on after first and second were created but before any was added, and offsets
        // still come out end to end, so placement happens at addSound.
        player.setSequentialSounds(true);
        IHSAudio3DSound third = host.ihs.createSound(IHS.SoundSource.ASSET, IHS.SoundFormat.WAVMONO16PCM, bell);
        player.addSound(first);
        player.addSound(second);
        player.addSound(third);
        assertEquals(1.25f, second.getOffset(), 0);
        assertEquals(1.75f, third.getOffset(), 0);
        // 1.25 + 0.5 + 1.25 = 3.0 s.
        assertEquals(3.0, player.getDuration(), 0);
        player.removeSound(second);
        // With tick gone, third starts where tick did, right after bell's 1.25 s.
        assertEquals(1.25f, third.getOffset(), 0);
        player.removeSound(first);
        // With nothing before it, third starts at 0.
        assertEquals(0.0f, third.getOffset(), 0);

        // play and pause are issued back to back before one idle, and both callbacks still arrive,
        // in order.
        player.play();
        player.pause();
        IhsHost.idle();
        player.stop();
        IhsHost.idle();
        assertEquals(List.of("start false", "start true", "pause true", "stop true"), heard);
    }
}
