/*
 * Runs the shared music-player contract against this package's Main and ColyMediaSessionService,
 * and adds a check that an artwork file path turns into the current item's artwork URI on the
 * session's player.
 */
package com.zennovel.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testhost.UnityHost.idleUntil;

import android.app.Service;
import android.net.Uri;

import androidx.media3.common.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testhost.MusicPlayerContract;
import testhost.UnityMusicPlayer;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainTest extends MusicPlayerContract {
    @Override protected Class<?> mainClass() { return Main.class; }

    @Override protected Class<? extends Service> serviceClass() { return ColyMediaSessionService.class; }

    @Test
    public void anArtworkFileBecomesTheCurrentItemsArtworkUri() throws Exception {
        String artwork = new File(Uri.parse(file("cover.png", new byte[] {1, 2, 3})).getPath()).getPath();
        startPlayer();
        main.addMediaItem(one, "One", "A", artwork, 0);
        Player player = UnityMusicPlayer.sessionPlayer(ColyMediaSessionService.class);
        // The artwork URI may appear after the item is added, so the test waits before comparing
        // it with the file URI of that path.
        assertTrue(idleUntil(() -> player.getCurrentMediaItem().mediaMetadata.artworkUri != null, 5000));
        assertEquals(Uri.fromFile(new File(artwork)), player.getCurrentMediaItem().mediaMetadata.artworkUri);
    }
}
