/*
 * Checks DownloadTask against a local FileServer: a complete download into the app's external
 * files folder, a 404, and cancellation of a throttled download. The shared listener collects
 * progress percentages and "complete"/"error" results. Each test idles the main looper until the
 * first result arrives.
 */
package com.welvanix.tools.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testhost.UnityHost.idleUntil;

import android.app.Activity;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testhost.FileServer;
import testhost.UnityHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    private Activity activity;
    private FileServer server;
    private final List<Integer> progress = new ArrayList<>();
    private final List<String> results = new ArrayList<>();
    private final byte[] body = new byte[40000];

    /**
     * Completion must be delivered on the main looper's thread. Errors and progress are only
     * recorded.
     */
    private final DownloadTask.DownloadListener listener = new DownloadTask.DownloadListener() {
        @Override
        public void onDownloadComplete(String result) {
            assertTrue(Looper.getMainLooper().isCurrentThread());
            results.add("complete " + result);
        }

        @Override
        public void onDownloadError(String error) {
            results.add("error " + error);
        }

        @Override
        public void onDownloadProgress(int percent) {
            progress.add(percent);
        }
    };

    @Before
    public void setUp() throws Exception {
        activity = UnityHost.start();
        server = new FileServer();
        // The body is filled with a repeating (i * 7) byte pattern, so a misordered or dropped
        // chunk changes the saved file.
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 7);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void downloadsIntoTheExternalFilesFolderReportingProgress() throws Exception {
        String url = server.put("/files/data.bin", body);
        // Cancelling a task that never started must not disturb a later task.
        new DownloadTask(activity, listener).cancelDownload();
        DownloadTask task = new DownloadTask(activity, listener);
        task.downloadFile(url);
        assertTrue(idleUntil(() -> !results.isEmpty(), 10000));
        // Cancelling after completion must leave the finished file in place.
        task.cancelDownload();
        File file = new File(activity.getExternalFilesDir(null), "data.bin");
        // The file is saved under its last URL path segment inside getExternalFilesDir(null), and
        // that path is the completion result.
        assertEquals("complete " + file.getPath(), results.get(0));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // 40000 bytes arrive in 4096-byte chunks. Reported percentages must rise strictly and end
        // at 100.
        for (int i = 1; i < progress.size(); i++) assertTrue(progress.get(i) > progress.get(i - 1));
    }

    @Test
    public void aMissingFileIsAnError() {
        // Renaming the served path makes the server answer 404, reported as an error starting with
        // "Error: Download failed".
        new DownloadTask(activity, listener).downloadFile(server.put("/files/x.bin", body).replace("x.bin", "gone.bin"));
        assertTrue(idleUntil(() -> !results.isEmpty(), 10000));
        assertTrue(results.get(0), results.get(0).startsWith("error Error: Download failed"));
    }

    @Test
    public void cancellingEndsASlowDownload() {
        // With a 50 ms pause after each 4 KiB, the ten chunks take about half a second, leaving
        // time to cancel after the first progress report.
        server.chunkDelayMs = 50;
        DownloadTask task = new DownloadTask(activity, listener);
        task.downloadFile(server.put("/files/slow.bin", body));
        assertTrue(idleUntil(() -> !progress.isEmpty(), 10000));
        task.cancelDownload();
        assertTrue(idleUntil(() -> !results.isEmpty(), 10000));
        assertEquals("error Error: Download cancelled", results.get(0));
    }
}
