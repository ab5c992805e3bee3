package com.uk.tsl.rfid.asciiprotocol.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import app.util.Observable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Bluetooth Transport for Ascii protocol
 */
class BtAsciiTransport implements IAsciiTransport {

    /**
     * Hardcoded UUID for serial Bluetooth connection
     */
    private static final UUID secureUuid =
            UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    private static final UUID insecureUuid =
            UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    private Observable<ArrayList<String>> linesReceived = new Observable<>();

    private ConnectionStatus connectionStatus = new ConnectionStatus();

    private ConnectThread connectThread = null;

    private ReadThread readThread = null;

    private Context context = null;

    private BluetoothAdapter bluetoothAdapter = null;

    private BluetoothDevice bluetoothDevice = null;

    /**
     * Bytes of a bare newline, sent as a keep-alive.
     */
    private static byte[] NEWLINE_BYTES = "\n".getBytes();
    /**
     * Time of the last successful write. It starts at 0, so the first line received after
     * connecting always triggers a keep-alive.
     */
    private long lastActivityTime;

    /**
     * Bluetooth Transport constructor
     */
    public BtAsciiTransport(BluetoothAdapter adapter, BluetoothDevice device, Context context) {
        // Sensible default
        connectionStatus().setValue(ConnectionState.DISCONNECTED);
        this.bluetoothAdapter = adapter;
        this.bluetoothDevice = device;
        this.context = context;
    }

    /**
     * Stops both threads and always ends in DISCONNECTED. It is synchronized with connect() and
     * manageConnectedSocket().
     */
    synchronized void cancelThreads() {

        // Cancel any thread attempting to make a connection
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        // Cancel any thread currently running a connection
        if (readThread != null) {
            readThread.cancel();
            readThread = null;
        }
        connectionStatus().setValue(ConnectionState.DISCONNECTED);
    }

    /**
     * Called from ConnectThread once the socket is connected. Any earlier read thread is stopped,
     * so only one thread reads the socket. The status turns CONNECTED only after the new thread
     * has started.
     */
    public synchronized void manageConnectedSocket(BluetoothSocket socket, BluetoothDevice device,
                                                   final String socketType) {
        // Cancel the thread that completed the connection
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        // Cancel any thread currently running a connection
        if (readThread != null) {
            readThread.cancel();
            readThread = null;
        }

        // Start the thread to manage the connection and perform transmissions
        readThread = new ReadThread(socket, socketType);
        readThread.start();

        connectionStatus().setValue(ConnectionState.CONNECTED);
    }

    /**
     * Thread that attempts to connect an outgoing connection
     */
    private class ConnectThread extends Thread {

        private BluetoothSocket socket;
        private final BluetoothDevice device;
        private String socketType;

        /**
         * If socket creation fails, the socket stays null and run() reports LOST.
         */
        public ConnectThread(BluetoothDevice device, boolean secure) {

            this.device = device;
            BluetoothSocket tmp = null;
            socketType = secure ? "Secure" : "Insecure";

            // Get a BluetoothSocket for a connection with the
            // given BluetoothDevice
            try {
                if (secure) {
                    tmp = device.createRfcommSocketToServiceRecord(BtAsciiTransport.secureUuid);
                } else {
                    tmp = device.createInsecureRfcommSocketToServiceRecord(BtAsciiTransport.insecureUuid);
                }
            } catch (Exception e) {
                Log.e("BtAsciiTransport", "Socket Type: " + socketType + " create() failed", e);
            }
            socket = tmp;
        }

        public void run() {

            setName("ConnectThread" + socketType);

            // Always cancel discovery because it will slow down a connection
            bluetoothAdapter.cancelDiscovery();

            if (socket == null) {
                // Cleared first, so the transport can connect again as soon as LOST is reported
                synchronized (BtAsciiTransport.this) {
                    if (BtAsciiTransport.this.connectThread == this) {
                        BtAsciiTransport.this.connectThread = null;
                    }
                }
                connectionStatus().setValue(ConnectionState.LOST);
                return;
            }

            // Make a connection to the BluetoothSocket
            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                socket.connect();
            } catch (IOException e) {
                Log.e ("BtAsciiTransport", e.toString ());

                // If the UUID-based connect fails, this retries once with a socket from
                // createRfcommSocket on channel 1, called by reflection.
                try {
                    // Fall back to a socket created on channel 1
                    socket = (BluetoothSocket) device.getClass ().getMethod ("createRfcommSocket", new Class[] {int.class}).invoke (device, 1);
                    socket.connect ();
                } catch (Exception e2) {
                    try {
                        synchronized (this) {
                            socket.close();
                        }
                    } catch (IOException e3) {
                        Log.e("BtAsciiTransport", "unable to close() " + socketType +
                                " socket during connection failure", e3);
                    }
                    // Cleared before DISCONNECTED is reported, so the transport can connect again at
                    // once, and the failed socket is never used.
                    synchronized (BtAsciiTransport.this) {
                        if (BtAsciiTransport.this.connectThread == this) {
                            BtAsciiTransport.this.connectThread = null;
                        }
                    }
                    connectionStatus().setValue(ConnectionState.DISCONNECTED);
                    return;
                }
            }

            // Reset the ConnectThread because we're done
            synchronized (BtAsciiTransport.this) {
                // This must be cleared before manageConnectedSocket(), which would otherwise call
                // cancel() on this thread and close the just-connected socket.
                BtAsciiTransport.this.connectThread = null;
            }

            // Start the connected thread if the user hasn't disconnected
            if (connectionStatus().value() == ConnectionState.CONNECTING) {
                manageConnectedSocket(socket, device, socketType);
            }
        }

        public void cancel() {
            try {
                synchronized (this) {
                    if (socket != null) {
                        socket.close();
                    }
                }
            } catch (IOException e) {
                Log.e("BtAsciiTransport", "close() of connect " + socketType + " socket failed", e);
            }
        }
    }

    /**
     * Reads newline-terminated lines and passes each one to linesReceived as a one-element list,
     * on this thread.
     */
    private class ReadThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;
        private volatile boolean stopped = false;

        public ReadThread(BluetoothSocket socket, String socketType) {
            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e("BtAsciiTransport", "temp sockets not created", e);
            }

            inputStream = tmpIn;
            outputStream = tmpOut;
        }

        public void run() {
            stopped = false;

            InputStreamReader isr = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(isr);

            // Keep listening to the InputStream
            while (!stopped) {
                try {
                    String receivedLine;
					// A null from readLine() means the stream ended. The code below then treats
					// the connection as lost, unless cancel() has set stopped.
					while ((receivedLine = br.readLine()) != null) {
					    
					    ArrayList<String> receivedLines = new ArrayList<String> ();
					    receivedLines.add (receivedLine);
					    
					    // Observer exceptions are logged, and reading continues.
					    try {
						    linesReceived.setChanged();
						    linesReceived.notifyObservers(receivedLines);
                        } catch( Exception e ) {
						    Log.e("BtAsciiTransport", "Unhandled Exception:\n" + e.getMessage());
                        }

                        // The keep-alive is only checked when a line arrives, never while the link
                        // is silent.
                        sendKeepAliveIfIdle();
					}
					
					if( !stopped ) {
					    Log.d("BtAsciiTransport", "Connection appears to be lost");

                        connectionStatus().setValue(ConnectionState.DISCONNECTED);

                        cancel();
                        readThread = null;
                    }
				} catch (Exception e) {
                  	Log.d("BtAsciiTransport", "Disconnected", e);
                  	connectionStatus().setValue(ConnectionState.DISCONNECTED);
                	break;
                }
            }
            try {
                isr.close ();
                br.close ();
            } catch (IOException e) {
            }
        }

        /**
         * Sends a bare newline if nothing has been written for more than 4500 ms.
         */
        private void sendKeepAliveIfIdle() {
            if ((System.currentTimeMillis() - lastActivityTime) > 4500) {
                write(NEWLINE_BYTES);
            }
        }

        /**
         * Setting stopped before closing makes a null readLine() end the loop without taking the
         * lost-connection path.
         */
        public void cancel() {

            synchronized (this) {
                try {
                    synchronized (this) {
                        stopped = true;
                        socket.close();
                    }
                } catch (IOException e) {
                    Log.e("BtAsciiTransport", "close() of connect socket failed", e);
                }
            }
        }

        /**
         * Write the given bytes to the stream
         *
         * @param buffer The bytes to write
         */
        public synchronized void write(byte[] buffer) {

            // A failed write marks the transport DISCONNECTED and stops this thread. A successful
            // write refreshes the keep-alive timer.
            try {
                outputStream.write(buffer);
                lastActivityTime = System.currentTimeMillis();

            } catch (IOException e) {
                Log.e("BtAsciiTransport", "Exception during write", e);
                
                connectionStatus().setValue(ConnectionState.DISCONNECTED);

                cancel();
                readThread = null;
            }
        }
    }

    /**
     * Start the ConnectThread to initiate a connection to a remote device.
     */
    @Override
    public synchronized boolean connect() {
        // Starts only from DISCONNECTED or LOST with no attempt in progress, and returns false
        // otherwise. A true result only means the attempt started; the outcome arrives later
        // through connectionStatus.
        if (connectionStatus().value() != ConnectionState.DISCONNECTED && connectionStatus().value() != ConnectionState.LOST) {
            return false;
        }

        if (connectThread != null) {
            Log.e("BtAsciiTransport", String.format("Non-null: Thread = %s ", connectThread));
            return false;
        }

        connectionStatus().setValue(ConnectionState.CONNECTING);

        // Always uses the insecure RFCOMM socket.
        connectThread = new ConnectThread(bluetoothDevice, false); 

        connectThread.start();
        return true;
    }

    @Override
    public void disconnect() {
        cancelThreads();
    }

    @Override
    public TransportType type() {
        return TransportType.BLUETOOTH;
    }

    @Override
    public ConnectionStatus connectionStatus() {
        return connectionStatus;
    }

    @Override
    public Observable<ArrayList<String>> linesReceivedEvent() {
        return linesReceived;
    }

    @Override
    public void writeLine(String data) {
        // Writes are dropped silently unless CONNECTED. No newline is appended, and the bytes use
        // the platform default charset.
        if (connectionStatus().value() != ConnectionState.CONNECTED) {
            return;
        }

        try {
            ReadThread r;
            // Synchronize a copy of the ReadThread
            synchronized (this) {
                r = readThread;
            }

            r.write(data.getBytes());
        } catch (Exception e) {
            Log.e("BtAsciiTransport", "Exception during writeLine", e);
            
            connectionStatus().setValue(ConnectionState.LOST);

            cancelThreads();
        }
    }

    @Override
    public String id() {
        // Returns the MAC address, or an empty string when there is no device.
        if (bluetoothDevice != null) {
            return bluetoothDevice.getAddress();
        }
        return "";
    }

    @Override
    public String getDisplayName() {

        if (bluetoothDevice != null) {
            return bluetoothDevice.getName();
        }
        return "Unknown BT Device";
    }

    @Override
    public String getDisplayInfoLine() {
        return "MAC: " + id();
    }

}
