/*
 * A mutable record that starts with an empty path, not downloaded, READY and progress 0; empty()
 * makes a fresh one on each call, so no two callers share it.
 */
package com.mivorio.dev803101.app939356;

/**
 * One entry of the audio cache: where its file is, whether it is downloaded, its status and progress.
 */
public class CacheItem
{
	public enum Status
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String path = "";
	public boolean downloaded;
	public Status status = Status.READY;
	public int progress;

	/**
	 * A new item with no file, not downloaded and READY.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
