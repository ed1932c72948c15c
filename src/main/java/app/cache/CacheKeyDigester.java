/*
 * Turns a CacheKey into the hex string of its SHA-256 digest. Recent results are kept in an
 * LruCache, so a repeated key is looked up instead of being hashed again.
 */
package app.cache;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.util.LruCache;
import app.util.Util;

import app.key.CacheKey;

class CacheKeyDigester {
    private final LruCache<CacheKey, String> keyCache = new LruCache<>(1000);


    public String getSafeKey(CacheKey key) {
        String safeKey;
        // Lookup and store take the lock separately, and hashing runs outside it. Two threads
        // missing on the same key may therefore both compute the digest.
        synchronized (keyCache) {
            safeKey = keyCache.get(key);
        }
        if (safeKey == null) {
            try {
                // A new MessageDigest is obtained on each miss because instances hold state and
                // are not meant to be shared between threads.
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                key.updateDigest(messageDigest);
                safeKey = Util.toHexString(messageDigest.digest());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();

            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            synchronized (keyCache) {
                keyCache.cacheResource(key, safeKey);
            }


        }
        return safeKey;
    }
}
