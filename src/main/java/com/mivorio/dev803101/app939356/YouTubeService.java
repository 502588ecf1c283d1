/*
 * Handles one intent at a time on IntentService's worker thread. It first decides which page to
 * fetch: the given URL, or the next-page link stored for the channel. It then streams that Atom
 * feed through a pull parser and writes each entry as a video row through the content resolver,
 * updating the row if it exists and inserting it otherwise. The next link that fetch() returns is
 * written back per channel, so repeated NEXT_PAGE requests walk the feed one page at a time. A
 * start broadcast and an end broadcast bracket every request. The end one is sent from finally,
 * even when the fetch fails or nothing is fetched.
 */
package com.mivorio.dev803101.app939356;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a channel's YouTube Atom video feed into {@link YouTubeProvider}.
 * <p/>
 * Extras: URL (the feed), CHANNEL_ID, REMOVE_ITEMS_NOT_IN_FEED, NEXT_PAGE. Sends the app-wide
 * broadcasts FEED_STARTING and FEED_PROCESSED (extra URL, category DEFAULT); FEED_PROCESSED also
 * ends a failed fetch. The feed's link rel="next" is kept per channel: NEXT_PAGE fetches it, and
 * with none left nothing is fetched. A first-page fetch with REMOVE_ITEMS_NOT_IN_FEED stores its
 * start time under the channel id in YouTubeRefreshDates, so videos it no longer lists drop out.
 */
public class YouTubeService extends IntentService {

    /**
     * The title tag is accepted only in this namespace, so a title from another namespace inside
     * an entry does not become the video title.
     */
    private static final String ATOM = "http://www.w3.org/2005/Atom";

    public YouTubeService() {
        super("YouTubeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // A request without CHANNEL_ID uses the key "-1", which every such request shares.
        String channelId = Long.toString(intent.getLongExtra("CHANNEL_ID", -1));
        boolean nextPage = intent.getBooleanExtra("NEXT_PAGE", false);
        broadcast("FEED_STARTING", url);
        SharedPreferences nextPages = getSharedPreferences("com.mivorio.dev803101.app939356.YouTubeNextPages", MODE_PRIVATE);
        // With NEXT_PAGE the URL extra is only echoed in the broadcasts; the stored link picks the
        // page, and if none is stored nothing is fetched.
        String pageUrl = nextPage ? nextPages.getString(channelId, null) : url;
        // Taken before fetching, so it comes before every last_update stamp that saveVideo writes
        // during this run.
        String startTime = DateUtils.getCurrentTime();
        try {
            if (pageUrl != null) {
                // a null next link removes the channel's entry
                nextPages.edit().putString(channelId, fetch(pageUrl, channelId)).apply();
                // Only a first page that parsed without an exception records the refresh time; a
                // failed fetch leaves the previous date in place.
                if (!nextPage && intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false))
                    getSharedPreferences("com.mivorio.dev803101.app939356.YouTubeRefreshDates", MODE_PRIVATE)
                            .edit().putString(channelId, startTime).apply();
            }
        } catch (IOException | XmlPullParserException e) {
            // The failure is logged and swallowed, and the stored next link stays as it was
            // because the put above never ran.
            Log.w("YouTubeService", "Feed " + pageUrl + " failed", e);
        } finally {
            broadcast("FEED_PROCESSED", url);
        }
    }

    private void broadcast(String action, String url) {
        Intent intent = new Intent("com.mivorio.dev803101.app939356.intent.action." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("URL", url);
        sendBroadcast(intent);
    }

    // Stores the page's videos and returns its next link, or null.
    private String fetch(String pageUrl, String channelId) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        try (InputStream in = connection.getInputStream()) {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces on, getName() returns local names such as videoId and thumbnail
            // without prefixes, and getNamespace() can tell the Atom title apart.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser detect the encoding from the stream.
            parser.setInput(in, null);
            String next = null;
            ContentValues video = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String name = parser.getName();
                // For text events name is null, but the && stops before name.equals, and the next
                // branch skips every non-start event.
                if (event == XmlPullParser.END_TAG && name.equals("entry")) {
                    // Saves the values gathered since the matching entry start tag, then clears
                    // them so feed-level tags are read as such again.
                    saveVideo(video, channelId);
                    video = null;
                } else if (event != XmlPullParser.START_TAG) {
                    continue;
                } else if (name.equals("entry")) {
                    video = new ContentValues();
                } else if (video == null) {
                    // Outside an entry, only the feed's rel="next" link matters; its href is the
                    // value fetch returns.
                    if (name.equals("link") && "next".equals(parser.getAttributeValue(null, "rel")))
                        next = parser.getAttributeValue(null, "href");
                } else if (name.equals("videoId")) {
                    // nextText() consumes the text up to the end tag, so the loop resumes after
                    // this element.
                    video.put("video_id", parser.nextText());
                } else if (name.equals("title") && ATOM.equals(parser.getNamespace())) {
                    video.put("title", parser.nextText());
                } else if (name.equals("published")) {
                    video.put("pubdate", parser.nextText());
                } else if (name.equals("description")) {
                    video.put("description", parser.nextText());
                } else if (name.equals("thumbnail")) {
                    // If an entry has several thumbnails, the last one's url wins, because put
                    // overwrites the earlier value.
                    video.put("thumb", parser.getAttributeValue(null, "url"));
                }
            }
            return next;
        } finally {
            // Runs after the stream has been closed by try-with-resources, whether parsing
            // finished or threw.
            connection.disconnect();
        }
    }

    // Updates the channel's video with this video_id, or inserts it.
    private void saveVideo(ContentValues video, String channelId) {
        video.put("channel_id", channelId);
        // Renewed every time a feed lists the video, so it can be set against the channel's stored
        // refresh date.
        video.put("last_update", DateUtils.getCurrentTime());
        ContentResolver resolver = getContentResolver();
        // Updates first, keyed on channel and video_id; a count of 0 means the video is new, so it
        // is inserted.
        if (resolver.update(YouTubeContract.VideosContract.CONTENT_URI, video, "channel_id=? AND video_id=?",
                new String[] { channelId, video.getAsString("video_id") }) == 0)
            resolver.insert(YouTubeContract.VideosContract.CONTENT_URI, video);
    }
}
