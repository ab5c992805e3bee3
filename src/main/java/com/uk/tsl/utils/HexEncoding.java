/*
 * Converts bytes to upper-case hex text and back, two digits per byte with the high nibble first.
 * bytesToString looks each nibble up in HEX_DIGITS. stringToBytes trims the text, requires an even
 * length, and parses each pair of characters with Character.digit, throwing
 * IllegalArgumentException on the first bad character.
 */
package com.uk.tsl.utils;

import java.util.Locale;

/**
 * Converts between bytes and their hexadecimal text (two digits per byte, most significant first)
 */
public final class HexEncoding {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	private HexEncoding() {
	}

	/**
	 * @param data the bytes to encode; null gives an empty string
	 * @return the bytes as upper-case hex text, e.g. {0x0A, 0xFF} gives "0AFF"
	 */
	public static String bytesToString(byte[] data) {
		if (data == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// The & 0x0f removes the sign bits that >> copies in for negative bytes: (byte) 0xFF
			// >> 4 is -1, which is masked to 15 and gives 'F'.
			sb.append(HEX_DIGITS[(b >> 4) & 0x0f]);
			sb.append(HEX_DIGITS[b & 0x0f]);
		}
		return sb.toString();
	}

	/**
	 * @param text hex text, either case, surrounding white space ignored; it must have an even
	 *             number of digits
	 * @return the bytes the text encodes
	 * @throws IllegalArgumentException if the text has an odd length or a non-hex character
	 */
	public static byte[] stringToBytes(String text) {
		// A null text fails here with a NullPointerException, whereas bytesToString turns null
		// into "".
		String hex = text.trim();
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException(String.format(Locale.US, "Hex text has an odd number of digits: '%s'", text));
		}
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			// Character.digit gives -1 for a character that is not a hex digit, so both values are
			// checked before use.
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException(String.format(Locale.US, "Not hex text: '%s'", text));
			}
			// For example, "A5" gives high 10 and low 5, which is 0xA5; the cast stores it as -91.
			data[i] = (byte) ((high << 4) | low);
		}
		return data;
	}
}
