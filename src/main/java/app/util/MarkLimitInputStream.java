/*
 * Wraps a stream so that after mark(n) no more than n bytes can be read or skipped before reset;
 * once that budget is used up, reads report end of stream. reset rewinds the underlying stream and
 * lifts the cap.
 */
package app.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MarkLimitInputStream extends FilterInputStream {
    /**
     * Integer.MIN_VALUE means no mark is active; any other value is the number of bytes still
     * allowed.
     */
    private int markLimit = Integer.MIN_VALUE;

    public MarkLimitInputStream(InputStream in) {
        super(in);
    }

    /**
     * Returns -1 once the budget is spent, n when there is no mark or n fits the budget, and
     * otherwise the remaining budget; for example, after mark(10) a request for 64 bytes is cut to
     * 10.
     */
    private long getAllowedCount(long n) {
        if (this.markLimit == 0) {
            return -1;
        } else if (this.markLimit == Integer.MIN_VALUE || n <= this.markLimit) {
            return n;
        } else {
            return this.markLimit;
        }
    }

    private void consumeLimit(long amount) {
        // A -1 result means the underlying stream has ended, so it does not count against the
        // budget.
        if (this.markLimit != Integer.MIN_VALUE && amount != -1) {
            this.markLimit -= amount;
        }
    }


    @Override
    public int available() throws IOException {
        if (this.markLimit == Integer.MIN_VALUE) {
            return super.available();
        } else {
            return Math.min(this.markLimit, super.available());
        }
    }

    @Override
    public void mark(int readLimit) {
        super.mark(readLimit);
        // mark(0) leaves no budget at all, so the next read returns -1 right away.
        this.markLimit = readLimit;
    }

    @Override
    public int read() throws IOException {
        if (this.getAllowedCount(1) == -1) {
            return -1;
        } else {
            int c = super.read();
            this.consumeLimit(1);
            return c;
        }
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        byteCount = (int) this.getAllowedCount(byteCount);
        if (byteCount == -1) {
            return -1;
        } else {
            int numRead = super.read(buffer, byteOffset, byteCount);
            this.consumeLimit(numRead);
            return numRead;
        }
    }

    @Override
    public void reset() throws IOException {
        super.reset();
        // After the rewind the limit is cleared, so reads run without a cap until the next mark.
        this.markLimit = Integer.MIN_VALUE;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        byteCount = this.getAllowedCount(byteCount);
        if (byteCount == -1) {
            return -1;
        } else {
            long numSkipped = super.skip(byteCount);
            this.consumeLimit(numSkipped);
            return numSkipped;
        }
    }
}
