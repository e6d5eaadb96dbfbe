package com.NorreVio;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The downloaded tracks, by key (the track's uri). It holds at most maxSize entries: beyond that
 * the least recently used entry is dropped and its file deleted. Every method that touches the
 * entries is synchronized, since AudioCacheSaver writes the map on its worker thread while the
 * service changes it.
 */
public class AudioCacheMap {
    public interface ErrorCallback {
        void onDelete(String key, String path, boolean deleted);
    }

    /**
     * Holds nothing: with a size of 0 every entry put into it is dropped at once.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of each status change. Set and cleared by AudioCacheService.
     */
    CacheServiceApi.StatusCallback statusCallback;

    /**
     * Told of each file deleted when an entry is dropped. Set and cleared by AudioCacheService.
     */
    ErrorCallback errorCallback;

    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int maxSize, ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize)
                    return false;
                deleteFile(eldest.getKey(), eldest.getValue().fileName);
                return true;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onDeleted(boolean deleted) {
                    ErrorCallback callback = errorCallback;
                    if (callback != null)
                        callback.onDelete(key, path, deleted);
                }
            }).execute(path);
        }
    }

    /**
     * The entry of key, created with status NONE when there is none.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Takes in the entries of other. Where both have a key, other's entry wins, unless only this
     * map's entry has its file in the cache.
     */
    void merge(AudioCacheMap other) {
        // other's copies are taken first, so the two maps are never locked together
        final LinkedHashMap<String, CacheItem> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || !mine.inCache || entry.getValue().inCache)
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Copies of the entries, least recently used first.
     */
    synchronized LinkedHashMap<String, CacheItem> snapshot() {
        LinkedHashMap<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            copy.put(entry.getKey(), entry.getValue().copy());
        return copy;
    }

    synchronized boolean isItemCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.inCache;
    }

    synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    /**
     * The entry itself, or a new empty item, not kept, when key has none.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = entry(key);
        if (item.status != status) {
            item.status = status;
            if (statusCallback != null)
                statusCallback.onStatusChanged(key, status);
        }
    }

    synchronized void setInCache(String key, boolean inCache) {
        entry(key).inCache = inCache;
    }

    synchronized void setItemSize(String key, int size) {
        entry(key).size = size;
    }

    synchronized void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
        setItemSize(key, size);
        setStatus(key, status);
    }

    synchronized String getFilePath(String key) {
        return getItem(key).fileName;
    }

    synchronized void setFilePath(String key, String path) {
        entry(key).fileName = path;
    }

    synchronized void savePosition(String key, int position) {
        entry(key).position = position;
    }

    /**
     * The app's folder on external storage. It needs no Context, since the service builds its map
     * before it has one.
     */
    String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.NorreVio/cache/audio").getPath();
    }

    /**
     * A path in the cache directory named after the uri's last part, with "-1", "-2"... added
     * before the extension while a file or another entry has that path.
     */
    synchronized String newFilePath(String uri) {
        String name = AudioItem.getFileName(uri);
        int end = name.indexOf('?');
        if (end >= 0)
            name = name.substring(0, end);
        if (name.length() == 0)
            name = "audio";
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";

        String path = new File(getCacheDirectory(), name).getPath();
        for (int i = 1; new File(path).exists() || isPathTaken(uri, path); i++)
            path = new File(getCacheDirectory(), base + "-" + i + extension).getPath();
        return path;
    }

    private boolean isPathTaken(String uri, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && entry.getValue().fileName.equals(path))
                return true;
        }
        return false;
    }

    /**
     * Writes the entries to the file, least recently used first, so read() restores their order.
     */
    synchronized void write(File file) throws IOException {
        ObjectOutputStream objects = new ObjectOutputStream(new FileOutputStream(file));
        try {
            objects.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                objects.writeUTF(entry.getKey());
                objects.writeObject(entry.getValue());
            }
        } finally {
            objects.close();
        }
    }

    /**
     * Reads back what write() wrote to the file into a map of the service's default size. A missing
     * file throws FileNotFoundException.
     */
    static AudioCacheMap read(File file) throws IOException, ClassNotFoundException {
        ObjectInputStream objects = new ObjectInputStream(new FileInputStream(file));
        try {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            for (int count = objects.readInt(); count > 0; count--)
                map.items.put(objects.readUTF(), (CacheItem) objects.readObject());
            return map;
        } finally {
            objects.close();
        }
    }
}
