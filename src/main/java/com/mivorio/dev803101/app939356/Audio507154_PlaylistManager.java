/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps the current state in private shared preferences and announces each outcome with a local
 * broadcast. A load reads a file through a loader, checks its age and keeps the result in a static
 * field. An expand needs that static playlist, builds a new one from four string-array resources
 * and can save it afterwards. A save writes the static playlist to a private file, and a cancel
 * intent sets a flag and stops the loader and expander before it is queued.
 */
package com.mivorio.dev803101.app939356;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that deals with load/expand/save requests on a playlist.
 * <p/>
 * The current state is kept in the shared preferences so that it can be read from other components,
 * and every result is reported through a local broadcast.
 */
public class Audio507154_PlaylistManager extends IntentService {
  /**
   * In-memory copy of the last value passed to setState; error and not-loaded broadcasts report
   * its name, and onDestroy reads it to leave a save alone.
   */
  private PlaylistState state = PlaylistState.UNKNOWN;
  // running loader & expander (kept for cancelling)
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Volatile because onStartCommand and onDestroy read these fields on the main thread while the
   * worker thread assigns them.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a cancel intent and never reset, so any later load or expand handled by this same
   * instance reports a cancelled state.
   */
  private volatile boolean cancelled;
  // the local broadcast manager instance
  private LocalBroadcastManager broadcastManager;
  // the current playlist
  private static Playlist currentPlaylist;

  /**
   * Prefix for every action and broadcast action; the extra keys use their own literal prefix and
   * are not built from this.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev803101.app939356.Audio507154.PlaylistManager.";
  }

  /**
   * load a playlist with the given filename, accepting it whatever its age
   *
   * @param context
   * @param filename - the filename
   * @return an intent that can be used via startService(Intent) or IntentService.onHandleIntent
   */
  static Intent newLoadIntent(Context context, String filename) {
    // A max age of 0 turns off the age check in loadPlaylist, which only applies it when the value
    // is above 0.
    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio507154_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev803101.app939356.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev803101.app939356.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  // simple READ-ONLY state accessor.
  static PlaylistState readState(ContextWrapper context) {
    // Returns UNKNOWN when the key is absent; a stored name that matches no enum constant makes
    // valueOf throw IllegalArgumentException.
    PlaylistState state = PlaylistState.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(
        "com.mivorio.dev803101.app939356.Audio507154.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        String strStatus = prefs.getString("STATUS", PlaylistState.UNKNOWN.name());
        return PlaylistState.valueOf(strStatus);
      }
    }
    return state;
  }

  public Audio507154_PlaylistManager() {
    super("Audio507154_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before any broadcast; onCreate runs before the first onHandleIntent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // During a save the loader is the one writing the file, so its status is left alone; only a
    // pending or running load is marked cancelled.
    if (state != PlaylistState.SAVING) {
      if (loader != null && (loader.status == Playlist.PlaylistLoader.LoadStatus.PENDING ||
          loader.status == Playlist.PlaylistLoader.LoadStatus.RUNNING)) {
        loader.status = Playlist.PlaylistLoader.LoadStatus.CANCELLED;
      }
    }
    if (expander != null && (expander.status == Playlist.PlaylistExpander.ExpandStatus.PENDING ||
        expander.status == Playlist.PlaylistExpander.ExpandStatus.RUNNING)) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) { return; }
    final String action = intent.getAction();
    if ((getActionPrefix() + "action.LOAD").equals(action)) {
      // playlist loading
      setState(PlaylistState.LOADING);
      final String filename = intent.getStringExtra("com.mivorio.dev803101.app939356.PlaylistManager.extra.FILENAME");
      // When the extra is absent the default is one day, 86,400,000 ms.
      final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev803101.app939356.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
      if (filename == null || "".equals(filename)) {
        setState(PlaylistState.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
      // The flag is checked after the load, so a load that finished still reports
      // CANCELLED_LOADING if a cancel arrived meanwhile; a loader or expander that is still busy
      // is treated the same way.
      if (cancelled || (loader != null && loader.isBusy()) || (expander != null && expander.isBusy())) {
        setState(PlaylistState.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      // The state left by loadPlaylist explains the failure, e.g. STALE for a file older than the
      // max age or NOT_FOUND for a missing file; a loader ending in ERROR leaves LOADING.
      if (playlist == null) {
        // broadcast it!
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev803101.app939356.PlaylistManager.extra.STATUS", state.name());
        broadcastIntent.putExtra("com.mivorio.dev803101.app939356.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
      } else {
        // broadcast it!
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // save in statics
        currentPlaylist = playlist;
        // and broadcast
        broadcastIntent.putExtra("com.mivorio.dev803101.app939356.PlaylistManager.extra.FILENAME", filename);
        // Only the id travels in the broadcast; receivers get the object itself through
        // getCurrentPlaylist.
        broadcastIntent.putExtra("com.mivorio.dev803101.app939356.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
      }
    } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
      setState(PlaylistState.EXPANDING);
      // playlist expanding
      Playlist playlist = null;
      if (currentPlaylist == null) {
        setState(PlaylistState.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String currentId = currentPlaylist.id;
      // All four ids must be supplied: a missing one arrives as 0, which is no valid resource id,
      // so getStringArray throws Resources.NotFoundException.
      final int res_idFiles = intent.getIntExtra("com.mivorio.dev803101.app939356.PlaylistManager.extra.FILES_RES_ID", 0);
      final int res_idTitles = intent.getIntExtra("com.mivorio.dev803101.app939356.PlaylistManager.extra.TITLES_RES_ID", 0);
      final int res_idDescriptions = intent.getIntExtra("com.mivorio.dev803101.app939356.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      final int res_idTypes = intent.getIntExtra("com.mivorio.dev803101.app939356.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      final String filename = intent.getStringExtra("com.mivorio.dev803101.app939356.PlaylistManager.extra.FILENAME");
      // check if we need to save the newly build playlist
      boolean saveAfterExpand = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev803101.app939356.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

      // Cancel is checked before any work starts; a cancel arriving during expand is caught by the
      // busy check below.
      if (cancelled) {
        setState(PlaylistState.CANCELLED_EXPANDING);
        broadcastError(null, currentPlaylist.id);
        return;
      } else {
        if (currentPlaylist == null) {
          playlist = null;
        } else {
          final Resources resources = getResources();
          if (resources == null) {
            playlist = null;
          } else {
            // create the expander
            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
            if (expander == null) {
              playlist = null;
            } else {
              final String[] filenames = resources.getStringArray(res_idFiles);
              final String[] titles = resources.getStringArray(res_idTitles);
              final String[] descriptions = resources.getStringArray(res_idDescriptions);
              final String[] trackTypes = resources.getStringArray(res_idTypes);
              // pass along the playlist's settings to the expander
              expander.baseUrl = currentPlaylist.baseUrl;
              expander.dirPath = currentPlaylist.dirPath;
              expander.extra = currentPlaylist.extra;
              expander.flags = currentPlaylist.flags;
              // The settings are copied first so that the built playlist carries the old
              // playlist's base URL, directory, extra and flags.
              playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
            }
          }
        }
      }

      // A still-busy expander means the expand was interrupted, so the result is dropped even if
      // non-null and the current playlist is kept.
      if (expander != null && expander.isBusy()) {
        setState(PlaylistState.CANCELLED_EXPANDING);
        broadcastError(null, currentId);
      } else if (playlist != null) {
        // Order: state, AudioService notice, static replacement, broadcast, then the optional
        // save, which moves the stored state on to SAVING and then SAVED or ERROR_SAVING.
        setState(PlaylistState.EXPANDED);
        // POST-EXPAND
        AudioService.onPlaylistExpanded(playlist);
        // broadcast it :)
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // save in statics
        currentPlaylist = playlist;
        // and broadcast
        broadcastIntent.putExtra("com.mivorio.dev803101.app939356.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
        if (saveAfterExpand) {
          // handle 'filename' save
          savePlaylist(playlist, filename);
        }
      } else {
        setState(PlaylistState.ERROR_EXPANDING);
        broadcastError(null, currentId);
      }
    } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
      setState(PlaylistState.SAVING);
      // playlist saving
      savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev803101.app939356.PlaylistManager.extra.FILENAME"));
      return;
    } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
      // playlist cancellation is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // check for a cancel
    if (intent != null) {
      final String action = intent.getAction();
      // onStartCommand runs on the main thread before the intent is queued, so this can reach a
      // load or expand running on the worker thread; cancelling a loader only rewrites its status
      // field.
      if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.status = Playlist.PlaylistLoader.LoadStatus.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The cancel intent is still queued here, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;

    // create the loader
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before the load, so the age is measured from the moment the request began.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // A loader still busy after load (cancelled mid-way) or in ERROR yields null without
        // changing the state.
        if (loader.isBusy() || loader.status == Playlist.PlaylistLoader.LoadStatus.ERROR) {
          return playlist;
        }
        // Example: max age 86,400,000 and lastModified two days back give age 172,800,000, which
        // is above the max, so STALE; a negative age from a future timestamp is also stale.
        final long age = now - loader.lastModified;
        if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
          setState(PlaylistState.STALE);
          return null;
        }
        playlist = new Playlist(loader, this);
        setState(PlaylistState.FRESH);
        // AudioService hears of the playlist before onHandleIntent stores it in the static field
        // and broadcasts.
        AudioService.onPlaylistLoaded(playlist);
      } catch (FileNotFoundException e) {
        setState(PlaylistState.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setState(PlaylistState.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Replaces the loader field with one built for writing, so a cancel during a save reaches this
   * loader, while onDestroy skips it.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setState(PlaylistState.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setState(PlaylistState.SAVING);
    // actually save
    // create a loader for saving purposes
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }
    try {
      loader.status = Playlist.PlaylistLoader.LoadStatus.RUNNING;
      DataOutputStream out = null;
      try {
        out = new DataOutputStream(new BufferedOutputStream(
            openFileOutput(filename, MODE_PRIVATE)));
        loader.write(out);
        loader.status = Playlist.PlaylistLoader.LoadStatus.DONE;
      } catch (IOException e) {
        loader.status = Playlist.PlaylistLoader.LoadStatus.ERROR;
        // Rethrown so the outer catch reports ERROR_SAVING; the finally block flushes and closes
        // first, and close runs even when flush throws.
        throw e;
      } finally {
        if (out != null) {
          try {
            out.flush();
          } finally {
            out.close();
          }
        }
      }
      setState(PlaylistState.SAVED);
      // broadcast it
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // and broadcast
      broadcastIntent.putExtra("com.mivorio.dev803101.app939356.PlaylistManager.extra.FILENAME", filename);
      // last step is broadcasting the intent :)
      broadcastManager.sendBroadcast(broadcastIntent);
      // Returning here skips the error state and error broadcast below.
      return;
    } catch (IOException e) {
      e.printStackTrace();
    }
    setState(PlaylistState.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so readState in other components sees the new state as soon as
   * this returns.
   */
  private void setState(PlaylistState newState) {
    state = newState;
    // update the shared prefs
    SharedPreferences prefs = getSharedPreferences(
        "com.mivorio.dev803101.app939356.Audio507154.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs == null) { return; }
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null) { return; }
    editor.putString("STATUS", newState.name());
    editor.commit();
  }

  /**
   * STATUS always comes from the current state; filename and id are added only when non-null.
   */
  private void broadcastError(String filename, String id) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // and broadcast an error
    broadcastIntent.putExtra("com.mivorio.dev803101.app939356.PlaylistManager.extra.STATUS", state.name());
    if (filename != null) { broadcastIntent.putExtra("com.mivorio.dev803101.app939356.PlaylistManager.extra.FILENAME", filename); }
    if (id != null) { broadcastIntent.putExtra("com.mivorio.dev803101.app939356.PlaylistManager.extra.PLAYLIST_ID", id); }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Static, so it is shared across service instances and any caller in the package.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Lets other components replace the playlist that later expand and save requests read.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readState(contextWrapper) == PlaylistState.EXPANDING;
  }

  static boolean isLoading(ContextWrapper contextWrapper) {
    final PlaylistState state = readState(contextWrapper);
    // EXPANDING counts as loading as well as LOADING.
    return (state == PlaylistState.LOADING) || (state == PlaylistState.EXPANDING);
  }

  static boolean isSaving(ContextWrapper contextWrapper) {
    final PlaylistState state = readState(contextWrapper);
    // EXPANDING counts as saving as well as SAVING.
    return (state == PlaylistState.SAVING) || (state == PlaylistState.EXPANDING);
  }
}
