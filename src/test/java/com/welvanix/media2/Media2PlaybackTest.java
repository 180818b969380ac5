package com.welvanix.media2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testhost.UnityHost.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Media2PlaybackTest {
    private static final String TWO_TRACKS = playlist(0, track("One", "A", "music/one.wav"), track("Two", "B", "music/two.wav"));

    @Before
    public void setUp() {
        start();
    }

    @Test
    public void createPreparesAndPlaysTheFirstTrack() {
        Media2 media2 = createMedia2(true, 0, TWO_TRACKS);
        System.out.println(received());
        List<String> messages = messages();
        assertEquals(List.of("ON_INIT_CHANGED_TRUE", "ON_READY", "ON_PREPARED"), messages.subList(0, 3));
        assertTrue(media2.isPlaying());
        assertTrue(messages.contains("ON_IS_PLAYING_CHANGED_TRUE"));
        assertEquals(3f, media2.getDuration(), 0.001f);
    }
}
