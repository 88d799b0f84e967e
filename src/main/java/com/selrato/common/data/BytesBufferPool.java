/*
 * Pools byte buffers of one size, up to maxCount of them, and provides a buffer type that reads a
 * whole file descriptor into itself. get reuses the last recycled buffer or allocates a new one.
 * recycle only keeps buffers still at their original size, since readFrom may have grown their
 * data array.
 */
package com.selrato.common.data;

import com.selrato.common.task.ThreadPool;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class BytesBufferPool {
    private final ArrayList<BytesBuffer> buffers;
    private final int maxCount;
    private final int bufferSize;

    public BytesBufferPool(final int _maxCount, final int _bufferSize) {
    	buffers = new ArrayList<BytesBuffer>(_maxCount);
    	maxCount = _maxCount;
    	bufferSize = _bufferSize;
    }

    public synchronized BytesBuffer get() {
        int size = buffers.size();
        if (size > 0) {
        	return buffers.remove(size - 1);
        } else {
        	return new BytesBuffer(bufferSize);
        }
    }

    public synchronized void recycle(final BytesBuffer buffer) {
        // Buffers that readFrom grew, or that arrive when the pool is full, are not kept.
        if ((buffer.data.length == bufferSize) && (buffers.size() < maxCount)) {
        	buffer.offset = 0;
        	buffer.length = 0;
            buffers.add(buffer);
        }
    }

    public synchronized void clear() {
    	buffers.clear();
    }

    public static class BytesBuffer {
        public byte[] data;
        public int offset;
        public int length;

        private BytesBuffer(final int _bufferSize) {
            this.data = new byte[_bufferSize];
        }

        /**
         * Reads in chunks of at most 4096 bytes until end of stream or cancellation, leaving the
         * byte count in length; the offset field is not changed.
         */
        public void readFrom(final ThreadPool.JobContext jc, final FileDescriptor fd) throws IOException {
            final FileInputStream is = new FileInputStream(fd);
            this.length = 0;
            try {
                int n;
                int offset = 0;
                int blen = this.data.length;
                // The read runs before the cancel check, so bytes from the read at which
                // cancellation is seen are not counted in length.
                for (; (n = is.read(this.data, this.length, Math.min(4096, blen - this.length))) >= 0 && !jc.isCancelled();) {
                    this.length += n;
                    // A full array doubles with its bytes copied over, e.g. 4096 bytes grow to
                    // 8192, and reading continues at index length.
                    if (this.length == blen) {
                        final byte[] buffer = new byte[this.data.length * 2];
                        System.arraycopy(this.data, offset, buffer, 0, this.data.length);
                        this.data = buffer;
                        blen = this.data.length;
                    }
                }
            } finally {
                is.close();
            }
        }
    }
}
