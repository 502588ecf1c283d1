/*
 * AspectRatioAdapter calls bindItem after it has moved the cursor to the tile's row, passing the
 * activity along.
 */
package com.mivorio.dev803101.app939356;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;

/**
 * Fills a list tile (R.layout.youtube_item) from the cursor row it shows.
 */
public interface ItemBindingUtils {

    void bindItem(Activity activity, View itemView, Cursor cursor);
}
