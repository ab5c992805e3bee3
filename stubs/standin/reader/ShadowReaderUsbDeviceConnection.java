/*
 * Stand-in for the handheld UHF reader, for Robolectric runs and tests (not part of the app).
 * Robolectric shadow of UsbDeviceConnection for a device attached by StandInReader.attachOverUsb. Robolectric
 * 4.18.1's own bulkTransfer writes every transfer, IN ones too, to its outgoing pipe, and its writeIncomingData
 * feeds only UsbRequest reads; so this shadow routes bulk OUT transfers to the reader and answers bulk IN
 * transfers with the reader's pending reply bytes. Transfers fail (-1) on a device that no stand-in serves.
 * Registered in src/test/resources/robolectric.properties.
 */
package standin.reader;

import android.hardware.usb.UsbConstants;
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
        mLink = StandInReader.openUsbLink(ReflectionHelpers.getField(mConnection, "mDevice"));
        return super.claimInterface(intf, force);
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

    /**
     * An OUT transfer here always reports all length bytes sent and ignores timeout, while
     * Android's bulkTransfer may move fewer bytes or return a negative value.
     */
    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        UsbLink link = mLink;
        if (link != null && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            return link.read(buffer, length, timeout);
        }
        if (link == null || !link.isConnected()) {
            return -1;
        }
        link.received(buffer, length);
        return length;
    }

    private void closeLink() {
        UsbLink link = mLink;
        if (link != null) {
            link.close();
        }
    }
}
