/*
 * Drives the five channel screens under Robolectric against a local HTTP server on port 8089. The
 * server answers feed queries from the pages map and answers anything without a query with a 16×9
 * PNG. Opening, resuming, pulling or the refresh item start YouTubeService. The test pops that
 * start from the shadow application and runs onHandleIntent itself on the test thread (serve), so
 * a fetch happens exactly where the test calls it. The service's broadcasts and the loader's
 * results reach the screen through the main looper, which the test drains with idle. list also
 * polls, because the loader loads on another thread.
 */
package com.mivorio.dev803101.app939356;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.BottomSwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** The screens' jobs as the app joins them; the screens' feed URLs are served here. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeScreensTest {
    /**
     * A screen's feed URL is F plus its channel name in lower case (one to five, as the last loop
     * of the first test shows). Its query, "channel_id=<name>", is the key into pages.
     */
    private static final String F = "http://127.0.0.1:8089/feeds/videos.xml?channel_id=";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Concurrent because the server's handler thread reads it while the test thread writes it
     * through page().
     */
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB), "png", png);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        // a feed page by its query, else (a thumbnail) the PNG
        server.createContext("/", ex -> {
            String q = ex.getRequestURI().getQuery();
            byte[] body = q == null ? png.toByteArray() : pages.get(q).getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // Every test starts with channel one's first page listing a to d, with a next link to page
        // one-2. Only pullUpAtEndAddsNextPageAndScrollsOn adds that page.
        page("one", "one-2", "a", "b", "c", "d");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    // Feed page channel_id=<query>: videos ids titled "T <id>", a link to page next.
    private void page(String query, String next, String... ids) {
        // The next link is F plus next, so following it sends the query channel_id=<next> that
        // page(next, ...) stores. Thumbnail URLs carry no query, so the handler answers them with
        // the PNG.
        StringBuilder s = new StringBuilder("<feed xmlns='http://www.w3.org/2005/Atom' xmlns:yt='http://www.youtube.com/xml/schemas/2015'"
                + " xmlns:media='http://search.yahoo.com/mrss/'>" + (next == null ? "" : "<link rel='next' href='" + F + next + "'/>"));
        for (String id : ids)
            s.append("<entry><yt:videoId>" + id + "</yt:videoId><title>T " + id + "</title><published>2020</published><media:group>"
                    + "<media:thumbnail url='http://127.0.0.1:8089/t/" + id + "'/><media:description>D</media:description></media:group></entry>");
        // put replaces an earlier page under the same query; the last test shrinks page one this
        // way.
        pages.put("channel_id=" + query, s.append("</feed>").toString());
    }

    private static void idle() {
        // Runs every task already due on the main looper, such as delivered broadcasts and loader
        // results. Delayed tasks wait for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The host's part: the started YouTubeService gets its intent, as Android would hand it.
    private Intent serve() {
        // Pops the oldest recorded start, so each call consumes one start. Tests that only need
        // the URL pop with getNextStartedService and leave that fetch unrun.
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(YouTubeService.class.getName(), i.getComponent().getClassName());
        // Because onHandleIntent runs here, the fetch, its HTTP requests and its broadcasts are
        // done before serve returns. The broadcasts reach receivers only at the next idle.
        Robolectric.buildService(YouTubeService.class, i).create().get().onHandleIntent(i);
        return i;
    }

    // Waits (bounded) for the screen's loader to list n videos.
    private static RecyclerView list(YouTubeActivityBase a, int n) throws InterruptedException {
        // Bounded at 300 rounds of 10 ms, about 3 s. Each round idles the looper so that a
        // finished background load reaches the adapter.
        for (int i = 0; i < 300 && a.recyclerView.getAdapter().getItemCount() != n; i++) {
            Thread.sleep(10);
            idle();
        }
        idle();
        assertEquals(n, a.recyclerView.getAdapter().getItemCount());
        return a.recyclerView;
    }

    // Screen one opened, its first page fetched and listed.
    private ActivityController<Youtube180759> opened() throws InterruptedException {
        // setup drives the activity to resumed, which queues the first fetch. serve runs it, and
        // list waits for the four tiles a to d.
        ActivityController<Youtube180759> c = Robolectric.buildActivity(Youtube180759.class).setup();
        serve();
        list(c.get(), 4);
        return c;
    }

    // A finger drag from y0 to y1 in ten moves.
    private static void drag(View v, int y0, int y1) {
        long t = SystemClock.uptimeMillis();
        // Example for pull (20 to 220): DOWN at y 20, moves at 40, 60, … 220, then UP at 220
        // again, since min(k, 10) caps the last step. Event times are 10 ms apart.
        for (int k = 0; k <= 11; k++)
            v.dispatchTouchEvent(obtain(t, t + k * 10, k == 0 ? ACTION_DOWN : k == 11 ? ACTION_UP : ACTION_MOVE,
                    50, y0 + (y1 - y0) * Math.min(k, 10) / 10, 0));
    }

    // A pull from the top. Robolectric draws no frames, so the spinner's move into place never ends: end it as a frame would.
    private static SwipeRefreshLayout pull(YouTubeActivityBase a) throws Exception {
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe_container);
        drag(swipe, 20, 220);
        // A private field of the support library. Once the layout is refreshing, this listener's
        // onAnimationEnd calls the OnRefreshListener. Without the call below, the screen would
        // never start the pull's fetch.
        Field end = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
        end.setAccessible(true);
        ((Animation.AnimationListener) end.get(swipe)).onAnimationEnd(null);
        return swipe;
    }

    @Test
    public void openScreenListsItsFeedAsTiles() throws Exception {
        Youtube180759 a = Robolectric.buildActivity(Youtube180759.class).setup().get();
        for (int k = 0; k < 300 && a.getSupportLoaderManager().hasRunningLoaders(); k++) {
            Thread.sleep(10);
            idle(); // the empty list loaded; nothing else is queued
        }
        Toolbar bar = a.findViewById(R.id.toolbar);
        assertEquals("Channel One", bar.getTitle());
        MenuItem refresh = bar.getMenu().findItem(R.id.refresh);
        // Opening starts a plain first-page fetch. The default of true makes a missing NEXT_PAGE
        // extra fail the check.
        Intent i = serve();
        assertEquals(F + "one", i.getStringExtra("URL"));
        assertFalse(i.getBooleanExtra("NEXT_PAGE", true));
        // Runs only the first queued task, so progress can be seen expanded before FEED_PROCESSED
        // collapses it.
        shadowOf(Looper.getMainLooper()).runOneTask(); // FEED_STARTING
        assertTrue(refresh.isActionViewExpanded());
        RecyclerView list = list(a, 4);
        assertFalse(refresh.isActionViewExpanded());
        for (int k = 0; k < 4; k++) {
            View tile = list.getChildAt(k);
            assertEquals("T " + "abcd".charAt(k), ((TextView) tile.findViewById(R.id.video_title)).getText().toString());
            // Tiles are 16:9 by integer division; for example, a width of 320 gives a height of
            // 180.
            assertEquals(tile.getWidth() * 9 / 16, tile.getHeight());
        }
        ImageView thumb = list.getChildAt(0).findViewById(R.id.video_thumb);
        // The thumbnail loads over HTTP off the main thread. A width of 16 proves the server's PNG
        // was decoded and set.
        for (int k = 0; k < 300 && thumb.getDrawable() == null; k++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(16, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());

        // the other screens: each its own title and feed
        String[] names = { "Two", "Three", "Four", "Five" };
        int k = 0;
        // Each screen's setup starts one fetch. These are popped in order but never served.
        for (Class<? extends YouTubeActivityBase> type : List.of(Youtube180760.class, Youtube180761.class, Youtube180762.class, Youtube180763.class)) {
            YouTubeActivityBase s = Robolectric.buildActivity(type).setup().get();
            assertEquals("Channel " + names[k], ((Toolbar) s.findViewById(R.id.toolbar)).getTitle());
            assertEquals(F + names[k++].toLowerCase(Locale.ROOT), shadowOf(app).getNextStartedService().getStringExtra("URL"));
        }
    }

    @Test
    public void resumeFetchesOnlyFiveMinutesAfterLastUpdate() throws Exception {
        ActivityController<Youtube180759> c = opened();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // No fetch at 4 minutes and one at 6 shows that resume fetches only once the last update
        // is more than five minutes old.
        for (int minutes : new int[] { 4, 6 }) {
            ContentValues v = new ContentValues();
            // A UTC stamp with milliseconds. The update has no selection, so it sets every channel
            // row.
            v.put("last_update", format.format(new Date(System.currentTimeMillis() - minutes * 60000L)));
            app.getContentResolver().update(YouTubeContract.ChannelsContract.CONTENT_URI, v, null, null);
            c.pause().resume();
            Intent i = shadowOf(app).getNextStartedService();
            // getNextStartedService gives null when no start is queued; opened() already consumed
            // its own.
            assertEquals(minutes == 4 ? null : F + "one", i == null ? null : i.getStringExtra("URL"));
        }
    }

    @Test
    public void pullFromTopForcesRefreshWithIndicator() throws Exception {
        Youtube180759 a = opened().get();
        // opened() has just fetched, so the five-minute rule alone would start nothing. This fetch
        // is forced by the pull.
        SwipeRefreshLayout swipe = pull(a);
        assertTrue(swipe.isRefreshing());
        Intent i = serve();
        assertEquals(F + "one", i.getStringExtra("URL"));
        assertFalse(i.getBooleanExtra("NEXT_PAGE", true));
        idle();
        // idle delivers FEED_PROCESSED, which stops the spinner.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void refreshMenuItemForcesRefreshShowingProgress() throws Exception {
        Toolbar bar = opened().get().findViewById(R.id.toolbar);
        MenuItem refresh = bar.getMenu().findItem(R.id.refresh);
        // As with the pull, the last update is fresh, so the fetch below is forced by the menu
        // item.
        assertTrue(bar.getMenu().performIdentifierAction(R.id.refresh, 0));
        assertTrue(refresh.isActionViewExpanded()); // at once (collapseActionView), then kept by FEED_STARTING
        assertEquals(F + "one", serve().getStringExtra("URL"));
        idle();
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void pullUpAtEndAddsNextPageAndScrollsOn() throws Exception {
        // Sixty more tiles give the list room to scroll on past the first four.
        String[] more = new String[60];
        for (int k = 0; k < 60; k++)
            more[k] = "n" + k;
        page("one-2", null, more);
        Youtube180759 a = opened().get();
        BottomSwipeRefreshLayout bottom = a.findViewById(R.id.bottom_swipe_container);
        // An upward drag from 300 to 100 on the outer layout, with all four tiles showing, pulls
        // the bottom layout.
        drag(a.findViewById(R.id.swipe_container), 300, 100);
        assertTrue(bottom.refreshing);
        Intent i = serve();
        assertEquals(F + "one", i.getStringExtra("URL"));
        // The service gets the channel URL with NEXT_PAGE true, not page one-2's URL. Yet the list
        // grows, so the service finds the next page itself.
        assertTrue(i.getBooleanExtra("NEXT_PAGE", false));
        // 4 tiles from page one plus 60 from one-2.
        RecyclerView list = list(a, 64);
        assertTrue(bottom.refreshing);
        // The bottom indicator outlasts the load and clears within 350 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertFalse(bottom.refreshing);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(64, list.computeVerticalScrollOffset()); // 64dp at mdpi
    }

    @Test
    public void tapOnTileOpensItsVideo() throws Exception {
        Youtube180759 a = opened().get();
        a.recyclerView.getChildAt(1).performClick();
        Intent v = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, v.getAction());
        assertEquals("https://www.youtube.com/watch?v=b", v.getDataString());
    }

    @Test
    public void pauseStopsAllAndResumeRefreshesOwnFeed() throws Exception {
        ActivityController<Youtube180759> c = opened();
        SwipeRefreshLayout swipe = pull(c.get());
        // The pull's start is popped but not served, so the pause cuts that fetch off.
        shadowOf(app).getNextStartedService(); // the pull's fetch, cut off by the pause
        // Screen one holds two receivers while resumed.
        assertEquals(2, shadowOf(app).getRegisteredReceivers().size());
        c.pause();
        assertEquals(0, shadowOf(app).getRegisteredReceivers().size());
        assertFalse(swipe.isRefreshing());
        assertEquals(YouTubeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // another screen opened and left; back on screen one, its cut-off fetch is due, on its own feed
        Robolectric.buildActivity(Youtube180760.class).setup().pause();
        assertEquals(F + "two", shadowOf(app).getNextStartedService().getStringExtra("URL"));
        c.resume();
        List<String> actions = new ArrayList<>();
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            actions.add(w.intentFilter.getAction(0).replace("com.mivorio.dev803101.app939356.intent.action.", ""));
        // The list comparison also checks the order, FEED_STARTING before FEED_PROCESSED.
        assertEquals(List.of("FEED_STARTING", "FEED_PROCESSED"), actions);
        // Replaced just before serve, so the refresh finds only a and b and no next link.
        page("one", null, "a", "b");
        assertEquals(F + "one", serve().getStringExtra("URL"));
        idle();
        // c and d, which the first page no longer lists, are gone from a newly opened screen one
        list(Robolectric.buildActivity(Youtube180759.class).setup().get(), 2);
    }
}
