/*
 * Declares a store of per-URI cache items. Setters record where a download goes, whether it
 * finished, and its status, progress and indexed states; getters read these back, and status
 * changes go to a single listener.
 */
package com.privinor.backgroundmusic;

/**
 * A cache of audio files downloaded from URIs. Items are keyed by their source URI
 * (cacheFileName).
 */
public interface AudioCache {

    /** Told of every status set on an item. */
    interface Listener {
        void onStatusChanged(String fileName, CacheItem.Status status);
    }

    CacheItem getItem(String cacheFileName);

    String getCacheFolder();

    void setListener(Listener listener);

    void setProgress(String cacheFileName, int progress);

    /**
     * stateIndex picks one slot in the item's list of states, which is kept apart from its single
     * status.
     */
    void setItemState(String cacheFileName, int stateIndex, CacheItem.Status status);

    void setStatus(String cacheFileName, CacheItem.Status status);

    void setPath(String cacheFileName, String filePath);

    void setDownloaded(String cacheFileName, boolean isDownloaded);

    boolean contains(String cacheFileName);

    boolean isCached(String cacheFileName);

    CacheItem.Status getStatus(String cacheFileName);

    String getFilePath(String cacheFileName);

    String getFileName(String cacheFileName);

    String createFilePath(String cacheFileName);
}
