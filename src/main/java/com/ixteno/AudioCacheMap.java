package com.ixteno;

import android.content.Context;
import android.net.Uri;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * In-memory index of one audio cache file: source URI to {@link CacheItem}, plus the folder the
 * files are downloaded to. It holds at most its size in items; to make room it drops the least
 * recently used one and deletes its file. Every change is reported to {@link #stateListener}.
 * Stored as JSON by {@link #write} and {@link #read}.
 */
class AudioCacheMap {

    /**
     * Told about the files the map deletes itself.
     */
    interface MapListener {
        /**
         * success is the result of File.delete; called only for a file that existed when its item
         * was evicted.
         */
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Shared empty map, never changed.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Folder of the maps that name none of their own. AudioCacheService sets it.
     */
    static volatile String defaultDirectory;

    /**
     * Listeners are called on the thread that changed the map; those from set run while the map's
     * lock is held.
     */
    public CacheBinding.CacheStatusListener stateListener;
    public MapListener mapListener;

    private final int maxSize;
    private String directory;
    /**
     * In access order every get counts as use, so getState, isCached and getItem move a key away
     * from eviction, while contains does not.
     */
    private final LinkedHashMap<String, CacheItem> items;

    /**
     * A maxSize of 0, as for EMPTY, evicts each entry in the same put that adds it, so such a map
     * stays empty.
     */
    AudioCacheMap(int maxSize, MapListener mapListener) {
        this.maxSize = maxSize;
        this.mapListener = mapListener;
        // Access order, so the eldest entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.maxSize) { return false; }
                evicted(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evicted(String key, CacheItem item) {
        String path = resolve(item.fileName);
        if (path.length() > 0 && new File(path).exists()) {
            boolean success = new File(path).delete();
            if (mapListener != null) {
                mapListener.onFileDeleted(key, path, success);
            }
        }
        changed(key, CacheItem.CacheState.NONE);
    }

    private void changed(String key, CacheItem.CacheState state) {
        if (stateListener != null) {
            stateListener.onStateChanged(key, state);
        }
    }

    /**
     * Changes the item of key, creating it if needed; null arguments are left as they are.
     * The state listener hears of it when something changed.
     */
    private synchronized void set(String key, Boolean persistent, String path,
        Integer progress, CacheItem.CacheState state) {
        CacheItem item = items.get(key);
        // A new item always counts as a change, so its creation is reported even when every
        // argument is null.
        boolean changed = item == null;
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        if (persistent != null && persistent != item.persistent) {
            item.persistent = persistent;
            changed = true;
        }
        if (path != null) {
            // Files in the map's folder are kept by name only.
            File file = new File(path);
            // Example: with folder /d, /d/a.mp3 is stored as a.mp3 while /e/a.mp3 stays whole;
            // resolve turns a.mp3 back into /d/a.mp3.
            String name = getDirectory().equals(file.getParent()) ? file.getName() : path;
            changed |= !name.equals(item.fileName);
            item.fileName = name;
        }
        if (progress != null && progress != item.progress) {
            item.progress = progress;
            changed = true;
        }
        if (state != null && state != item.state) {
            item.state = state;
            changed = true;
        }
        if (changed) {
            changed(key, item.state);
        }
    }

    void setState(String key, CacheItem.CacheState state) {
        set(key, null, null, null, state);
    }

    void setDownloaded(String key, boolean value) {
        set(key, value, null, null, null);
    }

    void setProgress(String key, int value) {
        set(key, null, null, value, null);
    }

    void setProgressState(String key, int value, CacheItem.CacheState state) {
        set(key, null, null, value, state);
    }

    void setFilePath(String key, String path) {
        set(key, null, path, null, null);
    }

    /**
     * Copies the other map's items into this one. Their states and progress win; their file
     * and downloaded mark win only where they name a file.
     */
    void merge(AudioCacheMap other) {
        // Items are copied under other's lock and applied afterwards under this one, so the two
        // locks are never held at once.
        List<String> keys = new ArrayList<>();
        List<CacheItem> copies = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                CacheItem copy = new CacheItem();
                copy.persistent = e.getValue().persistent;
                // Full path from other's folder; set keeps only the name if it lies in this map's
                // folder.
                copy.fileName = other.resolve(e.getValue().fileName);
                copy.progress = e.getValue().progress;
                copy.state = e.getValue().state;
                keys.add(e.getKey());
                copies.add(copy);
            }
        }
        for (int i = 0; i < keys.size(); i++) {
            CacheItem o = copies.get(i);
            // A copy without a file leaves this map's file and persistent mark alone.
            boolean hasFile = o.fileName.length() > 0;
            set(keys.get(i), hasFile ? o.persistent : null, hasFile ? o.fileName : null,
                o.progress, o.state);
        }
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.persistent;
    }

    synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Full path of the item's file; a string that is no key is taken as a file name in the
     * map's folder, or as a full path. Empty when there is no file.
     */
    synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return resolve(item != null ? item.fileName : key);
    }

    private String resolve(String name) {
        if (name == null || name.length() == 0) { return ""; }
        return new File(name).isAbsolute() ? name : new File(getDirectory(), name).getPath();
    }

    /**
     * Display name of the item: the last segment of its URI.
     */
    String getItemName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        return name != null ? name : "";
    }

    String getDirectory() {
        String dir = directory != null ? directory : defaultDirectory;
        return dir != null ? dir : "";
    }

    /**
     * Path to download the key to: a name made from the key, with the extension of its URI.
     */
    String getTempPath(String key) {
        String name = getItemName(key);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        // The same key always gives the same name; a key ending in song.mp3 gives the UUID plus
        // .mp3, and one with no dot the bare UUID.
        String id = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getDirectory(), id + extension).getPath();
    }

    /**
     * Writes the map to the app-private file fileName.
     */
    void write(Context context, String fileName) throws IOException, JSONException {
        JSONArray list = new JSONArray();
        synchronized (this) {
            // Entries go out least recently used first and read adds them in that order, so
            // recency survives a round trip.
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                list.put(new JSONObject()
                    .put("key", e.getKey())
                    .put("persistent", item.persistent)
                    .put("file", item.fileName)
                    .put("state", item.state.name())
                    .put("progress", item.progress));
            }
        }
        String text = new JSONObject()
            .put("directory", getDirectory())
            .put("items", list)
            .toString();
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a map from the app-private file fileName.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        File file = context.getFileStreamPath(fileName);
        byte[] data = new byte[(int)file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
        // If the file holds more items than defaultCacheSize, the oldest are evicted while reading
        // and their files deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        String dir = json.getString("directory");
        // Set before the items are added, so an item evicted while loading resolves its file
        // against this folder.
        map.directory = dir.length() > 0 ? dir : null;
        JSONArray list = json.getJSONArray("items");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.persistent = o.getBoolean("persistent");
            item.fileName = o.getString("file");
            // An unknown state name makes valueOf throw IllegalArgumentException.
            item.state = CacheItem.CacheState.valueOf(o.getString("state"));
            item.progress = o.getInt("progress");
            map.items.put(o.getString("key"), item);
        }
        return map;
    }
}
