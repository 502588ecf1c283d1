/*
 * Carries a playlist's settings and tracks, with two ways to fill them. PlaylistLoader reads the
 * app file, and its write method emits the same layout. PlaylistExpander builds a playlist from
 * parallel arrays. The Playlist(loader, context) constructor copies a loader's playlist, so load
 * must have succeeded first. Both helpers expose a volatile status so that another thread can poll
 * isBusy.
 */
package com.mivorio.dev803101.app939356;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its settings and its tracks.
 */
public class Playlist {
  String id;
  String name;
  String baseUrl;
  String dirPath;
  String extra;
  int flags;
  final List<Track> tracks = new ArrayList<>();

  /** One track of a playlist. */
  static class Track {
    final String file, title, description, type;

    Track(String file, String title, String description, String type) {
      this.file = file;
      this.title = title;
      this.description = description;
      this.type = type;
    }
  }

  private Playlist() {
  }

  /**
   * The playlist that the given loader read.
   */
  Playlist(PlaylistLoader loader, Context context) {
    Playlist read = loader.playlist;
    id = read.id;
    name = read.name;
    baseUrl = read.baseUrl;
    dirPath = read.dirPath;
    extra = read.extra;
    flags = read.flags;
    // The track list is copied but its Track objects are shared; their fields are final.
    tracks.addAll(read.tracks);
  }

  /**
   * Reads a playlist from an app file, or writes one to a stream. The file holds the settings
   * (writeUTF, flags as an int), the number of tracks and each track's four fields.
   */
  static class PlaylistLoader {
    enum LoadStatus { PENDING, RUNNING, DONE, CANCELLED, ERROR }

    volatile LoadStatus status = LoadStatus.PENDING;
    // the loaded file's last modification time
    long lastModified;
    private Playlist playlist;

    PlaylistLoader() {
    }

    // a loader that writes the given playlist
    PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    boolean isBusy() {
      // A fresh loader counts as busy until load ends.
      return status == LoadStatus.PENDING || status == LoadStatus.RUNNING;
    }

    /**
     * Reads the app file; FileNotFoundException when there is none. A read error sets ERROR and
     * the exception goes on to the caller.
     */
    void load(Context context, String filename) throws IOException {
      status = LoadStatus.RUNNING;
      // A missing file fails in the resource header, which this try also catches, so status
      // becomes ERROR before the FileNotFoundException goes on to the caller.
      try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
        Playlist read = new Playlist();
        read.id = in.readUTF();
        read.name = in.readUTF();
        read.baseUrl = in.readUTF();
        read.dirPath = in.readUTF();
        read.extra = in.readUTF();
        read.flags = in.readInt();
        // Fields are read in exactly the order write uses. Example: for two tracks the file holds
        // five strings and the flags int, then the count 2, then eight strings.
        for (int i = in.readInt(); i > 0; i--) {
          read.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
        }
        // The result is published only after the whole file has been read, so a failed load keeps
        // the earlier playlist.
        playlist = read;
        lastModified = context.getFileStreamPath(filename).lastModified();
        status = LoadStatus.DONE;
      } catch (IOException e) {
        status = LoadStatus.ERROR;
        throw e;
      }
    }

    /**
     * Needs a playlist from the constructor or from a finished load, and no null strings, since
     * writeUTF rejects null; the stream stays open and unflushed for the caller.
     */
    void write(DataOutputStream out) throws IOException {
      out.writeUTF(playlist.id);
      out.writeUTF(playlist.name);
      out.writeUTF(playlist.baseUrl);
      out.writeUTF(playlist.dirPath);
      out.writeUTF(playlist.extra);
      out.writeInt(playlist.flags);
      out.writeInt(playlist.tracks.size());
      for (Track track : playlist.tracks) {
        out.writeUTF(track.file);
        out.writeUTF(track.title);
        out.writeUTF(track.description);
        out.writeUTF(track.type);
      }
    }
  }

  /**
   * Builds a playlist with the given id and name, the settings put in its fields and one track
   * per entry of the arrays given to expand.
   */
  static class PlaylistExpander {
    enum ExpandStatus { PENDING, RUNNING, DONE, CANCELLED }

    volatile ExpandStatus status = ExpandStatus.PENDING;
    String baseUrl;
    String dirPath;
    String extra;
    int flags;
    private final Playlist playlist = new Playlist();

    PlaylistExpander(String id, String name) {
      playlist.id = id;
      playlist.name = name;
    }

    boolean isBusy() {
      return status == ExpandStatus.PENDING || status == ExpandStatus.RUNNING;
    }

    void cancel() {
      status = ExpandStatus.CANCELLED;
    }

    PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
      status = ExpandStatus.RUNNING;
      for (int i = 0; i < files.length; i++) {
        // Every array must be at least as long as files; calling expand again appends more tracks.
        playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
      }
      status = ExpandStatus.DONE;
      return this;
    }

    Playlist build() {
      // The settings are taken at build time, and the same playlist object is returned on every
      // call.
      playlist.baseUrl = baseUrl;
      playlist.dirPath = dirPath;
      playlist.extra = extra;
      playlist.flags = flags;
      return playlist;
    }
  }
}
