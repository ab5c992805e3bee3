/*
 * Stand-in for the handheld UHF reader, for Robolectric runs and tests (not part of the app).
 * Robolectric shadow of UsbDeviceConnection for a device attached by StandInReader.attachOverUsb. Robolectric
 * 4.18.1's own bulkTransfer writes every transfer, IN ones too, to its outgoing pipe, and its writeIncomingData
 * feeds only UsbRequest reads; so for the stand-in's device this shadow routes bulk OUT transfers to the reader
 * and answers bulk IN transfers with the reader's pending reply bytes. Other devices keep Robolectric's behaviour.
 * Register it in src/test/resources/robolectric.properties:
 *   shadows=standin.reader.ShadowReaderBluetoothDevice,standin.reader.ShadowReaderUsbDeviceConnection
 */
package standin.reader;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowReaderUsbDeviceConnection extends ShadowUsbDeviceConnection {

    @RealObject
    private UsbDeviceConnection mConnection;

    private volatile UsbLink mLink;

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        boolean claimed = super.claimInterface(intf, force);
        UsbDevice device = ReflectionHelpers.getField(mConnection, "mDevice");
        if ((mLink == null || !mLink.isConnected()) && device != null) {
            mLink = StandInReader.openUsbLink(device);
        }
        return claimed;
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface intf) {
        closeLink();
        return super.releaseInterface(intf);
    }

    @Implementation
    protected void close() {
        closeLink();
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbLink link = mLink;
        if (link == null) {
            return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            return link.read(buffer, offset, length, timeout);
        }
        if (!link.isConnected()) {
            return -1;
        }
        link.received(buffer, offset, length);
        return length;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    private void closeLink() {
        UsbLink link = mLink;
        if (link != null) {
            link.close();
        }
    }
}
