/*
 * Contract for handlers that report their MIME type, test a record and process it.
 */
package com.elrario.rfid.nfc.handler;

import android.nfc.NdefRecord;

public interface NdefRecordHandler {
    String getMimeType();
    boolean matches(NdefRecord record);
    void handleRecord(NdefRecord record);
}
