/*
 * Contract for a keyed in-memory Resource cache that can be cleared or trimmed under memory
 * pressure and reports removed resources to a single listener.
 */
package app.cache;

import app.resource.Resource;

import app.key.CacheKey;

public interface MemoryCache {
    interface ResourceRemovedListener {
        void onResourceRemoved(Resource<?> resource);
    }

    void setResourceRemovedListener(ResourceRemovedListener listener);

    void trimMemory(int level);

    void clearCache();

    Resource<?> removeResource(CacheKey key);

    Resource<?> cacheResource(CacheKey key, Resource<?> resource);
}
