/*
 * Offers Unity's static player members for code built without the engine.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's player: the engine can't run here, so a message to a game
 * object becomes one log line that names the receiver, the method and the message.
 */
public final class UnityPlayer {
    private static final String LogTag = "UnitySendMessage";

    /**
     * Set by the game's main activity, as Unity's player activity does.
     */
    public static Activity currentActivity;

    private UnityPlayer() {
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(LogTag, gameObject + " " + methodName + " " + message);
    }
}
