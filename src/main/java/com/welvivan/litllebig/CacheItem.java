/*
 * Mutable record of one cache entry; only key is fixed, and the other fields start as null, false
 * or 0 until they are set.
 */
package com.welvivan.litllebig;

/**
 * One URI of the audio cache: its state, whether its file is cached, the download progress and
 * the path of the partial file.
 */
public class CacheItem {
    public enum State { QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY }

    /**
     * Fixed at construction; every other field is public and is changed in place.
     */
    public final String key;
    public State state;
    public boolean cached;
    public int progress;
    public String tempPath;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * The item of a key that no cache holds.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
