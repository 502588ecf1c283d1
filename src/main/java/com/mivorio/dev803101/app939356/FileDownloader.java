/*
 * Each intent is one download on the worker thread: announce it, connect, reject the listed MIME
 * types, stream to the file with throttled progress, then report the end. Every reply copies the
 * request's extras, so each one carries its request's FROM_URI and TO_PATH. onDestroy sets the
 * volatile stop flag, which the copy loop checks before each write.
 */
package com.mivorio.dev803101.app939356;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP into TO_PATH and reports through local broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED (stopped while it runs) or ERROR. Each broadcast carries the
 * extras it was given.
 */
public class FileDownloader extends IntentService
{
	private static final String EXTRA = "com.mivorio.dev803101.app939356.extra.";

	private volatile boolean isStopped;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	private void broadcast(Intent output)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(output);
	}

	private static Intent output(Intent input, String name)
	{
		return new Intent("com.mivorio.dev803101.app939356.FileDownloader.broadcast." + name)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(input);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		broadcast(output(intent, "DOWNLOADING"));
		try
		{
			HttpURLConnection connection = (HttpURLConnection)new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
			try
			{
				// Must be set before getContentType, which opens the connection and sends the
				// request.
				connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
				// The type without parameters such as "; charset=utf-8"
				String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
				// With no Content-Type header, the type compared below is the text "null".
				ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
				if (unacceptable != null && unacceptable.contains(type))
				{
					throw new IOException("Unacceptable type " + type);
				}

				// This is -1 when the server sends no length, so TOTAL_BYTES can be -1.
				long total = connection.getContentLength();
				long done = 0;
				long lastProgressTime = 0;
				byte[] buffer = new byte[8192];
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(intent.getStringExtra(EXTRA + "TO_PATH"));
				try
				{
					for (int n; (n = in.read(buffer)) > 0; )
					{
						if (isStopped)
						{
							broadcast(output(intent, "CANCELLED"));
							// The finally blocks still close the streams and disconnect; the
							// partly written file is left at TO_PATH and DOWNLOADED is not sent.
							return;
						}
						out.write(buffer, 0, n);
						done += n;
						// At most four progress reports a second
						long now = System.currentTimeMillis();
						// lastProgressTime starts at 0, so the first chunk always sends a progress
						// report.
						if (now - lastProgressTime >= 250)
						{
							lastProgressTime = now;
							broadcast(output(intent, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
						}
					}
				}
				finally
				{
					out.close();
					in.close();
				}
			}
			finally
			{
				connection.disconnect();
			}
			broadcast(output(intent, "DOWNLOADED"));
		}
		catch (IOException e)
		{
			// A failure after the file was opened leaves whatever was written so far at TO_PATH.
			broadcast(output(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
		}
	}

	@Override
	public void onDestroy()
	{
		isStopped = true;
		super.onDestroy();
	}
}
