package com.elrador.api.interfaces;

import com.elrador.api.parcelable.ZumoSong;

/**
 * Read-only song metadata on top of the media id.
 */
public interface ZumoSongBase extends ZumoMediaBase {
  /**
   * Returns the title of this Song
   */
  public String getTitle();
  
  /**
   * Returns the artist of this Song
   */
  public String getArtist();
  
  /**
   * Returns the album of this Song
   */
  public String getAlbum();

  /**
   * Returns true if this song is DRM protected
   */
  public boolean isDrmProtected();
  
  /**
   * Returns the length of this Song
   */
  public int getLength();
  
  /**
   * Returns this song as the parcelable ZumoSong type.
   */
  public ZumoSong asZumoSong();
}
