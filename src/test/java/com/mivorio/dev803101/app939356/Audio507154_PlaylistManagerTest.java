/*
 * Drives the playlist manager service synchronously under Robolectric. setUp clears the static
 * current playlist, listens for the manager's local broadcasts and creates the service. run()
 * calls onHandleIntent on the calling thread and idles the main looper so the broadcasts arrive.
 * It then returns the stored state followed by the short names of the broadcasts, for example
 * "FRESH PLAYLIST_LOADED". Playlists are built with mix(), written with PlaylistLoader and
 * compared as dump() strings, so a save-and-load round trip shows up as two equal strings.
 */
package com.mivorio.dev803101.app939356;

import static com.mivorio.dev803101.app939356.Audio507154_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class Audio507154_PlaylistManagerTest {
  /**
   * A is the manager's action prefix; X prefixes every extra name.
   */
  static final String A = getActionPrefix(), X = "com.mivorio.dev803101.app939356.PlaylistManager.extra.";
  final Application app = RuntimeEnvironment.getApplication();
  final List<Intent> sent = new ArrayList<>();
  Audio507154_PlaylistManager svc;

  @Before public void setUp() {
    setCurrentPlaylist(null);
    IntentFilter f = new IntentFilter();
    // An intent only matches a filter that lists every category the intent carries, so DEFAULT is
    // added next to the five broadcast actions.
    for (String b : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED ERROR PLAYLIST_EXPANDED PLAYLIST_SAVED".split(" ")) f.addAction(A + "broadcast." + b);
    f.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent i) { sent.add(i); }
    }, f);
    // Only the created instance is used; its intents are handed in by run() rather than through
    // its own worker.
    svc = Robolectric.buildService(Audio507154_PlaylistManager.class).create().get();
  }

  /** Hands the intent to the worker's onHandleIntent; gives the state and the broadcasts sent. */
  String run(Intent i) {
    sent.clear();
    svc.onHandleIntent(i);
    shadowOf(Looper.getMainLooper()).idle();
    // Read after idling, so the state stored by the handled intent is visible.
    String r = readState(app).name();
    // "broadcast." is 10 characters, so an action of A + "broadcast.PLAYLIST_LOADED" becomes
    // "PLAYLIST_LOADED".
    for (Intent b : sent) r += " " + b.getAction().substring(A.length() + 10);
    return r;
  }

  static Intent act(String action, String file) {
    return new Intent(A + "action." + action).putExtra(X + "FILENAME", file);
  }

  static Intent expand(String file, boolean save) {
    // The four array resources supply the file, title, description and type of each expanded
    // track.
    return act("EXPAND", file).putExtra(X + "SAVE_AFTER_EXPANDING", save)
        .putExtra(X + "FILES_RES_ID", R.array.audio507154_files).putExtra(X + "TITLES_RES_ID", R.array.audio507154_titles)
        .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.audio507154_descriptions)
        .putExtra(X + "TRACK_TYPES_RES_ID", R.array.audio507154_track_types);
  }

  /**
   * One track whose four fields are all "a.mp3"; the same array is passed for every field, so the
   * argument order does not matter here.
   */
  static Playlist mix() {
    Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("7", "Mix");
    e.baseUrl = "http://h/";
    e.dirPath = "d";
    e.extra = "x";
    e.flags = 3;
    String[] t = {"a.mp3"};
    return e.expand(t, t, t, t).build();
  }

  static String dump(Playlist p) {
    // Joins the playlist fields with '|', then appends each track as file,title,description,type,
    // so any difference in a field changes the string.
    String s = p.id + "|" + p.name + "|" + p.baseUrl + "|" + p.dirPath + "|" + p.extra + "|" + p.flags;
    for (Playlist.Track t : p.tracks) s += "|" + t.file + "," + t.title + "," + t.description + "," + t.type;
    return s;
  }

  void write(String file, long age) throws IOException {
    try (DataOutputStream o = new DataOutputStream(app.openFileOutput(file, 0))) {
      new Playlist.PlaylistLoader(mix()).write(o);
    }
    // Back-dates the file by age milliseconds; a negative age puts its time in the future.
    app.getFileStreamPath(file).setLastModified(System.currentTimeMillis() - age);
  }

  @Test public void loadReadsSavedFileAndHandsItToAudioService() throws IOException {
    // At 30 days old the file still loads FRESH through newLoadIntent, unlike the bare LOAD action
    // below.
    write("p", 30L * 86400000);
    assertEquals("FRESH PLAYLIST_LOADED", run(newLoadIntent(app, "p")));
    assertEquals("7", sent.get(0).getStringExtra(X + "PLAYLIST_ID"));
    assertEquals(dump(mix()), dump(getCurrentPlaylist()));
    assertSame(getCurrentPlaylist(), AudioService.playlist);
  }

  @Test public void loadChecksAgeDefaultOneDayAndReportsMissingOrBadFiles() throws IOException {
    // One hour old is under the one-day default, so the file loads FRESH.
    write("p", 3600000);
    assertEquals("FRESH PLAYLIST_LOADED", run(act("LOAD", "p")));
    // Cleared so the test can show that the failed loads below leave no playlist behind.
    setCurrentPlaylist(null);
    // Two days old exceeds the default, so the file is STALE and is not loaded.
    write("p", 2L * 86400000);
    assertEquals("STALE PLAYLIST_NOT_LOADED", run(act("LOAD", "p")));
    // A file dated an hour in the future is also STALE.
    write("p", -3600000);
    assertEquals("STALE PLAYLIST_NOT_LOADED", run(act("LOAD", "p")));
    assertEquals("STALE", sent.get(0).getStringExtra(X + "STATUS"));
    assertNull(getCurrentPlaylist());
    assertEquals("NOT_FOUND PLAYLIST_NOT_LOADED", run(act("LOAD", "none")));
    // A one-byte file cannot be read as a playlist, so loading it ends in ERROR_LOADING.
    try (OutputStream o = app.openFileOutput("bad", 0)) { o.write(1); }
    assertEquals("ERROR_LOADING PLAYLIST_NOT_LOADED", run(act("LOAD", "bad")));
    assertNull(getCurrentPlaylist());
  }

  @Test public void expandGivesTracksFromArraysToAudioService() {
    setCurrentPlaylist(mix());
    assertEquals("EXPANDED PLAYLIST_EXPANDED", run(expand(null, false)));
    assertEquals("7", sent.get(0).getStringExtra(X + "PLAYLIST_ID"));
    // Id, name, URL, folder, extra and flags stay as mix() set them, while the tracks come from
    // the resource arrays and replace the single a.mp3 track.
    assertEquals("7|Mix|http://h/|d|x|3|track01.mp3,Morning Theme,The opening track,mp3"
        + "|track02.mp3,Evening Theme,The closing track,mp3", dump(getCurrentPlaylist()));
    assertSame(getCurrentPlaylist(), AudioService.playlist);
  }

  @Test public void saveWritesCurrentPlaylistToFile() throws IOException {
    setCurrentPlaylist(mix());
    assertEquals("SAVED PLAYLIST_SAVED", run(act("SAVE", "s")));
    assertEquals("s", sent.get(0).getStringExtra(X + "FILENAME"));
    Playlist.PlaylistLoader l = new Playlist.PlaylistLoader();
    l.load(app, "s");
    // Reading the file back through PlaylistLoader and the Playlist constructor must reproduce
    // mix() field for field.
    assertEquals(dump(mix()), dump(new Playlist(l, app)));
  }

  @Test public void emptyNamesAndNoPlaylistAreErrors() {
    // The first three calls all fail: an empty name on load, and save and expand with no current
    // playlist; each ends in the generic ERROR broadcast.
    assertEquals("ERROR_LOADING ERROR", run(act("LOAD", "")));
    assertEquals("ERROR_SAVING ERROR", run(act("SAVE", "s")));
    assertEquals("ERROR_EXPANDING ERROR", run(expand("s", true)));
    setCurrentPlaylist(mix());
    assertEquals("ERROR_SAVING ERROR", run(act("SAVE", "")));
    // With a playlist present, an empty name still lets expanding succeed; the save step is
    // skipped without an error, so only PLAYLIST_EXPANDED is sent.
    assertEquals("EXPANDED PLAYLIST_EXPANDED", run(expand("", true)));
    // None of the failed calls above wrote the file "s".
    assertFalse(app.getFileStreamPath("s").exists());
  }

  @Test public void cancelEndsLaterLoadAndExpandAsCancelled() throws IOException {
    write("p", 0);
    run(newLoadIntent(app, "p"));
    Playlist loaded = getCurrentPlaylist();
    // CANCEL goes in through onStartCommand, and the onHandleIntent calls that follow then end as
    // cancelled.
    svc.onStartCommand(act("CANCEL", null), 0, 1);
    assertEquals("CANCELLED_LOADING ERROR", run(newLoadIntent(app, "p")));
    assertEquals("CANCELLED_EXPANDING ERROR", run(expand(null, false)));
    assertEquals("CANCELLED_EXPANDING", sent.get(0).getStringExtra(X + "STATUS"));
    assertEquals("7", sent.get(0).getStringExtra(X + "PLAYLIST_ID"));
    // Cancelled runs leave the earlier loaded playlist as the current one.
    assertSame(loaded, getCurrentPlaylist());
  }

  @Test public void readersFollowStatesOfLoadAndExpandThenSave() {
    List<String> seen = new ArrayList<>();
    SharedPreferences prefs = app.getSharedPreferences("com.mivorio.dev803101.app939356.Audio507154.PlaylistManager", 0);
    // Records the state and the loading, expanding and saving flags at every preference change, in
    // order.
    SharedPreferences.OnSharedPreferenceChangeListener l = (p, k) ->
        seen.add(readState(app) + " " + isLoading(app) + isExpanding(app) + isSaving(app));
    prefs.registerOnSharedPreferenceChangeListener(l);
    assertEquals(PlaylistState.UNKNOWN, readState(app));
    run(newLoadIntent(app, "none"));
    setCurrentPlaylist(mix());
    // Expanding with save requested goes through EXPANDING, EXPANDED, SAVING and SAVED, and sends
    // both broadcasts.
    assertEquals("SAVED PLAYLIST_EXPANDED PLAYLIST_SAVED", run(expand("e", true)));
    // While EXPANDING with a save still to come, all three flags read true; during SAVING only
    // isSaving does.
    assertEquals(Arrays.asList("LOADING truefalsefalse", "NOT_FOUND falsefalsefalse", "EXPANDING truetruetrue",
        "EXPANDED falsefalsefalse", "SAVING falsefalsetrue", "SAVED falsefalsefalse"), seen);
    assertTrue(app.getFileStreamPath("e").exists());
    prefs.unregisterOnSharedPreferenceChangeListener(l);
  }
}
