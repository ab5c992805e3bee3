/*
 * Stand-in for the handheld UHF reader, for Robolectric runs and tests (not part of the app).
 * The reader's end of a USB connection that UsbAsciiTransport opens: bulk OUT transfers bring command bytes,
 * bulk IN transfers take the pending reply bytes (see ShadowReaderUsbDeviceConnection).
 */
package standin.reader;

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
     * A bulk IN transfer: waits up to timeout ms (0 = no limit) for reply bytes.
     * @return the number of bytes copied, or -1 on time-out or once the connection is closed
     */
    synchronized int read(byte[] buffer, int offset, int length, int timeout) {
        long end = System.currentTimeMillis() + timeout;
        try {
            while (mPending.length() == 0 && mOpen) {
                long wait = timeout > 0 ? end - System.currentTimeMillis() : 0;
                if (timeout > 0 && wait <= 0) {
                    return -1;
                }
                wait(wait);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
        int count = Math.min(length, mPending.length());
        if (count == 0) {
            return -1;
        }
        System.arraycopy(bytes(mPending.substring(0, count)), 0, buffer, offset, count);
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
