/*
 * Copies an image file into the shared gallery through MediaStore, then sends a message to a Unity
 * object. saveImage reads the whole source file into memory and builds a MediaStore row named
 * after the file, typed as PNG and placed under DCIM/buremai. It inserts that row and writes the
 * bytes to the returned URI. isAndroid10OrAbove decides whether the row gets a relative path or a
 * full file path. The Unity message is sent whether or not the save succeeded.
 */
package com.example.unityvideoencoder;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

public class GallerySaver {

    public static boolean saveImage(Context context, String srcFilePath, String sendMessageTo, String callbackMethodName) {
        boolean isSuccess = false;
        try {
            // --- 1. 元ファイルをbyte配列に読み込む ---
            File sourceFile = new File(srcFilePath);
            byte[] data;
            try (FileInputStream fis = new FileInputStream(sourceFile)) {
                // The buffer is sized from the file length cast to int. The loop keeps reading
                // because one read may return fewer bytes, and it stops early if the stream ends
                // (-1).
                data = new byte[(int) sourceFile.length()];
                int offset = 0;
                int numRead;
                while (offset < data.length && (numRead = fis.read(data, offset, data.length - offset)) >= 0) {
                    offset += numRead;
                }
            }

            // --- 2. 保存先パス(相対パス)を決定 ---
            String relativePath = "DCIM/buremai";

            // --- 3. MediaStoreに保存先情報を登録するためのContentValuesを設定 ---
            ContentValues values = new ContentValues();

            values.put(MediaStore.Images.Media.DISPLAY_NAME, sourceFile.getName());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png"); // 今回はPNG

            if (isAndroid10OrAbove()) {
                // Android 10 (API 29) 以上: 推奨されている相対パスのみを指定する
                values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
            } else {
                // Android 9 (API 28) 以下: 互換性のためDATAにフルパスを設定する
                File directory = new File(Environment.getExternalStorageDirectory(), relativePath);
                // On API 28 and below, the folder is created before the insert so the full DATA
                // path points at a real directory.
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                File file = new File(directory, sourceFile.getName());
                values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            }

            // --- 4. MediaStore経由で保存先に書き込み ---
            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // A null URI means the insert failed, so nothing is written and isSuccess stays false.
            if (uri != null) {
                try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                    out.write(data);
                }
                isSuccess = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            isSuccess = false;
        }

        // --- 5. Unityに結果を通知 ---
        if (sendMessageTo != null && callbackMethodName != null) {
            // The message carries the source path, not the outcome, so success can only be read
            // from the return value.
            UnityPlayer.UnitySendMessage(sendMessageTo, callbackMethodName, srcFilePath);
        }
        return isSuccess;
    }

    /**
     * Build.VERSION_CODES.Q is API 29, where MediaStore RELATIVE_PATH became available.
     */
    public static boolean isAndroid10OrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
