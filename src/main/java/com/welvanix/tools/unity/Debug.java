/*
 * Forwards log text to Unity by sending it to the scene object named by UNITY_LOGGER_OBJECT,
 * choosing its handler method by name through UnitySendMessage.
 */
package com.welvanix.tools.unity;

import com.unity3d.player.UnityPlayer;

public final class Debug {
    private static final String UNITY_LOGGER_OBJECT = "NativeLogger";
    private static final String UNITY_LOG = "Log";
    private static final String UNITY_LOG_ERROR = "LogError";

    public static void Log(String logMessage) {
        UnityPlayer.UnitySendMessage(UNITY_LOGGER_OBJECT, UNITY_LOG, logMessage);
    }

    public static void LogError(String logMessage) {
        UnityPlayer.UnitySendMessage(UNITY_LOGGER_OBJECT, UNITY_LOG_ERROR, logMessage);
    }

}
