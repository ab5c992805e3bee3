/*
 * Stand-in for the handheld UHF reader, for Robolectric runs and tests (not part of the app).
 * Robolectric shadow of BluetoothDevice that adds the two socket calls BtAsciiTransport makes and Robolectric 4.18.1
 * leaves to framework code: createInsecureRfcommSocketToServiceRecord(uuid) and the reflective fallback
 * createRfcommSocket(1). Both hand back a socket served by the StandInReader paired at this device's address (or,
 * with no reader there, a socket whose connect() fails). Registered in src/test/resources/robolectric.properties.
 */
package standin.reader;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowReaderBluetoothDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice mDevice;

    /**
     * The uuid is ignored, unlike Android, which connects to the service with that UUID.
     */
    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return StandInReader.openBluetoothSocket(mDevice);
    }

    /**
     * The channel is ignored, unlike Android, which connects on that RFCOMM channel.
     */
    @Implementation
    protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
        return StandInReader.openBluetoothSocket(mDevice);
    }
}
