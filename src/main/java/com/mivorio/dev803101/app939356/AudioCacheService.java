/*
 * Runs an Android service that keeps an in-memory map of cached audio files, queues downloads into
 * it, and saves or reloads that map through separate helper services. Requests arrive as
 * onStartCommand actions or as calls through the binder; the work itself is started as intents to
 * downloader, saver, loader and updater services. The local broadcasts those services send back
 * reach four inner receivers, which update the current map, the pending-download set and the
 * foreground notification counter. Maps are also kept in a static name-to-map table so they can be
 * looked up by file name. Results are announced again as local broadcasts.
 */
package com.mivorio.dev803101.app939356;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheServiceHolder
{

	public AudioCacheService()
	{
	}


	/**
	 * Assigned in onCreate, so every broadcast helper below relies on onCreate having run first.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Static, so registered maps outlive a single service instance; created lazily by registerMap
	 * and looked up by getCacheMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Name of the cache file the current map belongs to; stays "" until selectFile runs, and
	 * downloads are tagged with it so their later broadcasts can be matched back.
	 */
	String currentFileName = "";
	/**
	 * Name of the save in progress, or "" when idle; startSaving uses it to refuse a second save
	 * of the same name until the saver reports back.
	 */
	private String savingFileName;
	/**
	 * Name of the load in progress, or "" when idle; it plays the same duplicate-guard role for
	 * loadFile.
	 */
	private String loadingFileName;
	/**
	 * Load deferred until a running save ends; each saver outcome consumes it and then resets it
	 * to "".
	 */
	private String pendingLoadFileName = "";

	/**
	 * Millisecond timestamps compared by hasUnsavedChanges; lastChangeTime is stamped on status
	 * changes and merges, lastSaveTime only when a save is confirmed.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	/**
	 * Source URIs with a download in flight; set back to null whenever it becomes empty, so null
	 * and empty mean the same thing.
	 */
	private Set<String> pendingDownloads;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Counts queued downloads that hold the foreground notification; each completion, cancel or
	 * error lowers it, and reaching zero ends foreground mode.
	 */
	private int activeDownloads;

	private CacheServiceHolder.StatusListener statusListener;

	/**
	 * A null map removes the entry instead of storing it, and an empty or null name is ignored;
	 * the table is a ConcurrentHashMap, so it accepts neither null keys nor null values.
	 */
	public static void registerMap(String fileName, AudioCacheMap map)
	{
		if (fileName != null && fileName.length() > 0)
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null)
			{
				if (map != null)
				{
					cacheMaps.put(fileName, map);
				}
				else
				{
					cacheMaps.remove(fileName);
				}
			}
		}
	}

	/**
	 * The caller must pass a non-null name. An empty name returns false without reading
	 * preferences, and the flag read here is the one markNotFound writes.
	 */
	static boolean isNotFound(Context context, String fileName)
	{
		boolean result = false;
		if (fileName.length() > 0)
		{
			SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sp != null)
			{
				result = sp.getBoolean("notfound_" + fileName, false);
			}
		}

		return result;
	}


	/**
	 * Turns the map's delete results into local broadcasts: DELETED on success, otherwise ERROR
	 * with a formatted message that carries the path.
	 */
	private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener()
	{
		@Override
		public void onFileDeleted(String key, String path, boolean isSuccessful)
		{
			if (isSuccessful)
			{
				broadcastDeleted(key, path);
			}
			else
			{
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Built when the field is initialised, before onCreate; its status listener is only attached
	 * later in onCreate or selectFile.
	 */
	AudioCacheMap currentMap = new AudioCacheMap(mapListener);

	/**
	 * Saves the current map under currentFileName only when a change is newer than the last
	 * confirmed save. It is called whenever the active download count drops to zero and from
	 * onDestroy.
	 */
	private void saveIfUnsaved()
	{
		if (hasUnsavedChanges())
		{
			startSaving(currentFileName, currentMap);
		}
	}

	/**
	 * The map is registered under the name before the saver starts, so that it can be found by
	 * name through getCacheMap. If a save of the same name is already running, the call is dropped
	 * rather than queued; savingFileName is cleared only by the saver receiver.
	 */
	private void startSaving(String fileName, AudioCacheMap map)
	{
		if (fileName != null && fileName.length() > 0 && map != null)
		{
			if (!fileName.equals(savingFileName))
			{
				Intent intent = new Intent(this, AudioCacheSaver.class);
				registerMap(fileName, map);
				intent.putExtra("com.mivorio.dev803101.app939356.extra.FILENAME", fileName);
				savingFileName = fileName;
				// startForegroundService is used because the saver is started as a
				// foreground-capable service on newer platform versions.
				android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, intent);
			}
		}
	}

	/**
	 * Returns null for an empty name, an unregistered name, or before any map has been registered.
	 */
	public static AudioCacheMap getCacheMap(String fileName)
	{
		AudioCacheMap result = null;
		if (fileName != null && fileName.length() > 0)
		{
			if (cacheMaps != null)
			{
				result = cacheMaps.get(fileName);
			}
		}

		return result;
	}

	/**
	 * Writes the same preference key that isNotFound reads; apply() commits asynchronously, so a
	 * read made right afterwards in the same process still sees the new value in memory.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
			SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sp != null)
			{
				SharedPreferences.Editor edit = sp.edit();
				if (edit != null)
				{
					edit.putBoolean("notfound_" + fileName, true);
					edit.apply();
				}
			}
		}
	}

	/**
	 * Example: a status change at 5000 ms and a confirmed save at 4000 ms gives true; a later
	 * confirmed save at 6000 ms makes it false until the next change.
	 */
	private boolean hasUnsavedChanges()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Builds the builder once and reuses it, so text and progress set by one event remain until
	 * another event overwrites them. Its channel id must match the channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");

			builder.setContentTitle(getString(R.string.status_downloading));
			builder.setCategory(Notification.CATEGORY_SERVICE);
			builder.setSmallIcon(android.R.drawable.stat_sys_download);
			builder.setTicker("");
			builder.setOnlyAlertOnce(true);
			builder.setOngoing(true);
			builder.setShowWhen(false);

			notificationBuilder = builder;
		}

		return notificationBuilder;
	}

	/**
	 * An ArraySet ignores duplicates, so adding the same URI twice leaves one entry.
	 */
	private void addPendingDownload(String fromUri)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new android.support.v4.util.ArraySet<String>();
		}
		pendingDownloads.add(fromUri);
	}

	/**
	 * Returns true when the item is cached, even if nothing had to be deleted. It returns false
	 * when there is no map, the name is empty, storage is unavailable, or the item is not cached.
	 * When the file exists, deletion runs in a FileDeleteTask and the map is reset only in its
	 * callback, so the result reports that deletion started, not that it succeeded.
	 */
	public boolean deleteItem(final String fileName)
	{
		boolean result = false;

		if (currentMap != null)
		{
			if (fileName != null && fileName.length() > 0)
			{
				if (StorageState.isAvailable())
				{
					if (currentMap.isCached(fileName))
					{
						final String path = currentMap.getPath(fileName);
						if (path != null && path.length() > 0)
						{
							File file = new File(path);
							if (file.exists())
							{
								FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback()
								{
									@Override
									public void onResult(boolean isSuccessful)
									{
										if (isSuccessful)
										{
											currentMap.setDownloaded(fileName, false);
											currentMap.setStatus(fileName, CacheItem.Status.READY);
											broadcastDeleted(fileName, path);
										}
										else
										{
											broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
										}
									}
								});
								// Execution is asynchronous, so result is set before the callback
								// has run.
								task.execute(new String[] {path});
								result = true;
							}
							else
							{
								// The file is already gone, so the entry is reset to READY at once
								// and no DELETED broadcast is sent.
								currentMap.setDownloaded(fileName, false);
								currentMap.setStatus(fileName, CacheItem.Status.READY);
								result = true;
							}
						}
						else
						{
							// A cached entry with no recorded path counts as handled, and the map
							// is left as it is.
							result = true;
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Every status change reported by the map stamps lastChangeTime, which makes the next
	 * save-if-changed write the map. It also re-broadcasts the change with the status enum name
	 * and passes it to the optional statusListener.
	 */
	private CacheServiceHolder.StatusListener cacheListener = new CacheServiceHolder.StatusListener()
	{
		@Override
		public void onStatusChanged(String fileName, CacheItem.Status status)
		{
			lastChangeTime = System.currentTimeMillis();

			Intent output = new Intent();
			output.setAction("com.mivorio.dev803101.app939356.AudioCache.broadcast.STATUS_CHANGE");
			output.addCategory(Intent.CATEGORY_DEFAULT);
			output.putExtra("com.mivorio.dev803101.app939356.extra.STATUS", status.name());
			output.putExtra("com.mivorio.dev803101.app939356.extra.FILE", fileName);
			broadcastManager.sendBroadcast(output);

			if (statusListener != null)
			{
				statusListener.onStatusChanged(fileName, status);
			}
		}
	};

	/**
	 * Saves the current map under the given name, which may differ from currentFileName; that map
	 * then also gets registered under that name.
	 */
	void saveCache(String filename)
	{
		startSaving(filename, currentMap);
	}

	/**
	 * If no map is registered for the name, a fresh map is registered and filled by an
	 * asynchronous load, and when LOADED arrives this method runs again with a merge. If a map
	 * already exists, it gets this service's listeners, and with isMerge the in-memory entries are
	 * merged into it before it becomes current.
	 */
	void selectFile(String filename, boolean isMerge)
	{
		AudioCacheMap saveMap = getCacheMap(filename);
		if (saveMap == null)
		{
			currentMap = new AudioCacheMap(mapListener);
			currentMap.statusListener = cacheListener;
			registerMap(filename, currentMap);
			loadFile(filename);
		}
		else
		{
			saveMap.deleteListener = mapListener;
			saveMap.statusListener = cacheListener;
			if (isMerge)
			{
				// The identity check keeps a map from merging into itself.
				if (currentMap != null && saveMap != currentMap)
				{
					saveMap.mergeFrom(currentMap);
				}
			}
			currentMap = saveMap;
		}
		currentFileName = filename;
	}

	/**
	 * Returns true for a URI already in flight (nothing is done), an item already cached with its
	 * file present, or a newly queued download. It returns false for an empty URI, a missing map,
	 * or unavailable storage. A cached entry whose file has vanished falls through and is
	 * downloaded again.
	 */
	public boolean download(String fromUri, boolean isForceDownload, boolean isAutoplay, PendingIntent autoplayIntent)
	{
		boolean result = true;

		if (!isPendingDownload(fromUri))
		{
			if (currentMap != null && fromUri != null && fromUri.length() > 0)
			{
				if (!isForceDownload && currentMap.isCached(fromUri))
				{
					// Already downloaded and not forcing redownload
					String path = currentMap.getPath(fromUri);
					File file = new File(path);
					if (file.exists())
					{
						// Indicate that the file has been downloaded
						currentMap.setStatus(fromUri, CacheItem.Status.READY);

						// Broadcast that we're already cached
						Intent output = new Intent();
						output.setAction("com.mivorio.dev803101.app939356.AudioCache.broadcast.ALREADY_IN_CACHE");
						output.addCategory(Intent.CATEGORY_DEFAULT);
						output.putExtra("com.mivorio.dev803101.app939356.extra.FROM_URI", fromUri);
						output.putExtra("com.mivorio.dev803101.app939356.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(output);
						return true;
					}
				}

				// If storage is unavailable, the download is refused without changing status.
				if (StorageState.isAvailable())
				{
					// Indicate that the file has been queued
					currentMap.setStatus(fromUri, CacheItem.Status.QUEUED);

					// Show notification queued
					Notification notification = getNotificationBuilder()
							.setContentText("")
							.build();
					// Only a queued download bumps the counter and raises the foreground
					// notification. Text is cleared to "", but earlier progress stays on the shared
					// builder.
					activeDownloads++;
					startForeground(R.id.audio_download_notification, notification);

					// Start download
					File cacheFolder = new File(currentMap.getDirectory());
					// mkdirs returns false when the folder already exists; the result is not
					// needed because the downloader writes to the path built next.
					cacheFolder.mkdirs();

					// The path is stored in the map before the download starts, so getPath reports
					// the destination while the item is still queued.
					String path = currentMap.buildPath(fromUri);
					currentMap.setPath(fromUri, path);

					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.mivorio.dev803101.app939356.extra.FROM_URI", fromUri);
					intent.putExtra("com.mivorio.dev803101.app939356.extra.TO_PATH", currentMap.getPath(fromUri));
					intent.putExtra("com.mivorio.dev803101.app939356.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.mivorio.dev803101.app939356.extra.AUTOPLAY", isAutoplay);
					// Tags the download with the cache file name so the receiver can tell whether
					// the broadcasts it sends back belong to the current map.
					intent.putExtra("com.mivorio.dev803101.app939356.extra.AUDIO_CACHE_FILENAME", currentFileName);
					intent.putExtra("com.mivorio.dev803101.app939356.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null)
					{
						intent.putExtra("com.mivorio.dev803101.app939356.extra.AUTOPLAY_INTENT", autoplayIntent);
					}
					intent.putExtra("com.mivorio.dev803101.app939356.extra.OVERWRITE", false);

					ArrayList<String> unacceptable = new ArrayList<String>();
					unacceptable.add("text/html");
					intent.putStringArrayListExtra("com.mivorio.dev803101.app939356.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

					startService(intent);
					// Marked pending only after the service is started; later calls for the same
					// URI return true without queuing it again.
					addPendingDownload(fromUri);
				}
				else
				{
					result = false;
				}
			}
			else
			{
				result = false;
			}
		}

		return result;
	}

	/**
	 * Returns an empty item instead of null when no map exists, as after onDestroy.
	 */
	public CacheItem getItem(String fileName)
	{
		if (currentMap != null)
		{
			return currentMap.getItem(fileName);
		}
		else
		{
			return CacheItem.empty();
		}
	}

	/**
	 * A second load of the name already loading is ignored. Starting a load also clears a matching
	 * deferred load, so the same file is not loaded twice.
	 */
	void loadFile(String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			if (!filename.equals(loadingFileName))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev803101.app939356.extra.FILENAME", filename);
				loadingFileName = filename;
				startService(intent);
				if (filename.equals(pendingLoadFileName))
				{
					pendingLoadFileName = "";
				}
			}
		}
	}

	/**
	 * These delegating getters return false or "" when the map has been released in onDestroy.
	 */
	public boolean hasItem(String fileName)
	{
		boolean result = false;
		if (currentMap != null)
		{
			result = currentMap.hasItem(fileName);
		}
		return result;
	}

	public boolean isCached(String fileName)
	{
		boolean result = false;
		if (currentMap != null)
		{
			 result = currentMap.isCached(fileName);
		}
		return result;
	}

	public String getPath(String fileName)
	{
		String result = "";
		if (currentMap != null)
		{
			result = currentMap.getPath(fileName);
		}
		return result;
	}

	/**
	 * The plain entry point: no forced download, no autoplay and no autoplay intent.
	 */
	public boolean startDownload(String fileName)
	{
		return download(fileName, false, false, null);
	}

	public void setProgress(String fileName, int progress)
	{
		if (currentMap != null)
		{
			currentMap.setProgress(fileName, progress);
		}
	}

	public void setDownloaded(String fileName, boolean isDownloaded)
	{
		if (currentMap != null)
		{
			currentMap.setDownloaded(fileName, isDownloaded);
		}
	}

	public void setStatus(String fileName, CacheItem.Status status)
	{
		if (currentMap != null)
		{
			currentMap.setStatus(fileName, status);
		}
	}

	/**
	 * LocalBroadcastManager delivers only inside this process, so each broadcast helper reaches
	 * only in-app receivers.
	 */
	void broadcastDeleted(String fromUri, String toPath)
	{
		Intent output = new Intent();
		output.setAction("com.mivorio.dev803101.app939356.AudioCache.broadcast.DELETED");
		output.addCategory(Intent.CATEGORY_DEFAULT);
		output.putExtra("com.mivorio.dev803101.app939356.extra.FROM_URI", fromUri);
		output.putExtra("com.mivorio.dev803101.app939356.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(output);
	}

	void broadcastErrorMessage(String filename, String errorMessage)
	{
		Intent output = new Intent();
		output.setAction("com.mivorio.dev803101.app939356.AudioCache.broadcast.ERROR");
		output.addCategory(Intent.CATEGORY_DEFAULT);
		output.putExtra("com.mivorio.dev803101.app939356.extra.ERROR_MESSAGE", errorMessage);
		output.putExtra("com.mivorio.dev803101.app939356.extra.FILE", filename);
		broadcastManager.sendBroadcast(output);
	}

	/**
	 * Sends an ERROR broadcast with an empty FILE extra and no message, so listeners cannot link
	 * it to an item.
	 */
	void broadcastError()
	{
		Intent output = new Intent();
		output.setAction("com.mivorio.dev803101.app939356.AudioCache.broadcast.ERROR");
		output.addCategory(Intent.CATEGORY_DEFAULT);
		output.putExtra("com.mivorio.dev803101.app939356.extra.FILE", "");
		broadcastManager.sendBroadcast(output);
	}

	void broadcastLoaded(String filename)
	{
		Intent output = new Intent();
		output.setAction("com.mivorio.dev803101.app939356.AudioCache.broadcast.LOADED");
		output.addCategory(Intent.CATEGORY_DEFAULT);
		output.putExtra("com.mivorio.dev803101.app939356.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(output);
	}

	void broadcastCancelled(String filename)
	{
		Intent output = new Intent();
		output.setAction("com.mivorio.dev803101.app939356.AudioCache.broadcast.CANCELLED");
		output.addCategory(Intent.CATEGORY_DEFAULT);
		output.putExtra("com.mivorio.dev803101.app939356.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(output);
	}

	void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent output = new Intent();
		output.setAction("com.mivorio.dev803101.app939356.AudioCache.broadcast.DOWNLOADED");
		output.addCategory(Intent.CATEGORY_DEFAULT);
		output.putExtra("com.mivorio.dev803101.app939356.extra.FROM_URI", fromUri);
		output.putExtra("com.mivorio.dev803101.app939356.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(output);
	}

	/**
	 * Tolerates a null set and a null URI, returning false for both.
	 */
	boolean isPendingDownload(String fromUri)
	{
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	/**
	 * Handles downloader events. isCurrent is true when the download was tagged with the current
	 * cache file name; events for other cache files are still applied when the current map already
	 * holds the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			String filename = intent.getStringExtra("com.mivorio.dev803101.app939356.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = filename != null && filename.equals(currentFileName);

			if ("com.mivorio.dev803101.app939356.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev803101.app939356.extra.FROM_URI");
				if (fromUri != null && fromUri.length() != 0)
				{
					if (isCurrent || currentMap.hasItem(fromUri))
					{
						String toPath = intent.getStringExtra("com.mivorio.dev803101.app939356.extra.TO_PATH");
						currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						// The URI is added here as well, so a download reported as running is
						// tracked even when it was not queued through download().
						addPendingDownload(fromUri);

						Intent output = new Intent();
						output.setAction("com.mivorio.dev803101.app939356.AudioCache.broadcast.DOWNLOADING");
						output.addCategory(Intent.CATEGORY_DEFAULT);
						output.putExtra("com.mivorio.dev803101.app939356.extra.FROM_URI", fromUri);
						output.putExtra("com.mivorio.dev803101.app939356.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(output);
					}
				}
			}

			if ("com.mivorio.dev803101.app939356.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev803101.app939356.extra.FROM_URI");
				if (fromUri != null && fromUri.length() != 0)
				{
					if (isCurrent || currentMap.hasItem(fromUri))
					{
						String toPath = intent.getStringExtra("com.mivorio.dev803101.app939356.extra.TO_PATH");

						currentMap.setDownloaded(fromUri, true);
						currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						boolean isAutoplay = intent.getBooleanExtra("com.mivorio.dev803101.app939356.extra.AUTOPLAY", false);
						if (isAutoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev803101.app939356.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}

						// This has to be read before the URI is removed from the set below, or the
						// pending check would always be false and the counter would never drop for
						// downloads from other cache files.
						boolean decrementDownloads = isCurrent || isPendingDownload(fromUri);
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);

						// Progress notification
						if (decrementDownloads)
						{
							// Example: with two active downloads, the first completion leaves 1;
							// the second leaves 0, which saves if needed and removes the ongoing
							// notification. A value below zero is reset to 0.
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfUnsaved();
								stopForeground(true);
							}
						}
					}

					// Add this file to the map that it belongs to, too.
					if (!isCurrent)
					{
						String toPath = intent.getStringExtra("com.mivorio.dev803101.app939356.extra.TO_PATH");
						if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0)
						{
							Intent updater = new Intent("com.mivorio.dev803101.app939356.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
							{
								// Copies every original extra, including the autoplay flag and
								// intent, so the updater's later SAVED broadcast can still start
								// playback.
								updater.putExtras(intent.getExtras());
							}
							updater.putExtra("com.mivorio.dev803101.app939356.extra.AUDIO_CACHE_FILENAME", filename);
							updater.putExtra("com.mivorio.dev803101.app939356.extra.KEY", fromUri);
							updater.putExtra("com.mivorio.dev803101.app939356.extra.PATH", toPath);
							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updater);
						}
					}
				}
			}

			else if ("com.mivorio.dev803101.app939356.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev803101.app939356.extra.FROM_URI");
				if (fromUri != null && fromUri.length() != 0)
				{
					if (isCurrent || currentMap.hasItem(fromUri))
					{
						long progress = intent.getLongExtra("com.mivorio.dev803101.app939356.extra.PROGRESS_BYTES", 0);
						long size = intent.getLongExtra("com.mivorio.dev803101.app939356.extra.TOTAL_BYTES", 0);
						String filePath = intent.getStringExtra("com.mivorio.dev803101.app939356.extra.TO_PATH");
						String displayDownloading = "";
						// The notification shows only the last path segment. For example
						// "/cache/a/b.mp3" becomes "b.mp3"; a backslash is tried only when there
						// is no forward slash, and a path with neither is shown whole.
						if (filePath != null)
						{
							displayDownloading = filePath;
							int slashIndex = filePath.lastIndexOf('/');
							if (slashIndex < 0)
							{
								slashIndex = filePath.lastIndexOf('\\');
							}
							if (slashIndex >= 0)
							{
								displayDownloading = filePath.substring(slashIndex + 1);
							}
						}

						// Progress notification
						Notification notification = getNotificationBuilder()
								.setContentText(displayDownloading)
								.setProgress((int)size, (int)progress, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			else if ("com.mivorio.dev803101.app939356.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev803101.app939356.extra.FROM_URI");
				if (fromUri != null && fromUri.length() != 0)
				{
					if (isCurrent || currentMap.hasItem(fromUri))
					{
						currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

						// The counter is lowered only for downloads this service queued or that
						// belong to the current file, and the same rule is used in the ERROR
						// branch below.
						if (isCurrent || isPendingDownload(fromUri))
						{
							// Removing pending download
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}

							// Progress notification
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfUnsaved();
								stopForeground(true);
							}
						}
					}
				}
			}

			else if ("com.mivorio.dev803101.app939356.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev803101.app939356.extra.FROM_URI");
				if (fromUri != null && fromUri.length() != 0)
				{
					if (isCurrent || currentMap.hasItem(fromUri))
					{
						currentMap.setStatus(fromUri, CacheItem.Status.ERROR);

						String errorText = intent.getStringExtra("com.mivorio.dev803101.app939356.extra.ERROR_MESSAGE");
						// A missing or empty message falls back to the generic ERROR broadcast,
						// which names no file.
						if (errorText != null && errorText.length() > 0)
						{
							broadcastErrorMessage(fromUri, errorText);
						}
						else
						{
							broadcastError();
						}

						if (isCurrent || isPendingDownload(fromUri))
						{
							// Removing pending download
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}

							// Progress notification
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfUnsaved();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reacts only to outcomes for the name in savingFileName, so results of other saves are
	 * ignored. Every outcome clears that name and then starts any load that was waiting for the
	 * save to finish.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev803101.app939356.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev803101.app939356.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName))
				{
					// The save time is taken when the confirmation arrives, not when the save
					// started.
					lastSaveTime = System.currentTimeMillis();
					Intent output = new Intent();
					output.setAction("com.mivorio.dev803101.app939356.AudioCache.broadcast.SAVED");
					output.addCategory(Intent.CATEGORY_DEFAULT);
					output.putExtra("com.mivorio.dev803101.app939356.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(output);

					savingFileName = "";

					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
					{
						loadFile(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
			if ("com.mivorio.dev803101.app939356.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev803101.app939356.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName))
				{
					broadcastCancelled(filename);

					savingFileName = "";

					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
					{
						loadFile(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev803101.app939356.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev803101.app939356.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName))
				{
					broadcastError();

					savingFileName = "";

					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
					{
						loadFile(pendingLoadFileName);
						pendingLoadFileName = "";
					}

				}
			}
		}
	}

	/**
	 * Handles loader results. The merge-and-delete variant folds a separately stored cache into
	 * the current one and then removes the stored file; a normal load is applied only when it
	 * names the current file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev803101.app939356.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev803101.app939356.extra.FILENAME");
				boolean isMergeAndDelete = intent.getBooleanExtra("com.mivorio.dev803101.app939356.extra.MERGE_AND_DELETE", false);
				if (isMergeAndDelete)
				{
					// We're loading a resource that we expect to delete
					boolean isSuccessful = false;
					if (filename != null && filename.length() > 0)
					{
						if (!filename.equals(currentFileName))
						{
							// Depends on the loaded map being registered under its own name;
							// without it the merge is skipped and no LOADED broadcast is sent.
							AudioCacheMap loadedMap = getCacheMap(filename);
							if (loadedMap != null)
							{
								loadedMap.deleteListener = mapListener;
								loadedMap.statusListener = cacheListener;
								if (loadedMap != currentMap)
								{
									if (currentMap != null)
									{
										loadedMap.mergeFrom(currentMap);
									}
								}
								// The loaded map becomes current and is registered under the
								// current file name, so it takes that name's place in the table.
								currentMap = loadedMap;
								registerMap(currentFileName, currentMap);

								// Now delete
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists())
								{
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback()
									{
										@Override
										public void onResult(boolean isSuccessful)
										{
											// Do nothing
										}
									});
									task.execute(new String[] {path});
								}

								// Marking the name not found and dropping it from the table keeps
								// a later lookup from treating the merged-away file as still
								// present.
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0)
								{
									if (cacheMaps != null)
									{
										cacheMaps.remove(filename);
									}
								}

								isSuccessful = true;
							}
						}
					}

					if (isSuccessful)
					{
						// Stamping the change time makes the merged content count as unsaved, so
						// the next save-if-changed writes it.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				}
				else
				{
					if (filename != null && filename.length() > 0)
					{
						if (filename.equals(currentFileName))
						{
							// "Load" into the current file, which is the one already
							// in memory.
							selectFile(filename, true);
							if (filename.equals(pendingLoadFileName))
							{
								pendingLoadFileName = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							// loadingFileName is cleared only for the current file; a load result
							// for another name leaves it set.
							loadingFileName = "";
						}
					}
				}
			}
			else if ("com.mivorio.dev803101.app939356.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev803101.app939356.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName))
				{
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			}
			else if ("com.mivorio.dev803101.app939356.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev803101.app939356.extra.FILENAME");
				boolean isMergeAndDelete = intent.getBooleanExtra("com.mivorio.dev803101.app939356.extra.MERGE_AND_DELETE", false);
				// For merge-and-delete, a missing file is simply remembered as not found and no
				// error is broadcast; the ERROR branch below ignores that case entirely.
				if (isMergeAndDelete)
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if (filename != null && filename.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev803101.app939356.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev803101.app939356.extra.FILENAME");
				boolean isMergeAndDelete = intent.getBooleanExtra("com.mivorio.dev803101.app939356.extra.MERGE_AND_DELETE", false);
				if (isMergeAndDelete)
				{
				}
				else
				{
					if (filename != null && filename.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the updater's results for downloads recorded into another cache file. Autoplay is
	 * triggered here from the extras copied into the updater intent.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev803101.app939356.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev803101.app939356.extra.KEY");
				if (fromUri != null && fromUri.length() != 0)
				{
					String toPath = intent.getStringExtra("com.mivorio.dev803101.app939356.extra.PATH");

					boolean isAutoplay = intent.getBooleanExtra("com.mivorio.dev803101.app939356.extra.AUTOPLAY", false);
					if (isAutoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev803101.app939356.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}

					// Progress notification
					boolean decrementDownloads = isPendingDownload(fromUri);
					if (decrementDownloads)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfUnsaved();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(fromUri, toPath);
					}
				}

			}

			else if ("com.mivorio.dev803101.app939356.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev803101.app939356.extra.KEY");
				if (fromUri != null && fromUri.length() != 0)
				{
					boolean decrementDownloads = isPendingDownload(fromUri);
					if (decrementDownloads)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfUnsaved();
							stopForeground(true);
						}
					}

				}
			}

			else if ("com.mivorio.dev803101.app939356.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev803101.app939356.extra.KEY");
				if (fromUri != null && fromUri.length() != 0)
				{
					boolean decrementDownloads = isPendingDownload(fromUri);
					if (decrementDownloads)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfUnsaved();
							stopForeground(true);
						}
					}

				}

			}
		}
	}

	/**
	 * Each bind returns a new ServiceBinder wrapping this instance.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the platform to call onRebind when clients bind again.
		return true;
	}

	/**
	 * Creates the low-importance notification channel, makes sure a usable current map exists, and
	 * registers the four receivers. Each receiver is registered only while its field is null, so
	 * registration happens once per instance.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// The channel id "audio_cache" must match the id given to the notification builder; it
			// is created only on API 26 and later, where channels exist.
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Initialise cache map
		if (currentMap == null || currentMap == AudioCacheMap.DEFAULT_MAP)
		{
			currentMap = new AudioCacheMap(mapListener);
		}
		currentMap.statusListener = cacheListener;

		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev803101.app939356.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev803101.app939356.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev803101.app939356.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev803101.app939356.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev803101.app939356.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev803101.app939356.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev803101.app939356.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev803101.app939356.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Resetting the guard names means no save or load counts as in progress when the
				// service starts.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev803101.app939356.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev803101.app939356.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev803101.app939356.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev803101.app939356.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev803101.app939356.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev803101.app939356.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev803101.app939356.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Receivers are removed first so no result arrives during teardown. An unsaved map is then
	 * handed to the saver, which first registers it in the static table, before this instance
	 * detaches its listeners and drops its reference.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfUnsaved();
		if (currentMap != null)
		{
			currentMap.statusListener = null;
			currentMap.deleteListener = null;
		}
		currentMap = null;
		super.onDestroy();
	}

	/**
	 * The intent's action must be non-null because equals is called on it. START and SET_ITEM do
	 * nothing here beyond the service being started.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev803101.app939356.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.mivorio.dev803101.app939356.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivorio.dev803101.app939356.extra.FILENAME");
			// An empty or missing name falls back to the current file; if both are empty,
			// startSaving ignores the request.
			if (filename == null || filename.length() == 0)
			{
				if (currentFileName != null && currentFileName.length() > 0)
				{
					filename = currentFileName;
				}
			}

			boolean isOnlyIfChanged = intent.getBooleanExtra("com.mivorio.dev803101.app939356.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED the save runs only when a change is newer than the last
			// confirmed save; without it the save always runs.
			if (!isOnlyIfChanged || hasUnsavedChanges())
			{
				saveCache(filename);
			}
		}
		else if (action.equals("com.mivorio.dev803101.app939356.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivorio.dev803101.app939356.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				if (currentFileName != null && currentFileName.length() > 0)
				{
					filename = currentFileName;
				}
			}

			loadFile(filename);


		}
		else if (action.equals("com.mivorio.dev803101.app939356.AudioCache.action.SET_ITEM"))
		{

		}
		else if (action.equals("com.mivorio.dev803101.app939356.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev803101.app939356.extra.FROM_URI");
			// The request's OVERWRITE extra becomes the force flag, while the downloader itself is
			// always sent OVERWRITE false.
			boolean isForceDownload = intent.getBooleanExtra("com.mivorio.dev803101.app939356.extra.OVERWRITE", false);
			boolean isAutoplay = intent.getBooleanExtra("com.mivorio.dev803101.app939356.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev803101.app939356.extra.AUTOPLAY_INTENT");

			download(fromUri, isForceDownload, isAutoplay, autoplayIntent);
		}
		else if (action.equals("com.mivorio.dev803101.app939356.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev803101.app939356.extra.FROM_URI");
			deleteItem(fromUri);
		}

		// START_NOT_STICKY means the platform does not recreate the service with a null intent
		// after killing it, so onStartCommand never sees one from a restart.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
}
