// Stand-in for Unity's UnityPlayer (the engine is not rebuilt): the game's activity, and the messages the plug-ins
// send to the game's C# objects, logged under the tag "Unity" so that a run shows them.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
