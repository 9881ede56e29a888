package com.torneno.blackpinkofflinemp3;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache, keyed by uri. It holds at most its capacity of items: adding one
 * more drops the least recently used one and deletes its saved file. The service and the loader,
 * saver and updater services use it from different threads, so every method is synchronized.
 */
public class AudioCacheMap {

    /**
     * Called on the main thread, through FileDeleter, after the saved file of an evicted item was
     * deleted or failed to delete.
     */
    public interface DeleteListener {
        void onFileDeleted(String uri, String filePath, boolean success);
    }

    /**
     * Shared placeholder for "no cache"; it must never receive items.
     */
    static final AudioCacheMap EMPTY_AUDIO_CACHE_MAP = new AudioCacheMap(0, null);

    /**
     * Volatile because listeners are read outside the lock, from threads other than the one that
     * set them.
     */
    volatile DeleteListener deleteListener;
    volatile CacheStatusListener itemListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // access order: the first entry is the least recently used one
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // With capacity 3, putting a fourth distinct uri evicts the least recently read or
                // written item. With capacity 0, every item is evicted as soon as it is put.
                if (size() <= capacity) {
                    return false;
                }
                // The file is deleted on a FileDeleter task, so the put does not wait for disk I/O
                // while the lock is held.
                deleteSavedFile(eldest.getValue());
                return true;
            }
        };
    }

    private void deleteSavedFile(final CacheItem item) {
        // Only a saved item with a non-empty path that still exists has a file to delete.
        // Otherwise the listener is not called.
        if (item.saved && item.filePath.length() > 0 && new File(item.filePath).exists()) {
            new FileDeleter(new FileDeleter.FileDeleteCallback() {
                @Override
                public final void onResult(boolean success) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(item.uri, item.filePath, success);
                    }
                }
            }).execute(item.filePath);
        }
    }

    private CacheItem getOrCreate(String uri) {
        // On an access-ordered map, get also moves a found item to the most recently used end.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            // An unknown uri gets a new READY item, so every setter adds a missing uri, and this
            // put can evict another item.
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Called after the lock is released, so the listener never runs while it holds the map's lock.
     */
    private void notifyState(String uri, CacheItem.State state) {
        CacheStatusListener listener = itemListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public void setItemState(String uri, CacheItem.State state) {
        synchronized (this) {
            getOrCreate(uri).state = state;
        }
        notifyState(uri, state);
    }

    public synchronized void setItemSize(String uri, int size) {
        getOrCreate(uri).size = size;
    }

    /**
     * Size and state change under one lock, so no reader sees one without the other.
     */
    public void setItemSizeAndState(String uri, int size, CacheItem.State state) {
        synchronized (this) {
            CacheItem item = getOrCreate(uri);
            item.size = size;
            item.state = state;
        }
        notifyState(uri, state);
    }

    public synchronized void setItemSaved(String uri, boolean saved) {
        getOrCreate(uri).saved = saved;
    }

    public synchronized void setItemPath(String uri, String filePath) {
        // null is stored as an empty path, which getFilePath and deleteSavedFile treat as no file.
        getOrCreate(uri).filePath = filePath != null ? filePath : "";
    }

    /**
     * True when the item's file was saved; whether it is still on disk is the caller's check.
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.saved;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri gives an empty path, not null.
        return item != null ? item.filePath : "";
    }

    public synchronized String getItemName(String uri) {
        return AudioCacheService.getFileName(getFilePath(uri));
    }

    /**
     * Returns a copy of the item, or CacheItem.empty() for an unknown uri.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A copy, so callers can change it without touching the map or taking its lock.
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * Puts copies of other's items into this map, replacing items with the same uri.
     */
    public void mergeFrom(AudioCacheMap other) {
        // other's lock is held only while it copies, and this map's lock only for each put, so the
        // two locks are never held together.
        for (CacheItem item : other.copyItems()) {
            synchronized (this) {
                // Puts keep other's order, so its least recently used items stay eldest here, and
                // items beyond this map's capacity are evicted.
                items.put(item.uri, item);
            }
        }
    }

    private synchronized CacheItem[] copyItems() {
        // Taken under the lock, so callers work on a snapshot that other threads cannot change.
        CacheItem[] copies = new CacheItem[items.size()];
        int i = 0;
        for (CacheItem item : items.values()) {
            copies[i++] = item.copy();
        }
        return copies;
    }

    /**
     * The folder downloads go to: the public music folder.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
            .getAbsolutePath();
    }

    /**
     * The path in getDirectory() named after the uri's file name.
     */
    public String createFilePath(String uri) {
        return new File(getDirectory(), AudioCacheService.getFileName(uri)).getAbsolutePath();
    }

    /**
     * Adds the items that writeTo() wrote to the stream.
     */
    public void readFrom(InputStream in) throws IOException {
        try {
            // The whole stream must be one JSON array. A missing field, a wrong type or an unknown
            // state name fails the read.
            JSONArray array = new JSONArray(readText(in));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem(object.getString("uri"));
                item.filePath = object.getString("path");
                item.size = object.getInt("size");
                item.state = CacheItem.State.valueOf(object.getString("state"));
                item.saved = object.getBoolean("saved");
                synchronized (this) {
                    // Items are put in file order, so the first item written stays eldest. A file
                    // with more items than the capacity keeps only the last ones.
                    items.put(item.uri, item);
                }
            }
        } catch (JSONException | IllegalArgumentException ex) {
            // Items read before the bad entry stay in the map.
            throw new IOException(ex);
        }
    }

    /**
     * Reads the named cache file in the app's files folder into a new map of the service's
     * capacity. A missing file throws FileNotFoundException.
     */
    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        // The delete listener is null, so nobody is told when evictions during the read delete
        // saved files.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        // openFileInput throws FileNotFoundException for a missing file, and callers handle it
        // apart from other read errors.
        try (InputStream in = context.openFileInput(filename)) {
            map.readFrom(in);
        }
        return map;
    }

    /**
     * Writes the map to the named file in the app's files folder.
     */
    void writeFile(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces the whole file on each write.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            writeTo(out);
        }
    }

    /**
     * Reads the rest of the stream as UTF-8 text.
     */
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((count = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
        }
        // Matches the UTF-8 bytes that writeTo and PlaylistLoader.save write.
        return bytes.toString("UTF-8");
    }

    /**
     * Writes the items, least recently used first, as a JSON array.
     */
    public void writeTo(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Built from a snapshot, so the lock is not held while the JSON is built or written.
            for (CacheItem item : copyItems()) {
                array.put(new JSONObject()
                              .put("uri", item.uri)
                              .put("path", item.filePath)
                              .put("size", item.size)
                              .put("state", item.state.name())
                              .put("saved", item.saved));
            }
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
        // Flushed but not closed, because the stream belongs to the caller.
        out.write(array.toString().getBytes("UTF-8"));
        out.flush();
    }
}
