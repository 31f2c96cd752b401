package com.elrador.api.interfaces;

import com.elrador.constants.FileCategory;

/**
 * Base file view: size, category and on-device cache state.
 */
public interface ZumoFileBase extends ZumoIdentifiable {
  /**
   * Returns the file size
   */
  public long getFileSize();
  
  /**
   * Returns the category of the file (enum)
   */
  public FileCategory getCategory();
  
  /**
  * Returns true if this file is already cached onto this device.
  */
  public boolean isFileCached();
}
