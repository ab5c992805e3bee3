/*
 * Checks that BluetoothOobRecordHandler reports the device address and local name through its
 * callback. The test records the callback's value in mInfo. Each record built with the NfcTag
 * helpers places a field of another type before the name, once 200 bytes long and once 3 bytes
 * long. The name can only be found by skipping each field by its length.
 */
package com.elrario.rfid.nfc.handler;

import static org.junit.Assert.assertEquals;
import static standin.NfcTag.field;
import static standin.NfcTag.record;

import com.elrario.rfid.nfc.TagInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class BluetoothOobRecordHandlerTest {

    private static final String ADDRESS = "00:11:22:AA:BB:CC";

    private TagInfo mInfo;
    /**
     * The callback stores only the latest TagInfo, so each assertion reads what the last
     * handleRecord produced.
     */
    private final BluetoothOobRecordHandler mHandler = new BluetoothOobRecordHandler(info -> mInfo = info);

    @Test
    public void readsTheAddressAndTheNameAfterFieldsOfAnyLength() {
        mHandler.handleRecord(record(ADDRESS, field(0xFF, new byte[200]), field(0x09, "Reader-1".getBytes(StandardCharsets.UTF_8))));
        assertEquals(ADDRESS, mInfo.getAddress());
        assertEquals("Reader-1", mInfo.getName());

        // A second record on the same handler must give its own, shorter name, so nothing from the
        // first record may carry over.
        mHandler.handleRecord(record(ADDRESS, field(0x0D, new byte[] {0x1F, 0x00, 0x00}), field(0x08, "Rdr".getBytes(StandardCharsets.UTF_8))));
        assertEquals("Rdr", mInfo.getName());
    }
}
