package com.elrador.api.interfaces;

/**
 * Media item that reports whether it is a leaf node.
 */
public interface ZumoAggregatingMediaBase extends ZumoMediaBase {
  /**
   * Returns true if this item represents a leaf node
   */
  public boolean isLeaf();

}
