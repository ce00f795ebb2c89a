/*
 * Holds the items in a LinkedHashMap keyed by source URI and serves both as the AudioCache and as
 * its Parcelable form. Every setter goes through item(), so setting anything on an unknown URI
 * adds it; getters go through getItem() and never add. Only setStatus tells the listener. The
 * parcel layout, a count followed by URI and item pairs, is the layout AudioCacheSaver writes to
 * disk and AudioCacheLoader reads back.
 */
package com.privinor.backgroundmusic;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The AudioCache itself: items keyed by their source URI. A setter on a URI that is not held yet
 * adds the item. It is parcelled into intents and into the cache file; the listener is not.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * Insertion order is kept, so a parcel round trip restores the items in the order they were
     * first set.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    private Listener listener;

    public AudioCacheMap() {
    }

    protected AudioCacheMap(Parcel in) {
        // Mirrors writeToParcel exactly: the item count comes first, then each URI string followed
        // by that item's own fields.
        for (int count = in.readInt(); count > 0; count--) {
            String cacheFileName = in.readString();
            items.put(cacheFileName, new CacheItem(in));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            dest.writeString(entry.getKey());
            entry.getValue().writeToParcel(dest);
        }
    }

    @Override
    public int describeContents() {

        return 0;
    }

    /** Gets the item, adding it first when the map does not hold it. */
    private CacheItem item(String cacheFileName) {
        CacheItem item = items.get(cacheFileName);
        if (item == null) {
            item = new CacheItem();
            items.put(cacheFileName, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String cacheFileName) {
        CacheItem item = items.get(cacheFileName);
        // A missing URI gets a fresh empty item that is not stored, so changing that item leaves
        // the map unchanged; a held item is returned as the live object.
        return (item != null) ? (item) : (CacheItem.empty());
    }

    /**
     * The app's folder in the device's music folder.
     */
    @Override
    public String getCacheFolder() {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // Only the path is built here; the folder itself is not created.
        return new File(music, "com.privinor.backgroundmusic").getPath();
    }

    @Override
    public void setListener(Listener listener) {

        this.listener = listener;
    }

    @Override
    public void setProgress(String cacheFileName, int progress) {

        item(cacheFileName).progress = progress;
    }

    @Override
    public void setItemState(String cacheFileName, int stateIndex, CacheItem.Status status) {

        item(cacheFileName).setState(stateIndex, status);
    }

    @Override
    public void setStatus(String cacheFileName, CacheItem.Status status) {
        item(cacheFileName).status = status;
        // The status is stored before the listener is called, so reading it back from inside the
        // callback gives the new value.
        if (listener != null)
            listener.onStatusChanged(cacheFileName, status);
    }

    @Override
    public void setPath(String cacheFileName, String filePath) {

        item(cacheFileName).path = filePath;
    }

    @Override
    public void setDownloaded(String cacheFileName, boolean isDownloaded) {

        item(cacheFileName).downloaded = isDownloaded;
    }

    @Override
    public boolean contains(String cacheFileName) {

        return items.containsKey(cacheFileName);
    }

    @Override
    public boolean isCached(String cacheFileName) {

        // Being cached depends only on the downloaded flag; a path by itself does not make an item
        // cached.
        return getItem(cacheFileName).downloaded;
    }

    @Override
    public CacheItem.Status getStatus(String cacheFileName) {

        return getItem(cacheFileName).status;
    }

    @Override
    public String getFilePath(String cacheFileName) {

        return getItem(cacheFileName).path;
    }

    @Override
    public String getFileName(String cacheFileName) {

        return new File(getFilePath(cacheFileName)).getName();
    }

    /**
     * A path in the cache folder named after the URI's last path segment, or after the whole
     * encoded URI when it has none.
     */
    @Override
    public String createFilePath(String cacheFileName) {
        String name = Uri.parse(cacheFileName).getLastPathSegment();
        // For example, a URI ending in /music/a.mp3 gives the cache folder plus a.mp3. A URI with
        // no path segment gets null here and is named by its encoded form instead. URIs that share
        // a last segment get the same path.
        return new File(getCacheFolder(), (name != null) ? (name) : (Uri.encode(cacheFileName))).getPath();
    }
}
