// Stand-in for Unity's com.unity3d.player.UnityPlayer, the host that loads these plug-ins. It holds
// only what the plug-ins call: the game's activity and UnitySendMessage, which here logs each
// message under the tag "Unity" instead of delivering it to a GameObject.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
