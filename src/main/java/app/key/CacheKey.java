package app.key;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

/**
 * A key of the caches; equal keys must give equal digests.
 */
public interface CacheKey {
    void updateDigest(MessageDigest messageDigest) throws UnsupportedEncodingException;
}
