/*
 * Callback interface for cache status events; its one method reports a key and that key's new
 * CacheItem.State.
 */
package com.welvivan.litllebig;

/**
 * Listens to the events of an audio cache.
 */
public interface CacheEventListener {
    /**
     * Told each state change of a cache item.
     */
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.State state);
    }
}
