package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import com.calranor.redlynx.engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Engine.Sound.class, SFXPlayerTest.Speaker.class},
        instrumentedPackages = "com.calranor.redlynx.trialsgo")
public class SFXPlayerTest {
    /** The device's audio output: keeps the samples and the volume that reach it. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        /**
         * Synchronized because samples are added while the test polls the list.
         */
        static final List<Short> played = Collections.synchronizedList(new ArrayList<Short>());
        /**
         * Both gains are -1 until native_setVolume is first called.
         */
        static volatile float left = -1, right = -1;

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Only the slice from offset to offset + size is kept, as the track would play it.
            for (int i = offset; i < offset + size; i++) {
                played.add(data[i]);
            }
            return size;
        }

        @Implementation
        protected void native_setVolume(float leftGain, float rightGain) {
            left = leftGain;
            right = rightGain;
        }
    }

    private static void awaitPlayed(int count) throws InterruptedException {
        // Waits up to about five seconds, then requires the exact count, so extra samples also
        // fail the check.
        for (int i = 0; i < 500 && Speaker.played.size() < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, Speaker.played.size());
    }

    @Test
    public void engineSamplesReachTheTrackAmplifiedAndClamped() throws Exception {
        SFXPlayer.init(22050);
        // The track is read from SFXPlayer's static field so its rate and play state can be
        // checked.
        AudioTrack track = ReflectionHelpers.getStaticField(SFXPlayer.class, "m_audioTrack");
        assertEquals(22050, track.getSampleRate());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());

        short[] sound = new short[600];
        sound[0] = 1000;
        sound[1] = -1000;
        sound[2] = 7282;
        sound[3] = -7282;
        sound[599] = Short.MAX_VALUE;
        Engine.Sound.play(sound);
        awaitPlayed(600);
        // Samples are scaled by 4.5 and clamped: 1000 becomes 4500; 7282 times 4.5 is 32769, past
        // Short.MAX_VALUE, so it clamps to 32767; -7282 clamps to Short.MIN_VALUE; zeros stay
        // zero.
        assertEquals(List.of((short) 4500, (short) -4500, Short.MAX_VALUE, Short.MIN_VALUE, (short) 0),
                Speaker.played.subList(0, 5));
        assertEquals(Short.MAX_VALUE, (short) Speaker.played.get(599));
        assertTrue(Engine.received.contains("runNative(512)"));

        SFXPlayer.setVolume(0.5f);
        assertEquals(0.5f, Speaker.left, 0f);
        assertEquals(0.5f, Speaker.right, 0f);

        SFXPlayer.onPause();
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
        Thread.sleep(50);
        // A sample sent while paused must not be written until the player resumes.
        Engine.Sound.play(new short[] {100});
        Thread.sleep(100);
        assertEquals(600, Speaker.played.size());

        SFXPlayer.onResume();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        awaitPlayed(601);
        // The held sample plays after resume: 100 times 4.5 is 450.
        assertEquals(450, (short) Speaker.played.get(600));

        SFXPlayer.uninit();
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
    }
}
