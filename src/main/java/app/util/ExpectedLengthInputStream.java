package app.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that reports available bytes based on an expected length and fails
 * if the underlying stream ends before the expected length has been read.
 */
public final class ExpectedLengthInputStream extends FilterInputStream {
    private final long expectedLength;
    private int bytesRead;

    ExpectedLengthInputStream(InputStream in, long expectedLength) {
        super(in);
        this.expectedLength = expectedLength;
    }

    private int checkBytesRead(int read) throws IOException {
        if (read >= 0) {
            bytesRead += read;
        } else {
            // At end of stream, reading fewer bytes than expected raises an IOException. Reaching
            // or passing the expected length returns -1 as usual.
            long diff = expectedLength - bytesRead;
            if (diff > 0) {
                throw new IOException("Failed to read all expected data, expected: " + expectedLength
                        + ", but read: " + bytesRead);
            }
        }
        return read;
    }

    public static InputStream wrap(InputStream in, long expectedLength) {
        return new ExpectedLengthInputStream(in, expectedLength);
    }

    @Override
    public synchronized int available() throws IOException {
        // Reports the larger of the bytes still expected and what the wrapped stream reports. For
        // example, expected 1000, read 400 and wrapped 100 gives 600.
        return (int) Math.max(expectedLength - bytesRead, in.available());
    }

    @Override
    public synchronized int read() throws IOException {
        int value = super.read();
        // One byte was read, whatever its value.
        checkBytesRead(value < 0 ? -1 : 1);
        return value;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        return checkBytesRead(super.read(b, off, len));
    }
}
