/*
 * Static helpers for checking the main thread, building queues and lists, computing bitmap memory
 * sizes, validating target sizes and hex-encoding bytes. toHexString writes through one shared
 * char buffer, which is why it holds a lock while encoding.
 */
package app.util;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;

public final class Util {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Off the main thread this throws IllegalArgumentException rather than returning.
     */
    public static void assertMainThread() {
        if (!isMainThread()) {
            throw new IllegalArgumentException("You must call this method on the main thread");
        }
    }

    private static final char[] TEMP_HEX_CHARS = new char[64];

    /**
     * Each byte fills two slots, high nibble first, so 0xAB becomes 'a' then 'b'; the String is
     * built from the whole array, so its length is always hex.length.
     */
    private static String encodeHex(byte[] bytes, char[] hex) {
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            hex[i * 2] = HEX_DIGITS[b >>> 4];
            hex[i * 2 + 1] = HEX_DIGITS[b & 0x0F];
        }
        return new String(hex);
    }

    public static <T> Queue<T> newQueue(int size) {
        return new ArrayDeque<T>(size);
    }

    public static int getBitmapSize(int width, int height, Bitmap.Config config) {
        // Example: 100 by 50 in RGB_565 gives 100 * 50 * 2 = 10,000 bytes.
        return width * height * getBytesPerPixel(config);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static int getBitmapByteSize(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // On KitKat and later the allocation size is used, which can be larger than the
                // pixel data when a bitmap reuses a bigger buffer.
                return bitmap.getAllocationByteCount();
            } catch (NullPointerException ignored) {
                // Fall back to row bytes * height below.
            }
        }
        // Otherwise the size is bytes per row times the number of rows.
        return bitmap.getHeight() * bitmap.getRowBytes();
    }

    private static int getBytesPerPixel(Bitmap.Config config) {
        // A null config is treated as ARGB_8888.
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }

        int bytesPerPixel;
        // Configs not listed here, and null, count as 4 bytes per pixel.
        switch (config) {
            case ALPHA_8:
                bytesPerPixel = 1;
                break;
            case RGB_565:
            case ARGB_4444:
                bytesPerPixel = 2;
                break;
            case ARGB_8888:
            default:
                bytesPerPixel = 4;
        }
        return bytesPerPixel;
    }

    public static <T> List<T> copyToList(Collection<T> collection) {
        // The list is presized to the collection and keeps its iteration order.
        List<T> result = new ArrayList<T>(collection.size());
        for (T value : collection) {
            result.add(value);
        }

        return result;
    }

    public static boolean isNotMainThread() {
        return !isMainThread();
    }

    public static boolean isMainThread() {
        // A thread without a Looper gets null here, so it is never treated as the main thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private static boolean isPositiveOrUnlimited(int target) {
        // Integer.MIN_VALUE is accepted as an "unlimited" marker alongside positive values; zero
        // and other negatives are rejected.
        return target > 0 || target == Integer.MIN_VALUE;
    }

    public static boolean isValidSize(int width, int height) {
        return isPositiveOrUnlimited(width) && isPositiveOrUnlimited(height);
    }

    public static String toHexString(byte[] bytes) {
        // Synchronized because we're sharing the output buffer TEMP_HEX_CHARS between all
        // threads. Reading and writing from this buffer without synchronization may cause
        // corruption.
        synchronized (TEMP_HEX_CHARS) {
            return encodeHex(bytes, TEMP_HEX_CHARS);
        }
    }

}
