/*
 * Lists playlist states by phase: loading, expanding and saving each have a running state followed
 * by their possible outcomes.
 */
package com.mivorio.dev803101.app939356;

/**
 * The states of {@link Audio507154_PlaylistManager}, kept by name in its shared preferences.
 */
public enum PlaylistState {
  UNKNOWN,
  LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
  EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
  SAVING, SAVED, ERROR_SAVING
}
