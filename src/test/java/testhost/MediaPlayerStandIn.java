package testhost;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device's MediaPlayer. Robolectric's has media info only once a data source is set, so its
 * getDuration throws before that; a device's answers 0 there (and logs the wrong state). Every
 * other call is Robolectric's.
 */
@Implements(MediaPlayer.class)
public class MediaPlayerStandIn extends ShadowMediaPlayer {
    @Implementation
    protected int getDuration() {
        return getDataSource() == null ? 0 : super.getDuration();
    }
}
