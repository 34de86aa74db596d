/*
 * Discards every byte written and only keeps a running count, read through getByteCount, so a size
 * can be learned without storing any output.
 */
package app.encoding;

import java.io.OutputStream;

final class CountingOutputStream extends OutputStream {
    private long byteCount = 0L;

    CountingOutputStream() {
    }

    public void write(int b) {
        this.byteCount += 1L;
    }

    public void write(byte[] b) {
        this.byteCount += (long)b.length;
    }

    public void write(byte[] b, int off, int len) {
        // The off + len >= 0 test catches int overflow, which would otherwise let a huge len slip
        // past the off + len <= b.length check.
        if (off >= 0 && off <= b.length && len >= 0 && off + len <= b.length && off + len >= 0) {
            this.byteCount += (long)len;
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    long getByteCount() {
        return this.byteCount;
    }
}
