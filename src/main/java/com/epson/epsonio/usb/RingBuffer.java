/*
 * Circular FIFO of bytes of fixed capacity, with synchronized methods so that one thread can
 * enqueue while another dequeues. mReadPosition marks the oldest byte, and mDataSize counts the
 * stored bytes starting there. The write position is derived from both, so a separate write index
 * never has to be kept in step.
 */
package com.epson.epsonio.usb;

/**
 * Fixed-size FIFO of bytes. One thread may enqueue while another dequeues.
 */
public class RingBuffer {
    private final byte[] mBuffer;
    private int mReadPosition = 0;
    private int mDataSize = 0;

    public RingBuffer(int capacity) {
        mBuffer = new byte[capacity];
    }

    public synchronized int getReadableDataSize() {
        return mDataSize;
    }

    /**
     * Adds length bytes of data from offset. Throws when they do not fit; nothing is added then.
     */
    public synchronized void enqueue(byte[] data, int offset, int length) {
        // All or nothing: an oversize enqueue throws before anything is copied, leaving the buffer
        // unchanged.
        if (length > mBuffer.length - mDataSize) {
            throw new IllegalStateException("RingBuffer overflow: " + length + " bytes, " + (mBuffer.length - mDataSize) + " free");
        }
        // For example, with capacity 8, read position 6 and 1 byte stored, writing starts at 7.
        int writePosition = (mReadPosition + mDataSize) % mBuffer.length;
        // The copy is split at the array end. Writing 3 bytes at position 7 of 8 puts 1 byte at
        // index 7 and the other 2 at indices 0 and 1.
        int first = Math.min(length, mBuffer.length - writePosition);
        System.arraycopy(data, offset, mBuffer, writePosition, first);
        System.arraycopy(data, offset + first, mBuffer, 0, length - first);
        mDataSize += length;
    }

    /**
     * Moves at most length of the oldest bytes to data at offset and returns their count.
     */
    public synchronized int dequeue(byte[] data, int offset, int length) {
        // When the buffer is empty, count is 0, both copies move nothing and 0 is returned.
        int count = Math.min(length, mDataSize);
        int first = Math.min(count, mBuffer.length - mReadPosition);
        System.arraycopy(mBuffer, mReadPosition, data, offset, first);
        System.arraycopy(mBuffer, 0, data, offset + first, count - first);
        mReadPosition = (mReadPosition + count) % mBuffer.length;
        mDataSize -= count;
        return count;
    }
}
