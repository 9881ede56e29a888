/*
 * Keeps an active map of downloaded audio items, hands downloading, loading, saving and updating
 * to separate services started by Intent, and follows their results through local broadcast
 * receivers registered in onCreate. Client calls such as startDownload and deleteFile act on
 * cacheMap, and every item status change passes through itemListener, which stamps lastChangeTime
 * and re-broadcasts a STATUS_CHANGE. savingFilename and loadingFilename allow one saver run and
 * one loader run per filename at a time. pendingUrls and foregroundCount tie each started download
 * to the foreground notification, which is removed, after a save of unsaved changes, once the
 * count falls back to zero. The saver receives only a filename, so the map to write is first
 * placed in a static filename-to-map table.
 */
package com.torneno.blackpinkofflinemp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// AudioCacheService is a bound Service which is where cache calls are actually processed;
// clients connect to it through a ServiceBinder.

public class AudioCacheService extends Service
    implements AudioCacheControl {
    /**
     * Name of the cache file whose map is active; empty until switchCache sets it. Each download
     * records it, so a result arriving after a switch can be told apart from one for the active
     * file.
     */
    String currentFilename = "";
    /**
     * The active map that every client call and receiver update goes to. onDestroy sets it to
     * null, which is why the accessors below check it before use.
     */
    AudioCacheMap cacheMap;
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheMap.DeleteListener deleteListener;
    /**
     * Extra listener that itemListener forwards each status change to, but only when it is
     * non-null.
     */
    private CacheStatusListener statusListener;
    private CacheStatusListener itemListener;
    /**
     * Name of the file a loader run is in progress for; empty or null means none. startLoader
     * drops a second request for the same name until a loader receiver clears this field.
     */
    private String loadingFilename;
    /**
     * Same guard for saver runs: startSaver ignores a request for this name, and each saver result
     * for it resets the field to empty.
     */
    private String savingFilename;
    /**
     * A load waiting for the current save to finish. Each saver outcome starts it and clears it,
     * and startLoader clears it when it starts that name directly.
     */
    private String queuedFilename = "";
    /**
     * Compared with lastSaveTime by hasUnsavedChanges. For example, a change stamped at 1000 ms
     * after a save stamped at 900 ms counts as unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Number of downloads counted on the foreground notification that have not yet been matched by
     * decrementForeground.
     */
    private int foregroundCount;
    /**
     * Uris with a download in flight. The set is null rather than empty: addPending creates it and
     * removePending drops it once it empties.
     */
    private Set<String> pendingUrls;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Static, so it is shared beyond one service instance. putCacheMap creates it lazily; until
     * then getCacheMap returns null for every name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    static final String SHARED_PREFS_NAME = "AudioCacheService";

    /**
     * The listeners are built here rather than in onCreate so that the first map can already carry
     * deleteListener. itemListener is attached to that map in onCreate.
     */
    public AudioCacheService() {
        deleteListener = new AudioCacheMap.DeleteListener() {
            @Override
            public final void onFileDeleted(String uri, String filePath, boolean success) {
                // A successful delete is reported as DELETED. A failure is reported as an ERROR
                // whose message names the path.
                if (success) {
                    broadcastDeleted(uri, filePath);
                } else {
                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
                }
            }
        };
        cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
        itemListener = new CacheStatusListener() {
            @Override
            public final void onStatusChanged(String uri, CacheItem.State stateCode) {
                // Every status change counts as an unsaved change, so the next saveCurrent call,
                // or a save requested with ONLY_IF_CHANGED, will write the map.
                updateLastChangeTime();
                Intent intent = new Intent();
                intent.setAction("com.example.blackpinkofflinemp3.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.example.blackpinkofflinemp3.extra.STATUS", stateCode.name());
                intent.putExtra("com.example.blackpinkofflinemp3.extra.FILE", uri);
                localBroadcastManager.sendBroadcast(intent);
                if (statusListener != null) {
                    statusListener.onStatusChanged(uri, stateCode);
                }
            }
        };
    }

    // notification helper
    private void startForegroundNotification(Notification notification) {
        // The count rises on each call. startForeground is given the same id each time, so it
        // replaces the one notification instead of adding another.
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Capacity given to every new AudioCacheMap created by this service.
     */
    static int defaultCapacity() {
        return 1024;
    }

    private void updateLastChangeTime() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Used for a download that finished for a cache file other than the active one. It does
     * nothing unless all three strings are non-empty.
     */
    private void startUpdater(String audioCacheFilename, String urlKey,
                              String path, Intent extraIntent) {
        if ((audioCacheFilename != null && !audioCacheFilename.isEmpty()) &&
            (urlKey != null && !urlKey.isEmpty()) && (path != null && !path.isEmpty())) {
            Intent intent = new Intent("com.example.blackpinkofflinemp3.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                       getApplicationContext(), AudioCacheUpdater.class);
            // Extras from the download result are copied first, so values such as AUTOPLAY and
            // AUTOPLAY_INTENT travel with the request. The three extras put after the copy replace
            // any copied values with the same names.
            if (extraIntent != null) {
                intent.putExtras(extraIntent.getExtras());
            }
            intent.putExtra("com.example.blackpinkofflinemp3.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
            intent.putExtra("com.example.blackpinkofflinemp3.extra.KEY", urlKey);
            intent.putExtra("com.example.blackpinkofflinemp3.extra.PATH", path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A null or empty filename is ignored. A null map removes that name's entry instead of storing
     * null.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Writes the flag "notfound_" plus the filename into this service's private preferences;
     * apply() stores it in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME,
                                                                   Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // remember that this cache file is known to not exist
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Publishes the map in the static table under the filename before starting the saver, because
     * the saver is given only the name. savingFilename is set at the same time, so a repeat
     * request for that name is dropped until a saver result arrives.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFilename)) { // not already in progress
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename, map);
                intent.putExtra("com.example.blackpinkofflinemp3.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(filename);
        }
        return map;
    }

    /**
     * Takes the map registered for a second cache file, which must not be the current one, and
     * folds the active map's items into it. It then makes that map active under currentFilename,
     * deletes the second file in the background, flags it not found and drops its table entry. It
     * returns false when the name is empty, equals currentFilename, or has no map registered.
     */
    private boolean mergeAndDelete(String filename) {
        boolean success = false;
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap newMap = getCacheMap(filename);
            if (newMap != null) {
                // The listeners are moved onto the loaded map so that its later item changes and
                // deletions report through this service.
                newMap.deleteListener = deleteListener;
                newMap.itemListener = itemListener;
                if (newMap != cacheMap && cacheMap != null) {
                    newMap.mergeFrom(cacheMap);
                }
                cacheMap = newMap;
                // Registered under the active name, so a later getCacheMap(currentFilename)
                // returns the merged map rather than the one it replaced.
                putCacheMap(currentFilename, cacheMap);
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleter deleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            // the result of deleting the merged file is not used
                        }
                    });
                    deleter.execute(path);
                }
                // The not-found flag is written whether or not the file existed when the deletion
                // was scheduled.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                success = true;
            }
        }
        return success;
    }

    /**
     * Starts a save of the active map only if something changed since the last confirmed save.
     */
    private void saveCurrent() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    private void broadcastAlreadyInCache(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.blackpinkofflinemp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.blackpinkofflinemp3.extra.FROM_URI", uri);
        intent.putExtra("com.example.blackpinkofflinemp3.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void updateLastSaveTime() {
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Uses a strict comparison, so equal timestamps count as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused. startDownload and the PROGRESS handler each overwrite only the fields
     * they set, and any other fields keep their last values between builds.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                                                                 "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void removePending(String uri) {
        if (pendingUrls != null) {
            pendingUrls.remove(uri);
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    /**
     * Clamped at zero, so extra decrements cannot push the count negative. At zero, pending
     * changes are saved and the notification is removed.
     */
    private void decrementForeground() {
        --foregroundCount;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveCurrent();
            stopForeground(true);
        }
    }

    /**
     * Returns the text after the last separator. For example, "/a/b/song.mp3" gives "song.mp3". A
     * backslash is tried only when there is no forward slash, a path with no separator is returned
     * whole, and null gives "".
     */
    static String getFileName(String filePath) {
        String fileName = "";
        if (filePath != null) {
            int slashPos = filePath.lastIndexOf('/');
            if (slashPos < 0) {
                slashPos = filePath.lastIndexOf('\\');
            }
            if (slashPos >= 0) {
                fileName = filePath.substring(slashPos + 1);
            } else {
                fileName = filePath;
            }
        }
        return fileName;
    }

    private void addPending(String uri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(uri);
    }

    /**
     * Always saves the active map, even when filename names a different cache file.
     */
    final void saveCache(String filename) {
        // NOTE: startSaver() will check to see if we're already saving this filename
        startSaver(filename, cacheMap);
    }

    /**
     * This setter and the ones that follow forward to the active map and do nothing once onDestroy
     * has cleared it.
     */
    public final void setItemSize(String uri, int size) {
        if (cacheMap != null) {
            cacheMap.setItemSize(uri, size);
        }
    }

    public final void setItemSizeAndState(String uri, int size, CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setItemSizeAndState(uri, size, state);
        }
    }

    public final void setItemState(String uri, CacheItem.State stateCode) {
        if (cacheMap != null) {
            cacheMap.setItemState(uri, stateCode);
        }
    }

    final void broadcastDownloaded(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.blackpinkofflinemp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.blackpinkofflinemp3.extra.FROM_URI", uri);
        intent.putExtra("com.example.blackpinkofflinemp3.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * If no map is registered for the filename, a fresh empty map becomes active at once, is
     * registered under that name, and a loader is started. Otherwise the registered map is reused,
     * taking in the previous map's items when merge is true. On LOADED, the loader receiver calls
     * this again with merge true, so whatever map is then registered becomes active and keeps
     * items added in the meantime.
     */
    final void switchCache(String filename, boolean merge) {
        AudioCacheMap newMap = getCacheMap(filename);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
            cacheMap.itemListener = itemListener;
            putCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            newMap.deleteListener = deleteListener;
            newMap.itemListener = itemListener;
            // The identity check prevents a map from being merged into itself.
            if (merge && cacheMap != null && newMap != cacheMap) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        currentFilename = filename;
    }

    /**
     * Returns true when the uri is already pending, when it is already cached and its file exists
     * (state READY, ALREADY_IN_CACHE broadcast), or when a new download was started. It returns
     * false when there is no map, the uri is empty, or the device is offline. A cached entry whose
     * file has gone missing falls through to a fresh download.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay,
                                       PendingIntent callback) {
        boolean success = false;
        // Checked first, so a repeated request neither starts a second downloader nor raises the
        // foreground count twice.
        if (isPending(uri)) {
            success = true;
        } else {
            if (cacheMap != null && uri != null && uri.length() > 0) {
                if (!overwrite && cacheMap.isCached(uri)) {
                    String filePath = cacheMap.getFilePath(uri);
                    File file = new File(filePath);
                    if (file.exists()) {
                        cacheMap.setItemState(uri, CacheItem.State.READY);
                        broadcastAlreadyInCache(uri, filePath);
                        success = true;
                    }
                }
                if (!success) {
                    // Returning here leaves the item's state untouched, because nothing has been
                    // queued yet.
                    if (!ConnectivityChecker.isOnline()) {
                        return false;
                    }
                    // The state is set to QUEUED, the directory is created and the new path is
                    // stored before the intent is built, so TO_PATH reads back the stored path.
                    cacheMap.setItemState(uri, CacheItem.State.QUEUED);
                    new File(cacheMap.getDirectory()).mkdirs();
                    String filePath = cacheMap.createFilePath(uri);
                    cacheMap.setItemPath(uri, filePath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.example.blackpinkofflinemp3.extra.FROM_URI", uri);
                    intent.putExtra("com.example.blackpinkofflinemp3.extra.TO_PATH", cacheMap.getFilePath(uri));
                    intent.putExtra("com.example.blackpinkofflinemp3.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.example.blackpinkofflinemp3.extra.AUTOPLAY", autoplay);
                    // Lets the downloader receiver tell whether a result still belongs to the
                    // active cache file after a switch.
                    intent.putExtra("com.example.blackpinkofflinemp3.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.example.blackpinkofflinemp3.extra.TIMESTAMP", System.currentTimeMillis());
                    if (callback != null) {
                        intent.putExtra("com.example.blackpinkofflinemp3.extra.AUTOPLAY_INTENT", callback);
                    }
                    // The downloader overwrites an existing file only when the caller asked for it.
                    intent.putExtra("com.example.blackpinkofflinemp3.extra.OVERWRITE", overwrite);
                    // Responses of type text/html are listed as unacceptable to the downloader.
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.example.blackpinkofflinemp3.extra.UNACCEPTABLE_MIME_TYPES",
                                                   mimeTypes);
                    startService(intent);
                    // The foreground count is raised and the uri marked pending only once the
                    // download has been started, so a failed early return never leaves a stale
                    // pending entry or a notification up. Each later decrementForeground() lowers
                    // the count again, and the notification goes away when it reaches zero.
                    startForegroundNotification(getNotificationBuilder()
                                                    .setContentText("")
                                                    .build());
                    addPending(uri);
                    success = true;
                }
            }
        }
        return success;
    }

    /**
     * Returns an empty string when there is no active map.
     */
    public final String getCacheDirectory() {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getDirectory();
        }
        return path;
    }

    /**
     * Guarded like startSaver, so a second load of the same name is dropped while one is running.
     * Clearing queuedFilename when it names this file keeps the same load from starting again
     * after a save.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) { // not already in progress
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.blackpinkofflinemp3.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    final void broadcastDeleted(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.blackpinkofflinemp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.blackpinkofflinemp3.extra.FROM_URI", uri);
        intent.putExtra("com.example.blackpinkofflinemp3.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setItemSaved(String uri, boolean saved) {
        if (cacheMap != null) {
            cacheMap.setItemSaved(uri, saved);
        }
    }

    /**
     * Sends an ERROR with an empty FILE and no message text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.blackpinkofflinemp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.blackpinkofflinemp3.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.blackpinkofflinemp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.blackpinkofflinemp3.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.blackpinkofflinemp3.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final boolean isPending(String uri) {
        boolean isPending = false;
        if (pendingUrls != null && uri != null) {
            isPending = pendingUrls.contains(uri);
        }
        return isPending;
    }

    /**
     * A plain download: no overwrite, no autoplay and no callback.
     */
    public final boolean queueDownload(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Returns true whenever the uri is cached in the active map, even with an empty path, because
     * the real delete runs in the background and reports later as DELETED or ERROR. When the file
     * is already gone, the item is reset to unsaved and READY without any broadcast. It returns
     * false when the uri is not cached.
     */
    public final boolean deleteFile(final String uri) {
        boolean success = false;
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (cacheMap.isCached(uri)) {
                final String path = cacheMap.getFilePath(uri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleter deleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
                            @Override
                            public final void onResult(boolean success) {
                                if (success) {
                                    cacheMap.setItemSaved(uri, false);
                                    cacheMap.setItemState(uri, CacheItem.State.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleter.execute(path);
                    } else {
                        cacheMap.setItemSaved(uri, false);
                        cacheMap.setItemState(uri, CacheItem.State.READY);
                    }
                }
                success = true;
            }
        }
        return success;
    }

    /**
     * When there is no active map, it returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String uri) {
        CacheItem copy;
        if (cacheMap != null) {
            copy = cacheMap.getItem(uri);
        } else {
            copy = CacheItem.empty();
        }
        return copy;
    }

    public final boolean hasItem(String uri) {
        boolean found = false;
        if (cacheMap != null) {
            found = cacheMap.hasItem(uri);
        }
        return found;
    }

    public final boolean isCached(String uri) {
        boolean isCached = false;
        if (cacheMap != null) {
            isCached = cacheMap.isCached(uri);
        }
        return isCached;
    }

    public final String getFilePath(String uri) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getFilePath(uri);
        }
        return path;
    }

    public final String getItemName(String uri) {
        String name = "";
        if (cacheMap != null) {
            name = cacheMap.getItemName(uri);
        }
        return name;
    }

    /**
     * Each branch acts only when the result carries the active cache filename or its uri is
     * already in the active map. A DOWNLOADED result for another cache file is additionally passed
     * to the updater service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.example.blackpinkofflinemp3.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentFilename = (filename != null &&
                filename.equals(currentFilename));
            if ("com.example.blackpinkofflinemp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.example.blackpinkofflinemp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFilename ||
                        cacheMap.hasItem(uri)) { // current or already loaded?
                        String path = intent.getStringExtra("com.example.blackpinkofflinemp3.extra.TO_PATH");
                        cacheMap.setItemState(uri, CacheItem.State.DOWNLOADING);
                        // The uri is re-added to pending here, so the set also covers downloads
                        // whose start this instance did not record.
                        addPending(uri);
                        broadcastDownloading(uri, path);
                    }
                }
            }
            // This is a separate if, not else-if, but an action matches only one of the strings,
            // so no broadcast is handled twice.
            if ("com.example.blackpinkofflinemp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.example.blackpinkofflinemp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFilename ||
                        cacheMap.hasItem(uri)) { // current or already loaded?
                        String path = intent.getStringExtra("com.example.blackpinkofflinemp3.extra.TO_PATH");
                        cacheMap.setItemSaved(uri, true);
                        cacheMap.setItemState(uri, CacheItem.State.DOWNLOADED);
                        // The autoplay callback fires only when AUTOPLAY is true and a
                        // PendingIntent came with it. A cancelled PendingIntent is skipped
                        // silently.
                        if (intent.getBooleanExtra("com.example.blackpinkofflinemp3.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.blackpinkofflinemp3.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // This is computed before removePending, because removePending clears the
                        // membership that isPending reads. Downloads for the active file lower the
                        // count even if they are not in the set.
                        boolean wasWaiting = isCurrentFilename || isPending(uri);
                        removePending(uri);
                        broadcastDownloaded(uri, path);
                        if (wasWaiting) {
                            decrementForeground();
                        }
                    }
                    // A result for another cache file is handed to the updater even if the uri
                    // also exists in the active map and was marked above.
                    if (!isCurrentFilename) { // item is not currently the active cache
                        String path = intent.getStringExtra("com.example.blackpinkofflinemp3.extra.TO_PATH");
                        startUpdater(filename, uri, path, intent);
                    }
                }
            } else if ("com.example.blackpinkofflinemp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.example.blackpinkofflinemp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFilename ||
                        cacheMap.hasItem(uri)) { // current or already loaded?
                        long byteCount = intent.getLongExtra("com.example.blackpinkofflinemp3.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.example.blackpinkofflinemp3.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.example.blackpinkofflinemp3.extra.TO_PATH");
                        String fileName = "";
                        if (path != null) {
                            fileName = getFileName(path);
                        }
                        // Shows the file name with a determinate bar. For example, 512 bytes
                        // received of 2048 fills a quarter of the bar.
                        Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) byteCount, false)
                            .build();
                        // Posting with the foreground id replaces the foreground notification in
                        // place.
                        notificationManager.notify(R.id.audio_download_notification,
                                                   notification);
                    }
                }
            } else if ("com.example.blackpinkofflinemp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.example.blackpinkofflinemp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFilename ||
                        cacheMap.hasItem(uri)) { // current or already loaded?
                        cacheMap.setItemState(uri, CacheItem.State.CANCELLED);
                        // As with DOWNLOADED, only downloads for the active file or still pending
                        // lower the foreground count.
                        if (isCurrentFilename || isPending(uri)) {
                            removePending(uri);
                            decrementForeground();
                        }
                    }
                }
            } else if ("com.example.blackpinkofflinemp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.example.blackpinkofflinemp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFilename ||
                        cacheMap.hasItem(uri)) { // current or already loaded?
                        cacheMap.setItemState(uri, CacheItem.State.ERROR);
                        String errorMessage = intent.getStringExtra("com.example.blackpinkofflinemp3.extra.ERROR_MESSAGE");
                        // Uses the specific message when the downloader supplied one, and the bare
                        // error broadcast otherwise.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // The uri goes under FILE and the text under ERROR_MESSAGE.
                            broadcastErrorMessage(uri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentFilename || isPending(uri)) {
                            removePending(uri);
                            decrementForeground();
                        }
                    }
                }
            }
        }
    }

    /**
     * A LOADED result with MERGE_AND_DELETE is folded into the active map. A normal load is
     * applied only if its file is still the current one. Cancel, not-found and error results count
     * only for the load that loadingFilename records.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.blackpinkofflinemp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.blackpinkofflinemp3.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.example.blackpinkofflinemp3.extra.MERGE_AND_DELETE", false)) {
                        // LOADED is broadcast only when the merge actually happened.
                        if (mergeAndDelete(filename)) {
                            updateLastChangeTime();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load finished after the user switched to another cache is ignored, so
                        // it cannot replace the current map, but it no longer counts as running.
                        if (filename.equals(currentFilename)) {
                            // Merge is true so that items added to the placeholder map while
                            // loading are kept in the loaded map.
                            switchCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            updateLastChangeTime();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.example.blackpinkofflinemp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.blackpinkofflinemp3.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.example.blackpinkofflinemp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.blackpinkofflinemp3.extra.FILENAME");
                // For a merge request, a missing file only records the not-found flag and does not
                // touch loadingFilename.
                if (intent.getBooleanExtra("com.example.blackpinkofflinemp3.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.blackpinkofflinemp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.blackpinkofflinemp3.extra.FILENAME");
                // Errors from merge requests are ignored; only a normal load in progress reports
                // an error and frees loadingFilename.
                if (!intent.getBooleanExtra("com.example.blackpinkofflinemp3.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Results count only for the filename being saved, and stale ones are ignored. Every counted
     * outcome frees savingFilename and starts any queued load, so a failed save does not block
     * later loads.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.blackpinkofflinemp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.blackpinkofflinemp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamping the save time makes hasUnsavedChanges false until the next status
                    // change.
                    updateLastSaveTime();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.blackpinkofflinemp3.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.blackpinkofflinemp3.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.example.blackpinkofflinemp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.blackpinkofflinemp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.example.blackpinkofflinemp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.blackpinkofflinemp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results for downloads recorded in another cache file. It does not change the active
     * map, but it still fires the autoplay callback and sends DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.blackpinkofflinemp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.blackpinkofflinemp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.blackpinkofflinemp3.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.blackpinkofflinemp3.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.blackpinkofflinemp3.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // Only uris still pending lower the foreground count, so a result for a
                    // download this instance never counted leaves the notification alone.
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        decrementForeground();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.example.blackpinkofflinemp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.blackpinkofflinemp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        decrementForeground();
                    }
                }
            } else if ("com.example.blackpinkofflinemp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.blackpinkofflinemp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        decrementForeground();
                    }
                }
            }
        }
    }

    void broadcastDownloading(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.blackpinkofflinemp3.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.blackpinkofflinemp3.extra.FROM_URI", uri);
        intent.putExtra("com.example.blackpinkofflinemp3.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.blackpinkofflinemp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.blackpinkofflinemp3.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.blackpinkofflinemp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.blackpinkofflinemp3.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new binder that wraps this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
            getSystemService(Context.NOTIFICATION_SERVICE);
        // The builder posts to channel "audio_cache", so the channel is created here on Android O
        // and later. It uses low importance, stays hidden on the lock screen and has no badge,
        // lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                new NotificationChannel("audio_cache",
                                        getString(R.string.audio_manager_notification_channel),
                                        NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The shared empty map is replaced, so item changes never go into that common object.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_AUDIO_CACHE_MAP) {
            cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
        }
        cacheMap.itemListener = itemListener;
        // The null checks keep each receiver from being registered twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.blackpinkofflinemp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.blackpinkofflinemp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.blackpinkofflinemp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.blackpinkofflinemp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.blackpinkofflinemp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.blackpinkofflinemp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.blackpinkofflinemp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.blackpinkofflinemp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Starts with no save marked as in progress, so the first save request is not dropped.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.blackpinkofflinemp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.blackpinkofflinemp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.blackpinkofflinemp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.blackpinkofflinemp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.blackpinkofflinemp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.blackpinkofflinemp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.blackpinkofflinemp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * The receivers are unregistered first so that no late result arrives mid-teardown. Resetting
     * savingFilename before saveCurrent keeps that final save from being dropped as already in
     * progress.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        // The listeners are detached because the map may still be held in the static table after
        // this service is gone.
        if (cacheMap != null) {
            cacheMap.itemListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no name is given. START and
     * SET_ITEM do nothing beyond starting the service. START_NOT_STICKY means the system does not
     * recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.example.blackpinkofflinemp3.AudioCache.action.START")) {
            // nothing to do for this action
        } else if (action.equals("com.example.blackpinkofflinemp3.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.blackpinkofflinemp3.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.blackpinkofflinemp3.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED, the save always runs. With it, a change at 1000 ms and a
            // save at 1200 ms means the save is skipped.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.blackpinkofflinemp3.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.blackpinkofflinemp3.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.example.blackpinkofflinemp3.AudioCache.action.SET_ITEM")) {
            // nothing to do for this action
        } else if (action.equals("com.example.blackpinkofflinemp3.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.example.blackpinkofflinemp3.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.blackpinkofflinemp3.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.blackpinkofflinemp3.extra.AUTOPLAY", false);
            PendingIntent callback = intent.getParcelableExtra("com.example.blackpinkofflinemp3.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwrite, autoplay, callback);
        } else if (action.equals("com.example.blackpinkofflinemp3.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.example.blackpinkofflinemp3.extra.FROM_URI");
            deleteFile(uri);
        }
        return START_NOT_STICKY;
    }
}
