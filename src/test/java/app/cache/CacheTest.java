/*
 * Unit tests for LruMemoryCache, CacheKeyDigester, the generic LruCache, trim levels and the
 * transition factories. Keys are lambdas that feed a name's UTF-8 bytes into the digest, and
 * resources are lambdas that report a fixed size.
 */
package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.ComponentCallbacks2;
import android.graphics.drawable.Drawable;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.key.CacheKey;
import app.resource.Resource;
import app.transition.DrawableTransitionFactory;
import app.transition.NoTransition;
import app.transition.Transition;
import app.util.LruCache;

/** J14: the memory cache, its keys and the transition factories. */
public class CacheTest {

    /**
     * Each call makes a new key object, so the tests keep the returned key in a variable and reuse
     * it wherever the same key is meant.
     */
    private static CacheKey key(String name) {
        return messageDigest -> messageDigest.update(name.getBytes(StandardCharsets.UTF_8));
    }

    private static Resource<String> resource(int size) {
        return () -> size;
    }

    @Test
    public void memoryCacheKeepsRecentResourcesUnderItsSize() {
        // Trace of this test: a(4) + b(5) = 9 fits in 10. get(a) makes a the most recent. Adding
        // c(3) makes 12, so the least recent entry b(5) is evicted and reported to the listener,
        // leaving 7.
        LruMemoryCache cache = new LruMemoryCache(10);
        List<Resource<?>> removed = new ArrayList<>();
        cache.setResourceRemovedListener(removed::add);
        CacheKey a = key("a"), b = key("b"), c = key("c");
        Resource<String> four = resource(4), five = resource(5), three = resource(3);
        cache.cacheResource(a, four);
        cache.cacheResource(b, five);
        cache.get(a);
        cache.cacheResource(c, three);
        assertEquals(List.of(five), removed);
        assertEquals(7, cache.getSize());
        assertSame(four, cache.removeResource(a));
        assertNull(cache.get(b));

        CacheKeyDigester digester = new CacheKeyDigester();
        CacheKey abc = key("abc");
        String safeKey = digester.getSafeKey(abc);
        // The safe key is expected to be a fixed 64-digit lowercase hex string for "abc". The
        // assertSame that follows expects the same String instance back for the same key object.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", safeKey);
        assertSame(safeKey, digester.getSafeKey(abc));
    }

    @Test
    public void lruCacheEvictsLeastRecentAndRefusesOversizedItems() {
        List<String> evicted = new ArrayList<>();
        // Here the limit counts items. The overridden hook records each evicted key in order.
        LruCache<String, String> cache = new LruCache<String, String>(2) {
            @Override
            protected void onItemEvicted(String key, String item) {
                evicted.add(key);
            }
        };
        assertNull(cache.cacheResource("a", "1"));
        cache.cacheResource("b", "2");
        // get("a") refreshes a, so adding c evicts b. Caching a again returns the old "1" while
        // the size stays 2.
        assertEquals("1", cache.get("a"));
        cache.cacheResource("c", "3");
        assertEquals(List.of("b"), evicted);
        assertEquals("1", cache.cacheResource("a", "4"));
        assertEquals(2, cache.getSize());

        // The test expects a cache whose limit is 1 to refuse a one-item entry outright, so
        // nothing is stored or removable.
        LruCache<String, String> tiny = new LruCache<>(1);
        assertNull(tiny.cacheResource("a", "1"));
        assertNull(tiny.get("a"));
        assertNull(tiny.removeResource("a"));
        cache.clearCache();
        assertEquals(0, cache.getSize());
    }

    @Test
    public void trimLevelsHalveOrEmptyTheMemoryCache() {
        LruMemoryCache cache = new LruMemoryCache(100);
        // Eight resources of 10 fill 80 of the 100 limit.
        for (int i = 0; i < 8; i++) {
            cache.cacheResource(key("k" + i), resource(10));
        }
        // The test expects UI_HIDDEN to leave all 80 in place, BACKGROUND to cut it to 40, and
        // MODERATE to empty it.
        cache.trimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals(80, cache.getSize());
        cache.trimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        assertEquals(40, cache.getSize());
        cache.trimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
        assertEquals(0, cache.getSize());
    }

    @Test
    public void transitionFactoriesAnimateOnlyFirstLoadsNotFromMemory() {
        DrawableTransitionFactory<Drawable> factory = new DrawableTransitionFactory<>();
        // Only a first load that did not come from memory gets a shared animated transition. Later
        // loads get a different one, and memory hits get the NoTransition singleton.
        Transition<Drawable> first = factory.getTransition(false, true);
        assertSame(first, factory.getTransition(false, true));
        assertNotSame(first, factory.getTransition(false, false));
        assertSame(NoTransition.getNoTransition(), factory.getTransition(true, true));
        assertSame(NoTransition.getNoTransition(), NoTransition.getNoTransitionFactory().getTransition(false, true));
    }
}
