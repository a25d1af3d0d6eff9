/*
 * Stand-in for the game's native engine. The engine's library is not here: these
 * Robolectric shadows answer the `native` methods of the game's classes and record
 * every call they get, so a run can read what reached the engine. Use them with
 * @Config(shadows = ..., instrumentedPackages = "com.calranor.redlynx.trialsgo").
 */
package com.calranor.redlynx.engine;

import com.calranor.redlynx.trialsgo.CustomNativeActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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
}
