/*
 * Marks photo items; adds no members beyond the inherited media contract.
 */
package com.elrador.api.interfaces;

public interface ZumoPhotoBase extends ZumoMediaBase {
  
}
