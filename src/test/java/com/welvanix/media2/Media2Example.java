package com.welvanix.media2;

import static testhost.UnityHost.createMedia2;
import static testhost.UnityHost.received;
import static testhost.UnityHost.start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The README's example: Unity's part and no more. Reads the playlist JSON file named by the
 * system property "playlist", starts Media2 with playWhenReady true, and prints what Unity
 * received and what the player reports.
 */
@RunWith(RobolectricTestRunner.class)
public class Media2Example {
    @Test
    public void run() throws Exception {
        String playlist = Files.readString(Path.of(System.getProperty("playlist", "example/playlist.json")));
        start();
        Media2 media2 = createMedia2(true, 0, playlist);
        received().forEach(message -> System.out.println("Unity received " + message));
        System.out.println("isPlaying: " + media2.isPlaying());
        System.out.println("getDuration: " + media2.getDuration());
        System.out.println("getCurrentPosition: " + media2.getCurrentPosition());
    }
}
