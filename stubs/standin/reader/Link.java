/*
 * Stand-in for the handheld UHF reader, for Robolectric runs and tests (not part of the app).
 * One connection between the app and the stand-in reader, whatever carries it (Bluetooth socket or USB):
 * it gathers the bytes the app writes into command lines and hands the replies back.
 */
package standin.reader;

import java.nio.charset.StandardCharsets;

abstract class Link {

    private final StandInReader mReader;
    private final StringBuilder mPartialLine = new StringBuilder();

    Link(StandInReader reader) {
        mReader = reader;
    }

    /**
     * Bytes the app wrote. Each line ends at '\r' or '\n'; blank lines (keep-alives) are dropped.
     */
    final void received(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            char c = (char) (data[i] & 0xff);
            if (c == '\r' || c == '\n') {
                String line = mPartialLine.toString().trim();
                mPartialLine.setLength(0);
                if (!line.isEmpty()) {
                    mReader.commandReceived(line, this);
                }
            } else {
                mPartialLine.append(c);
            }
        }
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Queues reply text (whole lines, "\r\n"-terminated) for the app to read. */
    abstract void send(String text);

    /** True while the app holds the connection open. */
    abstract boolean isConnected();

    /** Ends the connection from the reader's side. */
    abstract void close();

    final StandInReader reader() {
        return mReader;
    }
}
