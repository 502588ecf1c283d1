/*
 * Saves one registered map per intent on the worker thread. It enters the foreground before any
 * work, then checks the stop flag once, so a stop during the save still ends in SAVED or ERROR.
 * ERROR also covers a file name with no registered map.
 */
package com.mivorio.dev803101.app939356;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Started as a foreground service. Writes the map registered under FILENAME to that app file and
 * broadcasts SAVED, CANCELLED (stopped before it wrote) or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	private volatile boolean isStopped;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The channel is made by AudioCacheService, which starts this service.
		startForeground(1, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());

		String fileName = intent.getStringExtra("com.mivorio.dev803101.app939356.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		// Starts as ERROR so that a missing map and a failed save both end in that result.
		String result = "ERROR";
		if (isStopped)
		{
			result = "CANCELLED";
		}
		else if (map != null)
		{
			try
			{
				map.save(this, fileName);
				result = "SAVED";
			}
			catch (IOException e)
			{
			}
		}

		// The reply carries only FILENAME, not the other extras of the request.
		Intent output = new Intent("com.mivorio.dev803101.app939356.AudioCacheSaver.broadcast." + result);
		output.addCategory(Intent.CATEGORY_DEFAULT);
		output.putExtra("com.mivorio.dev803101.app939356.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(output);
	}

	@Override
	public void onDestroy()
	{
		isStopped = true;
		super.onDestroy();
	}
}
