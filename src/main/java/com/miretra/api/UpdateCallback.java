package com.miretra.api;

/**
 * Told, on the UI thread, when an UpdateTask has finished: updateType is the table it loaded and
 * wasUpdated whether the data server sent any rows for it.
 */
public interface UpdateCallback {
	void doUpdate(String updateType, boolean wasUpdated);
}
