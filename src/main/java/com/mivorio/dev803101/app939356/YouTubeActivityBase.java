/*
 * Base screen for one video feed: it keeps a channel row for the feed in a content provider,
 * decides whether the feed needs fetching, starts YouTubeService to fetch it, and shows that
 * channel's video rows through a CursorLoader. A fetch runs only when it is forced or when the
 * channel's last_update is missing, unparsable or older than five minutes. While a fetch is in
 * flight, responseReceiver is non-null, and refreshFeed ignores new requests. Broadcasts from the
 * service drive the refresh menu item through startRefreshing and stopRefreshing. onPause tears
 * down both receivers and stops the service, and onResume re-registers and re-checks. Subclasses
 * supply the feed URL and the start/stop hooks.
 */
package com.mivorio.dev803101.app939356;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks
{
	// This screen's feed URL, set in onCreate; both receivers compare broadcast URLs against it.
	private String feedUrl = null;
    /**
     * Stays -1 until refreshFeed reads the channel row back; onCreateLoader filters videos by this
     * value.
     */
    private long channelId = -1;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh starts before the options menu exists; onCreateOptionsMenu replays it.
     */
    private boolean refreshPending;
    /**
     * Doubles as the in-flight flag: refreshFeed does nothing while it is non-null.
     */
    private YouTubeResponseReceiver responseReceiver;
    private YouTubeStartReceiver startReceiver;

    /**
     * -1 means unresolved; onCreate asks ThemeHelper only in that case.
     */
    int themeResId = -1;

    /**
     * The null check lets onCreate and onResume both call this without registering twice; onPause
     * clears the field.
     */
    private void registerStartReceiver()
    {
        if (startReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev803101.app939356.intent.action.FEED_STARTING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new YouTubeStartReceiver();
            registerReceiver(startReceiver, filter);
        }
    }

    protected abstract String getFeedUrl();

	public final void refreshFeed(boolean force, boolean nextPage)
	{
        // if a receiver is not registered, a feed is not being requested
        if (responseReceiver == null && feedUrl != null && !feedUrl.equals(""))
        {
            // Stays false when the inserted channel cannot be read back, so no fetch starts and
            // channelId keeps its previous value.
            boolean parseFeed = false;

            // insert a channel record and query it
            ContentResolver contentResolver = getContentResolver();
            ContentValues values = new ContentValues();
            values.put("title", feedUrl);
            values.put("link", feedUrl);
            Uri channelUri = contentResolver.insert(YouTubeContract.ChannelsContract.CONTENT_URI, values);
            String currentTime = DateUtils.getCurrentTime();
            Cursor cursor = contentResolver.query(channelUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst())
            {
                channelId = ContentUris.parseId(channelUri);

                // Staleness example: last_update 10:00 gives a due date of 10:05. At 10:04 compare
                // is positive and no fetch runs; at 10:06 it is negative and a fetch runs.
                if (force)
                    parseFeed = true;
                else
                {
                    String lastUpdate = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
                    if (lastUpdate == null || lastUpdate.equals(""))
                        parseFeed = true;
                    else
                    {
                        Date lastUpdateDate = DateUtils.parseTime(lastUpdate);
                        if (lastUpdateDate == null)
                            parseFeed = true;
                        else
                        {
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(lastUpdateDate);
                            cal.add(Calendar.MINUTE, 5);
                            Date dueDate = cal.getTime();
                            Date currentDate = DateUtils.parseTime(currentTime);
                            // Starting at -1 means a current time that cannot be parsed also
                            // counts as due.
                            int compare = -1;
                            if (dueDate != null && currentDate != null)
                                compare = dueDate.compareTo(currentDate);
                            // if due date is before current date, refresh is due
                            if (compare < 0)
                                parseFeed = true;
                        }
                    }
                }

                cursor.close();
            }

            if (parseFeed)
            {
                // Only automatic refreshes notify the subclass hook; forced ones skip it.
                if (!force)
                    onFeedStarted();

                // receive broadcasts from the parsing service
                IntentFilter filter = new IntentFilter("com.mivorio.dev803101.app939356.intent.action.FEED_PROCESSED");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                responseReceiver = new YouTubeResponseReceiver();
                // Registered before the service starts so the FEED_PROCESSED broadcast cannot
                // arrive unheard.
                registerReceiver(responseReceiver, filter);

                // set the last_update field to an empty string
                values = new ContentValues();
                // Blanking the field means that if the fetch is interrupted, for instance by
                // onPause stopping the service, the next non-forced check treats the channel as
                // stale and fetches again.
                values.put("last_update", "");
                contentResolver.update(YouTubeContract.ChannelsContract.CONTENT_URI,
                                        values,
                                        "_id=?",
                                        new String[] { channelId + "" });

                Intent serviceIntent = new Intent(this, YouTubeService.class);
                serviceIntent.putExtra("URL", feedUrl);
                serviceIntent.putExtra("CHANNEL_ID", channelId);
                serviceIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
                serviceIntent.putExtra("NEXT_PAGE", nextPage);
                startService(serviceIntent);
            }
            else
                unregisterResponseReceiver();
        }
	}

    protected abstract void onFeedStopped();
    protected abstract void onFeedStarted();

    protected final void unregisterResponseReceiver()
	{
		if (responseReceiver != null)
		{
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}
	}
	
	public final void forceRefresh()
	{
		// Forced, first page only; still ignored while another fetch is in flight.
		refreshFeed(true, false);
	}

    protected final void startRefreshing()
    {
        // if refresh button is not yet available, then refresh should start when it is
        if (refreshMenuItem != null)
        {
            // Expanding the refresh item's action view is how an active refresh is shown in the
            // menu.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else
            refreshPending = true;
    }

    protected final void stopRefreshing()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        // Runs even when the menu item does not exist yet, and on every onPause, so subclasses
        // must tolerate repeated calls.
        onFeedStopped();
        refreshPending = false;
    }

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

        // Read before refreshFeed, which does nothing while the URL is null or empty.
        feedUrl = getFeedUrl();
        if (themeResId == -1)
            themeResId = ThemeHelper.getThemeResId(this);

        registerStartReceiver();

        refreshFeed(false, false);

        // refreshFeed has just set channelId, so the loader created here filters on the current
        // channel; 0x01 is the only id onLoadFinished handles.
        if (feedUrl != null && !feedUrl.equals(""))
        {
            // initialise the loader with no args
            getSupportLoaderManager().initLoader(0x01, null, this);
        }

        // onDelayedAdLoad repeats this call into the same layout.
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        String selection;
        String[] selectionArgs;

        String[] projection =
                {
                        "_id",
                        "title",
                        "video_id",
                        "description",
                        "pubdate",
                        "thumb"
                };

        // If the channel row was never read, this is "-1", and the query matches no channel.
        String channelIdString = Long.toString(channelId);

        selection = "channel_id = ?";
        selectionArgs = new String[] { channelIdString };

        // A stored date for this channel id narrows the list to videos whose last_update is not
        // earlier than it; without one, all of the channel's videos are shown.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev803101.app939356.YouTubeRefreshDates", Context.MODE_PRIVATE);
        String refreshDate = null;
        if (prefs != null)
            refreshDate = prefs.getString(channelIdString, null);

        if (refreshDate != null)
        {
            selection += " AND last_update >= ?";
            selectionArgs = new String[] { channelIdString, refreshDate };
        }

        // A null sort order leaves the row order to the provider.
        return new android.support.v4.content.CursorLoader(
                this,   				// Parent activity context
                YouTubeContract.VideosContract.CONTENT_URI,		// Table to query
                projection,     			// Projection to return
                selection,            // Selection clause
                selectionArgs,            // Selection arguments
                null                      // Sort order
        );
    }

	@Override
	public void onLoadFinished(android.support.v4.content.Loader loader, Object data)
	{
		Cursor cursor = (Cursor) data;
		int loaderId = loader.getId();
		// Cursors from any other loader id are ignored.
		switch (loaderId)
		{
            case 0x01:
                swapCursor(cursor);
                break;
		}
	}
	
	@Override
	public void onLoaderReset(android.support.v4.content.Loader loader)
	{
		// Swapping in null drops the adapter's reference to a cursor the loader is about to close.
		swapCursor(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
        // Captured so startRefreshing can expand it; a refresh requested before the menu existed
        // is applied now.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (refreshPending)
            startRefreshing();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle item selection
	    switch (item.getItemId()) 
	    {
            case R.id.refresh:
                // A forced refresh bypasses the five-minute check.
                refreshFeed(true, false);
                return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

        // Receivers are unregistered in onPause, so broadcasts sent while the screen is paused are
        // not received; onResume re-registers them and runs the staleness check again.
        if (startReceiver != null)
        {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        unregisterResponseReceiver();
        stopRefreshing();

        // stop any YouTube service going on
        Intent serviceIntent = new Intent(this, YouTubeService.class);
        // Stopping the service mid-fetch leaves last_update blank, so the next resume fetches
        // again.
        stopService(serviceIntent);
	}

    @Override
    protected void onResume() {
        super.onResume();

        registerStartReceiver();

        refreshFeed(false, false);
    }

	@Override
	protected void onStart() 
	{
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

    public class YouTubeStartReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            // Broadcasts for other feeds are ignored by comparing against this screen's URL.
            if (url != null && url.equals(feedUrl))
                startRefreshing();
        }
    }

	public class YouTubeResponseReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
            String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);

            // if event is a service start operation, update the refresh menu item
            if (intent.getAction().equals("com.mivorio.dev803101.app939356.intent.action.FEED_STARTING"))
            {
                startRefreshing();
                return;
            }

			// Update UI
            if (url != null && url.equals(feedUrl))
            {
                // A processed broadcast flagged STARTING means the fetch is still running, so the
                // receiver stays registered.
                if (starting)
                {
                    startRefreshing();
                    return;
                }

                stopRefreshing();
                // Clearing the receiver ends the in-flight state so later refreshFeed calls can
                // start a new fetch.
                unregisterResponseReceiver();

                String currentTime = DateUtils.getCurrentTime();

                // set the last_update field to the current time
                ContentResolver contentResolver = getContentResolver();
                ContentValues values = new ContentValues();
                // Stamping the current time makes non-forced checks skip fetching for the next
                // five minutes.
                values.put("last_update", currentTime);
                contentResolver.update(YouTubeContract.ChannelsContract.CONTENT_URI,
                        values,
                        "_id=?",
                        new String[] { channelId + "" });
	        }
		}			
	}

}
