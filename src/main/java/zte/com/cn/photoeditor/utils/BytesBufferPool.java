/*
 * Reuses byte buffers so callers can avoid allocating a new array for each read. get() hands out
 * the most recently returned buffer, or a new one of bufferSize bytes when the pool is empty.
 * recycle() resets the buffer and keeps it only while fewer than poolSize are held. All pool
 * methods lock the pool, so threads can share it.
 */
package zte.com.cn.photoeditor.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Keeps up to poolSize byte buffers for reuse; get() allocates a new one of bufferSize bytes when
 * none is free.
 */
public class BytesBufferPool {

    public static class BytesBuffer {
        public byte[] data;
        public int offset;
        public int length;

        private BytesBuffer(int capacity) {
            data = new byte[capacity];
        }

        /**
         * Reads the whole file into data from offset 0, growing data when it is too small.
         */
        public void readFrom(File file) throws IOException {
            // file.length() is a long, so anything past int range is refused before it can be cast
            // to an array size.
            long size = file.length();
            if (size > Integer.MAX_VALUE) {
                throw new IOException("File too large: " + file);
            }
            offset = 0;
            length = 0;
            // A smaller file leaves the larger array in place, so length, not data.length, tells
            // how many bytes are valid.
            if (data.length < size) {
                data = new byte[(int) size];
            }
            FileInputStream in = new FileInputStream(file);
            try {
                // read() may return fewer bytes than asked, so this loops; if the stream ends
                // early, length stays below size.
                while (length < size) {
                    int n = in.read(data, length, (int) size - length);
                    if (n < 0) {
                        break;
                    }
                    length += n;
                }
            } finally {
                in.close();
            }
        }
    }

    private final int mPoolSize;
    private final int mBufferSize;
    private final ArrayList<BytesBuffer> mList;

    public BytesBufferPool(int poolSize, int bufferSize) {
        mPoolSize = poolSize;
        mBufferSize = bufferSize;
        mList = new ArrayList<BytesBuffer>(poolSize);
    }

    public synchronized BytesBuffer get() {
        int n = mList.size();
        // Removing from the end of the list avoids shifting the other elements.
        return n > 0 ? mList.remove(n - 1) : new BytesBuffer(mBufferSize);
    }

    public synchronized void recycle(BytesBuffer buffer) {
        // Once the pool holds poolSize buffers, extra ones are left to the garbage collector.
        if (buffer == null || mList.size() >= mPoolSize) {
            return;
        }
        buffer.offset = 0;
        buffer.length = 0;
        mList.add(buffer);
    }

    public synchronized void clear() {
        mList.clear();
    }
}
