/*
 * Unit tests for the stream wrappers in app.util and for Util. They cover early-end detection
 * against an expected length, a read cap set by mark and lifted by reset, pooled streams that
 * store errors instead of throwing, hex output, bitmap byte sizes and size checks.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/** The stream helpers and Util. */
public class StreamsTest {

    @Test
    public void expectedLengthStreamFailsWhenDataEndsEarly() throws IOException {
        // A stream that delivers all 4 expected bytes behaves as usual. The oversized buffer still
        // reads 4, and then -1.
        InputStream full = ExpectedLengthInputStream.wrap(new ByteArrayInputStream(new byte[4]), 4);
        assertEquals(4, full.available());
        assertEquals(4, full.read(new byte[8]));
        assertEquals(-1, full.read());

        // Only 3 of the promised 10 bytes exist. After they are read, available() reports the 7
        // still expected, and reaching end of stream throws instead of returning -1.
        InputStream shorter = ExpectedLengthInputStream.wrap(new ByteArrayInputStream(new byte[3]), 10);
        assertEquals(3, shorter.read(new byte[8]));
        assertEquals(7, shorter.available());
        assertThrows(IOException.class, shorter::read);

        // Read byte by byte, each byte counts once, whatever its value.
        InputStream bytes = ExpectedLengthInputStream.wrap(new ByteArrayInputStream(new byte[] {100, 100}), 3);
        assertEquals(100, bytes.read());
        // After one of three expected bytes, available() reports the two still owed.
        assertEquals(2, bytes.available());
        assertEquals(100, bytes.read());
        assertThrows(IOException.class, bytes::read);
    }

    @Test
    public void markLimitStreamCapsReadsUntilReset() throws IOException {
        MarkLimitInputStream stream = new MarkLimitInputStream(new ByteArrayInputStream(new byte[64]));
        // mark(10) caps what can be read, so available() shows 10 of 64.
        stream.mark(10);
        assertEquals(10, stream.available());
        assertEquals(6, stream.read(new byte[6], 0, 6));
        assertEquals(3, stream.skip(3));
        // 6 read plus 3 skipped leaves one byte of the cap; it is 0 because the array is
        // zero-filled. Then both read forms give -1.
        assertEquals(0, stream.read());
        assertEquals(-1, stream.read());
        assertEquals(-1, stream.read(new byte[4], 0, 4));
        stream.reset();
        // reset() lifts the cap and rewinds, so a 100-byte buffer gets all 64 bytes.
        assertEquals(64, stream.read(new byte[100], 0, 100));
    }

    @Test
    public void recyclableStreamStoresErrorsAndIsPooled() throws IOException {
        // The source throws from both read and skip, to show the wrapper storing the failure.
        InputStream failing = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("gone");
            }

            @Override
            public long skip(long n) throws IOException {
                throw new IOException("gone");
            }
        };
        RecyclableInputStream stream = RecyclableInputStream.obtain(failing);
        // The error comes back as -1 and 0, and the exception is kept for getException().
        assertEquals(-1, stream.read());
        assertEquals(0, stream.skip(5));
        assertEquals("gone", stream.getException().getMessage());
        // release() clears the stored exception and returns the wrapper to the pool, so the next
        // obtain() gives the same object around a new source.
        stream.release();
        assertNull(stream.getException());
        RecyclableInputStream again = RecyclableInputStream.obtain(new ByteArrayInputStream(new byte[] {7}));
        assertSame(stream, again);
        assertEquals(7, again.read());
    }

    @Test
    public void utilHexAndSizes() {
        // Each byte is two lowercase hex digits with a leading zero, so 0, 0xA3, 0xFF give
        // "00a3ff".
        assertEquals("00a3ff", Util.toHexString(new byte[] {0, (byte) 0xA3, (byte) 0xFF}).substring(0, 6));
        // 100 x 50 = 5000 pixels at 4, 2 and 1 bytes each.
        assertEquals(20000, Util.getBitmapSize(100, 50, Bitmap.Config.ARGB_8888));
        assertEquals(10000, Util.getBitmapSize(100, 50, Bitmap.Config.RGB_565));
        assertEquals(5000, Util.getBitmapSize(100, 50, Bitmap.Config.ALPHA_8));
        // Integer.MIN_VALUE counts as a valid size while 0 does not.
        assertTrue(Util.isValidSize(Integer.MIN_VALUE, 1));
        assertFalse(Util.isValidSize(0, 1));
    }
}
