package com.welvanix.tools;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class Converter {

  /**
   * Decodes a URL-encoded string using UTF-8 encoding.
   *
   * @param str          The URL-encoded string to decode.
   * @param defaultValue The value to return if decoding fails or the input string is null.
   * @return The decoded string.
   * Returns the default value if an exception occurs during decoding or if the input string
   * is null.
   */
  public static String DecodeURL(String str, String defaultValue) {
    // A null input logs an error and returns defaultValue rather than throwing.
    if (str == null) {
      Log.e("Converter", "DecodeURL: parameter is null");
      return defaultValue;
    }
    try {
      // Plus signs become spaces and percent escapes become bytes, so "a%20b+c" decodes to "a b
      // c". Malformed escapes such as "%zz" raise IllegalArgumentException and give defaultValue.
      return URLDecoder.decode(str, "UTF-8");
    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
      e.printStackTrace();
    }
    return defaultValue;
  }

  /**
   * Generates an array of integers from 0 to size-1.
   *
   * @param size The size of the array to generate.
   * @return An array of integers from 0 to size-1.
   */
  public static int[] GetIntegerArray(int size) {
    // A size of 0 gives an empty array, and a negative size throws NegativeArraySizeException. For
    // example, a size of 4 gives {0, 1, 2, 3}.
    int[] integers = new int[size];
    for (int i = 0; i < size; i++) {
      integers[i] = i;
    }
    return integers;
  }

  /**
   * Shuffles an array of integers in place by swapping each element with a random one.
   *
   * @param array The array of integers to shuffle.
   * @return The shuffled array of integers.
   */
  public static int[] ShuffleIntegerArray(int[] array) {
    // The caller's array is changed and returned as the same object.
    for (int i = 0; i < array.length; i++) {
      // Math.random() is below 1, so rand stays within 0 to i (Fisher-Yates).
      int rand = (int) (Math.random() * (i + 1));
      int temp = array[rand];
      array[rand] = array[i];
      array[i] = temp;
    }
    return array;
  }
}
