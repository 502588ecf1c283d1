/*
 * Shows one YouTube feed, whose address is in a string resource, as a grid list of 16:9 items by
 * supplying the settings and hooks that YouTubeActivityBase asks for. onCreate finds a top and a
 * bottom swipe layout: a top pull calls forceRefresh and a bottom pull calls refreshFeed(true,
 * true). The feed hooks then drive the indicators. onFeedStarted turns the top one on.
 * onFeedStopped turns it off and, when the bottom one is refreshing, hides that one after a delay
 * and scrolls the list on. The binding helper and reachability checker are static, so all
 * instances of this class share them.
 */
package com.mivorio.dev803101.app939356;

import android.os.Bundle;
import android.support.v4.widget.BottomSwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Youtube180760 extends YouTubeActivityBase {

    /**
     * Static, so one checker serves every instance of this class, and isParentReachable asks it
     * about the "material" key on each call.
     */
    private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();
    /**
     * Static and created on the first call to getItemBindingUtils, so every later call from any
     * instance of this class returns that same object.
     */
    private static DefaultItemBindingUtils itemBindingUtils;
    /**
     * Both indicator fields are set only in onCreate and stay null if the layout lacks the
     * matching id, which is why every use checks for null first.
     */
    private SwipeRefreshLayout swipeRefresh;
    private BottomSwipeRefreshLayout bottomSwipeRefresh;

    @Override
    protected final String getFeedUrl() {
        // The feed address comes from a string resource, so pointing this screen at another feed
        // needs no code change.
        return getString(R.string.Youtube180760_youtube_feed_url);
    }

    @Override
    protected final void onFeedStopped() {
        // The top indicator is turned off for every stopped load, whichever gesture started it.
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        // The delayed hide and scroll run only when the bottom layout exists, is refreshing
        // and the list exists. Otherwise only the top indicator stops.
        if (bottomSwipeRefresh != null && bottomSwipeRefresh.refreshing && recyclerView != null) {
            // After a short delay, hide the bottom indicator and scroll on by 64dp
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // postDelayed runs this on the list's UI thread 350 ms after the load stops,
                    // so the bottom indicator stays visible briefly. dpToPx turns the 64 dp into
                    // pixels for this activity, so the scroll covers the same visual distance at
                    // any screen density.
                    bottomSwipeRefresh.setRefreshing(false);
                    recyclerView.smoothScrollBy(0, DisplayUtils.dpToPx(Youtube180760.this, 64.0F));
                }
            }, 350);
        }
    }

    @Override
    protected final void onFeedStarted() {
        if (swipeRefresh != null) {
            // Only the top indicator is switched on here, even for a load started by the bottom
            // gesture.
            swipeRefresh.setRefreshing(true);
        }
    }

    /**
     * Fixed grid settings read by the base class: style 0, 4 minimum spans, 180 minimum span size,
     * 0 maximum span size, 4 columns, at most 4 spans in portrait and 5 in landscape, and natural
     * span sizing on.
     */
    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected float getDecorationSize() {
        return 4;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Every item in the list uses the same "16:9" ratio string passed to the adapter.
        return new AspectRatioAdapter(this, "16:9");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes array, the same resource that
        // each of these feed screens reads.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // The first call creates the helper, and later calls reuse it rather than building a new
        // one per activity.
        if (itemBindingUtils == null) {
            itemBindingUtils = new DefaultItemBindingUtils();
        }
        return itemBindingUtils;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Youtube180760_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "YouTube";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The two views are looked up only after super.onCreate returns. If either id is missing,
        // its field stays null and no listener is attached.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Youtube180760_activity_title);

        swipeRefresh = findViewById(R.id.swipe_container);
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A pull at the top forces a full refresh through the base class.
                    forceRefresh();
                }
            });
        }

        bottomSwipeRefresh = findViewById(R.id.bottom_swipe_container);
        if (bottomSwipeRefresh != null) {
            bottomSwipeRefresh.setOnBottomRefreshListener(new BottomSwipeRefreshLayout.OnBottomRefreshListener() {
                @Override
                public void onBottomRefresh() {
                    // A pull at the bottom asks the base class to refresh with both flags true.
                    // When that load stops, onFeedStopped sees this layout refreshing and hides it
                    // after the delay.
                    refreshFeed(true, true);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds this screen's menu items first, then returns the base class's answer on whether the
        // menu is shown.
        this.getMenuInflater().inflate(R.menu.youtube_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        // Uses youtube_main, whose swipe_container and bottom_swipe_container ids are the views
        // onCreate looks up.
        setContentView(R.layout.youtube_main);
    }

}
