/*
 * Pooled wrapper around another stream that turns IOExceptions from read and skip into
 * end-of-stream or zero results and keeps the exception for later inspection. obtain takes an
 * instance from a shared pool, or creates one, and sets its stream; release clears the instance
 * and returns it to the pool. When a read returns -1, callers check getException to tell a failure
 * from a real end of stream.
 */
package app.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;

public class RecyclableInputStream extends InputStream {
    /**
     * ArrayDeque is not thread-safe, so every access to the pool is synchronized on it.
     */
    private static final Queue<RecyclableInputStream> POOL = Util.newQueue(0);

    private InputStream stream;
    private IOException exception;

    RecyclableInputStream() {
    }

    public static RecyclableInputStream obtain(InputStream stream) {
        RecyclableInputStream result;
        synchronized (POOL) {
            result = POOL.poll();
        }
        if (result == null) {
            result = new RecyclableInputStream();
        }
        result.setStream(stream);
        return result;
    }

    /**
     * Holds the last IOException caught since obtain; later successful reads do not clear it, only
     * release does.
     */
    public IOException getException() {
        return exception;
    }

    @Override
    public int available() throws IOException {
        return stream.available();
    }

    /**
     * Do not use the instance after release, because its stream is then null; close does not
     * release it, so the caller must do both.
     */
    public void release() {
        exception = null;
        stream = null;
        synchronized (POOL) {
            POOL.offer(this);
        }
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }

    void setStream(InputStream stream) {
        this.stream = stream;
    }

    @Override
    public void mark(int readLimit) {
        stream.mark(readLimit);
    }

    @Override
    public boolean markSupported() {
        return stream.markSupported();
    }

    @Override
    public int read() {
        int result;
        try {
            result = stream.read();
        } catch (IOException e) {
            this.exception = e;
            result = -1;
        }
        return result;
    }

    @Override
    public int read(byte[] buffer) {
        int result;
        try {
            result = stream.read(buffer);
        } catch (IOException e) {
            this.exception = e;
            result = -1;
        }
        return result;
    }

    @Override
    public int read(byte[] buffer, int offset, int byteCount) {
        int result;
        try {
            result = stream.read(buffer, offset, byteCount);
        } catch (IOException e) {
            this.exception = e;
            result = -1;
        }
        return result;
    }

    @Override
    public synchronized void reset() throws IOException {
        stream.reset();
    }

    @Override
    public long skip(long byteCount) {
        long result;
        try {
            result = stream.skip(byteCount);
        } catch (IOException e) {
            this.exception = e;
            // A failed skip reports zero bytes skipped rather than -1.
            result = 0;
        }
        return result;
    }
}
