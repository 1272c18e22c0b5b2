/*
 * Lets a search's owner learn when its results are ready.
 */
package com.miretra.api;

public interface TwitterSearchCallback {
	public void dataAvailable();
}
