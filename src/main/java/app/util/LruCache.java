/*
 * Caches key/value pairs up to a total size and evicts the least recently used entries first.
 * Subclasses override getItemSize to weigh entries and onItemEvicted to react when an entry is
 * removed.
 */
package app.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache<T, Y> {
    private final LinkedHashMap<T, Y> map;
    private int size = 0;
    private int maxSize;

    public LruCache(int size) {
        // The true flag orders entries by access, so get moves an entry to the end and iteration
        // starts at the least recently used one.
        map = new LinkedHashMap<>(100, 0.75f, true);
        maxSize = size;
    }

    private void trimToMaxSize() {
        trimToSize(maxSize);
    }

    public void clearCache() { trimToSize(0); }

    public Y get(T key) {
        return map.get(key);
    }

    public int getSize() {
        return size;
    }

    protected int getItemSize(Y item) { return 1; }

    protected void onItemEvicted(T key, Y item) {}

    public Y cacheResource(T key, Y item) {
        // An item whose size alone reaches maxSize is not stored: it is reported as evicted at
        // once, and any entry already under that key stays.
        if (getItemSize(item) >= maxSize) {
            onItemEvicted(key, item);
            return null;
        }

        final Y result = map.put(key, item);
        if (item != null) {
            size += getItemSize(item);
        }
        if (result != null) {
            size -= getItemSize(result);
        }

        // Example with maxSize 3 and unit sizes: a fourth distinct key raises size to 4, and
        // trimming evicts the least recently used entry.
        trimToMaxSize();
        return result;
    }

    public Y removeResource(T key) {
        final Y value = map.remove(key);
        if (value != null) {
            size -= getItemSize(value);
        }
        return value;
    }

    protected void trimToSize(int size) {
        while (this.size > size) {
            Map.Entry<T, Y> eldest = map.entrySet().iterator().next();
            final Y toRemove = eldest.getValue();
            this.size -= getItemSize(toRemove);
            final T key = eldest.getKey();
            map.remove(key);
            onItemEvicted(key, toRemove);
        }
    }
}
