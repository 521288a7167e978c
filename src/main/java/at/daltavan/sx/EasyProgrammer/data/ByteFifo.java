/*
 * Queues bytes first-in first-out in a circular array whose read and write positions wrap at its
 * end. Every operation holds one lock, so producers and consumers on different threads see a
 * consistent count. When a push would overflow, the queued bytes are copied in order to the front
 * of a larger array, and the read position is reset to 0. pop returns them as unsigned values and
 * reports an empty queue as -1.
 */
package at.daltavan.sx.EasyProgrammer.data;

/**
 * thread-safe byte FIFO, grows on demand
 *
 */
public class ByteFifo {
    private final Object lock = new Object();

    private byte[] buffer;
    private int wIndex;
    private int rIndex;
    /**
     * Number of queued bytes, kept separately because rIndex == wIndex alone cannot tell empty
     * from full.
     */
    private int available;

    public ByteFifo(int size) {
        buffer = new byte[size];
    }

    /**
     * @param b
     */
    public void push(byte b) {
        synchronized (lock) {
            // Full, so the ring is unwrapped into the start of a double-size array. For example,
            // length 4 with rIndex 2 copies slots 2,3,0,1 to 0..3, and the new byte lands at 4.
            if (available == buffer.length) {
                byte[] oldBuffer = buffer;
                buffer = new byte[buffer.length * 2];

                for (int i = 0; i < available; ++i) {
                    int ri = (rIndex + i) % oldBuffer.length;

                    buffer[i] = oldBuffer[ri];
                }

                rIndex = 0;
                wIndex = available;

                buffer[wIndex++] = b;
                ++available;
            } else {
                buffer[wIndex++] = b;
                ++available;
                if (wIndex >= buffer.length) {
                    wIndex = 0;
                }
            }
        }
    }

    /**
     * @param ba
     */
    public void push(byte[] ba) {
        synchronized (lock) {
            // Grows when the new bytes would exactly fill the array, not only when they overflow
            // it, so one slot stays free. The new size is at least available + ba.length + 1.
            if ((available + ba.length) >= buffer.length) {
                byte[] oldBuffer = buffer;
                buffer = new byte[Math.max(buffer.length * 2, available + ba.length + 1)];

                for (int i = 0; i < available; ++i) {
                    int ri = (rIndex + i) % oldBuffer.length;

                    buffer[i] = oldBuffer[ri];
                }

                rIndex = 0;
                wIndex = available;

                for (byte b : ba) {
                    buffer[available++] = b;
                }
                wIndex = available;
            } else {
                for (byte b : ba) {
                    buffer[wIndex++] = b;
                    if (wIndex >= buffer.length) {
                        wIndex = 0;
                    }
                    ++available;
                }
            }
        }
    }

    /**
     * @return ältester Wert (0..255) oder -1
     */
    public int pop() {
        synchronized (lock) {
            if (available <=0) {
                return -1;
            }
            byte rv = buffer[rIndex++];
            --available;
            if (rIndex >= buffer.length) {
                rIndex = 0;
            }

            // Maps the signed byte to 0..255, e.g. -1 becomes 255.
            return rv >=0 ? rv : rv + 256;
        }
    }

    public int available() {
        synchronized (lock) {
            return available;
        }
    }

    public void flush() {
        synchronized (lock) {
            // Discards the queued bytes without shrinking the array.
            available = 0;
            rIndex = 0;
            wIndex = 0;
        }
    }
}
