/*
 * Runs the shared music-player contract against Main and ColyMediaSessionService. It adds one
 * check that Base64 artwork passed to addMediaItem ends up as raw artwork bytes on the session
 * player's current item.
 */
package com.fennelio.colyandroidmusic;

import static org.junit.Assert.assertArrayEquals;

import android.app.Service;

import androidx.media3.common.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testhost.MusicPlayerContract;
import testhost.UnityMusicPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainTest extends MusicPlayerContract {
    @Override protected Class<?> mainClass() { return Main.class; }

    @Override protected Class<? extends Service> serviceClass() { return ColyMediaSessionService.class; }

    @Test
    public void base64ArtworkBecomesTheItemsArtworkData() throws Exception {
        startPlayer();
        main.addMediaItem(one, "One", "A", "AQID", 0);
        Player player = UnityMusicPlayer.sessionPlayer(ColyMediaSessionService.class);
        // The four Base64 characters are expected to yield exactly these three bytes.
        assertArrayEquals(new byte[] {1, 2, 3}, player.getCurrentMediaItem().mediaMetadata.artworkData);
    }
}
