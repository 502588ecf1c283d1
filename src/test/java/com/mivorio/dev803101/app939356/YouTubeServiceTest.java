/*
 * Tests YouTubeService and YouTubeProvider together under Robolectric. The provider is registered
 * for the contract's authority, and a local HTTP server on a free port serves two linked Atom
 * pages. fetch runs the service's onHandleIntent on the test thread, then reads its broadcasts;
 * videos and refreshDate read back channel 7's stored rows and refresh date. Entry titles embed
 * the server's request count, so the rows show which request last wrote each video.
 */
package com.mivorio.dev803101.app939356;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YouTubeServiceTest {
    private static final Uri VIDEOS = YouTubeContract.VideosContract.CONTENT_URI;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Queries in arrival order. The server thread adds them during the service's fetch, and the
     * test reads them only after fetch returns.
     */
    private final List<String> requests = new ArrayList<>();
    private ContentResolver resolver;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(YouTubeProvider.class, YouTubeContract.AUTHORITY);
        resolver = app.getContentResolver();
        // Port 0 lets the system pick a free port; base is read back from the running server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /feed?page=1 lists a and b and links to page 2; page 2 lists b again (retitled) and c, no next.
        server.createContext("/", ex -> {
            String q = ex.getRequestURI().getQuery();
            // Recorded before feed() builds the body, so requests.size() counts this request. The
            // first request gives titles Ta1 and Tb1; the second gives Tb2 and Tc2.
            requests.add(q);
            byte[] body = (q.endsWith("1") ? feed("<link rel='next' href='" + base + "/feed?page=2'/>", "a", "b")
                    : q.endsWith("2") ? feed("", "b", "c") : "oops").getBytes(StandardCharsets.UTF_8);
            // Any other query gets the non-XML body "oops". For example, "xml" gets it with status
            // 200, and "500" gets it with status 500.
            ex.sendResponseHeaders(q.endsWith("500") ? 500 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String feed(String next, String... ids) {
        StringBuilder s = new StringBuilder("<feed xmlns='http://www.w3.org/2005/Atom' xmlns:yt='http://www.youtube.com/xml/schemas/2015'"
                + " xmlns:media='http://search.yahoo.com/mrss/'>" + next + "<title>Channel</title><published>x</published>");
        for (String id : ids)
            s.append("<entry><yt:videoId>").append(id).append("</yt:videoId><title>T").append(id).append(requests.size())
                    .append("</title><link rel='alternate' href='w'/><published>P").append(id).append("</published><media:group><media:title>M")
                    .append("</media:title><media:thumbnail url='u").append(id).append("'/><media:description>D").append(id)
                    .append("</media:description></media:group></entry>");
        return s.append("</feed>").toString();
    }

    // Runs the service on a feed URL; returns the URL extras of its broadcasts, in order.
    private List<String> fetch(String url, boolean nextPage) {
        Intent intent = new Intent(app, YouTubeService.class).putExtra("URL", url).putExtra("CHANNEL_ID", 7L)
                .putExtra("REMOVE_ITEMS_NOT_IN_FEED", true).putExtra("NEXT_PAGE", nextPage);
        // Cleared first, so only this run's broadcasts are returned.
        shadowOf(app).clearBroadcastIntents();
        Robolectric.buildService(YouTubeService.class, intent).create().get().onHandleIntent(intent);
        List<String> sent = new ArrayList<>();
        for (Intent b : shadowOf(app).getBroadcastIntents()) {
            assertTrue(b.hasCategory(Intent.CATEGORY_DEFAULT));
            sent.add(b.getAction().replace("com.mivorio.dev803101.app939356.intent.action.", "") + " " + b.getStringExtra("URL"));
        }
        return sent;
    }

    private String videos() {
        StringBuilder s = new StringBuilder();
        // Rows are ordered by video_id, so the joined string is stable.
        try (Cursor c = resolver.query(VIDEOS, null, "channel_id=?", new String[] { "7" }, "video_id")) {
            // The provider must set the cursor to watch the videos URI, so that writes reach
            // observers of the list.
            assertEquals(VIDEOS, c.getNotificationUri());
            while (c.moveToNext())
                for (String col : new String[] { "video_id", "title", "pubdate", "thumb", "description" })
                    s.append(c.getString(c.getColumnIndexOrThrow(col))).append(col.equals("description") ? ";" : ",");
        }
        return s.toString();
    }

    private String refreshDate() {
        // Mode 0 is private. The key is the channel id as text, and the value is null until a
        // first-page fetch succeeds.
        return app.getSharedPreferences("com.mivorio.dev803101.app939356.YouTubeRefreshDates", 0).getString("7", null);
    }

    @Test
    public void channelInsertKeepsItsIdAndWritesNotify() {
        ContentValues values = new ContentValues();
        values.put("link", "L");
        Uri first = resolver.insert(YouTubeContract.ChannelsContract.CONTENT_URI, values);
        values.put("link", "M");
        Uri other = resolver.insert(YouTubeContract.ChannelsContract.CONTENT_URI, values);
        values.put("link", "L");
        // Inserting a link that is already stored returns the first row's URI instead of adding a
        // row.
        assertEquals(first, resolver.insert(YouTubeContract.ChannelsContract.CONTENT_URI, values));
        assertNotEquals(first, other);

        values.clear();
        values.put("last_update", "now");
        assertEquals(1, resolver.update(YouTubeContract.ChannelsContract.CONTENT_URI, values, "_id=?",
                new String[] { Long.toString(ContentUris.parseId(first)) }));
        try (Cursor c = resolver.query(first, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("L", c.getString(c.getColumnIndexOrThrow("link")));
            assertEquals("now", c.getString(c.getColumnIndexOrThrow("last_update")));
            assertEquals(1, c.getCount());
        }
        // Three inserts, the duplicate included, plus one update give four notifications.
        assertEquals(4, shadowOf(resolver).getNotifiedUris().size());
    }

    @Test
    public void fetchStoresVideosFollowsNextPageUntilNoneLeft() throws Exception {
        String url = base + "/feed?page=1";
        assertEquals(List.of("FEED_STARTING " + url, "FEED_PROCESSED " + url), fetch(url, false));
        assertEquals("a,Ta1,Pa,ua,Da;b,Tb1,Pb,ub,Db;", videos());
        String date = refreshDate();
        assertNotNull(date);

        // the next page: b updated in place, c added; a next-page fetch leaves the refresh date
        assertEquals(List.of("FEED_STARTING " + url, "FEED_PROCESSED " + url), fetch(url, true));
        // The second fetch asked only for page 2. The next link from page 1 was kept from the
        // first fetch, and page 1 was not fetched again.
        assertEquals(List.of("page=1", "page=2"), requests);
        assertEquals("a,Ta1,Pa,ua,Da;b,Tb2,Pb,ub,Db;c,Tc2,Pc,uc,Dc;", videos());
        assertEquals(date, refreshDate());
        // All three rows have last_update at or after the refresh date: a from the first fetch, b
        // and c from the second.
        try (Cursor c = resolver.query(VIDEOS, null, "channel_id=? AND last_update>=?", new String[] { "7", date }, null)) {
            assertEquals(3, c.getCount());
        }

        // no next page left: nothing fetched, the end still broadcast
        assertEquals(List.of("FEED_STARTING " + url, "FEED_PROCESSED " + url), fetch(url, true));
        // The count stays at 2, so no request was made.
        assertEquals(2, requests.size());

        // a first-page refresh stamps a newer refresh date, so c (not listed) drops out of the list
        Thread.sleep(2);
        fetch(url, false);
        assertTrue(refreshDate().compareTo(date) > 0);
        try (Cursor c = resolver.query(VIDEOS, null, "channel_id=? AND last_update>=?", new String[] { "7", refreshDate() }, null)) {
            // Only a and b are stamped again by this page-1 fetch, so c falls below the new date.
            assertEquals(2, c.getCount());
        }
    }

    @Test
    public void failedFetchStillEnds() throws Exception {
        int closed;
        // Binding and then closing a port gives one that nothing listens on, so the connection is
        // refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // Covers an HTTP 500, a 200 whose body is not XML, and a refused connection.
        for (String url : new String[] { base + "/feed?500", base + "/feed?xml", "http://127.0.0.1:" + closed + "/feed" })
            assertEquals(List.of("FEED_STARTING " + url, "FEED_PROCESSED " + url), fetch(url, false));
        // Failed fetches store no refresh date and no rows.
        assertNull(refreshDate());
        assertEquals("", videos());
    }
}
