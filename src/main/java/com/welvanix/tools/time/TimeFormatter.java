package com.welvanix.tools.time;

import java.util.Calendar;

public class TimeFormatter {

  /**
   * Returns today's date at the given time in the default time zone. Calendar is lenient, so an
   * hours value of 25 rolls over to tomorrow.
   */
  public static long getTimeInMillis(int hours, int minutes) {
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.HOUR_OF_DAY, hours);
    calendar.set(Calendar.MINUTE, minutes);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTimeInMillis();
  }

  public static String toTimeString(int hours, int minutes) {
    boolean isAm = hours < 12;
    String amPm = isAm ? "AM" : "PM";
    // For example, 13 becomes 1 PM and 0 becomes 12 AM.
    int displayHours = isAm ? hours : hours - 12;
    // Midnight and noon are shown as 12 on a 12-hour clock
    if (displayHours == 0) {
      displayHours = 12;
    }
    String hoursString = String.valueOf(displayHours);
    // Whole hours omit the minutes, so (9, 0) gives "9 AM" and (9, 5) gives "9:05 AM".
    if (minutes != 0) {
      String minutesString = String.valueOf(minutes);
      hoursString += ":" + (minutes < 10 ? "0" + minutesString : minutesString);
    }
    return hoursString + " " + amPm;
  }

  /**
   * Formats a duration as [h:]mm:ss, truncating leftover milliseconds. For example, 3725000 gives
   * "1:02:05" and 65000 gives "01:05". Any negative value gives "00:00".
   */
  public static String MsToHourMinSec(long d) {
    // The number of milliseconds in a second.
    final long ONE_SECOND = 1000;
    // The number of milliseconds in a minute.
    final long SIXTY_SECONDS = 60 * ONE_SECOND;
    // The number of milliseconds in an hour.
    final long ONE_HOUR = 60 * SIXTY_SECONDS;
    // Check that the given duration is not the magic number
    if (d == 0) {
      return "00:00";
    }
    // Divide the duration by seconds and calculate the seconds.

    long rest = (d / ONE_SECOND);
    long s = rest % 60;

    // Divide the duration by minutes and calculate the minutes.
    rest = rest / 60;
    long m = rest % 60;

    // Divide the duration by hours and calculate the hours.
    long h = rest / 60;

    // Create a string builder for the result.
    StringBuilder result = new StringBuilder();

    // Hours appear only from one hour upwards and are neither padded nor wrapped.
    if ((d / ONE_HOUR) > 0) {
      // Append hours and a colon.
      result.append(h).append(':');
    }
    if ((d / SIXTY_SECONDS) > 0) {
      if (m >= 10) {
        // Append minutes.
        result.append(m);
      } else {
        result.append(0).append(m);
      }
    } else {
      result.append('0').append('0');
    }
    // Append a colon.
    result.append(':');
    if ((d / ONE_SECOND) > 0) {
      if (s >= 10) {
        // Append seconds.
        result.append(s);
      } else {
        result.append(0).append(s);
      }
    } else {
      result.append('0').append('0');
    }
    // A human-readable representation of the given duration.
    return result.toString();
  }
}
