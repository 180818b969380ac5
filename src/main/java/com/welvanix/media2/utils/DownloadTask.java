/*
 * Downloads a single file over HTTP on a background thread into the app's external files
 * directory, reporting percentage progress to the given UnityListener as bytes arrive. The Future
 * resolves to the first URL on success, to a message string on an HTTP error or exception, or to
 * null when the worker thread is interrupted mid-transfer. Only sUrls[0] is used; any further URLs
 * are ignored.
 */
package com.welvanix.media2.utils;

import com.welvanix.media2.unity.UnityListener;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DownloadTask {
    private static final String TAG = "DownloadTask";
    /**
     * The {0} placeholder is replaced with the current activity's package name by getDownloadPath.
     */
    private static final String DOWNLOAD_PATH = "/storage/emulated/0/Android/data/{0}/files/";

    private final UnityListener listener;

    private String getDownloadPath() {
        return DOWNLOAD_PATH.replace("{0}", UnityPlayer.currentActivity.getPackageName());
    }

    public DownloadTask(UnityListener listener) {
        this.listener = listener;
    }

    public Future<String> download(final String... sUrls) {
        Callable<String> callable = () -> {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                // An empty argument array fails here, and the catch block turns that failure into
                // the returned message string.
                URL url = new URL(sUrls[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // Expect HTTP 200 OK; otherwise, signal an error
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // Set up input/output streams and determine file length
                int fileLength = connection.getContentLength();

                input = connection.getInputStream();
                String filename = sUrls[0].substring(sUrls[0].lastIndexOf('/') + 1);
                output = Files.newOutputStream(Paths.get(getDownloadPath() + filename));

                byte[] data = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // Return null if the task is cancelled
                    if (Thread.currentThread().isInterrupted()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    output.write(data, 0, count);

                    // Publish download progress, when the server gave the length
                    if (fileLength > 0) {
                        // Percentage uses long arithmetic, so 2048 of 8192 bytes gives 25; the
                        // branch is skipped when the server sends no length (-1).
                        this.listener.updateDownloadProgress(filename, (int) (total * 100 / fileLength));
                    }
                }
            } catch (Exception e) {
                return e.toString();
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }
            return sUrls[0];
        };

        // Create a single-threaded ExecutorService and submit the download task
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Future<String> future = executorService.submit(callable);

        // Accept no further tasks; the worker thread ends once the download task completes
        executorService.shutdown();

        return future;
    }
}
