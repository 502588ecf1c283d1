/*
 * Both callbacks overwrite the one static playlist, so it holds whichever playlist was loaded or
 * expanded last.
 */
package com.mivorio.dev803101.app939356;

/**
 * The audio service's side of the playlist manager: it records the playlist it is to play.
 * Nothing in the app plays audio, so there is no player here.
 */
public class AudioService {
  // the playlist to play
  static Playlist playlist;

  static void onPlaylistLoaded(Playlist loaded) {
    playlist = loaded;
  }

  static void onPlaylistExpanded(Playlist expanded) {
    playlist = expanded;
  }
}
