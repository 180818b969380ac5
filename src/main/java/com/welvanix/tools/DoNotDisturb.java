package com.welvanix.tools;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class DoNotDisturb {
  /**
   * Sets the Do Not Disturb mode for the device.
   *
   * @param context       The current context.
   * @param enableDnDMode A boolean indicating whether to enable or disable the Do Not Disturb
   *                      mode.
   *                      Pass true to enable the mode and false to disable it.
   */
  public void setDoNotDisturbMode(Context context, boolean enableDnDMode) {
    // Policy access and interruption filters exist from API 23 on, so older devices are left
    // unchanged.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      NotificationManager notificationManager =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

      // Without notification policy access the call does nothing at all.
      if (notificationManager.isNotificationPolicyAccessGranted()) {
        if (enableDnDMode) {
          // NONE blocks all interruptions. ALL in the else branch restores normal behaviour.
          notificationManager.setInterruptionFilter(
              NotificationManager.INTERRUPTION_FILTER_NONE);
        } else {
          notificationManager.setInterruptionFilter(
              NotificationManager.INTERRUPTION_FILTER_ALL);
        }
      }
    }
  }
}
