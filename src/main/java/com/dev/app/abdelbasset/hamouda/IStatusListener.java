/*
 * Receives a track uri together with its new cache state.
 */
package com.dev.app.abdelbasset.hamouda;

public interface IStatusListener {
	void onStatusChange(String fromUri, CacheItem.CacheState state);
}
