// Stand-in for the Unity engine's player: UnitySendMessage writes "object.method: message" to the
// log, since the engine that would deliver it to the game's scripts is not rebuilt here.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + ": " + message);
    }
}
