/*
 * A size-bounded in-memory cache of Resource values keyed by CacheKey. Each entry's size is the
 * resource's own getSize, and each eviction is reported to an optional listener. trimMemory reacts
 * to system memory-pressure levels by emptying or halving the cache.
 */
package app.cache;

import android.annotation.SuppressLint;
import android.content.ComponentCallbacks2;

import app.util.LruCache;

import app.resource.Resource;

import app.key.CacheKey;

public class LruMemoryCache extends LruCache<CacheKey, Resource<?>> implements MemoryCache {

    private ResourceRemovedListener resourceRemovedListener;

    public LruMemoryCache(int size) {
        super(size);
    }

    @Override
    @SuppressLint("InlinedApi")
    public void trimMemory(int level) {

        // Levels of MODERATE and higher clear everything, and levels from BACKGROUND up to
        // MODERATE trim to half of getSize(). Lower levels such as RUNNING_LOW leave the cache as
        // it is.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            clearCache();
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            trimToSize(getSize() / 2);
        }
    }

    @Override
    public void setResourceRemovedListener(ResourceRemovedListener listener) {
        resourceRemovedListener = listener;
    }

    @Override
    protected int getItemSize(Resource<?> item) {
        return item.getSize();
    }

    @Override
    protected void onItemEvicted(CacheKey key, Resource<?> item) {
        // With no listener set, evictions pass silently.
        if (resourceRemovedListener != null) {
            resourceRemovedListener.onResourceRemoved(item);
        }
    }
}
