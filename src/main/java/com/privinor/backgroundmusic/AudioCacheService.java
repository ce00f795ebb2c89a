/*
 * Keeps an audio cache map inside an Android service and drives three background services around
 * it: AudioCacheLoader reads a cache file, AudioCacheSaver writes one, and FileDownloader fetches
 * audio files. Requests arrive either as intents in onStartCommand or as direct calls through the
 * binder. Each background service answers by broadcast, and the inner receiver for that service
 * checks the answer against the name it is waiting for, updates the cache and the loading or
 * saving flags, and re-broadcasts under the AudioCache actions for activities. A load asked for
 * during a save is parked in pendingFileName and started when that save ends. onCreate must run
 * first, because it resets the flags and registers the receivers; onDestroy unregisters them,
 * saves to the last loaded file name and drops the cache, after which the delegating methods
 * return empty defaults.
 */
package com.privinor.backgroundmusic;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each AudioCache method here forwards to the cache field after a null check, so calls made after
 * onDestroy has set cache to null do nothing or return a default value instead of failing.
 */
public class AudioCacheService extends Service
        implements AudioCache {
    /**
     * loadedFileName holds the name of the last cache file whose load completed, and onDestroy
     * saves back to it; while it is empty, that save is skipped. pendingFileName holds one load
     * request made during a save, and a later request overwrites an earlier one.
     */
    String loadedFileName = "", pendingFileName = "";

    /**
     * Handles replies from AudioCacheLoader. A reply is acted on only if its FILENAME equals
     * loadingFileName, so replies from a load that a newer loadCache call replaced, or that arrive
     * after onDestroy has reset the name, are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privinor.backgroundmusic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String   fileName;
                Intent   outIntent;

                fileName = intent.getStringExtra("com.privinor.backgroundmusic.extra.FILENAME");
                // A null name fails this check, and so does any name other than the one now
                // loading. For example, if "a.dat" is still loading when loadCache("b.dat") is
                // called, a LOADED reply for "a.dat" is ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // onDestroy later passes this name to saveCache, so the cache loaded here is
                    // written back to the same file.
                    loadedFileName = fileName;
                    // The loaded map replaces the whole cache, so every item the service held
                    // before this point is discarded, along with the listener that onCreate set on
                    // it.
                    cache   = (AudioCacheMap) intent.getParcelableExtra("com.privinor.backgroundmusic.extra.AUDIO_CACHE");
                    // Clearing a pending request for the same name stops the end of the next save
                    // from loading this file a second time.
                    if (fileName.equals(pendingFileName))
                        pendingFileName = "";
                    // Set a listener for any status changes.
                    cache.setListener(new Listener() {
                        @Override
                        public void onStatusChanged(String filePath, CacheItem.Status status) {
                            // Each status change on the new cache is re-broadcast as STATUS_CHANGE
                            // and then passed to the listener given through setListener, if one is
                            // set.
                            broadcastStatus(filePath, status);
                            if (listener != null) {
                                listener.onStatusChanged(filePath, status);
                            }
                        } // onStatusChanged
                    });

                    // Broadcast a message to any activity
                    // with a registered receiver.
                    outIntent = new Intent();
                    // Activities hear the result under the service's own AudioCache action, not
                    // the loader's action, with the file name as the extra.
                    outIntent.setAction("com.privinor.backgroundmusic.AudioCache.broadcast.LOADED");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra("com.privinor.backgroundmusic.extra.FILENAME", fileName);
                    sendBroadcast(outIntent);
                    // The loading flags are cleared only after the new cache is installed, so a
                    // loadCache call for the same name is refused until this point.
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.privinor.backgroundmusic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.privinor.backgroundmusic.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // A cancelled load keeps the current cache and tells activities by FILENAME. A
                    // failed load, handled below, sends an error broadcast whose FILE extra is
                    // empty.
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.privinor.backgroundmusic.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.privinor.backgroundmusic.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheSaver. Each of the three outcomes, saved, cancelled or
     * failed, clears the saving flags and then starts any load that was parked while the save ran.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privinor.backgroundmusic.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String   fileName;
                Intent   outIntent;

                fileName = intent.getStringExtra("com.privinor.backgroundmusic.extra.FILENAME");
                // Only the save currently in progress counts. A reply for any other name leaves
                // saving set and keeps the pending load waiting.
                if (fileName != null && fileName.equals(savingFileName)) {
                    outIntent = new Intent();
                    outIntent.setAction("com.privinor.backgroundmusic.AudioCache.broadcast.SAVED");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra("com.privinor.backgroundmusic.extra.FILENAME", fileName);
                    sendBroadcast(outIntent);

                    saving = false;
                    savingFileName = "";
                    // The saving flag is cleared first, so loadCache starts the loader now instead
                    // of parking the same name again. pendingFileName is cleared after the call
                    // returns.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.privinor.backgroundmusic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.privinor.backgroundmusic.extra.FILENAME");
                // A cancelled save is reported through the same CANCELLED broadcast that a
                // cancelled load uses, so a listening activity tells the two apart only by the
                // file name.
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.privinor.backgroundmusic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.privinor.backgroundmusic.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles progress and results from FileDownloader for individual URIs. Every branch ignores a
     * null or empty FROM_URI and any URI that the cache does not contain, so downloads started for
     * other items never change the cache.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String  action = intent.getAction();
            if ("com.privinor.backgroundmusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String   fromUri, toPath;
                Intent   outIntent;

                fromUri = intent.getStringExtra("com.privinor.backgroundmusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The destination path is copied from the downloader's broadcast into the
                    // re-broadcast, not read from the cache.
                    if (cache.contains(fromUri)) {
                        toPath = intent.getStringExtra("com.privinor.backgroundmusic.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                        // Broadcast a message to any activity
                        // with a registered receiver.
                        outIntent = new Intent();
                        outIntent.setAction("com.privinor.backgroundmusic.AudioCache.broadcast.DOWNLOADING");
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra("com.privinor.backgroundmusic.extra.FROM_URI", fromUri);
                        outIntent.putExtra("com.privinor.backgroundmusic.extra.TO_PATH", toPath);
                        sendBroadcast(outIntent);
                    }
                }
            }
            if ("com.privinor.backgroundmusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String   fromUri, toPath;
                boolean  autoplay;
                Intent   outIntent;

                fromUri = intent.getStringExtra("com.privinor.backgroundmusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        toPath = intent.getStringExtra("com.privinor.backgroundmusic.extra.TO_PATH");
                        // The downloaded flag is set before the status, so anything that reacts to
                        // the DOWNLOADED status already sees the item as downloaded.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // The AUTOPLAY value comes back from the downloader, which received it
                        // from download(), and is passed on to activities. If it is missing, it
                        // counts as false.
                        autoplay = intent.getBooleanExtra("com.privinor.backgroundmusic.extra.AUTOPLAY", false);
                        // Broadcast a message to any activity
                        // with a registered receiver.
                        outIntent = new Intent();
                        outIntent.setAction("com.privinor.backgroundmusic.AudioCache.broadcast.DOWNLOADED");
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra("com.privinor.backgroundmusic.extra.FROM_URI", fromUri);
                        outIntent.putExtra("com.privinor.backgroundmusic.extra.TO_PATH", toPath);
                        outIntent.putExtra("com.privinor.backgroundmusic.extra.AUTOPLAY", autoplay);
                        sendBroadcast(outIntent);
                    }
                }
            }
            else if ("com.privinor.backgroundmusic.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.privinor.backgroundmusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancelled download only changes the item's status. Unlike the other
                    // outcomes, it sends no AudioCache broadcast of its own.
                    if (cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    }
                }
            }
            else if ("com.privinor.backgroundmusic.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.privinor.backgroundmusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        // The error status is set whether or not a message came with the error
                        // broadcast.
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String  errorMessage = intent.getStringExtra("com.privinor.backgroundmusic.extra.ERROR_MESSAGE");
                        // With a message, the message travels in ERROR_MESSAGE and the URI in
                        // FILE. Without one, broadcastError sends FILE as an empty string.
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            // Broadcast a message to any activity
                            // with a registered receiver.
                            Intent outIntent = new Intent();
                            outIntent.setAction("com.privinor.backgroundmusic.AudioCache.broadcast.ERROR");
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            outIntent.putExtra("com.privinor.backgroundmusic.extra.ERROR_MESSAGE", errorMessage);
                            outIntent.putExtra("com.privinor.backgroundmusic.extra.FILE", fromUri);
                            sendBroadcast(outIntent);
                        }
                        else {
                            broadcastError();
                        }

                    }
                }
            }
        }
    }

    /**
     * Cache items
     */
    AudioCache  cache = new AudioCacheMap();

    private final Handler handler = new Handler();

    /** Listener **/
    private Listener listener;

    /** Runtime Receivers **/
    private FileDownloaderReceiver downloaderReceiver;
    private boolean loading;
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean saving;
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * After onDestroy sets cache to null, this returns CacheItem.empty() rather than null.
     */
    @Override
    public final CacheItem getItem(String cacheFileName) {

        return (cache != null) ? cache.getItem(cacheFileName) : CacheItem.empty();
    }

    /**
     * Gets the cache folder path
     * @return
     */
    @Override
    public final String getCacheFolder() {

        return (cache != null) ? (cache.getCacheFolder()) : ("");
    }

    /**
     * Sets this service's listener.
     */
    @Override
    public final void setListener(Listener listener) {

        // Only one listener is kept; a new call replaces the earlier one, and passing null stops
        // forwarding. Status broadcasts are sent either way.
        this.listener = listener;
    }

    /**
     * Sets the progress for a cache item.
     * @param cacheFileName
     */
    @Override
    public final void setProgress(String cacheFileName, int progress) {

        if (cache != null) {
            cache.setProgress(cacheFileName, progress);
        }
    }

    @Override
    public final void setItemState(String cacheFileName, int stateIndex, CacheItem.Status status) {
        if (cache != null) {
            cache.setItemState(cacheFileName, stateIndex, status);
        }
    }

    @Override
    public final void setStatus(String cacheFileName, CacheItem.Status status) {

        if (cache != null) {
            cache.setStatus(cacheFileName, status);
        }
    }

    /**
     * Sets the file system path for a cache item.
     * @param cacheFileName
     * @param filePath
     */
    @Override
    public final void setPath(String cacheFileName, String filePath) {

        if (cache != null) {
            cache.setPath(cacheFileName, filePath);
        }
    }

    /**
     * Sets the downloaded state for a cache item.
     * @param cacheFileName
     * @param isDownloaded
     */
    @Override
    public final void setDownloaded(String cacheFileName, boolean isDownloaded) {

        if (cache != null) {
            cache.setDownloaded(cacheFileName, isDownloaded);
        }
    }

    /**
     * Downloads a file to local storage.
     * @param fromUri
     * @param overwrite
     * @param autoplay
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        // Returns true when the file is already cached or a download has been started, and false
        // for a null cache, a null or empty URI, or no network. The result of the download itself
        // arrives later through the downloader broadcasts.
        if (cache != null && (fromUri != null && fromUri.length() > 0)) {
            String  toPath;
            File    file;

            // If the file is in the cache
            // and we don't want to overwrite the file,
            // broadcast that the file is already in the cache
            if (!overwrite && cache.isCached(fromUri)) {
                // If the item counts as cached but its file has been removed from disk, this
                // branch falls through and the file is downloaded again, provided the device is
                // online.
                toPath = cache.getFilePath(fromUri);
                file = new File(toPath);
                if (file.exists()) {
                    // Set the file status
                    cache.setStatus(fromUri, CacheItem.Status.READY);

                    // Broadcast a message to any activity
                    // with a registered receiver.
                    Intent intent = new Intent();
                    intent.setAction("com.privinor.backgroundmusic.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.privinor.backgroundmusic.extra.FROM_URI", fromUri);
                    intent.putExtra("com.privinor.backgroundmusic.extra.TO_PATH", toPath);
                    intent.putExtra("com.privinor.backgroundmusic.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }

            // When the device is offline and the file is not already usable, nothing is queued and
            // the method returns false, with no broadcast.
            if (NetworkUtils.isOnline()) {
                // Set the item state
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);

                // Create local storage directories if necessary
                file = new File(cache.getCacheFolder());
                // The return value of mkdirs is ignored, because it is also false when the folder
                // already exists.
                file.mkdirs();

                // Set the local file path
                toPath = cache.createFilePath(fromUri);
                // The new path is stored on the item before the downloader starts, so the
                // downloader's broadcasts and later isCached or getFilePath calls refer to the
                // same location.
                cache.setPath(fromUri, toPath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.privinor.backgroundmusic.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.privinor.backgroundmusic.extra.TO_PATH", cache.getFilePath(fromUri));
                // The downloader is asked for audio content only, and it is also sent a list of
                // MIME types that it should reject.
                downloadIntent.putExtra("com.privinor.backgroundmusic.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.privinor.backgroundmusic.extra.AUTOPLAY", autoplay);
                downloadIntent.putExtra("com.privinor.backgroundmusic.extra.OVERWRITE", overwrite);
                // text/html is the only type listed. This stops, for example, an error web page
                // from being saved as an audio file.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.privinor.backgroundmusic.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // The download itself runs in FileDownloader. The OVERWRITE and AUTOPLAY flags are
                // passed on, and AUTOPLAY comes back in its DOWNLOADED broadcast.
                startService(downloadIntent);
                return true;
            }
        }
        // This line is also reached when overwrite is false, the file is cached but missing, and
        // the device is offline.
        return false;
    }

    /**
     * Sends a generic ERROR broadcast with an empty FILE extra and no ERROR_MESSAGE, so receivers
     * cannot tell which item failed.
     */
    final void broadcastError() {
        // Broadcast a message to any activity
        // with a registered receiver.
        Intent outIntent = new Intent();
        outIntent.setAction("com.privinor.backgroundmusic.AudioCache.broadcast.ERROR");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.privinor.backgroundmusic.extra.FILE", "");
        sendBroadcast(outIntent);
    }

    /**
     * The status is sent as its enum constant name, so a receiver rebuilds it with
     * CacheItem.Status.valueOf.
     */
    final void broadcastStatus(String fromUri, CacheItem.Status status) {
        // Broadcast a message to any activity
        // with a registered receiver.
        Intent outIntent = new Intent();
        outIntent.setAction("com.privinor.backgroundmusic.AudioCache.broadcast.STATUS_CHANGE");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.privinor.backgroundmusic.extra.STATUS", status.name());
        outIntent.putExtra("com.privinor.backgroundmusic.extra.FILE", fromUri);
        sendBroadcast(outIntent);
    }

    /**
     * As with the other delegating queries, a null cache gives false here, Status.NONE or an empty
     * string, so callers do not need a null check.
     */
    @Override
    public final boolean contains(String cacheFileName) {

        return (cache != null) ? (cache.contains(cacheFileName)) : (false);
    }

    @Override
    public final boolean isCached(String cacheFileName) {

        return (cache != null) ? (cache.isCached(cacheFileName)) : (false);
    }

    @Override
    public final CacheItem.Status getStatus(String cacheFileName) {

        return (cache != null) ? (cache.getStatus(cacheFileName)) : (CacheItem.Status.NONE);
    }

    @Override
    public final String getFilePath(String cacheFileName) {

        return (cache != null) ? (cache.getFilePath(cacheFileName)) : ("");
    }

    @Override
    public final String getFileName(String cacheFileName) {

        return (cache != null) ? (cache.getFileName(cacheFileName)) : ("");
    }

    @Override
    public final String createFilePath(String cacheFileName) {

        return (cache != null) ? (cache.createFilePath(cacheFileName)) : ("");
    }

    /**
     * Save cache to disk using background thread.
     * @param fileName The name of the cached items file.
     */
    final void saveCache(String fileName) {
        // Starts AudioCacheSaver for a non-empty name, unless a save to that same name is already
        // running. A save to a different name still starts, and savingFileName then follows the
        // newer save.
        if (fileName != null && fileName.length() > 0) {
            if (cache != null && !fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The cache is sent to the saver as a Parcelable extra, so it must be an
                // AudioCacheMap for this cast to succeed.
                intent.putExtra("com.privinor.backgroundmusic.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                intent.putExtra("com.privinor.backgroundmusic.extra.FILENAME", fileName);
                // The flags are set before startService, so a loadCache call made from now on is
                // parked until the saver replies.
                saving = true;
                savingFileName = fileName;
                startService(intent);
            }
        }
    }

    /**
     * Load cache from disk using background thread.
     * @param fileName The name of the cached items file.
     */
    final void loadCache(String fileName) {
        // Null or empty names are ignored. The ordinary path starts the loader and records the
        // name, which the loader receiver then waits for.
        if (fileName != null && fileName.length() > 0) {
            // A load asked for while a save runs waits for the save to end. A repeat load of the
            // name already loading is refused. A different name takes over, and the earlier
            // loader's reply will be dropped.
            if (saving) pendingFileName = fileName;
            else if (cache != null && !fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.privinor.backgroundmusic.extra.FILENAME", fileName);
                loading = true;
                loadingFileName = fileName;
                startService(intent);

                // A direct load of the pending name makes the pending request unnecessary, so it
                // is cleared. That stops the end of a later save from loading the same file again.
                if (fileName.equals(pendingFileName))
                    pendingFileName = "";
            }
        }
    }

    /**
     * Deletes the file from local storage.
     * @param fromUri
     */
    public final boolean deleteCachedFile(final String fromUri) {
        // Returns true whenever the URI is cached and the device is online, even if the path is
        // empty and nothing is deleted. When the file exists, the deletion finishes later and is
        // reported by a DELETED or ERROR broadcast.
        if (cache != null && (fromUri != null && fromUri.length() > 0)) {
            // The device must be online for a delete to run, even though only local storage is
            // touched. Offline, this returns false and changes nothing.
            if (NetworkUtils.isOnline()) {
                if (cache.isCached(fromUri)) {
                    final String path = cache.getFilePath(fromUri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // The callback runs after the background deletion ends. Since the
                            // service may have been destroyed by then, it checks cache for null
                            // before updating the item.
                            DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.Callback() {
                                @Override
                                public void onDeleted(boolean deleted) {
                                    if (deleted) {

                                        // If no error, update the downloaded state, unless
                                        // onDestroy has dropped the cache meanwhile.
                                        if (cache != null) {
                                            cache.setDownloaded(fromUri, false);
                                            // Mark the item as ready.
                                            cache.setStatus(fromUri, CacheItem.Status.READY);
                                        }

                                        // Broadcast a message to any activity
                                        // with a registered receiver.
                                        Intent intent = new Intent();
                                        // DELETED is broadcast even when the cache was dropped
                                        // meanwhile, so activities still learn that the file is
                                        // gone.
                                        intent.setAction("com.privinor.backgroundmusic.AudioCache.broadcast.DELETED");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra("com.privinor.backgroundmusic.extra.FROM_URI", fromUri);
                                        intent.putExtra("com.privinor.backgroundmusic.extra.TO_PATH", path);
                                        sendBroadcast(intent);
                                    } else {

                                        // Send an error message to activities.
                                        String errorMessage = getString(R.string.unable_to_delete_file, path);
                                        // Unlike broadcastError, this error names the item in FILE
                                        // and carries a readable message built from the path.
                                        Intent outIntent = new Intent();
                                        outIntent.setAction("com.privinor.backgroundmusic.AudioCache.broadcast.ERROR");
                                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        outIntent.putExtra("com.privinor.backgroundmusic.extra.ERROR_MESSAGE", errorMessage);
                                        outIntent.putExtra("com.privinor.backgroundmusic.extra.FILE", fromUri);
                                        sendBroadcast(outIntent);
                                    }
                                }
                            });
                            // Try to delete the file in the background
                            task.execute(path);
                        } else {
                            // A file that is already missing is treated as deleted, but without
                            // any broadcast. Only the cache's own status change reports it.
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }
                    // A cached item with an empty path still returns true, and its state is left
                    // unchanged.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shared by the cancelled replies from both the loader and the saver; FILENAME carries the
     * cache file name in either case.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.privinor.backgroundmusic.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privinor.backgroundmusic.extra.FILENAME", fileName);
        sendBroadcast(intent);

    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created for each onBind call; through it, clients reach this service
        // instance directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Makes sure cache is a usable map rather than null or the shared AudioCacheMap.EMPTY
     * instance, then attaches the status listener. Each receiver is registered only if its field
     * is null, so a receiver is never registered twice.
     */
    @Override
    public void onCreate() {
        // Instantiates the cache if necessary
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();

        // Set a listener for status changes
        cache.setListener(new Listener() {
            // Status changes are broadcast and passed to the service's listener. The loader
            // receiver installs an identical listener on every cache it swaps in.
            @Override
            public void onStatusChanged(String fileName, CacheItem.Status status) {
                broadcastStatus(fileName, status);
                if (listener != null)
                    listener.onStatusChanged(fileName, status);
            }
        });

        // Declares an intent filter and registers a receiver for downloader status messages
        if (downloaderReceiver == null) {
            // The filter carries only CATEGORY_DEFAULT, which matches the category that the
            // AudioCache broadcasts in this class also add.
            IntentFilter filter = new IntentFilter("com.privinor.backgroundmusic.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.privinor.backgroundmusic.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.privinor.backgroundmusic.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.privinor.backgroundmusic.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }

        // Declares an intent filter and registers a receiver for cache saver status messages
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privinor.backgroundmusic.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.privinor.backgroundmusic.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.privinor.backgroundmusic.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // The saving flags are reset together with registration, so a service created anew
                // never waits on a save that an earlier instance started.
                saving = false;
                savingFileName = "";
            }
        }

        // Declares an intent filter and registers a receiver for cache loader status messages
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privinor.backgroundmusic.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.privinor.backgroundmusic.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.privinor.backgroundmusic.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Receivers are unregistered before the final save starts, so this instance gets no reply from
     * that save; savingFileName is also reset first, so saveCache does not skip the name.
     */
    @Override
    public void onDestroy() {
        // Unregister the services broadcast receivers
        if (downloaderReceiver != null) {
            // Each receiver field is set to null right after unregistering, so a second onDestroy
            // call will not unregister the same receiver twice.
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Save the cache
        saveCache(loadedFileName);
        // The listener is removed before the cache is dropped, so later status changes on that map
        // send nothing through this service.
        if (cache != null)
            cache.setListener(null);
        // From here on, every delegating method returns its default value, and the delete callback
        // skips its cache update.
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String  action;

        // Each recognised action is handled once. An unrecognised action does nothing and still
        // returns START_NOT_STICKY.
        action = intent.getAction();

        // Save a cache file to disk.
        if (action.equals("com.privinor.backgroundmusic.AudioCache.action.SAVE_CACHE")) {
            String fileName;

            fileName = intent.getStringExtra("com.privinor.backgroundmusic.extra.FILENAME");
            // A missing or empty FILENAME falls back to the same default file name that LOAD_CACHE
            // uses, so a plain save and a plain load use one file.
            if (fileName == null || fileName.length() == 0) fileName = "com.privinor.backgroundmusic_cache.dat";
            saveCache(fileName);
        }
        // Load a cache file from disk.
        else if (action.equals("com.privinor.backgroundmusic.AudioCache.action.LOAD_CACHE")) {
            String fileName;

            fileName = intent.getStringExtra("com.privinor.backgroundmusic.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) fileName = "com.privinor.backgroundmusic_cache.dat";
            loadCache(fileName);
        }
        // Setting the properties of a cache item does nothing here.
        else if (action.equals("com.privinor.backgroundmusic.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.privinor.backgroundmusic.AudioCache.action.DOWNLOAD")) {
            // Download the file.
            String fromUri = intent.getStringExtra("com.privinor.backgroundmusic.extra.FROM_URI");
            // Both flags are false when the extras are missing, so a bare DOWNLOAD intent keeps an
            // existing cached file and does not autoplay.
            boolean overwrite = intent.getBooleanExtra("com.privinor.backgroundmusic.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.privinor.backgroundmusic.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoplay);
        } else if (action.equals("com.privinor.backgroundmusic.AudioCache.action.DELETE")) {
            String  fromUri;

            fromUri = intent.getStringExtra("com.privinor.backgroundmusic.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        // With START_NOT_STICKY, Android does not recreate the service after it is killed unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when clients bind again later.
        return true;
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API level TIRAMISU on, RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps
        // away from these receivers. Older levels lack that flags parameter, so the two-argument
        // form is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }


}
