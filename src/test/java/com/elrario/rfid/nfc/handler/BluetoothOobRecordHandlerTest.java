package com.elrario.rfid.nfc.handler;

import static org.junit.Assert.assertEquals;

import android.nfc.NdefRecord;

import com.elrario.rfid.nfc.TagInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class BluetoothOobRecordHandlerTest {

    private TagInfo mInfo;
    private final BluetoothOobRecordHandler mHandler = new BluetoothOobRecordHandler(info -> mInfo = info);

    @Test
    public void readsTheAddressAndTheNameAfterFieldsOfAnyLength() {
        mHandler.handleRecord(record(field(0xFF, new byte[200]), field(0x09, "Reader-1".getBytes(StandardCharsets.UTF_8))));
        assertEquals("00:11:22:AA:BB:CC", mInfo.getTagType());
        assertEquals("Reader-1", mInfo.getTagId());

        mHandler.handleRecord(record(field(0x0D, new byte[] {0x1F, 0x00, 0x00}), field(0x08, "Rdr".getBytes(StandardCharsets.UTF_8))));
        assertEquals("Rdr", mInfo.getTagId());
    }

    private static byte[] field(int type, byte[] data) {
        byte[] field = new byte[data.length + 2];
        field[0] = (byte) (data.length + 1);
        field[1] = (byte) type;
        System.arraycopy(data, 0, field, 2, data.length);
        return field;
    }

    /** Length, the address 00:11:22:AA:BB:CC least significant byte first, then the fields. */
    private static NdefRecord record(byte[]... fields) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(0);
        payload.write(0);
        payload.writeBytes(new byte[] {(byte) 0xCC, (byte) 0xBB, (byte) 0xAA, 0x22, 0x11, 0x00});
        for (byte[] field : fields) {
            payload.writeBytes(field);
        }
        byte[] bytes = payload.toByteArray();
        bytes[0] = (byte) bytes.length;
        bytes[1] = (byte) (bytes.length >> 8);
        return NdefRecord.createMime("application/vnd.bluetooth.ep.oob", bytes);
    }
}
