/*
 * Keeps the per-URI record that AudioCacheMap stores and parcels. Code in the package sets its
 * fields directly; other code reads them through the final getters.
 */
package com.privinor.backgroundmusic;

import android.os.Parcel;

import java.util.ArrayList;

/**
 * One cached audio file: its local path, whether it is downloaded, its status, its download
 * progress and the states that setItemState sets by index.
 */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String path = "";
    boolean downloaded;
    Status status = Status.NONE;
    int progress;
    final ArrayList<Status> states = new ArrayList<>();

    CacheItem() {
    }

    /** Reads an item that writeToParcel wrote. */
    CacheItem(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them, so changing one side
        // without the other breaks the loading of saved files.
        path = in.readString();
        downloaded = in.readInt() != 0;
        // Statuses are stored by name. Reordering the enum keeps saved files readable, but
        // renaming a constant makes valueOf throw on load.
        status = Status.valueOf(in.readString());
        progress = in.readInt();
        for (int count = in.readInt(); count > 0; count--)
            states.add(Status.valueOf(in.readString()));
    }

    /**
     * An item with status NONE and no path, for a URI the cache does not hold.
     */
    public static CacheItem empty() {

        return new CacheItem();
    }

    void writeToParcel(Parcel dest) {
        dest.writeString(path);
        dest.writeInt(downloaded ? 1 : 0);
        dest.writeString(status.name());
        dest.writeInt(progress);
        dest.writeInt(states.size());
        for (Status state : states)
            dest.writeString(state.name());
    }

    /** Sets the state at stateIndex, the states before it being NONE until set. */
    void setState(int stateIndex, Status state) {
        // For example, setState(2, READY) on an empty list pads it to NONE, NONE and then sets
        // index 2, giving NONE, NONE, READY.
        while (states.size() <= stateIndex)
            states.add(Status.NONE);
        states.set(stateIndex, state);
    }

    public final Status getState(int stateIndex) {

        // An index past the end reads as NONE instead of throwing.
        return (stateIndex < states.size()) ? (states.get(stateIndex)) : (Status.NONE);
    }

    public final String getPath() {

        return path;
    }

    public final boolean isDownloaded() {

        return downloaded;
    }

    public final Status getStatus() {

        return status;
    }

    public final int getProgress() {

        return progress;
    }
}
