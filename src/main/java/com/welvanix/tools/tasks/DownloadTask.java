/*
 * Downloads one URL into the app's external files directory on a single worker thread, keeping the
 * CPU awake with a partial wake lock. downloadFile acquires the lock and hands the URL to
 * doInBackground on the executor. doInBackground streams the body in 4096-byte chunks, posts
 * percentage progress to the main thread, and returns either the saved path or a string starting
 * with "Error". A main-looper callback sends that string to the listener and releases the lock.
 * The executor is shut down once doInBackground finishes, so each instance runs one download.
 */
package com.welvanix.tools.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadTask {

  private static final String TAG = "DownloadTask";
  /**
   * Held weakly so the task does not keep an Activity alive; getContext falls back to Unity's
   * current activity's application context.
   */
  private final WeakReference<Context> contextRef;
  private final ExecutorService executorService = Executors.newSingleThreadExecutor();
  private final DownloadListener downloadListener;
  /**
   * Volatile because cancelDownload writes it on the caller's thread while the executor thread
   * reads it.
   */
  private volatile boolean cancelled = false; // Flag to indicate cancellation
  private PowerManager.WakeLock mWakeLock;

  public DownloadTask(Context context, DownloadListener listener) {
    this.contextRef = new WeakReference<>(context);
    this.downloadListener = listener;
  }

  private Context getContext() {
    Context context = contextRef.get();
    if (context == null) {
      if (UnityPlayer.currentActivity != null) {
        context = UnityPlayer.currentActivity.getApplicationContext();
        Log.d(TAG, "Context has been restored from UnityPlayer.currentActivity");
      } else {
        Log.e(TAG, "Context has been lost");
        return null;
      }
    }
    return context;
  }

  public void downloadFile(String url) {
    Context context = getContext();
    // When no context can be found, no wake lock is taken and no listener method is called.
    if (context == null) return; // Early exit if context is lost

    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                               getClass().getName());
    // The timeout frees the lock after ten minutes even if the download is still running.
    mWakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);

    CompletableFuture.supplyAsync(() -> doInBackground(url), executorService)
                     .whenComplete((result, throwable) -> {
                       new Handler(Looper.getMainLooper()).post(() -> {
                         // Failures arrive either as a thrown exception or as an "Error" result
                         // string, including cancellation; both go to onDownloadError.
                         if (throwable != null || result.startsWith("Error")) {
                           downloadListener.onDownloadError(throwable != null ? throwable.getMessage() : result);
                         } else {
                           downloadListener.onDownloadComplete(result);
                         }
                         if (mWakeLock.isHeld()) mWakeLock.release();
                       });
                     });
  }

  public void cancelDownload() {
    cancelled = true;
    if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
  }

  private boolean isCancelled() {
    return cancelled;
  }

  protected String doInBackground(String fileUrl) {
    Context context = getContext();
    if (context == null) return "Error: Context is not available";

    String fileName = fileUrl.substring(fileUrl.lastIndexOf('/') + 1);
    String filePath = context.getExternalFilesDir(null) + "/" + fileName; // <-- change this to directory to download

    try {
      URL url = new URL(fileUrl);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      // Returns -1 when the server sends no length; then no progress is reported.
      int totalSize = connection.getContentLength();
      try (InputStream is = connection.getInputStream(); FileOutputStream fos = new FileOutputStream(filePath)) {

        byte[] buffer = new byte[4096];
        int bytesRead;
        long total = 0;
        int lastReportedProgress = 0;

        while ((bytesRead = is.read(buffer)) != -1) {
          // The check runs after a read and before its write, so the chunk just read is dropped,
          // but earlier bytes stay in the file.
          if (isCancelled()) {
            return "Error: Download cancelled";
          }

          total += bytesRead;
          // Progress can only be computed when the server reports the total size
          if (totalSize > 0) {
            // Calculate progress as a percentage of the total size
            int currentProgress = (int) ((total * 100) / totalSize);
            // Report progress only if it's different from the last reported progress
            if (currentProgress != lastReportedProgress) {
              lastReportedProgress = currentProgress;
              reportProgress(currentProgress);
            }
          }
          fos.write(buffer, 0, bytesRead);
        }
      } finally {
        connection.disconnect();
      }
    } catch (IOException e) {
      Log.e(TAG, "Error during download", e);
      return "Error: Download failed: " + e.getMessage();
    } finally {
      executorService.shutdownNow();
    }

    return filePath;
  }

  private void reportProgress(int progress) {
    Context context = contextRef.get();
    Handler mainHandler = new Handler(Looper.getMainLooper());
    // Progress is posted only while the original context is still reachable.
    if (context != null) {
      mainHandler.post(() -> downloadListener.onDownloadProgress(progress));
    } else {
      Log.e(TAG, "Context is not available to report progress.");
    }
  }

  public interface DownloadListener {
    void onDownloadComplete(String result);

    void onDownloadError(String error);

    void onDownloadProgress(int progress);
  }
}
