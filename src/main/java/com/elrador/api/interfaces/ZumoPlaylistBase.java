package com.elrador.api.interfaces;

/**
 * Identifiable playlist exposed through its numeric playlist id.
 */
public interface ZumoPlaylistBase extends ZumoIdentifiable {
  /**
   * Returns the Playlist Id of an Playlist
   */
  public long getPlaylistId();

}
