/*
 * Reads and writes ints, floats and strings in an app-private SharedPreferences file, opened on
 * the first call and cached in a static field shared by every method. Each setter and Remove
 * applies its change asynchronously, and GetString decodes the stored text before returning it.
 */
package com.welvanix.tools.unity;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvanix.tools.Converter;

public final class PlayerPrefs {
    /**
     * Null until the first call, so the Context passed then fixes the file used afterwards.
     */
    static SharedPreferences _playerPrefs;

    static SharedPreferences getSharedPreferences(Context context) {
        // The file name is the package name plus a fixed suffix.
        return context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
    }

    public static void SetInt(Context context, String key, int value) {
        if (_playerPrefs == null)
            _playerPrefs = getSharedPreferences(context);
        // apply() updates memory at once and writes to disk in the background, returning no
        // success result.
        _playerPrefs.edit().putInt(key, value).apply();
    }

    public static int GetInt(Context context, String key, int defaultValue) {
        if (_playerPrefs == null)
            _playerPrefs = getSharedPreferences(context);
        return _playerPrefs.getInt(key, defaultValue);
    }

    public static void SetFloat(Context context, String key, float value) {
        if (_playerPrefs == null)
            _playerPrefs = getSharedPreferences(context);
        _playerPrefs.edit().putFloat(key, value).apply();
    }

    public static float GetFloat(Context context, String key, float defaultValue) {
        if (_playerPrefs == null)
            _playerPrefs = getSharedPreferences(context);
        return _playerPrefs.getFloat(key, defaultValue);
    }

    public static void SetString(Context context, String key, String value) {
        if (_playerPrefs == null)
            _playerPrefs = getSharedPreferences(context);
        _playerPrefs.edit().putString(key, value).apply();
    }

    public static String GetString(Context context, String key, String defaultValue) {
        if (_playerPrefs == null)
            _playerPrefs = getSharedPreferences(context);

        try {
            // The stored string, or defaultValue when the key is absent, is passed to
            // Converter.DecodeURL. Any exception, including a non-string value under the key,
            // falls back to defaultValue.
            return Converter.DecodeURL(_playerPrefs.getString(key, defaultValue), defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static boolean HasKey(Context context, String key) {
        if (_playerPrefs == null)
            _playerPrefs = getSharedPreferences(context);
        return _playerPrefs.contains(key);
    }

    public static void Remove(Context context, String key) {
        if (_playerPrefs == null)
            _playerPrefs = getSharedPreferences(context);
        _playerPrefs.edit().remove(key).apply();
    }
}
