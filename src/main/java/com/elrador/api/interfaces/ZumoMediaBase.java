package com.elrador.api.interfaces;

/**
 * File that also carries a numeric media id.
 */
public interface ZumoMediaBase extends ZumoFileBase {
  
  /**
   * Returns the media id of this library item.
   */
  public long getMediaId();

}
