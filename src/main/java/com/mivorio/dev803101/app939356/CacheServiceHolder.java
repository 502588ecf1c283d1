/*
 * Declares only the nested listener, which AudioCacheMap.setStatus calls with an item's key and
 * its new status.
 */
package com.mivorio.dev803101.app939356;

/**
 * Implemented by the service that holds the audio cache.
 */
public interface CacheServiceHolder
{
	/**
	 * Told of every status change of a cache item.
	 */
	interface StatusListener
	{
		void onStatusChanged(String fileName, CacheItem.Status status);
	}
}
