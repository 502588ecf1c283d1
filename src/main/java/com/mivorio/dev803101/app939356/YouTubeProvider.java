/*
 * Stores channels and videos in SQLite behind a content provider. Each call matches its URI to one
 * of four codes, maps the code to a table and, for row URIs, narrows the selection by the _id
 * taken from the last path segment. The call then goes straight to the database. The open helper
 * is built in onCreate and opens the database on first use. Queries register for notifications on
 * their URI, and every write notifies that same URI.
 */
package com.mivorio.dev803101.app939356;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's YouTube content provider: the tables of {@link YouTubeContract} in SQLite.
 * <p/>
 * URIs: the table URIs and row URIs (…/channels/#, …/videos/#). Inserting a channel whose link is
 * already stored returns that row's URI, so its id stays the same. Cursors carry the notification
 * URI and every write notifies it.
 */
public class YouTubeProvider extends ContentProvider {

    /**
     * The numbering carries meaning: codes below VIDEOS are channels and odd codes are single
     * rows, which table(), where() and args() all rely on, so renumbering breaks them.
     */
    private static final int CHANNELS = 0, CHANNEL = 1, VIDEOS = 2, VIDEO = 3;
    /**
     * NO_MATCH is -1, so an unmatched URI yields a negative code that table() rejects.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(YouTubeContract.AUTHORITY, "channels", CHANNELS);
        MATCHER.addURI(YouTubeContract.AUTHORITY, "channels/#", CHANNEL);
        MATCHER.addURI(YouTubeContract.AUTHORITY, "videos", VIDEOS);
        MATCHER.addURI(YouTubeContract.AUTHORITY, "videos/#", VIDEO);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "youtube.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The UNIQUE constraint on link is what makes insert() skip a repeated channel
                // rather than add a second row.
                db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                        + " link TEXT UNIQUE, last_update TEXT)");
                db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,"
                        + " video_id TEXT, title TEXT, description TEXT, pubdate TEXT, thumb TEXT, last_update TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    // The table a URI names; unknown URIs are refused.
    private static String table(int match, Uri uri) {
        if (match < 0)
            throw new IllegalArgumentException("Unknown URI " + uri);
        // Example: CHANNEL (1) is below VIDEOS (2), so it maps to channels; VIDEO (3) maps to
        // videos.
        return match < VIDEOS ? YouTubeContract.ChannelsContract.TABLE : YouTubeContract.VideosContract.TABLE;
    }

    // A row URI adds its id to the selection.
    private static String where(int match, String selection) {
        // For odd codes the id clause is ANDed with any caller selection, so "title=?" becomes
        // "(title=?) AND (_id=?)"; with no selection it is just "_id=?".
        return match % 2 == 1 ? DatabaseUtils.concatenateWhere(selection, "_id=?") : selection;
    }

    private static String[] args(int match, Uri uri, String[] selectionArgs) {
        // The id goes after the caller's arguments to match where() placing _id=? last.
        return match % 2 == 1
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() })
                : selectionArgs;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        Cursor cursor = helper.getReadableDatabase().query(table(match, uri), projection,
                where(match, selection), args(match, uri, selectionArgs), null, null, sortOrder);
        // The cursor watches the URI it was queried with, so notifications sent by later writes to
        // that URI reach it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        // With CONFLICT_IGNORE, a row blocked by the UNIQUE link column returns -1 instead of
        // throwing.
        long id = db.insertWithOnConflict(table(match, uri), null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // an ignored insert is a channel whose link is already there
        if (id == -1)
            id = DatabaseUtils.longForQuery(db, "SELECT _id FROM channels WHERE link=?",
                    new String[] { values.getAsString("link") });
        // The notification goes out even when the insert was skipped and an existing id was looked
        // up.
        notifyChange(uri);
        // For a repeated channel this carries the stored row's id, so callers always get a usable
        // row URI.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        int count = helper.getWritableDatabase().update(table(match, uri), values,
                where(match, selection), args(match, uri, selectionArgs));
        // Observers are notified even when no row matched and count is 0.
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        int count = helper.getWritableDatabase().delete(table(match, uri),
                where(match, selection), args(match, uri, selectionArgs));
        notifyChange(uri);
        return count;
    }
}
