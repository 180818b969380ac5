package com.welvanix.media2.unity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.media.MediaMetadataCompat;
import android.util.Log;

import com.welvanix.media2.service.MediaBrowserService;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.util.Base64;
import java.util.HashMap;
import java.util.Objects;

/**
 * Creates a playlist for the Unity player using track metadata stored in JSON format.
 * This class can retrieve all or individual file details as needed.
 */
public class UnityPlaylist {

    private static final String TAG = UnityPlaylist.class.getSimpleName();

    public int trackSize; // Number of tracks in the playlist
    public int uriPathType; // Used to extract metadata from files
    public String[] mediaMetadataJson; // JSON metadata for media files
    public HashMap<Integer, UnityMetadata> mediaMetadata; // Media metadata mapped to track IDs

    /**
     * Throws NullPointerException when the constructor returned early on a zero track count,
     * because mediaMetadata is then never created.
     */
    public boolean isEmpty() {
        return mediaMetadata.isEmpty();
    }

    /**
     * Gson parses the JSON into a temporary UnityPlaylist, and only its fields are copied. The
     * ready signal is sent only when at least one track was parsed.
     */
    public UnityPlaylist(String jsonPlaylist) {
        // Parse JSON playlist metadata from Unity and assign values
        UnityPlaylist unityPlaylist = new Gson().fromJson(jsonPlaylist, UnityPlaylist.class);
        trackSize = unityPlaylist.trackSize;
        uriPathType = unityPlaylist.uriPathType;
        // Returning here leaves mediaMetadataJson and mediaMetadata null and never signals that
        // metadata is ready. Every accessor except getUri's caller-side check will then throw.
        if (trackSize == 0) {
            Log.e(TAG, "No tracks found in this playlist. Please reinitialize the player.");
            return;
        }
        Log.d(TAG, "Creating a new playlist with " + trackSize + " tracks.");
        mediaMetadataJson = unityPlaylist.mediaMetadataJson;

        // Parse and assign metadata to corresponding tracks
        mediaMetadata = new HashMap<>();
        // Track IDs are the array indices 0 to trackSize - 1. mediaMetadataJson must hold at least
        // trackSize entries, or the loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < trackSize; i++) {
            // An entry that Gson parses to null is not an error here; getMediaMetadata replaces it
            // with default metadata.
            UnityMetadata track = new Gson().fromJson(mediaMetadataJson[i], UnityMetadata.class);
            track = getMediaMetadata(i, track); // Retrieve metadata from file or use provided metadata
            mediaMetadata.put(i, track); // Assign track
        }

        // Signal that all track metadata is ready
        UnityListener.getInstance().setPlaylistMetadataReady();
    }

    /**
     * A null track gets default metadata. A metadataType of 0 reads tags from the file, resolved
     * through uriPathType. Any other type keeps the metadata as given.
     */
    private UnityMetadata getMediaMetadata(int trackId, UnityMetadata track) {
        if (track == null) { // Track metadata does not exist => Use default metadata
            return UnityMetadata.createDefault(UnityPlayer.currentActivity, trackId);
        } else if (track.metadataType == 0) { // Metadata type 0 => Extract metadata from file
            return UnityMetadataRetriever.retrieveMetadata(trackId, uriPathType, track);
        } else {
            return track; // Use provided metadata
        }
    }

    /**
     * Unlike the other getters, an unknown trackId throws NullPointerException here instead of
     * returning null.
     */
    public String getUri(int trackId) {
        return Objects.requireNonNull(mediaMetadata.get(trackId)).uri;
    }

    public void addMediaItem(int trackId, String trackJson) {
        UnityMetadata track = new Gson().fromJson(trackJson, UnityMetadata.class);
        if (track == null)
            Log.e(TAG, "Failed to parse metadata for track " + trackId);
        mediaMetadata.put(trackId, getMediaMetadata(trackId, track));
    }

    /**
     * Remaining IDs are not renumbered. After removing track 1 of 3, the keys are 0 and 2 and
     * getCount returns 2.
     */
    public void removeMediaItem(int trackId) {
        // Remove media item from the playlist
        mediaMetadata.remove(trackId);
    }

    /**
     * requireNonNull throws if a track ID is mapped to a null value.
     */
    public byte[] getArtworkData(int trackId) {
        // Return the artwork byte[] data associated with the given track ID, or null if the track does not exist in the playlist
        if (mediaMetadata.containsKey(trackId))
            return Objects.requireNonNull(mediaMetadata.get(trackId)).getArtworkData();
        return null;
    }

    public String getArtworkDataBase64String(int trackId) {
        // Return the artwork byte[] data as a Base64 encoded string associated with the given track ID, or null if there is no artwork
        byte[] byteArray = getArtworkData(trackId);
        if (byteArray != null)
            return Base64.getEncoder().encodeToString(byteArray);
        return null;
    }

    /**
     * Also returns null when the bytes are not a decodable image, because decodeByteArray yields
     * null then.
     */
    public Bitmap getArtwork(int trackId) {
        // Return the artwork bitmap associated with the given track ID, or null if there is no artwork
        if (mediaMetadata.containsKey(trackId)) {
            byte[] byteArray = getArtworkData(trackId);
            if (byteArray != null)
                return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        }
        return null;
    }

    public String getAlbumTitle(int trackId) {
        if (mediaMetadata.containsKey(trackId))
            return Objects.requireNonNull(mediaMetadata.get(trackId)).albumTitle;
        return null;
    }

    public String getAlbumArtist(int trackId) {
        if (mediaMetadata.containsKey(trackId))
            return Objects.requireNonNull(mediaMetadata.get(trackId)).albumArtist;
        return null;
    }

    public String getTitle(int trackId) {
        if (mediaMetadata.containsKey(trackId))
            return Objects.requireNonNull(mediaMetadata.get(trackId)).title;
        return null;
    }

    public String getArtist(int trackId) {
        if (mediaMetadata.containsKey(trackId))
            return Objects.requireNonNull(mediaMetadata.get(trackId)).artist;
        return null;
    }

    public String getGenre(int trackId) {
        if (mediaMetadata.containsKey(trackId))
            return Objects.requireNonNull(mediaMetadata.get(trackId)).genre;
        return null;
    }

    public String getReleaseDate(int trackId) {
        if (mediaMetadata.containsKey(trackId))
            return Objects.requireNonNull(mediaMetadata.get(trackId)).date;
        return null;
    }

    public void updateNotificationContents(int trackId, long duration) {
        MediaBrowserService.getInstance().setMediaMetadata(getMediaMetadataCompat(trackId, duration));
    }

    /**
     * For an unknown trackId every string and the bitmap are null, and only the duration is set.
     * METADATA_KEY_DURATION is read in milliseconds.
     */
    private MediaMetadataCompat getMediaMetadataCompat(int trackId, long duration) {
        return new MediaMetadataCompat.Builder()
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, getArtwork(trackId))
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, getAlbumTitle(trackId))
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, getAlbumArtist(trackId))
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, getTitle(trackId))
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getArtist(trackId))
                .putString(MediaMetadataCompat.METADATA_KEY_GENRE, getGenre(trackId))
                .putString(MediaMetadataCompat.METADATA_KEY_DATE, getReleaseDate(trackId))
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                .build();
    }

    /**
     * For an unknown trackId all DTO fields stay null. Gson omits null fields by default, so the
     * result is "{}".
     */
    public String getMetadataDTOJsonString(int trackId) {
        MetadataDTO metadataDTO = new MetadataDTO();
        metadataDTO.Album = getAlbumTitle(trackId);
        metadataDTO.AlbumArtist = getAlbumArtist(trackId);
        metadataDTO.Title = getTitle(trackId);
        metadataDTO.Artist = getArtist(trackId);
        metadataDTO.ArtworkBase64 = getArtworkDataBase64String(trackId);
        metadataDTO.Genre = getGenre(trackId);
        metadataDTO.ReleaseDate = getReleaseDate(trackId);

        return new Gson().toJson(metadataDTO);
    }

    /**
     * Counts the tracks currently stored, which can differ from trackSize after removals.
     */
    public int getCount() {
        return mediaMetadata.size();
    }
}
