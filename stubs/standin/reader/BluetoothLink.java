/*
 * Stand-in for the handheld UHF reader, for Robolectric runs and tests (not part of the app).
 * The reader's end of the Bluetooth serial socket that BtAsciiTransport opens. Robolectric's ShadowBluetoothSocket
 * joins the two ends with pipes that have a small buffer and check that the threads using them are alive, so one
 * thread here keeps draining what the app writes and another writes every reply, both for the whole connection.
 * close() on the socket does not close the pipes: when the app closes the socket, the reply pipe is closed here so
 * that the app's reading thread sees the end of the stream.
 */
package standin.reader;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.LinkedBlockingQueue;

final class BluetoothLink extends Link {

    private static final String END = new String("end of connection");

    private final BluetoothSocket mSocket;
    private final ShadowBluetoothSocket mShadowSocket;
    private final LinkedBlockingQueue<String> mOutgoing = new LinkedBlockingQueue<>();
    private volatile boolean mOpen = true;

    BluetoothLink(StandInReader reader, BluetoothSocket socket) {
        super(reader);
        mSocket = socket;
        mShadowSocket = Shadow.extract(socket);
        start(new Runnable() {
            @Override
            public void run() {
                readCommands();
            }
        }, "read");
        start(new Runnable() {
            @Override
            public void run() {
                writeReplies();
            }
        }, "write");
    }

    private static void start(Runnable body, String role) {
        Thread thread = new Thread(body, "StandInReader-bluetooth-" + role);
        thread.setDaemon(true);
        thread.start();
    }

    /** Drains the bytes the app writes; ends once the app has connected and then closed the socket. */
    private void readCommands() {
        PipedInputStream sink = mShadowSocket.getOutputStreamSink();
        byte[] buffer = new byte[256];
        boolean wasConnected = false;
        try {
            while (mOpen) {
                int available = sink.available();
                if (available > 0) {
                    int count = sink.read(buffer, 0, Math.min(available, buffer.length));
                    received(buffer, count);
                } else if (mSocket.isConnected()) {
                    wasConnected = true;
                    Thread.sleep(5);
                } else if (wasConnected) {
                    break;
                } else {
                    Thread.sleep(5);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The connection is over
        }
        close();
    }

    /** Writes the replies in order; closing the reply pipe at the end lets the app's readLine() return null. */
    private void writeReplies() {
        PipedOutputStream feeder = mShadowSocket.getInputStreamFeeder();
        try {
            for (String text = mOutgoing.take(); text != END; text = mOutgoing.take()) {
                feeder.write(bytes(text));
                feeder.flush();
            }
        } catch (IOException | InterruptedException e) {
            // The app no longer reads
        }
        try {
            feeder.close();
        } catch (IOException e) {
            // Already closed
        }
    }

    @Override
    void send(String text) {
        if (mOpen) {
            mOutgoing.add(text);
        }
    }

    @Override
    boolean isConnected() {
        return mOpen && mSocket.isConnected();
    }

    @Override
    void close() {
        if (mOpen) {
            mOpen = false;
            mOutgoing.add(END);
            reader().linkClosed(this);
        }
    }
}
