/*
 * Builds the NDEF intent that tapping a reader's NFC tag delivers. It holds one Bluetooth
 * out-of-band MIME record: a two-byte total length, the six-byte address reversed, then
 * length-type-data fields such as the reader's name.
 */
package standin;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** A reader's NFC tag: a Bluetooth out-of-band record holding the reader's address and name. */
public final class NfcTag {

    /** The intent of a tap on the tag of the reader with this address and name. */
    public static Intent tap(String address, String name) {
        // The name goes in a single field of type 0x09 as UTF-8 bytes.
        NdefMessage message = new NdefMessage(record(address, field(0x09, name.getBytes(StandardCharsets.UTF_8))));
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {message});
    }

    /** Length, the address least significant byte first, then the fields. */
    public static NdefRecord record(String address, byte[]... fields) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        // Two placeholder bytes for the total length, filled in once the payload size is known.
        payload.writeBytes(new byte[2]);
        String[] octets = address.split(":");
        // Octets are written from last to first: 00:11:22:AA:BB:CC becomes CC BB AA 22 11 00.
        for (int i = 5; i >= 0; i--) {
            payload.write(Integer.parseInt(octets[i], 16));
        }
        for (byte[] field : fields) {
            payload.writeBytes(field);
        }
        byte[] bytes = payload.toByteArray();
        // The length is little-endian and counts the whole payload, these two bytes included. For
        // example, the address plus a 10-byte field gives 2 + 6 + 10 = 18.
        bytes[0] = (byte) bytes.length;
        bytes[1] = (byte) (bytes.length >> 8);
        return NdefRecord.createMime("application/vnd.bluetooth.ep.oob", bytes);
    }

    /** A field: its length (type and data), its type, its data. */
    public static byte[] field(int type, byte[] data) {
        byte[] field = new byte[data.length + 2];
        // The length counts the type byte as well as the data, so 8 data bytes give 9.
        field[0] = (byte) (data.length + 1);
        field[1] = (byte) type;
        System.arraycopy(data, 0, field, 2, data.length);
        return field;
    }
}
