/*
 * Checks whether external storage is mounted; any other state, including a read-only mount, counts
 * as unavailable.
 */
package com.mivorio.dev803101.app939356;

import android.os.Environment;

public class StorageState
{
	/**
	 * True when external storage is mounted.
	 */
	public static boolean isAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
