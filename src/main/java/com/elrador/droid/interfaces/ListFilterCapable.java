package com.elrador.droid.interfaces;

/**
 * Pairs a filter dialog with a check of whether filtering is currently allowed.
 */
public interface ListFilterCapable {
	/**
	 * Displays a dialog with filter options for the view.
	 */
	void showFilterDialog();
	
	
	/**
	 * Returns whether or not the user can currently
	 * filter the list. 
	 * @return boolean
	 */
	boolean isFilterAllowed();
}
