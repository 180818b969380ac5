/*
 * Fills a UnityMetadata from the tags of a media file through Android's MediaMetadataRetriever.
 * The source is either a file in the app's assets or a remote url. An unknown source type returns
 * the input unchanged, and any exception during retrieval returns a fresh default built by
 * UnityMetadata.createDefault from the id.
 */
package com.welvanix.media2.unity;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class UnityMetadataRetriever {

    /**
     * Path types accepted by retrieveMetadata: 0 means a file in the app's assets, 1 means a
     * remote url.
     */
    private static final int STREAMING_ASSETS = 0;
    private static final int REMOTE_URL = 1;

    private static final String TAG = "UnityMetadataRetriever";

    /**
     * On an exception, the passed-in metadata, including its uri, is discarded and a new default
     * object is returned. The id serves both as the log label and as the index for numbering the
     * default titles.
     */
    public static UnityMetadata retrieveMetadata(int id, int type, UnityMetadata metadata) {
        if (type != STREAMING_ASSETS && type != REMOTE_URL) {
            Log.e(TAG, "Invalid path type for ID: " + id);
            return metadata;
        }

        // try-with-resources releases the retriever whether extraction succeeds or throws.
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            setDataSource(retriever, type, metadata.uri);
            return extractMetadata(retriever, metadata);
        } catch (Exception e) {
            Log.e(TAG, "Error retrieving metadata: ", e);
            return UnityMetadata.createDefault(UnityPlayer.currentActivity, id);
        }
    }

    /**
     * Assets are opened as a file descriptor with an offset and a length, because an asset can sit
     * inside the app package rather than as a separate file.
     */
    private static void setDataSource(MediaMetadataRetriever retriever, int type, String uri)
            throws IOException {
        if (type == STREAMING_ASSETS) {
            try(AssetFileDescriptor afd = UnityPlayer.currentActivity.getAssets().openFd(uri)) {
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
        } else {
            // Two fixed header pairs are sent with every remote request.
            Map<String, String> headers = new HashMap<>();
            headers.put("key1", "value1");
            headers.put("key2", "value2");

            // Errors here are logged and not rethrown, so retrieveMetadata goes on to extraction
            // without falling back to defaults at this step.
            try {
                retriever.setDataSource(uri, headers);
            } catch (Exception e) {
                Log.e(TAG, "Error setting data source: ", e);
            }
        }
    }

    /**
     * Overwrites the six text fields with the extracted tags, and a tag the file lacks comes back
     * as null. Artwork is replaced only when an embedded picture exists; otherwise the existing
     * artworkData is kept.
     */
    private static UnityMetadata extractMetadata(MediaMetadataRetriever retriever,
                                                 UnityMetadata metadata) {
        metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.albumTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.albumArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        metadata.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        metadata.date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);

        byte[] artData = retriever.getEmbeddedPicture();
        if (artData != null) {
            metadata.artworkData = artData;
        }

        return metadata;
    }

}
