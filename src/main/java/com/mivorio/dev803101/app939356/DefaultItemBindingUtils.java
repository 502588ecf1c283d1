/*
 * Fills a recycled tile from the cursor's current row. The text is set at once. The thumbnail
 * starts blank and is filled by a thread-pool task whose result is kept only if the tile still
 * shows that thumbnail. A click opens the video's watch page with ACTION_VIEW.
 */
package com.mivorio.dev803101.app939356;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Binds a video row: its title, its thumbnail (fetched from the thumb URL off the main thread)
 * and a tap that opens the video on YouTube.
 */
public class DefaultItemBindingUtils implements ItemBindingUtils {

    @Override
    public void bindItem(final Activity activity, View itemView, Cursor cursor) {
        ((TextView) itemView.findViewById(R.id.video_title)).setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));

        final ImageView image = itemView.findViewById(R.id.video_thumb);
        final String thumb = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
        // The tag names the thumbnail the tile shows now, so a load for a recycled tile's
        // earlier row is dropped.
        image.setTag(thumb);
        // Clears the previous row's picture so it does not show while the new one loads.
        image.setImageDrawable(null);
        // Runs on the thread pool rather than the serial executor, so tiles load their thumbnails
        // in parallel.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try (InputStream in = new URL(thumb).openStream()) {
                    return BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    // A failed fetch yields null, which clears the image if the tile still shows
                    // that thumbnail.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // This is a reference comparison: only the string object set by this bind matches,
                // so any later bind of the tile drops this result.
                if (image.getTag() == thumb) {
                    image.setImageBitmap(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        final Uri watchUri = Uri.parse("https://www.youtube.com/watch?v=" + cursor.getString(cursor.getColumnIndexOrThrow("video_id")));
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, watchUri));
            }
        });
    }
}
