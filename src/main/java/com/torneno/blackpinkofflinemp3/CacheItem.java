package com.torneno.blackpinkofflinemp3;

/**
 * One uri's entry in an AudioCacheMap: where its file is, how large it is, what is happening to
 * it, and whether its file was saved.
 */
public class CacheItem {
    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String uri;
    /**
     * Empty, never null, means no file path is known.
     */
    public String filePath = "";
    public int size;
    public State state = State.READY;
    public boolean saved;

    CacheItem(String uri) {
        this.uri = uri;
    }

    /**
     * The item that stands for "no item": no uri, no path, READY and not saved.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }

    CacheItem copy() {
        CacheItem copy = new CacheItem(uri);
        copy.filePath = filePath;
        copy.size = size;
        copy.state = state;
        copy.saved = saved;
        return copy;
    }
}
