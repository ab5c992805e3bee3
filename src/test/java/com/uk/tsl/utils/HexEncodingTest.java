/*
 * Checks HexEncoding: bytes print as upper-case two-digit hex, and parsing trims surrounding
 * spaces, accepts either case and throws IllegalArgumentException on an odd digit count or a
 * non-hex character.
 */
package com.uk.tsl.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class HexEncodingTest {

    @Test
    public void hexTextAndBytesConvertBothWaysAndBadTextIsRejected() {
        assertEquals("00A1FF", HexEncoding.bytesToString(new byte[] {0x00, (byte) 0xA1, (byte) 0xFF}));
        assertArrayEquals(new byte[] {0x00, (byte) 0xA1, (byte) 0xFF}, HexEncoding.stringToBytes(" 00a1Ff "));
        assertThrows(IllegalArgumentException.class, () -> HexEncoding.stringToBytes("A1F"));
        assertThrows(IllegalArgumentException.class, () -> HexEncoding.stringToBytes("G1"));
    }
}
