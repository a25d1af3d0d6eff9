/*
 * Drives the static CustomMediaPlayer API against Robolectric's ShadowMediaPlayer: init, load a
 * track from bytes, play, pause, resume, volume and close. createMp3FromMemory writes the bytes to
 * a cache file whose name starts with temp, and the tests list the cache directory to see that
 * exactly one such file exists. setUp makes every data source a one-minute track and records each
 * created MediaPlayer, so tests can read the shadow state of the player the class uses. A pause
 * made before any track is loaded is kept and applied when the next track plays.
 */
package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomMediaPlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener in creation order, so players.get(0) is the first player
     * CustomMediaPlayer built.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Compared byte for byte with the written temp file; the shadow decoder set up below accepts
     * any source, so these bytes are never parsed.
     */
    private final byte[] mp3 = {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64};

    @Before
    public void setUp() {
        // the device's decoder: any file it is given is a one-minute track
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Registers each player as it is created, which is the only route the tests use to reach
        // the instance CustomMediaPlayer plays on.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @Test
    public void mp3BytesPlayLoopingAndFollowPauseResumeVolumeAndClose() throws Exception {
        CustomMediaPlayer.init(app);
        CustomMediaPlayer.createMp3FromMemory(mp3);
        File[] temp = app.getCacheDir().listFiles((dir, name) -> name.startsWith("temp"));
        assertEquals(1, temp.length);
        assertArrayEquals(mp3, Files.readAllBytes(temp[0].toPath()));

        CustomMediaPlayer.playMp3();
        MediaPlayer player = players.get(0);
        ShadowMediaPlayer shadow = shadowOf(player);
        assertEquals(State.STARTED, shadow.getState());
        assertTrue(player.isLooping());

        // Plays for 1500 ms so the resume check has a known position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        CustomMediaPlayer.pause();
        assertEquals(State.PAUSED, shadow.getState());
        // Seeking to 0 while paused and still reading 1500 after resume shows resume returns to
        // the position saved at pause, not the player's current one.
        player.seekTo(0);
        CustomMediaPlayer.resume();
        assertEquals(State.STARTED, shadow.getState());
        assertEquals(1500, player.getCurrentPosition());

        CustomMediaPlayer.setVolume(0.25f);
        // The same value goes to both channels; a delta of 0 demands exact equality.
        assertEquals(0.25f, shadow.getLeftVolume(), 0f);
        assertEquals(0.25f, shadow.getRightVolume(), 0f);

        CustomMediaPlayer.close();
        // close releases the player, leaving its shadow in the END state.
        assertEquals(State.END, shadow.getState());
    }

    @Test
    public void aNewTrackReplacesTheLastTracksFile() {
        CustomMediaPlayer.init(app);
        CustomMediaPlayer.createMp3FromMemory(mp3);
        // The second load replaces the first file, so only one temp file remains.
        CustomMediaPlayer.createMp3FromMemory(mp3);
        assertEquals(1, app.getCacheDir().listFiles((dir, name) -> name.startsWith("temp")).length);
        CustomMediaPlayer.close();
    }

    @Test
    public void trackLoadedWhilePausedStaysPausedUntilResume() {
        CustomMediaPlayer.init(app);
        // Pausing before a track exists is remembered, so the track played next starts paused and
        // only resume starts it.
        CustomMediaPlayer.pause();
        CustomMediaPlayer.createMp3FromMemory(mp3);
        CustomMediaPlayer.playMp3();
        ShadowMediaPlayer shadow = shadowOf(players.get(0));
        assertEquals(State.PAUSED, shadow.getState());
        CustomMediaPlayer.resume();
        assertEquals(State.STARTED, shadow.getState());
        CustomMediaPlayer.close();
    }
}
