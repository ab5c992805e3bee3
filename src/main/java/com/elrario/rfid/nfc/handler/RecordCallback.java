/*
 * Single-method consumer that handlers call with what they parsed from a record.
 */
package com.elrario.rfid.nfc.handler;

public interface RecordCallback<T>
{
    void accept(T tagInfo);
}
