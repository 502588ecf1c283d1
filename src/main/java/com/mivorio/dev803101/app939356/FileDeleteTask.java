/*
 * Deletes paths on a background thread and passes the combined result to the callback on the main
 * thread.
 */
package com.mivorio.dev803101.app939356;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and reports whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface Callback
	{
		void onResult(boolean isSuccessful);
	}

	private final Callback callback;

	public FileDeleteTask(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean result = true;
		for (String path : paths)
		{
			// &= does not short-circuit, so every path is still tried after a failure; an empty
			// list of paths gives true.
			result &= new File(path).delete();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		callback.onResult(result);
	}
}
