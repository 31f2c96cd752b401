package com.elrador.api.interfaces;

/**
 * Identifiable photo album exposed through its numeric album id.
 */
public interface ZumoPhotoAlbumBase extends ZumoIdentifiable {
  /**
   * Returns the Album Id of this Album
   */
  public long getAlbumId();

}
