/*
 * Plain holder of track metadata fields, with the cover art kept as a Base64 string.
 */
package com.welvanix.media2.unity;

public class MetadataDTO {

    public String Title;
    public String Artist;
    public String Album;
    public String AlbumArtist;
    public String ReleaseDate;
    public String Genre;
    public String ArtworkBase64;

}
