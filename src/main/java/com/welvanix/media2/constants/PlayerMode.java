/*
 * Integer codes for where a player's media comes from, compared as plain ints.
 */
package com.welvanix.media2.constants;

public final class PlayerMode
{
    public static final int STREAMING_ASSETS = 0;
    public static final int REMOTE_URL = 1;
    public static final int DOWNLOAD_TO_PERSISTENT_DATA_PATH = 2;
}
