/*
 * Holds metadata for one track and turns it into an ExoPlayer MediaMetadata, decoding the Base64
 * cover art on first use. createDefault builds fallback metadata from strings in the player
 * preference store and can number each item by its index. The numbering mode lives in a static
 * field, so it is shared by every instance.
 */
package com.welvanix.media2.unity;

import android.content.Context;

import com.welvanix.tools.unity.PlayerPrefs;
import com.google.android.exoplayer2.MediaMetadata;

import java.util.Base64;

@SuppressWarnings("unused")
public class UnityMetadata {
    public String title;
    public String artist;

    public String albumArtist;
    public String albumTitle;

    public String genre;
    public String date;
    public String artworkDataBase64;
    /**
     * Set to 0 by createDefault; no method in this class reads it.
     */
    public int metadataType;
    public String uri;
    public byte[] artworkData;

    public static final int ADD_INDEX_PREFIX = 1;
    public static final int ADD_INDEX_SUFFIX = 2;
    /**
     * Static, and overwritten by every createDefault call, so the most recent call decides how
     * addIndex numbers later items.
     */
    public static int addIndexType;

    /**
     * Once artworkData is set, whether decoded here or assigned by the metadata retriever, it is
     * returned without reading artworkDataBase64 again.
     */
    public byte[] getArtworkData()
    {
        // Decode the Base64 artwork lazily and cache it
        if(artworkData == null)
        {
            if(artworkDataBase64 != null)
            {
                artworkData = Base64.getDecoder().decode(artworkDataBase64);
            }
        }

        return artworkData;
    }

    /**
     * Only the album title, album artist, title, artist, genre and artwork are passed on; date and
     * uri are left out of the ExoPlayer metadata.
     */
    public MediaMetadata getExoPlayerMetadata()
    {
        return new MediaMetadata.Builder()
                .setAlbumTitle(albumTitle)
                .setAlbumArtist(albumArtist)
                .setTitle(title)
                .setArtist(artist)
                .setGenre(genre)
                .setArtworkData(getArtworkData(), MediaMetadata.PICTURE_TYPE_FRONT_COVER)
                .build();
    }

    /**
     * Reads the numbering mode first, so the addIndex calls below use the value stored at the
     * moment of this call.
     */
    public static UnityMetadata createDefault(Context context, int index)
    {
        addIndexType = PlayerPrefs.GetInt(context, "DEFAULT_ADD_INDEX_TYPE", 0);

        String album = PlayerPrefs.GetString(context, "DEFAULT_ALBUM", "Unknown Album");
        String albumArtist = PlayerPrefs.GetString(context, "DEFAULT_ALBUM_ARTIST", "Unknown Album Artist");
        String title = PlayerPrefs.GetString(context, "DEFAULT_TITLE", "Unknown Title");
        String artist = PlayerPrefs.GetString(context, "DEFAULT_ARTIST", "Unknown Artist");

        UnityMetadata data = new UnityMetadata();
        data.metadataType = 0;
        data.uri = "";
        data.albumTitle = addIndex(album, index);
        data.albumArtist = addIndex(albumArtist, index);
        data.title = addIndex(title, index);
        data.artist = addIndex(artist, index);
        data.genre = "";
        data.date = "";
        data.artworkDataBase64 = "";

        return data;
    }

    /**
     * The index is zero-based and shown one-based: index 0 with prefix mode gives "1Unknown
     * Title", and with suffix mode gives "Unknown Title1". Any other mode value returns the string
     * unchanged.
     */
    private static String addIndex(String str, int index)
    {
        if(addIndexType == ADD_INDEX_PREFIX) return (index + 1) + str;
        if(addIndexType == ADD_INDEX_SUFFIX) return str + (index + 1);
        return str;
    }
}
