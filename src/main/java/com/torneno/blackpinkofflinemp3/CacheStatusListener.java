package com.torneno.blackpinkofflinemp3;

/**
 * Told each time an item of an AudioCacheMap changes state.
 */
public interface CacheStatusListener {
    /**
     * Called without the map's lock held, on whichever thread changed the item.
     */
    void onStatusChanged(String uri, CacheItem.State state);
}
