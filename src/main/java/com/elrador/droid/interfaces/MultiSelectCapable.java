/*
 * Lets a view say whether multi-select is allowed and toggle it.
 */
package com.elrador.droid.interfaces;

public interface MultiSelectCapable {
	public boolean isMultiSelectAllowed();
	public void enterMultiSelectMode();
	public void exitMultiSelectMode();
}
