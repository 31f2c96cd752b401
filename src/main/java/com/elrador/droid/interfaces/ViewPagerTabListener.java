package com.elrador.droid.interfaces;

/**
 * 
 *  Lets a UI element be notified when its tab is centered or uncentered.
 *
 */
public interface ViewPagerTabListener {
	
	/**
	 * Called when this UI element is centered
	 */
	public void onTabCentered();
	
	/**
	 * Called when this UI element is uncentered
	 */
	public void onTabUncentered();
}
