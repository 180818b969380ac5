/*
 * Covers Media2 state that outlives a single player, and the playlist content itself. This
 * includes repeat and shuffle changes reported to Unity, settings carried into a player built by a
 * later prepare, and neighbour checks. It also includes adding and removing tracks and the
 * metadata JSON that retrieveMetadata returns. Players are built with playWhenReady false, so
 * nothing starts playing on its own.
 */
package com.welvanix.media2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testhost.UnityHost.*;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;
import com.welvanix.tools.unity.PlayerPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Media2 settings kept in PlayerPrefs, playlist editing and track metadata. */
@RunWith(RobolectricTestRunner.class)
public class Media2PlaylistTest {
    private static final String TWO_TRACKS = Media2PlaybackTest.TWO_TRACKS;

    @Before
    public void setUp() {
        start();
    }

    @Test
    public void repeatAndShuffleChangesAreSentToUnity() {
        Media2 media2 = createMedia2(false, 0, TWO_TRACKS);
        media2.setRepeatMode(0);
        media2.setRepeatMode(2);
        media2.setShuffleModeEnabled(true);
        // The shuffle order is a permutation, so it is sorted before the compare; the clone means
        // the sort cannot alter an array Media2 may still hold.
        int[] order = media2.getShuffleOrder().clone();
        Arrays.sort(order);
        assertEquals("[0, 1]", Arrays.toString(order));
        media2.setShuffleModeEnabled(false);
        // The last three messages show the repeat change to 2, then shuffle going on and off as 1
        // and 0.
        assertEquals(List.of("ON_REPEAT_MODE_CHANGED_2", "ON_SHUFFLE_MODE_CHANGED_1", "ON_SHUFFLE_MODE_CHANGED_0"),
                messages().subList(messages().size() - 3, messages().size()));
        // With shuffle off the order is the plain index order, checked unsorted.
        assertEquals("[0, 1]", Arrays.toString(media2.getShuffleOrder()));
    }

    @Test
    public void settingsAreKeptForAPlayerBuiltLater() {
        Media2 media2 = createMedia2(false, 0, TWO_TRACKS);
        media2.setVolume(0.5f);
        media2.setRepeatMode(1);
        media2.setShuffleModeEnabled(true);
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer created from here on, so the one built by the later prepare
        // is the last in the list.
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(player));
        media2.prepare(0, false, playlist(0, track("Three", "C", "music/one.wav")));
        idle(500);
        assertEquals(0.5f, media2.getVolume(), 0f);
        assertEquals(1, media2.getRepeatMode());
        assertTrue(media2.getShuffleModeEnabled());
        MediaPlayer built = players.get(players.size() - 1);
        // The stored volume and repeat mode 1 reach the new MediaPlayer as its left volume and its
        // looping flag.
        assertEquals(0.5f, shadowOf(built).getLeftVolume(), 0f);
        assertTrue(built.isLooping());
    }

    @Test
    public void neighboursFollowTheIndexAndRepeatAll() {
        Media2 media2 = createMedia2(false, 0, TWO_TRACKS);
        assertTrue(media2.hasNextMediaItem());
        assertFalse(media2.hasPreviousMediaItem());
        media2.playWithIndex(1);
        idle(500);
        assertFalse(media2.hasNextMediaItem());
        assertTrue(media2.hasPreviousMediaItem());
        media2.setRepeatMode(2);
        assertTrue(media2.hasNextMediaItem());
    }

    @Test
    public void addedTracksAreInThePlaylistAndRemovedOnesAreNot() {
        Media2 media2 = createMedia2(false, 0, TWO_TRACKS);
        // The JSON keys title, artist, albumTitle, albumArtist, genre, date and artworkDataBase64
        // come back under Title, Artist, Album, AlbumArtist, Genre, ReleaseDate and ArtworkBase64.
        media2.addMediaItem(2, "{\"title\":\"Three\",\"artist\":\"C\",\"albumTitle\":\"Album\",\"albumArtist\":\"D\","
                + "\"genre\":\"Jazz\",\"date\":\"2020\",\"artworkDataBase64\":\"AQID\",\"uri\":\"music/two.wav\",\"metadataType\":1}");
        JsonObject dto = JsonParser.parseString(media2.retrieveMetadata(2)).getAsJsonObject();
        assertEquals("Three", dto.get("Title").getAsString());
        assertEquals("C", dto.get("Artist").getAsString());
        assertEquals("Album", dto.get("Album").getAsString());
        assertEquals("D", dto.get("AlbumArtist").getAsString());
        assertEquals("Jazz", dto.get("Genre").getAsString());
        assertEquals("2020", dto.get("ReleaseDate").getAsString());
        assertEquals("AQID", dto.get("ArtworkBase64").getAsString());
        media2.removeMediaItem(2);
        // A removed index yields an empty JSON object, not null.
        assertEquals("{}", media2.retrieveMetadata(2));
    }

    @Test
    public void tagsAreReadFromTheFileOrDefaultNamesAreGiven() throws Exception {
        // Keys the data source for an asset file descriptor by its offset. The tags registered
        // below then match the source built again when the same asset is read.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = UnityPlayer.currentActivity.getAssets().openFd("music/two.wav")) {
            DataSource file = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
            ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
        }
        PlayerPrefs.SetInt(UnityPlayer.currentActivity, "DEFAULT_ADD_INDEX_TYPE", 2);
        String untagged = "{\"title\":\"One\",\"uri\":\"music/missing.wav\",\"metadataType\":0}";
        String tagged = "{\"uri\":\"music/two.wav\",\"metadataType\":0}";
        // Appends a null fourth track by editing the generated JSON, and raises trackSize from 3
        // to 4 to match.
        String json = playlist(0, track("Zero", "Z", "music/one.wav"), untagged, tagged)
                .replace("]}", ",null]}").replace("\"trackSize\":3", "\"trackSize\":4");
        Media2 media2 = createMedia2(false, 0, json);
        JsonObject failed = JsonParser.parseString(media2.retrieveMetadata(1)).getAsJsonObject();
        // With metadataType 0, the tags of a missing file cannot be read, so the JSON title is
        // replaced by a default name. Its number is the index plus one, so index 1 gives Unknown
        // Title2.
        assertEquals("Unknown Title2", failed.get("Title").getAsString());
        assertEquals("Unknown Artist2", failed.get("Artist").getAsString());
        JsonObject read = JsonParser.parseString(media2.retrieveMetadata(2)).getAsJsonObject();
        assertEquals("Tagged", read.get("Title").getAsString());
        assertEquals("Tag Artist", read.get("Artist").getAsString());
        JsonObject none = JsonParser.parseString(media2.retrieveMetadata(3)).getAsJsonObject();
        // A null entry also gets defaults, again numbered index plus one, so index 3 gives Unknown
        // Album4.
        assertEquals("Unknown Album4", none.get("Album").getAsString());
    }
}
