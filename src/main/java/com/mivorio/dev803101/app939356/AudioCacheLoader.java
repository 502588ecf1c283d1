/*
 * Runs on the IntentService worker thread, one intent at a time. It loads the file and registers
 * the map unless the service was stopped meanwhile, then reports the outcome as a local broadcast
 * whose action ends with the result. onDestroy sets the volatile flag from another thread, and the
 * worker checks it after the read.
 */
package com.mivorio.dev803101.app939356;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new map and registers it under that name. Broadcasts LOADED,
 * FILE_NOT_FOUND, CANCELLED (stopped while it read) or ERROR, with FILENAME and the
 * MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService
{
	private volatile boolean isStopped;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.mivorio.dev803101.app939356.extra.FILENAME");
		String result;
		try
		{
			AudioCacheMap map = AudioCacheMap.load(this, fileName);
			if (isStopped)
			{
				result = "CANCELLED";
			}
			else
			{
				AudioCacheService.registerMap(fileName, map);
				result = "LOADED";
			}
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is an IOException, so it is caught first to get its own
			// result.
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			result = "ERROR";
		}

		Intent output = new Intent("com.mivorio.dev803101.app939356.AudioCacheLoader.broadcast." + result);
		output.addCategory(Intent.CATEGORY_DEFAULT);
		output.putExtra("com.mivorio.dev803101.app939356.extra.FILENAME", fileName);
		// The value is echoed back unchanged, and is false when the request lacked it.
		output.putExtra("com.mivorio.dev803101.app939356.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.mivorio.dev803101.app939356.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(output);
	}

	@Override
	public void onDestroy()
	{
		isStopped = true;
		super.onDestroy();
	}
}
