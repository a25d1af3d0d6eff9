/*
 * Stand-in for the game's native engine. The engine's library is not here: these
 * Robolectric shadows answer the `native` methods of the game's classes and record
 * every call they get, so a run can read what reached the engine. Use them with
 * @Config(shadows = ..., instrumentedPackages = "com.calranor.redlynx.trialsgo").
 */
package com.calranor.redlynx.engine;

import com.calranor.redlynx.trialsgo.CustomNativeActivity;
import com.calranor.redlynx.trialsgo.NetworkController;
import com.calranor.redlynx.trialsgo.SFXPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Engine {
    /** Every call the engine got, as "name(arg, arg, ...)", oldest first. */
    public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    private Engine() {
    }

    static void record(String name, Object... args) {
        String call = name + Arrays.deepToString(args).replace('[', '(').replace(']', ')');
        received.add(call);
        System.out.println("engine <- " + call);
    }

    /** The engine's side of CustomNativeActivity. */
    @Implements(CustomNativeActivity.class)
    public static class GameActivity extends ShadowActivity {
        @Implementation
        public void setEmailAttributes(String email, String message, int category) {
            record("setEmailAttributes", email, message, category);
        }

        @Implementation
        public void onCharboostAdFinish() {
            record("onCharboostAdFinish");
        }

        @Implementation
        public void onFlurryAdRenderNative() {
            record("onFlurryAdRenderNative");
        }

        @Implementation
        public void onFlurryAdFinishRewardedNative(boolean completed, String reward, int amount) {
            record("onFlurryAdFinishRewardedNative", completed, reward, amount);
        }

        @Implementation
        public void sendResultCallback(int result) {
            record("sendResultCallback", result);
        }
    }

    /**
     * The engine's sound mixer behind SFXPlayer: runNative hands the next block of queued samples
     * to SFXPlayer.writeOutput, as the engine's audio loop does; with nothing queued it waits a
     * little and returns.
     */
    @Implements(SFXPlayer.class)
    public static class Sound {
        /** Samples per block the engine hands over in one writeOutput call. */
        public static final int BLOCK = 512;
        private static final BlockingQueue<short[]> blocks = new LinkedBlockingQueue<short[]>();

        /** Queues a sound for the engine to play, cut into blocks of at most BLOCK samples. */
        public static void play(short[] samples) {
            for (int from = 0; from < samples.length; from += BLOCK) {
                blocks.add(Arrays.copyOfRange(samples, from, Math.min(samples.length, from + BLOCK)));
            }
        }

        @Implementation
        public static void runNative() {
            short[] block;
            try {
                block = blocks.poll(5, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return;
            }
            if (block != null) {
                record("runNative", block.length);
                SFXPlayer.writeOutput(block);
            }
        }
    }

    /** The engine's side of NetworkController: bodies are recorded as UTF-8 text. */
    @Implements(NetworkController.class)
    public static class Network {
        @Implementation
        public static void loadComplete(byte[] content, int size) {
            record("loadComplete", text(content, size), size);
        }

        @Implementation
        public static void downloadLoadComplete(byte[] content, int size) {
            record("downloadLoadComplete", text(content, size), size);
        }

        @Implementation
        public static void downloadComplete() {
            record("downloadComplete");
        }

        @Implementation
        public static void loadError(int responseCode) {
            record("loadError", responseCode);
        }

        @Implementation
        public static void downloadLoadError(int responseCode) {
            record("downloadLoadError", responseCode);
        }

        private static String text(byte[] content, int size) {
            return new String(content, 0, size, StandardCharsets.UTF_8);
        }
    }
}
