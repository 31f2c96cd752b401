/*
 * Marks video items; adds no members beyond the inherited media contract.
 */
package com.elrador.api.interfaces;

public interface ZumoVideoBase extends ZumoMediaBase {
  
}
