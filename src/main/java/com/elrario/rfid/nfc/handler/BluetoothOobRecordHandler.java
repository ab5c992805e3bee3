/*
 * Parses Bluetooth out-of-band pairing records read over NFC into a TagInfo that holds a
 * colon-separated device address and a name. handleRecord filters records with matches, wraps the
 * payload in a ByteBuffer and passes it to parseOobPayload. That method skips a two-byte header,
 * reads six address bytes through readReversedMac and bytesToHexString, then walks length/type
 * fields looking for a name. The resulting TagInfo goes to the callback given at construction, or
 * null when the address could not be read.
 */
package com.elrario.rfid.nfc.handler;

import android.nfc.NdefRecord;
import android.util.Log;

import com.elrario.rfid.nfc.TagInfo;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Handler for Bluetooth Out of Band pairing records
 * <p>
 * The handler expects records of MIME type <code>application/vnd.bluetooth.ep.oob</code>.
 */
public class BluetoothOobRecordHandler implements NdefRecordHandler {

    private RecordCallback<TagInfo> callback;
    /**
     * Raw bytes of the MIME type, compared byte for byte with the record type in matches; it must
     * stay equal to the string that getMimeType returns.
     */
    private static final byte[] mimeType = "application/vnd.bluetooth.ep.oob".getBytes(StandardCharsets.US_ASCII);

    public BluetoothOobRecordHandler(RecordCallback<TagInfo> callback) {
        this.callback = callback;
    }

    private TagInfo parseOobPayload(ByteBuffer data) {
        // Possible fields:
        // Length (byte), Type (byte), Data (Length - 1 bytes)
        // we only handle the following data types:
        // Size = 6 bytes - Bluetooth Device Address (MAC)
        // 0x09       = Device Name (byte array, UTF-8?)
        // 0x08       = Shortened Device Name (byte array, UTF-8?)

        TagInfo tagInfo = new TagInfo();
        // Set true as soon as the address is stored. Any failure while walking the later fields
        // still yields a TagInfo with that address, but a failure before it, such as a payload
        // under eight bytes, yields null.
        boolean valid = false;
        try {
            // skip the two leading bytes
            data.position(2);

            // MAC in big-endian format
            byte[] mac = readReversedMac(data);
            // Example: payload bytes 01 02 03 04 05 06 after the header are reversed to 06 05 04
            // 03 02 01, formatted as "06 05 04 03 02 01", and stored as "06:05:04:03:02:01".
            tagInfo.setAddress(bytesToHexString(mac).replace(' ', ':'));
            valid = true;

            // loop over possible fields
            while (data.remaining() > 0) {
                // Masked to 0..255. The length counts the type byte, so a field of length 5 with
                // type 0x09 carries four name bytes.
                int length = data.get() & 0xFF;
                int type = data.get();
                boolean found = false;
                byte[] value = null;
                switch (type) {
                    // A shortened name is taken every time, replacing any name read from an
                    // earlier 0x09 field.
                    case 0x08: // Shortened Device Name.
                        found = true;
                        value = new byte[length - 1];
                        data.get(value);
                        tagInfo.setName(new String(value, StandardCharsets.UTF_8));
                        break;
                    // A local name is taken only when no name has been read yet; otherwise found
                    // stays false and the field is skipped below.
                    case 0x09: // desired: Local Device Name.
                        if (tagInfo.getName() == null) {
                            found = true;
                            value = new byte[length - 1];
                            data.get(value);
                            tagInfo.setName(new String(value, StandardCharsets.UTF_8));
                        }
                        break;
                }
                // Unhandled types, and a 0x09 field after a name is already known, are passed over
                // by moving past their length - 1 data bytes. A jump past the buffer limit makes
                // position throw, which ends the walk through the generic catch.
                if (!found) {
                    // skip length - 1: we have already read one byte for the type
                    int dest = data.position() + length - 1;
                    data.position(dest);
                }
            }
        } catch (BufferUnderflowException e) {
            Log.i("NfcHandover", "BT OOB: payload shorter than expected!");
        } catch (Exception e) {
            Log.i("NfcHandover", "BT OOB: invalid!");
        }

        // A returned TagInfo never has a null name, because an absent name field is replaced by an
        // empty string.
        if (valid) {
            if (tagInfo.getName() == null) {
                tagInfo.setName("");
            }
        } else {
            tagInfo = null;
        }
        return tagInfo;
    }

    /**
     * Formats each byte as two upper-case hex digits separated by single spaces, so {0x0A, 0xFF}
     * gives "0A FF". An empty array gives "".
     */
    private static String bytesToHexString(byte[] data) {
        StringBuilder formattedString = new StringBuilder();
        for (int i = 0; i < data.length; ++i) {
            if (i > 0) {
                formattedString.append(" ");
            }

            // Masking keeps the value in 0..255, so byte 0xFF prints as "ff" before upper-casing
            // instead of a sign-extended value; values below 0x10 get a leading zero.
            int intVal = data[i] & 0xFF;
            if (intVal < 0x10) {
                formattedString.append('0');
            }
            formattedString.append(Integer.toHexString(intVal));
        }
        return formattedString.toString().toUpperCase();
    }

    /**
     * Consumes exactly six bytes from the current position and swaps them end to end (0<->5,
     * 1<->4, 2<->3). With fewer than six bytes remaining, get throws BufferUnderflowException,
     * which parseOobPayload reports as a short payload.
     */
    private static byte[] readReversedMac(ByteBuffer oobData) {

        // BT MAC has reverse octet order to standard MAC notation

        byte[] tmp = new byte[6];
        oobData.get(tmp);
        for (int i = 0; i < 3; ++i) {
            byte swap = tmp[i];
            tmp[i] = tmp[5 - i];
            tmp[5 - i] = swap;
        }
        return tmp;
    }

    @Override
    public String getMimeType() {
        return "application/vnd.bluetooth.ep.oob";
    }

    @Override
    public boolean matches(NdefRecord record) {
        // Both the MIME TNF and the exact type bytes must match, so the type comparison is
        // case-sensitive.
        return record.getTnf() == NdefRecord.TNF_MIME_MEDIA &&
                Arrays.equals(record.getType(), mimeType);
    }

    @Override
    public void handleRecord(NdefRecord record) {
        // Records of other types are ignored silently, so every record on a tag can be offered to
        // this handler.
        if (!matches(record))
            return;

        try {
            byte[] payLoad = record.getPayload();
            ByteBuffer bb = ByteBuffer.wrap(payLoad);
            TagInfo info = parseOobPayload(bb);
            // The callback can receive null when the address could not be parsed. Any exception
            // here, including one thrown by the callback, is discarded.
            if (callback != null)
                callback.accept(info);
        } catch (Exception e) {
            // ignore
        }
    }
}
