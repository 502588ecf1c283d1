/*
 * Defines the provider authority and, for each table, its name and the content URI built from the
 * two. The provider's URI matcher uses the same authority and table names, so a change here must
 * be matched there.
 */
package com.mivorio.dev803101.app939356;

import android.net.Uri;

/**
 * The tables of the app's YouTube content provider ({@link YouTubeProvider}).
 * <p/>
 * channels: _id, title, link, last_update.
 * videos: _id, channel_id, video_id, title, description, pubdate, thumb, last_update.
 */
public final class YouTubeContract {

    public static final String AUTHORITY = "com.mivorio.dev803101.app939356.youtube";

    private YouTubeContract() {
    }

    public static final class ChannelsContract {
        public static final String TABLE = "channels";
        /**
         * Appending a row id to this URI gives the single-row form that the provider matches as
         * channels/#.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
    }

    public static final class VideosContract {
        public static final String TABLE = "videos";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
    }
}
