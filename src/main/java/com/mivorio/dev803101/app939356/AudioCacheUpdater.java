/*
 * Records one finished download in a cache file, on the worker thread. It changes the map
 * getCacheMap returns for the file, if there is one; otherwise it reads the file, and a missing
 * file starts an empty map. Any other action ends in ERROR, as does any IOException.
 */
package com.mivorio.dev803101.app939356;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Started as a foreground service with action SET_DOWNLOADED. Marks KEY downloaded at PATH in the
 * cache file AUDIO_CACHE_FILENAME (its registered map, else the file, else a new map) and saves
 * it. Broadcasts SAVED, CANCELLED (stopped before it wrote) or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String EXTRA = "com.mivorio.dev803101.app939356.extra.";

	private volatile boolean isStopped;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The channel is made by AudioCacheService, which starts this service.
		startForeground(2, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());

		String result = "ERROR";
		if (isStopped)
		{
			result = "CANCELLED";
		}
		else if ("com.mivorio.dev803101.app939356.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
			String key = intent.getStringExtra(EXTRA + "KEY");
			try
			{
				AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
				if (map == null)
				{
					try
					{
						map = AudioCacheMap.load(this, fileName);
					}
					catch (FileNotFoundException e)
					{
						// If there is no file yet, this first download creates it.
						map = new AudioCacheMap(null);
					}
				}
				// Status and progress are not touched here, and save writes neither.
				map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
				map.setDownloaded(key, true);
				// Writes the whole map, not only this entry.
				map.save(this, fileName);
				result = "SAVED";
			}
			catch (IOException e)
			{
			}
		}

		Intent output = new Intent("com.mivorio.dev803101.app939356.AudioCacheUpdater.broadcast." + result);
		output.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras go back, so receivers get KEY, PATH and the file name with the
		// result.
		output.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(output);
	}

	@Override
	public void onDestroy()
	{
		isStopped = true;
		super.onDestroy();
	}
}
