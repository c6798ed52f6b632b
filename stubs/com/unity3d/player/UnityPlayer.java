// Stand-in for the Unity engine, which is not rebuilt here: of it, the plug-in calls only
// UnitySendMessage. Each message becomes one line in android.util.Log under the tag "Unity".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
