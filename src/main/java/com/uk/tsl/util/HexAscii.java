package com.uk.tsl.util;

import java.nio.charset.Charset;

public class HexAscii {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Converts each pair of hex digits to one character, so "4869" gives "Hi". Returns null for
     * null input, fewer than 2 or an odd number of characters, or any byte outside printable 32..126.
     */
    public static String hexToAscii(String hexString) {

        if (hexString == null || hexString.length() < 2 || hexString.length() % 2 != 0) {
            return null;
        }

        StringBuilder sb = new StringBuilder();

        int offset = 0;
        while (offset < hexString.length()) {

            int i = Integer.parseInt(hexString.substring(offset, offset+2), 16);

            if (i < 32 || i >= 127) {
                return null;
            }

            sb.append((char)i);

            offset += 2;
        }

        return sb.toString();
    }


    /**
     * Each byte becomes two lower-case hex digits, so "Hi" gives "4869".
     */
    public static String asciiToHex(String ascii) {
        byte[] bArray = ascii.getBytes(Charset.forName("US-ASCII"));
        char[] hexChars = new char[bArray.length * 2];

        for (int i = 0; i < bArray.length; ++i) {
            // The mask keeps bytes in 0..255 so both table indexes stay in range.
            int v = bArray[i] & 0xFF;
            hexChars[i * 2] = HEX_DIGITS[v >>> 4];
            hexChars[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }

        return new String(hexChars);
    }
}
