/*
 * Holds the cache entries for each URI and saves them to a file. Reads of an unknown key get a
 * throwaway empty item, while every setter goes through addItem and so creates the entry on its
 * first write; only setStatus notifies statusListener. save and load are a pair: save writes only
 * key, path and downloaded, so a loaded map has every status READY and every progress 0. mergeFrom
 * joins another map into this one and deletes the files that lose a conflict.
 */
package com.mivorio.dev803101.app939356;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache items keyed by URI. A setter on a new key adds the item. The items map is concurrent, as
 * the saver and updater read and write it on their worker threads.
 */
public class AudioCacheMap
{
	public interface Listener
	{
		void onFileDeleted(String key, String path, boolean isSuccessful);
	}

	/**
	 * The shared empty map.
	 */
	public static final AudioCacheMap DEFAULT_MAP = new AudioCacheMap(null);

	CacheServiceHolder.StatusListener statusListener;
	Listener deleteListener;

	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	public AudioCacheMap(Listener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	/**
	 * Returns the stored item, creating and storing an empty one the first time a key is written.
	 */
	private CacheItem addItem(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * An unknown key gives an empty item, which is not added.
	 */
	public CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// The empty item returned here is not in the map, so changes to its fields are lost;
		// writes must use the setters.
		return item != null ? item : CacheItem.empty();
	}

	public boolean hasItem(String key)
	{
		return items.containsKey(key);
	}

	public boolean isCached(String key)
	{
		return getItem(key).downloaded;
	}

	public String getPath(String key)
	{
		return getItem(key).path;
	}

	public void setPath(String key, String path)
	{
		addItem(key).path = path;
	}

	public void setDownloaded(String key, boolean isDownloaded)
	{
		addItem(key).downloaded = isDownloaded;
	}

	public void setProgress(String key, int progress)
	{
		addItem(key).progress = progress;
	}

	/**
	 * Tells statusListener, if any.
	 */
	public void setStatus(String key, CacheItem.Status status)
	{
		addItem(key).status = status;
		if (statusListener != null)
		{
			statusListener.onStatusChanged(key, status);
		}
	}

	/**
	 * The cache folder on external storage.
	 */
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
	}

	/**
	 * A file in the cache folder named by the last segment of the URI's path.
	 */
	public String buildPath(String uri)
	{
		// Example: a URI ending in /a/song.mp3 gives <external storage>/AudioCache/song.mp3. A URI
		// without a path segment yields a null name, and File then throws NullPointerException.
		return new File(getDirectory(), Uri.parse(uri).getLastPathSegment()).getPath();
	}

	/**
	 * Takes in copies of the entries this map lacks. Where both hold a key with different files,
	 * this map keeps its own, deletes the other file and tells deleteListener.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
		{
			String key = entry.getKey();
			CacheItem theirs = entry.getValue();
			CacheItem own = items.get(key);
			if (own == null)
			{
				// Only the four fields are copied, so the two maps never share an item object.
				own = addItem(key);
				own.path = theirs.path;
				own.downloaded = theirs.downloaded;
				own.status = theirs.status;
				own.progress = theirs.progress;
			}
			else if (own.path.length() > 0 && theirs.path.length() > 0 && !own.path.equals(theirs.path))
			{
				// Reached only when both paths are set and differ: the other map's file is the one
				// removed, and the listener hears whether the delete worked.
				boolean isSuccessful = new File(theirs.path).delete();
				if (deleteListener != null)
				{
					deleteListener.onFileDeleted(key, theirs.path, isSuccessful);
				}
			}
		}
	}

	/**
	 * Writes each entry as key, path and downloaded, each led by true; false ends the file.
	 */
	void save(Context context, String fileName) throws IOException
	{
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
		try
		{
			// For one entry the stream holds true, key, path, downloaded; after the last entry
			// comes a single false. A key or path over 65535 encoded bytes makes writeUTF throw.
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				out.writeBoolean(true);
				out.writeUTF(entry.getKey());
				out.writeUTF(entry.getValue().path);
				out.writeBoolean(entry.getValue().downloaded);
			}
			out.writeBoolean(false);
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Reads a file written by save into a new map without listeners.
	 */
	static AudioCacheMap load(Context context, String fileName) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(null);
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
		try
		{
			// Reads until the false marker; a file cut short before it ends in EOFException, and
			// the partly built map is dropped.
			while (in.readBoolean())
			{
				String key = in.readUTF();
				map.setPath(key, in.readUTF());
				map.setDownloaded(key, in.readBoolean());
			}
		}
		finally
		{
			in.close();
		}
		return map;
	}
}
