package com.example.audiochecker;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

public class AudioDeviceChecker {

    /**
     * Returns true at the first wired, Bluetooth, USB-headset or, on API 31+, hearing-aid or BLE
     * output, BLE speakers included. Returns false with no AudioManager or no match.
     */
    public static boolean isHeadphonesConnected(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager == null) {
            return false;
        }

        // 出力デバイスの一覧を取得
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

        for (AudioDeviceInfo device : devices) {
            int type = device.getType();

            // ① 有線ヘッドホン・イヤホン (標準対応)
            if (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                    type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                return true;
            }

            // ② Bluetooth (A2DP / SCO)
            if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||     // 標準BT (音楽)
                    type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {      // 標準BT (通話)

                return true;
            }

            // ③ USB ヘッドセット
            if (type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                return true;
            }

            // ④ Android 12 (S) 以上での追加チェック
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (type == AudioDeviceInfo.TYPE_HEARING_AID ||
                        type == AudioDeviceInfo.TYPE_BLE_HEADSET ||   // BLEヘッドセット
                        type == AudioDeviceInfo.TYPE_BLE_SPEAKER) {     // BLEスピーカー

                    return true;
                }
            }
        }

        return false;
    }
}
