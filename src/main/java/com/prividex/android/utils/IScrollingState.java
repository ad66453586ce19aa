package com.prividex.android.utils;

/**
 * An interface that can be used to return the state of a scrollable composite.
 */
public interface IScrollingState {

	/**
	 * Returns true if the composite is in a scrolling state.
	 */
	boolean isScrolling();
}
