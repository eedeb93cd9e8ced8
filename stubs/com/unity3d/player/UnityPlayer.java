/*
 * Logs at info level as "GameObject.Method: message" instead of delivering it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's UnityPlayer, not the engine itself: it holds the activity that
 * Unity sets and logs each message that Unity would hand to a GameObject. Unity brings the real
 * class, so this one stays out of the packaged jar.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObjectName, String methodName, String message) {
        Log.i("Unity", gameObjectName + "." + methodName + ": " + message);
    }
}
