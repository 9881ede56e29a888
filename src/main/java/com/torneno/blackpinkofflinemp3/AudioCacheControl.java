package com.torneno.blackpinkofflinemp3;

import android.app.PendingIntent;

/**
 * What a bound client of AudioCacheService can do with the cache.
 */
public interface AudioCacheControl {
    boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent callback);

    boolean queueDownload(String uri);

    boolean deleteFile(String uri);

    /**
     * A CacheItem describes one uri's entry: its file path, its size, its state and whether its
     * file was saved.
     */
    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    String getFilePath(String uri);

    String getItemName(String uri);

    String getCacheDirectory();

    void setItemState(String uri, CacheItem.State state);

    void setItemSize(String uri, int size);

    void setItemSizeAndState(String uri, int size, CacheItem.State state);

    void setItemSaved(String uri, boolean saved);
}
