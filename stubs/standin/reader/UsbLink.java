/*
 * Stand-in for the handheld UHF reader, for Robolectric runs and tests (not part of the app).
 * The reader's end of a USB connection that UsbAsciiTransport opens: bulk OUT transfers bring command bytes,
 * bulk IN transfers take the pending reply bytes (see ShadowReaderUsbDeviceConnection).
 */
package standin.reader;

/**
 * Replies meet in mPending under this object's lock: send appends and wakes a blocked read, read
 * takes up to length bytes, and close ends any wait.
 */
final class UsbLink extends Link {

    private final StringBuilder mPending = new StringBuilder();
    private boolean mOpen = true;

    UsbLink(StandInReader reader) {
        super(reader);
    }

    @Override
    synchronized void send(String text) {
        if (mOpen) {
            mPending.append(text);
            notifyAll();
        }
    }

    /**
     * A bulk IN transfer: waits up to timeout ms for reply bytes.
     * @return the number of bytes copied, or -1 on time-out or once the connection is closed
     */
    synchronized int read(byte[] buffer, int length, int timeout) {
        long end = System.currentTimeMillis() + timeout;
        try {
            for (long wait = timeout; mPending.length() == 0 && mOpen && wait > 0; wait = end - System.currentTimeMillis()) {
                wait(wait);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        int count = Math.min(length, mPending.length());
        if (count == 0) {
            return -1;
        }
        System.arraycopy(bytes(mPending.substring(0, count)), 0, buffer, 0, count);
        mPending.delete(0, count);
        return count;
    }

    @Override
    synchronized boolean isConnected() {
        return mOpen;
    }

    @Override
    void close() {
        synchronized (this) {
            if (!mOpen) {
                return;
            }
            mOpen = false;
            notifyAll();
        }
        reader().linkClosed(this);
    }
}
