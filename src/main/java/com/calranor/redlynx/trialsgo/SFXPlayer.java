/*
 * Plays 16-bit mono PCM on a streaming AudioTrack. init creates the track with the minimum buffer
 * size, starts it and posts a loop to a dedicated handler thread. The loop calls runNative until
 * m_stop is set. writeOutput amplifies each block and writes it to the track. onPause and onResume
 * stop and restart both the track and the loop on the same thread.
 */
package com.calranor.redlynx.trialsgo;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;

public class SFXPlayer {
    private static final String TAG = "JAVA-SFXPlayer";

    private static AudioTrack m_audioTrack = null;
    /**
     * Volatile because other threads set it while the loop thread reads it on every pass.
     */
    private static volatile boolean m_stop = false;
    private static boolean m_needToAmplify = false;

    private static Handler m_noiseThread;

    /**
     * Returning from run leaves the HandlerThread alive, so onResume can post the same runnable
     * again. If a loop is still running, the new post waits in the queue behind it.
     */
    private static Runnable m_runnable = new Runnable() {
        @Override
        public void run() {
            while (!m_stop) {
                runNative();
            }
        }
    };

    public static native void runNative();

    private static AudioTrack audioTrack;

    public static void init(int sampleRateInHz) {

        m_stop = false;

        int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

        // The minimum size for this rate and format is used directly, which keeps the track's
        // buffer as small as the platform allows.
        int minInternalBufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);

        m_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, channelConfig, audioFormat,
                minInternalBufferSize, AudioTrack.MODE_STREAM);

        m_audioTrack.play();

        HandlerThread thread = new HandlerThread("SFXPlayer");
        thread.start();

        m_noiseThread = new Handler(thread.getLooper());
        m_noiseThread.post(m_runnable);
    }

    public static void uninit() {
        // The loop only exits after the current runNative call returns, since the flag is checked
        // between calls.
        m_stop = true;
        m_audioTrack.stop();
    }

    public static void onPause() {
        if (m_audioTrack != null) {
            m_stop = true;
            m_audioTrack.stop();
        }
    }

    public static void onResume() {

        // Does nothing before init, because the track is still null.
        if (m_audioTrack != null) {
            m_stop = false;
            m_audioTrack.play();
            m_noiseThread.post(m_runnable);
        }
    }

    /**
     * Scales samples by 4.5 in place, clamped to the short range, changing the caller's array. For
     * example, 1000 becomes 4500 and 10000 becomes 32767.
     */
    public static void writeOutput(short[] output) {

        if (m_audioTrack != null) {
            for (int i = 0; i < output.length; i++) {
                output[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, output[i] * 4.5f));
            }

            // In stream mode this write blocks until the track has taken the samples, which paces
            // each loop pass to playback speed.
            m_audioTrack.write(output, 0, output.length);

        }
    }

    public static void setVolume(float volume) {
        if (m_audioTrack != null) {
            // The same gain goes to both channels.
            m_audioTrack.setStereoVolume(volume, volume);
        }
    }
}
