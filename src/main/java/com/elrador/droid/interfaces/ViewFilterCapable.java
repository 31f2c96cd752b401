/*
 * Marker that requires implementers to report a Category through getCategory().
 */
package com.elrador.droid.interfaces;

public interface ViewFilterCapable extends CategoryInfo{}
