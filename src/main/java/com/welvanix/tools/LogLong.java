package com.welvanix.tools;

import android.util.Log;

public class LogLong {
  /**
   * Logs a long string in smaller chunks to avoid the Android limit on log message sizes.
   *
   * @param tag The tag to identify the log message.
   * @param str The long string to log.
   */
  public static void logLong(String tag, String str) {
    // The string is split into 4000-character pieces in order, so 9000 characters log as 4000,
    // 4000, then 1000.
    if (str.length() > 4000) {
      Log.i(tag, str.substring(0, 4000));
      logLong(tag, str.substring(4000));
    } else
      Log.i(tag, str);
  }
}
