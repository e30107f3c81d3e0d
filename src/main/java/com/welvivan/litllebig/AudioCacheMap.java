/*
 * Keeps per-URI cache items in a LinkedHashMap whose insertion order decides eviction. Every new
 * key goes through put, which trims the map to its capacity and asks dropFile to delete each
 * evicted entry's file in the background. The map round-trips through a JSON array in a private
 * file via load and save. The public methods lock on the map itself. The state listener is
 * notified after that lock is released.
 */
package com.welvivan.litllebig;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * The cache index: the items of the cached URIs, oldest first. Past its capacity the oldest item
 * is dropped and its file deleted. Saved as JSON in a private file of the app.
 */
public class AudioCacheMap {
    /**
     * Receives the dropped key, the path that was deleted and whether the deletion succeeded.
     */
    public interface DeleteResultListener {
        void onResult(String uri, String path, boolean status);
    }

    /**
     * Has capacity 0, so any item put into it is evicted again at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * May be null, and load always leaves it null; then deletions are not reported.
     */
    DeleteResultListener deleteResultListener;
    /**
     * Only setState calls this listener.
     */
    CacheEventListener.CacheStatusListener statusListener;
    private final int capacity;
    /**
     * Uses insertion order, and re-putting an existing key keeps its old position, so the first
     * entry is the one added earliest.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int capacity, DeleteResultListener deleteResultListener) {
        this.capacity = capacity;
        this.deleteResultListener = deleteResultListener;
    }

    /**
     * Reads the index saved under filename; FileNotFoundException when there is none.
     */
    static AudioCacheMap load(Context context, String filename, int capacity) throws IOException {
        // FileInputStream below throws FileNotFoundException when this file is absent, and callers
        // catch that separately from other IOExceptions.
        File file = context.getFileStreamPath(filename);
        // Reads the whole file into one array sized from its length.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // Goes through item and put, so capacity applies while loading. For example, with
                // capacity 2 and three saved entries, the first entry is evicted once the third is
                // added, and its file is deleted.
                CacheItem item = map.item(json.getString("key"));
                item.state = json.has("state") ? CacheItem.State.valueOf(json.getString("state")) : null;
                item.cached = json.getBoolean("cached");
                item.progress = json.getInt("progress");
                // optString returns null instead of an empty string when tempPath was not saved.
                item.tempPath = json.optString("tempPath", null);
            }
        } catch (JSONException e) {
            // Wrapped so that malformed JSON reaches callers as an IOException like any read
            // failure.
            throw new IOException(e);
        }
        return map;
    }

    synchronized void save(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : items.values()) {
                // org.json drops a key whose value is put as null, so a null state or tempPath is
                // left out here and load reads it back as null.
                array.put(new JSONObject().put("key", item.key).put("state", item.state == null ? null : item.state.name())
                        .put("cached", item.cached).put("progress", item.progress).put("tempPath", item.tempPath));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier content, so the file always holds exactly the current
        // items.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    /**
     * The item of key, added when it is new.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            put(item);
        }
        return item;
    }

    private void put(CacheItem item) {
        items.put(item.key, item);
        // Evicts from the front until the size fits. For example, with capacity 3, adding a fourth
        // key evicts the first key added.
        while (items.size() > capacity) {
            Iterator<CacheItem> oldest = items.values().iterator();
            // dropFile runs before the entry is removed, while the iterator still points at it.
            dropFile(oldest.next().key);
            oldest.remove();
        }
    }

    /**
     * Deletes the file of a dropped key, if it has one, and reports the result.
     */
    private void dropFile(final String key) {
        final String path = getFilePath(key);
        // Keys without a file on disk are removed silently, and no result is reported for them.
        if (new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onResult(boolean result) {
                    if (deleteResultListener != null) {
                        // The deletion result comes back through the FileDeleteTask callback and
                        // is forwarded only when a listener is set.
                        deleteResultListener.onResult(key, path, result);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Adds the items of other; for a key in both, other's item wins.
     */
    synchronized void mergeFrom(AudioCacheMap other) {
        ArrayList<CacheItem> merged;
        // Other is locked only while its items are copied. The puts below then work on the copy,
        // and the very same CacheItem objects end up in both maps.
        synchronized (other) {
            merged = new ArrayList<CacheItem>(other.items.values());
        }
        for (CacheItem item : merged) {
            // A key already present keeps its old position while other's item takes its place. New
            // keys go to the end and may evict this map's oldest items.
            put(item);
        }
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key yields CacheItem.empty() and is not added, so the getters never grow the
        // map.
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.State getState(String key) {
        return getItem(key).state;
    }

    void setState(String key, CacheItem.State state) {
        synchronized (this) {
            // Adds the key if it is new, which may evict the oldest item.
            item(key).state = state;
        }
        // Called after the synchronized block ends, so the listener runs without holding the map's
        // lock.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    /**
     * Marks whether the file of key is in the cache.
     */
    synchronized void setFlag(String key, boolean cached) {
        item(key).cached = cached;
    }

    synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    void setProgressAndState(String key, int progress, CacheItem.State state) {
        // Progress is stored first, so a status listener reacting to the new state already sees
        // the new progress.
        setProgress(key, progress);
        setState(key, state);
    }

    /**
     * The audio folder under the temporary folder, which Android points at the app's cache.
     */
    String getCacheDirectory() {
        // Follows the java.io.tmpdir property, so every map resolves to the same folder.
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * A file name of its own for each URI.
     */
    String getCachedName(String key) {
        // A name-based UUID of the key's UTF-8 bytes, so the same URI always maps to the same file
        // name, in any map.
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }

    String getFilePath(String key) {
        return new File(getCacheDirectory(), getCachedName(key)).getPath();
    }

    /**
     * Where the file of key is downloaded to before it is complete.
     */
    String getTempPath(String key) {
        // The final path with .part appended, kept in the same folder.
        return getFilePath(key) + ".part";
    }

    synchronized void setTempPath(String key, String path) {
        item(key).tempPath = path;
    }
}
